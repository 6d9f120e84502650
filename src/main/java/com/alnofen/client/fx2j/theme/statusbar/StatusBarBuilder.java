/*
 * Builds the status bar as one HBox laid out left to right. It holds a version label, a growing
 * task area, three action buttons, and two connection menu buttons, each preceded by a vertical
 * separator. Inside the task area, a spacer pushes loading dots, a progress label and a clickable
 * graph pane to its right end. Each named node goes into a public controller field, and each
 * button, menu item and the graph pane forwards its event to a controller handler. Tooltip, button
 * and menu texts come from the resource bundle, so build needs a non-null bundle that holds every
 * key used.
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

public class StatusBarBuilder implements Fx2jBuilder<StatusBarController, HBox> {
    /**
     * Set by build and read again by every event lambda whenever an event fires.
     */
    private StatusBarController controller;

    @Override
    public StatusBarController getController() {
        return controller;
    }

    /**
     * A supplied controller wins, else the factory result is cast. With neither, the field keeps
     * its old value, so a first build needs one of them, because the node assignments dereference
     * it.
     */
    private void setController(StatusBarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (StatusBarController) controllerFactory.apply(StatusBarController.class);
        }
    }

    private HBox root;

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(StatusBarController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        HBox statusBarRoot = new HBox();
        statusBarRoot.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the bar never grows taller
        // than its preferred height, while its width may stretch without limit.
        statusBarRoot.setMaxHeight(Double.NEGATIVE_INFINITY);
        statusBarRoot.setMaxWidth(Double.MAX_VALUE);
        statusBarRoot.getStyleClass().add("status-bar");

        Label label = new Label();
        controller.versionLabel = label;
        label.setId("versionLabel");
        // Using the same marker as the minimum stops the version label from shrinking below its
        // text width when the bar is narrow.
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        label.setText("<Version>");
        statusBarRoot.getChildren().add(label);

        HBox hBox = new HBox();
        controller.taskPane = hBox;
        hBox.setId("taskPane");
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(20.0);

        Pane pane = new Pane();
        // This empty pane is the only growing child of the task area, so it absorbs spare width
        // and pushes the dots, label and graph pane to the area's right end.
        HBox.setHgrow(pane, Priority.SOMETIMES);
        hBox.getChildren().add(pane);

        LoadingDots loadingDots = new LoadingDots();
        controller.taskLoadingDots = loadingDots;
        loadingDots.setId("taskLoadingDots");
        loadingDots.setStyle("-fx-font-size: 1.8em;");
        loadingDots.getStyleClass().add("loading-dots");
        hBox.getChildren().add(loadingDots);

        Label label1 = new Label();
        controller.taskProgressLabel = label1;
        label1.setId("taskProgressLabel");
        label1.setText("Label");
        hBox.getChildren().add(label1);

        Pane pane1 = new Pane();
        controller.downloadGraphPane = pane1;
        pane1.setId("downloadGraphPane");
        // Equal min, pref and max heights fix the graph pane at 30 pixels tall whatever the row
        // height; 160 is only its preferred width.
        pane1.setMaxHeight(30.0);
        pane1.setMinHeight(30.0);
        pane1.setPrefHeight(30.0);
        pane1.setPrefWidth(160.0);
        pane1.getStyleClass().add("clickable");

        // The click is handled on the pane itself rather than on a button, and it goes to the
        // controller's handler when fired.
        pane1.setOnMouseClicked(event -> controller.onTaskProgressBarClicked());
        hBox.getChildren().add(pane1);
        // ALWAYS lets the task area take all of the bar's spare width, so the buttons and menus
        // added after it sit at the right end.
        HBox.setHgrow(hBox, Priority.ALWAYS);
        statusBarRoot.getChildren().add(hBox);

        Button button = new Button();
        controller.discordButton = button;
        button.setId("discordButton");
        // Not focus traversable, so keyboard Tab traversal skips this button; the same setting is
        // repeated on every button and menu button that follows.
        button.setFocusTraversable(false);
        // Min height and width of USE_PREF_SIZE keep the button at full size when the bar is
        // narrow, instead of letting it be squeezed.
        button.setMinHeight(Double.NEGATIVE_INFINITY);
        button.setMinWidth(Double.NEGATIVE_INFINITY);
        button.getStyleClass().add("status-bar-social-button");

        ImageView imageView = new ImageView();
        controller.discordImageView = imageView;
        imageView.setId("discordImageView");
        // The image is scaled to fit a 16x16 box while keeping its aspect ratio; a 32x24 image,
        // for example, is drawn at 16x12.
        imageView.setFitHeight(16.0);
        imageView.setFitWidth(16.0);
        // Picking on bounds makes clicks on transparent pixels of the icon still register on it.
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        button.setGraphic(imageView);

        Tooltip tooltip = new Tooltip();
        // getString throws MissingResourceException for an absent key, and a null bundle fails
        // here. Either way build stops part way through, before the root is set and before
        // initialize is called.
        tooltip.setText(resources.getString("statusBar.discord"));
        button.setTooltip(tooltip);

        button.setOnAction(event -> controller.onDiscordClicked());
        statusBarRoot.getChildren().add(button);

        Button button1 = new Button();
        controller.telegramButton = button1;
        button1.setId("telegramButton");
        button1.setFocusTraversable(false);
        button1.setMinHeight(Double.NEGATIVE_INFINITY);
        button1.setMinWidth(Double.NEGATIVE_INFINITY);
        button1.getStyleClass().add("status-bar-social-button");

        ImageView imageView1 = new ImageView();
        controller.telegramImageView = imageView1;
        imageView1.setId("telegramImageView");
        imageView1.setFitHeight(16.0);
        imageView1.setFitWidth(16.0);
        imageView1.setPickOnBounds(true);
        imageView1.setPreserveRatio(true);
        button1.setGraphic(imageView1);

        Tooltip tooltip1 = new Tooltip();
        tooltip1.setText(resources.getString("statusBar.telegram"));
        button1.setTooltip(tooltip1);

        button1.setOnAction(event -> controller.onTelegramClicked());
        statusBarRoot.getChildren().add(button1);

        Button button2 = new Button();
        controller.donateButton = button2;
        button2.setId("donateButton");
        button2.setFocusTraversable(false);
        button2.setMinHeight(Double.NEGATIVE_INFINITY);
        button2.setMinWidth(Double.NEGATIVE_INFINITY);
        button2.getStyleClass().add("status-bar-social-button");
        // This second class is added on top of the shared social-button class, so the donate
        // button gets both sets of style rules.
        button2.getStyleClass().add("status-bar-donate-button");
        // Unlike the two buttons before it, this one shows bundle text instead of an image
        // graphic.
        button2.setText(resources.getString("statusBar.donateLabel"));

        Tooltip tooltip2 = new Tooltip();
        tooltip2.setText(resources.getString("statusBar.donate"));
        button2.setTooltip(tooltip2);

        button2.setOnAction(event -> controller.onDonateClicked());
        statusBarRoot.getChildren().add(button2);

        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        statusBarRoot.getChildren().add(separator);

        MenuButton menuButton = new MenuButton();
        controller.fafConnectionButton = menuButton;
        menuButton.setId("fafConnectionButton");
        menuButton.setFocusTraversable(false);
        menuButton.setMinHeight(Double.NEGATIVE_INFINITY);
        menuButton.setMinWidth(Double.NEGATIVE_INFINITY);
        // With mnemonic parsing off, an underscore in the translated text is shown literally
        // rather than marking a shortcut key.
        menuButton.setMnemonicParsing(false);
        // The menu pops up above the button rather than below it.
        menuButton.setPopupSide(Side.TOP);
        menuButton.getStyleClass().add("status-bar-menu-button");
        menuButton.setText(resources.getString("statusBar.fafConnected"));

        MenuItem menuItem = new MenuItem();
        menuItem.setMnemonicParsing(false);
        menuItem.setText(resources.getString("statusBar.reconnect"));

        // Selecting the item calls the controller's reconnect handler for this connection.
        menuItem.setOnAction(event -> controller.onFafReconnectClicked());
        menuButton.getItems().add(menuItem);

        Label label2 = new Label();
        controller.fafConnectionStatusIcon = label2;
        label2.setId("fafConnectionStatusIcon");
        label2.getStyleClass().add("connection-status");

        Region region = new Region();
        region.getStyleClass().add("circle-icon");
        label2.setGraphic(region);
        // The label, wrapping a circle region, becomes the menu button's graphic, so its
        // connection-status styling appears beside the button text.
        menuButton.setGraphic(label2);
        statusBarRoot.getChildren().add(menuButton);

        Separator separator1 = new Separator();
        separator1.setOrientation(Orientation.VERTICAL);
        statusBarRoot.getChildren().add(separator1);

        MenuButton menuButton1 = new MenuButton();
        controller.chatConnectionButton = menuButton1;
        menuButton1.setId("chatConnectionButton");
        menuButton1.setFocusTraversable(false);
        menuButton1.setMinHeight(Double.NEGATIVE_INFINITY);
        menuButton1.setMinWidth(Double.NEGATIVE_INFINITY);
        menuButton1.setMnemonicParsing(false);
        menuButton1.setPopupSide(Side.TOP);
        menuButton1.getStyleClass().add("status-bar-menu-button");
        menuButton1.setText(resources.getString("statusBar.chatConnected"));

        MenuItem menuItem1 = new MenuItem();
        menuItem1.setMnemonicParsing(false);
        menuItem1.setText(resources.getString("statusBar.reconnect"));

        // Uses the same text key as the first menu's item but calls a separate chat reconnect
        // handler.
        menuItem1.setOnAction(event -> controller.onChatReconnectClicked());
        menuButton1.getItems().add(menuItem1);

        Label label3 = new Label();
        controller.chatConnectionStatusIcon = label3;
        label3.setId("chatConnectionStatusIcon");
        label3.getStyleClass().add("connection-status");

        Region region1 = new Region();
        region1.getStyleClass().add("circle-icon");
        label3.setGraphic(region1);
        menuButton1.setGraphic(label3);
        statusBarRoot.getChildren().add(menuButton1);

        // Insets run top, right, bottom, left, so only the two horizontal sides get 10 pixels of
        // padding.
        Insets statusBarRootInsets = new Insets(0.0, 10.0, 0.0, 10.0);
        statusBarRoot.setPadding(statusBarRootInsets);
        setRoot(statusBarRoot);
        // Runs last, so initialize can rely on every injected node, every handler and the root
        // already being in place.
        controller.initialize();
    }
}
