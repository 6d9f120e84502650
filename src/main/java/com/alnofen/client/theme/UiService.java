/*
 * Builds views through fx2j builders found by ServiceLoader and takes each view's controller from
 * the Spring context. It picks the Ethereal variant of a view when the layout asks for one or when
 * only that variant exists. Scenes it creates or registers get the theme stylesheet and are
 * tracked weakly, so later colour changes reach all of them. The user's colours become CSS
 * variables prepended to a node's inline style, replacing the ones written before.
 */
package com.alnofen.client.theme;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences.LayoutDesign;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.ui.dialog.Dialog;
import io.github.sheikah45.fx2j.api.Fx2jBuilderFinder;
import io.github.sheikah45.fx2j.api.Fx2jLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.regex.Pattern;

/**
 * Loads the views (through the fx2j builders), makes their scenes with the theme's stylesheet and
 * applies the Ethereal colours the user chose.
 */
@Slf4j
@Service
public class UiService {

  public static final String STYLESHEET = "/theme/style.css";
  private static final String FXML_SUFFIX = ".fxml";
  private static final String ETHEREAL_SUFFIX = "_ethereal.fxml";
  /** The variables this service writes into a node's inline style; removed before they are written again. */
  private static final Pattern ETHEREAL_VARIABLES = Pattern.compile("(-ethereal-[a-z0-9-]+|-fx-accent):[^;]*;\\s*");

  private final I18n i18n;
  private final PreferencesService preferencesService;
  private final ApplicationContext applicationContext;
  /**
   * The builder finders are loaded once, when the service is created.
   */
  private final List<Fx2jBuilderFinder> builderFinders = ServiceLoader.load(Fx2jBuilderFinder.class).stream()
      .map(ServiceLoader.Provider::get).toList();
  /**
   * Weak references let closed scenes be collected; dead entries are pruned on each registration
   * and on each colour pass.
   */
  private final List<WeakReference<Scene>> registeredScenes = new ArrayList<>();

  public UiService(I18n i18n, PreferencesService preferencesService, ApplicationContext applicationContext) {
    this.i18n = i18n;
    this.preferencesService = preferencesService;
    this.applicationContext = applicationContext;
  }

  /**
   * Builds the view at the path (for example "theme/main.fxml") and returns its controller. With the
   * Ethereal layout, the "_ethereal" variant is used where one exists.
   */
  @SuppressWarnings("unchecked")
  public <T extends Controller<?>> T loadFxml(String relativePath) {
    Fx2jLoader loader = new Fx2jLoader();
    loader.setLocation(resolveLocation(relativePath));
    loader.setResources(i18n.getBundle());
    // The view's controller is made by controllerOf, so it comes from the Spring context with its
    // dependencies.
    loader.setControllerFactory(this::controllerOf);
    try {
      loader.load();
    } catch (IOException e) {
      // A view that fails to load surfaces as an unchecked exception naming the path.
      throw new UncheckedIOException("Could not load view " + relativePath, e);
    }
    // The cast is unchecked, so a wrong target type fails at the caller's assignment with a
    // ClassCastException.
    return (T) loader.getController();
  }

  /**
   * Builds the view at the path with a controller of the given class, for views that several
   * controllers share (the vault view for maps, mods and replays).
   */
  @SuppressWarnings("unchecked")
  public <T extends Controller<?>> T loadFxml(String relativePath, Class<?> controllerClass) {
    Fx2jLoader loader = new Fx2jLoader();
    loader.setLocation(resolveLocation(relativePath));
    loader.setResources(i18n.getBundle());
    // The controller of the given class is set before loading, and the factory stays for any other
    // controller the load requests.
    loader.setController(controllerOf(controllerClass));
    loader.setControllerFactory(this::controllerOf);
    try {
      loader.load();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not load view " + relativePath, e);
    }
    return (T) loader.getController();
  }

