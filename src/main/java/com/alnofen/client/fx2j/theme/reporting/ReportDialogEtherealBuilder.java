/*
 * Builds the report dialog's node tree in plain Java: a VBox root holding a centered title header
 * and a padded four-column GridPane with the report form, a submit button, a separator and an
 * eight-column table of previous reports. build first resolves the controller, then creates each
 * node, writes it into the matching controller field and sets its id, localized text and grid
 * cell. Only after all that does it store the root and call controller.initialize(). getController
 * and getRoot return what build stored, so both yield null on a fresh builder before build runs.
 */
package com.alnofen.client.fx2j.theme.reporting;

import com.alnofen.client.reporting.ReportDialogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Implements the fx2j builder contract for ReportDialogController with a VBox root; one instance
 * holds the controller and root from its latest build.
 */
public class ReportDialogEtherealBuilder implements Fx2jBuilder<ReportDialogController, VBox> {

    /**
     * Set only through setController; if build is given neither a controller nor a factory on a
     * fresh builder, this stays null and build throws NullPointerException at the first field
     * injection.
     */
    private ReportDialogController controller;
    private VBox root;

    @Override
    public ReportDialogController getController() {
        return controller;
    }

    /**
     * A controller passed in takes precedence and the factory is consulted only when it is null;
     * the cast throws ClassCastException if the factory returns some other type, and with both
     * arguments null the field keeps whatever it already held.
     */
    private void setController(ReportDialogController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReportDialogController) controllerFactory.apply(ReportDialogController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Every string comes from resources.getString, so a missing key throws
     * MissingResourceException partway through, leaving the controller with only the fields
     * injected so far.
     */
    @Override
    public void build(ReportDialogController builderProvidedController, VBox builderProvidedRoot,
                      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must run before any node is created, because each node is written straight into a
        // controller field.
        setController(builderProvidedController, controllerFactory);

        final VBox reportDialogRoot = new VBox();
        // Field injection like this repeats for each node the controller needs; plain labels, the
        // separator and layout constraints are never handed to the controller.
        controller.reportDialogRoot = reportDialogRoot;

        reportDialogRoot.setId("reportDialogRoot");

        // Header Box
        final HBox headerBox = new HBox();

        final Label reportLabel = new Label();

        controller.reportLabel = reportLabel;

        reportLabel.setId("reportLabel");
        // An unbounded max width lets the label stretch across the header box instead of staying
        // at its text width.
        reportLabel.setMaxWidth(Double.MAX_VALUE);
        reportLabel.getStyleClass().add("h2");
        reportLabel.setText(resources.getString("report.title"));

        headerBox.getChildren().add(reportLabel);
        headerBox.setAlignment(Pos.CENTER);
        headerBox.setSpacing(20.0);
        headerBox.getStyleClass().add("user-info-header-area");
        reportDialogRoot.getChildren().add(headerBox);

        // Report form and previous reports
        final GridPane gridPane = new GridPane();
        final Label userSearchLabel = new Label();

        userSearchLabel.getStyleClass().add("h3");
        userSearchLabel.setText(resources.getString("report.userSearch"));

        // Grid cells are (column, row); labels sit in column 0 or 2 and are right-aligned so they
        // line up against the field to their right.
        GridPane.setColumnIndex(userSearchLabel, 0);
        GridPane.setHalignment(userSearchLabel, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(userSearchLabel, 0);

        gridPane.getChildren().add(userSearchLabel);

        final TextField offender = new TextField();

        controller.offender = offender;

        offender.setId("offender");
        offender.setMaxHeight(Double.POSITIVE_INFINITY);
        offender.setPromptText(resources.getString("report.offender"));

        GridPane.setColumnIndex(offender, 1);
        // A span of 3 from column 1 stretches the field over columns 1 to 3, matching the width of
        // the description area below.
        GridPane.setColumnSpan(offender, 3);
        GridPane.setRowIndex(offender, 0);

        gridPane.getChildren().add(offender);

        final Label descriptionLabel = new Label();

        descriptionLabel.getStyleClass().add("h3");
        descriptionLabel.setText(resources.getString("report.description"));

        GridPane.setColumnIndex(descriptionLabel, 0);
        GridPane.setHalignment(descriptionLabel, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(descriptionLabel, 1);

        gridPane.getChildren().add(descriptionLabel);

        final TextArea reportDescription = new TextArea();

        controller.reportDescription = reportDescription;

        reportDescription.setId("reportDescription");
        reportDescription.setMaxHeight(Double.POSITIVE_INFINITY);
        reportDescription.setPromptText(resources.getString("report.description.placeholder"));

        GridPane.setColumnIndex(reportDescription, 1);
        GridPane.setColumnSpan(reportDescription, 3);
        GridPane.setHalignment(reportDescription, javafx.geometry.HPos.CENTER);
        GridPane.setRowIndex(reportDescription, 1);
        // Occupying rows 1 and 2 is why the game fields start at row 3; row 4 holds no node.
        GridPane.setRowSpan(reportDescription, 2);

        gridPane.getChildren().add(reportDescription);

        final Label gameIdLabel = new Label();

        gameIdLabel.getStyleClass().add("h3");
        gameIdLabel.setText(resources.getString("report.gameID"));

        GridPane.setColumnIndex(gameIdLabel, 0);
        GridPane.setHalignment(gameIdLabel, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(gameIdLabel, 3);

        gridPane.getChildren().add(gameIdLabel);

        final TextField gameId = new TextField();

        controller.gameId = gameId;

        gameId.setId("gameId");
        gameId.setMaxHeight(Double.POSITIVE_INFINITY);
        // Both game fields use the same prompt key, so they show identical placeholder text.
        gameId.setPromptText(resources.getString("report.gamePrompt"));

        GridPane.setColumnIndex(gameId, 1);
        GridPane.setRowIndex(gameId, 3);

        gridPane.getChildren().add(gameId);

        final Label gameTimeLabel = new Label();

        gameTimeLabel.getStyleClass().add("h3");
        gameTimeLabel.setText(resources.getString("report.gameTime"));

        GridPane.setColumnIndex(gameTimeLabel, 2);
        GridPane.setHalignment(gameTimeLabel, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(gameTimeLabel, 3);

        gridPane.getChildren().add(gameTimeLabel);

        final TextField gameTime = new TextField();

        controller.gameTime = gameTime;

        gameTime.setId("gameTime");
        gameTime.setMaxHeight(Double.POSITIVE_INFINITY);
        gameTime.setPromptText(resources.getString("report.gamePrompt"));

        // Columns 2 and 3 of row 3 place the time field beside the game id, with its label in
        // column 2.
        GridPane.setColumnIndex(gameTime, 3);
        GridPane.setHalignment(gameTime, javafx.geometry.HPos.CENTER);
        GridPane.setRowIndex(gameTime, 3);

        gridPane.getChildren().add(gameTime);

        final Button reportButton = new Button();

        controller.reportButton = reportButton;

        reportButton.setId("reportButton");
        // As the default button it fires on Enter when the focused node does not consume the key.
        reportButton.setDefaultButton(true);
        reportButton.setText(resources.getString("report.submit"));
        // The lambda reads the controller field when clicked, not when built, so it calls
        // whichever controller this builder holds at that moment.
        reportButton.setOnAction(event -> controller.onReportButtonClicked());

        GridPane.setColumnIndex(reportButton, 0);
        // A span of 4 from column 0 centers the button under the whole form; the separator,
        // heading and table below use the same full-width span.
        GridPane.setColumnSpan(reportButton, 4);
        GridPane.setHalignment(reportButton, javafx.geometry.HPos.CENTER);
        GridPane.setRowIndex(reportButton, 5);

        gridPane.getChildren().add(reportButton);

        final Separator separator = new Separator();

        GridPane.setColumnIndex(separator, 0);
        GridPane.setColumnSpan(separator, 4);
        GridPane.setRowIndex(separator, 6);

        gridPane.getChildren().add(separator);

        final Label previousReportsLabel = new Label();

        previousReportsLabel.getStyleClass().add("h2");
        previousReportsLabel.setText(resources.getString("report.previousReports"));

        GridPane.setColumnIndex(previousReportsLabel, 0);
        GridPane.setColumnSpan(previousReportsLabel, 4);
        GridPane.setHalignment(previousReportsLabel, javafx.geometry.HPos.CENTER);
        GridPane.setRowIndex(previousReportsLabel, 7);

        gridPane.getChildren().add(previousReportsLabel);

        // Raw TableView and TableColumn types are used; this builder sets only headers, widths and
        // ids, and the order of the add calls fixes the left-to-right column order.
        final TableView reportTable = new TableView();

        controller.reportTable = reportTable;

        reportTable.setId("reportTable");

        final TableColumn idColumn = new TableColumn();

        controller.idColumn = idColumn;

        idColumn.setId("idColumn");
        idColumn.setEditable(false);
        // Preferred widths over all eight columns sum to 60+120+100+100+170+100+150+100 = 900 and
        // minimums to 570; with the root's preferred 1000 width less 25 padding on each side, the
        // table has about 950 across its four spanned grid columns when no other padding applies.
        idColumn.setMinWidth(30.0);
        idColumn.setPrefWidth(60.0);
        idColumn.setText(resources.getString("report.id"));

        reportTable.getColumns().add(idColumn);

        final TableColumn createTimeColumn = new TableColumn();

        controller.createTimeColumn = createTimeColumn;

        createTimeColumn.setId("createTimeColumn");
        createTimeColumn.setEditable(false);
        createTimeColumn.setMinWidth(100.0);
        createTimeColumn.setPrefWidth(120.0);
        createTimeColumn.setText(resources.getString("report.createTime"));

        reportTable.getColumns().add(createTimeColumn);

        final TableColumn offenderColumn = new TableColumn();

        controller.offenderColumn = offenderColumn;

        offenderColumn.setId("offenderColumn");
        offenderColumn.setEditable(false);
        offenderColumn.setMinWidth(70.0);
        offenderColumn.setPrefWidth(100.0);
        // Header reuses the same resource key as the offender field's prompt, as the game and
        // description columns reuse their form labels' keys.
        offenderColumn.setText(resources.getString("report.offender"));

        reportTable.getColumns().add(offenderColumn);

        final TableColumn gameColumn = new TableColumn();

        controller.gameColumn = gameColumn;

        gameColumn.setId("gameColumn");
        gameColumn.setEditable(false);
        gameColumn.setMinWidth(70.0);
        gameColumn.setPrefWidth(100.0);
        gameColumn.setText(resources.getString("report.gameID"));

        reportTable.getColumns().add(gameColumn);

        final TableColumn descriptionColumn = new TableColumn();

        controller.descriptionColumn = descriptionColumn;

        descriptionColumn.setId("descriptionColumn");
        descriptionColumn.setEditable(false);
        descriptionColumn.setMinWidth(100.0);
        descriptionColumn.setPrefWidth(170.0);
        descriptionColumn.setText(resources.getString("report.description"));

        reportTable.getColumns().add(descriptionColumn);

        final TableColumn moderatorColumn = new TableColumn();

        controller.moderatorColumn = moderatorColumn;

        moderatorColumn.setId("moderatorColumn");
        moderatorColumn.setEditable(false);
        moderatorColumn.setMinWidth(50.0);
        moderatorColumn.setPrefWidth(100.0);
        moderatorColumn.setText(resources.getString("report.moderator"));

        reportTable.getColumns().add(moderatorColumn);

        final TableColumn noticeColumn = new TableColumn();

        controller.noticeColumn = noticeColumn;

        noticeColumn.setId("noticeColumn");
        noticeColumn.setEditable(false);
        noticeColumn.setMinWidth(100.0);
        noticeColumn.setPrefWidth(150.0);
        noticeColumn.setText(resources.getString("report.notice"));

        reportTable.getColumns().add(noticeColumn);

        final TableColumn statusColumn = new TableColumn();

        controller.statusColumn = statusColumn;

        statusColumn.setId("statusColumn");
        statusColumn.setEditable(false);
        statusColumn.setMinWidth(50.0);
        statusColumn.setPrefWidth(100.0);
        statusColumn.setText(resources.getString("report.status"));

        reportTable.getColumns().add(statusColumn);

        GridPane.setColumnIndex(reportTable, 0);
        GridPane.setColumnSpan(reportTable, 4);
        GridPane.setHalignment(reportTable, javafx.geometry.HPos.CENTER);
        // Rows 8 to 11 hold the table; only rows 0 to 7 receive RowConstraints below, so these
        // four rows use GridPane defaults.
        GridPane.setRowIndex(reportTable, 8);
        GridPane.setRowSpan(reportTable, 4);

        gridPane.getChildren().add(reportTable);
        // Ten-pixel gaps apply between every pair of adjacent columns and rows, including around
        // the empty row 4.
        gridPane.setHgap(10.0);
        gridPane.setVgap(10.0);

        final ColumnConstraints firstColumn = new ColumnConstraints();

        // Label columns 0 and 2 never take extra width, while field columns 1 and 3 grow, so
        // widening the dialog widens only the inputs.
        firstColumn.setHgrow(javafx.scene.layout.Priority.NEVER);
        firstColumn.setMinWidth(10.0);

        gridPane.getColumnConstraints().add(firstColumn);

        final ColumnConstraints secondColumn = new ColumnConstraints();

        secondColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        secondColumn.setMinWidth(10.0);

        gridPane.getColumnConstraints().add(secondColumn);

        final ColumnConstraints thirdColumn = new ColumnConstraints();

        thirdColumn.setHgrow(javafx.scene.layout.Priority.NEVER);
        thirdColumn.setMinWidth(10.0);

        gridPane.getColumnConstraints().add(thirdColumn);

        final ColumnConstraints fourthColumn = new ColumnConstraints();

        fourthColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        fourthColumn.setMinWidth(10.0);

        gridPane.getColumnConstraints().add(fourthColumn);

        // Constraints bind by list position, so these eight entries apply to rows 0 through 7 in
        // the order they are added.
        final RowConstraints firstRow = new RowConstraints();

        firstRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(firstRow);

        final RowConstraints secondRow = new RowConstraints();

        secondRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(secondRow);

        final RowConstraints thirdRow = new RowConstraints();

        thirdRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(thirdRow);

        final RowConstraints fourthRow = new RowConstraints();

        fourthRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(fourthRow);

        final RowConstraints fifthRow = new RowConstraints();

        fifthRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(fifthRow);

        final RowConstraints sixthRow = new RowConstraints();

        sixthRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(sixthRow);

        final RowConstraints seventhRow = new RowConstraints();

        seventhRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(seventhRow);

        final RowConstraints eighthRow = new RowConstraints();

        eighthRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        gridPane.getRowConstraints().add(eighthRow);

        // Twenty-five pixels of padding on every side keep the form and table off the dialog edge.
        final Insets insets = new Insets(25.0, 25.0, 25.0, 25.0);

        gridPane.setPadding(insets);
        // ALWAYS lets the grid absorb all spare root height beyond the header, so the header keeps
        // its preferred height.
        VBox.setVgrow(gridPane, javafx.scene.layout.Priority.ALWAYS);
        reportDialogRoot.getChildren().add(gridPane);
        // Preferred size of 1000 wide by 700 high is a layout hint; the window hosting this root
        // may size it differently.
        reportDialogRoot.setPrefHeight(700.0);
        reportDialogRoot.setPrefWidth(1000.0);
        reportDialogRoot.setSpacing(10.0);
        reportDialogRoot.getStyleClass().add("report-dialog-window");

        // Storing the root before initialize means getRoot already returns the finished tree if
        // initialize or anything it triggers asks for it.
        setRoot(reportDialogRoot);
        // Runs last, after every node is injected and wired, so initialize can reach any
        // controller field set above.
        controller.initialize();
    }

}
