/*
 * Binds the status bar's player and game counters to live statistics and drives a live-stream
 * indicator from the notifier's live property. When the layout provides both the live button and
 * its label, initialize applies the current live state to their style classes, text and
 * visibility, and a listener repeats this on every change. Hovering starts a short show delay and
 * leaving starts a hide delay; the hide timer is shared with the links popup so that moving onto
 * the popup keeps it open. Before each show the popup's list is rebuilt from the notifier's live
 * logins, with YouTube targets resolved by effectiveYoutubeUrl.
 */
package com.alnofen.client.ui.statusbar;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.twitch.TwitchLiveNotifier;

import java.net.URI;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CountersController {
    private final LiveStatsService statsService;
    private final TwitchLiveNotifier twitchLiveNotifier;
    private final ClientProperties clientProperties;
    private final PlatformService platformService;
    private final PreferencesService preferencesService;

    @FXML public Label playerCounterLabel;
    @FXML public Label gameCounterLabel;
    @FXML public HBox counters;
    @FXML public Pane liveContainer;
    /**
     * Filled from FXML; liveButton and liveTextLabel may be absent, and then only the counters are
     * bound.
     */
    @FXML public Button liveButton;
    @FXML public Label liveTextLabel;

    /**
     * Preview popup nodes, built lazily by ensurePopup and filled by showPreview.
     */
    private Popup previewPopup;
    private ImageView popupImageView;
    private Label popupStatusLabel;
    /**
     * Links popup nodes, built once by ensureLinksPopup; liveListBox is refilled by
     * updateLinksPopupContent.
     */
    private Popup linksPopup;
    private Label linksTitleLabel;
    private Hyperlink twitchLink;
    private Hyperlink youtubeLink;
    private VBox liveListBox;

    /**
     * Shared by the button, label and popup-root handlers, so entering any of them cancels a hide
     * started by leaving another.
     */
    private PauseTransition linksHideDelay;

    @FXML
    public void initialize() {
        // Bound before the live-UI check, so the counters work in layouts without the live button.
        playerCounterLabel.textProperty().bind(statsService.playerCountProperty().asString());
        gameCounterLabel.textProperty().bind(statsService.gameCountProperty().asString());

        // Both nodes are required; if either is missing, no listener, popup or mouse handlers are
        // set up.
        boolean hasLiveUi = liveButton != null && liveTextLabel != null;
        if (!hasLiveUi) {
            return;
        }

        // Локализованный текст
        var isRu = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
        // Chosen once from the default locale at initialization; a later locale change does not
        // update it.
        var onText = isRu ? "В ЭФИРЕ" : "IS LIVE";

        // Готовим всплывающее окно ссылок
        ensureLinksPopup();

        // Определяем изначальное состояние (по умолчанию — офлайн)
        liveButton.getStyleClass().add("live-off");
        // On each change this swaps the on/off style classes and rebuilds the popup list, then
        // shows or hides both nodes. Setting managed to false also removes them from layout. Going
        // offline additionally closes the links popup.
        twitchLiveNotifier.liveProperty().addListener((obs, oldV, newV) -> {
            liveButton.getStyleClass().removeAll("live-on", "live-off");
            liveButton.getStyleClass().add(newV ? "live-on" : "live-off");
            liveTextLabel.getStyleClass().removeAll("live-text-on", "live-text-off");
            liveTextLabel.getStyleClass().add(newV ? "live-text-on" : "live-text-off");
            updateLinksPopupContent();
            // Boolean.TRUE.equals treats a null value as offline.
            if (Boolean.TRUE.equals(newV)) {
                liveTextLabel.setText(onText);
                liveTextLabel.setVisible(true);
                liveTextLabel.setManaged(true);
                // make live button visible when live
                liveButton.setVisible(true);
                liveButton.setManaged(true);
            } else {
                liveTextLabel.setText("");
                liveTextLabel.setVisible(false);
                liveTextLabel.setManaged(false);
                // hide live button when offline
                liveButton.setVisible(false);
                liveButton.setManaged(false);
                hideLinksPopup();
            }
        });

        // Установим начальное состояние текста
        var initialLive = twitchLiveNotifier.isLive();
        // Only the label receives its initial state class here; the button keeps live-off until
        // the first property change.
        liveTextLabel.getStyleClass().add(initialLive ? "live-text-on" : "live-text-off");
        // Fills the list once at startup, so it reflects the current live logins even before the
        // first hover.
        updateLinksPopupContent();
        if (initialLive) {
            liveTextLabel.setText(onText);
            liveTextLabel.setVisible(true);
            liveTextLabel.setManaged(true);
            // show button initially only when live
            liveButton.setVisible(true);
            liveButton.setManaged(true);
        } else {
            liveTextLabel.setText("");
            liveTextLabel.setVisible(false);
            liveTextLabel.setManaged(false);
            // hide button initially when offline
            liveButton.setVisible(false);
            liveButton.setManaged(false);
        }

        // Hover эффект для текста
        liveTextLabel.setOnMouseEntered(e -> liveTextLabel.getStyleClass().add("live-text-hover"));
        liveTextLabel.setOnMouseExited(e -> liveTextLabel.getStyleClass().remove("live-text-hover"));
        // Также привязываем hover к кнопке
        liveButton.setOnMouseEntered(e -> liveTextLabel.getStyleClass().add("live-text-hover"));
        liveButton.setOnMouseExited(e -> liveTextLabel.getStyleClass().remove("live-text-hover"));

        // Delay timers for hiding/showing popups
        linksHideDelay = new PauseTransition(Duration.millis(250));
        linksHideDelay.setOnFinished(e -> hideLinksPopup());

        // Waiting 140 ms keeps a brief pass over the button from opening the popup; the content is
        // rebuilt just before it shows.
        var linksShowDelay = new PauseTransition(Duration.millis(140));
        linksShowDelay.setOnFinished(e -> {
            updateLinksPopupContent();
            showLinksPopup();
        });

        // Показ окна ссылок по hover/клику на иконку эфира
        liveButton.setOnMouseEntered(e -> {
            linksHideDelay.stop();
            linksShowDelay.playFromStart();
        });
        liveButton.setOnMouseExited(e -> {
            linksShowDelay.stop();
            linksHideDelay.playFromStart();
        });
        // A press shows the popup immediately, without the show delay; it is registered with
        // addEventHandler, so it runs alongside the handlers set through setOn....
        liveButton.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            linksHideDelay.stop();
            updateLinksPopupContent();
            showLinksPopup();
        });

        // Также показываем окно ссылок при наведении/нажатии на текст «В ЭФИРЕ»
        liveTextLabel.setOnMouseEntered(e -> {
            linksHideDelay.stop();
            linksShowDelay.playFromStart();
        });
        liveTextLabel.setOnMouseExited(e -> {
            linksShowDelay.stop();
            linksHideDelay.playFromStart();
        });
        liveTextLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            linksHideDelay.stop();
            updateLinksPopupContent();
            showLinksPopup();
        });

        // Ссылки открываются из всплывающего окна
        liveButton.setOnAction(null);
        liveTextLabel.setOnMouseClicked(null);
    }

    /**
     * Builds the preview popup only once; later calls return early while previewPopup is set.
     */
    private void ensurePopup() {
        if (previewPopup != null) return;

        popupImageView = new ImageView();
        // A fit width of 320 with preserved ratio matches the 320x180 image requested in
        // showPreview.
        popupImageView.setFitWidth(320);
        popupImageView.setPreserveRatio(true);
        popupImageView.setSmooth(true);

        popupStatusLabel = new Label();
        popupStatusLabel.getStyleClass().add("live-text");
        popupStatusLabel.setStyle("-fx-text-fill: white;");

        var root = new StackPane(popupImageView, popupStatusLabel);
        root.setStyle("-fx-background-color: rgba(0,0,0,0.85); -fx-padding: 6; -fx-background-radius: 6;");
        root.setEffect(new DropShadow(12, Color.color(0, 0, 0, 0.6)));

        previewPopup = new Popup();
        // Auto-hide closes the popup on outside interaction, independently of the hover delay set
        // up below.
        previewPopup.setAutoHide(true);
        previewPopup.getContent().add(root);

        // Скрываем с задержкой, чтобы можно было успеть навести курсор на само окно
        var hideDelay = new PauseTransition(Duration.millis(200));
        // This timer is local to the popup and is reached only through the root's enter and exit
        // handlers.
        hideDelay.setOnFinished(e -> previewPopup.hide());

        // Если курсор уходит вглубь окна — тоже откладываем скрытие
        root.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> hideDelay.stop());
        root.addEventHandler(MouseEvent.MOUSE_EXITED, e -> hideDelay.playFromStart());
    }

    /**
     * Without a container to anchor to, nothing is shown; a missing or empty login closes any open
     * preview instead.
     */
    private void showPreview() {
        if (liveContainer == null) return;
        var login = twitchLiveNotifier.getLogin();
        if (login == null || login.isEmpty()) {
            doHidePreview();
            return;
        }

        ensurePopup();

        if (twitchLiveNotifier.isLive()) {
            // The current time is appended as a query value so each URL differs and a fresh frame
            // is fetched rather than a cached one; the final Image argument loads it in the
            // background.
            var url = "https://static-cdn.jtvnw.net/previews-ttv/live_user_" + login + "-320x180.jpg?r=" + System.currentTimeMillis();
            popupImageView.setImage(new Image(url, 320, 180, true, true, true));
            popupStatusLabel.setText("");
        } else {
            popupImageView.setImage(null);
            popupStatusLabel.setText("Оффлайн");
        }

        // Places the popup 8 px below the container with its right edge aligned to the
        // container's; for a container ending at screen x 300, 300 − 320 is negative, so x is
        // clamped to 0.
        var b = liveContainer.localToScreen(liveContainer.getBoundsInLocal());
        var x = Math.max(0, b.getMaxX() - 320);
        var y = b.getMaxY() + 8;

        previewPopup.show(liveContainer.getScene().getWindow(), x, y);
    }

    private void doHidePreview() {
        if (previewPopup != null) {
            previewPopup.hide();
        }
    }

    @FXML
    public void onLiveClicked() {
        // Открываем YouTube, либо Twitch если YouTube не задан
        String login = twitchLiveNotifier.getLogin();
        // A null or blank login skips the Twitch fallback, but effectiveYoutubeUrl can still
        // return the global linksYoutube value.
        String url = effectiveYoutubeUrl(login);
        if ((url == null || url.isBlank()) && login != null && !login.isBlank()) {
            url = "https://www.twitch.tv/" + login;
        }
        if (url != null && !url.isBlank()) {
            platformService.showDocument(url);
        }
    }

    /**
     * Builds the links popup once. Auto-hide is off, so the popup closes only through
     * hideLinksPopup, which runs when the hide delay finishes or the stream goes offline.
     */
    private void ensureLinksPopup() {
        if (linksPopup != null) return;
        linksTitleLabel = new Label();
        linksTitleLabel.getStyleClass().add("live-text");
        linksTitleLabel.setStyle("-fx-text-fill: white; -fx-font-weight: 700;");

        twitchLink = new Hyperlink("Twitch");
        youtubeLink = new Hyperlink("YouTube");
        // Uses the configured twitch link if one is set, otherwise builds the channel URL from the
        // notifier's login; if neither is available, the click does nothing.
        twitchLink.setOnAction(e -> {
            String t = clientProperties.getLinks().get("twitch");
            String login = twitchLiveNotifier.getLogin();
            if ((t == null || t.isBlank()) && login != null && !login.isBlank()) {
                t = "https://www.twitch.tv/" + login;
            }
            if (t != null && !t.isBlank()) {
                platformService.showDocument(t);
            }
        });
        youtubeLink.setOnAction(e -> {
        });

        // Holds one block per live streamer, 8 px apart, rebuilt by updateLinksPopupContent.
        liveListBox = new VBox(8);

        var root = new VBox(6, linksTitleLabel, liveListBox);
        root.setStyle("-fx-background-color: rgba(0,0,0,0.90); -fx-padding: 8; -fx-background-radius: 6;");
        root.setEffect(new DropShadow(12, Color.color(0, 0, 0, 0.6)));

        // Когда курсор над окном — не скрываем сразу
        root.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            linksHideDelay.stop();
        });
        // Leaving the popup restarts the shared hide delay, so it closes 250 ms later unless the
        // cursor re-enters the popup, the button or the label.
        root.addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            linksHideDelay.playFromStart();
        });

        linksPopup = new Popup();
        linksPopup.setAutoHide(false);
        linksPopup.getContent().add(root);
    }

    /**
     * Requires ensureLinksPopup to have run, since it writes to liveListBox and linksTitleLabel.
     * Old blocks are cleared first, so repeated calls never duplicate entries.
     */
    private void updateLinksPopupContent() {
        // Список логинов стримеров в эфире
        var liveLogins = twitchLiveNotifier.getLiveLogins();

        var isRu = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
        liveListBox.getChildren().clear();

        // With no live logins the title falls back to a generic heading and the list is removed
        // from layout, leaving a title-only popup.
        if (liveLogins == null || liveLogins.isEmpty()) {
            linksTitleLabel.setText(isRu ? "Стрим" : "Stream");
            liveListBox.setManaged(false);
            liveListBox.setVisible(false);
            return;
        }

        // Заголовок
        linksTitleLabel.setText(isRu ? "В эфире:" : "Live:");
        liveListBox.setManaged(true);
        liveListBox.setVisible(true);

        // Для каждого стримера: "<login> ведет трансляцию" и две ссылки
        for (var l : liveLogins) {
            var who = new Label(isRu ? (l + " ведет трансляцию") : (l + " is live"));
            who.setStyle("-fx-text-fill: white; -fx-font-weight: 600;");

            var tw = new Hyperlink("Twitch");
            var yt = new Hyperlink("YouTube");
            tw.setStyle("-fx-text-fill: #9146FF;");
            yt.setStyle("-fx-text-fill: #FF0000;");

            // Built inside the loop, so each Twitch link opens its own streamer's channel.
            var twitchUrl = "https://www.twitch.tv/" + l;
            tw.setOnAction(e -> platformService.showDocument(twitchUrl));

            // The YouTube link is disabled when no URL resolves, for example while remote
            // preferences are still pending.
            var ytUrl = effectiveYoutubeUrl(l);
            if (ytUrl != null && !ytUrl.isBlank()) {
                var openYt = ytUrl;
                yt.setOnAction(e -> platformService.showDocument(openYt));
            } else {
                yt.setDisable(true);
            }

            var buttons = new HBox(12, tw, yt);
            var block = new VBox(2, who, buttons);
            liveListBox.getChildren().add(block);
        }
    }

    /**
     * Does nothing until the container is in a scene, because both the screen position and the
     * owner window come from it.
     */
    private void showLinksPopup() {
        if (liveContainer != null && liveContainer.getScene() != null) {
            ensureLinksPopup();
            var b = liveContainer.localToScreen(liveContainer.getBoundsInLocal());
            // Right-aligns a popup about 180 px wide to the container, 8 px below it, with x
            // clamped to 0.
            var x = Math.max(0, b.getMaxX() - 180);
            var y = b.getMaxY() + 8;
            linksPopup.show(liveContainer.getScene().getWindow(), x, y);
        }
    }

    private void hideLinksPopup() {
        // Does nothing if the popup has not been created yet.
        if (linksPopup != null) linksPopup.hide();
    }

    /**
     * A global "linksYoutube" value overrides every per-streamer entry. Otherwise the method reads
     * the remote preferences future only once it is done, and returns null while it is still
     * pending. It matches the login case-insensitively against each
     * entry key or the login taken from the entry's Twitch URL, and returns the first non-blank
     * YouTube URL. Any exception yields null.
     */
    private String effectiveYoutubeUrl(String twitchLogin) {
        var cfg = clientProperties.getLinks();
        String direct = cfg.get("linksYoutube");
        if (direct != null && !direct.isBlank()) return direct;
        try {
            var remote = preferencesService.getRemotePreferencesAsync().getNow(null);
            if (remote == null || remote.getStreamers() == null || twitchLogin == null) return null;
            for (var entry : remote.getStreamers().entrySet()) {
                var key = entry.getKey();
                var info = entry.getValue();
                String loginByKey = key;
                // An entry with a missing or blank Twitch URL can still match by its key.
                String loginByUrl = info != null && info.getTwitch() != null && !info.getTwitch().isBlank()
                        ? extractTwitchLogin(info.getTwitch()) : null;
                if (twitchLogin.equalsIgnoreCase(loginByKey) || (loginByUrl != null && twitchLogin.equalsIgnoreCase(loginByUrl))) {
                    String yt = info != null ? info.getYoutube() : null;
                    if (yt != null && !yt.isBlank()) return yt;
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Returns the first path segment: a path /name/videos splits into "", "name" and "videos", so
     * the result is name. An empty path or "/" yields null, and a malformed URI is caught and also
     * yields null.
     */
    private static String extractTwitchLogin(String twitchUrl) {
        try {
            var u = URI.create(twitchUrl);
            var path = u.getPath();
            if (path == null) return null;
            var parts = path.split("/");
            return parts.length > 1 ? parts[1] : null;
        } catch (Exception e) {
            return null;
        }
    }
}
