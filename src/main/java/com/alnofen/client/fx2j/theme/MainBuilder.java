/*
 * Builds the main window's node tree in code: a header row of navigation toggles, a folder and
 * settings menu, voice and notification buttons and two nested sub-trees, then a content area that
 * takes the spare height, a status bar, and a hidden return-to-game card layered over everything
 * in a StackPane. build first resolves the controller, then creates each node, stores most of them
 * in controller fields and routes their actions to controller methods, with labels taken from the
 * ResourceBundle. CountersBuilder, UserButtonBuilder and StatusBarBuilder get the same bundle and
 * factory, and their roots are inserted where they belong. The root is stored before
 * controller.initialize() runs last, so initialize already sees every injected field and node.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx2j.theme.statusbar.StatusBarBuilder;
import com.alnofen.client.main.MainController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * These suppressions only silence IDE inspections for duplicated code, unused members and
 * spelling, and change nothing at runtime.
 */
@SuppressWarnings({"DuplicatedCode", "unused", "SpellCheckingInspection"})
public class MainBuilder implements Fx2jBuilder<MainController, StackPane> {

    // @formatter:off
    /**
     * The wrapped controller element.
     *
     * @return The controller.
     */
    @Getter
    private MainController controller;

    /**
     * Sets the controller, preferring the one provided by the consumer over one created by the factory.
     *
     * @param builderProvidedController The value provided by the consumer to the build method.
     * @param controllerFactory         The factory used when no controller was provided.
     */
    private void setController(final MainController builderProvidedController, final Function<Class<?>, Object> controllerFactory) {
        // An explicit controller wins, and the factory is asked only when none was given. If both
        // are null, the field keeps its prior value, which is null on a new builder, and build
        // then fails with a NullPointerException at the first controller field assignment.
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The cast expects the factory to return a MainController for this class key; any
            // other object makes it throw ClassCastException.
            this.controller = (MainController) controllerFactory.apply(MainController.class);
        }
    }

    /**
     * The wrapped root element.
     *
     * @return The root.
     */
    @Getter @Setter(AccessLevel.PRIVATE) private StackPane root;

    /**
     * Builds the main window layout and binds its nodes to the controller.
     *
     * @param builderProvidedController Value provided by the parent builder, or the consumer to the build method.
     * @param builderProvidedRoot Value provided by the parent builder, or the consumer to the build method.
     * @param resources The resource bundle for this fxml
     * @param controllerFactory         Factory used to create controllers, also passed to nested builders.
     */
    @Override
    public void build(MainController builderProvidedController, StackPane builderProvidedRoot,
                      ResourceBundle resources, Function<Class<?> , Object> controllerFactory) {
        // This must run first, because every later step dereferences controller.
        setController(builderProvidedController, controllerFactory);

        // @formatter:on
        StackPane mainRoot = new StackPane();
        // Each node the controller needs is assigned to its field as soon as it is created, and
        // its id matches the field name so stylesheet id selectors and lookups can find it.
        controller.mainRoot = mainRoot;
        mainRoot.setId("mainRoot");

        VBox mainLayout = new VBox();

        // Max sizes of MAX_VALUE let the VBox stretch to fill mainRoot, and the 1000 by 720
        // minimum stops the layout from shrinking below that.
        mainLayout.setMaxHeight(Double.MAX_VALUE);
        mainLayout.setMaxWidth(Double.MAX_VALUE);
        mainLayout.setMinHeight(720.0);
        mainLayout.setMinWidth(1000.0);
        // @formatter:off

        HBox mainHeaderPane = new HBox();
        controller.mainHeaderPane = mainHeaderPane;
        mainHeaderPane.setId("mainHeaderPane");

        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so clamping both min and max
        // height makes the header keep its preferred height while its width can still stretch.
        mainHeaderPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        mainHeaderPane.setMaxWidth(Double.MAX_VALUE);
        mainHeaderPane.setMinHeight(Double.NEGATIVE_INFINITY);
        mainHeaderPane.getStyleClass().add("main-navigation-top");

        HBox leftMenuPane = new HBox();
        controller.leftMenuPane = leftMenuPane;
        leftMenuPane.setId("leftMenuPane");

        leftMenuPane.setMinWidth(10.0);


        // The main menu button is not stored on the controller, so code can reach it only through
        // leftMenuPane's children.
        MenuButton mainMenuButton = new MenuButton();


        // Leaving it out of focus traversal makes Tab skip it, and turning off mnemonic parsing
        // shows underscores in the text literally.
        mainMenuButton.setFocusTraversable(false);
        mainMenuButton.setMnemonicParsing(false);
        mainMenuButton.getStyleClass().add("main-menu-button");

        MenuItem revealDataFolderItem = new MenuItem();
        // getString throws MissingResourceException for an absent key, which aborts build before
        // controller.initialize() is reached.
        revealDataFolderItem.setText(resources.getString("menu.revealDataFolder"));
        // The lambda reads the controller field at click time, so it uses whatever controller the
        // builder holds then.
        revealDataFolderItem.setOnAction(event -> {
            controller.onRevealDataFolder();
        });

        mainMenuButton.getItems().add(revealDataFolderItem);

        MenuItem revealLogFolderItem = new MenuItem();
        revealLogFolderItem.setText(resources.getString("menu.revealLogFolder"));
        revealLogFolderItem.setOnAction(event -> {
            controller.onRevealLogFolder();
        });

        mainMenuButton.getItems().add(revealLogFolderItem);

        MenuItem revealMapFolderItem = new MenuItem();
        revealMapFolderItem.setText(resources.getString("menu.revealMapFolder"));
        revealMapFolderItem.setOnAction(event -> {
            controller.onRevealMapFolder();
        });

        mainMenuButton.getItems().add(revealMapFolderItem);

        MenuItem revealModFolderItem = new MenuItem();
        revealModFolderItem.setText(resources.getString("menu.revealModFolder"));
        revealModFolderItem.setOnAction(event -> {
            controller.onRevealModFolder();
        });

        mainMenuButton.getItems().add(revealModFolderItem);

        MenuItem revealReplayFolderItem = new MenuItem();
        revealReplayFolderItem.setText(resources.getString("menu.revealReplayFolder"));
        revealReplayFolderItem.setOnAction(event -> {
            controller.onRevealReplayFolder();
        });

        mainMenuButton.getItems().add(revealReplayFolderItem);

        MenuItem revealGamePrefsFileItem = new MenuItem();
        revealGamePrefsFileItem.setText(resources.getString("menu.revealGamePrefsFile"));
        revealGamePrefsFileItem.setOnAction(event -> {
            controller.onRevealGamePrefsFolder();
        });

        mainMenuButton.getItems().add(revealGamePrefsFileItem);

        // The three separators split the menu into folder reveals, help, settings and exit.
        SeparatorMenuItem firstSeparator = new SeparatorMenuItem();
        firstSeparator.setMnemonicParsing(false);

        mainMenuButton.getItems().add(firstSeparator);

        MenuItem helpItem = new MenuItem();
        helpItem.setText(resources.getString("help.title"));
        helpItem.setOnAction(event -> {
            controller.onLinksAndHelp();
        });

        mainMenuButton.getItems().add(helpItem);

        SeparatorMenuItem secondSeparator = new SeparatorMenuItem();
        secondSeparator.setMnemonicParsing(false);

        mainMenuButton.getItems().add(secondSeparator);

        MenuItem settingsItem = new MenuItem();
        settingsItem.setText(resources.getString("menu.settings"));
        settingsItem.setOnAction(event -> {
            controller.onSettingsSelected();
        });

        mainMenuButton.getItems().add(settingsItem);

        SeparatorMenuItem thirdSeparator = new SeparatorMenuItem();
        thirdSeparator.setMnemonicParsing(false);

        mainMenuButton.getItems().add(thirdSeparator);

        MenuItem exitItem = new MenuItem();
        exitItem.setText(resources.getString("menu.exit"));
        exitItem.setOnAction(event -> {
            controller.onExitItemSelected();
        });

        mainMenuButton.getItems().add(exitItem);

        leftMenuPane.getChildren().add(mainMenuButton);

        ToggleButton newsButton = new ToggleButton();
        controller.newsButton = newsButton;
        newsButton.setId("newsButton");

        // A min width of USE_PREF_SIZE keeps the HBox from squeezing the button below its text
        // width when the header is narrow.
        newsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        newsButton.setMnemonicParsing(false);
        newsButton.getStyleClass().add("main-navigation-button");
        newsButton.setText(resources.getString("main.news"));

        // All navigation toggles share this one group, so selecting one deselects the one selected
        // before. The group is stored so the controller can read or change the selection.
        ToggleGroup mainNavigation = new ToggleGroup();
        controller.mainNavigation = mainNavigation;

        newsButton.setToggleGroup(mainNavigation);
        // A method reference captures the controller object now, unlike the menu lambdas. The
        // ActionEvent is passed through, with the clicked toggle as its source, to the handler
        // shared by most navigation buttons.
        newsButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(newsButton);

        ToggleButton chatButton = new ToggleButton();
        controller.chatButton = chatButton;
        chatButton.setId("chatButton");

        chatButton.setMinWidth(Double.NEGATIVE_INFINITY);
        chatButton.setMnemonicParsing(false);
        chatButton.getStyleClass().add("main-navigation-button");
        chatButton.setText(resources.getString("main.chat"));

        chatButton.setToggleGroup(mainNavigation);
        // Chat and play go to their own handlers; the other navigation toggles use
        // onNavigateButtonClicked.
        chatButton.setOnAction(controller::onChat);


        leftMenuPane.getChildren().add(chatButton);

        ToggleButton playButton = new ToggleButton();
        controller.playButton = playButton;
        playButton.setId("playButton");

        playButton.setMinWidth(Double.NEGATIVE_INFINITY);
        playButton.setMnemonicParsing(false);
        playButton.getStyleClass().add("main-navigation-button");
        playButton.setText(resources.getString("main.play"));

        playButton.setToggleGroup(mainNavigation);
        playButton.setOnAction(controller::onPlay);


        leftMenuPane.getChildren().add(playButton);

        ToggleButton replayButton = new ToggleButton();
        controller.replayButton = replayButton;
        replayButton.setId("replayButton");

        replayButton.setMinWidth(Double.NEGATIVE_INFINITY);
        replayButton.setMnemonicParsing(false);
        replayButton.getStyleClass().add("main-navigation-button");
        replayButton.setText(resources.getString("main.replay"));

        replayButton.setToggleGroup(mainNavigation);
        replayButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(replayButton);

        ToggleButton mapButton = new ToggleButton();
        controller.mapButton = mapButton;
        mapButton.setId("mapButton");

        mapButton.setMinWidth(Double.NEGATIVE_INFINITY);
        mapButton.setMnemonicParsing(false);
        mapButton.getStyleClass().add("main-navigation-button");
        mapButton.setText(resources.getString("main.maps"));

        mapButton.setToggleGroup(mainNavigation);
        mapButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(mapButton);

        ToggleButton modButton = new ToggleButton();
        controller.modButton = modButton;
        modButton.setId("modButton");

        modButton.setMinWidth(Double.NEGATIVE_INFINITY);
        modButton.setMnemonicParsing(false);
        modButton.getStyleClass().add("main-navigation-button");
        modButton.setText(resources.getString("main.mods"));

        modButton.setToggleGroup(mainNavigation);
        modButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(modButton);

        ToggleButton leaderboardsButton = new ToggleButton();
        controller.leaderboardsButton = leaderboardsButton;
        leaderboardsButton.setId("leaderboardsButton");

        leaderboardsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        leaderboardsButton.setMnemonicParsing(false);
        leaderboardsButton.getStyleClass().add("main-navigation-button");
        leaderboardsButton.setText(resources.getString("main.leaderboards"));

        leaderboardsButton.setToggleGroup(mainNavigation);
        leaderboardsButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(leaderboardsButton);

        ToggleButton changelogButton = new ToggleButton();
        controller.changelogButton = changelogButton;
        changelogButton.setId("changelogButton");
        // ContentDisplay.LEFT puts the graphic to the left of the text.
        changelogButton.setContentDisplay(ContentDisplay.LEFT);

        changelogButton.setMnemonicParsing(false);
        changelogButton.getStyleClass().add("main-navigation-button");
        changelogButton.setText(resources.getString("main.changelog"));

        changelogButton.setToggleGroup(mainNavigation);
        changelogButton.setOnAction(controller::onNavigateButtonClicked);

        // The icon is an empty Region, so it gets its shape and colour only from the icon and
        // icon-changelog style classes.
        Region changelogIcon = new Region();
        changelogIcon.getStyleClass().add("icon");
        changelogIcon.getStyleClass().add("icon-changelog");
        changelogButton.setGraphic(changelogIcon);

        leftMenuPane.getChildren().add(changelogButton);

        ToggleButton unitsButton = new ToggleButton();
        controller.unitsButton = unitsButton;
        unitsButton.setId("unitsButton");

        unitsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        unitsButton.setMnemonicParsing(false);
        unitsButton.getStyleClass().add("main-navigation-button");
        unitsButton.setText(resources.getString("main.units"));

        unitsButton.setToggleGroup(mainNavigation);
        unitsButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(unitsButton);

        ToggleButton moderationReportsButton = new ToggleButton();
        controller.moderationReportsButton = moderationReportsButton;
        moderationReportsButton.setId("moderationReportsButton");
        // Making it both unmanaged and invisible means it is neither shown nor given space in the
        // HBox. Revealing it needs both flags set to true; turning on visibility alone would draw
        // it where the layout does not allow for it.
        moderationReportsButton.setManaged(false);

        moderationReportsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        moderationReportsButton.setMnemonicParsing(false);
        moderationReportsButton.getStyleClass().add("main-navigation-button");
        moderationReportsButton.setText(resources.getString("main.moderationReports"));

        moderationReportsButton.setToggleGroup(mainNavigation);
        moderationReportsButton.setVisible(false);
        moderationReportsButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(moderationReportsButton);

        ToggleButton avatarManagementButton = new ToggleButton();
        controller.avatarManagementButton = avatarManagementButton;
        avatarManagementButton.setId("avatarManagementButton");
        // Same hidden, unmanaged start as the moderation reports button, with the same two flags
        // needed to show it.
        avatarManagementButton.setManaged(false);

        avatarManagementButton.setMinWidth(Double.NEGATIVE_INFINITY);
        avatarManagementButton.setMnemonicParsing(false);
        avatarManagementButton.getStyleClass().add("main-navigation-button");
        avatarManagementButton.setText(resources.getString("main.avatarManagement"));

        avatarManagementButton.setToggleGroup(mainNavigation);
        avatarManagementButton.setVisible(false);
        avatarManagementButton.setOnAction(controller::onNavigateButtonClicked);


        leftMenuPane.getChildren().add(avatarManagementButton);

        mainHeaderPane.getChildren().add(leftMenuPane);

        // The dropdown gets no items or text here, only size clamps that keep it at its preferred
        // size.
        MenuButton navigationDropdown = new MenuButton();
        controller.navigationDropdown = navigationDropdown;
        navigationDropdown.setId("navigationDropdown");

        navigationDropdown.setMinHeight(Double.NEGATIVE_INFINITY);
        navigationDropdown.setMinWidth(Double.NEGATIVE_INFINITY);

        mainHeaderPane.getChildren().add(navigationDropdown);

        Pane spacer = new Pane();

        spacer.setMaxWidth(Double.MAX_VALUE);
        // With Hgrow ALWAYS and no max width limit, the spacer takes all extra header width, which
        // pushes rightMenuPane to the right end.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        mainHeaderPane.getChildren().add(spacer);

        HBox rightMenuPane = new HBox();
        controller.rightMenuPane = rightMenuPane;
        rightMenuPane.setId("rightMenuPane");
        rightMenuPane.setAlignment(Pos.TOP_RIGHT);

        rightMenuPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        rightMenuPane.setMinHeight(Double.NEGATIVE_INFINITY);
        rightMenuPane.setMinWidth(Double.NEGATIVE_INFINITY);
        rightMenuPane.getStyleClass().add("right-menu");

        // Voice channel display
        Button voiceButton = new Button();
        controller.voiceButton = voiceButton;
        voiceButton.setId("voiceButton");
        voiceButton.setContentDisplay(ContentDisplay.CENTER);
        // An inline style takes priority over stylesheet rules for the same properties, so these
        // font, padding and colour values override the inbox-button class.
        voiceButton.setStyle("-fx-font-size: 18px; -fx-padding: 4 6 4 6; -fx-text-fill: #888888;");
        voiceButton.getStyleClass().add("inbox-button");
        voiceButton.setText("\u25be");
        voiceButton.setOnAction(event -> controller.onVoiceButtonClicked());

        // Right margins of 2, 2 and 6 px space the voice controls, and 10 px separates the
        // notification button from the counters.
        HBox.setMargin(voiceButton, new Insets(0.0, 2.0, 0.0, 0.0));
        rightMenuPane.getChildren().add(voiceButton);

        // Mute button
        Button voiceMuteButton = new Button();
        controller.voiceMuteButton = voiceMuteButton;
        voiceMuteButton.setId("voiceMuteButton");
        // The mute and deafen buttons start hidden and unmanaged like the moderation buttons, each
        // with a fixed 36 by 36 preferred size.
        voiceMuteButton.setManaged(false);
        voiceMuteButton.setPrefHeight(36.0);
        voiceMuteButton.setPrefWidth(36.0);
        voiceMuteButton.setStyle("-fx-padding: 2 4 2 4;");
        voiceMuteButton.getStyleClass().add("inbox-button");
        voiceMuteButton.setVisible(false);

        Tooltip voiceMuteTooltip = new Tooltip();
        // Both tooltip texts are literal English and are not looked up in the resource bundle.
        voiceMuteTooltip.setText("Mute/unmute microphone");
        voiceMuteButton.setTooltip(voiceMuteTooltip);
        voiceMuteButton.setOnAction(event -> controller.onVoiceMuteClicked());

        HBox.setMargin(voiceMuteButton, new Insets(0.0, 2.0, 0.0, 0.0));
        rightMenuPane.getChildren().add(voiceMuteButton);

        // Deafen button
        Button voiceDeafenButton = new Button();
        controller.voiceDeafenButton = voiceDeafenButton;
        voiceDeafenButton.setId("voiceDeafenButton");
        voiceDeafenButton.setManaged(false);
        voiceDeafenButton.setPrefHeight(36.0);
        voiceDeafenButton.setPrefWidth(36.0);
        voiceDeafenButton.setStyle("-fx-padding: 2 4 2 4;");
        voiceDeafenButton.getStyleClass().add("inbox-button");
        voiceDeafenButton.setVisible(false);

        Tooltip voiceDeafenTooltip = new Tooltip();
        voiceDeafenTooltip.setText("Deafen/undeafen (mute all audio)");
        voiceDeafenButton.setTooltip(voiceDeafenTooltip);
        voiceDeafenButton.setOnAction(event -> controller.onVoiceDeafenClicked());

        HBox.setMargin(voiceDeafenButton, new Insets(0.0, 6.0, 0.0, 0.0));
        rightMenuPane.getChildren().add(voiceDeafenButton);

        StackPane notificationContainer = new StackPane();
        notificationContainer.setAlignment(Pos.TOP_RIGHT);

        // A max height of USE_PREF_SIZE keeps the container at its preferred height instead of
        // stretching to the row's height, and TOP_RIGHT pins its content to that corner.
        notificationContainer.setMaxHeight(Double.NEGATIVE_INFINITY);

        Button notificationButton = new Button();
        controller.notificationButton = notificationButton;
        notificationButton.setId("notificationButton");
        notificationButton.setContentDisplay(ContentDisplay.CENTER);

        notificationButton.getStyleClass().add("inbox-button");

        // The graphic stacks two CSS-drawn Regions, and the badge, added second, is painted over
        // the inbox icon.
        StackPane notificationGraphic = new StackPane();

        Region inboxIcon = new Region();
        inboxIcon.getStyleClass().add("inbox-icon");
        notificationGraphic.getChildren().add(inboxIcon);

        Region badgeIcon = new Region();
        badgeIcon.getStyleClass().add("badge");
        notificationGraphic.getChildren().add(badgeIcon);
        notificationButton.setGraphic(notificationGraphic);
        notificationButton.setOnAction(event -> controller.onNotificationsButtonClicked());

        notificationContainer.getChildren().add(notificationButton);

        HBox.setMargin(notificationContainer, new Insets(0.0, 10.0, 0.0, 0.0));
        rightMenuPane.getChildren().add(notificationContainer);

        CountersBuilder countersBuilder = new CountersBuilder();
        // Nested builders get null for controller and root, so they take nothing from this
        // builder, but they share the same bundle and controller factory.
        countersBuilder.build(null, null, resources, controllerFactory);

        // getRoot is read only after build has run, since build creates and stores the nested
        // root.
        HBox countersBox = countersBuilder.getRoot();
        rightMenuPane.getChildren().add(countersBox);

        UserButtonBuilder userButtonBuilder = new UserButtonBuilder();
        userButtonBuilder.build(null, null, resources, controllerFactory);

        MenuButton userButton = userButtonBuilder.getRoot();
        rightMenuPane.getChildren().add(userButton);

        // A 135 px right margin keeps the right-hand cluster that far from the header's right
        // edge.
        HBox.setMargin(rightMenuPane, new Insets(0.0, 135.0, 0.0, 0.0));
        mainHeaderPane.getChildren().add(rightMenuPane);

        mainLayout.getChildren().add(mainHeaderPane);

        StackPane contentWrapperPane = new StackPane();
        controller.contentWrapperPane = contentWrapperPane;
        contentWrapperPane.setId("contentWrapperPane");


        // The AnchorPane with MAX_VALUE max sizes fills contentWrapperPane, and both are stored on
        // the controller.
        AnchorPane contentPane = new AnchorPane();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");

        contentPane.setMaxHeight(Double.MAX_VALUE);
        contentPane.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        contentWrapperPane.getChildren().add(contentPane);

        // Vgrow ALWAYS gives the wrapper all of mainLayout's spare height. For example, with a 900
        // px tall layout, a 50 px header and a 30 px status bar, the wrapper gets 820 px.
        VBox.setVgrow(contentWrapperPane, Priority.ALWAYS);

        mainLayout.getChildren().add(contentWrapperPane);

        StatusBarBuilder statusBarBuilder = new StatusBarBuilder();
        statusBarBuilder.build(null, null, resources, controllerFactory);

        HBox statusBar = statusBarBuilder.getRoot();
        mainLayout.getChildren().add(statusBar);

        VBox.setVgrow(mainLayout, Priority.ALWAYS);

        // mainLayout is added before the overlay, so the overlay is painted above it in the
        // StackPane.
        mainRoot.getChildren().add(mainLayout);

        StackPane pendingGameReturnOverlay = new StackPane();
        controller.pendingGameReturnOverlay = pendingGameReturnOverlay;
        pendingGameReturnOverlay.setId("pendingGameReturnOverlay");


        VBox pendingGameReturnCard = new VBox();
        controller.pendingGameReturnCard = pendingGameReturnCard;
        pendingGameReturnCard.setId("pendingGameReturnCard");

        // The title label is not stored on the controller; its text comes only from the bundle.
        Label returnTitleLabel = new Label();
        returnTitleLabel.getStyleClass().add("h2");
        returnTitleLabel.setText(resources.getString("lobby.notification.returnToGame.title"));

        pendingGameReturnCard.getChildren().add(returnTitleLabel);

        Label pendingGameReturnText = new Label();
        controller.pendingGameReturnText = pendingGameReturnText;
        pendingGameReturnText.setId("pendingGameReturnText");

        pendingGameReturnText.setAlignment(Pos.CENTER);
        // Centered, wrapped text keeps long messages within the card, whose width is capped at 540
        // px.
        pendingGameReturnText.setText(resources.getString("lobby.notification.returnToGame.text"));

        pendingGameReturnText.setTextAlignment(TextAlignment.CENTER);
        pendingGameReturnText.setWrapText(true);

        pendingGameReturnCard.getChildren().add(pendingGameReturnText);

        Label pendingGameReturnCountdown = new Label();
        controller.pendingGameReturnCountdown = pendingGameReturnCountdown;
        pendingGameReturnCountdown.setId("pendingGameReturnCountdown");

        pendingGameReturnCountdown.getStyleClass().add("pending-game-return-countdown");

        pendingGameReturnCard.getChildren().add(pendingGameReturnCountdown);

        HBox buttonRow = new HBox();

        Button pendingGameReturnButton = new Button();
        controller.pendingGameReturnButton = pendingGameReturnButton;
        pendingGameReturnButton.setId("pendingGameReturnButton");

        // As default button it fires on Enter, and the decline button, as cancel button, fires on
        // Escape, when the key reaches the scene unconsumed.
        pendingGameReturnButton.setDefaultButton(true);
        pendingGameReturnButton.getStyleClass().add("primary-button");
        pendingGameReturnButton.setText(resources.getString("lobby.notification.returnToGame.action"));
        pendingGameReturnButton.setOnAction(event -> controller.onPendingGameReturnClicked());

        buttonRow.getChildren().add(pendingGameReturnButton);

        Button declineButton = new Button();

        declineButton.setCancelButton(true);
        declineButton.setText(resources.getString("lobby.notification.returnToGame.decline"));
        declineButton.setOnAction(event -> controller.onPendingGameDeclineClicked());

        buttonRow.getChildren().add(declineButton);

        buttonRow.setAlignment(Pos.CENTER);
        buttonRow.setSpacing(12.0);

        pendingGameReturnCard.getChildren().add(buttonRow);

        pendingGameReturnCard.setAlignment(Pos.CENTER);

        // A max height of USE_PREF_SIZE and a max width of 540 stop the card from stretching to
        // the overlay's size.
        pendingGameReturnCard.setMaxHeight(Double.NEGATIVE_INFINITY);
        pendingGameReturnCard.setMaxWidth(540.0);
        pendingGameReturnCard.setSpacing(10.0);
        pendingGameReturnCard.getStyleClass().add("pending-game-return-card");

        // Padding of 18 px top and bottom and 24 px left and right surrounds the card's content.
        pendingGameReturnCard.setPadding(new Insets(18.0, 24.0, 18.0, 24.0));

        pendingGameReturnOverlay.getChildren().add(pendingGameReturnCard);

        // TOP_CENTER, together with the 52 px top padding set below, places the card centered and
        // 52 px down from the overlay's top.
        pendingGameReturnOverlay.setAlignment(Pos.TOP_CENTER);
        // While unmanaged, mainRoot neither sizes nor positions the overlay, and leaves it out of
        // its own size calculations.
        pendingGameReturnOverlay.setManaged(false);

        pendingGameReturnOverlay.setMaxHeight(Double.MAX_VALUE);
        pendingGameReturnOverlay.setMaxWidth(Double.MAX_VALUE);
        // With pickOnBounds off, clicks on transparent parts of the overlay pass through to the
        // layout below, and only painted areas such as the card receive them.
        pendingGameReturnOverlay.setPickOnBounds(false);
        pendingGameReturnOverlay.getStyleClass().add("pending-game-return-overlay");
        // The overlay starts hidden, so the controller has to set both visible and, for layout,
        // managed to show it.
        pendingGameReturnOverlay.setVisible(false);

        pendingGameReturnOverlay.setPadding(new Insets(52.0, 0.0, 0.0, 0.0));

        mainRoot.getChildren().add(pendingGameReturnOverlay);

        // mainRoot repeats mainLayout's 1000 by 720 minimum so the root cannot be sized smaller
        // than its content allows.
        mainRoot.setAlignment(Pos.TOP_LEFT);
        mainRoot.setMinHeight(720.0);
        mainRoot.setMinWidth(1000.0);

        // The root is set before initialize runs, so getRoot already returns mainRoot during the
        // controller's initialization.
        this.setRoot(mainRoot);
        // @formatter:on
        controller.initialize();
    }
}
