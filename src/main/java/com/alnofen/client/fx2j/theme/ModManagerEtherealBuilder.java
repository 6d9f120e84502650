/*
 * Builds a mod manager panel in code and puts its named nodes into fields of a
 * ModManagerController, with each button forwarding its action to a controller handler. build
 * picks the controller first. It then creates a VBox holding a row of two view toggles, a list
 * that grows, and two rows of action buttons, with all texts read from the ResourceBundle. The
 * root carries two style classes, so stylesheets can target this panel on its own. The root is
 * stored, and only then is the controller's initialize method called, so initialize finds every
 * injected field set.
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

public class ModManagerEtherealBuilder implements Fx2jBuilder<ModManagerController,VBox> {

    /**
     * Holds the controller chosen by setController; it is null before build.
     */
    private ModManagerController controller;
    /**
     * Holds the root; it is assigned only at the end of build, so getRoot returns null until then.
     */
    private VBox root;

    public ModManagerController getController() { return controller; }

    /**
     * Uses the caller's controller when non-null, and otherwise casts what the factory returns for
     * ModManagerController. With both null nothing is assigned, and build stops with an exception
     * at its first field write, so one of them is required.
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
     * A key missing from resources makes getString throw MissingResourceException, which stops the
     * build before initialize runs.
     */
    public void build(ModManagerController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>,Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);

        final var controller = this.getController();
        final var root = new VBox();
        // These writes cross packages, so the six controller fields set in this method must be
        // public for the code to compile.
        controller.root = root;
    
        root.setId("root");
    
        final var tabRow = new HBox();
    
        final var uiModsButton = new ToggleButton();
        controller.uiModsButton = uiModsButton;
    
        uiModsButton.setId("uiModsButton");
        // MAX_VALUE max width with Hgrow ALWAYS splits the extra width between the toggles.
        // Negative infinity as min width is USE_PREF_SIZE, which stops a toggle from shrinking
        // below its preferred width.
        uiModsButton.setMaxWidth(Double.MAX_VALUE);
        uiModsButton.setMinWidth(Double.NEGATIVE_INFINITY);
        // Mnemonic parsing is off, so underscores in the translated label appear literally.
        uiModsButton.setMnemonicParsing(false);
    
        uiModsButton.getStyleClass().add("game-list-type");
        uiModsButton.setText(resources.getString("mod.manager.uiMods"));
    
        final var uiModsTooltip = new Tooltip();
    
        uiModsTooltip.setText(resources.getString("mod.manager.uiModsTooltip"));
        uiModsButton.setTooltip(uiModsTooltip);
        
        // One group holds both view toggles, so at most one of them is selected at a time.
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
        // Selected before joining the group, so the group records the sim toggle as its current
        // selection; the UI toggle joined unselected.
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
    
        // Without fill height the toggles keep their preferred height.
        tabRow.setFillHeight(false);
        tabRow.setSpacing(5.0);
    
        tabRow.getStyleClass().add("mod-manager-tab-row");
        root.getChildren().add(tabRow);
    
        final var modListView = new ListView();
        controller.modListView = modListView;
    
        modListView.setId("modListView");
        // The list has Vgrow ALWAYS and no max height limit, so it absorbs all spare height and
        // keeps at least 60 pixels.
        modListView.setMaxHeight(Double.MAX_VALUE);
        modListView.setMinHeight(60.0);
    
        modListView.getStyleClass().add("mod-manager-list-view");
        VBox.setVgrow(modListView, Priority.ALWAYS);
        
        // 2 pixels of margin at top and bottom (the order is top, right, bottom, left) and none at
        // the sides.
        final var listMargin = new Insets(2.0, 0.0, 2.0, 0.0);
        VBox.setMargin(modListView, listMargin);
        root.getChildren().add(modListView);
    
        final var firstActionRow = new HBox();
    
        firstActionRow.setAlignment(Pos.CENTER);
        firstActionRow.setFillHeight(false);
        firstActionRow.setSpacing(5.0);
    
        firstActionRow.getStyleClass().add("mod-manager-actions");
    
        // This button is not kept on the controller; only its handler connects them.
        final var deselectAllButton = new Button();
    
        deselectAllButton.setMaxWidth(Double.MAX_VALUE);
        deselectAllButton.setMinHeight(22.0);
        // A min width of 0 lets the action buttons narrow past their text width, while each stays
        // at least 22 pixels tall.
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
        // The close button is the one action button the controller receives as a field.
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
    
        // There are 5 pixels between the root's children. Together with the list's 2-pixel
        // margins, the list sits 7 pixels below the tab row and 7 above the first action row.
        root.setSpacing(5.0);
    
        final var rootStyle = "mod-manager-root";
        root.getStyleClass().add(rootStyle);
    
        final var etherealStyle = "mod-manager-ethereal";
        // This second class sits alongside mod-manager-root, so a stylesheet can give this panel
        // rules of its own, for instance with a selector requiring both classes, while
        // mod-manager-root rules still apply.
        root.getStyleClass().add(etherealStyle);
    
        // The root is stored first, so it stays available from getRoot even if initialize throws.
        this.setRoot(root);

        // Called last, when all injected nodes and handlers are ready.
        controller.initialize();
    }


}
