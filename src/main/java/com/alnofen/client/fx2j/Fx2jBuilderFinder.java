/*
 * Resolves an FXML location to a newly constructed fx2j view builder. A static initializer fills
 * one private HashMap once, pairing each "theme/..." resource path with a constructor reference,
 * and nothing in the class changes the map afterwards. findBuilder takes the location's path and
 * scans the entries for the first key that the path ends with. Only then does it invoke that
 * entry's constructor, and it returns null for a null location or an unmatched path. Most views
 * have a plain key and an "_ethereal" key bound to different builder classes, so the caller
 * chooses the variant through the location it passes, not through any setting in this class.
 */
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
        BUILDER_PATH_MAP.put("theme/achievement_item.fxml", AchievementItemBuilder::new);
        // The _ethereal key for a view is its plain key with "_ethereal" inserted right before
        // ".fxml", keeping the directory and stem. A location ending in
        // achievement_item_ethereal.fxml never matches "theme/achievement_item.fxml", because the
        // text before ".fxml" there is "ethereal" rather than "item", so only this entry matches
        // it.
        BUILDER_PATH_MAP.put("theme/achievement_item_ethereal.fxml", AchievementItemEtherealBuilder::new);
        // Keys include every directory between "theme/" and the file name. A resource at
        // theme/avatar_management.fxml, outside the avatar directory, would not end with this key
        // and would return null. Moving an FXML file therefore also means changing its key here.
        BUILDER_PATH_MAP.put("theme/avatar/avatar_management.fxml", AvatarManagementBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/avatar_management_ethereal.fxml", AvatarManagementEtherealBuilder::new);
        // Each value is a constructor reference that the compiler checks against Supplier<?
        // extends Fx2jBuilder<?, ?>>. The referenced class therefore needs a no-argument
        // constructor reachable from this package and must be an Fx2jBuilder. Otherwise this block
        // fails to compile, instead of failing at lookup time.
        BUILDER_PATH_MAP.put("theme/avatar/edit_avatar.fxml", EditAvatarBuilder::new);
        // Supplier.get declares no checked exceptions, so no referenced constructor may declare
        // one. An unchecked exception thrown by a constructor such as this one comes out of the
        // stream in findBuilder to its caller. The lookup does not move on to another entry.
        BUILDER_PATH_MAP.put("theme/avatar/edit_avatar_ethereal.fxml", EditAvatarEtherealBuilder::new);
        // This put only stores the reference. The SelectPlayerBuilder constructor does not run
        // during class initialization; it runs only when findBuilder calls the supplier for a
        // matching location.
        BUILDER_PATH_MAP.put("theme/avatar/select_player.fxml", SelectPlayerBuilder::new);
        BUILDER_PATH_MAP.put("theme/avatar/select_player_ethereal.fxml", SelectPlayerEtherealBuilder::new);
        // This menu item is keyed under theme/chat/, not theme/avatar/. A location ending in
        // theme/avatar/avatar_picker_menu_item.fxml differs from this key in the directory part,
        // so it finds no entry and yields null.
        BUILDER_PATH_MAP.put("theme/chat/avatar_picker_menu_item.fxml", AvatarPickerMenuItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/avatar_picker_menu_item_ethereal.fxml", AvatarPickerMenuItemEtherealBuilder::new);
        // channel_tab and channel_tab_virtual are separate keys with separate builders. A location
        // ending in channel_tab_virtual.fxml ends in "virtual.fxml", so it never ends with
        // "theme/chat/channel_tab.fxml". Each location reaches exactly one of the two.
        BUILDER_PATH_MAP.put("theme/chat/channel_tab.fxml", ChannelTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_ethereal.fxml", ChannelTabEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_virtual.fxml", ChannelTabVirtualBuilder::new);
        // The ethereal marker comes after the _virtual part of the name, here and for
        // private_chat_tab_virtual_ethereal. A location ending in
        // channel_tab_ethereal_virtual.fxml matches neither this key nor any other, so file names
        // must put the two markers in the order these keys use.
        BUILDER_PATH_MAP.put("theme/chat/channel_tab_virtual_ethereal.fxml", ChannelTabVirtualEtherealBuilder::new);
        // The key repeats "chat" as both directory and file name. Locations for the other chat
        // views, such as .../theme/chat/chat_user_item.fxml, end in a different file name and
        // never reach this entry, because endsWith needs the full text "theme/chat/chat.fxml" at
        // the end.
        BUILDER_PATH_MAP.put("theme/chat/chat.fxml", ChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_ethereal.fxml", ChatEtherealBuilder::new);
        // chat_user_category and chat_user_item share the prefix "chat_user_" but differ before
        // ".fxml", so the suffix test tells them apart. A shared prefix never causes overlap in
        // this table; only a shared tail could.
        BUILDER_PATH_MAP.put("theme/chat/chat_user_category.fxml", ChatUserCategoryBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_category_ethereal.fxml", ChatUserCategoryEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_item.fxml", ChatUserItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/chat_user_item_ethereal.fxml", ChatUserItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/clan_tooltip.fxml", ClanTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/clan_tooltip_ethereal.fxml", ClanTooltipEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/color_picker_menu_item.fxml", ColorPickerMenuItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/color_picker_menu_item_ethereal.fxml", ColorPickerMenuItemEtherealBuilder::new);
        // emoticon.fxml and emoticons_group.fxml differ in the character after "emoticon". A
        // location ending in emoticons/emoticons_group.fxml therefore does not end with
        // "emoticons/emoticon.fxml", and the single-emoticon builder is returned only for the
        // exact file.
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticon.fxml", EmoticonBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_group.fxml", EmoticonsGroupBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_group_ethereal.fxml", EmoticonsGroupEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_window.fxml", EmoticonsWindowBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticons_window_ethereal.fxml", EmoticonsWindowEtherealBuilder::new);
        // The plain and ethereal emoticon builders are unrelated entries. Removing one leaves the
        // other resolvable, and a missing variant yields null rather than falling back to the
        // other form, because findBuilder has no fallback step.
        BUILDER_PATH_MAP.put("theme/chat/emoticons/emoticon_ethereal.fxml", EmoticonEtherealBuilder::new);
        // flowless_chat_messages and legacy_chat_message_cell are distinct keys bound to distinct
        // builders. Which one a caller gets depends only on the FXML location it passes in;
        // nothing in this class chooses between them.
        BUILDER_PATH_MAP.put("theme/chat/flowless_chat_messages.fxml", FlowlessChatMessagesBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/flowless_chat_messages_ethereal.fxml", FlowlessChatMessagesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/legacy_chat_message_cell.fxml", LegacyChatMessageCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/legacy_chat_message_cell_ethereal.fxml", LegacyChatMessageCellEtherealBuilder::new);
        // Only the plain variant of native_chat is registered. A location ending in
        // native_chat_ethereal.fxml finds no entry, and the lookup returns null.
        BUILDER_PATH_MAP.put("theme/chat/native_chat.fxml", NativeChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/player_rating_chart_tooltip.fxml", PlayerRatingChartTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/player_rating_chart_tooltip_ethereal.fxml", PlayerRatingChartTooltipEtherealBuilder::new);
        // private_chat_tab and private_chat_tab_virtual follow the channel_tab pattern. The
        // _virtual form is a longer file name, so its location never ends with this shorter key.
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab.fxml", PrivateChatTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_ethereal.fxml", PrivateChatTabEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_virtual.fxml", PrivateChatTabVirtualBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_chat_tab_virtual_ethereal.fxml", PrivateChatTabVirtualEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_user_info.fxml", PrivateUserInfoBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/private_user_info_ethereal.fxml", PrivateUserInfoEtherealBuilder::new);
        // A location ending in user_list_customization.fxml does not end with
        // "theme/chat/user_list.fxml". The key needs ".fxml" right after "user_list", while that
        // location has "_customization" there, so both views resolve independently.
        BUILDER_PATH_MAP.put("theme/chat/user_list.fxml", UserListBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list_customization.fxml", UserListCustomizationBuilder::new);
        BUILDER_PATH_MAP.put("theme/chat/user_list_customization_ethereal.fxml", UserListCustomizationEtherealBuilder::new);
        // A path ending in user_list_customization_ethereal.fxml matches the customization
        // ethereal key, not this one, because its characters before "_ethereal" are
        // "customization", not "list".
        BUILDER_PATH_MAP.put("theme/chat/user_list_ethereal.fxml", UserListEtherealBuilder::new);
        // web_chat is registered without an _ethereal variant, so only the plain file resolves to
        // a builder.
        BUILDER_PATH_MAP.put("theme/chat/web_chat.fxml", WebChatBuilder::new);
        // Views stored directly under theme/ have the shortest keys. "theme/comment_card.fxml"
        // needs "theme/" immediately before "comment_card.fxml", so a same-named file in a
        // subdirectory, such as theme/vault/comment_card.fxml, would not match it.
        BUILDER_PATH_MAP.put("theme/comment_card.fxml", CommentCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/comment_card_ethereal.fxml", CommentCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/counters.fxml", CountersBuilder::new);
        BUILDER_PATH_MAP.put("theme/counters_ethereal.fxml", CountersEtherealBuilder::new);
        // The "theme/" prefix keeps this short key from matching other dialogs. Without it,
        // "dialog.fxml" would also be a tail of .../theme/reporting/report_dialog.fxml, and the
        // result would then depend on which entry the stream met first. With it, only a path
        // ending exactly in theme/dialog.fxml matches.
        BUILDER_PATH_MAP.put("theme/dialog.fxml", DialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/dialog_ethereal.fxml", DialogEtherealBuilder::new);
        // Only the _ethereal variant of this dialog is registered. A location ending in
        // theme/donate_dialog.fxml has no entry and returns null.
        BUILDER_PATH_MAP.put("theme/donate_dialog_ethereal.fxml", DonateDialogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/dual_string_list_cell.fxml", DualStringListCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/dual_string_list_cell_ethereal.fxml", DualStringListCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/enter_password.fxml", EnterPasswordBuilder::new);
        BUILDER_PATH_MAP.put("theme/enter_password_ethereal.fxml", EnterPasswordEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/checkbox_filter.fxml", CheckboxFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/checkbox_filter_ethereal.fxml", CheckboxFilterEtherealBuilder::new);
        // A location such as .../theme/filter/checkbox_filter.fxml has "_" rather than "/" just
        // before "filter.fxml", so it does not end with "theme/filter/filter.fxml". Each filter
        // view in this directory reaches only its own key.
        BUILDER_PATH_MAP.put("theme/filter/filter.fxml", FilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/filter_ethereal.fxml", FilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/multicheckbox_filter.fxml", MulticheckboxFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/multicheckbox_filter_ethereal.fxml", MulticheckboxFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/mutable_list_filter.fxml", MutableListFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/mutable_list_filter_ethereal.fxml", MutableListFilterEtherealBuilder::new);
        // range_slider_filter here and rangeFilter under theme/vault/search/ are separate keys
        // bound to separate builder classes. The directory and spelling in the location decide
        // which builder is created.
        BUILDER_PATH_MAP.put("theme/filter/range_slider_filter.fxml", RangeSliderFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/range_slider_filter_ethereal.fxml", RangeSliderFilterEtherealBuilder::new);
        // textfield_filter differs from theme/vault/search/textFilter.fxml in directory, spelling
        // and letter case, so neither location can reach the other's builder.
        BUILDER_PATH_MAP.put("theme/filter/textfield_filter.fxml", TextfieldFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/filter/textfield_filter_ethereal.fxml", TextfieldFilterEtherealBuilder::new);
        // tile_sort_filter has no _ethereal entry, unlike every other view in theme/filter/.
        BUILDER_PATH_MAP.put("theme/filter/tile_sort_filter.fxml", TileSortFilterBuilder::new);
        // Keys are literal strings with no wildcard or pattern support. Every view and every
        // variant needs its own put here, or lookups for it return null.
        BUILDER_PATH_MAP.put("theme/grant_boosty_dialog.fxml", GrantBoostyDialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/grant_boosty_dialog_ethereal.fxml", GrantBoostyDialogEtherealBuilder::new);
        // The camel-case name must match the resource file name exactly, because endsWith does not
        // ignore case; iconbuttonlistcell.fxml would not be found. The same applies to
        // subDivisionTab and to the camel-case filters under theme/vault/search/.
        BUILDER_PATH_MAP.put("theme/iconButtonListCell.fxml", IconButtonListCellBuilder::new);
        // The ethereal form keeps the camel-case stem and adds the usual lower-case "_ethereal". A
        // file named iconButtonListCellEthereal.fxml or iconButtonListCell_Ethereal.fxml would not
        // end with this key and would yield null.
        BUILDER_PATH_MAP.put("theme/iconButtonListCell_ethereal.fxml", IconButtonListCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/image_preview.fxml", ImagePreviewBuilder::new);
        BUILDER_PATH_MAP.put("theme/image_preview_ethereal.fxml", ImagePreviewEtherealBuilder::new);
        // immediate_notification, persistent_notification, transient_notification and
        // server_notification are separate keys directly under theme/. Their file names differ
        // before "_notification", so no single location matches two of them.
        BUILDER_PATH_MAP.put("theme/immediate_notification.fxml", ImmediateNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/immediate_notification_ethereal.fxml", ImmediateNotificationEtherealBuilder::new);
        // leaderboard.fxml and leaderboards.fxml differ only by the "s" before ".fxml". A location
        // ending in leaderboards.fxml ends with "s.fxml" where this key needs "d.fxml", so the
        // singular builder is returned only for the singular file and the plural one only for the
        // plural file.
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboard.fxml", LeaderboardBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboards.fxml", LeaderboardsBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboards_ethereal.fxml", LeaderboardsEtherealBuilder::new);
        // leaderboard_ethereal is also distinct from leaderboards_ethereal. In a location ending
        // leaderboards_ethereal.fxml, the character before "_ethereal" is "s" where this key has
        // "d", so the test fails.
        BUILDER_PATH_MAP.put("theme/leaderboard/leaderboard_ethereal.fxml", LeaderboardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/subDivisionTab.fxml", SubDivisionTabBuilder::new);
        BUILDER_PATH_MAP.put("theme/leaderboard/subDivisionTab_ethereal.fxml", SubDivisionTabEtherealBuilder::new);
        // links_and_help and link_detail begin alike but end differently, so a suffix test never
        // confuses them. A location ending in link_detail.fxml does not end with
        // "theme/links_and_help.fxml", and the reverse holds too.
        BUILDER_PATH_MAP.put("theme/links_and_help.fxml", LinksAndHelpBuilder::new);
        BUILDER_PATH_MAP.put("theme/links_and_help_ethereal.fxml", LinksAndHelpEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/link_detail.fxml", LinkDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/link_detail_ethereal.fxml", LinkDetailEtherealBuilder::new);
        // Neither lobby view has an _ethereal entry. An ethereal path for client_lobby or
        // client_lobby_slot returns null.
        BUILDER_PATH_MAP.put("theme/lobby/client_lobby.fxml", ClientLobbyBuilder::new);
        // client_lobby_slot.fxml does not match "theme/lobby/client_lobby.fxml", because that key
        // requires ".fxml" directly after "client_lobby". The slot view and the lobby view always
        // get their own builders.
        BUILDER_PATH_MAP.put("theme/lobby/client_lobby_slot.fxml", ClientLobbySlotBuilder::new);
        // Every key under theme/login/ includes that directory, so a file stored as
        // theme/announcement.fxml would not end with this key and would resolve to null.
        BUILDER_PATH_MAP.put("theme/login/announcement.fxml", AnnouncementBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/announcement_ethereal.fxml", AnnouncementEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/login.fxml", LoginBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/login_ethereal.fxml", LoginEtherealBuilder::new);
        // offline_service and offline_services differ by the final "s". A location ending in
        // offline_services.fxml ends in "s.fxml", while this key ends in "e.fxml", so it does not
        // match here.
        BUILDER_PATH_MAP.put("theme/login/offline_service.fxml", OfflineServiceBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_services.fxml", OfflineServicesBuilder::new);
        BUILDER_PATH_MAP.put("theme/login/offline_services_ethereal.fxml", OfflineServicesEtherealBuilder::new);
        // The same single-letter difference separates the two ethereal keys, so
        // offline_service_ethereal and offline_services_ethereal each match only their own file.
        BUILDER_PATH_MAP.put("theme/login/offline_service_ethereal.fxml", OfflineServiceEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/main.fxml", MainBuilder::new);
        BUILDER_PATH_MAP.put("theme/main_ethereal.fxml", MainEtherealBuilder::new);
        // theme/mod_manager.fxml is unrelated by key to theme/vault/mod.fxml and to the views
        // under theme/vault/mod/. Each sits at a different path, so a location reaches only the
        // builder whose full key it ends with.
        BUILDER_PATH_MAP.put("theme/mod_manager.fxml", ModManagerBuilder::new);
        BUILDER_PATH_MAP.put("theme/mod_manager_ethereal.fxml", ModManagerEtherealBuilder::new);
        // A location ending in theme/news_editor.fxml or theme/news_ethereal.fxml does not end
        // with "theme/news.fxml", because the key requires ".fxml" right after "news". This entry
        // returns NewsBuilder only for the exact news file.
        BUILDER_PATH_MAP.put("theme/news.fxml", NewsBuilder::new);
        // news_editor, news_post_featured, news_post_tile and news_sidebar are registered only in
        // their plain form. news.fxml and news_notification.fxml each also have an _ethereal
        // entry.
        BUILDER_PATH_MAP.put("theme/news_editor.fxml", NewsEditorBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_ethereal.fxml", NewsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_notification.fxml", NewsNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_notification_ethereal.fxml", NewsNotificationEtherealBuilder::new);
        // news_post_featured and news_post_tile share the "news_post_" prefix and differ before
        // ".fxml", so each location reaches exactly one of the two builders.
        BUILDER_PATH_MAP.put("theme/news_post_featured.fxml", NewsPostFeaturedBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_post_tile.fxml", NewsPostTileBuilder::new);
        BUILDER_PATH_MAP.put("theme/news_sidebar.fxml", NewsSidebarBuilder::new);
        // The key ends in "_bar.fxml", so none of the "_notification.fxml" keys can match a
        // notification_bar location, and this key matches none of theirs.
        BUILDER_PATH_MAP.put("theme/notification_bar.fxml", NotificationBarBuilder::new);
        BUILDER_PATH_MAP.put("theme/notification_bar_ethereal.fxml", NotificationBarEtherealBuilder::new);
        // persistent_notification and persistent_notifications differ by one trailing "s". A
        // location ending in persistent_notifications.fxml has "s" before ".fxml" where this key
        // has "n", so it skips this entry.
        BUILDER_PATH_MAP.put("theme/persistent_notification.fxml", PersistentNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notifications.fxml", PersistentNotificationsBuilder::new);
        BUILDER_PATH_MAP.put("theme/persistent_notifications_ethereal.fxml", PersistentNotificationsEtherealBuilder::new);
        // This key matches only the singular ethereal file. In the plural one, the character
        // before "_ethereal" is "s" rather than "n".
        BUILDER_PATH_MAP.put("theme/persistent_notification_ethereal.fxml", PersistentNotificationEtherealBuilder::new);
        // coop.fxml sits in theme/play/coop/, two directories below theme/. The key spells out
        // both, so a file at theme/play/coop.fxml would not end with "theme/play/coop/coop.fxml"
        // and would return null.
        BUILDER_PATH_MAP.put("theme/play/coop/coop.fxml", CoopBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_ethereal.fxml", CoopEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_upload.fxml", CoopUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/coop_upload_ethereal.fxml", CoopUploadEtherealBuilder::new);
        // replay_button is keyed under theme/play/coop/ and is unrelated by key to
        // theme/vault/replay.fxml or theme/vault/replay/. A location ending in
        // play/coop/replay_button.fxml matches only this entry.
        BUILDER_PATH_MAP.put("theme/play/coop/replay_button.fxml", ReplayButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/coop/replay_button_ethereal.fxml", ReplayButtonEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/create_game.fxml", CreateGameBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/create_game_ethereal.fxml", CreateGameEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/custom_games.fxml", CustomGamesBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/custom_games_ethereal.fxml", CustomGamesEtherealBuilder::new);
        // games_table and games_tiles_container share the "games_" prefix, but their tails differ,
        // so each location reaches one builder.
        BUILDER_PATH_MAP.put("theme/play/games_table.fxml", GamesTableBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_table_ethereal.fxml", GamesTableEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_tiles_container.fxml", GamesTilesContainerBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/games_tiles_container_ethereal.fxml", GamesTilesContainerEtherealBuilder::new);
        // game_card here and the map, mod and replay cards under theme/vault/ are unrelated keys.
        // A card location returns the builder for its own directory and name only.
        BUILDER_PATH_MAP.put("theme/play/game_card.fxml", GameCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_card_ethereal.fxml", GameCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_detail.fxml", GameDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_detail_ethereal.fxml", GameDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_tooltip.fxml", GameTooltipBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/game_tooltip_ethereal.fxml", GameTooltipEtherealBuilder::new);
        // generate_map under theme/play/ is unrelated to the map views under theme/vault/. Neither
        // "theme/play/generate_map.fxml" nor any vault map key is a tail of the other.
        BUILDER_PATH_MAP.put("theme/play/generate_map.fxml", GenerateMapBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/generate_map_ethereal.fxml", GenerateMapEtherealBuilder::new);
        // The key needs "theme/play/play.fxml" in full. Locations for the other theme/play/ views
        // end in longer file names, so they skip this entry.
        BUILDER_PATH_MAP.put("theme/play/play.fxml", PlayBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/play_ethereal.fxml", PlayEtherealBuilder::new);
        // matchmaking_chat and matchmaking_chat_virtual follow the same plain/virtual split as the
        // chat tabs. A location ending in matchmaking_chat_virtual.fxml does not end with this
        // key, and the ethereal marker again goes after _virtual.
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat.fxml", MatchmakingChatBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_ethereal.fxml", MatchmakingChatEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_virtual.fxml", MatchmakingChatVirtualBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_chat_virtual_ethereal.fxml", MatchmakingChatVirtualEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_invite_player.fxml", MatchmakingInvitePlayerBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_invite_player_ethereal.fxml", MatchmakingInvitePlayerEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_member_card.fxml", MatchmakingMemberCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_member_card_ethereal.fxml", MatchmakingMemberCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_queue_card.fxml", MatchmakingQueueCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/matchmaking_queue_card_ethereal.fxml", MatchmakingQueueCardEtherealBuilder::new);
        // party has no _ethereal entry, unlike the other views under theme/play/teammatchmaking/.
        BUILDER_PATH_MAP.put("theme/play/teammatchmaking/party.fxml", PartyBuilder::new);
        // team_matchmaking.fxml is a file directly in theme/play/, while teammatchmaking, without
        // the underscore, is the directory holding the matchmaking views. A location that uses the
        // wrong spelling in either place finds no key and returns null.
        BUILDER_PATH_MAP.put("theme/play/team_matchmaking.fxml", TeamMatchmakingBuilder::new);
        BUILDER_PATH_MAP.put("theme/play/team_matchmaking_ethereal.fxml", TeamMatchmakingEtherealBuilder::new);
        // profile_hub is the only entry under theme/player/, and it has no _ethereal variant.
        BUILDER_PATH_MAP.put("theme/player/profile_hub.fxml", ProfileHubBuilder::new);
        // A location ending in player_card_replay.fxml ends in "replay.fxml" and so never ends
        // with "theme/player_card.fxml". This key also needs the file directly under theme/, so
        // theme/player/player_card.fxml would not match it.
        BUILDER_PATH_MAP.put("theme/player_card.fxml", PlayerCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_ethereal.fxml", PlayerCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_replay.fxml", PlayerCardReplayBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_card_replay_ethereal.fxml", PlayerCardReplayEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_note.fxml", PlayerNoteBuilder::new);
        BUILDER_PATH_MAP.put("theme/player_note_ethereal.fxml", PlayerNoteEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/rating_change_label.fxml", RatingChangeLabelBuilder::new);
        BUILDER_PATH_MAP.put("theme/rating_change_label_ethereal.fxml", RatingChangeLabelEtherealBuilder::new);
        // rename_game sits directly under theme/, while create_game is under theme/play/. Each key
        // carries its own directory, so moving either file without editing its key here makes its
        // lookup return null.
        BUILDER_PATH_MAP.put("theme/rename_game.fxml", RenameGameBuilder::new);
        BUILDER_PATH_MAP.put("theme/rename_game_ethereal.fxml", RenameGameEtherealBuilder::new);
        // edit_moderation_report and moderation_reports differ both in prefix and in the trailing
        // "s", so neither location ends with the other's key.
        BUILDER_PATH_MAP.put("theme/reporting/edit_moderation_report.fxml", EditModerationReportBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/edit_moderation_report_ethereal.fxml", EditModerationReportEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/moderation_reports.fxml", ModerationReportsBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/moderation_reports_ethereal.fxml", ModerationReportsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/report_dialog.fxml", ReportDialogBuilder::new);
        BUILDER_PATH_MAP.put("theme/reporting/report_dialog_ethereal.fxml", ReportDialogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/server_notification.fxml", ServerNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/server_notification_ethereal.fxml", ServerNotificationEtherealBuilder::new);
        // gap_engine and linux_runtime are registered without _ethereal variants. The other
        // settings views have both forms.
        BUILDER_PATH_MAP.put("theme/settings/gap_engine.fxml", GapEngineBuilder::new);
        // The key includes theme/settings/, so a language_item.fxml stored anywhere else would not
        // resolve to this builder.
        BUILDER_PATH_MAP.put("theme/settings/language_item.fxml", LanguageItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/language_item_ethereal.fxml", LanguageItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/linux_runtime.fxml", LinuxRuntimeBuilder::new);
        // removable_cell here and removable_map_cell under theme/vault/map/ are separate keys and
        // builders. A location ending in removable_map_cell.fxml has "map" before "_cell.fxml"
        // where this key has "removable", so it does not match.
        BUILDER_PATH_MAP.put("theme/settings/removable_cell.fxml", RemovableCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/removable_cell_ethereal.fxml", RemovableCellEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/settings.fxml", SettingsBuilder::new);
        BUILDER_PATH_MAP.put("theme/settings/settings_ethereal.fxml", SettingsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/start_tab_choose.fxml", StartTabChooseBuilder::new);
        BUILDER_PATH_MAP.put("theme/start_tab_choose_ethereal.fxml", StartTabChooseEtherealBuilder::new);
        // download_dashboard and status_bar each have a plain and an ethereal key. The four keys
        // share only the statusbar directory, so a location matches at most one of them.
        BUILDER_PATH_MAP.put("theme/statusbar/download_dashboard.fxml", DownloadDashboardBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/download_dashboard_ethereal.fxml", DownloadDashboardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/status_bar.fxml", StatusBarBuilder::new);
        BUILDER_PATH_MAP.put("theme/statusbar/status_bar_ethereal.fxml", StatusBarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/team_card.fxml", TeamCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/team_card_ethereal.fxml", TeamCardEtherealBuilder::new);
        // tournaments.fxml and tournament_list_item.fxml share the directory and the "tournament"
        // stem. A location ending in tournament_list_item.fxml ends in "item.fxml" and does not
        // end with this key.
        BUILDER_PATH_MAP.put("theme/tournaments/tournaments.fxml", TournamentsBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournaments_ethereal.fxml", TournamentsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournament_list_item.fxml", TournamentListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tournaments/tournament_list_item_ethereal.fxml", TournamentListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notification.fxml", TransientNotificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notifications.fxml", TransientNotificationsBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notifications_ethereal.fxml", TransientNotificationsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/transient_notification_ethereal.fxml", TransientNotificationEtherealBuilder::new);
        // tutorial.fxml needs ".fxml" right after "tutorial", so the locations for
        // tutorial_category_list_item, tutorial_detail, tutorial_list_item and tutorial_ethereal
        // never end with this key. Each of the eight tutorial keys matches only its own file.
        BUILDER_PATH_MAP.put("theme/tutorial.fxml", TutorialBuilder::new);
        // tutorial_category_list_item and tutorial_list_item both end in "_list_item.fxml". The
        // eight characters before that are "category" in one and "tutorial" in the other, so
        // neither location matches the other key.
        BUILDER_PATH_MAP.put("theme/tutorial_category_list_item.fxml", TutorialCategoryListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_category_list_item_ethereal.fxml", TutorialCategoryListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_detail.fxml", TutorialDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_detail_ethereal.fxml", TutorialDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_ethereal.fxml", TutorialEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_list_item.fxml", TutorialListItemBuilder::new);
        BUILDER_PATH_MAP.put("theme/tutorial_list_item_ethereal.fxml", TutorialListItemEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/units.fxml", UnitsBuilder::new);
        BUILDER_PATH_MAP.put("theme/units_ethereal.fxml", UnitsEtherealBuilder::new);
        // changelog is the only view keyed under theme/update/. Both of its forms match only when
        // that directory is present in the location.
        BUILDER_PATH_MAP.put("theme/update/changelog.fxml", ChangelogBuilder::new);
        BUILDER_PATH_MAP.put("theme/update/changelog_ethereal.fxml", ChangelogEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_button.fxml", UserButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_button_ethereal.fxml", UserButtonEtherealBuilder::new);
        // user_leaderboard_info sits directly under theme/ and is unrelated by key to
        // theme/leaderboard/. A location ending in theme/user_leaderboard_info.fxml matches
        // neither leaderboard key, because those need "leaderboard/" as a directory right before
        // the file name.
        BUILDER_PATH_MAP.put("theme/user_leaderboard_info.fxml", UserLeaderboardInfoBuilder::new);
        BUILDER_PATH_MAP.put("theme/user_leaderboard_info_ethereal.fxml", UserLeaderboardInfoEtherealBuilder::new);
        // maps_management, with a plural "maps", is a separate key from the singular map_* views
        // in the same directory. None of their tails overlap, so each location reaches one
        // builder.
        BUILDER_PATH_MAP.put("theme/vault/map/maps_management.fxml", MapsManagementBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/maps_management_ethereal.fxml", MapsManagementEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_card.fxml", MapCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_card_ethereal.fxml", MapCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_detail.fxml", MapDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_detail_ethereal.fxml", MapDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_upload.fxml", MapUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_upload_ethereal.fxml", MapUploadEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_vault.fxml", MapVaultBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/map_vault_ethereal.fxml", MapVaultEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/removable_map_cell.fxml", RemovableMapCellBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/map/removable_map_cell_ethereal.fxml", RemovableMapCellEtherealBuilder::new);
        // theme/vault/map.fxml names a file that sits beside the theme/vault/map/ directory. The
        // whole suffix is compared, so a location such as .../theme/vault/map/map_card.fxml never
        // matches this key; only a path ending exactly in vault/map.fxml does. The mod.fxml and
        // replay.fxml entries below follow the same rule with respect to their directories.
        BUILDER_PATH_MAP.put("theme/vault/map.fxml", MapBuilder::new);
        // theme/vault/map_ethereal.fxml is the ethereal partner of theme/vault/map.fxml. A
        // location ending in vault/map/map_card_ethereal.fxml ends with "card_ethereal.fxml" and
        // does not match it.
        BUILDER_PATH_MAP.put("theme/vault/map_ethereal.fxml", MapEtherealBuilder::new);
        // The mod card, detail and upload views live in theme/vault/mod/, parallel to the map
        // views in theme/vault/map/. Mod and map keys differ in their directory letters, so a mod
        // location never reaches a map builder.
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_card.fxml", ModCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_card_ethereal.fxml", ModCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_detail.fxml", ModDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_detail_ethereal.fxml", ModDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_upload.fxml", ModUploadBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod/mod_upload_ethereal.fxml", ModUploadEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod.fxml", ModBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/mod_ethereal.fxml", ModEtherealBuilder::new);
        // A location ending in replay/live_replays.fxml has "s" before ".fxml" where
        // "theme/vault/replay.fxml" has "y", so live_replays never reaches the vault replay
        // builder.
        BUILDER_PATH_MAP.put("theme/vault/replay/live_replays.fxml", LiveReplaysBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/live_replays_ethereal.fxml", LiveReplaysEtherealBuilder::new);
        // performance_breakdown is registered only in its plain form, so an _ethereal path for it
        // returns null.
        BUILDER_PATH_MAP.put("theme/vault/replay/performance_breakdown.fxml", PerformanceBreakdownBuilder::new);
        // replay_card, replay_detail and watch_button complete the replay directory, each with an
        // ethereal partner. Their tails differ, so each location reaches one builder.
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_card.fxml", ReplayCardBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_card_ethereal.fxml", ReplayCardEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_detail.fxml", ReplayDetailBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/replay_detail_ethereal.fxml", ReplayDetailEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/watch_button.fxml", WatchButtonBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay/watch_button_ethereal.fxml", WatchButtonEtherealBuilder::new);
        // theme/vault/replay.fxml is matched only by a location ending in vault/replay.fxml. A
        // location ending in theme/player_card_replay.fxml has "_" where this key has "/" before
        // "replay.fxml", so it does not match.
        BUILDER_PATH_MAP.put("theme/vault/replay.fxml", ReplayBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/replay_ethereal.fxml", ReplayEtherealBuilder::new);
        // review and reviews, like star and stars below, differ only by a trailing "s" before
        // ".fxml". A location ending in reviews.fxml does not end with
        // "theme/vault/review/review.fxml", so the singular and plural builders stay separate.
        BUILDER_PATH_MAP.put("theme/vault/review/review.fxml", ReviewBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/reviews.fxml", ReviewsBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/reviews_ethereal.fxml", ReviewsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/review_ethereal.fxml", ReviewEtherealBuilder::new);
        // A location ending in stars_ethereal.fxml does not match the star_ethereal key, because
        // the character before "_ethereal" is "s" where that key has "r".
        BUILDER_PATH_MAP.put("theme/vault/review/star.fxml", StarBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/stars.fxml", StarsBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/stars_ethereal.fxml", StarsEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/review/star_ethereal.fxml", StarEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/binaryFilter.fxml", BinaryFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/binaryFilter_ethereal.fxml", BinaryFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/categoryFilter.fxml", CategoryFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/categoryFilter_ethereal.fxml", CategoryFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/dateRangeFilter.fxml", DateRangeFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/dateRangeFilter_ethereal.fxml", DateRangeFilterEtherealBuilder::new);
        // The search directory mixes naming styles. The filter keys use camel case, while
        // logical_node, saved_queries and save_query use underscores. A location must follow the
        // style of its key exactly, so logicalNode.fxml would return null.
        BUILDER_PATH_MAP.put("theme/vault/search/logical_node.fxml", LogicalNodeBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/logical_node_ethereal.fxml", LogicalNodeEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/rangeFilter.fxml", RangeFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/rangeFilter_ethereal.fxml", RangeFilterEtherealBuilder::new);
        // saved_queries and save_query differ in both words. A location ending in save_query.fxml
        // ends in "query.fxml", while the other key ends in "queries.fxml", so neither is a tail
        // of the other.
        BUILDER_PATH_MAP.put("theme/vault/search/saved_queries.fxml", SavedQueriesBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/saved_queries_ethereal.fxml", SavedQueriesEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/save_query.fxml", SaveQueryBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/save_query_ethereal.fxml", SaveQueryEtherealBuilder::new);
        // The key repeats the directory name as the file name. No search view is keyed as
        // theme/vault/search.fxml in this table, so such a location would return null.
        BUILDER_PATH_MAP.put("theme/vault/search/search.fxml", SearchBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/search_ethereal.fxml", SearchEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/specification.fxml", SpecificationBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/specification_ethereal.fxml", SpecificationEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/textFilter.fxml", TextFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/textFilter_ethereal.fxml", TextFilterEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/toggleFilter.fxml", ToggleFilterBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/search/toggleFilter_ethereal.fxml", ToggleFilterEtherealBuilder::new);
        // vault_entity.fxml and vault_entity_show_room.fxml share the "vault_entity" stem. A
        // location ending in vault_entity_show_room.fxml ends in "room.fxml" and never ends with
        // this key, so each gets its own builder.
        BUILDER_PATH_MAP.put("theme/vault/vault_entity.fxml", VaultEntityBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_ethereal.fxml", VaultEntityEtherealBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_show_room.fxml", VaultEntityShowRoomBuilder::new);
        BUILDER_PATH_MAP.put("theme/vault/vault_entity_show_room_ethereal.fxml", VaultEntityShowRoomEtherealBuilder::new);
        // voice_chat under theme/voice/ is unrelated to the views under theme/chat/. A location
        // ending in voice/voice_chat.fxml has "_" where "theme/chat/chat.fxml" has "/" before
        // "chat.fxml", so it does not match that key.
        BUILDER_PATH_MAP.put("theme/voice/voice_chat.fxml", VoiceChatBuilder::new);
        // After this final put the table holds 283 keys: 134 plain/ethereal pairs, 14 plain-only
        // keys and one ethereal-only key. A view added later needs its own entries here, one for
        // each variant that should resolve.
        BUILDER_PATH_MAP.put("theme/voice/voice_chat_ethereal.fxml", VoiceChatEtherealBuilder::new);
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
