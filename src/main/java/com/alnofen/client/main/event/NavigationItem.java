/*
 * Each constant ties a view to the fxml path and the i18n title key passed to its constructor.
 * StartTabChooseController shows the titles through getI18nKey. MODERATION_REPORTS and
 * AVATAR_MANAGEMENT are what the user menu posts. PLAY and REPLAY are each shared by several event
 * subclasses that narrow what the view opens.
 */
package com.alnofen.client.main.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The main window's views, each with the fxml path its builder is registered under and the i18n
 * key of its title. The order matches the sidebar's default order.
 */
@Getter
@RequiredArgsConstructor
public enum NavigationItem {
  NEWS("theme/news.fxml", "main.news"),
  CHAT("theme/chat/chat.fxml", "main.chat"),
  PLAY("theme/play/play.fxml", "main.play"),
  REPLAY("theme/vault/replay.fxml", "main.replay"),
  MAP("theme/vault/map.fxml", "main.maps"),
  MOD("theme/vault/mod.fxml", "main.mods"),
  LEADERBOARD("theme/leaderboard/leaderboards.fxml", "main.leaderboards"),
  CHANGELOG("theme/update/changelog.fxml", "main.changelog"),
  UNITS("theme/units.fxml", "main.units"),
  MODERATION_REPORTS("theme/reporting/moderation_reports.fxml", "main.moderationReports"),
  AVATAR_MANAGEMENT("theme/avatar/avatar_management.fxml", "main.avatarManagement");

  private final String fxmlFile;
  private final String i18nKey;

}
