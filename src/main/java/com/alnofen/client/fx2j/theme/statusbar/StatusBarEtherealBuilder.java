/*
 * Builds the status bar in code as one horizontal row and hands each named control to a
 * StatusBarController. build first resolves the controller. It then adds children left to right: a
 * version label, a growing task area, three buttons, and two connection menu buttons with vertical
 * separators between the groups. Every event handler only forwards to a controller method. The
 * controller's initialize runs last, after all its fields and the builder's root are set, so it
 * can rely on every control existing.
 */
package com.alnofen.client.fx2j.theme.statusbar;

import com.alnofen.client.ui.controls.LoadingDots;
import com.alnofen.client.ui.statusbar.StatusBarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class StatusBarEtherealBuilder implements Fx2jBuilder<StatusBarController, HBox>  {

    /**
     * Set by setController at the start of each build; the event-handler lambdas read this field
     * when they fire, not when they are created.
     */
    private StatusBarController controller;
    private HBox root;

    @Override
    public StatusBarController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority; otherwise the factory is asked for a
     * StatusBarController and its result is cast, which throws ClassCastException for any other
     * type. With both null the field keeps its previous value, which is null on a new builder, so
     * build's first controller field write throws NullPointerException.
     */
    private void setController(StatusBarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (StatusBarController) controllerFactory.apply(StatusBarController.class);
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }
    /**
     * Each getString throws MissingResourceException for a missing key, and a null bundle fails at
     * the first lookup; either way the root is not stored and initialize is not called.
     */
    @Override
    public void build(StatusBarController builderProvidedController,
                      HBox builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        final HBox root_ = new HBox();
        root_.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the bar never grows taller than
        // its preferred height, while MAX_VALUE lets it stretch to any width.
        root_.setMaxHeight(Double.NEGATIVE_INFINITY);
        root_.setMaxWidth(Double.MAX_VALUE);
        root_.getStyleClass().add("status-bar");
        {
            final Label _loc = new Label();
            controller.versionLabel = _loc;
            _loc.setId("versionLabel");
            // A minimum equal to the preferred width keeps the version text from being truncated
            // when the bar is narrow; the text is a literal, not a resource lookup.
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            _loc.setText("<Version>");
            root_.getChildren().add(_loc);
        }
        {
            final HBox _loc = new HBox();
            controller.taskPane = _loc;
            _loc.setId("taskPane");
            _loc.setAlignment(Pos.CENTER_LEFT);
            // 20 pixels of space go between each pair of task children.
            _loc.setSpacing(20.0);
            {
                // This empty spacer takes spare width inside taskPane, pushing the dots, progress
                // label and graph to its right edge.
                final Pane _loc2 = new Pane();
                HBox.setHgrow(_loc2, Priority.SOMETIMES);
                _loc.getChildren().add(_loc2);
            }
            {
                final LoadingDots _loc2 = new LoadingDots();
                controller.taskLoadingDots = _loc2;
                _loc2.setId("taskLoadingDots");
                _loc2.setStyle("-fx-font-size: 1.8em;");
                _loc2.getStyleClass().add("loading-dots");
                _loc.getChildren().add(_loc2);
            }
            {
                final Label _loc2 = new Label();
                controller.taskProgressLabel = _loc2;
                _loc2.setId("taskProgressLabel");
                _loc2.setText("Label");
                _loc.getChildren().add(_loc2);
            }
            {
                final Pane _loc2 = new Pane();
                controller.downloadGraphPane = _loc2;
                _loc2.setId("downloadGraphPane");
                // Equal min, pref and max heights pin the graph area at 30 pixels tall, with 160
                // as its preferred width; clicks anywhere on it go to onTaskProgressBarClicked.
                _loc2.setMaxHeight(30.0);
                _loc2.setMinHeight(30.0);
                _loc2.setPrefHeight(30.0);
                _loc2.setPrefWidth(160.0);
                _loc2.getStyleClass().add("clickable");
                _loc2.setOnMouseClicked(event -> controller.onTaskProgressBarClicked());
                _loc.getChildren().add(_loc2);
            }
            // ALWAYS lets taskPane take all leftover row width, so everything added after it sits
            // packed at the right end of the bar.
            HBox.setHgrow(_loc, Priority.ALWAYS);
            root_.getChildren().add(_loc);
        }
        {
            final Button _loc = new Button();
            controller.discordButton = _loc;
            _loc.setId("discordButton");
            // Turning off focus traversal makes Tab skip this button; the same settings repeat on
            // the other buttons and both menu buttons.
            _loc.setFocusTraversable(false);
            _loc.setMinHeight(Double.NEGATIVE_INFINITY);
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            _loc.getStyleClass().add("status-bar-social-button");
            {
                final ImageView _loc2 = new ImageView();
                controller.discordImageView = _loc2;
                _loc2.setId("discordImageView");
                // A 16 by 16 fit with preserved ratio scales whatever image is later set to fit
                // inside a 16-pixel box without distortion.
                _loc2.setFitHeight(16.0);
                _loc2.setFitWidth(16.0);
                // Picking on bounds lets clicks on transparent pixels of the icon still reach the
                // button.
                _loc2.setPickOnBounds(true);
                _loc2.setPreserveRatio(true);
                _loc.setGraphic(_loc2);
            }
            {
                final Tooltip _loc2 = new Tooltip();
                _loc2.setText(resources.getString("statusBar.discord"));
                _loc.setTooltip(_loc2);
            }
            _loc.setOnAction(event -> controller.onDiscordClicked());
            root_.getChildren().add(_loc);
        }
        {
            final Button _loc = new Button();
            controller.telegramButton = _loc;
            _loc.setId("telegramButton");
            _loc.setFocusTraversable(false);
            _loc.setMinHeight(Double.NEGATIVE_INFINITY);
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            _loc.getStyleClass().add("status-bar-social-button");
            {
                final ImageView _loc2 = new ImageView();
                controller.telegramImageView = _loc2;
                _loc2.setId("telegramImageView");
                _loc2.setFitHeight(16.0);
                _loc2.setFitWidth(16.0);
                _loc2.setPickOnBounds(true);
                _loc2.setPreserveRatio(true);
                _loc.setGraphic(_loc2);
            }
            {
                final Tooltip _loc2 = new Tooltip();
                _loc2.setText(resources.getString("statusBar.telegram"));
                _loc.setTooltip(_loc2);
            }
            _loc.setOnAction(event -> controller.onTelegramClicked());
            root_.getChildren().add(_loc);
        }
        {
            final Button _loc = new Button();
            controller.donateButton = _loc;
            _loc.setId("donateButton");
            _loc.setFocusTraversable(false);
            _loc.setMinHeight(Double.NEGATIVE_INFINITY);
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            _loc.getStyleClass().add("status-bar-social-button");
            // The button carries both the shared social-button class and its own class, so
            // stylesheet rules for both apply to it.
            _loc.getStyleClass().add("status-bar-donate-button");
            _loc.setText(resources.getString("statusBar.donateLabel"));
            {
                final Tooltip _loc2 = new Tooltip();
                _loc2.setText(resources.getString("statusBar.donate"));
                _loc.setTooltip(_loc2);
            }
            _loc.setOnAction(event -> controller.onDonateClicked());
            root_.getChildren().add(_loc);
        }
        {
            // A vertical separator divides the buttons from the first connection menu.
            final Separator _loc = new Separator();
            _loc.setOrientation(Orientation.VERTICAL);
            root_.getChildren().add(_loc);
        }
        {
            final MenuButton _loc = new MenuButton();
            controller.fafConnectionButton = _loc;
            _loc.setId("fafConnectionButton");
            _loc.setFocusTraversable(false);
            _loc.setMinHeight(Double.NEGATIVE_INFINITY);
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            // Mnemonic parsing is off so an underscore in the translated text is shown literally
            // instead of marking an access key.
            _loc.setMnemonicParsing(false);
            // TOP makes the menu pop up above the button, since the bar sits as a single row.
            _loc.setPopupSide(Side.TOP);
            _loc.getStyleClass().add("status-bar-menu-button");
            _loc.setText(resources.getString("statusBar.fafConnected"));
            {
                // This is the menu's only item, and it is shared by name with the chat menu below
                // through the same resource key.
                final MenuItem _loc2 = new MenuItem();
                _loc2.setMnemonicParsing(false);
                _loc2.setText(resources.getString("statusBar.reconnect"));
                _loc2.setOnAction(event -> controller.onFafReconnectClicked());
                _loc.getItems().add(_loc2);
            }
            {
                // The label serves only as the button's graphic; the status dot itself is the
                // child Region, drawn entirely through CSS via its circle-icon class.
                final Label _loc2 = new Label();
                controller.fafConnectionStatusIcon = _loc2;
                _loc2.setId("fafConnectionStatusIcon");
                _loc2.getStyleClass().add("connection-status");
                {
                    final Region _loc3 = new Region();
                    _loc3.getStyleClass().add("circle-icon");
                    _loc2.setGraphic(_loc3);
                }
                _loc.setGraphic(_loc2);
            }
            root_.getChildren().add(_loc);
        }
        {
            final Separator _loc = new Separator();
            _loc.setOrientation(Orientation.VERTICAL);
            root_.getChildren().add(_loc);
        }
        {
            // This button has the same structure as fafConnectionButton but is wired to the chat
            // reconnect handler and the chat status icon.
            final MenuButton _loc = new MenuButton();
            controller.chatConnectionButton = _loc;
            _loc.setId("chatConnectionButton");
            _loc.setFocusTraversable(false);
            _loc.setMinHeight(Double.NEGATIVE_INFINITY);
            _loc.setMinWidth(Double.NEGATIVE_INFINITY);
            _loc.setMnemonicParsing(false);
            _loc.setPopupSide(Side.TOP);
            _loc.getStyleClass().add("status-bar-menu-button");
            _loc.setText(resources.getString("statusBar.chatConnected"));
            {
                final MenuItem _loc2 = new MenuItem();
                _loc2.setMnemonicParsing(false);
                _loc2.setText(resources.getString("statusBar.reconnect"));
                _loc2.setOnAction(event -> controller.onChatReconnectClicked());
                _loc.getItems().add(_loc2);
            }
            {
                final Label _loc2 = new Label();
                controller.chatConnectionStatusIcon = _loc2;
                _loc2.setId("chatConnectionStatusIcon");
                _loc2.getStyleClass().add("connection-status");
                {
                    final Region _loc3 = new Region();
                    _loc3.getStyleClass().add("circle-icon");
                    _loc2.setGraphic(_loc3);
                }
                _loc.setGraphic(_loc2);
            }
            root_.getChildren().add(_loc);
        }
        {
            // Insets take top, right, bottom, left, so this gives 10 pixels of padding on the left
            // and right edges only.
            final Insets padding = new Insets(0.0, 10.0, 0.0, 10.0);
            root_.setPadding(padding);
        }
        // The root is stored before initialize runs, so getRoot returns this tree even if
        // initialize throws.
        setRoot(root_);
        // Called only after every controller field above has been assigned.
        controller.initialize();
    }
}
