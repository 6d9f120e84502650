/*
 * A player-profile panel that fetches a player's rating history for one queue and plots it as a
 * line chart, with summary tiles, a date or game-number x axis, drag selection and zoom. Call
 * setPlayer first, then setQueues and activate, which triggers load; dispose clears everything the
 * same way setPlayer(0) does. Each loaded history is cached per queue, and render filters and
 * downsamples it into the chart. A generation counter lets late network replies be dropped. A
 * mouse-transparent overlay pane above the chart holds the peak line, hover cursor and selection
 * rectangle, placed by converting axis values to overlay coordinates.
 */
package com.alnofen.client.player;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.preferences.ProfilePrefs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

final class ProfileRatingHistoryView extends VBox {
    private final com.alnofen.client.api.GapApiAccessor api;
    private final com.alnofen.client.i18n.I18n i18n;
    private final ProfilePrefs prefs;
    private final Runnable save;
    /**
     * period applies only on the date axis and count only on the games axis; updateControls shows
     * exactly one of them.
     */
    private final ComboBox<String> queue = new ComboBox<>(), period = new ComboBox<>(), axis = new ComboBox<>();
    private final ComboBox<Integer> count = new ComboBox<>();
    private final CheckBox maximum = new CheckBox();
    private final VBox facts = new VBox();
    private final Label status = new Label(), hover = new Label(), selection = new Label();
    private final NumberAxis x = new NumberAxis(), y = new NumberAxis();
    private final LineChart<Number, Number> chart = new LineChart<>(x, y);
    private final Pane overlay = new Pane();
    private final Line peak = new Line(), cursor = new Line();
    private final Rectangle range = new Rectangle();
    private final Button zoom = new Button(), reset = new Button();
    /**
     * Keyed by queue technical name and holding only successful replies; setPlayer clears it and
     * the retry button removes the current queue's entry to force a refetch.
     */
    private final Map<String, PlayerProfileData.RatingHistory> cache = new HashMap<>();
    /**
     * Memoises epoch seconds per raw timestamp string, including NaN for strings that fail to
     * parse, so each string is parsed at most once per player.
     */
    private final Map<String, Double> timestamps = new HashMap<>();
    /**
     * Points currently plotted after filtering and zooming but before sampling; hover, drag and
     * selection all read it, and nearest relies on it being in ascending coordinate order.
     */
    private List<PlayerProfileData.RatingPoint> shown = List.of();
    private PlayerProfileData.RatingHistory history;
    /**
     * The in-flight fetch; it is cancelled whenever the player or the requested queue changes.
     */
    private java.util.concurrent.CompletableFuture<?> request;
    private int playerId;
    /**
     * Bumped whenever pending work becomes obsolete; each fetch captures a ticket and its reply is
     * applied only if the ticket still equals this value.
     */
    private long generation;
    /**
     * active stays false until activate, so queue changes before then do not fetch; initializing
     * silences the queue listener while setQueues rewrites the items.
     */
    private boolean active, initializing = true;
    private String loadingQueue;
    /**
     * All four are x-axis values, game numbers or epoch seconds depending on the axis, so they are
     * cleared whenever the axis or queue changes.
     */
    private Double firstSelected, lastSelected, zoomFrom, zoomTo;
    private final ProfileUi.Metric currentMetric, peakMetric, gamesMetric, deviationMetric;

