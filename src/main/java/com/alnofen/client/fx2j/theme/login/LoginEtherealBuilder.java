/*
 * Builds the login screen's JavaFX node tree in code and hands each named node to a
 * LoginController. A single build call first picks the controller, from the caller or from the
 * factory, and then creates a VBox root. It fills the root from top to bottom with a message area,
 * a logo, the welcome text, an error pane, a progress pane and a hidden form pane. Each node with
 * an id goes into the controller field of the same name, and buttons are wired to controller
 * handler methods. The root is stored, and the controller's initialize runs only after the whole
 * tree exists. getRoot and getController return null until build has been called.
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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Fx2jBuilder is typed to LoginController and VBox, so getController and getRoot return those
 * concrete types without casts.
 */
public class LoginEtherealBuilder implements Fx2jBuilder<LoginController, VBox> {

    /**
     * Set only through setController at the start of build. It stays null before build, and also
     * when build receives neither a controller nor a factory.
     */
    private LoginController controller;
    /**
     * Assigned only near the end of build, after every child has been added. A build that throws
     * partway leaves it null.
     */
    private VBox root;

    /**
     * Returns whichever controller setController chose, or null if build has not run.
     */
    @Override
    public LoginController getController() {
        return this.controller;
    }

    /**
     * A controller passed in by the caller takes priority, and the factory is asked only when none
     * is given. The factory result is cast, so an object of another type throws ClassCastException
     * here. If both arguments are null the field keeps its old value, which is null on a fresh
     * builder, and the first controller field assignment in build then throws
     * NullPointerException.
     */
    private void setController(LoginController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if(controllerFactory != null) {
            this.controller = (LoginController) controllerFactory.apply(LoginController.class);
        }
    }

