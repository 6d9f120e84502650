/*
 * Builds the main window's JavaFX node tree in code and connects it to a MainEtherealController.
 * build first settles which controller to use. It then creates every node top-down, stores each
 * named node in a controller field and points each action handler at a controller method. Three
 * nested builders supply the counters area, the avatar picker menu entry and the status bar, and
 * each gets the same resource bundle and controller factory. The root StackPane stacks three
 * layers: the main column, a sub-sidebar pane that lets clicks through, and a hidden
 * return-to-game overlay. Only after the whole tree exists is the root recorded and the
 * controller's initialize called.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx2j.theme.chat.AvatarPickerMenuItemEtherealBuilder;
import com.alnofen.client.fx2j.theme.statusbar.StatusBarEtherealBuilder;
import com.alnofen.client.main.MainEtherealController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Holds the controller and root from the last build call. The controller is set at the start of
 * build, and the root only near its end, just before initialize runs. Both are null on a fresh
 * builder until build has run.
 */
public class MainEtherealBuilder implements Fx2jBuilder<MainEtherealController, StackPane> {
    /**
     * Written only by setController. Every node field and handler in build goes through it, so it
     * must be non-null before the first node is created.
     */
    private MainEtherealController controller;
    private StackPane root;

    @Override
    public MainEtherealController getController() {
        return this.controller;
    }

