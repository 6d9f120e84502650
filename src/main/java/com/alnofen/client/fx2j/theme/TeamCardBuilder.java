/*
 * Builds a team card. An outer VBox with 2 pixels of padding wraps a styled card VBox. The card's
 * header stacks a team-name label over a hidden outcome label, and an empty VBox for the team's
 * contents follows the header. build resolves the controller and creates the nodes from the
 * outside in. It injects teamPaneRoot, teamNameLabel, teamOutcomeLabel and teamPane into the
 * controller, then stores the root and calls initialize. Both the card and the outer box are
 * marked to grow vertically, so inside a VBox parent the card stretches to the height available.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.game.TeamCardController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TeamCardBuilder implements Fx2jBuilder<TeamCardController, VBox> {

    private TeamCardController controller;
    private VBox root;

    @Override
    public TeamCardController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority over the factory. build needs one of them to be
     * non-null, because it writes the controller's fields immediately afterwards.
     */
    private void setController(TeamCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (TeamCardController) controllerFactory.apply(TeamCardController.class);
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
    public void build(TeamCardController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        {
            VBox teamPaneRoot = new VBox();
            this.controller .teamPaneRoot = teamPaneRoot;
            { // id
                String value = "teamPaneRoot";
                teamPaneRoot.setId(value);
            }
            {
                VBox cardBox = new VBox();
                { // prefWidth
                    // The preferred width includes the 10 pixels of padding set below, so at this
                    // width the children get 215 - 10 - 10 = 195 pixels.
                    double value = 215.0;
                    cardBox .setPrefWidth(value);
                }
                { // spacing
                    // Spacing of 20 pixels separates the header from teamPane.
                    double value = 20.0;
                    cardBox .setSpacing(value);
                }
                { // values added by the class attribute
                    // The two style classes are appended in order, and stylesheets can match
                    // either one.
                    String value = "card";
                    cardBox.getStyleClass().add(value);
                }
                { // values added by the class attribute
                    String value = "game-detail-team-card";
                    cardBox.getStyleClass().add(value);
                }
                {
                    VBox headerBox = new VBox();
                    {
                        Label teamNameLabel = new Label();
                        this.controller .teamNameLabel = teamNameLabel;
                        { // id
                            String value = "teamNameLabel";
                            teamNameLabel.setId(value);
                        }
                        { // values added by the class attribute
                            String value = "h3";
                            teamNameLabel.getStyleClass().add(value);
                        }
                        { // text
                            // This placeholder text shows unless other text is set on the label
                            // later.
                            String value = "Label";
                            teamNameLabel.setText(value);
                        }
                        headerBox.getChildren().add(teamNameLabel);
                    }
                    {
                        Label teamOutcomeLabel = new Label();
                        this.controller .teamOutcomeLabel = teamOutcomeLabel;
                        { // id
                            String value = "teamOutcomeLabel";
                            teamOutcomeLabel.setId(value);
                        }
                        { // managed
                            // With managed false, the VBox leaves this label out of measuring and
                            // placement. Together with visible false, it takes no space and is not
                            // drawn, and showing it needs both flags set back to true.
                            boolean value = false;
                            teamOutcomeLabel .setManaged(value);
                        }
                        { // values added by the class attribute
                            String value = "replay-team-outcome";
                            teamOutcomeLabel.getStyleClass().add(value);
                        }
                        { // visible
                            boolean value = false;
                            teamOutcomeLabel .setVisible(value);
                        }
                        headerBox.getChildren().add(teamOutcomeLabel);
                    }
                    { // spacing
                        // VBox spacing counts only managed children, so while the outcome label is
                        // unmanaged this 6-pixel gap is not applied.
                        double value = 6.0;
                        headerBox .setSpacing(value);
                    }
                    cardBox.getChildren().add(headerBox);
                }
                {
                    VBox teamPane = new VBox();
                    // teamPane gets no children here, and the controller holds it as an empty
                    // container.
                    this.controller .teamPane = teamPane;
                    { // id
                        String value = "teamPane";
                        teamPane.setId(value);
                    }
                    cardBox.getChildren().add(teamPane);
                }
                { // padding
                    Insets value = new Insets(10.0, 10.0, 10.0, 10.0);
                    cardBox .setPadding(value);
                }
                // ALWAYS makes teamPaneRoot give any extra height to the card.
                VBox.setVgrow(cardBox, Priority.ALWAYS);
                teamPaneRoot.getChildren().add(cardBox);
            }
            { // padding
                Insets value = new Insets(2.0, 2.0, 2.0, 2.0);
                teamPaneRoot .setPadding(value);
            }
            // This is stored as a constraint on the node, and it has effect only if the node's
            // parent is a VBox.
            VBox.setVgrow(teamPaneRoot, Priority.ALWAYS);
            setRoot(teamPaneRoot);
        }
        // This is called after all four injections and setRoot, so initialize can use every field.
        controller.initialize();
    }
}
