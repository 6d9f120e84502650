/*
 * Builds a player profile's activity tab from a report: summary tiles, a stacked bar chart of
 * hours per queue by month or year, a weekday-by-hour heatmap in local time, and panels for
 * faction share and game-count milestones. showReport clears and rebuilds the whole tab and stores
 * the report's activity and fullHistory flag, which renderChart, factions and milestones read
 * later. The chart, axes, legend, empty label and chartHost are long-lived fields reused across
 * reports. Changing the scale picker writes the choice to prefs, runs save and redraws only the
 * chart.
 */
package com.alnofen.client.player;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.ProfilePrefs;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.geometry.Pos;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** Activity tab: stacked month/year queue chart, week heatmap, milestones, and faction share. */
final class ProfileActivityView extends VBox {
    private final I18n i18n;
    private final ProfilePrefs prefs;
    private final Runnable save;
    /**
     * chartHost outlives each report and is moved into the fresh panel that every showReport call
     * builds.
     */
    private final VBox chartHost = new VBox(12); private final ComboBox<String> scale = new ComboBox<>();
    /**
     * Set by showReport; renderChart does nothing while activity is null.
     */
    private PlayerProfileData.Activity activity; private boolean fullHistory;
    private final CategoryAxis timeAxis = new CategoryAxis();
    private final NumberAxis hoursAxis = new NumberAxis();
    private final StackedBarChart<String, Number> timeline = new StackedBarChart<>(timeAxis, hoursAxis);
    private final FlowPane legend = new FlowPane(14, 8); private final Label empty = new Label();
    /**
     * Queue order of the legend now on screen, compared in renderChart so the legend is rebuilt
     * only when that order changes.
     */
    private List<String> legendQueues = List.of();

    ProfileActivityView(I18n i18n, ProfilePrefs prefs, Runnable save) {
        super(18); this.i18n = i18n; this.prefs = prefs; this.save = save;
        timeline.setId("profile-activity-chart"); scale.setId("profile-activity-scale");
        hoursAxis.setLabel(i18n.get("profile.activity.hoursAxis"));
        timeline.setAnimated(false); timeline.setLegendVisible(false); timeline.setCategoryGap(5);
        timeline.setMinHeight(270); timeline.setPrefHeight(270); timeline.setMaxHeight(270);
        empty.setText(i18n.get("profile.report.empty"));
        // Mouse-transparent because it sits over the chart in a StackPane and would otherwise
        // block the bar tooltips.
        empty.getStyleClass().add("profile-caption"); empty.setMouseTransparent(true);
        legend.setMinHeight(18);
        chartHost.getChildren().addAll(new StackPane(timeline, empty), legend);
    }

