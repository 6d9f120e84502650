/*
 * Renders one chat user as a list row and keeps it current. setChatUser subscribes one
 * invalidation listener to the user's display properties and to the two map-related chat
 * preferences. Any change to these queues update on the JavaFX thread, which rewrites the name
 * style and colour, every badge and image, the note and mute marks, and the map name. The mouse
 * handlers turn a primary double click into a private chat request and a right click into a
 * freshly built player menu. Hovering the small map shows a large preview popup, which is dropped
 * again when the pointer leaves.
 */
package com.alnofen.client.chat;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.map.MapService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.ChatPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.user.UserService;
import com.google.common.eventbus.EventBus;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Popup;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * One user in a channel's user list: avatar, flag, name (coloured by category), badges, note and
 * mute marks, and the game's map. A double click opens a private chat; a right click the player menu.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ChatUserItemController implements Controller<HBox> {

    private final PlayerContextMenuFactory playerContextMenuFactory;
    private final PlayerService playerService;
    private final PreferencesService preferencesService;
    private final UserService userService;
    private final MapService mapService;
    private final EventBus eventBus;

    public HBox root;
    public ImageView avatarImageView;
    public ImageView countryImageView;
    public Label usernameLabel;
    public Label noteIcon;
    public ImageView youtubePromotionBadgeImageView;
    public ImageView balanceCouncilBadgeImageView;
    public ImageView boostyBadgeImageView;
    public ImageView staffBadgeImageView;
    public Region localMuteIcon;
    public Label mapNameLabel;
    public ImageView gameStatusImageView;
    public ImageView mapImageView;

    /**
     * One shared listener instance, so setChatUser can remove exactly what it added. The redraw is
     * deferred to the JavaFX thread, so a change made on any thread ends up redrawing the row
     * there.
     */
    private final InvalidationListener updateListener = observable -> JavaFxUtil.runLater(this::update);
    private ChatChannelUser chatUser;
    private ContextMenu contextMenu;
    private Popup mapPreviewPopup;

    @Override
    public void initialize() {
        // Binding managed to visible makes hidden badges and labels take no space, so hiding a
        // node in update also closes its gap in the row.
        for (var node : List.of(avatarImageView, countryImageView, noteIcon, youtubePromotionBadgeImageView,
                balanceCouncilBadgeImageView, boostyBadgeImageView, staffBadgeImageView, localMuteIcon, mapNameLabel,
                gameStatusImageView, mapImageView)) {
            node.managedProperty().bind(node.visibleProperty());
        }
    }

    /**
     * Lists everything update reads that can change. It is built fresh on each call, so removal
     * only works when getPreferences().getChat() returns the same object it returned when the
     * listener was added.
     */
    private List<Observable> observables(ChatChannelUser user) {
        ChatPrefs chatPrefs = preferencesService.getPreferences().getChat();
        return List.of(user.categoryProperty(), user.moderatorProperty(), user.avatarProperty(), user.countryFlagProperty(),
                user.mapImageProperty(), user.gameStatusImageProperty(), user.staffBadgeProperty(),
                user.boostyMemberProperty(), user.balanceCouncilMemberProperty(), user.youtubePromotionMemberProperty(),
                user.colorProperty(), user.playerProperty(), chatPrefs.showMapNameProperty(),
                chatPrefs.showMapPreviewProperty());
    }

    /**
     * Shows the user (or, with null, stops following the previous one).
     */
    public void setChatUser(ChatChannelUser user) {
        // Unsubscribes from the previous user first, so a reused row stops reacting to the old
        // user's changes.
        if (chatUser != null) {
            observables(chatUser).forEach(observable -> observable.removeListener(updateListener));
        }
        chatUser = user;
        // With null there is no current user: update and the mouse handlers then return early,
        // while the labels keep their last content.
        if (user == null) {
            return;
        }
        observables(user).forEach(observable -> observable.addListener(updateListener));
        // The name is set only here, because the listened properties do not include the user name.
        usernameLabel.setText(user.getUsername());
        update();
    }

    /**
     * Rebuilds every visual from current state instead of reacting to which property changed, so
     * running it several times in a row gives the same result.
     */
    private void update() {
        if (chatUser == null) {
            return;
        }
        ChatChannelUser user = chatUser;
        PlayerBean player = user.getPlayer().orElse(null);
        ChatPrefs chatPrefs = preferencesService.getPreferences().getChat();

        // The same name classes as the message rows: the social status, or chat_only without a player.
        usernameLabel.getStyleClass().removeAll("friend", "foe", "self", "other", "chat_only", "moderator");
        // All name classes are cleared before adding, so exactly one status class remains, plus an
        // optional moderator class. For example, a friend who becomes a foe loses 'friend' rather
        // than keeping both.
        usernameLabel.getStyleClass().add(player == null || player.getSocialStatus() == null
                ? "chat_only" : player.getSocialStatus().getCssClass());
        if (user.isModerator()) {
            usernameLabel.getStyleClass().add("moderator");
        }
        // Without a custom colour the fill is reset to null, so the stylesheet's colour applies
        // again.
        user.getColor().ifPresentOrElse(usernameLabel::setTextFill, () -> usernameLabel.setTextFill(null));

        show(avatarImageView, user.getAvatar().orElse(null));
        show(countryImageView, user.getCountryFlag().orElse(null));
        show(youtubePromotionBadgeImageView, user.isYoutubePromotionMember() ? ChatPublicBadgeImages.YOUTUBE_PROMOTION : null);
        show(balanceCouncilBadgeImageView, user.isBalanceCouncilMember() ? ChatPublicBadgeImages.BALANCE_COUNCIL : null);
        show(boostyBadgeImageView, user.isBoostyMember() ? ChatPublicBadgeImages.BOOSTY : null);
        // Exhaustive over the three staff badge values; NONE passes null and so hides the image.
        show(staffBadgeImageView, switch (user.getStaffBadge()) {
            case ADMINISTRATOR -> ChatStaffBadgeImages.ADMIN;
            case MODERATOR -> ChatStaffBadgeImages.MODERATOR;
            case NONE -> null;
        });
        show(gameStatusImageView, user.getGameStatusImage().orElse(null));
        // When map preview is turned off, the small map is hidden even if the user has one.
        show(mapImageView, chatPrefs.isShowMapPreview() ? user.getMapImage().orElse(null) : null);

        String note = player == null ? null : player.getNote();
        // A blank note counts as no note. The tooltip is replaced on every update that shows the
        // icon.
        noteIcon.setVisible(note != null && !note.isBlank());
        if (noteIcon.isVisible()) {
            noteIcon.setTooltip(new javafx.scene.control.Tooltip(note));
        }
        // The mute mark is looked up by user name on each update; it is not among the listened
        // properties.
        localMuteIcon.setVisible(playerService.isMutedLocally(user.getUsername()));

        GameBean game = player == null ? null : player.getGame();
        String mapName = game == null ? null : game.getMapFolderName();
        mapNameLabel.setText(mapName);
        // The map name shows only when the preference is on and the player is in a game that has a
        // map folder name.
        mapNameLabel.setVisible(chatPrefs.isShowMapName() && mapName != null);
    }

    /**
     * Pairs the image with its visibility, so an absent image also collapses its slot through the
     * managed binding set in initialize.
     */
    private static void show(ImageView imageView, Image image) {
        imageView.setImage(image);
        imageView.setVisible(image != null);
    }

    public void onItemClicked(MouseEvent event) {
        // Only a primary double click on someone other than the logged-in user opens a private
        // chat; the name comparison ignores case.
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && chatUser != null
                && !chatUser.getUsername().equalsIgnoreCase(userService.getUsername())) {
            eventBus.post(new InitiatePrivateChatEvent(chatUser.getUsername()));
        }
    }

    public void onContextMenuRequested(ContextMenuEvent event) {
        if (chatUser == null) {
            return;
        }
        // Hides any menu still open from an earlier right click before building a new one for the
        // current user.
        if (contextMenu != null) {
            contextMenu.hide();
        }
        contextMenu = playerContextMenuFactory.create(chatUser, false);
        contextMenu.show(root, event.getScreenX(), event.getScreenY());
    }

    /**
     * Shows the map of the user's game large beside the pointer.
     */
    public void onMapImageViewMouseMoved() {
        // Walks from player to game to map folder; a missing link at any step means no preview.
        String mapName = chatUser == null ? null
                : chatUser.getPlayer().map(PlayerBean::getGame).map(GameBean::getMapFolderName).orElse(null);
        if (mapName == null) {
            return;
        }
        // The popup is built once per hover and reused while the pointer moves, so its image is
        // the map as it was when the popup was built.
        if (mapPreviewPopup == null) {
            mapPreviewPopup = new Popup();
            ImageView preview = new ImageView(mapService.loadPreview(mapName, MapService.PreviewSize.LARGE));
            preview.setFitWidth(256);
            preview.setPreserveRatio(true);
            mapPreviewPopup.getContent().add(preview);
        }
        var bounds = mapImageView.localToScreen(mapImageView.getBoundsInLocal());
        // Placed 8 pixels to the right of the small map and aligned with its top, in screen
        // coordinates.
        mapPreviewPopup.show(mapImageView.getScene().getWindow(), bounds.getMaxX() + 8, bounds.getMinY());
    }

    public void onMapImageViewMouseExited() {
        if (mapPreviewPopup != null) {
            mapPreviewPopup.hide();
            // Clearing the reference makes the next hover load the map again, so a changed game
            // shows its new map.
            mapPreviewPopup = null;
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }
}
