/*
 * Builds an avatar administration screen in code. It is a vertical SplitPane: the upper half holds
 * a sidebar of search and action controls beside an avatar table, and the lower half holds a tab
 * with an assignment table. build resolves the controller and creates nodes top-down, assigning
 * most of them to controller fields and wiring button actions to controller methods. It then
 * stores the root and calls initialize last. All visible text comes from the ResourceBundle, so
 * resources must be non-null and hold every key used, or getString throws
 * MissingResourceException.
 */
package com.alnofen.client.fx2j.theme.avatar;

import com.alnofen.client.avatar.AvatarManagementController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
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
import javafx.scene.text.Font;

public class AvatarManagementBuilder implements Fx2jBuilder<AvatarManagementController, SplitPane> {

	private AvatarManagementController controller;
	private SplitPane root;

	@Override
	public AvatarManagementController getController() {
		return controller;
	}

	/**
	 * A passed controller wins over the factory; with neither, the field stays null on a fresh
	 * builder and the first controller field write in build throws NullPointerException.
	 */
	private void setController(AvatarManagementController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
		if(builderProvidedController != null) {
			controller = builderProvidedController;
		} else if(controllerFactory != null) {
			controller = (AvatarManagementController) controllerFactory.apply(AvatarManagementController.class);
		}
	}

	@Override
	public SplitPane getRoot() {
		return root;
	}

	private void setRoot(SplitPane root) {
		this.root = root;
	}