    /**
     * Returns the VBox built by the last completed build call, or null before that.
     */
    @Override
    public VBox getRoot() {
        return this.root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Nodes are created and attached parent-first in document order. The order of
     * getChildren().add calls fixes the vertical order on screen, so reordering those calls moves
     * elements.
     */
    @Override
    public void build(LoginController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

        // Must run before any controller.x assignment below, because every one of them
        // dereferences the controller.
        setController(builderProvidedController, controllerFactory);
        VBox loginRoot = new VBox();
        // Each node is stored in the controller before its properties are set. The id set next
        // lets CSS rules and lookups find the node by the same name.
        controller.loginRoot = loginRoot;
        loginRoot.setId("loginRoot");
        loginRoot.setAlignment(Pos.CENTER);
        // These minimums mean the root never lays out smaller than 1000 by 720, so a smaller
        // window clips the content instead of squeezing it.
        loginRoot.setMinHeight(720.0);
        loginRoot.setMinWidth(1000.0);
        loginRoot.setSpacing(20.0);
        loginRoot.getStyleClass().add("login-root");
        VBox messagesContainer = new VBox();
        controller.messagesContainer = messagesContainer;
        messagesContainer.setId("messagesContainer");
        messagesContainer.setAlignment(Pos.CENTER);
        messagesContainer.setMaxWidth(500.0);
        messagesContainer.setPrefWidth(500.0);
        messagesContainer.setSpacing(5.0);
        loginRoot.getChildren().add(messagesContainer);
        // topSpacer and formSpacer are the only children of loginRoot with Priority.ALWAYS, so
        // they share the leftover height evenly. For example, 200 px of spare height gives each
        // spacer 100 px, which keeps the logo-to-progress block vertically centred. Their min
        // height of 0 lets them vanish in a short window.
        Pane topSpacer = new Pane();
        topSpacer.setMaxHeight(Double.MAX_VALUE);
        topSpacer.setMinHeight(0.0);
        VBox.setVgrow(topSpacer, javafx.scene.layout.Priority.ALWAYS);
        loginRoot.getChildren().add(topSpacer);
        StackPane loginLogoContainer = new StackPane();
        Region loginLogo = new Region();
        controller.loginLogo = loginLogo;
        loginLogo.setId("loginLogo");
        loginLogo.getStyleClass().add("login-logo");
        loginLogoContainer.getChildren().add(loginLogo);
        loginRoot.getChildren().add(loginLogoContainer);
        // Text is looked up in the bundle by key. A missing key makes getString throw
        // MissingResourceException and aborts the build.
        Label welcomeLabel = new Label();
        controller.welcomeLabel = welcomeLabel;
        welcomeLabel.setId("welcomeLabel");
        welcomeLabel.getStyleClass().add("login-welcome");
        welcomeLabel.setText(resources.getString("login.welcomeBack"));
        loginRoot.getChildren().add(welcomeLabel);
        // Spacer fixed at 20 px, since its pref and max are equal. The root's 20 px spacing is
        // added on both sides, so the welcome label and the error pane end up 60 px apart.
        Pane welcomeSpacer = new Pane();
        welcomeSpacer.setMaxHeight(20.0);
        welcomeSpacer.setMinHeight(0.0);
        welcomeSpacer.setPrefHeight(20.0);
        loginRoot.getChildren().add(welcomeSpacer);
        // Holds the error label and the update button. Its width is capped at 500 further down,
        // after both children are added.
        VBox errorPane = new VBox();
        controller.errorPane = errorPane;
        errorPane.setId("errorPane");
        Label loginErrorLabel = new Label();
        controller.loginErrorLabel = loginErrorLabel;
        loginErrorLabel.setId("loginErrorLabel");
        loginErrorLabel.setAlignment(Pos.CENTER);
        // A max width of Double.MAX_VALUE lets the label fill the 500 px error pane. Together with
        // setWrapText, long messages break into lines at that width instead of being cut off with
        // an ellipsis.
        loginErrorLabel.setMaxWidth(Double.MAX_VALUE);
        loginErrorLabel.getStyleClass().add("hint");
        loginErrorLabel.setText("This error message is supposed to be long enough to test text wrapping");
        loginErrorLabel.setWrapText(true);
        Region errorIcon = new Region();
        errorIcon.getStyleClass().add("icon");
        errorIcon.getStyleClass().add("error-icon");
        // The icon Region has no size of its own. Its look and size come only from the icon and
        // error-icon style classes.
        loginErrorLabel.setGraphic(errorIcon);
        VBox.setVgrow(loginErrorLabel, javafx.scene.layout.Priority.NEVER);
        // Insets take top, right, bottom and left in that order, so this puts 5 px below the label
        // and nothing elsewhere.
        javafx.geometry.Insets loginErrorLabelMargin = new Insets(0.0, 0.0, 5.0, 0.0);
        VBox.setMargin(loginErrorLabel, loginErrorLabelMargin);
        errorPane.getChildren().add(loginErrorLabel);
        Button downloadUpdateButton = new Button();
        controller.downloadUpdateButton = downloadUpdateButton;
        downloadUpdateButton.setId("downloadUpdateButton");
        downloadUpdateButton.setAlignment(Pos.CENTER);
        downloadUpdateButton.setMaxWidth(Double.MAX_VALUE);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker. It keeps the button from
        // shrinking below its preferred width, while the max width lets it stretch across the
        // pane.
        downloadUpdateButton.setMinWidth(Double.NEGATIVE_INFINITY);
        downloadUpdateButton.setPrefHeight(50.0);
        downloadUpdateButton.setText(resources.getString("login.button.downloadUpdate"));
        // The lambda reads the controller field when it is clicked, not when it is built, so it
        // calls whatever controller the builder holds at that moment.
        downloadUpdateButton.setOnAction((javafx.event.ActionEvent event) -> {
            controller.onDownloadUpdateButtonClicked();
        });
        VBox.setVgrow(downloadUpdateButton, javafx.scene.layout.Priority.NEVER);
        javafx.geometry.Insets downloadUpdateButtonMargin = new Insets(0.0, 0.0, 10.0, 0.0);
        VBox.setMargin(downloadUpdateButton, downloadUpdateButtonMargin);
        errorPane.getChildren().add(downloadUpdateButton);
        errorPane.setAlignment(Pos.CENTER);
        errorPane.setMaxWidth(500.0);
        errorPane.setPrefWidth(500.0);
        loginRoot.getChildren().add(errorPane);
        VBox loginProgressPane = new VBox();
        controller.loginProgressPane = loginProgressPane;
        loginProgressPane.setId("loginProgressPane");
        loginProgressPane.setAlignment(Pos.CENTER);
        loginProgressPane.setMaxWidth(Double.MAX_VALUE);
        // Initial state shows the progress pane and hides the form pane, set further down. An
        // invisible node stays managed in JavaFX, so the hidden form still reserves its layout
        // space unless setManaged is also changed.
        loginProgressPane.setVisible(true);
        // LoadingDots is a project control. Only its size and style class are set here, and it is
        // not stored in the controller.
        LoadingDots loadingDots = new LoadingDots();
        loadingDots.setAlignment(Pos.CENTER);
        loadingDots.setPrefHeight(80.0);
        loadingDots.setPrefWidth(80.0);
        loadingDots.getStyleClass().add("loading-dots");
        loginProgressPane.getChildren().add(loadingDots);
        Label loginProgressTitleLabel = new Label();
        controller.loginProgressTitleLabel = loginProgressTitleLabel;
        loginProgressTitleLabel.setId("loginProgressTitleLabel");
        loginProgressTitleLabel.getStyleClass().add("login-progress-title");
        loginProgressTitleLabel.setText(resources.getString("login.loading.title"));
        loginProgressPane.getChildren().add(loginProgressTitleLabel);
        Label loginWebViewLoadingLabel = new Label();
        controller.loginWebViewLoadingLabel = loginWebViewLoadingLabel;
        loginWebViewLoadingLabel.setId("loginWebViewLoadingLabel");
        loginWebViewLoadingLabel.getStyleClass().add("login-progress-stage");
        loginWebViewLoadingLabel.setText(resources.getString("login.oauthLoadingInitial"));
        // 6 px top margin separates the stage text from the title label above it.
        javafx.geometry.Insets loginWebViewLoadingLabelMargin = new Insets(6.0, 0.0, 0.0, 0.0);
        VBox.setMargin(loginWebViewLoadingLabel, loginWebViewLoadingLabelMargin);
        loginProgressPane.getChildren().add(loginWebViewLoadingLabel);
        loginRoot.getChildren().add(loginProgressPane);
        // Second ALWAYS spacer, paired with topSpacer, so that extra height above and below the
        // logo-to-progress block is split equally.
        Pane formSpacer = new Pane();
        formSpacer.setMaxHeight(Double.MAX_VALUE);
        formSpacer.setMinHeight(0.0);
        VBox.setVgrow(formSpacer, javafx.scene.layout.Priority.ALWAYS);
        loginRoot.getChildren().add(formSpacer);
        VBox loginFormPane = new VBox();
        controller.loginFormPane = loginFormPane;
        loginFormPane.setId("loginFormPane");
        // TOP_CENTER keeps the form's rows packed at the top when the pane is taller than its
        // content.
        loginFormPane.setAlignment(Pos.TOP_CENTER);
        loginFormPane.setMaxWidth(Double.MAX_VALUE);
        loginFormPane.setSpacing(20.0);
        loginFormPane.setVisible(false);
        Label selectedServerLabel = new Label();
        controller.selectedServerLabel = selectedServerLabel;
        selectedServerLabel.setId("selectedServerLabel");
        selectedServerLabel.setAlignment(Pos.CENTER);
        selectedServerLabel.setMaxWidth(Double.MAX_VALUE);
        selectedServerLabel.getStyleClass().add("login-server-label");
        loginFormPane.getChildren().add(selectedServerLabel);
        Button retryOAuthButton = new Button();
        controller.retryOAuthButton = retryOAuthButton;
        retryOAuthButton.setId("retryOAuthButton");
        // Unlike the form pane, this button is both invisible and unmanaged, so it takes no space
        // until something sets it managed and visible again.
        retryOAuthButton.setManaged(false);
        retryOAuthButton.setText(resources.getString("login.oauth.retry"));
        retryOAuthButton.setVisible(false);
        retryOAuthButton.setOnAction((javafx.event.ActionEvent event) -> {
            controller.onRetryOAuthLoginButtonClicked();
        });
        loginFormPane.getChildren().add(retryOAuthButton);
        StackPane loginWebViewContainer = new StackPane();
        controller.loginWebViewContainer = loginWebViewContainer;
        loginWebViewContainer.setId("loginWebViewContainer");
        loginWebViewContainer.setMaxWidth(Double.MAX_VALUE);
        loginWebViewContainer.setMinHeight(100.0);
        loginWebViewContainer.setMinWidth(100.0);
        // Inside the form pane this container is the only child with ALWAYS, so it takes all extra
        // height in the form. Its 100 px minimums keep it from collapsing to nothing.
        VBox.setVgrow(loginWebViewContainer, javafx.scene.layout.Priority.ALWAYS);
        loginFormPane.getChildren().add(loginWebViewContainer);
        HBox environmentRow = new HBox();
        environmentRow.setAlignment(Pos.CENTER);
        environmentRow.setMaxWidth(Double.MAX_VALUE);
        environmentRow.setSpacing(10.0);
        Label environmentLabel = new Label();
        environmentLabel.setMaxHeight(Double.MAX_VALUE);
        // USE_PREF_SIZE as min width keeps the label text from being truncated when the row gets
        // narrow.
        environmentLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        environmentLabel.setText(resources.getString("login.environment"));
        // A bound method reference evaluates controller right here at build time. It stays tied to
        // that instance even if the field changes later, unlike the lambdas used for the buttons.
        environmentLabel.setOnMouseClicked(controller::onMouseClicked);
        // Adds 10 px to the right of the label on top of the row's 10 px spacing, giving 20 px
        // before the combo box.
        javafx.geometry.Insets environmentLabelMargin = new Insets(0.0, 10.0, 0.0, 0.0);
        HBox.setMargin(environmentLabel, environmentLabelMargin);
        environmentRow.getChildren().add(environmentLabel);
        // Raw ComboBox with no item type or items here. Its contents are left to the controller
        // through the environmentComboBox field.
        ComboBox environmentComboBox = new ComboBox();
        controller.environmentComboBox = environmentComboBox;
        environmentComboBox.setId("environmentComboBox");
        environmentComboBox.setMaxWidth(Double.MAX_VALUE);
        environmentRow.getChildren().add(environmentComboBox);
        Button playOfflineButton = new Button();
        controller.playOfflineButton = playOfflineButton;
        playOfflineButton.setId("playOfflineButton");
        playOfflineButton.setText(resources.getString("login.playOffline"));
        playOfflineButton.setOnAction((javafx.event.ActionEvent event) -> {
            controller.onPlayOfflineButtonClicked();
        });
        environmentRow.getChildren().add(playOfflineButton);
        CheckBox rememberMeCheckBox = new CheckBox();
        controller.rememberMeCheckBox = rememberMeCheckBox;
        rememberMeCheckBox.setId("rememberMeCheckBox");
        rememberMeCheckBox.setText(resources.getString("login.remember"));
        environmentRow.getChildren().add(rememberMeCheckBox);
        VBox.setVgrow(environmentRow, javafx.scene.layout.Priority.NEVER);
        loginFormPane.getChildren().add(environmentRow);
        // The buttons in this row keep their natural widths and are centred by the alignment set
        // after they are added.
        HBox actionRow = new HBox();
        // This button is kept only in the layout and not in a controller field. It reaches the
        // controller solely through its action handler.
        Button restartClientButton = new Button();
        restartClientButton.setId("restartClientButton");
        restartClientButton.setText(resources.getString("settings.languages.restart"));
        Region restartIcon = new Region();
        restartIcon.getStyleClass().add("icon");
        restartIcon.getStyleClass().add("ethereal-restart-icon");
        restartClientButton.setGraphic(restartIcon);
        restartClientButton.setOnAction((javafx.event.ActionEvent event) -> {
            controller.onRestartClientButtonClicked();
        });
        actionRow.getChildren().add(restartClientButton);
        // The Discord and Telegram buttons get no action handler and no image here. Both are
        // exposed to the controller together with their 16 by 16 ImageViews.
        Button discordButton = new Button();
        controller.discordButton = discordButton;
        discordButton.setId("discordButton");
        discordButton.setText("Discord");
        ImageView discordImageView = new ImageView();
        controller.discordImageView = discordImageView;
        discordImageView.setId("discordImageView");
        // The fit width and height scale whatever image is assigned later into a 16 px square next
        // to the button text.
        discordImageView.setFitHeight(16.0);
        discordImageView.setFitWidth(16.0);
        discordButton.setGraphic(discordImageView);
        actionRow.getChildren().add(discordButton);
        Button telegramButton = new Button();
        controller.telegramButton = telegramButton;
        telegramButton.setId("telegramButton");
        telegramButton.setText("Telegram");
        ImageView telegramImageView = new ImageView();
        controller.telegramImageView = telegramImageView;
        telegramImageView.setId("telegramImageView");
        telegramImageView.setFitHeight(16.0);
        telegramImageView.setFitWidth(16.0);
        telegramButton.setGraphic(telegramImageView);
        actionRow.getChildren().add(telegramButton);
        Button forgetAccountButton = new Button();
        controller.forgetAccountButton = forgetAccountButton;
        forgetAccountButton.setId("forgetAccountButton");
        forgetAccountButton.setText(resources.getString("login.forgetAccount"));
        forgetAccountButton.setOnAction((javafx.event.ActionEvent event) -> {
            controller.onForgetAccountButtonClicked();
        });
        actionRow.getChildren().add(forgetAccountButton);
        actionRow.setAlignment(Pos.CENTER);
        actionRow.setSpacing(10.0);
        // Padding comes from an inline style instead of setPadding, so it applies 10 px on all
        // four sides through CSS.
        actionRow.setStyle("-fx-padding: 10;");
        loginFormPane.getChildren().add(actionRow);
        // A two-column grid for endpoint settings. Host fields sit in column 0 and port fields in
        // column 1, and the URL fields span both columns.
        GridPane serverConfigPane = new GridPane();
        controller.serverConfigPane = serverConfigPane;
        serverConfigPane.setId("serverConfigPane");
        serverConfigPane.setAlignment(Pos.CENTER);
        serverConfigPane.setHgap(5.0);
        serverConfigPane.setMaxWidth(500.0);
        serverConfigPane.setVgap(5.0);
        ColumnConstraints serverHostColumnConstraints = new ColumnConstraints();
        // The host column grows with ALWAYS and the port column only with SOMETIMES. Spare width
        // therefore goes to the host column, and the port column grows only if nothing with ALWAYS
        // can take it.
        serverHostColumnConstraints.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        serverHostColumnConstraints.setMinWidth(10.0);
        serverHostColumnConstraints.setPrefWidth(100.0);
        serverConfigPane.getColumnConstraints().add(serverHostColumnConstraints);
        ColumnConstraints serverPortColumnConstraints = new ColumnConstraints();
        serverPortColumnConstraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        serverPortColumnConstraints.setMinWidth(10.0);
        serverPortColumnConstraints.setPrefWidth(100.0);
        serverConfigPane.getColumnConstraints().add(serverPortColumnConstraints);
        // Six default RowConstraints, one each for rows 0 to 5, which the visible fields below
        // fill.
        RowConstraints rowConstraints = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints);
        RowConstraints rowConstraints1 = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints1);
        RowConstraints rowConstraints2 = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints2);
        RowConstraints rowConstraints3 = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints3);
        RowConstraints rowConstraints4 = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints4);
        RowConstraints rowConstraints5 = new RowConstraints();
        serverConfigPane.getRowConstraints().add(rowConstraints5);
        // No row or column index is set, so GridPane places this field at column 0, row 0.
        TextField serverHostField = new TextField();
        controller.serverHostField = serverHostField;
        serverHostField.setId("serverHostField");
        serverHostField.setPromptText(resources.getString("login.serverHost"));
        serverConfigPane.getChildren().add(serverHostField);
        TextField serverPortField = new TextField();
        controller.serverPortField = serverPortField;
        serverPortField.setId("serverPortField");
        // A column count of 6 sizes the port field's preferred width for about six characters.
        serverPortField.setPrefColumnCount(6);
        serverPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(serverPortField, 1);
        serverConfigPane.getChildren().add(serverPortField);
        TextField replayServerHostField = new TextField();
        controller.replayServerHostField = replayServerHostField;
        replayServerHostField.setId("replayServerHostField");
        // GridPane positions its managed children itself, so these layoutX and layoutY values are
        // overwritten on layout and have no visible effect.
        replayServerHostField.setLayoutX(10.0);
        replayServerHostField.setLayoutY(7.0);
        replayServerHostField.setPromptText(resources.getString("login.replayServerHost"));
        GridPane.setRowIndex(replayServerHostField, 1);
        serverConfigPane.getChildren().add(replayServerHostField);
        TextField replayServerPortField = new TextField();
        controller.replayServerPortField = replayServerPortField;
        replayServerPortField.setId("replayServerPortField");
        replayServerPortField.setLayoutX(310.0);
        replayServerPortField.setLayoutY(7.0);
        replayServerPortField.setPrefColumnCount(6);
        replayServerPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(replayServerPortField, 1);
        GridPane.setRowIndex(replayServerPortField, 1);
        serverConfigPane.getChildren().add(replayServerPortField);
        TextField apiBaseUrlField = new TextField();
        controller.apiBaseUrlField = apiBaseUrlField;
        apiBaseUrlField.setId("apiBaseUrlField");
        apiBaseUrlField.setPrefColumnCount(6);
        apiBaseUrlField.setPromptText(resources.getString("login.apiBaseUrl"));
        // 2147483647 is Integer.MAX_VALUE, which GridPane treats as REMAINING. The field therefore
        // spans from its column to the last column, here both columns of row 3.
        GridPane.setColumnSpan(apiBaseUrlField, 2147483647);
        GridPane.setRowIndex(apiBaseUrlField, 3);
        serverConfigPane.getChildren().add(apiBaseUrlField);
        TextField oauthBaseUrlField = new TextField();
        controller.oauthBaseUrlField = oauthBaseUrlField;
        oauthBaseUrlField.setId("oauthBaseUrlField");
        oauthBaseUrlField.setPrefColumnCount(6);
        oauthBaseUrlField.setPromptText(resources.getString("login.oauthBaseUrl"));
        GridPane.setColumnSpan(oauthBaseUrlField, 2147483647);
        GridPane.setRowIndex(oauthBaseUrlField, 4);
        serverConfigPane.getChildren().add(oauthBaseUrlField);
        // The IRC host and port go into row 2, between the replay row 1 and the API URL row 3,
        // even though they are created after rows 3 and 4.
        TextField ircServerHostField = new TextField();
        controller.ircServerHostField = ircServerHostField;
        ircServerHostField.setId("ircServerHostField");
        ircServerHostField.setPromptText(resources.getString("login.ircServerHost"));
        GridPane.setRowIndex(ircServerHostField, 2);
        serverConfigPane.getChildren().add(ircServerHostField);
        TextField ircServerPortField = new TextField();
        controller.ircServerPortField = ircServerPortField;
        ircServerPortField.setId("ircServerPortField");
        ircServerPortField.setPromptText(resources.getString("port"));
        GridPane.setColumnIndex(ircServerPortField, 1);
        GridPane.setRowIndex(ircServerPortField, 2);
        serverConfigPane.getChildren().add(ircServerPortField);
        TextField oauthRedirectUriField = new TextField();
        controller.oauthRedirectUriField = oauthRedirectUriField;
        oauthRedirectUriField.setId("oauthRedirectUriField");
        oauthRedirectUriField.setPrefColumnCount(6);
        oauthRedirectUriField.setPromptText(resources.getString("login.oauthRedirectUri"));
        GridPane.setColumnSpan(oauthRedirectUriField, 2147483647);
        GridPane.setRowIndex(oauthRedirectUriField, 5);
        serverConfigPane.getChildren().add(oauthRedirectUriField);
        // This field and the ones after it have no grid index, so all of them sit in cell 0,0
        // under the server host field. Being invisible but still managed, they still take part in
        // sizing that cell.
        TextField vaultBaseUrlField = new TextField();
        controller.vaultBaseUrlField = vaultBaseUrlField;
        vaultBaseUrlField.setId("vaultBaseUrlField");
        vaultBaseUrlField.setPromptText(resources.getString("port"));
        vaultBaseUrlField.setVisible(false);
        serverConfigPane.getChildren().add(vaultBaseUrlField);
        TextField vaultReplayDownloadUrlFormat = new TextField();
        controller.vaultReplayDownloadUrlFormat = vaultReplayDownloadUrlFormat;
        vaultReplayDownloadUrlFormat.setId("vaultReplayDownloadUrlFormat");
        vaultReplayDownloadUrlFormat.setPromptText(resources.getString("port"));
        vaultReplayDownloadUrlFormat.setVisible(false);
        serverConfigPane.getChildren().add(vaultReplayDownloadUrlFormat);
        TextField newsFeedUrlField = new TextField();
        controller.newsFeedUrlField = newsFeedUrlField;
        newsFeedUrlField.setId("newsFeedUrlField");
        newsFeedUrlField.setPromptText(resources.getString("port"));
        newsFeedUrlField.setVisible(false);
        serverConfigPane.getChildren().add(newsFeedUrlField);
        TextField websiteBaseUrlField = new TextField();
        controller.websiteBaseUrlField = websiteBaseUrlField;
        websiteBaseUrlField.setId("websiteBaseUrlField");
        websiteBaseUrlField.setPromptText(resources.getString("port"));
        websiteBaseUrlField.setVisible(false);
        serverConfigPane.getChildren().add(websiteBaseUrlField);
        TextField forgedAllianceExeUrlField = new TextField();
        controller.forgedAllianceExeUrlField = forgedAllianceExeUrlField;
        forgedAllianceExeUrlField.setId("forgedAllianceExeUrlField");
        forgedAllianceExeUrlField.setPromptText(resources.getString("port"));
        forgedAllianceExeUrlField.setVisible(false);
        serverConfigPane.getChildren().add(forgedAllianceExeUrlField);
        TextField linksTecHelpDiscordField = new TextField();
        controller.linksTecHelpDiscordField = linksTecHelpDiscordField;
        linksTecHelpDiscordField.setId("linksTecHelpDiscordField");
        linksTecHelpDiscordField.setPromptText(resources.getString("port"));
        linksTecHelpDiscordField.setVisible(false);
        serverConfigPane.getChildren().add(linksTecHelpDiscordField);
        TextField linksTecHelpForumField = new TextField();
        controller.linksTecHelpForumField = linksTecHelpForumField;
        linksTecHelpForumField.setId("linksTecHelpForumField");
        linksTecHelpForumField.setPromptText(resources.getString("port"));
        linksTecHelpForumField.setVisible(false);
        serverConfigPane.getChildren().add(linksTecHelpForumField);
        TextField linksRulesField = new TextField();
        controller.linksRulesField = linksRulesField;
        linksRulesField.setId("linksRulesField");
        linksRulesField.setPromptText(resources.getString("port"));
        linksRulesField.setVisible(false);
        serverConfigPane.getChildren().add(linksRulesField);
        TextField linksModerationReportField = new TextField();
        controller.linksModerationReportField = linksModerationReportField;
        linksModerationReportField.setId("linksModerationReportField");
        linksModerationReportField.setPromptText(resources.getString("port"));
        linksModerationReportField.setVisible(false);
        serverConfigPane.getChildren().add(linksModerationReportField);
        TextField linksFacebookField = new TextField();
        controller.linksFacebookField = linksFacebookField;
        linksFacebookField.setId("linksFacebookField");
        linksFacebookField.setPromptText(resources.getString("port"));
        linksFacebookField.setVisible(false);
        serverConfigPane.getChildren().add(linksFacebookField);
        TextField linksYoutubeField = new TextField();
        controller.linksYoutubeField = linksYoutubeField;
        linksYoutubeField.setId("linksYoutubeField");
        linksYoutubeField.setPromptText(resources.getString("port"));
        linksYoutubeField.setVisible(false);
        serverConfigPane.getChildren().add(linksYoutubeField);
        TextField twitchField = new TextField();
        controller.twitchField = twitchField;
        twitchField.setId("twitchField");
        twitchField.setPromptText(resources.getString("port"));
        twitchField.setVisible(false);
        serverConfigPane.getChildren().add(twitchField);
        TextField patreonField = new TextField();
        controller.patreonField = patreonField;
        patreonField.setId("patreonField");
        patreonField.setPromptText(resources.getString("port"));
        patreonField.setVisible(false);
        serverConfigPane.getChildren().add(patreonField);
        TextField twitterField = new TextField();
        controller.twitterField = twitterField;
        twitterField.setId("twitterField");
        twitterField.setPromptText(resources.getString("port"));
        twitterField.setVisible(false);
        serverConfigPane.getChildren().add(twitterField);
        TextField wikiField = new TextField();
        controller.wikiField = wikiField;
        wikiField.setId("wikiField");
        wikiField.setPromptText(resources.getString("port"));
        wikiField.setVisible(false);
        serverConfigPane.getChildren().add(wikiField);
        TextField statpingApiRootField = new TextField();
        controller.statpingApiRootField = statpingApiRootField;
        statpingApiRootField.setId("statpingApiRootField");
        statpingApiRootField.setPromptText(resources.getString("port"));
        statpingApiRootField.setVisible(false);
        serverConfigPane.getChildren().add(statpingApiRootField);
        // NEVER means the grid keeps its preferred height, and any spare height in the form goes
        // to the web view container.
        VBox.setVgrow(serverConfigPane, javafx.scene.layout.Priority.NEVER);
        loginFormPane.getChildren().add(serverConfigPane);
        loginRoot.getChildren().add(loginFormPane);
        // 20 px padding on every side of the root comes on top of the 1000 by 720 minimum content
        // area.
        javafx.geometry.Insets loginRootPadding = new Insets(20.0, 20.0, 20.0, 20.0);
        loginRoot.setPadding(loginRootPadding);
        // The root is stored only after the whole tree is complete, so getRoot never hands out a
        // half-built layout.
        setRoot(loginRoot);

        // Runs last, after every controller field has been assigned and the root stored, so
        // initialize can use any injected node.
        controller.initialize();

    }
}
