/*
 * Holds the labels of a clan tag's tooltip, injected from FXML; it has no logic, so the texts are
 * set through the public fields and getRoot hands out the root.
 */
package com.alnofen.client.clan;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The tooltip of a clan tag: name, member count, description and leader.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class ClanTooltipController implements Controller<VBox> {

    public VBox clanTooltipRoot;
    public Label nameLabel;
    public Label membersLabel;
    public Label descriptionTitleLabel;
    public Label descriptionLabel;
    public Label leaderLabel;

    @Override
    public VBox getRoot() {
        return clanTooltipRoot;
    }
}
