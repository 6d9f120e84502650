/*
 * Builds the detail panel for one live game: a banner with map preview and watch button, a grid of
 * game facts, a roster of teams and a list of sim mods. Each call to detail creates a View that
 * listens to the game's properties and rebuilds the affected parts whenever they change. The map
 * preview, the featured mod's display name and the stored replay are fetched asynchronously. Their
 * results are applied on the JavaFX thread only if the view is still open and, for the map and
 * mod, no newer request has started. close detaches every listener the view added.
 */
package com.alnofen.client.vault.replay;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.contextmenu.AddFriendMenuItem;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem;
import com.alnofen.client.fx.contextmenu.ViewReplaysMenuItem;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.mod.ModService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;

import java.beans.ConstructorProperties;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/** Builds the detail view of a live game. */
@Component
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"ui", "i18n", "maps", "replays", "time", "preferences", "menus", "avatars", "modService"}))
public class LiveReplayViewFactory {
  private final UiService ui;
  private final I18n i18n;
  private final MapService maps;
  private final ReplayService replays;
  private final TimeService time;
  private final PreferencesService preferences;
  private final ContextMenuBuilder menus;
  private final AvatarService avatars;
  private final ModService modService;

  // Classpath location of the stylesheet that each View's root adds.
  static final String STYLESHEET = "/theme/vault/replay/live-replays.css";

  public View detail(GameBean game) {
    return new View(game);
  }

  public final class View implements AutoCloseable {
    private final GameBean game;
    private final VBox root = new VBox();
    private final Label title = new Label();
    private final Label mapName = new Label();
    private final Label elapsed = new Label();
    private final ImageView preview = new ImageView();
    private final ImageView backdrop = new ImageView();
    /**
     * Shared by the hero's width and height and by the current image's progress and error, so the
     * backdrop is recomputed on resize and once the image finishes loading or fails.
     */
    private final InvalidationListener imageChanged = ignored -> layoutBackdrop();
    private String featuredModName = "";
    /**
     * Counts featured mod lookups so that only the most recent lookup may set featuredModName.
     */
    private int modRequest;
    private final StackPane hero = new StackPane();
    private final GridPane facts = new GridPane();
    private final GridPane roster = new GridPane();
    private final Region versus = new Region();
    private final StackPane lineup = new StackPane(roster, versus);
    private final VBox mods = new VBox(6);
    private final Button close = new Button("×");
    private final WatchButtonController watch;
    /**
     * Every property given to observe, kept so close can remove the listeners from each of them.
     */
    private final List<Observable> observed = new ArrayList<>();
    private final InvalidationListener infoChanged = ignored -> {
      refreshFacts();
      tick();
    };
    private final InvalidationListener teamsChanged = ignored -> {
      renderRoster();
      refreshFacts();
    };
    private final InvalidationListener mapChanged = ignored -> loadMap();
    private final InvalidationListener modChanged = ignored -> loadFeaturedMod();
    private final InvalidationListener startChanged = ignored -> configureWatch();
    /**
     * Replay record for this game once findById or a caller supplies one; refreshFacts and
     * renderRoster pass it to LiveReplayRoster.teams, and it may be null.
     */
    private ReplayBean enriched;
    /**
     * Map metadata used for the map label and size fact, taken from the local map lookup or the
     * enriched replay; null until one of them provides it.
     */
    private MapVersionBean map;
    private Image image;
    /**
     * Same role as modRequest, but for map preview loads.
     */
    private int imageRequest;
    private boolean disposed;
    /**
     * Defaults to a no-op so the close button works before onClose is set.
     */
    private Runnable onClose = () -> {
    };
    /**
     * Only one player context menu is open at a time; close also hides it.
     */
    private ContextMenu playerMenu;

