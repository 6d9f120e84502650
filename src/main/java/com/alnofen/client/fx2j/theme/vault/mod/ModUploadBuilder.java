/*
 * Builds the mod upload dialog's JavaFX node tree in code and connects it to a
 * ModUploadController. build first resolves the controller, taking the one passed in or asking the
 * controller factory for one. It then creates each node and, as soon as a node exists, stores it
 * in the controller field that needs it, nesting the nodes under a root VBox. The root stacks four
 * sections in order: mod details with the rules checkbox and action buttons, a reading indicator,
 * upload progress, and a completion title. Button handlers forward to controller methods, and the
 * controller's initialize runs only after every field and the root are set.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.mod.ModUploadController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * An instance keeps the controller and root from its most recent build call, so building again
 * with the same instance replaces both references.
 */
public class ModUploadBuilder implements Fx2jBuilder<ModUploadController, VBox> {

    /**
     * Set by setController at the start of build; before any build, or if neither source supplied
     * one, getController returns whatever was last stored here, which is null on a fresh instance.
     */
    private ModUploadController controller;
    /**
     * Stays null until build reaches its end, so getRoot returns null before the first build
     * completes.
     */
    private VBox root = null;

    @Override
    public ModUploadController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller wins over the factory; the factory is asked only when none
     * is passed, and its result is cast, so a factory returning another type fails here with
     * ClassCastException. If both are null the field keeps its previous value.
     */
    private void setController(ModUploadController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ModUploadController) controllerFactory.apply(ModUploadController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Requires a non-null controller from either argument or an earlier build, and non-null
     * resources holding every key read below; each resources.getString call throws
     * MissingResourceException for an absent key, stopping the build partway with some controller
     * fields already set.
     */
    @Override
    public void build(ModUploadController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

        // Must run before any node is created, because every node the controller needs is assigned
        // to a controller field right after construction.
        setController(builderProvidedController, controllerFactory);

        // With no controller resolved, this first field assignment throws NullPointerException
        // before any other node is built.
        VBox modUploadRoot = new VBox(); controller.modUploadRoot = modUploadRoot;
        /* Id */ {
            modUploadRoot.setId("modUploadRoot");
        }
        /* Sizing */ {
            // A 100 by 100 floor keeps the dialog from collapsing when its sections are small or
            // empty.
            modUploadRoot.setMinHeight(100d);
            modUploadRoot.setMinWidth(100d);
        }
        /* Style Class */ {
            // Looks come from the stylesheet rule for this class; the builder sets only layout
            // properties and text.
            modUploadRoot.getStyleClass().add("dialog-window");
        }

            VBox modInfoPane = new VBox(); controller.modInfoPane = modInfoPane;
            /* Id */ {
                modInfoPane.setId("modInfoPane");
            }
            /* Sizing */ {
                // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the maximum equals
                // the preferred size and the pane will not stretch past it even though the root
                // would let it grow.
                modInfoPane.setMaxHeight(Double.NEGATIVE_INFINITY);
                modInfoPane.setMaxWidth(Double.NEGATIVE_INFINITY);
                modInfoPane.setMinHeight(500d);
                modInfoPane.setMinWidth(480d);
                // With maximum width tied to this preferred width, the pane is 560 wide when space
                // allows and can shrink no further than 480, since the minimum is fixed
                // separately.
                modInfoPane.setPrefWidth(560d);
            }
            /* Misc */ {
                // Puts 20 pixels between each pair of children stacked in this pane.
                modInfoPane.setSpacing(20d);
            }

                HBox infoBox = new HBox();
                /* Style Class */ {
                    infoBox.getStyleClass().add("info");
                }

                    Label hintLabel = new Label();
                    /* Sizing */ {
                        // Lifting the maximum width to Double.MAX_VALUE is what lets the Hgrow
                        // setting below actually widen the label; a label's default maximum is its
                        // preferred size.
                        hintLabel.setMaxWidth(Double.MAX_VALUE);
                    }
                    /* Style Class */ {
                        hintLabel.getStyleClass().add("hint");
                    }
                    /* Text */ {
                        // Hint text comes from the resource bundle, so its language follows
                        // whatever bundle the caller passed to build.
                        hintLabel.setText(resources.getString("modVault.upload.hint"));
                    }
                    /* Wrap Text */ {
                        hintLabel.setWrapText(true);
                    }

                        Region infoIcon = new Region();
                        /* Style Class */ {
                            infoIcon.getStyleClass().add("icon");
                            infoIcon.getStyleClass().add("info-icon");
                        }
                        /* Graphic */ {
                            // Default content display places the icon region to the left of the
                            // hint text.
                            hintLabel.setGraphic(infoIcon);
                        }
                        /* Misc */ {
                        }

                    infoBox.getChildren().add(hintLabel);
                    /* Misc */ {
                        // Gives the hint label all spare width in the info row, so wrapped text
                        // spreads across the dialog instead of staying at its preferred width.
                        HBox.setHgrow(hintLabel, Priority.ALWAYS);
                    }

                modInfoPane.getChildren().add(infoBox);
                /* Misc */ {
                }

                // The mod name label also carries the thumbnail as its graphic, so both are laid
                // out as one node.
                Label modNameLabel = new Label(); controller.modNameLabel = modNameLabel;
                /* Id */ {
                    modNameLabel.setId("modNameLabel");
                }
                /* Alignment */ {
                    modNameLabel.setAlignment(Pos.CENTER);
                }
                /* Content Display */ {
                    // TOP puts the graphic above the text, so the thumbnail sits over the centered
                    // mod name.
                    modNameLabel.setContentDisplay(ContentDisplay.TOP);
                }
                /* Sizing */ {
                    modNameLabel.setMaxWidth(Double.MAX_VALUE);
                }
                /* Style Class */ {
                    modNameLabel.getStyleClass().add("h2");
                }
                /* Text */ {
                    // Placeholder text that stays visible unless the controller replaces it.
                    modNameLabel.setText("<Name>");
                }
                /* Wrap Text */ {
                    modNameLabel.setWrapText(true);
                }

                    ImageView thumbnailImageView = new ImageView(); controller.thumbnailImageView = thumbnailImageView;
                    /* Id */ {
                        thumbnailImageView.setId("thumbnailImageView");
                    }
                    /* Sizing */ {
                        // Together with preserveRatio below, the image is scaled to fit inside a
                        // 128 by 128 box; a 256 by 128 image, for example, is drawn at 128 by 64.
                        thumbnailImageView.setFitHeight(128d);
                        thumbnailImageView.setFitWidth(128d);
                    }
                    /* Misc */ {
                        // Mouse picking uses the whole bounding box, so clicks on transparent
                        // pixels of the thumbnail still hit the image view.
                        thumbnailImageView.setPickOnBounds(true);
                        thumbnailImageView.setPreserveRatio(true);
                    }

                    modNameLabel.setGraphic(thumbnailImageView);
                    /* Misc */ {
                    }

                modInfoPane.getChildren().add(modNameLabel);
                /* Misc */ {
                    // Lets the name label share extra vertical space in the info pane with the
                    // description scroll pane, which also grows.
                    VBox.setVgrow(modNameLabel, Priority.ALWAYS);
                }

                ScrollPane descriptionScrollPane = new ScrollPane();
                /* Misc */ {
                    // Binds the content width to the viewport, so the wrapping description label
                    // breaks lines at the visible width instead of scrolling sideways.
                    descriptionScrollPane.setFitToWidth(true);
                }
                /* Sizing */ {
                    descriptionScrollPane.setMaxHeight(Double.MAX_VALUE);
                    descriptionScrollPane.setMaxWidth(Double.MAX_VALUE);
                }

                    Label descriptionLabel = new Label(); controller.descriptionLabel = descriptionLabel;
                    /* Id */ {
                        descriptionLabel.setId("descriptionLabel");
                    }
                    /* Alignment */ {
                        // TOP_LEFT keeps short descriptions pinned to the top corner when the
                        // label is taller than its text.
                        descriptionLabel.setAlignment(Pos.TOP_LEFT);
                    }
                    /* Sizing */ {
                        descriptionLabel.setMaxHeight(Double.MAX_VALUE);
                        descriptionLabel.setMaxWidth(Double.MAX_VALUE);
                    }
                    /* Text */ {
                        descriptionLabel.setText("<Description>");
                    }
                    /* Wrap Text */ {
                        descriptionLabel.setWrapText(true);
                    }

                    // The description label is the only scroll content; long text scrolls
                    // vertically inside the pane.
                    descriptionScrollPane.setContent(descriptionLabel);
                    /* Misc */ {
                    }

                modInfoPane.getChildren().add(descriptionScrollPane);
                /* Misc */ {
                    // ALWAYS lets the scroll pane take spare height, so a long description gets
                    // room before scrolling starts.
                    VBox.setVgrow(descriptionScrollPane, Priority.ALWAYS);
                }

                // A two by two grid: captions from the bundle in column 0, controller-owned values
                // in column 1, version on row 0 and UID on row 1.
                GridPane detailsGrid = new GridPane();
                /* Misc */ {
                    // Keeps 10 pixels between the caption column and the value column.
                    detailsGrid.setHgap(10d);
                }

                    ColumnConstraints nameColumn = new ColumnConstraints();
                    /* Misc */ {
                        // SOMETIMES yields spare width to the value column, whose ALWAYS priority
                        // wins when both want to grow.
                        nameColumn.setHgrow(Priority.SOMETIMES);
                        nameColumn.setMinWidth(10d);
                    }

                    detailsGrid.getColumnConstraints().add(nameColumn);
                    /* Misc */ {
                    }

                    ColumnConstraints valueColumn = new ColumnConstraints();
                    /* Misc */ {
                        // ALWAYS makes this column take spare width, which together with the right
                        // alignment of its labels pushes values to the grid's right edge.
                        valueColumn.setHgrow(Priority.ALWAYS);
                        valueColumn.setMinWidth(10d);
                    }

                    detailsGrid.getColumnConstraints().add(valueColumn);
                    /* Misc */ {
                    }

                    RowConstraints versionRow = new RowConstraints();
                    /* Misc */ {
                        versionRow.setMinHeight(10d);
                        // Each row asks for 30 pixels but can shrink to 10 if the pane is short of
                        // height.
                        versionRow.setPrefHeight(30d);
                        versionRow.setVgrow(Priority.SOMETIMES);
                    }

                    detailsGrid.getRowConstraints().add(versionRow);
                    /* Misc */ {
                    }

                    RowConstraints uidRow = new RowConstraints();
                    /* Misc */ {
                        uidRow.setMinHeight(10d);
                        uidRow.setPrefHeight(30d);
                        uidRow.setVgrow(Priority.SOMETIMES);
                    }

                    detailsGrid.getRowConstraints().add(uidRow);
                    /* Misc */ {
                    }

                    // No index is set, so GridPane places this caption at its defaults of column
                    // 0, row 0.
                    Label versionNameLabel = new Label();
                    /* Text */ {
                        versionNameLabel.setText(resources.getString("modVault.upload.modVersion"));
                    }

                    detailsGrid.getChildren().add(versionNameLabel);
                    /* Misc */ {
                    }

                    Label uidNameLabel = new Label();
                    /* Text */ {
                        uidNameLabel.setText(resources.getString("modVault.upload.modUid"));
                    }
                    /* Misc */ {
                        // Row 1 with the default column 0 places this caption under the version
                        // caption.
                        GridPane.setRowIndex(uidNameLabel, 1);
                    }

                    detailsGrid.getChildren().add(uidNameLabel);
                    /* Misc */ {
                    }

                    Label versionLabel = new Label(); controller.versionLabel = versionLabel;
                    /* Id */ {
                        versionLabel.setId("versionLabel");
                    }
                    /* Alignment */ {
                        // CENTER_RIGHT only takes effect because the maximum width below lets the
                        // label fill its cell.
                        versionLabel.setAlignment(Pos.CENTER_RIGHT);
                    }
                    /* Sizing */ {
                        versionLabel.setMaxWidth(Double.MAX_VALUE);
                    }
                    /* Text */ {
                        versionLabel.setText("<Version>");
                    }
                    /* Misc */ {
                        // Column 1 with the default row 0 puts the version value beside its
                        // caption.
                        GridPane.setColumnIndex(versionLabel, 1);
                    }

                    detailsGrid.getChildren().add(versionLabel);
                    /* Misc */ {
                    }

                    Label uidLabel = new Label(); controller.uidLabel = uidLabel;
                    /* Id */ {
                        uidLabel.setId("uidLabel");
                    }
                    /* Alignment */ {
                        uidLabel.setAlignment(Pos.CENTER_RIGHT);
                    }
                    /* Sizing */ {
                        uidLabel.setMaxWidth(Double.MAX_VALUE);
                    }
                    /* Text */ {
                        uidLabel.setText("<UID>");
                    }
                    /* Misc */ {
                        // Both indices are needed here; leaving either at the default 0 would
                        // stack this label over the version value or the version caption.
                        GridPane.setColumnIndex(uidLabel, 1);
                        GridPane.setRowIndex(uidLabel, 1);
                    }

                    detailsGrid.getChildren().add(uidLabel);
                    /* Misc */ {
                    }

                modInfoPane.getChildren().add(detailsGrid);
                /* Misc */ {
                    // This 10 pixel top margin adds to the pane's 20 pixel spacing, so the grid
                    // sits 30 pixels below the description scroll pane.
                    VBox.setMargin(detailsGrid, new Insets(10d, 0d, 0d, 0d));
                }

                Label rulesLabel = new Label(); controller.rulesLabel = rulesLabel;
                /* Id */ {
                    rulesLabel.setId("rulesLabel");
                }
                /* Sizing */ {
                    rulesLabel.setMaxHeight(Double.MAX_VALUE);
                    rulesLabel.setMaxWidth(Double.MAX_VALUE);
                }
                /* Text */ {
                    // The rules text is read from the bundle and shown with the checkbox as its
                    // graphic, so the box sits to its left.
                    rulesLabel.setText(resources.getString("modVault.upload.rules"));
                }
                /* Wrap Text */ {
                    rulesLabel.setWrapText(true);
                }

                    CheckBox rulesCheckBox = new CheckBox(); controller.rulesCheckBox = rulesCheckBox;
                    /* Id */ {
                        rulesCheckBox.setId("rulesCheckBox");
                    }
                    /* Misc */ {
                        // With mnemonic parsing off, any underscore in the text is shown as-is
                        // instead of marking a keyboard shortcut.
                        rulesCheckBox.setMnemonicParsing(false);
                    }

                    rulesLabel.setGraphic(rulesCheckBox);
                    /* Misc */ {
                    }

                modInfoPane.getChildren().add(rulesLabel);
                /* Misc */ {
                }

                HBox rulesButtonBox = new HBox();

                    Button openRulesButton = new Button();
                    /* Text */ {
                        // This caption is read with a key under a separate resource prefix from
                        // the other dialog texts, so that key must also be present in the bundle.
                        openRulesButton.setText(resources.getString("mapVault.upload.openRules"));
                    }
                    /* Misc */ {
                        // The handler is bound to mouse clicks rather than to the button's action,
                        // so it runs on a click but not on keyboard activation such as Space or
                        // Enter.
                        openRulesButton.setOnMouseClicked((MouseEvent event) -> {
                            controller.onShowRulesClicked();
                        });
                    }

                    rulesButtonBox.getChildren().add(openRulesButton);
                    /* Misc */ {
                    }

                /* Misc */ {
                    // Spacing applies between children, so with one button it has no visible
                    // effect until more are added.
                    rulesButtonBox.setSpacing(10d);
                }
                modInfoPane.getChildren().add(rulesButtonBox);
                /* Misc */ {
                }


                // ButtonBar arranges its buttons itself, using each button's button data, which is
                // left unset here, rather than insertion order alone.
                ButtonBar buttonBar = new ButtonBar();
                /* Sizing */ {
                    buttonBar.setPrefHeight(40d);
                    buttonBar.setPrefWidth(200d);
                }

                    Button uploadNowButton = new Button();
                    /* Misc */ {
                        // As the default button, this one fires when Enter is pressed in the
                        // scene, unless the focused control consumes Enter.
                        uploadNowButton.setDefaultButton(true);
                        uploadNowButton.setMnemonicParsing(false);
                    }
                    /* Text */ {
                        uploadNowButton.setText(resources.getString("modVault.upload.uploadNow"));
                    }
                    /* Misc */ {
                        // The lambda reads the controller field when the event fires, not when it
                        // was registered, so it calls whichever controller the builder holds at
                        // that moment.
                        uploadNowButton.setOnAction((ActionEvent event) -> {
                            controller.onUploadClicked();
                        });
                    }

                    buttonBar.getButtons().add(uploadNowButton);
                    /* Misc */ {
                    }

                    Button cancelButton = new Button();
                    /* Misc */ {
                        cancelButton.setMnemonicParsing(false);
                    }
                    /* Text */ {
                        cancelButton.setText(resources.getString("cancel"));
                    }
                    /* Misc */ {
                        // Cancel on the details section goes to onCancelClicked, a different
                        // controller method from the upload-progress cancel further down.
                        cancelButton.setOnAction((ActionEvent event) -> {
                            controller.onCancelClicked();
                        });
                    }

                    buttonBar.getButtons().add(cancelButton);
                    /* Misc */ {
                    }

                modInfoPane.getChildren().add(buttonBar);
                /* Misc */ {
                    // Same 10 plus 20 pixel gap as the details grid, separating the buttons from
                    // the rules row.
                    VBox.setMargin(buttonBar, new Insets(10d, 0d, 0d, 0d));
                }

            modUploadRoot.getChildren().add(modInfoPane);
            /* Misc */ {
                // All four sections get ALWAYS, so any spare height is shared among the sections
                // that are managed and visible; the builder leaves every section visible.
                VBox.setVgrow(modInfoPane, Priority.ALWAYS);
            }

            VBox parseProgressPane = new VBox(); controller.parseProgressPane = parseProgressPane;
            /* Id */ {
                parseProgressPane.setId("parseProgressPane");
            }
            /* Alignment */ {
                // CENTER keeps the reading title and dots in the middle of whatever space this
                // section receives.
                parseProgressPane.setAlignment(Pos.CENTER);
            }
            /* Sizing */ {
                parseProgressPane.setMaxHeight(Double.MAX_VALUE);
                parseProgressPane.setMaxWidth(Double.MAX_VALUE);
            }

                Label parseTitleLabel = new Label();
                /* Content Display */ {
                    // TOP draws the loading dots above the reading title.
                    parseTitleLabel.setContentDisplay(ContentDisplay.TOP);
                }
                /* Style Class */ {
                    parseTitleLabel.getStyleClass().add("h2");
                }
                /* Text */ {
                    parseTitleLabel.setText(resources.getString("modVault.upload.reading"));
                }

                    LoadingDots loadingDots = new LoadingDots();
                    /* Sizing */ {
                        // Requests a 100 by 100 area for the dots; the style class below is what
                        // the stylesheet uses to draw them.
                        loadingDots.setPrefHeight(100d);
                        loadingDots.setPrefWidth(100d);
                    }
                    /* Style Class */ {
                        loadingDots.getStyleClass().add("loading-dots");
                    }
                    /* Misc */ {
                    }

                    parseTitleLabel.setGraphic(loadingDots);
                    /* Misc */ {
                    }

                parseProgressPane.getChildren().add(parseTitleLabel);
                /* Misc */ {
                }

            modUploadRoot.getChildren().add(parseProgressPane);
            /* Misc */ {
                VBox.setVgrow(parseProgressPane, Priority.ALWAYS);
            }

            VBox uploadProgressPane = new VBox(); controller.uploadProgressPane = uploadProgressPane;
            /* Id */ {
                uploadProgressPane.setId("uploadProgressPane");
            }
            /* Alignment */ {
                uploadProgressPane.setAlignment(Pos.CENTER);
            }
            /* Position */ {
                uploadProgressPane.setLayoutX(20d);
                uploadProgressPane.setLayoutY(520d);
            }
            /* Sizing */ {
                uploadProgressPane.setMaxHeight(Double.MAX_VALUE);
                uploadProgressPane.setMaxWidth(Double.MAX_VALUE);
            }
            /* Misc */ {
                // Separates the title, progress bar, byte message and cancel button by 20 pixels
                // each.
                uploadProgressPane.setSpacing(20d);
            }

                Label uploadTaskTitleLabel = new Label(); controller.uploadTaskTitleLabel = uploadTaskTitleLabel;
                /* Id */ {
                    uploadTaskTitleLabel.setId("uploadTaskTitleLabel");
                }
                /* Content Display */ {
                    uploadTaskTitleLabel.setContentDisplay(ContentDisplay.TOP);
                }
                /* Position */ {
                    uploadTaskTitleLabel.setLayoutX(108d);
                    uploadTaskTitleLabel.setLayoutY(30d);
                }
                /* Style Class */ {
                    uploadTaskTitleLabel.getStyleClass().add("h2");
                }
                /* Text */ {
                    // This title is also read with a key under the separate resource prefix, so
                    // that key must exist in the bundle too.
                    uploadTaskTitleLabel.setText(resources.getString("mapVault.upload.uploading"));
                }

                uploadProgressPane.getChildren().add(uploadTaskTitleLabel);
                /* Misc */ {
                }

                ProgressBar uploadProgressBar = new ProgressBar(); controller.uploadProgressBar = uploadProgressBar;
                /* Id */ {
                    uploadProgressBar.setId("uploadProgressBar");
                }
                /* Sizing */ {
                    // Without a raised maximum the progress bar would stay at its preferred width
                    // rather than spanning the pane.
                    uploadProgressBar.setMaxWidth(Double.MAX_VALUE);
                }
                /* Misc */ {
                    // ProgressBar takes values from 0 to 1, with negative meaning indeterminate;
                    // starting at 0 shows an empty bar rather than the default indeterminate
                    // animation.
                    uploadProgressBar.setProgress(0d);
                }

                uploadProgressPane.getChildren().add(uploadProgressBar);

                Label uploadTaskMessageLabel = new Label(); controller.uploadTaskMessageLabel = uploadTaskMessageLabel;
                /* Id */ {
                    uploadTaskMessageLabel.setId("uploadTaskMessageLabel");
                }
                /* Text */ {
                    // Placeholder message that stays until the controller writes a real one.
                    uploadTaskMessageLabel.setText("<bytes>");
                }

                uploadProgressPane.getChildren().add(uploadTaskMessageLabel);
                /* Misc */ {
                }

                Button cancelUploadButton = new Button();
                /* Misc */ {
                    cancelUploadButton.setMnemonicParsing(false);
                }
                /* Text */ {
                    cancelUploadButton.setText(resources.getString("cancel"));
                }
                /* Misc */ {
                    // Cancelling during upload calls onCancelUploadClicked, kept apart from the
                    // details section's onCancelClicked.
                    cancelUploadButton.setOnAction((ActionEvent event) -> {
                        controller.onCancelUploadClicked();
                    });
                }

                uploadProgressPane.getChildren().add(cancelUploadButton);
                /* Misc */ {
                }

            modUploadRoot.getChildren().add(uploadProgressPane);
            /* Misc */ {
                VBox.setVgrow(uploadProgressPane, Priority.ALWAYS);
            }

            VBox uploadCompletePane = new VBox(); controller.uploadCompletePane = uploadCompletePane;
            /* Id */ {
                uploadCompletePane.setId("uploadCompletePane");
            }
            /* Alignment */ {
                // Centers the completion title in this last section.
                uploadCompletePane.setAlignment(Pos.CENTER);
            }
            /* Position */ {
                uploadCompletePane.setLayoutX(20d);
                uploadCompletePane.setLayoutY(648d);
            }
            /* Sizing */ {
                uploadCompletePane.setMaxHeight(Double.MAX_VALUE);
                uploadCompletePane.setMaxWidth(Double.MAX_VALUE);
            }
            /* Misc */ {
                uploadCompletePane.setSpacing(20d);
            }

                Label completeTitleLabel = new Label();
                /* Content Display */ {
                    completeTitleLabel.setContentDisplay(ContentDisplay.TOP);
                }
                /* Position */ {
                    completeTitleLabel.setLayoutX(108d);
                    completeTitleLabel.setLayoutY(30d);
                }
                /* Style Class */ {
                    completeTitleLabel.getStyleClass().add("h2");
                }
                /* Text */ {
                    completeTitleLabel.setText(resources.getString("modVault.upload.complete"));
                }

                uploadCompletePane.getChildren().add(completeTitleLabel);
                /* Misc */ {
                }

            modUploadRoot.getChildren().add(uploadCompletePane);
            /* Misc */ {
                VBox.setVgrow(uploadCompletePane, Priority.ALWAYS);
            }

        /* Padding */ {
            // Padding of 20 on every side is counted within the root's size, so the 100 pixel
            // minimum includes 40 pixels of padding on each axis.
            modUploadRoot.setPadding(new Insets(20d, 20d, 20d, 20d));
        }

        // The root is stored before initialize runs, so initialize can already reach it through
        // getRoot, and every controller field it might read has been assigned by this point.
        setRoot(modUploadRoot);

        // Call controller initialize
        controller.initialize();
    }

}
