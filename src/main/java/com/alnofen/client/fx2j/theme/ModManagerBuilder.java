/*
 * Builds the mod manager panel as a JavaFX node tree in code, puts the named nodes into fields of
 * a ModManagerController, and wires each button to a controller handler. build first picks the
 * controller. It then fills a VBox with four children: a row of two view toggles, a list that
 * grows, and two rows of action buttons. Every visible string comes from the supplied
 * ResourceBundle. The finished root is stored for getRoot, and only then does the controller's
 * initialize method run, so it sees every injected field already set.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.mod.ModManagerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ModManagerBuilder implements Fx2jBuilder<ModManagerController,VBox> {

    /**
     * Holds the controller chosen by setController; it is null until build runs.
     */
    private ModManagerController controller;
    /**
     * Set near the end of build; getRoot returns null before that.
     */
    private VBox root;

    public ModManagerController getController() { return controller; }

    /**
     * Prefers the caller's controller and asks the factory for a ModManagerController only when
     * that is null, casting the result. If both are null the field keeps its old value, which on a
     * new builder is null, and build then fails at its first field assignment, so callers must
     * supply one of the two.
     */
    private void setController(ModManagerController builderProvidedController, Function<Class<?>,Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ModManagerController) controllerFactory.apply(ModManagerController.class);
        }
    }

    public VBox getRoot() { return root; }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Each resources.getString call throws MissingResourceException for an absent key, which stops
     * build partway and skips initialize.
     */
    public void build(ModManagerController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>,Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);

        final var controller = this.getController();
        final var root = new VBox();
        // The controller's fields live in another package, so root, uiModsButton, viewToggleGroup,
        // simModsButton, modListView and closeButton must be public on ModManagerController for
        // these assignments to compile.
        controller.root = root;
    
        root.setId("root");
    
        final var tabRow = new HBox();
    
        final var uiModsButton = new ToggleButton();
        controller.uiModsButton = uiModsButton;
    
        uiModsButton.setId("uiModsButton");
        // A max width of MAX_VALUE together with Hgrow ALWAYS lets both toggles share the row's
        // extra width. A min width of negative infinity is the JavaFX USE_PREF_SIZE marker, so a
        // toggle never shrinks below its preferred width.
        uiModsButton.setMaxWidth(Double.MAX_VALUE);
        uiModsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        // With mnemonic parsing off, an underscore in the translated text is shown as written
        // rather than marking a keyboard shortcut.
        uiModsButton.setMnemonicParsing(false);
    
        uiModsButton.getStyleClass().add("game-list-type");
        uiModsButton.setText(resources.getString("mod.manager.uiMods"));
    
        final var uiModsTooltip = new Tooltip();
    
        uiModsTooltip.setText(resources.getString("mod.manager.uiModsTooltip"));
        uiModsButton.setTooltip(uiModsTooltip);
        
        // Both view toggles join this one group, so selecting one deselects the other.
        final var viewToggleGroup = new ToggleGroup();
        controller.viewToggleGroup = viewToggleGroup;
    
        uiModsButton.setToggleGroup(viewToggleGroup);
    
        uiModsButton.setOnAction(event -> controller.onShowUIMods());
        HBox.setHgrow(uiModsButton, Priority.ALWAYS);
        tabRow.getChildren().add(uiModsButton);
    
        final var simModsButton = new ToggleButton();
        controller.simModsButton = simModsButton;
    
        simModsButton.setId("simModsButton");
        simModsButton.setMaxWidth(Double.MAX_VALUE);
        simModsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        simModsButton.setMnemonicParsing(false);
        // This is set before the toggle joins the group, so the group takes the sim toggle as its
        // selected toggle; the UI toggle joined earlier unselected.
        simModsButton.setSelected(true);
    
        simModsButton.getStyleClass().add("game-list-type");
        simModsButton.setText(resources.getString("mod.manager.simMods"));
        simModsButton.setToggleGroup(viewToggleGroup);
    
        final var simModsTooltip = new Tooltip();
    
        simModsTooltip.setText(resources.getString("mod.manager.simModsTooltip"));
        simModsButton.setTooltip(simModsTooltip);
        simModsButton.setOnAction(event -> controller.onShowSimMods());
        HBox.setHgrow(simModsButton, Priority.ALWAYS);
        tabRow.getChildren().add(simModsButton);
    
        // Fill height off keeps each toggle at its preferred height instead of stretching it to
        // the row's height.
        tabRow.setFillHeight(false);
        tabRow.setSpacing(5.0);
    
        tabRow.getStyleClass().add("mod-manager-tab-row");
        root.getChildren().add(tabRow);
    
        final var modListView = new ListView();
        controller.modListView = modListView;
    
        modListView.setId("modListView");
        // A max height of MAX_VALUE plus Vgrow ALWAYS lets the list take all the height the three
        // rows leave, but never less than 60 pixels.
        modListView.setMaxHeight(Double.MAX_VALUE);
        modListView.setMinHeight(60.0);
    
        modListView.getStyleClass().add("mod-manager-list-view");
        VBox.setVgrow(modListView, Priority.ALWAYS);
        
        // Insets run top, right, bottom, left: 2 pixels above and below the list, none at the
        // sides.
        final var listMargin = new Insets(2.0, 0.0, 2.0, 0.0);
        VBox.setMargin(modListView, listMargin);
        root.getChildren().add(modListView);
    
        final var firstActionRow = new HBox();
    
        firstActionRow.setAlignment(Pos.CENTER);
        firstActionRow.setFillHeight(false);
        firstActionRow.setSpacing(5.0);
    
        firstActionRow.getStyleClass().add("mod-manager-actions");
    
        // This button is not stored on the controller; it reaches the controller only through its
        // action handler.
        final var deselectAllButton = new Button();
    
        deselectAllButton.setMaxWidth(Double.MAX_VALUE);
        // A min width of 0 lets the button shrink below its text width when space is tight, unlike
        // the toggles. The min height keeps it at least 22 pixels tall.
        deselectAllButton.setMinHeight(22.0);
        deselectAllButton.setMinWidth(0.0);
        deselectAllButton.setMnemonicParsing(false);
    
        deselectAllButton.setText(resources.getString("mod.manager.deselectAll"));
    
        deselectAllButton.setOnAction(event -> controller.onDeselectModsButtonClicked());
        HBox.setHgrow(deselectAllButton, Priority.ALWAYS);
        firstActionRow.getChildren().add(deselectAllButton);
    
        final var firstActionRowPadding = new Insets(2.0, 0.0, 2.0, 0.0);
        firstActionRow.setPadding(firstActionRowPadding);
        root.getChildren().add(firstActionRow);
    
        final var secondActionRow = new HBox();
    
        secondActionRow.setAlignment(Pos.CENTER);
        secondActionRow.setFillHeight(false);
        secondActionRow.setSpacing(5.0);
    
        secondActionRow.getStyleClass().add("mod-manager-actions");
    
        final var enableAllButton = new Button();
    
        enableAllButton.setMaxWidth(Double.MAX_VALUE);
        enableAllButton.setMinHeight(22.0);
        enableAllButton.setMinWidth(0.0);
        enableAllButton.setMnemonicParsing(false);
    
        enableAllButton.setText(resources.getString("mod.manager.enableAll"));
    
        final var enableAllTooltip = new Tooltip();
    
        enableAllTooltip.setText(resources.getString("mod.manager.enableAllTooltip"));
        enableAllButton.setTooltip(enableAllTooltip);
    
        enableAllButton.setOnAction(event -> controller.onEnableAllModsButtonClicked());
        HBox.setHgrow(enableAllButton, Priority.ALWAYS);
        secondActionRow.getChildren().add(enableAllButton);
    
        final var reloadButton = new Button();
    
        reloadButton.setMaxWidth(Double.MAX_VALUE);
        reloadButton.setMinHeight(22.0);
        reloadButton.setMinWidth(0.0);
        reloadButton.setMnemonicParsing(false);

        reloadButton.setText(resources.getString("mod.manager.reload"));

        reloadButton.setOnAction(event -> controller.onReloadModsButtonClicked());
        HBox.setHgrow(reloadButton, Priority.ALWAYS);
        secondActionRow.getChildren().add(reloadButton);
    
        final var closeButton = new Button();
        // Close is the only action button injected into the controller.
        controller.closeButton = closeButton;
    
        closeButton.setId("closeButton");
        closeButton.setMaxWidth(Double.MAX_VALUE);
        closeButton.setMinHeight(22.0);
        closeButton.setMinWidth(0.0);
        closeButton.setMnemonicParsing(false);
    
        closeButton.setText(resources.getString("close"));
    
        closeButton.setOnAction(event -> controller.onCloseButtonClicked());
        HBox.setHgrow(closeButton, Priority.ALWAYS);
        secondActionRow.getChildren().add(closeButton);
    
        final var secondActionRowPadding = new Insets(2.0, 0.0, 2.0, 0.0);
        secondActionRow.setPadding(secondActionRowPadding);
        root.getChildren().add(secondActionRow);
    
        // The root puts a 5-pixel gap between its four children. The list's 2-pixel margin adds to
        // it, so the tab row and the list are 7 pixels apart.
        root.setSpacing(5.0);
    
        root.getStyleClass().add("mod-manager-root");
    
        // The root is stored before initialize, so getRoot returns the built tree even if
        // initialize throws.
        this.setRoot(root);

        // Runs last, once every injected field and handler is in place.
        controller.initialize();
    }


}
