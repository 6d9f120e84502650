/*
 * Lays out a row of five review stars in an HBox pinned to its preferred size. Each star comes
 * from its own StarBuilder, given no controller and no root but this builder's resources and
 * controller factory. The star's root is given an id from star1 to star5 and its controller is
 * stored in the matching field of the StarsController. Each star's build finishes before the next
 * starts, and this controller's initialize comes last, once all five children and controllers are
 * in place.
 */
package com.alnofen.client.fx2j.theme.vault.review;

import com.alnofen.client.vault.review.StarController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class StarsBuilder implements Fx2jBuilder<StarsController,HBox> {
    private StarsController controller;
    private HBox root;

    @Override
    public StarsController getController() {
        return this.controller;
    }

    /**
     * Precedence is the caller's controller, then the factory's StarsController, then a new
     * instance; the cast throws ClassCastException if the factory returns another type.
     */
    private void setController(
            StarsController builderProvidedController,
            Function<Class<?>, Object> controllerFactory
    ) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (StarsController) controllerFactory.apply(StarsController.class);
        } else {
            this.controller = new StarsController();
        }
    }

    @Override
    public HBox getRoot() {
        return this.root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(
            StarsController builderProvidedController,
            HBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory
    ) {
        this.setController(builderProvidedController, controllerFactory);
        final HBox starsRoot = new HBox();
        this.controller.starsRoot = starsRoot;
        starsRoot.setId("starsRoot");
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so with min and max both at the preferred
        // size the row keeps its own size whatever its parent offers.
        starsRoot.setMaxHeight(java.lang.Double.NEGATIVE_INFINITY);
        starsRoot.setMaxWidth(java.lang.Double.NEGATIVE_INFINITY);
        starsRoot.setMinHeight(java.lang.Double.NEGATIVE_INFINITY);
        starsRoot.setMinWidth(java.lang.Double.NEGATIVE_INFINITY);
        starsRoot.getStyleClass().add("review-stars");
        StarBuilder star1_builder = new StarBuilder();
        // Null controller and root leave the choice of both to the star's own builder, while the
        // shared factory and resources are passed down unchanged.
        star1_builder.build(null,null,resources,controllerFactory);
        final StackPane star1 = star1_builder.getRoot();
        StarController star1_controller = star1_builder.getController();
        this.controller.star1Controller = star1_controller;
        // Gives each star a distinct id, star1 through star5, so they can be told apart within the
        // row.
        star1.setId("star1");
        // Children are added in build order, so star1 sits leftmost and star5 rightmost.
        starsRoot.getChildren().add(star1);
        StarBuilder star2_builder = new StarBuilder();
        star2_builder.build(null,null,resources,controllerFactory);
        final StackPane star2 = star2_builder.getRoot();
        StarController star2_controller = star2_builder.getController();
        this.controller.star2Controller = star2_controller;
        star2.setId("star2");
        starsRoot.getChildren().add(star2);
        StarBuilder star3_builder = new StarBuilder();
        star3_builder.build(null,null,resources,controllerFactory);
        final StackPane star3 = star3_builder.getRoot();
        StarController star3_controller = star3_builder.getController();
        this.controller.star3Controller = star3_controller;
        star3.setId("star3");
        starsRoot.getChildren().add(star3);
        StarBuilder star4_builder = new StarBuilder();
        star4_builder.build(null,null,resources,controllerFactory);
        final StackPane star4 = star4_builder.getRoot();
        StarController star4_controller = star4_builder.getController();
        this.controller.star4Controller = star4_controller;
        star4.setId("star4");
        starsRoot.getChildren().add(star4);
        StarBuilder star5_builder = new StarBuilder();
        star5_builder.build(null,null,resources,controllerFactory);
        final StackPane star5 = star5_builder.getRoot();
        StarController star5_controller = star5_builder.getController();
        this.controller.star5Controller = star5_controller;
        star5.setId("star5");
        starsRoot.getChildren().add(star5);
        this.setRoot(starsRoot);
        // Called last, after all five star controllers are stored, so it can reach every one of
        // them.
        this.controller.initialize();
    }
}
