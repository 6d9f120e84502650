/*
 * Builds the map-detail overlay as a JavaFX node tree in plain code: a full-size dimmer AnchorPane
 * that holds an inset modal popup, and inside it a scroll pane over a grid of map details, action
 * buttons, a progress area and a nested reviews view. build first resolves the controller, then
 * creates nodes top-down, writing each named node into a controller field and wiring event
 * handlers that call controller methods. The root is stored, and only then is the controller's
 * initialize() called, so every injected field is filled by then. getController and getRoot return
 * null on a fresh builder until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsBuilder;
import com.alnofen.client.map.MapDetailController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One instance keeps the controller and root from its latest build call, so calling build again on
 * the same instance replaces both.
 */
public class MapDetailBuilder implements Fx2jBuilder<MapDetailController, AnchorPane> {

    /**
     * Receives every node reference and handler call made during build; it is written only by
     * setController.
     */
    private MapDetailController controller;

    /**
     * Returns the controller resolved by the latest build, or null if build has not yet run.
     */
    @Override
    public MapDetailController getController() {
        return this.controller;
    }

    /**
     * Resolution order: a non-null controller argument wins and the factory is not consulted;
     * otherwise the factory is asked for MapDetailController.class. If both are null the field
     * keeps its previous value, which is null on a fresh builder.
     */
    private void setController(MapDetailController controller,
                               Function<Class<?>, Object> controllerFactory) {
        var theController = controller;
        if (theController != null) {
            this.controller = theController;
        } else if (controllerFactory != null) {
            // The factory result is cast unchecked, so a factory that returns some other type
            // fails here with ClassCastException.
            this.controller = (MapDetailController) controllerFactory.apply(MapDetailController.class);
        }
    }

    /**
     * The dimmer pane created by build; it is set only at the very end of build, after the whole
     * tree is assembled.
     */
    private AnchorPane root;

