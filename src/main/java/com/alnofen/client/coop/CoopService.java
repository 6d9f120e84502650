/*
 * Loads every coop mission from the API and turns each transfer object into a JavaFX bean.
 * getMissions asks the accessor for the whole collection, maps each item through toBean and
 * returns the gathered list as a CompletableFuture, so callers outside the reactive code can wait
 * on it or chain it.
 */
package com.alnofen.client.coop;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.CoopMissionBean;
import com.alnofen.commons.api.dto.CoopMission;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The coop missions of the API. */
@Service
@RequiredArgsConstructor
public class CoopService {

  private final GapApiAccessor gapApiAccessor;

  public CompletableFuture<List<CoopMissionBean>> getMissions() {
    return gapApiAccessor.getMany(ElideNavigator.of(CoopMission.class).collection())
        .map(CoopService::toBean)
        .collectList()
        .toFuture();
  }

  /**
   * Copies field by field: a missing id stays null, a missing version becomes 0, and the API's
   * folder name is stored as mapFolderName.
   */
  static CoopMissionBean toBean(CoopMission dto) {
    CoopMissionBean bean = new CoopMissionBean();
    bean.setId(dto.getId() == null ? null : Integer.valueOf(dto.getId()));
    bean.setName(dto.getName());
    bean.setDescription(dto.getDescription());
    bean.setVersion(dto.getVersion() == null ? 0 : dto.getVersion());
    bean.setCategory(category(dto.getCategory()));
    bean.setDownloadUrl(dto.getDownloadUrl());
    bean.setThumbnailUrlSmall(dto.getThumbnailUrlSmall());
    bean.setThumbnailUrlLarge(dto.getThumbnailUrlLarge());
    bean.setMapFolderName(dto.getFolderName());
    return bean;
  }

  /**
   * Upper-cases the text with the root locale, so the result does not depend on the user's
   * language, and looks up the CoopCategory constant of that name; null or an unknown name gives
   * null rather than an exception.
   */
  private static CoopCategory category(String category) {
    if (category == null) {
      return null;
    }
    try {
      return CoopCategory.valueOf(category.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
