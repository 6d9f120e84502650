/*
 * Builds the filter popup as a SplitPane in code, with a reset-all button in the first item and an
 * empty VBox for filter rows in the second. build resolves the controller, creates each node, and
 * stores root, resetAllButton and filtersContent in the controller's fields. It also connects the
 * button to onResetAllButtonClicked. Only after every field is assigned does it record the root
 * and call initialize, so the controller never initializes against unset nodes.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.AbstractFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class FilterEtherealBuilder implements Fx2jBuilder<AbstractFilterController, SplitPane> {

    private  AbstractFilterController controller;
    private SplitPane root;

    public FilterEtherealBuilder() {
    }

    @Override
    public AbstractFilterController getController() {
        return controller;
    }

    private void setController(AbstractFilterController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        // Unlike the checkbox builders there is no default controller here; if both arguments are
        // null, controller remains null and build fails with NullPointerException at its first
        // field assignment.
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (AbstractFilterController) controllerFactory.apply(AbstractFilterController.class);
    }

    @Override
    public SplitPane getRoot() {
        return root;
    }

    private void setRoot(SplitPane root) {
        this.root = root;
    }

    @Override
    public void build(AbstractFilterController builderProvidedController,
                      SplitPane builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final SplitPane root = new SplitPane();

        controller.root = root;

        root.setId("root");
        // The array holds one entry because a SplitPane with two items has one divider; 0.5 puts
        // it halfway.
        root.setDividerPositions(new double[] { 0.5 });
        root.getStyleClass().add("filter-popup");

        final AnchorPane resetAllPane = new AnchorPane();

        final Button resetAllButton = new Button();

        controller.resetAllButton = resetAllButton;

        resetAllButton.setId("resetAllButton");
        // The button is created disabled; build itself never enables it.
        resetAllButton.setDisable(true);
        resetAllButton.setMnemonicParsing(false);

        final Region clearIcon = new Region();

        clearIcon.getStyleClass().add("icon");
        clearIcon.getStyleClass().add("icon16x16");
        clearIcon.getStyleClass().add("clear-icon");

        resetAllButton.setGraphic(clearIcon);

        final Tooltip resetAllTooltip = new Tooltip();

        // A null bundle, or one without a "resetAll" entry, makes this call throw, so the bundle
        // is a precondition of build.
        resetAllTooltip.setText(resources.getString("resetAll"));

        resetAllButton.setTooltip(resetAllTooltip);
        // The lambda looks up the builder's controller field each time the button fires.
        resetAllButton.setOnAction(event -> controller.onResetAllButtonClicked());

        resetAllPane.getChildren().add(resetAllButton);

        final Insets insets = new Insets(0.0, 4.0, 0.0, 0.0);

        resetAllPane.setPadding(insets);

        // Disabling resize-with-parent keeps this pane's size fixed while the SplitPane itself
        // grows or shrinks; filtersPane gets the same setting below.
        SplitPane.setResizableWithParent(resetAllPane, false);

        root.getItems().add(resetAllPane);

        final AnchorPane filtersPane = new AnchorPane();

        final VBox filtersContent = new VBox();

        controller.filtersContent = filtersContent;

        filtersContent.setId("filtersContent");
        filtersContent.setSpacing(4.0);

        filtersPane.getChildren().add(filtersContent);

        SplitPane.setResizableWithParent(filtersPane, false);

        root.getItems().add(filtersPane);

        setRoot(root);
        controller.initialize();
    }

}