    /**
     * The build order matters: every node exists before the listeners are attached and the first
     * render runs, so a listener can never touch an empty layout.
     */
    private View(GameBean game) {
      this.game = game;
      root.getStyleClass().addAll("live-replay-surface", "live-detail");
      if (preferences.getPreferences().getLayoutDesign() == Preferences.LayoutDesign.ETHEREAL) {
        root.getStyleClass().add("live-ethereal");
      }
      root.getStylesheets().add(getClass().getResource(STYLESHEET).toExternalForm());
      ui.applyEtherealPreferenceColorsTo(root);

      watch = ui.loadFxml("theme/vault/replay/watch_button.fxml");
      watch.watchButton.getStyleClass().add("live-watch");
      // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button keeps its preferred height and
      // does not stretch to the banner.
      watch.watchButton.setMaxHeight(Double.NEGATIVE_INFINITY);
      configureWatch();
      title.getStyleClass().add("live-title");
      title.setWrapText(true);
      title.setMaxWidth(Double.MAX_VALUE);
      mapName.getStyleClass().add("live-map-name");
      mapName.setWrapText(true);
      mapName.setMaxWidth(Double.MAX_VALUE);
      // The label shows the id with a copy glyph, but only the bare number is copied, e.g. "12345"
      // for game 12345.
      var id = new Button("#" + game.getId() + "  ⧉");
      id.getStyleClass().add("live-id");
      id.setTooltip(new Tooltip(i18n.get("liveReplay.copyId")));
      id.setOnAction(event -> {
        var content = new ClipboardContent();
        content.putString(String.valueOf(game.getId()));
        Clipboard.getSystemClipboard().setContent(content);
      });

      preview.setFitWidth(148);
      preview.setFitHeight(148);
      preview.setPreserveRatio(true);
      var thumbnail = new StackPane(preview);
      thumbnail.getStyleClass().add("live-map-preview");
      thumbnail.setMinSize(148, 148);
      thumbnail.setPrefSize(148, 148);
      // Max size uses preferred size, which pins the thumbnail to 148 × 148 even when the banner
      // grows.
      thumbnail.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
      clip(thumbnail, 12);
      var enlarge = new Button();
      enlarge.setGraphic(thumbnail);
      enlarge.getStyleClass().add("live-enlarge");
      enlarge.setAccessibleText(i18n.get("liveReplay.enlargeMap"));
      enlarge.setOnAction(event -> {
        // The popup opens only for an image that loaded without error; a pending or failed image
        // does nothing.
        if (image != null && !image.isError() && image.getWidth() > 0) {
          PopupUtil.showImagePopup(image);
        }
      });

      var heading = new VBox(7, id, title, mapName);
      heading.setAlignment(Pos.CENTER_LEFT);
      heading.setMinWidth(0);
      HBox.setHgrow(heading, Priority.ALWAYS);
      var mapIcon = new Region();
      mapIcon.getStyleClass().addAll("icon", "map-icon", "live-map-icon");
      mapName.setGraphic(mapIcon);
      mapName.setGraphicTextGap(8);
      var banner = new HBox(20, enlarge, heading, watch.getRoot());
      banner.setAlignment(Pos.CENTER_LEFT);
      banner.getStyleClass().add("live-hero-content");
      var shade = new Region();
      shade.getStyleClass().add("live-hero-shade");
      shade.setMouseTransparent(true);
      backdrop.getStyleClass().add("live-hero-image");
      // Unmanaged, so the backdrop's fit size cannot enlarge the hero; layoutBackdrop sizes it to
      // the hero instead.
      backdrop.setManaged(false);
      backdrop.setMouseTransparent(true);
      backdrop.setOpacity(0.6);
      // StackPane paints children in list order: image, then shade, then content, with the close
      // button on top.
      hero.getChildren().setAll(backdrop, shade, banner, close);
      hero.getStyleClass().add("live-hero");
      hero.widthProperty().addListener(imageChanged);
      hero.heightProperty().addListener(imageChanged);
      close.getStyleClass().add("live-close");
      close.setAccessibleText(i18n.get("close"));
      close.setOnAction(event -> onClose.run());
      StackPane.setAlignment(close, Pos.TOP_RIGHT);
      StackPane.setMargin(close, new Insets(8, 12, 0, 0));
      root.getChildren().add(hero);

      facts.getStyleClass().add("live-facts");
      facts.setVgap(12);
      facts.setMaxWidth(Double.NEGATIVE_INFINITY);
      // Four columns, each at least 140 wide; fact places cells into these by index.
      for (var i = 0; i < 4; i++) {
        facts.getColumnConstraints().add(new ColumnConstraints(140, 140, Double.MAX_VALUE));
      }
      roster.getStyleClass().add("live-roster");
      roster.setHgap(54);
      roster.setVgap(16);
      roster.setMinWidth(0);
      // Two equal halves for the two sides of a match; percentWidth overrides the computed widths.
      for (var i = 0; i < 2; i++) {
        var column = new ColumnConstraints();
        column.setPercentWidth(50);
        column.setMinWidth(0);
        roster.getColumnConstraints().add(column);
      }
      lineup.getStyleClass().add("live-lineup");
      versus.getStyleClass().add("live-versus");
      versus.setMouseTransparent(true);
      // A 1-pixel-wide region centred by the lineup StackPane, drawn as the divider between two
      // teams.
      versus.setMaxWidth(1);
      mods.getStyleClass().add("live-mods");
      root.getChildren().addAll(new StackPane(facts), lineup, mods);
      root.setMinWidth(0);
      root.setMaxWidth(Double.MAX_VALUE);
      root.setMaxHeight(Double.NEGATIVE_INFINITY);
      clip(root, 16);

      // Any of these changes rebuilds the facts and updates elapsed time and watch availability.
      observe(infoChanged,
          game.titleProperty(), game.hostProperty(), game.gameTypeProperty(),
          game.maxPlayersProperty(), game.ratingMinProperty(), game.ratingMaxProperty(),
          game.simModsProperty(), game.statusProperty(), game.visibilityProperty(),
          game.passwordProtectedProperty());
      observe(teamsChanged, game.teamsProperty());
      observe(mapChanged, game.mapFolderNameProperty());
      observe(modChanged, game.featuredModProperty());
      observe(startChanged, game.startTimeProperty());
      // First render, run by hand because invalidation listeners only fire on later changes.
      renderRoster();
      refreshFacts();
      loadMap();
      loadFeaturedMod();
      // The result is delivered on the JavaFX thread; an error, an empty result or an already
      // closed view leaves enriched unset.
      replays.findById(game.getId()).whenComplete((replay, error) -> JavaFxUtil.runLater(() -> {
        if (!disposed && error == null && replay != null && !replay.isEmpty()) {
          enrich(replay.get());
        }
      }));
    }

