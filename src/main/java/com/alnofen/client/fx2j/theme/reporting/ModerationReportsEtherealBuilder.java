/*
 * Builds the same moderation reports screen as ModerationReportsBuilder; the only difference is
 * the extra ethereal-moderation-reports style class on the root, which lets a stylesheet restyle
 * the whole tree. build picks the controller, creates the vertical SplitPane with the sidebar and
 * report table on top and the two-tab pane below, injects the nodes the controller uses, and wires
 * button clicks to its methods. It stores the root and calls the controller's initialize only as
 * its last two steps, so that method sees every field filled.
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
 * Keeps the controller and root of the most recent build; both getters return null before the
 * first build, and every build creates a new root tree.
 */
public class ModerationReportsEtherealBuilder implements Fx2jBuilder<ModerationReportsController, SplitPane> {
    /**
     * Every injected field and click handler in build depends on this being non-null by the time
     * build makes its first controller write.
     */
    private ModerationReportsController controller;
    private SplitPane root;

    public ModerationReportsController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller is used as is; the factory is called, with
     * ModerationReportsController.class, only when none is passed. Its result is cast, so a
     * factory returning another type throws ClassCastException. If both arguments are null nothing
     * changes, so a fresh builder keeps null and build throws NullPointerException at its first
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
     * Any bundle key missing from resources throws MissingResourceException and leaves the tree
     * half built, without root being stored or initialize being called.
     */
    public void build(ModerationReportsController builderProvidedController, SplitPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        // build component tree
        SplitPane root = new SplitPane();
        // The controller receives the root while it is still empty; later children go into this
        // same object, so the controller ends up holding the whole tree.
        this.controller.root = root;
        root.setId("root");
        // The one divider at 0.5 in a vertical pane gives the first item (the HBox) the upper half
        // and the TabPane the lower half; for a 600-pixel-tall pane that is about 300 each, less
        // the divider itself.
        root.setDividerPositions(new double[] {0.5});
        root.setOrientation(javafx.geometry.Orientation.VERTICAL);
        // This style class is the only node setting that differs from ModerationReportsBuilder, so
        // a stylesheet can target this theme's screen through the root.
        root.getStyleClass().add("ethereal-moderation-reports");
        {
            HBox contentBox = new HBox();
            contentBox.setMaxHeight(Double.MAX_VALUE);
            contentBox.setMaxWidth(Double.MAX_VALUE);
            contentBox.getStyleClass().add("play-surface");
            {
                VBox sidebar = new VBox();
                // The minimum width equals the preferred width of 320, so when the window narrows
                // the sidebar keeps its width and the table gives up space first.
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
                    // No item type is given for the ChoiceBox, so the controller code that fills
                    // it decides what kind of values it holds.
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
                        // With mnemonic parsing disabled, underscores in the text are shown
                        // literally instead of defining a shortcut key; the other three buttons do
                        // the same.
                        moderationLayoutFilterButton.setMnemonicParsing(false);
                        moderationLayoutFilterButton.getStyleClass().add("vault-chrome");
                        {
                            // The graphic is a bare Region with no size or shape of its own; what
                            // appears comes entirely from stylesheet rules for the icon,
                            // filter-icon and icon16x16 classes.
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
                        // The controller field is read only when the click happens, so the handler
                        // follows whatever controller the builder holds then, not the one present
                        // during wiring.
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
                    // This button and the load-chat-log button are given neither an id nor a
                    // controller field; the controller reaches them only through the clicks they
                    // forward.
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
                // A 10-pixel margin on each side puts the sidebar's share of the row at 340
                // pixels; in a 1200-pixel-wide window about 860 remain for the report table.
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
                // Hgrow ALWAYS and the unbounded maximum size make the table absorb all width the
                // sidebar does not use as the window resizes.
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
            // With closing UNAVAILABLE the tabs have no close control, so users cannot remove the
            // tabs held in the controller's fields.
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
                    // Editing is off, so users cannot type into the log, though selecting and
                    // copying text still work.
                    chatLogTextArea.setEditable(false);
                    chatLogTextArea.setPrefHeight(200.0);
                    chatLogTextArea.setPrefWidth(200.0);
                    chatLogTab.setContent(chatLogTextArea);
                }
                moderationBottomTabPane.getTabs().add(chatLogTab);
            }
            root.getItems().add(moderationBottomTabPane);
        }
        // The root is stored first, so getRoot already returns the finished tree while initialize
        // runs; initialize is the final step so all injected fields are set beforehand.
        this.setRoot(root);
        this.controller.initialize();
    }
}
