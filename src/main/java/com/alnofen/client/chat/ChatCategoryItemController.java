/*
 * Renders one group heading of the user list with the translated category name, the user count and
 * a chevron turned to show whether the group is collapsed. setCategory fills it and stores the
 * toggle callback, which a click runs.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;

import javafx.scene.control.Label;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The heading of a user-list group: name, user count and a chevron; a click collapses or expands it.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ChatCategoryItemController implements Controller<HBox> {

    private final I18n i18n;

    public HBox root;
    public Region categoryChevron;
    public Label categoryLabel;
    public Label userCounterLabel;

    /**
     * A no-op default, so a click before setCategory does nothing.
     */
    private Runnable onToggle = () -> {};

    public void setCategory(ChatUserCategory category, int userCount, boolean collapsed, Runnable onToggle) {
        this.onToggle = onToggle;
        categoryLabel.setText(i18n.get(category.getI18nKey()));
        userCounterLabel.setText(String.valueOf(userCount));
        // -90 degrees points the chevron sideways for a collapsed group; 0 points it down.
        categoryChevron.setRotate(collapsed ? -90 : 0);
    }

    public void onCategoryClicked(MouseEvent event) {
        onToggle.run();
    }

    public void onContextMenuRequested(ContextMenuEvent event) {
        // Consuming the request keeps it from reaching parent nodes.
        event.consume();
    }

    @Override
    public HBox getRoot() {
        return root;
    }
}
