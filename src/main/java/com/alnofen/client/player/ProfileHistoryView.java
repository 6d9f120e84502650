/*
 * A JavaFX panel that shows a player's loaded match history in one of two fixed modes: a
 * filterable, paged table of single games, or (in map mode) a searchable table of per-map totals,
 * with three summary tiles above either table. The constructor builds every control and wires
 * their listeners, but nothing appears until showReport stores a report, rebuilds the queue menu
 * and calls render. Each filter control routes through filterChanged, which resets paging, writes
 * the filters to ProfilePrefs, runs the save callback (game mode only) and then calls render.
 * render recomputes the table rows and all tiles from the stored report on every call, so no
 * derived state survives between renders.
 */
package com.alnofen.client.player;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.preferences.ProfilePrefs;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

final class ProfileHistoryView extends VBox {

    private final I18n i18n;
    private final MapService maps;
    private final IntConsumer replay;
    private final ProfilePrefs prefs;
    private final Runnable save;
    /**
     * Fixed at construction: it decides which table sits in the content pane, whether the filter
     * bar exists at all, and what the third summary tile measures.
     */
    private final boolean mapMode;

    private final TextField search = new TextField();
    private final DatePicker from = new DatePicker();
    private final DatePicker to = new DatePicker();
    private final ComboBox<String> rated = new ComboBox<>();
    private final MenuButton queues = new MenuButton();
    private final VBox summary = new VBox();
    private final StackPane content = new StackPane();
    private final Label status = new Label();
    private final Button more = new Button();

    private final TableView<PlayerProfileData.HistoryGame> gamesTable = new TableView<>();
    private final TableView<PlayerProfileData.MapTrend> mapsTable = new TableView<>();
    /**
     * Shared by the queue menu items, the prefs and filter; an empty set means no queue filter at
     * all, not "no queues allowed".
     */
    private final Set<String> selectedQueues = new LinkedHashSet<>();

    /**
     * Null until showReport runs; render returns early while it is null, so filter changes made
     * before the first report only update prefs.
     */
    private PlayerProfileData.Report report;
    /**
     * Number of matching games put into the table: starts at 50, grows by 50 per More click and
     * drops back to 50 on any filter change. With 120 matches the table shows 50, then 100, then
     * 120 rows, and More hides after the second click.
     */
    private int shown = 50;
    /**
     * While true, filterChanged does nothing, so listeners fired by setting controls in the
     * constructor or in the clear action neither save prefs nor render repeatedly.
     */
    private boolean initializing = true;
    private final Label scope = new Label();
    private final Button full = new Button();
    /**
     * Defaults to a no-op until setLoadFull supplies the real action.
     */
    private Runnable loadFull = () -> { };

    private final ProfileUi.Metric gamesMetric;
    private final ProfileUi.Metric rateMetric;
    private final ProfileUi.Metric lastMetric;
    private final HBox outcomes;
    private final HBox recordBar;

