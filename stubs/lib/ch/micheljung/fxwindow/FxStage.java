/*
 * Stand-in for the FxStage class of the fxwindow library (ch.micheljung.fxwindow), which no
 * Maven repository serves. Only the members the client calls: an undecorated stage with its own
 * window buttons (minimise, maximise, close) over the content's top right corner, moved by dragging
 * the node named as its title bar and resized from its edges.
 */
package ch.micheljung.fxwindow;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import java.util.function.Function;

/** A stage whose window frame is drawn by the application. */
public class FxStage {

  private static final double RESIZE_MARGIN = 6;

  private final Stage stage;
  private final StackPane windowRoot = new StackPane();
  private HBox buttons;
  private Node titleBar;

  FxStage(Stage stage) {
    this.stage = stage;
  }

  /** Builds the frame; called by the window once its buttons exist. */
  void build(Node content, Builder builder) {
    WindowController controller = (WindowController) this;
    controller.minimizeButton.setOnAction(event -> stage.setIconified(true));
    controller.maximizeButton.setOnAction(event -> stage.setMaximized(!stage.isMaximized()));
    controller.restoreButton.setOnAction(event -> stage.setMaximized(false));
    controller.restoreButton.visibleProperty().bind(stage.maximizedProperty());
    controller.restoreButton.managedProperty().bind(stage.maximizedProperty());
    controller.maximizeButton.managedProperty().bind(controller.maximizeButton.visibleProperty());
    controller.closeButton.setOnAction(event -> stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST)));
    controller.minimizeButton.setVisible(builder.allowMinimize);
    controller.minimizeButton.setManaged(builder.allowMinimize);
    buttons = new HBox(controller.minimizeButton, controller.maximizeButton, controller.restoreButton, controller.closeButton);
    buttons.getStyleClass().add("window-buttons");
    buttons.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    buttons.setPickOnBounds(false);
    StackPane.setAlignment(buttons, Pos.TOP_RIGHT);
    windowRoot.getStyleClass().add("window-root");
    windowRoot.getChildren().setAll(content, buttons);
    installResize(builder.allowTopResize);
  }

  /** Starts a new undecorated window around the content. */
  public static Builder create(Node content) {
    return new Builder(new Stage(), content);
  }

  /** Turns the given (not yet shown) stage into an undecorated window around the content. */
  public static Builder configure(Stage stage, Node content) {
    return new Builder(stage, content);
  }

  public Stage getStage() {
    return stage;
  }

  /** The root of the scene: the content with the window buttons over its top right corner. */
  public Region getNonCaptionNode() {
    return windowRoot;
  }

  /** Makes the node (part of the content) the window's title bar: dragging it moves the window. */
  public FxStage setTitleBar(Node titleBar) {
    this.titleBar = titleBar;
    installMove(titleBar);
    return this;
  }

  public Node getTitleBar() {
    return titleBar;
  }

  private void installMove(Node handle) {
    double[] offset = new double[2];
    handle.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
      offset[0] = event.getScreenX() - stage.getX();
      offset[1] = event.getScreenY() - stage.getY();
    });
    handle.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
      if (!stage.isMaximized() && stage.getScene().getCursor() == Cursor.DEFAULT) {
        stage.setX(event.getScreenX() - offset[0]);
        stage.setY(event.getScreenY() - offset[1]);
      }
    });
    handle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
      if (event.getClickCount() == 2 && stage.isResizable()) {
        stage.setMaximized(!stage.isMaximized());
      }
    });
  }

  private void installResize(boolean allowTopResize) {
    double[] start = new double[6];
    Cursor[] edge = {Cursor.DEFAULT};
    windowRoot.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
      if (!stage.isResizable() || stage.isMaximized()) {
        edge[0] = Cursor.DEFAULT;
      } else {
        boolean left = event.getSceneX() < RESIZE_MARGIN;
        boolean right = event.getSceneX() > windowRoot.getWidth() - RESIZE_MARGIN;
        boolean top = allowTopResize && event.getSceneY() < RESIZE_MARGIN;
        boolean bottom = event.getSceneY() > windowRoot.getHeight() - RESIZE_MARGIN;
        edge[0] = top ? (left ? Cursor.NW_RESIZE : right ? Cursor.NE_RESIZE : Cursor.N_RESIZE)
            : bottom ? (left ? Cursor.SW_RESIZE : right ? Cursor.SE_RESIZE : Cursor.S_RESIZE)
            : left ? Cursor.W_RESIZE : right ? Cursor.E_RESIZE : Cursor.DEFAULT;
      }
      if (stage.getScene() != null) {
        stage.getScene().setCursor(edge[0]);
      }
    });
    windowRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      start[0] = event.getScreenX();
      start[1] = event.getScreenY();
      start[2] = stage.getX();
      start[3] = stage.getY();
      start[4] = stage.getWidth();
      start[5] = stage.getHeight();
    });
    windowRoot.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
      Cursor cursor = edge[0];
      if (cursor == Cursor.DEFAULT) {
        return;
      }
      event.consume();
      double dx = event.getScreenX() - start[0];
      double dy = event.getScreenY() - start[1];
      if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
        stage.setWidth(Math.max(stage.getMinWidth(), start[4] + dx));
      }
      if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
        stage.setHeight(Math.max(stage.getMinHeight(), start[5] + dy));
      }
      if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
        double width = Math.max(stage.getMinWidth(), start[4] - dx);
        stage.setX(start[2] + start[4] - width);
        stage.setWidth(width);
      }
      if (cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE) {
        double height = Math.max(stage.getMinHeight(), start[5] - dy);
        stage.setY(start[3] + start[5] - height);
        stage.setHeight(height);
      }
    });
  }

  /** Collects the window's options; {@link #apply()} builds it. */
  public static final class Builder {
    private final Stage stage;
    private final Node content;
    private Window owner;
    private Function<Parent, Scene> sceneFactory = Scene::new;
    private boolean allowMinimize = true;
    private boolean allowTopResize = true;

    private Builder(Stage stage, Node content) {
      this.stage = stage;
      this.content = content;
    }

    public Builder initOwner(Window owner) {
      this.owner = owner;
      return this;
    }

    public Builder withSceneFactory(Function<Parent, Scene> sceneFactory) {
      this.sceneFactory = sceneFactory;
      return this;
    }

    /** The native frame is never used here: the window always draws its own. */
    public Builder useNative(boolean useNative) {
      return this;
    }

    public Builder allowMinimize(boolean allowMinimize) {
      this.allowMinimize = allowMinimize;
      return this;
    }

    public Builder allowTopResize(boolean allowTopResize) {
      this.allowTopResize = allowTopResize;
      return this;
    }

    public FxStage apply() {
      if (owner != null) {
        stage.initOwner(owner);
      }
      if (!stage.isShowing()) {
        stage.initStyle(StageStyle.UNDECORATED);
      }
      WindowController window = new WindowController(stage, content, this);
      stage.setScene(sceneFactory.apply(window.getNonCaptionNode()));
      return window;
    }
  }
}
