/*
 * Builds in code the placeholder pane for the native chat: a BorderPane whose centre is a
 * StackPane holding a centred column. The column holds a title, a heading, a wrapped status line
 * and two hidden buttons. Named nodes are injected into matching NativeChatController fields as
 * they are made, and visible texts come from the resource bundle. The retry button calls onStart
 * and the browser button calls onOpenBrowser. initialize() runs only after the tree is complete
 * and stored as root.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.nativechat.NativeChatController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NativeChatBuilder implements Fx2jBuilder<NativeChatController, BorderPane> {

    private NativeChatController controller;
    private BorderPane root;

    @Override
    public NativeChatController getController() {
        return controller;
    }

    /**
     * A caller-provided controller is preferred, then the factory. With both null, build's first
     * field write throws NullPointerException.
     */
    private void setController(NativeChatController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null)
            this.controller = (NativeChatController) controllerFactory.apply(NativeChatController.class);
    }

    @Override
    public BorderPane getRoot() {
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    /**
     * resources must hold the keys nativeChat.connecting, nativeChat.connectingDetails,
     * nativeChat.retry and nativeChat.openBrowser. ResourceBundle.getString throws
     * MissingResourceException for an absent key, and a null bundle causes a NullPointerException.
     */
    @Override
    public void build(NativeChatController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        BorderPane nativeChatRoot = new BorderPane();
        {
            this.controller.nativeChatRoot = nativeChatRoot;
            nativeChatRoot.setId("nativeChatRoot");
            StackPane nativeChatContent = new StackPane();
            {
                this.controller.nativeChatContent = nativeChatContent;
                nativeChatContent.setId("nativeChatContent");
                VBox nativeChatRecovery = new VBox();
                {
                    this.controller.nativeChatRecovery = nativeChatRecovery;
                    nativeChatRecovery.setId("nativeChatRecovery");
                    // The title label is not injected into the controller, so its fixed text and
                    // inline style can only be changed here.
                    Label titleLabel = new Label();
                    titleLabel.setStyle("-fx-font-size: 13; -fx-opacity: 0.65;");
                    titleLabel.setText("GAF Chat");
                    nativeChatRecovery.getChildren().add(titleLabel);
                    Label nativeChatHeading = new Label();
                    {
                        this.controller.nativeChatHeading = nativeChatHeading;
                        nativeChatHeading.setId("nativeChatHeading");
                        nativeChatHeading.setStyle("-fx-font-size: 24; -fx-font-weight: bold;");
                        nativeChatHeading.setText(resources.getString("nativeChat.connecting"));
                        nativeChatRecovery.getChildren().add(nativeChatHeading);
                    }
                    Label nativeChatStatus = new Label();
                    {
                        this.controller.nativeChatStatus = nativeChatStatus;
                        nativeChatStatus.setId("nativeChatStatus");
                        nativeChatStatus.setAlignment(Pos.CENTER);
                        nativeChatStatus.setStyle("-fx-text-alignment: center; -fx-opacity: 0.75;");
                        nativeChatStatus.setText(resources.getString("nativeChat.connectingDetails"));
                        // Wrapping with centred text lets a long status message break across lines
                        // inside the 440-wide column instead of being truncated.
                        nativeChatStatus.setWrapText(true);
                        nativeChatRecovery.getChildren().add(nativeChatStatus);
                    }
                    Button nativeChatRetry = new Button();
                    {
                        this.controller.nativeChatRetry = nativeChatRetry;
                        nativeChatRetry.setId("nativeChatRetry");
                        // Both buttons start hidden, unmanaged and out of focus traversal, so they
                        // take no space and Tab skips them. Their lambdas read the controller
                        // field at click time, not when the handler is created.
                        nativeChatRetry.setFocusTraversable(false);
                        nativeChatRetry.setManaged(false);
                        nativeChatRetry.setStyle("-fx-padding: 10 24;");
                        nativeChatRetry.setText(resources.getString("nativeChat.retry"));
                        nativeChatRetry.setVisible(false);
                        nativeChatRetry.setOnAction(event -> controller.onStart());
                        nativeChatRecovery.getChildren().add(nativeChatRetry);
                    }
                    Button nativeChatBrowser = new Button();
                    {
                        this.controller.nativeChatBrowser = nativeChatBrowser;
                        nativeChatBrowser.setId("nativeChatBrowser");
                        nativeChatBrowser.setFocusTraversable(false);
                        nativeChatBrowser.setManaged(false);
                        nativeChatBrowser.setStyle("-fx-padding: 10 24;");
                        nativeChatBrowser.setText(resources.getString("nativeChat.openBrowser"));
                        nativeChatBrowser.setVisible(false);
                        nativeChatBrowser.setOnAction(event -> controller.onOpenBrowser());
                        nativeChatRecovery.getChildren().add(nativeChatBrowser);
                    }
                    // The column is centred and capped at 440 wide. The StackPane centres it by
                    // default within the pane, and its 32 padding comes from the inline style.
                    nativeChatRecovery.setAlignment(Pos.CENTER);
                    nativeChatRecovery.setMaxWidth(440.0);
                    nativeChatRecovery.setSpacing(16.0);
                    nativeChatRecovery.setStyle("-fx-padding: 32;");
                    nativeChatContent.getChildren().add(nativeChatRecovery);
                }
                nativeChatRoot.setCenter(nativeChatContent);
            }
            setRoot(nativeChatRoot);
        }
        // Invoked after setRoot so initialize sees every injected field filled.
        this.controller.initialize();
    }
}
