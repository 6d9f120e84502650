/*
 * Creates a tooltip body for a clan: a VBox limited to 300 by 600 whose children alternate between
 * underlined 9-point captions and the labels that hold their values. build resolves the controller
 * first, then assigns each new node that the controller needs directly to its fields. It adds the
 * children in the order they appear on screen and finishes with controller.initialize, so the
 * controller starts with a complete tree. Captions are looked up in the resource bundle, while the
 * value labels are created without text.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.clan.ClanTooltipController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class ClanTooltipEtherealBuilder implements Fx2jBuilder<ClanTooltipController, VBox> {

  private ClanTooltipController controller;
  private VBox root;

  @Override
  public ClanTooltipController getController() {
    return controller;
  }

  /**
   * An explicit controller beats the factory. The factory result for ClanTooltipController.class
   * is cast, so any other type it returns throws ClassCastException. If both arguments are null,
   * nothing is assigned and the field stays as it was, null on first use, which the field writes
   * in build cannot tolerate.
   */
  private void setController(ClanTooltipController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (ClanTooltipController) controllerFactory.apply(ClanTooltipController.class);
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
  public void build(ClanTooltipController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    VBox clanTooltipRoot = new VBox();

    controller.clanTooltipRoot = clanTooltipRoot;

    clanTooltipRoot.setId("clanTooltipRoot");
    clanTooltipRoot.setMaxHeight(600.0);
    clanTooltipRoot.setMaxWidth(300.0);
    // Both minimums equal Region.USE_PREF_SIZE, tying the smallest allowed size to the preferred
    // size.
    clanTooltipRoot.setMinHeight(Double.NEGATIVE_INFINITY);
    clanTooltipRoot.setMinWidth(Double.NEGATIVE_INFINITY);
    {
      Label clanNameTitleLabel = new Label();
      // getString throws MissingResourceException when the key is absent, and a null bundle throws
      // NullPointerException here.
      clanNameTitleLabel.setText(resources.getString("clan.clanName"));
      clanNameTitleLabel.setUnderline(true);
      Font clanNameTitleFont = new Font(9.0);
      clanNameTitleLabel.setFont(clanNameTitleFont);
      clanTooltipRoot.getChildren().add(clanNameTitleLabel);
    }
    {
      Label nameLabel = new Label();

      controller.nameLabel = nameLabel;

      nameLabel.setId("nameLabel");
      clanTooltipRoot.getChildren().add(nameLabel);
    }
    {
      Label clanMembersTitleLabel = new Label();
      clanMembersTitleLabel.setText(resources.getString("clan.clanMembers"));
      clanMembersTitleLabel.setUnderline(true);
      Font clanMembersTitleFont = new Font(9.0);
      clanMembersTitleLabel.setFont(clanMembersTitleFont);
      clanTooltipRoot.getChildren().add(clanMembersTitleLabel);
    }
    {
      Label membersLabel = new Label();

      controller.membersLabel = membersLabel;

      membersLabel.setId("membersLabel");
      clanTooltipRoot.getChildren().add(membersLabel);
    }
    {
      Label descriptionTitleLabel = new Label();

      // This is the only caption label the controller receives.
      controller.descriptionTitleLabel = descriptionTitleLabel;

      descriptionTitleLabel.setId("descriptionTitleLabel");
      descriptionTitleLabel.setText(resources.getString("clan.description"));
      descriptionTitleLabel.setUnderline(true);
      Font descriptionTitleFont = new Font(9.0);
      descriptionTitleLabel.setFont(descriptionTitleFont);
      clanTooltipRoot.getChildren().add(descriptionTitleLabel);
    }
    {
      Label descriptionLabel = new Label();

      controller.descriptionLabel = descriptionLabel;

      descriptionLabel.setId("descriptionLabel");
      // With wrapping on and the same 300 cap as the root, long text flows onto more lines rather
      // than pushing the tooltip wider.
      descriptionLabel.setMaxWidth(300.0);
      descriptionLabel.setWrapText(true);
      clanTooltipRoot.getChildren().add(descriptionLabel);
    }
    {
      Label leaderTitleLabel = new Label();
      leaderTitleLabel.setText(resources.getString("clan.leader"));
      leaderTitleLabel.setUnderline(true);
      Font leaderTitleFont = new Font(9.0);
      leaderTitleLabel.setFont(leaderTitleFont);
      clanTooltipRoot.getChildren().add(leaderTitleLabel);
    }
    {
      Label leaderLabel = new Label();

      controller.leaderLabel = leaderLabel;

      leaderLabel.setId("leaderLabel");
      clanTooltipRoot.getChildren().add(leaderLabel);
    }

    setRoot(clanTooltipRoot);

    // Comes after the last child and setRoot so initialize works on a fully populated layout.
    controller.initialize();
  }
}
