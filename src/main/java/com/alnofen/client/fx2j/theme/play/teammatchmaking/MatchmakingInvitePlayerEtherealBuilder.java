/*
 * Creates the invite-player view as a node tree and gives the controller direct references to its
 * search field, both lists and the root. build resolves the controller, then lays out a 400-high
 * VBox. That VBox holds an HBox of two 190-wide columns: player search on the left, invited
 * players on the right. The root is saved with setRoot before controller.initialize() runs, so the
 * view is complete when the controller starts working with it.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.teammatchmaking.InvitePlayerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MatchmakingInvitePlayerEtherealBuilder implements Fx2jBuilder<InvitePlayerController, VBox> {

  private InvitePlayerController controller;
  private VBox root;

  public InvitePlayerController getController() {
    return controller;
  }

  /**
   * The build argument takes priority, and the factory is used only as a fallback. With neither
   * one, controller stays null and the first field write in build throws.
   */
  private void setController(InvitePlayerController builderProvidedController,
                            Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (InvitePlayerController) controllerFactory.apply(
          InvitePlayerController.class);
    }
  }

  public VBox getRoot() {
    return root;
  }

  private void setRoot(VBox root) {
    this.root = root;
  }

  @Override
  public void build(InvitePlayerController builderProvidedController,
                    VBox builderProvidedRoot,
                    ResourceBundle resources,
                    Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);

    VBox vBox9 = new VBox();
    // This VBox serves as both the controller's root field and the value getRoot returns.
    controller.root = vBox9;
    vBox9.setId("root");
  	vBox9.setMaxHeight(400.0);
  	vBox9.setSpacing(20.0);

    HBox hBox3 = new HBox();

    VBox vBox6 = new VBox();

  	Label label17 = new Label();
  	label17.setText(resources.getString("teammatchmaking.searchAndInvite"));
  	vBox6.getChildren().add(label17);
    HBox hBox9 = new HBox();
    Label label18 = new Label();
    // No text is set on this label, so only its graphic shows. The 10 gap and RIGHT placement
    // matter only if text is added later.
    label18.setContentDisplay(ContentDisplay.RIGHT);
    label18.setGraphicTextGap(10.0);
    label18.setMaxWidth(Double.MAX_VALUE);
  	Region searchIcon = new Region();
    searchIcon.getStyleClass().add("icon");
    searchIcon.getStyleClass().add("search-icon");
    label18.setGraphic(searchIcon);
    hBox9.getChildren().add(label18);
  	TextField textField2 = new TextField();
    controller.playerTextField = textField2;
    textField2.setId("playerTextField");
    textField2.setPromptText(resources.getString("teammatchmaking.search.prompt"));
  	// ALWAYS horizontal grow gives the search field all spare width in the row, beside the
  	// fixed-size icon label.
  	HBox.setHgrow(textField2, Priority.ALWAYS);
  	hBox9.getChildren().add(textField2);
  	hBox9.setAlignment(Pos.CENTER_LEFT);
  	hBox9.setSpacing(20.0);
  	vBox6.getChildren().add(hBox9);
  	ListView listView1 = new ListView();
    controller.playersListView = listView1;
    listView1.setId("playersListView");
    listView1.getStyleClass().add("empty-cells-transparent");
  	// ALWAYS vertical grow lets the list fill the column below the heading and search row.
  	VBox.setVgrow(listView1, Priority.ALWAYS);
  	vBox6.getChildren().add(listView1);
    vBox6.setPrefWidth(190.0);
    vBox6.setSpacing(20.0);
  	hBox3.getChildren().add(vBox6);

    VBox vBox7 = new VBox();

    Label label19 = new Label();
    label19.setText(resources.getString("teammatchmaking.invitedPlayers"));
    vBox7.getChildren().add(label19);
    ListView listView2 = new ListView();
    controller.invitedPlayersListView = listView2;
    listView2.setId("invitedPlayersListView");
    listView2.getStyleClass().add("empty-cells-transparent");
  	Label label20 = new Label();
    label20.setText(resources.getString("teammatchmaking.search.noOneInvited"));
    // The label is shown only while the invited list is empty.
    listView2.setPlaceholder(label20);
    VBox.setVgrow(listView2, Priority.ALWAYS);
    vBox7.getChildren().add(listView2);
    // Each column prefers 190 wide with 20 spacing, so the row prefers 400. Adding 2 of root
    // padding per side gives a preferred width of 404.
    vBox7.setPrefWidth(190.0);
    vBox7.setSpacing(20.0);
    hBox3.getChildren().add(vBox7);
    hBox3.setSpacing(20.0);
    vBox9.getChildren().add(hBox3);
    Insets insets3 = new Insets(2.0, 2.0, 2.0, 2.0);
    vBox9.setPadding(insets3);

    setRoot(vBox9);

    // Called after all nodes exist and are assigned, because initialize may use any of them.
    controller.initialize();
  }

}