  /**
   * A new controller of the class from the context. A class that others extend (MainController and
   * MainEtherealController) matches several beans; the one of exactly that class is taken.
   */
  private Object controllerOf(Class<?> controllerClass) {
    String[] names = applicationContext.getBeanNamesForType(controllerClass);
    // When a subclass's bean also matches, getBeanNamesForType returns both names. getUserClass
    // looks through Spring's generated subclasses, so only the bean whose own class equals the
    // requested one is taken. If none equals it, the lookup by type below still sees several beans
    // and fails.
    if (names.length > 1) {
      for (String name : names) {
        if (ClassUtils.getUserClass(applicationContext.getType(name)) == controllerClass) {
          return applicationContext.getBean(name);
        }
      }
    }
    // With one matching bean or none, the context decides; a prototype-scoped controller is a new
    // instance each time.
    return applicationContext.getBean(controllerClass);
  }

  /** The location of the view, for the builder finder; the view needs no file. */
  URL resolveLocation(String relativePath) {
    // A leading slash is dropped, so both path forms resolve alike.
    String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
    // With the Ethereal layout, "theme/main.fxml" becomes "theme/main_ethereal.fxml" if a builder
    // exists for it; a path that already ends in "_ethereal.fxml" is kept.
    if (isEthereal() && path.endsWith(FXML_SUFFIX) && !path.endsWith(ETHEREAL_SUFFIX)) {
      String etherealPath = path.substring(0, path.length() - FXML_SUFFIX.length()) + ETHEREAL_SUFFIX;
      if (hasBuilder(etherealPath)) {
        path = etherealPath;
      }
    }
    if (!path.endsWith(ETHEREAL_SUFFIX) && !hasBuilder(path) && path.endsWith(FXML_SUFFIX)) {
      // A view built only in its Ethereal form is loaded by its plain name too.
      String etherealPath = path.substring(0, path.length() - FXML_SUFFIX.length()) + ETHEREAL_SUFFIX;
      if (hasBuilder(etherealPath)) {
        path = etherealPath;
      }
    }
    // A real classpath resource is preferred; otherwise the made-up file URL serves only as the
    // key for the builder finders.
    URL resource = getClass().getResource("/" + path);
    return resource != null ? resource : classpathUrl(path);
  }

  private boolean hasBuilder(String path) {
    URL url = classpathUrl(path);
    // A path has a builder if any finder returns one for its made-up URL.
    return builderFinders.stream().anyMatch(finder -> finder.findBuilder(url) != null);
  }

  private static URL classpathUrl(String path) {
    try {
      // "theme/main.fxml" gives "file:/theme/main.fxml"; no file needs to exist there.
      return new URL("file", null, "/" + path);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(path, e);
    }
  }

  private boolean isEthereal() {
    return preferencesService.getPreferences().getLayoutDesign() == LayoutDesign.ETHEREAL;
  }

  /** A scene for the root with the theme's stylesheet and the user's colours; it is registered. */
  public Scene createScene(Parent root) {
    Scene scene = new Scene(root);
    registerScene(scene);
    return scene;
  }

  /** Gives the scene the theme's stylesheet and the user's colours, now and when they change. */
  public void registerScene(Scene scene) {
    if (scene == null) {
      return;
    }
    URL stylesheet = getClass().getResource(STYLESHEET);
    // Compared by external form, so the stylesheet is added to a scene only once.
    if (stylesheet != null && !scene.getStylesheets().contains(stylesheet.toExternalForm())) {
      scene.getStylesheets().add(stylesheet.toExternalForm());
    }
    registeredScenes.removeIf(reference -> reference.get() == null);
    // An identity check, so registering a scene twice keeps a single entry.
    if (registeredScenes.stream().noneMatch(reference -> reference.get() == scene)) {
      registeredScenes.add(new WeakReference<>(scene));
    }
    if (scene.getRoot() != null) {
      applyEtherealPreferenceColorsTo(scene.getRoot());
    }
  }

  /** Shows the content in a dialog over the parent, titled. */
  public Dialog showInDialog(StackPane parent, Node content, String title) {
    Label heading = new Label(title);
    heading.getStyleClass().add("dialog-title");
    VBox layout = new VBox(10, heading, content);
    layout.getStyleClass().add("dialog-layout");
    layout.setPadding(new Insets(16));
    // The maximum size equals the preferred size, so the layout does not stretch to fill the
    // parent StackPane.
    layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    // The layout carries its own colours instead of relying on a scene pass.
    applyEtherealPreferenceColorsTo(layout);
    Dialog dialog = new Dialog(parent, layout);
    dialog.show();
    return dialog;
  }

