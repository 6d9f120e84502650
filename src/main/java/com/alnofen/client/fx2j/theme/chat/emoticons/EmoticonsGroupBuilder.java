/*
 * Builds in code a fixed-width titled section: a header row with an 18-point label on the left
 * and, filling the rest, a column holding a separator above a hidden attribution line, followed by
 * a wrapping FlowPane with 8-pixel gaps. Each node the controller needs is written into an
 * EmoticonsGroupController field as soon as it exists, the root is stored, and initialize is
 * called last. The attribution text comes from the ResourceBundle, so build needs a non-null
 * bundle.
 */
package com.alnofen.client.fx2j.theme.chat.emoticons;

import com.alnofen.client.chat.emoticons.EmoticonsGroupController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class EmoticonsGroupBuilder implements Fx2jBuilder<EmoticonsGroupController, VBox> {
    private EmoticonsGroupController controller;

    @Override
    public EmoticonsGroupController getController() {
        return controller;
    }

    /**
     * No default instance is created, so the caller must supply a controller or a factory that
     * yields one; otherwise the field keeps its earlier value, null on a first build, and the
     * first write in build throws.
     */
    private void setController(EmoticonsGroupController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (EmoticonsGroupController) controllerFactory.apply(EmoticonsGroupController.class);
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(EmoticonsGroupController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox();
        // These direct writes need root, groupLabel, attributionPane, attributionHyperlink and
        // emoticonsPane to be public on the controller, which is in another package.
        this.controller.root = root;
        root.setId("root");
        // Min and max set to USE_PREF_SIZE hold the width at the 410 set below and make the height
        // follow the content's preferred height.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.setPrefWidth(410);
        root.setSpacing(10);

        javafx.scene.layout.HBox headerBox = new javafx.scene.layout.HBox();
        headerBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        headerBox.setSpacing(10);

        javafx.scene.control.Label groupLabel = new javafx.scene.control.Label();
        this.controller.groupLabel = groupLabel;
        groupLabel.setId("groupLabel");
        groupLabel.setText("Group Name");
        javafx.scene.text.Font groupLabelFont = new javafx.scene.text.Font(18);
        groupLabel.setFont(groupLabelFont);
        headerBox.getChildren().add(groupLabel);

        javafx.scene.layout.VBox rightColumn = new javafx.scene.layout.VBox();
        rightColumn.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
        separator.setPrefWidth(200);
        javafx.scene.layout.VBox.setVgrow(separator, javafx.scene.layout.Priority.ALWAYS);
        rightColumn.getChildren().add(separator);

        javafx.scene.layout.HBox attributionPane = new javafx.scene.layout.HBox();
        this.controller.attributionPane = attributionPane;
        attributionPane.setId("attributionPane");
        attributionPane.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        // It is invisible but still managed, so it keeps its space in the header and showing it
        // later does not move other nodes.
        attributionPane.setVisible(false);

        javafx.scene.control.Label takenFromLabel = new javafx.scene.control.Label();
        // getString throws MissingResourceException when the key is absent, so every bundle passed
        // in must define attribution.takenFrom.
        takenFromLabel.setText(resources.getString("attribution.takenFrom"));
        javafx.scene.text.Font attributionLabelFont = new javafx.scene.text.Font(10);
        takenFromLabel.setFont(attributionLabelFont);
        Insets takenFromMargin = new Insets(0, 4, 0, 0);
        javafx.scene.layout.HBox.setMargin(takenFromLabel, takenFromMargin);
        attributionPane.getChildren().add(takenFromLabel);

        javafx.scene.control.Hyperlink attributionHyperlink = new javafx.scene.control.Hyperlink();
        this.controller.attributionHyperlink = attributionHyperlink;
        attributionHyperlink.setId("attributionHyperlink");
        attributionHyperlink.setFocusTraversable(false);
        attributionHyperlink.getStyleClass().add("attribution-hyperlink");
        javafx.scene.text.Font attributionHyperlinkFont = new javafx.scene.text.Font(10);
        attributionHyperlink.setFont(attributionHyperlinkFont);
        Insets hyperlinkMargin = new Insets(0);
        javafx.scene.layout.HBox.setMargin(attributionHyperlink, hyperlinkMargin);
        attributionPane.getChildren().add(attributionHyperlink);
        rightColumn.getChildren().add(attributionPane);

        // The column takes the width left after the label, so the separator can stretch toward the
        // right edge and the attribution stays flush right.
        javafx.scene.layout.HBox.setHgrow(rightColumn, javafx.scene.layout.Priority.ALWAYS);
        headerBox.getChildren().add(rightColumn);

        Insets headerMargin = new Insets(0);
        javafx.scene.layout.VBox.setMargin(headerBox, headerMargin);
        root.getChildren().add(headerBox);

        javafx.scene.layout.FlowPane emoticonsPane = new javafx.scene.layout.FlowPane();
        this.controller.emoticonsPane = emoticonsPane;
        emoticonsPane.setId("emoticonsPane");
        // Worked example: 410 minus 10 + 10 padding leaves 390 pixels; 48-pixel tiles with 8-pixel
        // gaps fit 7 per row, since 7 × 48 + 6 × 8 = 384.
        emoticonsPane.setHgap(8);
        emoticonsPane.getStyleClass().add("emoticons-tile-flow");
        emoticonsPane.setVgap(8);
        root.getChildren().add(emoticonsPane);

        // Insets run top, right, bottom, left, so nothing pads the bottom of the flow.
        Insets padding = new Insets(10, 10, 0, 10);
        root.setPadding(padding);

        this.setRoot(root);

        this.controller.initialize();
    }
}