    ProfileRatingHistoryView(final com.alnofen.client.api.GapApiAccessor api,
                             final com.alnofen.client.i18n.I18n i18n,
                             final ProfilePrefs prefs,
                             final Runnable save) {
        super(14);
        this.api = api;
        this.i18n = i18n;
        this.prefs = prefs;
        this.save = save;
        getStyleClass().add("profile-hub-page");
        setMinHeight(0);
        currentMetric = new ProfileUi.Metric(i18n.get("profile.history.current"));
        peakMetric = new ProfileUi.Metric(i18n.get("profile.history.peak"));
        gamesMetric = new ProfileUi.Metric(i18n.get("profile.matches"));
        deviationMetric = new ProfileUi.Metric(i18n.get("profile.history.deviation"));
        facts.setId("profile-rating-facts");
        facts.getChildren().add(ProfileUi.tiles(List.of(currentMetric, peakMetric, gamesMetric, deviationMetric)));
        period.setId("profile-rating-period");
        axis.setId("profile-rating-axis");
        count.setId("profile-rating-count");
        chart.setId("profile-rating-chart");
        queue.getItems().add("global");
        queue.setValue("global");
        queue.setConverter(converter(value -> ProfileUi.queue(i18n, value)));
        period.getItems().addAll("day", "week", "month", "year", "all");
        // An unknown or missing stored period falls back to month, and any stored axis other than
        // games falls back to date.
        period.setValue(period.getItems().contains(prefs.getRatingPeriod()) ? prefs.getRatingPeriod() : "month");
        period.setConverter(converter(value -> i18n.get("profile.history.period." + value)));
        axis.getItems().addAll("date", "games");
        axis.setValue("games".equals(prefs.getRatingAxis()) ? "games" : "date");
        axis.setConverter(converter(value -> i18n.get("profile.history.axis." + value)));
        // A count of 0 means no limit; the converter below labels it as all games instead of a
        // number.
        count.getItems().addAll(100, 500, 1000, 0);
        count.setValue(count.getItems().contains(prefs.getRatingGames()) ? prefs.getRatingGames() : 100);
        count.setConverter(new javafx.util.StringConverter<>() {
            public String toString(final Integer value) { return value == null ? "" : i18n.get(value == 0 ? "profile.history.allGames" : "profile.history.lastGames", value); }
            public Integer fromString(final String value) { return 100; }
        });
        // Removing the cache entry first makes load fetch again instead of re-rendering the cached
        // history.
        Button retry = new Button(i18n.get("profile.refresh")); retry.setOnAction(e -> { cache.remove(queue.getValue()); load(); });
        queue.setPrefWidth(160); axis.setPrefWidth(150); period.setMaxWidth(Double.MAX_VALUE); count.setMaxWidth(Double.MAX_VALUE);
        // period and count share one fixed 180-pixel slot; because the hidden one is also
        // unmanaged, the toolbar does not jump when the axis changes.
        StackPane window = new StackPane(period, count); window.setMinWidth(180); window.setPrefWidth(180); window.setMaxWidth(180);
        Region controlSpacer = new Region(); HBox.setHgrow(controlSpacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, queue, window, controlSpacer, axis, retry); toolbar.setAlignment(Pos.CENTER_LEFT);
        maximum.setText(i18n.get("profile.history.showPeak")); maximum.setSelected(prefs.isShowMaximum());
        maximum.setOnAction(e -> { prefs.setShowMaximum(maximum.isSelected()); save.run(); positionDecorations(); });
        status.getStyleClass().add("profile-caption"); status.setWrapText(true); status.setMinHeight(18);
        hover.getStyleClass().add("profile-caption"); hover.setMinHeight(18);
        selection.getStyleClass().add("profile-caption"); selection.setMinWidth(0);
        Tooltip selectionTip = new Tooltip(); selectionTip.textProperty().bind(selection.textProperty()); selection.setTooltip(selectionTip);
        chart.setAnimated(false); chart.setLegendVisible(false); chart.setCreateSymbols(false); chart.setMinHeight(220); chart.setPrefHeight(310);
        // Auto-ranging is off on both axes because render computes the bounds itself, and those
        // exact bounds are what point and valueAt use for mapping.
        x.setAutoRanging(false); x.setForceZeroInRange(false); y.setAutoRanging(false); y.setForceZeroInRange(false);
        // The overlay must be mouse-transparent, or it would swallow the chart's hover and drag
        // events.
        overlay.setMouseTransparent(true); peak.getStyleClass().add("profile-history-peak"); cursor.getStyleClass().add("profile-history-cursor"); range.getStyleClass().add("profile-history-range");
        overlay.getChildren().addAll(range, peak, cursor); StackPane plot = new StackPane(chart, overlay); VBox.setVgrow(plot, Priority.ALWAYS); plot.setMinHeight(220);
        zoom.setText(i18n.get("profile.history.zoom")); reset.setText(i18n.get("profile.history.reset"));
        // The drag may run right to left, so the ends are ordered before becoming the zoom window.
        zoom.setOnAction(e -> { if (firstSelected != null && lastSelected != null) { zoomFrom = Math.min(firstSelected, lastSelected); zoomTo = Math.max(firstSelected, lastSelected); render(); } });
        reset.setOnAction(e -> { zoomFrom = zoomTo = firstSelected = lastSelected = null; render(); });
        HBox help = new HBox(12, ProfileUi.caption(i18n.get("profile.history.drag")), new Region(), maximum); HBox.setHgrow(help.getChildren().get(1), Priority.ALWAYS);
        HBox selectionRow = new HBox(12, selection, zoom, reset); HBox.setHgrow(selection, Priority.ALWAYS); selection.setMaxWidth(Double.MAX_VALUE);
        getChildren().addAll(toolbar, facts, status, help, plot, hover, selectionRow);
        // Switching queue discards the zoom and selection because they belong to the old data; the
        // fetch waits until the view is active.
        queue.valueProperty().addListener((o, old, value) -> {
            zoomFrom = zoomTo = firstSelected = lastSelected = null;
            if (!initializing && active) load();
        });
        // Period, count and axis changes all go through changed, which also persists them.
        period.valueProperty().addListener((o, old, value) -> changed());
        count.valueProperty().addListener((o, old, value) -> changed());
        axis.valueProperty().addListener((o, old, value) -> changed());
        // Maps the pointer to an x value, snaps to the nearest shown point, writes its date, game
        // number and rating, and draws the cursor from the y lower bound to the upper bound at
        // that point's x.
        chart.setOnMouseMoved(e -> { if (shown.isEmpty()) return; double tick = valueAt(e.getSceneX(), e.getSceneY()); PlayerProfileData.RatingPoint nearest = nearest(tick); hover.setText(ProfileUi.date(i18n, nearest.at()) + " · " + i18n.get("profile.history.gameNumber", nearest.gameNumber()) + " · " + ProfileUi.number(i18n, nearest.rating())); Point2D bottom = point(coordinate(nearest), y.getLowerBound()), top = point(coordinate(nearest), y.getUpperBound()); line(cursor, bottom, top); cursor.setVisible(true); });
        chart.setOnMouseExited(e -> cursor.setVisible(false));
        // Pressing sets both ends to the same value, so a plain click leaves a zero-width
        // selection that positionDecorations does not draw.
        chart.setOnMousePressed(e -> { if (!shown.isEmpty()) { firstSelected = valueAt(e.getSceneX(), e.getSceneY()); lastSelected = firstSelected; positionDecorations(); } });
        chart.setOnMouseDragged(e -> { if (firstSelected != null) { lastSelected = valueAt(e.getSceneX(), e.getSceneY()); positionDecorations(); showSelection(); } });
        chart.setOnMouseReleased(e -> { if (firstSelected != null) { lastSelected = valueAt(e.getSceneX(), e.getSceneY()); showSelection(); positionDecorations(); } });
        // Resizes move the plot area, so the overlay shapes are repositioned through
        // JavaFxUtil.runLater rather than inside the listener.
        chart.layoutBoundsProperty().addListener((o, old, value) -> JavaFxUtil.runLater(this::positionDecorations));
        overlay.widthProperty().addListener((o, old, value) -> JavaFxUtil.runLater(this::positionDecorations));
        x.scaleProperty().addListener((o, old, value) -> positionDecorations()); y.scaleProperty().addListener((o, old, value) -> positionDecorations());
        y.setTickLabelFormatter(new javafx.util.StringConverter<>() {
            public String toString(final Number value) { return ProfileUi.integer(i18n, Math.round(value.doubleValue())); }
            public Number fromString(final String value) { return 0; }
        });
        // Clearing the flag only after every control is set up keeps setup steps from reaching
        // changed and overwriting the stored preferences.
        initializing = false; updateControls();
    }

