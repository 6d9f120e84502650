package com.alnofen.client.fx2j;

import com.alnofen.client.fx2j.theme.AchievementItemBuilder;
import com.alnofen.client.fx2j.theme.AchievementItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.CommentCardBuilder;
import com.alnofen.client.fx2j.theme.CommentCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.CountersBuilder;
import com.alnofen.client.fx2j.theme.CountersEtherealBuilder;
import com.alnofen.client.fx2j.theme.DialogBuilder;
import com.alnofen.client.fx2j.theme.DialogEtherealBuilder;
import com.alnofen.client.fx2j.theme.DonateDialogEtherealBuilder;
import com.alnofen.client.fx2j.theme.DualStringListCellBuilder;
import com.alnofen.client.fx2j.theme.DualStringListCellEtherealBuilder;
import com.alnofen.client.fx2j.theme.EnterPasswordBuilder;
import com.alnofen.client.fx2j.theme.EnterPasswordEtherealBuilder;
import com.alnofen.client.fx2j.theme.GrantBoostyDialogBuilder;
import com.alnofen.client.fx2j.theme.GrantBoostyDialogEtherealBuilder;
import com.alnofen.client.fx2j.theme.IconButtonListCellBuilder;
import com.alnofen.client.fx2j.theme.IconButtonListCellEtherealBuilder;
import com.alnofen.client.fx2j.theme.ImagePreviewBuilder;
import com.alnofen.client.fx2j.theme.ImagePreviewEtherealBuilder;
import com.alnofen.client.fx2j.theme.ImmediateNotificationBuilder;
import com.alnofen.client.fx2j.theme.ImmediateNotificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.LinkDetailBuilder;
import com.alnofen.client.fx2j.theme.LinkDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.LinksAndHelpBuilder;
import com.alnofen.client.fx2j.theme.LinksAndHelpEtherealBuilder;
import com.alnofen.client.fx2j.theme.MainBuilder;
import com.alnofen.client.fx2j.theme.MainEtherealBuilder;
import com.alnofen.client.fx2j.theme.ModManagerBuilder;
import com.alnofen.client.fx2j.theme.ModManagerEtherealBuilder;
import com.alnofen.client.fx2j.theme.NewsBuilder;
import com.alnofen.client.fx2j.theme.NewsEditorBuilder;
import com.alnofen.client.fx2j.theme.NewsEtherealBuilder;
import com.alnofen.client.fx2j.theme.NewsNotificationBuilder;
import com.alnofen.client.fx2j.theme.NewsNotificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.NewsPostFeaturedBuilder;
import com.alnofen.client.fx2j.theme.NewsPostTileBuilder;
import com.alnofen.client.fx2j.theme.NewsSidebarBuilder;
import com.alnofen.client.fx2j.theme.NotificationBarBuilder;
import com.alnofen.client.fx2j.theme.NotificationBarEtherealBuilder;
import com.alnofen.client.fx2j.theme.PersistentNotificationBuilder;
import com.alnofen.client.fx2j.theme.PersistentNotificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.PersistentNotificationsBuilder;
import com.alnofen.client.fx2j.theme.PersistentNotificationsEtherealBuilder;
import com.alnofen.client.fx2j.theme.PlayerCardBuilder;
import com.alnofen.client.fx2j.theme.PlayerCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.PlayerCardReplayBuilder;
import com.alnofen.client.fx2j.theme.PlayerCardReplayEtherealBuilder;
import com.alnofen.client.fx2j.theme.PlayerNoteBuilder;
import com.alnofen.client.fx2j.theme.PlayerNoteEtherealBuilder;
import com.alnofen.client.fx2j.theme.RatingChangeLabelBuilder;
import com.alnofen.client.fx2j.theme.RatingChangeLabelEtherealBuilder;
import com.alnofen.client.fx2j.theme.RenameGameBuilder;
import com.alnofen.client.fx2j.theme.RenameGameEtherealBuilder;
import com.alnofen.client.fx2j.theme.ServerNotificationBuilder;
import com.alnofen.client.fx2j.theme.ServerNotificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.StartTabChooseBuilder;
import com.alnofen.client.fx2j.theme.StartTabChooseEtherealBuilder;
import com.alnofen.client.fx2j.theme.TeamCardBuilder;
import com.alnofen.client.fx2j.theme.TeamCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.TransientNotificationBuilder;
import com.alnofen.client.fx2j.theme.TransientNotificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.TransientNotificationsBuilder;
import com.alnofen.client.fx2j.theme.TransientNotificationsEtherealBuilder;
import com.alnofen.client.fx2j.theme.TutorialBuilder;
import com.alnofen.client.fx2j.theme.TutorialCategoryListItemBuilder;
import com.alnofen.client.fx2j.theme.TutorialCategoryListItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.TutorialDetailBuilder;
import com.alnofen.client.fx2j.theme.TutorialDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.TutorialEtherealBuilder;
import com.alnofen.client.fx2j.theme.TutorialListItemBuilder;
import com.alnofen.client.fx2j.theme.TutorialListItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.UnitsBuilder;
import com.alnofen.client.fx2j.theme.UnitsEtherealBuilder;
import com.alnofen.client.fx2j.theme.UserButtonBuilder;
import com.alnofen.client.fx2j.theme.UserButtonEtherealBuilder;
import com.alnofen.client.fx2j.theme.UserLeaderboardInfoBuilder;
import com.alnofen.client.fx2j.theme.UserLeaderboardInfoEtherealBuilder;
import com.alnofen.client.fx2j.theme.avatar.AvatarManagementBuilder;
import com.alnofen.client.fx2j.theme.avatar.AvatarManagementEtherealBuilder;
import com.alnofen.client.fx2j.theme.avatar.EditAvatarBuilder;
import com.alnofen.client.fx2j.theme.avatar.EditAvatarEtherealBuilder;
import com.alnofen.client.fx2j.theme.avatar.SelectPlayerBuilder;
import com.alnofen.client.fx2j.theme.avatar.SelectPlayerEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.AvatarPickerMenuItemBuilder;
import com.alnofen.client.fx2j.theme.chat.AvatarPickerMenuItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ChannelTabBuilder;
import com.alnofen.client.fx2j.theme.chat.ChannelTabEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ChannelTabVirtualBuilder;
import com.alnofen.client.fx2j.theme.chat.ChannelTabVirtualEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatUserCategoryBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatUserCategoryEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatUserItemBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatUserItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ClanTooltipBuilder;
import com.alnofen.client.fx2j.theme.chat.ClanTooltipEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.ColorPickerMenuItemBuilder;
import com.alnofen.client.fx2j.theme.chat.ColorPickerMenuItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.FlowlessChatMessagesBuilder;
import com.alnofen.client.fx2j.theme.chat.FlowlessChatMessagesEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.LegacyChatMessageCellBuilder;
import com.alnofen.client.fx2j.theme.chat.LegacyChatMessageCellEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.NativeChatBuilder;
import com.alnofen.client.fx2j.theme.chat.PlayerRatingChartTooltipBuilder;
import com.alnofen.client.fx2j.theme.chat.PlayerRatingChartTooltipEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateChatTabBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateChatTabEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateChatTabVirtualBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateChatTabVirtualEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateUserInfoBuilder;
import com.alnofen.client.fx2j.theme.chat.PrivateUserInfoEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.UserListBuilder;
import com.alnofen.client.fx2j.theme.chat.UserListCustomizationBuilder;
import com.alnofen.client.fx2j.theme.chat.UserListCustomizationEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.UserListEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.WebChatBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonsGroupBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonsGroupEtherealBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonsWindowBuilder;
import com.alnofen.client.fx2j.theme.chat.emoticons.EmoticonsWindowEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.CheckboxFilterBuilder;
import com.alnofen.client.fx2j.theme.filter.CheckboxFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.FilterBuilder;
import com.alnofen.client.fx2j.theme.filter.FilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.MulticheckboxFilterBuilder;
import com.alnofen.client.fx2j.theme.filter.MulticheckboxFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.MutableListFilterBuilder;
import com.alnofen.client.fx2j.theme.filter.MutableListFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.RangeSliderFilterBuilder;
import com.alnofen.client.fx2j.theme.filter.RangeSliderFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.TextfieldFilterBuilder;
import com.alnofen.client.fx2j.theme.filter.TextfieldFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.filter.TileSortFilterBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.LeaderboardBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.LeaderboardEtherealBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.LeaderboardsBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.LeaderboardsEtherealBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.SubDivisionTabBuilder;
import com.alnofen.client.fx2j.theme.leaderboard.SubDivisionTabEtherealBuilder;
import com.alnofen.client.fx2j.theme.lobby.ClientLobbyBuilder;
import com.alnofen.client.fx2j.theme.lobby.ClientLobbySlotBuilder;
import com.alnofen.client.fx2j.theme.login.AnnouncementBuilder;
import com.alnofen.client.fx2j.theme.login.AnnouncementEtherealBuilder;
import com.alnofen.client.fx2j.theme.login.LoginBuilder;
import com.alnofen.client.fx2j.theme.login.LoginEtherealBuilder;
import com.alnofen.client.fx2j.theme.login.OfflineServiceBuilder;
import com.alnofen.client.fx2j.theme.login.OfflineServiceEtherealBuilder;
import com.alnofen.client.fx2j.theme.login.OfflineServicesBuilder;
import com.alnofen.client.fx2j.theme.login.OfflineServicesEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.CreateGameBuilder;
import com.alnofen.client.fx2j.theme.play.CreateGameEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.CustomGamesBuilder;
import com.alnofen.client.fx2j.theme.play.CustomGamesEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GameCardBuilder;
import com.alnofen.client.fx2j.theme.play.GameCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GameDetailBuilder;
import com.alnofen.client.fx2j.theme.play.GameDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GameTooltipBuilder;
import com.alnofen.client.fx2j.theme.play.GameTooltipEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GamesTableBuilder;
import com.alnofen.client.fx2j.theme.play.GamesTableEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GamesTilesContainerBuilder;
import com.alnofen.client.fx2j.theme.play.GamesTilesContainerEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.GenerateMapBuilder;
import com.alnofen.client.fx2j.theme.play.GenerateMapEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.PlayBuilder;
import com.alnofen.client.fx2j.theme.play.PlayEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.TeamMatchmakingBuilder;
import com.alnofen.client.fx2j.theme.play.TeamMatchmakingEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.coop.CoopBuilder;
import com.alnofen.client.fx2j.theme.play.coop.CoopEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.coop.CoopUploadBuilder;
import com.alnofen.client.fx2j.theme.play.coop.CoopUploadEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.coop.ReplayButtonBuilder;
import com.alnofen.client.fx2j.theme.play.coop.ReplayButtonEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingChatBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingChatEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingChatVirtualBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingChatVirtualEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingInvitePlayerBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingInvitePlayerEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingMemberCardBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingMemberCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingQueueCardBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.MatchmakingQueueCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.play.teammatchmaking.PartyBuilder;
import com.alnofen.client.fx2j.theme.player.ProfileHubBuilder;
import com.alnofen.client.fx2j.theme.reporting.EditModerationReportBuilder;
import com.alnofen.client.fx2j.theme.reporting.EditModerationReportEtherealBuilder;
import com.alnofen.client.fx2j.theme.reporting.ModerationReportsBuilder;
import com.alnofen.client.fx2j.theme.reporting.ModerationReportsEtherealBuilder;
import com.alnofen.client.fx2j.theme.reporting.ReportDialogBuilder;
import com.alnofen.client.fx2j.theme.reporting.ReportDialogEtherealBuilder;
import com.alnofen.client.fx2j.theme.settings.GapEngineBuilder;
import com.alnofen.client.fx2j.theme.settings.LanguageItemBuilder;
import com.alnofen.client.fx2j.theme.settings.LanguageItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.settings.LinuxRuntimeBuilder;
import com.alnofen.client.fx2j.theme.settings.RemovableCellBuilder;
import com.alnofen.client.fx2j.theme.settings.RemovableCellEtherealBuilder;
import com.alnofen.client.fx2j.theme.settings.SettingsBuilder;
import com.alnofen.client.fx2j.theme.settings.SettingsEtherealBuilder;
import com.alnofen.client.fx2j.theme.statusbar.DownloadDashboardBuilder;
import com.alnofen.client.fx2j.theme.statusbar.DownloadDashboardEtherealBuilder;
import com.alnofen.client.fx2j.theme.statusbar.StatusBarBuilder;
import com.alnofen.client.fx2j.theme.statusbar.StatusBarEtherealBuilder;
import com.alnofen.client.fx2j.theme.tournaments.TournamentListItemBuilder;
import com.alnofen.client.fx2j.theme.tournaments.TournamentListItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.tournaments.TournamentsBuilder;
import com.alnofen.client.fx2j.theme.tournaments.TournamentsEtherealBuilder;
import com.alnofen.client.fx2j.theme.update.ChangelogBuilder;
import com.alnofen.client.fx2j.theme.update.ChangelogEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.MapBuilder;
import com.alnofen.client.fx2j.theme.vault.MapEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.ModBuilder;
import com.alnofen.client.fx2j.theme.vault.ModEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.ReplayBuilder;
import com.alnofen.client.fx2j.theme.vault.ReplayEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.VaultEntityBuilder;
import com.alnofen.client.fx2j.theme.vault.VaultEntityEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.VaultEntityShowRoomBuilder;
import com.alnofen.client.fx2j.theme.vault.VaultEntityShowRoomEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapCardBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapDetailBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapUploadBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapUploadEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapVaultBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapVaultEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapsManagementBuilder;
import com.alnofen.client.fx2j.theme.vault.map.MapsManagementEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.map.RemovableMapCellBuilder;
import com.alnofen.client.fx2j.theme.vault.map.RemovableMapCellEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModCardBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModDetailBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModUploadBuilder;
import com.alnofen.client.fx2j.theme.vault.mod.ModUploadEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.LiveReplaysBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.LiveReplaysEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.PerformanceBreakdownBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.ReplayCardBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.ReplayCardEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.ReplayDetailBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.ReplayDetailEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.WatchButtonBuilder;
import com.alnofen.client.fx2j.theme.vault.replay.WatchButtonEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.review.ReviewBuilder;
import com.alnofen.client.fx2j.theme.vault.review.ReviewEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.review.ReviewsBuilder;
import com.alnofen.client.fx2j.theme.vault.review.ReviewsEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.review.StarBuilder;
import com.alnofen.client.fx2j.theme.vault.review.StarEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.review.StarsBuilder;
import com.alnofen.client.fx2j.theme.vault.review.StarsEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.BinaryFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.BinaryFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.CategoryFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.CategoryFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.DateRangeFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.DateRangeFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.LogicalNodeBuilder;
import com.alnofen.client.fx2j.theme.vault.search.LogicalNodeEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.RangeFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.RangeFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SaveQueryBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SaveQueryEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SavedQueriesBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SavedQueriesEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SearchBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SearchEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SpecificationBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SpecificationEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.TextFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.TextFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.vault.search.ToggleFilterBuilder;
import com.alnofen.client.fx2j.theme.vault.search.ToggleFilterEtherealBuilder;
import com.alnofen.client.fx2j.theme.voice.VoiceChatBuilder;
import com.alnofen.client.fx2j.theme.voice.VoiceChatEtherealBuilder;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Maps FXML resource locations to fx2j builders by testing whether the URL path ends with one of a
 * fixed table of "theme/..." resource names. Each successful lookup runs a constructor reference,
 * so every call gets a new builder and no instance is shared between callers through this class. A
 * location that matches no key yields null.
 */
