/*
 * Builds the replay performance panel as a tree of JavaFX nodes. The outer pane starts collapsed
 * and holds a status label, a retry button and a breakdown box. The breakdown box holds a player
 * selector, summary and history labels, a five-column metrics table, a formula label, an
 * income-by-minute line chart and a collapsed help pane. Each node the controller needs is
 * assigned into one of its fields as soon as it is created, both retry buttons call the
 * controller's retry, and all visible texts are looked up by key in the supplied resource bundle.
 * The order is fixed: choose the controller, create and wire every node, record the root, then
 * call the controller's initialize, so getRoot and getController return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.replay.ReplayPerformanceController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The raw ComboBox, TableView, TableColumn and LineChart types used in build are what the rawtypes
 * and unchecked suppressions cover.
 */
@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class PerformanceBreakdownBuilder implements Fx2jBuilder<ReplayPerformanceController, TitledPane> {
    // Receives the created nodes; set at the start of build and read again by the button handlers
    // each time they fire.
    private ReplayPerformanceController controller;
    private TitledPane root;

    @Override
    public ReplayPerformanceController getController() {
        return controller;
    }

    // A controller passed by the caller takes precedence, and the factory is asked for a
    // ReplayPerformanceController only when none is passed. If both arguments are null the field
    // keeps whatever it already held, so a first call needs at least one of them, because build
    // writes into the controller immediately.
    private void setController(ReplayPerformanceController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReplayPerformanceController) controllerFactory.apply(ReplayPerformanceController.class);
        }
    }

    @Override
    public TitledPane getRoot() {
        return root;
    }

    private void setRoot(TitledPane root) {
        this.root = root;
    }

    @Override
    public void build(ReplayPerformanceController builderProvidedController, TitledPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // This must come first, since every following step stores a node into a field of the
        // chosen controller.
        setController(builderProvidedController, controllerFactory);
        TitledPane performanceRoot = new TitledPane();
        controller.performanceRoot = performanceRoot;
        performanceRoot.setId("performanceRoot");
        VBox contentBox = new VBox();
            Label statusLabel = new Label();
            controller.statusLabel = statusLabel;
            statusLabel.setId("statusLabel");
            statusLabel.setWrapText(true);
            contentBox.getChildren().add(statusLabel);
            Button retryButton = new Button();
            controller.retryButton = retryButton;
            retryButton.setId("retryButton");
            // ResourceBundle.getString throws MissingResourceException for an absent key, so every
            // key used in build must exist in the bundle or the whole panel fails to build.
            retryButton.setText(resources.getString("replay.performance.retry"));
            // The lambda reads the builder's controller field when the button is pressed, not when
            // the lambda is created, so it calls whichever controller this builder holds at that
            // moment.
            retryButton.setOnAction((event) -> {controller.retry();});
            contentBox.getChildren().add(retryButton);
            // The status label and retry button are siblings of this box in contentBox, not its
            // children, so anything the controller does to breakdown leaves them untouched.
            VBox breakdown = new VBox();
            controller.breakdown = breakdown;
            breakdown.setId("breakdown");
            HBox playerRow = new HBox();
                Label playerLabel = new Label();
                playerLabel.setText(resources.getString("replay.performance.player"));
                playerRow.getChildren().add(playerLabel);
                ComboBox playerChoice = new ComboBox();
                controller.playerChoice = playerChoice;
                playerChoice.setId("playerChoice");
                playerChoice.setPrefWidth(310.0);
                playerChoice.getStyleClass().add("performance-player-select");
                playerRow.getChildren().add(playerChoice);
                Region spacer = new Region();
                // The spacer takes all spare width in the row, so the label and selector stay at
                // the left and the header retry button is pushed to the right edge.
                javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
                playerRow.getChildren().add(spacer);
                // Second retry button, shown next to the player selector
                Button headerRetryButton = new Button();
                    // Unlike the first retry button, this one is not stored on the controller, so
                    // its action is its only link to the controller, and the controller cannot
                    // reach the node itself.
                    headerRetryButton.setText(resources.getString("replay.performance.retry"));
                    headerRetryButton.setOnAction((event) -> {controller.retry();});
                    playerRow.getChildren().add(headerRetryButton);
                playerRow.setAlignment(Pos.CENTER_LEFT);
                playerRow.setSpacing(10.0);
                breakdown.getChildren().add(playerRow);
                Label summaryLabel = new Label();
                controller.summaryLabel = summaryLabel;
                summaryLabel.setId("summaryLabel");
                summaryLabel.getStyleClass().add("performance-score");
                summaryLabel.setWrapText(true);
                breakdown.getChildren().add(summaryLabel);
                Label historyLabel = new Label();
                controller.historyLabel = historyLabel;
                historyLabel.setId("historyLabel");
                historyLabel.getStyleClass().add("performance-muted");
                historyLabel.setWrapText(true);
                breakdown.getChildren().add(historyLabel);
                TableView metricsTable = new TableView();
                controller.metricsTable = metricsTable;
                metricsTable.setId("metricsTable");
                metricsTable.setEditable(false);
                // A fixed cell size of 48, together with a height pinned at 230 by equal min, max
                // and pref values, means the table never grows. Since 230 / 48 ≈ 4.8, fewer than
                // five rows fit even before the header takes its share, and further rows are
                // reached by scrolling.
                metricsTable.setFixedCellSize(48.0);
                metricsTable.setMaxHeight(230.0);
                metricsTable.setMinHeight(230.0);
                metricsTable.setPrefHeight(230.0);
                metricsTable.getStyleClass().add("performance-metrics");
                // No cell value factory is set on any column here; each column object is handed to
                // the controller instead.
                TableColumn metricColumn = new TableColumn();
                controller.metricColumn = metricColumn;
                metricColumn.setId("metricColumn");
                metricColumn.setMaxWidth(210.0);
                metricColumn.setMinWidth(160.0);
                metricColumn.setPrefWidth(185.0);
                metricColumn.setSortable(false);
                metricColumn.setText(resources.getString("replay.performance.column.metric"));
                metricsTable.getColumns().add(metricColumn);
                TableColumn valueColumn = new TableColumn();
                controller.valueColumn = valueColumn;
                valueColumn.setId("valueColumn");
                valueColumn.setMaxWidth(145.0);
                valueColumn.setMinWidth(110.0);
                valueColumn.setPrefWidth(130.0);
                valueColumn.setSortable(false);
                valueColumn.getStyleClass().add("performance-numeric");
                valueColumn.setText(resources.getString("replay.performance.column.value"));
                metricsTable.getColumns().add(valueColumn);
                TableColumn meanColumn = new TableColumn();
                controller.meanColumn = meanColumn;
                meanColumn.setId("meanColumn");
                meanColumn.setMaxWidth(160.0);
                meanColumn.setMinWidth(110.0);
                meanColumn.setPrefWidth(140.0);
                meanColumn.setSortable(false);
                meanColumn.getStyleClass().add("performance-numeric");
                meanColumn.setText(resources.getString("replay.performance.column.mean"));
                metricsTable.getColumns().add(meanColumn);
                TableColumn pointsColumn = new TableColumn();
                controller.pointsColumn = pointsColumn;
                pointsColumn.setId("pointsColumn");
                pointsColumn.setMaxWidth(80.0);
                pointsColumn.setMinWidth(65.0);
                pointsColumn.setPrefWidth(75.0);
                pointsColumn.setSortable(false);
                pointsColumn.getStyleClass().add("performance-points");
                pointsColumn.setText(resources.getString("replay.performance.column.points"));
                metricsTable.getColumns().add(pointsColumn);
                // The explanation column has a minimum but no maximum width. The preferred widths
                // of the five columns add up to 185 + 130 + 140 + 75 + 520 = 1050.
                TableColumn explanationColumn = new TableColumn();
                controller.explanationColumn = explanationColumn;
                explanationColumn.setId("explanationColumn");
                explanationColumn.setMinWidth(230.0);
                explanationColumn.setPrefWidth(520.0);
                explanationColumn.setSortable(false);
                explanationColumn.setText(resources.getString("replay.performance.column.why"));
                metricsTable.getColumns().add(explanationColumn);
                // This policy keeps the columns within the table's width and lets the last column
                // absorb width changes; the explanation column is last and has no maximum, so it
                // is the one free to stretch.
                metricsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
                breakdown.getChildren().add(metricsTable);
                Label formulaLabel = new Label();
                controller.formulaLabel = formulaLabel;
                formulaLabel.setId("formulaLabel");
                // An unbounded maximum width lets the label fill the breakdown box, so its text
                // wraps at the box edge rather than at the text's own preferred width.
                formulaLabel.setMaxWidth(Double.POSITIVE_INFINITY);
                formulaLabel.getStyleClass().add("performance-formula");
                formulaLabel.setWrapText(true);
                breakdown.getChildren().add(formulaLabel);
                // With the default auto-ranging, forcing zero into range on both axes makes the
                // chart start at minute 0 and income 0. For example, incomes between 500 and 900
                // still plot on an axis that begins at 0.
                NumberAxis minuteAxis = new NumberAxis();
                    minuteAxis.setForceZeroInRange(true);
                    minuteAxis.setLabel(resources.getString("replay.performance.chart.minute"));
                    minuteAxis.setMinorTickVisible(false);
                    NumberAxis incomeAxis = new NumberAxis();
                        incomeAxis.setForceZeroInRange(true);
                        incomeAxis.setLabel(resources.getString("replay.performance.chart.income"));
                        LineChart incomeChart = new LineChart(minuteAxis, incomeAxis);
                        controller.incomeChart = incomeChart;
                        incomeChart.setId("incomeChart");
                        // With animation off, data changes are redrawn at once instead of easing
                        // in.
                        incomeChart.setAnimated(false);
                        incomeChart.setMinHeight(220.0);
                        incomeChart.setPrefHeight(260.0);
                        incomeChart.setTitle(resources.getString("replay.performance.chart.title"));
                        breakdown.getChildren().add(incomeChart);
                // The help pane itself is not stored on the controller, though both of its labels
                // are; it starts collapsed and without animation.
                TitledPane helpPane = new TitledPane();
                    VBox helpContent = new VBox();
                        Label ruleLabel = new Label();
                        controller.ruleLabel = ruleLabel;
                        ruleLabel.setId("ruleLabel");
                        ruleLabel.setText(resources.getString("replay.performance.rule"));
                        ruleLabel.setWrapText(true);
                        helpContent.getChildren().add(ruleLabel);
                        Label historyNoteLabel = new Label();
                        controller.historyNoteLabel = historyNoteLabel;
                        historyNoteLabel.setId("historyNoteLabel");
                        historyNoteLabel.getStyleClass().add("performance-muted");
                        historyNoteLabel.setText(resources.getString("replay.performance.historyNote"));
                        historyNoteLabel.setWrapText(true);
                        helpContent.getChildren().add(historyNoteLabel);
                        helpContent.setSpacing(8.0);
                        helpPane.setContent(helpContent);
                    helpPane.setAnimated(false);
                    helpPane.setExpanded(false);
                    helpPane.getStyleClass().add("performance-help");
                    helpPane.setText(resources.getString("replay.performance.help"));
                    breakdown.getChildren().add(helpPane);
                breakdown.setSpacing(14.0);
                contentBox.getChildren().add(breakdown);
            contentBox.setSpacing(10.0);
            performanceRoot.setContent(contentBox);
        // The outer pane also starts collapsed and without animation, so the whole panel shows
        // only its title until it is expanded.
        performanceRoot.setAnimated(false);
        performanceRoot.setExpanded(false);
        performanceRoot.setMaxWidth(Double.POSITIVE_INFINITY);
        performanceRoot.getStyleClass().add("replay-performance-pane");
        performanceRoot.setText(resources.getString("replay.performance.title"));
        setRoot(performanceRoot);
        // Every injected field is set and the root is recorded before this call, so initialize
        // runs against a fully built panel.
        controller.initialize();
    }

}
