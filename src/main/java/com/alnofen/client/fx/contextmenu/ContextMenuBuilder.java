/*
 * Collects menu items into a fresh list per builder and turns them into a ContextMenu. Item beans
 * come from the Spring context and get their object at add time, which fixes their text and
 * visibility. Custom rows come from their controllers. build adds every item, hidden ones too, and
 * picks the separators to show from the items' visibility at that moment.
 */
package com.alnofen.client.fx.contextmenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Builds context menus from menu-item beans ({@link AbstractMenuItem} prototypes) and custom rows.
 */
@Component
@RequiredArgsConstructor
public class ContextMenuBuilder {

    private final ApplicationContext applicationContext;

    public MenuItemBuilder newBuilder() {
        return new MenuItemBuilder();
    }

    /**
     * An inner class, so every builder reaches the outer applicationContext; newBuilder hands out
     * one with an empty item list.
     */
    public class MenuItemBuilder {

        private final List<MenuItem> items = new ArrayList<>();

        public <T, I extends AbstractMenuItem<T>> MenuItemBuilder addItem(Class<I> itemClass, T object) {
            return addConfiguredItem(itemClass, object, item -> {});
        }

        public <I extends AbstractMenuItem<?>> MenuItemBuilder addItem(Class<I> itemClass) {
            AbstractMenuItem<?> item = applicationContext.getBean(itemClass);
            // The item still takes its text and visibility from a null object, which suits items
            // whose rules ignore the object.
            item.setObject(null);
            items.add(item);
            return this;
        }

        /**
         * Lets the caller configure the item before it takes its text and visibility from the object.
         */
        public <T, I extends AbstractMenuItem<T>> MenuItemBuilder addConfiguredItem(Class<I> itemClass, T object,
                                                                                    Consumer<I> configurer) {
            I item = applicationContext.getBean(itemClass);
            // Runs before setObject because setObject fixes the visibility; a flag such as
            // nativeConversation set afterwards would not change it.
            configurer.accept(item);
            item.setObject(object);
            items.add(item);
            return this;
        }

        public <T> MenuItemBuilder addCustomItem(AbstractCustomMenuItemController<T> controller, T object) {
            controller.setObject(object);
            // The controller's root must already be filled, since getRoot only returns that field.
            items.add(controller.getRoot());
            return this;
        }

        public MenuItemBuilder addSeparator() {
            items.add(new SeparatorMenuItem());
            return this;
        }

        /**
         * Separators show only between visible items, never first, last or twice in a row.
         */
        public ContextMenu build() {
            ContextMenu menu = new ContextMenu();
            boolean visibleBefore = false;
            SeparatorMenuItem pending = null;
            // Example: for [sep1, A visible, sep2, sep3, B hidden, sep4, C visible, sep5], sep1
            // stays hidden because nothing visible precedes it, sep2 becomes pending, sep3 and
            // sep4 are skipped while sep2 is pending, C shows sep2, and sep5 stays hidden, so the
            // menu shows A, sep2, C.
            for (MenuItem item : items) {
                if (item instanceof SeparatorMenuItem separator) {
                    separator.setVisible(false);
                    if (visibleBefore && pending == null) {
                        pending = separator;
                    }
                } else if (item.isVisible()) {
                    if (pending != null) {
                        pending.setVisible(true);
                        pending = null;
                    }
                    visibleBefore = true;
                }
                menu.getItems().add(item);
            }
            return menu;
        }
    }
}
