/*
 * Builds in code a padded two-column GridPane card for one player: an avatar above the username, a
 * country line, rating names beside rating values, a games-played row, an achievements row, a
 * separator and a nested game-detail view. build first resolves the PrivatePlayerInfoController,
 * then creates each node, writes it into the matching controller field and places it by row and
 * column. Last, it stores the grid as the root and calls controller.initialize(). getController
 * and getRoot return null until build has run. Column 0 holds captions and column 1 holds values,
 * and full-width items span both columns.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.fx2j.theme.play.GameDetailBuilder;
import com.alnofen.client.game.GameDetailController;
import com.alnofen.client.player.PrivatePlayerInfoController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class PrivateUserInfoBuilder implements Fx2jBuilder<PrivatePlayerInfoController, GridPane> {

    /**
     * Set by setController at the start of build. Every node created after that is written into
     * this object's fields.
     */
    private PrivatePlayerInfoController controller;
    /**
     * Null until build has finished laying out the grid.
     */
    private GridPane root;

    @Override
    public PrivatePlayerInfoController getController() {
        return controller;
    }

    /**
     * A passed-in controller wins over the factory, which is asked for a
     * PrivatePlayerInfoController only when none is passed. With both arguments null the field
     * keeps its old value, which is null on a first build, so the first field write in build fails
     * with a NullPointerException.
     */
    private void setController(PrivatePlayerInfoController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (PrivatePlayerInfoController) controllerFactory.apply(PrivatePlayerInfoController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(PrivatePlayerInfoController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must run before any node is created, because each node is assigned into the controller
        // right after it is made.
        setController(builderProvidedController, controllerFactory);


        // Create the GridPane and add to controller
        GridPane privateUserInfoRoot = new GridPane();
        controller.privateUserInfoRoot = privateUserInfoRoot;
        privateUserInfoRoot.setId("privateUserInfoRoot");
        privateUserInfoRoot.setHgap(10);
        // The 160 minimum includes the 20-pixel padding on each side, so at minimum width the
        // cells share 160 - 40 - 10 (hgap) = 110 pixels, which is still above the 10 + 10 column
        // minimums.
        privateUserInfoRoot.setMinWidth(160);
        privateUserInfoRoot.setVgap(5);

        // Initialize column constraints
        ColumnConstraints nameColumnConstraints = new ColumnConstraints();
        // Both columns grow ALWAYS, so extra width is shared between the caption column and the
        // value column instead of going to one of them.
        nameColumnConstraints.setHgrow(Priority.ALWAYS);
        nameColumnConstraints.setMinWidth(10);
        privateUserInfoRoot.getColumnConstraints().add(nameColumnConstraints);
        ColumnConstraints valueColumnConstraints = new ColumnConstraints();
        // Right-aligns each node inside its column-1 cell. TextAlignment.RIGHT on the labels below
        // only aligns their wrapped lines.
        valueColumnConstraints.setHalignment(HPos.RIGHT);
        valueColumnConstraints.setHgrow(Priority.ALWAYS);
        valueColumnConstraints.setMinWidth(10);
        privateUserInfoRoot.getColumnConstraints().add(valueColumnConstraints);

        // Initialize row constraints
        RowConstraints row0Constraints = new RowConstraints();
        // Constraints cover rows 0 to 6. The game-detail wrapper is placed in row 7, which has no
        // constraints and so uses GridPane's default row sizing.
        row0Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row0Constraints);
        RowConstraints row1Constraints = new RowConstraints();
        row1Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row1Constraints);
        RowConstraints row2Constraints = new RowConstraints();
        row2Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row2Constraints);
        RowConstraints row3Constraints = new RowConstraints();
        row3Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row3Constraints);
        RowConstraints row4Constraints = new RowConstraints();
        row4Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row4Constraints);
        RowConstraints row5Constraints = new RowConstraints();
        // Row 5 holds the separator, and this minimum keeps that row at least 15 pixels tall even
        // though the line itself is thin.
        row5Constraints.setMinHeight(15);
        row5Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row5Constraints);
        RowConstraints row6Constraints = new RowConstraints();
        row6Constraints.setVgrow(Priority.SOMETIMES);
        privateUserInfoRoot.getRowConstraints().add(row6Constraints);

        // Initialize usernameLabel and add it to the grid
        Label usernameLabel = new Label();
        controller.usernameLabel = usernameLabel;
        usernameLabel.setId("usernameLabel");
        // With an unbounded max width the label stretches across both columns, and CENTER then
        // centers the avatar and name within that width.
        usernameLabel.setAlignment(Pos.CENTER);
        // TOP puts the graphic above the text, with the 20-pixel gap set next between them.
        usernameLabel.setContentDisplay(ContentDisplay.TOP);
        usernameLabel.setGraphicTextGap(20);
        usernameLabel.setMaxWidth(Double.MAX_VALUE);
        // USE_PREF_SIZE stops the grid from shrinking the label below its preferred width, so the
        // name is not cut short. The country label below uses 0 and wraps instead.
        usernameLabel.setMinWidth(Region.USE_PREF_SIZE);
        usernameLabel.getStyleClass().add("h1");
        // Fixed text; nothing in this builder replaces it.
        usernameLabel.setText("username");
        // Add userImageView to the usernameLabel
        ImageView userImageView = new ImageView();
        controller.userImageView = userImageView;
        userImageView.setId("userImageView");
        userImageView.setFitHeight(64);
        userImageView.setFitWidth(64);
        userImageView.setPickOnBounds(true);
        // Preserving the ratio fits the image inside the 64 by 64 box without distortion, so a 128
        // by 64 image is shown at 64 by 32.
        userImageView.setPreserveRatio(true);
        usernameLabel.setGraphic(userImageView);
        privateUserInfoRoot.getChildren().add(usernameLabel);
        // No row or column index is set, so the label sits at row 0, column 0, and REMAINING
        // stretches it across both columns.
        GridPane.setColumnSpan(usernameLabel, GridPane.REMAINING);

        // Initialize countryLabel and add it to the grid
        Label countryLabel = new Label();
        controller.countryLabel = countryLabel;
        countryLabel.setId("countryLabel");
        countryLabel.setGraphicTextGap(10);
        countryLabel.setMaxWidth(Double.MAX_VALUE);
        // A min width of 0 together with wrapping lets a long country name break over several
        // lines instead of forcing the grid wider.
        countryLabel.setMinWidth(0);
        countryLabel.getStyleClass().add("private-chat-user-info-data");
        countryLabel.setText("<country>");
        countryLabel.setWrapText(true);
        // Add countryImageView to the countryLabel
        ImageView countryImageView = new ImageView();
        controller.countryImageView = countryImageView;
        countryImageView.setId("countryImageView");
        countryImageView.setFitHeight(16);
        countryImageView.setFitWidth(16);
        countryImageView.setPickOnBounds(true);
        countryImageView.setPreserveRatio(true);
        countryLabel.setGraphic(countryImageView);
        privateUserInfoRoot.getChildren().add(countryLabel);
        GridPane.setColumnSpan(countryLabel, GridPane.REMAINING);
        GridPane.setHgrow(countryLabel, Priority.ALWAYS);
        GridPane.setRowIndex(countryLabel, 1);

        // Initialize ratingsLabels labels and add it to the grid
        Label ratingsLabels = new Label();
        controller.ratingsLabels = ratingsLabels;
        ratingsLabels.setId("ratingsLabels");
        ratingsLabels.setText("<rating names>");
        ratingsLabels.setWrapText(true);
        privateUserInfoRoot.getChildren().add(ratingsLabels);
        // Row 2 pairs the rating-name label in column 0 with the rating-value label in column 1.
        // Both wrap, so multi-line text in either one stays within the same row.
        GridPane.setRowIndex(ratingsLabels, 2);
        GridPane.setVgrow(ratingsLabels, Priority.ALWAYS);

        // Initialize ratingsValues labels and add it to the grid
        Label ratingsValues = new Label();
        controller.ratingsValues = ratingsValues;
        ratingsValues.setId("ratingsValues");
        ratingsValues.setText("<rating values>");
        ratingsValues.setTextAlignment(TextAlignment.RIGHT);
        ratingsValues.setWrapText(true);
        privateUserInfoRoot.getChildren().add(ratingsValues);
        GridPane.setColumnIndex(ratingsValues, 1);
        GridPane.setRowIndex(ratingsValues, 2);
        GridPane.setVgrow(ratingsValues, Priority.ALWAYS);

        // Initialize gamesPlayedLabelLabel and add it to the grid
        Label gamesPlayedLabelLabel = new Label();
        controller.gamesPlayedLabelLabel = gamesPlayedLabelLabel;
        gamesPlayedLabelLabel.setId("gamesPlayedLabelLabel");
        gamesPlayedLabelLabel.setMinWidth(0);
        // getString throws MissingResourceException when the bundle lacks the key, so the bundle
        // must carry this key and both achievement keys below. A null bundle fails here with a
        // NullPointerException.
        gamesPlayedLabelLabel.setText(resources.getString("chat.privateMessage.gamesPlayed"));
        gamesPlayedLabelLabel.setWrapText(true);
        privateUserInfoRoot.getChildren().add(gamesPlayedLabelLabel);
        GridPane.setRowIndex(gamesPlayedLabelLabel, 3);

        // Initialize gamesPlayedLabel and add it to the grid
        Label gamesPlayedLabel = new Label();
        controller.gamesPlayedLabel = gamesPlayedLabel;
        gamesPlayedLabel.setId("gamesPlayedLabel");
        gamesPlayedLabel.setMinWidth(0);
        gamesPlayedLabel.setText("<games played>");
        gamesPlayedLabel.setTextAlignment(TextAlignment.RIGHT);
        gamesPlayedLabel.setWrapText(true);
        privateUserInfoRoot.getChildren().add(gamesPlayedLabel);
        // The count sits in column 1 of row 3, beside its caption, and is pushed right by the
        // column constraint.
        GridPane.setColumnIndex(gamesPlayedLabel,1);
        GridPane.setRowIndex(gamesPlayedLabel, 3);

        // Initialize gameDetailWrapper and add it to the grid
        VBox gameDetailWrapper = new VBox();
        controller.gameDetailWrapper = gameDetailWrapper;
        gameDetailWrapper.setId("gameDetailWrapper");
        gameDetailWrapper.setMaxHeight(Double.MAX_VALUE);
        // Unbounded max sizes let the VBox take all the width and height its cell offers.
        gameDetailWrapper.setMaxWidth(Double.MAX_VALUE);
        // Build the nested game detail view
        GameDetailBuilder gameDetailBuilder = new GameDetailBuilder();
        // Passing null as the controller makes the nested builder take its controller from the
        // same factory. Passing null as the root leaves it to create its own grid.
        gameDetailBuilder.build(null, null, resources, controllerFactory);
        GridPane gameDetail = gameDetailBuilder.getRoot();
        GameDetailController gameDetailController = gameDetailBuilder.getController();
        // Gives the outer controller a handle on the nested view's controller, which the call
        // above has already built.
        controller.gameDetailController = gameDetailController;
        // Replaces whatever id the nested builder gave its root, so that root is found as
        // gameDetail inside this card.
        gameDetail.setId("gameDetail");
        gameDetailWrapper.getChildren().add(gameDetail);
        privateUserInfoRoot.getChildren().add(gameDetailWrapper);
        GridPane.setColumnSpan(gameDetailWrapper, GridPane.REMAINING);
        // Row 7, spanning both columns, places the game detail below the separator in row 5.
        GridPane.setRowIndex(gameDetailWrapper, 7);

        // Initialize separator and add it to the grid
        Separator separator = new Separator();
        controller.separator = separator;
        separator.setId("separator");
        separator.setPrefWidth(200);
        privateUserInfoRoot.getChildren().add(separator);
        GridPane.setColumnSpan(separator, GridPane.REMAINING);
        GridPane.setRowIndex(separator, 5);

        // Initialize unlockedAchievementsLabel and add it to the grid
        Label unlockedAchievementsLabel = new Label();
        controller.unlockedAchievementsLabel = unlockedAchievementsLabel;
        unlockedAchievementsLabel.setId("unlockedAchievementsLabel");
        // The value column starts out showing the bundle's not-available text.
        unlockedAchievementsLabel.setText(resources.getString("notAvailable"));
        unlockedAchievementsLabel.setTextAlignment(TextAlignment.RIGHT);
        privateUserInfoRoot.getChildren().add(unlockedAchievementsLabel);
        GridPane.setColumnIndex(unlockedAchievementsLabel, 1);
        GridPane.setRowIndex(unlockedAchievementsLabel, 4);

        // Initialize unlockedAchievementsLabelLabel and add it to the grid
        Label unlockedAchievementsLabelLabel = new Label();
        controller.unlockedAchievementsLabelLabel = unlockedAchievementsLabelLabel;
        unlockedAchievementsLabelLabel.setId("unlockedAchievementsLabelLabel");
        unlockedAchievementsLabelLabel.setText(resources.getString("chat.privateMessage.achievements.unlocked"));
        privateUserInfoRoot.getChildren().add(unlockedAchievementsLabelLabel);
        // Caption for row 4 in column 0, beside the value label placed in column 1 above.
        GridPane.setRowIndex(unlockedAchievementsLabelLabel, 4);
        // Set GridPane properties
        privateUserInfoRoot.setPadding(new Insets(20, 20, 20, 20));
        // Stored before controller.initialize() runs. By then every controller field above is
        // filled and getRoot already returns this grid.
        setRoot(privateUserInfoRoot);

        // Initialize controller
        controller.initialize();
    }

}
