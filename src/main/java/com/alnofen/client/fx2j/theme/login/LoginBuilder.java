/*
 * Builds the login screen as a tree of JavaFX nodes in plain code, implementing the Fx2jBuilder
 * contract so callers read the result back through getController and getRoot. build first resolves
 * the controller. It then creates the nodes from top to bottom, stores each referenced node into
 * the matching public controller field, and attaches handlers that forward to controller methods.
 * Finally it publishes the finished VBox as the root and calls the controller's initialize. The
 * controller is the state this builder and the screen share, and both getters return null until
 * build has run.
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.LoginController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One builder instance holds one controller and root pair. Each build call creates a fresh node
 * tree and replaces the root, while the controller is replaced only when a controller or a factory
 * is supplied.
 */
public class LoginBuilder implements Fx2jBuilder<LoginController, VBox> {

    /**
     * Assigned only through setController. It stays null on a new builder when build gets neither
     * a controller nor a factory, and then the first controller field write in build throws a
     * NullPointerException.
     */
    private LoginController controller;
    /**
     * Assigned only at the end of build, so getRoot never exposes a tree that is still being
     * filled.
     */
    private VBox root;

    @Override
    public LoginController getController() {
        return controller;
    }

    /**
     * A controller passed in takes precedence over the factory. The factory is asked for
     * LoginController.class and its result is cast, so a factory returning any other type throws
     * ClassCastException here. When both arguments are null the field keeps its previous value.
     */
    private void setController(LoginController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (LoginController) controllerFactory.apply(LoginController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    /**
     * Called once per build, after every child has been attached to the new VBox.
     */
    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Every key looked up in resources must exist, because ResourceBundle.getString throws
     * MissingResourceException for an absent key and the build then stops partway. A new VBox is
     * always created here as the root.
     */
    @Override
    public void build(LoginController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

        // Must come first, because every later step writes into this.controller or wires handlers
        // to it.
        setController(builderProvidedController, controllerFactory);
        VBox loginRoot = new VBox();
        // The locals pane, region and label are each reused for several nodes. A controller field
        // keeps the node assigned at that moment, so reassigning the local later does not change
        // what the controller holds.
        VBox messagesContainer;
        Pane pane;
        StackPane stackPane;
        Region region;
        Label label;
        VBox errorPane;
        Label loginErrorLabel;
        Button downloadUpdateButton;
        VBox loginProgressPane;
        LoadingDots loadingDots;
        Label loginWebViewLoadingLabel;
        VBox loginFormPane;
        Label selectedServerLabel;
        Button retryOAuthButton;
        StackPane loginWebViewContainer;
        HBox environmentBox;
        Label environmentLabel;
        ComboBox environmentComboBox;
        Button playOfflineButton;
        CheckBox rememberMeCheckBox;
        HBox linksBox;
        Button restartClientButton;
        Button discordButton;
        ImageView discordImageView;
        Button telegramButton;
        Button forgetAccountButton;
        ImageView telegramImageView;
        GridPane gridPane;
        ColumnConstraints columnConstraints;
        ColumnConstraints columnConstraints1;
        RowConstraints rowConstraints;
        RowConstraints rowConstraints1;
        RowConstraints rowConstraints2;
        RowConstraints rowConstraints3;
        RowConstraints rowConstraints4;
        RowConstraints rowConstraints5;
        TextField serverHostField;
        TextField serverPortField;
        TextField replayServerHostField;
        TextField replayServerPortField;
        TextField apiBaseUrlField;
        TextField oauthBaseUrlField;
        TextField ircServerHostField;
        TextField ircServerPortField;
        TextField oauthRedirectUriField;
        TextField vaultBaseUrlField;
        TextField vaultReplayDownloadUrlFormat;
        TextField newsFeedUrlField;
        TextField websiteBaseUrlField;
        TextField forgedAllianceExeUrlField;
        TextField linksTecHelpDiscordField;
        TextField linksTecHelpForumField;
        TextField linksRulesField;
        TextField linksModerationReportField;
        TextField linksFacebookField;
        TextField linksYoutubeField;
        TextField twitchField;
        TextField patreonField;
        TextField twitterField;
        TextField wikiField;
        TextField statpingApiRootField;

        // loginRoot's children, in the order added below, are: messages, a flexible spacer, the
        // logo, the welcome label, a 20px spacer, the error pane, the progress pane, another
        // flexible spacer, and the login form.
        this.controller.loginRoot = loginRoot;
        loginRoot.setId("loginRoot");
        loginRoot.setAlignment(Pos.CENTER);
        // With the 20px padding set at the end, a window at this minimum leaves a content area of
        // 960 by 680.
        loginRoot.setMinHeight(720.0);
        loginRoot.setMinWidth(1000.0);
        loginRoot.setSpacing(20.0);
        loginRoot.getStyleClass().add("login-root");

        messagesContainer = new VBox();
        this.controller.messagesContainer = messagesContainer;
        messagesContainer.setId("messagesContainer");
        messagesContainer.setAlignment(Pos.CENTER);
        // Min width is left at its default, so the container can narrow below 500 but never widens
        // past it, even when the root is wider.
        messagesContainer.setMaxWidth(500.0);
        messagesContainer.setPrefWidth(500.0);
        messagesContainer.setSpacing(5.0);
        loginRoot.getChildren().add(messagesContainer);

        // This spacer and the one added after the progress pane both grow ALWAYS and may shrink to
        // zero. Spare height beyond the other children's preferred sizes is split between them:
        // 200px extra gives each about 100px, keeping the middle block centred.
        pane = new Pane();
        pane.setMaxHeight(Double.MAX_VALUE);
        pane.setMinHeight(0.0);
        VBox.setVgrow(pane, Priority.ALWAYS);
        loginRoot.getChildren().add(pane);

        // The logo region gets no size or content here, so what it shows depends entirely on the
        // login-logo style class.
        stackPane = new StackPane();

        region = new Region();
        this.controller.loginLogo = region;
        region.setId("loginLogo");
        region.getStyleClass().add("login-logo");
        stackPane.getChildren().add(region);
        loginRoot.getChildren().add(stackPane);

        label = new Label();
        this.controller.welcomeLabel = label;
        label.setId("welcomeLabel");
        label.getStyleClass().add("login-welcome");
        // The welcome text comes from the bundle. The controller also holds this label, so the
        // text can be replaced later.
        label.setText(resources.getString("login.welcomeBack"));
        loginRoot.getChildren().add(label);

        // A fixed gap with a preferred and max height of 20 that never grows, but min 0 lets it
        // collapse first when height runs short.
        pane = new Pane();
        pane.setMaxHeight(20.0);
        pane.setMinHeight(0.0);
        pane.setPrefHeight(20.0);
        loginRoot.getChildren().add(pane);

        // The error pane holds the error label and the update button. The controller receives the
        // pane itself, so it can show or hide both together.
        errorPane = new VBox();
        this.controller.errorPane = errorPane;
        errorPane.setId("errorPane");

        loginErrorLabel = new Label();
        this.controller.loginErrorLabel = loginErrorLabel;
        loginErrorLabel.setId("loginErrorLabel");
        loginErrorLabel.setAlignment(Pos.CENTER);
        loginErrorLabel.setMaxWidth(Double.MAX_VALUE);
        loginErrorLabel.getStyleClass().add("hint");
        loginErrorLabel.setText("This error message is supposed to be long enough to test text wrapping");
        loginErrorLabel.setWrapText(true);

        // An empty region used as the label's icon graphic. Its look comes only from the icon and
        // error-icon style classes.
        region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("error-icon");
        loginErrorLabel.setGraphic(region);
        VBox.setVgrow(loginErrorLabel, Priority.NEVER);
        // The 5px bottom margin separates the wrapped error text from the update button below it.
        Insets errorLabelInsets = new Insets(0.0, 0.0, 5.0, 0.0);
        VBox.setMargin(loginErrorLabel, errorLabelInsets);
        errorPane.getChildren().add(loginErrorLabel);

        downloadUpdateButton = new Button();
        this.controller.downloadUpdateButton = downloadUpdateButton;
        downloadUpdateButton.setId("downloadUpdateButton");
        downloadUpdateButton.setAlignment(Pos.CENTER);
        downloadUpdateButton.setMaxWidth(Double.MAX_VALUE);
        // A min width of USE_PREF_SIZE stops the button from shrinking below its text width. The
        // unbounded max width lets it stretch to the error pane's 500px.
        downloadUpdateButton.setMinWidth(Region.USE_PREF_SIZE);
        downloadUpdateButton.setPrefHeight(50.0);
        downloadUpdateButton.setText(resources.getString("login.button.downloadUpdate"));
        // The lambda reads the controller field when the click happens, not when the handler is
        // created.
        downloadUpdateButton.setOnAction(event -> controller.onDownloadUpdateButtonClicked());
        VBox.setVgrow(downloadUpdateButton, Priority.NEVER);
        Insets downloadButtonInsets = new Insets(0.0, 0.0, 10.0, 0.0);
        VBox.setMargin(downloadUpdateButton, downloadButtonInsets);
        errorPane.getChildren().add(downloadUpdateButton);
        errorPane.setAlignment(Pos.CENTER);
        errorPane.setMaxWidth(500.0);
        errorPane.setPrefWidth(500.0);
        loginRoot.getChildren().add(errorPane);

        // The progress pane starts visible and the form pane starts hidden. Both stay managed, so
        // the hidden form still takes its layout space until the controller switches them.
        loginProgressPane = new VBox();
        this.controller.loginProgressPane = loginProgressPane;
        loginProgressPane.setId("loginProgressPane");
        loginProgressPane.setAlignment(Pos.CENTER);
        loginProgressPane.setMaxWidth(Double.MAX_VALUE);
        loginProgressPane.setVisible(true);

        // An 80 by 80 LoadingDots node, centred inside the progress pane.
        loadingDots = new LoadingDots();
        loadingDots.setAlignment(Pos.CENTER);
        loadingDots.setPrefHeight(80.0);
        loadingDots.setPrefWidth(80.0);
        loadingDots.getStyleClass().add("loading-dots");
        loginProgressPane.getChildren().add(loadingDots);

        label = new Label();
        this.controller.loginProgressTitleLabel = label;
        label.setId("loginProgressTitleLabel");
        label.getStyleClass().add("login-progress-title");
        label.setText(resources.getString("login.loading.title"));
        loginProgressPane.getChildren().add(label);

        // Starts with the initial OAuth loading text. The controller keeps the reference to update
        // this stage line, and a 6px top margin separates it from the title above.
        loginWebViewLoadingLabel = new Label();
        this.controller.loginWebViewLoadingLabel = loginWebViewLoadingLabel;
        loginWebViewLoadingLabel.setId("loginWebViewLoadingLabel");
        loginWebViewLoadingLabel.getStyleClass().add("login-progress-stage");
        loginWebViewLoadingLabel.setText(resources.getString("login.oauthLoadingInitial"));
        Insets webViewLabelInsets = new Insets(6.0, 0.0, 0.0, 0.0);
        VBox.setMargin(loginWebViewLoadingLabel, webViewLabelInsets);
        loginProgressPane.getChildren().add(loginWebViewLoadingLabel);
        loginRoot.getChildren().add(loginProgressPane);

        pane = new Pane();
        pane.setMaxHeight(Double.MAX_VALUE);
        pane.setMinHeight(0.0);
        VBox.setVgrow(pane, Priority.ALWAYS);
        loginRoot.getChildren().add(pane);

        // Children are stacked with 20px spacing: the server label, the retry button, the web view
        // container, the environment row, the links row, and the server configuration grid.
        loginFormPane = new VBox();
        this.controller.loginFormPane = loginFormPane;
        loginFormPane.setId("loginFormPane");
        loginFormPane.setAlignment(Pos.TOP_CENTER);
        loginFormPane.setMaxWidth(Double.MAX_VALUE);
        loginFormPane.setSpacing(20.0);
        loginFormPane.setVisible(false);

        selectedServerLabel = new Label();
        this.controller.selectedServerLabel = selectedServerLabel;
        selectedServerLabel.setId("selectedServerLabel");
        selectedServerLabel.setAlignment(Pos.CENTER);
        selectedServerLabel.setMaxWidth(Double.MAX_VALUE);
        // No text is set here, so the label stays empty until the controller fills it.
        selectedServerLabel.getStyleClass().add("login-server-label");
        loginFormPane.getChildren().add(selectedServerLabel);

        retryOAuthButton = new Button();
        this.controller.retryOAuthButton = retryOAuthButton;
        retryOAuthButton.setId("retryOAuthButton");
        // Unmanaged and invisible, the retry button is neither laid out nor drawn. To show it,
        // both managed and visible must be turned on, or it appears without taking space.
        retryOAuthButton.setManaged(false);
        retryOAuthButton.setText(resources.getString("login.oauth.retry"));
        retryOAuthButton.setVisible(false);
        retryOAuthButton.setOnAction(event -> controller.onRetryOAuthLoginButtonClicked());
        loginFormPane.getChildren().add(retryOAuthButton);

        // Vgrow ALWAYS only matters inside loginFormPane. The form pane itself has no grow
        // priority in loginRoot, so this container gains height only when the form pane is laid
        // out taller than its preferred size. The min of 100 by 100 keeps it from collapsing
        // entirely.
        loginWebViewContainer = new StackPane();
        this.controller.loginWebViewContainer = loginWebViewContainer;
        loginWebViewContainer.setId("loginWebViewContainer");
        loginWebViewContainer.setMaxWidth(Double.MAX_VALUE);
        loginWebViewContainer.setMinHeight(100.0);
        loginWebViewContainer.setMinWidth(100.0);
        VBox.setVgrow(loginWebViewContainer, Priority.ALWAYS);
        loginFormPane.getChildren().add(loginWebViewContainer);

        environmentBox = new HBox();
        environmentBox.setAlignment(Pos.CENTER);
        environmentBox.setMaxWidth(Double.MAX_VALUE);
        environmentBox.setSpacing(10.0);

        environmentLabel = new Label();
        environmentLabel.setMaxHeight(Double.MAX_VALUE);
        environmentLabel.setMinWidth(Region.USE_PREF_SIZE);
        environmentLabel.setText(resources.getString("login.environment"));
        // controller::onMouseClicked binds the controller held at this moment, whereas the lambda
        // handlers look up the field on every event. The two differ only when build runs again
        // with another controller. This label is not stored in the controller.
        environmentLabel.setOnMouseClicked(controller::onMouseClicked);
        Insets environmentLabelInsets = new Insets(0.0, 10.0, 0.0, 0.0);
        HBox.setMargin(environmentLabel, environmentLabelInsets);
        environmentBox.getChildren().add(environmentLabel);

        // The combo box is created empty. Its items and selection are left to the controller,
        // which receives the reference.
        environmentComboBox = new ComboBox<>();
        this.controller.environmentComboBox = environmentComboBox;
        environmentComboBox.setId("environmentComboBox");
        environmentComboBox.setMaxWidth(Double.MAX_VALUE);
        environmentBox.getChildren().add(environmentComboBox);

        // Sits in the same row as the environment picker. Clicks forward to the controller's
        // offline handler.
        playOfflineButton = new Button();
        this.controller.playOfflineButton = playOfflineButton;
        playOfflineButton.setId("playOfflineButton");
        playOfflineButton.setText(resources.getString("login.playOffline"));
        playOfflineButton.setOnAction(event -> controller.onPlayOfflineButtonClicked());
        environmentBox.getChildren().add(playOfflineButton);

        rememberMeCheckBox = new CheckBox();
        this.controller.rememberMeCheckBox = rememberMeCheckBox;
        rememberMeCheckBox.setId("rememberMeCheckBox");
        rememberMeCheckBox.setText(resources.getString("login.remember"));
        environmentBox.getChildren().add(rememberMeCheckBox);
        // NEVER keeps the environment row at its preferred height inside the form pane, leaving
        // any extra height to the web view container.
        VBox.setVgrow(environmentBox, Priority.NEVER);
        loginFormPane.getChildren().add(environmentBox);

        // The horizontal row of link and action buttons. Alignment, spacing and the inline 10px
        // padding are applied after all four buttons are added.
        linksBox = new HBox();

        restartClientButton = new Button();
        restartClientButton.setId("restartClientButton");
        restartClientButton.setContentDisplay(ContentDisplay.LEFT);
        // Setting min, preferred and max height to the same 32px pins every button in this row to
        // one height, whatever its graphic or font.
        restartClientButton.setMaxHeight(32.0);
        restartClientButton.setMinHeight(32.0);
        restartClientButton.setPrefHeight(32.0);
        // This label reuses the key from the language settings restart text rather than a login
        // key.
        restartClientButton.setText(resources.getString("settings.languages.restart"));

        region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("ethereal-restart-icon");
        restartClientButton.setGraphic(region);
        // This button is not stored in the controller. Only its action handler ties it back.
        restartClientButton.setOnAction(event -> controller.onRestartClientButtonClicked());
        linksBox.getChildren().add(restartClientButton);

        discordButton = new Button();
        this.controller.discordButton = discordButton;
        discordButton.setId("discordButton");
        discordButton.setContentDisplay(ContentDisplay.LEFT);
        discordButton.setMaxHeight(32.0);
        discordButton.setMinHeight(32.0);
        discordButton.setPrefHeight(32.0);
        // The Discord and Telegram captions are literal strings and are not looked up in
        // resources.
        discordButton.setText("Discord");

        // No image is set here. The 16 by 16 fit box sizes whatever image the controller later
        // assigns through its reference.
        discordImageView = new ImageView();
        this.controller.discordImageView = discordImageView;
        discordImageView.setId("discordImageView");
        discordImageView.setFitHeight(16.0);
        discordImageView.setFitWidth(16.0);
        discordButton.setGraphic(discordImageView);
        linksBox.getChildren().add(discordButton);

        telegramButton = new Button();
        this.controller.telegramButton = telegramButton;
        telegramButton.setId("telegramButton");
        telegramButton.setContentDisplay(ContentDisplay.LEFT);
        telegramButton.setMaxHeight(32.0);
        telegramButton.setMinHeight(32.0);
        telegramButton.setPrefHeight(32.0);
        telegramButton.setText("Telegram");

        telegramImageView = new ImageView();
        this.controller.telegramImageView = telegramImageView;
        telegramImageView.setId("telegramImageView");
        telegramImageView.setFitHeight(16.0);
        telegramImageView.setFitWidth(16.0);
        telegramButton.setGraphic(telegramImageView);
        linksBox.getChildren().add(telegramButton);

        // Placed last in the links row. Clicks forward to the controller's forget-account handler.
        forgetAccountButton = new Button();
        this.controller.forgetAccountButton = forgetAccountButton;
        forgetAccountButton.setId("forgetAccountButton");
        forgetAccountButton.setContentDisplay(ContentDisplay.LEFT);
        forgetAccountButton.setMaxHeight(32.0);
        forgetAccountButton.setMinHeight(32.0);
        forgetAccountButton.setPrefHeight(32.0);
        forgetAccountButton.setText(resources.getString("login.forgetAccount"));
        forgetAccountButton.setOnAction(event -> controller.onForgetAccountButtonClicked());
        linksBox.getChildren().add(forgetAccountButton);
        linksBox.setAlignment(Pos.CENTER);
        linksBox.setSpacing(10.0);
        linksBox.setStyle("-fx-padding: 10;");
        loginFormPane.getChildren().add(linksBox);

        // The grid's rows and columns are: row 0 server host and port, row 1 replay host and port,
        // row 2 IRC host and port, row 3 API URL, row 4 OAuth URL, row 5 OAuth redirect URI. The
        // URL rows span both columns.
        gridPane = new GridPane();
        this.controller.serverConfigPane = gridPane;
        gridPane.setId("serverConfigPane");
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setHgap(5.0);
        gridPane.setMaxWidth(500.0);
        gridPane.setVgap(5.0);

        // The first column grows ALWAYS and the second only SOMETIMES, and GridPane gives extra
        // width to the ALWAYS column first. Hosts and URLs therefore widen, while port fields keep
        // their preferred width of about 6 characters.
        columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setMinWidth(10.0);
        columnConstraints.setPrefWidth(100.0);
        gridPane.getColumnConstraints().add(columnConstraints);

        columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMinWidth(10.0);
        columnConstraints1.setPrefWidth(100.0);
        gridPane.getColumnConstraints().add(columnConstraints1);

        // Six default row constraints cover rows 0 through 5, one per populated row. They add no
        // sizing rules of their own.
        rowConstraints = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints);

        rowConstraints1 = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints1);

        rowConstraints2 = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints2);