    ProfileHistoryView(final I18n i18n, final MapService maps, final IntConsumer replay,
                       final ProfilePrefs prefs, final Runnable save, final boolean mapMode) {
        super(16.0d);
        this.i18n = i18n;
        this.maps = maps;
        this.replay = replay;
        this.prefs = prefs;
        this.save = save;
        this.mapMode = mapMode;
        setMinHeight(0.0d);
        getStyleClass().add("profile-history-view");

        // Created with zero counts and handed to rateMetric below, so updateOutcomes later
        // refreshes these same nodes in place.
        this.outcomes = ProfileUi.record(i18n, 0, 0, 0);
        this.recordBar = ProfileUi.recordBar(0, 0, 0);
        this.gamesMetric = new ProfileUi.Metric(i18n.get("profile.matches"));
        this.rateMetric = new ProfileUi.Metric(i18n.get("profile.winRate"), this.recordBar, this.outcomes);
        // In map mode the third tile names the most-played map; otherwise it shows the summed
        // rating change of the matching games.
        this.lastMetric = new ProfileUi.Metric(i18n.get(
                mapMode ? "profile.maps.mostPlayed" : "profile.report.ratingChange"));
        this.summary.getChildren().add(ProfileUi.tiles(List.of(this.gamesMetric, this.rateMetric, this.lastMetric)));
        this.summary.setId("profile-history-summary");

        this.search.setId(mapMode ? "profile-map-search" : "profile-result-search");
        this.rated.setId("profile-result-rated");
        this.gamesTable.setId("profile-results-table");
        this.mapsTable.setId("profile-maps-table");
        this.search.setPromptText(i18n.get(mapMode ? "profile.report.mapSearch" : "profile.history.search"));
        this.search.setPrefColumnCount(18);

        // Title and search on one line.
        final Label title = ProfileUi.label(i18n.get(mapMode ? "profile.maps.tab" : "profile.matches"),
                "profile-page-title");
        final Region toolbarSpace = new Region();
        HBox.setHgrow(toolbarSpace, Priority.ALWAYS);
        final HBox toolbar = new HBox(10.0d, title, toolbarSpace, this.search);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // Caption describing which part of the history the report covers, with a button
        // to load the full history when only part of it is loaded.
        this.scope.getStyleClass().add("profile-caption");
        this.scope.setWrapText(true);
        this.full.setText(i18n.get("profile.history.loadFull"));
        // The lambda reads the field at click time, so a callback installed later through
        // setLoadFull still takes effect.
        this.full.setOnAction(event -> this.loadFull.run());
        final Region scopeSpace = new Region();
        HBox.setHgrow(scopeSpace, Priority.ALWAYS);
        final HBox scopeBar = new HBox(12.0d, this.scope, scopeSpace, this.full);
        scopeBar.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(scopeBar, toolbar, this.summary);

        if (!mapMode) {
            this.rated.getItems().addAll("all", "rated", "unrated");
            this.rated.setConverter(new StringConverter<>() {
                @Override
                public String toString(final String value) {
                    return i18n.get("profile.history." + value);
                }

                @Override
                public String fromString(final String value) {
                    return value;
                }
            });
            // A stored value is kept only if it is one of the three known options; null or any
            // other text falls back to "all".
            this.rated.setValue(Set.of("all", "rated", "unrated").contains(prefs.getRated()) ? prefs.getRated() : "all");
            // A missing stored queue set is treated as empty, which means no queue filter.
            this.selectedQueues.addAll(prefs.getQueues() == null ? Set.of() : prefs.getQueues());
            this.queues.setText(i18n.get("profile.history.queues"));
            this.from.setPromptText(i18n.get("profile.history.from"));
            this.to.setPromptText(i18n.get("profile.history.to"));
            this.from.setPrefWidth(150.0d);
            this.to.setPrefWidth(150.0d);
            // parseDay turns blank or malformed stored text into null, which leaves the picker
            // empty.
            this.from.setValue(parseDay(prefs.getFrom()));
            this.to.setValue(parseDay(prefs.getTo()));
            final Button clear = new Button(i18n.get("profile.history.clear"));
            // Raising initializing first lets every reset below fire its listener harmlessly; the
            // single filterChanged call at the end then saves the cleared state and renders once.
            clear.setOnAction(event -> {
                this.initializing = true;
                this.search.clear();
                this.rated.setValue("all");
                this.selectedQueues.clear();
                this.from.setValue(null);
                this.to.setValue(null);
                // The menu items are only rebuilt in showReport, so their check marks must be
                // cleared here by hand to agree with the now empty selection.
                this.queues.getItems().forEach(item -> {
                    if (item instanceof CheckMenuItem check) {
                        check.setSelected(false);
                    }
                });
                this.initializing = false;
                filterChanged();
            });
            this.rated.setPrefWidth(170.0d);
            this.queues.setPrefWidth(180.0d);
            final FlowPane filters = new FlowPane(10.0d, 8.0d, this.rated, this.queues, this.from, this.to, clear);
            getChildren().add(filters);
            // Registered after the stored values were applied, so restoring prefs never triggers a
            // listener here.
            this.rated.valueProperty().addListener((observable, oldValue, newValue) -> filterChanged());
            this.from.valueProperty().addListener((observable, oldValue, newValue) -> filterChanged());
            this.to.valueProperty().addListener((observable, oldValue, newValue) -> filterChanged());
        }

        // Registered in both modes; in map mode filterChanged skips prefs and only renders, and in
        // neither mode is the search text persisted.
        this.search.textProperty().addListener((observable, oldValue, newValue) -> filterChanged());
        configureGames();
        configureMaps();
        this.content.getChildren().add(mapMode ? this.mapsTable : this.gamesTable);
        VBox.setVgrow(this.content, Priority.ALWAYS);
        this.content.setMinHeight(0.0d);
        this.more.setText(i18n.get("profile.report.more"));
        // Extends the page without going through filterChanged, so paging is not reset and prefs
        // are not saved.
        this.more.setOnAction(event -> {
            this.shown += 50;
            render();
        });
        this.status.getStyleClass().add("profile-caption");
        this.status.setWrapText(true);
        this.status.setMinHeight(18.0d);
        // Map mode lists every matching map, so the More button is hidden and also unmanaged,
        // which means it takes no layout space.
        if (mapMode) {
            this.more.setVisible(false);
            this.more.setManaged(false);
        }
        // In game mode the More button and the coverage text share one row.
        getChildren().addAll(this.content, mapMode ? this.status : new HBox(12.0d, this.more, this.status));
        this.status.setMaxWidth(Double.MAX_VALUE);
        // Let the wrapped status text keep its preferred height.
        this.status.setMinHeight(Region.USE_PREF_SIZE);
        this.content.setAlignment(Pos.TOP_LEFT);
        // From here on, every control change goes through filterChanged.
        this.initializing = false;
    }

