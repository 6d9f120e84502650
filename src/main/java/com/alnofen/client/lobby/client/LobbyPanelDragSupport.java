/*
 * Lets the user move registered panels with shift and a primary drag, and resize sized panels with
 * shift and a middle drag or shift and the wheel. Movable overlays can also be dragged with the
 * primary button alone, except from inside their buttons. Two event filters on the root see every
 * mouse and scroll event before the panels do. Positions live in the shared offsets map under id +
 * ".x" and id + ".y" in unscaled units and become translateX/Y times scale. A finished drag, a
 * resize step and reset all call save, and dispose removes the filters.
 */
package com.alnofen.client.lobby.client;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

final class LobbyPanelDragSupport {

    private final Region root;
    /**
     * Owned by the caller and written in place; values are divided by scale when stored and
     * multiplied back in applyOffset.
     */
    private final Map<String, Double> offsets;
    private final Runnable save;
    /**
     * Panel node to id, insertion-ordered so setScale and reset visit panels in registration
     * order.
     */
    private final Map<Node, String> panels = new LinkedHashMap<>();
    /**
     * Only panels registered with a size getter and setter; only these can be resized.
     */
    private final Map<Node, PanelSize> sizes = new LinkedHashMap<>();
    /**
     * Panels that a primary drag can move without shift.
     */
    private final Set<Node> movableOverlays = new HashSet<>();
    private final EventHandler<MouseEvent> mouseFilter = this::handleMouse;
    private final EventHandler<ScrollEvent> scrollFilter = this::handleScroll;

    private record PanelSize(DoubleSupplier get, DoubleConsumer set) {
    }

    /**
     * Panel being moved or resized; non-null from press to release, and meanwhile it blocks scroll
     * resizing and is skipped by setScale.
     */
    private Node dragged;
    /**
     * Press point in the panel's own coordinates, so the same spot stays under the cursor during
     * the drag.
     */
    private Point2D grabPoint;
    private Cursor previousCursor;
    private double previousViewOrder;
    private double scale = 1.0;
    private boolean resizing;
    private double pressSceneY;
    private double pressSize;
    /**
     * Set on release so the click that follows a drag is swallowed.
     */
    private boolean suppressClick;
    /**
     * Stops the deferred work queued by setScale once dispose has run.
     */
    private boolean disposed;

    LobbyPanelDragSupport(Region root, Map<String, Double> offsets, Runnable save) {
        this.root = root;
        this.offsets = offsets;
        this.save = save;
        root.addEventFilter(MouseEvent.ANY, mouseFilter);
        root.addEventFilter(ScrollEvent.SCROLL, scrollFilter);
    }

    void register(String id, Node node) {
        // Registering the same node again replaces its id; the stored offset applies at once at
        // the current scale.
        panels.put(node, id);
        applyOffset(node, id);
    }

    void register(String id, Node node, DoubleSupplier getSize, DoubleConsumer setSize) {
        register(id, node);
        sizes.put(node, new PanelSize(getSize, setSize));
    }

    void registerMovableOverlay(String id, Node node) {
        register(id, node);
        movableOverlays.add(node);
    }

    /**
     * Walks up from the picked node and returns the nearest registered ancestor below the root, or
     * null; with scalable true only sized panels count.
     */
    private Node findPanel(Object target, boolean scalable) {
        Node node = target instanceof Node picked ? picked : null;
        while (node != null && node != root) {
            if (scalable ? sizes.containsKey(node) : panels.containsKey(node)) {
                return node;
            }
            node = node.getParent();
        }
        return null;
    }

    private void changeSize(Node node, double value) {
        PanelSize size = sizes.get(node);
        // The value is rounded to two decimals before the controller clamps it; a change under
        // 1e-4 neither writes nor saves, so scrolling at a limit does nothing.
        double clamped = ClientLobbyController.clampFrameSize(Math.round(value * 100.0) / 100.0);
        if (Math.abs(size.get().getAsDouble() - clamped) < 1.0e-4) {
            return;
        }
        size.set().accept(clamped);
        save.run();
    }

    private void handleScroll(ScrollEvent event) {
        // Shift is required, and inertia scrolls and scrolls during a drag are ignored.
        if (!event.isShiftDown() || event.isInertia() || dragged != null) {
            return;
        }
        Node node = findPanel(event.getTarget(), true);
        if (node == null) {
            return;
        }
        // Uses the horizontal delta when the vertical one is zero; only the sign counts, so each
        // step changes the size by 0.05, e.g. 1.00 to 1.05.
        double delta = event.getDeltaY() != 0.0 ? event.getDeltaY() : event.getDeltaX();
        if (delta != 0.0) {
            changeSize(node, sizes.get(node).get().getAsDouble() + Math.signum(delta) * 0.05);
        }
        // Consumed even when the delta is zero so content under the panel does not scroll.
        event.consume();
    }

    /**
     * Panels move at once, except one being dragged; after the next layout pass, panels with a
     * stored x or y offset are pulled back inside the root in case the new scale pushed them out.
     */
    void setScale(double value) {
        scale = value;
        panels.forEach((node, id) -> {
            if (node != dragged) {
                applyOffset(node, id);
            }
        });
        Platform.runLater(() -> {
            if (!disposed && dragged == null) {
                root.layout();
                panels.forEach((node, id) -> {
                    if (offsets.containsKey(id + ".x") || offsets.containsKey(id + ".y")) {
                        constrain(node);
                    }
                });
            }
        });
    }

    private void applyOffset(Node node, String id) {
        // Missing, NaN or infinite offsets count as 0.
        node.setTranslateX(finiteOffset(id + ".x") * scale);
        node.setTranslateY(finiteOffset(id + ".y") * scale);
    }

