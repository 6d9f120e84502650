/*
 * Launches a JavaFX window that embeds an external native chat executable through NativeChatHost
 * and, depending on command-line flags, runs scripted checks against it. start builds a toolbar
 * and a two-tab TabPane whose first tab holds the host, queues the chat start, and then schedules
 * any requested keyboard, focus, navigation or general smoke test. Each test is a Timeline whose
 * KeyFrame handlers run on the FX thread; they inject real mouse and key input with a Robot, query
 * host state and Win32 windows through JNA, and record problems in the shared failed field. Each
 * test's last frame prints a verdict and ends the JVM with status 1 if anything failed and 0
 * otherwise.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.ui.dialog.Dialog;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Manual isolated manual check for Flutter Windows HWND embedding.
 *
 * <p>Usage: run with the FluffyChat Windows executable path as the program argument.</p>
 */
public final class NativeChatPrototype {
    /**
     * Hands control to the JavaFX launcher, which constructs PrototypeApplication and passes the
     * raw arguments through; the first argument must be the chat executable path.
     */
    public static void main(String[] args) {
        Application.launch(PrototypeApplication.class, args);
    }

    /**
     * Holds one host and a failed flag shared by every scripted step; once failed is set, steps
     * wrapped in keyboardStep are skipped, and each test's final frame reports failure and exits
     * with status 1.
     */
    public static final class PrototypeApplication extends Application {
        /**
         * Created in start and used by the toolbar buttons and every test; stop() closes hosts
         * through the static NativeChatHost.closeAll rather than through this field.
         */
        private NativeChatHost host;
        /**
         * Set by any failing step and never reset, so one failure marks the whole run failed; it
         * is written only from start and timeline handlers on the FX thread.
         */
        private boolean failed;

        /**
         * Validates arguments, builds the scene, then starts the chat and any scripted tests.
         * Flags are matched anywhere in the raw argument list, but get(0) is always taken as the
         * executable, so flags must come after the path.
         */
        @Override
        public void start(Stage stage) {
            // Rejected before anything is built, because get(0) below supplies the executable
            // path.
            if (getParameters().getRaw().isEmpty()) {
                throw new IllegalArgumentException("Pass the FluffyChat executable path");
            }
            // Flags can be combined; each schedules its own timeline, and whichever reaches its
            // final frame first ends the JVM for all of them.
            boolean keyboardSmoke = getParameters().getRaw().contains("--keyboard-smoke-test");
            boolean focusSmoke = getParameters().getRaw().contains("--focus-smoke-test");
            boolean navigationSmoke = getParameters().getRaw().contains("--navigation-smoke-test");
            // The three input-injecting tests need the system property
            // gaf.experimental.native-chat-preview set to true; Boolean.getBoolean returns false
            // when the property is absent or has any other value, and the launch then fails with
            // this exception.
            if ((keyboardSmoke || focusSmoke || navigationSmoke)
                    && !Boolean.getBoolean("gaf.experimental.native-chat-preview")) {
                throw new IllegalArgumentException(
                        "Keyboard smoke-test requires offline preview mode");
            }

            // Created before the controls because the status label binds to it and both buttons
            // call it.
            host = new NativeChatHost();

            Label status = new Label();
            // Bound rather than set, so every status change the host publishes shows up in the
            // toolbar without further wiring.
            status.textProperty().bind(host.statusProperty());
            status.setStyle("-fx-text-fill: #e8e8ed;");

            Button stop = new Button("Stop chat");
            stop.setOnAction(event -> host.close());
            Button start = new Button("Start chat");
            // Parsed once so the Start button and the automatic start below use the same
            // executable.
            Path exe = Path.of(getParameters().getRaw().get(0));
            // Start reuses the same relative log path as the automatic launch; being relative, it
            // resolves against the process working directory.
            start.setOnAction(event -> host.start(exe, Path.of("build/native-chat/fluffychat.log")));

            HBox toolbar = new HBox(12, start, stop, status);
            toolbar.setStyle("-fx-padding: 12; -fx-background-color: #292d38;");

            // The host node itself is the tab content, which lets the smoke test detach it by
            // clearing this tab's content and reattach it by setting it back.
            Tab chat = new Tab("Native chat", host);
            // Gives the other tab a JavaFX-owned text field, used to check that keyboard input
            // comes back to JavaFX when the chat is not shown.
            Tab other = new Tab("Other GAF section", new TextField("JavaFX keyboard focus test"));
            TabPane tabs = new TabPane(chat, other);
            // Tabs cannot be closed, so index 0 stays the chat tab for the steps that select tabs
            // by index.
            tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // Host visibility follows the chat tab's selection, so choosing the other tab hides
            // the host node and the tests then expect the native window hidden as well.
            host.visibleProperty().bind(chat.selectedProperty());
            BorderPane root = new BorderPane(tabs);
            root.setTop(toolbar);
            stage.setTitle("GAF · Native chat prototype");
            stage.setScene(new Scene(root, 1100, 760));
            // Closing the main window closes the host directly, in addition to stop() closing all
            // hosts at platform exit.
            stage.setOnHidden(event -> host.close());
            stage.show();

            // Queued with runLater, so the start runs on a later FX pulse after the stage has been
            // shown, not inside this start call.
            Platform.runLater(() -> host.start(exe, Path.of("build/native-chat/fluffychat.log")));

            // Timeline times count from each play() call made here, so every test's first frame
            // waits several seconds after the chat start was queued.
            if (keyboardSmoke) {
                runKeyboardSmokeTest(stage, root, toolbar);
            }
            if (focusSmoke) {
                runFocusSmokeTest(stage, toolbar);
            }
            if (navigationSmoke) {
                runNavigationSmokeTest(stage, root, tabs, other);
            }
            // The general smoke test first runs the synchronous keyboard guard check, which needs
            // no native window, before blocking input and starting its timeline.
            if (getParameters().getRaw().contains("--smoke-test")) {
                checkKeyboardGuard();
                // Block manual input while the scripted smoke test runs.
                toolbar.setDisable(true);
                // Event filters run in the capture phase, so consuming every mouse and key event
                // here stops it before it reaches any tab control or the host node.
                tabs.addEventFilter(javafx.scene.input.MouseEvent.ANY, event -> event.consume());
                tabs.addEventFilter(javafx.scene.input.KeyEvent.ANY, event -> event.consume());
                // Runs after the filters are installed, so only the Robot and the scripted
                // handlers act on the scene during the smoke test.
                runSmokeTest(stage, tabs);
            }
        }

