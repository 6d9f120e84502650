/*
 * Shows chat messages in a virtualized Flowless scroll pane, filtered by a user predicate and
 * zoomed by a font-size style taken from chat preferences. wire must run on the FX thread before
 * the other methods: it builds the filtered list, the predicate, the flow and the zoom binding,
 * and it can be called again to rebuild them. Each cell decides whether to show its header by
 * comparing its message with the one before it in the filtered list, through showHeader.
 * reapplyFilter and scrollToEnd queue their work through JavaFxUtil.runLater and do nothing until
 * wire has run.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.ChatPrefs;
import com.alnofen.client.preferences.PreferencesService;

import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Slf4j
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class FlowlessChatMessagesController implements Controller<VBox> {

    /**
     * Each getObject call yields a new cell, because the cell bean is prototype-scoped.
     */
    private final ObjectFactory<LegacyChatMessageCell> legacyChatMessageCellFactory;
    private final PreferencesService preferencesService;
    private final PlayerService playerService;

    public VBox root;
    public VBox messagesContainer;

    private VirtualFlow<ChatMessage, Cell<ChatMessage, Node>> messageFlow;
    private FilteredList<ChatMessage> filteredMessages;
    /**
     * Kept so that reapplyFilter can install it again; it reads the search text and the
     * preferences each time it tests a message.
     */
    private Predicate<ChatMessage> userPredicate = m -> true;
    /**
     * Undoes the zoom style binding made by the previous wire; it starts as a no-op so the first
     * wire has nothing to release.
     */
    private Runnable zoomUnbinder = () -> {};

    @Override
    public VBox getRoot() {
        return root;
    }

    @SuppressWarnings("unused")
    public void wire(ObservableList<ChatMessage> source,
                     Supplier<String> channelKeySupplier,
                     boolean channelTab,
                     TextField searchField) {
        // Passes channelTab as resolveChatUserViaIrcChannel too, so channel tabs also resolve
        // users through the IRC channel.
        wire(source, channelKeySupplier, channelTab, searchField, channelTab);
    }

    /**
     * @param channelTab                  whether to apply the channel search/hide-foe filters (IRC channel)
     * @param resolveChatUserViaIrcChannel whether cells resolve chat users via the IRC channel
     */
    public void wire(ObservableList<ChatMessage> source,
                     Supplier<String> channelKeySupplier,
                     boolean channelTab,
                     TextField searchField,
                     boolean resolveChatUserViaIrcChannel) {
        JavaFxUtil.assertApplicationThread();
        messagesContainer.getChildren().clear();

        zoomUnbinder.run();
        zoomUnbinder = () -> {};
        var chatPrefs = preferencesService.getPreferences().getChat();

        filteredMessages = new FilteredList<>(source);
        userPredicate = buildPredicate(channelTab, searchField, chatPrefs);
        filteredMessages.setPredicate(userPredicate);

        if (channelTab) {
            if (searchField != null) {
                // Changing the search text or the hide-foe preference re-runs the filter;
                // non-channel tabs ignore both in the predicate, so they get no listeners.
                searchField.textProperty().addListener((obs, ov, nv) -> reapplyFilter());
            }
            chatPrefs.hideFoeMessagesProperty().addListener((obs, ov, nv) -> reapplyFilter());
        }

        // Initialize VirtualFlow
        messageFlow = VirtualFlow.createVertical(filteredMessages, (chatMessage) -> {
            LegacyChatMessageCell chatMessageCell = legacyChatMessageCellFactory.getObject();
            chatMessageCell.setChannelKeySupplier(channelKeySupplier);
            chatMessageCell.setResolveChatUserViaIrcChannel(resolveChatUserViaIrcChannel);
            chatMessageCell.showDetailsProperty().bind(Bindings.createBooleanBinding(() -> {
                        // Calculate showDetails based on the previous message in the filtered list
                        int prevIdx = chatMessageCell.indexProperty().get() - 1;
                        ChatMessage previousMessage = null;
                        // A cell at index -1 or 0 has no previous message, so previousMessage
                        // stays null and showHeader returns true for any non-null item.
                        if (prevIdx >= 0 && prevIdx < filteredMessages.size()) {
                            previousMessage = filteredMessages.get(prevIdx);
                        }
                        return showHeader(previousMessage, chatMessageCell.itemProperty().get());
                    },
                    filteredMessages, chatMessageCell.indexProperty(), chatMessageCell.itemProperty()));

            // showDetails changes -> force refreshVisual
            chatMessageCell.showDetailsProperty().addListener((obs, oldV, newV) -> {
                // Empty cells are skipped here; reset already redraws them.
                if (chatMessageCell.itemProperty().get() != null) {
                    chatMessageCell.refreshVisual();
                }
            });

            // Ensure we update the chatMessageCell with the current item
            chatMessageCell.updateItem(chatMessage);
            return chatMessageCell;
        }, VirtualFlow.Gravity.FRONT);

        var scrollPane = new VirtualizedScrollPane<>(messageFlow);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        messagesContainer.getChildren().add(scrollPane);

        root.styleProperty().bind(Bindings.createStringBinding(
                () -> {
                    // A zoom of zero or less falls back to 1.0, and a zoom of 1.25 gives
                    // "-fx-font-size: 125%;"; Locale.ROOT keeps the number format the same in
                    // every locale.
                    var z = chatPrefs.getZoom().doubleValue() > 0 ? chatPrefs.getZoom().doubleValue() : 1.0;
                    return String.format(Locale.ROOT, "-fx-font-size: %.0f%%;", z * 100);
                },
                chatPrefs.zoomProperty()
        ));
        zoomUnbinder = () -> root.styleProperty().unbind();
    }

    public void reapplyFilter() {
        // Does nothing before wire has run; a null userPredicate falls back to accepting every
        // message.
        JavaFxUtil.runLater(() -> {
            if (filteredMessages == null) {
                return;
            }
            Predicate<ChatMessage> p = userPredicate;
            // A new predicate object: the filtered list re-filters only when its predicate changes.
            filteredMessages.setPredicate(p != null ? p::test : m -> true);
            // Layout is requested in a later run, after the list has re-filtered, so the flow
            // measures the new set of items.
            JavaFxUtil.runLater(() -> {
                if (messageFlow != null) {
                    messageFlow.requestLayout();
                }
            });
        });
    }

    private Predicate<ChatMessage> buildPredicate(
            boolean channelTab,
            TextField searchField,
            ChatPrefs chatPrefs
    ) {
        // Checks run in order: null messages are hidden, and locally muted users are hidden on
        // every tab; non-channel tabs stop there and show the rest.
        return msg -> {
            if (msg == null) {
                return false;
            }
            if (playerService.isMutedLocally(msg.getUsername())) {
                return false;
            }
            if (!channelTab) {
                return true;
            }
            // Search is a case-insensitive substring match; with a non-blank query, a message
            // whose text is null is hidden.
            if (searchField != null && StringUtils.isNotBlank(searchField.getText())) {
                var q = searchField.getText().toLowerCase(Locale.ROOT);
                var message = msg.getMessage();
                if (message == null) {
                    return false;
                }
                if (!message.toLowerCase(Locale.ROOT).contains(q)) {
                    return false;
                }
            }
            // Only online players can be looked up, so messages from offline or unknown users stay
            // visible even when foes are hidden.
            if (chatPrefs.getHideFoeMessages()) {
                var player = playerService.getPlayerByNameIfOnline(msg.getUsername());
                return player.isEmpty() || player.get().getSocialStatus() != SocialStatus.FOE;
            }
            return true;
        };
    }

    /**
     * A header is shown for the first message, on a change of user, after a gap of more than one
     * minute, or after an action message. Example: same user, previous at 0 s and current at 61 s;
     * 61 - 60 = 1 and 0 is before 1, so a header is shown. With the current at 60 s, 0 is not
     * before 0, so no header.
     */
    private static boolean showHeader(ChatMessage previousMessage, ChatMessage currentMessage) {
        if (currentMessage == null) {
            return false;
        }
        if (previousMessage == null) {
            return true;
        }
        return !Objects.equals(previousMessage.getUsername(), currentMessage.getUsername()) ||
                previousMessage.getTime().isBefore(currentMessage.getTime().minus(1, ChronoUnit.MINUTES)) ||
                previousMessage.isAction();
    }

    public void scrollToEnd() {
        JavaFxUtil.runLater(() -> {
            // Does nothing before wire or for an empty list, where size - 1 would be -1.
            if (messageFlow == null || filteredMessages == null || filteredMessages.isEmpty()) {return;}
            messageFlow.showAsLast(filteredMessages.size() - 1);
        });
    }
}
