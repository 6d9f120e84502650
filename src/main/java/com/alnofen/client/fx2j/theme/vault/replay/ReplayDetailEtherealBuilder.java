/*
 * Builds the replay detail popup as a JavaFX node tree in code, attaching each named node to a
 * public field of the replay detail controller. Its event handlers call that controller's methods.
 * A single call to build does all the work. It picks or creates the controller first, then builds
 * the tree from the inside out: header, line-up, performance, actions, reviews, then options and
 * chat. Two nested builders supply the performance and reviews sections, and their controllers are
 * handed to the main controller. The root and controller are then available through the getters,
 * and the controller's initialize runs last, once every field is filled.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsEtherealBuilder;
import com.alnofen.client.replay.ReplayDetailController;
import com.alnofen.client.replay.ReplayPerformanceController;
import com.alnofen.client.vault.review.ReviewsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ReplayDetailEtherealBuilder implements Fx2jBuilder<ReplayDetailController, AnchorPane> {

    /**
     * Root of the built tree, the dimmer pane; null until build has run.
     */
    private AnchorPane root;

    /**
     * Receives every node reference and event callback made during build; null until setController
     * runs.
     */
    private ReplayDetailController controller;

    @Override
    public ReplayDetailController getController() {
        return controller;
    }

    /**
     * An explicitly passed controller takes priority over the factory. If both are null, the field
     * keeps its old value, so on a fresh builder build fails with a NullPointerException at the
     * first field assignment. One of the two must therefore be supplied.
     */
    private void setController(ReplayDetailController controller, Function<Class<?>, Object> controllerFactory) {
        if (controller != null) {
            this.controller = controller;
        } else if (controllerFactory != null) {
            // The factory is keyed by class, and its result is cast, so it must return a
            // ReplayDetailController for that key or a ClassCastException follows.
            this.controller = (ReplayDetailController) controllerFactory.apply(ReplayDetailController.class);
        }
    }

    /**
     * getter for root node. root is set by build()
     *
     * @return root node
     */
    @Override
    public AnchorPane getRoot() {
        return root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    @Override
    public void build(ReplayDetailController builderProvidedController, AnchorPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must come first: every later line writes into this.controller.
        setController(builderProvidedController, controllerFactory);
        // Outermost layer, styled as a dimmer; it fills whatever parent holds it, and the modal
        // popup sits inside with a 50 pixel inset on all sides.
        AnchorPane anchorpane = new AnchorPane();
        this.controller.replayDetailRoot = anchorpane;
        anchorpane.setId("replayDetailRoot");
        AnchorPane anchorpane1 = new AnchorPane();
        this.controller.modalPopup = anchorpane1;
        anchorpane1.setId("modalPopup");
        // The scroll pane holds the whole content column, so tall content scrolls inside the popup
        // instead of growing it.
        ScrollPane scrollpane = new ScrollPane();
        this.controller.scrollPane = scrollpane;
        scrollpane.setId("scrollPane");
        VBox vBox = new VBox();
        AnchorPane anchorpane2 = new AnchorPane();
        StackPane stackpane = new StackPane();
        ImageView imageview = new ImageView();
        this.controller.mapThumbnailImageView = imageview;
        imageview.setId("mapThumbnailImageView");
        // With preserveRatio on, the image is scaled to fit inside a 128 by 128 box while keeping
        // its aspect ratio, so one side may end up shorter than 128.
        imageview.setFitHeight(128.0);
        imageview.setFitWidth(128.0);
        imageview.setPreserveRatio(true);
        stackpane.getChildren().add(imageview);
        // A transparent pane capped at the same 128 by 128 size, stacked above the image and
        // centred; it catches clicks over the thumbnail area and carries the clickable style.
        Pane pane = new Pane();
        pane.setMaxHeight(128.0);
        pane.setMaxWidth(128.0);
        pane.getStyleClass().add("clickable");
        // Handlers read the controller field when the event fires, not when the lambda is created.
        pane.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());
        StackPane.setAlignment(pane, javafx.geometry.Pos.CENTER);
        stackpane.getChildren().add(pane);
        stackpane.getStyleClass().add("replay-detail-map-preview");
        AnchorPane.setLeftAnchor(stackpane, 0.0);
        AnchorPane.setTopAnchor(stackpane, 0.0);
        anchorpane2.getChildren().add(stackpane);
        VBox vBox1 = new VBox();
        HBox hBox = new HBox();
        Label label = new Label();
        this.controller.titleLabel = label;
        label.setId("titleLabel");
        // An unbounded max width plus Hgrow ALWAYS lets the title take all spare row width,
        // pushing the id field and copy button to the right; wrapText lets a long title break onto
        // more lines instead of being cut off.
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("h1");
        label.setText("<Title>");
        label.setWrapText(true);
        HBox.setHgrow(label, Priority.ALWAYS);
        hBox.getChildren().add(label);
        HBox hBox1 = new HBox();
        TextField textfield = new TextField();
        this.controller.replayIdField = textfield;
        textfield.setId("replayIdField");
        textfield.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        // Read-only but still selectable, so the id text can be copied by hand; the width is
        // capped at 100 pixels.
        textfield.setEditable(false);
        textfield.setMaxWidth(100.0);
        textfield.setPromptText("<ReplayID>");
        textfield.getStyleClass().add("replay-id-field");
        // A fixed literal, not a bundle lookup, unlike most text in this tree.
        textfield.setText("#123456789");
        hBox1.getChildren().add(textfield);
        Button button = new Button();
        this.controller.copyButton = button;
        button.setId("copyButton");
        button.getStyleClass().add("ethereal-detail-button");
        button.setText("Copy link for chat");
        button.setOnAction(event -> controller.copyLink());
        hBox1.getChildren().add(button);
        hBox1.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        hBox1.setSpacing(8.0);
        hBox.getChildren().add(hBox1);
        hBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        hBox.setSpacing(10.0);
        vBox1.getChildren().add(hBox);
        Label label1 = new Label();
        this.controller.onMapLabel = label1;
        label1.setId("onMapLabel");
        label1.getStyleClass().add("secondary");
        label1.setText("<OnMap>");
        vBox1.getChildren().add(label1);
        // Metadata grid: four label columns by two rows, plus a fifth column for the watch button.
        // Row 0 holds date, time, duration and quality; row 1 holds mods, player count, replay
        // duration and rating.
        GridPane gridpane = new GridPane();
        Label label2 = new Label();
        this.controller.dateLabel = label2;
        label2.setId("dateLabel");
        // Each metadata label shows an icon region as its graphic, 10 pixels before the text; the
        // icon comes only from the two style classes on the region.
        label2.setGraphicTextGap(10.0);
        label2.setText("<Date>");
        Region region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("date-icon");
        label2.setGraphic(region);
        GridPane.setColumnIndex(label2, 0);
        GridPane.setRowIndex(label2, 0);
        gridpane.getChildren().add(label2);
        Label label3 = new Label();
        this.controller.timeLabel = label3;
        label3.setId("timeLabel");
        label3.setGraphicTextGap(10.0);
        label3.setText("<Time>");
        Region region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("time-icon");
        label3.setGraphic(region1);
        GridPane.setColumnIndex(label3, 1);
        GridPane.setRowIndex(label3, 0);
        gridpane.getChildren().add(label3);
        Label label4 = new Label();
        this.controller.durationLabel = label4;
        label4.setId("durationLabel");
        label4.setGraphicTextGap(10.0);
        label4.setText("<Duration>");
        Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("duration-icon");
        label4.setGraphic(region2);
        GridPane.setColumnIndex(label4, 2);
        GridPane.setRowIndex(label4, 0);
        gridpane.getChildren().add(label4);
        Label label5 = new Label();
        this.controller.qualityLabel = label5;
        label5.setId("qualityLabel");
        label5.setGraphicTextGap(10.0);
        label5.setText("<Quality>");
        Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("balance-icon");
        label5.setGraphic(region3);
        GridPane.setColumnIndex(label5, 3);
        GridPane.setRowIndex(label5, 0);
        gridpane.getChildren().add(label5);
        Label label6 = new Label();
        this.controller.modLabel = label6;
        label6.setId("modLabel");
        label6.setGraphicTextGap(10.0);
        label6.setText("<Mods>");
        Region region4 = new Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("mods-icon");
        label6.setGraphic(region4);
        GridPane.setColumnIndex(label6, 0);
        GridPane.setRowIndex(label6, 1);
        gridpane.getChildren().add(label6);
        Label label7 = new Label();
        this.controller.playerCountLabel = label7;
        label7.setId("playerCountLabel");
        label7.setGraphicTextGap(10.0);
        label7.setText("<PlayerCount>");
        Region region5 = new Region();
        region5.getStyleClass().add("icon");
        region5.getStyleClass().add("players-icon");
        label7.setGraphic(region5);
        GridPane.setColumnIndex(label7, 1);
        GridPane.setRowIndex(label7, 1);
        gridpane.getChildren().add(label7);
        Label label8 = new Label();
        this.controller.replayDurationLabel = label8;
        label8.setId("replayDurationLabel");
        label8.setGraphicTextGap(10.0);
        label8.setText("<Duration>");
        Region region6 = new Region();
        region6.getStyleClass().add("icon");
        region6.getStyleClass().add("duration-icon");
        label8.setGraphic(region6);
        GridPane.setColumnIndex(label8, 2);
        GridPane.setRowIndex(label8, 1);
        gridpane.getChildren().add(label8);
        Label label9 = new Label();
        this.controller.ratingLabel = label9;
        label9.setId("ratingLabel");
        label9.setGraphicTextGap(10.0);
        label9.setText("<AvgRating>");
        Region region7 = new Region();
        region7.getStyleClass().add("icon");
        region7.getStyleClass().add("statistics-icon");
        label9.setGraphic(region7);
        GridPane.setColumnIndex(label9, 3);
        GridPane.setRowIndex(label9, 1);
        gridpane.getChildren().add(label9);
        // The watch button sits in column 4 and spans both rows, so it is centred vertically
        // against the two label rows.
        Button button1 = new Button();
        this.controller.watchButton = button1;
        button1.setId("watchButton");
        // As the default button, it fires on Enter when the scene's focus owner does not consume
        // the key.
        button1.setDefaultButton(true);
        // Mnemonic parsing off means underscores in the localised text are shown as they are, not
        // read as keyboard shortcuts.
        button1.setMnemonicParsing(false);
        button1.getStyleClass().add("ethereal-detail-button");
        button1.getStyleClass().add("primary-cta");
        button1.setText(resources.getString("game.watchButtonFormat"));
        Region region8 = new Region();
        region8.getStyleClass().add("icon");
        region8.getStyleClass().add("play-icon");
        button1.setGraphic(region8);
        button1.setOnAction(event -> controller.onWatchButtonClicked());
        GridPane.setColumnIndex(button1, 4);
        GridPane.setHalignment(button1, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(button1, 0);
        GridPane.setRowSpan(button1, 2);
        GridPane.setValignment(button1, javafx.geometry.VPos.CENTER);
        gridpane.getChildren().add(button1);
        gridpane.setHgap(20.0);
        gridpane.setVgap(6.0);
        // The first four columns never grow, so they keep their preferred widths. Only the fifth
        // column (ALWAYS) takes spare width, and the button's RIGHT alignment then keeps it on the
        // grid's right edge.
        ColumnConstraints columnconstraints = new ColumnConstraints();
        columnconstraints.setHgrow(Priority.NEVER);
        columnconstraints.setMinWidth(10.0);
        gridpane.getColumnConstraints().add(columnconstraints);
        ColumnConstraints columnconstraints1 = new ColumnConstraints();
        columnconstraints1.setHgrow(Priority.NEVER);
        columnconstraints1.setMinWidth(10.0);
        gridpane.getColumnConstraints().add(columnconstraints1);
        ColumnConstraints columnconstraints2 = new ColumnConstraints();
        columnconstraints2.setHgrow(Priority.NEVER);
        columnconstraints2.setMinWidth(10.0);
        gridpane.getColumnConstraints().add(columnconstraints2);
        ColumnConstraints columnconstraints3 = new ColumnConstraints();
        columnconstraints3.setHgrow(Priority.NEVER);
        columnconstraints3.setMinWidth(10.0);
        gridpane.getColumnConstraints().add(columnconstraints3);
        ColumnConstraints columnconstraints4 = new ColumnConstraints();
        columnconstraints4.setHgrow(Priority.ALWAYS);
        columnconstraints4.setMinWidth(10.0);
        gridpane.getColumnConstraints().add(columnconstraints4);
        vBox1.getChildren().add(gridpane);
        vBox1.setSpacing(6.0);
        // 148 is the 128 pixel thumbnail width plus a 20 pixel gap, so the text column starts just
        // right of the thumbnail. The right anchor of 0 stretches it to the pane's right edge.
        AnchorPane.setLeftAnchor(vBox1, 148.0);
        AnchorPane.setRightAnchor(vBox1, 0.0);
        AnchorPane.setTopAnchor(vBox1, 0.0);
        anchorpane2.getChildren().add(vBox1);
        // Keeps the header at least 100 pixels tall even when its children report a smaller
        // height.
        anchorpane2.setMinHeight(100.0);
        vBox.getChildren().add(anchorpane2);
        Separator separator = new Separator();
        separator.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(separator);
        HBox hBox2 = new HBox();
        // Line-up header row: a growing heading, then the rating change button and the reason
        // label, both pushed right by the heading's Hgrow.
        this.controller.teamsInfoBox = hBox2;
        hBox2.setId("teamsInfoBox");
        Label label10 = new Label();
        label10.setMaxWidth(Double.MAX_VALUE);
        label10.getStyleClass().add("h2");
        label10.setText(resources.getString("game.lineUp"));
        HBox.setHgrow(label10, Priority.ALWAYS);
        hBox2.getChildren().add(label10);
        Button button2 = new Button();
        this.controller.showRatingChangeButton = button2;
        button2.setId("showRatingChangeButton");
        button2.setAlignment(javafx.geometry.Pos.CENTER);
        button2.setMnemonicParsing(false);
        button2.getStyleClass().add("ethereal-detail-button");
        button2.setText(resources.getString("game.showRatingChange"));
        button2.setOnAction(event -> controller.showRatingChange());
        hBox2.getChildren().add(button2);
        Label label11 = new Label();
        this.controller.notRatedReasonLabel = label11;
        label11.setId("notRatedReasonLabel");
        label11.setAlignment(javafx.geometry.Pos.CENTER);
        hBox2.getChildren().add(label11);
        vBox.getChildren().add(hBox2);
        // Empty here; the controller fills it with team nodes. Items wrap onto new lines and are
        // centred, with 20 pixels between columns and 12 between lines.
        FlowPane flowpane = new FlowPane();
        this.controller.teamsContainer = flowpane;
        flowpane.setId("teamsContainer");
        flowpane.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        flowpane.setHgap(20.0);
        flowpane.setVgap(12.0);
        vBox.getChildren().add(flowpane);
        PerformanceBreakdownBuilder performancebreakdownbuilder = new PerformanceBreakdownBuilder();
        // Both null arguments make the nested builder get its controller from the same factory.
        // Its root and controller are read only after build returns.
        performancebreakdownbuilder.build(null, null, resources, controllerFactory);
        TitledPane titledpane = performancebreakdownbuilder.getRoot();
        ReplayPerformanceController replayperformancecontroller = performancebreakdownbuilder.getController();
        // Keeps the nested controller reachable so the detail controller can drive the performance
        // section.
        this.controller.performanceController = replayperformancecontroller;
        titledpane.setId("performance");
        vBox.getChildren().add(titledpane);
        HBox hBox3 = new HBox();
        Button button3 = new Button();
        this.controller.reportButton = button3;
        button3.setId("reportButton");
        button3.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        button3.setMnemonicParsing(false);
        button3.getStyleClass().add("ethereal-detail-button");
        button3.setText(resources.getString("game.report"));
        button3.setOnAction(event -> controller.onReport());
        hBox3.getChildren().add(button3);
        Button button4 = new Button();
        this.controller.deleteButton = button4;
        button4.setId("deleteButton");
        button4.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        // Unmanaged and invisible, the delete button takes no space in the row, and the report
        // button lays out as if it were absent. Showing it takes both flags turned back on.
        button4.setManaged(false);
        button4.setMnemonicParsing(false);
        button4.getStyleClass().add("uninstall-button");
        button4.getStyleClass().add("ethereal-detail-button");
        button4.setText(resources.getString("replay.deleteButton.label"));
        button4.setVisible(false);
        button4.setOnAction(event -> controller.onDeleteButtonClicked());
        hBox3.getChildren().add(button4);
        hBox3.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        hBox3.setSpacing(20.0);
        vBox.getChildren().add(hBox3);
        // Like the delete button, this separator starts unmanaged and hidden. Because the VBox
        // does not lay out unmanaged children, its fixed layoutX and layoutY are the position it
        // keeps.
        Separator separator1 = new Separator();
        this.controller.ratingSeparator = separator1;
        separator1.setId("ratingSeparator");
        separator1.setLayoutX(10.0);
        separator1.setLayoutY(251.0);
        separator1.setManaged(false);
        separator1.setMaxWidth(Double.MAX_VALUE);
        separator1.setVisible(false);
        vBox.getChildren().add(separator1);
        VBox vBox2 = new VBox();
        this.controller.reviewsContainer = vBox2;
        vBox2.setId("reviewsContainer");
        ReviewsEtherealBuilder reviewsetherealbuilder = new ReviewsEtherealBuilder();
        // Same pattern as the performance section: the reviews builder gets its controller from
        // the factory. Its GridPane root goes inside a container capped at 640 pixels wide.
        reviewsetherealbuilder.build(null, null, resources, controllerFactory);
        GridPane gridpane1 = reviewsetherealbuilder.getRoot();
        ReviewsController reviewscontroller = reviewsetherealbuilder.getController();
        this.controller.reviewsController = reviewscontroller;
        gridpane1.setId("reviews");
        vBox2.getChildren().add(gridpane1);
        vBox2.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        vBox2.setMaxWidth(640.0);
        vBox.getChildren().add(vBox2);
        Separator separator2 = new Separator();
        this.controller.reviewSeparator = separator2;
        separator2.setId("reviewSeparator");
        // This separator stays managed, so the VBox overrides these layout coordinates when it
        // positions it.
        separator2.setLayoutX(10.0);
        separator2.setLayoutY(254.0);
        separator2.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(separator2);
        Button button5 = new Button();
        this.controller.downloadMoreInfoButton = button5;
        button5.setId("downloadMoreInfoButton");
        button5.setMnemonicParsing(false);
        button5.getStyleClass().add("ethereal-detail-button");
        button5.setText(resources.getString("game.downloadMoreInfo"));
        button5.setOnAction(event -> controller.onDownloadMoreInfoClicked());
        vBox.getChildren().add(button5);
        // Extra details area: a three-column grid, options table at column 0, a vertical separator
        // at column 1, chat table at column 2. Headings are in row 0 and tables in row 1.
        VBox vBox3 = new VBox();
        this.controller.moreInformationPane = vBox3;
        vBox3.setId("moreInformationPane");
        GridPane gridpane2 = new GridPane();
        // Raw TableView and TableColumn types; the controller fields receive them unparameterised.
        TableView tableview = new TableView();
        this.controller.optionsTable = tableview;
        tableview.setId("optionsTable");
        tableview.setMaxWidth(Double.MAX_VALUE);
        tableview.getStyleClass().add("ethereal-table");
        TableColumn tablecolumn = new TableColumn();
        this.controller.optionKeyColumn = tablecolumn;
        tablecolumn.setId("optionKeyColumn");
        tablecolumn.setEditable(false);
        tablecolumn.setPrefWidth(75.0);
        tablecolumn.setText(resources.getString("game.optionKey"));
        tableview.getColumns().add(tablecolumn);
        TableColumn tablecolumn1 = new TableColumn();
        this.controller.optionValueColumn = tablecolumn1;
        tablecolumn1.setId("optionValueColumn");
        tablecolumn1.setEditable(false);
        tablecolumn1.setPrefWidth(75.0);
        tablecolumn1.setText(resources.getString("game.optionValue"));
        tableview.getColumns().add(tablecolumn1);
        // With the constrained policy, columns share exactly the table's width with no horizontal
        // scrollbar. The 75 pixel preferred widths then mainly set the starting proportions
        // between the two columns.
        javafx.util.Callback callback = TableView.CONSTRAINED_RESIZE_POLICY;
        tableview.setColumnResizePolicy(callback);
        GridPane.setRowIndex(tableview, 1);
        gridpane2.getChildren().add(tableview);
        TableView tableview1 = new TableView();
        this.controller.chatTable = tableview1;
        tableview1.setId("chatTable");
        tableview1.getStyleClass().add("ethereal-table");
        TableColumn tablecolumn2 = new TableColumn();
        this.controller.chatGameTimeColumn = tablecolumn2;
        tablecolumn2.setId("chatGameTimeColumn");
        tablecolumn2.setEditable(false);
        // The max width of 1000 on the first two chat columns caps how much of the spare width the
        // constrained policy can give them.
        tablecolumn2.setMaxWidth(1000.0);
        tablecolumn2.setText(resources.getString("game.chat.gameTime"));
        tableview1.getColumns().add(tablecolumn2);
        TableColumn tablecolumn3 = new TableColumn();
        this.controller.chatSenderColumn = tablecolumn3;
        tablecolumn3.setId("chatSenderColumn");
        tablecolumn3.setEditable(false);
        tablecolumn3.setMaxWidth(1000.0);
        tablecolumn3.setSortable(false);
        tablecolumn3.setText(resources.getString("game.chat.sender"));
        tableview1.getColumns().add(tablecolumn3);
        TableColumn tablecolumn4 = new TableColumn();
        this.controller.chatMessageColumn = tablecolumn4;
        tablecolumn4.setId("chatMessageColumn");
        tablecolumn4.setEditable(false);
        tablecolumn4.setPrefWidth(200.0);
        tablecolumn4.setSortable(false);
        tablecolumn4.setText(resources.getString("game.chat.message"));
        tableview1.getColumns().add(tablecolumn4);
        javafx.util.Callback callback1 = TableView.CONSTRAINED_RESIZE_POLICY;
        tableview1.setColumnResizePolicy(callback1);
        GridPane.setColumnIndex(tableview1, 2);
        GridPane.setRowIndex(tableview1, 1);
        gridpane2.getChildren().add(tableview1);
        Label label12 = new Label();
        label12.getStyleClass().add("h2");
        label12.setText(resources.getString("game.options"));
        // With no constraints set, this heading defaults to column 0 and row 0, above the options
        // table.
        gridpane2.getChildren().add(label12);
        Label label13 = new Label();
        label13.getStyleClass().add("h2");
        label13.setText(resources.getString("game.chat"));
        GridPane.setColumnIndex(label13, 2);
        gridpane2.getChildren().add(label13);
        Separator separator3 = new Separator();
        separator3.setOrientation(javafx.geometry.Orientation.VERTICAL);
        separator3.setPrefHeight(200.0);
        // Column 1 holds only this vertical rule; its column never grows and may shrink to 1
        // pixel, so nearly all spare width goes to the two SOMETIMES columns.
        GridPane.setColumnIndex(separator3, 1);
        GridPane.setRowIndex(separator3, 1);
        gridpane2.getChildren().add(separator3);
        gridpane2.setHgap(10.0);
        gridpane2.setMaxWidth(Double.MAX_VALUE);
        gridpane2.setVgap(10.0);
        ColumnConstraints columnconstraints5 = new ColumnConstraints();
        columnconstraints5.setHgrow(Priority.SOMETIMES);
        columnconstraints5.setMinWidth(10.0);
        gridpane2.getColumnConstraints().add(columnconstraints5);
        ColumnConstraints columnconstraints6 = new ColumnConstraints();
        columnconstraints6.setHgrow(Priority.NEVER);
        columnconstraints6.setMinWidth(1.0);
        gridpane2.getColumnConstraints().add(columnconstraints6);
        ColumnConstraints columnconstraints7 = new ColumnConstraints();
        columnconstraints7.setHgrow(Priority.SOMETIMES);
        columnconstraints7.setMinWidth(10.0);
        gridpane2.getColumnConstraints().add(columnconstraints7);
        // Row constraints apply by index: the first is for the headings, the second (no preferred
        // height) for the tables, the third for row 2.
        RowConstraints rowconstraints = new RowConstraints();
        rowconstraints.setMinHeight(10.0);
        rowconstraints.setPrefHeight(30.0);
        rowconstraints.setVgrow(Priority.SOMETIMES);
        gridpane2.getRowConstraints().add(rowconstraints);
        RowConstraints rowconstraints1 = new RowConstraints();
        rowconstraints1.setMinHeight(10.0);
        rowconstraints1.setVgrow(Priority.SOMETIMES);
        gridpane2.getRowConstraints().add(rowconstraints1);
        RowConstraints rowconstraints2 = new RowConstraints();
        rowconstraints2.setMinHeight(10.0);
        rowconstraints2.setPrefHeight(30.0);
        rowconstraints2.setVgrow(Priority.SOMETIMES);
        gridpane2.getRowConstraints().add(rowconstraints2);
        vBox3.getChildren().add(gridpane2);
        vBox3.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(vBox3);
        vBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        vBox.setMaxHeight(Double.MAX_VALUE);
        vBox.setMaxWidth(Double.MAX_VALUE);
        vBox.setSpacing(12.0);
        // Insets take top, right, bottom, left: 10 pixels above and below, 20 on each side.
        Insets insets = new Insets(10.0, 20.0, 10.0, 20.0);
        vBox.setPadding(insets);
        scrollpane.setContent(vBox);
        // fitToWidth makes the content column match the viewport width, so the only scrolling is
        // vertical.
        scrollpane.setFitToWidth(true);
        // These layout coordinates are replaced: the AnchorPane positions the scroll pane from its
        // anchors, 20 pixels from the top, 10 from the left and bottom, 17 from the right.
        scrollpane.setLayoutX(21.0);
        scrollpane.setLayoutY(31.0);
        AnchorPane.setBottomAnchor(scrollpane, 10.0);
        AnchorPane.setLeftAnchor(scrollpane, 10.0);
        AnchorPane.setRightAnchor(scrollpane, 17.0);
        AnchorPane.setTopAnchor(scrollpane, 20.0);
        anchorpane1.getChildren().add(scrollpane);
        // Close button in the popup's top-right corner, added after the scroll pane so it is drawn
        // above it. As the cancel button it fires on Escape, and it never takes focus by Tab.
        Button button6 = new Button();
        button6.setCancelButton(true);
        button6.setFocusTraversable(false);
        Region region9 = new Region();
        region9.getStyleClass().add("icon");
        region9.getStyleClass().add("close-icon");
        button6.setGraphic(region9);
        button6.getStyleClass().add("window-button");
        button6.setOnAction(event -> controller.onCloseButtonClicked());
        AnchorPane.setRightAnchor(button6, 0.0);
        AnchorPane.setTopAnchor(button6, 0.0);
        anchorpane1.getChildren().add(button6);
        anchorpane1.getStyleClass().add("modal-popup");
        // Mouse clicks bubble from the target up through its parents. A click inside the popup
        // reaches this handler first and, unless consumed, then the dimmer's handler below. A
        // click on the dimmer area outside the popup reaches only the dimmer's handler.
        anchorpane1.setOnMouseClicked(event -> controller.onContentPaneClicked(event));
        // A 50 pixel gap on each side leaves part of the dimmer visible and clickable around the
        // popup.
        AnchorPane.setBottomAnchor(anchorpane1, 50.0);
        AnchorPane.setLeftAnchor(anchorpane1, 50.0);
        AnchorPane.setRightAnchor(anchorpane1, 50.0);
        AnchorPane.setTopAnchor(anchorpane1, 50.0);
        anchorpane.getChildren().add(anchorpane1);
        anchorpane.getStyleClass().add("dimmer");
        anchorpane.setOnMouseClicked(event -> controller.onDimmerClicked());
        // The root is set before initialize, so the getters already return the finished tree if
        // anything during initialize asks the builder for it.
        this.setRoot(anchorpane);
        // Runs last because the controller's initialize may touch any of the fields assigned
        // above, including the two nested controllers.
        this.controller.initialize();
    }

}
