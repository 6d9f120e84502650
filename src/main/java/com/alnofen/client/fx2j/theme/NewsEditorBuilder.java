/*
 * Builds the news item editing form in code and hands its nodes to a NewsEditorController. build
 * picks the controller, creates a fixed-width VBox holding a vertically scrolling form and a
 * bottom button row, stores each named node in a controller field as it is created, wires field
 * and button actions to controller methods, and calls controller.initialize() last. Every label
 * and button text is read from the ResourceBundle passed to build, so each key used must exist
 * there or getString throws MissingResourceException. getController and getRoot return null until
 * build has run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.news.NewsEditorController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Holds the controller and root from the latest build call; an instance keeps only one of each, so
 * a second build replaces both.
 */
public class NewsEditorBuilder implements Fx2jBuilder<NewsEditorController, VBox> {

    private NewsEditorController controller;
    private VBox root;

    @Override
    public NewsEditorController getController() {
        return controller;
    }

    /**
     * A controller passed in directly wins over the factory, which is asked for a
     * NewsEditorController.class instance whose result is cast, so a factory returning another
     * type fails here with ClassCastException. If both arguments are null the field keeps its
     * previous value, and on a fresh builder build then stops at controller.root with a
     * NullPointerException.
     */
    private void setController(
            NewsEditorController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller =
                    (NewsEditorController) controllerFactory.apply(NewsEditorController.class);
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
    public void build(
            NewsEditorController builderProvidedController,
            VBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        // Each node is stored in its controller field right after creation, before any action
        // handler can run, so controller methods invoked later find these fields set.
        controller.root = root;
        root.setId("root");
        // Using 720 as both the max and the preferred width keeps the form from widening past that
        // even inside a larger parent.
        root.setMaxWidth(720.0);
        root.setPrefWidth(720.0);
        root.getStyleClass().add("news-editor");
        {
            ScrollPane scrollPane = new ScrollPane();
            // Fitting to width with the horizontal bar disabled makes the content track the
            // viewport width, so the form only scrolls vertically.
            scrollPane.setFitToWidth(true);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setPrefViewportHeight(660.0);
            {
                VBox contentBox = new VBox();
                contentBox.setSpacing(12.0);
                // Uniform 8-pixel padding; with the 720 root width, the grid and preview get about
                // 704 pixels before the vertical scrollbar takes its share.
                Insets contentBoxPadding = new Insets(8.0, 8.0, 8.0, 8.0);
                contentBox.setPadding(contentBoxPadding);
                {
                    // Two-column form: labels go in column 0 and inputs in column 1, one pair per
                    // row from 0 to 4; row and column are set as GridPane constraints on each
                    // child, so the order of getChildren().add does not decide placement.
                    GridPane formGrid = new GridPane();
                    formGrid.setHgap(12.0);
                    formGrid.setVgap(10.0);
                    {
                        Label label = new Label();
                        label.setText(resources.getString("news.editor.type"));
                        GridPane.setColumnIndex(label, 0);
                        GridPane.setRowIndex(label, 0);
                        formGrid.getChildren().add(label);
                    }
                    {
                        ComboBox comboBox = new ComboBox();
                        controller.typeComboBox = comboBox;
                        comboBox.setId("typeComboBox");
                        // A max width of Double.MAX_VALUE lets the control fill the growing second
                        // column instead of staying at its preferred width.
                        comboBox.setMaxWidth(Double.MAX_VALUE);
                        GridPane.setColumnIndex(comboBox, 1);
                        GridPane.setRowIndex(comboBox, 0);
                        formGrid.getChildren().add(comboBox);
                    }
                    {
                        Label label = new Label();
                        label.setText(resources.getString("news.editor.title"));
                        GridPane.setColumnIndex(label, 0);
                        GridPane.setRowIndex(label, 1);
                        formGrid.getChildren().add(label);
                    }
                    {
                        TextField textField = new TextField();
                        controller.titleField = textField;
                        textField.setId("titleField");
                        textField.setMaxWidth(Double.MAX_VALUE);
                        GridPane.setColumnIndex(textField, 1);
                        GridPane.setRowIndex(textField, 1);
                        formGrid.getChildren().add(textField);
                    }
                    {
                        Label label = new Label();
                        label.setText(resources.getString("news.editor.author"));
                        GridPane.setColumnIndex(label, 0);
                        GridPane.setRowIndex(label, 2);
                        formGrid.getChildren().add(label);
                    }
                    {
                        TextField textField = new TextField();
                        controller.authorField = textField;
                        textField.setId("authorField");
                        textField.setMaxWidth(Double.MAX_VALUE);
                        GridPane.setColumnIndex(textField, 1);
                        GridPane.setRowIndex(textField, 2);
                        formGrid.getChildren().add(textField);
                    }
                    {
                        Label label = new Label();
                        label.setText(resources.getString("news.editor.link"));
                        GridPane.setColumnIndex(label, 0);
                        GridPane.setRowIndex(label, 3);
                        formGrid.getChildren().add(label);
                    }
                    {
                        TextField textField = new TextField();
                        controller.linkField = textField;
                        textField.setId("linkField");
                        textField.setMaxWidth(Double.MAX_VALUE);
                        GridPane.setColumnIndex(textField, 1);
                        GridPane.setRowIndex(textField, 3);
                        formGrid.getChildren().add(textField);
                    }
                    {
                        Label label = new Label();
                        label.setText(resources.getString("news.editor.date"));
                        GridPane.setColumnIndex(label, 0);
                        GridPane.setRowIndex(label, 4);
                        formGrid.getChildren().add(label);
                    }
                    {
                        // Row 4 packs the date picker, the time field, the sort index label and
                        // its spinner into one HBox, so all four share column 1 and only the date
                        // label sits in column 0.
                        HBox hBox = new HBox();
                        {
                            DatePicker datePicker = new DatePicker();
                            controller.datePicker = datePicker;
                            datePicker.setId("datePicker");
                            hBox.getChildren().add(datePicker);
                        }
                        {
                            TextField textField = new TextField();
                            controller.timeField = textField;
                            textField.setId("timeField");
                            textField.setPrefWidth(90.0);
                            // Prompt text shows only while the field is empty and is not a value;
                            // the builder installs no formatter or parsing for the time text.
                            textField.setPromptText("19:00");
                            hBox.getChildren().add(textField);
                        }
                        {
                            Label label = new Label();
                            label.setText(resources.getString("news.editor.sortIndex"));
                            hBox.getChildren().add(label);
                        }
                        {
                            Spinner spinner = new Spinner();
                            controller.sortIndexSpinner = spinner;
                            spinner.setId("sortIndexSpinner");
                            // setEditable lets the user type a value into the spinner's text
                            // editor instead of only stepping with the arrows.
                            spinner.setEditable(true);
                            spinner.setPrefWidth(110.0);
                            hBox.getChildren().add(spinner);
                        }
                        hBox.setSpacing(8.0);
                        GridPane.setColumnIndex(hBox, 1);
                        GridPane.setRowIndex(hBox, 4);
                        formGrid.getChildren().add(hBox);
                    }
                    {
                        // Column constraints apply by list position: the first one governs column
                        // 0, right-aligning labels with at least 100 pixels, and the second lets
                        // column 1 take all extra width.
                        ColumnConstraints columnConstraints = new ColumnConstraints();
                        columnConstraints.setHalignment(
                                HPos.RIGHT);
                        columnConstraints.setMinWidth(100.0);
                        formGrid.getColumnConstraints().add(columnConstraints);
                    }
                    {
                        ColumnConstraints columnConstraints = new ColumnConstraints();
                        columnConstraints.setHgrow(Priority.ALWAYS);
                        formGrid.getColumnConstraints().add(columnConstraints);
                    }
                    // The grid is the first child of contentBox, so it sits above the content,
                    // image and preview sections that follow, 12 pixels apart.
                    contentBox.getChildren().add(formGrid);
                }
                {
                    Label label = new Label();
                    label.setText(resources.getString("news.editor.content"));
                    contentBox.getChildren().add(label);
                }
                {
                    // Six preferred rows set the starting height, and wrapping breaks long lines
                    // instead of scrolling sideways.
                    TextArea textArea = new TextArea();
                    controller.contentField = textArea;
                    textArea.setId("contentField");
                    textArea.setPrefRowCount(6);
                    textArea.setWrapText(true);
                    contentBox.getChildren().add(textArea);
                }
                {
                    Label label = new Label();
                    label.setText(resources.getString("news.editor.image"));
                    contentBox.getChildren().add(label);
                }
                {
                    HBox hBox = new HBox();
                    {
                        TextField textField = new TextField();
                        controller.mediaField = textField;
                        textField.setId("mediaField");
                        // Pressing Enter in the media field and clicking the refresh button both
                        // call refreshPreview, so the preview can be updated either way.
                        textField.setOnAction(
                                event -> {
                                    controller.refreshPreview();
                                });
                        // The media field takes all spare width in its row, keeping both buttons
                        // at their preferred size.
                        HBox.setHgrow(textField, Priority.ALWAYS);
                        hBox.getChildren().add(textField);
                    }
                    {
                        Button button = new Button();
                        button.setText(resources.getString("news.editor.image.refresh"));
                        button.setOnAction(
                                event -> {
                                    controller.refreshPreview();
                                });
                        hBox.getChildren().add(button);
                    }
                    {
                        // Only the choose button is stored on the controller; the refresh button
                        // gets no field or id.
                        Button button = new Button();
                        controller.chooseImageButton = button;
                        button.setId("chooseImageButton");
                        button.setText(resources.getString("news.editor.image.choose"));
                        button.setOnAction(
                                event -> {
                                    controller.chooseImage();
                                });
                        hBox.getChildren().add(button);
                    }
                    hBox.setAlignment(Pos.CENTER_LEFT);
                    hBox.setSpacing(8.0);
                    contentBox.getChildren().add(hBox);
                }
                {
                    // With preserveRatio the image is scaled to fit inside 680 by 260 without
                    // distortion: a 1360x520 image scales by 0.5 to 680x260, while a 1000x1000
                    // image is limited by height to 260x260.
                    ImageView imageView = new ImageView();
                    controller.previewImage = imageView;
                    imageView.setId("previewImage");
                    imageView.setFitHeight(260.0);
                    imageView.setFitWidth(680.0);
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    contentBox.getChildren().add(imageView);
                }
                scrollPane.setContent(contentBox);
            }
            root.getChildren().add(scrollPane);
        }
        {
            // The button row sits outside the ScrollPane, so it stays visible while the form
            // scrolls; it is right-aligned with delete, cancel and save in that order.
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_RIGHT);
            hBox.setSpacing(10.0);
            Insets hBoxPadding = new Insets(12.0, 8.0, 8.0, 8.0);
            hBox.setPadding(hBoxPadding);
            {
                Button button = new Button();
                controller.deleteButton = button;
                button.setId("deleteButton");
                // The danger style class is only a CSS hook; its look comes from whichever
                // stylesheet is applied.
                button.getStyleClass().add("danger");
                button.setText(resources.getString("news.editor.delete"));
                button.setOnAction(
                        event -> {
                            controller.delete();
                        });
                hBox.getChildren().add(button);
            }
            {
                Button button = new Button();
                controller.cancelButton = button;
                button.setId("cancelButton");
                // As the cancel button it fires on Escape within its scene, and save as the
                // default button fires on Enter; both run the same controller method as a click.
                button.setCancelButton(true);
                button.setText(resources.getString("cancel"));
                button.setOnAction(
                        event -> {
                            controller.cancel();
                        });
                hBox.getChildren().add(button);
            }
            {
                Button button = new Button();
                controller.saveButton = button;
                button.setId("saveButton");
                button.setDefaultButton(true);
                button.setText(resources.getString("news.editor.save"));
                button.setOnAction(
                        event -> {
                            controller.save();
                        });
                hBox.getChildren().add(button);
            }
            root.getChildren().add(hBox);
        }
        // The root is published and initialize is called only after the whole tree is built and
        // every controller field is filled, so initialize can use any of them.
        this.setRoot(root);

        controller.initialize();
    }
}