    public VBox root() {
      return root;
    }

    public GameBean game() {
      return game;
    }

    public ReplayBean replay() {
      return enriched;
    }

    /**
     * Passing the replay already held is a no-op; a replay without map version keeps the current
     * map.
     */
    public void enrich(ReplayBean replay) {
      if (disposed || replay == null || replay == enriched) {
        return;
      }
      enriched = replay;
      if (enriched.getMapVersion() != null) {
        map = enriched.getMapVersion();
      }
      renderRoster();
      refreshFacts();
    }

    public void onClose(Runnable action) {
      onClose = action;
    }

    /**
     * Updates the elapsed time and watch button; the button is enabled only for a started game
     * whose status is PLAYING.
     */
    public void tick() {
      if (disposed) {
        return;
      }
      refreshElapsed();
      if (game.getStartTime() != null) {
        watch.refreshAvailability();
      }
      watch.watchButton.setDisable(game.getStartTime() == null || game.getStatus() != GameStatus.PLAYING);
    }

    private void observe(InvalidationListener listener, Observable... properties) {
      for (var property : properties) {
        property.addListener(listener);
        observed.add(property);
      }
    }

    /**
     * Without a start time the watch button is disabled and reads "not available"; otherwise the
     * game is handed to the watch controller. Facts are rebuilt because the start time and
     * running-for cells depend on it.
     */
    private void configureWatch() {
      if (game.getStartTime() == null) {
        watch.watchButton.setDisable(true);
        watch.watchButton.setText(i18n.get("notAvailable"));
      } else {
        watch.watchButton.setDisable(false);
        watch.setGameWithExternalClock(game);
      }
      refreshFacts();
    }

