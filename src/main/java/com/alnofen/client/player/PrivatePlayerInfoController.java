/*
 * Shows the other chat participant's card: name, avatar, flag, country, sorted leaderboard
 * ratings, games played and, when the player is in a game, the game's details. setChatUser
 * attaches listeners to the user's player, avatar and flag properties and to the current player's
 * game property, then fills the card once. Every later change hands update to JavaFxUtil.runLater
 * rather than running it inline. When the user's player object changes, playerChangedListener
 * first moves the game listener from the old player to the new one. The view nodes are used by
 * initialize and update, so they must be set before either runs.
 */
package com.alnofen.client.player;

import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameDetailController;
import com.alnofen.client.i18n.I18n;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The other player's card beside a private chat: name, avatar, country, ratings, games played and
 * the game they are in.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class PrivatePlayerInfoController implements Controller<GridPane> {

    /**
     * Translates the leaderboard keys shown as rating labels and formats the games-played count;
     * Lombok's generated constructor takes only this field, since the listener fields are already
     * initialised.
     */
    private final I18n i18n;

    /**
     * The view nodes are public and never created here; getRoot returns the first, and initialize
     * and update rely on all of them being assigned before they run.
     */
    public GridPane privateUserInfoRoot;
    public Label usernameLabel;
    public ImageView userImageView;
    public Label countryLabel;
    public ImageView countryImageView;
    public Label ratingsLabels;
    public Label ratingsValues;
    public Label gamesPlayedLabelLabel;
    public Label gamesPlayedLabel;
    public VBox gameDetailWrapper;
    public GameDetailController gameDetailController;
    public Separator separator;
    public Label unlockedAchievementsLabel;
    public Label unlockedAchievementsLabelLabel;

    private ChatChannelUser chatUser;
    /**
     * Any watched change queues a full refresh through JavaFxUtil.runLater instead of touching the
     * nodes inline, so three quick changes queue three full updates.
     */
    private final InvalidationListener playerListener = observable -> JavaFxUtil.runLater(this::update);
    /**
     * The player whose game property currently carries playerListener, kept so the listener can be
     * detached when the chat user's player changes; null while the user has no player.
     */
    private PlayerBean listenedPlayer;
    /**
     * Rebinds before refreshing so the game listener already sits on the new player's game
     * property when the queued update runs.
     */
    private final InvalidationListener playerChangedListener = observable -> {
        rebindGameListener();
        playerListener.invalidated(observable);
    };

    @Override
    public void initialize() {
        // Links each node's managed state to its visibility, so the visibility toggles in update
        // also decide whether the game part and separator take space.
        JavaFxUtil.bindManagedToVisible(gameDetailWrapper, separator, unlockedAchievementsLabel,
                unlockedAchievementsLabelLabel);
        // Achievements are not shown in the chat's player card.
        unlockedAchievementsLabel.setVisible(false);
        unlockedAchievementsLabelLabel.setVisible(false);
    }

    /**
     * Stores the user, which update and rebindGameListener read from then on. The first rebind and
     * update run directly, not through runLater, so the card is filled before this returns.
     */
    public void setChatUser(ChatChannelUser chatUser) {
        this.chatUser = chatUser;
        chatUser.playerProperty().addListener(playerChangedListener);
        chatUser.avatarProperty().addListener(playerListener);
        chatUser.countryFlagProperty().addListener(playerListener);
        rebindGameListener();
        update();
    }

    private void rebindGameListener() {
        if (listenedPlayer != null) {
            listenedPlayer.gameProperty().removeListener(playerListener);
        }
        // getPlayer is an Optional; a user with no player leaves listenedPlayer null and no game
        // listener attached.
        listenedPlayer = chatUser.getPlayer().orElse(null);
        if (listenedPlayer != null) {
            listenedPlayer.gameProperty().addListener(playerListener);
        }
    }

    private void update() {
        PlayerBean player = chatUser.getPlayer().orElse(null);
        usernameLabel.setText(chatUser.getUsername());
        userImageView.setImage(chatUser.getAvatar().orElse(null));
        countryImageView.setImage(chatUser.getCountryFlag().orElse(null));
        countryLabel.setText(chatUser.getCountryName().orElse(""));
        // With no player only name, avatar and country are filled; the rating values and games
        // count are blanked and the game part and separator hidden.
        if (player == null) {
            ratingsValues.setText("");
            gamesPlayedLabel.setText("");
            gameDetailWrapper.setVisible(false);
            separator.setVisible(false);
            return;
        }
        Map<String, LeaderboardRatingBean> ratings = player.getLeaderboardRatings();
        // Both label and value texts walk the keys in the same sorted order, so line n of one
        // matches line n of the other.
        ratingsLabels.setText(ratings.keySet().stream().sorted().map(i18n::get).collect(Collectors.joining("\n")));
        // Shows mean minus three deviations, rounded: mean 1500 and deviation 120 give 1500 - 360
        // = 1140; mean 1234.6 and deviation 10 give 1204.6, shown as 1205.
        ratingsValues.setText(ratings.keySet().stream().sorted()
                .map(key -> String.valueOf(Math.round(ratings.get(key).getMean() - 3 * ratings.get(key).getDeviation())))
                .collect(Collectors.joining("\n")));
        gamesPlayedLabel.setText(i18n.number(player.getNumberOfGames()));
        // The game part and separator are shown only while getGame is not null.
        boolean inGame = player.getGame() != null;
        gameDetailWrapper.setVisible(inGame);
        separator.setVisible(inGame);
        // Called on every refresh, with null too when the player is not in a game.
        gameDetailController.setGame(player.getGame());
    }

    @Override
    public GridPane getRoot() {
        return privateUserInfoRoot;
    }
}