        rowConstraints3 = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints3);

        rowConstraints4 = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints4);

        rowConstraints5 = new RowConstraints();
        gridPane.getRowConstraints().add(rowConstraints5);

        // With no row or column index set, this field lands at row 0, column 0.
        serverHostField = new TextField();
        this.controller.serverHostField = serverHostField;
        serverHostField.setId("serverHostField");
        serverHostField.setPromptText(resources.getString("login.serverHost"));
        gridPane.getChildren().add(serverHostField);

        serverPortField = new TextField();
        this.controller.serverPortField = serverPortField;
        serverPortField.setId("serverPortField");
        serverPortField.setPrefColumnCount(6);
        serverPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(serverPortField, 1);
        gridPane.getChildren().add(serverPortField);

        replayServerHostField = new TextField();
        this.controller.replayServerHostField = replayServerHostField;
        replayServerHostField.setId("replayServerHostField");
        replayServerHostField.setLayoutX(10.0);
        replayServerHostField.setLayoutY(7.0);
        replayServerHostField.setPromptText(resources.getString("login.replayServerHost"));
        GridPane.setRowIndex(replayServerHostField, 1);
        gridPane.getChildren().add(replayServerHostField);

        replayServerPortField = new TextField();
        this.controller.replayServerPortField = replayServerPortField;
        replayServerPortField.setId("replayServerPortField");
        replayServerPortField.setLayoutX(310.0);
        replayServerPortField.setLayoutY(7.0);
        replayServerPortField.setPrefColumnCount(6);
        replayServerPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(replayServerPortField, 1);
        GridPane.setRowIndex(replayServerPortField, 1);
        gridPane.getChildren().add(replayServerPortField);

        apiBaseUrlField = new TextField();
        this.controller.apiBaseUrlField = apiBaseUrlField;
        apiBaseUrlField.setId("apiBaseUrlField");
        apiBaseUrlField.setPrefColumnCount(6);
        apiBaseUrlField.setPromptText(resources.getString("login.apiBaseUrl"));
        // A span of Integer.MAX_VALUE has the same value as GridPane.REMAINING, so the field spans
        // from column 0 across both columns.
        GridPane.setColumnSpan(apiBaseUrlField, Integer.MAX_VALUE);
        GridPane.setRowIndex(apiBaseUrlField, 3);
        gridPane.getChildren().add(apiBaseUrlField);

        oauthBaseUrlField = new TextField();
        this.controller.oauthBaseUrlField = oauthBaseUrlField;
        oauthBaseUrlField.setId("oauthBaseUrlField");
        oauthBaseUrlField.setPrefColumnCount(6);
        oauthBaseUrlField.setPromptText(resources.getString("login.oauthBaseUrl"));
        GridPane.setColumnSpan(oauthBaseUrlField, Integer.MAX_VALUE);
        GridPane.setRowIndex(oauthBaseUrlField, 4);
        gridPane.getChildren().add(oauthBaseUrlField);

        // A child's row comes only from its row index, not from the order it is added. The IRC
        // fields therefore sit in row 2, above the URL fields added before them.
        ircServerHostField = new TextField();
        this.controller.ircServerHostField = ircServerHostField;
        ircServerHostField.setId("ircServerHostField");
        ircServerHostField.setPromptText(resources.getString("login.ircServerHost"));
        GridPane.setRowIndex(ircServerHostField, 2);
        gridPane.getChildren().add(ircServerHostField);

        ircServerPortField = new TextField();
        this.controller.ircServerPortField = ircServerPortField;
        ircServerPortField.setId("ircServerPortField");
        ircServerPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(ircServerPortField, 1);
        GridPane.setRowIndex(ircServerPortField, 2);
        gridPane.getChildren().add(ircServerPortField);

        oauthRedirectUriField = new TextField();
        this.controller.oauthRedirectUriField = oauthRedirectUriField;
        oauthRedirectUriField.setId("oauthRedirectUriField");
        oauthRedirectUriField.setPrefColumnCount(6);
        oauthRedirectUriField.setPromptText(resources.getString("login.oauthRedirectUri"));
        GridPane.setColumnSpan(oauthRedirectUriField, Integer.MAX_VALUE);
        GridPane.setRowIndex(oauthRedirectUriField, 5);
        gridPane.getChildren().add(oauthRedirectUriField);

        // This field and the hidden fields after it get no row or column index, so they all sit at
        // row 0, column 0, under serverHostField. They are invisible but still managed, so their
        // preferred sizes still count toward the size of that row and column.
        vaultBaseUrlField = new TextField();
        this.controller.vaultBaseUrlField = vaultBaseUrlField;
        vaultBaseUrlField.setId("vaultBaseUrlField");
        vaultBaseUrlField.setPromptText(resources.getString("port"));
        vaultBaseUrlField.setVisible(false);
        gridPane.getChildren().add(vaultBaseUrlField);

        vaultReplayDownloadUrlFormat = new TextField();
        this.controller.vaultReplayDownloadUrlFormat = vaultReplayDownloadUrlFormat;
        vaultReplayDownloadUrlFormat.setId("vaultReplayDownloadUrlFormat");
        vaultReplayDownloadUrlFormat.setPromptText(resources.getString("port"));
        vaultReplayDownloadUrlFormat.setVisible(false);
        gridPane.getChildren().add(vaultReplayDownloadUrlFormat);

        newsFeedUrlField = new TextField();
        this.controller.newsFeedUrlField = newsFeedUrlField;
        newsFeedUrlField.setId("newsFeedUrlField");
        newsFeedUrlField.setPromptText(resources.getString("port"));
        newsFeedUrlField.setVisible(false);
        gridPane.getChildren().add(newsFeedUrlField);

        websiteBaseUrlField = new TextField();
        this.controller.websiteBaseUrlField = websiteBaseUrlField;
        websiteBaseUrlField.setId("websiteBaseUrlField");
        websiteBaseUrlField.setPromptText(resources.getString("port"));
        websiteBaseUrlField.setVisible(false);
        gridPane.getChildren().add(websiteBaseUrlField);

        forgedAllianceExeUrlField = new TextField();
        this.controller.forgedAllianceExeUrlField = forgedAllianceExeUrlField;
        forgedAllianceExeUrlField.setId("forgedAllianceExeUrlField");
        forgedAllianceExeUrlField.setPromptText(resources.getString("port"));
        forgedAllianceExeUrlField.setVisible(false);
        gridPane.getChildren().add(forgedAllianceExeUrlField);

        linksTecHelpDiscordField = new TextField();
        this.controller.linksTecHelpDiscordField = linksTecHelpDiscordField;
        linksTecHelpDiscordField.setId("linksTecHelpDiscordField");
        linksTecHelpDiscordField.setPromptText(resources.getString("port"));
        linksTecHelpDiscordField.setVisible(false);
        gridPane.getChildren().add(linksTecHelpDiscordField);

        linksTecHelpForumField = new TextField();
        this.controller.linksTecHelpForumField = linksTecHelpForumField;
        linksTecHelpForumField.setId("linksTecHelpForumField");
        linksTecHelpForumField.setPromptText(resources.getString("port"));
        linksTecHelpForumField.setVisible(false);
        gridPane.getChildren().add(linksTecHelpForumField);

        linksRulesField = new TextField();
        this.controller.linksRulesField = linksRulesField;
        linksRulesField.setId("linksRulesField");
        linksRulesField.setPromptText(resources.getString("port"));
        linksRulesField.setVisible(false);
        gridPane.getChildren().add(linksRulesField);

        linksModerationReportField = new TextField();
        this.controller.linksModerationReportField = linksModerationReportField;
        linksModerationReportField.setId("linksModerationReportField");
        linksModerationReportField.setPromptText(resources.getString("port"));
        linksModerationReportField.setVisible(false);
        gridPane.getChildren().add(linksModerationReportField);

        linksFacebookField = new TextField();
        this.controller.linksFacebookField = linksFacebookField;
        linksFacebookField.setId("linksFacebookField");
        linksFacebookField.setPromptText(resources.getString("port"));
        linksFacebookField.setVisible(false);
        gridPane.getChildren().add(linksFacebookField);

        linksYoutubeField = new TextField();
        this.controller.linksYoutubeField = linksYoutubeField;
        linksYoutubeField.setId("linksYoutubeField");
        linksYoutubeField.setPromptText(resources.getString("port"));
        linksYoutubeField.setVisible(false);
        gridPane.getChildren().add(linksYoutubeField);

        twitchField = new TextField();
        this.controller.twitchField = twitchField;
        twitchField.setId("twitchField");
        twitchField.setPromptText(resources.getString("port"));
        twitchField.setVisible(false);
        gridPane.getChildren().add(twitchField);

        patreonField = new TextField();
        this.controller.patreonField = patreonField;
        patreonField.setId("patreonField");
        patreonField.setPromptText(resources.getString("port"));
        patreonField.setVisible(false);
        gridPane.getChildren().add(patreonField);

        twitterField = new TextField();
        this.controller.twitterField = twitterField;
        twitterField.setId("twitterField");
        twitterField.setPromptText(resources.getString("port"));
        twitterField.setVisible(false);
        gridPane.getChildren().add(twitterField);

        wikiField = new TextField();
        this.controller.wikiField = wikiField;
        wikiField.setId("wikiField");
        wikiField.setPromptText(resources.getString("port"));
        wikiField.setVisible(false);
        gridPane.getChildren().add(wikiField);

        statpingApiRootField = new TextField();
        this.controller.statpingApiRootField = statpingApiRootField;
        statpingApiRootField.setId("statpingApiRootField");
        statpingApiRootField.setPromptText(resources.getString("port"));
        statpingApiRootField.setVisible(false);
        gridPane.getChildren().add(statpingApiRootField);
        // NEVER keeps the grid at its preferred height, so the grid does not compete with the web
        // view container for extra height.
        VBox.setVgrow(gridPane, Priority.NEVER);
        loginFormPane.getChildren().add(gridPane);
        // The form pane is added last, so it sits below the second flexible spacer at the bottom
        // of the content.
        loginRoot.getChildren().add(loginFormPane);
        // 20px padding on every side, inside the 1000 by 720 minimum set earlier.
        Insets rootInsets = new Insets(20.0, 20.0, 20.0, 20.0);
        loginRoot.setPadding(rootInsets);
        // The root is published only after the whole tree is attached, so getRoot returns a
        // complete tree from here on.
        setRoot(loginRoot);

        // Called last, after every node has been assigned to the controller and the root has been
        // set. Moving it earlier would run it before the controller fields it may read are
        // assigned.
        this.controller.initialize();
    }
}
