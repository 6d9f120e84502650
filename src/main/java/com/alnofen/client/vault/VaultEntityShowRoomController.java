/*
 * Holds a label and a flow pane that ends with a more button. Initialization and any parent or
 * scene change of that button queue one deferred sizing pass on the JavaFX thread.
 */
package com.alnofen.client.vault;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.alnofen.client.fx.Controller;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
@Getter
public class VaultEntityShowRoomController implements Controller<Node> {

    @FXML
    public Label label;

    @FXML
    public VBox root;

    @FXML
    public Button moreButton;

    @FXML
    public FlowPane pane;

    private static final double MORE_BUTTON_WIDTH = 140;
    private static final double MORE_BUTTON_HEIGHT = 50;

    /**
     * True while a pass is queued, so repeated triggers collapse into one runLater call.
     */
    private final AtomicBoolean snapScheduled = new AtomicBoolean(false);

    @Override
    public void initialize() {
        // A hidden root then takes no layout space.
        root.managedProperty().bind(root.visibleProperty());
        // Lets code that holds only the pane reach the button.
        pane.setUserData(moreButton);

        moreButton.parentProperty().addListener((obs, oldParent, newParent) -> scheduleSnapMoreButtonWidth());
        moreButton.sceneProperty().addListener((obs, oldScene, newScene) -> scheduleSnapMoreButtonWidth());
        scheduleSnapMoreButtonWidth();
    }

    private void scheduleSnapMoreButtonWidth() {
        if (snapScheduled.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                // Cleared before sizing so that a change during the pass can queue another one.
                snapScheduled.set(false);
                applyMoreButtonSize();
            });
        }
    }

    private void applyMoreButtonSize() {
    }

    public void addChildren(List<Node> children) {
        // Removed first so that it is never duplicated and is re-added after the new children,
        // staying last.
        pane.getChildren().remove(moreButton);
        pane.getChildren().addAll(children);
        pane.getChildren().add(moreButton);
    }
}
