/*
 * Fills a news notification card from a news post, showing a badge, the trimmed title, a formatted
 * date and an optional media image cropped to cover the card. Clicking the card opens the post's
 * link, and the close button removes the notification from the notification service. Prototype
 * scope gives each card its own instance, and the view nodes other than the close controls are
 * null-checked before use.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.news.NewsPost;
import com.alnofen.client.news.NewsService;

import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class NewsNotificationController implements Controller<VBox> {
    public VBox notificationRoot;
    public StackPane cardRoot;
    public ImageView mediaImageView;
    public Label newsBadgeLabel;
    public Label titleLabel;
    public Label dateLabel;
    public Button closeButton;
    public ImageView closeImageView;

    private final NewsService newsService;
    private final PlatformService platformService;
    private final NotificationService notificationService;
    private final I18n i18n;

    private NewsNotification notification;

    @Override
    public void initialize() {
        closeImageView.setImage(new Image(getClass().getResource("/theme/images/small_close.png").toExternalForm()));
        closeButton.setOnAction(e -> dismiss());
    }

    public void setNotification(NewsNotification notification) {
        this.notification = notification;
        var post = notification.getNewsPost();

        if (newsBadgeLabel != null) {
            newsBadgeLabel.setText(i18n.get("news.notification.new"));
        }

        if (titleLabel != null) {
            // A null title shows as empty text instead of failing.
            titleLabel.setText(post.title() == null ? "" : post.title().trim());
        }

        // The date label is left untouched when the post has no parsed date; otherwise it shows
        // the abbreviated month, day and four-digit year.
        if (dateLabel != null && post.parsedDate() != null) {
            dateLabel.setText(post.parsedDate().format(DateTimeFormatter.ofPattern("MMM d, yyyy")));
        }

        if (post.media() != null) {
            loadMedia(post.media());
        }

        if (cardRoot != null) {
            cardRoot.setOnMouseClicked(e -> openArticle(post));
        }
    }

    /**
     * The image arrives asynchronously and is applied on the JavaFX thread; a null or failed image
     * leaves the view empty.
     */
    private void loadMedia(String url) {
        newsService.loadMediaImage(url).thenAccept(image -> Platform.runLater(() -> {
            if (image == null || image.isError()) return;
            if (mediaImageView != null) {
                // Fit size follows the card, so the image fills it.
                mediaImageView.fitWidthProperty().bind(cardRoot.widthProperty());
                mediaImageView.fitHeightProperty().bind(cardRoot.heightProperty());
                mediaImageView.setImage(image);
                applyCoverViewport(image);
            }
        }));
    }

    /**
     * Crops the image around its centre to the fit box's aspect ratio. E.g. a 1600 by 900 image in
     * a 400 by 200 box has ratio 1.78, under 2, so it keeps the full 1600 width, crops the height
     * to 800 and starts 50 down.
     */
    private void applyCoverViewport(Image image) {
        if (mediaImageView == null) return;
        double iw = image.getWidth();
        double ih = image.getHeight();
        double boxW = mediaImageView.getFitWidth();
        double boxH = mediaImageView.getFitHeight();
        // Skipped when the image or card has no size yet, which also avoids division by zero.
        if (iw <= 0 || ih <= 0 || boxW <= 0 || boxH <= 0) return;
        double targetRatio = boxW / boxH;
        double imageRatio = iw / ih;
        double cropW, cropH;
        if (imageRatio > targetRatio) {
            cropH = ih;
            cropW = ih * targetRatio;
        } else {
            cropW = iw;
            cropH = iw / targetRatio;
        }
        double x = (iw - cropW) / 2.0;
        double y = (ih - cropH) / 2.0;
        mediaImageView.setViewport(new Rectangle2D(x, y, cropW, cropH));
    }

    private void openArticle(NewsPost post) {
        // A missing or blank link makes the click do nothing.
        if (post.link() != null && !post.link().isBlank()) {
            platformService.showDocument(post.link());
        }
    }

    private void dismiss() {
        if (notification != null) {
            notificationService.removeNotification(notification);
        }
    }

    @Override
    public VBox getRoot() {
        return notificationRoot;
    }
}
