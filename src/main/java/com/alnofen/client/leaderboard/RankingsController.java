/*
 * Builds and runs a rankings screen with two modes. The first is a paged rating table loaded from
 * the leaderboard service for one chosen metric. The second is a league view that loads a league's
 * seasons, then a season's entries and subdivisions, and filters them locally. initialize wires
 * the widgets, listeners and first loads. Each asynchronous load bumps its own request counter,
 * and its callback runs on the FX thread only if that counter has not moved since, so only the
 * newest request paints. The selecting flag stops listeners from reloading while item lists are
 * rebuilt by code. Both tables feed a side panel built by showPlayer, and the league data kept in
 * tiers and ranked is reused by the distribution chart and the explainer dialog.
 */
package com.alnofen.client.leaderboard;

import com.alnofen.client.domain.AbstractEntityBean;
import com.alnofen.client.domain.LeaderboardBean;
import com.alnofen.client.domain.LeagueBean;
import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.domain.LeagueSeasonBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.SubdivisionBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.contextmenu.AddFriendMenuItem;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem;
import com.alnofen.client.fx.contextmenu.ViewReplaysMenuItem;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope gives each lookup a fresh controller, so every instance owns its own
 * widgets, caches and request counters.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class RankingsController extends AbstractViewController<Node> {
    /**
     * Supplies every asynchronous call used here: catalogs, rating pages, seasons, season entries,
     * subdivisions and images.
     */
    private final LeaderboardService service;
    private final PlayerService players;
    private final I18n i18n;
    private final UiService ui;
    private final ContextMenuBuilder menus;

    /**
     * Public and used by getRoot and initialize, so it must already be set when initialize runs,
     * or the first line there throws.
     */
    public BorderPane rankingsRoot;
    /**
     * ratings and leagues are the two center panes that the mode tabs swap in and out of
     * rankingsRoot.
     */
    private final BorderPane ratings = new BorderPane();
    private final BorderPane leagues = new BorderPane();
    /**
     * Items are the exp and exp_mnb keys followed by leaderboard technical names, and the selected
     * key decides which rating orders the page.
     */
    private final ComboBox<String> metric = new ComboBox<>();
    /**
     * Holds translated division names rather than keys, so the league filter compares display
     * text, and its first item is the all-divisions text.
     */
    private final ComboBox<String> division = new ComboBox<>();
    private final ComboBox<Integer> pageSize = new ComboBox<>();
    private final ComboBox<LeagueBean> league = new ComboBox<>();
    private final ComboBox<LeagueSeasonBean> season = new ComboBox<>();
    /**
     * Its first item is null, which the converter shows as all tiers and the filter treats as no
     * subdivision restriction.
     */
    private final ComboBox<SubdivisionBean> subdivision = new ComboBox<>();
    private final TextField ratingSearch = new TextField(), leagueSearch = new TextField();
    private final CheckBox previousNames = new CheckBox();

    /**
     * Rows are one server page at a time, replaced wholesale on each successful load.
     */
    private final TableView<RankingsData.Entry> ratingTable = new TableView<>();
    private final TableView<LeagueEntryBean> leagueTable = new TableView<>();
    private final Label ratingStatus = new Label(), leagueStatus = new Label();
    private final Label seasonDates = new Label(), pageLabel = new Label();
    private final Label myLeague = new Label();
    private final ImageView myBadge = new ImageView();
    private final VBox ratingDetails = new VBox(12), leagueDetails = new VBox(12);
    private final VBox distribution = new VBox(8);
    private final HBox leagueTabs = new HBox(4), pageButtons = new HBox(5);
    private final MenuButton columnPicker = new MenuButton();
    /**
     * Unfiltered backing list for the league table, which sees it through the FilteredList set up
     * in buildLeagues.
     */
    private final ObservableList<LeagueEntryBean> seasonEntries = FXCollections.observableArrayList();
    /**
     * Passing true as the access-order flag makes this an LRU cache: every get moves an entry to
     * the end, and removeEldestEntry drops the least recently used URL once a put pushes the size
     * past 256, for example on the 257th distinct avatar.
     */
    private final Map<String, Image> avatars = new LinkedHashMap<>(64, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Image> entry) {
            return size() > 256;
        }
    };

    /**
     * The same rows as seasonEntries, kept as a plain list so drawDistribution counts the whole
     * season and not the filtered view.
     */
    private List<LeagueEntryBean> ranked = List.of();
    /**
     * Subdivisions of the loaded season, sorted by division index and then subdivision index, and
     * shared by the filters, the chart and the explainer.
     */
    private List<SubdivisionBean> tiers = List.of();
    private List<LeaderboardBean> boards = List.of();
    /**
     * page is 1-based and pages comes back from the server; each counter is incremented per load
     * and compared inside that load's callback to drop stale responses.
     */
    private int page = 1, pages = 1, ratingRequest, leagueRequest, catalogRequest, catalogsRequest;
    /**
     * Set true around lists and values changed by code, so the metric and season listeners and
     * loadRatings ignore those changes.
     */
    private boolean selecting;

    @Override
    public Node getRoot() {
        return rankingsRoot;
    }

    /**
     * All screen texts live under the rankings. prefix of the i18n bundle.
     */
    private String text(String key) {
        return i18n.get("rankings." + key);
    }

    /**
     * Gives a short label for a leaderboard or league key; exact keys come first, then prefix
     * checks fold variants of one queue together, so tmm_2v2 and any key starting with 2v2 both
     * give 2v2. Equal labels are used across this class to decide that two keys mean the same
     * queue, so changing a mapping changes column matching and metric resolution.
     */
    private String modeName(String key) {
        if (key.equals("exp")) return "EXP";
        if (key.equals("exp_mnb")) return "EXP M&B";
        if (key.equals("global")) return text("global");
        if (key.equals("ladder_1v1") || key.startsWith("1v1")) return "1v1";
        if (key.startsWith("tmm_2v2") || key.startsWith("2v2")) return "2v2";
        if (key.startsWith("tmm_3v3") || key.startsWith("3v3")) return "3v3";
        if (key.startsWith("tmm_4v4") || key.startsWith("4v4")) return "4v4";
        return i18n.getOrDefault(key, "leaderboard." + key);
    }

    /**
     * Keys starting with exp are shown bare; all other metrics get the TrueSkill prefix before
     * their mode label.
     */
    private String metricName(String key) {
        return key.startsWith("exp") ? modeName(key) : "TrueSkill · " + modeName(key);
    }

    private String divisionName(String key) {
        return i18n.getOrDefault(key, "leagues.divisionName." + key);
    }

    /**
     * The grandmaster division always gives GM, and tierName relies on that result to drop the
     * subdivision suffix.
     */
    private String shortTier(SubdivisionBean tier) {
        if ("grandmaster".equals(tier.getDivision().getNameKey())) return "GM";
        return i18n.getOrDefault(tier.getNameKey(), "leagues.subdivisionName." + tier.getNameKey());
    }

    /**
     * Gives the division name plus a space and the short tier, the division name alone when the
     * short tier is GM, or the all-tiers text for null.
     */
    private String tierName(SubdivisionBean tier) {
        if (tier == null) return text("allTiers");
        return divisionName(tier.getDivision().getNameKey()) + (shortTier(tier).equals("GM") ? "" : " " + shortTier(tier));
    }

    /**
     * The converter only turns values into text; fromString returns null, and none of these boxes
     * is made editable here. The 240 max width keeps long labels from widening the layout.
     */
    private <T> void names(ComboBox<T> box, Function<T, String> label) {
        box.setConverter(new StringConverter<>() {
            public String toString(T value) {
                return value == null ? "" : label.apply(value);
            }

            public T fromString(String value) {
                return null;
            }
        });
        box.setMaxWidth(240);
    }

    private Label label(String value, String style) {
        Label result = new Label(value);
        result.getStyleClass().add(style);
        return result;
    }

    private Label wrapped(String value) {
        Label result = label(value, "ranking-muted");
        result.setWrapText(true);
        result.setMaxWidth(Double.MAX_VALUE);
        return result;
    }

    private VBox card(Node... nodes) {
        VBox box = new VBox(12, nodes);
        box.getStyleClass().add("ranking-card");
        return box;
    }

    private HBox line(Node... nodes) {
        HBox box = new HBox(10, nodes);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private Region spacer() {
        Region node = new Region();
        HBox.setHgrow(node, Priority.ALWAYS);
        return node;
    }

    /**
     * Wraps a Runnable so callers can pass method references without taking the ActionEvent.
     */
    private Button button(String title, Runnable action) {
        Button b = new Button(title);
        b.setOnAction(event -> action.run());
        return b;
    }

    /**
     * A toggle group lets a click on the already selected button clear it, so the handler selects
     * it again and one tab always stays on. loadCatalog replaces this handler on league tabs with
     * one that also sets the league.
     */
    private ToggleButton tab(String title, ToggleGroup group) {
        ToggleButton b = new ToggleButton(title);
        b.getStyleClass().add("ranking-tab");
        b.setToggleGroup(group);
        b.setOnAction(event -> {
            if (!b.isSelected()) b.setSelected(true);
        });
        return b;
    }

    @Override
    public void initialize() {
        rankingsRoot.getStyleClass().add("rankings-workspace");
        // requireNonNull turns a missing stylesheet resource into an immediate
        // NullPointerException instead of a silent unstyled screen.
        rankingsRoot.getStylesheets().add(
                Objects.requireNonNull(getClass().getResource("/theme/leaderboard/rankings.css")).toExternalForm());
        // The ethereal sheet is added only when the root already carries rankings-ethereal at this
        // point, since this check runs once during initialization.
        if (rankingsRoot.getStyleClass().contains("rankings-ethereal"))
            rankingsRoot.getStylesheets().add(
                    Objects.requireNonNull(getClass().getResource("/theme/leaderboard/rankings_ethereal.css"))
                            .toExternalForm());
        ToggleGroup modes = new ToggleGroup();
        ToggleButton ratingMode = tab(text("ratings"), modes), leagueMode = tab(text("leagues"), modes);
        ratingMode.setSelected(true);
        Button explain = button("ⓘ  " + text("explain"), this::explain);
        explain.getStyleClass().add("ranking-quiet");
        HBox header = line(ratingMode, leagueMode, spacer(), explain);
        header.getStyleClass().add("ranking-tab-line");
        rankingsRoot.setTop(header);
        BorderPane.setMargin(header, new Insets(0, 0, 14, 0));
        // Clearing a mode is undone by reselecting the previous toggle; any real choice swaps the
        // matching pane into the center.
        modes.selectedToggleProperty().addListener((observable, oldValue, selected) -> {
            if (selected == null) {
                if (oldValue != null) oldValue.setSelected(true);
                return;
            }
            rankingsRoot.setCenter(selected == ratingMode ? ratings : leagues);
        });

        // Converters are set before items, so the boxes show labels from the start.
        names(metric, this::metricName);
        names(league, value -> modeName(value.getTechnicalName()));
        names(season, value -> text("season") + " " + value.getSeasonNumber());
        names(subdivision, this::tierName);
        // The metric starts with the two exp keys and gains leaderboard keys once loadCatalog
        // returns. Setting the value here, before the listeners are added, fires no load.
        metric.getItems().setAll("exp", "exp_mnb");
        metric.setValue("exp");
        metric.setId("ranking-metric");
        pageSize.getItems().setAll(25, 50, 100);
        pageSize.setValue(100);
        pageSize.setMaxWidth(90);
        // Both builders must run before the first loadRatings and before any listener fires,
        // because those read the widgets they set up.
        buildRatings();
        buildLeagues();
        rankingsRoot.setCenter(ratings);

        // A null value appears while items are replaced, and selecting covers the catalog rebuild;
        // a real change goes back to page 1, marks the new column and reloads.
        metric.valueProperty().addListener((observable, old, value) -> {
            if (selecting || value == null) return;
            page = 1;
            markSortedColumn();
            loadRatings();
        });
        pageSize.valueProperty().addListener((observable, old, value) -> {
            page = 1;
            loadRatings();
        });
        // loadCatalog's selectFirst triggers this, so the first league's seasons load once the
        // catalog arrives.
        league.valueProperty().addListener((observable, old, value) -> loadSeasons());
        // Skipped while loadSeasons fills the season box, since loadSeasons then calls loadSeason
        // itself, which avoids a double request.
        season.valueProperty().addListener((observable, old, value) -> {
            if (!selecting) loadSeason();
        });
        // Each keystroke restarts a 350 ms pause, so a search is sent only once typing stops;
        // incrementing ratingRequest makes the callback of any load already in flight drop its now
        // stale page.
        PauseTransition debounce = new PauseTransition(Duration.millis(350));
        ratingSearch.textProperty().addListener((observable, old, value) -> {
            ratingRequest++;
            debounce.playFromStart();
        });
        debounce.setOnFinished(event -> {
            page = 1;
            loadRatings();
        });
        // The first page loads with the two built-in metrics while the catalog is still being
        // fetched.
        loadRatings();
        loadCatalog();
    }

    /**
     * The leaderboard and league requests share one counter value, so a later loadCatalog call
     * discards both older results.
     */
    private void loadCatalog() {
        int request = ++catalogsRequest;
        service.getLeaderboards().thenAccept(values -> JavaFxUtil.runLater(() -> {
            if (request != catalogsRequest) return;
            // Sorting by id fixes the order of the extra metric items and of the extra rating
            // columns.
            boards = values.stream().sorted(Comparator.comparing(AbstractEntityBean::getId)).toList();
            String current = metric.getValue();
            // The metric items are rebuilt under selecting and the previous value is put back, so
            // the rebuild triggers no reload and no page reset.
            selecting = true;
            metric.getItems().setAll("exp", "exp_mnb");
            boards.forEach(b -> metric.getItems().add(b.getTechnicalName()));
            metric.setValue(current);
            selecting = false;
            // Columns are rebuilt now because extra leaderboard columns depend on boards.
            ratingColumns();
        })).exceptionally(error -> {
            JavaFxUtil.runLater(() -> {
                if (request == catalogsRequest) ratingStatus.setText(text("catalogFailed"));
            });
            return null;
        });
        // Tabs are rebuilt from the sorted league list, one per league, with a fresh toggle group
        // each time.
        service.getLeagues().thenAccept(values -> JavaFxUtil.runLater(() -> {
            if (request != catalogsRequest) return;
            league.getItems().setAll(values.stream().sorted(Comparator.comparing(AbstractEntityBean::getId)).toList());
            leagueTabs.getChildren().clear();
            ToggleGroup queues = new ToggleGroup();
            for (LeagueBean value : league.getItems()) {
                ToggleButton b = tab(modeName(value.getTechnicalName()).equals(text("global")) ? text("globalLeague")
                        : modeName(value.getTechnicalName()) + " " + text("league"), queues);
                // Replaces the handler set in tab: the click keeps the tab selected and makes its
                // league current, which fires loadSeasons through the league listener.
                b.setOnAction(event -> {
                    b.setSelected(true);
                    league.setValue(value);
                });
                leagueTabs.getChildren().add(b);
            }
            // The first tab and first league are selected together so the tab line matches the
            // combo; with no leagues only the status text changes.
            if (!values.isEmpty()) {
                ((ToggleButton) leagueTabs.getChildren().get(0)).setSelected(true);
                league.getSelectionModel().selectFirst();
            } else leagueStatus.setText(text("noSeason"));
        })).exceptionally(error -> {
            JavaFxUtil.runLater(() -> {
                if (request == catalogsRequest) leagueStatus.setText(text("failed"));
            });
            return null;
        });
    }

    /**
     * Width is fixed by equal min, pref and max values, sorting is off because the server decides
     * order, and each cell shows the mapper's string.
     */
    private <T> TableColumn<T, String> column(String title, Function<T, String> value, double width, boolean numeric) {
        TableColumn<T, String> col = new TableColumn<>(title);
        col.setPrefWidth(width);
        col.setMinWidth(width);
        col.setMaxWidth(width);
        col.setSortable(false);
        col.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        col.getStyleClass().add(numeric ? "ranking-number" : "ranking-text");
        return col;
    }

    /**
     * Ids arrive as strings and are parsed with Integer.parseInt, which throws
     * NumberFormatException for non-numeric text. A player the player service knows is reused;
     * otherwise a bare bean holding only id and login is built.
     */
    private PlayerBean player(RankingsData.Entry entry) {
        int id = Integer.parseInt(entry.player().id());
        return players.getPlayerByIdIfKnown(id).orElseGet(() -> {
            PlayerBean p = new PlayerBean();
            p.setId(id);
            p.setUsername(entry.player().login());
            return p;
        });
    }

    /**
     * Loads a new profile window each call and owns it by the screen's window, so the root must be
     * in a scene.
     */
    private void profile(PlayerBean player) {
        PlayerInfoWindowController c = ui.loadFxml("theme/user_info_window.fxml");
        c.setPlayer(player);
        c.setOwnerWindow(rankingsRoot.getScene().getWindow());
        c.show();
    }

    /**
     * Applies one row factory for both tables: a double click opens the profile, the own-player
     * pseudo-class follows each change of row item, and a right click builds a new four-item
     * context menu for the row's player. Empty rows react to neither.
     */
    private <T> void interactions(TableView<T> table, Function<T, PlayerBean> person) {
        table.setRowFactory(view -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getClickCount() == 2) profile(person.apply(row.getItem()));
            });
            row.itemProperty().addListener((observable, oldValue, item) -> row.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("own-player"), item != null && players.getCurrentPlayer() != null
                            && players.getCurrentPlayer().getId().equals(person.apply(item).getId())));
            row.setOnContextMenuRequested(event -> { if(!row.isEmpty())
                menus.newBuilder().addItem(ShowPlayerInfoMenuItem.class, person.apply(row.getItem()))
                .addConfiguredItem(SendPrivateMessageMenuItem.class, person.apply(row.getItem()).getUsername(), item -> item.setNativeConversation(true))
                .addItem(ViewReplaysMenuItem.class, person.apply(row.getItem())).addItem(AddFriendMenuItem.class, person.apply(row.getItem()))
                .build().show(row, event.getScreenX(), event.getScreenY());});
            return row;
        });
        // A fixed 42 px cell height lets the table skip per-row height measuring and keeps the
        // avatar rows even.
        table.setFixedCellSize(42);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(text("empty")));
    }

    /**
     * computeIfAbsent calls loadRankingAvatar only on a cache miss, and null or blank URLs leave
     * the view empty. The 40 px slot keeps names aligned whether or not an image is present.
     */
    private Node identity(PlayerBean player, String url) {
        ImageView view = new ImageView();
        view.setFitWidth(40);
        view.setFitHeight(20);
        view.setPreserveRatio(true);
        if (url != null && !url.isBlank()) view.setImage(avatars.computeIfAbsent(url, service::loadRankingAvatar));
        StackPane slot = new StackPane(view);
        slot.setMinWidth(40);
        slot.setPrefWidth(40);
        return line(slot, label(player.getUsername(), "ranking-player-name"));
    }

    /**
     * The cell value is the row item itself, so the cell factory can pull both player and avatar
     * URL from it.
     */
    private <T> TableColumn<T, T> identityColumn(Function<T, PlayerBean> person, Function<T, String> url) {
        TableColumn<T, T> col = new TableColumn<>(text("player"));
        col.setMinWidth(170);
        col.setPrefWidth(280);
        col.setSortable(false);
        col.getStyleClass().add("ranking-text");
        col.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        col.setCellFactory(column -> new TableCell<>() {
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Text is cleared because the whole content is the graphic, which also resets
                // reused cells that become empty.
                setText(null);
                setGraphic(empty || item == null ? null : identity(person.apply(item), url.apply(item)));
            }
        });
        return col;
    }

    /**
     * Puts the detail panel in a scroll pane on the right side of the given pane and shows the
     * no-selection state at once.
     */
    private void side(BorderPane parent, VBox panel) {
        panel.getStyleClass().add("ranking-card");
        panel.setPrefWidth(285);
        panel.setMaxWidth(Double.MAX_VALUE);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the card stays at its content
        // height and does not stretch down the scroll area.
        panel.setMaxHeight(Double.NEGATIVE_INFINITY);
        ScrollPane scroll = new ScrollPane(panel);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefWidth(285);
        scroll.setMinWidth(245);
        scroll.getStyleClass().add("ranking-side-scroll");
        BorderPane.setMargin(scroll, new Insets(0, 0, 0, 14));
        parent.setRight(scroll);
        showPlayer(panel, null, null, null, null);
    }

    /**
     * Rebuilds the panel from scratch on every call. A null person gives the placeholder;
     * otherwise the panel shows identity, copy button, standing, facts and action buttons. The
     * action buttons build a one-item context menu and fire it, reusing the menu item classes'
     * behaviour.
     */
    private void showPlayer(VBox panel, PlayerBean person, String url, String standing, String facts) {
        panel.getChildren().setAll(label(text("playerDetails"), "ranking-eyebrow"));
        if (person == null) {
            VBox empty = new VBox(12, label("♙", "ranking-empty-icon"), wrapped(text("selectPlayer")));
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(25, 8, 20, 8));
            panel.getChildren().add(empty);
            return;
        }
        Button copy = button("⧉", () -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(person.getUsername());
            Clipboard.getSystemClipboard().setContent(content);
        });
        copy.getStyleClass().add("ranking-quiet");
        panel.getChildren().addAll(line(identity(person, url), spacer(), copy), wrapped(standing), new Separator(),
                wrapped(facts), new Separator());
        // Messaging and befriending oneself are disabled, while replays and full profile stay
        // available.
        boolean own = players.getCurrentPlayer() != null && person.getId().equals(players.getCurrentPlayer().getId());
        Button message = button(text("message"), () -> fireMenu(menus
                .newBuilder()
                .addConfiguredItem(SendPrivateMessageMenuItem.class, person.getUsername(), item -> item.setNativeConversation(true))
                .build()));
        Button replays = button(text("replays"), () -> fireMenu(menus
                .newBuilder()
                .addItem(ViewReplaysMenuItem.class, person)
                .build()));
        Button friend = button(text("addFriend"), () -> fireMenu(menus
                .newBuilder()
                .addItem(AddFriendMenuItem.class, person)
                .build()));
        message.setDisable(own);
        friend.setDisable(own);
        for (Button b : List.of(message, replays, friend)) {
            b.getStyleClass().add("ranking-action");
            b.setMaxWidth(Double.MAX_VALUE);
        }
        Button full = button(text("fullProfile"), () -> profile(person));
        full.getStyleClass().add("ranking-primary");
        full.setMaxWidth(Double.MAX_VALUE);
        panel.getChildren().addAll(message, replays, friend, full);
    }

    /**
     * Fires the first visible, enabled item and does nothing if there is none, for example when
     * the menu item hides itself for this player.
     */
    private void fireMenu(ContextMenu menu) {
        menu.getItems().stream().filter(item -> item.isVisible() && !item.isDisable()).findFirst()
                .ifPresent(MenuItem::fire);
    }

    /**
     * Null gives a dash; other values are rounded before formatting, so 1234.6 shows as 1235 in
     * the locale's grouping.
     */
    private String number(Double value) {
        return value == null ? "—" : i18n.number(Math.round(value));
    }

    /**
     * Expects an ISO-8601 instant and shows it in the system time zone; any failure, including
     * null input, gives a dash.
     */
    private String date(String value) {
        try {
            return Instant.parse(value).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"));
        } catch (Exception e) {
            return "—";
        }
    }

    private void buildRatings() {
        ratingSearch.setPromptText(text("search"));
        ratingSearch.setPrefWidth(320);
        ratingSearch.setMaxWidth(450);
        // Both the button and Enter in the field go back to page 1, since the old page number may
        // not exist for the new result set.
        Button search = button(text("searchButton"), () -> {
            page = 1;
            loadRatings();
        });
        search.getStyleClass().add("ranking-primary");
        ratingSearch.setOnAction(event -> search.fire());
        previousNames.setText(text("previousNames"));
        previousNames.setOnAction(event -> {
            page = 1;
            loadRatings();
        });
        // Changing the metric back to exp may fire its listener's own load before this one; the
        // second load bumps ratingRequest so only its result paints.
        Button reset = button(text("reset"), () -> {
            ratingSearch.clear();
            previousNames.setSelected(false);
            metric.setValue("exp");
            page = 1;
            loadRatings();
        });
        // The sort option row starts hidden and unmanaged so it takes no layout space; moreFilters
        // toggles both together.
        HBox options = line(label(text("sortBy"), "ranking-muted"), metric);
        options.setVisible(false);
        options.setManaged(false);
        Button more = button(text("moreFilters"), () -> {
            options.setVisible(!options.isVisible());
            options.setManaged(options.isVisible());
        });
        VBox filters = card(line(ratingSearch, search, previousNames),
                line(label(text("recentActive"), "ranking-active-pill"), spacer(), more, reset), options);
        filters.getStyleClass().add("ranking-filters");
        columnPicker.setText(text("columns"));
        HBox toolbar = line(ratingStatus, spacer(), label(text("rows"), "ranking-muted"), pageSize, columnPicker,
                button("⟳", this::loadRatings));
        ratings.setTop(new VBox(12, filters, toolbar));
        BorderPane.setMargin(ratings.getTop(), new Insets(0, 0, 8, 0));
        interactions(ratingTable, this::player);
        ratingColumns();
        ratings.setCenter(ratingTable);
        side(ratings, ratingDetails);
        HBox footer = line(spacer(), pageButtons, pageLabel, spacer());
        footer.setPadding(new Insets(14, 0, 0, 0));
        ratings.setBottom(footer);
        // Builds the panel texts from the selected entry: both EXP values, the five fixed queues
        // looked up through cross, games, last rated time, and mean ± deviation only when a mean
        // exists. The standing line shows rank, current metric label and the entry's rating.
        ratingTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            RankingsData.Entry e = selected;
            if (e == null) {
                showPlayer(ratingDetails, null, null, null, null);
                return;
            }
            StringBuilder facts = new StringBuilder(
                    "EXP  " + number(e.exp()) + "\nEXP M&B  " + number(e.mnbExp()));
            for (String key : List.of("global", "ladder_1v1", "tmm_2v2", "tmm_3v3", "tmm_4v4"))
                facts.append("\n").append(modeName(key)).append("  ").append(number(cross(e, key)));
            facts.append("\n\n").append(text("games")).append(": ").append(e.totalGames()).append("\n")
                    .append(text("updated")).append(": ").append(date(e.lastRatedAt()));
            if (e.mean() != null)
                facts.append("\n").append(text("mean")).append(": ").append(number(e.mean())).append(" ± ")
                        .append(number(e.deviation()));
            showPlayer(ratingDetails, player(e), e.avatarUrl(),
                    "#" + e.rank() + " · " + metricName(metric.getValue()) + "  " + number(e.rating()),
                    facts.toString());
        });
    }

    /**
     * An exact key wins; otherwise the first rating whose modeName label matches is used, so
     * tmm_2v2 can find a value stored under a key starting with 2v2. Missing ratings give null.
     */
    private Double cross(RankingsData.Entry entry, String key) {
        if (entry.ratings() == null) return null;
        if (entry.ratings().containsKey(key)) return entry.ratings().get(key);
        return entry.ratings().entrySet().stream()
                .filter(e -> modeName(e.getKey()).equals(modeName(key))).map(Map.Entry::getValue).findFirst()
                .orElse(null);
    }

    /**
     * Rebuilds all rating columns and the picker menu together, since each metric column is bound
     * to one picker item. The five fixed queues come first in a LinkedHashSet; a board is added
     * only if no key already there has the same label. The index test leaves those five visible
     * and hides later board columns unless one of them is the current metric.
     */
    private void ratingColumns() {
        ratingTable.getColumns().clear();
        columnPicker.getItems().clear();
        ratingTable.getColumns().add(column(text("rank"), e -> String.valueOf(e.rank()), 60, false));
        ratingTable.getColumns().add(identityColumn(this::player, RankingsData.Entry::avatarUrl));
        addMetricColumn("exp", true);
        addMetricColumn("exp_mnb", false);
        LinkedHashSet<String> keys = new LinkedHashSet<>(List.of("global", "ladder_1v1", "tmm_2v2", "tmm_3v3",
                "tmm_4v4"));
        boards.forEach(b -> {
            if (keys.stream().noneMatch(other -> modeName(other).equals(modeName(b.getTechnicalName())))) keys
                    .add(b.getTechnicalName());
        });
        int index = 0;
        for (String key : keys) addMetricColumn(key, index++ < 5);
        ratingTable.getColumns().add(column(text("games"), e -> String.valueOf(e.totalGames()), 65, true));
        ratingTable.getColumns().add(column(text("updated"), e -> date(e.lastRatedAt()), 150, false));
        markSortedColumn();
    }

    /**
     * Exp keys read their own fields and every other key goes through cross. Global and exp
     * columns get 80 px and others 62 px, and the key is stored as user data so markSortedColumn
     * can find the column.
     */
    private void addMetricColumn(String key, boolean visible) {
        TableColumn<RankingsData.Entry, String> col = column(modeName(key),
                e -> number(
                        key.equals("exp") ? e.exp() : key.equals("exp_mnb") ? e.mnbExp() : cross(e, key)),
                key.equals("global") || key.startsWith("exp") ? 80 : 62, true);
        col.setUserData(key);
        col.setVisible(visible || key.equals(metric.getValue()));
        Label title = new Label(modeName(key));
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_RIGHT);
        // The header is a label graphic rather than column text so it can react to clicks, which
        // switch the metric to the item for this queue; the event is consumed so the header does
        // not also handle it.
        title.setOnMouseClicked(event -> {
            metric.setValue(resolveMetric(key));
            event.consume();
        });
        col.setText(null);
        col.setGraphic(title);
        CheckMenuItem item = new CheckMenuItem(modeName(key));
        item.setSelected(col.isVisible());
        // The column is visible if listed as default or if it is the current metric.
        // bindBidirectional starts the column from the item's value, which was set to the column's
        // own state just before, so both agree from the start.
        col.visibleProperty().bindBidirectional(item.selectedProperty());
        columnPicker.getItems().add(item);
        ratingTable.getColumns().add(col);
    }

    /**
     * Gives the key itself if it is a metric item, else the first item with the same modeName
     * label, else the key unchanged, which loadRatings then sends as the metric.
     */
    private String resolveMetric(String key) {
        return metric.getItems().contains(key) ? key
                : metric.getItems().stream().filter(value -> modeName(value).equals(modeName(key)))
                        .findFirst()
                        .orElse(key);
    }

    /**
     * Exactly the columns whose label matches the current metric get the ranking-ranked class and
     * are forced visible; through the binding this also checks their picker items.
     */
    private void markSortedColumn() {
        for (TableColumn<RankingsData.Entry, ?> col : ratingTable.getColumns()) {
            col.getStyleClass().remove("ranking-ranked");
            if (col.getUserData() instanceof String key && modeName(key).equals(modeName(metric.getValue()))) {
                col.getStyleClass().add("ranking-ranked");
                col.setVisible(true);
            }
        }
    }

    /**
     * Does nothing without a metric or during a catalog rebuild. The table and page buttons are
     * disabled until the response or failure arrives, and page and pages are then taken from the
     * server's reply.
     */
    private void loadRatings() {
        if (metric.getValue() == null || selecting) return;
        int request = ++ratingRequest;
        ratingStatus.setText(text("loading"));
        ratingTable.setDisable(true);
        pageButtons.setDisable(true);
        service.getRankingPage(metric.getValue(), page, pageSize.getValue(), ratingSearch.getText(),
                        previousNames.isSelected())
                .thenAccept(result -> JavaFxUtil.runLater(() -> {
                    if (request != ratingRequest) return;
                    page = result.page();
                    pages = result.pages();
                    ratingTable.getItems().setAll(result.entries());
                    ratingTable.setDisable(false);
                    // Shows the server's total match count, with the activity cutoff date in the
                    // tooltip.
                    ratingStatus.setText("♙  " + i18n.number(result.total()) + " " + text("players"));
                    ratingStatus.setTooltip(
                            new Tooltip(text("since") + " " + date(result.cutoff())));
                    updatePagination();
                })).exceptionally(error -> {
                    JavaFxUtil.runLater(() -> {
                        if (request == ratingRequest) {
                            ratingTable.getItems().clear();
                            ratingTable.setDisable(false); ratingStatus.setText(text("failed"));
                            pageButtons.setDisable(false);
                        }
                    });
                    return null;
                });
    }

    /**
     * Shows a window of at most seven page buttons around the current page, clamped to both ends.
     * For page 10 of 20, from is max(1, min(7, 14)) = 7 and to is 13; for page 19 of 20, from is
     * 14 and to is 20; with 3 pages, from is 1 and to is 3.
     */
    private void updatePagination() {
        pageButtons.setDisable(false);
        pageButtons.getChildren().clear();
        // Previous and next change page directly; their disabled states keep page within 1..pages.
        Button previous = button("«", () -> {
            page--;
            loadRatings();
        });
        previous.setDisable(page <= 1);
        pageButtons.getChildren().add(previous);
        int from = Math.max(1, Math.min(page - 3, pages - 6));
        int to = Math.min(pages, from + 6);
        for (int i = from; i <= to; i++) {
            int target = i;
            Button b = button(String.valueOf(i), () -> {
                page = target;
                loadRatings();
            });
            if (i == page) b.getStyleClass().add("ranking-current-page");
            pageButtons.getChildren().add(b);
        }
        Button next = button("»", () -> {
            page++;
            loadRatings();
        });
        next.setDisable(page >= pages);
        pageButtons.getChildren().add(next);
        pageLabel.setText(page + " / " + pages);
    }

    private void buildLeagues() {
        leagueTabs.getStyleClass().add("ranking-tab-line");
        HBox queues = line(leagueTabs, spacer(), season, seasonDates, button("⟳", this::loadSeason));
        myBadge.setFitWidth(80);
        myBadge.setFitHeight(52);
        myBadge.setPreserveRatio(true);
        // The badge shows and takes layout space only while it has an image, so no badge means no
        // empty gap.
        myBadge.visibleProperty().bind(myBadge.imageProperty().isNotNull());
        myBadge.managedProperty().bind(myBadge.visibleProperty());
        myLeague.setWrapText(true);
        myLeague.getStyleClass().add("ranking-own-position");
        myLeague.setMaxWidth(Double.MAX_VALUE);
        VBox own = card(label(text("yourPosition"), "ranking-eyebrow"), line(myBadge, myLeague));
        own.setPrefWidth(310);
        own.setMinWidth(260);
        own.setMaxHeight(Double.MAX_VALUE);
        distribution.getStyleClass().add("ranking-card");
        HBox.setHgrow(distribution, Priority.ALWAYS);
        distribution.setMaxHeight(Double.MAX_VALUE);
        // Fixed 202 px height stops the chart from resizing as the distribution content changes.
        HBox overview = line(own, distribution);
        overview.setMinHeight(202);
        overview.setPrefHeight(202);
        overview.setMaxHeight(202);
        leagueSearch.setPromptText(text("searchInSeason"));
        leagueSearch.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(leagueSearch, Priority.ALWAYS);
        division.setPrefWidth(170);
        subdivision.setPrefWidth(150);
        leagues.setTop(new VBox(12, queues, overview, line(leagueSearch, division, subdivision), leagueStatus));
        BorderPane.setMargin(leagues.getTop(), new Insets(0, 0, 8, 0));
        interactions(leagueTable, LeagueEntryBean::getPlayer);
        leagueTable.getColumns().add(column(text("rank"), e -> String.valueOf(e.getRank()), 60, false));
        leagueTable.getColumns().add(
                identityColumn(LeagueEntryBean::getPlayer, e -> e.getPlayer().getAvatarUrl()));
        // The division column builds a badge from the subdivision's image on every cell update,
        // through loadDivisionImage rather than the avatar cache.
        TableColumn<LeagueEntryBean, LeagueEntryBean> tierCol = new TableColumn<>(text("division"));
        tierCol.setMinWidth(180);
        tierCol.setPrefWidth(230);
        tierCol.setSortable(false);
        tierCol.getStyleClass().add("ranking-text");
        tierCol.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        tierCol.setCellFactory(column -> new TableCell<>() {
            protected void updateItem(LeagueEntryBean e, boolean empty) {
                super.updateItem(e, empty);
                setText(null);
                if (empty || e == null) {
                    setGraphic(null);
                    return;
                }
                ImageView badge = new ImageView();
                badge.setFitWidth(36);
                badge.setFitHeight(22);
                badge.setPreserveRatio(true);
                if (e.getSubdivision().getImageUrl() != null) badge
                        .setImage(service.loadDivisionImage(e.getSubdivision().getImageUrl()));
                setGraphic(line(badge, new Label(tierName(e.getSubdivision()))));
            }
        });
        leagueTable.getColumns().add(tierCol);
        leagueTable.getColumns().add(column(text("score"), e -> String.valueOf(e.getScore()), 100, true));
        leagueTable.getColumns()
                .add(column(text("games"), e -> String.valueOf(e.getGamesPlayed()), 85, true));
        leagues.setCenter(leagueTable);
        side(leagues, leagueDetails);
        // The standing shows rank and tier; facts show score against the subdivision's highest
        // score and games played.
        leagueTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            LeagueEntryBean e = selected;
            if (e == null) {
                showPlayer(leagueDetails, null, null, null, null);
                return;
            }
            showPlayer(leagueDetails, e.getPlayer(), e.getPlayer().getAvatarUrl(),
                    "#" + e.getRank() + " · " + tierName(e.getSubdivision()),
                    text("score") + ": " + e.getScore() + " / " + e.getSubdivision().getHighestScore() + "\n"
                            + text("games") + ": " + e.getGamesPlayed());
        });
        // The predicate combines division by translated name (null or the all text pass
        // everything), subdivision by id (null passes everything) and a case-insensitive username
        // substring; an empty search matches all because every string contains the empty string.
        FilteredList<LeagueEntryBean> filtered = new FilteredList<>(seasonEntries);
        leagueTable.setItems(filtered);
        Runnable filter = () -> {
            String needle = leagueSearch.getText().trim().toLowerCase(Locale.ROOT);
            filtered.setPredicate(e -> (division.getValue() == null
                    || division.getValue().equals(text("allDivisions"))
                    || divisionName(e.getSubdivision().getDivision().getNameKey()).equals(division.getValue()))
                    && (subdivision.getValue() == null || e.getSubdivision().getId()
                            .equals(subdivision.getValue().getId()))
                    && e.getPlayer().getUsername().toLowerCase(Locale.ROOT).contains(needle));
        };
        leagueSearch.textProperty().addListener((observable, old, value) -> filter.run());
        // Picking a division refills the subdivision box with null first and then that division's
        // tiers in tiers order; selectFirst picks null, so the tier filter resets to all tiers.
        division.valueProperty().addListener((observable, oldValue, newValue) -> {
            subdivision.getItems().clear();
            subdivision.getItems().add(null);
            subdivision.getItems().addAll(tiers.stream()
                    .filter(t -> newValue == null || newValue.equals(text("allDivisions"))
                            || divisionName(t.getDivision().getNameKey()).equals(newValue))
                    .toList());
            subdivision.setPromptText(text("allTiers"));
            subdivision.getSelectionModel().selectFirst();
            filter.run();
        });
        subdivision.valueProperty().addListener((observable, old, value) -> filter.run());
    }

    /**
     * Bumping leagueRequest too makes any loadSeason still in flight for the previous league drop
     * its result. All league views are cleared before the request so old data is not shown.
     */
    private void loadSeasons() {
        if (league.getValue() == null) return;
        int request = ++catalogRequest;
        leagueRequest++;
        leagueStatus.setText(text("loading"));
        seasonDates.setText("");
        seasonEntries.clear();
        distribution.getChildren().clear();
        myBadge.setImage(null);
        myLeague.setText(text("loading"));
        service.getSeasons(league.getValue()).thenAccept(values -> JavaFxUtil.runLater(() -> {
            if (request != catalogRequest) return;
            // selecting blocks the season listener during the refill, and loadSeason is then
            // called once by hand for the first season.
            selecting = true;
            season.getItems().setAll(values);
            season.getSelectionModel().selectFirst();
            selecting = false;
            if (values.isEmpty()) {
                seasonEntries.clear();
                distribution.getChildren().clear();
                myLeague.setText(text("noSeason"));
                leagueStatus.setText(text("noSeason"));
            }
            else loadSeason();
        })).exceptionally(error -> {
            JavaFxUtil.runLater(() -> {
                if (request == catalogRequest) {
                    leagueStatus.setText(text("failed"));
                    myLeague.setText(text("failed"));
                }
            });
            return null;
        });
    }

    /**
     * Runs the entries and subdivisions requests in parallel; thenCombine only wraps both results
     * in a Runnable, which is then handed to runLater, so every UI change happens on the FX
     * thread.
     */
    private void loadSeason() {
        LeagueSeasonBean value = season.getValue();
        if (value == null) return;
        int request = ++leagueRequest;
        leagueStatus.setText(text("loading"));
        leagueTable.setDisable(true);
        service.getSeasonEntries(value)
                .thenCombine(service.getAllSubdivisions(value), (rows, allTiers) -> (Runnable) () -> {
                    if (request != leagueRequest) return;
                    // Sorting by division index then subdivision index gives the order used by the
                    // subdivision box, the chart and the explainer table.
                    tiers = allTiers.stream()
                            .sorted(Comparator
                                    .comparingInt((SubdivisionBean t) -> t.getDivision().getIndex())
                                    .thenComparingInt(SubdivisionBean::getIndex))
                            .toList();
                    ranked = rows;
                    seasonEntries.setAll(rows);
                    leagueTable.setDisable(false);
                    // tiers must be assigned first, because selectFirst fires the division
                    // listener, which rebuilds the subdivision list from tiers and reapplies the
                    // filter.
                    division.getItems().setAll(text("allDivisions"));
                    division.getItems().addAll(tiers.stream()
                            .map(t -> divisionName(t.getDivision().getNameKey())).distinct().toList());
                    division.getSelectionModel().selectFirst();
                    DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy");
                    // The season counts as active while its end date is after the current time.
                    seasonDates.setText(value.getStartDate().format(fmt) + " – "
                            + value.getEndDate().format(fmt) + " · "
                            + text(value.getEndDate().isAfter(OffsetDateTime.now()) ? "active" : "finished"));
                    leagueStatus.setText(text("placed") + ": " + rows.size() + " · " + text("recentActive"));
                    // Finds the current player's row in the season, or null when no one is signed
                    // in or the player is not listed.
                    LeagueEntryBean own = players.getCurrentPlayer() == null ? null : rows.stream().filter(
                            e -> e.getPlayer().getId().equals(players.getCurrentPlayer().getId())).findFirst()
                            .orElse(null);
                    myBadge.setImage(null);
                    if (own == null) {
                        myLeague.setText(text("notInActiveLeague") + "\n\n" + text("placement") + ": "
                                + value.getPlacementGames() + " / "
                                + value.getPlacementGamesReturningPlayer());
                        // An unlisted player gets a second request for their own entry, checked
                        // against the same counter. A subdivision with a non-negative score means
                        // an inactive placement; otherwise games played are shown against the
                        // placement requirement for returning or new players. Errors from this
                        // request are ignored.
                        if (players.getCurrentPlayer() != null)
                            service.getLeagueEntryForPlayer(players.getCurrentPlayer(), value)
                                    .thenAccept(placement -> JavaFxUtil.runLater(() -> {
                                        if (request != leagueRequest || placement == null) return;
                                        if (placement.getSubdivision() != null && placement.getScore() >= 0) {
                                            myLeague.setText(text("inactivePlacement") + "\n\n"
                                                    + tierName(placement.getSubdivision()));
                                            return;
                                        }
                                        int required = placement.getReturningPlayer()
                                                ? value.getPlacementGamesReturningPlayer()
                                                : value.getPlacementGames();
                                        myLeague.setText(text("unplaced") + "\n\n" + text("games") + ": "
                                                + placement.getGamesPlayed() + " / " + required);
                                    })).exceptionally(error -> null);
                    } else {
                        myLeague.setText("#" + own.getRank() + " · " + tierName(own.getSubdivision()) + "\n\n"
                                + text("score") + ": " + own.getScore() + " / "
                                + own.getSubdivision().getHighestScore() + "\n" + text("games") + ": "
                                + own.getGamesPlayed());
                        if (own.getSubdivision().getImageUrl() != null) myBadge
                                .setImage(service.loadDivisionImage(own.getSubdivision().getImageUrl()));
                    }
                    // Runs last, after ranked and tiers hold the new season, and marks the
                    // player's own bar when found.
                    drawDistribution(own);
                }).thenAccept(JavaFxUtil::runLater).exceptionally(error -> {
                    JavaFxUtil.runLater(() -> {
                        if (request == leagueRequest) {
                            leagueTable.setDisable(false);
                            seasonEntries.clear();
                            distribution.getChildren().clear();
                            leagueStatus.setText(text("failed"));
                            myLeague.setText(text("failed"));
                        }
                    });
                    return null;
                });
    }

    /**
     * Counts entries per subdivision id over the whole season. The tallest bar is 80 px and others
     * scale to it, with a 2 px minimum, so 15 entries against a maximum of 60 give a 20 px bar.
     * Tiers are grouped by division key in tiers order, and the player's own subdivision gets a
     * white border.
     */
    private void drawDistribution(LeagueEntryBean own) {
        Map<Integer, Long> counts = new HashMap<>();
        ranked.forEach(e -> counts.merge(e.getSubdivision().getId(), 1L, Long::sum));
        // The floor of 1 keeps the height division defined when no entries exist.
        long maximum = Math.max(1, counts.values().stream().mapToLong(Long::longValue).max().orElse(1));
        HBox groups = new HBox(8);
        groups.setAlignment(Pos.BOTTOM_LEFT);
        Map<String, List<SubdivisionBean>> divisions = new LinkedHashMap<>();
        tiers.forEach(t -> divisions.computeIfAbsent(t.getDivision().getNameKey(), key -> new ArrayList<>()).add(t));
        for (Map.Entry<String, List<SubdivisionBean>> group : divisions.entrySet()) {
            HBox bars = new HBox(3);
            bars.setAlignment(Pos.BOTTOM_CENTER);
            for (SubdivisionBean tier : group.getValue()) {
                long count = counts.getOrDefault(tier.getId(), 0L);
                Region bar = new Region();
                bar.setMinWidth(5);
                bar.setMaxWidth(Double.MAX_VALUE);
                bar.setPrefHeight(Math.max(2, 80.0 * count / maximum));
                bar.setStyle("-fx-background-color:" + divisionColor(group.getKey())
                        + ";-fx-background-radius:5 5 0 0;"
                        + (own != null && own.getSubdivision().getId().equals(tier.getId())
                                ? "-fx-border-color:white;-fx-border-width:1;"
                                : ""));
                VBox plot = new VBox(2, label(count == 0 ? "" : String.valueOf(count), "ranking-bar-count"),
                        bar);
                plot.setAlignment(Pos.BOTTOM_CENTER);
                plot.setMinHeight(102);
                plot.setPrefHeight(102);
                VBox cell = new VBox(2, plot, label(shortTier(tier), "ranking-bar-label"));
                cell.setAlignment(Pos.BOTTOM_CENTER);
                cell.setMinWidth(0);
                HBox.setHgrow(cell, Priority.ALWAYS);
                Tooltip.install(cell, new Tooltip(tierName(tier) + ": " + count));
                bars.getChildren().add(cell);
            }
            Label groupTitle = label(
                    group.getKey().equals("grandmaster") ? "GM" : divisionName(group.getKey()),
                    "ranking-bar-label");
            groupTitle.setMinWidth(0);
            groupTitle.setTooltip(new Tooltip(divisionName(group.getKey())));
            VBox section = new VBox(5, bars, groupTitle);
            section.setAlignment(Pos.BOTTOM_CENTER);
            section.setMinWidth(0);
            // Each division's section width is its share of tiers times the row width minus the 8
            // px gaps. With a 600 px row, five divisions and 3 of 15 tiers, that is (600 − 32) ×
            // 0.2 = 113.6 px.
            section.prefWidthProperty().bind(
                    groups.widthProperty().subtract(8 * Math.max(0, divisions.size() - 1))
                            .multiply((double) group.getValue().size() / Math.max(1, tiers.size())));
            groupTitle.maxWidthProperty().bind(section.widthProperty());
            groups.getChildren().add(section);
        }
        distribution.getChildren().setAll(
                line(label(text("distribution"), "ranking-section-title"),
                        label(String.valueOf(ranked.size()), "ranking-muted")),
                groups);
    }

    /**
     * Matches the division key case-insensitively and falls back to one default color for any
     * other name.
     */
    private String divisionColor(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "bronze" -> "#bb845b";
            case "silver" -> "#b4bbc5";
            case "gold" -> "#d7b455";
            case "diamond" -> "#62b8d7";
            case "master" -> "#88aec0";
            case "grandmaster" -> "#df7c85";
            default -> "#5384ba";
        };
    }

    /**
     * Opens a help dialog with the rule texts, plus a bounds table once a season has loaded tiers.
     */
    private void explain() {
        VBox content = card(wrapped(text("grandmasterRule")), wrapped(text("expExplanation")),
                wrapped(text("explanation")));
        content.setPadding(new Insets(20));
        if (!tiers.isEmpty()) {
            TableView<SubdivisionBean> bounds = new TableView<>();
            bounds.setPrefHeight(230);
            bounds.getColumns().add(column(text("division"), this::tierName, 230, false));
            bounds.getColumns().add(
                    column(text("bounds"), t -> t.getMinRating() + " … " + t.getMaxRating(), 220, true));
            bounds.getColumns().add(column(text("score"), t -> String.valueOf(t.getHighestScore()), 90, true));
            bounds.getItems().setAll(tiers);
            content.getChildren().addAll(wrapped(text("boundsNote")), bounds);
        }
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportWidth(760);
        // Viewport height follows the scene minus 180 px, clamped to 200..580; a 900 px scene
        // gives 580 and a 500 px scene gives 320.
        scroll.setPrefViewportHeight(Math.max(200, Math.min(580, rankingsRoot.getScene().getHeight() - 180)));
        scroll.getStyleClass().addAll("rankings-workspace", "rankings-explainer");
        if (rankingsRoot.getStyleClass().contains("rankings-ethereal"))
            scroll.getStyleClass().add("rankings-ethereal");
        // The dialog is placed outside rankingsRoot, so it copies the root's stylesheets and
        // ethereal class and applies the color preferences itself.
        scroll.getStylesheets().setAll(rankingsRoot.getStylesheets());
        ui.applyEtherealPreferenceColorsTo(scroll);
        // The close action is set only after the dialog exists, since it needs the dialog to
        // close.
        Button close = button(i18n.get("close"), () -> {
        });
        VBox body = new VBox(12, scroll, line(spacer(), close));
        // Walks up to the nearest StackPane ancestor to host the dialog, and throws if the screen
        // is not inside one.
        Node ancestor = rankingsRoot.getParent();
        while (ancestor != null && !(ancestor instanceof StackPane)) ancestor = ancestor.getParent();
        if (ancestor instanceof StackPane host) {
            Dialog dialog = ui.showInDialog(host, body, text("explain"));
            close.setOnAction(event -> dialog.close());
        } else throw new IllegalStateException("Rankings needs the application's modal host");
    }

    /**
     * Navigation needs no work here; the screen keeps whatever it last loaded.
     */
    @Override
    protected void onDisplay(NavigateEvent event) {
    }
}
