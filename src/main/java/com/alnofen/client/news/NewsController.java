/*
 * Shows the news page: a featured post card, a grid of tiles and a community sidebar whose
 * background comes from the first post in a configured category. News loads asynchronously from
 * NewsService and is rendered on the FX thread; a load is started on first display, on login, and
 * when an unread-news event reports new posts. The controller listens on the event bus while its
 * root is in a scene and stops listening when it is removed. Users who can manage news get edit
 * callbacks on cards and the sidebar plus a "+" tile that opens an empty editor, and saving in the
 * editor reloads the feed.
 */
package com.alnofen.client.news;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class NewsController extends AbstractViewController<Node> {

    private final EventBus eventBus;
    private final NewsService newsService;
    private final UiService uiService;
    private final I18n i18n;
    private final ClientProperties clientProperties;
    private final ModeratorService moderatorService;

    public Pane newsRoot;
    public ScrollPane newsScroll;
    public VBox newsContainer;
    public HBox topRow;
    public StackPane featuredSlot;
    public StackPane sidebarSlot;
    public FlowPane tilesContainer;
    public Control loadingIndicator;
    public Label emptyLabel;

    private boolean loaded = false;
    private NewsSidebarController sidebarController;

    @Override
    public void initialize() {
        eventBus.register(this);
        newsRoot.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Leaving the scene unregisters so a detached view stops reacting to events; attaching
            // to a scene again registers it again.
            if (oldScene != null && newScene == null) {
                eventBus.unregister(this);
            } else if (oldScene == null && newScene != null) {
                eventBus.register(this);
            }
        });
        // Binding managed to visible makes the hidden indicator and label take no layout space.
        loadingIndicator.managedProperty().bind(loadingIndicator.visibleProperty());
        emptyLabel.managedProperty().bind(emptyLabel.visibleProperty());
        emptyLabel.setVisible(false);

        // Community sidebar
        sidebarController = (NewsSidebarController) uiService.loadFxml("theme/news_sidebar.fxml");
        sidebarSlot.getChildren().setAll(sidebarController.getRoot());
    }

    @Override
    protected void onDisplay(NavigateEvent navigateEvent) {
        // Posting false clears the unread state; this controller's own onUnreadNewsEvent ignores
        // it because it reloads only when hasUnreadNews is true.
        eventBus.post(new UnreadNewsEvent(false));
        // The flag makes repeated navigation to the page reuse the posts already loaded instead of
        // fetching again.
        if (!loaded) {
            loaded = true;
            loadNews();
        }
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event) {
        // Setting the flag here means a later first display does not start a second load.
        loaded = true;
        loadNews();
    }

    @Subscribe
    public void onUnreadNewsEvent(UnreadNewsEvent unreadNewsEvent) {
        if (unreadNewsEvent.hasUnreadNews()) {
            loadNews();
        }
    }

    private void loadNews() {
        showLoading(true);

        log.debug("Loading news feed");
        // The future completes off the FX thread, so rendering is posted with runLater; on failure
        // an empty list is shown, which brings up the empty label and, for managers, the create
        // tile.
        newsService.loadNews().thenAccept(posts -> Platform.runLater(() -> {
            log.debug("Loaded {} news posts", posts.size());
            displayPosts(posts);
            showLoading(false);
        })).exceptionally(throwable -> {
            log.error("Could not load news", throwable);
            Platform.runLater(() -> {
                displayPosts(List.of());
                showLoading(false);
            });
            return null;
        });
    }

    private void displayPosts(List<NewsPost> posts) {
        // Cleared first so a reload replaces the cards instead of adding to them.
        featuredSlot.getChildren().clear();
        tilesContainer.getChildren().clear();

        // The first post in the community image category becomes the sidebar background;
        // everything else fills the cards area.
        var communityImageCategory = clientProperties.getNews().getCommunityImageCategory();
        // Posts with no category are skipped; the first post whose category contains the
        // configured value becomes the sidebar image.
        NewsPost communityImagePost = posts.stream()
                .filter(post -> post.category() != null && post.category().contains(communityImageCategory))
                .findFirst()
                .orElse(null);
        if (sidebarController != null) {
            // With no matching post, the background is cleared and the sidebar edit action opens
            // the editor with a null post in community mode.
            sidebarController.setBackgroundImageUrl(communityImagePost == null ? null : communityImagePost.media());
            sidebarController.setOnEdit(moderatorService.canManageNews()
                    ? () -> openEditor(communityImagePost, true)
                    : null);
        }

        // Identity comparison removes exactly that one post; when none matched, every post becomes
        // a card.
        List<NewsPost> cardPosts = posts.stream()
                .filter(post -> post != communityImagePost)
                .toList();

        // With no cards, the whole top row is hidden and takes no space, so no empty featured area
        // is left.
        if (cardPosts.isEmpty()) {
            emptyLabel.setVisible(true);
            topRow.setVisible(false);
            topRow.setManaged(false);
            addCreateTileIfAllowed();
            return;
        }
        emptyLabel.setVisible(false);
        topRow.setVisible(true);
        topRow.setManaged(true);

        // The first card is the featured post above the tiles
        NewsPostCardController featured = (NewsPostCardController) uiService.loadFxml("theme/news_post_featured.fxml");
        featured.setOnEdit(moderatorService.canManageNews() ? this::openEditor : null);
        // The first card post is featured and the rest become tiles; for example 5 card posts give
        // 1 featured card and 4 tiles.
        featured.setPost(cardPosts.get(0));
        featuredSlot.getChildren().setAll(featured.getRoot());

        // The rest become tiles
        for (NewsPost post : cardPosts.subList(1, cardPosts.size())) {
            NewsPostCardController tile = (NewsPostCardController) uiService.loadFxml("theme/news_post_tile.fxml");
            tile.setOnEdit(moderatorService.canManageNews() ? this::openEditor : null);
            tile.setPost(post);
            tilesContainer.getChildren().add(tile.getRoot());
        }

        // The "+" tile is always appended after all post tiles.
        addCreateTileIfAllowed();
    }

    private void addCreateTileIfAllowed() {
        if (!moderatorService.canManageNews()) {
            return;
        }
        Button addButton = new Button("+");
        addButton.getStyleClass().add("news-add-tile");
        // Setting the preferred, minimum and maximum sizes to the same values fixes the tile at
        // 340 by 200 whatever the FlowPane's layout.
        addButton.setPrefSize(340, 200);
        addButton.setMinSize(340, 200);
        addButton.setMaxSize(340, 200);
        addButton.setOnAction(event -> openEditor(null));
        tilesContainer.getChildren().add(addButton);
    }

    private void openEditor(NewsPost post) {
        openEditor(post, false);
    }

    private void openEditor(NewsPost post, boolean communityType) {
        NewsEditorController controller = (NewsEditorController) uiService.loadFxml("theme/news_editor.fxml");
        controller.setPost(post);
        if (communityType) {
            controller.setCommunityType();
        }
        // The dialog is shown over the scene root, which is cast to StackPane, so the root must be
        // a StackPane.
        Dialog dialog = uiService.showInDialog(((StackPane) newsRoot.getScene().getRoot()), controller.getRoot(),
                i18n.get(post == null ? "news.editor.create" : "news.editor.edit"));
        controller.setOnClose(dialog::close);
        // A save reloads the whole feed whatever the loaded flag holds.
        controller.setOnSaved(this::loadNews);
    }

    private void showLoading(boolean loading) {
        // Deferred to the FX thread so showLoading can be called from any thread.
        JavaFxUtil.runLater(() -> loadingIndicator.setVisible(loading));
    }

    @Override
    public Node getRoot() {
        return newsRoot;
    }
}
