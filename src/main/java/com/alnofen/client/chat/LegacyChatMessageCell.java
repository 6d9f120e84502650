/*
 * Adapts one FXML-loaded chat message view to a Flowless cell. Flowless passes in items and
 * indexes, which are stored in observable properties, and refreshVisual pushes the item, the
 * showDetails flag, the current channel key and the resolve flag to the controller. The list
 * controller binds showDetails to the index and item properties, so these must hold current values
 * before the cell is drawn.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.theme.UiService;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.Cell;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class LegacyChatMessageCell implements Cell<ChatMessage, Node> {

    /**
     * Owns the view: getNode returns its root, so the cell and its view share one lifetime.
     */
    private final LegacyChatMessageCellController controller;
    /**
     * Stays at -1 until Flowless calls updateIndex.
     */
    private final ReadOnlyIntegerWrapper index = new ReadOnlyIntegerWrapper(-1);
    private final BooleanProperty showDetails = new SimpleBooleanProperty(true);
    private final ReadOnlyObjectWrapper<ChatMessage> item = new ReadOnlyObjectWrapper<>();
    /**
     * Holds a supplier rather than null, and setChannelKeySupplier swaps null for the same
     * default, so refreshVisual can always call it.
     */
    private final ObjectProperty<Supplier<String>> channelKeySupplier = new SimpleObjectProperty<>(() -> "");
    private final BooleanProperty resolveChatUserViaIrcChannel = new SimpleBooleanProperty(true);

    public LegacyChatMessageCell(UiService uiService) {
        // Fails at construction if the FXML declares no controller, rather than later on the first
        // draw.
        controller = Objects.requireNonNull(
                uiService.loadFxml("theme/chat/legacy_chat_message_cell.fxml"),
                "theme/chat/legacy_chat_message_cell.fxml must set fx:controller so loadFxml returns a controller");
    }

    public void setChannelKeySupplier(Supplier<String> supplier) {
        channelKeySupplier.set(supplier != null ? supplier : () -> "");
    }

    public void setResolveChatUserViaIrcChannel(boolean value) {
        resolveChatUserViaIrcChannel.set(value);
    }

    @Override
    public VBox getNode() {
        return controller.getRoot();
    }

    /**
     * Lets Flowless reuse this cell for another item through reset and updateItem instead of
     * building a new one.
     */
    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public void updateItem(ChatMessage chatMessage) {
        // Item, index and reset updates run on the FX thread: at once when called there, so the
        // showDetails binding and the drawing see them before Flowless measures the cell.
        JavaFxUtil.runLater(() -> {
            item.set(chatMessage);
            refreshVisual();
        });
    }

    public void refreshVisual() {
        var chatMessage = item.get();
        var sup = channelKeySupplier.get();
        String channel = sup != null ? sup.get() : "";
        // Details are never shown for an empty cell, whatever showDetails holds.
        controller.updateCell(chatMessage, chatMessage != null && showDetails.get(), channel,
                resolveChatUserViaIrcChannel.get());
    }

    @Override
    public void updateIndex(int index) {
        // A new index re-evaluates the showDetails binding, which redraws the cell through the
        // listener added by the list controller.
        JavaFxUtil.runLater(() -> this.index.set(index));
    }

    @Override
    public void reset() {
        JavaFxUtil.runLater(() -> {
            item.set(null);
            refreshVisual();
        });
    }

    public ReadOnlyIntegerProperty indexProperty() {
        return index.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<ChatMessage> itemProperty() {
        return item.getReadOnlyProperty();
    }

    public BooleanProperty showDetailsProperty() {
        return showDetails;
    }
}
