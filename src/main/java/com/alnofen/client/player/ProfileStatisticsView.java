/*
 * Shows a player's statistics report in two switchable sections, performance and activity, under a
 * toolbar with section toggles, a scope caption and a full-history button. showReport stores the
 * report, drops both cached pages and updates the toolbar, then selectSection builds the requested
 * page on first use and swaps it into the stack pane. The performance page is assembled from
 * TableViews made by the col/record/rate/signed/table helpers and from insight panels, laid out in
 * responsive grids through ProfileUi. Search text and row limits of the teammates and opponents
 * tables live in view-level maps, so a page rebuilt for a new report starts from the previous
 * filter and limit.
 */
package com.alnofen.client.player;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.preferences.ProfilePrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class ProfileStatisticsView extends VBox {
	private final I18n i18n;
	private final IntConsumer openPlayer;
	private final ProfilePrefs prefs;
	private final Runnable save;
	private final StackPane page = new StackPane();
	private final ToggleButton performance = new ToggleButton();
	private final ToggleButton activity = new ToggleButton();
	/**
	 * Scroll-wrapped pages cached per section; each is built on its first selection and nulled by
	 * every showReport so it is rebuilt from the new report.
	 */
	private Node performancePage, activityPage;
	private PlayerProfileData.Report report;
	private final Label scope = new Label();
	private final Button full = new Button();
	/**
	 * No-op until setLoadFull replaces it; the button's action reads this field at click time, so
	 * a runnable set after construction is the one that runs.
	 */
	private Runnable loadFull = () -> {
	};
	/**
	 * Keyed by "teammates" or "opponents"; these outlive the performance page, unlike the
	 * per-panel limits in periodInsight, which restart at 5 on every rebuild.
	 */
	private final Map<String, String> queries = new HashMap<>();
	private final Map<String, Integer> limits = new HashMap<>();

	public ProfileStatisticsView(I18n i18n, MapService maps, IntConsumer openPlayer) {
		this(i18n, maps, openPlayer, new ProfilePrefs(), () -> {
		});
	}

	public ProfileStatisticsView(I18n i18n, MapService maps, IntConsumer openPlayer, ProfilePrefs prefs, Runnable save) {
		// 14 is the vertical spacing between the toolbar row and the page.
		super(14);
		this.i18n = i18n;
		this.openPlayer = openPlayer;
		this.prefs = prefs;
		this.save = save;
		// A zero minimum lets a parent shrink this view below its content's preferred size instead
		// of overflowing.
		setMinSize(0, 0);
		performance.setText(i18n.get("profile.statistics.performance"));
		activity.setText(i18n.get("profile.report.activity"));
		performance.setId("profile-performance-button");
		activity.setId("profile-activity-button");
		ToggleGroup group = new ToggleGroup();
		performance.setToggleGroup(group);
		activity.setToggleGroup(group);
		performance.setOnAction(e -> selectSection("overview"));
		activity.setOnAction(e -> selectSection("activity"));
		// Keep one section selected at all times.
		group.selectedToggleProperty().addListener((o, a, b) -> {
			if (b == null) {
				group.selectToggle(a);
			}
		});
		full.setText(i18n.get("profile.history.loadFull"));
		full.setOnAction(e -> loadFull.run());
		scope.getStyleClass().add("profile-caption");
		scope.setWrapText(true);
		// The growing spacer pushes the scope caption and the full-history button to the right end
		// of the toolbar.
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox toolbar = new HBox(8, performance, activity, spacer, scope, full);
		toolbar.setAlignment(Pos.CENTER_LEFT);
		page.setId("profile-report-page");
		page.setMinSize(0, 0);
		VBox.setVgrow(page, Priority.ALWAYS);
		getChildren().setAll(toolbar, page);
	}

	public void setLoadFull(Runnable loadFull) {
		this.loadFull = loadFull;
	}

	public void showReport(PlayerProfileData.Report report) {
		// Reuses whichever section is currently selected, so replacing the report keeps the user
		// on the same section.
		showReport(report, selectedSection());
	}

	public void showReport(PlayerProfileData.Report report, String section) {
		this.report = report;
		// Only the requested section is built right away; the other one is built from this report
		// the first time it is selected.
		performancePage = null;
		activityPage = null;
		scope.setText(ProfileUi.scope(i18n, report));
		// Hidden once the report covers the full history; managed follows visibility so the hidden
		// button takes no toolbar space.
		full.setVisible(!report.fullHistory());
		full.setManaged(full.isVisible());
		selectSection(section);
	}

	public String selectedSection() {
		return activity.isSelected() ? "activity" : "overview";
	}

	public void selectSection(String key) {
		// Before the first report nothing is built or shown, even if a toggle button was clicked.
		if (report == null) {
			return;
		}
		if ("activity".equals(key)) {
			// Setting the toggle here keeps the buttons in step when a section is chosen from code
			// rather than by a click.
			activity.setSelected(true);
			if (activityPage == null) {
				// The activity view gets the shared prefs and save callback so its own settings
				// can be stored.
				ProfileActivityView view = new ProfileActivityView(i18n, prefs, save);
				view.showReport(report);
				activityPage = ProfileUi.scroll(view);
			}
			showPage(activityPage);
		} else {
			performance.setSelected(true);
			if (performancePage == null) {
				performancePage = ProfileUi.scroll(performance());
			}
			showPage(performancePage);
		}
	}

	private void showPage(Node target) {
		// Children are replaced only when the target is not already the sole child, so selecting
		// the shown section again leaves the node tree untouched.
		if (page.getChildren().size() != 1 || page.getChildren().get(0) != target) {
			page.getChildren().setAll(target);
		}
	}

	private Node performance() {
		// With no loaded games the whole page is a single caption instead of empty tables.
		if (report.loadedGames() == 0) {
			return ProfileUi.caption(i18n.get("profile.report.empty"));
		}
		VBox body = new VBox(18);
		body.setId("profile-performance-page");
		body.getChildren().add(summary());

		// The average column divides rating change by games and returns 0 when games is 0; for
		// example +30 over 6 games shows 5.
		TableView<PlayerProfileData.ReportQueue> queues = table(report.queues(), col("queue", PlayerProfileData.ReportQueue::queue, q -> ProfileUi.queue(i18n, q.queue())), col("games", PlayerProfileData.ReportQueue::games), record(PlayerProfileData.ReportQueue::wins, PlayerProfileData.ReportQueue::losses, PlayerProfileData.ReportQueue::draws), rate(PlayerProfileData.ReportQueue::wins, PlayerProfileData.ReportQueue::losses), signed("ratingChange", PlayerProfileData.ReportQueue::ratingChange), signed("average", q -> q.games() == 0 ? 0 : q.ratingChange() / q.games()));
		// Rows with faction codes outside 1 to 4 are dropped; the kept codes map to message keys
		// through faction().
		TableView<PlayerProfileData.ReportFaction> factions = table(report.factions().stream().filter(f -> f.faction() >= 1 && f.faction() <= 4).toList(), col("faction", PlayerProfileData.ReportFaction::faction, f -> i18n.get("profile.faction." + faction(f.faction()))), col("games", PlayerProfileData.ReportFaction::games), record(PlayerProfileData.ReportFaction::wins, PlayerProfileData.ReportFaction::losses, PlayerProfileData.ReportFaction::draws), rate(PlayerProfileData.ReportFaction::wins, PlayerProfileData.ReportFaction::losses));
		GridPane overview = new GridPane();
		overview.setHgap(16);
		overview.setVgap(16);
		// The width function gives two columns at 900 and above and one below that.
		ProfileUi.responsive(overview, List.of(ProfileUi.panel(i18n.get("profile.report.queues"), queues), ProfileUi.panel(i18n.get("profile.report.months"), periodTable(report.months())), ProfileUi.panel(i18n.get("profile.report.factions"), factions)), w -> w >= 900 ? 2 : 1);
		body.getChildren().add(overview);

		GridPane relations = new GridPane();
		relations.setHgap(16);
		relations.setVgap(16);
		ProfileUi.responsive(relations, List.of(relations("teammates", report.teammates()), relations("opponents", report.opponents())), w -> w >= 900 ? 2 : 1);
		body.getChildren().add(relations);

		GridPane insights = new GridPane();
		insights.setHgap(12);
		insights.setVgap(12);
		// Seven insight panels, laid out two per row from width 700 and one per row below it.
		ProfileUi.responsive(insights, List.of(periodInsight("bestMonths", report.bestMonths(), true), periodInsight("worstMonths", report.worstMonths(), false), periodInsight("bestDays", report.bestDays(), true), periodInsight("worstDays", report.worstDays(), false), mapInsight("mapsGaining", report.mapsGaining(), true), mapInsight("mapsLosing", report.mapsLosing(), false), runbacks()), w -> w >= 700 ? 2 : 1);
		VBox insightPanel = ProfileUi.panel(i18n.get("profile.statistics.insights"), insights);
		insightPanel.setId("profile-insights");
		body.getChildren().add(insightPanel);
		body.getChildren().add(ProfileUi.caption(i18n.get("profile.report.rules")));
		return body;
	}

	private Node summary() {
		HBox record = ProfileUi.record(i18n, report.wins(), report.losses(), report.draws());
		// The tile value is the streak length and its caption is the date span from streakDates,
		// empty for a zero-length streak.
		VBox wins = ProfileUi.stat(i18n.get("profile.report.winStreak"), Integer.toString(report.maxWinStreak().size()), streakDates(report.maxWinStreak()));
		VBox losses = ProfileUi.stat(i18n.get("profile.report.lossStreak"), Integer.toString(report.maxLossStreak().size()), streakDates(report.maxLossStreak()));
		// The last argument is false for an empty streak, so a streak of 0 gets tone() with an
		// inactive flag.
		ProfileUi.tone(wins, true, report.maxWinStreak().size() > 0);
		ProfileUi.tone(losses, false, report.maxLossStreak().size() > 0);
		List<VBox> tiles = List.of(
				ProfileUi.stat(i18n.get("profile.report.loadedGames"), integer(report.loadedGames()), ""),
				ProfileUi.stat(i18n.get("profile.report.rankedGames"), integer(report.rankedGames()), ""),
				ProfileUi.stat(i18n.get("profile.report.unrankedGames"), integer(report.unrankedGames()), ""),
				ProfileUi.stat(i18n.get("profile.report.draws"), integer(report.draws()), ""),
				ProfileUi.stat(i18n.get("profile.report.recordFull"), record, ProfileUi.recordBar(report.wins(), report.losses(), report.draws())),
				ProfileUi.stat(i18n.get("profile.winRate"), ProfileUi.percent(i18n, report.wins(), report.losses()), ""),
				ProfileUi.stat(i18n.get("profile.report.recentRate"), percent(report.recentWins(), report.recentDecided()), ""),
				ProfileUi.stat(i18n.get("profile.report.averageMinutes"), report.loadedGames() == 0 ? "—" : number(report.averageMinutes()) + " " + i18n.get("profile.report.minutes"), ""),
				wins, losses);
		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(12);
		// Column count steps with width; for example width 800 gives 4 columns, so the ten tiles
		// fill 3 rows.
		ProfileUi.responsive(grid, tiles, w -> w >= 950 ? 5 : w >= 760 ? 4 : w >= 570 ? 3 : 2);
		// Results of unknown outcome are reported in a caption under the grid rather than as a
		// tile.
		return new VBox(10, grid, ProfileUi.caption(i18n.get("profile.statistics.unknown", report.unknownResults())));
	}

	private VBox periodInsight(String key, List<PlayerProfileData.Period> rows, boolean good) {
		VBox content = new VBox(10);
		// One-element array so the render and button lambdas can change the limit; it starts at 5
		// and grows by 5 per click.
		int[] limit = {5};
		Button more = new Button(i18n.get("profile.report.more"));
		Runnable render = () -> {
			content.getChildren().clear();
			// The min keeps subList in range; with 12 rows and limit 10 ten rows show and the
			// button stays visible, after one click the limit is 15, all 12 show and the button
			// hides.
			for (PlayerProfileData.Period row : rows.subList(0, Math.min(limit[0], rows.size()))) {
				Region gap = new Region();
				HBox.setHgrow(gap, Priority.ALWAYS);
				HBox head = new HBox(10, ProfileUi.label(period(row.period()), "profile-card-title"), gap, ProfileUi.signed(i18n, row.ratingChange()));
				content.getChildren().add(new VBox(4, head, new HBox(10, ProfileUi.caption(i18n.get("profile.activity.games", row.games())), ProfileUi.record(i18n, row.wins(), row.losses(), row.draws()), ProfileUi.caption(ProfileUi.percent(i18n, row.wins(), row.losses())))));
			}
			// Managed follows visibility so a hidden button leaves no gap in the panel.
			more.setVisible(limit[0] < rows.size());
			more.setManaged(more.isVisible());
		};
		more.setOnAction(e -> {
			limit[0] += 5;
			render.run();
		});
		// The first render fills the content before the panel is assembled.
		render.run();
		VBox panel = ProfileUi.panel(i18n.get("profile.report." + key), content, more);
		// The no-results caption is added after rendering; with no rows the more button stays
		// hidden, so render never runs again to clear it.
		if (rows.isEmpty()) {
			content.getChildren().add(ProfileUi.caption(i18n.get("profile.insight.noResults")));
		}
		// The worst-run caption goes only on the worst-months panel and only when the report's
		// worst loss streak is positive.
		if ("worstMonths".equals(key) && report.worstLossStreak() > 0) {
			panel.getChildren().add(ProfileUi.caption(i18n.get("profile.report.worstRun", report.worstLossStreak())));
		}
		ProfileUi.tone(panel, good, !rows.isEmpty());
		return panel;
	}

	private VBox mapInsight(String key, List<PlayerProfileData.MapTrend> rows, boolean good) {
		VBox contents = new VBox(10);
		for (PlayerProfileData.MapTrend row : rows) {
			Region gap = new Region();
			HBox.setHgrow(gap, Priority.ALWAYS);
			// Generated maps use a fixed label, otherwise a non-blank map name is shown, and null
			// or blank names fall back to the unknown-map text.
			Label title = ProfileUi.label(row.generated() ? i18n.get("profile.maps.generated") : row.map() != null && !row.map().isBlank() ? row.map() : i18n.get("profile.matches.unknownMap"), "profile-card-title");
			title.setWrapText(true);
			contents.getChildren().add(new VBox(4, new HBox(10, title, gap, ProfileUi.signed(i18n, row.ratingChange())), ProfileUi.caption(i18n.get("profile.activity.games", row.games()))));
		}
		if (rows.isEmpty()) {
			contents.getChildren().add(ProfileUi.caption(i18n.get("profile.insight.noResults")));
		}
		// The footer caption gives the report's recent period, formatted from recentFrom and
		// recentTo.
		VBox panel = ProfileUi.panel(i18n.get("profile.report." + key), contents, ProfileUi.caption(i18n.get("profile.report.recentPeriod", ProfileUi.date(i18n, report.recentFrom()), ProfileUi.date(i18n, report.recentTo()))));
		ProfileUi.tone(panel, good, !rows.isEmpty());
		return panel;
	}

	private VBox runbacks() {
		VBox rows = new VBox(10);
		for (PlayerProfileData.Runback row : report.runbacks()) {
			Hyperlink link = new Hyperlink(row.login());
			link.setOnAction(e -> openPlayer.accept(row.playerId()));
			// This view's percent divides wins by games; for example 3 wins in 4 games shows 75%,
			// and 0 games shows a dash.
			Label early = ProfileUi.label(percent(row.earlyWins(), row.earlyGames()), "profile-negative");
			Label late = ProfileUi.label(percent(row.lateWins(), row.lateGames()), "profile-positive");
			rows.getChildren().add(new VBox(3, link, new HBox(8, early, ProfileUi.caption("→"), late, ProfileUi.caption(i18n.get("profile.activity.games", row.lateGames())))));
		}
		if (report.runbacks().isEmpty()) {
			rows.getChildren().add(ProfileUi.caption(i18n.get("profile.insight.noResults")));
		}
		VBox panel = ProfileUi.panel(i18n.get("profile.report.runbacks"), rows, ProfileUi.caption(i18n.get("profile.report.runbackRules")));
		// The first flag is always true here, and the tone is active only when the report has
		// runbacks.
		ProfileUi.tone(panel, true, !report.runbacks().isEmpty());
		return panel;
	}

	private VBox relations(String key, List<PlayerProfileData.Relation> all) {
		TextField search = new TextField();
		search.setPromptText(i18n.get("profile.report.search"));
		search.setId("profile-" + key + "-search");
		// The stored query is set before the text listener is attached, so restoring it does not
		// reset the stored limit.
		search.setText(queries.getOrDefault(key, ""));
		// One-element array holding the row limit, restored from the limits map with 10 as
		// default.
		int[] limit = {limits.getOrDefault(key, 10)};
		// The column value is the login, used for sorting; the cell factory below shows it as a
		// hyperlink.
		TableColumn<PlayerProfileData.Relation, Object> player = col("player", PlayerProfileData.Relation::login);
		player.setCellFactory(c -> new TableCell<>() {
			final Hyperlink link = new Hyperlink();

			{
				link.setOnAction(e -> {
					// The row is read at click time because cells are reused for different rows as
					// the table scrolls or re-sorts.
					PlayerProfileData.Relation row = getTableRow().getItem();
					if (row != null) {
						openPlayer.accept(row.playerId());
					}
				});
			}

			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				setText(null);
				link.setText(item == null ? "" : item.toString());
				// Empty cells show no graphic, and a null item gives the link empty text.
				setGraphic(empty ? null : link);
			}
		});
		// The table starts empty and render fills it; win rate sorts by the wins-per-game ratio,
		// is null with no games, and the lost column negates lost so it appears with a minus sign.
		TableView<PlayerProfileData.Relation> table = table(List.of(), player, col("games", PlayerProfileData.Relation::games), col("winRate", r -> r.games() == 0 ? null : (double) r.wins() / r.games(), r -> percent(r.wins(), r.games())), signed("net", PlayerProfileData.Relation::net), signed("gained", PlayerProfileData.Relation::gained), signed("lost", r -> -r.lost()));
		// Largest row count shown so far, so the table never shrinks while filtering.
		int[] capacity = {Math.min(limit[0], all.size())};
		Button more = new Button(i18n.get("profile.report.more"));
		Runnable render = () -> {
			String query = search.getText().strip().toLowerCase(i18n.getUserSpecificLocale());
			List<PlayerProfileData.Relation> rows = all.stream().filter(r -> r.login().toLowerCase(i18n.getUserSpecificLocale()).contains(query)).toList();
			// Matching is a case-insensitive substring test on the login using the user's locale;
			// an empty query matches every row.
			List<PlayerProfileData.Relation> page = rows.subList(0, Math.min(limit[0], rows.size()));
			// Items are replaced and re-sorted only when the visible page changes, which reapplies
			// the user's column sort to the new rows.
			if (!table.getItems().equals(page)) {
				table.getItems().setAll(page);
				table.sort();
			}
			// For example with 25 relations and limit 10 the capacity is 10, so filtering down to
			// 3 matches keeps room for 10 rows.
			capacity[0] = Math.max(capacity[0], Math.min(limit[0], all.size()));
			height(table, capacity[0]);
			more.setVisible(limit[0] < rows.size());
		};
		search.textProperty().addListener((o, a, b) -> {
			queries.put(key, b);
			// A changed query restarts at 10 rows, both for this panel and in the stored limits.
			limit[0] = 10;
			limits.put(key, 10);
			render.run();
		});
		more.setOnAction(e -> {
			// Each click adds 20 rows and stores the new limit, so 10 becomes 30, then 50.
			limit[0] += 20;
			limits.put(key, limit[0]);
			render.run();
		});
		render.run();
		return ProfileUi.panel(i18n.get("profile.report." + key), search, table, more, ProfileUi.caption(i18n.get("profile.report.relationRules")));
	}

	private TableView<PlayerProfileData.Period> periodTable(List<PlayerProfileData.Period> rows) {
		// The list is copied before reversing so the report's own list keeps its order; the table
		// lists the rows in the reverse of the report's order.
		ArrayList<PlayerProfileData.Period> reversed = new ArrayList<>(rows);
		Collections.reverse(reversed);
		return table(reversed, col("period", PlayerProfileData.Period::period, p -> period(p.period())), col("games", PlayerProfileData.Period::games), record(PlayerProfileData.Period::wins, PlayerProfileData.Period::losses, PlayerProfileData.Period::draws), rate(PlayerProfileData.Period::wins, PlayerProfileData.Period::losses), signed("ratingChange", PlayerProfileData.Period::ratingChange));
	}

	private <T> TableColumn<T, Object> record(ToLongFunction<T> wins, ToLongFunction<T> losses,
			ToLongFunction<T> draws) {
		// The cell value is the win count, which drives sorting; the cell shows the full record as
		// a graphic instead.
		TableColumn<T, Object> column = col("record", row -> wins.applyAsLong(row));
		column.setMinWidth(80);
		column.setCellFactory(c -> new TableCell<>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				setText(null);
				setGraphic(null);
				// The row comes from the table row because the item holds only the win count;
				// without a row no graphic is shown.
				T row = getTableRow() == null ? null : getTableRow().getItem();
				if (!empty && row != null) {
					setGraphic(ProfileUi.record(i18n, wins.applyAsLong(row), losses.applyAsLong(row),
							draws.applyAsLong(row)));
				}
			}
		});
		return column;
	}

	private <T> TableColumn<T, Object> rate(ToLongFunction<T> wins, ToLongFunction<T> losses) {
		return col("winRate", row -> {
			long w = wins.applyAsLong(row), l = losses.applyAsLong(row);
			// Null when no game was decided; for example 3 wins and 1 loss gives a sort value of
			// 0.75.
			return w + l == 0 ? null : (double) w / (w + l);
		}, row -> ProfileUi.percent(i18n, wins.applyAsLong(row), losses.applyAsLong(row)));
	}

	private <T> TableColumn<T, Object> col(String key, Function<T, ?> value) {
		return col(key, value, row -> {
			Object item = value.apply(row);
			// Default text: a dash for null, locale number formatting for numbers, toString for
			// anything else.
			return item == null ? "—" : item instanceof Number n ? number(n.doubleValue()) : item.toString();
		});
	}

	private <T> TableColumn<T, Object> col(String key, Function<T, ?> value, Function<T, String> display) {
		// ratingChange and winRate headers use statistics message keys; every other key reads
		// "profile.report." plus the key.
		TableColumn<T, Object> column = new TableColumn<>(i18n.get(key.equals("ratingChange") ? "profile.statistics.delta" : key.equals("winRate") ? "profile.statistics.winRate" : "profile.report." + key));
		column.setMinWidth(42);
		column.setPrefWidth(85);
		if (key.equals("period")) {
			column.setMinWidth(115);
			column.setPrefWidth(120);
		} else if (key.equals("player")) {
			column.setMinWidth(100);
			column.setPrefWidth(140);
		} else if (key.equals("games")) {
			column.setMinWidth(42);
			column.setPrefWidth(50);
		} else if (key.equals("ratingChange") || key.equals("winRate")) {
			column.setMinWidth(65);
			column.setPrefWidth(75);
		}
		// The cell value is the raw value, so sorting compares numbers or strings rather than
		// display text.
		column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(value.apply(c.getValue())));
		column.setCellFactory(c -> new TableCell<>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				T row = getTableRow() == null ? null : getTableRow().getItem();
				// Text is computed from the whole row, so the shown text can differ from the value
				// used for sorting.
				setText(!empty && row != null ? display.apply(row) : null);
			}
		});
		return column;
	}

	private <T> TableColumn<T, Object> signed(String key, ToDoubleFunction<T> value) {
		// The value is boxed as a Double, so sorting is numeric while the cell shows a signed
		// graphic.
		TableColumn<T, Object> column = col(key, row -> value.applyAsDouble(row));
		column.setCellFactory(c -> new TableCell<>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				setText(null);
				// A non-numeric or empty cell gets no graphic.
				setGraphic(!empty && item instanceof Number n ? ProfileUi.signed(i18n, n.doubleValue()) : null);
			}
		});
		return column;
	}

	@SafeVarargs
	private <T> TableView<T> table(List<T> rows, TableColumn<T, Object>... columns) {
		TableView<T> table = new TableView<>(FXCollections.observableArrayList(rows));
		table.getColumns().setAll(columns);
		// The fixed row height matches the 35 per row that height() uses, so a table's height fits
		// its row count.
		table.setFixedCellSize(35);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		table.getStyleClass().add("profile-report-table");
		table.setPlaceholder(ProfileUi.caption(i18n.get("profile.report.empty")));
		// Initial height comes from the row count; relation tables start with no rows and are
		// resized by their render.
		height(table, rows.size());
		return table;
	}

	// Header plus one fixed-size row per item, between 1 and 30 rows.
	private static void height(TableView<?> table, int size) {
		// For example 0 rows give 83, 12 rows give 468, and 50 rows are capped at 30 for 1098.
		double height = 48 + 35 * Math.max(1, Math.min(30, size));
		table.setMinHeight(height);
		table.setPrefHeight(height);
		table.setMaxHeight(height);
	}

	private String period(String value) {
		// Seven-character values go to month formatting; anything else, including null, goes to
		// date formatting.
		return value != null && value.length() == 7 ? ProfileUi.month(i18n, value) : ProfileUi.date(i18n, value);
	}

	private String streakDates(PlayerProfileData.Streak streak) {
		if (streak.size() == 0) {
			return "";
		}
		// When both ends have at least seven characters only their first seven are compared,
		// giving one month if they match and a month range if not; otherwise both full values are
		// shown as dates.
		if (streak.first().length() >= 7 && streak.last().length() >= 7) {
			String first = streak.first().substring(0, 7);
			String last = streak.last().substring(0, 7);
			return first.equals(last) ? ProfileUi.month(i18n, first) : ProfileUi.month(i18n, first) + " → " + ProfileUi.month(i18n, last);
		}
		return ProfileUi.date(i18n, streak.first()) + " → " + ProfileUi.date(i18n, streak.last());
	}

	private String integer(long value) {
		return ProfileUi.integer(i18n, value);
	}

	private String number(double value) {
		return ProfileUi.number(i18n, value);
	}

	private String percent(long wins, long total) {
		// A zero total gives a dash instead of dividing by zero; for example 2 wins of 8 shows
		// 25%.
		return total == 0 ? "—" : number(100.0 * wins / total) + "%";
	}

	private static String faction(int value) {
		// Codes 1 to 4 map to faction message keys; any other code maps to "unknown".
		return switch (value) {
		case 1 -> "uef";
		case 2 -> "aeon";
		case 3 -> "cybran";
		case 4 -> "seraphim";
		default -> "unknown";
		};
	}
}