    /**
     * The runnable is invoked by the load-full button; replacing it affects later clicks only.
     */
    void setLoadFull(final Runnable loadFull) {
        this.loadFull = loadFull;
    }

    /**
     * Entry point for new data: it updates the scope caption, shows the load-full button only when
     * the report lacks the full history (managed follows visibility so the hidden button takes no
     * space), rebuilds the queue menu in game mode and renders.
     */
    void showReport(final PlayerProfileData.Report report) {
        this.report = report;
        this.scope.setText(ProfileUi.scope(this.i18n, report));
        this.full.setVisible(!report.fullHistory());
        this.full.setManaged(this.full.isVisible());
        if (!this.mapMode) {
            // Seeding the sorted set with the current selection keeps a persisted queue choosable
            // even when no game in this report has it; the set also removes duplicates, sorts by
            // queue key, and games with a null queue add nothing.
            final TreeSet<String> options = new TreeSet<>(this.selectedQueues);
            report.history().stream().map(PlayerProfileData.HistoryGame::queue)
                    .filter(Objects::nonNull).forEach(options::add);
            // Items are recreated on every report; each handler adds or removes its queue from
            // selectedQueues and calls filterChanged, so toggling a queue saves prefs and
            // re-renders immediately.
            this.queues.getItems().clear();
            for (final String queue : options) {
                final CheckMenuItem item = new CheckMenuItem(ProfileUi.queue(this.i18n, queue));
                item.setSelected(this.selectedQueues.contains(queue));
                item.setOnAction(event -> {
                    if (item.isSelected()) {
                        this.selectedQueues.add(queue);
                    } else {
                        this.selectedQueues.remove(queue);
                    }
                    filterChanged();
                });
                this.queues.getItems().add(item);
            }
        }
        render();
    }