    /**
     * Null until build reaches setRoot, so a build that throws partway leaves the previous root,
     * or null, in place.
     */
    @Override
    public AnchorPane getRoot() {
        return this.root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    /**
     * Every resources.getString key used below must exist, because ResourceBundle.getString throws
     * MissingResourceException for an absent key and build then stops with the tree half made. The
     * same bundle and factory are passed on to the nested reviews builder.
     */
    @Override
    public void build(MapDetailController controller,
                      AnchorPane root,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        // Must come first: every following statement writes into this.controller. If both
        // controller arguments are null on a fresh builder, the first field write below throws
        // NullPointerException.
        this.setController(controller, controllerFactory);

        // Outer layer: it spans whatever space its parent gives it, carries the dimmer style
        // class, and handles clicks outside the popup through its own handler set at the end.
        var mapDetailRoot0 = new AnchorPane();
        this.controller.mapDetailRoot = mapDetailRoot0;
        mapDetailRoot0.setId("mapDetailRoot");
        {
            // The visible panel, held 50 px in from each edge of the dimmer by the anchors set
            // after its children are added.
            var modalPopup0 = new AnchorPane();
            this.controller.modalPopup = modalPopup0;
            modalPopup0.setId("modalPopup");
            {
                // Holds all detail content, so tall content scrolls inside the popup instead of
                // growing it.
                var scrollPane0 = new ScrollPane();
                this.controller.scrollPane = scrollPane0;
                scrollPane0.setId("scrollPane");
                {
                    // Stacks three blocks from top to bottom: the details grid, a separator and
                    // the reviews column.
                    var vBox0 = new VBox();
                    {
                        // Children are placed by explicit row and column indices. A node with no
                        // index set lands in row 0 or column 0, which is how the thumbnail gets
                        // column 0 and the action box gets row 0.
                        var gridPane0 = new GridPane();
                        {
                            // Thumbnail cell: it has no column index so it sits in column 0, and
                            // with a row span of GridPane.REMAINING it covers every row of that
                            // column.
                            var stackPane0 = new StackPane();
                            {
                                // Fits into a 256 by 256 box with the aspect ratio kept; for
                                // example a 512 by 256 image is shown at 256 by 128.
                                var imageView0 = new ImageView();
                                this.controller.thumbnailImageView = imageView0;
                                imageView0.setId("thumbnailImageView");
                                imageView0.setFitHeight(256.0);
                                imageView0.setFitWidth(256.0);
                                imageView0.setPreserveRatio(true);

                                stackPane0.getChildren().add(imageView0);
                            }
                            {
                                // A transparent click target laid over the image. It is added
                                // after the image view, so it is on top and receives the clicks;
                                // its maximum size matches the image fit box.
                                var pane0 = new Pane();
                                pane0.setMaxHeight(256.0);
                                pane0.setMaxWidth(256.0);
                                pane0.getStyleClass().add("clickable");
                                // The lambda reads this.controller when the click happens, not
                                // when it is built, so a later build on this instance that
                                // resolves another controller also redirects this handler; the
                                // other lambda handlers below behave the same way.
                                pane0.setOnMouseClicked(event -> this.controller.onMapPreviewImageClicked());


                                StackPane.setAlignment(pane0, Pos.CENTER);
                                stackPane0.getChildren().add(pane0);


                            }

                            // Centered horizontally and pinned to the top of its tall span, so the
                            // image does not drift down when the description rows grow.
                            GridPane.setHalignment(stackPane0, HPos.CENTER);
                            GridPane.setRowSpan(stackPane0, Integer.MAX_VALUE);
                            GridPane.setValignment(stackPane0, VPos.TOP);
                            gridPane0.getChildren().add(stackPane0);
                        }
                        {
                            // Title block: row 0, starting at column 1 and spanning every
                            // remaining column, with horizontal grow so it takes the free width
                            // next to the thumbnail.
                            var vBox1 = new VBox();
                            {
                                var label0 = new Label();
                                this.controller.nameLabel = label0;
                                label0.setId("nameLabel");
                                {


                                    label0.getStyleClass().add("h1");
                                }
                                // Literal placeholder text, not a bundle lookup; the label is
                                // exposed as nameLabel for the controller to fill.
                                label0.setText("<Title>");

                                vBox1.getChildren().add(label0);
                            }
                            {
                                var label1 = new Label();
                                this.controller.mapIdLabel = label1;
                                label1.setId("mapIdLabel");
                                label1.setText("#<id>");

                                vBox1.getChildren().add(label1);
                            }

                            GridPane.setColumnIndex(vBox1, 1);
                            // GridPane.REMAINING equals Integer.MAX_VALUE, so this span reaches
                            // the last column however many columns exist.
                            GridPane.setColumnSpan(vBox1, Integer.MAX_VALUE);
                            GridPane.setHgrow(vBox1, Priority.ALWAYS);
                            GridPane.setRowIndex(vBox1, 0);
                            gridPane0.getChildren().add(vBox1);
                        }
                        {
                            // Map facts row: dimensions, player count and date side by side, in
                            // row 2. From column 1 a span of 5 covers columns 1 to 5, which are
                            // the last five of the six columns.
                            var hBox0 = new HBox();
                            {
                                var label2 = new Label();
                                this.controller.dimensionsLabel = label2;
                                label2.setId("dimensionsLabel");
                                label2.setText("<Dimensions>");
                                {
                                    var region0 = new Region();


                                    region0.getStyleClass().add("icon");
                                    region0.getStyleClass().add("map-size-icon");

                                    // The empty Region serves as the icon; its look comes only
                                    // from the two style classes, since it has no size or shape
                                    // set here.
                                    label2.setGraphic(region0);
                                }

                                hBox0.getChildren().add(label2);
                            }
                            {
                                var label3 = new Label();
                                this.controller.maxPlayersLabel = label3;
                                label3.setId("maxPlayersLabel");
                                // This label and the date label set a 10 px gap between icon and
                                // text, while the dimensions label above keeps the default gap.
                                label3.setGraphicTextGap(10.0);
                                label3.setText("<Max Players>");
                                {
                                    var region1 = new Region();


                                    region1.getStyleClass().add("icon");
                                    region1.getStyleClass().add("players-icon");

                                    label3.setGraphic(region1);
                                }

                                hBox0.getChildren().add(label3);
                            }
                            {
                                var label4 = new Label();
                                this.controller.dateLabel = label4;
                                label4.setId("dateLabel");
                                label4.setGraphicTextGap(10.0);
                                label4.setText("<Date>");
                                {
                                    var region2 = new Region();


                                    region2.getStyleClass().add("icon");
                                    region2.getStyleClass().add("date-icon");

                                    label4.setGraphic(region2);
                                }

                                hBox0.getChildren().add(label4);
                            }

                            hBox0.setSpacing(10.0);

                            GridPane.setColumnIndex(hBox0, 1);
                            GridPane.setColumnSpan(hBox0, 5);
                            GridPane.setRowIndex(hBox0, 2);
                            gridPane0.getChildren().add(hBox0);
                        }
                        {
                            // Action block: column 5 with no row index, so row 0. It shares row 0
                            // with the title block, which also spans column 5; being added later,
                            // it is drawn above the title there.
                            var vBox2 = new VBox();
                            {
                                var hBox1 = new HBox();
                                {
                                    var button0 = new Button();
                                    {


                                        button0.setDefaultButton(true);
                                    }
                                    button0.setMnemonicParsing(false);
                                    // Both this button and the install button call
                                    // setDefaultButton(true); the uninstall button below does not.
                                    button0.setText(resources.getString("games.create"));
                                    button0.setOnAction(event -> this.controller.onCreateGameButtonClicked());

                                    hBox1.getChildren().add(button0);
                                }
                                {
                                    var button1 = new Button();
                                    // The install and uninstall buttons are exposed to the
                                    // controller while the create-game button is not, so only
                                    // these two can be changed or hidden from there.
                                    this.controller.installButton = button1;
                                    button1.setId("installButton");
                                    {


                                        button1.setDefaultButton(true);
                                    }
                                    button1.setMnemonicParsing(false);
                                    button1.setText(resources.getString("mapVault.installButtonFormat"));
                                    button1.setOnAction(event -> this.controller.onInstallButtonClicked());

                                    hBox1.getChildren().add(button1);
                                }
                                {
                                    var button2 = new Button();
                                    this.controller.uninstallButton = button2;
                                    button2.setId("uninstallButton");
                                    button2.setMnemonicParsing(false);
                                    {


                                        // Gets its own style class, separating it visually from
                                        // the install button next to it.
                                        button2.getStyleClass().add("uninstall-button");
                                    }
                                    button2.setText(resources.getString("mapVault.uninstall"));
                                    button2.setOnAction(event -> this.controller.onUninstallButtonClicked());

                                    hBox1.getChildren().add(button2);
                                }

                                // Right alignment keeps the buttons against the popup's right edge
                                // however wide column 5 becomes.
                                hBox1.setAlignment(Pos.TOP_RIGHT);
                                hBox1.setSpacing(10.0);

                                vBox2.getChildren().add(hBox1);
                            }
                            {
                                // Loading area under the buttons, capped at 300 px wide and
                                // exposed as loadingContainer together with its label and bar.
                                var vBox3 = new VBox();
                                this.controller.loadingContainer = vBox3;
                                vBox3.setId("loadingContainer");
                                {
                                    var label5 = new Label();
                                    this.controller.progressLabel = label5;
                                    label5.setId("progressLabel");

                                    vBox3.getChildren().add(label5);
                                }
                                {
                                    var progressBar0 = new ProgressBar();
                                    this.controller.progressBar = progressBar0;
                                    progressBar0.setId("progressBar");
                                    // An unbounded maximum width lets the VBox stretch the bar to
                                    // the container width, which is itself capped at 300.
                                    progressBar0.setMaxWidth(Double.MAX_VALUE);
                                    // The no-argument ProgressBar starts indeterminate (progress
                                    // -1), so this explicit 0.0 shows an empty bar instead of the
                                    // animated indeterminate state.
                                    progressBar0.setProgress(0.0);

                                    vBox3.getChildren().add(progressBar0);
                                }

                                vBox3.setAlignment(Pos.TOP_RIGHT);
                                vBox3.setMaxWidth(300.0);

                                vBox2.getChildren().add(vBox3);
                            }

                            vBox2.setAlignment(Pos.TOP_RIGHT);
                            vBox2.setSpacing(10.0);

                            // Column 5 is the only column that grows, so this block stays pinned
                            // to the right part of the grid.
                            GridPane.setColumnIndex(vBox2, 5);
                            GridPane.setColumnSpan(vBox2, Integer.MAX_VALUE);
                            gridPane0.getChildren().add(vBox2);
                        }
                        {
                            // Author and version line in row 1, spanning columns 1 to 5 with 5 px
                            // between items.
                            var hBox2 = new HBox();
                            {
                                var label6 = new Label();
                                this.controller.authorLabel = label6;
                                label6.setId("authorLabel");
                                {


                                    label6.getStyleClass().add("secondary");
                                }
                                label6.setText("<Author>");

                                hBox2.getChildren().add(label6);
                            }
                            {
                                // Static caption from the bundle; it is not exposed to the
                                // controller and does not change.
                                var label7 = new Label();

                                label7.setMaxWidth(Double.MAX_VALUE);
                                {


                                    label7.getStyleClass().add("secondary");
                                }
                                label7.setText(resources.getString("map.version"));

                                hBox2.getChildren().add(label7);
                            }
                            {
                                var label8 = new Label();
                                this.controller.mapVersionLabel = label8;
                                label8.setId("mapVersionLabel");
                                // Zero minimum width together with text wrapping lets a long
                                // version string shrink and wrap instead of pushing the row wider
                                // than the grid.
                                label8.setMaxWidth(Double.MAX_VALUE);
                                label8.setMinWidth(0.0);
                                {


                                    label8.getStyleClass().add("secondary");
                                }
                                label8.setText("<Version>");
                                label8.setWrapText(true);

                                hBox2.getChildren().add(label8);
                            }

                            hBox2.setAlignment(Pos.CENTER_LEFT);
                            hBox2.setSpacing(5.0);

                            GridPane.setColumnIndex(hBox2, 1);
                            GridPane.setColumnSpan(hBox2, 5);
                            GridPane.setRowIndex(hBox2, 1);
                            gridPane0.getChildren().add(hBox2);
                        }
                        {
                            // Section heading in row 6, spanning the remaining columns and growing
                            // horizontally.
                            var label9 = new Label();

                            label9.setMaxWidth(Double.MAX_VALUE);
                            {


                                label9.getStyleClass().add("h2");
                            }
                            label9.setText(resources.getString("map.description"));

                            GridPane.setColumnIndex(label9, 1);
                            GridPane.setColumnSpan(label9, Integer.MAX_VALUE);
                            GridPane.setHgrow(label9, Priority.ALWAYS);
                            GridPane.setRowIndex(label9, 6);
                            gridPane0.getChildren().add(label9);
                        }
                        {
                            // Description body in row 7. This row grows vertically and the label
                            // is top-aligned, so long text wraps downward instead of widening the
                            // grid.
                            var label10 = new Label();
                            this.controller.mapDescriptionLabel = label10;
                            label10.setId("mapDescriptionLabel");
                            // Unbounded maximum sizes let the label take all the space its cell
                            // gives it; the zero minimum width allows wrapping even in a narrow
                            // popup.
                            label10.setMaxHeight(Double.MAX_VALUE);
                            label10.setMaxWidth(Double.MAX_VALUE);
                            label10.setMinWidth(0.0);
                            label10.setText("<Description>");
                            label10.setWrapText(true);

                            GridPane.setColumnIndex(label10, 1);
                            GridPane.setColumnSpan(label10, Integer.MAX_VALUE);
                            GridPane.setRowIndex(label10, 7);
                            GridPane.setValignment(label10, VPos.TOP);
                            GridPane.setVgrow(label10, Priority.ALWAYS);
                            gridPane0.getChildren().add(label10);
                        }
                        {
                            // Ranked status in row 4: a static caption followed by the
                            // controller-filled isRankedLabel.
                            var hBox3 = new HBox();
                            {
                                var label11 = new Label();

                                label11.setMaxHeight(Double.MAX_VALUE);
                                label11.setText(resources.getString("map.ranked"));

                                hBox3.getChildren().add(label11);
                            }
                            {
                                var label12 = new Label();
                                this.controller.isRankedLabel = label12;
                                label12.setId("isRankedLabel");
                                label12.setMaxHeight(Double.MAX_VALUE);

                                hBox3.getChildren().add(label12);
                            }

                            hBox3.setSpacing(10.0);

                            GridPane.setColumnIndex(hBox3, 1);
                            GridPane.setColumnSpan(hBox3, Integer.MAX_VALUE);
                            GridPane.setRowIndex(hBox3, 4);
                            gridPane0.getChildren().add(hBox3);
                        }
                        {
                            // Hide controls in row 5; the box is exposed as hideBox and the
                            // constraints for the same row are exposed as hideRow further down.
                            var hBox4 = new HBox();
                            this.controller.hideBox = hBox4;
                            hBox4.setId("hideBox");
                            {
                                var label13 = new Label();

                                label13.setMaxHeight(Double.MAX_VALUE);
                                // Zero minimum height and width let the caption shrink below its
                                // text size, so the label's own minimum size does not hold the row
                                // open.
                                label13.setMinHeight(0.0);
                                label13.setMinWidth(0.0);
                                label13.setText(resources.getString("map.hidden"));

                                hBox4.getChildren().add(label13);
                            }
                            {
                                var label14 = new Label();
                                this.controller.isHiddenLabel = label14;
                                label14.setId("isHiddenLabel");
                                label14.setMaxHeight(Double.MAX_VALUE);

                                hBox4.getChildren().add(label14);
                            }
                            {
                                var button3 = new Button();
                                this.controller.hideButton = button3;
                                button3.setId("hideButton");
                                // Same zero minimums as the caption, so the button does not set a
                                // floor on the row's height either.
                                button3.setMinHeight(0.0);
                                button3.setMinWidth(0.0);
                                button3.setMnemonicParsing(false);
                                button3.setText(resources.getString("map.hide"));
                                // Calls hideMap directly, without going through an
                                // onXxxClicked-style handler like the other buttons.
                                button3.setOnAction(event -> this.controller.hideMap());

                                hBox4.getChildren().add(button3);
                            }

                            hBox4.setSpacing(10.0);

                            GridPane.setColumnIndex(hBox4, 1);
                            GridPane.setColumnSpan(hBox4, 5);
                            GridPane.setRowIndex(hBox4, 5);
                            gridPane0.getChildren().add(hBox4);
                        }
                        {
                            // Play counts in row 3: an all-versions caption and count, then a
                            // current-version caption and count, each count drawn with the same
                            // plays icon.
                            var hBox5 = new HBox();
                            {
                                var label15 = new Label();
                                label15.setText(resources.getString("map.all"));

                                hBox5.getChildren().add(label15);
                            }
                            {
                                var label16 = new Label();
                                this.controller.mapPlaysLabel = label16;
                                label16.setId("mapPlaysLabel");
                                {


                                    label16.getStyleClass().add("secondary");
                                }
                                label16.setText("<Map Plays>");
                                {
                                    var region3 = new Region();


                                    region3.getStyleClass().add("icon");
                                    region3.getStyleClass().add("plays-icon");

                                    label16.setGraphic(region3);
                                }

                                hBox5.getChildren().add(label16);
                            }
                            {
                                var label17 = new Label();
                                label17.setText(resources.getString("map.current"));

                                hBox5.getChildren().add(label17);
                            }
                            {
                                var label18 = new Label();
                                this.controller.versionPlaysLabel = label18;
                                label18.setId("versionPlaysLabel");
                                {


                                    label18.getStyleClass().add("secondary");
                                }
                                label18.setText("<Version Plays>");
                                {
                                    var region4 = new Region();


                                    region4.getStyleClass().add("icon");
                                    region4.getStyleClass().add("plays-icon");

                                    label18.setGraphic(region4);
                                }

                                hBox5.getChildren().add(label18);
                            }

                            hBox5.setSpacing(10.0);

                            GridPane.setColumnIndex(hBox5, 1);
                            GridPane.setColumnSpan(hBox5, 5);
                            GridPane.setRowIndex(hBox5, 3);
                            gridPane0.getChildren().add(hBox5);
                        }

                        // Both gaps are 20 px, so each column and row boundary adds 20 px of space
                        // between occupied tracks.
                        gridPane0.setHgap(20.0);
                        gridPane0.setMaxHeight(Double.MAX_VALUE);
                        gridPane0.setVgap(20.0);
                        {
                            // Constraint list index equals column index. Columns 0 to 4 never grow
                            // and have a 10 px minimum; only column 5, the last, grows, so it
                            // takes all extra width.
                            var columnConstraints0 = new ColumnConstraints();
                            columnConstraints0.setHgrow(Priority.NEVER);
                            columnConstraints0.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints0);
                        }
                        {
                            var columnConstraints1 = new ColumnConstraints();
                            columnConstraints1.setHgrow(Priority.NEVER);
                            columnConstraints1.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints1);
                        }
                        {
                            var columnConstraints2 = new ColumnConstraints();
                            columnConstraints2.setHgrow(Priority.NEVER);
                            columnConstraints2.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints2);
                        }
                        {
                            var columnConstraints3 = new ColumnConstraints();
                            columnConstraints3.setHgrow(Priority.NEVER);
                            columnConstraints3.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints3);
                        }
                        {
                            var columnConstraints4 = new ColumnConstraints();
                            columnConstraints4.setHgrow(Priority.NEVER);
                            columnConstraints4.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints4);
                        }
                        {
                            // Because this is the only growing column, widening the popup moves
                            // the action block right and gives the spanning blocks more room.
                            var columnConstraints5 = new ColumnConstraints();
                            columnConstraints5.setHgrow(Priority.ALWAYS);
                            columnConstraints5.setMinWidth(10.0);

                            gridPane0.getColumnConstraints().add(columnConstraints5);
                        }
                        {
                            // Row constraints follow the same index rule: rows 0 to 3 never grow,
                            // rows 4, 6 and 7 grow, and row 5 sets only fillHeight.
                            var rowConstraints0 = new RowConstraints();

                            rowConstraints0.setMinHeight(10.0);
                            rowConstraints0.setVgrow(Priority.NEVER);

                            gridPane0.getRowConstraints().add(rowConstraints0);
                        }
                        {
                            var rowConstraints1 = new RowConstraints();

                            rowConstraints1.setMinHeight(10.0);
                            rowConstraints1.setVgrow(Priority.NEVER);

                            gridPane0.getRowConstraints().add(rowConstraints1);
                        }
                        {
                            var rowConstraints2 = new RowConstraints();

                            rowConstraints2.setMinHeight(10.0);
                            rowConstraints2.setVgrow(Priority.NEVER);

                            gridPane0.getRowConstraints().add(rowConstraints2);
                        }
                        {
                            var rowConstraints3 = new RowConstraints();

                            rowConstraints3.setMinHeight(10.0);
                            // Row 3, the play counts row, gets a preferred height of 30 px on top
                            // of the 10 px minimum.
                            rowConstraints3.setPrefHeight(30.0);
                            rowConstraints3.setVgrow(Priority.NEVER);

                            gridPane0.getRowConstraints().add(rowConstraints3);
                        }
                        {
                            var rowConstraints4 = new RowConstraints();

                            // With fillHeight false, a child keeps its preferred height instead of
                            // being stretched when this growing row gets taller.
                            rowConstraints4.setFillHeight(false);
                            rowConstraints4.setMinHeight(10.0);
                            rowConstraints4.setVgrow(Priority.ALWAYS);

                            gridPane0.getRowConstraints().add(rowConstraints4);
                        }
                        {
                            var rowConstraints5 = new RowConstraints();
                            // The sixth entry governs row 5, where hideBox sits. Unlike the other
                            // rows it sets no minimum height or grow priority.
                            this.controller.hideRow = rowConstraints5;

                            rowConstraints5.setFillHeight(false);

                            gridPane0.getRowConstraints().add(rowConstraints5);
                        }
                        {
                            var rowConstraints6 = new RowConstraints();

                            rowConstraints6.setFillHeight(false);
                            rowConstraints6.setMinHeight(10.0);
                            rowConstraints6.setVgrow(Priority.ALWAYS);

                            gridPane0.getRowConstraints().add(rowConstraints6);
                        }
                        {
                            var rowConstraints7 = new RowConstraints();

                            rowConstraints7.setFillHeight(false);
                            rowConstraints7.setMinHeight(10.0);
                            rowConstraints7.setVgrow(Priority.ALWAYS);

                            gridPane0.getRowConstraints().add(rowConstraints7);
                        }

                        // Explicit zero margin, so the grid is spaced only by the VBox spacing and
                        // padding.
                        VBox.setMargin(gridPane0, new Insets(0.0));
                        vBox0.getChildren().add(gridPane0);
                    }
                    {
                        var separator0 = new Separator();

                        separator0.setLayoutX(10.0);
                        separator0.setLayoutY(251.0);
                        separator0.setMaxWidth(Double.MAX_VALUE);

                        vBox0.getChildren().add(separator0);
                    }
                    {
                        // Reviews column, centered and capped at 640 px, so review content does
                        // not stretch across a wide popup.
                        var vBox4 = new VBox();
                        {
                            // Nested Fx2jBuilder
                            var reviewsBuilder0 = new ReviewsBuilder();
                            // The nested builder is given no controller or root of its own, only
                            // the same bundle and factory, so its controller comes from its own
                            // resolution.
                            reviewsBuilder0.build(null, null, resources, controllerFactory);
                            var reviews0 = reviewsBuilder0.getRoot();
                            var reviewsController0 = reviewsBuilder0.getController();
                            // Stored before this builder calls initialize(), so the parent
                            // controller already holds the reviews controller when it initializes.
                            this.controller.reviewsController = reviewsController0;
                            // The id is set on the root returned by the nested builder, after its
                            // build has finished.
                            reviews0.setId("reviews");


                            vBox4.getChildren().add(reviews0);
                        }

                        vBox4.setAlignment(Pos.TOP_CENTER);
                        vBox4.setMaxWidth(640.0);

                        vBox0.getChildren().add(vBox4);
                    }