    /**
     * A start time in the future gives a negative difference, which is shown as zero.
     */
    private void refreshElapsed() {
      if (game.getStartTime() == null) {
        elapsed.setText("");
        return;
      }
      var difference = Duration.between(game.getStartTime(), OffsetDateTime.now());
      elapsed.setText(time.shortDurationWithoutPrecision(difference.isNegative() ? Duration.ZERO : difference));
    }

    private Label label(String value, String style) {
      var label = new Label(value);
      label.getStyleClass().add(style);
      label.setWrapText(true);
      label.setMinWidth(0);
      return label;
    }

    /**
     * Cells fill the grid row by row, four per row: index 5 lands in column 1 of row 1. Each row's
     * first cell gets an extra style class.
     */
    private void fact(String name, String value, int index) {
      var content = label(value, "live-fact-value");
      content.setWrapText(false);
      content.setMaxWidth(Double.MAX_VALUE);
      content.setTooltip(new Tooltip(value));
      // The caption is upper-cased with the user's locale, not the root locale.
      var cell = new VBox(5, label(name.toUpperCase(i18n.getUserSpecificLocale()), "live-fact-label"), content);
      cell.setMinWidth(0);
      cell.getStyleClass().add("live-fact");
      if (index % 4 == 0) {
        cell.getStyleClass().add("live-fact-first");
      }
      facts.add(cell, index % 4, index / 4);
    }

    /**
     * Rebuilds every fact cell from scratch on each call, so the cell order below decides the grid
     * layout; once the view is closed it does nothing.
     */
    private void refreshFacts() {
      if (disposed) {
        return;
      }
      title.setText(Objects.toString(game.getTitle(), ""));
      mapName.setText(mapLabel());
      facts.getChildren().clear();
      var index = 0;
      if (game.getStartTime() != null) {
        fact(i18n.get("game.startTime"), time.asShortTime(game.getStartTime()), index++);
        refreshElapsed();
        elapsed.getStyleClass().setAll("label", "live-fact-value");
        var duration = new VBox(5, label(i18n.get("liveReplay.runningFor").toUpperCase(i18n.getUserSpecificLocale()), "live-fact-label"), elapsed);
        duration.getStyleClass().add("live-fact");
        // The column uses index before the increment and the row uses the same value, so with one
        // cell before it the duration sits at column 1, row 0.
        facts.add(duration, index % 4, index++ / 4);
      } else {
        fact(i18n.get("game.startTime"), i18n.get("notAvailable"), index++);
        fact(i18n.get("liveReplay.runningFor"), i18n.get("notAvailable"), index++);
      }
      var teams = LiveReplayRoster.teams(game, enriched);
      fact(i18n.get("game.players"), LiveReplayRoster.count(teams) + " / " + game.getMaxPlayers(), index++);
      // Averages only rated non-observers: ratings 1500 and 1601 give 1550.5, which Math.round
      // turns into 1551.
      var rating = teams.stream()
          .filter(team -> !team.observers())
          .flatMap(team -> team.players().stream())
          .filter(player -> player.rating() != null)
          .mapToInt(LiveReplayRoster.Player::rating)
          .average();
      fact(i18n.get("game.averageRating"),
          rating.isPresent() ? i18n.number((int) Math.round(rating.getAsDouble())) : i18n.get("notAvailable"), index++);
      fact(i18n.get("liveReplay.featuredMod"), featuredModName, index++);
      fact(i18n.get("game.type"), game.getGameType() == null ? i18n.get("notAvailable")
          : i18n.get("liveReplay.type." + game.getGameType().name().toLowerCase(Locale.ROOT)), index++);
      fact(i18n.get("game.host"), Objects.toString(game.getHost(), i18n.get("notAvailable")), index++);
      // Password protection wins over visibility; a null visibility is "unknown" and any value
      // other than PUBLIC counts as "friends".
      var visibility = game.isPasswordProtected() ? "password"
          : game.getVisibility() == null ? "unknown"
          : game.getVisibility() == GameVisibility.PUBLIC ? "public" : "friends";
      fact(i18n.get("liveReplay.visibility"), i18n.get("liveReplay.visibility." + visibility), index++);
      // A square map shows one size, e.g. 10 km; otherwise width and height are both given.
      var mapSize = map == null || map.getSize() == null ? i18n.get("notAvailable")
          : map.getSize().getWidthInKm() == map.getSize().getHeightInKm()
          ? i18n.get("liveReplay.mapSize", map.getSize().getWidthInKm())
          : i18n.get("mapVault.upload.sizeFormat", map.getSize().getWidthInKm(), map.getSize().getHeightInKm());
      fact(i18n.get("game.create.mapSize"), mapSize, index++);
      // Shown when either bound exists, with the missing one drawn as an ellipsis. It is always
      // the last cell, so index is not advanced.
      if (game.getRatingMin() != null || game.getRatingMax() != null) {
        fact(i18n.get("game.ratingRange"), Objects.toString(game.getRatingMin(), "…")
            + " — " + Objects.toString(game.getRatingMax(), "…"), index);
      }

      mods.getChildren().clear();
      // Without sim mods the section is hidden and unmanaged, so it takes no space.
      mods.setVisible(!game.getSimMods().isEmpty());
      mods.setManaged(mods.isVisible());
      if (mods.isVisible()) {
        mods.getChildren().add(label(i18n.get("game.mods"), "live-fact-label"));
        var names = new FlowPane(6, 6);
        game.getSimMods().values().forEach(name -> names.getChildren().add(label(name, "live-mod-chip")));
        mods.getChildren().add(names);
      }
    }

