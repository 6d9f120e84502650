package com.alnofen.client.main;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

	public Label brandLabel;
	public VBox profileInfoContainer;
	public ContextMenu profileContextMenu;
	public VBox navButtonsContainer;
	public HBox voiceControlsContainer;

	// State
	private boolean animating = false;
	private EtherealVoiceResizeEdge voiceWindowResizeEdge = EtherealVoiceResizeEdge.NONE;
	private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);

	/** Ordered sidebar nav blocks (drag-and-drop order). */
	private List<List<Node>> etherealSidebarNavBlocks = List.of();
	/**
	 * Parallel to etherealSidebarNavBlocks: the same index refers to the same block.
	 */
	private List<EtherealSidebarNavBlock> etherealSidebarNavBlockIds = List.of();
	private boolean etherealSidebarReorderSceneReleaseHooked;
	private boolean etherealSidebarReorderArm;
	private boolean etherealSidebarReorderDragging;
	/**
	 * -1 means there is no drag source.
	 */
	private int etherealSidebarReorderFromIndex = -1;
	private double etherealSidebarReorderPressSceneY;
	private double etherealSidebarReorderPressSceneX;
	private double etherealSidebarReorderDragAnchorSceneY;
	private Region etherealSidebarReorderDropLine;
	/** During sidebar drag, collapse Play/Replay sub-nav so row heights match the list order. */
	private boolean etherealSidebarReorderHidPlaySubsForDrag;
	private boolean etherealSidebarReorderHidReplaySubsForDrag;
	/** Height of the dragged block, measured when the drag starts. */
	private double etherealSidebarReorderDragBlockHeight;
	/** Logical insertion slot last used for row shifts. */
	private int etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;

	private enum EtherealVoiceResizeEdge {
		NONE, NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST
	}


	private void updateEtherealSidebarReorderDropLine(int insert, int excludeFrom) {
		if (etherealSidebarReorderDropLine == null || !etherealSidebarReorderDragging) {
			return;
		}
		ensureEtherealSidebarReorderDropLine();
		List<Integer> idxs = new ArrayList<>();
		for (int i = 0; i < etherealSidebarNavBlocks.size(); i++) {
			if (i != excludeFrom) {
				idxs.add(i);
			}
		}
		// With a single block there is nothing left to drop between.
		if (idxs.isEmpty()) {
			hideEtherealSidebarReorderDropLine();
			return;
		}
		// insert indexes the gaps between the remaining blocks, so it ranges from 0 to
		// idxs.size(). For example, with three remaining blocks there are four gaps, 0 to 3.
		insert = Math.max(0, Math.min(insert, idxs.size()));
		// layoutY is the top edge of the line, so subtracting half its height centers the line on
		// the target Y.
		double halfLine = etherealSidebarReorderDropLine.getPrefHeight() / 2.0;
		double lineX = 6.0;
		double lineY;
		if (insert == 0) {
			Bounds hb = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(0));
			lineY = hb.getMinY() - 5.0 - halfLine;
		} else if (insert >= idxs.size()) {
			Bounds hb = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(idxs.size() - 1));
			lineY = hb.getMaxY() + 5.0 - halfLine;
		} else {
			Bounds prev = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(insert - 1));
			Bounds next = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(insert));
			// Between two headers, the line sits at the midpoint of the gap.
			lineY = (prev.getMaxY() + next.getMinY()) / 2.0 - halfLine;
		}
		etherealSidebarReorderDropLine.setLayoutX(lineX);
		// Keeps the line from being placed above the top of the container when the first header
		// sits near it.
		etherealSidebarReorderDropLine.setLayoutY(Math.max(0, lineY));
		etherealSidebarReorderDropLine.toFront();
		etherealSidebarReorderDropLine.setVisible(true);
	}

	/** Header row bounds in its parent's coordinates. */
	private Bounds etherealSidebarNavBlockHeaderBoundsInNav(int blockIndex) {
		// A block's header is always its first node, so every block must be non-empty.
		Node h = etherealSidebarNavBlocks.get(blockIndex).get(0);
		return h.getBoundsInParent();
	}

	/** Nodes that lift while dragging (whole block, or header only for play/replay). */
	private List<Node> etherealSidebarReorderDragVisualNodes(int blockIndex) {
		List<Node> block = etherealSidebarNavBlocks.get(blockIndex);
		EtherealSidebarNavBlock id = etherealSidebarNavBlockIds.get(blockIndex);
		if (id == EtherealSidebarNavBlock.PLAY || id == EtherealSidebarNavBlock.REPLAY) {
			return List.of(block.get(0));
		}
		return block;
	}

	/**
	 * Hides expanded Play/Replay sub-buttons for the duration of a drag so the column height
	 * does not change mid-gesture.
	 */
	private void etherealSidebarReorderHidePlayReplaySubsForDragIfNeeded() {
		// Relies on fromIndex having been set to a valid block by the press filter.
		EtherealSidebarNavBlock bid = etherealSidebarNavBlockIds.get(etherealSidebarReorderFromIndex);
		if (bid == EtherealSidebarNavBlock.PLAY) {
			etherealSidebarReorderHidPlaySubsForDrag = true;
			for (Node node : etherealPlaySubNavButtons()) {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		} else if (bid == EtherealSidebarNavBlock.REPLAY) {
			etherealSidebarReorderHidReplaySubsForDrag = true;
			for (Node node : etherealReplaySubNavButtons()) {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	private void etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded() {
		if (etherealSidebarReorderHidPlaySubsForDrag) {
			etherealSidebarReorderHidPlaySubsForDrag = false;
			restoreEtherealPlaySubNavButtonsAfterReorderDrag();
		}
		if (etherealSidebarReorderHidReplaySubsForDrag) {
			etherealSidebarReorderHidReplaySubsForDrag = false;
			restoreEtherealReplaySubNavButtonsAfterReorderDrag();
		}
	}

	private void restoreEtherealPlaySubNavButtonsAfterReorderDrag() {
		// Sub-buttons return only if their subsection is expanded and the sidebar itself is
		// expanded. Otherwise they stay collapsed at height 0.
		boolean want = isEtherealPlaySubsectionExpanded() && sidebarExpanded.get();
		for (Node node : etherealPlaySubNavButtons()) {
			if (want) {
				node.setManaged(true);
				node.setVisible(true);
				node.setOpacity(1);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(40);
				}
			} else {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	private void restoreEtherealReplaySubNavButtonsAfterReorderDrag() {
		boolean want = isEtherealReplaySubsectionExpanded() && sidebarExpanded.get();
		for (Node node : etherealReplaySubNavButtons()) {
			if (want) {
				node.setManaged(true);
				node.setVisible(true);
				node.setOpacity(1);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(40);
				}
			} else {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	/**
	 * Catch release anywhere in the scene so drops still commit even if the cursor ends over another control.
	 */
	private void hookEtherealSidebarReorderSceneRelease() {
		// Hooked at most once; repeated calls would otherwise stack duplicate scene filters.
		if (etherealSidebarReorderSceneReleaseHooked) {
			return;
		}
		etherealSidebarReorderSceneReleaseHooked = true;
		// Moves the filter along with the root if it is placed in a different scene.
		mainRoot.sceneProperty().addListener((obs, oldSc, newSc) -> {
			if (oldSc != null) {
				oldSc.removeEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
			}
			if (newSc != null) {
				newSc.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
			}
		});
		Scene sc = mainRoot.getScene();
		if (sc != null) {
			sc.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
		}
	}

	private void onEtherealSidebarReorderSceneMouseReleased(MouseEvent e) {
		// Only releases that end an actual drag are handled here. A press and release without
		// movement falls through to the toggle's own release handler.
		if (!etherealSidebarReorderArm || !etherealSidebarReorderDragging || e.getButton() != MouseButton.PRIMARY) {
			return;
		}
		// Consuming in the scene filter keeps the release from reaching the control under the
		// cursor, so the drop does not also act as a click there.
		e.consume();
		int insert = computeEtherealSidebarInsertIndexFromSceneY(e.getSceneY(), etherealSidebarReorderFromIndex);
		// The preview is cleared first so that translations and hidden sub-buttons are reset
		// before the new order is applied.
		clearEtherealSidebarReorderPreview();
		commitEtherealSidebarReorderToIndex(etherealSidebarReorderFromIndex, insert);
		// Runs after the commit and leaves translateY alone, so the settle animation started by
		// the commit keeps running.
		resetEtherealSidebarReorderArmState(mainRoot.getScene());
	}

	private void installEtherealSidebarReorderOnToggle(ToggleButton tb) {
		tb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			// Presses are ignored while a sidebar animation is running.
			if (e.getButton() != MouseButton.PRIMARY || animating) {
				return;
			}
			etherealSidebarReorderArm = true;
			etherealSidebarReorderDragging = false;
			etherealSidebarReorderPressSceneY = e.getSceneY();
			etherealSidebarReorderPressSceneX = e.getSceneX();
			etherealSidebarReorderFromIndex = findEtherealSidebarBlockIndexForToggle(tb);
			// A toggle outside every block cannot start a reorder.
			if (etherealSidebarReorderFromIndex < 0) {
				etherealSidebarReorderArm = false;
			}
		});
		tb.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
			if (!etherealSidebarReorderArm || etherealSidebarReorderFromIndex < 0 || !e.isPrimaryButtonDown()) {
				return;
			}
			double dy = e.getSceneY() - etherealSidebarReorderPressSceneY;
			double dx = e.getSceneX() - etherealSidebarReorderPressSceneX;
			if (!etherealSidebarReorderDragging) {
				// A drag starts only after at least 10 px of vertical movement (6 px when the
				// sidebar is collapsed), and only if the vertical movement is larger than the
				// horizontal.
				double threshold = sidebarExpanded.get() ? 10 : 6;
				if (Math.abs(dy) < threshold || Math.abs(dy) < Math.abs(dx)) {
					return;
				}
				etherealSidebarReorderDragging = true;
				etherealSidebarReorderDragAnchorSceneY =
						pickEtherealSidebarBlockAnchorSceneY(etherealSidebarReorderFromIndex);
				etherealSidebarReorderHidePlayReplaySubsForDragIfNeeded();
				// CSS and layout are forced here so the height measured next reflects the
				// sub-buttons that were just hidden.
				navButtonsContainer.applyCss();
				navButtonsContainer.layout();
				etherealSidebarReorderDragBlockHeight =
						etherealSidebarReorderMeasureDraggedBlockHeight(etherealSidebarReorderFromIndex);
				// The sentinel makes the first slot-shift update run unconditionally.
				etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
				Scene sc = tb.getScene();
				if (sc != null) {
					sc.setCursor(Cursor.CLOSED_HAND);
				}
				for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
					if (!n.getStyleClass().contains("ethereal-sidebar-dragging")) {
						n.getStyleClass().add("ethereal-sidebar-dragging");
					}
				}
			}
			double liftY = e.getSceneY() - etherealSidebarReorderDragAnchorSceneY;
			for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
				n.setTranslateY(liftY);
			}
			int insert = computeEtherealSidebarInsertIndexFromSceneY(e.getSceneY(), etherealSidebarReorderFromIndex);
			updateEtherealSidebarReorderSlotShiftsForCurrentInsert(etherealSidebarReorderFromIndex, insert);
			updateEtherealSidebarReorderDropLine(insert, etherealSidebarReorderFromIndex);
			e.consume();
		});
		tb.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			if (e.getButton() != MouseButton.PRIMARY || !etherealSidebarReorderArm) {
				return;
			}
			// During a drag the scene filter commits and consumes the release, so this path only
			// disarms after a press that never became a drag.
			if (etherealSidebarReorderDragging) {
				return;
			}
			resetEtherealSidebarReorderArmState(tb.getScene());
		});
	}

	private void clearEtherealSidebarReorderPreview() {
		hideEtherealSidebarReorderDropLine();
		etherealSidebarReorderStopSlotShiftAnimation();
		etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
		// fromIndex may be -1 once state has been reset.
		if (etherealSidebarReorderFromIndex >= 0 && etherealSidebarReorderFromIndex < etherealSidebarNavBlocks.size()) {
			for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
				n.getStyleClass().remove("ethereal-sidebar-dragging");
				n.setTranslateY(0);
			}
		}
		// Slot shifts may have translated any block, not just the dragged one.
		for (List<Node> block : etherealSidebarNavBlocks) {
			for (Node n : block) {
				n.setTranslateY(0);
			}
		}
		etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded();
	}

	private void resetEtherealSidebarReorderArmState(Scene sc) {
		if (sc != null) {
			sc.setCursor(Cursor.DEFAULT);
		}
		hideEtherealSidebarReorderDropLine();
		etherealSidebarReorderStopSlotShiftAnimation();
		etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
		etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded();
		etherealSidebarReorderArm = false;
		etherealSidebarReorderDragging = false;
		etherealSidebarReorderFromIndex = -1;
	}

	private static boolean etherealSidebarNodeIsUnderBlockRoot(Node node, Node blockRoot) {
		if (node == null || blockRoot == null) {
			return false;
		}
		// The walk includes the node itself and continues up to the scene root.
		for (Node p = node; p != null; p = p.getParent()) {
			if (p == blockRoot) {
				return true;
			}
		}
		return false;
	}

	private int findEtherealSidebarBlockIndexForToggle(ToggleButton tb) {
		for (int i = 0; i < etherealSidebarNavBlocks.size(); i++) {
			for (Node root : etherealSidebarNavBlocks.get(i)) {
				if (root == tb || MainEtherealController.etherealSidebarNodeIsUnderBlockRoot(tb, root)) {
					return i;
				}
			}
		}
		return -1;
	}

	private double pickEtherealSidebarBlockAnchorSceneY(int blockIndex) {
		Node a = etherealSidebarNavBlocks.get(blockIndex).get(0);
		Bounds sb = a.localToScene(a.getBoundsInLocal());
		return (sb.getMinY() + sb.getMaxY()) / 2.0;
	}

	/**
	 * Counts the other blocks whose header midpoint is at or above sceneY. For example, midpoints
	 * 100, 150 and 200 with sceneY 160 give 2.
	 */
	private int computeEtherealSidebarInsertIndexFromSceneY(double sceneY, int excludeFrom) {
		int n = etherealSidebarNavBlocks.size();
		List<Double> mids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (i == excludeFrom) {
				continue;
			}
			Node a = etherealSidebarNavBlocks.get(i).get(0);
			Bounds sb = a.localToScene(a.getBoundsInLocal());
			mids.add((sb.getMinY() + sb.getMaxY()) / 2.0);
		}
		int insert = 0;
		for (double mid : mids) {
			if (sceneY < mid) {
				break;
			}
			insert++;
		}
		return insert;
	}

	private void commitEtherealSidebarReorderToIndex(int from, int insert) {
		// from is -1 when no drag source was found.
		if (from < 0 || etherealSidebarNavBlockIds.isEmpty()) {
			return;
		}
		List<EtherealSidebarNavBlock> order = new ArrayList<>(etherealSidebarNavBlockIds);
		// After the dragged id is removed, insert is relative to the remaining list, which matches
		// how the insert index is computed with the dragged block excluded.
		EtherealSidebarNavBlock id = order.remove(from);
		int to = Math.max(0, Math.min(insert, order.size()));
		order.add(to, id);
		applyEtherealSidebarNavOrder(order);
		persistEtherealSidebarNavOrder();
		// Uses the block's new index, so the moved block settles from 7 px below its place back to
		// 0 over 220 ms.
		animateEtherealSidebarReorderSettle(to);
	}

	private void animateEtherealSidebarReorderSettle(int blockIndex) {
		if (blockIndex < 0 || blockIndex >= etherealSidebarNavBlocks.size()) {
			return;
		}
		// For Play/Replay this is the header only, so the sub-buttons do not bounce.
		Node anchor = etherealSidebarReorderDragVisualNodes(blockIndex).get(0);
		anchor.setTranslateY(7);
		Timeline t = new Timeline(
				new KeyFrame(
						Duration.millis(220),
						new KeyValue(anchor.translateYProperty(), 0.0, Interpolator.EASE_OUT)));
		t.play();
	}

}