    void showReport(PlayerProfileData.Report report) {
        // The fields are set before the null check, so a later renderChart call also sees the null
        // activity and stops.
        getChildren().clear(); activity = report.activity(); fullHistory = report.fullHistory();
        if (activity == null) { getChildren().add(ProfileUi.caption(i18n.get("profile.activity.unavailable"))); return; }
        // recent sums minutes over a twelve-month window ending at the current UTC month, M−11
        // through M inclusive; periods must parse as year-month text.
        YearMonth thisMonth = YearMonth.now(ZoneOffset.UTC);
        long recent = activity.months().stream().filter(m -> {
            YearMonth month = YearMonth.parse(m.period());
            return !month.isBefore(thisMonth.minusMonths(11)) && !month.isAfter(thisMonth);
        }).mapToLong(PlayerProfileData.ActivityMonth::minutes).sum();
        // Months with zero minutes are filtered out, so an all-idle history yields null and the
        // tile shows a dash.
        PlayerProfileData.ActivityMonth busiest = activity.months().stream()
                .filter(m -> m.minutes() > 0)
                .max(Comparator.comparingLong(PlayerProfileData.ActivityMonth::minutes)).orElse(null);
        String first = activity.milestones().stream().filter(m -> m.games() == 1)
                .map(PlayerProfileData.Milestone::reached).findFirst().orElse(null);
        getChildren().add(ProfileUi.tiles(List.of(
                ProfileUi.stat(i18n.get("profile.activity.total"), ProfileUi.hours(i18n, activity.playedMinutes()),
                        i18n.get(fullHistory ? "profile.activity.scope" : "profile.history.partial")),
                ProfileUi.stat(i18n.get("profile.activity.lastYear"), ProfileUi.hours(i18n, recent), ""),
                ProfileUi.stat(i18n.get("profile.activity.perWeek"), ProfileUi.hours(i18n, Math.round(recent / 52.0)), ""),
                ProfileUi.stat(i18n.get("profile.activity.busiest"),
                        busiest == null ? "—" : ProfileUi.month(i18n, busiest.period()),
                        busiest == null ? "" : ProfileUi.hours(i18n, busiest.minutes())),
                ProfileUi.stat(i18n.get("profile.activity.first"), ProfileUi.date(i18n, first), "")
        )));

        scale.getItems().setAll("months", "years");
        scale.setConverter(new StringConverter<>() {
            @Override public String toString(String value) { return i18n.get("profile.activity." + value); }
            @Override public String fromString(String value) { return value; }
        });
        // Any stored value other than "years", including null, falls back to the month scale.
        scale.setValue("years".equals(prefs.getActivityScale()) ? "years" : "months");
        // The preference is stored and saved before the chart is redrawn with the new scale.
        scale.setOnAction(e -> { prefs.setActivityScale(scale.getValue()); save.run(); renderChart(); });
        HBox chartTitle = new HBox(12, ProfileUi.label(i18n.get("profile.activity.timeline"), "profile-card-title"), scale);
        chartTitle.setAlignment(Pos.CENTER_LEFT);
        // The panel's first child is removed so the row holding the title and scale picker leads
        // it.
        VBox chartPanel = ProfileUi.panel("", chartTitle, chartHost); chartPanel.getChildren().remove(0);
        // renderChart reads both activity and the scale value, so it runs only after both are set.
        getChildren().add(chartPanel); renderChart();
        getChildren().add(heatmap(activity.weekMinutes()));
        GridPane pair = new GridPane(); pair.setHgap(16); pair.setVgap(16);
        // Factions and milestones sit side by side at widths of 650 or more, otherwise stacked.
        ProfileUi.responsive(pair, List.of(factions(), milestones()), width -> width >= 650 ? 2 : 1);
        getChildren().add(pair);
        getChildren().add(ProfileUi.caption(i18n.get(activity.complete() ? "profile.activity.note" : "profile.activity.incomplete")));
    }