    /**
     * Prefers the map's display name and falls back to the game's map folder name, or an empty
     * string if both are missing.
     */
    private String mapLabel() {
      return map != null && map.getMap() != null && map.getMap().getDisplayName() != null
          ? map.getMap().getDisplayName()
          : Objects.toString(game.getMapFolderName(), "");
    }

    private void loadFeaturedMod() {
      var technicalName = game.getFeaturedMod();
      // Responses from older requests are ignored once the featured mod changes again
      var request = ++modRequest;
      // Two pairs of known technical names get a fixed label; any other name is shown as is until
      // a display name arrives.
      featuredModName = switch (Objects.toString(technicalName, "")) {
        case "faf", "gaf" -> "GAP";
        case "fafbeta", "gafbeta" -> "GAP Beta";
        default -> Objects.toString(technicalName, "");
      };
      refreshFacts();
      if (technicalName == null || technicalName.isBlank()) {
        return;
      }
      // A failed lookup or a blank display name keeps the provisional name.
      modService.getFeaturedMod(technicalName).whenComplete((mod, error) -> JavaFxUtil.runLater(() -> {
        if (disposed || request != modRequest || error != null || mod == null
            || mod.getDisplayName() == null || mod.getDisplayName().isBlank()) {
          return;
        }
        featuredModName = mod.getDisplayName();
        refreshFacts();
      }));
    }

    /**
     * Moves the shared listener from the old image to the new one, so a replaced image can no
     * longer trigger a relayout.
     */
    private void setImage(Image next) {
      if (image != null) {
        image.progressProperty().removeListener(imageChanged);
        image.errorProperty().removeListener(imageChanged);
      }
      image = next;
      preview.setImage(image);
      backdrop.setImage(image);
      if (image != null) {
        image.progressProperty().addListener(imageChanged);
        image.errorProperty().addListener(imageChanged);
      }
      layoutBackdrop();
    }

