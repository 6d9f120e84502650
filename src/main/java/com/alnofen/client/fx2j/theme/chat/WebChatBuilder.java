/*
 * Creates the web chat pane in code: a stack pane that centers a width-capped column with a bold
 * title, a wrapped localized explanation and a button that calls controller.onOpenBrowser. build
 * resolves the controller and injects the stack pane as webChatRoot. It then stores that pane as
 * the root and calls controller.initialize once the whole tree exists.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.WebChatController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * Builds the web chat view: a title, a browser details text and a button that opens the browser.
 */
public class WebChatBuilder implements Fx2jBuilder<WebChatController, StackPane> {
    @Getter
    private WebChatController controller;
    @Getter
    private StackPane root;

    /**
     * Uses the supplied controller, else the factory's WebChatController. If both are null the
     * field stays null and build throws at the next line.
     */
    private void setController(WebChatController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (WebChatController) controllerFactory.apply(WebChatController.class);
        }
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(WebChatController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        
        StackPane webChatRoot = new StackPane();
        controller.webChatRoot = webChatRoot;
        webChatRoot.setId("webChatRoot");
        
        VBox contentBox = new VBox();
        
        Label titleLabel = new Label();
        // The inline style sets size and weight directly on this label; the title text is fixed
        // rather than read from the bundle.
        titleLabel.setStyle("-fx-font-size: 24; -fx-font-weight: bold;");
        titleLabel.setText("GAF Chat");
        contentBox.getChildren().add(titleLabel);
        
        Label browserDetailsLabel = new Label();
        browserDetailsLabel.setText(resources.getString("webChat.browserDetails"));
        // Wrapping breaks the text into lines within the column's 440 max width instead of
        // truncating it with an ellipsis.
        browserDetailsLabel.setWrapText(true);
        contentBox.getChildren().add(browserDetailsLabel);
        
        Button openBrowserButton = new Button();
        openBrowserButton.setStyle("-fx-padding: 12 28;");
        // A missing bundle key throws MissingResourceException here, before initialize runs.
        openBrowserButton.setText(resources.getString("nativeChat.openBrowser"));
        // The handler reads the controller field at click time.
        openBrowserButton.setOnAction(event -> controller.onOpenBrowser());
        contentBox.getChildren().add(openBrowserButton);
        
        contentBox.setAlignment(Pos.CENTER);
        // StackPane centers its child by default and stretches it only up to its max width, so the
        // 440 cap keeps the column narrow and centered.
        contentBox.setMaxWidth(440.0);
        contentBox.setSpacing(20.0);
        contentBox.setStyle("-fx-padding: 32;");
        
        webChatRoot.getChildren().add(contentBox);
        
        setRoot(webChatRoot);
        // Runs after webChatRoot is injected and the root is stored.
        controller.initialize();
    }
}
