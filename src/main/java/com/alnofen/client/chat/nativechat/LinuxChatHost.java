/*
 * Embeds an off-screen Chromium browser in a JavaFX node for one authenticated chat session at a
 * time. startAuthenticated creates an Attempt that owns the client, browser, session and media
 * bridge, and every browser callback checks that attempt's closed flag or identity before acting.
 * Frames are copied in the paint callback, parked in per-layer atomic slots and drawn on the FX
 * thread. Keyboard, mouse and scroll input is forwarded only after the session is admitted. fail
 * and close tear the attempt down, and the browser and client are disposed on the Swing thread.
 */
package com.alnofen.client.chat.nativechat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Point;
import java.awt.Rectangle;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefPaintEvent;
import org.cef.browser.GafFxBrowser;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefRenderHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.handler.CefScreenInfo;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

/** Linux off-screen CEF host; every browser callback is verified against the exact session. */
final class LinuxChatHost extends NativeChatHost {
    /**
     * One frame snapshot, 4 bytes per pixel, tagged with the attempt that produced it so paint can
     * drop frames from an attempt that is no longer active.
     */
    private record Paint(Attempt attempt, byte[] pixels, int width, int height) {}
    private final ReadOnlyStringWrapper state = new ReadOnlyStringWrapper("Not started");
    private final ImageView image = new ImageView(), popup = new ImageView();
    /**
     * Newest undrawn frame for each layer; a later frame replaces an earlier one that has not been
     * drawn yet, so only the latest is shown.
     */
    private final AtomicReference<Paint> pending = new AtomicReference<>(), pendingPopup = new AtomicReference<>();
    /**
     * True while an FX paint pass is queued; schedulePaint uses it to keep at most one pass
     * queued.
     */
    private final AtomicBoolean painting = new AtomicBoolean();
    /**
     * The current attempt, or null before start and after close; callbacks compare against it to
     * ignore work from a replaced attempt.
     */
    private volatile Attempt active;
    private final Function<URI, CompletableFuture<WebChatFrontend.Response>> frontend;
    /**
     * Laid-out size in whole pixels, never below 1; set in layoutChildren and applied to a browser
     * when it is created.
     */
    private int width = 1, height = 1;
    /**
     * Read by render callbacks off the FX thread; it is replaced rather than mutated, and readers
     * copy it.
     */
    private volatile Rectangle viewRect = new Rectangle(0, 0, 1, 1);
    private volatile Point screenPoint = new Point();
    /**
     * Once playing, calls updateActivity every 500 ms; the constructor makes it repeat
     * indefinitely.
     */
    private final Timeline activity = new Timeline(new KeyFrame(Duration.millis(500), e -> updateActivity()));

    /**
     * Creates a Linux host using the default frontend fetcher.
     */
    LinuxChatHost() {
        this(WebChatFrontend::fetch);
    }

    /**
     * Creates a Linux host with an injectable frontend.
     */
    LinuxChatHost(Function<URI, CompletableFuture<WebChatFrontend.Response>> frontend) {
        this.frontend = frontend;
        // Both views ignore the mouse so events reach this node's handlers; popup is added after
        // image so it draws on top.
        image.setMouseTransparent(true); popup.setMouseTransparent(true); getChildren().addAll(image, popup);
        setFocusTraversable(true); focusedProperty().addListener((o, was, now) -> {
            Attempt a = active; if (a != null && a.browser != null) a.browser.setFocus(now); });
        addEventHandler(KeyEvent.ANY, this::key); addEventHandler(MouseEvent.ANY, this::mouse);
        // Scroll is forwarded only for an admitted attempt with a browser, and is consumed so no
        // ancestor also scrolls.
        setOnScroll(e -> { Attempt a = active; if (a != null && a.admitted && a.browser != null) {
            a.browser.scroll(modifiers(e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown()),
                (int) e.getX(), (int) e.getY(), e.getDeltaY()); e.consume(); } });
        activity.setCycleCount(Timeline.INDEFINITE);
        // Re-checks throttling and focus as soon as the node joins or leaves a scene.
        sceneProperty().addListener((o, was, now) -> updateActivity());
    }

