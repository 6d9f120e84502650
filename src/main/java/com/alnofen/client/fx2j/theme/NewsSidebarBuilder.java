/*
 * Builds the news side panel in plain Java: a 336 px wide stack pane holding a full-size
 * background region, a padded column of headings and buttons, and a top-right edit button drawn
 * over both. The column holds a heading, four icon buttons that share one layout and each add
 * their own style class, a second heading, and one text-only button. Both headings and the
 * text-only button take their text from the resource bundle, so build needs a bundle holding those
 * keys. Each node the controller uses is written to a controller field as it is created; then the
 * root is stored and the controller's initialize runs last.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.news.NewsSidebarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NewsSidebarBuilder implements Fx2jBuilder<NewsSidebarController, StackPane> {

    /**
     * Null until build resolves it. Build writes its fields immediately, so it must not stay null.
     */
    private NewsSidebarController controller;
    private StackPane root;

    @Override
    public NewsSidebarController getController() {
        return controller;
    }

    /**
     * An explicit controller beats the factory, and the factory's result is cast to the controller
     * class. If both are null, nothing is set and build fails at its first field write.
     */
    private void setController(NewsSidebarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (NewsSidebarController) controllerFactory.apply(NewsSidebarController.class);
        }
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    /**
     * The resources must be non-null and contain news.community, news.supportTitle and
     * news.support.donationAlerts. ResourceBundle.getString throws MissingResourceException for a
     * missing key, which aborts build before the root is stored or initialize runs.
     */
    @Override
    public void build(NewsSidebarController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        StackPane newsSidebarRoot = new StackPane();

        this.controller.newsSidebarRoot = newsSidebarRoot;

        newsSidebarRoot.setId("newsSidebarRoot");
        // The width is fixed at 336 by equal min, pref and max; the height is left to the parent.
        newsSidebarRoot.setMaxWidth(336.0);
        newsSidebarRoot.setMinWidth(336.0);
        newsSidebarRoot.setPrefWidth(336.0);
        newsSidebarRoot.getStyleClass().add("news-sidebar");

        Region backgroundRegion = new Region();

        this.controller.backgroundRegion = backgroundRegion;

        backgroundRegion.setId("backgroundRegion");
        // An unbounded max size lets the stack stretch the background over the whole panel. It is
        // added first, so it paints beneath every other child.
        backgroundRegion.setMaxHeight(Double.MAX_VALUE);
        backgroundRegion.setMaxWidth(Double.MAX_VALUE);

        newsSidebarRoot.getChildren().add(backgroundRegion);

        VBox contentBox = new VBox();

        this.controller.contentBox = contentBox;

        contentBox.setId("contentBox");
        // The column is also stretched to the full panel, so it starts at the top-left. Its 16 px
        // padding leaves 304 px of width for headings and buttons, for example 336 minus 16 twice.
        contentBox.setMaxHeight(Double.MAX_VALUE);
        contentBox.setMaxWidth(Double.MAX_VALUE);
        contentBox.setSpacing(10.0);
        Insets contentPadding = new Insets(16.0, 16.0, 16.0, 16.0);
        contentBox.setPadding(contentPadding);

        Label communityTitleLabel = new Label();

        // This heading is not stored in the controller; its text comes only from the bundle.
        communityTitleLabel.getStyleClass().add("news-sidebar-title");
        communityTitleLabel.setText(resources.getString("news.community"));

        contentBox.getChildren().add(communityTitleLabel);

        Button discordButton = new Button();

        this.controller.discordButton = discordButton;

        discordButton.setId("discordButton");
        // The content is aligned center-left, with the graphic on the left and a 10 px gap before
        // the text. The unbounded max width makes the button span the column's full 304 px.
        discordButton.setAlignment(Pos.CENTER_LEFT);
        discordButton.setContentDisplay(ContentDisplay.LEFT);
        discordButton.setGraphicTextGap(10.0);
        discordButton.setMaxWidth(Double.MAX_VALUE);
        discordButton.getStyleClass().add("news-sidebar-button");
        // Each icon button carries the shared sidebar button class plus one of its own, so styles
        // can target them together or one by one.
        discordButton.getStyleClass().add("news-sidebar-discord");
        discordButton.setText("Discord");

        ImageView discordImageView = new ImageView();

        this.controller.discordImageView = discordImageView;

        discordImageView.setId("discordImageView");
        // An 18 by 18 fit with preserve ratio left at its default of off, so any icon is scaled
        // exactly to that square.
        discordImageView.setFitHeight(18.0);
        discordImageView.setFitWidth(18.0);

        discordButton.setGraphic(discordImageView);

        contentBox.getChildren().add(discordButton);

        // Built the same way as the button above; only the id, the second style class, the text
        // and the stored image view differ.
        Button telegramButton = new Button();

        this.controller.telegramButton = telegramButton;

        telegramButton.setId("telegramButton");
        telegramButton.setAlignment(Pos.CENTER_LEFT);
        telegramButton.setContentDisplay(ContentDisplay.LEFT);
        telegramButton.setGraphicTextGap(10.0);
        telegramButton.setMaxWidth(Double.MAX_VALUE);
        telegramButton.getStyleClass().add("news-sidebar-button");
        telegramButton.getStyleClass().add("news-sidebar-telegram");
        telegramButton.setText("Telegram");

        ImageView telegramImageView = new ImageView();

        this.controller.telegramImageView = telegramImageView;

        telegramImageView.setId("telegramImageView");
        telegramImageView.setFitHeight(18.0);
        telegramImageView.setFitWidth(18.0);

        telegramButton.setGraphic(telegramImageView);

        contentBox.getChildren().add(telegramButton);

        // Third icon button, with the same layout, sizes and gap as the first two.
        Button youtubeButton = new Button();

        this.controller.youtubeButton = youtubeButton;

        youtubeButton.setId("youtubeButton");
        youtubeButton.setAlignment(Pos.CENTER_LEFT);
        youtubeButton.setContentDisplay(ContentDisplay.LEFT);
        youtubeButton.setGraphicTextGap(10.0);
        youtubeButton.setMaxWidth(Double.MAX_VALUE);
        youtubeButton.getStyleClass().add("news-sidebar-button");
        youtubeButton.getStyleClass().add("news-sidebar-youtube");
        youtubeButton.setText("YouTube");

        ImageView youtubeImageView = new ImageView();

        this.controller.youtubeImageView = youtubeImageView;

        youtubeImageView.setId("youtubeImageView");
        youtubeImageView.setFitHeight(18.0);
        youtubeImageView.setFitWidth(18.0);

        youtubeButton.setGraphic(youtubeImageView);

        contentBox.getChildren().add(youtubeButton);

        // Fourth and last icon button, with the same pattern again.
        Button boostyButton = new Button();

        this.controller.boostyButton = boostyButton;

        boostyButton.setId("boostyButton");
        boostyButton.setAlignment(Pos.CENTER_LEFT);
        boostyButton.setContentDisplay(ContentDisplay.LEFT);
        boostyButton.setGraphicTextGap(10.0);
        boostyButton.setMaxWidth(Double.MAX_VALUE);
        boostyButton.getStyleClass().add("news-sidebar-button");
        boostyButton.getStyleClass().add("news-sidebar-boosty");
        boostyButton.setText("Boosty");

        ImageView boostyImageView = new ImageView();

        this.controller.boostyImageView = boostyImageView;

        boostyImageView.setId("boostyImageView");
        boostyImageView.setFitHeight(18.0);
        boostyImageView.setFitWidth(18.0);

        boostyButton.setGraphic(boostyImageView);

        contentBox.getChildren().add(boostyButton);

        Label supportTitleLabel = new Label();

        supportTitleLabel.getStyleClass().add("news-sidebar-title");
        supportTitleLabel.setText(resources.getString("news.supportTitle"));
        // A 10 px top margin adds to the column's 10 px spacing, leaving 20 px between the last
        // icon button and this heading to set the group apart.
        Insets supportTitleMargin = new Insets(10.0, 0.0, 0.0, 0.0);
        VBox.setMargin(supportTitleLabel, supportTitleMargin);

        contentBox.getChildren().add(supportTitleLabel);

        // A text-only button with no graphic and none of the alignment or content-display settings
        // the icon buttons use; it shares only the full column width and the base sidebar class.
        Button donationAlertsButton = new Button();

        this.controller.donationAlertsButton = donationAlertsButton;

        donationAlertsButton.setId("donationAlertsButton");
        donationAlertsButton.setMaxWidth(Double.MAX_VALUE);
        donationAlertsButton.getStyleClass().add("news-sidebar-button");
        donationAlertsButton.getStyleClass().add("news-sidebar-support-da");
        donationAlertsButton.setText(resources.getString("news.support.donationAlerts"));

        contentBox.getChildren().add(donationAlertsButton);

        // The column is added after the background, so it paints over it.
        newsSidebarRoot.getChildren().add(contentBox);

        // Added last, so it lies above the column and receives clicks where the two overlap in the
        // top-right corner.
        Button editButton = new Button();

        this.controller.editButton = editButton;

        editButton.setId("editButton");
        editButton.getStyleClass().add("news-edit-button");

        Region editIcon = new Region();

        editIcon.getStyleClass().add("icon");
        editIcon.getStyleClass().add("icon16x16");
        editIcon.getStyleClass().add("mode-edit-icon");

        editButton.setGraphic(editIcon);

        StackPane.setAlignment(editButton, Pos.TOP_RIGHT);
        // The button sits 10 px in from the top and right edges of the panel.
        Insets editButtonMargin = new Insets(10.0, 10.0, 0.0, 0.0);
        StackPane.setMargin(editButton, editButtonMargin);

        newsSidebarRoot.getChildren().add(editButton);

        // Initialize runs only after the root is stored and every controller field is filled.
        setRoot(newsSidebarRoot);
        controller.initialize();
    }
}
