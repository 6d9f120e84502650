/*
 * Draws an eight-piece textured border as an unmanaged, mouse-transparent child of a host pane,
 * covering the host plus an outer margin that grows with the UI scale. install builds the frame
 * and attaches it to the host. Listeners on host size, scene transform, scene, window and window
 * render scale call resizeToHost or request a new layout. layoutChildren places four fixed-size
 * corners and four stretched edges. place rounds each piece's scene-space edges to whole device
 * pixels when the frame has unit scale, and each theme's textures load once into a static cache
 * shared by all instances.
 */
package com.alnofen.client.lobby.client;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Textured frame overlaid on the host pane. It extends slightly past the host's edges and snaps
 * its pieces to device pixels when the frame is not scaled.
 */
final class FaLobbyFrame extends Region {

    /**
     * Corner tile edge at UI scale 1; layoutChildren multiplies it by uiScale, so at scale 2 each
     * corner is 160 by 160.
     */
    private static final double CORNER_SIZE = 80.0;
    private static final double CONTROL_OVERLAP = 62.0;
    /**
     * How far the frame reaches past each host edge at scale 1; resizeToHost multiplies it by
     * uiScale, e.g. 18 * 0.5 = 9.
     */
    private static final double OUTER_EXTENSION = 18.0;
    private static final String RESOURCE_ROOT = "/theme/lobby/images/fa_frame/";
    /**
     * One FrameTextures per theme name, filled lazily by setFaction, so later frames or faction
     * switches reuse images already loaded.
     */
    private static final Map<String, FrameTextures> TEXTURE_CACHE = new HashMap<>();

    private final Pane host;
    private final ImageView topLeft = imageView();
    private final ImageView topRight = imageView();
    private final ImageView bottomLeft = imageView();
    private final ImageView bottomRight = imageView();
    private final ImageView left = imageView();
    private final ImageView right = imageView();
    private final ImageView top = imageView();
    private final ImageView bottom = imageView();
    /**
     * Kept within 0.375 to 2.25 by setUiScale; it scales both the corner size and the outer
     * extension.
     */
    private double uiScale = 1.0;
    /**
     * A render scale change moves where device pixels fall, so pixel snapping in place must run
     * again.
     */
    private final InvalidationListener pixelScaleListener = observable -> requestLayout();
    /**
     * Moves the render-scale listeners from the old window to the new one so only the current
     * window is observed, then relayouts because the pixel scale may differ.
     */
    private final ChangeListener<Window> windowListener = (observable, oldWindow, newWindow) -> {
        if (oldWindow != null) {
            oldWindow.renderScaleXProperty().removeListener(pixelScaleListener);
            oldWindow.renderScaleYProperty().removeListener(pixelScaleListener);
        }
        if (newWindow != null) {
            newWindow.renderScaleXProperty().addListener(pixelScaleListener);
            newWindow.renderScaleYProperty().addListener(pixelScaleListener);
        }
        requestLayout();
    };

