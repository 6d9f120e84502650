/*
 * Drives the news sidebar. initialize loads the social icons and resolves link URLs from
 * ClientProperties. It shows only the buttons that have a URL, wires the donate dialog, clips the
 * root to rounded corners and hides the edit button until setOnEdit supplies a callback.
 * setBackgroundImageUrl asks NewsService for the image in the background and applies or clears the
 * card background back on the JavaFX thread. The public view fields must be set before initialize
 * runs, and each prototype-scoped instance keeps its own callback and state.
 */
package com.alnofen.client.news;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.DonateDialogController;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@Scope("prototype")
public class NewsSidebarController implements Controller<Pane> {

    public Pane newsSidebarRoot;
    public Region backgroundRegion;
    public VBox contentBox;
    public Button discordButton, telegramButton, youtubeButton, boostyButton, donationAlertsButton;
    public ImageView discordImageView;
    public ImageView telegramImageView;
    public ImageView youtubeImageView;
    public ImageView boostyImageView;

    /** Pencil button, hidden by default; visible when {@link #setOnEdit} is used. */
    public Button editButton;
    private Runnable onEdit;

    private final ClientProperties clientProperties;
    private final PlatformService platformService;
    private final UiService uiService;
    private final I18n i18n;
    private final NewsService newsService;

    @Override
    public void initialize() {
        // Each icon must exist on the classpath: if getResource returns null, toExternalForm
        // throws and initialize stops.
        discordImageView.setImage(new Image(getClass().getResource("/images/discord.png").toExternalForm()));
        telegramImageView.setImage(new Image(getClass().getResource("/images/telegram.png").toExternalForm()));
        youtubeImageView.setImage(new Image(getClass().getResource("/images/youtube.png").toExternalForm()));
        boostyImageView.setImage(new Image(getClass().getResource("/theme/chat/chat-badge-boosty.png").toExternalForm()));
        // Prefer the dedicated discord join-url; fall back to the links map.
        String discord = clientProperties.getDiscord() == null ? null : clientProperties.getDiscord().getJoinUrl();
        // Both a missing Discord config object and a null join URL end up at this links-map
        // fallback.
        if (discord == null) {
            discord = clientProperties.getLinks().get("linksTecHelpDiscord");
        }
        // YouTube uses the "linksYoutube" key, falling back to the "twitch" key.
        String telegram = clientProperties.getLinks().get("telegram");
        String youtube = clientProperties.getLinks().get("linksYoutube");
        if (youtube == null) {
            youtube = clientProperties.getLinks().get("twitch");
        }
        String boosty = clientProperties.getLinks().get("boosty");
        // A button whose URL is null or blank is hidden and unmanaged. For example, with no
        // "boosty" entry the Boosty button takes no space in the layout rather than leaving a gap.
        bindUrl(discordButton, discord);
        bindUrl(telegramButton, telegram);
        bindUrl(youtubeButton, youtube);
        bindUrl(boostyButton, boosty);
        // The donate and edit buttons are null-checked, so the layout may leave them out; the four
        // link buttons pass through bindUrl, which also tolerates null.
        if (donationAlertsButton != null) {
            donationAlertsButton.setOnAction(e -> openDonateDialog());
        }
        // Round the sidebar corners.
        installRoundedClip();
        if (editButton != null) {
            editButton.setVisible(false);
            editButton.setManaged(false);
        }
    }

    /**
     * Makes the pencil button visible and hands it a callback. The click event is consumed.
     */
    public void setOnEdit(Runnable onEdit) {
        this.onEdit = onEdit;

        if (editButton != null) {
            // Passing null hides the button again. The handler reads this.onEdit at click time, so
            // a later call only swaps the callback.
            editButton.setVisible(onEdit != null);
            editButton.setManaged(onEdit != null);

            editButton.setOnAction(event -> {
                event.consume();
                if (this.onEdit != null) this.onEdit.run();
            });
        }
    }

    private void installRoundedClip() {
        Rectangle clip = new Rectangle();
        clip.setArcWidth(8);
        clip.setArcHeight(8);
        // Binding the clip to the root's size keeps the rounded corners right as the sidebar
        // resizes.
        clip.widthProperty().bind(newsSidebarRoot.widthProperty());
        clip.heightProperty().bind(newsSidebarRoot.heightProperty());
        newsSidebarRoot.setClip(clip);
    }

    /**
     * Card background: fills the card with {@code imageUrl} (cover style), or
     * clears it so the CSS base color shows through. Falls back to the base color on any error.
     */
    public void setBackgroundImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isBlank()) {
            clearBackgroundImage();
            return;
        }
        // The future completes off the JavaFX thread, on the service's media executor, so the
        // background change is posted through Platform.runLater. A null image means the download
        // or decode failed, and the card falls back to the CSS base color.
        newsService.loadMediaImage(imageUrl).thenAccept(image -> Platform.runLater(() -> {
            if (image == null || image.isError()) {
                clearBackgroundImage();
            } else {
                applyCoverBackground(image);
            }
        }));
    }

    private void clearBackgroundImage() {
        backgroundRegion.setBackground(null);
    }

    private void applyCoverBackground(Image image) {
        // Width and height -1 mean auto size, and the final true selects cover: the image is
        // scaled to fill the whole region, keeping its aspect ratio. Combined with CENTER, any
        // overflow is cropped evenly on both sides.
        BackgroundImage bg = new BackgroundImage(image,
                BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(-1, -1, false, false, false, true));
        backgroundRegion.setBackground(new Background(bg));
    }

    private void bindUrl(Button button, String url) {
        if (button == null) return;
        boolean present = url != null && !url.isBlank();
        button.setVisible(present);
        button.setManaged(present);
        if (present) {
            // Open the resolved url via the platform service.
            button.setOnAction(e -> platformService.showDocument(url));
        }
    }

    private void openDonateDialog() {
        DonateDialogController donateDialogController = (DonateDialogController)
                uiService.loadFxml("theme/donate_dialog.fxml");
        // This cast needs the scene root to be a StackPane; any other root type throws a
        // ClassCastException when the donate button is clicked.
        Dialog donateDialog = uiService.showInDialog((StackPane) newsSidebarRoot.getScene().getRoot(),
                donateDialogController.getRoot(), i18n.get("donate.title"));
        // The close listener is attached after the dialog exists, because it needs the dialog's
        // close method.
        donateDialogController.setOnCloseButtonClickedListener(donateDialog::close);
    }

    @Override
    public Pane getRoot() {
        return newsSidebarRoot;
    }
}
