/*
 * Decides Chromium media permission requests for one bound browser through a native bridge. Native
 * code calls onRequest, which moves the work to the JavaFX thread. request denies anything trusted
 * rejects, grants microphone and camera combinations already approved without asking again, and
 * otherwise asks the user. It then resolves with the full mask or 0. Approved device bits build up
 * in devicesGranted until close, which clears them, unbinds the browser and closes any open
 * dialogs.
 */
package com.alnofen.client.chat.nativechat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/** Owns native origin validation and approval for Chromium media permissions. */
final class LinuxMediaPermissions implements AutoCloseable {
  /**
   * Bit flags combined into the permission mask that native code passes in and receives back.
   */
  static final int MICROPHONE = 0x1;
  static final int CAMERA = 0x2;
  static final int DESKTOP_AUDIO = 0x4;
  static final int SCREEN = 0x8;
  private final LinuxChatPolicy policy;
  private final BooleanSupplier admitted;
  /**
   * ask takes the mask and a flag saying the system screen picker will follow. It completes with
   * the user's answer.
   */
  private final BiFunction<Integer, Boolean, CompletableFuture<Boolean>> ask;
  private final BiConsumer<Long, Integer> resolve;
  private final List<Alert> dialogs = new ArrayList<>();
  private final boolean wayland;
  private volatile boolean closed;
  /**
   * -1 means unbound; bind sets it once, and close resets it.
   */
  private int browserId = -1;
  /**
   * Microphone and camera bits the user has approved since binding; screen bits are never stored
   * here.
   */
  private int devicesGranted;

  LinuxMediaPermissions(LinuxChatPolicy policy, BooleanSupplier admitted,
      Supplier<Window> owner) {
    this.policy = policy;
    this.admitted = admitted;
    // This constructor reads the process environment and prompts with JavaFX dialogs. The second
    // constructor takes the Wayland flag, prompt and resolver as arguments instead.
    wayland = isWayland(System.getenv());
    ask = (permissions, portal) -> prompt(permissions, portal, owner.get());
    resolve = (request, allowed) -> nResolve(browserId, request, allowed);
  }

  LinuxMediaPermissions(LinuxChatPolicy policy, BooleanSupplier admitted, boolean wayland,
      BiFunction<Integer, Boolean, CompletableFuture<Boolean>> ask,
      BiConsumer<Long, Integer> resolve) {
    this.policy = policy;
    this.admitted = admitted;
    this.wayland = wayland;
    this.ask = ask;
    this.resolve = resolve;
  }

  /** Binds exactly one first-party browser. @throws IllegalStateException on reuse/unsupport. */
  void bind(int browser) {
    if (closed || browserId != -1) throw new IllegalStateException("Media permission binding");
    // The native bridge must report version 1, or binding stops before browserId changes.
    if (nVersion() != 1) throw new IllegalStateException("Unsupported media permission bridge");
    browserId = browser;
    nBind(browser, this);
  }

  static boolean isWayland(Map<String, String> env) {
    String session = env.getOrDefault("XDG_SESSION_TYPE", "");
    // A non-blank XDG_SESSION_TYPE decides; otherwise a non-blank WAYLAND_DISPLAY means Wayland.
    // For example, "x11" together with a set WAYLAND_DISPLAY gives false.
    return session.isBlank() ? !env.getOrDefault("WAYLAND_DISPLAY", "").isBlank() :
        "wayland".equalsIgnoreCase(session);
  }

  /** Checks that a media request comes from the trusted chat document. */
  boolean trusted(int permissions, String origin, String frame, String top,
      boolean main) {
    // The mask must be non-zero and use only the four flags. Microphone or camera may not be
    // combined with screen, and desktop audio needs screen: SCREEN|DESKTOP_AUDIO (0xC) passes,
    // MICROPHONE|SCREEN (0x9) fails. The request must also come from the main frame, the origin
    // must be owned, and both the frame and top URLs must be the entry document.
    return !closed && admitted.getAsBoolean() && main && permissions != 0 &&
        (permissions & ~(MICROPHONE | CAMERA | DESKTOP_AUDIO | SCREEN)) == 0 &&
        ((permissions & (MICROPHONE | CAMERA)) == 0 || (permissions & SCREEN) == 0) &&
        ((permissions & DESKTOP_AUDIO) == 0 || (permissions & SCREEN) != 0) &&
        policy.ownsOrigin(origin) && policy.trustedDocument(frame) &&
        policy.trustedDocument(top);
  }

