/*
 * Builds the party dialog: a StackPane root holding one padded VBox with a header row (title,
 * member count, invite and leave buttons), a scrolling member area, a separator, a chat heading
 * and a tab pane for chat. build settles the controller first. It then injects the heading, count
 * label, both buttons, empty label, member FlowPane, tab pane and root into the controller's
 * public fields and wires the two buttons through lambdas. Last, it sets the root and calls
 * initialize. The FlowPane and TabPane start with no children.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.teammatchmaking.PartyController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PartyBuilder implements Fx2jBuilder<PartyController, StackPane> {
  /**
   * Chosen by setController at the top of build; each injection and both button lambdas read it.
   */
  private PartyController controller;

  /** The root type for this builder */
  private StackPane root;

  @Override
  public PartyController getController() {
    return controller;
  }

  /**
   * The caller's controller comes first and the factory is consulted only without one; with
   * neither, nothing is set, and a fresh builder then writes partyRoot through a null controller.
   */
  private void setController(
      PartyController builderProvidedController,
      Function<Class<?>, Object> controllerFactory
  ) {
    if (builderProvidedController != null) {
      this.controller = builderProvidedController;
    } else if (controllerFactory != null) {
      this.controller = (PartyController) controllerFactory.apply(
        PartyController.class
      );
    }
  }

  @Override
  public StackPane getRoot() {
    return root;
  }

  private void setRoot(StackPane root) {
    this.root = root;
  }

  /**
   * Builds the node graph and binds its nodes to the controller.
   *
   * @param builderProvidedController the Controller provided to the builder at initialization or null if none
   *                                  was provided
   * @param builderProvidedRoot       the root provided to the builder at initialization or null if none
   *                                  was provided
   * @param resources                 the resource bundle to use for this operation
   * @param controllerFactory         a factory for controller creation. This will only be used if
   *                                  {@code builderProvidedController} is null
   */
  @Override
  public void build(
      PartyController builderProvidedController,
      StackPane builderProvidedRoot,
      ResourceBundle resources,
      Function<Class<?>, Object> controllerFactory
  ) {
    this.setController(builderProvidedController, controllerFactory);

    StackPane partyRoot = new StackPane();
    // The controller's partyRoot and getRoot end up as the same StackPane.
    this.controller.partyRoot = partyRoot;
    partyRoot.setId("partyRoot");

    VBox partyContent = new VBox();
    partyContent.setId("partyContent");
    partyContent.setPrefHeight(560.0D);
    partyContent.setPrefWidth(820.0D);
    partyContent.setSpacing(12.0D);
    partyContent.getStyleClass().add("party-dialog-content");
    // Example: 560 px preferred height less 32 px of top and bottom padding leaves 528 px for five
    // children and four 12 px gaps, 48 px in all.
    Insets tmpInsets = new Insets(16.0D, 18.0D, 16.0D, 18.0D);
    partyContent.setPadding(tmpInsets);

    HBox headerBox = new HBox();

    VBox titleBox = new VBox();

    Label partyHeadingLabel = new Label();
    this.controller.partyHeadingLabel = partyHeadingLabel;
    partyHeadingLabel.setId("partyHeadingLabel");
    partyHeadingLabel.getStyleClass().add("party-dialog-title");
    partyHeadingLabel.setText(resources.getString("teammatchmaking.partyTitle"));
    titleBox.getChildren().add(partyHeadingLabel);

    Label partyMemberCountLabel = new Label();
    this.controller.partyMemberCountLabel = partyMemberCountLabel;
    partyMemberCountLabel.setId("partyMemberCountLabel");
    partyMemberCountLabel.getStyleClass().add("party-dialog-count");
    // Literal text, not a bundle lookup.
    partyMemberCountLabel.setText("...");
    titleBox.getChildren().add(partyMemberCountLabel);
    titleBox.setSpacing(2.0D);

    headerBox.getChildren().add(titleBox);

    Pane spacer = new Pane();
    // The spacer absorbs all spare header width, which pushes the invite and leave buttons to the
    // right edge.
    HBox.setHgrow(spacer, Priority.ALWAYS);

    headerBox.getChildren().add(spacer);

    Button invitePlayerButton = new Button();
    this.controller.invitePlayerButton = invitePlayerButton;
    invitePlayerButton.setId("invitePlayerButton");
    // Mnemonic parsing is off, so an underscore in the translated text is shown rather than
    // treated as a shortcut marker.
    invitePlayerButton.setMnemonicParsing(false);
    invitePlayerButton.getStyleClass().add("tmm");
    invitePlayerButton.getStyleClass().add("invite-button");
    invitePlayerButton.setText(resources.getString("teammatchmaking.invitePlayer"));
    // The lambda drops the event and reads the controller field each time it fires, unlike a
    // method reference, which binds its receiver once.
    EventHandler<ActionEvent> eventHandler = event -> controller.onInvitePlayerButtonClicked();
    invitePlayerButton.setOnAction(eventHandler);

    headerBox.getChildren().add(invitePlayerButton);

    Button leavePartyButton = new Button();
    this.controller.leavePartyButton = leavePartyButton;
    leavePartyButton.setId("leavePartyButton");
    leavePartyButton.setMnemonicParsing(false);
    leavePartyButton.getStyleClass().add("tmm");
    leavePartyButton.getStyleClass().add("leave-button");
    leavePartyButton.setText(resources.getString("teammatchmaking.leaveParty"));
    eventHandler = event -> controller.onLeavePartyButtonClicked();
    leavePartyButton.setOnAction(eventHandler);

    headerBox.getChildren().add(leavePartyButton);
    headerBox.setAlignment(Pos.CENTER_LEFT);
    headerBox.setSpacing(10.0D);

    partyContent.getChildren().add(headerBox);

    ScrollPane membersScrollPane = new ScrollPane();
    // Fitting to width with no horizontal bar makes the FlowPane wrap member cards at the viewport
    // width instead of scrolling sideways.
    membersScrollPane.setFitToWidth(true);
    membersScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    membersScrollPane.setPrefHeight(205.0D);
    membersScrollPane.getStyleClass().add("party-members-scroll");

    StackPane membersStack = new StackPane();

    Label partyEmptyLabel = new Label();
    this.controller.partyEmptyLabel = partyEmptyLabel;
    partyEmptyLabel.setId("partyEmptyLabel");
    // Unmanaged and hidden, so the StackPane neither sizes nor centers it and it adds nothing to
    // the stack's size.
    partyEmptyLabel.setManaged(false);
    partyEmptyLabel.getStyleClass().add("party-empty-label");
    partyEmptyLabel.setText(resources.getString("teammatchmaking.party.empty"));
    partyEmptyLabel.setVisible(false);

    membersStack.getChildren().add(partyEmptyLabel);

    FlowPane partyMemberPane = new FlowPane();
    this.controller.partyMemberPane = partyMemberPane;
    partyMemberPane.setId("partyMemberPane");
    partyMemberPane.setAlignment(Pos.TOP_LEFT);
    partyMemberPane.setHgap(12.0D);
    partyMemberPane.setVgap(10.0D);

    membersStack.getChildren().add(partyMemberPane);
    // A 170 px floor keeps the member area from collapsing when the FlowPane has no children.
    membersStack.setMinHeight(170.0D);
    membersScrollPane.setContent(membersStack);

    partyContent.getChildren().add(membersScrollPane);

    Separator separator = new Separator();

    partyContent.getChildren().add(separator);

    // Neither this heading nor the separator is injected, so the controller has no field for them.
    Label chatTitleLabel = new Label();
    chatTitleLabel.getStyleClass().add("party-chat-title");
    chatTitleLabel.setText(resources.getString("teammatchmaking.party.chat"));

    partyContent.getChildren().add(chatTitleLabel);

    TabPane chatTabPane = new TabPane();
    this.controller.chatTabPane = chatTabPane;
    chatTabPane.setId("chatTabPane");
    chatTabPane.setMinHeight(180.0D);
    chatTabPane.getStyleClass().add("chat-tab-pane");
    // Tabs get no close control, so the user cannot remove chat tabs.
    chatTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    // The tab pane takes the column's leftover height, and never drops below its 180 px minimum.
    VBox.setVgrow(chatTabPane, Priority.ALWAYS);

    partyContent.getChildren().add(chatTabPane);

    partyRoot.getChildren().add(partyContent);
    partyRoot.getStyleClass().add("party-dialog-root");
    this.setRoot(partyRoot);
    // Called after every injection and setRoot, so initialize finds all party fields set.
    this.controller.initialize();
  }
}
