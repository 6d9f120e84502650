/*
 * Holds the FXML-injected nodes of the tooltip for a rating chart point. It has no logic, so the
 * code that shows the tooltip fills dateLabel and ratingLabel and displays root.
 */
package com.alnofen.client.player;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The tooltip of a point of a rating chart: its date and rating.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class PlayerRatingChartTooltipController implements Controller<Pane> {

    public Pane root;
    public Label dateLabel;
    public Label ratingLabel;

    @Override
    public Pane getRoot() {
        return root;
    }
}