public class Fx2jBuilderFinder implements io.github.sheikah45.fx2j.api.Fx2jBuilderFinder {
    /**
     * Keys are path suffixes compared with String.endsWith, so they are case-sensitive and must
     * use forward slashes. Values are constructor references, so nothing is built until a lookup
     * selects an entry. The capacity 378 is the 283 registered entries divided by the 0.75 load
     * factor and rounded up (283 / 0.75 ≈ 377.3). HashMap rounds that to a 512-slot table with a
     * resize threshold of 384 (512 × 0.75). The static block therefore fills the map without
     * rehashing, and up to 384 entries fit before the first resize.
     */
    private static final HashMap<String, Supplier<? extends Fx2jBuilder<?, ?>>> BUILDER_PATH_MAP = new HashMap<>(378, .75f);

    static {
        // Only this static initializer writes to the map. Class initialization completes before
        // findBuilder can run, so every thread sees the complete table. HashMap is not
        // synchronized, so a put made after this point would lose that guarantee once lookups run
        // concurrently. The insertion order here has no effect on lookups, because HashMap
        // iteration order is unspecified. A repeated key would silently replace the earlier
        // supplier, so each path must appear only once. Every key starts with "theme/" and none is
        // the tail of another, so at most one entry can match any location. A new key that ends
        // another key would make the result depend on hash order; for example, a bare "main.fxml"
        // alongside "theme/main.fxml" would do this.
        BUILDER_PATH_MAP.put("theme/achievement_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) AchievementItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/achievement_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) AchievementItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/avatar_management.fxml", (Supplier<Fx2jBuilder<?, ?>>) AvatarManagementBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/avatar_management_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) AvatarManagementEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/edit_avatar.fxml", (Supplier<Fx2jBuilder<?, ?>>) EditAvatarBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/edit_avatar_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EditAvatarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/select_player.fxml", (Supplier<Fx2jBuilder<?, ?>>) SelectPlayerBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/select_player_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SelectPlayerEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/avatar_picker_menu_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) AvatarPickerMenuItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/avatar_picker_menu_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) AvatarPickerMenuItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChannelTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChannelTabEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_virtual.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChannelTabVirtualBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_virtual_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChannelTabVirtualEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_category.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatUserCategoryBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_category_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatUserCategoryEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatUserItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChatUserItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/clan_tooltip.fxml", (Supplier<Fx2jBuilder<?, ?>>) ClanTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/clan_tooltip_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ClanTooltipEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/color_picker_menu_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) ColorPickerMenuItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/color_picker_menu_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ColorPickerMenuItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticon.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_group.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonsGroupBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_group_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonsGroupEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_window.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonsWindowBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_window_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonsWindowEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticon_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EmoticonEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/flowless_chat_messages.fxml", (Supplier<Fx2jBuilder<?, ?>>) FlowlessChatMessagesBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/flowless_chat_messages_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) FlowlessChatMessagesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/legacy_chat_message_cell.fxml", (Supplier<Fx2jBuilder<?, ?>>) LegacyChatMessageCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/legacy_chat_message_cell_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LegacyChatMessageCellEtherealBuilder::new);
        // Only the plain variant of native_chat is registered. A location ending in
        // native_chat_ethereal.fxml finds no entry, and the lookup returns null.
        BUILDER_PATH_MAP.put("theme/chat/native_chat.fxml", (Supplier<Fx2jBuilder<?, ?>>) NativeChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/player_rating_chart_tooltip.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerRatingChartTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/player_rating_chart_tooltip_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerRatingChartTooltipEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateChatTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateChatTabEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_virtual.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateChatTabVirtualBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_virtual_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateChatTabVirtualEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_user_info.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateUserInfoBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_user_info_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PrivateUserInfoEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserListBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list_customization.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserListCustomizationBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list_customization_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserListCustomizationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserListEtherealBuilder::new);
        // web_chat is registered without an _ethereal variant, so only the plain file resolves to
        // a builder.
        BUILDER_PATH_MAP.put("theme/chat/web_chat.fxml", (Supplier<Fx2jBuilder<?, ?>>) WebChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/comment_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) CommentCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/comment_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CommentCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/counters.fxml", (Supplier<Fx2jBuilder<?, ?>>) CountersBuilder::new);
        BUILDER_PATH_MAP.put("theme/counters_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CountersEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/dialog.fxml", (Supplier<Fx2jBuilder<?, ?>>) DialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/dialog_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) DialogEtherealBuilder::new);
        // Only the _ethereal variant of this dialog is registered. A location ending in
        // theme/donate_dialog.fxml has no entry and returns null.
        BUILDER_PATH_MAP.put("theme/donate_dialog_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) DonateDialogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/dual_string_list_cell.fxml", (Supplier<Fx2jBuilder<?, ?>>) DualStringListCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/dual_string_list_cell_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) DualStringListCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/enter_password.fxml", (Supplier<Fx2jBuilder<?, ?>>) EnterPasswordBuilder::new);
        BUILDER_PATH_MAP.put("theme/enter_password_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EnterPasswordEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/checkbox_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) CheckboxFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/checkbox_filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CheckboxFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) FilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) FilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/multicheckbox_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) MulticheckboxFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/multicheckbox_filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MulticheckboxFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/mutable_list_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) MutableListFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/mutable_list_filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MutableListFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/range_slider_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) RangeSliderFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/range_slider_filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RangeSliderFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/textfield_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) TextfieldFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/textfield_filter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TextfieldFilterEtherealBuilder::new);
        // tile_sort_filter has no _ethereal entry, unlike every other view in theme/filter/.
        BUILDER_PATH_MAP.put("theme/filter/tile_sort_filter.fxml", (Supplier<Fx2jBuilder<?, ?>>) TileSortFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/grant_boosty_dialog.fxml", (Supplier<Fx2jBuilder<?, ?>>) GrantBoostyDialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/grant_boosty_dialog_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GrantBoostyDialogEtherealBuilder::new);
        // The camel-case name must match the resource file name exactly, because endsWith does not
        // ignore case; iconbuttonlistcell.fxml would not be found. The same applies to
        // subDivisionTab and to the camel-case filters under theme/vault/search/.
        BUILDER_PATH_MAP.put("theme/iconButtonListCell.fxml", (Supplier<Fx2jBuilder<?, ?>>) IconButtonListCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/iconButtonListCell_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) IconButtonListCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/image_preview.fxml", (Supplier<Fx2jBuilder<?, ?>>) ImagePreviewBuilder::new);
        BUILDER_PATH_MAP.put("theme/image_preview_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ImagePreviewEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/immediate_notification.fxml", (Supplier<Fx2jBuilder<?, ?>>) ImmediateNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/immediate_notification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ImmediateNotificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboard.fxml", (Supplier<Fx2jBuilder<?, ?>>) LeaderboardBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboards.fxml", (Supplier<Fx2jBuilder<?, ?>>) LeaderboardsBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboards_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LeaderboardsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboard_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LeaderboardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/subDivisionTab.fxml", (Supplier<Fx2jBuilder<?, ?>>) SubDivisionTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/subDivisionTab_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SubDivisionTabEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/links_and_help.fxml", (Supplier<Fx2jBuilder<?, ?>>) LinksAndHelpBuilder::new);
        BUILDER_PATH_MAP.put("theme/links_and_help_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LinksAndHelpEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/link_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) LinkDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/link_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LinkDetailEtherealBuilder::new);
        // Neither lobby view has an _ethereal entry. An ethereal path for client_lobby or
        // client_lobby_slot returns null.
        BUILDER_PATH_MAP.put("theme/lobby/client_lobby.fxml", (Supplier<Fx2jBuilder<?, ?>>) ClientLobbyBuilder::new);
        BUILDER_PATH_MAP.put("theme/lobby/client_lobby_slot.fxml", (Supplier<Fx2jBuilder<?, ?>>) ClientLobbySlotBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/announcement.fxml", (Supplier<Fx2jBuilder<?, ?>>) AnnouncementBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/announcement_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) AnnouncementEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/login.fxml", (Supplier<Fx2jBuilder<?, ?>>) LoginBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/login_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LoginEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_service.fxml", (Supplier<Fx2jBuilder<?, ?>>) OfflineServiceBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_services.fxml", (Supplier<Fx2jBuilder<?, ?>>) OfflineServicesBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_services_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) OfflineServicesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_service_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) OfflineServiceEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/main.fxml", (Supplier<Fx2jBuilder<?, ?>>) MainBuilder::new);
        BUILDER_PATH_MAP.put("theme/main_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MainEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/mod_manager.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModManagerBuilder::new);
        BUILDER_PATH_MAP.put("theme/mod_manager_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModManagerEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/news.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsBuilder::new);
        // news_editor, news_post_featured, news_post_tile and news_sidebar are registered only in
        // their plain form. news.fxml and news_notification.fxml each also have an _ethereal
        // entry.
        BUILDER_PATH_MAP.put("theme/news_editor.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsEditorBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_notification.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_notification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsNotificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_post_featured.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsPostFeaturedBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_post_tile.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsPostTileBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_sidebar.fxml", (Supplier<Fx2jBuilder<?, ?>>) NewsSidebarBuilder::new);
        BUILDER_PATH_MAP.put("theme/notification_bar.fxml", (Supplier<Fx2jBuilder<?, ?>>) NotificationBarBuilder::new);
        BUILDER_PATH_MAP.put("theme/notification_bar_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) NotificationBarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notification.fxml", (Supplier<Fx2jBuilder<?, ?>>) PersistentNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notifications.fxml", (Supplier<Fx2jBuilder<?, ?>>) PersistentNotificationsBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notifications_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PersistentNotificationsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PersistentNotificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop.fxml", (Supplier<Fx2jBuilder<?, ?>>) CoopBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CoopEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_upload.fxml", (Supplier<Fx2jBuilder<?, ?>>) CoopUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_upload_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CoopUploadEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/replay_button.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/replay_button_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayButtonEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/create_game.fxml", (Supplier<Fx2jBuilder<?, ?>>) CreateGameBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/create_game_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CreateGameEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/custom_games.fxml", (Supplier<Fx2jBuilder<?, ?>>) CustomGamesBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/custom_games_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CustomGamesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_table.fxml", (Supplier<Fx2jBuilder<?, ?>>) GamesTableBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_table_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GamesTableEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_tiles_container.fxml", (Supplier<Fx2jBuilder<?, ?>>) GamesTilesContainerBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_tiles_container_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GamesTilesContainerEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_tooltip.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_tooltip_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GameTooltipEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/generate_map.fxml", (Supplier<Fx2jBuilder<?, ?>>) GenerateMapBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/generate_map_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) GenerateMapEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/play.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/play_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingChatEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_virtual.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingChatVirtualBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_virtual_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingChatVirtualEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_invite_player.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingInvitePlayerBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_invite_player_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingInvitePlayerEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_member_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingMemberCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_member_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingMemberCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_queue_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingQueueCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_queue_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MatchmakingQueueCardEtherealBuilder::new);
        // party has no _ethereal entry, unlike the other views under theme/play/teammatchmaking/.
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/party.fxml", (Supplier<Fx2jBuilder<?, ?>>) PartyBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/team_matchmaking.fxml", (Supplier<Fx2jBuilder<?, ?>>) TeamMatchmakingBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/team_matchmaking_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TeamMatchmakingEtherealBuilder::new);
        // profile_hub is the only entry under theme/player/, and it has no _ethereal variant.
        BUILDER_PATH_MAP.put("theme/player/profile_hub.fxml", (Supplier<Fx2jBuilder<?, ?>>) ProfileHubBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_replay.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerCardReplayBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_replay_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerCardReplayEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_note.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerNoteBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_note_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) PlayerNoteEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/rating_change_label.fxml", (Supplier<Fx2jBuilder<?, ?>>) RatingChangeLabelBuilder::new);
        BUILDER_PATH_MAP.put("theme/rating_change_label_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RatingChangeLabelEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/rename_game.fxml", (Supplier<Fx2jBuilder<?, ?>>) RenameGameBuilder::new);
        BUILDER_PATH_MAP.put("theme/rename_game_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RenameGameEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/edit_moderation_report.fxml", (Supplier<Fx2jBuilder<?, ?>>) EditModerationReportBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/edit_moderation_report_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) EditModerationReportEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/moderation_reports.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModerationReportsBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/moderation_reports_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModerationReportsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/report_dialog.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReportDialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/report_dialog_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReportDialogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/server_notification.fxml", (Supplier<Fx2jBuilder<?, ?>>) ServerNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/server_notification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ServerNotificationEtherealBuilder::new);
        // gap_engine and linux_runtime are registered without _ethereal variants. The other
        // settings views have both forms.
        BUILDER_PATH_MAP.put("theme/settings/gap_engine.fxml", (Supplier<Fx2jBuilder<?, ?>>) GapEngineBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/language_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) LanguageItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/language_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LanguageItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/linux_runtime.fxml", (Supplier<Fx2jBuilder<?, ?>>) LinuxRuntimeBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/removable_cell.fxml", (Supplier<Fx2jBuilder<?, ?>>) RemovableCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/removable_cell_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RemovableCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/settings.fxml", (Supplier<Fx2jBuilder<?, ?>>) SettingsBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/settings_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SettingsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/start_tab_choose.fxml", (Supplier<Fx2jBuilder<?, ?>>) StartTabChooseBuilder::new);
        BUILDER_PATH_MAP.put("theme/start_tab_choose_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) StartTabChooseEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/download_dashboard.fxml", (Supplier<Fx2jBuilder<?, ?>>) DownloadDashboardBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/download_dashboard_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) DownloadDashboardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/status_bar.fxml", (Supplier<Fx2jBuilder<?, ?>>) StatusBarBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/status_bar_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) StatusBarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/team_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) TeamCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/team_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TeamCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournaments.fxml", (Supplier<Fx2jBuilder<?, ?>>) TournamentsBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournaments_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TournamentsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournament_list_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) TournamentListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournament_list_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TournamentListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notification.fxml", (Supplier<Fx2jBuilder<?, ?>>) TransientNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notifications.fxml", (Supplier<Fx2jBuilder<?, ?>>) TransientNotificationsBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notifications_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TransientNotificationsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TransientNotificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_category_list_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialCategoryListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_category_list_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialCategoryListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_list_item.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_list_item_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TutorialListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/units.fxml", (Supplier<Fx2jBuilder<?, ?>>) UnitsBuilder::new);
        BUILDER_PATH_MAP.put("theme/units_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) UnitsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/update/changelog.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChangelogBuilder::new);
        BUILDER_PATH_MAP.put("theme/update/changelog_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ChangelogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_button.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_button_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserButtonEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_leaderboard_info.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserLeaderboardInfoBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_leaderboard_info_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) UserLeaderboardInfoEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/maps_management.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapsManagementBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/maps_management_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapsManagementEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_upload.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_upload_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapUploadEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_vault.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapVaultBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_vault_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapVaultEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/removable_map_cell.fxml", (Supplier<Fx2jBuilder<?, ?>>) RemovableMapCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/removable_map_cell_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RemovableMapCellEtherealBuilder::new);
        // theme/vault/map.fxml names a file that sits beside the theme/vault/map/ directory. The
        // whole suffix is compared, so a location such as .../theme/vault/map/map_card.fxml never
        // matches this key; only a path ending exactly in vault/map.fxml does. The mod.fxml and
        // replay.fxml entries below follow the same rule with respect to their directories.
        BUILDER_PATH_MAP.put("theme/vault/map.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) MapEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_upload.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_upload_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModUploadEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ModEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/live_replays.fxml", (Supplier<Fx2jBuilder<?, ?>>) LiveReplaysBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/live_replays_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LiveReplaysEtherealBuilder::new);
        // performance_breakdown is registered only in its plain form, so an _ethereal path for it
        // returns null.
        BUILDER_PATH_MAP.put("theme/vault/replay/performance_breakdown.fxml", (Supplier<Fx2jBuilder<?, ?>>) PerformanceBreakdownBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_card.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_card_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_detail.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_detail_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/watch_button.fxml", (Supplier<Fx2jBuilder<?, ?>>) WatchButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/watch_button_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) WatchButtonEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReplayEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/review.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReviewBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/reviews.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReviewsBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/reviews_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReviewsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/review_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ReviewEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/star.fxml", (Supplier<Fx2jBuilder<?, ?>>) StarBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/stars.fxml", (Supplier<Fx2jBuilder<?, ?>>) StarsBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/stars_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) StarsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/star_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) StarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/binaryFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) BinaryFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/binaryFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) BinaryFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/categoryFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) CategoryFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/categoryFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) CategoryFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/dateRangeFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) DateRangeFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/dateRangeFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) DateRangeFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/logical_node.fxml", (Supplier<Fx2jBuilder<?, ?>>) LogicalNodeBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/logical_node_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) LogicalNodeEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/rangeFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) RangeFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/rangeFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) RangeFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/saved_queries.fxml", (Supplier<Fx2jBuilder<?, ?>>) SavedQueriesBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/saved_queries_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SavedQueriesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/save_query.fxml", (Supplier<Fx2jBuilder<?, ?>>) SaveQueryBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/save_query_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SaveQueryEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/search.fxml", (Supplier<Fx2jBuilder<?, ?>>) SearchBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/search_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SearchEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/specification.fxml", (Supplier<Fx2jBuilder<?, ?>>) SpecificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/specification_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) SpecificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/textFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) TextFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/textFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) TextFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/toggleFilter.fxml", (Supplier<Fx2jBuilder<?, ?>>) ToggleFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/toggleFilter_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) ToggleFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity.fxml", (Supplier<Fx2jBuilder<?, ?>>) VaultEntityBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) VaultEntityEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_show_room.fxml", (Supplier<Fx2jBuilder<?, ?>>) VaultEntityShowRoomBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_show_room_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) VaultEntityShowRoomEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/voice/voice_chat.fxml", (Supplier<Fx2jBuilder<?, ?>>) VoiceChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/voice/voice_chat_ethereal.fxml", (Supplier<Fx2jBuilder<?, ?>>) VoiceChatEtherealBuilder::new);
    }

    /**
     * Returns a new builder for the view at the given location. It returns null when the location
     * is null or when its path ends with none of the registered keys. Example: for
     * jar:file:/app/client.jar!/theme/main.fxml, URL.getPath gives
     * file:/app/client.jar!/theme/main.fxml. That path ends with "theme/main.fxml", so the method
     * returns a new MainBuilder. A location ending in theme/main_ethereal.fxml does not end with
     * "theme/main.fxml"; it matches "theme/main_ethereal.fxml" instead and yields a
     * MainEtherealBuilder.
     */
    @Override
    public Fx2jBuilder<?, ?> findBuilder(URL location) {
        // A null location has no path to match, so the method returns null here before getPath
        // could be called on it.
        if(location == null)
            return null;
        // getPath leaves out any query and fragment, so a trailing ?... or #... on the location
        // does not stop the suffix from matching. The path is not percent-decoded. Every current
        // key uses only characters that URLs carry unencoded, so this makes no difference for the
        // table as it stands.
        final var path = location.getPath();
            // Each call walks the entries one by one, because a suffix test cannot use the hash. A
            // location with no match costs all 283 endsWith comparisons. Streams are lazy and
            // findFirst short-circuits, so Supplier.get runs only for the first matching entry and
            // no other builder is constructed. The suffix test does not require a path separator
            // before the key. A path ending in /mytheme/main.fxml also ends with "theme/main.fxml"
            // and therefore matches that entry.
            return BUILDER_PATH_MAP.entrySet().stream()
                    .filter(entry -> path.endsWith(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .map(Supplier::get)
                    .findFirst()
                    .orElse(null);

        }
}
