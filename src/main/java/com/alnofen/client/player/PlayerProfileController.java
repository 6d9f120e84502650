/*
 * Drives a player profile screen in JavaFX: an overview, rating tiles, experience charts, a clan
 * page with management actions, matches, maps, statistics and achievements. setPlayer resets all
 * player-scoped state and bumps the generation counter. loadProfile or refreshProfile then starts
 * asynchronous API requests, each registered through track() so it can be cancelled. Every
 * callback queues its UI work via JavaFxUtil.runLater and drops out unless current(ticket) still
 * holds and, where one exists, its per-section request counter is unchanged. Clan changes go
 * through mutate, which blocks overlapping actions with the busy flag and refreshes the profile on
 * success. Logout and dispose bump the generation and cancel tracked futures so late responses are
 * ignored.
 */
package com.alnofen.client.player;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.InitiatePrivateChatEvent;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.domain.NameRecordBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.leaderboard.LeaderboardService;
import com.alnofen.client.main.event.ShowReplayEvent;
import com.alnofen.client.map.MapService;
import com.alnofen.client.player.PlayerProfileData.Faction;
import com.alnofen.client.player.PlayerProfileData.MapStats;
import com.alnofen.client.player.PlayerProfileData.Match;
import com.alnofen.client.player.PlayerProfileData.Member;
import com.alnofen.client.player.PlayerProfileData.Point;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.ProfilePrefs;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.util.RatingUtil;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Prototype scope gives a fresh controller, with its own generation counter, request set and
 * caches, each time one is looked up from the Spring context. Lombok builds a constructor for the
 * final service fields only. The public control fields are not assigned here, and initialize() and
 * the render methods assume all of them are set before use.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PlayerProfileController implements Controller<Node> {
    private final GapApiAccessor api;
    private final I18n i18n;
    private final PlayerService players;
    private final ReplayService replays;
    private final MapService maps;
    private final UiService ui;
    private final PlatformService platform;
    private final ClientProperties properties;
    private final UserService users;
    private final EventBus bus;
    private final AvatarService avatars;
    private final LeaderboardService leaderboards;
    private final PreferencesService preferences;
    /**
     * Root returned by getRoot(); takeTabs() can strip its tabs for embedding elsewhere.
     */
    public TabPane profileHub;
    public Tab overviewTab;
    public Tab expTab;
    public Tab matchesTab;
    public Tab clanTab;
    public Tab statisticsTab;
    public Tab mapsTab;
    public Tab achievementsTab;
    public VBox noteCard;
    public VBox avatarsCard;
    /**
     * Filled by renderClanMetadata only when the extra details belong to the shown clan; cleared
     * otherwise.
     */
    public VBox clanMetadata;
    /** Hosts the Matches tab history view; the legacy matches table is the fallback. */
    public VBox historyContent;
    public VBox mapsContent;
    public VBox achievementsContent;
    /**
     * Shown by default after setPlayer; renderHistoryViews hides it once the report-based history
     * view takes over.
     */
    public VBox legacyMatches;
    public GridPane memberCards;
    public Label accountIdLabel;
    public Label clientTypeLabel;
    public Hyperlink playedTimeButton;
    /**
     * Extra profile data from loadDetails. It stays null until that request succeeds, and
     * selectAvatar replaces it with a copy that marks the new selection.
     */
    private PlayerProfileData.Details details;
    /**
     * Member cards keyed by player id. They stay valid only while cachedMemberClan,
     * cachedMemberDetails and cachedMemberManagement match the current state; filterMembers clears
     * the map when any of them changes.
     */
    private final Map<Integer, Node> memberCardCache = new HashMap<>();
    private PlayerProfileData.Clan cachedMemberClan;
    private PlayerProfileData.ClanDetails cachedMemberDetails;
    private boolean cachedMemberManagement;
    /**
     * Per-section request counters. Each load captures its own incremented value, and a response
     * is applied only if the counter has not moved since, so a newer request or a setPlayer
     * silently supersedes older ones.
     */
    private long detailsRequest;
    private long achievementsRequest;
    /**
     * One-shot guards. achievementsLoaded and leaguesLoaded are set before their request is sent.
     * activityRequested asks the next statistics render to open the activity section.
     */
    private boolean achievementsLoaded, leaguesLoaded, activityRequested;
    /**
     * Statistics section to restore when the statistics view is rebuilt; refreshReport saves the
     * current selection here and setPlayer resets it to "overview".
     */
    private String reportSection = "overview";
    /**
     * Active league entries keyed by leaderboard technical name; loadLeagues keeps only the first
     * entry it meets per leaderboard.
     */
    private final Map<String, LeagueEntryBean> placements = new HashMap<>();
    /**
     * Used when the preferences service has none loaded; saveProfilePrefs does not store anything
     * in that case.
     */
    private final ProfilePrefs fallbackPrefs = new ProfilePrefs();
    private ProfileHistoryView historyView;
    private ProfileHistoryView mapsView;
    private ProfileAchievementsView achievementsView;
    private ProfileRatingHistoryView ratingHistoryView;
    private ScrollPane ratingHistoryScroll;
    private ProfileStatisticsView statisticsView;
    /**
     * The report instance last passed to showReport. It is compared by identity so that
     * re-rendering the same report only reselects a section.
     */
    private PlayerProfileData.Report renderedStatistics;
    /**
     * Whether the next report request asks for the full history instead of the default report.
     */
    private boolean reportFull;
    /**
     * The report request in flight. loadReport cancels it before starting another, and
     * cancelRequests drops the reference.
     */
    private CompletableFuture<PlayerProfileData.Report> reportFuture;
    /**
     * Kept in a field so the same listener instance can be removed from the previous player's bean
     * in setPlayer and dispose.
     */
    private final ChangeListener<String> noteListener = (_, _, _) -> renderNote();
    /**
     * Routes section requests such as "exp", "clan" or "rating:<queue>"; until setNavigator is
     * called it does nothing.
     */
    private Consumer<String> navigator = _ -> {};
    public Label profileStatus;
    public Label createdLabel;
    public Label gamesLabel;
    public Label lastGameLabel;
    public Label trueSkillLabel;
    public Label expLabel;
    public Label clanSummary;
    public Label expSummary;
    public Label expEmpty;
    public Label matchesStatus;
    public Label clanStatus;
    public VBox formerNamesCard;
    public VBox formerNamesRows;
    public Label formerNamesCount;
    public VBox ownActions;
    public VBox clanContent;
    public VBox clanDetails;
    public VBox clanForm;
    public VBox clanManagement;
    public VBox incomingInvitations;
    public VBox outgoingInvitations;
    public VBox clanPublicColumn;
    public VBox clanPrivateColumn;
    public VBox clanEmpty;
    public TitledPane clanManagementPane;
    public HBox memberActions;
    public GridPane ratingTiles;
    public Button trueSkillCard;
    public Button expCard;
    public Button mnbExpCard;
    public Button gamesCard;
    public Label mnbExpLabel;
    public Label mnbExpGamesLabel;
    public Label mnbExpHint;
    public ToggleButton showUnplayed;
    public HBox factionBar;
    public VBox factionRows;
    public Label trueSkillGamesLabel;
    public Label trueSkillSpreadLabel;
    public Label expGamesLabel;
    public Label overviewStatisticsStatus;
    public Label clanSummaryMeta;
    public Label statisticsStatus;
    public Label coverageLabel;
    public Label statisticsGamesLabel;
    public Label statisticsWinsLabel;
    public Label statisticsWinRateLabel;
    public Label outcomesLabel;
    public Label factionsEmpty;
    public Label reportStatus;
    public VBox reportContent;
    public VBox legacyStatistics;
    public ScrollPane legacyStatisticsScroll;
    /**
     * Set while a report request is in flight or after it succeeded, which keeps loadReport from
     * sending duplicates. It is cleared on failure or refreshReport so the next call fetches
     * again.
     */
    private boolean reportLoaded;
    /**
     * The last successfully loaded report. Both the statistics page and the maps and matches
     * history views render from it.
     */
    private PlayerProfileData.Report detailedReport;
    private long reportRequest;
    public TableView<Faction> factionTable;
    public TableColumn<Faction, String> factionNameColumn;
    public TableColumn<Faction, String> factionGamesColumn;
    public TableColumn<Faction, String> factionWinsColumn;
    public TableColumn<Faction, String> factionLossesColumn;
    public TableColumn<Faction, String> factionDrawsColumn;
    public TableColumn<Faction, String> factionRateColumn;
    public TableView<MapStats> mapTable;
    public TableColumn<MapStats, String> mapNameColumn;
    public TableColumn<MapStats, String> mapGamesColumn;
    public TableColumn<MapStats, String> mapWinsColumn;
    public TableColumn<MapStats, String> mapRateColumn;
    public TextField clanName;
    public TextField clanTag;
    public TextField inviteName;
    public TextField memberSearch;
    public TextArea clanDescription;
    public Label clanTitle;
    public Label clanDescriptionLabel;
    public Label clanLeaderLabel;
    public ListView<Member> memberList;
    public Button inviteViewedPlayerButton;
    public Button createClanButton;
    public Button saveClanButton;
    public Button leaveClanButton;
    public Button disbandClanButton;
    public Button previousPageButton;
    public Button nextPageButton;
    public Button removeMemberButton;
    public Button transferLeaderButton;
    public Button inviteButton;
    public LineChart<Number, Number> expChart;
    public CheckBox matchScores;
    public ComboBox<String> expPool;

    /**
     * Experience data for the second pool, loaded apart from the profile. performanceRequest
     * discards stale responses, and performanceError holds the localised failure text shown on the
     * card and in the empty chart state.
     */
    private PlayerProfileData.Performance mnbPerformance;
    private long performanceRequest;
    private boolean performanceLoading;
    private String performanceError;
    public TableView<Point> expTable;
    public TableColumn<Point, String> expGameColumn;
    public TableColumn<Point, String> expScoreColumn;
    public TableColumn<Point, String> expRatingColumn;
    public TableColumn<Point, String> expDateColumn;
    public TableView<Match> matchTable;
    public TableColumn<Match, String> matchIdColumn;
    public TableColumn<Match, String> matchTitleColumn;
    public TableColumn<Match, String> matchDateColumn;
    public TableColumn<Match, String> matchResultColumn;
    public TableColumn<Match, String> matchQueueColumn;
    public TableColumn<Match, String> matchRatingColumn;
    private PlayerBean player;
    private PlayerProfileData data;
    private PlayerProfileData.Statistics statistics;
    /**
     * Id of the viewer's own clan, set by loadInvitationPermission when the viewer may invite the
     * shown clanless player; null hides that option.
     */
    private Integer invitingClanId;
    private long statisticsRequest;
    /**
     * The session captured in setPlayer. sameSession compares it with the user service's current
     * session, so every guarded action stops working once the user logs out or another account
     * logs in.
     */
    private UserService.AuthenticatedSession session;
    /**
     * Incremented by setPlayer, onLogout and dispose. Each async call captures it as a ticket, and
     * current(ticket) rejects responses from an older generation.
     */
    private long generation;
    /**
     * One-based page for the legacy matches table; pages comes from the last response and is at
     * least 1.
     */
    private int page = 1, pages = 1;
    /**
     * busy blocks overlapping clan mutations and invitations; disposed stops all loads after
     * dispose().
     */
    private boolean loaded, matchesLoaded, busy, disposed;
    /**
     * Tracked futures for cancellation. It is a concurrent set because completion callbacks that
     * remove entries may run on other threads.
     */
    private final Set<CompletableFuture<?>> requests = ConcurrentHashMap.newKeySet();

    public void setNavigator(Consumer<String> navigator) {
        this.navigator = navigator;
    }

    /**
     * Route "rating:global" opens the global queue; renderRatings builds "rating:" plus the
     * technical name for the other queue tiles.
     */
    public void openRatings() {
        navigator.accept("rating:global");
    }

    /**
     * Selecting the first pool fires the expPool value listener, which runs selectExpPool before
     * the section is shown.
     */
    public void openExpHistory() {
        expPool.getSelectionModel().selectFirst();
        navigator.accept("exp");
    }

    /**
     * Index 1 is the second pool; the value listener then calls selectExpPool, which starts
     * loadMnbPerformance if that pool's data is missing.
     */
    public void openMnbExpHistory() {
        expPool.getSelectionModel().select(1);
        navigator.accept("exp");
    }

    public void openClan() {
        navigator.accept("clan");
    }

    /**
     * Empty string when no profile data or no clan; a clan tagged "ABC" yields "[ABC]".
     */
    public String profileClanTag() {
        return data == null || data.clan() == null ? "" : "[" + data.clan().tag() + "]";
    }

    public void openMatches() {
        navigator.accept("matches");
    }

    public void openStatistics() {
        navigator.accept("statistics");
    }

    /**
     * The flag is set before loading so that renderReportPage, when it later builds the statistics
     * view, opens the activity section. If the view already exists the section is selected at once
     * and the flag cleared.
     */
    public void openActivity() {
        activityRequested = true;
        loadFullReport();
        openStatistics();
        if (statisticsView != null) { statisticsView.selectSection("activity"); activityRequested = false; }
    }

    /** Reloads the report with the full history, unless that is already loaded. */
    public void loadFullReport() {
        // Example: only the default report is loaded, so reportFull is false; the call sets it,
        // clears reportLoaded, and loadReport sees that the cached report is not full history and
        // fetches the full one. A second call returns here.
        if (reportFull && reportLoaded) return;
        reportFull = true; reportLoaded = false; loadReport();
    }

    public void openNames() {
        navigator.accept("names");
    }

    /**
     * The count shows every former name, but only the three newest become rows. Entries without a
     * change time sort last and show an empty "until" caption.
     */
    public void showFormerNames(List<NameRecordBean> names) {
        formerNamesRows.getChildren().clear();
        formerNamesCount.setText(Integer.toString(names.size()));
        names.stream().sorted(Comparator.comparing(NameRecordBean::getChangeTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(3).forEach(record -> {
                    var name = new Label(record.getName());
                    var spacer = new Region();
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    var until = new Label(record.getChangeTime() == null ? ""
                            : i18n.get("profile.names.until", record.getChangeTime().toLocalDate().toString()));
                    until.getStyleClass().add("profile-caption");
                    formerNamesRows.getChildren().add(new HBox(8, name, spacer, until));
                });
        // The card hides itself for an empty list; setPlayer also hides it until names arrive.
        formerNamesCard.setVisible(!names.isEmpty());
    }

    @Override
    public void initialize() {
        // The profile stylesheet is added to the tab pane so it also applies to tabs after
        // takeTabs moves them elsewhere.
        profileHub.getStylesheets().add(getClass().getResource("/theme/player/profile_hub.css").toExternalForm());
        // Registration lets onLogout receive LoggedOutEvent; dispose unregisters it.
        bus.register(this);
        // Item order matters: mnbSelected treats index 1 as the second pool and everything else as
        // the standard pool.
        expPool.getItems().setAll(i18n.get("profile.exp.pool.standard"), i18n.get("profile.exp.pool.mnb"));
        expPool.getSelectionModel().selectFirst();
        // Every pool change re-renders the experience tab and, for the second pool, starts its
        // lazy load.
        expPool.valueProperty().addListener((_, _, _) -> selectExpPool());
        // Rating and score cells use number(), so positive values carry a leading plus sign.
        expGameColumn.setCellValueFactory(c -> text("#" + c.getValue().gameId()));
        expScoreColumn.setCellValueFactory(c -> text(number(c.getValue().score())));
        expRatingColumn.setCellValueFactory(c -> text(number(c.getValue().rating())));
        expDateColumn.setCellValueFactory(c -> text(date(c.getValue().recordedAt())));
        matchIdColumn.setCellValueFactory(c -> text("#" + c.getValue().gameId()));
        // The game number links to the replay, like the title cell.
        matchIdColumn.setCellFactory(column -> new TableCell<>() {
            // One hyperlink per cell. The handler reads the row item at click time, since cells
            // are reused for other rows while scrolling.
            private final Hyperlink link = new Hyperlink();
            { link.setOnAction(_ -> { var row = getTableRow() == null ? null : getTableRow().getItem();
                if (row != null) openReplay(row.gameId()); }); }
            @Override protected void updateItem(String value, boolean empty) { super.updateItem(value, empty);
                // The link is the only visible content; plain text is cleared so the number is not
                // drawn twice.
                setText(null); link.setText(value); setGraphic(empty ? null : link); }
        });
        matchTitleColumn.setCellValueFactory(c -> text(c.getValue().mapName() == null ? i18n.get("profile.matches.unknownMap") : c.getValue().mapName()));
        // Shows a small map preview next to the map name.
        matchTitleColumn.setCellFactory(column -> new TableCell<>() {
            // Preview images are 26 by 26 with the aspect ratio kept.
            private final javafx.scene.image.ImageView preview = new javafx.scene.image.ImageView();
            { preview.setFitWidth(26); preview.setFitHeight(26); preview.setPreserveRatio(true); }
            @Override protected void updateItem(String name, boolean empty) { super.updateItem(name, empty);
                setText(empty ? null : name); setGraphic(null);
                var row = getTableRow() == null ? null : getTableRow().getItem();
                // Rows without a map folder show just the name, as the graphic was cleared above.
                // A preview that fails to load leaves that state too.
                if (empty || row == null || row.mapFolder() == null || row.mapFolder().isBlank()) return;
                try { preview.setImage(maps.loadPreview(row.mapFolder(), MapService.PreviewSize.SMALL)); setGraphic(preview); }
                catch (Exception ignored) { preview.setImage(null); } }
        });
        matchDateColumn.setCellValueFactory(c -> text(matchDate(c.getValue().endedAt())));
        // The queue value serves as both lookup key and fallback for queueName.
        matchQueueColumn.setCellValueFactory(c -> text(queueName(c.getValue().queue(), c.getValue().queue())));
        // Localised results, coloured by victory or defeat.
        matchResultColumn.setCellValueFactory(c -> text(i18n.getOrDefault(i18n.get("profile.result.UNKNOWN"), "profile.result." + c.getValue().result())));
        // Victory and defeat rows get match-win or match-loss; any other result keeps the plain
        // style.
        matchResultColumn.setCellFactory(_ -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) { super.updateItem(value, empty);
                setText(empty ? null : value);
                // Cells are reused across rows, so the previous row's colour class has to be
                // removed before a new one is chosen.
                getStyleClass().removeAll("match-win", "match-loss");
                var row = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || row == null) return;
                if ("VICTORY".equals(row.result())) getStyleClass().add("match-win");
                else if ("DEFEAT".equals(row.result())) getStyleClass().add("match-loss"); }
        });
        // A null rating change shows the "no rating" text; otherwise number() formats it with two
        // decimals and a sign.
        matchRatingColumn.setCellValueFactory(c -> text(c.getValue().ratingChange() == null
                ? i18n.get("profile.matches.noRating") : number(c.getValue().ratingChange())));
        matchRatingColumn.setCellFactory(_ -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) { super.updateItem(value, empty);
                setText(empty ? null : value);
                getStyleClass().removeAll("match-win", "match-loss");
                var row = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || row == null || row.ratingChange() == null) return;
                // Zero changes get neither colour class.
                if (row.ratingChange() > 0) getStyleClass().add("match-win");
                else if (row.ratingChange() < 0) getStyleClass().add("match-loss"); }
        });
        factionNameColumn.setCellValueFactory(c -> text(factionName(c.getValue().id())));
        factionGamesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().games())));
        factionWinsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().wins())));
        factionLossesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().losses())));
        factionDrawsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().draws())));
        // Win rate per faction, from rate(); a faction with no games shows a dash.
        factionRateColumn.setCellValueFactory(c -> text(rate(c.getValue().wins(), c.getValue().games())));
        mapNameColumn.setCellValueFactory(c -> text(c.getValue().name()));
        mapGamesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().games())));
        mapWinsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().wins())));
        mapRateColumn.setCellValueFactory(c -> text(rate(c.getValue().wins(), c.getValue().games())));
        // Double clicks open the replay or player; single clicks only change the selection.
        matchTable.setOnMouseClicked(event -> { if (event.getClickCount() == 2) openMatch(); });
        expTable.setOnMouseClicked(event -> { if (event.getClickCount() == 2) openExpMatch(); });
        memberList.setOnMouseClicked(event -> { if (event.getClickCount() == 2) openMember(); });
        // Filtering re-runs on every keystroke; filterMembers reuses cached member cards, so only
        // unseen members get new nodes.
        memberSearch.textProperty().addListener((_, _, _) -> filterMembers());
        // Enables the remove and transfer buttons only for a selected member other than the shown
        // player.
        memberList.getSelectionModel().selectedItemProperty().addListener((_, _, _) -> updateMemberActions());
        // The invite button stays disabled while the invite name is blank; invite() checks this
        // again.
        inviteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> inviteName.getText().isBlank(), inviteName.textProperty()));
        memberList.setCellFactory(_ -> new ListCell<>() {
            @Override
            protected void updateItem(Member member, boolean empty) {
                super.updateItem(member, empty);
                // Appends the localised leader marker when the member's id equals the clan leader
                // id.
                setText(empty || member == null ? null : member.login() + (data != null && data.clan() != null && Objects.equals(data.clan().leaderId(), member.playerId()) ? " · " + i18n.get("profile.clan.leader") : ""));
            }
        });
        // The statistics and maps tabs share the report; loadReport returns quickly when it is
        // already loaded or in flight.
        statisticsTab.setOnSelectionChanged(_ -> { if (statisticsTab.isSelected()) loadReport(); });
        mapsTab.setOnSelectionChanged(_ -> { if (mapsTab.isSelected()) loadReport(); });
        achievementsTab.setOnSelectionChanged(_ -> { if (achievementsTab.isSelected()) loadAchievements(); });
        // The legacy statistics scroll pane follows the legacy content's visibility, and takes
        // layout space only while visible.
        legacyStatisticsScroll.visibleProperty().bind(legacyStatistics.visibleProperty());
        legacyStatisticsScroll.managedProperty().bind(legacyStatisticsScroll.visibleProperty());
        // The report container stays hidden until renderReportPage fills it with the statistics
        // view.
        reportContent.managedProperty().bind(reportContent.visibleProperty());
        reportContent.setVisible(false);
        // The matches tab loads once per player; a failed legacy page load clears matchesLoaded so
        // the next selection retries.
        matchesTab.setOnSelectionChanged(_ -> { if (matchesTab.isSelected() && !matchesLoaded) loadMatches(); });
        // Pairs managed with visible so hidden parts of the clan and experience sections can be
        // toggled with setVisible alone.
        JavaFxUtil.bindManagedToVisible(ownActions, clanDetails, clanForm, clanManagement, memberActions, incomingInvitations, outgoingInvitations, createClanButton, saveClanButton, leaveClanButton, disbandClanButton, expEmpty, expChart);
        // Status labels show only while their text is non-empty, so setText("") hides them.
        profileStatus.visibleProperty().bind(profileStatus.textProperty().isNotEmpty());
        clanStatus.visibleProperty().bind(clanStatus.textProperty().isNotEmpty());
        JavaFxUtil.bindManagedToVisible(profileStatus, clanStatus, clanPrivateColumn, clanEmpty, showUnplayed, factionsEmpty, inviteViewedPlayerButton, formerNamesCard);
        JavaFxUtil.bindManagedToVisible(noteCard, avatarsCard, legacyMatches, historyContent);
        // Clan management is shown whenever the private column is, i.e. for the owner without a
        // clan or with manage rights.
        clanManagementPane.visibleProperty().bind(clanPrivateColumn.visibleProperty());
        clanManagementPane.managedProperty().bind(clanManagementPane.visibleProperty());
        // The overview repeats the statistics status, shown and hidden by the same non-empty rule.
        overviewStatisticsStatus.textProperty().bind(statisticsStatus.textProperty());
        overviewStatisticsStatus.visibleProperty().bind(statisticsStatus.textProperty().isNotEmpty());
        statisticsStatus.visibleProperty().bind(statisticsStatus.textProperty().isNotEmpty());
        JavaFxUtil.bindManagedToVisible(overviewStatisticsStatus, statisticsStatus);
        // Toggling rebuilds the rating tiles with or without queues that have no games.
        showUnplayed.setOnAction(_ -> renderRatings());
    }

    /** Removes the embedded tabs and hands them to the caller. */
    public List<Tab> takeTabs() {
        // getTabs() is live, so a copy is taken before the pane is cleared; the returned list is
        // unmodifiable.
        var tabs = List.copyOf(profileHub.getTabs());
        profileHub.getTabs().clear();
        return tabs;
    }

    /** Resets all player-scoped state for the newly shown player. */
    public void setPlayer(PlayerBean player) {
        // Detaches the note listener from the previous bean so its note edits no longer redraw
        // this profile.
        if (this.player != null) this.player.noteProperty().removeListener(noteListener);
        // Cancelling first and then bumping the generation means callbacks from the old player
        // either never run or fail current(ticket).
        cancelRequests();
        generation++;
        // The session is captured once per player. sameSession later compares against it, so
        // logging in again needs a new setPlayer to re-enable actions.
        this.player = player; session = users.getAuthenticatedSession(); memberCardCache.clear();
        cachedMemberClan = null; cachedMemberDetails = null;
        // Bumps performanceRequest, so an in-flight response for the second pool no longer
        // applies.
        resetMnbPerformance();
        // Always starts on the standard pool; if the second pool was selected, the value listener
        // re-renders the empty experience tab.
        expPool.getSelectionModel().selectFirst();
        if (player != null) player.noteProperty().addListener(noteListener);
        // Bumping these counters invalidates pending details and achievements responses without
        // waiting for cancellation.
        details = null; detailsRequest++; achievementsRequest++; achievementsLoaded = false; leaguesLoaded = false; activityRequested = false;
        reportSection = "overview"; statisticsView = null; renderedStatistics = null;
        reportFull = false;
        placements.clear();
        historyView = null; mapsView = null;
        historyContent.getChildren().clear(); mapsContent.getChildren().clear(); achievementsContent.getChildren().clear();
        achievementsView = null;
        historyContent.setVisible(false);
        legacyMatches.setVisible(true);
        noteCard.getChildren().clear(); avatarsCard.getChildren().clear(); avatarsCard.setVisible(false);
        clanMetadata.getChildren().clear(); memberCards.getChildren().clear();
        accountIdLabel.setText(player == null ? "—" : player.getId().toString()); clientTypeLabel.setText("—");
        playedTimeButton.setText(i18n.get("profile.activity.calculate"));
        // The rating-history view survives player switches; it gets id 0 when no player is set.
        if (ratingHistoryView != null) ratingHistoryView.setPlayer(player == null ? 0 : player.getId());
        // Clears the cached report and bumps reportRequest, so any report still arriving for the
        // previous player is dropped.
        loaded = false; matchesLoaded = false; reportLoaded = false; detailedReport = null; reportRequest++; reportContent.getChildren().clear(); reportContent.setVisible(false); reportStatus.setText("");
        legacyStatistics.setVisible(true); legacyStatistics.setManaged(true);
        formerNamesRows.getChildren().clear(); formerNamesCard.setVisible(false); data = null; statistics = null; invitingClanId = null; inviteViewedPlayerButton.setVisible(false); statisticsRequest++;
        // Resets the rating tiles to the three fixed cards; layoutRatingTiles then asks for four
        // columns, its minimum for up to six tiles.
        page = 1; pages = 1; busy = false; showUnplayed.setSelected(false); showUnplayed.setVisible(false); layoutRatingTiles(List.of(trueSkillCard, expCard, mnbExpCard)); factionBar.getChildren().clear(); factionRows.getChildren().clear(); factionTable.getItems().clear(); mapTable.getItems().clear(); factionsEmpty.setVisible(false); outcomesLabel.setText(""); statisticsStatus.setText(i18n.get("profile.statistics.loading")); coverageLabel.setText("");
        profileStatus.setText(i18n.get("profile.loading")); clanStatus.setText(""); matchesStatus.setText("");
        ownActions.setVisible(false); clanDetails.setVisible(false); clanForm.setVisible(false); clanManagement.setVisible(false); clanPrivateColumn.setVisible(false);
        clanEmpty.setVisible(false); clanManagementPane.setExpanded(false); incomingInvitations.setVisible(false); outgoingInvitations.setVisible(false); memberActions.setVisible(false);
        createClanButton.setVisible(false); saveClanButton.setVisible(false); leaveClanButton.setVisible(false); disbandClanButton.setVisible(false);
        // Dashes mark values not loaded yet; render and renderStatistics overwrite them.
        for (var label : List.of(createdLabel, gamesLabel, lastGameLabel, expLabel, expGamesLabel, clanSummary, clanSummaryMeta, trueSkillGamesLabel, trueSkillSpreadLabel, statisticsGamesLabel, statisticsWinsLabel, statisticsWinRateLabel)) label.setText("—");
        expSummary.setText(i18n.get("profile.loading"));
        expEmpty.setText(i18n.get("profile.loading")); expEmpty.setVisible(true); expChart.setVisible(false);
        expTable.getItems().clear(); expChart.getData().clear();
        matchTable.getItems().clear(); memberList.getItems().clear();
        // Shows the global rating from the bean straight away, before the statistics request
        // returns.
        updateTrueSkill();
    }

    /** Loads the profile once; a failed load clears the flag so it can be retried. */
    public void loadProfile() { if (!loaded) refreshProfile(); }

    /** Reloads the profile and its dependent sections. */
    public void refreshProfile() {
        // Nothing loads without a player, after dispose, or when the captured session is no longer
        // the current one.
        if (player == null || disposed || !sameSession()) return;
        // Set before sending so repeated loadProfile calls do nothing; the failure branch clears
        // it to allow a retry.
        loaded = true;
        long ticket = generation;
        resetMnbPerformance();
        selectExpPool();
        // With the standard pool selected, selectExpPool skips the second pool, so it is requested
        // here for its card; with the second pool selected, selectExpPool has just requested it.
        if (!mnbSelected()) loadMnbPerformance();
        // These loads run in parallel with the profile request and render on their own;
        // renderDetails and filterMembers later join details with the profile once both are
        // present.
        refreshStatistics(); loadDetails(); loadLeagues(); renderNote();
        // Visible achievements are reloaded by clearing the one-shot flag; hidden ones wait until
        // the tab is selected.
        if (achievementsTab.isSelected()) { achievementsLoaded = false; loadAchievements(); }
        // The report is only refreshed when a tab that shows it is open; otherwise it loads on
        // first selection.
        if (statisticsTab.isSelected() || mapsTab.isSelected() || matchesTab.isSelected()) refreshReport();
        profileStatus.setText(i18n.get("profile.loading"));
        track(api.getPlayerProfile(player.getId()).timeout(Duration.ofSeconds(15)).toFuture())
                .whenComplete((profile, error) -> JavaFxUtil.runLater(() -> {
                    if (!current(ticket)) return;
                    // A profile for a different player id counts as a failure, like an error or an
                    // empty response.
                    if (error != null || profile == null || profile.playerId() != player.getId()) {
                        loaded = false;
                        profileStatus.setText(i18n.get("profile.loadError"));
                        clanStatus.setText(i18n.get("profile.loadError"));
                        expEmpty.setText(i18n.get("profile.loadError")); expEmpty.setVisible(true);
                        return;
                    }
                    // data must be set before render, renderDetails and loadInvitations, which all
                    // read it.
                    data = profile;
                    profileStatus.setText("");
                    render();
                    renderNote();
                    renderDetails();
                    loadInvitations(ticket);
                    // Only a logged-in viewer looking at another player who has no clan needs to
                    // know whether they may send an invitation.
                    if (!profile.ownProfile() && profile.clan() == null && session != null) loadInvitationPermission(ticket);
                    if (profile.ownProfile()) {
                        // On the own profile the bean's clan tag is synced and
                        // PlayerProfileUpdatedEvent is posted with the updated bean.
                        player.setClan(profile.clan() == null ? null : profile.clan().tag());
                        bus.post(new PlayerProfileUpdatedEvent(player));
                    }
                }));
    }

    /** Shows the global rating from the player's leaderboard ratings. */
    public void updateTrueSkill() {
        if (player == null) return;
        // Uses the bean's "global" rating; once statistics exist, renderRatings overwrites the
        // label from the statistics queues.
        var rating = player.getLeaderboardRatings().get("global");
        trueSkillLabel.setText(rating == null ? "—" : String.valueOf(RatingUtil.getRating(rating.getMean(), rating.getDeviation())));
        if (statistics != null) renderRatings();
    }

    public void refreshStatistics() {
        if (player == null || disposed || !sameSession()) return;
        // The ticket rejects other players or sessions; the request number rejects an older
        // statistics call overtaken by a newer one.
        long ticket = generation, request = ++statisticsRequest;
        statisticsStatus.setText(i18n.get("profile.statistics.loading"));
        track(api.getPlayerProfileStatistics(player.getId()).timeout(Duration.ofSeconds(20)).toFuture())
                .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
                    if (!current(ticket) || request != statisticsRequest) return;
                    // On failure the previous statistics stay displayed and only the status shows
                    // the error.
                    if (error != null || result == null) { statisticsStatus.setText(i18n.get("profile.statistics.error")); return; }
                    statistics = result; statisticsStatus.setText(""); renderStatistics();
                    // The rating-history view learns the queue list from each new statistics
                    // result.
                    if (ratingHistoryView != null) ratingHistoryView.setQueues(statistics.queues());
                }));
    }

    public void refreshDetailedStatistics() { refreshStatistics(); refreshReport(); }

    /**
     * Saves the section open in the statistics view so renderReportPage can restore it after
     * reloading.
     */
    public void refreshReport() {
        if (statisticsView != null) reportSection = statisticsView.selectedSection();
        reportLoaded = false; detailedReport = null; loadReport();
    }

    /**
     * There are three cases. A cached report that satisfies the requested depth is rendered at
     * once. A load in flight or done returns. Otherwise a new request starts. Example: a default
     * report is cached and reportFull is false, so it is reused. With reportFull true, only a
     * report whose fullHistory() is true is reused.
     */
    public void loadReport() {
        if (player == null || disposed || !sameSession()) return;
        if (detailedReport != null && (!reportFull || detailedReport.fullHistory())) {
            reportLoaded = true; renderReportPage(); renderHistoryViews(); return;
        }
        if (reportLoaded) return;
        reportLoaded = true;
        // reportRequest lets only the newest report response be applied.
        long ticket = generation, request = ++reportRequest;
        // Cancels a superseded report request, e.g. the default report when the full one is
        // requested.
        if (reportFuture != null && !reportFuture.isDone()) reportFuture.cancel(true);
        reportStatus.setText(i18n.get("profile.report.loading"));
        // Selected panes without a view show a loading placeholder until the report arrives.
        if (mapsTab.isSelected() && mapsView == null) reportPlaceholder(mapsContent, "profile.report.loading", false);
        // The history placeholder is also made visible because historyContent is hidden after
        // setPlayer.
        if (matchesTab.isSelected() && historyView == null) { reportPlaceholder(historyContent, "profile.report.loading", false); historyContent.setVisible(true); }
        // Avoid a pointless null subscription when the accessor cannot form the request.
        var source = reportFull ? api.getPlayerProfileFullReport(player.getId()) : api.getPlayerProfileReport(player.getId());
        // Clears the flag so a later call can try again.
        if (source == null) { reportLoaded = false; return; }
        // The report gets the longest timeout of all requests here, 45 seconds.
        reportFuture = track(source.timeout(Duration.ofSeconds(45)).toFuture());
        reportFuture.whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
                    if (!current(ticket) || request != reportRequest) return;
                    // Clears the flag for a retry and puts a retry button in whichever of the maps
                    // and history panes has no view yet; existing views keep their older content.
                    if (error != null || result == null) {
                        reportLoaded = false; reportStatus.setText(i18n.get("profile.report.loadError"));
                        if (mapsView == null) reportPlaceholder(mapsContent, "profile.report.loadError", true);
                        if (historyView == null) reportPlaceholder(historyContent, "profile.report.loadError", true);
                        return;
                    }
                    // The status shows how many games the report covers.
                    reportStatus.setText(i18n.get("profile.report.coverage", result.loadedGames()));
                    detailedReport = result; renderReportPage();
                    renderHistoryViews();
                    // The played time is only shown from a full-history report.
                    if (result.fullHistory() && result.activity() != null)
                        playedTimeButton.setText(ProfileUi.hours(i18n, result.activity().playedMinutes()));
                }));
    }

    /**
     * Renders only while the statistics tab is selected; otherwise the report waits in
     * detailedReport until the tab is opened and loadReport calls back here.
     */
    private void renderReportPage() {
        if (!statisticsTab.isSelected() || detailedReport == null) return;
        if (statisticsView == null) {
            // Created on first render with player links, saved profile preferences and a callback
            // to load the full history.
            statisticsView = new ProfileStatisticsView(i18n, maps, this::openPlayerById, profilePrefs(), this::saveProfilePrefs);
            statisticsView.setLoadFull(this::loadFullReport);
        }
        // Section choice: a pending activity request wins. Before any report was shown, the saved
        // reportSection is used. Otherwise the view's own current selection is kept.
        String section = activityRequested ? "activity" : renderedStatistics == null ? reportSection : statisticsView.selectedSection();
        // Only a new report instance is pushed to the view, so re-rendering the same report does
        // not rebuild it.
        if (renderedStatistics != detailedReport) {
            statisticsView.showReport(detailedReport, section); renderedStatistics = detailedReport;
        }
        VBox.setVgrow(statisticsView, Priority.ALWAYS);
        reportContent.getChildren().setAll(statisticsView);
        reportContent.setVisible(true);
        // The legacy statistics pane is hidden and unmanaged once the report view is in place.
        legacyStatistics.setVisible(false); legacyStatistics.setManaged(false);
        statisticsView.selectSection(section); activityRequested = false;
    }

    /**
     * Replaces the host's content with a caption; with retry set it adds a refresh button that
     * calls refreshReport.
     */
    private void reportPlaceholder(VBox host, String key, boolean retry) {
        host.getChildren().setAll(ProfileUi.caption(i18n.get(key)));
        if (retry) {
            Button button = new Button(i18n.get("profile.refresh"));
            button.setOnAction(_ -> refreshReport());
            host.getChildren().add(button);
        }
    }

    /**
     * Fills the overview and statistics tables from the statistics result. Table heights assume
     * 38-pixel rows plus 40 for the header. Example: three factions give 40 + 38*3 = 154; no
     * factions still reserve one row, 78; 25 maps are capped at ten rows, 420.
     */
    private void renderStatistics() {
        gamesLabel.setText(Long.toString(statistics.ratedGames()));
        lastGameLabel.setText(date(statistics.lastRatedGameAt()));
        statisticsGamesLabel.setText(Long.toString(statistics.ratedGames()));
        statisticsWinsLabel.setText(Long.toString(statistics.ratedWins()));
        statisticsWinRateLabel.setText(rate(statistics.ratedWins(), statistics.ratedGames()));
        coverageLabel.setText(i18n.get("profile.statistics.coverage", statistics.recordedGames(), statistics.ratedGames()));
        outcomesLabel.setText(i18n.get("profile.statistics.outcomes", statistics.wins(), statistics.losses(), statistics.draws(), statistics.unknownResults()));
        // Only the four known factions (ids 1 to 4) with games are shown.
        List<Faction> knownFactions = statistics.factions().stream()
                .filter(faction -> faction.id() >= 1 && faction.id() <= 4 && faction.games() > 0).toList();
        // Sum of games over the shown factions. It is the denominator for bar widths and shares,
        // and can only be zero when the list is empty, in which case the loop below does not run.
        long factionGames = knownFactions.stream().mapToLong(Faction::games).sum();
        factionTable.setItems(FXCollections.observableArrayList(knownFactions));
        mapTable.setItems(FXCollections.observableArrayList(statistics.maps()));
        factionTable.setFixedCellSize(38); mapTable.setFixedCellSize(38);
        factionTable.setPrefHeight(40 + 38 * Math.max(1, knownFactions.size()));
        mapTable.setPrefHeight(40 + 38 * Math.max(1, Math.min(10, statistics.maps().size())));
        renderRatings();
        factionBar.getChildren().clear(); factionRows.getChildren().clear();
        // With no known faction games the bar is hidden and unmanaged and the empty caption is
        // shown.
        factionsEmpty.setVisible(knownFactions.isEmpty()); factionBar.setVisible(!knownFactions.isEmpty()); factionBar.setManaged(factionBar.isVisible());
        for (var faction : knownFactions) {
            Region segment = new Region(); segment.getStyleClass().add("profile-faction-" + factionKey(faction.id())); segment.setMinWidth(0);
            // Each segment's width is the bar width times the faction's share. Example: 30 of 120
            // games make the segment a quarter of the bar, and it follows resizes through the
            // binding.
            segment.prefWidthProperty().bind(factionBar.widthProperty().multiply((double) faction.games() / factionGames));
            factionBar.getChildren().add(segment);
            Region icon = new Region(); icon.getStyleClass().addAll("icon", faction.id() >= 1 && faction.id() <= 4 ? factionKey(faction.id()) + "-icon" : "random-icon");
            Label name = new Label(factionName(faction.id()));
            name.getStyleClass().add("profile-card-title");
            // Share of the player's faction games, from rate(games, factionGames): 30 of 120 shows
            // "25%".
            Label share = new Label(rate(faction.games(), factionGames));
            share.setTooltip(new Tooltip(i18n.get("profile.factions.shareHint")));
            Label detail = new Label(i18n.get("profile.faction.detail", faction.games(),
                    rate(faction.wins(), faction.games())));
            detail.getStyleClass().add("profile-caption");
            Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
            icon.setMinSize(16,16); icon.setPrefSize(16,16); icon.setMaxSize(16,16);
            var row = new HBox(9, icon, name, share, spacer, detail); row.getStyleClass().add("profile-faction-row"); row.setAlignment(Pos.CENTER_LEFT); factionRows.getChildren().add(row);
        }
    }

    /**
     * Builds the rating tile row: the global tile first, then other queues, then the two
     * experience cards. Example: global plus two played queues and one unplayed queue without
     * placement gives five tiles, and "show unplayed" offers one more.
     */
    private void renderRatings() {
        if (statistics == null) return;
        var global = statistics.queues().stream().filter(queue -> "global".equals(queue.technicalName())).findFirst().orElse(null);
        // A dash when the global queue is missing, has no games or no mean; otherwise the rating
        // from RatingUtil.
        trueSkillLabel.setText(global == null || global.games() == 0 || global.mean() == null ? "—" : Integer.toString(RatingUtil.getRating(global.mean(), global.deviation())));
        trueSkillGamesLabel.setText(i18n.get("profile.queue.games", global == null ? 0 : global.games()));
        trueSkillSpreadLabel.setText(global == null || global.games() == 0 || global.mean() == null ? i18n.get("profile.queue.unplayed")
                : i18n.get("profile.queue.distribution", Math.round(global.mean().doubleValue()), Math.round(global.deviation().doubleValue())));
        List<Node> cards = new ArrayList<>(); cards.add(trueSkillCard);
        buildQueueTile(trueSkillCard, ProfileUi.queue(i18n, "global"), trueSkillLabel, trueSkillSpreadLabel, trueSkillGamesLabel, placements.get("global"));
        // Counts queues hidden by default: non-global, no games and no league placement. The
        // toggle is only shown when at least one exists.
        long unplayed = statistics.queues().stream().filter(queue -> !"global".equals(queue.technicalName()) && queue.games() == 0 && !placements.containsKey(queue.technicalName())).count();
        showUnplayed.setVisible(unplayed > 0);
        showUnplayed.setText(i18n.get("profile.queue.showUnplayed", unplayed));
        for (var queue : statistics.queues()) {
            // Queues with a placement are always shown, even with zero games.
            if ("global".equals(queue.technicalName()) || (queue.games() == 0 && !showUnplayed.isSelected()
                    && !placements.containsKey(queue.technicalName()))) continue;
            Label value = new Label(queue.games() == 0 || queue.mean() == null ? "—"
                    : Integer.toString(RatingUtil.getRating(queue.mean(), queue.deviation())));
            value.getStyleClass().add("profile-stat-value");
            Label spread = new Label(queue.games() == 0 || queue.mean() == null ? i18n.get("profile.queue.unplayed")
                    : i18n.get("profile.queue.distribution", Math.round(queue.mean().doubleValue()), Math.round(queue.deviation().doubleValue())));
            spread.getStyleClass().add("profile-caption");
            Label count = new Label(i18n.get("profile.queue.games", queue.games()));
            count.getStyleClass().add("profile-caption");
            Button card = new Button();
            card.getStyleClass().add("profile-rating-tile");
            buildQueueTile(card, ProfileUi.queue(i18n, queue.technicalName()), value, spread, count, placements.get(queue.technicalName()));
            // Each queue tile navigates to its own rating section by technical name.
            card.setOnAction(_ -> navigator.accept("rating:" + queue.technicalName()));
            cards.add(card);
        }
        cards.add(expCard); cards.add(mnbExpCard);
        layoutRatingTiles(cards);
    }

    /**
     * Rebuilds the tile graphic from the given labels on each call; the global tile passes the
     * same label instances every time.
     */
    private void buildQueueTile(Button card, String title, Label value, Label spread, Label games, LeagueEntryBean placement) {
        var name = ProfileUi.label(title.toUpperCase(i18n.getUserSpecificLocale()), "profile-queue-name");
        var head = new HBox(8, name); head.setAlignment(Pos.CENTER_LEFT);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS); head.getChildren().add(spacer);
        // With a league subdivision, a 36-pixel division image is added at the right, with a
        // tooltip giving tier, season, score and games played.
        if (placement != null && placement.getSubdivision() != null) {
            ImageView image = new ImageView(leaderboards.loadDivisionImage(placement.getSubdivision().getImageUrl()));
            image.setFitWidth(36); image.setFitHeight(36); image.setPreserveRatio(true);
            var tier = i18n.getOrDefault(placement.getSubdivision().getDivision().getNameKey(), placement.getSubdivision().getDivisionI18nKey())
                    + " " + placement.getSubdivision().getNameKey();
            Tooltip.install(image, new Tooltip(i18n.get("profile.league.details", tier,
                    placement.getLeagueSeason().getSeasonNumber(), placement.getScore(), placement.getGamesPlayed())));
            head.getChildren().add(image);
        }
        // The body takes the remaining height so the games footer stays at the bottom.
        value.getStyleClass().add("profile-stat-value"); spread.setWrapText(true);
        var body = new VBox(5, head, value, spread); body.getStyleClass().add("profile-queue-body");
        Region footerSpacer = new Region(); HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        var foot = new HBox(7, games, footerSpacer, ProfileUi.caption(i18n.get("profile.queue.history")));
        foot.getStyleClass().add("profile-queue-foot"); foot.setAlignment(Pos.CENTER_LEFT);
        // Swaps the caption style for the games style; the contains check keeps repeated calls on
        // the reused global labels from adding duplicates.
        games.getStyleClass().remove("profile-caption");
        if (!games.getStyleClass().contains("profile-queue-games")) games.getStyleClass().add("profile-queue-games");
        // The tile graphic is capped at 160 pixels high so all tiles in a row line up.
        VBox graphic = new VBox(body, foot); graphic.setPrefHeight(160); graphic.setMaxHeight(160); VBox.setVgrow(body, Priority.ALWAYS);
        card.setGraphic(graphic); card.setMinWidth(0); card.setMaxWidth(Double.MAX_VALUE);
    }

    private void layoutRatingTiles(List<? extends Node> cards) {
        // Up to six tiles ask for one row of at least four columns, beyond six for two rows.
        // Example: 3 tiles give 4, 6 give 6, 8 give 4, 9 give 5.
        int desired = cards.size() <= 6 ? Math.max(4, cards.size()) : (cards.size() + 1) / 2;
        // Before layout the width is zero or less and the desired count is used. After that each
        // column needs about 175 pixels, never below two columns: width 700 with desired 6 gives 4
        // columns, width 300 gives 2.
        ProfileUi.responsive(ratingTiles, cards, width -> width <= 0 ? desired : Math.max(2, Math.min(desired, width / 175)));
    }

    private ProfilePrefs profilePrefs() {
        // Falls back to a detached ProfilePrefs when no preferences are loaded yet.
        return preferences.getPreferences() == null ? fallbackPrefs : preferences.getPreferences().getProfile();
    }

    /**
     * Saving only happens when real preferences exist; changes to the fallback object are kept in
     * memory only.
     */
    private void saveProfilePrefs() { if (preferences.getPreferences() != null) preferences.storeInBackground(); }

    /** Lazily creates the rating-history view and its scroll pane. */
    public Node ratingHistoryPane() {
        // Built once per controller; the first call seeds it with the current player and, if
        // loaded, the statistics queues, and later calls return the same scroll pane.
        if (ratingHistoryView == null) {
            ratingHistoryView = new ProfileRatingHistoryView(api, i18n, profilePrefs(), this::saveProfilePrefs);
            if (player != null) ratingHistoryView.setPlayer(player.getId());
            if (statistics != null) ratingHistoryView.setQueues(statistics.queues());
            ratingHistoryView.setMinHeight(Region.USE_PREF_SIZE);
            ratingHistoryScroll = ProfileUi.scroll(ratingHistoryView); ratingHistoryScroll.setFitToHeight(true); ratingHistoryScroll.setMinHeight(0);
        }
        return ratingHistoryScroll;
    }

    /** Opens the rating history with the given queue preselected. */
    public void activateRatingHistory(String queue) {
        // Builds the view first if needed, so it can be activated before the pane is ever shown.
        ratingHistoryPane(); ratingHistoryView.activate(queue);
    }

    /**
     * The maps view is created when its tab is selected and then refreshed on every later report.
     * The history view is created only when the report can supply a history.
     */
    private void renderHistoryViews() {
        if (detailedReport == null) return;
        if (mapsTab.isSelected() || mapsView != null) {
            if (mapsView == null) {
                mapsView = new ProfileHistoryView(i18n, maps, this::openReplay, profilePrefs(), this::saveProfilePrefs, true);
                mapsView.setLoadFull(this::loadFullReport);
                VBox.setVgrow(mapsView, Priority.ALWAYS); mapsContent.getChildren().setAll(mapsView);
            }
            mapsView.showReport(detailedReport);
        }
        if (matchesTab.isSelected() || historyView != null) {
            // A history is usable when it has entries, or when the report loaded no games at all
            // so the empty view is correct.
            boolean available = !detailedReport.history().isEmpty() || detailedReport.loadedGames() == 0;
            if (available) {
                if (historyView == null) {
                    historyView = new ProfileHistoryView(i18n, maps, this::openReplay, profilePrefs(), this::saveProfilePrefs, false);
                    historyView.setLoadFull(this::loadFullReport);
                    VBox.setVgrow(historyView, Priority.ALWAYS); historyContent.getChildren().setAll(historyView);
                }
                historyView.showReport(detailedReport); historyContent.setVisible(true); legacyMatches.setVisible(false);
            }
        }
        // Games loaded but no history: the matches pane shows an "unavailable" message instead of
        // a view.
        if (matchesTab.isSelected() && historyView == null && detailedReport.loadedGames() > 0 && detailedReport.history().isEmpty()) {
            historyContent.getChildren().setAll(ProfileUi.label(i18n.get("profile.matches"), "profile-page-title"),
                    ProfileUi.caption(i18n.get("profile.history.unavailable")));
            historyContent.setVisible(true);
        }
    }

    private void loadDetails() {
        if (player == null || !sameSession()) return;
        // The ticket guards player and session; detailsRequest drops a details response overtaken
        // by a newer one.
        long ticket = generation, request = ++detailsRequest;
        var source = api.getPlayerProfileDetails(player.getId()); if (source == null) return;
        track(source.timeout(Duration.ofSeconds(20)).toFuture()).whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
            if (!current(ticket) || request != detailsRequest) return;
            // A failed details load only sets an error tooltip on the client label; the rest of
            // the page stays usable.
            if (error != null || result == null) clientTypeLabel.setTooltip(new Tooltip(i18n.get("profile.details.error")));
            else { details = result; renderDetails(); }
        }));
    }

    /** Loads the player's active league placements for the rating tiles. */
    private void loadLeagues() {
        // Runs once per player. The flag is set before the request and a failed load keeps it, so
        // placements are not requested again until the next setPlayer.
        if (!leaguesLoaded && player != null) { leaguesLoaded = true; long ticket = generation;
            var source = leaderboards.getActiveLeagueEntriesForPlayer(player); if (source == null) return;
            track(source.thenApply(value -> value)).whenComplete((entries, error) -> JavaFxUtil.runLater(() -> {
                // Placements are replaced as a whole, then the tiles are rebuilt so division
                // images appear.
                if (!current(ticket) || error != null || entries == null) return; placements.clear();
                for (var entry : entries) {
                    // Entries without season or leaderboard are skipped; for duplicate
                    // leaderboards the first entry wins.
                    if (entry.getLeagueSeason() != null && entry.getLeagueSeason().getLeaderboard() != null)
                        placements.putIfAbsent(entry.getLeagueSeason().getLeaderboard().getTechnicalName(), entry);
                }
                renderRatings();
            }));
        }
    }

    /**
     * Loads once per player; the view's retry callback clears the flag and calls back here.
     */
    private void loadAchievements() {
        if (player == null || !sameSession() || achievementsLoaded) return;
        // achievementsRequest lets only the newest achievements response be applied.
        achievementsLoaded = true; long ticket = generation, request = ++achievementsRequest;
        if (achievementsView == null) {
            achievementsView = new ProfileAchievementsView(i18n, () -> { achievementsLoaded = false; loadAchievements(); });
            VBox.setVgrow(achievementsView, Priority.ALWAYS); achievementsContent.getChildren().setAll(achievementsView);
        }
        achievementsView.status(i18n.get("profile.loading"));
        var source = api.getPlayerProfileAchievements(player.getId()); if (source == null) return;
        track(source.timeout(Duration.ofSeconds(30)).toFuture()).whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
            // A failure clears the flag so the next tab selection or the view's retry loads again.
            if (!current(ticket) || request != achievementsRequest) return;
            if (error != null || result == null) {
                achievementsLoaded = false;
                achievementsView.status(i18n.get("profile.achievements.error"));
            } else achievementsView.show(result);
        }));
    }

    /**
     * Shows the account id, client version and avatars once details exist, then refreshes clan
     * facts and member cards, which join profile and details data.
     */
    private void renderDetails() {
        if (player == null) return;
        accountIdLabel.setText(player.getId().toString());
        if (details != null) {
            // Shows the reported client version, or a dash when there is none.
            var version = details.clientVersion() == null ? "" : details.clientVersion().strip();
            clientTypeLabel.setText(version.isEmpty() ? "—" : version);
            // A blank version gets no tooltip.
            clientTypeLabel.setTooltip(version.isEmpty() ? null : new Tooltip(version));
            renderAvatars();
        }
        renderClanMetadata();
        // Member cards include join and registration dates from details, so they are refiltered
        // once details arrive.
        if (data != null && data.clan() != null) filterMembers();
    }

    /** Adds clan facts when the details belong to the shown clan, replacing the compact leader line. */
    private void renderClanMetadata() {
        // Clears old facts and restores the compact leader line first, so every early return
        // leaves the simple leader text showing.
        clanMetadata.getChildren().clear();
        clanLeaderLabel.setVisible(true); clanLeaderLabel.setManaged(true);
        // Facts are only shown when details describe the same clan id as the profile; otherwise
        // the compact line stays.
        if (data == null || data.clan() == null || details == null || details.clan() == null || details.clan().id() != data.clan().id()) return;
        var clan = data.clan(); var extra = details.clan();
        clanSummaryMeta.setText(i18n.get("profile.clan.overviewMeta", ProfileUi.date(i18n, extra.joinedAt()), clan.members().size()));
        // The newest member is the one with the latest join time; members without a join time are
        // ignored.
        var newest = extra.members().stream().filter(member -> member.joinedAt() != null)
                .max(Comparator.comparing(PlayerProfileData.MemberDetails::joinedAt)).orElse(null);
        var leader = clan.members().stream().filter(member -> Objects.equals(member.playerId(), clan.leaderId()))
                .map(Member::login).findFirst().orElse("—");
        // Leader and founder links open the player only when their ids exist; a missing newest
        // member shows a dash with no action.
        Hyperlink leaderLink = new Hyperlink(leader); leaderLink.setOnAction(_ -> { if (clan.leaderId() != null) openPlayerById(clan.leaderId()); });
        Hyperlink founder = new Hyperlink(extra.founder() == null ? "—" : extra.founder()); founder.setOnAction(_ -> { if (clan.founderId() != null) openPlayerById(clan.founderId()); });
        Hyperlink newestLink = new Hyperlink(newest == null ? "—" : newest.login()); if (newest != null) newestLink.setOnAction(_ -> openPlayerById(newest.playerId()));
        // Four columns on wide layouts, two on narrow ones.
        var facts = new GridPane(); facts.setHgap(18); facts.setVgap(12);
        var leaderFact = new VBox(5, ProfileUi.caption(i18n.get("profile.clan.leader")), leaderLink);
        var founderFact = new VBox(5, ProfileUi.caption(i18n.get("profile.clan.founder")), founder);
        var newestFact = new VBox(5, ProfileUi.caption(i18n.get("profile.clan.newest")), newestLink,
                ProfileUi.caption(newest == null ? "" : ProfileUi.date(i18n, newest.joinedAt())));
        var countFact = new VBox(5, ProfileUi.caption(i18n.get("profile.clan.members")),
                ProfileUi.label(ProfileUi.integer(i18n, clan.members().size()), "profile-fact-value"));
        // Four fact columns at widths of 700 and more, two below that.
        ProfileUi.responsive(facts, List.of(leaderFact, founderFact, newestFact, countFact), width -> width >= 700 ? 4 : 2);
        facts.getStyleClass().add("profile-clan-facts");
        clanMetadata.getChildren().addAll(ProfileUi.caption(i18n.get("profile.clan.founded", ProfileUi.date(i18n, extra.createdAt())) + " · "
                        + i18n.get(extra.requiresInvitation() ? "profile.clan.invitationOnly" : "profile.clan.open")), facts);
        var actions = new HBox(10);
        if (extra.websiteUrl() != null && extra.websiteUrl().startsWith("https://")) {
            Button website = new Button(i18n.get("profile.clan.website")); website.setOnAction(_ -> platform.showDocument(extra.websiteUrl())); actions.getChildren().add(website);
        }
        // The message button is offered when the viewer is logged out or not the leader; it opens
        // a private chat with the leader's login.
        if (clan.leaderId() != null && (session == null || clan.leaderId() != session.playerId())) {
            Button message = new Button(i18n.get("profile.clan.messageLeader")); message.setOnAction(_ -> bus.post(new InitiatePrivateChatEvent(leader))); actions.getChildren().add(message);
        }
        clanMetadata.getChildren().add(actions);
        // The compact leader line is hidden because the facts grid now shows the leader.
        clanLeaderLabel.setVisible(false); clanLeaderLabel.setManaged(false);
    }

    private void renderNote() {
        // The viewer's own profile shows no note card; notes are only kept about other players.
        if (player == null) return; boolean self = session != null && Objects.equals(player.getId(), session.playerId());
        noteCard.setVisible(!self); if (self) return;
        noteCard.getChildren().setAll(ProfileUi.label(i18n.get("profile.note.title"), "profile-eyebrow"),
                ProfileUi.caption(player.getNote() == null || player.getNote().isBlank() ? i18n.get("profile.note.empty") : player.getNote()));
        Button edit = new Button(i18n.get(player.getNote() == null || player.getNote().isBlank() ? "profile.note.add" : "profile.note.edit"));
        edit.setOnAction(_ -> { if (!sameSession()) return;
            TextArea editor = new TextArea(player.getNote() == null ? "" : player.getNote()); editor.setPrefRowCount(3); editor.setWrapText(true);
            // Any edit that would make the note longer than 150 characters is rejected as a whole;
            // pasting 20 characters into a 140-character note does nothing.
            editor.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().length() <= 150 ? change : null));
            // The counter starts at the current length and follows each accepted change.
            Label remaining = ProfileUi.caption(editor.getLength() + " / 150"); editor.textProperty().addListener((_, _, value) -> remaining.setText(value.length() + " / 150"));
            // Cancel throws the editor away by re-rendering the read-only card.
            Button save = new Button(i18n.get("profile.note.save")); Button cancel = new Button(i18n.get("profile.note.cancel")); cancel.setOnAction(_ -> renderNote());
            // Saving does nothing after the session changed. A blank note is stored on the bean as
            // null, which shows the "add" button again.
            save.setOnAction(_ -> { if (sameSession()) { players.updateNote(player, editor.getText());
                // The service sets the note on the online players' beans only; this bean may be an offline player's.
                player.setNote(editor.getText().isBlank() ? null : editor.getText()); renderNote(); } });
            noteCard.getChildren().setAll(ProfileUi.label(i18n.get("profile.note.title"), "profile-eyebrow"), editor, remaining, new HBox(10, save, cancel));
            editor.requestFocus();
        });
        noteCard.getChildren().add(edit);
    }

    /** Shows the player's avatars and marks the selected one; the owner can switch between them. */
    private void renderAvatars() {
        // Rebuilt on every call; with no avatars the card is hidden and empty.
        avatarsCard.getChildren().clear();
        List<PlayerProfileData.Avatar> choices = details == null || details.avatars() == null ? List.of() : details.avatars();
        avatarsCard.setVisible(!choices.isEmpty()); if (choices.isEmpty()) return;
        avatarsCard.getChildren().add(ProfileUi.label(i18n.get("profile.avatars.title"), "profile-eyebrow"));
        var strip = new FlowPane(8, 8);
        // The owner gets an extra tile that removes the avatar.
        if (own()) { Button clear = new Button("—"); clear.getStyleClass().add("profile-avatar-tile"); clear.setTooltip(new Tooltip(i18n.get("profile.avatars.none"))); clear.setOnAction(_ -> selectAvatar(null)); strip.getChildren().add(clear); }
        for (var avatar : choices) {
            var image = ProfileUi.image(avatar.url(), 40, 20);
            String title = (avatar.tooltip() == null ? "" : avatar.tooltip()) + (avatar.expiresAt() == null ? "" : "\n" + i18n.get("profile.avatars.expires", ProfileUi.date(i18n, avatar.expiresAt())));
            if (own()) {
                Button button = new Button(); button.setGraphic(image); button.getStyleClass().add("profile-avatar-tile");
                if (avatar.selected()) button.getStyleClass().add("profile-avatar-selected");
                // Clicking the avatar already worn does nothing; other players only see plain
                // tiles with tooltips.
                button.setTooltip(new Tooltip(title)); button.setOnAction(_ -> { if (!avatar.selected()) selectAvatar(avatar); }); strip.getChildren().add(button);
            } else {
                javafx.scene.layout.StackPane tile = new javafx.scene.layout.StackPane(image); tile.getStyleClass().add("profile-avatar-tile");
                Tooltip.install(tile, new Tooltip(title)); strip.getChildren().add(tile);
            }
        }
        avatarsCard.getChildren().add(strip);
        // The caption names the first avatar marked selected, or says none.
        java.util.Optional<PlayerProfileData.Avatar> selected = choices.stream().filter(PlayerProfileData.Avatar::selected).findFirst();
        avatarsCard.getChildren().add(ProfileUi.caption(selected.map(a -> i18n.get("profile.avatars.wearing", a.tooltip()))
                .orElse(i18n.get("profile.avatars.none"))));
        if (own()) avatarsCard.getChildren().add(ProfileUi.caption(i18n.get("profile.avatars.optimistic")));
    }

    /**
     * Changes the avatar through the avatar service, then marks the choice in a local copy of
     * details without reloading. A null selection sends an empty AvatarBean to remove the avatar.
     * Any failure, such as a URL that does not parse, adds an error caption and keeps the old
     * state.
     */
    private void selectAvatar(PlayerProfileData.Avatar selected) {
        if (!own() || details == null) return;
        try {
            var bean = new AvatarBean(); if (selected != null) { bean.setUrl(java.net.URI.create(selected.url()).toURL()); bean.setDescription(selected.tooltip()); }
            avatars.changeAvatar(bean);
            // Exactly the chosen id is marked selected; with a null selection none is.
            var choices = details.avatars().stream().map(a -> new PlayerProfileData.Avatar(a.id(), a.url(), a.tooltip(), selected != null && a.id() == selected.id(), a.expiresAt())).toList();
            details = new PlayerProfileData.Details(details.userAgent(), choices, details.clan(), details.clientVersion()); renderAvatars();
        } catch (Exception failure) { avatarsCard.getChildren().add(ProfileUi.caption(i18n.get("profile.avatars.error"))); }
    }

    /**
     * Ids 1 to 4 map to style and text keys; anything else maps to "unknown".
     */
    private String factionKey(int id) { return switch(id){case 1 -> "uef";case 2 -> "aeon";case 3 -> "cybran";case 4 -> "seraphim";default -> "unknown";}; }
    private String factionName(int id) { return i18n.get("profile.faction." + factionKey(id)); }
    /**
     * "global" and "ladder_1v1" have fixed names; other keys go through i18n.getOrDefault, with a
     * dash for a null key and "" for a null fallback.
     */
    private String queueName(String key, String fallback) {
        if ("global".equals(key)) return i18n.get("profile.queue.global");
        if ("ladder_1v1".equals(key)) return "1v1";
        return i18n.getOrDefault(key == null ? "—" : key, fallback == null ? "" : fallback);
    }
    /**
     * Rounded percentage: 7 wins of 12 games give "58%"; zero games give a dash instead of
     * dividing by zero.
     */
    private String rate(long wins, long games) { return games == 0 ? "—" : Math.round(100.0 * wins / games) + "%"; }

    /**
     * Applies the loaded profile to the overview and clan pages. Visibility follows own() and the
     * clan's flags. Example: the owner without a clan sees the empty hint, the expanded create
     * form and the create button. A managing owner sees save, disband, management and member
     * actions. A visitor sees only the public clan details.
     */
    private void render() {
        createdLabel.setText(date(data.createdAt())); gamesLabel.setText(Long.toString(data.totalGames())); lastGameLabel.setText(date(data.lastGameAt()));
        ownActions.setVisible(own());
        updateTrueSkill();
        // Statistics may have arrived before the profile, so they are re-rendered here.
        if (statistics != null) renderStatistics();
        var performance = data.performance();
        expLabel.setText(performance.rating() == null ? "—" : number(performance.rating()));
        expGamesLabel.setText(i18n.get("profile.queue.games", performance.games()));
        renderExp();
        var clan = data.clan(); boolean absent = clan == null;
        clanEmpty.setVisible(absent);
        // The private column appears for the owner when there is no clan to join or when they may
        // manage theirs.
        boolean privateColumn = own() && (absent || clan.canManage());
        clanPrivateColumn.setVisible(privateColumn);
        // The public column always spans a single grid column.
        GridPane.setColumnSpan(clanPublicColumn, 1);
        clanManagementPane.setText(i18n.get(absent ? "profile.clan.create" : "profile.clan.manage"));
        if (absent && own()) clanManagementPane.setExpanded(true);
        clanSummary.setText(absent ? i18n.get("profile.clan.none") : "[" + clan.tag() + "] " + clan.name());
        clanSummaryMeta.setText(absent ? i18n.get("profile.clan.emptyHint")
                : i18n.get("profile.clan.memberCount", clan.members().size()));
        clanDetails.setVisible(!absent); clanForm.setVisible(own() && (absent || clan.canManage()));
        clanManagement.setVisible(own() && !absent && clan.canManage());
        memberActions.setVisible(own() && !absent && clan.canManage());
        createClanButton.setVisible(own() && absent);
        saveClanButton.setVisible(own() && !absent && clan.canManage());
        leaveClanButton.setVisible(own() && !absent && clan.canLeave());
        disbandClanButton.setVisible(own() && !absent && clan.canManage());
        clanName.setText(absent ? "" : clan.name());
        clanTag.setText(absent ? "" : clan.tag());
        clanDescription.setText(absent ? "" : clan.description());
        if (!absent) {
            clanTitle.setText("[" + clan.tag() + "] " + clan.name());
            clanDescriptionLabel.setText(clan.description() == null ? "" : clan.description());
            String leader = clan.members().stream().filter(member -> Objects.equals(clan.leaderId(), member.playerId())).map(Member::login).findFirst().orElse("—");
            clanLeaderLabel.setText(i18n.get("profile.clan.details", leader, clan.members().size()));
            filterMembers();
        }
        // Keeps the clan page disabled while a mutation is still in flight when the profile
        // re-renders.
        clanContent.setDisable(busy);
    }

    /** Pool item 1 is the mnb pool; item 0 is the standard pool. */
    private boolean mnbSelected() { return expPool.getSelectionModel().getSelectedIndex() == 1; }

    private PlayerProfileData.Performance selectedPerformance() {
        // The standard pool comes from the profile, the second pool from its own request; either
        // can be null while loading.
        return mnbSelected() ? mnbPerformance : data == null ? null : data.performance();
    }

    private void resetMnbPerformance() {
        // Bumping performanceRequest makes any pending second-pool response stale.
        performanceRequest++; mnbPerformance = null; performanceLoading = false; performanceError = null;
        renderMnbCard();
    }

    private void renderMnbCard() {
        mnbExpLabel.setText(mnbPerformance == null || mnbPerformance.rating() == null ? "—" : number(mnbPerformance.rating()));
        mnbExpGamesLabel.setText(mnbPerformance == null ? "—" : i18n.get("profile.queue.games", mnbPerformance.games()));
        // The hint shows the error if there was one, else a loading text while the request runs,
        // else the normal hint.
        mnbExpHint.setText(performanceError != null ? performanceError
                : i18n.get(performanceLoading ? "profile.loading" : "profile.exp.mnb.hint"));
    }

    private void loadMnbPerformance() {
        // Requested at most once per reset: skipped when data exists or a request is already
        // running.
        if (mnbPerformance != null || performanceLoading || player == null
                || disposed || !sameSession()) return;
        performanceLoading = true; performanceError = null; renderMnbCard();
        long ticket = generation, request = ++performanceRequest;
        track(api.getPlayerPerformance(player.getId(), "mnb").timeout(Duration.ofSeconds(15))
                .toFuture()).whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
                    if (!current(ticket) || request != performanceRequest) return;
                    performanceLoading = false;
                    if (error == null && result != null) mnbPerformance = result;
                    else performanceError = i18n.get("profile.exp.loadError");
                    // The card is always updated; the chart and table only when the second pool is
                    // the one shown.
                    renderMnbCard(); if (mnbSelected()) renderExp();
                }));
    }

    public void selectExpPool() {
        // Starts the lazy second-pool load when needed, then renders whatever is available now.
        if (mnbSelected()) loadMnbPerformance();
        renderExp();
    }

    private void renderExp() {
        var performance = selectedPerformance();
        String pool = i18n.get(mnbSelected() ? "profile.exp.pool.mnb" : "profile.exp.pool.standard");
        expSummary.setText(pool + (performance == null ? "" : " · "
                + i18n.get("profile.exp.summary", performance.rating() == null ? "—" : number(performance.rating()), performance.games())));
        // Without data the empty text shows a load error for the second pool, or loading; with
        // data it shows a pool-specific "no games" text that is only visible when games is zero.
        expEmpty.setText(performance == null
                ? (performanceError != null && mnbSelected() ? performanceError : i18n.get("profile.loading"))
                : i18n.get(mnbSelected() ? "profile.exp.mnb.empty" : "profile.exp.empty"));
        expEmpty.setVisible(performance == null || performance.games() == 0);
        // The chart replaces the empty text as soon as the pool has at least one game.
        expChart.setVisible(performance != null && performance.games() > 0);
        expTable.setItems(FXCollections.observableArrayList(performance == null ? List.of() : performance.history()));
        plotExp();
    }

    public void plotExp() {
        // The chart is rebuilt from scratch: the average series uses each point's game number and
        // rating, and the score series is added only when matchScores is checked.
        expChart.getData().clear(); var performance = selectedPerformance(); if (performance == null) return;
        var average = new XYChart.Series<Number,Number>(); average.setName(i18n.get("profile.exp.average")); var scores = new XYChart.Series<Number,Number>(); scores.setName(i18n.get("profile.exp.score"));
        for (var point : performance.history()) { average.getData().add(new XYChart.Data<>(point.gameNumber(), point.rating())); scores.getData().add(new XYChart.Data<>(point.gameNumber(), point.score())); }
        expChart.getData().add(average); if (matchScores.isSelected()) expChart.getData().add(scores);
    }

    /**
     * Case-insensitive substring match in the user's locale; an empty query matches every member.
     */
    private void filterMembers() {
        if (data == null || data.clan() == null) return;
        String query = memberSearch.getText() == null ? "" : memberSearch.getText().strip().toLowerCase(i18n.getUserSpecificLocale());
        var filtered = data.clan().members().stream().filter(member -> member.login().toLowerCase(i18n.getUserSpecificLocale()).contains(query)).toList();
        // The list is replaced only when the result differs, so unchanged filtering keeps the
        // selection.
        if (!memberList.getItems().equals(filtered)) memberList.getItems().setAll(filtered);
        var clanDetails = details == null ? null : details.clan();
        // Cards depend on clan, details and management rights; any change of these, compared by
        // identity for clan and details, invalidates the whole card cache.
        if (cachedMemberClan != data.clan() || cachedMemberDetails != clanDetails
                || cachedMemberManagement != manage()) {
            memberCardCache.clear(); cachedMemberClan = data.clan(); cachedMemberDetails = clanDetails;
            cachedMemberManagement = manage();
        }
        var detailsByPlayer = new HashMap<Integer, PlayerProfileData.MemberDetails>();
        // Extra member data is used only when the details describe the same clan id.
        if (details != null && details.clan() != null && details.clan().id() == data.clan().id())
            for (var member : details.clan().members()) detailsByPlayer.put(member.playerId(), member);
        List<Node> cards = new ArrayList<>();
        for (var member : memberList.getItems()) {
            Node cached = memberCardCache.get(member.playerId());
            // Cached cards are reused as they are, so their dates and actions are those of the
            // state they were built from.
            if (cached != null) { cards.add(cached); continue; }
            var extra = detailsByPlayer.get(member.playerId());
            var name = new Hyperlink(member.login()); name.getStyleClass().add("profile-member-name");
            name.setOnAction(_ -> openPlayerById(member.playerId()));
            var head = new HBox(8); head.setAlignment(Pos.CENTER_LEFT);
            if (extra != null && extra.avatarUrl() != null) head.getChildren().add(ProfileUi.image(extra.avatarUrl(), 40, 20));
            head.getChildren().add(name);
            if (Objects.equals(data.clan().leaderId(), member.playerId())) head.getChildren().add(ProfileUi.label("★", "profile-rating-gold"));
            var card = new VBox(8, head); card.getStyleClass().add("profile-member-card"); card.setMinWidth(0);
            if (extra != null) card.getChildren().addAll(
                    ProfileUi.caption(i18n.get("profile.clan.joined", ProfileUi.date(i18n, extra.joinedAt()))),
                    ProfileUi.caption(i18n.get("profile.clan.registered", ProfileUi.date(i18n, extra.registeredAt()))));
            // Managers get remove and transfer actions on every member but the shown player; each
            // selects the member in the list before calling the action.
            if (manage() && member.playerId() != player.getId()) {
                var actions = new MenuButton(i18n.get("profile.clan.actions"));
                var remove = new MenuItem(i18n.get("profile.clan.remove")); var transfer = new MenuItem(i18n.get("profile.clan.transfer"));
                remove.setOnAction(_ -> { memberList.getSelectionModel().select(member); removeMember(); });
                transfer.setOnAction(_ -> { memberList.getSelectionModel().select(member); transferLeader(); });
                actions.getItems().addAll(remove, transfer); card.getChildren().add(actions);
            }
            memberCardCache.put(member.playerId(), card); cards.add(card);
        }
        // Two card columns from a width of 560, one below.
        ProfileUi.responsive(memberCards, cards, width -> width >= 560 ? 2 : 1);
        updateMemberActions();
    }

    private void updateMemberActions() {
        // Managing owners may act on any selected member except the shown player, who on an own
        // profile is the viewer.
        var member = memberList.getSelectionModel().getSelectedItem(); boolean allowed = manage() && member != null && member.playerId() != player.getId();
        removeMemberButton.setDisable(!allowed); transferLeaderButton.setDisable(!allowed);
    }

    /**
     * Clears and hides both invitation lists first, so only the owner sees either. Without a clan
     * the owner sees received invitations; with manage rights, those the clan has sent.
     */
    private void loadInvitations(long ticket) {
        incomingInvitations.getChildren().clear(); outgoingInvitations.getChildren().clear();
        incomingInvitations.setVisible(false); outgoingInvitations.setVisible(false);
        if (!own()) return;
        if (data.clan() == null) {
            track(api.getClanInvitations().timeout(Duration.ofSeconds(15)).toFuture()).whenComplete((inbox, error) -> JavaFxUtil.runLater(() -> {
                if (!current(ticket)) return; if (error != null) { clanStatus.setText(i18n.get("profile.invites.error")); return; }
                for (var invitation : inbox.invitations()) {
                    Button accept = new Button(i18n.get("profile.invites.accept")), decline = new Button(i18n.get("profile.invites.decline"));
                    // Accepting, declining and revoking all go through mutate, which refreshes the
                    // profile after success.
                    accept.setOnAction(_ -> mutate(api.respondToClanInvitation(invitation.id(), true))); decline.setOnAction(_ -> mutate(api.respondToClanInvitation(invitation.id(), false)));
                    incomingInvitations.getChildren().add(new HBox(10, new Label("[" + invitation.clan().tag() + "] " + invitation.clan().name()), accept, decline));
                }
                incomingInvitations.setVisible(!inbox.invitations().isEmpty());
            }));
        } else if (data.clan().canManage()) {
            track(api.getOutgoingClanInvitations(data.clan().id()).timeout(Duration.ofSeconds(15)).toFuture()).whenComplete((inbox, error) -> JavaFxUtil.runLater(() -> {
                if (!current(ticket)) return; if (error != null) { clanStatus.setText(i18n.get("profile.invites.error")); return; }
                for (var invitation : inbox.invitations()) {
                    Button revoke = new Button(i18n.get("profile.invites.revoke"));
                    revoke.setOnAction(_ -> mutate(api.revokeProfileClanInvitation(invitation.id())));
                    outgoingInvitations.getChildren().add(new HBox(10, new Label(invitation.recipient().login()), revoke));
                }
                outgoingInvitations.setVisible(!inbox.invitations().isEmpty());
            }));
        }
    }

    /**
     * Looks up the viewer's own profile to find a clan they may manage; the shown player, already
     * known to have no clan, can then be invited to it.
     */
    private void loadInvitationPermission(long ticket) {
        invitingClanId = null; inviteViewedPlayerButton.setVisible(false);
        track(api.getPlayerProfile(session.playerId()).timeout(Duration.ofSeconds(15)).toFuture())
                .whenComplete((own, error) -> JavaFxUtil.runLater(() -> {
                    // The invite button appears only if the own profile shows a clan this user may manage.
                    if (!current(ticket) || error != null || own == null || !own.ownProfile()
                            || own.playerId() != session.playerId() || data == null || data.clan() != null) return;
                    // The invite button stays hidden when the viewer has no clan or may not manage
                    // it.
                    if (own.clan() != null && own.clan().canManage()) {
                        invitingClanId = own.clan().id();
                        inviteViewedPlayerButton.setVisible(true);
                    }
                }));
    }

    public void inviteViewedPlayer() {
        // Runs only when the viewer's clan is known, nothing else is running, the session is
        // current and the shown player still has no clan.
        if (invitingClanId == null || busy || !sameSession() || player == null || data == null
                || data.clan() != null) return;
        busy = true; inviteViewedPlayerButton.setDisable(true); clanStatus.setText(i18n.get("profile.saving"));
        long ticket = generation;
        // Handles busy and status itself because mutate refuses to run when the shown profile is
        // not the viewer's own, which is always the case here.
        track(api.inviteProfileClanMember(invitingClanId, player.getUsername()).timeout(Duration.ofSeconds(20)).toFuture())
                .whenComplete((_, error) -> JavaFxUtil.runLater(() -> {
                    if (!current(ticket)) return; busy = false; inviteViewedPlayerButton.setDisable(false);
                    // On success the button is hidden so the same player is not invited twice from
                    // this view.
                    if (error != null) clanStatus.setText(errorMessage(error));
                    else { clanStatus.setText(i18n.get("profile.invites.sent")); inviteViewedPlayerButton.setVisible(false); }
                }));
    }

    /**
     * Creating a clan is only offered to the owner without one; the draft takes the raw name, tag
     * and description fields.
     */
    public void createClan() { if (own() && data.clan() == null) mutate(api.createProfileClan(draft())); }
    public void saveClan() { if (manage()) mutate(api.profileClanAction(data.clan().id(), "edit", draft())); }
    private PlayerProfileData.Draft draft() { return new PlayerProfileData.Draft(clanName.getText(), clanTag.getText(), clanDescription.getText()); }
    /**
     * The invite target name is trimmed; blank names are ignored, as the bound button state
     * suggests.
     */
    public void invite() { if (manage() && !inviteName.getText().isBlank()) mutate(api.inviteProfileClanMember(data.clan().id(), inviteName.getText().trim())); }
    /**
     * Leaving requires the clan's canLeave flag and a confirmation naming the clan.
     */
    public void leaveClan() { if (own() && data.clan() != null && data.clan().canLeave() && confirm(i18n.get("profile.clan.confirmLeave", data.clan().name()))) mutate(api.profileClanAction(data.clan().id(), "leave", Map.of())); }
    /**
     * The selected member must not be the shown player, and removal needs confirmation.
     */
    public void removeMember() { var selected = memberList.getSelectionModel().getSelectedItem(); if (manage() && selected != null && selected.playerId() != player.getId() && confirm(i18n.get("profile.clan.confirmRemove", selected.login()))) mutate(api.profileClanAction(data.clan().id(), "remove", Map.of("playerId", selected.playerId()))); }
    public void transferLeader() { var selected=memberList.getSelectionModel().getSelectedItem(); if(manage()&&selected!=null&&selected.playerId()!=player.getId()&&confirm(i18n.get("profile.clan.confirmTransfer",selected.login()))) mutate(api.profileClanAction(data.clan().id(),"transfer",Map.of("playerId",selected.playerId()))); }
    /**
     * Disbanding needs manage rights and a confirmation naming the clan.
     */
    public void disbandClan() { if (manage() && confirm(i18n.get("profile.clan.confirmDisband", data.clan().name()))) mutate(api.profileClanAction(data.clan().id(), "disband", Map.of())); }

    /** Asks the user to confirm a clan action. */
    private boolean confirm(String message) {
        // The dialog blocks until answered; closing it without a button counts as cancel.
        var alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(i18n.get("profile.clan.confirmTitle"));
        // When the status label is on screen the dialog is owned by its window and uses the same
        // stylesheets.
        if (clanStatus.getScene() != null) {
            alert.initOwner(clanStatus.getScene().getWindow());
            alert.getDialogPane().getStylesheets().setAll(clanStatus.getScene().getStylesheets());
        }
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    private void mutate(Mono<?> operation) {
        // Only the current owner may mutate, one action at a time; other calls are dropped without
        // a message.
        if (!own() || busy || !sameSession()) return;
        // The whole clan page stays disabled until the response arrives.
        busy = true; clanContent.setDisable(true); clanStatus.setText(i18n.get("profile.saving"));
        long ticket = generation;
        track(operation.timeout(Duration.ofSeconds(20)).toFuture()).whenComplete((_, error) -> JavaFxUtil.runLater(() -> {
            if (!current(ticket)) return; busy = false; clanContent.setDisable(false);
            // Errors show a mapped message. Success reloads the profile so memberships,
            // invitations and flags come from the server.
            if (error != null) clanStatus.setText(errorMessage(error));
            else { clanStatus.setText(i18n.get("profile.saved")); refreshProfile(); }
        }));
    }

    String errorMessage(Throwable error) {
        // Walks the cause chain to a WebClientResponseException and reads the "error" field of its
        // JSON body. Example: a body {"error":"tagTaken"} looks up "profile.error.tagTaken". A
        // missing field gives "" and is skipped; parse failures move on to the next cause.
        // Otherwise the generic save error is shown.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) if (cause instanceof WebClientResponseException response)
            try { String code = new ObjectMapper().readTree(response.getResponseBodyAsString()).path("error").asText(); if (!code.isBlank()) return i18n.getOrDefault(i18n.get("profile.saveError"), "profile.error." + code); }
            catch (Exception ignored) { }
        return i18n.get("profile.saveError");
    }

    /**
     * Opens the website's username change page, and only for the owner.
     */
    public void rename() { if (own()) platform.showDocument(properties.getWebsite().getBaseUrl() + "/account/username/change"); }
    /**
     * Prefers the report history: loadReport is started first, and when a usable report already
     * exists it is rendered instead of the legacy table. Otherwise one page of the legacy match
     * list is fetched.
     */
    public void loadMatches() {
        if (player == null || !sameSession()) return; loadReport();
        if (detailedReport != null && (!detailedReport.history().isEmpty() || detailedReport.loadedGames() == 0)) { matchesLoaded = true; renderHistoryViews(); return; }
        matchesLoaded = true;
        long ticket = generation; int requestedPage = page; matchesStatus.setText(i18n.get("profile.loading"));
        // Paging is disabled during the request; the callback re-enables it from the new page
        // count.
        previousPageButton.setDisable(true); nextPageButton.setDisable(true);
        track(api.getPlayerProfileMatches(player.getId(), page).timeout(Duration.ofSeconds(20)).toFuture()).whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
            // A response for a page the user has already left is dropped, so only the newest page
            // is applied.
            if (!current(ticket) || page != requestedPage) return;
            if (error != null) { matchesLoaded = false; matchesStatus.setText(i18n.get("profile.matches.error")); return; }
            // pages is never below 1, so nextPage stays disabled on an empty result.
            pages = Math.max(1, result.pages()); matchTable.setItems(FXCollections.observableArrayList(result.matches()));
            matchesStatus.setText(i18n.get("profile.matches.page", page, pages)); previousPageButton.setDisable(page <= 1); nextPageButton.setDisable(page >= pages);
        }));
    }

    /**
     * Page changes reload at once; loadMatches checks for an existing report before fetching the
     * page.
     */
    public void previousPage() { if (page > 1) { page--; loadMatches(); } }
    public void nextPage() { if (page < pages) { page++; loadMatches(); } }
    public void openMatch() { var selected = matchTable.getSelectionModel().getSelectedItem(); if (selected != null) openReplay(selected.gameId()); }
    public void openExpMatch() { var selected = expTable.getSelectionModel().getSelectedItem(); if (selected != null) openReplay(selected.gameId()); }
    /**
     * Closes this window when it is a Stage, then posts ShowReplayEvent for the game id.
     */
    private void openReplay(int id) { if (profileStatus.getScene() != null && profileStatus.getScene().getWindow() instanceof javafx.stage.Stage stage) stage.close(); bus.post(new ShowReplayEvent(id)); }
    public void openMember() { var selected = memberList.getSelectionModel().getSelectedItem(); if (selected != null) openPlayerById(selected.playerId()); }

    public void openPlayerById(int id) {
        // Needs a scene, as the new info window is owned by this window.
        if (profileStatus.getScene() == null) return;
        long ticket = generation;
        track(players.getPlayersByIds(List.of(id)).orTimeout(15, TimeUnit.SECONDS))
                .thenAccept(found -> JavaFxUtil.runLater(() -> {
                    // Nothing happens if the id is unknown or the controller moved on to another
                    // player or session.
                    if (current(ticket) && !found.isEmpty()) {
                        var controller = (PlayerInfoWindowController) ui.loadFxml("theme/user_info_window.fxml");
                        controller.setPlayer(found.get(0));
                        controller.setOwnerWindow(profileStatus.getScene().getWindow());
                        controller.show();
                    }
                }));
    }

    /**
     * Own profile only when the server says so, the session is still current and its player id
     * matches the profile's.
     */
    private boolean own() { return data != null && data.ownProfile() && sameSession() && session != null && session.playerId() == data.playerId(); }
    private boolean manage() { return own() && data.clan() != null && data.clan().canManage(); }
    /**
     * False when logged out; also false when a different session replaced the one captured in
     * setPlayer.
     */
    private boolean sameSession() { return session != null && Objects.equals(session, users.getAuthenticatedSession()); }
    /**
     * A ticket is current only while not disposed, no newer generation started and the session is
     * unchanged.
     */
    private boolean current(long ticket) { return !disposed && ticket == generation && sameSession(); }

    /** Invalidates pending responses and hides account-specific content after logout. */
    @Subscribe
    public void onLogout(LoggedOutEvent event) { JavaFxUtil.runLater(() -> {
        // Clearing the session makes every later sameSession check fail, so no request or action
        // runs until setPlayer captures a new session.
        generation++; session = null; cancelRequests(); ownActions.setVisible(false); clanContent.setDisable(true);
        clanPrivateColumn.setVisible(false);
        noteCard.getChildren().clear(); noteCard.setVisible(false); avatarsCard.getChildren().clear(); avatarsCard.setVisible(false);
        incomingInvitations.getChildren().clear(); outgoingInvitations.getChildren().clear();
        incomingInvitations.setVisible(false); outgoingInvitations.setVisible(false);
        profileStatus.setText(i18n.get("profile.sessionEnded"));
    }); }

    /** Idempotent teardown: cancels requests and releases views and loaded data. */
    public void dispose() {
        // Repeated calls return at once; the generation bump and cancellation stop late callbacks
        // from touching released views.
        if (disposed) return; disposed = true; generation++; cancelRequests();
        if (player != null) player.noteProperty().removeListener(noteListener);
        bus.unregister(this); detailedReport = null; renderedStatistics = null; statisticsView = null;
        historyView = null; mapsView = null;
        details = null; achievementsView = null;
        data = null; statistics = null; placements.clear();
        reportContent.getChildren().clear(); historyContent.getChildren().clear();
        mapsContent.getChildren().clear(); achievementsContent.getChildren().clear();
        noteCard.getChildren().clear(); avatarsCard.getChildren().clear();
    }

    private void cancelRequests() {
        // Cancelling a future completes it, which also runs track's removal; the set is cleared
        // anyway.
        requests.forEach(request -> request.cancel(true));
        requests.clear();
        reportFuture = null;
        // The rating-history view is disposed here but kept, so ratingHistoryPane can show it
        // again for a later player.
        if (ratingHistoryView != null) ratingHistoryView.dispose();
    }

    private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
        // Every async request goes through here; entries leave the set when they complete, fail or
        // are cancelled.
        requests.add(future); future.whenComplete((_, _) -> requests.remove(future)); return future;
    }
    private ReadOnlyStringWrapper text(String value) { return new ReadOnlyStringWrapper(value); }
    /**
     * Two decimals in the user's locale, with a plus sign for positive values: 12.5 becomes
     * "+12.50", -3 stays "-3.00" and zero shows no sign.
     */
    private String number(double value) { var format = NumberFormat.getNumberInstance(i18n.getUserSpecificLocale()); format.setMinimumFractionDigits(2); format.setMaximumFractionDigits(2); return (value > 0 ? "+" : "") + format.format(value); }
    /**
     * Parses an ISO instant and shows it in the system time zone; null or unparseable values show
     * a dash.
     */
    private String matchDate(String value) { if (value == null) return "—"; try { return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", i18n.getUserSpecificLocale()).withZone(ZoneId.systemDefault()).format(Instant.parse(value)); } catch (Exception ignored) { return "—"; } }
    private String date(String value) { if (value == null) return "—"; try { return DateTimeFormatter.ofPattern("dd.MM.yyyy", i18n.getUserSpecificLocale()).withZone(ZoneId.systemDefault()).format(Instant.parse(value)); } catch (Exception ignored) { return "—"; } }
    @Override public Node getRoot() { return profileHub; }
}
