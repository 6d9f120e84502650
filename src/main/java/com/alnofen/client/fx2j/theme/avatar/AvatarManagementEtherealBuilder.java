/*
 * Builds the avatar management screen in code as a vertical SplitPane: the upper item is an HBox
 * holding a fixed-width sidebar of search and option controls beside an avatar table that takes
 * the rest of the width, and the lower item is a TabPane whose single tab holds an assignment
 * table. build first resolves the controller, then creates each node, writes the named ones into
 * same-named controller fields and wires button actions to controller handler methods. It then
 * stores the root and only after that calls controller.initialize(), so that method sees every
 * injected node. getController and getRoot return whatever build last stored.
 */
package com.alnofen.client.fx2j.theme.avatar;

import com.alnofen.client.avatar.AvatarManagementController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Builder for the avatar management view
 */
public class AvatarManagementEtherealBuilder implements Fx2jBuilder<AvatarManagementController, SplitPane> {
    /**
     * The stored controller
     */
    private AvatarManagementController controller;

    /**
     * The stored root
     */
    private SplitPane root;

    /**
     * Returns the controller chosen by setController; it is null before any build has run.
     */
    @Override
    public AvatarManagementController getController() {
        return controller;
    }

    /**
     * Sets the controller to the builder provided controller or the controllerFactory if one is provided
     * @param builderProvidedController the builder provided controller
     * @param controllerFactory a controller factory to fall back on if no controller is provided
     */
    private void setController(AvatarManagementController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        // A provided controller takes precedence over the factory. On a first build at least one
        // of the two must be non-null, since build writes into the controller's fields straight
        // after this call.
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory is asked by class and its result is cast, so a factory returning any
            // other type makes this line throw ClassCastException.
            controller = ((AvatarManagementController) controllerFactory.apply(AvatarManagementController.class));
        }
    }

    /**
     * Returns the SplitPane stored by setRoot near the end of build; it stays null until a build
     * gets that far.
     */
    @Override
    public SplitPane getRoot() {
        return root;
    }

    /**
     * Sets the root to the root
     * @param root the root
     */
    private void setRoot(SplitPane root) {
        this.root = root;
    }

    /**
     * Build the class and store the result onto the stored root and stored controller
     * @param builderProvidedController a controller to use instead of this builder's creating a new controller,
     *                                  or null if the builder should create the controller
     * @param builderProvidedRoot unused; the builder always creates its own root
     * @param resources the resources to use for internationalization
     * @param controllerFactory a controller factory used when no controller is provided
     *
     */
    @Override
    public void build(AvatarManagementController builderProvidedController, SplitPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // The controller has to be resolved before anything else because nearly every later step
        // writes into its fields or binds to its handlers.
        setController(builderProvidedController, controllerFactory);
        // This local root shadows the field. The field is assigned only by setRoot near the end,
        // so if building throws partway, getRoot still returns the previous value.
        var root = new SplitPane();
        controller.root = root;
        root.setId("root");
        // With vertical orientation the 0.5 divider splits height, so the content area and the tab
        // pane each start with half of it.
        root.setDividerPositions(0.5d);
        root.setOrientation(Orientation.VERTICAL);
        var contentBox = new HBox();
        // Unbounded maximum sizes let the box stretch to fill the whole upper item of the split
        // pane.
        contentBox.setMaxHeight(Double.MAX_VALUE);
        contentBox.setMaxWidth(Double.MAX_VALUE);
        contentBox.getStyleClass().add("play-surface");
        var sidebarBox = new VBox();
        // The 320-pixel minimum keeps the sidebar from being squeezed below its preferred width
        // when the window narrows.
        sidebarBox.setMinWidth(320.0d);
        sidebarBox.setPrefWidth(320.0d);
        sidebarBox.setSpacing(10.0d);
        sidebarBox.getStyleClass().add("vault-chrome");
        var titleLabel = new Label();
        titleLabel.getStyleClass().add("ethereal-avatar-management-title");
        // ResourceBundle.getString throws MissingResourceException for an absent key, so every key
        // used in this method must exist in the bundle passed in.
        titleLabel.setText(resources.getString("avatarManagement.title"));
        sidebarBox.getChildren().add(titleLabel);
        var firstSeparator = new Separator();
        firstSeparator.setPrefWidth(200.0d);
        sidebarBox.getChildren().add(firstSeparator);
        var searchLabel = new Label();
        searchLabel.getStyleClass().add("ethereal-avatar-management-section-label");
        searchLabel.setText(resources.getString("avatarManagement.search.label"));
        sidebarBox.getChildren().add(searchLabel);
        var showAllAvatarsRadioButton = new RadioButton();
        // Each named control is written into its controller field right after creation, so the
        // controller holds the exact instances that end up in the scene.
        controller.showAllAvatarsRadioButton = showAllAvatarsRadioButton;
        showAllAvatarsRadioButton.setId("showAllAvatarsRadioButton");
        showAllAvatarsRadioButton.setMnemonicParsing(false);
        // Show-all starts selected, so searching begins in that mode.
        showAllAvatarsRadioButton.setSelected(true);
        showAllAvatarsRadioButton.setText(resources.getString("avatarManagement.search.showAll"));
        // The group is not stored on the controller; it is reachable through any of the four radio
        // buttons' getToggleGroup. It keeps at most one of them selected at a time.
        var searchToggleGroup = new ToggleGroup();
        showAllAvatarsRadioButton.setToggleGroup(searchToggleGroup);
        sidebarBox.getChildren().add(showAllAvatarsRadioButton);
        var searchAvatarsByIdRadioButton = new RadioButton();
        controller.searchAvatarsByIdRadioButton = searchAvatarsByIdRadioButton;
        searchAvatarsByIdRadioButton.setId("searchAvatarsByIdRadioButton");
        searchAvatarsByIdRadioButton.setMnemonicParsing(false);
        searchAvatarsByIdRadioButton.setText(resources.getString("avatarManagement.search.byId"));
        searchAvatarsByIdRadioButton.setToggleGroup(searchToggleGroup);
        sidebarBox.getChildren().add(searchAvatarsByIdRadioButton);
        var searchAvatarsByTooltipRadioButton = new RadioButton();
        controller.searchAvatarsByTooltipRadioButton = searchAvatarsByTooltipRadioButton;
        searchAvatarsByTooltipRadioButton.setId("searchAvatarsByTooltipRadioButton");
        searchAvatarsByTooltipRadioButton.setMnemonicParsing(false);
        searchAvatarsByTooltipRadioButton.setText(resources.getString("avatarManagement.search.byTooltip"));
        searchAvatarsByTooltipRadioButton.setToggleGroup(searchToggleGroup);
        sidebarBox.getChildren().add(searchAvatarsByTooltipRadioButton);
        var searchAvatarsByAssignedUserRadioButton = new RadioButton();
        controller.searchAvatarsByAssignedUserRadioButton = searchAvatarsByAssignedUserRadioButton;
        searchAvatarsByAssignedUserRadioButton.setId("searchAvatarsByAssignedUserRadioButton");
        searchAvatarsByAssignedUserRadioButton.setMnemonicParsing(false);
        searchAvatarsByAssignedUserRadioButton.setText(resources.getString("avatarManagement.search.byAssignedUser"));
        searchAvatarsByAssignedUserRadioButton.setToggleGroup(searchToggleGroup);
        sidebarBox.getChildren().add(searchAvatarsByAssignedUserRadioButton);
        var searchAvatarsTextField = new TextField();
        controller.searchAvatarsTextField = searchAvatarsTextField;
        searchAvatarsTextField.setId("searchAvatarsTextField");
        searchAvatarsTextField.setPromptText(resources.getString("avatarManagement.search.prompt"));
        sidebarBox.getChildren().add(searchAvatarsTextField);
        var searchAvatarsButton = new Button();
        controller.searchAvatarsButton = searchAvatarsButton;
        searchAvatarsButton.setId("searchAvatarsButton");
        searchAvatarsButton.setMnemonicParsing(false);
        searchAvatarsButton.setText(resources.getString("avatarManagement.search.button"));
        // The lambda reads the controller field when the button is clicked, not when it is built,
        // so it calls whichever controller this builder holds at that moment.
        searchAvatarsButton.setOnAction(event -> controller.onSearchAvatars());
        sidebarBox.getChildren().add(searchAvatarsButton);
        var secondSeparator = new Separator();
        secondSeparator.setPrefWidth(200.0d);
        sidebarBox.getChildren().add(secondSeparator);
        var optionsLabel = new Label();
        optionsLabel.getStyleClass().add("ethereal-avatar-management-section-label");
        optionsLabel.setText(resources.getString("avatarManagement.options.label"));
        sidebarBox.getChildren().add(optionsLabel);
        var addAvatarButton = new Button();
        controller.addAvatarButton = addAvatarButton;
        addAvatarButton.setId("addAvatarButton");
        addAvatarButton.setMnemonicParsing(false);
        addAvatarButton.setText(resources.getString("avatarManagement.options.add"));
        addAvatarButton.setOnAction(event -> controller.onAddAvatar());
        sidebarBox.getChildren().add(addAvatarButton);
        var editAvatarButton = new Button();
        controller.editAvatarButton = editAvatarButton;
        editAvatarButton.setId("editAvatarButton");
        editAvatarButton.setMnemonicParsing(false);
        editAvatarButton.setText(resources.getString("avatarManagement.options.edit"));
        editAvatarButton.setOnAction(event -> controller.onEditAvatar());
        sidebarBox.getChildren().add(editAvatarButton);
        var deleteAvatarButton = new Button();
        controller.deleteAvatarButton = deleteAvatarButton;
        deleteAvatarButton.setId("deleteAvatarButton");
        deleteAvatarButton.setMnemonicParsing(false);
        deleteAvatarButton.setText(resources.getString("avatarManagement.options.delete"));
        deleteAvatarButton.setOnAction(event -> controller.onDeleteAvatar());
        sidebarBox.getChildren().add(deleteAvatarButton);
        var assignAvatarButton = new Button();
        controller.assignAvatarButton = assignAvatarButton;
        assignAvatarButton.setId("assignAvatarButton");
        assignAvatarButton.setMnemonicParsing(false);
        assignAvatarButton.setText(resources.getString("avatarManagement.options.assign"));
        assignAvatarButton.setOnAction(event -> controller.onAssignAvatar());
        sidebarBox.getChildren().add(assignAvatarButton);
        // The refresh button gets neither an id nor a controller field, so the controller cannot
        // reach it as a node; it acts only through its handler.
        var refreshAvatarsButton = new Button();
        refreshAvatarsButton.setMnemonicParsing(false);
        refreshAvatarsButton.setText(resources.getString("avatarManagement.options.refresh"));
        refreshAvatarsButton.setOnAction(event -> controller.onRefreshAllAvatars());
        sidebarBox.getChildren().add(refreshAvatarsButton);
        // A 10-pixel margin on every side spaces the sidebar from the HBox edges and from the
        // table.
        var margin = new Insets(10.0d, 10.0d, 10.0d, 10.0d);
        HBox.setMargin(sidebarBox, margin);
        contentBox.getChildren().add(sidebarBox);
        var avatarTableView = new TableView();
        controller.avatarTableView = avatarTableView;
        avatarTableView.setId("avatarTableView");
        avatarTableView.setMaxHeight(Double.MAX_VALUE);
        avatarTableView.setMaxWidth(Double.MAX_VALUE);
        avatarTableView.getStyleClass().add("live-replay-tab");
        // Hgrow ALWAYS gives the table all the width left over after the 320-pixel sidebar and its
        // margins.
        HBox.setHgrow(avatarTableView, Priority.ALWAYS);
        contentBox.getChildren().add(avatarTableView);
        VBox.setVgrow(contentBox, Priority.ALWAYS);
        root.getItems().add(contentBox);
        var bottomTabPane = new TabPane();
        bottomTabPane.setPrefHeight(200.0d);
        bottomTabPane.setPrefWidth(200.0d);
        bottomTabPane.getStyleClass().add("play-surface");
        // UNAVAILABLE removes the close control, so the assignments tab cannot be closed by the
        // user.
        bottomTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        var assignmentsTab = new Tab();
        assignmentsTab.setText(resources.getString("avatarManagement.tab.assignments"));
        var avatarAssignmentTableView = new TableView();
        controller.avatarAssignmentTableView = avatarAssignmentTableView;
        avatarAssignmentTableView.setId("avatarAssignmentTableView");
        avatarAssignmentTableView.setMaxHeight(Double.MAX_VALUE);
        avatarAssignmentTableView.setMaxWidth(Double.MAX_VALUE);
        avatarAssignmentTableView.getStyleClass().add("live-replay-tab");
        assignmentsTab.setContent(avatarAssignmentTableView);
        bottomTabPane.getTabs().add(assignmentsTab);
        // Added second, the tab pane becomes the lower item of the vertical split.
        root.getItems().add(bottomTabPane);
        setRoot(root);
        // initialize runs last, after every field is injected, every handler attached and the root
        // stored, so it can use any of them and getRoot already returns the finished tree.
        controller.initialize();
    }
}
