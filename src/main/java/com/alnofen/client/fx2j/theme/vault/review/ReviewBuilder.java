/*
 * Builds, with plain JavaFX calls, a review widget: a VBox root holding a five-column GridPane and
 * a VBox editor. The GridPane shows an existing review with an avatar, username, stars, version,
 * text, and delete and edit buttons. The editor has selectable stars, a hint label, a text area,
 * and cancel and send buttons. build resolves the ReviewController first, then stores each node in
 * the matching controller field as it is created and wires each button action to a controller
 * method. Two nested star rows come from StarsBuilder, and their controllers are stored on this
 * controller too. The root is stored and controller.initialize() runs only once the whole tree
 * exists.
 */
package com.alnofen.client.fx2j.theme.vault.review;

import com.alnofen.client.vault.review.ReviewController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Keeps state between calls: getRoot and getController return null until build has run, and each
 * later build replaces both values.
 */
public class ReviewBuilder implements Fx2jBuilder<ReviewController, VBox> {

    /**
     * Receives every named node and nested star controller during build; it is set by
     * setController and returned by getController.
     */
    private ReviewController controller;

    @Override
    public ReviewController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller wins; otherwise the factory is asked for
     * ReviewController.class and the result is cast, so a factory returning another type throws
     * ClassCastException here. If both arguments are null the field keeps its earlier value, which
     * is null before the first build, and build then throws NullPointerException at its first
     * controller field assignment.
     */
    private void setController(ReviewController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReviewController) controllerFactory.apply(ReviewController.class);
        }
    }

    /**
     * Root VBox from the most recent build; null before the first one.
     */
    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Builds top-down: each node is configured, its own children are attached inside a nested
     * block, and only then is it added to its parent. The bundle must hold the keys "cancel" and
     * "review.send", or getString throws MissingResourceException.
     */
    @Override
    public void build(ReviewController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Has to come first because every node is written into the controller the moment it is
        // made.
        setController(builderProvidedController, controllerFactory);
        VBox r_ownReviewRoot = new VBox();
        controller.ownReviewRoot = r_ownReviewRoot;
        r_ownReviewRoot.setId("ownReviewRoot");
        // An unbounded max height lets the root stretch vertically, and the minimum width is
        // pinned at 100 instead of being computed from the children.
        r_ownReviewRoot.setMaxHeight(Double.MAX_VALUE);
        r_ownReviewRoot.setMinWidth(100.0);
        r_ownReviewRoot.setSpacing(20.0);
        {
            GridPane r_displayReviewPane = new GridPane();
            controller.displayReviewPane = r_displayReviewPane;
            r_displayReviewPane.setId("displayReviewPane");
            r_displayReviewPane.setHgap(5.0);
            r_displayReviewPane.setMaxHeight(Double.MAX_VALUE);
            r_displayReviewPane.setMaxWidth(Double.MAX_VALUE);
            r_displayReviewPane.setMinWidth(100.0);
            r_displayReviewPane.setVgap(5.0);
            {
                // Columns are indexed by insertion order, 0 to 4, and this first one holds the
                // avatar. The SOMETIMES columns 0 and 1 only grow when no ALWAYS column exists. So
                // if the pane widens by 200 px, all 200 go to column 2.
                ColumnConstraints r_colCons = new ColumnConstraints();
                r_colCons.setHgrow(Priority.SOMETIMES);
                r_displayReviewPane.getColumnConstraints().add(r_colCons);
            }
            {
                ColumnConstraints r_colCons = new ColumnConstraints();
                r_colCons.setHgrow(Priority.SOMETIMES);
                r_displayReviewPane.getColumnConstraints().add(r_colCons);
            }
            {
                // Column 2 holds the review text; it is the only ALWAYS column and may shrink to
                // 10 px.
                ColumnConstraints r_colCons = new ColumnConstraints();
                r_colCons.setHgrow(Priority.ALWAYS);
                r_colCons.setMaxWidth(Double.MAX_VALUE);
                r_colCons.setMinWidth(10.0);
                r_displayReviewPane.getColumnConstraints().add(r_colCons);
            }
            {
                // Columns 3 and 4 never grow, so the delete and edit buttons keep their preferred
                // width at the right edge.
                ColumnConstraints r_colCons = new ColumnConstraints();
                r_colCons.setHgrow(Priority.NEVER);
                r_displayReviewPane.getColumnConstraints().add(r_colCons);
            }
            {
                ColumnConstraints r_colCons = new ColumnConstraints();
                r_colCons.setHgrow(Priority.NEVER);
                r_displayReviewPane.getColumnConstraints().add(r_colCons);
            }
            {
                // Row 0 holds the username and never takes extra height.
                RowConstraints r_rowCons = new RowConstraints();
                r_rowCons.setMaxHeight(Double.MAX_VALUE);
                r_rowCons.setVgrow(Priority.NEVER);
                r_displayReviewPane.getRowConstraints().add(r_rowCons);
            }
            {
                // Row 1 holds the stars and may take extra height. Row 2 has no constraint entry,
                // so only the version label's own vgrow lets it grow.
                RowConstraints r_rowCons = new RowConstraints();
                r_rowCons.setMaxHeight(Double.MAX_VALUE);
                r_rowCons.setMinHeight(10.0);
                r_rowCons.setVgrow(Priority.ALWAYS);
                r_displayReviewPane.getRowConstraints().add(r_rowCons);
            }
            {
                // Fits the image inside 48x48 while keeping its ratio, so a 96x64 image shows at
                // 48x32. Pick-on-bounds makes clicks on transparent pixels hit the view. With no
                // indices set it sits at column 0, row 0, and a row span of Integer.MAX_VALUE
                // (GridPane.REMAINING) stretches it down every row.
                ImageView r_avatarImageView = new ImageView();
                controller.avatarImageView = r_avatarImageView;
                r_avatarImageView.setId("avatarImageView");
                r_avatarImageView.setFitHeight(48.0);
                r_avatarImageView.setFitWidth(48.0);
                r_avatarImageView.setPickOnBounds(true);
                r_avatarImageView.setPreserveRatio(true);
                GridPane.setRowSpan(r_avatarImageView, Integer.MAX_VALUE);
                GridPane.setValignment(r_avatarImageView, VPos.TOP);
                r_displayReviewPane.getChildren().add(r_avatarImageView);
            }
            {
                // No row index is set, so the label lands in row 0 of column 1; its text is a
                // placeholder.
                Label r_usernameLabel = new Label();
                controller.usernameLabel = r_usernameLabel;
                r_usernameLabel.setId("usernameLabel");
                r_usernameLabel.getStyleClass().add("h3");
                r_usernameLabel.setText("<Username>");
                GridPane.setColumnIndex(r_usernameLabel, 1);
                GridPane.setValignment(r_usernameLabel, VPos.TOP);
                r_displayReviewPane.getChildren().add(r_usernameLabel);
            }
            {
                // Wraps the nested star row; the "medium-stars" class is the only sizing hint
                // applied to the stars here.
                HBox r_HBox = new HBox();
                r_HBox.getStyleClass().add("medium-stars");
                {
                    // A fresh StarsBuilder is built with no controller and no root, passing on
                    // this call's resources and controllerFactory. Its root and controller are
                    // read back only after its build returns.
                    StarsBuilder starsBuilder = new StarsBuilder();
                    starsBuilder.build(null, null, resources, controllerFactory);
                    HBox r_displayStars = starsBuilder.getRoot();
                    StarsController r_displayStarsController = starsBuilder.getController();
                    controller.displayStarsController = r_displayStarsController;
                    r_displayStars.setId("displayStars");
                    r_HBox.getChildren().add(r_displayStars);
                }
                GridPane.setColumnIndex(r_HBox, 1);
                GridPane.setRowIndex(r_HBox, 1);
                GridPane.setValignment(r_HBox, VPos.TOP);
                r_displayReviewPane.getChildren().add(r_HBox);
            }
            {
                // Version label at column 1, row 2; its vgrow of ALWAYS is what lets row 2 take
                // extra height.
                Label r_versionLabel = new Label();
                controller.versionLabel = r_versionLabel;
                r_versionLabel.setId("versionLabel");
                r_versionLabel.getStyleClass().add("h3");
                r_versionLabel.setText("<VersionLabel>");
                GridPane.setColumnIndex(r_versionLabel, 1);
                GridPane.setRowIndex(r_versionLabel, 2);
                GridPane.setValignment(r_versionLabel, VPos.TOP);
                GridPane.setVgrow(r_versionLabel, Priority.ALWAYS);
                r_displayReviewPane.getChildren().add(r_versionLabel);
            }
            {
                // Placed in the always-growing column 2, spanning from row 0 through every row.
                // The unbounded max size lets it fill that cell, and wrapping breaks lines at the
                // cell's width. There is 15 px of padding on the left and right, and top-left
                // alignment keeps short text in the cell's corner.
                Label r_reviewTextLabel = new Label();
                controller.reviewTextLabel = r_reviewTextLabel;
                r_reviewTextLabel.setId("reviewTextLabel");
                r_reviewTextLabel.setAlignment(Pos.TOP_LEFT);
                r_reviewTextLabel.setMaxHeight(Double.MAX_VALUE);
                r_reviewTextLabel.setMaxWidth(Double.MAX_VALUE);
                r_reviewTextLabel.setText("Long texts should be wrapped but as it turns out, this is not too easy to do. The final problem was that the minimum width of the parents had to be changed from USE_COMPUTED_SIZE to 0 (or just any value that is appropriate).");
                r_reviewTextLabel.setWrapText(true);
                Insets r_reviewTextLabelInsets = new Insets(0.0, 15.0, 0.0, 15.0);
                r_reviewTextLabel.setPadding(r_reviewTextLabelInsets);
                GridPane.setColumnIndex(r_reviewTextLabel, 2);
                GridPane.setRowIndex(r_reviewTextLabel, 0);
                GridPane.setRowSpan(r_reviewTextLabel, Integer.MAX_VALUE);
                r_displayReviewPane.getChildren().add(r_reviewTextLabel);
            }
            {
                // Icon-only button: the Region graphic has no content, so its look comes entirely
                // from the "icon" and "delete-icon" style classes. With mnemonic parsing off, an
                // underscore in any text would show literally.
                Button r_deleteButton = new Button();
                controller.deleteButton = r_deleteButton;
                r_deleteButton.setId("deleteButton");
                r_deleteButton.setMnemonicParsing(false);
                {
                    Region r_deleteIcon = new Region();
                    r_deleteIcon.getStyleClass().add("icon");
                    r_deleteIcon.getStyleClass().add("delete-icon");
                    r_deleteButton.setGraphic(r_deleteIcon);
                }
                // Handlers ignore the event and read the controller field only when fired, so they
                // call whichever controller this builder holds at that moment.
                r_deleteButton.setOnAction((ActionEvent event)-> {
                    controller.onDeleteButtonClicked();
                });
                GridPane.setColumnIndex(r_deleteButton, 3);
                GridPane.setRowSpan(r_deleteButton, Integer.MAX_VALUE);
                GridPane.setValignment(r_deleteButton, VPos.TOP);
                r_displayReviewPane.getChildren().add(r_deleteButton);
            }
            {
                // Same arrangement as the delete button, but in column 4, with the "edit-icon"
                // class and onEditButtonClicked.
                Button r_editButton = new Button();
                controller.editButton = r_editButton;
                r_editButton.setId("editButton");
                r_editButton.setMnemonicParsing(false);
                {
                    Region r_editIcon = new Region();
                    r_editIcon.getStyleClass().add("icon");
                    r_editIcon.getStyleClass().add("edit-icon");
                    r_editButton.setGraphic(r_editIcon);
                }
                r_editButton.setOnAction((ActionEvent event)-> {
                    controller.onEditButtonClicked();
                });
                GridPane.setColumnIndex(r_editButton, 4);
                GridPane.setRowSpan(r_editButton, Integer.MAX_VALUE);
                GridPane.setValignment(r_editButton, VPos.TOP);
                r_displayReviewPane.getChildren().add(r_editButton);
            }
            // Adds 20 px of padding on every side. The VBox vgrow of ALWAYS hands all spare root
            // height to this pane, so the editor below stays at its preferred height.
            Insets r_displayReviewPaneInsets = new Insets(20.0, 20.0, 20.0, 20.0);
            r_displayReviewPane.setPadding(r_displayReviewPaneInsets);
            VBox.setVgrow(r_displayReviewPane, Priority.ALWAYS);
            r_ownReviewRoot.getChildren().add(r_displayReviewPane);
        }
        {
            // Editor placed below the display pane. Both panes are added to the root, and nothing
            // in build hides either one.
            VBox r_editReviewPane = new VBox();
            controller.editReviewPane = r_editReviewPane;
            r_editReviewPane.setId("editReviewPane");
            r_editReviewPane.setSpacing(20.0);
            {
                HBox r_HBox = new HBox();
                r_HBox.setAlignment(Pos.CENTER_LEFT);
                r_HBox.setSpacing(20.0);
                r_HBox.getStyleClass().add("large-stars");
                {
                    // Needs a second StarsBuilder instance because a JavaFX node can have only one
                    // parent, so the display stars' root could not also sit here.
                    StarsBuilder starsBuilder = new StarsBuilder();
                    starsBuilder.build(null, null, resources, controllerFactory);
                    HBox r_selectionStars = starsBuilder.getRoot();
                    StarsController r_selectionStarsController = starsBuilder.getController();
                    controller.selectionStarsController = r_selectionStarsController;
                    r_selectionStars.setId("selectionStars");
                    r_HBox.getChildren().add(r_selectionStars);
                }
                {
                    Label r_starsTipLabel = new Label();
                    controller.starsTipLabel = r_starsTipLabel;
                    r_starsTipLabel.setId("starsTipLabel");
                    r_starsTipLabel.setText("Label");
                    r_HBox.getChildren().add(r_starsTipLabel);
                }
                r_editReviewPane.getChildren().add(r_HBox);
            }
            {
                // Preferred size is 240x120, but the minimums of 10 let the area shrink far below
                // that; wrapping avoids a horizontal scroll bar.
                TextArea r_reviewTextArea = new TextArea();
                controller.reviewTextArea = r_reviewTextArea;
                r_reviewTextArea.setId("reviewTextArea");
                r_reviewTextArea.setMinHeight(10.0);
                r_reviewTextArea.setMinWidth(10.0);
                r_reviewTextArea.setPrefHeight(120.0);
                r_reviewTextArea.setPrefWidth(240.0);
                r_reviewTextArea.setWrapText(true);
                r_editReviewPane.getChildren().add(r_reviewTextArea);
            }
            {
                // Neither button is stored on the controller; only their handlers reach it.
                ButtonBar r_ButtonBar = new ButtonBar();
                r_ButtonBar.setPrefHeight(40.0);
                r_ButtonBar.setPrefWidth(200.0);
                {
                    Button r_cancelButton = new Button();
                    r_cancelButton.setMnemonicParsing(false);
                    r_cancelButton.setText(resources.getString("cancel"));
                    r_cancelButton.setOnAction((ActionEvent event)-> {
                        controller.onCancelButtonClicked();
                    });
                    r_ButtonBar.getButtons().add(r_cancelButton);
                }
                {
                    Button r_sendButton = new Button();
                    // Marked as the default button, so the scene can trigger send with Enter.
                    r_sendButton.setDefaultButton(true);
                    r_sendButton.setMnemonicParsing(false);
                    r_sendButton.setText(resources.getString("review.send"));
                    r_sendButton.setOnAction((ActionEvent event)-> {
                        controller.onSendReview();
                    });
                    r_ButtonBar.getButtons().add(r_sendButton);
                }
                r_editReviewPane.getChildren().add(r_ButtonBar);
            }
            r_ownReviewRoot.getChildren().add(r_editReviewPane);
        }
        // The root is stored before initialize, and initialize is the last step, run after every
        // controller field above has been assigned.
        setRoot(r_ownReviewRoot);
        controller.initialize();
    }
}
