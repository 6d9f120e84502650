/*
 * Builds, in plain Java, the JavaFX node tree for a report form and a table of earlier reports,
 * and injects the created controls into fields of a ReportDialogController. build first resolves
 * the controller, then creates each node in turn. For each node it sets the id, style classes and
 * text looked up in the ResourceBundle, and places it in a GridPane by column and row index.
 * Finally it stores the finished VBox as the root. Controller and root live in instance fields
 * read through getController and getRoot. The controller's initialize runs last, after every
 * control has been assigned to it.
 */
package com.alnofen.client.fx2j.theme.reporting;

import com.alnofen.client.reporting.ReportDialogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.VBox;

/**
 * Implements the fx2j builder contract: build fills the controller and root that the two getters
 * then return.
 */
public class ReportDialogBuilder implements Fx2jBuilder<ReportDialogController, VBox> {
	/**
	 * Set only by setController. It stays null on a fresh builder when neither a controller nor a
	 * factory is passed, and then the first field write in build throws NullPointerException.
	 */
	private ReportDialogController controller;
	@Override
	public ReportDialogController getController() {
		return controller;
	}
	/**
	 * A caller-supplied controller takes priority over the factory. The factory is asked for
	 * ReportDialogController.class and its result is cast, so a factory returning another type
	 * throws ClassCastException. If both arguments are null, the field keeps whatever value it
	 * already had.
	 */
	private void setController(
			ReportDialogController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (ReportDialogController) controllerFactory.apply(ReportDialogController.class);
		}
	}

	/**
	 * Null until build reaches its end, because setRoot is called only after the whole tree is
	 * assembled.
	 */
	private VBox root;
	@Override
	public VBox getRoot() {
		return root;
	}
	private void setRoot(VBox root) {
		this.root = root;
	}

	/**
	 * Every resource key looked up here must exist: ResourceBundle.getString throws
	 * MissingResourceException for a missing key, and a null bundle fails at the first lookup. An
	 * exception partway leaves root at its earlier value while the controller may already hold
	 * some new controls.
	 */
	@Override
	public void build(
			ReportDialogController builderProvidedController,
			VBox builderProvidedRoot,
			ResourceBundle resources,
			Function<Class<?>, Object> controllerFactory) {

		// Must run before any node is created, since the next assignments write straight into
		// controller fields.
		setController(builderProvidedController, controllerFactory);

		// Top-level container. It stacks the header HBox above the form grid, with 10 px spacing
		// set near the end.
		VBox reportDialogRoot = new javafx.scene.layout.VBox();
		this.controller.reportDialogRoot = reportDialogRoot;
		reportDialogRoot.setId("reportDialogRoot");

		// Header row. The title label gets a max width of Double.MAX_VALUE so it may stretch
		// across the HBox, and the HBox centres its content.
		javafx.scene.layout.HBox hBox = new javafx.scene.layout.HBox();
		javafx.scene.control.Label reportLabel = new javafx.scene.control.Label();
		this.controller.reportLabel = reportLabel;
		reportLabel.setId("reportLabel");
		reportLabel.setMaxWidth(Double.MAX_VALUE);
		reportLabel.getStyleClass().add("h2");
		reportLabel.setText(resources.getString("report.title"));
		hBox.getChildren().add(reportLabel);
		hBox.setAlignment(javafx.geometry.Pos.CENTER);
		hBox.setSpacing(20.0);
		hBox.getStyleClass().add("user-info-header-area");

		reportDialogRoot.getChildren().add(hBox);

		// Four-column grid. Labels sit right-aligned in columns 0 and 2, and inputs in columns 1
		// and 3. Rows: 0 offender, 1–2 description, 3 game id and time, 5 submit button, 6
		// separator, 7 heading, 8–11 table. No node is placed in row 4.
		javafx.scene.layout.GridPane gridPane = new javafx.scene.layout.GridPane();

		javafx.scene.control.Label reportUserLabel = new javafx.scene.control.Label();
		reportUserLabel.getStyleClass().add("h3");
		reportUserLabel.setText(resources.getString("report.userSearch"));
		javafx.scene.layout.GridPane.setColumnIndex(reportUserLabel, 0);
		javafx.scene.layout.GridPane.setHalignment(reportUserLabel, javafx.geometry.HPos.RIGHT);
		javafx.scene.layout.GridPane.setRowIndex(reportUserLabel, 0);

		gridPane.getChildren().add(reportUserLabel);

		// Spans columns 1 to 3, so the offender field fills the whole width to the right of its
		// label.
		javafx.scene.control.TextField offender = new javafx.scene.control.TextField();
		this.controller.offender = offender;
		offender.setId("offender");
		offender.setMaxHeight(Double.POSITIVE_INFINITY);
		offender.setPromptText(resources.getString("report.offender"));
		javafx.scene.layout.GridPane.setColumnIndex(offender, 1);
		javafx.scene.layout.GridPane.setColumnSpan(offender, 3);
		javafx.scene.layout.GridPane.setRowIndex(offender, 0);

		gridPane.getChildren().add(offender);

		javafx.scene.control.Label reportDescriptionLabel = new javafx.scene.control.Label();
		reportDescriptionLabel.getStyleClass().add("h3");
		reportDescriptionLabel.setText(resources.getString("report.description"));
		javafx.scene.layout.GridPane.setColumnIndex(reportDescriptionLabel, 0);
		javafx.scene.layout.GridPane.setHalignment(reportDescriptionLabel, javafx.geometry.HPos.RIGHT);
		javafx.scene.layout.GridPane.setRowIndex(reportDescriptionLabel, 1);

		gridPane.getChildren().add(reportDescriptionLabel);

		// Row span 2 makes the text area cover rows 1 and 2, so it is taller than the single-line
		// fields. Its max height of POSITIVE_INFINITY lets it grow with those rows.
		javafx.scene.control.TextArea reportDescription = new javafx.scene.control.TextArea();
		this.controller.reportDescription = reportDescription;
		reportDescription.setId("reportDescription");
		reportDescription.setMaxHeight(Double.POSITIVE_INFINITY);
		reportDescription.setPromptText(resources.getString("report.description.placeholder"));
		javafx.scene.layout.GridPane.setColumnIndex(reportDescription, 1);
		javafx.scene.layout.GridPane.setColumnSpan(reportDescription, 3);
		javafx.scene.layout.GridPane.setHalignment(reportDescription, javafx.geometry.HPos.CENTER);
		javafx.scene.layout.GridPane.setRowIndex(reportDescription, 1);
		javafx.scene.layout.GridPane.setRowSpan(reportDescription, 2);

		gridPane.getChildren().add(reportDescription);

		javafx.scene.control.Label gameIdLabel = new javafx.scene.control.Label();
		gameIdLabel.getStyleClass().add("h3");
		gameIdLabel.setText(resources.getString("report.gameID"));
		javafx.scene.layout.GridPane.setColumnIndex(gameIdLabel, 0);
		javafx.scene.layout.GridPane.setHalignment(gameIdLabel, javafx.geometry.HPos.RIGHT);
		javafx.scene.layout.GridPane.setRowIndex(gameIdLabel, 3);

		gridPane.getChildren().add(gameIdLabel);

		// No column span here: the game id field occupies only column 1, leaving columns 2 and 3
		// of row 3 for the game time label and field.
		javafx.scene.control.TextField gameId = new javafx.scene.control.TextField();
		this.controller.gameId = gameId;
		gameId.setId("gameId");
		gameId.setMaxHeight(Double.POSITIVE_INFINITY);
		gameId.setPromptText(resources.getString("report.gamePrompt"));
		javafx.scene.layout.GridPane.setColumnIndex(gameId, 1);
		javafx.scene.layout.GridPane.setRowIndex(gameId, 3);

		gridPane.getChildren().add(gameId);

		javafx.scene.control.Label gameTimeLabel = new javafx.scene.control.Label();
		gameTimeLabel.getStyleClass().add("h3");
		gameTimeLabel.setText(resources.getString("report.gameTime"));
		javafx.scene.layout.GridPane.setColumnIndex(gameTimeLabel, 2);
		javafx.scene.layout.GridPane.setHalignment(gameTimeLabel, javafx.geometry.HPos.RIGHT);
		javafx.scene.layout.GridPane.setRowIndex(gameTimeLabel, 3);

		gridPane.getChildren().add(gameTimeLabel);

		javafx.scene.control.TextField gameTime = new javafx.scene.control.TextField();
		this.controller.gameTime = gameTime;
		gameTime.setId("gameTime");
		gameTime.setMaxHeight(Double.POSITIVE_INFINITY);
		// Reuses the same prompt key as the game id field, so both fields show identical
		// placeholder text.
		gameTime.setPromptText(resources.getString("report.gamePrompt"));
		javafx.scene.layout.GridPane.setColumnIndex(gameTime, 3);
		javafx.scene.layout.GridPane.setHalignment(gameTime, javafx.geometry.HPos.CENTER);
		javafx.scene.layout.GridPane.setRowIndex(gameTime, 3);

		gridPane.getChildren().add(gameTime);

		// setDefaultButton(true) makes Enter trigger this button within its scene. The handler
		// reads this.controller when the event fires, not when build ran, so a later build with
		// another controller redirects clicks to the newer one.
		javafx.scene.control.Button reportButton = new javafx.scene.control.Button();
		this.controller.reportButton = reportButton;
		reportButton.setId("reportButton");
		reportButton.setDefaultButton(true);
		reportButton.setText(resources.getString("report.submit"));
		reportButton.setOnAction( e -> this.controller.onReportButtonClicked());
		// Starts at column 0 with span 4, so the centred halignment centres the button across the
		// full grid width.
		javafx.scene.layout.GridPane.setColumnIndex(reportButton, 0);
		javafx.scene.layout.GridPane.setColumnSpan(reportButton, 4);
		javafx.scene.layout.GridPane.setHalignment(reportButton, javafx.geometry.HPos.CENTER);
		javafx.scene.layout.GridPane.setRowIndex(reportButton, 5);

		gridPane.getChildren().add(reportButton);

		// Spans all four columns in row 6, dividing the submit form from the list of earlier
		// reports.
		javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
		javafx.scene.layout.GridPane.setColumnIndex(separator, 0);
		javafx.scene.layout.GridPane.setColumnSpan(separator, 4);
		javafx.scene.layout.GridPane.setRowIndex(separator, 6);

		gridPane.getChildren().add(separator);

		javafx.scene.control.Label previousReportsLabel = new javafx.scene.control.Label();
		previousReportsLabel.getStyleClass().add("h2");
		previousReportsLabel.setText(resources.getString("report.previousReports"));
		javafx.scene.layout.GridPane.setColumnIndex(previousReportsLabel, 0);
		javafx.scene.layout.GridPane.setColumnSpan(previousReportsLabel, 4);
		javafx.scene.layout.GridPane.setHalignment(previousReportsLabel, javafx.geometry.HPos.CENTER);
		javafx.scene.layout.GridPane.setRowIndex(previousReportsLabel, 7);

		gridPane.getChildren().add(previousReportsLabel);

		// Raw TableView and TableColumn types are used. Columns get only header text, widths and
		// non-editable flags here; no cell value factory is set in this method.
		javafx.scene.control.TableView reportTable = new javafx.scene.control.TableView();
		this.controller.reportTable = reportTable;
		reportTable.setId("reportTable");

		javafx.scene.control.TableColumn idColumn = new javafx.scene.control.TableColumn();
		this.controller.idColumn = idColumn;
		idColumn.setId("idColumn");
		idColumn.setEditable(false);
		idColumn.setMinWidth(30.0);
		idColumn.setPrefWidth(60.0);
		idColumn.setText(resources.getString("report.id"));

		// Columns appear in the order they are added: id, create time, offender, game,
		// description, moderator, notice, status.
		reportTable.getColumns().add(idColumn);

		javafx.scene.control.TableColumn createTimeColumn = new javafx.scene.control.TableColumn();
		this.controller.createTimeColumn = createTimeColumn;
		createTimeColumn.setId("createTimeColumn");
		createTimeColumn.setEditable(false);
		createTimeColumn.setMinWidth(100.0);
		createTimeColumn.setPrefWidth(120.0);
		createTimeColumn.setText(resources.getString("report.createTime"));

		reportTable.getColumns().add(createTimeColumn);

		javafx.scene.control.TableColumn offenderColumn = new javafx.scene.control.TableColumn();
		this.controller.offenderColumn = offenderColumn;
		offenderColumn.setId("offenderColumn");
		offenderColumn.setEditable(false);
		offenderColumn.setMinWidth(70.0);
		offenderColumn.setPrefWidth(100.0);
		// Shares the report.offender key with the offender field's prompt, so header and prompt
		// read the same.
		offenderColumn.setText(resources.getString("report.offender"));

		reportTable.getColumns().add(offenderColumn);

		javafx.scene.control.TableColumn gameColumn = new javafx.scene.control.TableColumn();
		this.controller.gameColumn = gameColumn;
		gameColumn.setId("gameColumn");
		gameColumn.setEditable(false);
		gameColumn.setMinWidth(70.0);
		gameColumn.setPrefWidth(100.0);
		// Shares the report.gameID key with the game id label in row 3.
		gameColumn.setText(resources.getString("report.gameID"));

		reportTable.getColumns().add(gameColumn);

		javafx.scene.control.TableColumn descriptionColumn = new javafx.scene.control.TableColumn();
		this.controller.descriptionColumn = descriptionColumn;
		descriptionColumn.setId("descriptionColumn");
		descriptionColumn.setEditable(false);
		descriptionColumn.setMinWidth(100.0);
		descriptionColumn.setPrefWidth(170.0);
		// Shares the report.description key with the description label in row 1.
		descriptionColumn.setText(resources.getString("report.description"));

		reportTable.getColumns().add(descriptionColumn);

		javafx.scene.control.TableColumn moderatorColumn = new javafx.scene.control.TableColumn();
		this.controller.moderatorColumn = moderatorColumn;
		moderatorColumn.setId("moderatorColumn");
		moderatorColumn.setEditable(false);
		moderatorColumn.setMinWidth(50.0);
		moderatorColumn.setPrefWidth(100.0);
		moderatorColumn.setText(resources.getString("report.moderator"));

		reportTable.getColumns().add(moderatorColumn);

		javafx.scene.control.TableColumn noticeColumn = new javafx.scene.control.TableColumn();
		this.controller.noticeColumn = noticeColumn;
		noticeColumn.setId("noticeColumn");
		noticeColumn.setEditable(false);
		noticeColumn.setMinWidth(100.0);
		noticeColumn.setPrefWidth(150.0);
		noticeColumn.setText(resources.getString("report.notice"));

		reportTable.getColumns().add(noticeColumn);

		javafx.scene.control.TableColumn statusColumn = new javafx.scene.control.TableColumn();
		this.controller.statusColumn = statusColumn;
		statusColumn.setId("statusColumn");
		statusColumn.setEditable(false);
		statusColumn.setMinWidth(50.0);
		statusColumn.setPrefWidth(100.0);
		statusColumn.setText(resources.getString("report.status"));

		reportTable.getColumns().add(statusColumn);
		// Placed at row 8 with row span 4 (rows 8–11) and column span 4, so the table uses the
		// full width below the heading.
		javafx.scene.layout.GridPane.setColumnIndex(reportTable, 0);
		javafx.scene.layout.GridPane.setColumnSpan(reportTable, 4);
		javafx.scene.layout.GridPane.setHalignment(reportTable, javafx.geometry.HPos.CENTER);
		javafx.scene.layout.GridPane.setRowIndex(reportTable, 8);
		javafx.scene.layout.GridPane.setRowSpan(reportTable, 4);

		gridPane.getChildren().add(reportTable);
		// 10 px between cells both ways, in addition to the 25 px outer padding set below.
		gridPane.setHgap(10.0);
		gridPane.setVgap(10.0);

		// Column constraints apply by list position, not by variable name. Position 0 (column0)
		// and position 2 (column01) never grow and hold the labels. Positions 1 and 3 (column1,
		// column11) are SOMETIMES and share any extra width.
		javafx.scene.layout.ColumnConstraints column0 = new javafx.scene.layout.ColumnConstraints();
		column0.setHgrow(javafx.scene.layout.Priority.NEVER);
		column0.setMinWidth(10.0);

		gridPane.getColumnConstraints().add(column0);

		javafx.scene.layout.ColumnConstraints column1 = new javafx.scene.layout.ColumnConstraints();
		column1.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		column1.setMinWidth(10.0);

		gridPane.getColumnConstraints().add(column1);

		// Third constraint, so it governs grid column 2, the game time label column, despite its
		// name.
		javafx.scene.layout.ColumnConstraints column01 = new javafx.scene.layout.ColumnConstraints();
		column01.setHgrow(javafx.scene.layout.Priority.NEVER);
		column01.setMinWidth(10.0);

		gridPane.getColumnConstraints().add(column01);

		// Fourth constraint, governing grid column 3 where the game time field sits.
		javafx.scene.layout.ColumnConstraints column11 = new javafx.scene.layout.ColumnConstraints();
		column11.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		column11.setMinWidth(10.0);

		gridPane.getColumnConstraints().add(column11);

		// Eight row constraints follow, for rows 0–7, all SOMETIMES. Rows 8–11, which hold the
		// table, get no constraint entry and use GridPane's default row sizing.
		javafx.scene.layout.RowConstraints row0 = new javafx.scene.layout.RowConstraints();
		row0.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row0);

		javafx.scene.layout.RowConstraints row1 = new javafx.scene.layout.RowConstraints();
		row1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row1);

		javafx.scene.layout.RowConstraints row2 = new javafx.scene.layout.RowConstraints();
		row2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row2);

		javafx.scene.layout.RowConstraints row3 = new javafx.scene.layout.RowConstraints();
		row3.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row3);

		javafx.scene.layout.RowConstraints row4 = new javafx.scene.layout.RowConstraints();
		row4.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row4);

		javafx.scene.layout.RowConstraints row5 = new javafx.scene.layout.RowConstraints();
		row5.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row5);

		javafx.scene.layout.RowConstraints row6 = new javafx.scene.layout.RowConstraints();
		row6.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row6);

		javafx.scene.layout.RowConstraints row7 = new javafx.scene.layout.RowConstraints();
		row7.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		gridPane.getRowConstraints().add(row7);
		// Uniform 25 px inset on all four sides of the grid.
		javafx.geometry.Insets padding = new javafx.geometry.Insets(25.0, 25.0, 25.0, 25.0);
		gridPane.setPadding(padding);
		// Priority ALWAYS lets the grid absorb all extra vertical space in the root VBox, so the
		// header keeps its preferred height when the window grows.
		javafx.scene.layout.VBox.setVgrow(gridPane, javafx.scene.layout.Priority.ALWAYS);

		reportDialogRoot.getChildren().add(gridPane);
		// Preferred size 1000×700. The window may still be resized, and extra height then flows to
		// the grid.
		reportDialogRoot.setPrefHeight(700.0);
		reportDialogRoot.setPrefWidth(1000.0);
		reportDialogRoot.setSpacing(10.0);

		// The root is published only now, so getRoot never exposes a partly built tree from this
		// call.
		setRoot(reportDialogRoot);

		// Called last, so initialize can rely on every injected control, including all eight table
		// columns, being non-null and already in the tree.
		this.controller.initialize();
	}

}
