/*
 * Embeds the main window of an external Windows chat process inside a JavaFX Region by reparenting
 * that window under the stage's own window. `start` launches the executable, optionally under an
 * authentication protocol whose callbacks report success or failure back on the JavaFX thread. A
 * 100 ms poll timeline (`tick`) finds the chat window, attaches it, and keeps its position,
 * visibility and keyboard layout in step with the host node; layout and post-layout pulses resize
 * it in between ticks. Static registries shared by all hosts record live hosts, overlay panels and
 * modal backdrops: overlays get holes cut in the child's window region, and modals disable the
 * child. `close` and `stopProcess` undo all of this so a later `start` begins from scratch.
 */
package com.alnofen.client.chat.nativechat;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.HRGN;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.POINT;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Region whose screen area is covered by a reparented Win32 child window; the stage must already
 * be showing before `start`, and `close` stops polling and kills the process.
 */
public class NativeChatHost extends Region implements AutoCloseable {
    /**
     * Live hosts across the application, shared by all instances; `start` and `registerHost` add,
     * `stopProcess` and `unregisterHost` remove, and `focusSceneHost` and `closeAll` iterate it.
     */
    private static final Set<NativeChatHost> HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Static tracker keyed by profile id; authenticated launches are registered with it and
     * `profileExit` asks it for that profile's exit.
     */
    private static final NativeChatProfileProcesses PROFILES = new NativeChatProfileProcesses();
    /**
     * Style class placed on every protected overlay panel; the `contains` checks keep it from
     * being added twice.
     */
    private static final String OVERLAY_CLASS = "gaf-native-chat-overlay";
    /**
     * Overlay panels drawn above the native window; TRUE marks a focus-taking overlay that also
     * blocks the focus bridge, FALSE a passive one that only gets a hole. Weak keys let discarded
     * nodes drop out without explicit removal.
     */
    private static final Map<Node, Boolean> OVERLAYS = new WeakHashMap<>();
    /**
     * Modal backdrops; while any is visible in this host's scene, the child window is disabled and
     * never counts as owning the keyboard.
     */
    private static final Map<Node, Boolean> MODALS = new WeakHashMap<>();
    /**
     * Indices passed to Get/SetWindowLong for the normal and the extended window style.
     */
    private static final int GWL_STYLE = -16, GWL_EXSTYLE = -20;
    /**
     * Style bits that `attach` clears or sets when turning the chat window into a child, and that
     * `verifyNativeState` checks afterwards.
     */
    private static final int WS_CHILD = 0x4000_0000, WS_POPUP = 0x8000_0000, WS_OVERLAPPEDWINDOW = 0x00CF_0000,
            WS_CLIPSIBLINGS = 0x0400_0000, WS_CLIPCHILDREN = 0x0200_0000;

    /**
     * Linux gets the `LinuxChatHost` subclass; every other platform gets this Win32
     * implementation, whose `start` still refuses anything but Windows.
     */
    public static NativeChatHost create() {
        return Platform.isLinux() ? new LinuxChatHost() : new NativeChatHost();
    }

    /**
     * For subclasses; the Win32 path adds itself in `start` directly, so calling this there as
     * well is harmless because HOSTS is a set.
     */
    protected final void registerHost() {
        HOSTS.add(this);
    }

    protected final void unregisterHost() {
        HOSTS.remove(this);
    }

    /**
     * `put` overwrites an earlier passive FALSE, so a panel registered as passive is upgraded to
     * focus-taking here.
     */
    public static void protectSceneOverlay(Node panel) {
        if (!panel.getStyleClass().contains(OVERLAY_CLASS)) panel.getStyleClass().add(OVERLAY_CLASS);
        OVERLAYS.put(panel, Boolean.TRUE);
    }

    /**
     * `putIfAbsent` keeps an existing TRUE, so a passive registration never downgrades a
     * focus-taking overlay.
     */
    public static void protectPassiveSceneOverlay(Node panel) {
        if (!panel.getStyleClass().contains(OVERLAY_CLASS)) panel.getStyleClass().add(OVERLAY_CLASS);
        OVERLAYS.putIfAbsent(panel, Boolean.FALSE);
    }

    /**
     * The backdrop goes only into MODALS, so it disables the chat but gets no hole; the panel
     * becomes a focus-taking overlay, so a hole is cut for it and it shows above the native
     * window.
     */
    public static void protectSceneModal(Node backdrop, Node panel) {
        MODALS.put(backdrop, Boolean.TRUE);
        protectSceneOverlay(panel);
    }

    /**
     * Hands focus to every host sharing the dialog's scene that has a focus bridge, which exists
     * only after `attach`; a dialog not yet in a scene is ignored.
     */
    public static void focusSceneHost(Node dialog) {
        if (dialog.getScene() == null) return;
        for (NativeChatHost host : HOSTS) {
            if (dialog.getScene() == host.getScene() && host.focusBridge != null) host.focusBridge.focusHost();
        }
    }

    /**
     * Clears the counters behind `resizeMetrics`; only actual SetWindowPos calls in `resizeNative`
     * add to them.
     */
    void resetResizeMetrics() {
        resizeCalls = 0;
        resizeNanos = 0;
        maxResizeNanos = 0;
    }