    /**
     * Bumping generation makes any callback still pending for the old player fail its ticket check
     * even if cancellation does not stop it.
     */
    void setPlayer(final int nextPlayerId) {
        generation++;
        if (request != null) request.cancel(true);
        request = null;
        loadingQueue = null;
        playerId = nextPlayerId;
        // The view stays idle until activate is called again for the new player.
        active = false;
        cache.clear();
        timestamps.clear();
        history = null;
        shown = List.of();
        zoomFrom = zoomTo = firstSelected = lastSelected = null;
        chart.getData().clear();
        for (ProfileUi.Metric m : List.of(currentMetric, peakMetric, gamesMetric, deviationMetric)) m.set("—", "");
        status.setText("");
    }
    void setQueues(final List<PlayerProfileData.Queue> queues) {
        // The flag keeps the queue listener from clearing state or loading while the items are
        // replaced.
        String old = queue.getValue(); initializing = true; queue.getItems().setAll(queues.stream().map(PlayerProfileData.Queue::technicalName).toList());
        // The previous selection is kept even when the new list lacks it, by putting it first, so
        // the shown value always stays in the list.
        if (old != null && !queue.getItems().contains(old)) queue.getItems().add(0, old);
        queue.setValue(old == null ? "global" : old); initializing = false;
    }
    /**
     * Choosing a different queue goes through the queue listener, which loads; otherwise load runs
     * directly, and it may render straight from the cache.
     */
    void activate(final String selectedQueue) {
        active = true;
        if (selectedQueue != null && !selectedQueue.equals(queue.getValue())) {
            if (!queue.getItems().contains(selectedQueue)) queue.getItems().add(selectedQueue);
            queue.setValue(selectedQueue);
        } else {
            load();
        }
    }
    void dispose() {
        // A player id of 0 also makes load return early and late callbacks drop their result.
        setPlayer(0);
    }

