/*
 * An immutable holder of one NavigationItem, set once in the constructor and read through the
 * generated getter.
 */
package com.alnofen.client.main.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Asks the main window to show the view of {@link #getItem()}. Subclasses carry what the view needs. */
@Getter
@RequiredArgsConstructor
public class NavigateEvent {
  private final NavigationItem item;
}