	@Override
	public void build(AvatarManagementController builderProvidedController, SplitPane builderProvidedRoot,
			ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

		setController(builderProvidedController, controllerFactory);

		{
			// This local shadows the field, which is only set by setRoot near the end, so getRoot
			// still returns the earlier value while the tree is assembled.
			SplitPane root = new SplitPane();

			controller.root = root;

			root.setId("root");
			// With two items, 0.5 starts the divider halfway, so the content box and the tab pane
			// first get equal height; VERTICAL stacks them top to bottom.
			root.setDividerPositions(0.5);
			root.setOrientation(Orientation.VERTICAL);
			{
				HBox contentBox = new HBox();
				contentBox.setMaxHeight(Double.MAX_VALUE);
				contentBox.setMaxWidth(Double.MAX_VALUE);
				contentBox.getStyleClass().add("play-surface");
				{
					VBox sidebar = new VBox();
					// Equal min and pref widths of 320 stop the sidebar being squeezed narrower
					// when the window shrinks.
					sidebar.setMinWidth(320);
					sidebar.setPrefWidth(320);
					sidebar.setSpacing(10);
					{
						Label titleLabel = new Label();
						titleLabel.setText(resources.getString("avatarManagement.title"));
						{
							Font titleFont = new Font("System Bold", 18);
							titleLabel.setFont(titleFont);
						}

						sidebar.getChildren().add(titleLabel);
					}
					{
						Separator topSeparator = new Separator();
						topSeparator.setPrefWidth(200);

						sidebar.getChildren().add(topSeparator);
					}
					{
						Label searchLabel = new Label();
						searchLabel.setText(resources.getString("avatarManagement.search.label"));

						sidebar.getChildren().add(searchLabel);
					}
					// Shared by all search mode radio buttons
					ToggleGroup searchToggleGroup;
					{
						RadioButton showAllAvatarsRadioButton = new RadioButton();

						controller.showAllAvatarsRadioButton = showAllAvatarsRadioButton;

						showAllAvatarsRadioButton.setId("showAllAvatarsRadioButton");
						// With mnemonic parsing off, an underscore in the translated text is shown
						// as is instead of marking a keyboard shortcut.
						showAllAvatarsRadioButton.setMnemonicParsing(false);
						showAllAvatarsRadioButton.setSelected(true);
						showAllAvatarsRadioButton.setText(resources.getString("avatarManagement.search.showAll"));
						{
							// The group is created inside the first button's block but declared
							// outside it so the later buttons can join it. Joining makes the
							// choice exclusive: at most one search mode is selected, and show-all
							// starts selected.
							searchToggleGroup = new ToggleGroup();

							showAllAvatarsRadioButton.setToggleGroup(searchToggleGroup);
						}

						sidebar.getChildren().add(showAllAvatarsRadioButton);
					}
					{
						RadioButton searchAvatarsByIdRadioButton = new RadioButton();

						controller.searchAvatarsByIdRadioButton = searchAvatarsByIdRadioButton;

						searchAvatarsByIdRadioButton.setId("searchAvatarsByIdRadioButton");
						searchAvatarsByIdRadioButton.setMnemonicParsing(false);
						searchAvatarsByIdRadioButton.setText(resources.getString("avatarManagement.search.byId"));
						searchAvatarsByIdRadioButton.setToggleGroup(searchToggleGroup);

						sidebar.getChildren().add(searchAvatarsByIdRadioButton);
					}
					{
						RadioButton searchAvatarsByTooltipRadioButton = new RadioButton();

						controller.searchAvatarsByTooltipRadioButton = searchAvatarsByTooltipRadioButton;

						searchAvatarsByTooltipRadioButton.setId("searchAvatarsByTooltipRadioButton");
						searchAvatarsByTooltipRadioButton.setMnemonicParsing(false);
						searchAvatarsByTooltipRadioButton.setText(resources.getString("avatarManagement.search.byTooltip"));
						searchAvatarsByTooltipRadioButton.setToggleGroup(searchToggleGroup);

						sidebar.getChildren().add(searchAvatarsByTooltipRadioButton);
					}
					{
						RadioButton searchAvatarsByAssignedUserRadioButton = new RadioButton();

						controller.searchAvatarsByAssignedUserRadioButton = searchAvatarsByAssignedUserRadioButton;

						searchAvatarsByAssignedUserRadioButton.setId("searchAvatarsByAssignedUserRadioButton");
						searchAvatarsByAssignedUserRadioButton.setMnemonicParsing(false);
						searchAvatarsByAssignedUserRadioButton.setText(resources.getString("avatarManagement.search.byAssignedUser"));
						searchAvatarsByAssignedUserRadioButton.setToggleGroup(searchToggleGroup);

						sidebar.getChildren().add(searchAvatarsByAssignedUserRadioButton);
					}
					{
						TextField searchAvatarsTextField = new TextField();

						controller.searchAvatarsTextField = searchAvatarsTextField;

						searchAvatarsTextField.setId("searchAvatarsTextField");
						searchAvatarsTextField.setPromptText(resources.getString("avatarManagement.search.prompt"));

						sidebar.getChildren().add(searchAvatarsTextField);
					}
					{
						Button searchAvatarsButton = new Button();

						controller.searchAvatarsButton = searchAvatarsButton;

						searchAvatarsButton.setId("searchAvatarsButton");
						searchAvatarsButton.setMnemonicParsing(false);
						searchAvatarsButton.setText(resources.getString("avatarManagement.search.button"));
						// The lambda reads the controller field when the button fires, not when it
						// is built, so it calls whichever controller the builder holds at that
						// moment.
						searchAvatarsButton.setOnAction((ActionEvent event) -> controller.onSearchAvatars());

						sidebar.getChildren().add(searchAvatarsButton);
					}
					{
						Separator bottomSeparator = new Separator();
						bottomSeparator.setPrefWidth(200);

						sidebar.getChildren().add(bottomSeparator);
					}
					{
						Label optionsLabel = new Label();
						optionsLabel.setText(resources.getString("avatarManagement.options.label"));

						sidebar.getChildren().add(optionsLabel);
					}
					{
						Button addAvatarButton = new Button();

						controller.addAvatarButton = addAvatarButton;

						addAvatarButton.setId("addAvatarButton");
						addAvatarButton.setMnemonicParsing(false);
						addAvatarButton.setText(resources.getString("avatarManagement.options.add"));
						addAvatarButton.setOnAction((ActionEvent event) -> controller.onAddAvatar());

						sidebar.getChildren().add(addAvatarButton);
					}
					{
						Button editAvatarButton = new Button();

						controller.editAvatarButton = editAvatarButton;

						editAvatarButton.setId("editAvatarButton");
						editAvatarButton.setMnemonicParsing(false);
						editAvatarButton.setText(resources.getString("avatarManagement.options.edit"));
						editAvatarButton.setOnAction((ActionEvent event) -> controller.onEditAvatar());

						sidebar.getChildren().add(editAvatarButton);
					}
					{
						Button deleteAvatarButton = new Button();

						controller.deleteAvatarButton = deleteAvatarButton;

						deleteAvatarButton.setId("deleteAvatarButton");
						deleteAvatarButton.setMnemonicParsing(false);
						deleteAvatarButton.setText(resources.getString("avatarManagement.options.delete"));
						deleteAvatarButton.setOnAction((ActionEvent event) -> controller.onDeleteAvatar());

						sidebar.getChildren().add(deleteAvatarButton);
					}
					{
						Button assignAvatarButton = new Button();

						controller.assignAvatarButton = assignAvatarButton;

						assignAvatarButton.setId("assignAvatarButton");
						assignAvatarButton.setMnemonicParsing(false);
						assignAvatarButton.setText(resources.getString("avatarManagement.options.assign"));
						assignAvatarButton.setOnAction((ActionEvent event) -> controller.onAssignAvatar());

						sidebar.getChildren().add(assignAvatarButton);
					}
					{
						// Unlike the other action buttons, this one gets no id and no controller
						// field; its handler is its only link to the controller.
						Button refreshAvatarsButton = new Button();

						refreshAvatarsButton.setMnemonicParsing(false);
						refreshAvatarsButton.setText(resources.getString("avatarManagement.options.refresh"));
						refreshAvatarsButton.setOnAction((ActionEvent event) -> controller.onRefreshAllAvatars());

						sidebar.getChildren().add(refreshAvatarsButton);
					}

					{
						Insets margin = new Insets(10, 10, 10, 10);

						// The margin applies because the sidebar's parent is an HBox; it adds 10
						// on every side.
						HBox.setMargin(sidebar, margin);
					}

					contentBox.getChildren().add(sidebar);
				}
				{
					TableView avatarTableView = new TableView();

					controller.avatarTableView = avatarTableView;

					avatarTableView.setId("avatarTableView");
					avatarTableView.setMaxHeight(Double.MAX_VALUE);
					avatarTableView.setMaxWidth(Double.MAX_VALUE);

					// ALWAYS gives the table all width left after the sidebar and its margins,
					// e.g. a 1000-wide box leaves 1000 - 320 - 20 = 660.
					HBox.setHgrow(avatarTableView, Priority.ALWAYS);

					contentBox.getChildren().add(avatarTableView);
				}

				VBox.setVgrow(contentBox, Priority.ALWAYS);

				root.getItems().add(contentBox);
			}
			{
				TabPane bottomTabPane = new TabPane();
				bottomTabPane.setPrefHeight(200);
				bottomTabPane.setPrefWidth(200);
				bottomTabPane.getStyleClass().add("play-surface");
				// UNAVAILABLE hides the close control, so the user cannot close the assignments
				// tab.
				bottomTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
				{
					Tab assignmentsTab = new Tab();
					assignmentsTab.setText(resources.getString("avatarManagement.tab.assignments"));
					{
						TableView avatarAssignmentTableView = new TableView();

						controller.avatarAssignmentTableView = avatarAssignmentTableView;

						avatarAssignmentTableView.setId("avatarAssignmentTableView");
						avatarAssignmentTableView.setMaxHeight(Double.MAX_VALUE);
						avatarAssignmentTableView.setMaxWidth(Double.MAX_VALUE);

						// The assignment table is the tab's whole content and, with uncapped max
						// sizes, fills it.
						assignmentsTab.setContent(avatarAssignmentTableView);
					}

					bottomTabPane.getTabs().add(assignmentsTab);
				}

				root.getItems().add(bottomTabPane);
			}

			setRoot(root);

			// Called after setRoot so initialize can rely on every injected field and on getRoot
			// returning this SplitPane.
			controller.initialize();

		}

	}

}
