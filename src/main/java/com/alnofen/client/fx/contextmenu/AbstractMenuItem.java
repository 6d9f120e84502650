/*
 * Base menu item whose text and visibility are computed from its object each time setObject runs;
 * subclasses supply the text, the visibility rule and the click action.
 */
package com.alnofen.client.fx.contextmenu;

/**
 * A context-menu entry acting on one object (a player, a game, a user name). The builder sets the
 * object, then the item takes its text and visibility from it; a click runs {@link #onClicked()}.
 */
public abstract class AbstractMenuItem<T> extends javafx.scene.control.MenuItem {

    protected T object;

    public AbstractMenuItem() {
        setOnAction(event -> onClicked());
    }

    public void setObject(T object) {
        // Stored first because getItemText and isItemVisible both read it.
        this.object = object;
        setText(getItemText());
        setVisible(isItemVisible());
    }

    protected abstract void onClicked();

    protected abstract String getItemText();

    protected boolean isItemVisible() {
        return true;
    }
}