    /**
     * Shows the backdrop only for a loaded image that is not one of the two placeholder files;
     * before layout the hero size is 0, so sizing waits for the next size change.
     */
    private void layoutBackdrop() {
      var width = hero.getWidth();
      var height = hero.getHeight();
      var placeholder = image != null && image.getUrl() != null
          && (image.getUrl().endsWith("no_image_available.png") || image.getUrl().endsWith("unknown_map.png"));
      var ready = image != null && !image.isError() && !placeholder
          && image.getWidth() > 0 && image.getHeight() > 0;
      backdrop.setVisible(ready);
      if (!ready || width <= 0 || height <= 0) {
        return;
      }
      // Scale to cover the hero area and crop the centre of the image
      var scale = Math.max(width / image.getWidth(), height / image.getHeight());
      // Example: a 800 × 200 hero over a 1024 × 1024 image gives scale max(0.78125, 0.195) =
      // 0.78125, a 1024 × 256 crop and a viewport starting at (0, 384).
      var cropWidth = width / scale;
      var cropHeight = height / scale;
      backdrop.setViewport(new Rectangle2D((image.getWidth() - cropWidth) / 2,
          (image.getHeight() - cropHeight) / 2, cropWidth, cropHeight));
      backdrop.setFitWidth(width);
      backdrop.setFitHeight(height);
    }

    private void loadMap() {
      if (disposed) {
        return;
      }
      // Taking the request number first lets a later loadMap make this load's result stale.
      var request = ++imageRequest;
      var folder = game.getMapFolderName();
      // The old preview and map are cleared at once, so a changed map never shows the previous
      // image or size while loading.
      setImage(null);
      map = null;
      if (folder == null || folder.isBlank()) {
        refreshFacts();
        return;
      }
      // With no executor given, the preview and the local map lookup run on the common fork-join
      // pool, off the JavaFX thread.
      CompletableFuture.supplyAsync(() -> new MapPreview(
          maps.loadPreview(folder, MapService.PreviewSize.LARGE), maps.getMapLocallyFromName(folder).orElse(null)))
          .whenComplete((loaded, error) -> JavaFxUtil.runLater(() -> {
            if (disposed || request != imageRequest || loaded == null || error != null) {
              return;
            }
            setImage(loaded.image());
            // A null local map keeps any map already set from the enriched replay.
            if (loaded.map() != null) {
              map = loaded.map();
            }
            refreshFacts();
          }));
    }

    /**
     * Rebuilds the roster grid: two columns, one cell per team, with observers spanning both
     * columns.
     */
    private void renderRoster() {
      roster.getChildren().clear();
      var teamNumber = 0;
      var index = 0;
      var teams = LiveReplayRoster.teams(game, enriched);
      // Paired means exactly two teams and no observers; only then is the divider shown and the
      // headings mirrored.
      var paired = teams.size() == 2 && teams.stream().noneMatch(LiveReplayRoster.Team::observers);
      versus.setVisible(paired);
      for (var team : teams) {
        var column = new VBox(6);
        column.setMinWidth(0);
        column.setMaxWidth(Double.MAX_VALUE);
        // Only real teams consume a number, so observers and the no-team group do not shift "Team
        // 1", "Team 2".
        var headingText = team.observers() ? i18n.get("game.tooltip.observers")
            : team.id() == GameBean.NO_TEAM
            ? i18n.get("game.tooltip.teamTitleNoTeam")
            : i18n.get("game.social.team", ++teamNumber);
        var heading = label(headingText, "live-team-title");
        // In a pair, the left team's heading aligns to the right and the right team's to the left,
        // both facing the divider.
        var alignment = !paired || team.observers() ? Pos.CENTER_LEFT
            : index == 0 ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT;
        heading.setAlignment(alignment);
        heading.setMaxWidth(Double.MAX_VALUE);
        column.getChildren().add(heading);
        // Coop games show no team rating; a team without a rating shows a dash.
        if (!team.observers() && game.getGameType() != GameType.COOP) {
          var total = label(team.rating().isPresent()
              ? i18n.get("liveReplay.teamRating", team.rating().getAsInt()) : "—", "live-team-rating");
          total.setAlignment(alignment);
          total.setMaxWidth(Double.MAX_VALUE);
          column.getChildren().add(total);
        }
        var players = new VBox();
        players.getStyleClass().add("live-team-players");
        for (var player : team.players()) {
          players.getChildren().add(player(player));
        }
        column.getChildren().add(players);
        // Observers always start a new row: with three teams, index 3 is bumped to 4, giving row
        // 2, column 0.
        if (team.observers() && index % 2 != 0) {
          index++;
        }
        // A single team or the observers span both columns; every other team fills one half.
        roster.add(column, index % 2, index / 2, teams.size() == 1 || team.observers() ? 2 : 1, 1);
        index++;
      }
    }

