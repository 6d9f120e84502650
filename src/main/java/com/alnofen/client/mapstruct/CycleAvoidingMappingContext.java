/*
 * Holds one identity map from source objects to the targets built from them. Mappers look a target
 * up before building it and store it right after creating it.
 */
package com.alnofen.client.mapstruct;

import java.util.IdentityHashMap;
import java.util.Map;

import org.mapstruct.BeforeMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.TargetType;

/**
 * Remembers, for one mapping run, the target made for each source object (by identity), so
 * objects that refer to each other map to one shared target instead of recursing forever.
 */
public class CycleAvoidingMappingContext {
  /**
   * Identity, not equals, is the key, so two equal but distinct sources still get separate
   * targets.
   */
  private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

  /** The target already made for this source, or null. */
  public Object getMappedInstance(Object source) {
    return knownInstances.get(source);
  }

  @BeforeMapping
  public <T> T getMappedInstance(Object source, @TargetType Class<T> targetType) {
    // Throws ClassCastException if the source was already mapped to a target of another type.
    return targetType.cast(knownInstances.get(source));
  }

  @BeforeMapping
  public void storeMappedInstance(Object source, @MappingTarget Object target) {
    knownInstances.put(source, target);
  }
}
