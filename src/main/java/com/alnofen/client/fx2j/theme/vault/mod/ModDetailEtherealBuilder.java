/*
 * Builds in code a modal detail view for a mod: a full-size dimmer pane holding an inset popup,
 * which holds a close button and a scrolling column with a header grid, a description, a nested
 * reviews view, an info grid and a dependencies container. build first resolves the controller,
 * then creates each node, stores the named ones in the controller's fields, and wires button and
 * mouse handlers to controller methods. It then records the root and calls controller.initialize()
 * as its last step, after every field is assigned. getController and getRoot return null until
 * build has run. Localised texts come from the ResourceBundle, whose getString throws
 * MissingResourceException for an absent key. The reviews section is produced by a separate
 * builder that is given the same resources and factory.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsEtherealBuilder;
import com.alnofen.client.mod.ModDetailController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class ModDetailEtherealBuilder implements Fx2jBuilder<ModDetailController, AnchorPane> {
    /**
     * Assigned by setController at the start of build; every handler lambda below reads this field
     * when the event fires, not when the lambda is created.
     */
    private ModDetailController controller;

    @Override
    public ModDetailController getController() {
        return controller;
    }

    /**
     * A supplied controller wins over the factory. If both are null the field keeps its previous
     * value, which on a fresh builder is null, so build then fails with a NullPointerException at
     * its first field assignment. A factory that returns another type causes a ClassCastException
     * at the cast.
     */
    private void setController(ModDetailController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ModDetailController) controllerFactory.apply(com.alnofen.client.mod.ModDetailController.class);

        }
    }

    /**
     * Set only at the end of build, so it stays null while the node tree is being assembled.
     */
    private AnchorPane root;

    @Override
    public AnchorPane getRoot() {
        return root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    @Override
    public void build(ModDetailController builderProvidedController, AnchorPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must come first, because every following step writes nodes into the controller's fields.
        setController(builderProvidedController, controllerFactory);
        // The outer pane is styled as a dimmer and receives clicks around the popup, which is
        // anchored 50 px inside it on every side.
        var rootAnchorPane = new AnchorPane();
        controller.modDetailRoot = rootAnchorPane;
        rootAnchorPane.setId("modDetailRoot");
        rootAnchorPane.setMaxHeight(Double.MAX_VALUE);
        rootAnchorPane.setMaxWidth(Double.MAX_VALUE);
        rootAnchorPane.getStyleClass().add("dimmer");
        var anchorPane = new AnchorPane();
        controller.modalPopup = anchorPane;
        anchorPane.setId("modalPopup");
        anchorPane.getStyleClass().add("modal-popup");
        var scrollPane = new ScrollPane();
        controller.scrollPane = scrollPane;
        scrollPane.setId("scrollPane");
        // Makes the content width follow the viewport, so the wrapping labels reflow and only
        // vertical scrolling is needed.
        scrollPane.setFitToWidth(true);
        var vBox = new VBox();
        vBox.setAlignment(Pos.TOP_CENTER);
        vBox.setMaxHeight(Double.MAX_VALUE);
        vBox.setMaxWidth(Double.MAX_VALUE);
        vBox.setSpacing(20.0);
        var gridPane = new GridPane();
        gridPane.setHgap(20.0);
        gridPane.setMaxWidth(Double.MAX_VALUE);
        gridPane.setVgap(10.0);
        // Header grid columns: 0 holds the thumbnail, 1 the name and author block, 2 takes the
        // spare width because only it has Hgrow ALWAYS, and 3 holds the buttons.
        var columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.NEVER);
        columnConstraints.setMinWidth(10.0);
        gridPane.getColumnConstraints().add(columnConstraints);
        var columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.NEVER);
        columnConstraints1.setMinWidth(10.0);
        gridPane.getColumnConstraints().add(columnConstraints1);
        var columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.ALWAYS);
        columnConstraints2.setMinWidth(10.0);
        gridPane.getColumnConstraints().add(columnConstraints2);
        // No limits are set here, so the button column keeps the GridPane defaults and sizes to
        // its content.
        var columnConstraints3 = new ColumnConstraints();
        gridPane.getColumnConstraints().add(columnConstraints3);
        // Rows 0 and 1 do not grow, so the name row and the details row stay at their content
        // height.
        var rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);
        gridPane.getRowConstraints().add(rowConstraints);
        var rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.NEVER);
        gridPane.getRowConstraints().add(rowConstraints1);
        var rowConstraints2 = new RowConstraints();
        rowConstraints2.setFillHeight(false);
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.ALWAYS);
        gridPane.getRowConstraints().add(rowConstraints2);
        var rowConstraints3 = new RowConstraints();
        rowConstraints3.setFillHeight(false);
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.ALWAYS);
        gridPane.getRowConstraints().add(rowConstraints3);
        var rowConstraints4 = new RowConstraints();
        rowConstraints4.setFillHeight(false);
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.ALWAYS);
        gridPane.getRowConstraints().add(rowConstraints4);
        // Without a row index the label sits in row 0; it starts at column 1 and spans columns 1
        // and 2, leaving column 0 to the thumbnail.
        var label = new Label();
        controller.nameLabel = label;
        label.setId("nameLabel");
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("h1");
        label.setText("<Name>");
        GridPane.setColumnIndex(label, 1);
        GridPane.setColumnSpan(label, 2);
        gridPane.getChildren().add(label);
        // Placed at column 0, row 0 and spanning rows 0 and 1. The image is fitted into a 128 by
        // 128 box with its ratio kept, so a 256 by 128 image is shown at 128 by 64.
        var imageView = new ImageView();
        controller.thumbnailImageView = imageView;
        imageView.setId("thumbnailImageView");
        imageView.setFitHeight(128.0);
        imageView.setFitWidth(128.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        GridPane.setRowSpan(imageView, 2);
        gridPane.getChildren().add(imageView);
        // The progress pane sits in column 2, row 1, is right-aligned there, and is capped at 300
        // px wide even though its column grows.
        var vBox1 = new VBox();
        vBox1.setId("progressPane");
        vBox1.setAlignment(Pos.CENTER_LEFT);
        vBox1.setMaxWidth(300.0);
        var label1 = new Label();
        controller.progressLabel = label1;
        label1.setId("progressLabel");
        label1.setText("");
        vBox1.getChildren().add(label1);
        var progressBar = new ProgressBar();
        controller.progressBar = progressBar;
        progressBar.setId("progressBar");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setProgress(0.0);
        vBox1.getChildren().add(progressBar);
        GridPane.setColumnIndex(vBox1, 2);
        GridPane.setHalignment(vBox1, HPos.RIGHT);
        GridPane.setRowIndex(vBox1, 1);
        gridPane.getChildren().add(vBox1);
        // The uninstall and install buttons are both placed in column 3, row 1, so they share one
        // cell. Install is added later and is therefore drawn above uninstall.
        var button = new Button();
        controller.uninstallButton = button;
        button.setId("uninstallButton");
        button.setMnemonicParsing(false);
        button.getStyleClass().add("uninstall-button");
        button.setText(resources.getString("modVault.uninstall"));
        button.setOnAction(action -> controller.onUninstallButtonClicked());
        GridPane.setColumnIndex(button, 3);
        GridPane.setHalignment(button, HPos.RIGHT);
        GridPane.setRowIndex(button, 1);
        gridPane.getChildren().add(button);
        var button1 = new Button();
        controller.installButton = button1;
        button1.setId("installButton");
        // As the default button, install fires when Enter is pressed in its scene.
        button1.setDefaultButton(true);
        button1.setMnemonicParsing(false);
        button1.getStyleClass().add("highlighted-button");
        // The text of this bundle key is set exactly as stored; no formatting arguments are
        // applied here.
        button1.setText(resources.getString("modVault.installButtonFormat"));
        button1.setOnAction(action -> controller.onInstallButtonClicked());
        GridPane.setColumnIndex(button1, 3);
        GridPane.setHalignment(button1, HPos.RIGHT);
        GridPane.setRowIndex(button1, 1);
        gridPane.getChildren().add(button1);
        // The author, ID and uploader labels are stacked under the name, in column 1, row 1. Only
        // the uploader label wraps long text.
        var vBox2 = new VBox();
        var label2 = new Label();
        controller.authorLabel = label2;
        label2.setId("authorLabel");
        label2.setText("<Author>");
        vBox2.getChildren().add(label2);
        var label3 = new Label();
        controller.idLabel = label3;
        label3.setId("idLabel");
        label3.setText("<ID>");
        vBox2.getChildren().add(label3);
        var label4 = new Label();
        controller.uploaderLabel = label4;
        label4.setId("uploaderLabel");
        label4.setText("<Uploader>");
        label4.setWrapText(true);
        vBox2.getChildren().add(label4);
        GridPane.setColumnIndex(vBox2, 1);
        GridPane.setRowIndex(vBox2, 1);
        gridPane.getChildren().add(vBox2);
        vBox.getChildren().add(gridPane);
        // The description wraps and can grow in both directions, so long text pushes the rest of
        // the column down inside the scroll pane.
        var label5 = new Label();
        controller.modDescriptionLabel = label5;
        label5.setId("modDescriptionLabel");
        label5.setMaxHeight(Double.MAX_VALUE);
        label5.setMaxWidth(Double.MAX_VALUE);
        label5.setText("<Description>");
        label5.setWrapText(true);
        GridPane.setVgrow(label5, Priority.ALWAYS);
        vBox.getChildren().add(label5);
        var separator = new Separator();
        separator.setLayoutX(10.0);
        separator.setLayoutY(251.0);
        separator.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(separator);
        var vBox3 = new VBox();
        vBox3.setAlignment(Pos.TOP_CENTER);
        vBox3.setMaxWidth(640.0);
        // The reviews view is built with no controller, so its controller comes from the same
        // controllerFactory. Its root is then renamed "reviews", placed in a 640 px wide centred
        // box, and its controller is linked into this controller.
        var reviewsEtherealBuilder = new ReviewsEtherealBuilder();
        reviewsEtherealBuilder.build(null, null, resources, controllerFactory);
        var gridPane1 = reviewsEtherealBuilder.getRoot();
        var reviewsController = reviewsEtherealBuilder.getController();
        controller.reviewsController = reviewsController;
        gridPane1.setId("reviews");
        vBox3.getChildren().add(gridPane1);
        vBox.getChildren().add(vBox3);
        var separator1 = new Separator();
        separator1.setPrefWidth(200.0);
        vBox.getChildren().add(separator1);
        var label6 = new Label();
        label6.setLayoutX(10.0);
        label6.setLayoutY(204.0);
        label6.getStyleClass().add("h2");
        label6.setText(resources.getString("mod.detail.moreInfo"));
        vBox.getChildren().add(label6);
        // Info grid, capped at 640 px: row 0 holds the h3 headings and row 1 the values, each in
        // the same column as its heading.
        var gridPane2 = new GridPane();
        gridPane2.setHgap(20.0);
        gridPane2.setMaxWidth(640.0);
        var columnConstraints4 = new ColumnConstraints();
        columnConstraints4.setHgrow(Priority.SOMETIMES);
        columnConstraints4.setMinWidth(10.0);
        columnConstraints4.setPrefWidth(100.0);
        gridPane2.getColumnConstraints().add(columnConstraints4);
        var columnConstraints5 = new ColumnConstraints();
        columnConstraints5.setHgrow(Priority.SOMETIMES);
        columnConstraints5.setMinWidth(10.0);
        columnConstraints5.setPrefWidth(100.0);
        gridPane2.getColumnConstraints().add(columnConstraints5);
        // Only three column constraints are given. Column 3, used by the downloads heading and
        // value, therefore falls back to GridPane defaults.
        var columnConstraints6 = new ColumnConstraints();
        columnConstraints6.setHgrow(Priority.SOMETIMES);
        columnConstraints6.setMinWidth(10.0);
        columnConstraints6.setPrefWidth(100.0);
        gridPane2.getColumnConstraints().add(columnConstraints6);
        var rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setPrefHeight(30.0);
        rowConstraints5.setVgrow(Priority.SOMETIMES);
        gridPane2.getRowConstraints().add(rowConstraints5);
        var rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setPrefHeight(40.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);
        gridPane2.getRowConstraints().add(rowConstraints6);
        var label7 = new Label();
        label7.getStyleClass().add("h3");
        label7.setText(resources.getString("mod.detail.updated"));
        gridPane2.getChildren().add(label7);
        var label8 = new Label();
        label8.getStyleClass().add("h3");
        label8.setText(resources.getString("mod.detail.size"));
        GridPane.setColumnIndex(label8, 1);
        gridPane2.getChildren().add(label8);
        var label9 = new Label();
        label9.setLayoutX(217.0);
        label9.setLayoutY(15.0);
        label9.getStyleClass().add("h3");
        label9.setText(resources.getString("mod.detail.version"));
        GridPane.setColumnIndex(label9, 2);
        gridPane2.getChildren().add(label9);
        var label10 = new Label();
        controller.updatedLabel = label10;
        label10.setId("updatedLabel");
        label10.setText("<Updated>");
        // Values are top-aligned in row 1, which has a preferred height of 40 px, so one-line
        // values of different heights line up at the top.
        GridPane.setRowIndex(label10, 1);
        GridPane.setValignment(label10, VPos.TOP);
        gridPane2.getChildren().add(label10);
        var label11 = new Label();
        controller.sizeLabel = label11;
        label11.setId("sizeLabel");
        label11.setText("<Size>");
        GridPane.setColumnIndex(label11, 1);
        GridPane.setRowIndex(label11, 1);
        GridPane.setValignment(label11, VPos.TOP);
        gridPane2.getChildren().add(label11);
        var label12 = new Label();
        controller.versionLabel = label12;
        label12.setId("versionLabel");
        label12.setText("<Version>");
        GridPane.setColumnIndex(label12, 2);
        GridPane.setRowIndex(label12, 1);
        GridPane.setValignment(label12, VPos.TOP);
        gridPane2.getChildren().add(label12);
        var label13 = new Label();
        label13.getStyleClass().add("h3");
        label13.setText(resources.getString("mod.detail.downloads"));
        GridPane.setColumnIndex(label13, 3);
        gridPane2.getChildren().add(label13);
        // The downloads label gets no placeholder text. It shows a 16 by 16 icon region as its
        // graphic, 6 px from any text the controller sets later.
        var label14 = new Label();
        controller.downloadsLabel = label14;
        label14.setId("downloadsLabel");
        label14.setGraphicTextGap(6.0);
        var region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("icon16x16");
        region.getStyleClass().add("mod-downloads-icon");
        label14.setGraphic(region);
        GridPane.setColumnIndex(label14, 3);
        GridPane.setRowIndex(label14, 1);
        GridPane.setValignment(label14, VPos.TOP);
        gridPane2.getChildren().add(label14);
        vBox.getChildren().add(gridPane2);
        // The dependencies title and container are exposed to the controller, which fills or
        // adjusts them after the view is built.
        var label15 = new Label();
        controller.dependenciesTitle = label15;
        label15.setId("dependenciesTitle");
        label15.getStyleClass().add("h2");
        label15.setText(resources.getString("mod.detail.dependencies"));
        vBox.getChildren().add(label15);
        var vBox4 = new VBox();
        controller.dependenciesContainer = vBox4;
        vBox4.setId("dependenciesContainer");
        vBox4.setMaxHeight(Double.MAX_VALUE);
        vBox4.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(vBox4);
        // Pads the whole scrolling column by 20 px on every side, inside the viewport.
        var insets = new Insets(20.0, 20.0, 20.0, 20.0);
        vBox.setPadding(insets);
        scrollPane.setContent(vBox);
        // The scroll pane is inset 10 px from the popup's sides and bottom and 20 px from its top.
        // This leaves room for the close button, which is anchored at the popup's top-right
        // corner.
        AnchorPane.setBottomAnchor(scrollPane, 10.0);
        AnchorPane.setLeftAnchor(scrollPane, 10.0);
        AnchorPane.setRightAnchor(scrollPane, 10.0);
        AnchorPane.setTopAnchor(scrollPane, 20.0);
        anchorPane.getChildren().add(scrollPane);
        var button2 = new Button();
        // As the cancel button, close fires on Escape. Because it is not focus traversable, Tab
        // never stops on it.
        button2.setCancelButton(true);
        button2.setFocusTraversable(false);
        var region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("close-icon");
        button2.setGraphic(region1);
        button2.getStyleClass().add("window-button");
        button2.getStyleClass().add("close-button");
        button2.setOnAction(action -> controller.onCloseButtonClicked());
        AnchorPane.setRightAnchor(button2, 0.0);
        AnchorPane.setTopAnchor(button2, 0.0);
        anchorPane.getChildren().add(button2);
        // Popup clicks go to onContentPaneClicked with the event. In JavaFX the same click then
        // bubbles to the root's handler unless it is consumed, while clicks in the 50 px margin
        // reach only the root.
        anchorPane.setOnMouseClicked(mouseEvent -> controller.onContentPaneClicked(mouseEvent));
        AnchorPane.setBottomAnchor(anchorPane, 50.0);
        AnchorPane.setLeftAnchor(anchorPane, 50.0);
        AnchorPane.setRightAnchor(anchorPane, 50.0);
        AnchorPane.setTopAnchor(anchorPane, 50.0);
        rootAnchorPane.getChildren().add(anchorPane);
        rootAnchorPane.setOnMouseClicked(event -> controller.onDimmerClicked());
        // The root is recorded before initialize runs, and initialize comes last so that every
        // field, including the nested reviews controller, is set when it executes.
        setRoot(rootAnchorPane);
        controller.initialize();
    }
}
