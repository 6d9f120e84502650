/*
 * Shows a game's post-game performance report in a collapsible pane and fetches it only when the
 * pane is first expanded. setGameId resets every view and bumps a generation counter. request
 * stamps its fetch with the new generation and applies the result on the FX thread only if no
 * reset or later request has happened since, so a late answer for an earlier game is dropped. A
 * recorded report fills the rule text and the player list, then preselects the current user.
 * Selecting a player calls showPlayer, which rebuilds the summary, formula line, metrics table and
 * income chart. explanation turns each metric into text using the report version and any
 * configured weights.
 */
package com.alnofen.client.replay;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Displays the post-game performance report of a replay. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReplayPerformanceController implements Controller<Node> {
  private final GapApiAccessor api;
  private final I18n i18n;
  private final PlayerService playerService;

  public TitledPane performanceRoot;
  public VBox breakdown;
  public Label statusLabel;
  public Button retryButton;
  public ComboBox<ReplayPerformance.Player> playerChoice;
  public Label summaryLabel, historyLabel, formulaLabel, ruleLabel, historyNoteLabel;
  public TableView<ReplayPerformance.Metric> metricsTable;
  public TableColumn<ReplayPerformance.Metric, String> metricColumn;
  public TableColumn<ReplayPerformance.Metric, String> valueColumn;
  public TableColumn<ReplayPerformance.Metric, String> meanColumn;
  public TableColumn<ReplayPerformance.Metric, String> pointsColumn;
  public TableColumn<ReplayPerformance.Metric, String> explanationColumn;
  public LineChart<Number, Number> incomeChart;

  /**
   * Counter raised by setGameId and by each request; a pending callback compares its captured
   * value to this one to learn whether it is stale.
   */
  private int gameId;
  private long generation;
  /**
   * Set by request so that expanding the pane again does not refetch; only setGameId and retry
   * clear it.
   */
  private boolean requested;
  private ReplayPerformance report;
  /**
   * Cache for loadReport, reused while pending or once it holds a recorded report.
   */
  private CompletableFuture<ReplayPerformance> reportFuture;

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(statusLabel, retryButton, breakdown);
    // Metric labels come from translation keys built from the metric key, e.g. key "mass" reads
    // "replay.performance.metric.mass".
    metricColumn.setCellValueFactory(
        cell -> text(i18n.get("replay.performance.metric." + cell.getValue().key())));
    valueColumn.setCellValueFactory(
        cell -> text(number(cell.getValue().value(), 4)));
    meanColumn.setCellValueFactory(
        cell -> text(number(cell.getValue().mean(), 4)));
    pointsColumn.setCellValueFactory(
        cell -> text(signed(cell.getValue().points(), 4)));
    explanationColumn.setCellValueFactory(
        cell -> text(explanation(cell.getValue())));
    // Every column gets the same cell, which shows its text plus a tooltip holding the full value.
    // On the points column only, the cell also sets the "positive" or "negative" pseudo-class from
    // the row metric's sign for styling.
    for (TableColumn<ReplayPerformance.Metric, String> column : List.of(
        metricColumn, valueColumn, meanColumn, pointsColumn, explanationColumn)) {
      column.setCellFactory(ignored -> new TableCell<>() {
        @Override
        protected void updateItem(String value, boolean empty) {
          super.updateItem(value, empty);
          setText(empty ? null : value);
          setTooltip(empty || value == null ? null : new Tooltip(value));
          // The row can be absent while the cell is not yet attached, so the metric may be null
          // and both pseudo-classes are then cleared.
          ReplayPerformance.Metric metric = getTableRow() == null
              ? null : getTableRow().getItem();
          pseudoClassStateChanged(PseudoClass.getPseudoClass("positive"), !empty
              && column == pointsColumn && metric != null && metric.points() > 0);
          pseudoClassStateChanged(PseudoClass.getPseudoClass("negative"), !empty
              && column == pointsColumn && metric != null && metric.points() < 0);
        }
      });
    }
    // Replaces the factory the loop just gave this column. Text is wrapped in a Label whose
    // maximum width follows the column width minus 24, so long explanations wrap instead of being
    // cut off.
    explanationColumn.setCellFactory(ignored -> new TableCell<>() {
      private final Label content = new Label();

      {
        content.setWrapText(true);
        content.maxWidthProperty().bind(explanationColumn.widthProperty().subtract(24));
      }

      @Override
      protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        content.setText(empty ? null : value);
        setGraphic(empty ? null : content);
        setTooltip(empty || value == null ? null : new Tooltip(value));
      }
    });
    // The dropdown entries and the closed box both use the same login-plus-score rendering.
    playerChoice.setCellFactory(ignored -> playerCell());
    playerChoice.setButtonCell(playerCell());
    // Any change of selection redraws the breakdown; a null value is ignored by showPlayer.
    playerChoice.valueProperty().addListener((obs, old, player) -> showPlayer(player));
    // The report is loaded lazily, on the first expansion only; collapsing does nothing.
    performanceRoot.expandedProperty().addListener((obs, old, expanded) -> {
      if (expanded) request();
    });
    // Starts in the no-game state: id 0 shows the local message, and request refuses to fetch.
    setGameId(0);
  }

  /**
   * Resets every view and the cached future, and raises generation so any pending callback ignores
   * its result. The pane is collapsed, so the next expansion triggers a fresh request for the new
   * id.
   */
  public void setGameId(int id) {
    generation++;
    gameId = id;
    requested = false;
    report = null;
    reportFuture = null;
    playerChoice.getItems().clear();
    metricsTable.getItems().clear();
    incomeChart.getData().clear();
    breakdown.setVisible(false);
    retryButton.setVisible(false);
    statusLabel.setVisible(true);
    statusLabel.setText(i18n.get(id > 0
        ? "replay.performance.open" : "replay.performance.local"));
    performanceRoot.setExpanded(false);
  }

  /**
   * Fetches and shows the report at most once per game id until retry or setGameId. Its ticket,
   * ++generation, also invalidates an earlier request still in flight.
   */
  private void request() {
    if (requested || gameId <= 0) return;
    requested = true;
    long ticket = ++generation;
    statusLabel.setVisible(true);
    statusLabel.setText(i18n.get("replay.performance.loading"));
    retryButton.setVisible(false);
    loadReport()
        .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
          if (ticket != generation) return;
          if (error != null) {
            statusLabel.setText(i18n.get("replay.performance.error"));
            retryButton.setVisible(true);
            return;
          }
          // Only status "RECORDED" with at least one player shows the breakdown. "NOT_RATED" gets
          // its own message; any other status, an empty player list or a null result shows the
          // missing message. The retry button is offered in every case.
          if (result == null || !"RECORDED".equals(result.status())
              || result.players() == null || result.players().isEmpty()) {
            statusLabel.setText(i18n.get(result != null && "NOT_RATED".equals(result.status())
                ? "replay.performance.notRated" : "replay.performance.missing"));
            retryButton.setVisible(true);
            return;
          }
          report = result;
          // Picks the rule text by version: 4 and above V4, exactly 3 V3, exactly 2 V2, anything
          // lower the base text.
          ruleLabel.setText(i18n.get(result.version() >= 4
              ? "replay.performance.ruleV4"
              : result.version() == 3 ? "replay.performance.ruleV3"
                  : result.version() >= 2 ? "replay.performance.ruleV2"
                      : "replay.performance.rule"));
          // A configured formula replaces that text with its revision, divisor and the four
          // weights. For example, an economy weight of 0.5 yields "<economy label> × 0.5", and the
          // weight entries are joined by "; ".
          if (result.formula() != null) {
            String weights = List.of("economy", "mass", "reclaim", "energy").stream()
                .map(key -> i18n.get("replay.performance.metric." + key)
                    + " × " + number(result.formula().weight(key), 4))
                .collect(Collectors.joining("; "));
            ruleLabel.setText(i18n.get("replay.performance.ruleConfigured",
                result.formula().revision(), weights,
                number(result.formula().scoreDivisor(), 4)));
          }
          historyNoteLabel.setText(i18n.get(result.version() >= 3
              ? "replay.performance.historyNoteV3"
              : result.version() >= 2
                  ? "replay.performance.historyNoteV2"
                  : "replay.performance.historyNote"));
          statusLabel.setVisible(false);
          breakdown.setVisible(true);
          playerChoice.setItems(FXCollections.observableArrayList(result.players()));
          // Preselects the entry whose playerId equals the logged-in player's id. It falls back to
          // the first player when nobody is logged in or no id matches.
          PlayerBean self = playerService.getCurrentPlayer();
          ReplayPerformance.Player selected = self == null
              ? result.players().get(0)
              : result.players().stream()
                  .filter(player -> player.playerId() == self.getId().intValue())
                  .findFirst()
                  .orElse(result.players().get(0));
          // Setting the value fires the selection listener, which calls showPlayer.
          playerChoice.setValue(selected);
        }));
  }

  /**
   * Loads the replay report without mutating the visible report state. A pending or recorded
   * result is reused; otherwise the report is requested again.
   */
  public CompletableFuture<ReplayPerformance> loadReport() {
    // Without a server game id there is nothing to fetch, so the future completes with null.
    if (gameId <= 0) return CompletableFuture.completedFuture(null);
    if (reportFuture != null) {
      if (!reportFuture.isDone()) {
        return reportFuture;
      }
      // A result that failed, was null or had any status other than "RECORDED" is fetched again
      // rather than served from cache.
      if (!reportFuture.isCompletedExceptionally()) {
        ReplayPerformance saved = reportFuture.getNow(null);
        if (saved != null && "RECORDED".equals(saved.status())) {
          return reportFuture;
        }
      }
    }
    // The request is limited to 15 seconds; the new future replaces the cache.
    reportFuture = api.getReplayPerformance(gameId).timeout(Duration.ofSeconds(15)).toFuture();
    return reportFuture;
  }

  /**
   * Clears the guard flag and the cache so request always performs a new fetch.
   */
  public void retry() {
    requested = false;
    reportFuture = null;
    request();
  }

  private ListCell<ReplayPerformance.Player> playerCell() {
    return new ListCell<>() {
      @Override
      protected void updateItem(ReplayPerformance.Player player, boolean empty) {
        super.updateItem(player, empty);
        // Each entry shows the login and the match score, signed, to two decimals.
        setText(empty || player == null ? null : i18n.get("replay.performance.choice",
            player.login(), signed(player.matchScore(), 2)));
      }
    };
  }

  private void showPlayer(ReplayPerformance.Player player) {
    // Ignored until a report has loaded, since the divisor, version and mean income come from the
    // report.
    if (player == null || report == null) return;
    summaryLabel.setText(i18n.get("replay.performance.summary",
        player.login(), signed(player.matchScore(), 4)));
    summaryLabel.pseudoClassStateChanged(PseudoClass.getPseudoClass("positive"),
        player.matchScore() > 0);
    summaryLabel.pseudoClassStateChanged(PseudoClass.getPseudoClass("negative"),
        player.matchScore() < 0);
    // A missing previous rating is shown as a dash.
    String before = player.ratingBefore() == null ? "—"
        : signed(player.ratingBefore(), 2);
    historyLabel.setText(i18n.get(report.version() >= 3
        ? "replay.performance.historyV3"
        : report.version() >= 2
            ? "replay.performance.historyV2"
            : "replay.performance.history",
        before, signed(player.ratingAfter(), 2), player.gamesAfter()));
    if (player.ratingChange() != null) {
      historyLabel.setText(historyLabel.getText() + "  "
          + i18n.get("replay.performance.change", signed(player.ratingChange(), 2)));
    }
    // Rebuilds the score as a sum of metric points. For points 0.5, −0.25 and 1 this gives "EXP =
    // (0.5 − 0.25 + 1)", and a negative first term gets a leading "−".
    StringBuilder formula = new StringBuilder("EXP = (");
    for (int i = 0; i < player.metrics().size(); i++) {
      double points = player.metrics().get(i).points();
      if (i > 0) formula.append(points < 0 ? " − " : " + ");
      else if (points < 0) formula.append("−");
      formula.append(number(Math.abs(points), 4));
    }
    // The divisor is the configured one, else 4 for version 1, else 1. For version 1 without a
    // formula and score 0.3125, the line reads "(0.5 − 0.25 + 1) / 4 = +0.3125"; a divisor of 1 is
    // not printed.
    double divisor = report.formula() == null
        ? (report.version() == 1 ? 4 : 1) : report.formula().scoreDivisor();
    formula.append(")");
    if (divisor != 1.0) formula.append(" / ").append(number(divisor, 4));
    formulaLabel.setText(formula.append(" = ")
        .append(signed(player.matchScore(), 4)).toString());
    metricsTable.setItems(FXCollections.observableArrayList(player.metrics()));

    incomeChart.getData().clear();
    // Point symbols are drawn only for up to 120 samples, which keeps long games readable.
    incomeChart.setCreateSymbols(player.massIncome().size() <= 120);
    // The x-axis is fixed from 0 to the longer series' length, at least 1. The tick unit
    // ceil(minutes/12) keeps about twelve ticks, e.g. 30 minutes gives a tick every 3.
    int minutes = Math.max(1, Math.max(player.massIncome().size(),
        report.meanMassIncome().size()));
    NumberAxis minuteAxis = (NumberAxis) incomeChart.getXAxis();
    minuteAxis.setAutoRanging(false);
    minuteAxis.setLowerBound(0);
    minuteAxis.setUpperBound(minutes);
    minuteAxis.setTickUnit(Math.max(1, Math.ceil(minutes / 12.0)));
    addSeries(player.login(), player.massIncome());
    addSeries(i18n.get("replay.performance.matchMean"), report.meanMassIncome());
  }

  /**
   * Adds one series with sample i plotted at minute i+1. Each point's tooltip is attached only
   * once the chart supplies a node for that point.
   */
  private void addSeries(String name, List<Double> values) {
    XYChart.Series<Number, Number> series = new XYChart.Series<>();
    series.setName(name);
    for (int minute = 0; minute < values.size(); minute++) {
      XYChart.Data<Number, Number> point = new XYChart.Data<>(minute + 1, values.get(minute));
      // The loop variable is copied so the listener lambda can capture it.
      int index = minute;
      point.nodeProperty().addListener((obs, old, node) -> {
        if (node == null) return;
        Tooltip.install(node, new Tooltip(i18n.get("replay.performance.sample",
            index + 1, number(values.get(index), 4))));
      });
      series.getData().add(point);
    }
    incomeChart.getData().add(series);
  }

  String explanation(ReplayPerformance.Metric metric) {
    // Without a configured formula, economy in version 2 and later is explained by the
    // income-minutes text alone, with no position or weight.
    if (report != null && report.formula() == null
        && report.version() >= 3
        && "economy".equals(metric.key())) {
      return i18n.get("replay.performance.incomeMinutesV3");
    }
    if (report != null && report.formula() == null
        && report.version() >= 2
        && "economy".equals(metric.key())) {
      return i18n.get("replay.performance.incomeMinutesV2");
    }
    String detail = switch (metric.key()) {
      case "economy" -> i18n.get(report != null && report.version() >= 3
          ? "replay.performance.incomeMinutesV3"
          : "replay.performance.incomeSum");
      // Mass and energy show their ratio as numerator and denominator; a zero denominator gets the
      // zero-cost text instead.
      case "mass", "energy" -> metric.denominator() == 0
          ? i18n.get("replay.performance.zeroCost")
          : i18n.get("replay.performance.ratio",
              number(metric.numerator(), 2), number(metric.denominator(), 2));
      case "reclaim" -> i18n.get("replay.performance.reclaimed");
      default -> "";
    };
    // From version 4 on, reclaim is weighted at 0.2 unless a formula gives its weight.
    boolean weightedReclaim = report != null && report.version() >= 4
        && "reclaim".equals(metric.key());
    // Uses the formula's weight if present, else 0.2 for reclaim from version 4, else 1.
    double weight = report != null && report.formula() != null
        ? report.formula().weight(metric.key())
        : weightedReclaim ? 0.2 : 1.0;
    if (weight == 0) {
      return detail + "; " + i18n.get("replay.performance.metricDisabled");
    }
    // Converts points back into steps from the mean. For example, reclaim with 0.6 points and
    // weight 0.2 is 3 steps above; a weight of 0 was handled above, which avoids the division.
    double steps = Math.round(Math.abs(metric.points()) / weight);
    String position = metric.points() == 0
        ? i18n.get("replay.performance.equal")
        : i18n.get(metric.points() > 0
            ? "replay.performance.above" : "replay.performance.below", steps);
    // The weight note is added only when a formula was given or reclaim was weighted by version.
    return detail + "; " + position + (!weightedReclaim
        && (report == null || report.formula() == null)
        ? "" : "; " + i18n.get("replay.performance.metricWeight",
            number(weight, 4), signed(metric.points(), 4)));
  }

  private ReadOnlyStringWrapper text(String value) {
    return new ReadOnlyStringWrapper(value);
  }

  /**
   * Formats in the user's locale with at most the given number of decimals, dropping trailing
   * zeros; e.g. 0.5 with 4 digits reads "0.5" in English.
   */
  private String number(double value, int digits) {
    NumberFormat format = NumberFormat.getNumberInstance(i18n.getUserSpecificLocale());
    format.setMaximumFractionDigits(digits);
    return format.format(value);
  }

  /**
   * Only positive values get an explicit "+"; negatives carry the formatter's minus sign, and zero
   * is unsigned.
   */
  private String signed(double value, int digits) {
    return (value > 0 ? "+" : "") + number(value, digits);
  }

  @Override
  public Node getRoot() {
    return performanceRoot;
  }
}