    @Override public ReadOnlyStringProperty statusProperty() { return state.getReadOnlyProperty(); }
    /**
     * The browser runs inside this JVM, so the pid is the current process's; -1 means no attempt.
     */
    @Override public long processId() { return active == null ? -1 : ProcessHandle.current().pid(); }
    @Override public CompletableFuture<Void> processExit() {
        // The future completes in onBeforeClose, or in close when no browser was ever created.
        Attempt attempt = active; return attempt == null ? CompletableFuture.completedFuture(null) : attempt.ended; }
    @Override public CompletableFuture<Void> profileExit(String ignored) {
        return processExit(); }
    @Override public boolean isAttached() { return active != null && active.admitted; }
    @Override boolean ownsForegroundWindow() { return getScene() != null && getScene().getWindow().isFocused(); }
    @Override boolean nativeOwnsKeyboard() { return false; }
    /**
     * Unauthenticated start is not supported and only reports that status.
     */
    @Override public void start(Path ignored, Path log) { state.set("Authenticated chat is required"); }
    @Override public void start(Path exe, Path log, boolean embeddedMode) { start(exe, log); }

    @Override public void startAuthenticated(Path executable, NativeChatAuthProtocol protocol) {
        // While an attempt exists, a new request only invalidates the newcomer's session; the
        // running attempt is untouched.
        if (active != null) { protocol.invalidateSession(); return; }
        Attempt attempt = new Attempt(protocol,
            new LinuxChatPolicy(protocol.profileId(), executable.toAbsolutePath().getParent()));
        // active is set before the runtime loads, so a close during loading marks this attempt
        // closed and the callback below returns early.
        active = attempt; registerHost(); state.set("Starting native chat (Linux)");
        // Both layers stay hidden until the session is admitted.
        image.setVisible(false); popup.setVisible(false);
        LinuxCefRuntime.get().whenComplete((runtime, failure) -> {
            if (failure != null) { fail(attempt, "CHROMIUM_START"); return; }
            // Shares the attempt's lock with close, so teardown cannot interleave with client and
            // browser creation.
            synchronized (attempt) {
                if (attempt.closed.get()) return;
                try {
                    // Any exception here or below is caught at the end of the block and fails the
                    // attempt as BROWSER_CREATE.
                    protocol.requireCurrentSession();
                    CefClient client = runtime.createClient(); attempt.client = client;
                    if (CefApp.getState() != CefApp.CefAppState.INITIALIZED)
                        throw new IllegalStateException("Chromium did not initialize");
                    // Returning true for console messages suppresses their default logging.
                    client.addDisplayHandler(new CefDisplayHandlerAdapter() {
                        public boolean onConsoleMessage(CefBrowser b, CefSettings.LogSeverity s, String m, String f, int l) {
                            return true; }});
                    // Clearing the model leaves the context menu empty.
                    client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
                        public void onBeforeContextMenu(CefBrowser b, CefFrame f, CefContextMenuParams p, CefMenuModel m) {
                            m.clear(); }});
                    client.addRequestHandler(new CefRequestHandlerAdapter() {
                        // Only main-frame navigations are filtered: trusted documents load,
                        // anything else is cancelled and, if user-initiated, handed to external.
                        public boolean onBeforeBrowse(CefBrowser b, CefFrame f, CefRequest r, boolean gesture, boolean redirect) {
                            if (!f.isMain()) return false;
                            if (attempt.policy.trustedDocument(r.getURL())) return false;
                            if (gesture) external(r.getURL());
                            return true; }
                        public CefResourceRequestHandler getResourceRequestHandler(CefBrowser b, CefFrame f, CefRequest r,
                                boolean navigation, boolean download, String initiator, BoolRef disableDefault) {
                            // Requests outside the policy's origin get default handling;
                            // owned-origin requests are served only by LinuxChatResource, which
                            // fails the attempt as WEB_LOAD on error.
                            if (!attempt.policy.ownsOrigin(r.getURL())) return null;
                            disableDefault.set(true); return new CefResourceRequestHandlerAdapter() {
                                public CefResourceHandler getResourceHandler(CefBrowser b, CefFrame f, CefRequest req) {
                                    return new LinuxChatResource(attempt.policy.remoteAsset(req.getURL()),
                                        () -> fail(attempt, "WEB_LOAD"), frontend); }};
                        }
                        public void onRenderProcessTerminated(CefBrowser b, CefRequestHandler.TerminationStatus s, int c,
                                String e) {
                            fail(attempt, "RENDERER_EXIT"); }});
                    client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                        // Every popup is blocked; main-frame popups are offered to external.
                        public boolean onBeforePopup(CefBrowser b, CefFrame f, String url, String n) {
                            if (f.isMain()) external(url); return true; }
                        public void onAfterCreated(CefBrowser b) {
                            // A browser that finishes creation after close is closed at once.
                            if (attempt.closed.get()) b.close(true);
                            else {
                                try {
                                    // The media bridge acts only while this attempt is current,
                                    // admitted and open; if it cannot be built, a warning is
                                    // logged and chat continues without it.
                                    attempt.media = new LinuxMediaPermissions(attempt.policy,
                                        () -> active == attempt && attempt.admitted && !attempt.closed.get(),
                                        () -> getScene() == null ? null : getScene().getWindow());
                                    attempt.media.bind(b.getIdentifier());
                                } catch (RuntimeException | LinkageError ignored) {
                                    System.getLogger(LinuxChatHost.class.getName()).log(System.Logger.Level.WARNING,
                                        "Linux media permission bridge unavailable: " + ignored.getClass().getSimpleName());
                                }
                                // Applies the size and focus reached while the browser was being
                                // created.
                                attempt.browser.resize(width, height); b.setFocus(isFocused());
                            }
                        }
                        public void onBeforeClose(CefBrowser b) {
                            // onBeforeClose always completes ended; a close that close() did not
                            // start fails the attempt.
                            if (attempt.media != null) attempt.media.close();
                            attempt.ended.complete(null);
                            if (!attempt.closed.get()) fail(attempt, "BROWSER_CLOSED"); }});
                    CefMessageRouter router = CefMessageRouter.create(); router.addHandler(new CefMessageRouterHandlerAdapter() {
                        public boolean onQuery(CefBrowser b, CefFrame f, long id, String q, boolean persistent, CefQueryCallback callback) {
                            // Queries are answered only from the main frame when both frame and
                            // browser URLs are trusted documents; true is always returned so no
                            // other handler sees the query.
                            if (attempt.closed.get() || !f.isMain() || !attempt.policy.trustedDocument(f.getURL())
                                || !attempt.policy.trustedDocument(b.getURL())) {
                                callback.failure(1, "Denied"); return true; }
                            if (attempt.session.receive(q)) callback.success(""); else callback.failure(1, "Closed");
                            return true; }}, true);
                    client.addMessageRouter(router);
                    // Built before the browser so page queries find a session; outbound frames go
                    // through deliver, success admits the attempt and shows the image, and a
                    // bridge error fails it.
                    attempt.session = new LinuxChatSession(protocol, wire -> deliver(attempt, wire),
                        () -> fx(() -> { if (active == attempt && !attempt.closed.get()) { attempt.admitted = true;
                            image.setVisible(true); state.set("GAF Chat authenticated"); } }),
                        () -> fail(attempt, "AUTH_BRIDGE"));
                    // The browser opens the policy entry URL and renders through this attempt's
                    // off-screen handler.
                    attempt.browser = new GafFxBrowser(client, attempt.policy.entry(), renderer(attempt));
                    attempt.browser.createImmediately();
                    // The activity timer starts on the FX thread only if this attempt is still
                    // current.
                    fx(() -> { if (active == attempt) activity.play(); });
                } catch (Exception | LinkageError ignored) { fail(attempt, "BROWSER_CREATE"); }
            }
        });
    }

    /**
     * Delivers one opaque frame only to the exact trusted session.
     */
    private void deliver(Attempt a, String wire) {
        // Frames for a closed or replaced attempt are dropped silently.
        if (a.closed.get() || active != a) return;
        try {
            // JSON encoding turns the wire text into a JS string literal, so a"b becomes "a\"b"
            // and cannot end the script early; the script calls the receiver only in the top
            // window whose URL, minus any fragment, equals the entry.
            String json = new ObjectMapper().writeValueAsString(wire);
            a.browser.executeJavaScript("if(window===window.top && location.href.split('#')[0]===" +
                new ObjectMapper().writeValueAsString(a.policy.entry()) + ") window.__gafReceive(" + json + ");",
                a.policy.entry(), 0);
        } catch (Exception ignored) { fail(a, "BRIDGE_DELIVERY"); }
    }

    /**
     * Builds off-screen rendering callbacks for one host attempt.
     */
    private CefRenderHandler renderer(Attempt a) {
        return new CefRenderHandlerAdapter() {
            // Returns a copy so the caller cannot change the shared rectangle.
            public Rectangle getViewRect(CefBrowser b) { return new Rectangle(viewRect); }
            public boolean getScreenInfo(CefBrowser b, CefScreenInfo info) {
                // Reports scale 1, 32-bit depth, 8 bits per component and colour, with the view as
                // both screen and available area.
                Rectangle bounds = new Rectangle(viewRect); info.Set(1, 32, 8, false, bounds, bounds); return true; }
            public boolean onCursorChange(CefBrowser b, int type) {
                // Only cursor types 2 and 12 get special cursors, text and hand; every other type
                // shows the default cursor.
                fx(() -> { if (active == a) setCursor(type == 2 ? Cursor.TEXT :
                    type == 12 ? Cursor.HAND : Cursor.DEFAULT); }); return true; }
            public Point getScreenPoint(CefBrowser b, Point view) {
                return new Point(screenPoint.x + view.x, screenPoint.y + view.y); }
            public void onPaint(CefBrowser b, boolean popupLayer, Rectangle[] dirty, ByteBuffer pixels, int w, int h) {
                // Frames are dropped when closed, empty or above 16,777,216 pixels; at that cap,
                // for example 4096 by 4096, the buffer is 67,108,864 bytes and w*h*4 stays within
                // int range.
                if (a.closed.get() || w <= 0 || h <= 0 || (long) w * h > 16_777_216L) return;
                // The pixels are copied here so the FX thread draws from its own array.
                byte[] copy = new byte[w * h * 4]; pixels.get(copy);
                (popupLayer ? pendingPopup : pending).set(new Paint(a, copy, w, h)); schedulePaint(); }
            public void onPopupShow(CefBrowser b, boolean show) {
                fx(() -> { if (active == a) popup.setVisible(show && a.admitted); }); }
            public void onPopupSize(CefBrowser b, Rectangle r) {
                fx(() -> { if (active == a) popup.relocate(r.x, r.y); }); }
            public void addOnPaintListener(Consumer<CefPaintEvent> l) {}
            public void setOnPaintListener(Consumer<CefPaintEvent> l) {}
            public void removeOnPaintListener(Consumer<CefPaintEvent> l) {}
        };
    }

    /**
     * Coalesces frames so only one paint pass is queued at a time.
     */
    private void schedulePaint() {
        // Only the caller that flips the flag queues a pass; other callers just leave their frame
        // in the slots.
        if (!painting.compareAndSet(false, true)) return;
        fx(() -> {
            paint(image, pending.getAndSet(null));
            paint(popup, pendingPopup.getAndSet(null));
            // The flag is cleared before re-checking, so a frame stored during the pass gets
            // another pass instead of waiting.
            painting.set(false);
            if (pending.get() != null || pendingPopup.get() != null) schedulePaint();
        });
    }

    /**
     * Displays one complete premultiplied BGRA frame, reusing the image when the size matches.
     */
    private void paint(ImageView view, Paint paint) {
        // Drops frames from an attempt that is closed or no longer active.
        if (paint == null || active != paint.attempt || paint.attempt.closed.get()) return;
        // The existing image is reused only at identical size; a resize allocates a new one.
        WritableImage writable = view.getImage() instanceof WritableImage i && i.getWidth() == paint.width
            && i.getHeight() == paint.height ? i : new WritableImage(paint.width, paint.height);
        writable.getPixelWriter().setPixels(0, 0, paint.width, paint.height,
            PixelFormat.getByteBgraPreInstance(), paint.pixels, 0, paint.width * 4);
        view.setImage(writable);
    }

    @Override protected void layoutChildren() {
        // Sizes are truncated and never below 1, so a 0.6-wide node lays out as 1.
        width = Math.max(1, (int) getWidth()); height = Math.max(1, (int) getHeight());
        image.setFitWidth(width); image.setFitHeight(height);
        // localToScreen is null outside a window; the last known screen point is kept.
        Point2D origin = localToScreen(0, 0); if (origin != null) screenPoint = new Point((int) origin.getX(), (int) origin.getY());
        // The browser is resized only when the size actually changed.
        if (viewRect.width != width || viewRect.height != height) {
            viewRect = new Rectangle(0, 0, width, height); Attempt a = active;
            if (a != null && a.browser != null) a.browser.resize(width, height); }
    }

    /**
     * Forwards keyboard state to Chromium and ignores input until the session is admitted.
     */
    private void key(KeyEvent e) {
        Attempt a = active; if (a == null || !a.admitted || a.browser == null) return;
        int modifiers = modifiers(e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown());
        // Typed text is sent one char at a time as type 400 with key code 0; presses and releases
        // are sent as 401 and 402.
        if (e.getEventType() == KeyEvent.KEY_TYPED) {
            for (char c : e.getCharacter().toCharArray()) a.browser.key(400, modifiers, 0, c);
        } else {
            // Letter and digit keys use their key code as the char; other keys use the first char
            // of their text, or Character.MAX_VALUE when there is none.
            char c = e.getCode().isLetterKey() || e.getCode().isDigitKey() ? (char) e.getCode().getCode()
                : e.getText().isEmpty() ? Character.MAX_VALUE : e.getText().charAt(0);
            a.browser.key(e.getEventType() == KeyEvent.KEY_PRESSED ? 401 : 402, modifiers,
                e.getCode().getCode(), c);
        }
        e.consume();
    }

    /**
     * Forwards pointer state to Chromium and requests focus only on press.
     */
    private void mouse(MouseEvent e) {
        Attempt a = active; if (a == null || !a.admitted || a.browser == null) return;
        var t = e.getEventType();
        // Event types without a mapping, such as clicked, give -1 and are ignored; only a press
        // requests focus.
        int type = t == MouseEvent.MOUSE_PRESSED ? 501 : t == MouseEvent.MOUSE_RELEASED ? 502 :
            t == MouseEvent.MOUSE_MOVED ? 503 : t == MouseEvent.MOUSE_DRAGGED ? 506 :
            t == MouseEvent.MOUSE_ENTERED ? 504 : t == MouseEvent.MOUSE_EXITED ? 505 : -1;
        if (type < 0) return; if (type == 501) requestFocus();
        int modifiers = modifiers(e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown());
        // Held buttons add bits 10, 11 and 12 on top of the keyboard modifiers.
        if (e.isPrimaryButtonDown()) modifiers |= 1 << 10;
        if (e.isMiddleButtonDown()) modifiers |= 1 << 11;
        if (e.isSecondaryButtonDown()) modifiers |= 1 << 12;
        // The button that changed maps to 1, 2 or 3, and to 0 when none did, as in a plain move.
        int cef = e.getButton() == MouseButton.PRIMARY ? 1 : e.getButton() == MouseButton.MIDDLE ? 2 :
            e.getButton() == MouseButton.SECONDARY ? 3 : 0;
        a.browser.mouse(type, modifiers, (int) e.getX(), (int) e.getY(), e.getClickCount(), cef);
        e.consume();
    }

    /**
     * Converts JavaFX modifier flags to the browser's modifier mask.
     */
    private static int modifiers(boolean shift, boolean ctrl, boolean alt, boolean meta) {
        // Shift plus Ctrl gives 64 | 128 = 192; Meta uses bit 8 and Alt bit 9.
        return (shift ? 1 << 6 : 0) | (ctrl ? 1 << 7 : 0) | (alt ? 1 << 9 : 0) | (meta ? 1 << 8 : 0);
    }

    @Override public boolean sendCommand(NativeChatHostCommand command) {
        // Returns false when there is no attempt or no session yet.
        Attempt a = active; return a != null && a.session != null && a.session.send(command); }

    /**
     * Throttles rendering while the window is not shown and reports window focus to an admitted session.
     */
    private void updateActivity() {
        // A shown window renders at 60 frames per second and a hidden one at 1; an admitted page
        // is told ACTIVE or INACTIVE on every tick.
        Attempt a = active; if (a == null || a.browser == null || a.closed.get()) return;
        boolean shown = getScene() != null && getScene().getWindow() != null && getScene().getWindow().isShowing();
        boolean focused = shown && getScene().getWindow().isFocused();
        a.browser.setWindowlessFrameRate(shown ? 60 : 1);
        if (a.admitted) deliver(a, focused ? "GAFWEB/1 ACTIVE" : "GAFWEB/1 INACTIVE");
    }

    @Override public void hideView() {
        // Hiding only removes browser focus; rendering and the session continue.
        Attempt a = active; if (a != null && a.browser != null) a.browser.setFocus(false); }
    @Override public Runnable invalidateForLogout() {
        // The session is invalidated and closed now; the returned task closes the host later only
        // if the same attempt is still active.
        Attempt a = active; if (a != null) { a.protocol.invalidateSession(); if (a.session != null) a.session.close(); }
        return () -> { if (active == a) close(); }; }

    /**
     * Ends one attempt and makes all later callbacks inert.
     */
    private void fail(Attempt a, String cause) {
        // Invalidation happens at once on the calling thread; teardown and the status update run
        // on the FX thread only if the attempt is still current, so repeated failures only
        // invalidate.
        a.protocol.invalidateSession();
        fx(() -> { if (active != a) return; close(); state.set("GAF Chat failed: " + cause);
            System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING, "Linux chat stopped: " + cause); });
    }

    @Override public void close() {
        // Host-side state is reset even when no attempt exists.
        Attempt a = active; active = null; activity.stop(); unregisterHost(); pending.set(null); pendingPopup.set(null);
        image.setImage(null); popup.setImage(null); popup.setVisible(false); state.set("Native chat stopped");
        if (a == null) return;
        // compareAndSet lets teardown run once per attempt, under the same lock that guards
        // creation.
        synchronized (a) { if (!a.closed.compareAndSet(false, true)) return; a.protocol.invalidateSession();
            if (a.media != null) a.media.close();
            if (a.session != null) a.session.close();
            // Without a browser there will be no onBeforeClose, so ended is completed here.
            if (a.browser == null) a.ended.complete(null);
            // The browser is allowed to close before it is closed, then the client is disposed,
            // both on the Swing event thread.
            SwingUtilities.invokeLater(() -> { if (a.browser != null) { a.browser.setCloseAllowed(); a.browser.close(true); }
                if (a.client != null) a.client.dispose(); });
        }
    }

    /**
     * Opens an allowlisted link through the desktop handler.
     */
    private static void external(String target) {
        // Only links accepted by LinuxChatPolicy.externalLink are opened; xdg-open runs off the
        // calling thread, its output is discarded and launch errors are ignored.
        if (!LinuxChatPolicy.externalLink(target)) return;
        CompletableFuture.runAsync(() -> { try {
            new ProcessBuilder("xdg-open", target).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start(); } catch (Exception ignored) {} });
    }

    /**
     * Runs the task inline on the FX thread, otherwise queues it there.
     */
    private static void fx(Runnable task) { if (Platform.isFxApplicationThread()) task.run();
        else Platform.runLater(task); }

    /**
     * Owns every associated resource from host creation to termination.
     */
    private static final class Attempt {
        final NativeChatAuthProtocol protocol; final LinuxChatPolicy policy;
        final CompletableFuture<Void> ended = new CompletableFuture<>();
        final AtomicBoolean closed = new AtomicBoolean();
        volatile CefClient client; volatile GafFxBrowser browser; volatile LinuxChatSession session;
        volatile LinuxMediaPermissions media;
        volatile boolean admitted;
        Attempt(NativeChatAuthProtocol protocol, LinuxChatPolicy policy) {
            this.protocol = protocol; this.policy = policy; }
    }
}
