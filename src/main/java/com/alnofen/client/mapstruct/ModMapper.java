/*
 * Declares the conversions for mods and their versions in both directions between API objects and
 * client beans, plus one conversion from a local mod's metadata and its folder. Every API
 * conversion takes the shared context, which the implementing mappers check before they create a
 * target. The two default methods cover fields that have no one-to-one match: a mod type built
 * from a boolean, and an icon path resolved inside the mod's folder.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.FeaturedModBean;
import com.alnofen.client.domain.ModBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ModVersionBean.ModType;
import com.alnofen.commons.api.dto.FeaturedMod;
import com.alnofen.commons.api.dto.ModVersion;
import com.alnofen.commons.mod.Mod;

import java.nio.file.Path;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/**
 * Maps mods between the API's DTOs, the metadata read from a local mod and the client beans.
 * Uploaders go through PlayerMapper, reviews through ReviewMapper.
 */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, ReviewMapper.class })
public interface ModMapper {

  /** A version bean from a local mod's metadata, found in basePath. */
  ModVersionBean map(Mod modInfo, Path basePath);

  // The context is passed on to the player and review mappers, whose implementations return the
  // instance already stored for a source they have seen.
  ModBean map(com.alnofen.commons.api.dto.Mod mod, @Context CycleAvoidingMappingContext context);

  com.alnofen.commons.api.dto.Mod map(ModBean modBean, @Context CycleAvoidingMappingContext context);

  ModVersionBean map(ModVersion modVersion, @Context CycleAvoidingMappingContext context);

  ModVersion map(ModVersionBean modVersionBean, @Context CycleAvoidingMappingContext context);

  FeaturedModBean map(FeaturedMod featuredMod, @Context CycleAvoidingMappingContext context);

  FeaturedMod map(FeaturedModBean featuredModBean, @Context CycleAvoidingMappingContext context);

  // Lets MapStruct turn a boolean into a ModType: true gives UI and false gives SIM.
  default ModType mapModType(boolean uiOnly) {
    return uiOnly ? ModType.UI : ModType.SIM;
  }

  /** The mod's icon inside its folder; null without metadata, a folder or an icon. */
  default Path mapImagePath(Mod modInfo, Path basePath) {
    // A blank icon string counts as no icon.
    if (modInfo == null || basePath == null || modInfo.getIcon() == null || modInfo.getIcon().isBlank()) {
      return null;
    }
    // The icon is named by its path in the game's file system, e.g. /mods/MyMod/icon.png; only the
    // part after the mod's folder name is looked up inside the folder.
    String icon = modInfo.getIcon().replace('\\', '/');
    // A root path has no file name, so an empty name is used in that case.
    String folderName = basePath.getFileName() == null ? "" : basePath.getFileName().toString();
    // The folder name is matched between slashes, ignoring case. For example, icon
    // \mods\MyMod\icon.png becomes /mods/MyMod/icon.png, and "/mymod/" is found at index 5.
    int folderIndex = icon.toLowerCase().indexOf("/" + folderName.toLowerCase() + "/");
    // This skips the folder name and both slashes: 5 + 5 + 2 = 12 leaves icon.png. With no match,
    // leading slashes are stripped so that resolve stays under basePath instead of treating the
    // icon as absolute.
    String relative = folderIndex >= 0 ? icon.substring(folderIndex + folderName.length() + 2) : icon.replaceFirst("^/+", "");
    return basePath.resolve(relative);
  }
}
