/*
 * Builds a donation dialog. A header with a thanks title sits over a body row, which pairs a
 * hidden perks side panel with a content column. The column holds instructions, three steps, a
 * warning, pricing, a perks toggle, and copy and open buttons. Every visible string comes from the
 * resource bundle. Nodes with ids are written into DonateDialogController fields, button actions
 * call controller methods, and initialize runs only after the whole tree is assembled and stored
 * as root.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.main.DonateDialogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class DonateDialogEtherealBuilder implements Fx2jBuilder<DonateDialogController, VBox> {
  private DonateDialogController controller;

  private VBox root;

  public DonateDialogController getController() {
    return controller;
  }

  /**
   * A passed controller wins; otherwise the factory is asked for DonateDialogController and its
   * result is cast. If both are null the field is left unchanged, and build then cannot write its
   * first node into a null controller.
   */
  private void setController(DonateDialogController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if(builderProvidedController != null) {
      this.controller = builderProvidedController;
    }
    else if(controllerFactory != null) {
      this.controller = (DonateDialogController) controllerFactory.apply(DonateDialogController.class);
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }

  private void setRoot(VBox root) {
    this.root = root;
  }

  @Override
  public void build(DonateDialogController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    // This local shadows the root field; only setRoot at the end stores it there.
    VBox root = new VBox();
    controller.root = root;
    root.setId("root");
    // The dialog's width is held between 400 and 640 pixels.
    root.setMaxWidth(640.0D);
    root.setMinWidth(400.0D);
    // Zero spacing places the body directly under the header.
    root.setSpacing(0.0D);
    root.getStyleClass().addAll("ethereal-create-game", "modal-popup", "ethereal-settings");
    HBox headerBox = new HBox();
    headerBox.getStyleClass().add("header");
    headerBox.getStyleClass().add("ethereal-settings-header");
    Label thanksLabel = new Label();
    controller.thanksLabel = thanksLabel;
    thanksLabel.setId("thanksLabel");
    thanksLabel.getStyleClass().add("ethereal-settings-title");
    thanksLabel.getStyleClass().add("donate-thanks-label");
    // getString throws MissingResourceException when a key is absent, so the bundle must hold
    // every donate key used below. A null bundle fails here first.
    thanksLabel.setText(resources.getString("donate.thanks"));
    headerBox.getChildren().add(thanksLabel);
    root.getChildren().add(headerBox);
    HBox bodyBox = new HBox();
    bodyBox.setSpacing(0.0D);
    VBox perksPanel = new VBox();
    controller.perksPanel = perksPanel;
    perksPanel.setId("perksPanel");
    // While unmanaged and invisible, the panel is neither drawn nor given width by bodyBox. To
    // show it, both flags must be turned back on; otherwise it is drawn with no space reserved for
    // it.
    perksPanel.setManaged(false);
    perksPanel.setMaxWidth(240.0D);
    perksPanel.setMinWidth(220.0D);
    perksPanel.setPrefWidth(240.0D);
    perksPanel.setSpacing(10.0D);
    perksPanel.getStyleClass().add("donate-perks-panel");
    perksPanel.setVisible(false);
    // Insets take top, right, bottom, left: 16 above and 20 on the other three sides.
    Insets perksPadding = new Insets(16.0D, 20.0D, 20.0D, 20.0D);
    perksPanel.setPadding(perksPadding);
    Label perksTitleLabel = new Label();
    perksTitleLabel.getStyleClass().add("donate-perks-title");
    perksTitleLabel.setText(resources.getString("donate.perks.title"));
    perksPanel.getChildren().add(perksTitleLabel);
    TextFlow badgePerksFlow = new TextFlow();
    controller.badgePerksFlow = badgePerksFlow;
    badgePerksFlow.setId("badgePerksFlow");
    badgePerksFlow.getStyleClass().add("donate-perks-flow");
    perksPanel.getChildren().add(badgePerksFlow);
    Label perksColorsLabel = new Label();
    perksColorsLabel.getStyleClass().add("donate-perks-item");
    perksColorsLabel.setText(resources.getString("donate.perks.colors"));
    // Wrapping lets long perk text fit within the panel's 240 pixel maximum width.
    perksColorsLabel.setWrapText(true);
    perksPanel.getChildren().add(perksColorsLabel);
    Label perksPricingLabel = new Label();
    perksPricingLabel.getStyleClass().add("donate-perks-item");
    perksPricingLabel.setText(resources.getString("donate.perks.pricing"));
    perksPricingLabel.setWrapText(true);
    perksPanel.getChildren().add(perksPricingLabel);
    bodyBox.getChildren().add(perksPanel);
    VBox contentBox = new VBox();
    contentBox.setSpacing(16.0D);
    Insets contentPadding = new Insets(16.0D, 20.0D, 20.0D, 20.0D);
    contentBox.setPadding(contentPadding);
    Label instructionLabel = new Label();
    instructionLabel.setId("instructionLabel");
    instructionLabel.getStyleClass().add("ethereal-settings-label");
    instructionLabel.setText(resources.getString("donate.instruction"));
    instructionLabel.setWrapText(true);
    contentBox.getChildren().add(instructionLabel);
    VBox step1Box = new VBox();
    Label step1Label = new Label();
    step1Label.getStyleClass().add("ethereal-settings-label");
    step1Label.setText(resources.getString("donate.step1"));
    step1Box.getChildren().add(step1Label);
    // Empty at build time; afterwards it can be reached only through controller.codeFlow.
    TextFlow codeFlow = new TextFlow();
    controller.codeFlow = codeFlow;
    codeFlow.setId("codeFlow");
    codeFlow.getStyleClass().add("donate-code-flow");
    step1Box.getChildren().add(codeFlow);
    step1Box.setSpacing(6.0D);
    step1Box.getStyleClass().add("vault-chrome");
    contentBox.getChildren().add(step1Box);
    VBox step2Box = new VBox();
    Label step2Label = new Label();
    step2Label.getStyleClass().add("ethereal-settings-label");
    step2Label.setText(resources.getString("donate.step2"));
    step2Box.getChildren().add(step2Label);
    Label step2DetailLabel = new Label();
    step2DetailLabel.getStyleClass().add("ethereal-settings-label-small");
    step2DetailLabel.setText(resources.getString("donate.step2.detail"));
    step2DetailLabel.setWrapText(true);
    step2Box.getChildren().add(step2DetailLabel);
    step2Box.setSpacing(6.0D);
    step2Box.getStyleClass().add("vault-chrome");
    contentBox.getChildren().add(step2Box);
    VBox step3Box = new VBox();
    Label step3Label = new Label();
    step3Label.getStyleClass().add("ethereal-settings-label");
    step3Label.setText(resources.getString("donate.step3"));
    step3Box.getChildren().add(step3Label);
    Label step3DetailLabel = new Label();
    step3DetailLabel.getStyleClass().add("ethereal-settings-label-small");
    step3DetailLabel.setText(resources.getString("donate.step3.detail"));
    step3DetailLabel.setWrapText(true);
    step3Box.getChildren().add(step3DetailLabel);
    step3Box.setSpacing(6.0D);
    step3Box.getStyleClass().add("vault-chrome");
    contentBox.getChildren().add(step3Box);
    // Separators split the column into the steps, the warning, the pricing, and the toggle and
    // button area.
    Separator separatorAfterSteps = new Separator();
    contentBox.getChildren().add(separatorAfterSteps);
    VBox warningBox = new VBox();
    Label warningLabel = new Label();
    warningLabel.getStyleClass().add("donate-warning");
    warningLabel.setText(resources.getString("donate.warning"));
    warningLabel.setWrapText(true);
    warningBox.getChildren().add(warningLabel);
    warningBox.setSpacing(4.0D);
    warningBox.getStyleClass().add("donate-warning-block");
    contentBox.getChildren().add(warningBox);
    Separator separatorAfterWarning = new Separator();
    contentBox.getChildren().add(separatorAfterWarning);
    VBox pricingBox = new VBox();
    Label pricingLabel = new Label();
    pricingLabel.getStyleClass().add("ethereal-settings-label");
    pricingLabel.setText(resources.getString("donate.pricing"));
    pricingBox.getChildren().add(pricingLabel);
    Label pricingDetailLabel = new Label();
    pricingDetailLabel.getStyleClass().add("ethereal-settings-label-small");
    pricingDetailLabel.setText(resources.getString("donate.pricing.detail"));
    pricingBox.getChildren().add(pricingDetailLabel);
    pricingBox.setSpacing(4.0D);
    contentBox.getChildren().add(pricingBox);
    Separator separatorAfterPricing = new Separator();
    contentBox.getChildren().add(separatorAfterPricing);
    Button perksButton = new Button();
    controller.perksButton = perksButton;
    perksButton.setId("perksButton");
    // With mnemonic parsing off, underscores in the bundle text show literally.
    perksButton.setMnemonicParsing(false);
    perksButton.getStyleClass().add("donate-perks-toggle");
    perksButton.setText(resources.getString("donate.whatPerks"));
    // Each handler ignores the event and reads the controller field when it fires, not when it is
    // built.
    perksButton.setOnAction(event -> controller.onTogglePerks());
    contentBox.getChildren().add(perksButton);
    HBox buttonBox = new HBox();
    // The copy and open buttons sit at the right edge, 10 pixels apart.
    buttonBox.setAlignment(Pos.CENTER_RIGHT);
    buttonBox.setSpacing(10.0D);
    Button copyButton = new Button();
    controller.copyButton = copyButton;
    copyButton.setId("copyButton");
    // As the default button, copy also fires when Enter is pressed in the dialog's scene, unless a
    // focused control consumes the key.
    copyButton.setDefaultButton(true);
    copyButton.setMnemonicParsing(false);
    copyButton.getStyleClass().add("donate-copy-button");
    copyButton.setText(resources.getString("donate.copy"));
    copyButton.setOnAction(event -> controller.onCopyCode());
    buttonBox.getChildren().add(copyButton);
    Button openButton = new Button();
    controller.openButton = openButton;
    openButton.setId("openButton");
    openButton.setMnemonicParsing(false);
    openButton.getStyleClass().add("donate-open-button");
    openButton.setText(resources.getString("donate.open"));
    openButton.setOnAction(event -> controller.onOpenDonate());
    buttonBox.getChildren().add(openButton);
    contentBox.getChildren().add(buttonBox);
    // Spare body width goes to the content column; while the perks panel is unmanaged, the column
    // gets all of it.
    HBox.setHgrow(contentBox, Priority.ALWAYS);
    bodyBox.getChildren().add(contentBox);
    // Spare height of the outer box goes to the body rather than the header.
    VBox.setVgrow(bodyBox, Priority.ALWAYS);
    root.getChildren().add(bodyBox);
    setRoot(root);
    // Called last, after all eight controller fields are set and root is stored, so initialize may
    // touch any of them.
    controller.initialize();
  }
}