  /** Called from native code for each media permission request. */
  @SuppressWarnings("unused")
  private void onRequest(long request, int permissions, String origin, String frame,
      String top, boolean main) { Platform.runLater(() -> request(request, permissions,
          origin, frame, top, main)); }

  void request(long request, int permissions, String origin, String frame, String top,
      boolean main) {
      try {
        if (!trusted(permissions, origin, frame, top, main)) {
          resolve.accept(request, 0);
          return;
        }
        boolean screen = (permissions & SCREEN) != 0;
        // After MICROPHONE|CAMERA has been approved, a later request for MICROPHONE alone resolves
        // at once. A request for CAMERA after only MICROPHONE was approved asks again.
        if (!screen && (devicesGranted & permissions) == permissions) {
          resolve.accept(request, permissions);
          return;
        }
        // The portal flag is true only for screen sharing on Wayland, and it changes the prompt's
        // wording.
        ask.apply(permissions, screen && wayland).whenComplete((accepted, error) -> {
          // trusted is checked again after the answer, so closing the session or losing admission
          // while the dialog is open still leads to a denial.
          boolean allowed = error == null && Boolean.TRUE.equals(accepted) &&
              trusted(permissions, origin, frame, top, main);
          if (allowed && !screen) devicesGranted |= permissions;
          resolve.accept(request, allowed ? permissions : 0);
        });
      } catch (RuntimeException unavailable) {
        // Any runtime exception while checking or asking resolves the request as denied.
        resolve.accept(request, 0);
      }
  }

  private CompletableFuture<Boolean> prompt(int permissions, boolean portal, Window owner) {
    // Russian text is used when the default locale's language is "ru"; English otherwise.
    boolean russian = Locale.getDefault().getLanguage().equals("ru");
    String content;
    if ((permissions & SCREEN) != 0) content = portal ? russian ?
        "Перейти к системному выбору экрана для демонстрации в звонке?" :
        "Continue to the system screen picker to share your screen in this call?" :
        russian ? "Показать весь рабочий стол в этом звонке? Будут видны все подключённые мониторы." :
        "Share your entire desktop in this call? All connected monitors will be visible.";
    else {
      // Both device bits name both devices, a camera bit alone names the camera, and anything else
      // names the microphone.
      String devices = (permissions & (MICROPHONE | CAMERA)) == (MICROPHONE | CAMERA) ?
          russian ? "микрофон и камеру" : "your microphone and camera" : (permissions & CAMERA) != 0 ?
          russian ? "камеру" : "your camera" : russian ? "микрофон" : "your microphone";
      content = russian ? "Разрешить чату использовать " + devices +
          " для звонков до выхода из аккаунта?" : "Allow GAF Chat to use " + devices +
          " for calls until you sign out?";
    }
    ButtonType allow = new ButtonType(russian ? "Разрешить" : "Allow");
    ButtonType deny = new ButtonType(russian ? "Отмена" : "Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    Alert dialog = new Alert(Alert.AlertType.CONFIRMATION, content, allow, deny);
    dialog.setTitle(russian ? "Разрешение для GAF Chat" : "GAF Chat permission");
    dialog.setHeaderText(null);
    if (owner != null) dialog.initOwner(owner);
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    dialogs.add(dialog);
    // The result is true only when the dialog closes with the Allow button. The dialog leaves the
    // list before the future completes.
    dialog.setOnHidden(event -> {
      dialogs.remove(dialog);
      result.complete(dialog.getResult() == allow);
    });
    dialog.show();
    return result;
  }

  @Override public void close() {
    closed = true;
    // Closing forgets earlier approvals, so a new binding asks again.
    devicesGranted = 0;
    if (browserId != -1) {
      nUnbind(browserId);
      browserId = -1;
    }
    Runnable dismiss = () -> {
      for (Alert dialog : List.copyOf(dialogs)) dialog.close();
    };
    // Dialogs are closed on the JavaFX thread, iterating a copy because each setOnHidden handler
    // removes its dialog from the list.
    if (Platform.isFxApplicationThread()) dismiss.run();
    else Platform.runLater(dismiss);
  }

  private static native int nVersion();
  private static native void nBind(int browserId, LinuxMediaPermissions permissions);
  private static native void nUnbind(int browserId);
  private static native void nResolve(int browserId, long request, int permissions);
}