        /**
         * Checks that hiding the chat by switching tabs, or detaching it from the scene, hands
         * keyboard input straight back to JavaFX, and that detaching keeps the chat process alive.
         * Between 6 and 14 seconds it raises the stage, clicks into the chat, switches tabs and
         * types A, returns and clicks the chat again, replaces the window centre with a detached
         * field and types B, then reports and exits.
         */
        private void runNavigationSmokeTest(
                Stage stage, BorderPane root, TabPane tabs, Tab other) {
            // The cast relies on start having built the other tab with a TextField as its content.
            TextField input = (TextField) other.getContent();
            // Cleared so the later check can expect exactly "a"; the field was created with
            // placeholder text.
            input.clear();
            // Becomes the whole centre of the window at 12 seconds, which removes the tab pane,
            // and the host with it, from the scene.
            TextField detachedInput = new TextField();
            Robot robot = new Robot();
            // Frames fire in time order; the 6 s frame and the final 14 s frame are not wrapped in
            // keyboardStep, so they run even after a failure.
            Timeline test = new Timeline(
                    new KeyFrame(Duration.seconds(6), event -> {
                        // Only raises and focuses the stage, so no foreground check is needed
                        // before it.
                        stage.toFront();
                        stage.requestFocus();
                    }),
                    new KeyFrame(Duration.seconds(8), event -> keyboardStep(() -> {
                        // Attachment is checked before the first click, because clicking the host
                        // area without an attached chat would only hit JavaFX.
                        if (!host.isAttached()) {
                            throw new IllegalStateException("Native chat has not attached");
                        }
                        clickPreviewInput(robot);
                    })),
                    new KeyFrame(Duration.seconds(9), event -> keyboardStep(() -> {
                        requireTestForeground();
                        // The 8 s click must have moved keyboard focus into the native window
                        // before the hide is tested.
                        if (!host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Native chat did not receive focus");
                        }
                        // The view is hidden before the tab switch, and the A press follows only
                        // 0.2 s later, so the check at 10 s shows JavaFX receives keys almost at
                        // once.
                        host.hideView();
                        tabs.getSelectionModel().select(other);
                        input.requestFocus();
                    })),
                    new KeyFrame(Duration.seconds(9.2), event -> keyboardStep(() ->
                            pressTestKey(robot, KeyCode.A))),
                    new KeyFrame(Duration.seconds(10), event -> keyboardStep(() -> {
                        // Exactly one lowercase a is expected, since the field was cleared and
                        // Robot pressed A once without Shift.
                        if (!"a".equals(input.getText())) {
                            throw new IllegalStateException("Hidden chat blocked JavaFX typing");
                        }
                        // Passing false asserts that the native window is now hidden as well.
                        host.verifyNativeState(false);
                        System.out.println(
                                "NAVIGATION PASS: hidden chat immediately returns keyboard input");
                        // Index 0 is the chat tab; selecting it makes the host visible again
                        // through the binding in start before the 11 s click.
                        tabs.getSelectionModel().select(0);
                    })),
                    new KeyFrame(Duration.seconds(11), event -> keyboardStep(() -> clickPreviewInput(robot))),
                    new KeyFrame(Duration.seconds(12), event -> {
                        // Native focus must be back in the chat before the detach, otherwise the
                        // later B check would not show that detaching releases the keyboard.
                        keyboardStep(() -> {
                            requireTestForeground();
                            if (!host.nativeOwnsKeyboard()) {
                                throw new IllegalStateException("Native focus did not return to chat");
                            }
                            // Replacing the centre drops the TabPane and the host from the scene
                            // graph while the chat process keeps running.
                            root.setCenter(detachedInput);
                            detachedInput.requestFocus();
                        });
                    }),
                    new KeyFrame(Duration.seconds(12.2), event -> keyboardStep(() ->
                            pressTestKey(robot, KeyCode.B))),
                    new KeyFrame(Duration.seconds(13), event -> keyboardStep(() -> {
                        // B must reach the detached JavaFX field, which means the detached host no
                        // longer holds the keyboard.
                        if (!"b".equals(detachedInput.getText())) {
                            throw new IllegalStateException("Detached chat blocked JavaFX typing");
                        }
                        host.verifyNativeState(false);
                        // The code treats a process id of -1 as a stopped session, so detaching
                        // must leave a real id in place.
                        if (host.processId() == -1) {
                            throw new IllegalStateException("Navigation stopped the chat session");
                        }
                        System.out.println("NAVIGATION PASS: detached chat returns input and keeps its session alive");
                    })),
                    new KeyFrame(Duration.seconds(14), event -> {
                        // Prints the verdict, then Platform.exit followed by System.exit, so the
                        // exit code reflects failed.
                        System.out.println(failed ? "NAVIGATION FAILED" : "NAVIGATION PASS");
                        stage.close();
                        Platform.exit();
                        System.exit(failed ? 1 : 0);
                    }));
            test.play();
        }