    private Node player(LiveReplayRoster.Player player) {
      var line = new HBox(7);
      line.setAlignment(Pos.CENTER_LEFT);
      if (player.faction() != null) {
        var icon = new Region();
        icon.getStyleClass().addAll("icon", player.faction().name().toLowerCase(Locale.ROOT) + "-icon", "live-faction");
        line.getChildren().add(icon);
      }
      // Accounts without an avatar get no badge; a null result from loadAvatar is skipped too.
      var avatar = player.account().getAvatar() == null ? null : avatars.loadAvatar(player.account().getAvatar());
      if (avatar != null) {
        var badge = new ImageView(avatar);
        badge.setFitWidth(24);
        badge.setFitHeight(18);
        badge.setPreserveRatio(true);
        line.getChildren().add(badge);
      }
      var name = label(player.account().getUsername(), "live-player-name");
      name.setWrapText(false);
      line.setMinWidth(0);
      HBox.setHgrow(name, Priority.ALWAYS);
      line.getChildren().add(name);
      if (player.rating() != null) {
        var rating = label("(" + i18n.number(player.rating()) + ")", "live-player-rating");
        rating.setWrapText(false);
        // USE_PREF_SIZE keeps the rating from being truncated; only the name gives up space.
        rating.setMinWidth(Double.NEGATIVE_INFINITY);
        line.getChildren().add(rating);
      }

      var button = new Button();
      button.getStyleClass().add("live-player");
      button.setGraphic(line);
      button.setAccessibleText(player.account().getUsername());
      button.setMaxWidth(Double.MAX_VALUE);
      button.setMinWidth(0);
      // Any open menu is hidden before a new one is built for this player, so menus never stack.
      button.setOnAction(event -> {
        if (playerMenu != null) {
          playerMenu.hide();
        }
        playerMenu = menus.newBuilder()
            .addItem(ShowPlayerInfoMenuItem.class, player.account())
            .addItem(SendPrivateMessageMenuItem.class, player.account().getUsername())
            .addItem(AddFriendMenuItem.class, player.account())
            .addItem(ViewReplaysMenuItem.class, player.account())
            .build();
        playerMenu.show(button, Side.BOTTOM, 0, 0);
      });
      return button;
    }

    @Override
    public void close() {
      // Idempotent: a second call returns at once, and the disposed flag also makes pending
      // asynchronous callbacks return early.
      if (disposed) {
        return;
      }
      disposed = true;
      // Each listener is removed from each property, since the list does not record which listener
      // each property was given.
      for (var property : observed) {
        property.removeListener(infoChanged);
        property.removeListener(teamsChanged);
        property.removeListener(mapChanged);
        property.removeListener(startChanged);
        property.removeListener(modChanged);
      }
      // Clearing the image also removes imageChanged from the image's progress and error
      // properties.
      setImage(null);
      hero.widthProperty().removeListener(imageChanged);
      hero.heightProperty().removeListener(imageChanged);
      watch.dispose();
      root.prefWidthProperty().unbind();
      if (playerMenu != null) {
        playerMenu.hide();
      }
      observed.clear();
    }
  }

  // Rounds the region's corners with a clip that follows its size; radius 12 gives arcs of 24.
  private static void clip(Region region, double radius) {
    var clip = new Rectangle();
    clip.widthProperty().bind(region.widthProperty());
    clip.heightProperty().bind(region.heightProperty());
    clip.setArcWidth(radius * 2);
    clip.setArcHeight(radius * 2);
    region.setClip(clip);
  }

  // Carries both results of the background map load back to the JavaFX thread together.
  private record MapPreview(Image image, MapVersionBean map) {}
}