    /**
     * Single funnel for filter edits; it is skipped entirely while initializing is set.
     */
    private void filterChanged() {
        if (this.initializing) {
            return;
        }
        // A new filter result starts again from the first page of 50.
        this.shown = 50;
        if (!this.mapMode) {
            this.prefs.setRated(this.rated.getValue());
            // Stores a new set built from the selection rather than the live field, so later menu
            // clicks do not change what was handed to prefs.
            this.prefs.setQueues(new LinkedHashSet<>(this.selectedQueues));
            // Dates are stored as LocalDate text, which parseDay reads back with LocalDate.parse;
            // an unset date is stored as an empty string, which parseDay turns back into null.
            this.prefs.setFrom(this.from.getValue() == null ? "" : this.from.getValue().toString());
            this.prefs.setTo(this.to.getValue() == null ? "" : this.to.getValue().toString());
            this.save.run();
        }
        render();
    }

    /**
     * Recomputes everything from the report and the current control values, so it is safe to call
     * after any change and produces the same result when called repeatedly.
     */
    private void render() {
        final PlayerProfileData.Report report = this.report;
        if (report == null) {
            return;
        }
        // The query is stripped and lower-cased in the user's locale; an empty query matches
        // everything because every string contains the empty string.
        final String query = this.search.getText().strip().toLowerCase(this.i18n.getUserSpecificLocale());
        if (this.mapMode) {
            // Maps are matched on their displayed name from mapName, so a generated map matches
            // the generated label text and an unnamed map matches the unknown-map label.
            final List<PlayerProfileData.MapTrend> matching = report.maps().stream()
                    .filter(map -> mapName(map.map(), map.generated())
                            .toLowerCase(this.i18n.getUserSpecificLocale()).contains(query))
                    .toList();
            // Items are replaced and re-sorted only when the matching list actually differs, which
            // leaves the table untouched on renders that change nothing; sort() re-applies the
            // table's current sort order to the new rows.
            if (!this.mapsTable.getItems().equals(matching)) {
                this.mapsTable.getItems().setAll(matching);
                this.mapsTable.sort();
            }
            // Totals are summed over the matching maps only, so the tiles follow the search box;
            // the map count becomes the games tile's subtitle.
            final long games = matching.stream().mapToLong(PlayerProfileData.MapTrend::games).sum();
            final long wins = matching.stream().mapToLong(PlayerProfileData.MapTrend::wins).sum();
            final long losses = matching.stream().mapToLong(PlayerProfileData.MapTrend::losses).sum();
            final long draws = matching.stream().mapToLong(PlayerProfileData.MapTrend::draws).sum();
            this.gamesMetric.set(ProfileUi.integer(this.i18n, games),
                    this.i18n.get("profile.maps.count", matching.size()));
            updateOutcomes(wins, losses, draws);
            // Stream.max keeps the earlier map on a tie in game count; with no matching maps the
            // tile shows a dash.
            this.lastMetric.set(matching.stream()
                            .max(Comparator.comparingLong(PlayerProfileData.MapTrend::games))
                            .map(map -> mapName(map.map(), map.generated())).orElse("—"), "");
            this.status.setText(this.i18n.get("profile.maps.scope"));
            return;
        }
        // Filters the whole loaded history with the current control values; the dates may be null,
        // meaning no bound on that side.
        final List<PlayerProfileData.HistoryGame> matching = filter(report.history(), this.rated.getValue(),
                this.selectedQueues, this.from.getValue(), this.to.getValue(), query, this.i18n.getUserSpecificLocale());
        // Render a page, but count and rate the whole matching set rather than the slice.
        final List<PlayerProfileData.HistoryGame> page = matching.subList(0, Math.min(this.shown, matching.size()));
        // As in map mode, the table is only reset and re-sorted when the visible page actually
        // changes.
        if (!this.gamesTable.getItems().equals(page)) {
            this.gamesTable.getItems().setAll(page);
            this.gamesTable.sort();
        }
        // Only VICTORY and DEFEAT are counted as wins and losses; DRAW and MUTUAL_DRAW both count
        // as draws, and any other result appears in none of the three counts while still counting
        // toward the total number of matches.
        final long wins = matching.stream().filter(game -> "VICTORY".equals(game.result())).count();
        final long losses = matching.stream().filter(game -> "DEFEAT".equals(game.result())).count();
        final long draws = matching.stream()
                .filter(game -> "DRAW".equals(game.result()) || "MUTUAL_DRAW".equals(game.result())).count();
        // A game counts as scored only if its rating change is present and finite, so NaN or
        // infinite values are left out of both the sum and the average; filter's rated option
        // checks only for null, so such a game can pass that filter and still not be scored here.
        final List<PlayerProfileData.HistoryGame> scored = matching.stream()
                .filter(game -> game.ratingChange() != null && Double.isFinite(game.ratingChange())).toList();
        final double total = scored.stream().mapToDouble(PlayerProfileData.HistoryGame::ratingChange).sum();
        // Subtitle splits the matches into scored and unscored; for example, 10 matches with 7
        // scored give 7 and 3.
        this.gamesMetric.set(ProfileUi.integer(this.i18n, matching.size()),
                this.i18n.get("profile.history.split", scored.size(), matching.size() - scored.size()));
        updateOutcomes(wins, losses, draws);
        // A plus sign is added only when the total is above zero. For example, changes of +12, −4
        // and +7 give a total of 15, shown as "+15", with an average of 15 / 3 = 5. With no scored
        // games the tile shows a dash and a no-rating note instead.
        this.lastMetric.set(scored.isEmpty() ? "—" : (total > 0.0d ? "+" : "") + ProfileUi.number(this.i18n, total),
                scored.isEmpty() ? this.i18n.get("profile.matches.noRating")
                        : this.i18n.get("profile.history.average", ProfileUi.number(this.i18n, total / scored.size())));
        // Passes the total, or 0 when nothing is scored, so the tile's sign styling matches the
        // number shown.
        this.lastMetric.signed(scored.isEmpty() ? 0.0d : total);
        // More stays visible only while matching games remain beyond the current page.
        this.more.setVisible(this.shown < matching.size());
        // Reports the rows shown (capped at the number of matches), the number of matches and the
        // number of loaded games, so a filtered view and a partial load can both be seen.
        this.status.setText(this.i18n.get("profile.history.coverage",
                Math.min(this.shown, matching.size()), matching.size(), report.loadedGames()));
        // The queue button label carries the selection size, for example "(2)" when two queues are
        // chosen, and no suffix when none are.
        this.queues.setText(this.i18n.get("profile.history.queues")
                + (this.selectedQueues.isEmpty() ? "" : " (" + this.selectedQueues.size() + ")"));
    }

