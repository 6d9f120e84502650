/*
 * Produces the tutorial detail view as a BorderPane. The header on top is a title over a
 * separator. A WebView in the centre holds the description. A right-hand column shows a map
 * caption, map image, map name and a launch button. build chooses the controller, creates the
 * nodes, passes the named ones to controller fields and connects the button to launchReplay. It
 * then records the root and calls initialize. Both caption and button texts are read from
 * resources, so it must be non-null and contain tutorial.map and tutorial.launch, or getString
 * throws.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.tutorial.TutorialDetailController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class TutorialDetailEtherealBuilder implements Fx2jBuilder<TutorialDetailController, BorderPane> {
    private TutorialDetailController controller;
    private BorderPane root;

    @Override
    public TutorialDetailController getController() {
        return controller;
    }

    /**
     * A supplied controller takes priority, and otherwise the factory provides one. If both are
     * null, nothing is assigned, so a caller must pass at least one before build uses the
     * controller.
     */
    private void setController(TutorialDetailController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null) {
            this.controller = (TutorialDetailController) controllerFactory.apply(TutorialDetailController.class);
        }
    }

    @Override
    public BorderPane getRoot() {
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    @Override
    public void build(TutorialDetailController builderProvidedController, BorderPane builderProvidedRoot,
                      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // <BorderPane> - root
        BorderPane root = new BorderPane();
        this.controller.root = root;
        root.setId("root");
        // These are preferred sizes only; the pane can still be laid out larger or smaller by its
        // parent.
        root.setPrefHeight(200.0);
        root.setPrefWidth(200.0);
        // <VBox> - mapContainer
        VBox mapContainer = new VBox();
        this.controller.mapContainer = mapContainer;
        mapContainer.setId("mapContainer");
        mapContainer.setSpacing(10.0);
        // <Label> - mapLabel
        Label mapLabel = new Label();
        mapLabel.setText(resources.getString("tutorial.map"));

        mapContainer.getChildren().add(mapLabel);
        // </Label> - mapLabel
        // <ImageView> - mapImage
        ImageView mapImage = new ImageView();
        this.controller.mapImage = mapImage;
        mapImage.setId("mapImage");
        // With preserveRatio on, the image fits a 256 by 256 box without distortion; for example,
        // a 256 by 1024 map is drawn 64 by 256. pickOnBounds makes the whole box respond to mouse
        // picks, including transparent areas.
        mapImage.setFitHeight(256.0);
        mapImage.setFitWidth(256.0);
        mapImage.setPickOnBounds(true);
        mapImage.setPreserveRatio(true);

        mapContainer.getChildren().add(mapImage);
        // </ImageView> - mapImage
        // <Label> - mapNameLabel
        Label mapNameLabel = new Label();
        this.controller.mapNameLabel = mapNameLabel;
        mapNameLabel.setId("mapNameLabel");
        mapNameLabel.setText("<Name of map: Mapname>");

        mapContainer.getChildren().add(mapNameLabel);
        // </Label> - mapNameLabel
        // <Button> - launchButton
        Button launchButton = new Button();
        this.controller.launchButton = launchButton;
        launchButton.setId("launchButton");
        // Mnemonic parsing is disabled, so any underscore in the localized label is displayed
        // rather than treated as a shortcut marker.
        launchButton.setMnemonicParsing(false);
        launchButton.setText(resources.getString("tutorial.launch"));
        // The lambda looks up this.controller each time it runs and calls launchReplay on every
        // mouse click on the button.
        launchButton.setOnMouseClicked(event -> {
            this.controller.launchReplay();
        });

        mapContainer.getChildren().add(launchButton);
        // </Button> - launchButton
        BorderPane.setAlignment(mapContainer, Pos.CENTER);
        // Insets are ordered top, right, bottom, left, giving the column a 10 margin on the right,
        // bottom and left and none on top.
        Insets mapContainerMargin = new Insets(0.0, 10.0, 10.0, 10.0);
        BorderPane.setMargin(mapContainer, mapContainerMargin);
        root.setRight(mapContainer);
        // </VBox> - mapContainer
        // <VBox>
        VBox centerBox = new VBox();

        // <WebView> - descriptionWebView
        WebView descriptionWebView = new WebView();
        this.controller.descriptionWebView = descriptionWebView;
        descriptionWebView.setId("descriptionWebView");
        // -1 means Region.USE_COMPUTED_SIZE. Vgrow ALWAYS then hands the WebView any extra
        // vertical space in its box.
        descriptionWebView.setPrefHeight(-1.0);
        descriptionWebView.setPrefWidth(-1.0);
        javafx.scene.layout.VBox.setVgrow(descriptionWebView, javafx.scene.layout.Priority.ALWAYS);
        centerBox.getChildren().add(descriptionWebView);
        // </WebView> - descriptionWebView
        Insets descriptionPadding = new Insets(0.0, 0.0, 0.0, 10.0);
        centerBox.setPadding(descriptionPadding);
        BorderPane.setAlignment(centerBox, Pos.CENTER);
        Insets centerMargin = new Insets(0.0, 0.0, 10.0, 0.0);
        BorderPane.setMargin(centerBox, centerMargin);
        root.setCenter(centerBox);
        // </VBox>
        // <VBox>
        VBox topBox = new VBox();

        // <Label> - titleLabel
        Label titleLabel = new Label();
        this.controller.titleLabel = titleLabel;
        titleLabel.setId("titleLabel");
        titleLabel.getStyleClass().add("tutorial-detail-title");
        titleLabel.setText("<Title>");
        // A margin of 10 on top, bottom and left with 0 on the right spaces the title from the
        // separator and from the left edge.
        Insets titleMargin = new Insets(10.0, 0.0, 10.0, 10.0);
        javafx.scene.layout.VBox.setMargin(titleLabel, titleMargin);
        topBox.getChildren().add(titleLabel);
        // </Label> - titleLabel
        // <Separator>
        Separator separator = new Separator();
        separator.setPrefWidth(200.0);
        topBox.getChildren().add(separator);
        // </Separator>
        BorderPane.setAlignment(topBox, Pos.CENTER);
        // The header is spaced 10 from the centre region by this bottom margin.
        Insets topMargin = new Insets(0.0, 0.0, 10.0, 0.0);
        BorderPane.setMargin(topBox, topMargin);
        root.setTop(topBox);
        // </VBox>

        this.setRoot(root);
        // This comes last, after all controller fields and the root are in place, so initialize
        // can rely on them.
        this.controller.initialize();
    }
}
