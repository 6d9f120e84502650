/*
 * Builds a filter drop-down in code: a MenuButton whose one menu item holds a row with a low and a
 * high text field, and a RangeSlider below that row. build first resolves the controller. It then
 * creates each node and writes the ones the controller works with into its public fields, nests
 * the nodes, records the root, and finally calls the controller's initialize. getController and
 * getRoot return null until build has run.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.AbstractRangeSliderFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.RangeSlider;

/**
<pre>{@code
<MenuButton fx:id="root" styleClass="query-filter" xmlns:fx="http://javafx.com/fxml" xmlns="http://javafx.com/javafx" fx:controller="com.alnofen.client.filter.AbstractRangeSliderFilterController">
     <items>
          <CustomMenuItem hideOnClick="false" styleClass="filter-popup">
               <content>
                    <VBox fx:id="contentVBox" spacing="6.0">
                         <padding>
                              <Insets bottom="8.0" left="8.0" right="8.0" top="8.0" />
                         </padding>
                         <children>
                              <HBox alignment="CENTER" spacing="6.0">
                                   <children>
                                        <TextField fx:id="lowValueTextField" alignment="CENTER_RIGHT" promptText="%search.lowValue" />
                                        <Label text="-" />
                                        <TextField fx:id="highValueTextField" promptText="%search.highValue" />
                                   </children>
                              </HBox>
                              <RangeSlider fx:id="rangeSlider" />
                         </children>
                    </VBox>
               </content>
          </CustomMenuItem>
     </items>
</MenuButton>
}</pre>
*/
public class RangeSliderFilterEtherealBuilder implements Fx2jBuilder<AbstractRangeSliderFilterController, MenuButton> {
    /**
     * Set by setController at the start of build; build then writes every created node it injects
     * into this object.
     */
    private AbstractRangeSliderFilterController controller;

    @Override
    public AbstractRangeSliderFilterController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller first, otherwise asks the factory for one. The factory's result
     * is cast, so an object of another type throws ClassCastException. There is no direct
     * construction here, so callers must pass a controller or a factory; with both null the field
     * stays null and build throws NullPointerException at its first controller write.
     */
    private void setController(AbstractRangeSliderFilterController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (AbstractRangeSliderFilterController) controllerFactory.apply(AbstractRangeSliderFilterController.class);
        }
    }

    /**
     * Assigned only at the end of build, so it never points at a half-built tree.
     */
    private MenuButton root;

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(AbstractRangeSliderFilterController builderProvidedController, MenuButton builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must come first, because every later step writes into the controller.
        setController(builderProvidedController, controllerFactory);
        MenuButton root = new MenuButton();
        controller.root = root;
        root.setId("root");
        root.getStyleClass().add("query-filter");
        CustomMenuItem menuItem = new CustomMenuItem();
        // Keeps the popup open while the user clicks into the text fields or drags the slider
        // inside it, instead of closing on the first click.
        menuItem.setHideOnClick(false);
        menuItem.getStyleClass().add("filter-popup");
        VBox contentVBox = new VBox();
        controller.contentVBox = contentVBox;
        contentVBox.setId("contentVBox");
        HBox valueRow = new HBox();
        TextField lowValueTextField = new TextField();
        controller.lowValueTextField = lowValueTextField;
        lowValueTextField.setId("lowValueTextField");
        lowValueTextField.setAlignment(Pos.CENTER_RIGHT);
        // Prompt texts are looked up in the bundle; ResourceBundle.getString throws
        // MissingResourceException for an absent key, so both search keys must exist and resources
        // must not be null.
        lowValueTextField.setPromptText(resources.getString("search.lowValue"));
        valueRow.getChildren().add(lowValueTextField);
        Label dashLabel = new Label();
        dashLabel.setText("-");
        valueRow.getChildren().add(dashLabel);
        TextField highValueTextField = new TextField();
        controller.highValueTextField = highValueTextField;
        highValueTextField.setId("highValueTextField");
        highValueTextField.setPromptText(resources.getString("search.highValue"));
        valueRow.getChildren().add(highValueTextField);
        // Centers the field, dash, field row inside the box, with 6 px between neighbours.
        valueRow.setAlignment(Pos.CENTER);
        valueRow.setSpacing(6.0);
        contentVBox.getChildren().add(valueRow);
        RangeSlider rangeSlider = new RangeSlider();
        controller.rangeSlider = rangeSlider;
        rangeSlider.setId("rangeSlider");
        contentVBox.getChildren().add(rangeSlider);
        contentVBox.setSpacing(6.0);
        // Insets take top, right, bottom, left; here 8 px on every side around the field row and
        // the slider.
        Insets contentInsets = new Insets(8.0, 8.0, 8.0, 8.0);
        contentVBox.setPadding(contentInsets);
        menuItem.setContent(contentVBox);
        root.getItems().add(menuItem);
        setRoot(root);
        // Runs last, so initialize sees the root and all four injected nodes already set.
        controller.initialize();
    }
}