    /**
     * Maps a scene point into the child's pixel space and checks whether the child's window region
     * clips it, throwing when that disagrees with `clipped`. Example: chat from scene x 100, 400
     * wide, 800 px native width; scene x 150 gives (150 - 100) * 800 / 400 = 100 px.
     */
    void verifyOverlayPoint(double sceneX, double sceneY, boolean clipped) {
        // An empty region serves as the receptacle that GetWindowRgn copies into; the finally
        // block deletes it on every path.
        HRGN region = GDI32.INSTANCE.CreateRectRgn(0, 0, 0, 0);
        if (region == null) throw new IllegalStateException("Overlay fixture region unavailable");
        try {
            int kind = Coordinates.INSTANCE.GetWindowRgn(child, region);
            // Uses the same scene-to-pixel scaling as `desiredNativeBounds`, so the point lands
            // where the hole cutting in `updateOverlayRegion` placed it.
            var chat = localToScene(getLayoutBounds()); HostBounds expected = desiredNativeBounds();
            int x = (int) Math.round((sceneX - chat.getMinX()) * expected.width() / chat.getWidth()),
                    y = (int) Math.round((sceneY - chat.getMinY()) * expected.height() / chat.getHeight());
            // GetWindowRgn returns 0 (ERROR) when the window has no region
            boolean actualClipped = kind != 0 && !RegionGeometry.INSTANCE.PtInRegion(region, x, y);
            if (actualClipped != clipped) throw new IllegalStateException("In-scene overlay region mismatch");
        } finally { GDI32.INSTANCE.DeleteObject(region); }
    }

    /**
     * Averages in milliseconds, returning 0 when nothing ran instead of dividing by zero. Example:
     * 4 calls totalling 10,000,000 ns give averageMs=2.5.
     */
    String resizeMetrics() {
        return "calls=" + resizeCalls + ", averageMs=" + (resizeCalls == 0 ? 0 : resizeNanos / resizeCalls / 1_000_000.0)
                + ", maxMs=" + maxResizeNanos / 1_000_000.0;
    }

    private final ReadOnlyStringWrapper status = new ReadOnlyStringWrapper("Not started");
    /**
     * Polls every 100 ms; the constructor makes it repeat indefinitely, `start` plays it, and
     * `close` stops it.
     */
    private final Timeline poll = new Timeline(new KeyFrame(Duration.millis(100), e -> tick()));
    /**
     * The guard is given `nativeOwnsKeyboard` as its test for whether the native window currently
     * has keyboard focus.
     */
    private final NativeChatKeyboardGuard keyboardGuard = new NativeChatKeyboardGuard(this::nativeOwnsKeyboard);

    private final NativeChatKeyboardLayoutSync keyboardLayoutSync = new NativeChatKeyboardLayoutSync();
    /**
     * These three are volatile so that a write on one thread is seen by reads on another, such as
     * in `sendCommand`, `processExit`, `invalidateForLogout` and the auth callbacks.
     */
    private volatile Process process;
    private volatile NativeChatAuthProtocol authProtocol;
    private volatile NativeChatAuthRun authRun;
    private NativeChatJob job; private NativeChatFocusBridge focusBridge;
    /**
     * `child` is null until the chat window is found; `attached` turns true only after reparenting
     * succeeds; `embeddedProtocol` selects the custom layout message in
     * `synchronizeKeyboardLayout`.
     */
    private HWND child, parent; private Stage owner; private long started; private boolean attached, embeddedProtocol;
    /**
     * Bounds last passed to SetWindowPos; -1 means none yet, so the first resize can never be
     * skipped.
     */
    private int lastX = -1, lastY = -1, lastWidth = -1, lastHeight = -1;
    private long resizeCalls, resizeNanos, maxResizeNanos;
    /**
     * Sorted holes and size behind the window region currently applied; a width and height of -1
     * force the next non-empty region to be rebuilt.
     */
    private List<NativeChatOverlayPolicy.Hole> overlayHoles = List.of(); private int regionWidth = -1, regionHeight = -1;
    /**
     * Last enabled state given to EnableWindow, so the call and the focus handoff happen only when
     * modal visibility changes.
     */
    private boolean modalInputBlocked;
    /**
     * Runs after every layout pulse of the scene, so the native window follows position changes
     * that do not re-lay out this region. Unlike `layoutChildren`, it also catches LinkageError
     * from native calls.
     */
    private final Runnable postLayoutSync = () -> {
        if (!canResizeNative()) return;
        try { resizeNative(); }
        catch (RuntimeException | LinkageError e) {
            // A dead process or window is an exit, not a hosting fault; `tick` reports it with the
            // exit status instead.
            if (nativeChildEnded()) { tick(); return; }
            hostingFailure("HOST_LAYOUT");
            // Read before `close`, because `stopProcess` nulls `authProtocol` and the failure text
            // would be lost.
            String privateFailure = authenticationFailureStatus();
            close(); status.set(privateFailure != null ? privateFailure : "Native pulse resize failed: " + e.getMessage());
        }
    };
    /**
     * Scene-level filter: a press outside the chat area, or over a visible overlay, returns the
     * keyboard and chat focus to JavaFX; presses inside leave them where they are.
     */
    private final EventHandler<MouseEvent> hostMousePressed = e -> {
        if (focusBridge != null && !containsScreenPoint(e.getScreenX(), e.getScreenY()))
        { keyboardGuard.releaseKeyboard(); focusBridge.releaseChatFocus(); }
    };

    /**
     * False when the host is not in a scene, when the point lies outside its screen bounds, or
     * when any visible overlay panel covers the point.
     */
    private boolean containsScreenPoint(double x, double y) {
        var bounds = getScene() == null ? null : localToScreen(getLayoutBounds());
        if (bounds == null || !bounds.contains(x, y)) return false;
        for (Node panel : visibleSceneOverlays()) {
            var panelBounds = panel.localToScreen(panel.getBoundsInLocal());
            if (panelBounds != null && panelBounds.contains(x, y)) return false;
        }
        return true;
    }