    private FaLobbyFrame(Pane host) {
        this.host = host;
        // The host is then picked only where it paints, not across its whole bounds.
        host.setPickOnBounds(false);
        // Unmanaged, so the host's layout ignores the frame and resizeToHost sets its bounds;
        // mouse transparency keeps it from blocking input to the content beneath.
        setManaged(false);
        setMouseTransparent(true);
        setPickOnBounds(false);
        setCache(false);
        getStyleClass().add("fa-lobby-frame-overlay");
        // Edges are added before corners, so corners draw on top where the pieces meet.
        getChildren().setAll(top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight);
        // Any host size change re-runs resizeToHost so the frame keeps its outer margin around the
        // new size.
        host.widthProperty().addListener((observable, oldValue, newValue) -> resizeToHost());
        host.heightProperty().addListener((observable, oldValue, newValue) -> resizeToHost());
        // Relayout only when the new transform has unit x and y scale, the one case in which place
        // snaps to pixels.
        localToSceneTransformProperty().addListener((observable, oldTransform, newTransform) -> {
            if (Math.abs(newTransform.getMxx() - 1.0) < 0.0001
                    && Math.abs(newTransform.getMyy() - 1.0) < 0.0001) {
                requestLayout();
            }
        });
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.windowProperty().removeListener(windowListener);
            }
            if (newScene != null) {
                newScene.windowProperty().addListener(windowListener);
            }
            // Called directly because a scene may already have a window when the frame joins it,
            // and the window listener would not fire for that window.
            windowListener.changed(null,
                    oldScene == null ? null : oldScene.getWindow(),
                    newScene == null ? null : newScene.getWindow());
        });
        // Added last and moved to front so the frame draws above the host's current children.
        host.getChildren().add(this);
        toFront();
        // Starts on the default theme: 5 matches no case in setFaction and falls through to
        // "random".
        setFaction(5);
        resizeToHost();
    }

    /**
     * A null host throws NullPointerException before any listener is registered.
     */
    static FaLobbyFrame install(Pane host) {
        return new FaLobbyFrame(Objects.requireNonNull(host));
    }

    /**
     * Factions 1 to 4 pick named themes; any other value, including 0 or negatives, uses "random".
     * The first use of a theme loads its images, and a missing file throws from load.
     */
    void setFaction(int faction) {
        String theme = switch (faction) {
            case 1 -> "uef";
            case 2 -> "aeon";
            case 3 -> "cybran";
            case 4 -> "seraphim";
            default -> "random";
        };
        FrameTextures textures = TEXTURE_CACHE.computeIfAbsent(theme, FaLobbyFrame::loadTextures);
        topLeft.setImage(textures.topLeft());
        topRight.setImage(textures.topRight());
        bottomLeft.setImage(textures.bottomLeft());
        bottomRight.setImage(textures.bottomRight());
        left.setImage(textures.left());
        right.setImage(textures.right());
        top.setImage(textures.top());
        bottom.setImage(textures.bottom());
    }

    void setUiScale(double value) {
        // Clamps, then ignores changes under 0.001: setUiScale(3.0) stores 2.25, and a later call
        // with 2.3 also clamps to 2.25 and returns early.
        double nextScale = Math.max(0.375, Math.min(2.25, value));
        if (Math.abs(uiScale - nextScale) < 0.001) {
            return;
        }
        uiScale = nextScale;
        resizeToHost();
        requestLayout();
    }

    /**
     * With uiScale 1 and a 400 by 300 host, extension 18 gives bounds (-18, -18, 436, 336);
     * Math.max keeps the size from going negative.
     */
    private void resizeToHost() {
        double extension = OUTER_EXTENSION * uiScale;
        resizeRelocate(-extension, -extension,
                Math.max(0.0, host.getWidth() + extension * 2),
                Math.max(0.0, host.getHeight() + extension * 2));
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        // With width 436 and corner 80 the top edge spans 276 starting at x 80; below 160 wide the
        // edge lengths clamp to 0, place hides those edges, and the corners overlap.
        double cornerSize = CORNER_SIZE * uiScale;
        double horizontalLength = Math.max(0.0, width - cornerSize * 2.0);
        double verticalLength = Math.max(0.0, height - cornerSize * 2.0);

        place(topLeft, 0.0, 0.0, cornerSize, cornerSize);
        place(topRight, width - cornerSize, 0.0, cornerSize, cornerSize);
        place(bottomLeft, 0.0, height - cornerSize, cornerSize, cornerSize);
        place(bottomRight, width - cornerSize, height - cornerSize, cornerSize, cornerSize);
        place(top, cornerSize, 0.0, horizontalLength, cornerSize);
        place(bottom, cornerSize, height - cornerSize, horizontalLength, cornerSize);
        place(left, 0.0, cornerSize, cornerSize, verticalLength);
        place(right, width - cornerSize, cornerSize, cornerSize, verticalLength);
    }

    private void place(ImageView view, double x, double y, double width, double height) {
        // Snapping runs only when the frame is in a scene and its local-to-scene transform has
        // unit x and y scale; otherwise the given values are used unchanged.
        if (getScene() != null
                && Math.abs(getLocalToSceneTransform().getMxx() - 1.0) < 0.0001
                && Math.abs(getLocalToSceneTransform().getMyy() - 1.0) < 0.0001) {
            Window window = getScene().getWindow();
            double pixelScaleX = window == null ? 1.0 : window.getRenderScaleX();
            double pixelScaleY = window == null ? 1.0 : window.getRenderScaleY();
            // Both corners go to scene space, are multiplied by the render scale, rounded and
            // divided back: scene x 10.3 at scale 1.5 gives round(15.45) = 15, then 15 / 1.5 =
            // 10.0. Snapping start and end separately lets neighbouring pieces share the same
            // edge.
            Point2D start = localToScene(x, y);
            Point2D end = localToScene(x + width, y + height);
            start = sceneToLocal(
                    Math.round(start.getX() * pixelScaleX) / pixelScaleX,
                    Math.round(start.getY() * pixelScaleY) / pixelScaleY);
            end = sceneToLocal(
                    Math.round(end.getX() * pixelScaleX) / pixelScaleX,
                    Math.round(end.getY() * pixelScaleY) / pixelScaleY);
            x = start.getX();
            y = start.getY();
            width = Math.max(0.0, end.getX() - x);
            height = Math.max(0.0, end.getY() - y);
        }
        view.setLayoutX(x);
        view.setLayoutY(y);
        view.setFitWidth(width);
        view.setFitHeight(height);
        // Pieces of zero size, such as edges when the frame is smaller than two corners, are
        // hidden.
        view.setVisible(width > 0.0 && height > 0.0);
    }

    /**
     * Unmanaged because layoutChildren positions each piece; preserveRatio off lets an edge
     * texture stretch to any length; smoothing off uses nearest-neighbour filtering when
     * stretched.
     */
    private static ImageView imageView() {
        ImageView view = new ImageView();
        view.setManaged(false);
        view.setMouseTransparent(true);
        view.setPreserveRatio(false);
        view.setSmooth(false);
        return view;
    }

    /**
     * Each theme folder must hold all eight PNGs under these exact names.
     */
    private static FrameTextures loadTextures(String theme) {
        String path = RESOURCE_ROOT + theme + "/";
        return new FrameTextures(
                load(path + "topLeft.png"),
                load(path + "topRight.png"),
                load(path + "bottomLeft.png"),
                load(path + "bottomRight.png"),
                load(path + "left.png"),
                load(path + "right.png"),
                load(path + "top.png"),
                load(path + "bottom.png"));
    }

    private static Image load(String path) {
        // A missing resource throws NullPointerException with the path in its message.
        URL resource = Objects.requireNonNull(FaLobbyFrame.class.getResource(path),
                "Missing FA frame texture " + path);
        // Passing false loads the image synchronously, so it is ready when setFaction assigns it.
        return new Image(resource.toExternalForm(), false);
    }

    private record FrameTextures(
            Image topLeft,
            Image topRight,
            Image bottomLeft,
            Image bottomRight,
            Image left,
            Image right,
            Image top,
            Image bottom
    ) {
    }
}
