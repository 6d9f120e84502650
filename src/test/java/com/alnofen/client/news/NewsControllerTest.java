/*
 * Tests the news page and NewsService against the feed served by a local GameServerStandIn server:
 * how posts are split between the featured slot and the tiles, that a post already notified is not
 * notified again after the preferences are reloaded from disk, and that an answer that is not a
 * feed keeps the cached posts. One server and the JavaFX toolkit are started once for the whole
 * class and the server is stopped after the last test. Each NewsService is given its feed URL
 * through ClientProperties and must be init()ed before it loads.
 */
package com.alnofen.client.news;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NewsNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/** The news page from the stand-in's feed: newest first, the community image off the cards. */
class NewsControllerTest {

  private static GameServerStandIn.Handle standIn;

  @TempDir
  Path dataDirectory;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    try {
      // Startup may run only once per JVM, so the IllegalStateException from an earlier start is
      // ignored.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @Test
  void featuresNewestCardPostAndTilesTheRest() {
    ClientProperties properties = new ClientProperties();
    properties.getNews().setFeedUrl(standIn.baseUrl() + "/news");
    // Posts in this category are kept off the cards; the expected ids below depend on it.
    properties.getNews().setCommunityImageCategory(640);
    Preferences preferences = new Preferences();
    preferences.getData().setBaseDataDirectory(dataDirectory);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    NewsService newsService = new NewsService(new ObjectMapper(), properties, preferencesService,
        mock(NotificationService.class), mock(I18n.class), new EventBus());
    newsService.init();

    UiService uiService = mock(UiService.class);
    // Each FXML path returns its own mocked card, and every tile load returns the same tile mock,
    // so that mock's captured calls collect every tile post in order.
    NewsPostCardController featured = card();
    when(uiService.loadFxml("theme/news_post_featured.fxml")).thenReturn(featured);
    NewsPostCardController tile = card();
    when(uiService.loadFxml("theme/news_post_tile.fxml")).thenReturn(tile);
    NewsController controller = new NewsController(new EventBus(), newsService, uiService, mock(I18n.class),
        properties, mock(ModeratorService.class));
    // No FXML loader runs, so the injected fields are filled by hand before the controller is
    // used.
    controller.newsRoot = new Pane();
    controller.topRow = new HBox();
    controller.featuredSlot = new StackPane();
    controller.tilesContainer = new FlowPane();
    controller.loadingIndicator = new ProgressIndicator();
    controller.emptyLabel = new Label();

    // The unread-news event starts the load; the page is filled asynchronously, hence the wait
    // below.
    controller.onUnreadNewsEvent(new UnreadNewsEvent(true));

    // A filled featured slot means the whole page was built, since the card root from card() is
    // what gets added there.
    Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> !controller.featuredSlot.getChildren().isEmpty());
    ArgumentCaptor<NewsPost> featuredPost = ArgumentCaptor.forClass(NewsPost.class);
    // verify checks exactly one call, so only one post may be featured.
    verify(featured).setPost(featuredPost.capture());
    ArgumentCaptor<NewsPost> tilePosts = ArgumentCaptor.forClass(NewsPost.class);
    verify(tile).setPost(tilePosts.capture());
    // Post 3 is the newest but the community image; post 2 (Dec 8) is featured, post 1 a tile.
    assertThat(featuredPost.getValue().id()).isEqualTo(2);
    assertThat(tilePosts.getAllValues()).extracting(NewsPost::id).isEqualTo(List.of(1));
  }

  @Test
  void aNewsPostNotifiedOnceIsNotNotifiedAgainAfterARestart() throws Exception {
    // Points the real PreferencesService at the temporary directory, so each startPreferences()
    // reads the file from disk as a restart would. It is cleared in finally so later tests use the
    // default location.
    System.setProperty("faf.preferencesDir", dataDirectory.toString());
    try {
      PreferencesService first = startPreferences();
      // The stored date is set before the feed's top post, so the first load counts that post as
      // new and notifies once.
      first.getPreferences().getNews().setLastTopPostDate(LocalDateTime.of(2026, 12, 9, 0, 0));
      NotificationService notifiedFirst = mock(NotificationService.class);
      newsService(first, notifiedFirst).loadNews().get(20, TimeUnit.SECONDS);
      verify(notifiedFirst).addNotification(any(NewsNotification.class));
      // Loads a fresh PreferencesService until it shows a stored date later than the one set
      // above, proving the new date reached disk and not only memory.
      Awaitility.await().atMost(Duration.ofSeconds(10))
          .until(() -> startPreferences().getPreferences().getNews().getLastTopPostDate(),
              stored -> stored != null && stored.isAfter(LocalDateTime.of(2026, 12, 9, 0, 0)));

      NotificationService notifiedAfterRestart = mock(NotificationService.class);
      PreferencesService restarted = startPreferences();
      newsService(restarted, notifiedAfterRestart).loadNews().get(20, TimeUnit.SECONDS);
      // The load stores the top post's date again; that write ends before the folder is deleted.
      restarted.storeInBackground().get(10, TimeUnit.SECONDS);

      // The reloaded date already covers the top post, so the second service must send no
      // notification at all.
      verifyNoInteractions(notifiedAfterRestart);
    } finally {
      System.clearProperty("faf.preferencesDir");
    }
  }

  @Test
  void aFeedAnswerThatIsNoFeedKeepsTheCachedNews() throws Exception {
    ClientProperties properties = new ClientProperties();
    properties.getNews().setFeedUrl(standIn.baseUrl() + "/news");
    Preferences preferences = new Preferences();
    preferences.getData().setBaseDataDirectory(dataDirectory);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    NewsService newsService = new NewsService(new ObjectMapper(), properties, preferencesService,
        mock(NotificationService.class), mock(I18n.class), new EventBus());
    newsService.init();
    // The first load must succeed and fill the cache before the URL is changed.
    List<NewsPost> fetched = newsService.loadNews().get(20, TimeUnit.SECONDS);

    // The config endpoint answers, but not with a feed, so the second load has to fall back to the
    // cached posts instead of returning an empty list.
    properties.getNews().setFeedUrl(standIn.baseUrl() + "/config");

    assertThat(fetched).isNotEmpty();
    assertThat(newsService.loadNews().get(20, TimeUnit.SECONDS)).isEqualTo(fetched);
  }

  private static PreferencesService startPreferences() throws Exception {
    PreferencesService preferencesService = new PreferencesService(new ClientProperties());
    // afterPropertiesSet is the step that loads stored preferences, so it must run before the
    // service is used.
    preferencesService.afterPropertiesSet();
    return preferencesService;
  }

  private static NewsService newsService(PreferencesService preferencesService, NotificationService notificationService) {
    ClientProperties properties = new ClientProperties();
    properties.getNews().setFeedUrl(standIn.baseUrl() + "/news");
    NewsService newsService = new NewsService(new ObjectMapper(), properties, preferencesService, notificationService,
        mock(I18n.class), new EventBus());
    newsService.init();
    return newsService;
  }

  private static NewsPostCardController card() {
    NewsPostCardController card = mock(NewsPostCardController.class);
    // The controller puts the card's root into the page, so it must be a real node rather than a
    // mock's null.
    when(card.getRoot()).thenReturn(new Pane());
    return card;
  }
}