    // Updates the win rate and both record displays.
    private void updateOutcomes(final long wins, final long losses, final long draws) {
        // The rate is built from wins and losses only; draws are passed just to the record
        // displays.
        this.rateMetric.set(ProfileUi.percent(this.i18n, wins, losses), "");
        ProfileUi.updateRecord(this.i18n, this.outcomes, wins, losses, draws);
        ProfileUi.updateRecordBar(this.recordBar, wins, losses, draws);
    }

    /**
     * Pure static filter that keeps game order. A game must pass, in order, the rated check, the
     * queue check, the query check and the date range; the query must already be stripped and
     * lower-cased by the caller.
     */
    static List<PlayerProfileData.HistoryGame> filter(final List<PlayerProfileData.HistoryGame> games,
                                                      final String rated, final Set<String> queues,
                                                      final LocalDate from, final LocalDate to,
                                                      final String query, final Locale locale) {
        // Day bounds use the system default zone: from is inclusive from the start of that day,
        // and to is exclusive at the start of the next day, so the whole to day is included.
        final ZoneId zone = ZoneId.systemDefault();
        final Instant first = from == null ? null : from.atStartOfDay(zone).toInstant();
        final Instant last = to == null ? null : to.plusDays(1L).atStartOfDay(zone).toInstant();
        return games.stream().filter(game -> {
            final boolean scored = game.ratingChange() != null;
            // Rated means only that a rating change is present, whatever its value.
            if ("rated".equals(rated) && !scored || "unrated".equals(rated) && scored) {
                return false;
            }
            // Once any queue is selected, a game with a null queue or an unselected queue is
            // dropped.
            if (!queues.isEmpty() && !queues.contains(game.queue())) {
                return false;
            }
            // The query is tested against the raw map name (not the display label from mapName) or
            // against the digits of the game id, so "12" matches game 4123.
            final String map = game.mapName() == null ? "" : game.mapName();
            if (!query.isEmpty() && !map.toLowerCase(locale).contains(query)
                    && !Integer.toString(game.gameId()).contains(query)) {
                return false;
            }
            // Without date bounds no timestamp is parsed, so games with missing or malformed times
            // still pass.
            if (first == null && last == null) {
                return true;
            }
            try {
                // playedAt must be ISO instant text for Instant.parse; a null or unparsable time
                // throws and is caught, which drops the game whenever any date bound is set.
                final Instant at = Instant.parse(playedAt(game));
                return (first == null || !at.isBefore(first))
                        && (last == null || at.isBefore(last));
            } catch (final Exception exception) {
                return false;
            }
        }).toList();
    }

