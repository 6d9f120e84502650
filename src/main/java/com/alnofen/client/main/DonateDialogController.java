/*
 * Controller for a donation dialog. On initialize it builds a styled "[GAF: nick]" code from the
 * current username, copies that code to the clipboard, fills the badge perks line from localized
 * strings and starts a gold shimmer on the thanks label. Once the root is attached to a scene and
 * a window, it remembers that window so toggling the perks panel can resize it, and it stops the
 * shimmer when the window hides. The copy and open actions rebuild the same code, and opening also
 * shows a donation page and runs the close listener if one was set.
 */
package com.alnofen.client.main;

import com.alnofen.client.chat.ChatPublicBadgeImages;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.user.UserService;
import com.alnofen.client.util.ClipboardUtil;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class DonateDialogController implements Controller<Node> {

    private final PlatformService platformService;
    private final UserService userService;
    private final I18n i18n;

    @FXML
    public Node root;
    @FXML
    public Label thanksLabel;
    @FXML
    public VBox perksPanel;
    @FXML
    public Button perksButton;
    @FXML
    public TextFlow codeFlow;
    @FXML
    public TextFlow badgePerksFlow;
    @FXML
    public Button copyButton;
    @FXML
    public Button openButton;


    /**
     * Set by the owner through setOnCloseButtonClickedListener and may stay null, in which case
     * opening the donation page closes nothing.
     */
    private Runnable onCloseButtonClickedListener;
    /**
     * Null until startShimmer runs with a non-null label, which is why the hide listener checks
     * for null before stopping it.
     */
    private AnimationTimer shimmerTimer;

    /**
     * Captured by the scene listener and null until the dialog sits in a window, so onTogglePerks
     * skips resizing before then.
     */
    private Window dialogWindow;

    /**
     * Starts false, so the first toggle expands the panel.
     */
    private boolean perksExpanded;

    @Override
    @FXML
    public void initialize() {
        String username = userService.getUsername();
        if (username == null || username.isEmpty()) {
            // Fallback when no user is known, so the code reads [GAF: YourNick] rather than [GAF:
            // ].
            username = "YourNick";
        }
        String code = "[GAF: " + username + "]";

        // Build styled code label: [GAF: nick]
        // Nick is highlighted in blue bold, rest is light
        Text bracket1 = new Text("[GAF: ");
        bracket1.setStyle("-fx-fill: #DCDCDC; -fx-font-size: 14px;");
        Text nick = new Text(username);
        nick.setStyle("-fx-fill: #2b71d9; -fx-font-size: 14px; -fx-font-weight: bold;");
        Text bracket2 = new Text("]");
        bracket2.setStyle("-fx-fill: #DCDCDC; -fx-font-size: 14px;");
        codeFlow.getChildren().addAll(bracket1, nick, bracket2);

        // Auto-copy code to clipboard on open
        ClipboardUtil.copyToClipboard(code);

        buildBadgePerksLine();
        startShimmer(thanksLabel);

        // Remember the dialog window once the scene is attached to one
        root.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                // Change listeners report only later changes, so the window is picked up when the
                // scene is attached and then placed in a window.
                newScene.windowProperty().addListener((obsWin, oldWin, newWin) -> {
                    if (newWin != null) {
                        dialogWindow = newWin;
                        // Stop shimmer animation when dialog is closed
                        newWin.showingProperty().addListener((obsShowing, was, isShowing) -> {
                            // Without this stop, the timer would keep rebuilding the gradient on
                            // every pulse after the dialog closes.
                            if (!isShowing && shimmerTimer != null) {
                                shimmerTimer.stop();
                            }
                        });
                    }
                });
            }
        });
    }

    private void startShimmer(Label label) {
        if (label == null) return;
        shimmerTimer = new AnimationTimer() {
            // Taken from the first pulse timestamp, so elapsed time is zero on the first frame.
            private long startNanos = -1;
            private static final double CYCLE_SECONDS = 6.0;

            @Override
            public void handle(long now) {
                if (startNanos < 0) startNanos = now;
                double elapsed = (now - startNanos) / 1_000_000_000.0;
                double phase = (elapsed * 2.0 * Math.PI / CYCLE_SECONDS);
                // Shift sweeps between 0.08 and 0.92 once every 6 seconds; for example, at 1.5 s
                // the phase is pi/2 and the shift is 0.92.
                double shift = 0.5 + 0.42 * Math.sin(phase);

                // The band is dark gold at the edges with a pale yellow core 0.1 wide; at shift
                // 0.92 the offsets 0.70, 0.87, 0.97 and 1.14 clamp the last to 1.0, keeping every
                // offset within 0 to 1.
                Stop[] stops = new Stop[]{
                        new Stop(clamp01(shift - 0.22), Color.web("#9a7b0a")),
                        new Stop(clamp01(shift - 0.05), Color.web("#fff2a8")),
                        new Stop(clamp01(shift + 0.05), Color.web("#fff2a8")),
                        new Stop(clamp01(shift + 0.22), Color.web("#9a7b0a")),
                };
                // Proportional gradient from the label's left edge to its right, rebuilt every
                // frame.
                label.setTextFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops));
            }

            private double clamp01(double v) {
                return Math.max(0, Math.min(1, v));
            }
        };
        shimmerTimer.start();
    }

    private void buildBadgePerksLine() {
        // Returns early when the flow was not injected, leaving the perks line empty.
        if (badgePerksFlow == null) return;
        Text intro = new Text(i18n.get("donate.perks.badge.intro") + " ");
        intro.setStyle("-fx-fill: -ethereal-text-color; -fx-font-size: 13px;");
        badgePerksFlow.getChildren().add(intro);

        javafx.scene.image.Image badge = ChatPublicBadgeImages.BOOSTY;
        // The badge icon and its trailing space are added only when the image is present; the text
        // pieces after it are added either way.
        if (badge != null) {
            javafx.scene.image.ImageView badgeView = new javafx.scene.image.ImageView(badge);
            // A 16 by 16 fit with the ratio preserved keeps the icon within one text line.
            badgeView.setFitHeight(16);
            badgeView.setFitWidth(16);
            badgeView.setPreserveRatio(true);
            badgePerksFlow.getChildren().add(badgeView);
            Text gap = new Text(" ");
            badgePerksFlow.getChildren().add(gap);
        }

        Text middle = new Text(i18n.get("donate.perks.badge.middle") + " ");
        middle.setStyle("-fx-fill: -ethereal-text-color; -fx-font-size: 13px;");
        badgePerksFlow.getChildren().add(middle);

        // Fire orange word
        Text word = new Text(i18n.get("donate.perks.badge.word") + " ");
        word.setStyle("-fx-fill: #ff4000; -fx-font-size: 13px; -fx-font-weight: bold;");
        badgePerksFlow.getChildren().add(word);

        Text tail = new Text(i18n.get("donate.perks.badge.tail"));
        tail.setStyle("-fx-fill: -ethereal-text-color; -fx-font-size: 13px;");
        badgePerksFlow.getChildren().add(tail);
    }

    @FXML
    public void onTogglePerks() {
        // Managed and visible change together, so the collapsed panel takes no layout space.
        perksExpanded = !perksExpanded;
        perksPanel.setManaged(perksExpanded);
        perksPanel.setVisible(perksExpanded);
        perksButton.setText(i18n.get(perksExpanded ? "donate.whatPerks.hide" : "donate.whatPerks"));
        if (dialogWindow != null) {
            // Deferred so that sizeToScene runs after layout reflects the new panel state.
            javafx.application.Platform.runLater(dialogWindow::sizeToScene);
        }
    }

    @FXML
    public void onCopyCode() {
        ClipboardUtil.copyToClipboard(buildCode());
        // Shows a check mark for 1.5 s, then restores the localized copy label; each click creates
        // its own PauseTransition, so rapid clicks each schedule a reset.
        copyButton.setText("\u2713");
        PauseTransition reset = new PauseTransition(Duration.millis(1500));
        reset.setOnFinished(e -> copyButton.setText(i18n.get("donate.copy")));
        reset.playFromStart();
    }

    @FXML
    public void onOpenDonate() {
        // The code is copied again before the page opens, so it is on the clipboard even if the
        // clipboard changed since the dialog opened.
        ClipboardUtil.copyToClipboard(buildCode());
        platformService.showDocument("https://donate.example/team");
        if (onCloseButtonClickedListener != null) {
            onCloseButtonClickedListener.run();
        }
    }

    /**
     * Reads the username on every call, so later copies reflect a changed username.
     */
    private String buildCode() {
        String username = userService.getUsername();
        if (username == null || username.isEmpty()) {
            username = "YourNick";
        }
        return "[GAF: " + username + "]";
    }

    public void setOnCloseButtonClickedListener(Runnable listener) {
        this.onCloseButtonClickedListener = listener;
    }

    @Override
    public Node getRoot() {
        return root;
    }

}
