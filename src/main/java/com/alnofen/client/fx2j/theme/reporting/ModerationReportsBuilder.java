/*
 * Builds the moderation reports screen with direct JavaFX calls. The result is a vertical
 * SplitPane: the top holds a filter and action sidebar beside the report table, and the bottom is
 * a tab pane with a reported-accounts table and a read-only chat log. build first picks the
 * controller, then creates each node, writes the nodes the controller needs into its fields, and
 * wires button actions to controller methods. The controller's initialize runs only after the
 * whole tree exists and root is stored, so it can rely on every injected field being set.
 */
package com.alnofen.client.fx2j.theme.reporting;

import com.alnofen.client.reporting.ModerationReportsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * Holds the controller and root from the last build call; both getters return null until build has
 * run, and each build makes a fresh root tree.
 */
public class ModerationReportsBuilder implements Fx2jBuilder<ModerationReportsController, SplitPane> {
    /**
     * Every node injection and action handler in build goes through this field, so it must be
     * non-null before build makes its first controller write.
     */
    private ModerationReportsController controller;
    private SplitPane root;

    public ModerationReportsController getController() {
        return controller;
    }

    /**
     * A passed controller wins; the factory is asked only when none is passed, keyed by
     * ModerationReportsController.class. Its result is cast, so a factory returning another type
     * fails with ClassCastException. With both arguments null the field keeps its earlier value,
     * which on a new builder is null, and build then fails with NullPointerException at its first
     * controller write.
     */
    private void setController(ModerationReportsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ModerationReportsController) controllerFactory.apply(ModerationReportsController.class);
        }
    }

    public SplitPane getRoot() {
        return root;
    }

    private void setRoot(SplitPane root) {
        this.root = root;
    }

    /**
     * Each resources.getString key must exist in the bundle, or MissingResourceException stops the
     * build part way, before root is stored or initialize runs.
     */
    public void build(ModerationReportsController builderProvidedController, SplitPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        // build component tree
        SplitPane root = new SplitPane();
        // The controller gets the root before any child exists; children are added to this same
        // object below, so the controller's reference ends up pointing at the full tree.
        this.controller.root = root;
        root.setId("root");
        // With vertical orientation the single divider at 0.5 splits the height in half. The HBox
        // added first goes on top and the TabPane below, so an 800-pixel-tall pane gives each
        // about 400 pixels, less the divider's own thickness.
        root.setDividerPositions(new double[] {0.5});
        root.setOrientation(javafx.geometry.Orientation.VERTICAL);
        {
            HBox contentBox = new HBox();
            contentBox.setMaxHeight(Double.MAX_VALUE);
            contentBox.setMaxWidth(Double.MAX_VALUE);
            contentBox.getStyleClass().add("play-surface");
            {
                VBox sidebar = new VBox();
                // Equal minimum and preferred widths of 320 keep the sidebar from being squeezed
                // when the row shrinks; spare width goes to the report table instead.
                sidebar.setMinWidth(320.0);
                sidebar.setPrefWidth(320.0);
                sidebar.setSpacing(10.0);
                {
                    Label titleLabel = new Label();
                    titleLabel.setText(resources.getString("moderationReports.title"));
                    Font titleFont = new Font("System Bold", 18.0);
                    titleLabel.setFont(titleFont);
                    sidebar.getChildren().add(titleLabel);
                }
                {
                    Separator titleSeparator = new Separator();
                    titleSeparator.setPrefWidth(200.0);
                    sidebar.getChildren().add(titleSeparator);
                }
                {
                    Label statusLabel = new Label();
                    statusLabel.setText(resources.getString("moderationReports.filter.status.label"));
                    sidebar.getChildren().add(statusLabel);
                }
                {
                    ChoiceBox statusChoiceBox = new ChoiceBox();
                    // The ChoiceBox is created without an item type, so what it holds is decided
                    // by the controller code that fills it.
                    this.controller.statusChoiceBox = statusChoiceBox;
                    statusChoiceBox.setId("statusChoiceBox");
                    sidebar.getChildren().add(statusChoiceBox);
                }
                {
                    Label playerLabel = new Label();
                    playerLabel.setText(resources.getString("moderationReports.filter.player.label"));
                    sidebar.getChildren().add(playerLabel);
                }
                {
                    TextField playerNameFilterTextField = new TextField();
                    this.controller.playerNameFilterTextField = playerNameFilterTextField;
                    playerNameFilterTextField.setId("playerNameFilterTextField");
                    playerNameFilterTextField.setPromptText(resources.getString("moderationReports.filter.player.prompt"));
                    sidebar.getChildren().add(playerNameFilterTextField);
                }
                {
                    Separator optionsSeparator = new Separator();
                    optionsSeparator.setPrefWidth(200.0);
                    sidebar.getChildren().add(optionsSeparator);
                }
                {
                    Label optionsLabel = new Label();
                    optionsLabel.setText(resources.getString("moderationReports.options.label"));
                    sidebar.getChildren().add(optionsLabel);
                }
                {
                    HBox optionsBox = new HBox();
                    optionsBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    optionsBox.setSpacing(8.0);
                    {
                        ToggleButton moderationLayoutFilterButton = new ToggleButton();
                        this.controller.moderationLayoutFilterButton = moderationLayoutFilterButton;
                        moderationLayoutFilterButton.setId("moderationLayoutFilterButton");
                        // With mnemonic parsing off, an underscore in this control's text is shown
                        // as is rather than marking a keyboard shortcut; the three buttons below
                        // do the same.
                        moderationLayoutFilterButton.setMnemonicParsing(false);
                        moderationLayoutFilterButton.getStyleClass().add("vault-chrome");
                        {
                            // The icon is an empty Region whose look and size come only from the
                            // icon, filter-icon and icon16x16 style classes, so the button shows
                            // no graphic unless a stylesheet has matching rules.
                            Region filterIcon = new Region();
                            filterIcon.getStyleClass().add("icon");
                            filterIcon.getStyleClass().add("filter-icon");
                            filterIcon.getStyleClass().add("icon16x16");
                            moderationLayoutFilterButton.setGraphic(filterIcon);
                        }
                        {
                            Tooltip layoutFilterTooltip = new Tooltip();
                            layoutFilterTooltip.setText(resources.getString("moderationReports.filter.layout.tooltip"));
                            moderationLayoutFilterButton.setTooltip(layoutFilterTooltip);
                        }
                        // The lambda reads the builder's controller field when the button is
                        // pressed, not when it is wired, so it calls whichever controller the
                        // builder holds at that moment.
                        moderationLayoutFilterButton.setOnAction(event -> controller.onModerationLayoutFilterClicked());
                        optionsBox.getChildren().add(moderationLayoutFilterButton);
                    }
                    sidebar.getChildren().add(optionsBox);
                }
                {
                    Button editReportButton = new Button();
                    this.controller.editReportButton = editReportButton;
                    editReportButton.setId("editReportButton");
                    editReportButton.setMnemonicParsing(false);
                    editReportButton.setText(resources.getString("moderationReports.options.edit"));
                    editReportButton.setOnAction(event -> controller.onEdit());
                    sidebar.getChildren().add(editReportButton);
                }
                {
                    // The refresh and load-chat-log buttons get no id and no controller field, so
                    // the controller cannot disable or relabel them through a field; they only
                    // forward clicks.
                    Button refreshButton = new Button();
                    refreshButton.setMnemonicParsing(false);
                    refreshButton.setText(resources.getString("moderationReports.options.refresh"));
                    refreshButton.setOnAction(event -> controller.onRefreshAllReports());
                    sidebar.getChildren().add(refreshButton);
                }
                {
                    Button loadChatLogButton = new Button();
                    loadChatLogButton.setMnemonicParsing(false);
                    loadChatLogButton.setText(resources.getString("moderationReports.options.loadChatLog"));
                    loadChatLogButton.setOnAction(event -> controller.onLoadChatLog());
                    sidebar.getChildren().add(loadChatLogButton);
                }
                // The 10-pixel margin on each side makes the 320-wide sidebar take 340 pixels of
                // the row; in a 1000-pixel-wide window the report table is left with about 660.
                javafx.geometry.Insets sidebarInsets = new javafx.geometry.Insets(10.0, 10.0, 10.0, 10.0);
                javafx.scene.layout.HBox.setMargin(sidebar, sidebarInsets);
                contentBox.getChildren().add(sidebar);
            }
            {
                TableView reportTableView = new TableView();
                this.controller.reportTableView = reportTableView;
                reportTableView.setId("reportTableView");
                reportTableView.setMaxHeight(Double.MAX_VALUE);
                reportTableView.setMaxWidth(Double.MAX_VALUE);
                // Hgrow ALWAYS together with the unbounded maximum size lets the table take all
                // width the sidebar leaves and follow window resizes.
                javafx.scene.layout.HBox.setHgrow(reportTableView, javafx.scene.layout.Priority.ALWAYS);
                contentBox.getChildren().add(reportTableView);
            }
            javafx.scene.layout.VBox.setVgrow(contentBox, javafx.scene.layout.Priority.ALWAYS);
            root.getItems().add(contentBox);
        }
        {
            TabPane moderationBottomTabPane = new TabPane();
            this.controller.moderationBottomTabPane = moderationBottomTabPane;
            moderationBottomTabPane.setId("moderationBottomTabPane");
            moderationBottomTabPane.setPrefHeight(200.0);
            moderationBottomTabPane.setPrefWidth(200.0);
            moderationBottomTabPane.getStyleClass().add("play-surface");
            // UNAVAILABLE removes the close control, so users cannot close the two tabs the
            // controller keeps references to.
            moderationBottomTabPane.setTabClosingPolicy(javafx.scene.control.TabPane.TabClosingPolicy.UNAVAILABLE);
            {
                Tab reportedAccountsTab = new Tab();
                this.controller.reportedAccountsTab = reportedAccountsTab;
                reportedAccountsTab.setId("reportedAccountsTab");
                reportedAccountsTab.setText(resources.getString("moderationReports.tab.reportedAccounts"));
                {
                    TableView reportedPlayerView = new TableView();
                    this.controller.reportedPlayerView = reportedPlayerView;
                    reportedPlayerView.setId("reportedPlayerView");
                    reportedPlayerView.setMaxHeight(Double.MAX_VALUE);
                    reportedPlayerView.setMaxWidth(Double.MAX_VALUE);
                    reportedAccountsTab.setContent(reportedPlayerView);
                }
                moderationBottomTabPane.getTabs().add(reportedAccountsTab);
            }
            {
                Tab chatLogTab = new Tab();
                this.controller.chatLogTab = chatLogTab;
                chatLogTab.setId("chatLogTab");
                chatLogTab.setText(resources.getString("moderationReports.tab.chatLog"));
                {
                    TextArea chatLogTextArea = new TextArea();
                    this.controller.chatLogTextArea = chatLogTextArea;
                    chatLogTextArea.setId("chatLogTextArea");
                    // Being non-editable blocks typing, but text can still be selected and copied.
                    chatLogTextArea.setEditable(false);
                    chatLogTextArea.setPrefHeight(200.0);
                    chatLogTextArea.setPrefWidth(200.0);
                    chatLogTab.setContent(chatLogTextArea);
                }
                moderationBottomTabPane.getTabs().add(chatLogTab);
            }
            root.getItems().add(moderationBottomTabPane);
        }
        // Root is stored before initialize, so getRoot already returns the finished tree while
        // initialize runs; initialize comes last so every field set above is in place.
        this.setRoot(root);
        this.controller.initialize();
    }
}