  /** Writes the user's Ethereal colours as CSS variables into the node's style. */
  public void applyEtherealPreferenceColorsTo(Node node) {
    if (node == null) {
      return;
    }
    // Old variables are stripped and fresh ones prepended, so repeated calls do not pile up:
    // "-fx-accent: #00F; -fx-padding: 4;" keeps only "-fx-padding: 4;" ahead of the new ones. A
    // null style counts as empty.
    String style = node.getStyle() == null ? "" : ETHEREAL_VARIABLES.matcher(node.getStyle()).replaceAll("");
    node.setStyle(etherealVariables() + style);
  }

  /** Applies the colours to every registered scene and to the given nodes. */
  public void applyEtherealPreferenceColorsToRegisteredScenesAnd(Node... nodes) {
    registeredScenes.removeIf(reference -> reference.get() == null);
    for (WeakReference<Scene> reference : List.copyOf(registeredScenes)) {
      Scene scene = reference.get();
      if (scene != null && scene.getRoot() != null) {
        applyEtherealPreferenceColorsTo(scene.getRoot());
      }
    }
    for (Node node : nodes) {
      applyEtherealPreferenceColorsTo(node);
    }
  }

  /** Applies the colours to the open popups (menus, drop-downs) of the window. */
  public void applyEtherealPreferenceColorsToPopupsOwnedBy(Window owner) {
    if (owner == null) {
      return;
    }
    for (Window window : Window.getWindows()) {
      // Only popups whose owner is exactly this window are covered; a popup owned by another popup
      // is not.
      if (window instanceof PopupWindow popup && popup.getOwnerWindow() == owner && popup.getScene() != null) {
        applyEtherealPreferenceColorsTo(popup.getScene().getRoot());
      }
    }
  }

  /** Applies the colours to the popup's content, and again each time it shows. */
  public void applyEtherealPreferenceColorsForPopupShow(Popup popup, Node content) {
    applyEtherealPreferenceColorsTo(content);
    // setOnShowing replaces any handler set earlier on this popup. The colours are applied again
    // on each show, so preference changes made while it was hidden appear.
    popup.setOnShowing(event -> {
      applyEtherealPreferenceColorsTo(content);
      if (popup.getScene() != null) {
        applyEtherealPreferenceColorsTo(popup.getScene().getRoot());
      }
    });
  }

  private String etherealVariables() {
    WindowPrefs window = preferencesService.getPreferences().getMainWindow();
    String panel = colorOr(window.getEtherealPanelColor(), "#121212");
    String text = colorOr(window.getEtherealTextColor(), "#DCDCDC");
    String surface = colorOr(window.getEtherealPlaySurfaceColor(), "#2B2A2A");
    String backdrop = colorOr(window.getEtherealWindowBackdropColor(), "#161616");
    String accent = colorOr(window.getEtherealAccentColor(), "#FF0000");
    // The accent is parsed to derive translucent rgba variants of it.
    Color accentColor = Color.web(accent);
    return String.format(Locale.ROOT,
        "-ethereal-panel-color: %s; -ethereal-text-color: %s; -ethereal-play-surface-color: %s; "
            + "-ethereal-window-backdrop-color: %s; -fx-accent: %s; -ethereal-accent-overlay: %s; "
            + "-ethereal-accent-fill-12: %s; -ethereal-accent-fill-20: %s; -ethereal-accent-fill-30: %s; -ethereal-accent-fill-35: %s; ",
        panel, text, surface, backdrop, accent, rgba(accentColor, 0.5),
        rgba(accentColor, 0.12), rgba(accentColor, 0.20), rgba(accentColor, 0.30), rgba(accentColor, 0.35));
  }

  private static String colorOr(String value, String fallback) {
    // Blank or unparsable values fall back; a valid one is trimmed, so " #abc " becomes "#abc".
    if (value == null || value.isBlank()) {
      return fallback;
    }
    try {
      Color.web(value.trim());
      return value.trim();
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }

  private static String rgba(Color color, double alpha) {
    // Channels scale from 0–1 to 0–255 and are rounded: "#FF0000" at 0.5 gives
    // "rgba(255,0,0,0.50)", and Locale.ROOT keeps the decimal point a dot.
    return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)", Math.round(color.getRed() * 255),
        Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255), alpha);
  }
}