                    // Centers the details grid, separator and reviews column horizontally inside
                    // the padded scroll content.
                    vBox0.setAlignment(Pos.TOP_CENTER);

                    vBox0.setMaxHeight(Double.MAX_VALUE);
                    vBox0.setMaxWidth(Double.MAX_VALUE);
                    vBox0.setSpacing(20.0);

                    // Puts 20 px of padding on every side between the scroll pane's edge and the
                    // content.
                    vBox0.setPadding(new Insets(20.0, 20.0, 20.0, 20.0));

                    scrollPane0.setContent(vBox0);
                }

                // Content width follows the viewport width, so wrapping labels wrap at the visible
                // width and no horizontal scrolling is needed.
                scrollPane0.setFitToWidth(true);

                // Inset 10 px from the bottom, left and right, but 20 px from the top, leaving a
                // strip above the scroll pane where the close button is drawn.
                AnchorPane.setBottomAnchor(scrollPane0, 10.0);

                AnchorPane.setLeftAnchor(scrollPane0, 10.0);

                AnchorPane.setRightAnchor(scrollPane0, 10.0);

                AnchorPane.setTopAnchor(scrollPane0, 20.0);


                modalPopup0.getChildren().add(scrollPane0);
            }
            {
                // Close button, anchored at the popup's top-right corner and added after the
                // scroll pane so it draws on top of it.
                var button4 = new Button();

                // As the cancel button it responds to the Escape key while its scene has focus,
                // not only to mouse clicks.
                button4.setCancelButton(true);
                // Tab navigation skips it, so it does not take focus ahead of the form controls.
                button4.setFocusTraversable(false);
                {
                    var region5 = new Region();


                    region5.getStyleClass().add("icon");
                    region5.getStyleClass().add("close-icon");

                    button4.setGraphic(region5);
                }
                {


                    button4.getStyleClass().add("window-button");
                }
                button4.setOnAction(event -> this.controller.onCloseButtonClicked());

                AnchorPane.setRightAnchor(button4, 0.0);

                AnchorPane.setTopAnchor(button4, 0.0);


                modalPopup0.getChildren().add(button4);
            }
            {


                // Styles the panel as the popup surface, in contrast to the dimmer class on the
                // outer pane.
                modalPopup0.getStyleClass().add("modal-popup");
            }
            // Unlike the lambdas, this method reference reads this.controller right now and binds
            // that instance, and the handler receives the MouseEvent. Clicks inside the popup then
            // bubble up to the dimmer pane's handler unless the event is consumed.
            modalPopup0.setOnMouseClicked(this.controller::onContentPaneClicked);

            // Equal 50 px anchors on all four sides leave a dimmer border visible around the popup
            // at any window size.
            AnchorPane.setBottomAnchor(modalPopup0, 50.0);

            AnchorPane.setLeftAnchor(modalPopup0, 50.0);

            AnchorPane.setRightAnchor(modalPopup0, 50.0);

            AnchorPane.setTopAnchor(modalPopup0, 50.0);


            mapDetailRoot0.getChildren().add(modalPopup0);
        }

        // Unbounded maximum sizes let a parent layout stretch the dimmer over the whole area it
        // provides.
        mapDetailRoot0.setMaxHeight(Double.MAX_VALUE);
        mapDetailRoot0.setMaxWidth(Double.MAX_VALUE);
        {


            mapDetailRoot0.getStyleClass().add("dimmer");
        }
        // Handles clicks on the dimmer itself, and also clicks that bubble up from inside the
        // popup without being consumed.
        mapDetailRoot0.setOnMouseClicked(event -> this.controller.onDimmerClicked());

        // Stored only after the whole tree, the nested reviews view included, has been assembled.
        this.setRoot(mapDetailRoot0);
        // Runs last, after every node, constraint, handler and the reviews controller have been
        // injected. An exception thrown here leaves build with the root already set.
        this.controller.initialize();
    }
}
