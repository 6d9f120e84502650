/*
 * Drives EmoticonsWindowController on the JavaFX thread with a mocked UiService that hands back a
 * mocked group controller, then captures the click callback that initialize passes to that group's
 * setGroup. A real Stage holds the message field and a button, and the button takes focus after
 * "gg" is typed, so the click arrives while the field is unfocused. Passing ":)" to the callback
 * must leave ":smile:" after the typed text, with nothing selected and the caret at the end.
 */
package com.alnofen.client.chat.emoticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.theme.UiService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** A click in the emoticons window adds the emoticon behind the typed message, which stays unselected. */
class EmoticonsWindowControllerTest {

  @Test
  @SuppressWarnings("unchecked")
  void emoticonGoesBehindTheTypedText() throws Exception {
    // Platform.startup throws IllegalStateException when the toolkit already runs, so several FX
    // tests in one JVM share a single toolkit.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    UiService uiService = mock(UiService.class);
    EmoticonsGroupController group = mock(EmoticonsGroupController.class);
    when(group.getRoot()).thenReturn(new VBox());
    // The path must match the one the controller asks for exactly, since any other loadFxml call
    // returns Mockito's default null.
    when(uiService.loadFxml("theme/chat/emoticons/emoticons_group.fxml")).thenReturn(group);
    EmoticonsWindowController controller = new EmoticonsWindowController(new EmoticonService(new ObjectMapper()), uiService);
    TextField messageField = new TextField();
    Button emoticonsButton = new Button();

    // Nodes, the stage and focus may only be touched on the FX thread, and onFxThread blocks until
    // the whole block has run there.
    onFxThread(() -> {
      controller.root = new VBox();
      controller.initialize();
      controller.setTextInputControl(messageField);
      Stage stage = new Stage();
      stage.setScene(new Scene(new VBox(messageField, emoticonsButton)));
      stage.show();
      messageField.requestFocus();
      messageField.setText("gg");
      // end() puts the caret after "gg", at position 2, so the insertion point is the end of the
      // typed text.
      messageField.end();
      // the emoticons button takes the focus when it opens the window
      emoticonsButton.requestFocus();
    });
    ArgumentCaptor<Consumer<String>> onClicked = ArgumentCaptor.forClass(Consumer.class);
    // Verifying here, after the first onFxThread has returned, relies on initialize having called
    // setGroup exactly once, with any group.
    verify(group).setGroup(any(), onClicked.capture());
    onFxThread(() -> onClicked.getValue().accept(":)"));

    // The expected text shows a space between "gg" and the code and one after it.
    assertEquals("gg :smile: ", messageField.getText());
    assertEquals("", messageField.getSelectedText());
    // The caret must sit at 11, the length of "gg :smile: ", which is 2 + 1 + 7 + 1 characters.
    assertEquals(messageField.getLength(), messageField.getCaretPosition());
  }

  /**
   * A FutureTask lets an exception thrown on the FX thread reach the test through get as an
   * ExecutionException, and the 10 second limit makes a stalled FX thread fail the test rather
   * than hang it.
   */
  private static void onFxThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(10, TimeUnit.SECONDS);
  }
}