    private void renderChart() {
        if (activity == null) return;
        // TreeMap keeps periods in lexical order, which for year-month and year text is
        // chronological; grouped holds games then minutes, parts holds minutes per queue.
        TreeMap<String, long[]> grouped = new TreeMap<>(); TreeMap<String, Map<String, Long>> parts = new TreeMap<>();
        List<PlayerProfileData.ActivityMonth> months = activity.months();
        // The month scale keeps only the last 24 list entries (30 entries give subList(6, 30));
        // the year scale uses every entry.
        if (!"years".equals(scale.getValue())) months = months.subList(Math.max(0, months.size() - 24), months.size());
        for (PlayerProfileData.ActivityMonth m : months) {
            String key = "years".equals(scale.getValue()) ? m.period().substring(0, 4) : m.period();
            long[] count = grouped.computeIfAbsent(key, k -> new long[2]);
            count[0] += m.games(); count[1] += m.minutes();
            Map<String, Long> queues = parts.computeIfAbsent(key, k -> new LinkedHashMap<>());
            // merge adds up repeated queue entries within one period.
            for (PlayerProfileData.QueueMinutes q : m.queues()) queues.merge(q.queue(), q.minutes(), Long::sum);
        }
        LinkedHashSet<String> queueNames = new LinkedHashSet<>();
        List.of("global", "ladder_1v1", "tmm2v2", "tmm_2v2", "tmm3v3", "tmm_3v3", "tmm4v4", "tmm_4v4_full_share",
                "tmm_4v4_share_until_death")
                .forEach(q -> { if (activity.months().stream().flatMap(m -> m.queues().stream()).anyMatch(p -> p.queue().equals(q))) queueNames.add(q); });
        // Queues are collected from all months, not the 24-month slice, so a queue absent from the
        // slice still gets an all-zero series and a legend entry.
        activity.months().forEach(m -> m.queues().forEach(q -> queueNames.add(q.queue())));
        List<String> nextLegend = List.copyOf(queueNames);
        boolean rebuildLegend = !legendQueues.equals(nextLegend); if (rebuildLegend) { legendQueues = nextLegend; legend.getChildren().clear(); }
        ArrayList<XYChart.Series<String, Number>> seriesList = new ArrayList<>();
        for (String queue : queueNames) {
            XYChart.Series<String, Number> series = new XYChart.Series<>(); series.setName(ProfileUi.queue(i18n, queue));
            String color = ProfileUi.queueColor(queue);
            for (String period : grouped.keySet()) {
                // Every queue gets a point for every period, zero when missing, so the stacked
                // categories line up; 90 minutes plot as 1.5 hours.
                XYChart.Data<String, Number> data = new XYChart.Data<>(period, parts.get(period).getOrDefault(queue, 0L) / 60.0);
                series.getData().add(data);
                // The chart creates bar nodes later, so colour and tooltip are applied when the
                // node appears; a seven-character period is shown as a month, anything else as a
                // year.
                data.nodeProperty().addListener((observable, oldNode, node) -> {
                    if (node == null) return;
                    node.setStyle("-fx-bar-fill: " + color + ";");
                    Tooltip.install(node, new Tooltip((period.length() == 7 ? ProfileUi.month(i18n, period) : period) + "\n" + ProfileUi.queue(i18n, queue) + ": " + ProfileUi.hours(i18n, parts.get(period).getOrDefault(queue, 0L)) + "\n" + i18n.get("profile.activity.games", grouped.get(period)[0])));
                });
            }
            seriesList.add(series);
            if (rebuildLegend) {
                Region swatch = new Region(); swatch.setMinSize(9, 9); swatch.setPrefSize(9, 9); swatch.setMaxSize(9, 9);
                swatch.setStyle("-fx-background-color: " + color + ";");
                HBox item = new HBox(5, swatch, ProfileUi.caption(ProfileUi.queue(i18n, queue))); item.setAlignment(Pos.CENTER_LEFT); legend.getChildren().add(item);
            }
        }
        timeline.getData().setAll(seriesList);
        // With no periods the chart is hidden and the empty label shown.
        timeline.setVisible(!grouped.isEmpty()); empty.setVisible(grouped.isEmpty());
    }

    private VBox heatmap(List<Long> utc) {
        // Uses the offset in force right now, so a daylight-saving change at another time of year
        // is not reflected in the heatmap.
        int offset = ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 60;
        long[] week = localWeek(utc, offset); long max = Arrays.stream(week).max().orElse(0);
        // A fixed 38-pixel column holds day names; each of the 24 hour columns gets 1/25 of the
        // width.
        GridPane grid = new GridPane(); grid.setHgap(3); grid.setVgap(5); grid.getColumnConstraints().add(new ColumnConstraints(38));
        for (int hour = 0; hour < 24; hour++) {
            ColumnConstraints col = new ColumnConstraints(); col.setPercentWidth(100.0 / 25); grid.getColumnConstraints().add(col);
            // Hour labels every three hours go in row 8, leaving row 7 empty below the last day
            // row.
            if (hour % 3 == 0) grid.add(ProfileUi.caption(String.format("%02d", hour)), hour + 1, 8);
        }
        for (int day = 0; day < 7; day++) {
            // Row 0 is Monday, since DayOfWeek.of(1) is Monday.
            String name = java.time.DayOfWeek.of(day + 1).getDisplayName(TextStyle.SHORT, i18n.getUserSpecificLocale());
            grid.add(ProfileUi.caption(name), 0, day);
            for (int hour = 0; hour < 24; hour++) {
                long value = week[day * 24 + hour]; Region cell = new Region();
                cell.setMinSize(6, 17); cell.setPrefSize(16, 19); cell.setMaxSize(Double.MAX_VALUE, 19);
                cell.getStyleClass().add("profile-heatmap-cell");
                // Opacity rises linearly from .15 to 1: a value of half the max gives .575; zero
                // cells keep the style-class look.
                if (value > 0 && max > 0) cell.setStyle("-fx-background-color: rgba(102,181,130," + (.15 + .85 * value / max) + ");");
                // (hour + 1) % 24 makes the last slot read 23:00–00:00.
                Tooltip.install(cell, new Tooltip(name + " " + String.format("%02d:00–%02d:00", hour, (hour + 1) % 24) + "\n" + ProfileUi.hours(i18n, value)));
                grid.add(cell, hour + 1, day);
            }
        }
        return ProfileUi.panel(i18n.get("profile.activity.week"), grid,
                ProfileUi.caption(i18n.get("profile.activity.localTime", ZoneId.systemDefault().toString())));
    }