    private void load() {
        // Nothing is fetched without a positive player id, an active view and a selected queue.
        if (playerId <= 0 || !active) return; String selected = queue.getValue(); if (selected == null) return;
        // A fetch for another queue is abandoned and generation bumped, so its reply cannot
        // overwrite the queue now selected.
        if (request != null && !request.isDone() && !selected.equals(loadingQueue)) { generation++; request.cancel(true); request = null; loadingQueue = null; }
        if (cache.containsKey(selected)) { history = cache.get(selected); status.setText(""); render(); return; }
        // The same queue is already loading, so its pending reply will render it.
        if (request != null && !request.isDone() && selected.equals(loadingQueue)) return;
        // responses whose ticket no longer matches the generation are ignored
        if (request != null) request.cancel(true); long ticket = ++generation; loadingQueue = selected; status.setText(i18n.get("profile.report.loading"));
        reactor.core.publisher.Mono<PlayerProfileData.RatingHistory> source = api.getPlayerProfileRatingHistory(playerId, selected);
        // When the accessor yields no Mono, no request is made.
        if (source == null) return;
        // The Mono errors after 30 seconds, and that error reaches the callback below like any
        // other failure.
        CompletableFuture<PlayerProfileData.RatingHistory> pending = source.timeout(java.time.Duration.ofSeconds(30)).toFuture();
        request = pending;
        // Runs on the FX thread; for example, a fetch for queue A holds ticket 5, switching to B
        // bumps generation to 6 and B's fetch takes 7, so A's late reply sees 5 ≠ 7 and is
        // dropped. Failures and null results are not cached, so the next load retries.
        pending.whenComplete((result, error) -> JavaFxUtil.runLater(() -> { if (ticket != generation || playerId <= 0) return; loadingQueue = null; if (error == null && result != null) { cache.put(selected, result); history = result; status.setText(""); render(); } else status.setText(i18n.get("profile.history.error")); }));
    }

    private void changed() {
        // Skipped during setup and setQueues, so only user changes reach the preferences.
        if (initializing) return;
        prefs.setRatingAxis(axis.getValue()); prefs.setRatingPeriod(period.getValue()); prefs.setRatingGames(count.getValue()); save.run();
        // Zoom and selection are dropped because their values stop matching when the axis unit or
        // window changes.
        zoomFrom = zoomTo = firstSelected = lastSelected = null; updateControls(); render();
    }
    private void updateControls() {
        boolean byGames = "games".equals(axis.getValue()); period.setVisible(!byGames); period.setManaged(!byGames); count.setVisible(byGames); count.setManaged(byGames);
    }

