/*
 * Shows a lobby-full notification as an always-on-top desktop popup outside the client window by
 * hosting the standard transient notification view in a Swing window through a JFXPanel. Work
 * alternates between the AWT event thread, which creates, sizes and places the window, and the
 * JavaFX thread, which loads and lays out the view. Each hop rechecks a generation counter, so a
 * newer show call abandons an older one. The static window and close hook hold the one current
 * popup, are touched only on the AWT thread and are torn down by closeWindow. The returned future
 * reports whether the popup ended up showing.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.preferences.ToastPosition;
import com.alnofen.client.theme.UiService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.InvalidationListener;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import javax.swing.JWindow;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class LobbyFullDesktopAlert {
    /**
     * Bumped by every show call; a request whose number no longer matches the counter is stale and
     * stops at its next check.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static JWindow window;
    private static Runnable closeContent;

    private LobbyFullDesktopAlert() {
    }

    /**
     * Completes false when headless or superseded, true once the popup is visible, and
     * exceptionally if any stage throws.
     */
    public static CompletableFuture<Boolean> show(TransientNotification notification, ToastPosition fallbackPosition,
                                                  UiService uiService) {
        if (GraphicsEnvironment.isHeadless()) return CompletableFuture.completedFuture(Boolean.FALSE);
        var generation = GENERATION.incrementAndGet();
        var delivered = new CompletableFuture<Boolean>();
        EventQueue.invokeLater(() -> {
            try {
                closeWindow();
                // Checked after closing, so the previous popup is removed even when this request
                // is already stale.
                if (GENERATION.get() != generation) { delivered.complete(false); return; }
                var pointer = MouseInfo.getPointerInfo();
                // Opens on the screen under the mouse pointer, falling back to the default screen
                // when pointer information is unavailable.
                var configuration = pointer == null
                        ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                        : pointer.getDevice().getDefaultConfiguration();
                // Ownerless and non-focusable, so showing it does not take focus from the user's
                // current window; the transparent background leaves only the card visible.
                var popup = new JWindow((Window) null, configuration);
                window = popup;
                popup.setName("gap-lobby-full-alert");
                popup.setType(Window.Type.POPUP);
                popup.setFocusableWindowState(false);
                popup.setAutoRequestFocus(false);
                popup.setAlwaysOnTop(true);
                popup.setBackground(new Color(0, 0, 0, 0));
                var panel = new JFXPanel();
                panel.setFocusable(false);
                panel.setOpaque(false);
                popup.setContentPane(panel);
                JavaFxUtil.runLater(() -> {
                    try {
                        if (GENERATION.get() != generation) { delivered.complete(false); return; }
                        var controller = (TransientNotificationController) uiService.loadFxml("theme/transient_notification.fxml");
                        controller.getRoot().setOpacity(1);
                        var outer = new VBox(controller.getRoot());
                        outer.setPadding(new Insets(16));
                        outer.setPrefWidth(392);
                        outer.getStyleClass().add("transient-notifications-tray");
                        var scene = uiService.createScene(outer);
                        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
                        outer.setStyle(outer.getStyle() + ";-fx-background-color: transparent;");
                        // Rebuilt copy whose callback dismisses the card first and then runs the
                        // original callback, if there is one; all other fields are carried over
                        // unchanged.
                        controller.setNotification(new TransientNotification(notification.getTitle(), notification.getText(), notification.getImage(), event -> {
                            controller.dismiss();
                            if (notification.getActionCallback() != null) notification.getActionCallback().call(event);
                        }, notification.getDurationMs(), notification.getPositionOverride(), notification.getStyleClass()));
                        // Once the card leaves the tray and no children remain, the popup for this
                        // generation is closed.
                        outer.getChildren().addListener((InvalidationListener) invalidated -> {
                            if (outer.getChildren().isEmpty()) dismiss(generation);
                        });
                        panel.setScene(scene);
                        outer.applyCss();
                        // Width comes from the 392 preferred width; height is the card's preferred
                        // height at the inner width plus 32 for the 16-pixel padding top and
                        // bottom, e.g. a card 100 tall at width 360 gives 392 by 132.
                        var width = (int) Math.ceil(outer.prefWidth(-1));
                        var height = (int) Math.ceil(controller.getRoot().prefHeight(width - 32) + 32);
                        outer.setPrefHeight(height);
                        outer.resize(width, height);
                        outer.layout();
                        EventQueue.invokeLater(() -> {
                            // A request superseded while the view was being built dismisses its
                            // card on the JavaFX thread and reports false.
                            if (GENERATION.get() != generation) { JavaFxUtil.runLater(controller::dismiss); delivered.complete(false); return; }
                            try {
                                // Stored so a later closeWindow can dismiss this card before
                                // disposing the window.
                                closeContent = controller::dismiss;
                                panel.setPreferredSize(new Dimension(width, height));
                                popup.setSize(width, height);
                                popup.pack();
                                // Usable area is the screen bounds minus insets such as task bars.
                                var screen = new java.awt.Rectangle(configuration.getBounds());
                                var toolkit = Toolkit.getDefaultToolkit();
                                var insets = toolkit.getScreenInsets(configuration);
                                screen.x += insets.left; screen.y += insets.top;
                                screen.width -= insets.left + insets.right;
                                screen.height -= insets.top + insets.bottom;
                                // Position comes from the notification's override, else the
                                // fallback, else bottom right.
                                var resolved = notification.getPositionOverride() != null ? notification.getPositionOverride() : (fallbackPosition == null ? ToastPosition.BOTTOM_RIGHT : fallbackPosition);
                                var west = resolved == ToastPosition.TOP_LEFT || resolved == ToastPosition.BOTTOM_LEFT;
                                var north = resolved == ToastPosition.TOP_LEFT || resolved == ToastPosition.TOP_RIGHT;
                                // For example, a 1920 by 1040 usable area at the origin with
                                // bottom right and a 392 by 132 card puts the popup at 1528, 908.
                                popup.setLocation(screen.x + (west ? 0 : screen.width - width), screen.y + (north ? 0 : screen.height - height));
                                popup.setVisible(true);
                                log.debug("Displayed standard FXML lobby-full desktop card");
                                // Reports whether the window actually showed rather than assuming
                                // success.
                                delivered.complete(popup.isShowing());
                            } catch (Exception exception) { fail(generation, delivered, exception); }
                        });
                    } catch (Exception exception) { fail(generation, delivered, exception); }
                });
            } catch (Exception exception) { fail(generation, delivered, exception); }
        });
        return delivered;
    }

    /**
     * Closes this generation's popup and completes the future exceptionally.
     */
    private static void fail(long generation, CompletableFuture<Boolean> delivered, Exception exception) {
        log.warn("Could not display standard lobby-full desktop card", exception);
        dismiss(generation);
        delivered.completeExceptionally(exception);
    }

    /**
     * Posted to the AWT thread and ignored if a newer show call has taken over, so a late
     * dismissal cannot close a newer popup.
     */
    private static void dismiss(long generation) {
        EventQueue.invokeLater(() -> {
            if (GENERATION.get() == generation) closeWindow();
        });
    }

    /**
     * Called only on the AWT thread here; the close hook is cleared before being scheduled on the
     * JavaFX thread, so it runs at most once.
     */
    private static void closeWindow() {
        if (closeContent != null) { var close = closeContent; closeContent = null; JavaFxUtil.runLater(close); }
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
