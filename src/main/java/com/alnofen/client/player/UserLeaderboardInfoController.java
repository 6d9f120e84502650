/*
 * Holds the nodes of one leaderboard entry and hands out its root; it fills none of the labels or
 * the image itself, so the code that creates it must set them. Prototype scope makes Spring build
 * a new instance for each request, so each entry gets its own nodes.
 */
package com.alnofen.client.player;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A player's standing on one leaderboard: the board, division picture and name, games and rating.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class UserLeaderboardInfoController implements Controller<VBox> {

    /**
     * The node getRoot returns; null until it is assigned from outside.
     */
    public VBox root;
    public ImageView divisionImage;
    public Label leaderboardNameLabel;
    public Label divisionLabel;
    public Label gamesPlayedLabel;
    public Label ratingLabel;

    @Override
    public VBox getRoot() {
        return root;
    }
}
