/*
 * Builds the co-op play screen as a JavaFX node tree in code, with no markup loaded at runtime,
 * and hands the finished tree to a CoopController. The build method first obtains the controller,
 * then creates each node, stores the named nodes into the controller's fields and wires button and
 * click handlers to controller methods. The root is a one-row GridPane: a setup area over a game
 * view fills the left 55%, a searchable leaderboard table fills the right 45%, and a loading
 * overlay plus a dialog layer span both columns on top. controller.initialize() runs only after
 * the whole tree exists and the root is stored.
 */
package com.alnofen.client.fx2j.theme.play.coop;

import com.alnofen.client.coop.CoopController;
import com.alnofen.client.ui.controls.LoadingSkeleton;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Needed because ComboBox, ObservableList, TableView, TableColumn and Callback are used as raw
 * types without type arguments.
 */
@SuppressWarnings("unchecked")
public class CoopEtherealBuilder implements Fx2jBuilder<CoopController, GridPane> {
    /**
     * Assigned by setController at the start of build; every later step in build writes into it or
     * captures it in a handler.
     */
    private CoopController controller;
    /**
     * Stays null until build has created the whole tree, so getRoot returns null before build
     * completes.
     */
    private GridPane root;

    @Override
    public CoopController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller takes precedence over the factory. If both are null, the
     * field keeps its current value, which is null on a fresh builder, and build then fails with a
     * NullPointerException at its first controller field assignment.
     */
    private void setController(CoopController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory returns Object, so a factory that returns some other type for
            // CoopController.class makes this cast throw ClassCastException.
            this.controller = (CoopController) controllerFactory.apply(CoopController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(CoopController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        final GridPane coopRoot = new GridPane();
        // The controller receives the same node instance that goes into the tree, so changes it
        // makes later show on screen directly.
        controller.coopRoot = coopRoot;
        coopRoot.setId("coopRoot");
        coopRoot.setHgap(0.0);
        coopRoot.setMaxHeight(Double.MAX_VALUE);
        coopRoot.setMaxWidth(Double.MAX_VALUE);
        final String etherealStyleClass = "ethereal-coop";
        coopRoot.getStyleClass().add(etherealStyleClass);
        final String playSurfaceStyleClass = "play-surface";
        coopRoot.getStyleClass().add(playSurfaceStyleClass);
        final ColumnConstraints coopLeftColumn = new ColumnConstraints();
        coopLeftColumn.setHgrow(Priority.SOMETIMES);
        coopLeftColumn.setMinWidth(10.0);
        // The two percent widths, 55 and 45, add up to 100, so the columns split the full grid
        // width; at 1000 px wide that is 550 and 450. While percentWidth is set, GridPane ignores
        // the other width constraints and hgrow, so the prefWidth of 100 below has no effect.
        coopLeftColumn.setPercentWidth(55.0);
        coopRoot.getColumnConstraints().add(coopLeftColumn);
        final ColumnConstraints coopRightColumn = new ColumnConstraints();
        coopRightColumn.setHgrow(Priority.SOMETIMES);
        coopRightColumn.setMinWidth(10.0);
        coopRightColumn.setPercentWidth(45.0);
        coopRightColumn.setPrefWidth(100.0);
        coopRoot.getColumnConstraints().add(coopRightColumn);
        final RowConstraints coopRow = new RowConstraints();
        coopRow.setMinHeight(10.0);
        coopRow.setValignment(VPos.TOP);
        // The single row grows to the full height with top alignment, so both columns' content
        // starts at the top and can stretch downward.
        coopRow.setVgrow(Priority.ALWAYS);
        coopRoot.getRowConstraints().add(coopRow);
        final VBox contentBox = new VBox();
        contentBox.setSpacing(10.0);
        // Two columns: column 0 holds the map selection VBox with a fixed minimum width and no
        // growth, and column 1 holds the host controls and takes all extra width. With a minimum
        // width of 500 and 8 px padding, the grid will not shrink below that even inside a
        // narrower 55% column.
        final GridPane setupGrid = new GridPane();
        setupGrid.setHgap(4.0);
        setupGrid.setMinHeight(220.0);
        setupGrid.setMinWidth(500.0);
        setupGrid.setVgap(4.0);
        final ColumnConstraints setupLabelColumn = new ColumnConstraints();
        setupLabelColumn.setHalignment(HPos.CENTER);
        setupLabelColumn.setHgrow(Priority.NEVER);
        setupLabelColumn.setMinWidth(200.0);
        setupGrid.getColumnConstraints().add(setupLabelColumn);
        final ColumnConstraints setupFieldColumn = new ColumnConstraints();
        setupFieldColumn.setHgrow(Priority.ALWAYS);
        setupFieldColumn.setMinWidth(10.0);
        setupGrid.getColumnConstraints().add(setupFieldColumn);
        final RowConstraints setupRow = new RowConstraints();
        setupRow.setMinHeight(10.0);
        setupRow.setValignment(VPos.TOP);
        // Vgrow NEVER keeps the setup row at its content height, so leftover vertical space goes
        // to the game view below instead.
        setupRow.setVgrow(Priority.NEVER);
        setupGrid.getRowConstraints().add(setupRow);
        final VBox mapColumn = new VBox();
        final ComboBox scenarioComboBox = new ComboBox();
        controller.scenarioComboBox = scenarioComboBox;
        scenarioComboBox.setId("scenarioComboBox");
        scenarioComboBox.setMaxWidth(Double.MAX_VALUE);
        scenarioComboBox.setPrefHeight(25.0);
        scenarioComboBox.setPrefWidth(200.0);
        mapColumn.getChildren().add(scenarioComboBox);
        final ComboBox missionComboBox = new ComboBox();
        controller.missionComboBox = missionComboBox;
        missionComboBox.setId("missionComboBox");
        missionComboBox.setMaxWidth(Double.MAX_VALUE);
        missionComboBox.setPrefHeight(25.0);
        missionComboBox.setPrefWidth(200.0);
        mapColumn.getChildren().add(missionComboBox);
        final StackPane mapPreviewContainer = new StackPane();
        final ImageView mapPreviewImageView = new ImageView();
        controller.mapPreviewImageView = mapPreviewImageView;
        mapPreviewImageView.setId("mapPreviewImageView");
        // With preserveRatio the image is scaled to fit inside a 200 by 200 box: a 400 by 200
        // preview becomes 200 by 100, and a 100 by 100 preview becomes 200 by 200.
        mapPreviewImageView.setFitHeight(200.0);
        mapPreviewImageView.setFitWidth(200.0);
        mapPreviewImageView.setPickOnBounds(true);
        mapPreviewImageView.setPreserveRatio(true);
        mapPreviewContainer.getChildren().add(mapPreviewImageView);
        // An empty Pane stacked above the image view. It is added after the image, so it is drawn
        // on top and receives the clicks, which it forwards to
        // controller.onMapPreviewImageClicked. Its maximum size of 200 keeps the clickable area
        // from spreading past the preview box when the StackPane is wider.
        final Pane mapPreviewClickArea = new Pane();
        mapPreviewClickArea.setMaxHeight(200.0);
        mapPreviewClickArea.setMaxWidth(200.0);
        mapPreviewClickArea.getStyleClass().add("clickable");
        mapPreviewClickArea.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());
        StackPane.setAlignment(mapPreviewClickArea, Pos.CENTER);
        mapPreviewContainer.getChildren().add(mapPreviewClickArea);
        mapColumn.getChildren().add(mapPreviewContainer);
        final Button uploadMissionButton = new Button();
        controller.uploadMissionButton = uploadMissionButton;
        uploadMissionButton.setId("uploadMissionButton");
        // An unmanaged node takes no space in the VBox layout and is not positioned by it, and it
        // is also hidden. Showing it properly needs both managed and visible switched back to
        // true; visible alone would draw it without a layout slot.
        uploadMissionButton.setManaged(false);
        uploadMissionButton.setMaxWidth(Double.POSITIVE_INFINITY);
        uploadMissionButton.setText(resources.getString("coop.upload.title"));
        uploadMissionButton.setVisible(false);
        uploadMissionButton.setOnAction(event -> controller.onUploadMission());
        mapColumn.getChildren().add(uploadMissionButton);
        mapColumn.setAlignment(Pos.TOP_CENTER);
        mapColumn.setSpacing(2.0);
        setupGrid.getChildren().add(mapColumn);
        final VBox hostColumn = new VBox();
        final HBox hostRow = new HBox();
        final TextField titleTextField = new TextField();
        controller.titleTextField = titleTextField;
        titleTextField.setId("titleTextField");
        titleTextField.setMaxWidth(Double.MAX_VALUE);
        titleTextField.setMinWidth(100.0);
        titleTextField.setPrefWidth(400.0);
        titleTextField.setPromptText(resources.getString("game.create.title"));
        // Both text fields grow with ALWAYS, so extra row width is shared between them. The play
        // button stays at its preferred width but never narrower than 100.
        HBox.setHgrow(titleTextField, Priority.ALWAYS);
        hostRow.getChildren().add(titleTextField);
        final PasswordField passwordTextField = new PasswordField();
        controller.passwordTextField = passwordTextField;
        passwordTextField.setId("passwordTextField");
        passwordTextField.setMaxWidth(Double.MAX_VALUE);
        passwordTextField.setMinWidth(100.0);
        passwordTextField.setPrefWidth(350.0);
        passwordTextField.setPromptText(resources.getString("game.create.password"));
        HBox.setHgrow(passwordTextField, Priority.ALWAYS);
        hostRow.getChildren().add(passwordTextField);
        final Button playButton = new Button();
        controller.playButton = playButton;
        playButton.setId("playButton");
        // As the default button it fires when Enter is pressed in the scene. Mnemonic parsing is
        // off so an underscore in the translated text shows literally, and CLIP cuts overlong text
        // without an ellipsis.
        playButton.setDefaultButton(true);
        playButton.setMinWidth(100.0);
        playButton.setMnemonicParsing(false);
        playButton.getStyleClass().add("highlighted-button");
        playButton.setText(resources.getString("coop.host.button"));
        playButton.setTextOverrun(OverrunStyle.CLIP);
        playButton.setOnAction(event -> controller.onPlayButtonClicked());
        HBox.setHgrow(playButton, Priority.NEVER);
        hostRow.getChildren().add(playButton);
        hostRow.setAlignment(Pos.CENTER_LEFT);
        hostRow.setSpacing(5.0);
        hostColumn.getChildren().add(hostRow);
        // Left empty here; the controller gets the container through its field and places the
        // description content inside it. The minimum height of 100 reserves space even while it is
        // empty.
        final StackPane descriptionWebViewContainer = new StackPane();
        controller.descriptionWebViewContainer = descriptionWebViewContainer;
        descriptionWebViewContainer.setId("descriptionWebViewContainer");
        descriptionWebViewContainer.setMaxHeight(Double.MAX_VALUE);
        descriptionWebViewContainer.setMaxWidth(Double.MAX_VALUE);
        descriptionWebViewContainer.setMinHeight(100.0);
        hostColumn.getChildren().add(descriptionWebViewContainer);
        hostColumn.setAlignment(Pos.TOP_LEFT);
        hostColumn.setSpacing(2.0);
        // Index 1 puts the host controls in the setup grid's growing column, beside the map column
        // at the default index 0.
        GridPane.setColumnIndex(hostColumn, 1);
        setupGrid.getChildren().add(hostColumn);
        final Insets setupPadding = new Insets(8.0, 8.0, 8.0, 8.0);
        setupGrid.setPadding(setupPadding);
        VBox.setVgrow(setupGrid, Priority.NEVER);
        contentBox.getChildren().add(setupGrid);
        final Separator separator = new Separator();
        contentBox.getChildren().add(separator);
        final AnchorPane gameViewContainer = new AnchorPane();
        controller.gameViewContainer = gameViewContainer;
        gameViewContainer.setId("gameViewContainer");
        gameViewContainer.setMaxHeight(Double.MAX_VALUE);
        gameViewContainer.setMaxWidth(Double.MAX_VALUE);
        // A minimum width of 0 lets the game view shrink below its content's preferred width, so
        // it never forces the 55% column wider. Vgrow ALWAYS gives it all the height left under
        // the setup grid and separator.
        gameViewContainer.setMinWidth(0.0);
        VBox.setVgrow(gameViewContainer, Priority.ALWAYS);
        contentBox.getChildren().add(gameViewContainer);
        coopRoot.getChildren().add(contentBox);
        final VBox leaderboardBox = new VBox();
        leaderboardBox.setSpacing(10.0);
        final HBox leaderboardHeader = new HBox();
        leaderboardHeader.setAlignment(Pos.CENTER_LEFT);
        leaderboardHeader.setMaxHeight(Double.MAX_VALUE);
        leaderboardHeader.setMaxWidth(Double.MAX_VALUE);
        final Label leaderboardLabel = new Label();
        // The info icon is the label's graphic, shown to the right of the text. Maximum width plus
        // Hgrow ALWAYS let the label take the spare header width, which pushes the search field
        // and player count box to the right edge.
        leaderboardLabel.setContentDisplay(ContentDisplay.RIGHT);
        leaderboardLabel.setMaxWidth(Double.MAX_VALUE);
        leaderboardLabel.getStyleClass().add("h2");
        leaderboardLabel.setText(resources.getString("coop.leaderboard"));
        final Region leaderboardInfoIcon = new Region();
        controller.leaderboardInfoIcon = leaderboardInfoIcon;
        leaderboardInfoIcon.setId("leaderboardInfoIcon");
        leaderboardInfoIcon.getStyleClass().add("icon");
        leaderboardInfoIcon.getStyleClass().add("icon16x16");
        leaderboardInfoIcon.getStyleClass().add("info-icon");
        leaderboardLabel.setGraphic(leaderboardInfoIcon);
        HBox.setHgrow(leaderboardLabel, Priority.ALWAYS);
        leaderboardHeader.getChildren().add(leaderboardLabel);
        final TextField leaderboardSearchTextField = new TextField();
        controller.leaderboardSearchTextField = leaderboardSearchTextField;
        leaderboardSearchTextField.setId("leaderboardSearchTextField");
        leaderboardSearchTextField.setPromptText(resources.getString("leaderboard.searchPrompt"));
        final Insets searchMargin = new Insets(0.0, 10.0, 0.0, 0.0);
        HBox.setMargin(leaderboardSearchTextField, searchMargin);
        leaderboardHeader.getChildren().add(leaderboardSearchTextField);
        final ComboBox numberOfPlayersComboBox = new ComboBox();
        controller.numberOfPlayersComboBox = numberOfPlayersComboBox;
        numberOfPlayersComboBox.setId("numberOfPlayersComboBox");
        // The choices 0 to 4 are autoboxed into Integer items. No value is selected here, so the
        // combo box value is null until something sets it.
        final ObservableList playerCountItems = FXCollections.observableArrayList();
        final int playerCount0 = 0;
        playerCountItems.add(playerCount0);
        final int playerCount1 = 1;
        playerCountItems.add(playerCount1);
        final int playerCount2 = 2;
        playerCountItems.add(playerCount2);
        final int playerCount3 = 3;
        playerCountItems.add(playerCount3);
        final int playerCount4 = 4;
        playerCountItems.add(playerCount4);
        numberOfPlayersComboBox.setItems(playerCountItems);
        HBox.setHgrow(numberOfPlayersComboBox, Priority.NEVER);
        leaderboardHeader.getChildren().add(numberOfPlayersComboBox);
        // Ten pixels on the left and right inset the header row; together with the search field's
        // right margin this spaces the combo box from the text field.
        final Insets leaderboardPadding = new Insets(0.0, 10.0, 0.0, 10.0);
        leaderboardHeader.setPadding(leaderboardPadding);
        leaderboardBox.getChildren().add(leaderboardHeader);
        final TableView leaderboardTable = new TableView();
        controller.leaderboardTable = leaderboardTable;
        leaderboardTable.setId("leaderboardTable");
        leaderboardTable.setMaxHeight(Double.MAX_VALUE);
        leaderboardTable.setMaxWidth(Double.MAX_VALUE);
        final TableColumn rankColumn = new TableColumn();
        controller.rankColumn = rankColumn;
        rankColumn.setId("rankColumn");
        rankColumn.setEditable(false);
        // JavaFX keeps a column width between its minimum and maximum, so this column stays
        // between 36 and 64 px wide despite the smaller preferred width.
        rankColumn.setMaxWidth(64.0);
        rankColumn.setMinWidth(36.0);
        rankColumn.setPrefWidth(32.0);
        // None of the leaderboard columns is sortable or editable, so the row order is whatever
        // order the controller puts in the table's items.
        rankColumn.setSortable(false);
        rankColumn.setText(resources.getString("coop.leaderboard.rank"));
        leaderboardTable.getColumns().add(rankColumn);
        final TableColumn playerCountColumn = new TableColumn();
        controller.playerCountColumn = playerCountColumn;
        playerCountColumn.setId("playerCountColumn");
        playerCountColumn.setEditable(false);
        playerCountColumn.setMaxWidth(1000.0);
        playerCountColumn.setMinWidth(24.0);
        playerCountColumn.setPrefWidth(50.0);
        playerCountColumn.setSortable(false);
        playerCountColumn.setText(resources.getString("coop.leaderboard.players"));
        leaderboardTable.getColumns().add(playerCountColumn);
        final TableColumn playerNamesColumn = new TableColumn();
        controller.playerNamesColumn = playerNamesColumn;
        playerNamesColumn.setId("playerNamesColumn");
        playerNamesColumn.setEditable(false);
        playerNamesColumn.setMinWidth(24.0);
        playerNamesColumn.setPrefWidth(-1.0);
        playerNamesColumn.setSortable(false);
        playerNamesColumn.setText(resources.getString("coop.leaderboard.names"));
        leaderboardTable.getColumns().add(playerNamesColumn);
        final TableColumn secondaryObjectivesColumn = new TableColumn();
        controller.secondaryObjectivesColumn = secondaryObjectivesColumn;
        secondaryObjectivesColumn.setId("secondaryObjectivesColumn");
        secondaryObjectivesColumn.setEditable(false);
        secondaryObjectivesColumn.setMaxWidth(1000.0);
        secondaryObjectivesColumn.setMinWidth(24.0);
        secondaryObjectivesColumn.setPrefWidth(-1.0);
        secondaryObjectivesColumn.setSortable(false);
        secondaryObjectivesColumn.setText(resources.getString("coop.leaderboard.secondary"));
        leaderboardTable.getColumns().add(secondaryObjectivesColumn);
        final TableColumn dateColumn = new TableColumn();
        controller.dateColumn = dateColumn;
        dateColumn.setId("dateColumn");
        dateColumn.setEditable(false);
        dateColumn.setMaxWidth(1000.0);
        dateColumn.setMinWidth(24.0);
        dateColumn.setPrefWidth(-1.0);
        dateColumn.setSortable(false);
        dateColumn.setText(resources.getString("game.date"));
        leaderboardTable.getColumns().add(dateColumn);
        final TableColumn timeColumn = new TableColumn();
        controller.timeColumn = timeColumn;
        timeColumn.setId("timeColumn");
        timeColumn.setEditable(false);
        timeColumn.setMaxWidth(1000.0);
        timeColumn.setMinWidth(24.0);
        timeColumn.setPrefWidth(-1.0);
        timeColumn.setSortable(false);
        timeColumn.setText(resources.getString("coop.leaderboard.time"));
        leaderboardTable.getColumns().add(timeColumn);
        final TableColumn replayColumn = new TableColumn();
        controller.replayColumn = replayColumn;
        replayColumn.setId("replayColumn");
        replayColumn.setEditable(false);
        replayColumn.setMaxWidth(1000.0);
        replayColumn.setMinWidth(50.0);
        replayColumn.setPrefWidth(-1.0);
        replayColumn.setSortable(false);
        replayColumn.setText(resources.getString("coop.leaderboard.replay"));
        leaderboardTable.getColumns().add(replayColumn);
        // The constrained policy sizes the columns so their total width equals the table width, so
        // there is no horizontal scrollbar. Each column still stays within its own minimum and
        // maximum width; for example, the replay column never goes below 50 px.
        final Callback resizePolicy = TableView.CONSTRAINED_RESIZE_POLICY;
        leaderboardTable.setColumnResizePolicy(resizePolicy);
        VBox.setVgrow(leaderboardTable, Priority.ALWAYS);
        leaderboardBox.getChildren().add(leaderboardTable);
        GridPane.setColumnIndex(leaderboardBox, 1);
        coopRoot.getChildren().add(leaderboardBox);
        // Shares the grid's single row and spans both columns. It is added after both content
        // columns, so it is drawn over them. Being mouse transparent, it lets clicks reach the
        // controls underneath while the skeleton is in the tree.
        final StackPane coopLoadingOverlay = new StackPane();
        controller.coopLoadingOverlay = coopLoadingOverlay;
        coopLoadingOverlay.setId("coopLoadingOverlay");
        final LoadingSkeleton loadingSkeleton = new LoadingSkeleton();
        coopLoadingOverlay.getChildren().add(loadingSkeleton);
        coopLoadingOverlay.setMaxHeight(Double.MAX_VALUE);
        coopLoadingOverlay.setMaxWidth(Double.MAX_VALUE);
        coopLoadingOverlay.setMouseTransparent(true);
        GridPane.setColumnSpan(coopLoadingOverlay, 2);
        GridPane.setHgrow(coopLoadingOverlay, Priority.ALWAYS);
        GridPane.setVgrow(coopLoadingOverlay, Priority.ALWAYS);
        coopRoot.getChildren().add(coopLoadingOverlay);
        // Added last, so it sits above the content and the loading overlay. With pickOnBounds
        // false, only the areas covered by its children catch mouse input, and clicks on its empty
        // area pass through to the nodes below.
        final StackPane coopDialogRoot = new StackPane();
        controller.coopDialogRoot = coopDialogRoot;
        coopDialogRoot.setId("coopDialogRoot");
        coopDialogRoot.setPickOnBounds(false);
        GridPane.setColumnSpan(coopDialogRoot, 2);
        GridPane.setHgrow(coopDialogRoot, Priority.ALWAYS);
        GridPane.setVgrow(coopDialogRoot, Priority.ALWAYS);
        coopRoot.getChildren().add(coopDialogRoot);
        // The root is stored only after every child has been attached, so getRoot never returns a
        // partly built tree.
        setRoot(coopRoot);
        // This runs last, so every controller field assigned above is already set and attached to
        // the tree when initialize starts.
        controller.initialize();
    }

}