    /** Shifts a week of UTC hourly minutes (168 slots) to the viewer's timezone. */
    static long[] localWeek(List<Long> utc, int offsetMinutes) {
        long[] result = new long[168];
        // A null or wrong-sized list yields an all-zero week.
        if (utc == null || utc.size() != 168) return result;
        // The offset is rounded to whole hours: +330 minutes becomes 6 and −330 becomes −5, since
        // Math.round rounds halves up.
        int shift = Math.round(offsetMinutes / 60f);
        // Slot i moves to i + shift with wraparound, so slot 167 with shift +2 lands in slot 1;
        // null entries become 0 and negatives are clamped to 0.
        for (int i = 0; i < 168; i++) result[Math.floorMod(i + shift, 168)] = utc.get(i) == null ? 0 : Math.max(0, utc.get(i));
        return result;
    }

    private VBox factions() {
        // The total includes entries later skipped for an id outside 1–4, so the shown bars can
        // add up to less than 1.
        VBox rows = new VBox(14); long total = activity.factions().stream().mapToLong(PlayerProfileData.FactionTime::minutes).sum();
        for (PlayerProfileData.FactionTime faction : activity.factions()) {
            if (faction.faction() < 1 || faction.faction() > 4) continue;
            String key = switch (faction.faction()) { case 1 -> "uef"; case 2 -> "aeon"; case 3 -> "cybran"; default -> "seraphim"; };
            Region icon = new Region(); icon.getStyleClass().addAll("icon", key + "-icon");
            icon.setMinSize(15, 15); icon.setMaxSize(15, 15); Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox head = new HBox(8, icon, ProfileUi.label(i18n.get("profile.faction." + key)), spacer,
                    ProfileUi.caption(ProfileUi.hours(i18n, faction.minutes())));
            head.setAlignment(Pos.CENTER_LEFT);
            // A zero total gives empty bars rather than dividing by zero.
            ProgressBar bar = new ProgressBar(total == 0 ? 0 : (double) faction.minutes() / total);
            bar.setMaxWidth(Double.MAX_VALUE); bar.getStyleClass().add("profile-faction-time-" + key);
            rows.getChildren().add(new VBox(5, head, bar));
        }
        // Placeholder when no faction passed the id check.
        if (rows.getChildren().isEmpty()) rows.getChildren().add(ProfileUi.caption(i18n.get("profile.factions.empty")));
        return ProfileUi.panel(i18n.get("profile.activity.factions"), rows);
    }

    private VBox milestones() {
        // Without full history only a note is shown, since milestone dates would be incomplete.
        if (!fullHistory) return ProfileUi.panel(i18n.get("profile.activity.milestones"),
                ProfileUi.caption(i18n.get("profile.activity.fullMilestones")));
        VBox rows = new VBox(12);
        // Each threshold is matched by exact game count, so a milestone recorded at any other
        // count is never shown.
        for (long milestone : new long[]{1, 10, 100, 1000, 10000}) {
            Optional<PlayerProfileData.Milestone> found = activity.milestones().stream().filter(m -> m.games() == milestone).findFirst();
            Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
            Label date = ProfileUi.caption(found.map(m -> ProfileUi.date(i18n, m.reached())).orElse(i18n.get("profile.activity.notReached")));
            HBox row = new HBox(10, ProfileUi.label(found.isPresent() ? "✓" : "○", found.isPresent() ? "profile-positive" : "profile-neutral"),
                    ProfileUi.label(i18n.get("profile.activity.games", milestone)), spacer, date);
            rows.getChildren().add(row);
        }
        return ProfileUi.panel(i18n.get("profile.activity.milestones"), rows, ProfileUi.caption(i18n.get("profile.activity.scope")));
    }
}