    private double finiteOffset(String key) {
        Double value = offsets.get(key);
        return value != null && Double.isFinite(value) ? value : 0.0;
    }

    private void handleMouse(MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            suppressClick = false;
            // Only primary and middle presses start anything; a middle press looks for a sized
            // panel, a primary press for any registered panel.
            if (event.getButton() != MouseButton.PRIMARY && event.getButton() != MouseButton.MIDDLE) {
                return;
            }
            Node node = findPanel(event.getTarget(), event.getButton() == MouseButton.MIDDLE);
            // Without shift, only a primary press on a movable overlay outside its buttons begins
            // a drag; with no panel found this also returns.
            if (!event.isShiftDown()
                    && (event.getButton() != MouseButton.PRIMARY || !movableOverlays.contains(node) || isButtonTarget(event.getTarget(), node))) {
                return;
            }
            if (node != null) {
                dragged = node;
                resizing = event.getButton() == MouseButton.MIDDLE;
                pressSceneY = event.getSceneY();
                if (resizing) {
                    // Fixed base for resizing; each later move adds the total drag distance to it
                    // instead of adding up steps.
                    pressSize = sizes.get(node).get().getAsDouble();
                }
                grabPoint = node.sceneToLocal(event.getSceneX(), event.getSceneY());
                previousCursor = root.getCursor();
                previousViewOrder = node.getViewOrder();
                root.setCursor(resizing ? Cursor.N_RESIZE : Cursor.MOVE);
                // Raises the panel above its siblings while dragged; finishDrag restores the saved
                // order.
                node.setViewOrder(-1);
                // Turning off drag detection and consuming keeps the press from reaching the
                // panel's own handlers.
                event.setDragDetect(false);
                event.consume();
            }
        } else if (event.getEventType() == MouseEvent.DRAG_DETECTED && dragged != null) {
            event.setDragDetect(false);
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && dragged != null) {
            if (resizing) {
                // Dragging up grows the panel: 400 scene pixels up adds 1.0, so 40 up from 1.0
                // asks for 1.1.
                changeSize(dragged, pressSize + (pressSceneY - event.getSceneY()) / 400.0);
            } else {
                // Moves the panel by how far the cursor has drifted from the grab point, both
                // measured in parent space, then constrain keeps it inside the root.
                Point2D point = dragged.getParent().sceneToLocal(event.getSceneX(), event.getSceneY());
                Point2D anchor = dragged.getParent().sceneToLocal(dragged.localToScene(grabPoint));
                dragged.setTranslateX(dragged.getTranslateX() + point.getX() - anchor.getX());
                dragged.setTranslateY(dragged.getTranslateY() + point.getY() - anchor.getY());
                constrain(dragged);
            }
            event.setDragDetect(false);
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && dragged != null) {
            if (!resizing) {
                String id = panels.get(dragged);
                // Stored divided by scale so the offset does not depend on the current scale:
                // translate 150 at scale 1.5 saves 100.
                offsets.put(id + ".x", dragged.getTranslateX() / scale);
                offsets.put(id + ".y", dragged.getTranslateY() / scale);
            }
            finishDrag();
            suppressClick = true;
            save.run();
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED && suppressClick) {
            suppressClick = false;
            event.consume();
        }
    }

    private boolean isButtonTarget(Object target, Node panel) {
        Node node = target instanceof Node picked ? picked : null;
        // Stops at the panel, so buttons outside it do not count.
        while (node != null && node != panel) {
            if (node instanceof ButtonBase) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    void constrain(Node node) {
        // Skipped until the root has a size and the node is attached.
        if (root.getWidth() <= 0 || root.getHeight() <= 0 || node.getParent() == null) {
            return;
        }
        // Clamps the panel's bounds in root space; a panel wider than the root is kept between
        // root width minus its width and 0, e.g. root 800 and panel 1000 gives x from -200 to 0.
        // The shift is mapped back to parent space and added to the translate.
        Bounds bounds = root.sceneToLocal(node.localToScene(node.getLayoutBounds()));
        double x = clamp(bounds.getMinX(), Math.min(0, root.getWidth() - bounds.getWidth()), Math.max(0, root.getWidth() - bounds.getWidth()));
        double y = clamp(bounds.getMinY(), Math.min(0, root.getHeight() - bounds.getHeight()), Math.max(0, root.getHeight() - bounds.getHeight()));
        Point2D from = node.getParent().sceneToLocal(root.localToScene(bounds.getMinX(), bounds.getMinY()));
        Point2D to = node.getParent().sceneToLocal(root.localToScene(x, y));
        node.setTranslateX(node.getTranslateX() + to.getX() - from.getX());
        node.setTranslateY(node.getTranslateY() + to.getY() - from.getY());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Does nothing when no drag is active; restores the cursor and view order saved on press.
     */
    private void finishDrag() {
        if (dragged != null) {
            dragged.setViewOrder(previousViewOrder);
            root.setCursor(previousCursor);
            dragged = null;
            resizing = false;
        }
    }

    /**
     * Clears every stored offset, including those of ids not registered here, moves all panels
     * back to their layout positions and saves.
     */
    void reset() {
        finishDrag();
        offsets.clear();
        panels.forEach(this::applyOffset);
        save.run();
    }

    /**
     * The flag is set first so a pending setScale callback sees it and does nothing.
     */
    void dispose() {
        disposed = true;
        finishDrag();
        root.removeEventFilter(MouseEvent.ANY, mouseFilter);
        root.removeEventFilter(ScrollEvent.SCROLL, scrollFilter);
    }
}
