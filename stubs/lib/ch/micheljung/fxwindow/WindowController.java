/*
 * Stand-in for the WindowController class of the fxwindow library (ch.micheljung.fxwindow), which
 * no Maven repository serves: the window frame's buttons, as the client reads them.
 */
package ch.micheljung.fxwindow;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/** The window built by {@link FxStage.Builder#apply()}, with the buttons of its frame. */
public class WindowController extends FxStage {

  public final Button minimizeButton = windowButton("minimize-button", "\u2013");
  public final Button maximizeButton = windowButton("maximize-button", "\u25A1");
  public final Button restoreButton = windowButton("restore-button", "\u2750");
  public final Button closeButton = windowButton("close-button", "\u2715");

  WindowController(Stage stage, Node content, FxStage.Builder builder) {
    super(stage);
    build(content, builder);
  }

  private static Button windowButton(String styleClass, String text) {
    Button button = new Button(text);
    button.getStyleClass().addAll("window-button", styleClass);
    button.setFocusTraversable(false);
    return button;
  }
}