    /**
     * Picks the controller by precedence: a caller-supplied instance wins; otherwise the factory
     * is asked for MainEtherealController.class and the result is cast, which throws
     * ClassCastException if the factory returns another type. With both arguments null nothing is
     * assigned and the field keeps its old value. On a fresh builder that value is null, so build
     * then fails with a NullPointerException at its first controller field write.
     */
    private void setController(MainEtherealController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (MainEtherealController) controllerFactory.apply(MainEtherealController.class);
        }
    }

    @Override
    public StackPane getRoot() {
        return this.root;
    }

    /**
     * Called once, near the end of build, after every layer of the tree is attached to the root,
     * so getRoot never returns a partly filled root after a completed build.
     */
    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    @SuppressWarnings({"unchecked", "Anonymous2MethodRef", "unused"})
    public void build(final MainEtherealController builderProvidedController, final StackPane builderProvidedRoot,
            final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
        // Has to come first: the very next steps already write into this.controller, and every
        // handler below calls methods on it.
        this.setController(builderProvidedController, controllerFactory);
        {
            StackPane _root = new StackPane();
            // The controller gets the root before any child exists. This is the same StackPane
            // that setRoot records at the end, so the controller field and getRoot refer to one
            // object.
            this.controller.mainRoot = _root;
            _root.setId("mainRoot");
            {
                // Main column: header row, body row and status bar, top to bottom. Its 1000 by 720
                // minimum keeps the column from being squeezed below that size. The root's own
                // minimum of 1000 by 750 is set at the end of build.
                VBox vBox = new VBox();
                vBox.setMaxHeight(Double.MAX_VALUE);
                vBox.setMaxWidth(Double.MAX_VALUE);
                vBox.setMinHeight(720.0);
                vBox.setMinWidth(1000.0);
                {
                    // Header row. Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE,
                    // so the min and max height both equal the preferred height and the row never
                    // stretches vertically. Its width may grow without bound.
                    HBox _mainHeaderPane = new HBox();
                    this.controller.mainHeaderPane = _mainHeaderPane;
                    _mainHeaderPane.setId("mainHeaderPane");
                    _mainHeaderPane.setAlignment(Pos.CENTER_LEFT);
                    _mainHeaderPane.setMaxHeight(Double.NEGATIVE_INFINITY);
                    _mainHeaderPane.setMaxWidth(Double.MAX_VALUE);
                    _mainHeaderPane.setMinHeight(Double.NEGATIVE_INFINITY);
                    _mainHeaderPane.getStyleClass().add("main-navigation-top");
                    {
                        // Brand block at the header's left: an icon region and a collapsed label,
                        // 10 pixels apart. Hgrow NEVER keeps it at its preferred width, so spare
                        // header width goes to the spacer after it instead.
                        HBox hBox = new HBox();
                        hBox.setAlignment(Pos.CENTER_LEFT);
                        hBox.setMinWidth(60.0);
                        hBox.setSpacing(10.0);
                        hBox.getStyleClass().add("ethereal-brand");
                        {
                            // Empty region sized 28 by 28 by preference. Its look comes entirely
                            // from the two style classes, since it has no children or text.
                            Region region = new Region();
                            region.setPrefHeight(28.0);
                            region.setPrefWidth(28.0);
                            region.getStyleClass().add("icon-faf");
                            region.getStyleClass().add("ethereal-brand-icon");
                            hBox.getChildren().add(region);
                        }
                        {
                            Label _brandLabel = new Label();
                            this.controller.brandLabel = _brandLabel;
                            _brandLabel.setId("brandLabel");
                            // A max width of 0 and an opacity of 0 leave the label taking no width
                            // and drawing nothing, even though it is managed and visible. It
                            // appears only once both values are raised.
                            _brandLabel.setMaxWidth(0.0);
                            _brandLabel.setOpacity(0.0);
                            _brandLabel.getStyleClass().add("ethereal-brand-label");
                            _brandLabel.setText("Gap Forever Client");
                            hBox.getChildren().add(_brandLabel);
                        }
                        {
                            // Insets run top, right, bottom, left, so this gives the brand block
                            // 16 pixels of padding on the left and 6 on the right, with none above
                            // or below.
                            Insets __value = new Insets(0.0, 6.0, 0.0, 16.0);
                            hBox.setPadding(__value);
                        }
                        {
                            var __value = Priority.NEVER;
                            HBox.setHgrow(hBox, __value);
                        }
                        _mainHeaderPane.getChildren().add(hBox);
                    }
                    {
                        // Spacer with unbounded max width and Hgrow ALWAYS, so spare header width
                        // lands here and pushes the right menu toward the header's right edge.
                        // Example: in a 1400-pixel header whose brand block and right menu (with
                        // its margin) need 400 pixels, the spacer takes the other 1000.
                        Pane pane1 = new Pane();
                        pane1.setMaxWidth(Double.MAX_VALUE);
                        {
                            var __value = Priority.ALWAYS;
                            HBox.setHgrow(pane1, __value);
                        }
                        _mainHeaderPane.getChildren().add(pane1);
                    }
                    {
                        // Right-hand header group: the notification button and then the counters
                        // area. A min width at preferred size keeps the group from becoming
                        // narrower than its contents need. Its height is likewise fixed at its
                        // preferred value.
                        HBox _rightMenuPane = new HBox();
                        this.controller.rightMenuPane = _rightMenuPane;
                        _rightMenuPane.setId("rightMenuPane");
                        _rightMenuPane.setAlignment(Pos.CENTER_RIGHT);
                        _rightMenuPane.setMaxHeight(Double.NEGATIVE_INFINITY);
                        _rightMenuPane.setMinHeight(Double.NEGATIVE_INFINITY);
                        _rightMenuPane.setMinWidth(Double.NEGATIVE_INFINITY);
                        _rightMenuPane.getStyleClass().add("right-menu");
                        {
                            // Wraps the notification button. TOP_RIGHT alignment anchors a child
                            // smaller than this pane to the pane's top-right corner, and the max
                            // height at preferred size stops the header from stretching it.
                            StackPane countersPane = new StackPane();
                            countersPane.setAlignment(Pos.TOP_RIGHT);
                            countersPane.setMaxHeight(Double.NEGATIVE_INFINITY);
                            {
                                Button _notificationButton = new Button();
                                this.controller.notificationButton = _notificationButton;
                                _notificationButton.setId("notificationButton");
                                // The button has no text, so with ContentDisplay.CENTER the
                                // layered graphic below is its only content, centered in the
                                // button.
                                _notificationButton.setContentDisplay(ContentDisplay.CENTER);
                                _notificationButton.getStyleClass().add("inbox-button");
                                {
                                    // Two stacked regions, both styled only through their classes.
                                    // The badge is added second, so it paints over the inbox icon.
                                    StackPane stackPane = new StackPane();
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("inbox-icon");
                                        stackPane.getChildren().add(region);
                                    }
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("badge");
                                        stackPane.getChildren().add(region);
                                    }
                                    _notificationButton.setGraphic(stackPane);
                                }
                                // This lambda names the controller field directly, so it reads
                                // this.controller at click time. Later handlers copy the field
                                // into a local first and capture the instance at build time. Both
                                // reach the same object, because only setController writes the
                                // field and it runs once at the start of build.
                                _notificationButton.setOnAction(
                                        e -> {
                                            controller.onNotificationsButtonClicked();
                                        });
                                countersPane.getChildren().add(_notificationButton);
                            }
                            {
                                Insets __value = new Insets(0.0, 10.0, 0.0, 0.0);
                                // Leaves 10 pixels between this pane and the counters area that
                                // follows it in the row.
                                HBox.setMargin(countersPane, __value);
                            }
                            _rightMenuPane.getChildren().add(countersPane);
                        }
                        {
                            // Nested builder for the counters area. It gets no controller and no
                            // root, only the shared bundle and factory. Only its root is kept, and
                            // it is added after the notification pane so it sits to that pane's
                            // right. The nested controller is not stored anywhere by this builder.
                            CountersEtherealBuilder builder = new CountersEtherealBuilder();
                            builder.build(null, null, resources, controllerFactory);
                            var __generated = builder.getRoot();
                            _rightMenuPane.getChildren().add(__generated);
                        }
                        {
                            Insets __value = new Insets(0.0, 135.0, 0.0, 0.0);
                            // A fixed 135-pixel gap to the right of the whole group, between it
                            // and the header's right edge. Insets here are top, right, bottom,
                            // left.
                            HBox.setMargin(_rightMenuPane, __value);
                        }
                        _mainHeaderPane.getChildren().add(_rightMenuPane);
                    }
                    vBox.getChildren().add(_mainHeaderPane);
                }
                {
                    // Body row: the fixed-width sidebar, the one-pixel dragger, then the content
                    // area. VBox.setVgrow ALWAYS, set at the end of this block, gives this row all
                    // spare column height, so the header and the status bar keep their preferred
                    // heights.
                    HBox hBox = new HBox();
                    {
                        // Sidebar column whose min, preferred and max widths are all 60, which
                        // pins it at 60 pixels in the row however the window is resized.
                        // Vertically, the toggle button and the bottom pane keep their preferred
                        // heights while the scrollable navigation list takes the rest.
                        VBox _leftMenuPane = new VBox();
                        this.controller.leftMenuPane = _leftMenuPane;
                        _leftMenuPane.setId("leftMenuPane");
                        _leftMenuPane.setMaxHeight(Double.MAX_VALUE);
                        _leftMenuPane.setMaxWidth(60.0);
                        _leftMenuPane.setMinWidth(60.0);
                        _leftMenuPane.setPrefWidth(60.0);
                        _leftMenuPane.getStyleClass().add("ethereal-sidebar");
                        _leftMenuPane.getStyleClass().add("width-locked");
                        {
                            // Hamburger button at the top of the sidebar. Its only content is the
                            // icon region set as its graphic. A click calls onToggleSidebar
                            // without passing the event.
                            Button _sidebarToggle = new Button();
                            this.controller.sidebarToggle = _sidebarToggle;
                            _sidebarToggle.setId("sidebarToggle");
                            _sidebarToggle.getStyleClass().add("ethereal-menu-button");
                            {
                                Region region = new Region();
                                region.getStyleClass().add("icon");
                                region.getStyleClass().add("icon-hamburger");
                                _sidebarToggle.setGraphic(region);
                            }
                            {
                                Tooltip _tooltip = new Tooltip();
                                {
                                    // First bundle lookup in build. A null resources argument
                                    // fails here with a NullPointerException, and a missing key
                                    // fails with MissingResourceException.
                                    var __value = resources.getString("main.sidebar.toggle");
                                    _tooltip.setText(__value);
                                }
                                _sidebarToggle.setTooltip(_tooltip);
                            }
                            _sidebarToggle.setOnAction(
                                    e -> {
                                        controller.onToggleSidebar();
                                    });
                            _leftMenuPane.getChildren().add(_sidebarToggle);
                        }
                        {
                            // Scrolling viewport for the navigation toggles. Both scroll bars are
                            // off, and fitToWidth makes the button column exactly as wide as the
                            // viewport. A min height of 0 lets the sidebar shrink this pane below
                            // its content height, so the bottom pane keeps its space in short
                            // windows.
                            ScrollPane _scrollableNavPane = new ScrollPane();
                            this.controller.scrollableNavPane = _scrollableNavPane;
                            _scrollableNavPane.setId("scrollableNavPane");
                            _scrollableNavPane.setFitToWidth(true);
                            _scrollableNavPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                            _scrollableNavPane.setMinHeight(0.0);
                            // Inline style sets both background lookups to transparent so the
                            // sidebar's own background shows through the viewport. An inline style
                            // outranks stylesheet rules for the same properties.
                            _scrollableNavPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
                            _scrollableNavPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                            {
                                // Column of sixteen navigation toggles, in the order added: news,
                                // chat, play and two play sub-entries, replay and three replay
                                // sub-entries, maps, mods, leaderboards, changelog, units, then
                                // two entries that start hidden.
                                VBox _navButtonsContainer = new VBox();
                                this.controller.navButtonsContainer = _navButtonsContainer;
                                _navButtonsContainer.setId("navButtonsContainer");
                                // All navigation buttons share this one toggle group
                                ToggleGroup mainNavigation = new ToggleGroup();
                                {
                                    // Every navigation toggle follows one pattern: bundle text, an
                                    // icon region as graphic, membership in mainNavigation, a
                                    // tooltip using the same key as the text, and an action
                                    // handler. Mnemonic parsing is off so an underscore in a
                                    // translated string shows literally instead of marking a
                                    // keyboard shortcut.
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.newsButton = toggleButton;
                                    toggleButton.setId("newsButton");
                                    // ContentDisplay.LEFT draws the icon graphic to the left of
                                    // the text inside the button.
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.news"));
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-news-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        // The group reaches the controller here, in the first
                                        // button's block, and only once; the later buttons join
                                        // the same local group directly. At most one toggle in the
                                        // group is selected. Selecting another clears the previous
                                        // one, and clicking the selected toggle again clears it,
                                        // leaving none selected.
                                        this.controller.mainNavigation = mainNavigation;
                                        toggleButton.setToggleGroup(mainNavigation);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.news");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        // onNavigateButtonClicked receives the ActionEvent, whose
                                        // source is the clicked toggle. That lets one controller
                                        // method serve every plain section button wired to it
                                        // below.
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.chatButton = toggleButton;
                                    toggleButton.setId("chatButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.chat"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        // StackPane graphic that layers the chat icon with a
                                        // pending-message marker. The wrap's own style class is
                                        // added after both children, which has no effect on their
                                        // order.
                                        StackPane _chatNavIconWrap = new StackPane();
                                        this.controller.chatNavIconWrap = _chatNavIconWrap;
                                        _chatNavIconWrap.setId("chatNavIconWrap");
                                        {
                                            Region region = new Region();
                                            region.getStyleClass().add("icon");
                                            region.getStyleClass().add("ethereal-chat-icon");
                                            _chatNavIconWrap.getChildren().add(region);
                                        }
                                        {
                                            // Unmanaged, so the wrap ignores this marker both when
                                            // sizing itself and during layout, and showing it
                                            // later never shifts the chat icon. It starts hidden.
                                            // The translate values move it 7 pixels right and 7
                                            // pixels up from wherever it ends up placed.
                                            Region chatNavPendingMessageIcon = new Region();
                                            this.controller.chatNavPendingMessageIcon = chatNavPendingMessageIcon;
                                            chatNavPendingMessageIcon.setId("chatNavPendingMessageIcon");
                                            chatNavPendingMessageIcon.setManaged(false);
                                            chatNavPendingMessageIcon.setMaxHeight(10.0);
                                            chatNavPendingMessageIcon.setMaxWidth(12.0);
                                            chatNavPendingMessageIcon.getStyleClass().add("ethereal-nav-message-pending-icon");
                                            chatNavPendingMessageIcon.setTranslateX(7.0);
                                            chatNavPendingMessageIcon.setTranslateY(-7.0);
                                            chatNavPendingMessageIcon.setVisible(false);
                                            StackPane.setAlignment(chatNavPendingMessageIcon, Pos.TOP_RIGHT);
                                            _chatNavIconWrap.getChildren().add(chatNavPendingMessageIcon);
                                        }
                                        _chatNavIconWrap.getStyleClass().add("ethereal-nav-chat-icon-wrap");
                                        toggleButton.setGraphic(_chatNavIconWrap);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.chat");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        // Like the navigate handlers, but it calls onChat rather
                                        // than onNavigateButtonClicked.
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onChat(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    // Play heads a group of entries. The two toggles after it
                                    // carry the sub-nav style class instead of the nav one, yet
                                    // all three sit in the same mainNavigation group as the
                                    // top-level toggles.
                                    ToggleButton _playButton = new ToggleButton();
                                    this.controller.playButton = _playButton;
                                    _playButton.setId("playButton");
                                    _playButton.setContentDisplay(ContentDisplay.LEFT);
                                    _playButton.setMnemonicParsing(false);
                                    _playButton.getStyleClass().add("ethereal-nav-button");
                                    _playButton.setText(resources.getString("main.play"));
                                    _playButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-play-icon");
                                        _playButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.play");
                                            _tooltip.setText(__value);
                                        }
                                        _playButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        // Play and the sub-entries below call dedicated controller
                                        // methods, unlike the plain sections that route through
                                        // onNavigateButtonClicked.
                                        _playButton.setOnAction(
                                                e -> {
                                                    controller.onPlay(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_playButton);
                                }
                                {
                                    // First play sub-entry. Because it shares the single group,
                                    // selecting it clears the selection of the play toggle above
                                    // it, and of any other section toggle.
                                    ToggleButton _playCustomButton = new ToggleButton();
                                    this.controller.playCustomButton = _playCustomButton;
                                    _playCustomButton.setId("playCustomButton");
                                    _playCustomButton.setContentDisplay(ContentDisplay.LEFT);
                                    _playCustomButton.setMnemonicParsing(false);
                                    _playCustomButton.getStyleClass().add("ethereal-sub-nav-button");
                                    _playCustomButton.setText(resources.getString("play.custom"));
                                    _playCustomButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-custom-game-icon");
                                        _playCustomButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("play.custom");
                                            _tooltip.setText(__value);
                                        }
                                        _playCustomButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _playCustomButton.setOnAction(
                                                e -> {
                                                    controller.onPlayCustomButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_playCustomButton);
                                }
                                {
                                    // Second play sub-entry, styled and grouped like the first. It
                                    // has its own handler method on the controller rather than
                                    // onNavigateButtonClicked.
                                    ToggleButton _playCoopButton = new ToggleButton();
                                    this.controller.playCoopButton = _playCoopButton;
                                    _playCoopButton.setId("playCoopButton");
                                    _playCoopButton.setContentDisplay(ContentDisplay.LEFT);
                                    _playCoopButton.setMnemonicParsing(false);
                                    _playCoopButton.getStyleClass().add("ethereal-sub-nav-button");
                                    _playCoopButton.setText(resources.getString("play.coop"));
                                    _playCoopButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-coop-icon");
                                        _playCoopButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("play.coop");
                                            _tooltip.setText(__value);
                                        }
                                        _playCoopButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _playCoopButton.setOnAction(
                                                e -> {
                                                    controller.onPlayCoopButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_playCoopButton);
                                }
                                {
                                    // Replay heads a second group of three sub-entries: online,
                                    // live and local. Like play, its handler calls a dedicated
                                    // controller method, onReplayButtonClicked, with the event.
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.replayButton = toggleButton;
                                    toggleButton.setId("replayButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.replay"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-replays-section-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.replay");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onReplayButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    // Text and tooltip for this sub-entry and the next two come
                                    // from vault keys in the bundle rather than main keys. A
                                    // missing key still throws at build time.
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.replayOnlineButton = toggleButton;
                                    toggleButton.setId("replayOnlineButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-sub-nav-button");
                                    toggleButton.setText(resources.getString("vault.onlineReplays"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-search-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("vault.onlineReplays");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onReplayOnlineButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    ToggleButton _replayLiveButton = new ToggleButton();
                                    this.controller.replayLiveButton = _replayLiveButton;
                                    _replayLiveButton.setId("replayLiveButton");
                                    _replayLiveButton.setContentDisplay(ContentDisplay.LEFT);
                                    _replayLiveButton.setMnemonicParsing(false);
                                    _replayLiveButton.getStyleClass().add("ethereal-sub-nav-button");
                                    _replayLiveButton.setText(resources.getString("vault.liveReplays"));
                                    _replayLiveButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-play-circle-icon");
                                        _replayLiveButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("vault.liveReplays");
                                            _tooltip.setText(__value);
                                        }
                                        _replayLiveButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _replayLiveButton.setOnAction(
                                                e -> {
                                                    controller.onReplayLiveButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_replayLiveButton);
                                }
                                {
                                    ToggleButton _replayLocalButton = new ToggleButton();
                                    this.controller.replayLocalButton = _replayLocalButton;
                                    _replayLocalButton.setId("replayLocalButton");
                                    _replayLocalButton.setContentDisplay(ContentDisplay.LEFT);
                                    _replayLocalButton.setMnemonicParsing(false);
                                    _replayLocalButton.getStyleClass().add("ethereal-sub-nav-button");
                                    _replayLocalButton.setText(resources.getString("vault.localReplays"));
                                    _replayLocalButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-replay-folder-icon");
                                        _replayLocalButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("vault.localReplays");
                                            _tooltip.setText(__value);
                                        }
                                        _replayLocalButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _replayLocalButton.setOnAction(
                                                e -> {
                                                    controller.onReplayLocalButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_replayLocalButton);
                                }
                                {
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.mapButton = toggleButton;
                                    toggleButton.setId("mapButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.maps"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-maps-nav-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.maps");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        // This works like the news button: onNavigateButtonClicked
                                        // runs only on click.
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    // Mods, leaderboards, changelog and units, like news and maps,
                                    // route through onNavigateButtonClicked. So do the two hidden
                                    // entries after them. Only chat, play and its sub-entries, and
                                    // replay and its sub-entries have their own methods.
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.modButton = toggleButton;
                                    toggleButton.setId("modButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.mods"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-mods-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.mods");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.leaderboardsButton = toggleButton;
                                    toggleButton.setId("leaderboardsButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.leaderboards"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-trophy-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.leaderboards");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    // Same pattern as the neighbouring section toggles. Its icon
                                    // uses the icon-changelog class instead of an
                                    // ethereal-prefixed one, so its look comes from a different
                                    // style rule.
                                    ToggleButton _changelogButton = new ToggleButton();
                                    this.controller.changelogButton = _changelogButton;
                                    _changelogButton.setId("changelogButton");
                                    _changelogButton.setContentDisplay(ContentDisplay.LEFT);
                                    _changelogButton.setMnemonicParsing(false);
                                    _changelogButton.getStyleClass().add("ethereal-nav-button");
                                    _changelogButton.setText(resources.getString("main.changelog"));
                                    _changelogButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("icon-changelog");
                                        _changelogButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.changelog");
                                            _tooltip.setText(__value);
                                        }
                                        _changelogButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _changelogButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_changelogButton);
                                }
                                {
                                    ToggleButton toggleButton = new ToggleButton();
                                    this.controller.unitsButton = toggleButton;
                                    toggleButton.setId("unitsButton");
                                    toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                    toggleButton.setMnemonicParsing(false);
                                    toggleButton.getStyleClass().add("ethereal-nav-button");
                                    toggleButton.setText(resources.getString("main.units"));
                                    toggleButton.setToggleGroup(mainNavigation);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-units-icon");
                                        toggleButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.units");
                                            _tooltip.setText(__value);
                                        }
                                        toggleButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        toggleButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(toggleButton);
                                }
                                {
                                    // Starts both hidden and unmanaged, so it is invisible and
                                    // also left out of the column's layout, leaving no gap after
                                    // the units toggle. Making it visible without making it
                                    // managed would draw it without the column positioning or
                                    // sizing it.
                                    ToggleButton _moderationReportsButton = new ToggleButton();
                                    this.controller.moderationReportsButton = _moderationReportsButton;
                                    _moderationReportsButton.setId("moderationReportsButton");
                                    _moderationReportsButton.setContentDisplay(ContentDisplay.LEFT);
                                    _moderationReportsButton.setManaged(false);
                                    _moderationReportsButton.setMnemonicParsing(false);
                                    _moderationReportsButton.getStyleClass().add("ethereal-nav-button");
                                    _moderationReportsButton.setText(resources.getString("main.moderationReports"));
                                    _moderationReportsButton.setToggleGroup(mainNavigation);
                                    _moderationReportsButton.setVisible(false);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-moderation-reports-icon");
                                        _moderationReportsButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.moderationReports");
                                            _tooltip.setText(__value);
                                        }
                                        _moderationReportsButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _moderationReportsButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_moderationReportsButton);
                                }
                                {
                                    // Same hidden, unmanaged start as the entry above. It is still
                                    // a member of mainNavigation, so selecting any other toggle in
                                    // the group clears its selection if it had one.
                                    ToggleButton _avatarManagementButton = new ToggleButton();
                                    this.controller.avatarManagementButton = _avatarManagementButton;
                                    _avatarManagementButton.setId("avatarManagementButton");
                                    _avatarManagementButton.setContentDisplay(ContentDisplay.LEFT);
                                    _avatarManagementButton.setManaged(false);
                                    _avatarManagementButton.setMnemonicParsing(false);
                                    _avatarManagementButton.getStyleClass().add("ethereal-nav-button");
                                    _avatarManagementButton.setText(resources.getString("main.avatarManagement"));
                                    _avatarManagementButton.setToggleGroup(mainNavigation);
                                    _avatarManagementButton.setVisible(false);
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("icon");
                                        region.getStyleClass().add("ethereal-avatar-management-icon");
                                        _avatarManagementButton.setGraphic(region);
                                    }
                                    {
                                        Tooltip _tooltip = new Tooltip();
                                        {
                                            var __value = resources.getString("main.avatarManagement");
                                            _tooltip.setText(__value);
                                        }
                                        _avatarManagementButton.setTooltip(_tooltip);
                                    }
                                    {
                                        var controller = this.controller;
                                        _avatarManagementButton.setOnAction(
                                                e -> {
                                                    controller.onNavigateButtonClicked(e);
                                                });
                                    }
                                    _navButtonsContainer.getChildren().add(_avatarManagementButton);
                                }
                                // The column becomes the scroll pane's content only after all
                                // sixteen toggles have been added to it.
                                _scrollableNavPane.setContent(_navButtonsContainer);
                            }
                            {
                                var __value = Priority.ALWAYS;
                                // ALWAYS gives the scroll pane all spare sidebar height. The
                                // bottom pane's NEVER keeps that pane at its preferred height.
                                VBox.setVgrow(_scrollableNavPane, __value);
                            }
                            _leftMenuPane.getChildren().add(_scrollableNavPane);
                        }
                        {
                            // Bottom block of the sidebar, holding the side-panel toggle and the
                            // profile strip. BOTTOM_CENTER alignment pushes its children to its
                            // lower edge if it is ever given more height than it needs.
                            VBox _fixedBottomPane = new VBox();
                            this.controller.fixedBottomPane = _fixedBottomPane;
                            _fixedBottomPane.setId("fixedBottomPane");
                            _fixedBottomPane.setAlignment(Pos.BOTTOM_CENTER);
                            {
                                // Not placed in mainNavigation, so its selected state flips on its
                                // own and never clears a section toggle or gets cleared by one.
                                // Its text and tooltip use different keys: main.sidePanel.options
                                // and main.sidePanel.tooltip.
                                ToggleButton toggleButton = new ToggleButton();
                                this.controller.sidePanelButton = toggleButton;
                                toggleButton.setId("sidePanelButton");
                                toggleButton.setContentDisplay(ContentDisplay.LEFT);
                                toggleButton.setMnemonicParsing(false);
                                toggleButton.getStyleClass().add("ethereal-nav-button");
                                toggleButton.setText(resources.getString("main.sidePanel.options"));
                                {
                                    Region region = new Region();
                                    region.getStyleClass().add("icon");
                                    region.getStyleClass().add("settings-icon");
                                    toggleButton.setGraphic(region);
                                }
                                {
                                    Tooltip _tooltip = new Tooltip();
                                    {
                                        var __value = resources.getString("main.sidePanel.tooltip");
                                        _tooltip.setText(__value);
                                    }
                                    toggleButton.setTooltip(_tooltip);
                                }
                                toggleButton.setOnAction(
                                        e -> {
                                            controller.onSidePanelButtonClicked();
                                        });
                                _fixedBottomPane.getChildren().add(toggleButton);
                            }
                            {
                                // Horizontal profile strip: the avatar stack, the name and status
                                // column, then the voice and settings buttons. Its padding, set at
                                // the end of the block, is 10 pixels on the top, right and bottom
                                // and 14 on the left.
                                HBox _profileSidebarContainer = new HBox();
                                this.controller.profileSidebarContainer = _profileSidebarContainer;
                                _profileSidebarContainer.setId("profileSidebarContainer");
                                {
                                    MenuButton _navigationDropdown = new MenuButton();
                                    this.controller.navigationDropdown = _navigationDropdown;
                                    _navigationDropdown.setId("navigationDropdown");
                                    _navigationDropdown.setManaged(false);
                                    _navigationDropdown.setVisible(false);
                                }
                                {
                                    // Built and filled here but not attached to any node in this
                                    // method; the controller field is the only reference kept.
                                    // Items in order: show profile, three entries that start
                                    // hidden, report, a separator, a disabled avatar heading, the
                                    // avatar picker, and log out.
                                    ContextMenu _profileContextMenu = new ContextMenu();
                                    this.controller.profileContextMenu = _profileContextMenu;
                                    _profileContextMenu.setId("profileContextMenu");
                                    {
                                        // Shown from the start. Its handler calls onShowProfile
                                        // with no argument, while most other items here pass the
                                        // ActionEvent on.
                                        MenuItem _showProfileMenuItem = new MenuItem();
                                        _showProfileMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.showProfile");
                                            _showProfileMenuItem.setText(__value);
                                        }
                                        _showProfileMenuItem.setOnAction(
                                                e -> {
                                                    controller.onShowProfile();
                                                });
                                        _profileContextMenu.getItems().add(_showProfileMenuItem);
                                    }
                                    {
                                        MenuItem _moderationReportsMenuItem = new MenuItem();
                                        this.controller.moderationReportsMenuItem = _moderationReportsMenuItem;
                                        _moderationReportsMenuItem.setId("moderationReportsMenuItem");
                                        _moderationReportsMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.moderationReports");
                                            _moderationReportsMenuItem.setText(__value);
                                        }
                                        // Hidden until visible is set to true. A hidden MenuItem
                                        // is left out of the displayed menu, so it leaves no empty
                                        // row.
                                        _moderationReportsMenuItem.setVisible(false);
                                        {
                                            var controller = this.controller;
                                            _moderationReportsMenuItem.setOnAction(
                                                    e -> {
                                                        controller.onModerationReports(e);
                                                    });
                                        }
                                        _profileContextMenu.getItems().add(_moderationReportsMenuItem);
                                    }
                                    {
                                        MenuItem _avatarManagementMenuItem = new MenuItem();
                                        this.controller.avatarManagementMenuItem = _avatarManagementMenuItem;
                                        _avatarManagementMenuItem.setId("avatarManagementMenuItem");
                                        _avatarManagementMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.avatarManagement");
                                            _avatarManagementMenuItem.setText(__value);
                                        }
                                        _avatarManagementMenuItem.setVisible(false);
                                        {
                                            var controller = this.controller;
                                            _avatarManagementMenuItem.setOnAction(
                                                    e -> {
                                                        controller.onAvatarManagement(e);
                                                    });
                                        }
                                        _profileContextMenu.getItems().add(_avatarManagementMenuItem);
                                    }
                                    {
                                        MenuItem _grantBoostyMenuItem = new MenuItem();
                                        this.controller.grantBoostyMenuItem = _grantBoostyMenuItem;
                                        _grantBoostyMenuItem.setId("grantBoostyMenuItem");
                                        _grantBoostyMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.grantBoosty");
                                            _grantBoostyMenuItem.setText(__value);
                                        }
                                        _grantBoostyMenuItem.setVisible(false);
                                        {
                                            var controller = this.controller;
                                            _grantBoostyMenuItem.setOnAction(
                                                    e -> {
                                                        controller.onGrantBoosty(e);
                                                    });
                                        }
                                        _profileContextMenu.getItems().add(_grantBoostyMenuItem);
                                    }
                                    {
                                        // Has no id and no controller field, so after build it can
                                        // be reached only through the context menu's item list. It
                                        // is shown from the start.
                                        MenuItem _reportMenuItem = new MenuItem();
                                        _reportMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.moderationReport");
                                            _reportMenuItem.setText(__value);
                                        }
                                        {
                                            var controller = this.controller;
                                            _reportMenuItem.setOnAction(
                                                    e -> {
                                                        controller.onReport(e);
                                                    });
                                        }
                                        _profileContextMenu.getItems().add(_reportMenuItem);
                                    }
                                    {
                                        // The local variable has the same name as its type. In the
                                        // call that follows, the name resolves to the variable,
                                        // because a variable name takes precedence over a type
                                        // name in an expression.
                                        SeparatorMenuItem SeparatorMenuItem = new SeparatorMenuItem();
                                        SeparatorMenuItem.setMnemonicParsing(false);
                                        _profileContextMenu.getItems().add(SeparatorMenuItem);
                                    }
                                    {
                                        // Disabled and without a handler, so it appears greyed out
                                        // and cannot be chosen. It acts as a heading above the
                                        // avatar picker entry that follows.
                                        MenuItem _avatarHeaderMenuItem = new MenuItem();
                                        _avatarHeaderMenuItem.setDisable(true);
                                        _avatarHeaderMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.avatar");
                                            _avatarHeaderMenuItem.setText(__value);
                                        }
                                        _profileContextMenu.getItems().add(_avatarHeaderMenuItem);
                                    }
                                    {
                                        // Unlike with the counters and status-bar builders, both
                                        // the nested root and the nested controller are kept, in
                                        // avatarPickerMenuItem and avatarPickerMenuItemController.
                                        // The root is added to the menu's item list, so it must be
                                        // a MenuItem. setId runs after the nested build, so this
                                        // id replaces any id the nested builder set.
                                        AvatarPickerMenuItemEtherealBuilder builder = new AvatarPickerMenuItemEtherealBuilder();
                                        builder.build(null, null, resources, controllerFactory);
                                        var __generated = builder.getRoot();
                                        var __generatedController = builder.getController();
                                        var controller = this.controller;
                                        controller.avatarPickerMenuItemController = __generatedController;
                                        controller.avatarPickerMenuItem = __generated;
                                        __generated.setId("avatarPickerMenuItem");
                                        _profileContextMenu.getItems().add(__generated);
                                    }
                                    {
                                        // Last item in the menu and shown from the start. Its
                                        // handler passes the ActionEvent to onLogOut.
                                        MenuItem _logOutMenuItem = new MenuItem();
                                        _logOutMenuItem.setMnemonicParsing(false);
                                        {
                                            var __value = resources.getString("userMenu.logOut");
                                            _logOutMenuItem.setText(__value);
                                        }
                                        {
                                            var controller = this.controller;
                                            _logOutMenuItem.setOnAction(
                                                    e -> {
                                                        controller.onLogOut(e);
                                                    });
                                        }
                                        _profileContextMenu.getItems().add(_logOutMenuItem);
                                    }
                                }
                                _profileSidebarContainer.getStyleClass().add("ethereal-profile-container");
                                {
                                    // Avatar layers, bottom to top in the order added: background
                                    // region, image view, hidden placeholder, mask region. The
                                    // mask is added last, so it paints over whichever of the image
                                    // or the placeholder is showing.
                                    StackPane _profileAvatarContainer = new StackPane();
                                    this.controller.profileAvatarContainer = _profileAvatarContainer;
                                    _profileAvatarContainer.setId("profileAvatarContainer");
                                    {
                                        var __value = "ethereal-avatar-container";
                                        _profileAvatarContainer.getStyleClass().add(__value);
                                    }
                                    {
                                        Region region = new Region();
                                        region.getStyleClass().add("ethereal-profile-avatar-bg");
                                        _profileAvatarContainer.getChildren().add(region);
                                    }
                                    {
                                        // Fit box of 32 by 32 with preserveRatio, so an image is
                                        // scaled to fit inside while keeping its proportions. For
                                        // example, a 64 by 48 image is drawn at 32 by 24.
                                        // pickOnBounds true makes the whole bounding box take
                                        // mouse events, including transparent pixels.
                                        ImageView _profileAvatarImageView = new ImageView();
                                        this.controller.profileAvatarImageView = _profileAvatarImageView;
                                        _profileAvatarImageView.setId("profileAvatarImageView");
                                        _profileAvatarImageView.setFitHeight(32.0);
                                        _profileAvatarImageView.setFitWidth(32.0);
                                        _profileAvatarImageView.setPickOnBounds(true);
                                        _profileAvatarImageView.setPreserveRatio(true);
                                        _profileAvatarContainer.getChildren().add(_profileAvatarImageView);
                                    }
                                    {
                                        // Hidden and unmanaged, so it takes no part in the stack's
                                        // layout or size until shown. Its two regions supply a
                                        // background and a person icon through style classes only.
                                        StackPane _profileAvatarPlaceholder = new StackPane();
                                        this.controller.profileAvatarPlaceholder = _profileAvatarPlaceholder;
                                        _profileAvatarPlaceholder.setId("profileAvatarPlaceholder");
                                        _profileAvatarPlaceholder.setManaged(false);
                                        _profileAvatarPlaceholder.setVisible(false);
                                        {
                                            Region region = new Region();
                                            region.getStyleClass().add("ethereal-profile-avatar-placeholder-bg");
                                            _profileAvatarPlaceholder.getChildren().add(region);
                                        }
                                        {
                                            Region region = new Region();
                                            region.getStyleClass().add("ethereal-profile-person-icon");
                                            _profileAvatarPlaceholder.getChildren().add(region);
                                        }
                                        _profileAvatarContainer.getChildren().add(_profileAvatarPlaceholder);
                                    }
                                    {
                                        // Top avatar layer. It is managed and visible, so the
                                        // stack sizes it to the stack's area and it stays drawn
                                        // above the image or placeholder.
                                        Region _profileAvatarMask = new Region();
                                        this.controller.profileAvatarMask = _profileAvatarMask;
                                        _profileAvatarMask.setId("profileAvatarMask");
                                        {
                                            var __value = "ethereal-avatar-mask";
                                            _profileAvatarMask.getStyleClass().add(__value);
                                        }
                                        _profileAvatarContainer.getChildren().add(_profileAvatarMask);
                                    }
                                    _profileSidebarContainer.getChildren().add(_profileAvatarContainer);
                                }
                                {
                                    // Name and status column with 8 pixels of left padding. Hgrow
                                    // ALWAYS makes it take all spare strip width, pushing the
                                    // voice and settings buttons to the strip's right end.
                                    VBox _profileInfoContainer = new VBox();
                                    this.controller.profileInfoContainer = _profileInfoContainer;
                                    _profileInfoContainer.setId("profileInfoContainer");
                                    _profileInfoContainer.setAlignment(Pos.CENTER_LEFT);
                                    {
                                        Label _profileNameLabel = new Label();
                                        this.controller.profileNameLabel = _profileNameLabel;
                                        _profileNameLabel.setId("profileNameLabel");
                                        {
                                            var __value = "ethereal-profile-name";
                                            _profileNameLabel.getStyleClass().add(__value);
                                        }
                                        // Literal text rather than a bundle lookup, as is Online
                                        // on the status label below. Both show until something
                                        // else sets these labels' text.
                                        _profileNameLabel.setText("<Username>");
                                        _profileInfoContainer.getChildren().add(_profileNameLabel);
                                    }
                                    {
                                        Label _profileStatusLabel = new Label();
                                        this.controller.profileStatusLabel = _profileStatusLabel;
                                        _profileStatusLabel.setId("profileStatusLabel");
                                        {
                                            var __value = "ethereal-profile-status";
                                            _profileStatusLabel.getStyleClass().add(__value);
                                        }
                                        _profileStatusLabel.setText("Online");
                                        _profileInfoContainer.getChildren().add(_profileStatusLabel);
                                    }
                                    {
                                        Insets __value = new Insets(0.0, 0.0, 0.0, 8.0);
                                        _profileInfoContainer.setPadding(__value);
                                    }
                                    {
                                        var __value = Priority.ALWAYS;
                                        HBox.setHgrow(_profileInfoContainer, __value);
                                    }
                                    _profileSidebarContainer.getChildren().add(_profileInfoContainer);
                                }
                                {
                                    // Right-aligned row with 2-pixel gaps. At first only the arrow
                                    // button and the settings button take width. Mute and deafen
                                    // start hidden and unmanaged, so they add nothing to the row
                                    // until both flags are turned on.
                                    HBox _voiceControlsContainer = new HBox();
                                    this.controller.voiceControlsContainer = _voiceControlsContainer;
                                    _voiceControlsContainer.setId("voiceControlsContainer");
                                    _voiceControlsContainer.setAlignment(Pos.CENTER_RIGHT);
                                    _voiceControlsContainer.setSpacing(2.0);
                                    {
                                        // Preferred size of 24 by 32, with an inline style that
                                        // removes padding and sets a 14-pixel font so the single
                                        // down-arrow glyph fits the narrow button. The inline
                                        // style outranks both style classes for those two
                                        // properties. Its tooltip is a fixed English string.
                                        Button _voiceButton = new Button();
                                        this.controller.voiceButton = _voiceButton;
                                        _voiceButton.setId("voiceButton");
                                        _voiceButton.setContentDisplay(ContentDisplay.CENTER);
                                        _voiceButton.setPrefHeight(32);
                                        _voiceButton.setPrefWidth(24);
                                        _voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0;");
                                        _voiceButton.getStyleClass().add("inbox-button");
                                        _voiceButton.getStyleClass().add("ethereal-voice-button");
                                        _voiceButton.setText("▾");
                                        {
                                            Tooltip _tooltip = new Tooltip();
                                            _tooltip.setText("Voice Chat Settings");
                                            _voiceButton.setTooltip(_tooltip);
                                        }
                                        _voiceButton.setOnAction(
                                                e -> {
                                                    controller.onVoiceButtonClicked();
                                                });
                                        _voiceControlsContainer.getChildren().add(_voiceButton);
                                    }
                                    {
                                        // Preferred size of 32 by 32, hidden and unmanaged from
                                        // the start. A click calls onVoiceMuteClicked without
                                        // passing the event.
                                        Button _voiceMuteButton = new Button();
                                        this.controller.voiceMuteButton = _voiceMuteButton;
                                        _voiceMuteButton.setId("voiceMuteButton");
                                        _voiceMuteButton.setManaged(false);
                                        _voiceMuteButton.setPrefHeight(32);
                                        _voiceMuteButton.setPrefWidth(32);
                                        _voiceMuteButton.getStyleClass().add("inbox-button");
                                        _voiceMuteButton.getStyleClass().add("ethereal-voice-button");
                                        _voiceMuteButton.setVisible(false);
                                        {
                                            Tooltip _tooltip = new Tooltip();
                                            _tooltip.setText("Mute/unmute microphone");
                                            _voiceMuteButton.setTooltip(_tooltip);
                                        }
                                        _voiceMuteButton.setOnAction(
                                                e -> {
                                                    controller.onVoiceMuteClicked();
                                                });
                                        _voiceControlsContainer.getChildren().add(_voiceMuteButton);
                                    }
                                    {
                                        // Same size and hidden start as the mute button. Only its
                                        // handler method, onVoiceDeafenClicked, and its tooltip
                                        // text differ.
                                        Button _voiceDeafenButton = new Button();
                                        this.controller.voiceDeafenButton = _voiceDeafenButton;
                                        _voiceDeafenButton.setId("voiceDeafenButton");
                                        _voiceDeafenButton.setManaged(false);
                                        _voiceDeafenButton.setPrefHeight(32);
                                        _voiceDeafenButton.setPrefWidth(32);
                                        _voiceDeafenButton.getStyleClass().add("inbox-button");
                                        _voiceDeafenButton.getStyleClass().add("ethereal-voice-button");
                                        _voiceDeafenButton.setVisible(false);
                                        {
                                            Tooltip _tooltip = new Tooltip();
                                            _tooltip.setText("Deafen/undeafen (mute all audio)");
                                            _voiceDeafenButton.setTooltip(_tooltip);
                                        }
                                        _voiceDeafenButton.setOnAction(
                                                e -> {
                                                    controller.onVoiceDeafenClicked();
                                                });
                                        _voiceControlsContainer.getChildren().add(_voiceDeafenButton);
                                    }
                                    {
                                        // Shown from the start. Its tooltip text comes from the
                                        // menu.settings key, and a click calls
                                        // onProfileSettingsSelected without passing the event.
                                        Button _profileSettingsButton = new Button();
                                        this.controller.profileSettingsButton = _profileSettingsButton;
                                        _profileSettingsButton.setId("profileSettingsButton");
                                        {
                                            var __value = "ethereal-profile-settings-button";
                                            _profileSettingsButton.getStyleClass().add(__value);
                                        }
                                        {
                                            Region region = new Region();
                                            region.getStyleClass().add("icon");
                                            region.getStyleClass().add("ethereal-sfx-icon");
                                            _profileSettingsButton.setGraphic(region);
                                        }
                                        {
                                            Tooltip _tooltip = new Tooltip();
                                            {
                                                var __value = resources.getString("menu.settings");
                                                _tooltip.setText(__value);
                                            }
                                            _profileSettingsButton.setTooltip(_tooltip);
                                        }
                                        _profileSettingsButton.setOnAction(
                                                e -> {
                                                    controller.onProfileSettingsSelected();
                                                });
                                        _voiceControlsContainer.getChildren().add(_profileSettingsButton);
                                    }
                                    _profileSidebarContainer.getChildren().add(_voiceControlsContainer);
                                }
                                {
                                    Insets __value = new Insets(10.0, 10.0, 10.0, 14.0);
                                    _profileSidebarContainer.setPadding(__value);
                                }
                                _fixedBottomPane.getChildren().add(_profileSidebarContainer);
                            }
                            {
                                var __value = Priority.NEVER;
                                VBox.setVgrow(_fixedBottomPane, __value);
                            }
                            _leftMenuPane.getChildren().add(_fixedBottomPane);
                        }
                        hBox.getChildren().add(_leftMenuPane);
                    }
                    {
                        // One-pixel column between the sidebar and the content area. Its min,
                        // preferred and max widths are all 1, so the row can neither stretch nor
                        // shrink it.
                        Region _sidebarDragger = new Region();
                        this.controller.sidebarDragger = _sidebarDragger;
                        _sidebarDragger.setId("sidebarDragger");
                        _sidebarDragger.setMaxWidth(1.0);
                        _sidebarDragger.setMinWidth(1.0);
                        _sidebarDragger.setPrefWidth(1.0);
                        _sidebarDragger.getStyleClass().add("sidebar-dragger");
                        hBox.getChildren().add(_sidebarDragger);
                    }
                    {
                        // Content area. Hgrow ALWAYS gives it all width the sidebar and dragger
                        // leave: in a 1400-pixel-wide row it gets 1400 − 60 − 1 = 1339 pixels.
                        StackPane _contentWrapperPane = new StackPane();
                        this.controller.contentWrapperPane = _contentWrapperPane;
                        _contentWrapperPane.setId("contentWrapperPane");
                        {
                            // Unbounded max size lets the wrapping StackPane stretch this
                            // AnchorPane over the whole content area. The AnchorPane then places
                            // its own children by their anchor constraints.
                            AnchorPane _contentPane = new AnchorPane();
                            this.controller.contentPane = _contentPane;
                            _contentPane.setId("contentPane");
                            _contentPane.setMaxHeight(Double.MAX_VALUE);
                            _contentPane.setMaxWidth(Double.MAX_VALUE);
                            _contentWrapperPane.getChildren().add(_contentPane);
                        }
                        {
                            var __value = Priority.ALWAYS;
                            HBox.setHgrow(_contentWrapperPane, __value);
                        }
                        hBox.getChildren().add(_contentWrapperPane);
                    }
                    {
                        var __value = Priority.ALWAYS;
                        VBox.setVgrow(hBox, __value);
                    }
                    vBox.getChildren().add(hBox);
                }
                {
                    // Nested status-bar builder, added last so it forms the column's bottom row.
                    // As with the counters builder, only its root is kept and its controller is
                    // not stored here.
                    StatusBarEtherealBuilder statusBarBuilder = new StatusBarEtherealBuilder();
                    statusBarBuilder.build(null, null, resources, controllerFactory);
                    var __generated = statusBarBuilder.getRoot();
                    vBox.getChildren().add(__generated);
                }
                {
                    var __value = Priority.ALWAYS;
                    VBox.setVgrow(vBox, __value);
                }
                _root.getChildren().add(vBox);
            }
            {
                // Second layer of the root, painted above the main column. Being managed, with the
                // unbounded max size a Pane has by default, it is stretched over the whole root.
                // pickOnBounds false means only its painted areas and children take mouse events,
                // so clicks elsewhere reach the main column beneath.
                Pane _subSidebarPane = new Pane();
                this.controller.subSidebarPane = _subSidebarPane;
                _subSidebarPane.setId("subSidebarPane");
                _subSidebarPane.setMouseTransparent(false);
                _subSidebarPane.setPickOnBounds(false);
                _root.getChildren().add(_subSidebarPane);
            }
            {
                // Top layer, added last so it paints over everything else. It is unmanaged and
                // hidden, so the root ignores it when sizing itself and does not lay it out. Its
                // alignment, padding and picking are set after its card is built.
                StackPane pane1 = new StackPane();
                this.controller.pendingGameReturnOverlay = pane1;
                pane1.setId("pendingGameReturnOverlay");
                {
                    // Message card: heading, wrapped text, countdown label and button row, spaced
                    // 10 pixels apart. Its max width of 540 and 24 pixels of side padding leave at
                    // most 540 − 48 = 492 pixels for the text. Its max height at preferred size
                    // stops the overlay from stretching it vertically.
                    VBox vBox = new VBox();
                    this.controller.pendingGameReturnCard = vBox;
                    vBox.setId("pendingGameReturnCard");
                    {
                        Label label = new Label();
                        label.getStyleClass().add("h2");
                        label.setText(resources.getString("lobby.notification.returnToGame.title"));
                        vBox.getChildren().add(label);
                    }
                    {
                        // Centered and wrapped, so a long translated message breaks into several
                        // centered lines inside the card's width instead of being cut off.
                        Label _pendingGameReturnText = new Label();
                        this.controller.pendingGameReturnText = _pendingGameReturnText;
                        _pendingGameReturnText.setId("pendingGameReturnText");
                        _pendingGameReturnText.setAlignment(Pos.CENTER);
                        _pendingGameReturnText.setText(resources.getString("lobby.notification.returnToGame.text"));
                        _pendingGameReturnText.setTextAlignment(TextAlignment.CENTER);
                        _pendingGameReturnText.setWrapText(true);
                        vBox.getChildren().add(_pendingGameReturnText);
                    }
                    {
                        // Starts with no text. It carries only a style class and is kept in a
                        // controller field so its text can be set later.
                        Label _pendingGameReturnCountdown = new Label();
                        this.controller.pendingGameReturnCountdown = _pendingGameReturnCountdown;
                        _pendingGameReturnCountdown.setId("pendingGameReturnCountdown");
                        _pendingGameReturnCountdown.getStyleClass().add("pending-game-return-countdown");
                        vBox.getChildren().add(_pendingGameReturnCountdown);
                    }
                    {
                        HBox hBox = new HBox();
                        {
                            Button _pendingGameReturnButton = new Button();
                            this.controller.pendingGameReturnButton = _pendingGameReturnButton;
                            _pendingGameReturnButton.setId("pendingGameReturnButton");
                            // Marked as the default button, so the Enter key can fire it. The
                            // decline button below is marked as the cancel button for the Escape
                            // key.
                            _pendingGameReturnButton.setDefaultButton(true);
                            _pendingGameReturnButton.getStyleClass().add("primary-button");
                            _pendingGameReturnButton.setText(resources.getString("lobby.notification.returnToGame.action"));
                            _pendingGameReturnButton.setOnAction(
                                    e -> {
                                        controller.onPendingGameReturnClicked();
                                    });
                            hBox.getChildren().add(_pendingGameReturnButton);
                        }
                        {
                            Button button = new Button();
                            button.setCancelButton(true);
                            button.setText(resources.getString("lobby.notification.returnToGame.decline"));
                            button.setOnAction(
                                    e -> {
                                        controller.onPendingGameDeclineClicked();
                                    });
                            hBox.getChildren().add(button);
                        }
                        {
                            // Centers the two buttons in the row with 12 pixels between them. The
                            // row is added to the card after both buttons are in it.
                            hBox.setAlignment(Pos.CENTER);
                            hBox.setSpacing(12.0);
                            vBox.getChildren().add(hBox);
                        }
                    }
                    {
                        vBox.setAlignment(Pos.CENTER);
                        vBox.setMaxHeight(Double.NEGATIVE_INFINITY);
                        vBox.setMaxWidth(540.0);
                        vBox.setSpacing(10.0);
                        vBox.getStyleClass().add("pending-game-return-card");
                        {
                            Insets __value = new Insets(18.0, 24.0, 18.0, 24.0);
                            vBox.setPadding(__value);
                        }
                        pane1.getChildren().add(vBox);
                    }
                }
                {
                    // TOP_CENTER alignment with 52 pixels of top padding places the card at the
                    // overlay's top middle. pickOnBounds false keeps the overlay's empty areas
                    // from taking mouse events.
                    pane1.setAlignment(Pos.TOP_CENTER);
                    pane1.setManaged(false);
                    pane1.setMaxHeight(Double.MAX_VALUE);
                    pane1.setMaxWidth(Double.MAX_VALUE);
                    pane1.setPickOnBounds(false);
                    pane1.getStyleClass().add("pending-game-return-overlay");
                    pane1.setVisible(false);
                    {
                        Insets __value = new Insets(52.0, 0.0, 0.0, 0.0);
                        pane1.setPadding(__value);
                    }
                    _root.getChildren().add(pane1);
                }
            }
            {
                // TOP_LEFT anchors any root child smaller than the root to its top-left corner.
                // The 1000 by 750 minimum is 30 pixels taller than the main column's 720 minimum.
                _root.setAlignment(Pos.TOP_LEFT);
                _root.setMinHeight(750.0);
                _root.setMinWidth(1000.0);
                // Recorded only after all three layers are attached, and just before initialize,
                // so getRoot already returns the finished tree when the controller starts up.
                this.setRoot(_root);
            }
            // Runs last, so every controller field set above, including the avatar picker's nested
            // controller and menu item, is already assigned when it runs. This builder calls it
            // explicitly, exactly once per build.
            this.controller.initialize();
        }
    }
}
