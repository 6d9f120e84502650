/*
 * Builds one entry of the tutorial category list: a horizontal box holding a single wrapping title
 * label. build resolves the controller and creates both nodes, storing them in the controller's
 * root and titleLabel fields. It sets the box as the builder's root and then calls initialize.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.tutorial.TutorialCategoryListItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class TutorialCategoryListItemBuilder implements Fx2jBuilder<TutorialCategoryListItemController, HBox> {
    private TutorialCategoryListItemController controller;
    private HBox root;

    @Override
    public TutorialCategoryListItemController getController() {
        return controller;
    }

    /**
     * When neither a caller-supplied controller nor a factory is given, the last branch constructs
     * the controller directly, so build never works on a null controller.
     */
    private void setController(TutorialCategoryListItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null) {
            this.controller = (TutorialCategoryListItemController) controllerFactory.apply(TutorialCategoryListItemController.class);
        } else {
            this.controller = new TutorialCategoryListItemController();
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(TutorialCategoryListItemController builderProvidedController, HBox builderProvidedRoot,
                      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // <HBox> - root
        HBox root = new HBox();
        this.controller.root = root;
        root.setId("root");
        // <Label> - titleLabel
        Label titleLabel = new Label();
        this.controller.titleLabel = titleLabel;
        titleLabel.setId("titleLabel");
        // An unbounded maximum size together with wrapText lets the label fill the box and break a
        // long title over several lines.
        titleLabel.setMaxHeight(Double.MAX_VALUE);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("tutorial-category-title");
        // This is a literal placeholder rather than a resource key; build never reads resources.
        titleLabel.setText("<Category title>");
        titleLabel.setWrapText(true);

        root.getChildren().add(titleLabel);
        // </Label> - titleLabel
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);
        // A minimum width of 20 keeps the item from being squeezed to nothing, while the maximum
        // above still lets it stretch without limit.
        root.setMinWidth(20.0);
        root.getStyleClass().add("tutorial-category-item");

        this.setRoot(root);
        // This is called after both controller fields are assigned and the root is set, so
        // initialize can use them.
        this.controller.initialize();
    }
}