    /**
     * Builds the games table columns; each column sorts on a raw value while its cells show
     * translated or decorated text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void configureGames() {
        // Sorting uses the raw map name, while mapCell shows the display name with a preview or a
        // generated-map mark.
        final TableColumn<PlayerProfileData.HistoryGame, Object> map = column("map",
                PlayerProfileData.HistoryGame::mapName, game -> mapName(game.mapName(), game.generated()));
        map.setCellFactory(ignored -> mapCell(PlayerProfileData.HistoryGame::mapFolder,
                game -> mapName(game.mapName(), game.generated()), PlayerProfileData.HistoryGame::generated));
        map.setPrefWidth(280.0d);
        final TableColumn<PlayerProfileData.HistoryGame, Object> result = column("record",
                PlayerProfileData.HistoryGame::result, game -> result(game.result()));
        // The cell value is the raw result key, so sorting is by key text; the badge gets the draw
        // style for anything that is neither VICTORY nor DEFEAT.
        result.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    final String value = getTableRow().getItem().result();
                    final Label badge = ProfileUi.label(result(value), "profile-outcome",
                            "VICTORY".equals(value) ? "profile-outcome-win"
                                    : "DEFEAT".equals(value) ? "profile-outcome-loss" : "profile-outcome-draw");
                    setGraphic(badge);
                }
            }
        });
        // Replaces the header that column() took from the profile.report.record key.
        result.setText(this.i18n.get("profile.result"));
        // Sorts numerically on the rating change, with cells drawn by signedCell.
        final TableColumn<PlayerProfileData.HistoryGame, Object> rating = column("ratingChange",
                PlayerProfileData.HistoryGame::ratingChange,
                game -> game.ratingChange() == null ? "—" : ProfileUi.number(this.i18n, game.ratingChange()));
        rating.setCellFactory(ignored -> signedCell(PlayerProfileData.HistoryGame::ratingChange));
        final TableColumn<PlayerProfileData.HistoryGame, Object> open = column("game",
                PlayerProfileData.HistoryGame::gameId, game -> "#" + game.gameId());
        // One hyperlink is made per cell and reused; its handler reads the row item at click time,
        // so a recycled cell replays the game it currently shows, and an empty row does nothing.
        open.setCellFactory(ignored -> new TableCell<>() {
            private final Hyperlink link = new Hyperlink();

            {
                this.link.setOnAction(event -> {
                    final PlayerProfileData.HistoryGame game =
                            getTableRow().getItem();
                    if (game != null) {
                        ProfileHistoryView.this.replay.accept(game.gameId());
                    }
                });
            }

            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // The item here is the game id supplied by the column's cell value factory.
                this.link.setText(item == null ? "" : "#" + item);
                setGraphic(empty ? null : this.link);
            }
        });
        // The casts let the two inline columns be passed to setAll together with the typed
        // columns; the list order fixes the column order.
        this.gamesTable.getColumns().setAll(map,
                (TableColumn) column("period", ProfileHistoryView::playedAt, game -> ProfileUi.date(this.i18n, playedAt(game))),
                (TableColumn) column("queue", PlayerProfileData.HistoryGame::queue,
                        game -> ProfileUi.queue(this.i18n, game.queue())),
                result, rating, open);
        style(this.gamesTable);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void configureMaps() {
        // Builds the map table; as in the games table, columns sort on raw values while the cells
        // show formatted text.
        final TableColumn<PlayerProfileData.MapTrend, Object> name = column("map",
                PlayerProfileData.MapTrend::map, map -> mapName(map.map(), map.generated()));
        name.setCellFactory(ignored -> mapCell(PlayerProfileData.MapTrend::folder,
                map -> mapName(map.map(), map.generated()), PlayerProfileData.MapTrend::generated));
        name.setPrefWidth(300.0d);
        // The record column sorts by win count, and its cell shows a freshly built record of wins,
        // losses and draws.
        final TableColumn<PlayerProfileData.MapTrend, Object> record = column("record",
                PlayerProfileData.MapTrend::wins, map -> "");
        record.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    final PlayerProfileData.MapTrend row =
                            getTableRow().getItem();
                    setGraphic(ProfileUi.record(ProfileHistoryView.this.i18n, row.wins(), row.losses(), row.draws()));
                }
            }
        });
        // Sort on the number, not on the displayed percentage text.
        final TableColumn<PlayerProfileData.MapTrend, Object> rate = column("winRate", map ->
                        map.wins() + map.losses() == 0 ? null : 100.0d * map.wins() / (map.wins() + map.losses()),
                map -> ProfileUi.percent(this.i18n, map.wins(), map.losses()));
        // Null rates go to the bottom in both directions: TableView reverses the comparator for
        // descending order, so flipping the null result here keeps nulls after every number.
        rate.setComparator((left, right) -> left == null
                ? right == null ? 0 : rate.getSortType() == TableColumn.SortType.DESCENDING ? -1 : 1
                : right == null ? rate.getSortType() == TableColumn.SortType.DESCENDING ? 1 : -1
                        : Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()));
        final TableColumn<PlayerProfileData.MapTrend, Object> count = column("games",
                PlayerProfileData.MapTrend::games, map -> ProfileUi.integer(this.i18n, map.games()));
        // Descending game count is added to the sort order once the columns are in place, so the
        // most-played maps come first until the user picks another sort.
        count.setSortType(TableColumn.SortType.DESCENDING);
        this.mapsTable.getColumns().setAll(name, count, record, rate,
                (TableColumn) column("lastPlayed", PlayerProfileData.MapTrend::lastPlayed,
                        map -> ProfileUi.date(this.i18n, map.lastPlayed())));
        style(this.mapsTable);
        this.mapsTable.getSortOrder().add(count);
    }

    /**
     * Shows a signed rating graphic for the row's value, or a dash caption when the value is null;
     * empty or row-less cells stay blank.
     */
    private <T> TableCell<T, Object> signedCell(final Function<T, Double> value) {
        return new TableCell<>() {
            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                final T row = getTableRow() == null ? null : getTableRow().getItem();
                if (!empty && row != null) {
                    setGraphic(value.apply(row) == null ? ProfileUi.caption("—")
                            : ProfileUi.signed(ProfileHistoryView.this.i18n, value.apply(row)));
                }
            }
        };
    }

    /**
     * Shows the display title as text with a small preview image: generated maps get a gear mark
     * and no preview, and a blank folder or a failed preview load leaves text only.
     */
    private <T> TableCell<T, Object> mapCell(final Function<T, String> folder,
                                             final Function<T, String> title,
                                             final Predicate<T> generated) {
        return new TableCell<>() {
            // One ImageView per cell, reused across updates; its image is replaced rather than the
            // view being recreated.
            private final ImageView image = new ImageView();

            {
                this.image.setFitWidth(30.0d);
                this.image.setFitHeight(30.0d);
                this.image.setPreserveRatio(true);
            }

            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                final T row = getTableRow() == null ? null : getTableRow().getItem();
                // Text and graphic were cleared above, so an empty or recycled cell shows nothing
                // stale.
                if (empty || row == null) {
                    return;
                }
                setText(title.apply(row));
                if (generated.test(row)) {
                    setGraphic(ProfileUi.label("⚙", "profile-generated-map"));
                    return;
                }
                final String path = folder.apply(row);
                if (path != null && !path.isBlank()) {
                    try {
                        this.image.setImage(ProfileHistoryView.this.maps.loadPreview(path, MapService.PreviewSize.SMALL));
                        setGraphic(this.image);
                    } catch (final Exception ignored) {
                        // No preview available; the cell keeps only its text.
                        this.image.setImage(null);
                    }
                }
            }
        };
    }

    /**
     * Shared column builder: the header comes from the profile.report.<key> translation, the cell
     * value (used for sorting) is value applied to the row, and the default cell shows display
     * applied to the row; several callers replace the cell factory afterwards.
     */
    private <T> TableColumn<T, Object> column(final String key, final Function<T, ?> value,
                                              final Function<T, String> display) {
        final TableColumn<T, Object> col = new TableColumn<>(this.i18n.get("profile.report." + key));
        col.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        col.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(final Object item, final boolean empty) {
                super.updateItem(item, empty);
                // The table row or its item can be missing while cells are recycled.
                final T row = getTableRow() == null ? null : getTableRow().getItem();
                setText(!empty && row != null ? display.apply(row) : null);
            }
        });
        return col;
    }

    /**
     * Applied to both tables: a fixed row height of 46, last-column flex resizing, a shared style
     * class and a translated placeholder shown while the table has no rows.
     */
    private void style(final TableView<?> table) {
        table.setMinHeight(0.0d);
        table.setFixedCellSize(46.0d);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getStyleClass().add("profile-report-table");
        table.setPlaceholder(ProfileUi.caption(this.i18n.get("profile.report.empty")));
    }

    /**
     * The generated flag wins over any name; a null or blank name shows the unknown-map label.
     */
    private String mapName(final String name, final boolean generated) {
        return generated ? this.i18n.get("profile.maps.generated")
                : name == null || name.isBlank() ? this.i18n.get("profile.matches.unknownMap") : name;
    }

    /**
     * Passes the translated UNKNOWN label and the key profile.result.<result> to getOrDefault; a
     * null result builds the key with "null" as its suffix.
     */
    private String result(final String result) {
        return this.i18n.getOrDefault(this.i18n.get("profile.result.UNKNOWN"), "profile.result." + result);
    }

    /**
     * The end time is preferred and the start time is the fallback; both may be null, which
     * filter's parse step handles by dropping the game.
     */
    private static String playedAt(final PlayerProfileData.HistoryGame game) {
        return game.endedAt() == null ? game.startedAt() : game.endedAt();
    }

    /**
     * Null, blank or unparsable text gives null; a parse failure arrives as
     * DateTimeParseException, a DateTimeException subtype, and is caught here.
     */
    private static LocalDate parseDay(final String text) {
        try {
            return text == null || text.isBlank() ? null : LocalDate.parse(text);
        } catch (final DateTimeException exception) {
            return null;
        }
    }
}
