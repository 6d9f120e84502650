/*
 * Builds the replay detail view as a JavaFX node tree in code and wires it to a
 * ReplayDetailController. The build method first settles on a controller, then creates every node,
 * stores the named ones in the controller's fields and binds their event handlers to controller
 * methods. Two nested builders supply the performance breakdown pane and the reviews grid, and
 * their controllers are stored on this controller too. The nodes are then nested into one tree
 * under a dimming root pane and given their layout constraints. The root is stored, and
 * controller.initialize() runs last, once every field has been assigned.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsBuilder;
import com.alnofen.client.replay.ReplayDetailController;
import com.alnofen.client.replay.ReplayPerformanceController;
import com.alnofen.client.vault.review.ReviewsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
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

/**
 * Holds the controller and root from the most recent build call; both getters return null until
 * build has run.
 */
public class ReplayDetailBuilder implements Fx2jBuilder<ReplayDetailController, AnchorPane> {
    /**
     * Every injected node and both nested controllers end up in this object's fields, so it must
     * be non-null before the first injection in build.
     */
    private ReplayDetailController controller;
    /**
     * The outermost dimmer pane, assigned only near the end of build after the whole tree is
     * assembled.
     */
    private AnchorPane root;

    @Override
    public ReplayDetailController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins over the factory; for example, passing both a
     * controller and a factory uses the passed controller and never calls the factory. If both are
     * null the field keeps its previous value, which is null on a first build, so the first field
     * injection in build then throws NullPointerException. The cast throws ClassCastException if
     * the factory returns some other type.
     */
    private void setController(final ReplayDetailController builderProvidedController, final Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReplayDetailController) controllerFactory.apply(ReplayDetailController.class);
        }
    }

    @Override
    public AnchorPane getRoot() {
        return root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    /**
     * Runs in a fixed order: resolve the controller, create and inject nodes, nest children, set
     * layout properties, store the root, then initialize. Every getString call throws
     * MissingResourceException if the bundle lacks the key, which aborts the build before
     * initialize is reached.
     */
    @Override
    public void build(final ReplayDetailController builderProvidedController, final AnchorPane builderProvidedRoot, final ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // This must come first, because every following controller field assignment dereferences
        // the controller.
        setController(builderProvidedController, controllerFactory);
        // Node instantiation
        final AnchorPane anchorPane0 = new AnchorPane();
        // This pane becomes the builder's root and covers the whole area; clicks on it reach
        // onDimmerClicked.
        controller.replayDetailRoot = anchorPane0;
        anchorPane0.setId("replayDetailRoot");

        final AnchorPane anchorPane1 = new AnchorPane();
        // The popup sits inside the dimmer, inset 50 on each side, and holds the scroll pane and
        // the close button.
        controller.modalPopup = anchorPane1;
        anchorPane1.setId("modalPopup");

        // Holds the whole content column; fitToWidth makes the content take the viewport's width,
        // so only vertical scrolling is needed.
        final ScrollPane scrollPane0 = new ScrollPane();
        controller.scrollPane = scrollPane0;
        scrollPane0.setId("scrollPane");

        // Content column that stacks the header grid, team line-up, performance, actions, reviews
        // and more-information sections from top to bottom.
        final VBox vBox0 = new VBox();

        // Header grid: column 0 holds the thumbnail across all rows, columns 1 to 4 hold the
        // metadata labels, and column 5 holds the watch button.
        final GridPane gridPane0 = new GridPane();

        final StackPane stackPane0 = new StackPane();

        // The image is scaled to fit 128 by 128 with its aspect ratio kept; for example, a 256 by
        // 512 image shows as 64 by 128.
        final ImageView imageView0 = new ImageView();
        controller.mapThumbnailImageView = imageView0;
        imageView0.setId("mapThumbnailImageView");
        imageView0.setFitHeight(128.0);
        imageView0.setFitWidth(128.0);
        imageView0.setPreserveRatio(true);

        // Transparent overlay capped at the thumbnail's 128 size and stacked above the image, so
        // clicks on the thumbnail land here and call onMapPreviewImageClicked.
        final Pane pane0 = new Pane();
        pane0.setMaxHeight(128.0);
        pane0.setMaxWidth(128.0);
        pane0.getStyleClass().add("clickable");
        // The lambda reads the controller field when the click happens, not when the handler is
        // created.
        pane0.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());

        // Unbounded max width plus wrapping lets a long title wrap inside the four columns it
        // spans, instead of being cut off.
        final Label label0 = new Label();
        controller.titleLabel = label0;
        label0.setId("titleLabel");
        label0.setMaxWidth(Double.MAX_VALUE);
        label0.getStyleClass().add("h1");
        label0.setText("<Title>");
        label0.setWrapText(true);

        // Each metadata label gets an icon region as its graphic during assembly; the 10 pixel gap
        // separates the icon from the text.
        final Label label1 = new Label();
        controller.dateLabel = label1;
        label1.setId("dateLabel");
        label1.setGraphicTextGap(10.0);
        label1.setText("<Date>");

        // Icon regions have no content of their own; their look comes entirely from the shared
        // "icon" style class plus one specific class.
        final Region region0 = new Region();
        region0.getStyleClass().add("icon");
        region0.getStyleClass().add("date-icon");

        final Label label2 = new Label();
        controller.timeLabel = label2;
        label2.setId("timeLabel");
        label2.setGraphicTextGap(10.0);
        label2.setText("<Time>");

        final Region region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("time-icon");

        final Label label3 = new Label();
        controller.modLabel = label3;
        label3.setId("modLabel");
        label3.setGraphicTextGap(10.0);
        label3.setText("<Mods>");

        final Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("mods-icon");

        final Label label4 = new Label();
        controller.durationLabel = label4;
        label4.setId("durationLabel");
        label4.setGraphicTextGap(10.0);
        label4.setText("<Duration>");

        final Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("duration-icon");

        // Uses the same duration-icon class as durationLabel, so the two duration values show the
        // same icon.
        final Label label5 = new Label();
        controller.replayDurationLabel = label5;
        label5.setId("replayDurationLabel");
        label5.setGraphicTextGap(10.0);
        label5.setText("<Duration>");

        final Region region4 = new Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("duration-icon");

        final Label label6 = new Label();
        controller.playerCountLabel = label6;
        label6.setId("playerCountLabel");
        label6.setGraphicTextGap(10.0);
        label6.setText("<PlayerCount>");

        final Region region5 = new Region();
        region5.getStyleClass().add("icon");
        region5.getStyleClass().add("players-icon");

        final Label label7 = new Label();
        controller.ratingLabel = label7;
        label7.setId("ratingLabel");
        label7.setGraphicTextGap(10.0);
        label7.setText("<AvgRating>");

        final Region region6 = new Region();
        region6.getStyleClass().add("icon");
        region6.getStyleClass().add("statistics-icon");

        final Label label8 = new Label();
        controller.qualityLabel = label8;
        label8.setId("qualityLabel");
        label8.setGraphicTextGap(10.0);
        label8.setText("<Quality>");

        final Region region7 = new Region();
        region7.getStyleClass().add("icon");
        region7.getStyleClass().add("balance-icon");

        // As the default button, it fires when Enter is pressed in the scene and no focused
        // control consumes the key; mnemonic parsing is off, so underscores in the bundle text are
        // shown as they are.
        final Button button0 = new Button();
        controller.watchButton = button0;
        button0.setId("watchButton");
        button0.setDefaultButton(true);
        button0.setMnemonicParsing(false);
        button0.setText(resources.getString("game.watchButtonFormat"));

        final Region region8 = new Region();
        region8.getStyleClass().add("icon");
        region8.getStyleClass().add("play-icon");
        // Clicking calls onWatchButtonClicked on whichever controller is in the field at that
        // moment.
        button0.setOnAction(event -> {
            controller.onWatchButtonClicked();
        });

        // Secondary-styled line that sits in row 1 under the title and spans from column 1 to the
        // last column.
        final Label label9 = new Label();
        controller.onMapLabel = label9;
        label9.setId("onMapLabel");
        label9.getStyleClass().add("secondary");
        label9.setText("<OnMap>");

        // Holds the replay id field and the copy button; it shares row 0 with the title and aligns
        // its contents to the top right.
        final HBox hBox0 = new HBox();

        // Read-only id field capped at 100 wide with right-aligned text; it starts with the sample
        // text "#123456789".
        final TextField textField0 = new TextField();
        controller.replayIdField = textField0;
        textField0.setId("replayIdField");
        textField0.setAlignment(Pos.CENTER_RIGHT);
        textField0.setEditable(false);
        textField0.setMaxWidth(100.0);
        textField0.setPromptText("<ReplayID>");
        textField0.setText("#123456789");

        // The button text is a literal, not a bundle key, so it stays the same in every locale;
        // clicking calls copyLink.
        final Button button1 = new Button();
        controller.copyButton = button1;
        button1.setId("copyButton");
        button1.setPrefHeight(25.0);
        button1.setText("Copy link for chat");
        button1.setOnAction(event -> {
            controller.copyLink();
        });

        // The six column constraints apply by list position: column 0 grows SOMETIMES, columns 1
        // to 4 NEVER, and column 5 ALWAYS. Spare width therefore goes to column 5, which pushes
        // the right-aligned watch button to the far edge.
        final ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.SOMETIMES);
        columnConstraints0.setMinWidth(10.0);

        final ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.NEVER);
        columnConstraints1.setMinWidth(10.0);

        final ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.NEVER);
        columnConstraints2.setMinWidth(10.0);

        final ColumnConstraints columnConstraints3 = new ColumnConstraints();
        columnConstraints3.setHgrow(Priority.NEVER);
        columnConstraints3.setMinWidth(10.0);

        final ColumnConstraints columnConstraints4 = new ColumnConstraints();
        columnConstraints4.setHgrow(Priority.NEVER);
        columnConstraints4.setMinWidth(10.0);

        final ColumnConstraints columnConstraints5 = new ColumnConstraints();
        columnConstraints5.setHgrow(Priority.ALWAYS);
        columnConstraints5.setMinWidth(10.0);

        // Five rows, 0 to 4; the thumbnail stack spans all of them, so the metadata rows run
        // alongside it.
        final RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMinHeight(10.0);
        rowConstraints0.setVgrow(Priority.SOMETIMES);

        final RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.SOMETIMES);

        final RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.SOMETIMES);

        final RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.SOMETIMES);

        // The last row gets a preferred height of 30 and holds the watch button.
        final RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setPrefHeight(30.0);
        rowConstraints4.setVgrow(Priority.SOMETIMES);

        // Zero margin for the header grid inside the content column.
        final Insets insets0 = new Insets(0.0);

        final Separator separator0 = new Separator();
        separator0.setMaxWidth(Double.MAX_VALUE);

        // Line-up header row; the heading label grows ALWAYS, which pushes the rating change
        // button and the not-rated label to the right.
        final HBox hBox1 = new HBox();
        controller.teamsInfoBox = hBox1;
        hBox1.setId("teamsInfoBox");

        final Label label10 = new Label();
        label10.setMaxWidth(Double.MAX_VALUE);
        label10.getStyleClass().add("h2");
        label10.setText(resources.getString("game.lineUp"));

        final Button button2 = new Button();
        controller.showRatingChangeButton = button2;
        button2.setId("showRatingChangeButton");
        button2.setAlignment(Pos.CENTER);
        button2.setMnemonicParsing(false);
        button2.setText(resources.getString("game.showRatingChange"));
        button2.setOnAction(event -> {
            controller.showRatingChange();
        });

        final Label label11 = new Label();
        controller.notRatedReasonLabel = label11;
        label11.setId("notRatedReasonLabel");
        label11.setAlignment(Pos.CENTER);

        // Team entries added here wrap onto new lines, centred at the top, with 20 horizontal and
        // 12 vertical gaps.
        final FlowPane flowPane0 = new FlowPane();
        controller.teamsContainer = flowPane0;
        flowPane0.setId("teamsContainer");
        flowPane0.setAlignment(Pos.TOP_CENTER);
        flowPane0.setHgap(20.0);
        flowPane0.setVgap(12.0);

        // The nested builder gets null for controller and root, so it takes its controller from
        // the same factory and builds its own root; both the pane and its controller are handed to
        // this controller.
        final PerformanceBreakdownBuilder builder0 = new PerformanceBreakdownBuilder();
        builder0.build(null, null, resources, controllerFactory);
        final TitledPane titledPane0 = builder0.getRoot();
        final ReplayPerformanceController replayPerformanceController0 = builder0.getController();
        controller.performanceController = replayPerformanceController0;
        titledPane0.setId("performance");

        // Action row with the report button and the delete button.
        final HBox hBox2 = new HBox();

        final Button button3 = new Button();
        controller.reportButton = button3;
        button3.setId("reportButton");
        button3.setAlignment(Pos.CENTER_RIGHT);
        button3.setMnemonicParsing(false);
        button3.setText(resources.getString("game.report"));
        button3.setOnAction(event -> {
            controller.onReport();
        });

        // The delete button starts invisible and unmanaged, so it takes up no space in the row.
        // Showing it needs both flags changed; making it visible without setting managed back to
        // true leaves it without layout space.
        final Button button4 = new Button();
        controller.deleteButton = button4;
        button4.setId("deleteButton");
        button4.setAlignment(Pos.CENTER_RIGHT);
        button4.setManaged(false);
        button4.setMnemonicParsing(false);
        button4.getStyleClass().add("uninstall-button");
        button4.setText(resources.getString("replay.deleteButton.label"));
        button4.setVisible(false);
        button4.setOnAction(event -> {
            controller.onDeleteButtonClicked();
        });

        // The layout X and Y values have no effect once this separator is a child of the content
        // VBox, because the VBox positions its managed children itself.
        final Separator separator1 = new Separator();
        controller.ratingSeparator = separator1;
        separator1.setId("ratingSeparator");
        separator1.setLayoutX(10.0);
        separator1.setLayoutY(251.0);
        separator1.setMaxWidth(Double.MAX_VALUE);

        // Reviews section capped at 640 wide and centred by the content column's TOP_CENTER
        // alignment.
        final VBox vBox1 = new VBox();
        controller.reviewsContainer = vBox1;
        vBox1.setId("reviewsContainer");

        // Same nesting pattern as the performance pane: the reviews grid and its controller come
        // from their own builder and the shared factory.
        final ReviewsBuilder builder1 = new ReviewsBuilder();
        builder1.build(null, null, resources, controllerFactory);
        final GridPane gridPane1 = builder1.getRoot();
        final ReviewsController reviewsController0 = builder1.getController();
        controller.reviewsController = reviewsController0;
        gridPane1.setId("reviews");

        final Separator separator2 = new Separator();
        controller.reviewSeparator = separator2;
        separator2.setId("reviewSeparator");
        separator2.setLayoutX(10.0);
        separator2.setLayoutY(254.0);
        separator2.setMaxWidth(Double.MAX_VALUE);

        // Clicking calls onDownloadMoreInfoClicked.
        final Button button5 = new Button();
        controller.downloadMoreInfoButton = button5;
        button5.setId("downloadMoreInfoButton");
        button5.setMnemonicParsing(false);
        button5.setText(resources.getString("game.downloadMoreInfo"));
        button5.setOnAction(event -> {
            controller.onDownloadMoreInfoClicked();
        });

        // Container for the options and chat grid.
        final VBox vBox2 = new VBox();
        controller.moreInformationPane = vBox2;
        vBox2.setId("moreInformationPane");

        // Grid with three columns (options table, thin separator, chat table) and three rows:
        // headings in row 0 and tables in row 1.
        final GridPane gridPane2 = new GridPane();

        final TableView tableView0 = new TableView();
        controller.optionsTable = tableView0;
        tableView0.setId("optionsTable");
        tableView0.setMaxWidth(Double.MAX_VALUE);

        // Both option columns are read-only and prefer 75 wide, but the table's constrained resize
        // policy spreads the table width across them.
        final TableColumn tableColumn0 = new TableColumn();
        controller.optionKeyColumn = tableColumn0;
        tableColumn0.setId("optionKeyColumn");
        tableColumn0.setEditable(false);
        tableColumn0.setPrefWidth(75.0);
        tableColumn0.setText(resources.getString("game.optionKey"));

        final TableColumn tableColumn1 = new TableColumn();
        controller.optionValueColumn = tableColumn1;
        tableColumn1.setId("optionValueColumn");
        tableColumn1.setEditable(false);
        tableColumn1.setPrefWidth(75.0);
        tableColumn1.setText(resources.getString("game.optionValue"));

        final TableView tableView1 = new TableView();
        controller.chatTable = tableView1;
        tableView1.setId("chatTable");

        // Chat columns are read-only; the game-time and sender columns are capped at 1000 wide,
        // and only the game-time column can be sorted.
        final TableColumn tableColumn2 = new TableColumn();
        controller.chatGameTimeColumn = tableColumn2;
        tableColumn2.setId("chatGameTimeColumn");
        tableColumn2.setEditable(false);
        tableColumn2.setMaxWidth(1000.0);
        tableColumn2.setText(resources.getString("game.chat.gameTime"));

        final TableColumn tableColumn3 = new TableColumn();
        controller.chatSenderColumn = tableColumn3;
        tableColumn3.setId("chatSenderColumn");
        tableColumn3.setEditable(false);
        tableColumn3.setMaxWidth(1000.0);
        tableColumn3.setSortable(false);
        tableColumn3.setText(resources.getString("game.chat.sender"));

        final TableColumn tableColumn4 = new TableColumn();
        controller.chatMessageColumn = tableColumn4;
        tableColumn4.setId("chatMessageColumn");
        tableColumn4.setEditable(false);
        tableColumn4.setPrefWidth(200.0);
        tableColumn4.setSortable(false);
        tableColumn4.setText(resources.getString("game.chat.message"));

        final Label label12 = new Label();
        label12.getStyleClass().add("h2");
        label12.setText(resources.getString("game.options"));

        final Label label13 = new Label();
        label13.getStyleClass().add("h2");
        label13.setText(resources.getString("game.chat"));

        // Vertical divider placed in column 1, row 1, between the two tables.
        final Separator separator3 = new Separator();
        separator3.setOrientation(Orientation.VERTICAL);
        separator3.setPrefHeight(200.0);

        final ColumnConstraints columnConstraints6 = new ColumnConstraints();
        columnConstraints6.setHgrow(Priority.SOMETIMES);
        columnConstraints6.setMinWidth(10.0);

        // The middle column never grows and may shrink to 1 wide, so it takes just the separator's
        // width.
        final ColumnConstraints columnConstraints7 = new ColumnConstraints();
        columnConstraints7.setHgrow(Priority.NEVER);
        columnConstraints7.setMinWidth(1.0);

        final ColumnConstraints columnConstraints8 = new ColumnConstraints();
        columnConstraints8.setHgrow(Priority.SOMETIMES);
        columnConstraints8.setMinWidth(10.0);

        final RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setPrefHeight(30.0);
        rowConstraints5.setVgrow(Priority.SOMETIMES);

        final RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);

        final RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setMinHeight(10.0);
        rowConstraints7.setPrefHeight(30.0);
        rowConstraints7.setVgrow(Priority.SOMETIMES);

        // As the cancel button, it fires on Escape; it is kept out of focus traversal, and
        // clicking it calls onCloseButtonClicked.
        final Button button6 = new Button();
        button6.setCancelButton(true);
        button6.setFocusTraversable(false);

        final Region region9 = new Region();
        region9.getStyleClass().add("icon");
        region9.getStyleClass().add("close-icon");
        button6.setOnAction(event -> {
            controller.onCloseButtonClicked();
        });

        // Padding of 20 on every side for the content column.
        final Insets insets1 = new Insets(20.0, 20.0, 20.0, 20.0);

        // Node parent-child assembly
        anchorPane0.getChildren().add(anchorPane1);
        // The scroll pane is the popup's first child and the close button is added last, so the
        // close button draws on top of the scrolling content.
        anchorPane1.getChildren().add(scrollPane0);
        scrollPane0.setContent(vBox0);
        vBox0.getChildren().add(gridPane0);
        gridPane0.getChildren().add(stackPane0);
        stackPane0.getChildren().add(imageView0);
        stackPane0.getChildren().add(pane0);
        gridPane0.getChildren().add(label0);
        gridPane0.getChildren().add(label1);
        // Setting the icon region as the graphic puts it beside the label text, spaced by the
        // graphic text gap set earlier.
        label1.setGraphic(region0);
        gridPane0.getChildren().add(label2);
        label2.setGraphic(region1);
        gridPane0.getChildren().add(label3);
        label3.setGraphic(region2);
        gridPane0.getChildren().add(label4);
        label4.setGraphic(region3);
        gridPane0.getChildren().add(label5);
        label5.setGraphic(region4);
        gridPane0.getChildren().add(label6);
        label6.setGraphic(region5);
        gridPane0.getChildren().add(label7);
        label7.setGraphic(region6);
        gridPane0.getChildren().add(label8);
        label8.setGraphic(region7);
        gridPane0.getChildren().add(button0);
        button0.setGraphic(region8);
        gridPane0.getChildren().add(label9);
        gridPane0.getChildren().add(hBox0);
        hBox0.getChildren().add(textField0);
        hBox0.getChildren().add(button1);
        // Column and row constraints map to indexes by their order in these lists, so reordering
        // the add calls changes which column grows.
        gridPane0.getColumnConstraints().add(columnConstraints0);
        gridPane0.getColumnConstraints().add(columnConstraints1);
        gridPane0.getColumnConstraints().add(columnConstraints2);
        gridPane0.getColumnConstraints().add(columnConstraints3);
        gridPane0.getColumnConstraints().add(columnConstraints4);
        gridPane0.getColumnConstraints().add(columnConstraints5);
        gridPane0.getRowConstraints().add(rowConstraints0);
        gridPane0.getRowConstraints().add(rowConstraints1);
        gridPane0.getRowConstraints().add(rowConstraints2);
        gridPane0.getRowConstraints().add(rowConstraints3);
        gridPane0.getRowConstraints().add(rowConstraints4);
        // The sections below are added in order, and that order is their vertical order in the
        // content column.
        vBox0.getChildren().add(separator0);
        vBox0.getChildren().add(hBox1);
        hBox1.getChildren().add(label10);
        hBox1.getChildren().add(button2);
        hBox1.getChildren().add(label11);
        vBox0.getChildren().add(flowPane0);
        vBox0.getChildren().add(titledPane0);
        vBox0.getChildren().add(hBox2);
        hBox2.getChildren().add(button3);
        hBox2.getChildren().add(button4);
        vBox0.getChildren().add(separator1);
        vBox0.getChildren().add(vBox1);
        vBox1.getChildren().add(gridPane1);
        vBox0.getChildren().add(separator2);
        vBox0.getChildren().add(button5);
        vBox0.getChildren().add(vBox2);
        vBox2.getChildren().add(gridPane2);
        gridPane2.getChildren().add(tableView0);
        tableView0.getColumns().add(tableColumn0);
        tableView0.getColumns().add(tableColumn1);
        gridPane2.getChildren().add(tableView1);
        tableView1.getColumns().add(tableColumn2);
        tableView1.getColumns().add(tableColumn3);
        tableView1.getColumns().add(tableColumn4);
        gridPane2.getChildren().add(label12);
        gridPane2.getChildren().add(label13);
        gridPane2.getChildren().add(separator3);
        gridPane2.getColumnConstraints().add(columnConstraints6);
        gridPane2.getColumnConstraints().add(columnConstraints7);
        gridPane2.getColumnConstraints().add(columnConstraints8);
        gridPane2.getRowConstraints().add(rowConstraints5);
        gridPane2.getRowConstraints().add(rowConstraints6);
        gridPane2.getRowConstraints().add(rowConstraints7);
        anchorPane1.getChildren().add(button6);
        button6.setGraphic(region9);

        // Node property setup
        vBox0.setAlignment(Pos.TOP_CENTER);
        // Unbounded max size lets the content column fill the scroll viewport instead of stopping
        // at its preferred size.
        vBox0.setMaxHeight(Double.MAX_VALUE);
        vBox0.setMaxWidth(Double.MAX_VALUE);
        vBox0.setSpacing(20.0);
        vBox0.setPadding(insets1);
        scrollPane0.setFitToWidth(true);
        // These layout coordinates are overridden, because the four anchors set below fix the
        // scroll pane's position and size in the popup.
        scrollPane0.setLayoutX(21.0);
        scrollPane0.setLayoutY(31.0);
        // The scroll pane is 10 from the popup's bottom, left and right edges and 20 from its top.
        AnchorPane.setBottomAnchor(scrollPane0, 10.0);
        AnchorPane.setLeftAnchor(scrollPane0, 10.0);
        AnchorPane.setRightAnchor(scrollPane0, 10.0);
        AnchorPane.setTopAnchor(scrollPane0, 20.0);
        StackPane.setAlignment(pane0, Pos.CENTER);
        // A row span of Integer.MAX_VALUE makes the thumbnail span every remaining row; top
        // alignment keeps it at the top of that tall cell.
        GridPane.setRowSpan(stackPane0, Integer.MAX_VALUE);
        GridPane.setValignment(stackPane0, VPos.TOP);
        // The title sits in row 0 by default and spans columns 1 to 4.
        GridPane.setColumnIndex(label0, 1);
        GridPane.setColumnSpan(label0, 4);
        GridPane.setValignment(label0, VPos.TOP);
        // Metadata placement: row 2 holds date, time, duration and quality in columns 1 to 4, and
        // row 3 holds mods, player count, replay duration and rating in columns 1 to 4.
        GridPane.setColumnIndex(label1, 1);
        GridPane.setRowIndex(label1, 2);
        GridPane.setColumnIndex(label2, 2);
        GridPane.setRowIndex(label2, 2);
        GridPane.setColumnIndex(label3, 1);
        GridPane.setRowIndex(label3, 3);
        GridPane.setColumnIndex(label4, 3);
        GridPane.setRowIndex(label4, 2);
        GridPane.setColumnIndex(label5, 3);
        GridPane.setRowIndex(label5, 3);
        GridPane.setColumnIndex(label6, 2);
        GridPane.setRowIndex(label6, 3);
        GridPane.setColumnIndex(label7, 4);
        GridPane.setRowIndex(label7, 3);
        GridPane.setColumnIndex(label8, 4);
        GridPane.setRowIndex(label8, 2);
        // The watch button sits in column 5, row 4, right-aligned, and the growing column 5 puts
        // it at the right edge.
        GridPane.setColumnIndex(button0, 5);
        GridPane.setColumnSpan(button0, Integer.MAX_VALUE);
        GridPane.setHalignment(button0, HPos.RIGHT);
        GridPane.setRowIndex(button0, 4);
        // The on-map line is in row 1, right under the title, and spans from column 1 to the end.
        GridPane.setColumnIndex(label9, 1);
        GridPane.setColumnSpan(label9, Integer.MAX_VALUE);
        GridPane.setRowIndex(label9, 1);
        GridPane.setValignment(label9, VPos.TOP);
        // With no row index set, the id box sits in row 0 next to the title and spans the rest of
        // the row.
        GridPane.setColumnIndex(hBox0, 1);
        GridPane.setColumnSpan(hBox0, Integer.MAX_VALUE);
        hBox0.setAlignment(Pos.TOP_RIGHT);
        hBox0.setPrefWidth(100.0);
        gridPane0.setHgap(20.0);
        gridPane0.setVgap(10.0);
        VBox.setMargin(gridPane0, insets0);
        // The heading takes all spare width in the line-up row.
        HBox.setHgrow(label10, Priority.ALWAYS);

        vBox1.setAlignment(Pos.TOP_CENTER);
        // Reviews never get wider than 640, even in a wide window.
        vBox1.setMaxWidth(640.0);
        vBox2.setMaxWidth(Double.MAX_VALUE);
        // A constrained resize policy sizes the columns to fill exactly the table's width, so the
        // 75 preferred widths act only as starting proportions.
        tableView0.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The options table goes in row 1 of column 0; its heading, with no indexes set, stays at
        // column 0, row 0.
        GridPane.setRowIndex(tableView0, 1);
        GridPane.setColumnIndex(tableView1, 2);
        GridPane.setRowIndex(tableView1, 1);
        tableView1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The chat heading is in column 2, row 0, above the chat table in column 2, row 1.
        GridPane.setColumnIndex(label13, 2);
        GridPane.setColumnIndex(separator3, 1);
        GridPane.setRowIndex(separator3, 1);
        gridPane2.setHgap(10.0);
        gridPane2.setMaxWidth(Double.MAX_VALUE);
        gridPane2.setVgap(10.0);
        // Anchoring only the top and right pins the close button to the popup's top-right corner.
        AnchorPane.setRightAnchor(button6, 0.0);
        AnchorPane.setTopAnchor(button6, 0.0);
        button6.getStyleClass().add("window-button");
        anchorPane1.getStyleClass().add("modal-popup");
        // The method reference reads the controller field now, while the handler is being created.
        // A click inside the popup also travels up to the dimmer's handler unless
        // onContentPaneClicked consumes the event.
        anchorPane1.setOnMouseClicked(controller::onContentPaneClicked);
        // The popup keeps a 50 wide dimmer margin on every side; clicks in that margin reach only
        // the dimmer's handler.
        AnchorPane.setBottomAnchor(anchorPane1, 50.0);
        AnchorPane.setLeftAnchor(anchorPane1, 50.0);
        AnchorPane.setRightAnchor(anchorPane1, 50.0);
        AnchorPane.setTopAnchor(anchorPane1, 50.0);
        anchorPane0.getStyleClass().add("dimmer");
        // Clicking the dimmer calls onDimmerClicked.
        anchorPane0.setOnMouseClicked(event -> controller.onDimmerClicked());
        // The root is stored only after the tree is fully assembled, so getRoot never returns a
        // half-built tree once build has finished.
        setRoot(anchorPane0);

        // Runs after every field has been assigned, including both nested controllers and all
        // handlers, so the controller can rely on them being set.
        controller.initialize();
    }

}