        /**
         * Checks focus handoff between the native window and JavaFX across real window
         * deactivation: click into the chat and type, activate a second stage of this process,
         * reactivate and expect native focus restored, click a toolbar field and type, switch away
         * and back again, and expect that field to keep focus. Frames are two seconds apart, from
         * 10 to 24 seconds.
         */
        private void runFocusSmokeTest(Stage stage, HBox toolbar) {
            TextField fxInput = new TextField();
            fxInput.setPromptText("JavaFX focus return target");
            fxInput.setPrefWidth(180);
            // Adding the target to the toolbar keeps it in the same stage as the chat, so clicking
            // it moves focus within one window rather than between windows.
            toolbar.getChildren().add(fxInput);
            // A second stage of this process; requireOtherForeground checks its title and process
            // id so that injected activation only ever involves this prototype's own windows.
            Stage other = new Stage();
            other.setTitle("GAF focus test - other window");
            other.setScene(new Scene(new TextField("Temporary test window; returns automatically"), 420, 100));
            Robot robot = new Robot();
            System.out.println("FOCUS TEST: leave this prototype active; only its own two windows will receive input");
            // Each frame but the last goes through keyboardStep, so once one fails the rest only
            // skip and the 24 s frame still reports and exits.
            Timeline test = new Timeline(
                    new KeyFrame(Duration.seconds(10), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (!host.isAttached()) {
                            throw new IllegalStateException("Native chat has not attached");
                        }
                        clickPreviewInput(robot);
                    })),
                    new KeyFrame(Duration.seconds(12), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (!host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Native click did not focus Flutter");
                        }
                        // These keys go to the native window, which the check just above showed
                        // owns the keyboard.
                        pressTestKey(robot, KeyCode.A);
                        pressTestKey(robot, KeyCode.ENTER);
                        // Showing and focusing the second stage deactivates the main stage, which
                        // is the situation the 14 s frame examines.
                        other.show();
                        other.requestFocus();
                    })),
                    new KeyFrame(Duration.seconds(14), event -> keyboardStep(() -> {
                        // Verified first so the activation that follows only happens while this
                        // process's own temporary window is in front.
                        requireOtherForeground(other);
                        // While another window is active the chat must not report keyboard
                        // ownership.
                        if (host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Chat claims focus while another window is active");
                        }
                        // Reactivating the main stage is expected to restore native focus to the
                        // chat, since the chat held it before deactivation.
                        stage.requestFocus();
                    })),
                    new KeyFrame(Duration.seconds(16), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (!host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Activation did not restore the previous native focus");
                        }
                        pressTestKey(robot, KeyCode.B);
                        pressTestKey(robot, KeyCode.ENTER);
                        capture(stage, "focus-return-embedded.png");
                        System.out.println("FOCUS PASS: Flutter HWND restored after real window deactivation/activation");
                        // localToScreen turns the field's centre into the screen coordinates that
                        // Robot.mouseMove expects.
                        var center = fxInput.localToScreen(fxInput.getWidth() / 2, fxInput.getHeight() / 2);
                        robot.mouseMove(center);
                        robot.mouseClick(MouseButton.PRIMARY);
                    })),
                    new KeyFrame(Duration.seconds(18), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Click on JavaFX did not restore its focus");
                        }
                        // C goes to the JavaFX field; the 22 s frame only requires the field to be
                        // non-empty, since it starts with prompt text but no text.
                        pressTestKey(robot, KeyCode.C);
                        // A second deactivation, this time with JavaFX rather than the chat
                        // holding focus, tests that the restore does not prefer the chat.
                        other.requestFocus();
                    })),
                    new KeyFrame(Duration.seconds(20), event -> keyboardStep(() -> {
                        requireOtherForeground(other);
                        // Reactivation after the 20 s check; the 22 s frame then expects JavaFX,
                        // not the chat, to keep the keyboard.
                        stage.requestFocus();
                    })),
                    new KeyFrame(Duration.seconds(22), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Chat stole focus from the previously selected JavaFX field");
                        }
                        // Non-empty text proves the C press landed in the JavaFX field after the
                        // click.
                        if (fxInput.getText().isEmpty()) {
                            throw new IllegalStateException("JavaFX field did not receive keyboard input");
                        }
                        System.out.println("FOCUS PASS: explicit JavaFX selection survives another activation");
                    })),
                    new KeyFrame(Duration.seconds(24), event -> {
                        System.out.println(failed
                                ? "FOCUS FAILED"
                                : "FOCUS PASS: native restore / JavaFX return / foreground safety");
                        other.close();
                        stage.close();
                        Platform.exit();
                        // The temporary stage is closed before the main stage so both windows go
                        // before exit.
                        System.exit(failed ? 1 : 0);
                    }));
            test.play();
        }

        /**
         * Refuses to continue unless the foreground window belongs to this process and its title
         * equals the temporary stage's title exactly.
         */
        private void requireOtherForeground(Stage other) {
            var user32 = com.sun.jna.platform.win32.User32.INSTANCE;
            var foreground = user32.GetForegroundWindow();
            var ref = new com.sun.jna.ptr.IntByReference();
            // Fills ref with the id of the process that owns the foreground window.
            user32.GetWindowThreadProcessId(foreground, ref);
            char[] title = new char[256];
            // Copies at most 255 characters plus a terminating NUL; Native.toString stops at the
            // first NUL, so a longer title would be cut and not match.
            user32.GetWindowText(foreground, title, title.length);
            // Both the process id and the title must match; either mismatch throws, and
            // keyboardStep records it as a failure.
            if (ref.getValue() != com.sun.jna.platform.win32.Kernel32
                    .INSTANCE.GetCurrentProcessId()
                    || !other.getTitle().equals(com.sun.jna.Native.toString(title))) {
                throw new IllegalStateException("Temporary test window is not foreground; refusing activation/input");
            }
        }

        /**
         * Checks that Enter typed into the native chat does not activate a focused JavaFX button,
         * and that JavaFX keyboard handling returns after clicking that button. The button's
         * action count in actions[0] must stay 0 after two native Enter presses, become 1 after
         * the mouse click, and 2 after Space on the now focused button.
         */
        private void runKeyboardSmokeTest(Stage stage, BorderPane root, HBox toolbar) {
            // A one-element array so the lambdas can change the count.
            int[] actions = {0};
            javafx.scene.control.Button sidebar = new javafx.scene.control.Button("Sidebar toggle");
            VBox rail = new VBox(sidebar);
            rail.setPrefWidth(120);
            root.setLeft(rail);
            sidebar.setOnAction(event -> {
                actions[0]++;
                // Odd counts widen the rail to 180 px and even counts restore 120 px, so each
                // toggle is visible on screen; for example, after one action the rail is 180 px.
                rail.setPrefWidth(actions[0] % 2 == 1 ? 180 : 120);
            });
            // Disabled so manual clicks on the toolbar cannot disturb the count; the toolbar takes
            // no part in this test.
            toolbar.setDisable(true);
            Robot robot = new Robot();
            Timeline test = new Timeline(
                    new KeyFrame(Duration.seconds(8), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (!host.isAttached()) {
                            throw new IllegalStateException("Native chat has not attached");
                        }
                        // Focus is put on the button first, so any Enter that leaked to JavaFX
                        // would fire it and change actions[0].
                        sidebar.requestFocus();
                        if (stage.getScene().getFocusOwner() != sidebar) {
                            throw new IllegalStateException("Sidebar did not get JavaFX focus");
                        }
                        clickPreviewInput(robot);
                    })),
                    new KeyFrame(Duration.seconds(9), event -> keyboardStep(() -> {
                        requireTestForeground();
                        if (!host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException("Click did not focus the native chat window");
                        }
                        // Logs which node JavaFX still considers focused while the native window
                        // holds the keyboard.
                        System.out.println("KEYBOARD native HWND focused; FX focusOwner="
                                + stage.getScene().getFocusOwner().getClass().getSimpleName());
                        pressTestKey(robot, KeyCode.A);
                        pressTestKey(robot, KeyCode.ENTER);
                    })),
                    new KeyFrame(Duration.seconds(10), event -> keyboardStep(() -> {
                        // Zero actions means neither the A nor the Enter keystroke reached the
                        // focused JavaFX button.
                        if (actions[0] != 0) {
                            throw new IllegalStateException("Native Enter toggled the JavaFX sidebar");
                        }
                        pressTestKey(robot, KeyCode.B);
                        pressTestKey(robot, KeyCode.ENTER);
                    })),
                    new KeyFrame(Duration.seconds(11), event -> keyboardStep(() -> {
                        if (actions[0] != 0) {
                            throw new IllegalStateException("Second native Enter toggled the JavaFX sidebar");
                        }
                        capture(stage, "keyboard-embedded.png");
                        requireTestForeground();
                        // Clicks the centre of the button, which fires it once and should move the
                        // keyboard back to JavaFX.
                        var center = sidebar.localToScreen(sidebar.getWidth() / 2, sidebar.getHeight() / 2);
                        robot.mouseMove(center);
                        robot.mouseClick(MouseButton.PRIMARY);
                    })),
                    new KeyFrame(Duration.seconds(12), event -> keyboardStep(() -> {
                        // After the click the button has fired exactly once and the native window
                        // must no longer own the keyboard.
                        if (actions[0] != 1 || host.nativeOwnsKeyboard()) {
                            throw new IllegalStateException(
                                    "Sidebar click did not restore JavaFX focus");
                        }
                        // Space fires a focused JavaFX Button, so if JavaFX has the keyboard back
                        // the count reaches 2.
                        pressTestKey(robot, KeyCode.SPACE);
                    })),
                    new KeyFrame(Duration.seconds(13), event -> {
                        // Not wrapped in keyboardStep, so it always runs; the !failed guard avoids
                        // a second message when an earlier step already failed.
                        if (!failed && actions[0] != 2) {
                            failed = true;
                            System.err.println(
                                    "KEYBOARD FAILED: JavaFX button keyboard handling did not return");
                        }
                        System.out.println(failed
                                ? "KEYBOARD FAILED"
                                : "KEYBOARD PASS: two native Enter sends / no sidebar action / JavaFX keyboard restored");
                        stage.close();
                        Platform.exit();
                        System.exit(failed ? 1 : 0);
                    }));
            test.play();
        }

        /**
         * Runs one scripted step unless the run has already failed, turning any RuntimeException
         * into a recorded failure instead of letting it escape into the Timeline, so no further
         * Robot input is sent after a failure.
         */
        private void keyboardStep(Runnable action) {
            if (failed) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException error) {
                failed = true;
                System.err.println("KEYBOARD FAILED: " + error.getMessage());
            }
        }

        /**
         * Every injected key and click goes through this check first, so Robot never sends input
         * while another application's window is in front.
         */
        private void requireTestForeground() {
            if (!host.ownsForegroundWindow()) {
                throw new IllegalStateException(
                        "Test window is not foreground; refusing to inject input");
            }
        }

        /**
         * Press and release are sent back to back, giving one keystroke to whichever window has
         * keyboard focus.
         */
        private void pressTestKey(Robot robot, KeyCode code) {
            requireTestForeground();
            robot.keyPress(code);
            robot.keyRelease(code);
        }

        /**
         * Clicks 500 px from the host's left edge and 32 px above its bottom edge; for a 700 px
         * tall host that is host point (500, 668), converted to screen coordinates. The point lies
         * inside the host only when it is wider than 500 px.
         */
        private void clickPreviewInput(Robot robot) {
            requireTestForeground();
            var point = host.localToScreen(500, host.getHeight() - 32);
            robot.mouseMove(point);
            robot.mouseClick(MouseButton.PRIMARY);
        }

        /**
         * Runs the longest scripted check: embedding, repair of same-size position drift, bounds
         * tracking during animations, tab switching, detaching, minimising, an owned modal stage,
         * popups beside and over the chat, an in-scene overlay, and a JavaFX dialog above the chat
         * that must receive typed keys. Frames from 11 to 35 seconds check native visibility or
         * focus through the host and record failures without stopping later frames.
         */
        private void runSmokeTest(Stage stage, TabPane tabs) {
            // One-element arrays so the lambdas can change them; frameVerifier does nothing unless
            // animatingBounds is true.
            boolean[] animatingBounds = {false};
            int[] checkedFrames = {0};
            // Registered as a post-layout pulse listener, so after each layout pass it checks that
            // the native window already matches the host's new bounds in that same pulse, and
            // counts each passing pulse.
            Runnable frameVerifier = () -> {
                if (!animatingBounds[0] || failed) {
                    return;
                }
                try {
                    host.verifyNativeState(true);
                    checkedFrames[0]++;
                } catch (RuntimeException error) {
                    failed = true;
                    System.err.println("SMOKE FAILED: bounds lagged behind JavaFX pulse: "
                            + error.getMessage());
                }
            };
            // Starts at 60 px and is later animated to 280 px to resize the host on every frame.
            Region sidebar = new Region();
            sidebar.setMinWidth(0);
            sidebar.setPrefWidth(60);
            // Region.USE_PREF_SIZE is Double.NEGATIVE_INFINITY, so this pins the maximum width to
            // the animated preferred width.
            sidebar.setMaxWidth(Double.NEGATIVE_INFINITY);
            // The cast relies on start having made a BorderPane the scene root.
            BorderPane root = (BorderPane) stage.getScene().getRoot();
            // A window-modal stage owned by the main stage, used at 26 and 27 s to check that the
            // chat stays visible yet does not take the keyboard behind it.
            Stage profile = new Stage();
            profile.initOwner(stage);
            profile.initModality(Modality.WINDOW_MODAL);
            profile.setTitle("GAF owned profile fixture");
            Label profileLabel = new Label("Owned modal profile - chat stays visible behind it");
            profileLabel.setStyle("-fx-background-color: #227755; -fx-padding: 30;");
            profile.setScene(new Scene(profileLabel, 460, 120));
            // One popup is shown beside the stage and the other over the chat, to check both
            // placements.
            Popup outsidePopup = new Popup();
            Popup overlappingPopup = new Popup();
            outsidePopup.getContent().add(new Label("Outside chat fixture"));
            Label overlappingLabel =
                    new Label("Overlapping connection menu - chat stays visible");
            overlappingLabel.setStyle(
                    "-fx-background-color: #227755; -fx-text-fill: white; -fx-padding: 30;");
            overlappingPopup.getContent().add(overlappingLabel);

            VBox overlay =
                    new VBox(
                            new Label("In-scene profile/options fixture"),
                            new TextField("FX menu input"));
            overlay.setStyle("-fx-background-color: #227755; -fx-padding: 20;");
            overlay.setPrefSize(280, 160);
            overlay.setMaxSize(280, 160);
            // Registers the overlay with the host; the frames at 33 and 34 s then expect a point
            // inside it to read as overlay only while it is visible.
            NativeChatHost.protectSceneOverlay(overlay);
            // The tab pane is wrapped in a StackPane so the overlay and the dialog can layer above
            // it; the stack replaces the tab pane as the window centre further down.
            StackPane stack = new StackPane(tabs);
            StackPane.setAlignment(overlay, Pos.BOTTOM_LEFT);
            // Hidden until 32 s, and added after the tab pane so it stacks on top of it.
            overlay.setVisible(false);
            stack.getChildren().add(overlay);
            TextField modalInput = new TextField("Private note fixture");
            VBox modalContent = new VBox(new Label("Note / Boosty modal fixture"), modalInput);
            modalContent.setStyle("-fx-background-color: #227755; -fx-padding: 20;");
            // Built on the stack with the NONE transition and shown at 34 s while the chat holds
            // native focus.
            Dialog modal = new Dialog(stack, modalContent, Dialog.DialogTransition.NONE);
            // Focus and a caret at the end of the field let a typed key append after the existing
            // text, which the 34.3 s frame detects as changed text.
            modal.setOnDialogOpened(event -> {
                modalInput.requestFocus();
                modalInput.positionCaret(modalInput.getLength());
            });
            // The stack, holding the tab pane, replaces the tab pane in the centre, so tab
            // switching still works inside it.
            root.setCenter(stack);
            // From here frameVerifier runs after every layout pulse, but it only checks while an
            // animation has set animatingBounds.
            stage.getScene().addPostLayoutPulseListener(frameVerifier);
            // KeyFrames fire by time, not by their place in this list; the 33.5 s frame, listed
            // after the 34 s one, runs before it.
            Timeline test =
                    new Timeline(
                            new KeyFrame(Duration.seconds(11), event -> tabs.getSelectionModel().select(0)),
                            new KeyFrame(Duration.seconds(12), event -> {
                                // Without an attached chat none of the checks mean anything, so
                                // this frame stops early; later frames still run and record their
                                // own failures.
                                if (!host.isAttached()) {
                                    failed = true;
                                    System.err.println("SMOKE FAILED: " + host.statusProperty().get());
                                    return;
                                }
                                checkVisibility(true);
                                System.out.println("SMOKE attached pid=" + host.processId());
                                // Screenshots go to build/native-chat alongside the chat log.
                                capture(stage, "embedded.png");
                                // Shrinks the stage to 920 by 640, forcing a relayout just before
                                // the drift step at 12.5 s.
                                stage.setWidth(920);
                                stage.setHeight(640);
                            }),
                            new KeyFrame(Duration.seconds(12.5), event -> {
                                try {
                                    // Any failure here, including a drift that went undetected, is
                                    // recorded and the timeline continues.
                                    displaceNativeWindow(stage);
                                } catch (RuntimeException error) {
                                    failed = true;
                                    System.err.println("SMOKE FAILED: drift fixture: " + error.getMessage());
                                }
                            }),
                            new KeyFrame(Duration.seconds(12.8), event -> {
                                checkVisibility(true);
                                // Turns on per-pulse checking for the 300 ms animation of the
                                // host's translateX to 24 px; when it ends, the flag is cleared
                                // and the translation reset to 0.
                                animatingBounds[0] = true;
                                Timeline animation =
                                        new Timeline(
                                                new KeyFrame(
                                                        Duration.millis(300),
                                                        new KeyValue(
                                                                host.translateXProperty(), 24.0)));
                                animation.setOnFinished(done -> {
                                    animatingBounds[0] = false;
                                    host.setTranslateX(0);
                                });
                                animation.play();
                            }),
                            new KeyFrame(Duration.seconds(13.7), event -> {
                                checkVisibility(true);
                                // At least two verified pulses are required; fewer means too
                                // little of the animation was sampled. At 60 pulses a second a 300
                                // ms animation gives about 18 samples.
                                if (checkedFrames[0] < 2) {
                                    failed = true;
                                    System.err.println(
                                            "SMOKE FAILED: insufficient animation pulse samples");
                                } else if (!failed) {
                                    System.out.println(
                                            "SMOKE PASS: native drift repaired / animated bounds checked on "
                                                    + checkedFrames[0]
                                                    + " pulses");
                                }
                            }),
                            new KeyFrame(Duration.seconds(14), event -> tabs.getSelectionModel().select(1)),
                            new KeyFrame(Duration.seconds(15), event -> {
                                // The other tab was selected at 14 s, so through the binding in
                                // start the host is hidden and the native window must be hidden
                                // too.
                                checkVisibility(false);
                                capture(stage, "other-tab.png");
                            }),
                            new KeyFrame(Duration.seconds(16), event -> tabs.getSelectionModel().select(0)),
                            new KeyFrame(Duration.seconds(16.2), event -> {
                                // Metrics are reset first so the timings printed at 17 s cover
                                // only the sidebar animation.
                                host.resetResizeMetrics();
                                root.setLeft(sidebar);
                                // Per-pulse checks cover the sidebar growing from 60 to 280 px,
                                // which resizes the host on each frame.
                                animatingBounds[0] = true;
                                Timeline animation =
                                        new Timeline(
                                                new KeyFrame(
                                                        Duration.millis(300),
                                                        new KeyValue(
                                                                sidebar.prefWidthProperty(),
                                                                280.0)));
                                animation.setOnFinished(done -> animatingBounds[0] = false);
                                animation.play();
                            }),
                            new KeyFrame(Duration.seconds(17), event -> {
                                // The sidebar animation finished by about 16.5 s, so this check
                                // sees the final size.
                                checkVisibility(true);
                                System.out.println("SMOKE sidebar resize timings: " + host.resizeMetrics());
                                capture(stage, "resized.png");
                                // Removing the sidebar restores the width before the next frames,
                                // which clear tab 0's content at 18 s, set it back at 20 s, and
                                // minimise and restore the stage at 22 and 24 s, each followed a
                                // second later by a visibility check.
                                root.setLeft(null);
                            }),
                            new KeyFrame(Duration.seconds(18), event -> tabs.getTabs().get(0).setContent(null)),
                            new KeyFrame(Duration.seconds(19), event -> checkVisibility(false)),
                            new KeyFrame(Duration.seconds(20), event -> tabs.getTabs().get(0).setContent(host)),
                            new KeyFrame(Duration.seconds(21), event -> checkVisibility(true)),
                            new KeyFrame(Duration.seconds(22), event -> stage.setIconified(true)),
                            new KeyFrame(Duration.seconds(23), event -> checkVisibility(false)),
                            new KeyFrame(Duration.seconds(24), event -> stage.setIconified(false)),
                            new KeyFrame(Duration.seconds(25), event -> checkVisibility(true)),
                            new KeyFrame(
                                    Duration.seconds(26), event -> profile.show()),
                            new KeyFrame(
                                    Duration.seconds(27),
                                    event -> {
                                        // The owned modal profile shown at 26 s must leave the
                                        // chat visible, and the native window must not claim the
                                        // keyboard while it is open.
                                        checkVisibility(true);
                                        if (host.nativeOwnsKeyboard()) {
                                            failed = true;
                                            System.err.println(
                                                    "SMOKE FAILED: native keyboard claimed "
                                                            + "during owned modal profile");
                                        }
                                        capture(stage, "owned-profile.png");
                                        profile.close();
                                    }),
                            new KeyFrame(
                                    Duration.seconds(28),
                                    event -> {
                                        checkVisibility(true);
                                        // Placed 180 px left of the stage's left edge, so this
                                        // popup lies outside the chat, which must stay visible.
                                        outsidePopup.show(
                                                stage,
                                                stage.getX() - 180,
                                                stage.getY() + 50);
                                    }),
                            new KeyFrame(
                                    Duration.seconds(29),
                                    event -> {
                                        checkVisibility(true);
                                        outsidePopup.hide();
                                        // The host's layout bounds in screen space place the
                                        // second popup 50 px inside the chat's top-left corner,
                                        // overlapping it.
                                        Bounds bounds = host.localToScreen(host.getLayoutBounds());
                                        overlappingPopup.show(
                                                stage,
                                                bounds.getMinX() + 50,
                                                bounds.getMinY() + 50);
                                    }),
                            new KeyFrame(
                                    Duration.seconds(30),
                                    event -> {
                                        checkVisibility(true);
                                        // An overlapping popup must not let the native window
                                        // claim the keyboard.
                                        if (host.nativeOwnsKeyboard()) {
                                            failed = true;
                                            System.err.println(
                                                    "SMOKE FAILED: native keyboard claimed "
                                                            + "during overlapping menu");
                                        }
                                        capture(
                                                stage,
                                                "owned-connection-popup.png");
                                        overlappingPopup.hide();
                                    }),
                            new KeyFrame(
                                    Duration.seconds(31), event -> checkVisibility(true)),
                            new KeyFrame(Duration.seconds(32), event -> overlay.setVisible(true)),
                            new KeyFrame(
                                    Duration.seconds(33),
                                    event -> {
                                        // With the overlay shown at 32 s at the bottom-left of the
                                        // stack, a point 50 px inside its top-left corner must
                                        // read as overlay (true), and a point 50 px beyond its
                                        // right edge as chat (false); a 280 px wide overlay at x 0
                                        // gives x 50 and x 330.
                                        checkVisibility(true);
                                        try {
                                            Bounds bounds =
                                                    overlay.localToScene(overlay.getBoundsInLocal());
                                            host.verifyOverlayPoint(
                                                    bounds.getMinX() + 50,
                                                    bounds.getMinY() + 50,
                                                    true);
                                            host.verifyOverlayPoint(
                                                    bounds.getMaxX() + 50,
                                                    bounds.getMinY() + 50,
                                                    false);
                                            System.out.println(
                                                    "SMOKE PASS: in-scene panel hole / uncovered chat remains visible");
                                        } catch (RuntimeException error) {
                                            failed = true;
                                            System.err.println("SMOKE FAILED: overlay region");
                                        }
                                        // Hiding the overlay here lets the 34 s frame check that
                                        // its area reverts to chat.
                                        overlay.setVisible(false);
                                    }),
                            new KeyFrame(
                                    Duration.seconds(34),
                                    event -> {
                                        checkVisibility(true);
                                        try {
                                            Bounds bounds =
                                                    overlay.localToScene(overlay.getBoundsInLocal());
                                            // The same inside point must read as chat once the
                                            // overlay is hidden.
                                            host.verifyOverlayPoint(
                                                    bounds.getMinX() + 50,
                                                    bounds.getMinY() + 50,
                                                    false);
                                            System.out.println(
                                                    "SMOKE PASS: chat region restored after panel close");
                                        } catch (RuntimeException error) {
                                            failed = true;
                                            System.err.println("SMOKE FAILED: overlay restore");
                                        }
                                        // Relies on the 33.5 s frame having put focus into the
                                        // native window; that frame runs first because of its
                                        // earlier time.
                                        try {
                                            if (!host.nativeOwnsKeyboard()) {
                                                throw new IllegalStateException(
                                                        "Fixture did not establish native focus");
                                            }
                                        } catch (RuntimeException error) {
                                            failed = true;
                                            System.err.println(
                                                    "SMOKE FAILED: modal native focus setup");
                                        }
                                        // Shown while the native window holds focus, so the later
                                        // checks prove the dialog takes focus from the chat.
                                        modal.show();
                                    }),
                            new KeyFrame(
                                    Duration.seconds(33.5),
                                    event -> {
                                        // Runs at 33.5 s. It finds this stage's top-level window
                                        // by process id and title, brings it to the foreground,
                                        // then searches its children for the chat's runner window.
                                        stage.requestFocus();
                                        // The cast narrows the long pid to the int that findWindow
                                        // takes.
                                        var parent = NativeChatHost.findWindow((int) ProcessHandle.current()
                                                        .pid(),
                                                stage.getTitle(),
                                                true);
                                        com.sun.jna.platform.win32.User32
                                                .INSTANCE.SetForegroundWindow(parent);
                                        // EnumChildWindows calls the callback once per child
                                        // window; returning false stops the enumeration after the
                                        // first match.
                                        com.sun.jna.platform.win32.User32.INSTANCE.EnumChildWindows(
                                                parent,
                                                (window, ignored) -> {
                                                    var pid = new com.sun.jna.ptr.IntByReference();
                                                    com.sun.jna.platform.win32.User32.INSTANCE
                                                            .GetWindowThreadProcessId(
                                                                    window, pid);
                                                    char[] className = new char[256];
                                                    com.sun.jna.platform.win32.User32.INSTANCE
                                                            .GetClassName(
                                                                    window,
                                                                    className,
                                                                    className.length);
                                                    // A child matches only if it belongs to the chat
                                                    // process and has the runner window class, so no
                                                    // other process's window is messaged.
                                                    if (pid.getValue()
                                                                    == host.processId()
                                                            && com.sun.jna.Native.toString(className)
                                                                    .equals(
                                                                            "FLUTTER_RUNNER_WIN32_WINDOW")) {
                                                        // Posts message code 0x8474 to the runner with this
                                                        // process's pid as WPARAM and zero as LPARAM;
                                                        // PostMessage queues it and returns without waiting.
                                                        com.sun.jna.platform.win32.User32
                                                                .INSTANCE.PostMessage(
                                                                        window,
                                                                        0x8474,
                                                                        new com.sun.jna.platform.win32
                                                                                .WinDef.WPARAM(
                                                                                ProcessHandle
                                                                                        .current()
                                                                                        .pid()),
                                                                        new com.sun.jna.platform.win32
                                                                                .WinDef.LPARAM(0));
                                                        // Stops enumeration once the runner has been
                                                        // messaged.
                                                        return false;
                                                    }
                                                    return true;
                                                },
                                                null);
                                    }),
                            new KeyFrame(
                                    Duration.seconds(34.15),
                                    event -> {
                                        // At 34.15 s, after the dialog opened at 34 s, one key is
                                        // typed only if this stage is foreground, its window holds
                                        // Win32 focus, and the dialog field is the JavaFX focus
                                        // owner; otherwise nothing is typed and the 34.3 s check
                                        // fails on the unchanged text.
                                        var parent = NativeChatHost.findWindow((int) ProcessHandle.current()
                                                        .pid(),
                                                stage.getTitle(),
                                                true);
                                        var info = new com.sun.jna.platform.win32.WinUser
                                                .GUITHREADINFO();
                                        // GUITHREADINFO needs cbSize set to its own size before
                                        // the call; thread id 0 asks about the foreground thread.
                                        info.cbSize = info.size();
                                        // All four conditions must hold, so no key is typed while
                                        // focus is anywhere other than the dialog field.
                                        if (parent.equals(
                                                        com.sun.jna.platform.win32.User32
                                                                .INSTANCE.GetForegroundWindow())
                                                && com.sun.jna.platform.win32.User32.INSTANCE
                                                        .GetGUIThreadInfo(0, info)
                                                && parent.equals(info.hwndFocus)
                                                && stage.getScene().getFocusOwner() == modalInput) {
                                            // One press and release of A, appended at the caret
                                            // the open handler placed at the end of the field.
                                            new Robot().keyType(KeyCode.A);
                                        }
                                    }),
                            new KeyFrame(
                                    Duration.seconds(34.3),
                                    event -> {
                                        try {
                                            // While the dialog is open the host centre must read
                                            // as overlay (true) and a point 20 px inside the
                                            // host's top-left corner as chat (false).
                                            Bounds bounds = host.localToScene(host.getLayoutBounds());
                                            host.verifyOverlayPoint(
                                                    bounds.getCenterX(), bounds.getCenterY(), true);
                                            host.verifyOverlayPoint(
                                                    bounds.getMinX() + 20,
                                                    bounds.getMinY() + 20,
                                                    false);
                                            // The native window must not own the keyboard and the
                                            // dialog field must still be the JavaFX focus owner.
                                            if (host.nativeOwnsKeyboard()
                                                    || stage.getScene().getFocusOwner()
                                                            != modalInput) {
                                                throw new IllegalStateException(
                                                        "Modal focus mismatch");
                                            }
                                            var parent = NativeChatHost.findWindow((int)
                                                            ProcessHandle.current().pid(),
                                                    stage.getTitle(),
                                                    true);
                                            var info = new com.sun.jna.platform.win32
                                                    .WinUser.GUITHREADINFO();
                                            info.cbSize = info.size();
                                            // Passes only if the stage window still has Win32
                                            // focus and the field text differs from its initial
                                            // value, showing the typed key arrived.
                                            if (!com.sun.jna.platform.win32.User32.INSTANCE
                                                            .GetGUIThreadInfo(0, info)
                                                    || !parent.equals(info.hwndFocus)
                                                    || modalInput.getText()
                                                            .equals("Private note fixture")) {
                                                // Reports each condition separately, so a failure
                                                // message shows which of foreground, focus or text
                                                // went wrong.
                                                throw new IllegalStateException(
                                                        "Modal native input mismatch; "
                                                                + "parentForeground="
                                                                + parent.equals(
                                                                        com.sun.jna.platform.win32
                                                                                .User32.INSTANCE
                                                                                .GetForegroundWindow())
                                                                + ", parentFocus="
                                                                + parent.equals(info.hwndFocus)
                                                                + ", fixtureChanged="
                                                                + !modalInput
                                                                        .getText()
                                                                        .equals(
                                                                                "Private note fixture"));
                                            }
                                            System.out.println(
                                                    "SMOKE PASS: note/Boosty dialog above native chat / modal input focus");
                                        } catch (RuntimeException error) {
                                            failed = true;
                                            System.err.println(
                                                    "SMOKE FAILED: modal overlay / "
                                                            + error.getMessage());
                                        }
                                        // Closed here whether the checks passed or not, so the
                                        // 34.8 s frame can check that the host centre reverts to
                                        // chat.
                                        modal.close();
                                    }),
                            new KeyFrame(
                                    Duration.seconds(34.8),
                                    event -> {
                                        try {
                                            Bounds bounds = host.localToScene(host.getLayoutBounds());
                                            // After closing, the host centre must read as chat
                                            // again.
                                            host.verifyOverlayPoint(
                                                    bounds.getCenterX(), bounds.getCenterY(), false);
                                            checkVisibility(true);
                                            System.out.println(
                                                    "SMOKE PASS: chat restored after modal close");
                                        } catch (RuntimeException error) {
                                            failed = true;
                                            System.err.println("SMOKE FAILED: modal restore");
                                        }
                                    }),
                            new KeyFrame(
                                    Duration.seconds(35),
                                    event -> {
                                        // Removed before shutdown so frameVerifier cannot run
                                        // while the stage closes.
                                        stage.getScene().removePostLayoutPulseListener(frameVerifier);
                                        System.out.println(
                                                failed
                                                        ? "SMOKE FAILED"
                                                        : "SMOKE PASS: native parent/styles/resize/tabs"
                                                                + "/detach/minimize/owned-profile"
                                                                +
                                                                "/popup-overlap");
                                        // With the hard-exit flag, the chat pid is printed and
                                        // Runtime.halt ends the JVM at once, skipping shutdown
                                        // hooks and the JavaFX stop() that would close the hosts.
                                        if (getParameters()
                                                .getRaw()
                                                .contains("--hard-exit-smoke-test")) {
                                            System.out.println(
                                                    "SMOKE hard exit with chat pid="
                                                            + host.processId());
                                            // halt takes the same status as the normal path: 1
                                            // when failed, 0 otherwise.
                                            Runtime.getRuntime().halt(failed ? 1 : 0);
                                        }
                                        // Normal exit closes the stage, lets Platform.exit call
                                        // stop(), then System.exit sets the status.
                                        stage.close();
                                        Platform.exit();
                                        System.exit(failed ? 1 : 0);
                                    }));
            test.play();
        }

        /**
         * Moves the chat's runner window 24 px left and 8 px up inside this stage's window while
         * keeping its size, then requires verifyNativeState(true) to throw, showing the host
         * notices same-size position drift. For example, a runner at client point (0, 50) moves to
         * (-24, 42).
         */
        private void displaceNativeWindow(Stage stage) {
            var user = com.sun.jna.platform.win32.User32.INSTANCE;
            var parent = NativeChatHost.findWindow((int) ProcessHandle.current().pid(), stage.getTitle(), true);
            if (parent == null) {
                throw new IllegalStateException("Own prototype HWND missing");
            }
            // A one-element array so the enumeration callback can hand back the runner it found.
            com.sun.jna.platform.win32.WinDef.HWND[] runner = {null};
            // Only a child owned by the chat process with the runner window class is taken, and
            // enumeration stops at the first one.
            user.EnumChildWindows(parent, (window, ignored) -> {
                var pid = new com.sun.jna.ptr.IntByReference();
                user.GetWindowThreadProcessId(window, pid);
                char[] windowClass = new char[256];
                user.GetClassName(window, windowClass, windowClass.length);
                if (pid.getValue() == host.processId()
                        && com.sun.jna.Native.toString(windowClass).equals("FLUTTER_RUNNER_WIN32_WINDOW")) {
                    runner[0] = window;
                    return false;
                }
                return true;
            }, null);
            // No runner means the chat is not embedded in this stage, so there is nothing to
            // displace.
            if (runner[0] == null) {
                throw new IllegalStateException("Own runner HWND missing");
            }
            // GetWindowRect returns screen coordinates, while MoveWindow on a child expects its
            // parent's client coordinates, so the top-left corner is converted with ScreenToClient
            // first.
            var rect = new com.sun.jna.platform.win32.WinDef.RECT();
            if (!user.GetWindowRect(runner[0], rect)) {
                throw new IllegalStateException("Cannot read runner bounds");
            }
            var position = new com.sun.jna.platform.win32.WinDef.POINT(rect.left, rect.top);
            // Width and height come from the same rectangle, so only the position changes; the
            // final true asks for a repaint.
            if (!NativeChatHost.Coordinates.INSTANCE.ScreenToClient(parent, position)
                    || !user.MoveWindow(
                            runner[0],
                            position.x - 24,
                            position.y - 8,
                            rect.right - rect.left,
                            rect.bottom - rect.top,
                            true)) {
                throw new IllegalStateException("Cannot apply owned drift fixture");
            }
            // An IllegalStateException from the check is the expected result; any other
            // RuntimeException propagates to the 12.5 s frame's catch.
            boolean detected = false;
            try {
                host.verifyNativeState(true);
            } catch (IllegalStateException expected) {
                detected = true;
            }
            // A check that still passes after the move means drift went unnoticed, which counts as
            // a failure.
            if (!detected) {
                throw new IllegalStateException("Same-size position drift was not detected");
            }
            // The drift is left in place; the 12.8 s frame then expects verifyNativeState(true) to
            // pass again, which the later pass message reports as drift repaired.
            System.out.println("SMOKE PASS: same-size native position drift detected");
        }

        /**
         * Checks NativeChatKeyboardGuard without any native window by firing synthetic Enter key
         * releases at a button in a scene with no window. The count in actions[0] must go 1, 1, 2,
         * 3: delivered while native focus is off, blocked while it is reported on, delivered once
         * it is off again, and delivered after close even with native focus reported on, showing
         * the filter was removed.
         */
        private void checkKeyboardGuard() {
            javafx.scene.control.Button sidebar = new javafx.scene.control.Button("Sidebar keyboard regression target");
            // The button belongs to this scene, so fireEvent dispatches through the scene and any
            // filter the guard installs on it.
            Scene scene = new Scene(new HBox(sidebar));
            // Stands in for the native focus state the guard normally reads, and is toggled by
            // hand between dispatches.
            AtomicBoolean nativeFocused = new AtomicBoolean();
            int[] actions = {0};
            sidebar.addEventHandler(javafx.scene.input.KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    actions[0]++;
                }
            });
            // The guard reads nativeFocused on each event through the method reference, so later
            // set calls take effect at once.
            NativeChatKeyboardGuard guard = new NativeChatKeyboardGuard(nativeFocused::get);
            guard.attach(scene);
            // One KEY_RELEASED Enter event with no modifiers is reused for all four dispatches;
            // the handler counts only Enter releases.
            javafx.scene.input.KeyEvent release = new javafx.scene.input.KeyEvent(
                    javafx.scene.input.KeyEvent.KEY_RELEASED,
                    "",
                    "",
                    KeyCode.ENTER,
                    false,
                    false,
                    false,
                    false);
            // With native focus off the event reaches the button, making the count 1.
            javafx.event.Event.fireEvent(sidebar, release);
            // With native focus on, the next dispatch must be blocked, so the count stays 1.
            nativeFocused.set(true);
            javafx.event.Event.fireEvent(sidebar, release);
            if (actions[0] != 1) {
                failed = true;
                System.err.println("SMOKE FAILED: native Enter reached the JavaFX sidebar");
            }
            // Turning native focus off must let the next Enter through again, making the count 2.
            nativeFocused.set(false);
            javafx.event.Event.fireEvent(sidebar, release);
            if (actions[0] != 2) {
                failed = true;
                System.err.println("SMOKE FAILED: returning to JavaFX did not restore keyboard handling");
            }
            // After close, native focus is reported on again, so a count of 3 shows the guard no
            // longer filters.
            guard.close();
            nativeFocused.set(true);
            javafx.event.Event.fireEvent(sidebar, release);
            if (actions[0] != 3) {
                failed = true;
                System.err.println("SMOKE FAILED: keyboard filter was not removed on close");
            }
            if (!failed) {
                System.out.println("SMOKE PASS: native keyboard Scene filter / JavaFX return / cleanup");
            }
        }

        /**
         * Called by the JavaFX launcher when the platform exits; closes hosts through the static
         * closeAll, which does not run when the JVM is halted.
         */
        @Override
        public void stop() {
            NativeChatHost.closeAll();
        }

        /**
         * Wraps verifyNativeState so a mismatch is logged and marks the run failed without
         * throwing, letting the smoke timeline continue.
         */
        private void checkVisibility(boolean visible) {
            try {
                host.verifyNativeState(visible);
                System.out.println("SMOKE native visibility=" + visible + " OK");
            } catch (RuntimeException e) {
                failed = true;
                System.err.println("SMOKE FAILED: " + e.getMessage());
            }
        }

        /**
         * Saves a PNG of the stage's screen rectangle under build/native-chat; an IOException from
         * writing is recorded as a failure rather than thrown.
         */
        private void capture(Stage stage, String name) {
            try {
                // A null target makes the Robot allocate a new image; the rectangle is in screen
                // coordinates, so anything on top of the stage is captured too.
                javafx.scene.image.WritableImage capture =
                        new Robot()
                                .getScreenCapture(
                                        null,
                                        stage.getX(),
                                        stage.getY(),
                                        stage.getWidth(),
                                        stage.getHeight());
                // SwingFXUtils turns the FX image into a BufferedImage, which is the type ImageIO
                // writes.
                javax.imageio.ImageIO.write(
                        javafx.embed.swing.SwingFXUtils.fromFXImage(capture, null),
                        "png",
                        Path.of("build/native-chat", name).toFile());
            } catch (java.io.IOException e) {
                failed = true;
                System.err.println("SMOKE screenshot failed: " + e.getMessage());
            }
        }
    }
}
