/*
 * Base for controllers whose menu row is a CustomMenuItem: the root field holds the row, and
 * setObject stores the object before running the subclass hook that fills the row and shows or
 * hides it.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.CustomMenuItem;

/**
 * Controller of a context-menu row built from a view (a {@link CustomMenuItem}) acting on one object.
 */
public abstract class AbstractCustomMenuItemController<T> implements Controller<CustomMenuItem> {

    public CustomMenuItem root;
    protected T object;

    public void initialize() {
    }

    public void setObject(T object) {
        this.object = object;
        afterSetObject();
    }

    /**
     * Fills the row from {@link #object} and sets the row's visibility.
     */
    protected abstract void afterSetObject();

    @Override
    public CustomMenuItem getRoot() {
        return root;
    }
}
