/*
 * Shows one channel's users as a grouped, filtered list. setChatChannel creates one item
 * controller per user and follows both the channel's user map and each user's category. Every such
 * change, plus filter edits and group toggles, goes through scheduleRebuild, which merges them
 * into one rebuild on the JavaFX thread. rebuild lays out a header and the name-sorted matching
 * members for each non-empty category, and leaves out the members of collapsed groups.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.MapChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The users of a channel, grouped by {@link ChatUserCategory} (each group can be collapsed) and
 * sorted by name, with a name filter.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ChatUserListController implements Controller<VBox> {

    private final UiService uiService;
    private final I18n i18n;

    public VBox root;
    public HBox userListTools;
    public ToggleButton filterButton;
    public Button listCustomizationButton;
    public VBox userListContainer;

    /**
     * Not declared in the FXML; initialize inserts it into root directly below the tool bar.
     */
    private final TextField filterTextField = new TextField();
    /**
     * Item controllers are created once per user and reused across rebuilds, so a rebuild only
     * re-arranges existing rows.
     */
    private final Map<ChatChannelUser, ChatUserItemController> items = new HashMap<>();
    /**
     * Kept across rebuilds and toggled by the header callback in rebuild.
     */
    private final Set<ChatUserCategory> collapsedCategories = EnumSet.noneOf(ChatUserCategory.class);
    private final InvalidationListener categoryListener = observable -> scheduleRebuild();
    private ChatChannel chatChannel;
    /**
     * True while a rebuild is queued; further requests are dropped until that rebuild runs.
     */
    private boolean rebuildScheduled;
    private Popup customizationPopup;

    @Override
    public void initialize() {
        filterTextField.setPromptText(i18n.get("chat.userList.filter"));
        filterTextField.managedProperty().bind(filterTextField.visibleProperty());
        filterTextField.setVisible(false);
        // Typing re-filters the list through the same rebuild path that membership changes use.
        filterTextField.textProperty().addListener(observable -> scheduleRebuild());
        // indexOf + 1 puts the field right after the tool bar. If userListTools were not a child
        // of root, indexOf would give -1 and the field would go first.
        root.getChildren().add(root.getChildren().indexOf(userListTools) + 1, filterTextField);
    }

    public void setChatChannel(ChatChannel chatChannel) {
        this.chatChannel = chatChannel;
        // Users already present are added before the listener is attached, so none are missed at
        // binding time.
        chatChannel.getUsers().values().forEach(this::addUser);
        chatChannel.getUsers().addListener((MapChangeListener<String, ChatChannelUser>) change -> {
            // A replaced entry reports both a removal and an addition. Removing first lets the new
            // value get its own item even when it is the same user object.
            if (change.wasRemoved()) {
                removeUser(change.getValueRemoved());
            }
            if (change.wasAdded()) {
                addUser(change.getValueAdded());
            }
            scheduleRebuild();
        });
        scheduleRebuild();
        // Enables the tool bar now that there is a channel to act on.
        userListTools.setDisable(false);
    }

    private void addUser(ChatChannelUser user) {
        // Guards against a user reported twice, which would otherwise load a second row and
        // register the category listener a second time.
        if (items.containsKey(user)) {
            return;
        }
        ChatUserItemController item = uiService.loadFxml("theme/chat/chat_user_item.fxml");
        item.setChatUser(user);
        items.put(user, item);
        // A category change moves the user into another group, so it has to trigger a rebuild even
        // though channel membership did not change.
        user.categoryProperty().addListener(categoryListener);
    }

    private void removeUser(ChatChannelUser user) {
        ChatUserItemController item = items.remove(user);
        if (item != null) {
            // Detaching the item stops it listening to the departed user's properties.
            item.setChatUser(null);
        }
        user.categoryProperty().removeListener(categoryListener);
    }

    /**
     * Rebuilds once per pulse however many users changed.
     */
    private void scheduleRebuild() {
        if (rebuildScheduled) {
            return;
        }
        rebuildScheduled = true;
        // The flag is cleared before rebuild runs, so a change made during the rebuild queues
        // another pass instead of being lost.
        Platform.runLater(() -> {
            rebuildScheduled = false;
            rebuild();
        });
    }

    private void rebuild() {
        // Both sides are lower-cased with the root locale, so matching ignores case and does not
        // depend on the system language. An empty filter matches everyone.
        String filter = filterTextField.getText() == null ? "" : filterTextField.getText().toLowerCase(Locale.ROOT);
        List<Node> nodes = new java.util.ArrayList<>();
        // Iterating the enum values gives the groups in declaration order, with SELF first and FOE
        // last.
        for (ChatUserCategory category : ChatUserCategory.values()) {
            // Example: with the filter 'ab', users 'Abe', 'bob' and 'Zab' in one group yield Abe
            // then Zab, sorted ignoring case; 'bob' does not contain 'ab' and drops out.
            List<Map.Entry<ChatChannelUser, ChatUserItemController>> members = items.entrySet().stream()
                    .filter(entry -> entry.getKey().getCategory() == category)
                    .filter(entry -> entry.getKey().getUsername().toLowerCase(Locale.ROOT).contains(filter))
                    .sorted(Comparator.comparing(entry -> entry.getKey().getUsername(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // Groups with no matching member get no header at all.
            if (members.isEmpty()) {
                continue;
            }
            // A new header is loaded on every rebuild; headers are not cached the way user rows
            // are.
            ChatCategoryItemController categoryItem = uiService.loadFxml("theme/chat/chat_user_category.fxml");
            boolean collapsed = collapsedCategories.contains(category);
            // The count is the number of filtered members and shows even when the group is
            // collapsed. The callback flips the collapsed state: remove returns false when the
            // group was not collapsed, so the group is added instead.
            categoryItem.setCategory(category, members.size(), collapsed, () -> {
                if (!collapsedCategories.remove(category)) {
                    collapsedCategories.add(category);
                }
                scheduleRebuild();
            });
            nodes.add(categoryItem.getRoot());
            if (!collapsed) {
                members.forEach(entry -> nodes.add(entry.getValue().getRoot()));
            }
        }
        // setAll replaces all the container's children in a single change.
        userListContainer.getChildren().setAll(nodes);
    }

    public void onFilterButtonClicked() {
        // Unselecting the toggle hides and clears the filter, and through the text listener this
        // brings back the full list.
        filterTextField.setVisible(filterButton.isSelected());
        if (filterButton.isSelected()) {
            filterTextField.requestFocus();
        } else {
            filterTextField.clear();
        }
    }

    public void onListCustomizationButtonClicked() {
        // The customization popup is loaded once and reused; auto-hide closes it when focus
        // leaves.
        if (customizationPopup == null) {
            UserListCustomizationController controller = uiService.loadFxml("theme/chat/user_list_customization.fxml");
            customizationPopup = new Popup();
            customizationPopup.setAutoHide(true);
            customizationPopup.getContent().add(controller.getRoot());
        }
        Bounds bounds = listCustomizationButton.localToScreen(listCustomizationButton.getBoundsInLocal());
        // Opened just below the button's lower-left corner.
        customizationPopup.show(listCustomizationButton.getScene().getWindow(), bounds.getMinX(), bounds.getMaxY());
    }

    @Override
    public VBox getRoot() {
        return root;
    }
}