    private void render() {
        // Every decoration is hidden first and re-shown only by positionDecorations or a later
        // drag; reset appears only while zoomed.
        updateControls(); peak.setVisible(false); cursor.setVisible(false); range.setVisible(false); selection.setText(""); zoom.setVisible(false); reset.setVisible(zoomFrom != null);
        if (history == null) return;
        // Missing values show a dash; the peak tile pairs the maximum rating with its date.
        currentMetric.set(history.current() == null ? "—" : ProfileUi.number(i18n, history.current()), ProfileUi.queue(i18n, history.queue()));
        peakMetric.set(history.maximum() == null ? "—" : ProfileUi.number(i18n, history.maximum().rating()), history.maximum() == null ? "" : ProfileUi.date(i18n, history.maximum().at()));
        gamesMetric.set(ProfileUi.integer(i18n, history.totalGames()), "");
        deviationMetric.set(history.deviation() == null ? "—" : "±" + ProfileUi.number(i18n, history.deviation()), history.mean() == null ? "" : i18n.get("profile.history.mean", ProfileUi.number(i18n, history.mean())));
        // Points with a non-finite rating or an unparseable timestamp are dropped on both axes,
        // since either would break the axis bounds.
        List<PlayerProfileData.RatingPoint> points = history.points().stream().filter(p -> java.lang.Double.isFinite(p.rating()) && java.lang.Double.isFinite(timestamp(p))).toList();
        // Keeps the newest m points, assuming the list runs oldest first; with 1500 points and m =
        // 500 that is subList(1000, 1500), and 0 keeps everything.
        if ("games".equals(axis.getValue())) { int m = count.getValue(); if (m > 0) points = points.subList(Math.max(0, points.size() - m), points.size()); }
        else {
            java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
            // The window is measured back from the current UTC time; "all" uses Instant.MIN, whose
            // epoch second is below every real timestamp, so nothing is cut.
            Instant since = switch (period.getValue()) { case "day" -> now.minusDays(1).toInstant(); case "week" -> now.minusWeeks(1).toInstant(); case "month" -> now.minusMonths(1).toInstant(); case "year" -> now.minusYears(1).toInstant(); default -> Instant.MIN; };
            points = points.stream().filter(p -> timestamp(p) >= since.getEpochSecond()).toList();
        }
        // The zoom window applies on top of the period or count filter.
        if (zoomFrom != null && zoomTo != null) points = points.stream().filter(p -> coordinate(p) >= zoomFrom && coordinate(p) <= zoomTo).toList();
        // The hover label shows the plotted count against the total until the pointer first moves
        // over the chart.
        shown = points; chart.getData().clear(); hover.setText(i18n.get("profile.history.loaded", points.size(), history.points().size()));
        if (points.isEmpty()) { status.setText(i18n.get("profile.report.empty")); return; } status.setText("");
        // A single x value would give the axis zero width, so it is widened by one game or one day
        // (86,400 s) on each side.
        double left = coordinate(points.get(0)), right = coordinate(points.get(points.size() - 1)); if (left == right) { left -= byGames() ? 1 : 24 * 3600; right += byGames() ? 1 : 24 * 3600; }
        // Ticks aim at about eight intervals; date labels use the pattern "d MMM yy" in the user's
        // locale and the system time zone.
        x.setLowerBound(left); x.setUpperBound(right); x.setTickUnit(java.lang.Math.max(byGames() ? 1 : 1, (right - left) / 8)); x.setTickLabelFormatter(new javafx.util.StringConverter<>() { public String toString(final Number n) { return byGames() ? Integer.toString(n.intValue()) : java.time.format.DateTimeFormatter.ofPattern("d MMM yy", i18n.getUserSpecificLocale()).format(Instant.ofEpochSecond(n.longValue()).atZone(java.time.ZoneId.systemDefault())); } public Number fromString(final String s) { return 0; } });
        // The y axis is padded by at least 10 or a tenth of the spread, then snapped to a round
        // step: ratings 1480 to 1620 give pad 14, raw step 33.6, step 50, and bounds 1450 to 1650.
        double rawLow = points.stream().mapToDouble(PlayerProfileData.RatingPoint::rating).min().orElse(0), rawHigh = points.stream().mapToDouble(PlayerProfileData.RatingPoint::rating).max().orElse(0); double pad = Math.max(10, (rawHigh - rawLow) * .1); double step = niceStep((rawHigh - rawLow + 2 * pad) / 5); y.setLowerBound(Math.floor((rawLow - pad) / step) * step); y.setUpperBound(Math.ceil((rawHigh + pad) / step) * step); y.setTickUnit(step);
        // At most 1800 points go into the series; symbols are shown only for a single point, since
        // one point draws no line.
        XYChart.Series<Number, Number> series = new XYChart.Series<>(); for (PlayerProfileData.RatingPoint p : sample(points, 1800)) series.getData().add(new XYChart.Data<>(coordinate(p), p.rating())); chart.setCreateSymbols(points.size() == 1); chart.getData().setAll(series); JavaFxUtil.runLater(this::positionDecorations);
    }
    /**
     * Corners a and b are the plot's top-left and bottom-right in overlay coordinates, and null
     * means the axes are not in a scene yet. The peak line uses the history's overall maximum and
     * is drawn only when that point lies inside the current bounds. The selection rectangle is
     * clipped to the x bounds and needs a nonzero drag width.
     */
    private void positionDecorations() { if (history == null || shown.isEmpty() || getScene() == null) { peak.setVisible(false); range.setVisible(false); return; } Point2D a = point(x.getLowerBound(), y.getUpperBound()), b = point(x.getUpperBound(), y.getLowerBound()); if (a == null || b == null) return; PlayerProfileData.RatingPoint max = history.maximum(); boolean visible = maximum.isSelected() && max != null && coordinate(max) >= x.getLowerBound() && coordinate(max) <= x.getUpperBound() && max.rating() >= y.getLowerBound() && max.rating() <= y.getUpperBound(); peak.setVisible(visible); if (visible) line(peak, point(x.getLowerBound(), max.rating()), point(x.getUpperBound(), max.rating())); range.setVisible(firstSelected != null && lastSelected != null && java.lang.Math.abs(firstSelected - lastSelected) > 0); if (range.isVisible()) { double first = java.lang.Math.max(x.getLowerBound(), java.lang.Math.min(firstSelected, lastSelected)), last = java.lang.Math.min(x.getUpperBound(), java.lang.Math.max(firstSelected, lastSelected)); Point2D ra = point(first, y.getUpperBound()), rb = point(last, y.getLowerBound()); range.setX(ra.getX()); range.setY(ra.getY()); range.setWidth(java.lang.Math.max(0, rb.getX() - ra.getX())); range.setHeight(java.lang.Math.max(0, rb.getY() - ra.getY())); } }
    /**
     * Summarises the points inside the dragged range as count, lowest, highest and last minus
     * first, and colours it by whether the rating ended at or above its start; zoom is offered
     * only when the range holds at least two points.
     */
    private void showSelection() { if (firstSelected == null || lastSelected == null) return; double from = java.lang.Math.min(firstSelected, lastSelected), to = java.lang.Math.max(firstSelected, lastSelected); List<PlayerProfileData.RatingPoint> between = shown.stream().filter(p -> coordinate(p) >= from && coordinate(p) <= to).toList(); zoom.setVisible(between.size() > 1); if (between.isEmpty()) { selection.setText(""); return; } PlayerProfileData.RatingPoint first = between.get(0), last = between.get(between.size() - 1); double min = between.stream().mapToDouble(PlayerProfileData.RatingPoint::rating).min().orElse(0), max = between.stream().mapToDouble(PlayerProfileData.RatingPoint::rating).max().orElse(0); selection.setText(i18n.get("profile.history.selection", between.size(), ProfileUi.number(i18n, min), ProfileUi.number(i18n, max), ProfileUi.number(i18n, last.rating() - first.rating()))); selection.getStyleClass().removeAll("profile-positive", "profile-negative"); selection.getStyleClass().add(last.rating() >= first.rating() ? "profile-positive" : "profile-negative"); }
    private boolean byGames() { return "games".equals(axis.getValue()); }
    /**
     * On the date axis the coordinate is epoch seconds from Instant.parse, which accepts only
     * ISO-8601 instants; anything else is cached as NaN.
     */
    private double coordinate(PlayerProfileData.RatingPoint point) { return byGames() ? point.gameNumber() : timestamp(point); } private double timestamp(PlayerProfileData.RatingPoint point) { return timestamps.computeIfAbsent(point.at(), value -> { try { return (double) Instant.parse(value).getEpochSecond(); } catch (Exception ex) { return Double.NaN; } }); }
    /**
     * The binary search finds the first point at or past value, then steps back when the previous
     * point is at least as close; for coordinates 10, 20, 30 and value 24 it returns 20, and
     * values past the end return the last point.
     */
    private PlayerProfileData.RatingPoint nearest(double value) { int low = 0, high = shown.size() - 1; while (low < high) { int mid = (low + high) / 2; if (coordinate(shown.get(mid)) < value) low = mid + 1; else high = mid; } if (low > 0 && java.lang.Math.abs(coordinate(shown.get(low - 1)) - value) <= java.lang.Math.abs(coordinate(shown.get(low)) - value)) low--; return shown.get(low); }
    /**
     * valueAt clamps to the axis bounds so drags outside the plot stay on its edges; point
     * combines the x axis's horizontal and the y axis's vertical display positions, which is valid
     * because the overlay is stacked exactly over the chart.
     */
    private double valueAt(final double sceneX, final double sceneY) { Point2D local = x.sceneToLocal(sceneX, sceneY); return java.lang.Math.max(x.getLowerBound(), java.lang.Math.min(x.getUpperBound(), x.getValueForDisplay(local.getX()).doubleValue())); } private Point2D point(double sourceX, double sourceY) { if (x.getScene() == null || y.getScene() == null) return null; Point2D xPoint = x.localToScene(x.getDisplayPosition(sourceX), 0), yPoint = y.localToScene(0, y.getDisplayPosition(sourceY)); return overlay.sceneToLocal(xPoint.getX(), yPoint.getY()); } private static void line(Line line, Point2D from, Point2D to) { if (from == null || to == null) return; line.setStartX(from.getX()); line.setStartY(from.getY()); line.setEndX(to.getX()); line.setEndY(to.getY()); }
    /**
     * niceStep rounds to 1, 2, 5 or 10 times a power of ten, with raw values below 1 using power
     * 1; 33.6 has power 10 and fraction 3.36, so it becomes 50.
     */
    private static javafx.util.StringConverter<String> converter(java.util.function.Function<String, String> display) { return new javafx.util.StringConverter<>() { public String toString(String value) { return value == null ? "" : display.apply(value); } public String fromString(String value) { return value; } }; } private static double niceStep(double raw) { double power = java.lang.Math.pow(10, java.lang.Math.floor(java.lang.Math.log10(java.lang.Math.max(1, raw)))); double fraction = raw / power; return power * (fraction <= 1.5 ? 1 : fraction <= 3 ? 2 : fraction <= 7.5 ? 5 : 10); }
    // keeps the first and last point plus each bucket's lowest and highest rating, so peaks survive downsampling
    static List<PlayerProfileData.RatingPoint> sample(final List<PlayerProfileData.RatingPoint> points, final int maxPoints) {
        // Lists no larger than the limit are returned as they are, with no copy.
        if (points.size() <= maxPoints) return points; ArrayList<PlayerProfileData.RatingPoint> result = new ArrayList<>(); result.add(points.get(0));
        // Each bucket adds at most two points, so the result keeps both ends plus up to 2 ×
        // buckets; for 10,000 points and a limit of 1800 that is 899 buckets of about 11.12
        // interior points each.
        int buckets = java.lang.Math.max(1, (maxPoints - 2) / 2); double size = (points.size() - 2d) / buckets;
        // Buckets cover only indices 1 through size − 2, since the first and last points are added
        // separately, and to is exclusive and capped so the last point never falls in a bucket.
        for (int bucket = 0; bucket < buckets; bucket++) { int from = 1 + (int) (bucket * size), to = java.lang.Math.min(points.size() - 1, 1 + (int) ((bucket + 1) * size)); int min = from, max = from;
            for (int index = from + 1; index < to; index++) { if (points.get(index).rating() < points.get(min).rating()) min = index; if (points.get(index).rating() > points.get(max).rating()) max = index; }
            // The lowest and highest points are added in index order, so the sampled series keeps
            // its original order along the x axis.
            result.add(points.get(java.lang.Math.min(min, max))); if (min != max) result.add(points.get(java.lang.Math.max(min, max))); }
        result.add(points.get(points.size() - 1)); return result;
    }
}
