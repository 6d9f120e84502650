/*
 * Renders one news post as a clickable card with a title, a plain-text preview, an author and date
 * line and a cropped image. setPost fills the labels, starts the image load and makes a card click
 * open the post's link. An optional edit callback shows an edit button whose clicks don't reach
 * the card. The loaded image is kept so the cover crop can be recomputed whenever the card's
 * layout size changes.
 */
package com.alnofen.client.news;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
@RequiredArgsConstructor
public class NewsPostCardController implements Controller<Pane> {
    /**
     * Injected from FXML; the labels, image view and button are null-checked before use, but
     * newsPostRoot is not.
     */
    public Pane newsPostRoot;
    public ImageView mediaImageView;
    public Label titleLabel;
    public Label metaLabel;
    public Label previewLabel;
    public Button editButton;

    private final PlatformService platformService;
    private final I18n i18n;
    private final NewsService newsService;
    private NewsPost post;
    /**
     * Kept so the layout listener can recompute the crop without reloading the image.
     */
    private Image lastLoadedImage;
    private Consumer<NewsPost> onEdit;

    @Override
    public Pane getRoot() {
        return newsPostRoot;
    }

    /**
     * Works before or after setOnEdit, since both set the button's visibility from the current
     * onEdit.
     */
    public void setPost(NewsPost post) {
        this.post = post;
        if (titleLabel != null) {
            titleLabel.setText(post.title() == null ? "" : post.title().trim());
        }
        if (previewLabel != null) {
            previewLabel.setText(post.plainTextContent());
        }
        if (metaLabel != null) {
            metaLabel.setText(buildMeta(post));
        }
        loadMedia(post.media());
        installRoundedClip();
        newsPostRoot.setOnMouseClicked(event -> openArticle());
        if (editButton != null) {
            // Consuming the click keeps it from reaching the card, so pressing edit doesn't also
            // open the article.
            editButton.setOnMouseClicked(event -> event.consume());
            editButton.setOnAction(event -> {
                event.consume();
                if (onEdit != null) {
                    onEdit.accept(post);
                }
            });
            // The edit button is hidden and takes no layout space when no edit callback is set.
            editButton.setVisible(onEdit != null);
            editButton.setManaged(onEdit != null);
        }
    }

    public void setOnEdit(Consumer<NewsPost> onEdit) {
        this.onEdit = onEdit;
        if (editButton != null) {
            editButton.setVisible(onEdit != null);
            editButton.setManaged(onEdit != null);
        }
    }

    private void installRoundedClip() {
        // Binding to the root's size keeps the rounded clip matching the card as it resizes.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(8);
        clip.setArcHeight(8);
        clip.widthProperty().bind(newsPostRoot.widthProperty());
        clip.heightProperty().bind(newsPostRoot.heightProperty());
        newsPostRoot.setClip(clip);
    }

    /**
     * Returns "" with neither author nor date, and the author alone without a date. Otherwise it
     * uses the localized format, possibly with an empty author, and the date converted to a Date
     * in the system zone.
     */
    private String buildMeta(NewsPost post) {
        String author = post.author() == null ? "" : post.author().trim();
        LocalDateTime date = post.parsedDate();
        if (author.isBlank() && date == null) {
            return "";
        }
        if (date == null) {
            return author;
        }
        Date legacyDate = Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
        return i18n.get("news.authoredFormat", author, legacyDate);
    }

    private void loadMedia(String url) {
        // No media leaves the image view unchanged and adds no layout listener.
        if (url == null || url.isBlank()) {
            return;
        }
        if (mediaImageView != null) {
            // Fill the card and crop to preserve aspect ratio.
            mediaImageView.fitWidthProperty().bind(newsPostRoot.widthProperty());
            mediaImageView.fitHeightProperty().bind(newsPostRoot.heightProperty());
        }
        newsService.loadMediaImage(url).thenAccept(image -> Platform.runLater(() -> {
            // Missing or failed images are ignored, keeping any image already shown.
            if (image == null || image.isError()) {
                return;
            }
            lastLoadedImage = image;
            if (mediaImageView != null) {
                mediaImageView.setImage(image);
                applyCoverViewport(image);
            }
        }));
        // Re-apply cover viewport when the pane is laid out (size may be known).
        newsPostRoot.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
            if (lastLoadedImage != null && mediaImageView != null) {
                applyCoverViewport(lastLoadedImage);
            }
        });
    }

    /**
     * Java equivalent of CSS {@code object-fit: cover}: scale the image to fill the
     * card while preserving aspect ratio, cropping the excess evenly.
     */
    private void applyCoverViewport(Image image) {
        if (mediaImageView == null) {
            return;
        }
        double iw = image.getWidth();
        double ih = image.getHeight();
        double boxW = mediaImageView.getFitWidth();
        double boxH = mediaImageView.getFitHeight();
        // Before layout the bound fit sizes are still 0, so nothing is applied until the layout
        // listener sees real bounds.
        if (boxW <= 0 || boxH <= 0 || iw <= 0 || ih <= 0) {
            return;
        }
        // Example: a 1600x900 image in a 400x300 box gives targetRatio 1.333 and imageRatio 1.778,
        // so cropH 900, cropW 1200, x 200, y 0.
        double targetRatio = boxW / boxH;
        double imageRatio = iw / ih;
        double cropW;
        double cropH;
        if (imageRatio > targetRatio) {
            // Image is wider than box: crop left/right.
            cropH = ih;
            cropW = ih * targetRatio;
        } else {
            // Image is taller than box: crop top/bottom.
            cropW = iw;
            cropH = iw / targetRatio;
        }
        double x = (iw - cropW) / 2.0;
        double y = (ih - cropH) / 2.0;
        mediaImageView.setViewport(new Rectangle2D(x, y, cropW, cropH));
    }

    /**
     * Only a non-blank link is opened; cards without one ignore clicks.
     */
    private void openArticle() {
        if (post != null && post.link() != null && !post.link().isBlank()) {
            platformService.showDocument(post.link());
        }
    }
}