    /**
     * The scene listener moves the keyboard guard, the mouse filter and the post-layout listener
     * from the old scene to the new one, and hides a live child when the host leaves every scene.
     */
    public NativeChatHost() {
        setMinSize(0, 0); setPrefSize(900, 600); setStyle("-fx-background-color: #17191f;");
        poll.setCycleCount(Animation.INDEFINITE);
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            keyboardGuard.attach(newScene);
            if (oldScene != null) oldScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, hostMousePressed);
            if (newScene != null) newScene.addEventFilter(MouseEvent.MOUSE_PRESSED, hostMousePressed);
            if (oldScene != null) oldScene.removePostLayoutPulseListener(postLayoutSync);
            if (newScene != null) newScene.addPostLayoutPulseListener(postLayoutSync);
            if (newScene == null && child != null && User32.INSTANCE.IsWindow(child)) hideView();
        });
    }

    public ReadOnlyStringProperty statusProperty() { return status.getReadOnlyProperty(); }

    /**
     * Keyboard and chat focus are released before hiding, so input does not stay with an invisible
     * window.
     */
    public void hideView() {
        keyboardGuard.releaseKeyboard();
        if (focusBridge != null) focusBridge.releaseChatFocus();
        if (child != null && User32.INSTANCE.IsWindow(child)) User32.INSTANCE.ShowWindow(child, WinUser.SW_HIDE);
    }

    /**
     * Returns -1 when no process is running.
     */
    public long processId() { return process == null ? -1 : process.pid(); }
    /**
     * Captures the current process, so the returned future tracks that process even after a later
     * restart; with no process it is already complete.
     */
    public java.util.concurrent.CompletableFuture<Void> processExit() {
        Process owned = process;
        return owned == null ? java.util.concurrent.CompletableFuture.completedFuture(null)
                : owned.onExit().thenApply(ignored -> null);
    }
    public boolean isAttached() { return attached; }

    /**
     * True only when the stage's own window is the foreground window; the embedded child does not
     * count.
     */
    boolean ownsForegroundWindow() {
        return parent != null && parent.equals(User32.INSTANCE.GetForegroundWindow());
    }

    /**
     * Repositions the native window whenever this region is laid out; it tolerates a dead child by
     * deferring to `tick`, and any other failure closes the host.
     */
    @Override protected void layoutChildren() {
        super.layoutChildren();
        if (canResizeNative()) {
            try { resizeNative(); }
            catch (RuntimeException e) {
                if (nativeChildEnded()) { tick(); return; }
                hostingFailure("HOST_RESIZE");
                String privateFailure = authenticationFailureStatus();
                close(); status.set(privateFailure != null ? privateFailure : "Native resize failed: " + e.getMessage());
            }
        }
    }

    /**
     * Check used by tests: throws unless the child is attached under the stage window, has child
     * styles and no top-level frame styles, and has the expected visibility. A visible child must
     * also match `desiredNativeBounds` exactly in position and within 1 px in size.
     */
    void verifyNativeState(boolean visible) {
        if (!attached || child == null || !parent.equals(User32.INSTANCE.GetParent(child)))
            throw new IllegalStateException("Native child is not attached to the GAF HWND");
        int style = User32.INSTANCE.GetWindowLong(child, GWL_STYLE);
        if ((style & WS_CHILD) == 0 || (style & WS_OVERLAPPEDWINDOW) != 0)
            throw new IllegalStateException("Native child has top-level window styles");
        if (User32.INSTANCE.IsWindowVisible(child) != visible)
            throw new IllegalStateException("Native child visibility mismatch, expected " + visible
                    + ", FX tree visible=" + isTreeVisible() + ", scene=" + (getScene() != null)
                    + ", owner iconified=" + owner.isIconified() + ", owned window=" + hasOwnedWindow());
        if (visible) {
            // GetWindowRect reports screen coordinates; they are converted to the parent's client
            // coordinates, the space `desiredNativeBounds` uses.
            var rect = new RECT(); User32.INSTANCE.GetWindowRect(child, rect);
            var position = new POINT(rect.left, rect.top);
            var expected = desiredNativeBounds();
            if (!Coordinates.INSTANCE.ScreenToClient(parent, position) || position.x != expected.x()
                    || position.y != expected.y() || Math.abs(rect.right - rect.left - expected.width()) > 1
                    || Math.abs(rect.bottom - rect.top - expected.height()) > 1)
                throw new IllegalStateException("Native child bounds do not match the JavaFX host");
        }
    }

    /**
     * Embedded mode is inferred from the file name alone, compared without regard to case.
     */
    public void start(Path executable, Path log) {
        start(executable, log, executable.getFileName().toString().equalsIgnoreCase("gaf-chat.exe"));
    }

    public void start(Path executable, Path log, boolean embeddedMode) {
        start(executable, log, embeddedMode, null);
    }

    /**
     * Authenticated launches are always embedded and have no log file, since their output is piped
     * to the auth run.
     */
    public void startAuthenticated(Path executable, NativeChatAuthProtocol protocol) {
        start(executable, null, true, protocol);
    }

    public CompletableFuture<Void> profileExit(String profile) {
        return PROFILES.exit(profile);
    }

    /**
     * False when there is no auth run; otherwise whatever the run's own `send` returns.
     */
    public boolean sendCommand(NativeChatHostCommand command) {
        NativeChatAuthRun run = authRun;
        return run != null && run.send(command);
    }

    /**
     * Launches at most one process per host; a second call leaves the running one alone and only
     * invalidates the new protocol's session. Every failure inside the try is caught at the end,
     * which tears down through `stopProcess` and reports it in the status.
     */
    private void start(Path executable, Path log, boolean embeddedMode,
                       NativeChatAuthProtocol protocol) {
        if (process != null) {
            if (protocol != null) protocol.invalidateSession();
            return;
        }
        // Set before the try, so the failure path's `stopProcess` invalidates this protocol's
        // session as well.
        authProtocol = protocol;
        try {
            // An authenticated launch is refused for any executable other than the two named
            // files, and whenever an experimental system property is set; the denial reaches the
            // catch block like any other error.
            if (protocol != null) {
                protocol.requireCurrentSession();
                if ((!executable.getFileName().toString().equalsIgnoreCase(
                                "gaf-chat.exe")
                        && !executable.getFileName().toString().equalsIgnoreCase(
                                "gaf-web-chat.exe"))
                        || Boolean.getBoolean(
                                "gaf.experimental.native-chat-matrix-test")
                        || Boolean.getBoolean(
                                "gaf.experimental.native-chat-preview")
                        || Boolean.getBoolean(
                                "gaf.experimental.native-focus-trace")
                        || !System.getProperty("gaf.experimental.native-chat-profile",
                                "").isBlank()) {
                    throw new NativeChatHandoffClient.HandoffDenied();
                }
            }
            if (!Platform.isWindows()) throw new IllegalStateException("Windows only");
            if (!Files.isRegularFile(executable) || !executable.toString().toLowerCase(Locale.ROOT).endsWith(".exe"))
                throw new IllegalArgumentException("Chat executable not found: " + executable);
            // The stage must already be showing, because its native window is looked up by title
            // in the next steps.
            if (getScene() == null || !(getScene().getWindow() instanceof Stage stage) || !stage.isShowing())
                throw new IllegalStateException("Host stage must already be visible");

            owner = stage; embeddedProtocol = embeddedMode;
            // Finds the stage window among this process's JavaFX windows by exact title; when
            // several share a title, the first one enumerated is used.
            parent = findWindow(Kernel32.INSTANCE.GetCurrentProcessId(), stage.getTitle(), true);
            if (parent == null) throw new IllegalStateException("Cannot find JavaFX stage HWND");
            // Only unauthenticated launches write a log, so only they need its directory; `log` is
            // null on the authenticated path.
            if (protocol == null) Files.createDirectories(log.toAbsolutePath().getParent());

            // The job exists before the process starts and is attached right after
            // `builder.start()`.
            job = new NativeChatJob();
            var command = new ArrayList<String>();
            command.add(executable.toAbsolutePath().toString());
            if (embeddedMode) {
                // The parent window handle is passed as its raw numeric value, together with this
                // host's pid and the protocol number.
                command.add("--gaf-parent-window=" + Pointer.nativeValue(parent.getPointer()));
                command.add("--gaf-host-pid=" + ProcessHandle.current().pid());
                command.add("--gaf-native-protocol=1");
                if (protocol != null) {
                    command.add("--profile=" + protocol.profileId());
                    command.add("--gaf-host-auth-m2");
                } else {
                    // Unauthenticated launches take extra arguments built from the experimental
                    // profile, matrix-test and preview properties.
                    command.addAll(NativeChatLaunchSettings.arguments(
                            System.getProperty("gaf.experimental.native-chat-profile", ""),
                            Boolean.getBoolean("gaf.experimental.native-chat-matrix-test"),
                            Boolean.getBoolean("gaf.experimental.native-chat-preview")));
                }
                // Only reachable for unauthenticated launches, since an authenticated launch with
                // the preview property set is denied above.
                if (Boolean.getBoolean("gaf.experimental.native-chat-preview")) {
                    command.add("--ui-preview");
                    if (Boolean.getBoolean("gaf.experimental.native-focus-trace")) command.add("--input-diagnostics");
                }
            }
            // Runs in the executable's own directory.
            var builder = new ProcessBuilder(command)
                    .directory(executable.toAbsolutePath().getParent().toFile());
            // For the web chat executable under authentication, environment variables whose names
            // start with WEBVIEW2_, in any case, are removed from the child's environment.
            if (protocol != null
                    && executable.getFileName().toString().equalsIgnoreCase("gaf-web-chat.exe")) {
                builder.environment().keySet().removeIf(key -> key.toUpperCase(Locale.ROOT)
                        .startsWith("WEBVIEW2_"));
            }
            // Authenticated: stdout is piped for the auth run and stderr discarded. Otherwise both
            // streams are merged and appended to the log file.
            if (protocol != null) {
                builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
            } else {
                builder.redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
            }
            process = builder.start();
            if (protocol != null) PROFILES.track(protocol.profileId(), process);
            job.attach(process);
            if (protocol != null) {
                // Both callbacks act only while `process` is still this launch, so late callbacks
                // from a replaced or stopped process are dropped.
                var ownedChild = process;
                // Success callback, run on the JavaFX thread: if the session was invalidated in
                // the meantime, `requireCurrentSession` throws HandoffDenied and no status is set.
                authRun = new NativeChatAuthRun(protocol, ownedChild, () -> PlatformRun(() -> {
                    if (process == ownedChild) {
                        try { protocol.requireCurrentSession(); }
                        catch (NativeChatHandoffClient.HandoffDenied ignored) { return; }
                        System.getLogger(getClass().getName()).log(System.Logger.Level.INFO,
                                "Native chat authorization stage offsets (ms): {0}",
                                protocol.startupTimings());
                        status.set("GAF Chat authenticated"); }
                }), () -> PlatformRun(() -> {
                    if (process == ownedChild) {
                        String failure = authenticationFailureStatus();
                        var exit = authRun == null ? null : authRun.exitedBeforeCleanup();
                        String diagnostic = (failure == null
                                ? "GAF Chat authentication failed" : failure)
                                + (exit == null ? "" : " [process exit 0x"
                                + Integer.toHexString(exit) + "]");
                        if (executable.getFileName().toString().equalsIgnoreCase("gaf-web-chat.exe")
                                && Integer.valueOf(20).equals(exit)) {
                            diagnostic = "GAF Chat cannot start: WEBVIEW2_RUNTIME_MISSING [process exit 0x14]";
                        }
                        System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
                                diagnostic);
                        // `close` runs before the status is set, because `close` itself writes
                        // "Native chat stopped".
                        close();
                        status.set(diagnostic);
                    }}));
                authRun.start();
            }
            // The scene listener fires only on changes, so the guard is attached to the current
            // scene explicitly.
            keyboardGuard.attach(getScene());
            // `started` anchors the 30-second deadline `tick` uses while waiting for the chat
            // window.
            HOSTS.add(this); started = System.nanoTime();
            status.set("Starting native chat, PID " + process.pid());
            poll.play();
        } catch (Exception | LinkageError e) {
            stopProcess();
            String failure = "GAF Chat process launch failed: " + e.getClass().getSimpleName();
            System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING, failure);
            status.set(protocol == null ? "Native chat failed: " + e.getMessage() : failure);
        }
    }

    /**
     * `runLater` throws IllegalStateException when the JavaFX toolkit is not running; the task is
     * then silently dropped.
     */
    private static void PlatformRun(Runnable task) {
        try { javafx.application.Platform.runLater(task); }
        catch (IllegalStateException ignored) { /* JavaFX toolkit is not running. */ }
    }

    /**
     * Invalidates the session and stops the auth run at once, but defers the close. The returned
     * action closes only if the same process is still hosted, so running it after a restart leaves
     * the new process alone.
     */
    public Runnable invalidateForLogout() {
        NativeChatAuthProtocol pending = authProtocol;
        if (pending != null) pending.invalidateSession();
        NativeChatAuthRun running = authRun;
        if (running != null) running.close();
        Process previous = process; return () -> { if (process == previous) close(); };
    }

    /**
     * Each tick, in order: handle renewals, detect exit or a lost stage window, find and attach
     * the chat window, then sync visibility, bounds and keyboard layout. Any RuntimeException or
     * LinkageError closes the host.
     */
    private void tick() {
        try {
            if (process == null) return;
            if (authRun != null) authRun.requireCurrent();
            // The renewal status is written only when its text changes, so listeners are not
            // notified every 100 ms.
            if (authProtocol != null && authProtocol.renewalCount() > 0
                    && authRun != null && authRun.isAuthenticated()) {
                String renewedStatus = "GAF Chat authenticated [refresh "
                        + authProtocol.renewalCount() + "]";
                if (!renewedStatus.equals(status.get())) status.set(renewedStatus);
            }
            // Exit code and private failure status are read before `close`, which clears `process`
            // and `authProtocol`.
            if (!process.isAlive()) {
                int exit = process.exitValue(); String privateFailure = authenticationFailureStatus(); close();
                status.set(privateFailure != null ? privateFailure + " [exit " + exit + "]"
                        : "Chat exited (" + exit + "). Another running FluffyChat instance may prevent startup.");
                return;
            }
            // A hidden stage or destroyed stage window closes the host without an extra message.
            if (!owner.isShowing() || !User32.INSTANCE.IsWindow(parent)) { close(); return; }
            // The search repeats on every tick until a window is found; after 30,000,000,000 ns
            // (30 s) without one, the host closes.
            if (child == null) {
                child = findChatWindow((int) process.pid());
                if (child == null) {
                    if (System.nanoTime() - started > 30_000_000_000L) {
                        close();
                        status.set("No chat HWND after 30 seconds; see the process log.");
                    }
                    return;
                }
                attach();
            }
            if (!User32.INSTANCE.IsWindow(child)) {
                hostingFailure("WINDOW_CLOSED"); String privateFailure = authenticationFailureStatus(); close();
                status.set(privateFailure != null ? privateFailure : "Native chat window was closed");
                return;
            }
            // Under authentication the child stays hidden until the run reports authenticated; it
            // is also hidden while the host node is invisible or the stage is minimised.
            boolean visible = (authRun == null || authRun.isAuthenticated())
                    && isTreeVisible() && !owner.isIconified();
            // Resizing comes before showing, so the window appears at the right bounds;
            // SW_SHOWNOACTIVATE shows it without taking activation, and hiding goes through
            // `hideView` to release input first.
            if (visible) resizeNative();
            if (visible != User32.INSTANCE.IsWindowVisible(child))
                if (visible) User32.INSTANCE.ShowWindow(child, WinUser.SW_SHOWNOACTIVATE); else hideView();
            if (visible) synchronizeKeyboardLayout();
        } catch (RuntimeException | LinkageError e) {
            hostingFailure("HOST_TICK"); String privateFailure = authenticationFailureStatus();
            close(); status.set(privateFailure != null ? privateFailure : "Native hosting failed: " + e.getMessage());
        }
    }

    private String authenticationFailureStatus() {
        NativeChatAuthProtocol protocol = authProtocol;
        return protocol == null ? null : protocol.failureStatus();
    }

    private void hostingFailure(String code) {
        NativeChatAuthProtocol protocol = authProtocol;
        if (protocol != null) protocol.transportFailure(code);
    }

    /**
     * True when no process exists, it has exited, the window is not yet known, or the window
     * handle is no longer valid.
     */
    private boolean nativeChildEnded() {
        var owned = process; return owned == null || !owned.isAlive() || child == null
                || !User32.INSTANCE.IsWindow(child);
    }

    /**
     * HandoffDenied from `isAuthenticated` counts as "do not resize" rather than as a failure.
     */
    private boolean canResizeNative() {
        if (child == null || parent == null || owner == null || nativeChildEnded()
                || !isTreeVisible() || owner.isIconified()) return false;
        var admission = authRun; try { return admission == null || admission.isAuthenticated(); }
        catch (NativeChatHandoffClient.HandoffDenied ignored) { return false; }
    }

    /**
     * The window is hidden first so the style change is never seen. Popup and frame styles are
     * swapped for child styles, and the extended app-window bit is cleared. `tick` shows it again
     * later.
     */
    private void attach() {
        User32.INSTANCE.ShowWindow(child, WinUser.SW_HIDE);
        int style = User32.INSTANCE.GetWindowLong(child, GWL_STYLE);
        User32.INSTANCE.SetWindowLong(child, GWL_STYLE,
                (style & ~(WS_POPUP | WS_OVERLAPPEDWINDOW)) | WS_CHILD | WS_CLIPSIBLINGS | WS_CLIPCHILDREN);
        int extended = User32.INSTANCE.GetWindowLong(child, GWL_EXSTYLE);
        // clear WS_EX_APPWINDOW
        User32.INSTANCE.SetWindowLong(child, GWL_EXSTYLE, extended & ~0x40000);

        // SetParent can return null without failing, so null counts as an error only when the last
        // error is nonzero; clearing it first keeps a stale code from being read.
        Kernel32.INSTANCE.SetLastError(0);
        HWND previous = User32.INSTANCE.SetParent(child, parent);
        int error = Native.getLastError();
        if (previous == null && error != 0) throw new IllegalStateException("SetParent: " + error);
        if (!parent.equals(User32.INSTANCE.GetParent(child))) throw new IllegalStateException("Parent HWND mismatch");
        // SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED
        User32.INSTANCE.SetWindowPos(child, null, 0, 0, 0, 0, 55);

        // The focus bridge may take focus only while the child is attached, authenticated if
        // required, visible, not minimised, and not covered by an owned window, a focus-taking
        // overlay or a modal.
        attached = true;
        focusBridge = new NativeChatFocusBridge(parent, child, (int) process.pid(),
                () -> attached && (authRun == null || authRun.isAuthenticated())
                        && isTreeVisible() && !owner.isIconified() && !hasOwnedWindow()
                        && !hasFocusTakingSceneOverlay() && !hasSceneModal());
        status.set(authProtocol == null ? "Native chat embedded · PID " + process.pid()
                : authRun != null && authRun.isAuthenticated()
                ? "GAF Chat authenticated" : "GAF Chat signing in");
        System.getLogger(getClass().getName()).log(System.Logger.Level.INFO,
                "Native chat attached: pid={0}, parent={1}, child={2}", process.pid(), parent, child);
    }

    /**
     * The overlay region is updated on every call, because overlays can change while the bounds
     * stay the same. SetWindowPos is skipped only when both the last applied bounds and the actual
     * window rectangle match, so a window moved from outside is corrected. Only calls that
     * actually move the window are timed.
     */
    private void resizeNative() {
        var bounds = desiredNativeBounds(); int x = bounds.x(), y = bounds.y(), width = bounds.width(), height = bounds.height();
        var actual = new RECT(); if (!User32.INSTANCE.GetWindowRect(child, actual)) throw new IllegalStateException("GetWindowRect failed");
        var position = new POINT(actual.left, actual.top); if (!Coordinates.INSTANCE.ScreenToClient(parent, position))
            throw new IllegalStateException("ScreenToClient failed");
        updateOverlayRegion(width, height);
        if (x == lastX && y == lastY && width == lastWidth && height == lastHeight
                && position.x == x && position.y == y
                && actual.right - actual.left == width && actual.bottom - actual.top == height)
            return;
        long resizeStart = System.nanoTime();
        // SWP_NOZORDER | SWP_NOACTIVATE | SWP_NOCOPYBITS
        if (!User32.INSTANCE.SetWindowPos(child, null, x, y, width, height, 276))
            throw new IllegalStateException("SetWindowPos: " + Native.getLastError());
        long elapsed = System.nanoTime() - resizeStart;
        resizeCalls++; resizeNanos += elapsed; maxResizeNanos = Math.max(maxResizeNanos, elapsed);
        lastX = x; lastY = y; lastWidth = width; lastHeight = height;
    }

    private java.util.List<Node> visibleSceneOverlays() {
        return OVERLAYS.keySet().stream().filter(this::sceneOverlayVisible).toList();
    }

    private boolean hasFocusTakingSceneOverlay() {
        return OVERLAYS.entrySet().stream().anyMatch(entry ->
                Boolean.TRUE.equals(entry.getValue()) && sceneOverlayVisible(entry.getKey()));
    }

    /**
     * Visible means the panel is in this host's scene and every ancestor up to the root is visible
     * with opacity above zero.
     */
    private boolean sceneOverlayVisible(Node panel) {
        if (getScene() == null || panel.getScene() != getScene()) return false;
        for (Node node = panel; node != null; node = node.getParent()) {
            if (!node.isVisible() || node.getOpacity() <= 0) return false;
        }
        return true;
    }

    private boolean hasSceneModal() {
        return MODALS.keySet().stream().anyMatch(this::sceneOverlayVisible);
    }

    /**
     * Turns visible overlays into holes in the child's window region, in child pixels. Rounded
     * panels use their layout bounds and a radius scaled per axis. Example: radius 8, 800 px over
     * a 400-unit width gives radiusX ceil(16), so the ellipse is 32 wide.
     */
    private void updateOverlayRegion(int width, int height) {
        boolean blocked = hasSceneModal();
        // When a modal appears, the child is disabled and focus goes back to the host; when the
        // modal goes away, the child is re-enabled.
        if (blocked != modalInputBlocked) {
            Coordinates.INSTANCE.EnableWindow(child, !blocked);
            modalInputBlocked = blocked; if (blocked && focusBridge != null) focusBridge.focusHost();
        }
        var chat = localToScene(getLayoutBounds());
        var holes = new java.util.ArrayList<NativeChatOverlayPolicy.Hole>();
        for (Node panel : visibleSceneOverlays()) {
            boolean rounded = panel.getProperties().get("gaf-overlay-radius") instanceof Number;
            var hole = NativeChatOverlayPolicy.hole(chat,
                    panel.localToScene(rounded ? panel.getLayoutBounds() : panel.getBoundsInLocal()),
                    width / chat.getWidth(), height / chat.getHeight());
            if (hole != null && rounded) {
                double radius = ((Number) panel.getProperties().get("gaf-overlay-radius")).doubleValue();
                hole = new NativeChatOverlayPolicy.Hole(hole.left(), hole.top(), hole.right(), hole.bottom(),
                        (int) Math.ceil(radius * width / chat.getWidth()),
                        (int) Math.ceil(radius * height / chat.getHeight()));
            }
            if (hole != null) holes.add(hole);
        }
        // Sorting makes the comparison with the previous holes independent of overlay iteration
        // order.
        holes.sort(java.util.Comparator.comparingInt(NativeChatOverlayPolicy.Hole::left)
                .thenComparingInt(NativeChatOverlayPolicy.Hole::top));
        // The region is rebuilt only when the holes change or, with holes present, when the size
        // changes; clearing the region does not depend on size.
        if (holes.equals(overlayHoles) && (holes.isEmpty()
                || width == regionWidth && height == regionHeight)) return;

        if (holes.isEmpty()) {
            if (User32.INSTANCE.SetWindowRgn(child, null, true) == 0) throw new IllegalStateException("Clear chat region failed");
        } else {
            HRGN region = GDI32.INSTANCE.CreateRectRgn(0, 0, width, height);
            if (region == null) throw new IllegalStateException("Create chat region failed");
            // After a successful SetWindowRgn the system owns the region, so it is deleted here
            // only when that step was never reached. Each cut region is deleted right after
            // subtracting it.
            boolean transferred = false;
            try {
                for (var hole : holes) {
                    // CreateRoundRectRgn takes ellipse diameters, hence the radii doubled.
                    HRGN cut = hole.radiusX() == 0
                            ? GDI32.INSTANCE.CreateRectRgn(hole.left(), hole.top(), hole.right(), hole.bottom())
                            : RegionGeometry.INSTANCE.CreateRoundRectRgn(hole.left(), hole.top(),
                            hole.right() + 1, hole.bottom() + 1, hole.radiusX() * 2, hole.radiusY() * 2);
                    if (cut == null) throw new IllegalStateException("Create overlay region failed");
                    try {
                        if (GDI32.INSTANCE.CombineRgn(region, region, cut, WinGDI.RGN_DIFF) == 0)
                            throw new IllegalStateException("Subtract overlay region failed");
                    } finally { GDI32.INSTANCE.DeleteObject(cut); }
                }
                if (User32.INSTANCE.SetWindowRgn(child, region, true) == 0)
                    throw new IllegalStateException("Apply chat region failed");
                transferred = true;
            } finally { if (!transferred) GDI32.INSTANCE.DeleteObject(region); }
        }
        overlayHoles = java.util.List.copyOf(holes); regionWidth = width; regionHeight = height;
    }

    /**
     * Reads the keyboard layout of the stage's thread and of the chat's thread;
     * `keyboardLayoutSync` decides whether either side must change. A host-side change is first
     * offered to the focus bridge, and any request not handled there is posted as a message to the
     * target window.
     */
    private void synchronizeKeyboardLayout() {
        int hostThread = User32.INSTANCE.GetWindowThreadProcessId(parent, null);
        int chatThread = User32.INSTANCE.GetWindowThreadProcessId(child, null);
        // Thread id 0 means the lookup failed for one of the windows; nothing is synced on that
        // tick.
        if (hostThread == 0 || chatThread == 0) return;

        var hostLayout = User32.INSTANCE.GetKeyboardLayout(hostThread);
        var chatLayout = User32.INSTANCE.GetKeyboardLayout(chatThread);
        long hostValue = hostLayout == null ? 0 : Pointer.nativeValue(hostLayout.getPointer());
        long chatValue = chatLayout == null ? 0 : Pointer.nativeValue(chatLayout.getPointer());
        var request = keyboardLayoutSync.observe(hostValue, chatValue, nativeOwnsKeyboard());
        if (request == null) return;
        WinDef.HWND target = request.target()
                == NativeChatKeyboardLayoutSync.Target.CHAT ? child : parent;
        if (Boolean.getBoolean("gaf.experimental.native-focus-trace"))
            System.getLogger(getClass().getName()).log(System.Logger.Level.INFO,
                    "Native input layout: host={0}, chat={1}, nativeFocus={2}, target={3}, requested={4}",
                    Long.toHexString(hostValue), Long.toHexString(chatValue), nativeOwnsKeyboard(),
                    request.target(), Long.toHexString(request.layout()));
        boolean forkLayout = embeddedProtocol
                && request.target() == NativeChatKeyboardLayoutSync.Target.CHAT;
        // When the focus bridge applies a host layout itself, no message is posted.
        if (request.target() == NativeChatKeyboardLayoutSync.Target.HOST
                && focusBridge != null
                && focusBridge.applyKeyboardLayout(request.layout())) return;
        // embedded chat gets a custom layout message; otherwise WM_INPUTLANGCHANGEREQUEST (0x50)
        User32.INSTANCE.PostMessage(target,
                forkLayout ? 33910 : 80,
                new WPARAM(forkLayout ? ProcessHandle.current().pid() : 1),
                new LPARAM(request.layout()));
    }

    /**
     * Needs a scene and a size of at least 1x1, and checks only the visible flag up the tree;
     * opacity is not considered.
     */
    private boolean isTreeVisible() {
        if (getScene() == null || getWidth() < 1 || getHeight() < 1) return false;
        for (Node node = this; node != null; node = node.getParent()) if (!node.isVisible()) return false;
        return true;
    }

    /**
     * Beyond the visibility checks, walks from the foreground thread's focus window up its parent
     * chain, at most 64 steps. Reaching the child first means the native window has the keyboard;
     * reaching the stage window first means it does not.
     */
    boolean nativeOwnsKeyboard() {
        if (!attached || child == null || !isTreeVisible() || owner.isIconified()
                || hasOwnedWindow() || hasSceneModal()) return false;
        if (!User32.INSTANCE.IsWindow(child) || !User32.INSTANCE.IsWindowVisible(child)) return false;
        var info = new WinUser.GUITHREADINFO(); info.cbSize = info.size();
        if (!User32.INSTANCE.GetGUIThreadInfo(0, info)) return false;
        var focus = info.hwndFocus; int depth = 0;
        while (focus != null && depth++ < 64) {
            if (child.equals(focus)) return true;
            if (parent.equals(focus)) return false;
            focus = User32.INSTANCE.GetParent(focus);
        }
        return false;
    }

    /**
     * True when any showing window other than the stage has the stage somewhere in its owner
     * chain, such as a dialog or popup.
     */
    private boolean hasOwnedWindow() {
        for (Window window : Window.getWindows())
            if (window.isShowing() && window != owner && isOwnedWindow(window)) return true;
        return false;
    }

    /**
     * Follows Stage owners and popup owner windows; any other window type ends the chain.
     */
    private boolean isOwnedWindow(Window window) {
        Window ancestor = window;
        while (ancestor != null) {
            ancestor = ancestor instanceof Stage stage ? stage.getOwner()
                    : ancestor instanceof javafx.stage.PopupWindow popup ? popup.getOwnerWindow() : null;
            if (ancestor == owner) return true;
        }
        return false;
    }

    /**
     * Enumerates top-level windows for the first one in the given process whose class matches
     * (JavaFX glass prefix, or the chat runner class exactly) and whose title matches exactly when
     * one is given. Returning false stops the enumeration; null means no match.
     */
    static HWND findWindow(int pid, String title, boolean javafx) {
        HWND[] found = {null};
        User32.INSTANCE.EnumWindows((window, ignored) -> {
            IntByReference ownerPid = new IntByReference(); User32.INSTANCE.GetWindowThreadProcessId(window, ownerPid);
            if (ownerPid.getValue() != pid) return true;
            char[] name = new char[256]; User32.INSTANCE.GetClassName(window, name, name.length);
            String className = Native.toString(name);
            if (javafx ? !className.startsWith("GlassWndClass") : !className.equals("FLUTTER_RUNNER_WIN32_WINDOW")) return true;
            if (title != null) {
                char[] caption = new char[User32.INSTANCE.GetWindowTextLength(window) + 1];
                User32.INSTANCE.GetWindowText(window, caption, caption.length);
                if (!title.equals(Native.toString(caption))) return true;
            }
            found[0] = window; return false;
        }, null);
        return found[0];
    }

    /**
     * Looks first among the stage window's descendants and falls back to top-level windows, so the
     * chat window is found whether or not it is already parented under the stage.
     */
    private HWND findChatWindow(int pid) {
        HWND[] found = {null};
        User32.INSTANCE.EnumChildWindows(parent, (window, ignored) -> {
            IntByReference ownerPid = new IntByReference(); User32.INSTANCE.GetWindowThreadProcessId(window, ownerPid);
            if (ownerPid.getValue() != pid) return true;
            char[] name = new char[256]; User32.INSTANCE.GetClassName(window, name, name.length);
            if (!Native.toString(name).equals("FLUTTER_RUNNER_WIN32_WINDOW")) return true;
            found[0] = window; return false;
        }, null);
        return found[0] != null ? found[0] : findWindow(pid, null, false);
    }

    /**
     * Bounds in the stage window's client pixels.
     */
    private static final class HostBounds {
        private final int x, y, width, height;

        private HostBounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }

        private int x() { return x; }
        private int y() { return y; }
        private int width() { return width; }
        private int height() { return height; }
    }

    /**
     * Scales scene coordinates by client size over scene size, with width and height at least 1
     * px. Example: a 1800x1200 client area over a 1200x800 scene gives a ratio of 1.5, so a chat
     * region at (100, 50) sized 400x300 maps to (150, 75) sized 600x450.
     */
    private HostBounds desiredNativeBounds() {
        var chat = localToScene(getLayoutBounds());
        var client = new RECT();
        if (!User32.INSTANCE.GetClientRect(parent, client)) throw new IllegalStateException("GetClientRect failed");
        double physicalPerSceneX = (client.right - client.left) / getScene().getWidth();
        double physicalPerSceneY = (client.bottom - client.top) / getScene().getHeight();
        int x = (int) Math.round(chat.getMinX() * physicalPerSceneX);
        int y = (int) Math.round(chat.getMinY() * physicalPerSceneY);
        int width = Math.max(1, (int) Math.round(chat.getWidth() * physicalPerSceneX));
        int height = Math.max(1, (int) Math.round(chat.getHeight() * physicalPerSceneY));
        return new HostBounds(x, y, width, height);
    }

    /**
     * JNA binding to the user32 functions used here that the platform User32 interface is not
     * relied on for.
     */
    public interface Coordinates extends StdCallLibrary {
        Coordinates INSTANCE = Native.load("user32", Coordinates.class);
        boolean ScreenToClient(WinDef.HWND window, WinDef.POINT point);
        int GetWindowRgn(WinDef.HWND window, WinDef.HRGN region);
        boolean EnableWindow(WinDef.HWND window, boolean enable);
    }

    /**
     * JNA binding to gdi32 for hit-testing and rounded regions.
     */
    public interface RegionGeometry extends StdCallLibrary {
        RegionGeometry INSTANCE = Native.load("gdi32", RegionGeometry.class);
        boolean PtInRegion(WinDef.HRGN region, int x, int y);
        WinDef.HRGN CreateRoundRectRgn(int left, int top, int right, int bottom, int width, int height);
    }

    /**
     * Releases everything in dependency order: the session and auth run first, then the focus
     * bridge, keyboard helpers and job, and finally the process is forcibly destroyed. Every field
     * returns to its initial value, so a later `start` launches afresh. Each step tolerates parts
     * that were never created.
     */
    private void stopProcess() {
        NativeChatAuthProtocol protocol = authProtocol; if (protocol != null) protocol.invalidateSession();
        NativeChatAuthRun running = authRun; if (running != null) running.close();
        authRun = null; authProtocol = null;
        if (focusBridge != null) focusBridge.close(); focusBridge = null; modalInputBlocked = false; keyboardGuard.close(); keyboardLayoutSync.reset();
        if (job != null) job.close(); job = null;
        if (process != null && process.isAlive()) process.destroyForcibly();
        process = null; child = null; parent = null; attached = false; embeddedProtocol = false;
        lastHeight = lastWidth = lastY = lastX = -1; overlayHoles = List.of(); regionHeight = regionWidth = -1;
        HOSTS.remove(this);
    }

    /**
     * Polling stops before teardown, so a tick cannot run against a half-reset host.
     */
    @Override public void close() { poll.stop(); stopProcess(); status.set("Native chat stopped"); }
    /**
     * Copies the set first, because each `close` removes its host from HOSTS.
     */
    public static void closeAll() { for (NativeChatHost host : java.util.Set.copyOf(HOSTS)) host.close(); }
}
