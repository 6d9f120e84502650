/*
 * Builds the client lobby screen as a JavaFX node tree in plain code and ties it to a
 * ClientLobbyController. build first picks the controller. It then creates every node from the
 * outer StackPane inward and stores each named node in a matching controller field. Event handlers
 * are lambdas that call controller methods, and localized text comes from the supplied
 * ResourceBundle. Only after the whole tree exists does build store the root and call
 * controller.initialize(), so initialize can rely on every injected field being set. getController
 * and getRoot return null until build has run.
 */
package com.alnofen.client.fx2j.theme.lobby;

import com.alnofen.client.lobby.client.ClientLobbyController;
import com.alnofen.client.ui.controls.LoadingSkeleton;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Keeps the controller and root from the most recent build call. Each build overwrites the stored
 * root, but the controller is replaced only when a controller or a controller factory is passed
 * in.
 */
public class ClientLobbyBuilder implements Fx2jBuilder<ClientLobbyController, StackPane> {

  /**
   * Receives every named node during build through direct field writes, so it must be non-null
   * before the first node is created.
   */
  private ClientLobbyController controller;
  /**
   * Assigned at the end of build, after the whole tree is assembled, so a caller never sees a
   * partly built root.
   */
  private StackPane root;

  /**
   * Returns null until build has chosen a controller.
   */
  @Override
  public ClientLobbyController getController() {
    return controller;
  }

  /**
   * A controller handed in by the caller wins over the factory, and the factory is asked only when
   * none is given. If both are null, the field keeps whatever it held before, which is null on a
   * fresh builder.
   */
  private void setController(ClientLobbyController builderProvidedController,
      Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else {
      if (controllerFactory != null) {
        // The factory is keyed by class, and its result is cast directly, so a factory that
        // returns some other type makes this line throw ClassCastException.
        controller = (ClientLobbyController) controllerFactory.apply(ClientLobbyController.class);
      }
    }
  }

  /**
   * Returns null until build has finished and called setRoot.
   */
  @Override
  public StackPane getRoot() {
    return root;
  }

  private void setRoot(StackPane root) {
    this.root = root;
  }

  /**
   * resources must be non-null and hold every key read below. ResourceBundle.getString throws
   * MissingResourceException for an absent key, which stops the build partway through.
   */
  @Override
  public void build(ClientLobbyController builderProvidedController,
      StackPane builderProvidedRoot, ResourceBundle resources,
      Function<Class<?>, Object> controllerFactory) {
    // Must run before any node is created, because every following block writes a node into a
    // controller field and would fail on a null controller.
    setController(builderProvidedController, controllerFactory);

    // The three children added below stack in insertion order: the scrollable lobby at the bottom,
    // the vote-kick banner above it, and the loading overlay on top.
    StackPane clientLobbyRoot = new StackPane();
    controller.clientLobbyRoot = clientLobbyRoot;
    clientLobbyRoot.setId("clientLobbyRoot");
    {
      ScrollPane lobbyViewport = new ScrollPane();
      controller.lobbyViewport = lobbyViewport;
      lobbyViewport.setId("lobbyViewport");
      // With both fit flags off, the ScrollPane keeps its content at the content's own fixed size
      // and scrolls it, instead of shrinking it to the viewport.
      lobbyViewport.setFitToHeight(false);
      lobbyViewport.setFitToWidth(false);
      lobbyViewport.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      // Pannable lets the user drag the content. Containers further in turn off pickOnBounds, so
      // presses on their empty gaps reach this pane instead of stopping at the container.
      lobbyViewport.setPannable(true);
      lobbyViewport.getStyleClass().add("client-lobby-viewport");
      lobbyViewport.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      {
        StackPane lobbyViewportContent = new StackPane();
        controller.lobbyViewportContent = lobbyViewportContent;
        lobbyViewportContent.setId("lobbyViewportContent");
        {
          // Vertical stack of the fixed-size lobby page: the header on top, with the body below
          // taking the remaining height.
          VBox lobbyLayout = new VBox();
          controller.lobbyLayout = lobbyLayout;
          lobbyLayout.setId("lobbyLayout");
          {
            StackPane clientLobbyHeader = new StackPane();
            controller.clientLobbyHeader = clientLobbyHeader;
            clientLobbyHeader.setId("clientLobbyHeader");
            {
              Label lobbyTitleLabel = new Label();
              controller.lobbyTitleLabel = lobbyTitleLabel;
              lobbyTitleLabel.setId("lobbyTitleLabel");
              lobbyTitleLabel.getStyleClass().add("client-lobby-title");
              lobbyTitleLabel.setText(resources.getString("lobby.title"));
              // StackPane centers children by default, so this pins the title to the left edge
              // while keeping it vertically centered.
              StackPane.setAlignment(lobbyTitleLabel, Pos.CENTER_LEFT);
              clientLobbyHeader.getChildren().add(lobbyTitleLabel);
            }
            // The header never shrinks below 48 px. With lobbyLayout's 998 px inner height, that
            // leaves at most 998 - 48 - 8 spacing = 942 px for lobbyBody.
            clientLobbyHeader.setMinHeight(48.0);
            clientLobbyHeader.getStyleClass().add("header");
            lobbyLayout.getChildren().add(clientLobbyHeader);
          }
          {
            // Two columns side by side: a growing left column and a right column fixed near 336 px
            // wide.
            HBox lobbyBody = new HBox();
            controller.lobbyBody = lobbyBody;
            lobbyBody.setId("lobbyBody");
            {
              // Holds the slots frame above and the chat/observers row below. It alone has Hgrow
              // ALWAYS in lobbyBody, so it takes all width the right column does not use.
              VBox leftColumn = new VBox();
              controller.leftColumn = leftColumn;
              leftColumn.setId("leftColumn");
              {
                VBox slotsFrame = new VBox();
                controller.slotsFrame = slotsFrame;
                slotsFrame.setId("slotsFrame");
                {
                  // Created with no children here; it only carries layout settings (centered, 8 px
                  // gaps) for whatever is placed in it.
                  HBox factionSelector = new HBox();
                  controller.factionSelector = factionSelector;
                  factionSelector.setId("factionSelector");
                  factionSelector.setAlignment(Pos.CENTER);
                  factionSelector.setSpacing(8.0);
                  factionSelector.getStyleClass().add("client-lobby-faction-selector");
                  slotsFrame.getChildren().add(factionSelector);
                }
                {
                  VBox teamsPane = new VBox();
                  controller.teamsPane = teamsPane;
                  teamsPane.setId("teamsPane");
                  // FillWidth together with an unbounded max width lets teamsPane and each of its
                  // children stretch to the full width of slotsFrame.
                  teamsPane.setFillWidth(true);
                  teamsPane.setMaxWidth(Double.POSITIVE_INFINITY);
                  // Snap-to-pixel is off, so these boxes may land on fractional coordinates rather
                  // than being rounded to whole pixels.
                  teamsPane.setSnapToPixel(false);
                  teamsPane.setSpacing(1.0);
                  teamsPane.getStyleClass().add("client-lobby-teams");
                  StackPane.setAlignment(teamsPane, Pos.TOP_LEFT);
                  slotsFrame.getChildren().add(teamsPane);
                }
                slotsFrame.setAlignment(Pos.TOP_LEFT);
                slotsFrame.setSnapToPixel(false);
                slotsFrame.getStyleClass().add("client-lobby-fa-frame");
                slotsFrame.getStyleClass().add("client-lobby-slots-frame");
                // Vgrow ALWAYS gives slotsFrame all the spare height in leftColumn, so the chat
                // row below stays at its preferred height.
                VBox.setVgrow(slotsFrame, Priority.ALWAYS);
                // Insets take top, right, bottom, left, so this is a 44 px gap only below the
                // slots frame. The map frame in the right column uses the same 44 px bottom
                // margin.
                Insets slotsFrameMargin = new Insets(0.0, 0.0, 44.0, 0.0);
                VBox.setMargin(slotsFrame, slotsFrameMargin);
                leftColumn.getChildren().add(slotsFrame);
              }
              {
                // Row holding chat and observers. When only chat is managed, the 48 px spacing is
                // not applied, because HBox adds spacing only between managed children.
                HBox bottomPanelsRow = new HBox();
                controller.bottomPanelsRow = bottomPanelsRow;
                bottomPanelsRow.setId("bottomPanelsRow");
                {
                  VBox chatFrame = new VBox();
                  controller.chatFrame = chatFrame;
                  chatFrame.setId("chatFrame");
                  {
                    Label chatTitleLabel = new Label();
                    chatTitleLabel.getStyleClass().add("client-lobby-section-title");
                    chatTitleLabel.setText(resources.getString("lobby.chat"));
                    chatFrame.getChildren().add(chatTitleLabel);
                  }
                  {
                    // StackPane lets the new-message button float over the lower-right corner of
                    // the chat list instead of taking its own row.
                    StackPane chatBody = new StackPane();
                    controller.chatBody = chatBody;
                    chatBody.setId("chatBody");
                    {
                      ListView chatListView = new ListView();
                      controller.chatListView = chatListView;
                      chatListView.setId("chatListView");
                      // An unbounded max size lets the list fill the whole chatBody, so the
                      // overlaid button sits on top of the list area.
                      chatListView.setMaxHeight(Double.POSITIVE_INFINITY);
                      chatListView.setMaxWidth(Double.POSITIVE_INFINITY);
                      chatListView.getStyleClass().add("client-lobby-chat");
                      chatBody.getChildren().add(chatListView);
                    }
                    {
                      Button chatNewMessageButton = new Button();
                      controller.chatNewMessageButton = chatNewMessageButton;
                      chatNewMessageButton.setId("chatNewMessageButton");
                      // Keeps Tab navigation from landing on the floating button, so focus moves
                      // from the list straight to the chat input.
                      chatNewMessageButton.setFocusTraversable(false);
                      chatNewMessageButton.getStyleClass().add("client-lobby-new-message");
                      // Starts hidden. When it is made visible and pressed, it calls
                      // onScrollToLatestMessage.
                      chatNewMessageButton
                          .setVisible(false);
                      chatNewMessageButton.setOnAction(event -> controller.onScrollToLatestMessage());
                      StackPane.setAlignment(chatNewMessageButton, Pos.BOTTOM_RIGHT);
                      // Insets order is top, right, bottom, left, so the button sits 10 px in from
                      // the right edge and 8 px up from the bottom.
                      Insets chatNewMessageMargin = new Insets(0.0, 10.0, 8.0, 0.0);
                      StackPane.setMargin(chatNewMessageButton, chatNewMessageMargin);
                      chatBody.getChildren().add(chatNewMessageButton);
                    }
                    // The chat area can shrink to 200 px and prefers 225 px, the same pair the
                    // observers pane uses, so both bottom panels start at equal heights.
                    chatBody.setMinHeight(200.0);
                    chatBody.setPrefHeight(225.0);
                    chatFrame.getChildren().add(chatBody);
                  }
                  {
                    HBox chatInputRow = new HBox();
                    {
                      TextField chatInput = new TextField();
                      controller.chatInput = chatInput;
                      chatInput.setId("chatInput");
                      chatInput.setPromptText(resources.getString("chat.messagePrompt"));
                      chatInput.getStyleClass().add("client-lobby-chat-input");
                      // TextField fires onAction on Enter, so pressing Enter in the input calls
                      // onSendMessage.
                      chatInput.setOnAction(event -> controller.onSendMessage());
                      // The input takes all row width the emoticons button does not need.
                      HBox.setHgrow(chatInput, Priority.ALWAYS);
                      chatInputRow.getChildren().add(chatInput);
                    }
                    {
                      Button emoticonsButton = new Button();
                      controller.emoticonsButton = emoticonsButton;
                      emoticonsButton.setId("emoticonsButton");
                      // Turns off underscore mnemonic handling for this button's text. The visible
                      // content is the graphic set below.
                      emoticonsButton.setMnemonicParsing(false);
                      emoticonsButton.getStyleClass().add("open-emoticons-window");
                      emoticonsButton.getStyleClass().add("client-lobby-emoticons-button");
                      {
                        // An empty Region whose look comes entirely from these four style classes
                        // in the stylesheet. It is used as the button graphic.
                        Region emoticonsIcon = new Region();
                        emoticonsIcon.getStyleClass().add("icon");
                        emoticonsIcon.getStyleClass().add("icon24x24");
                        emoticonsIcon.getStyleClass().add("interacting-icon");
                        emoticonsIcon.getStyleClass().add("friend-icon");
                        emoticonsButton.setGraphic(emoticonsIcon);
                      }
                      emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
                      chatInputRow.getChildren().add(emoticonsButton);
                    }
                    chatInputRow.setAlignment(Pos.CENTER_LEFT);
                    chatInputRow.getStyleClass().add("client-lobby-chat-input-row");
                    chatFrame.getChildren().add(chatInputRow);
                  }
                  chatFrame.setSpacing(2.0);
                  chatFrame.getStyleClass().add("client-lobby-fa-frame");
                  chatFrame.getStyleClass().add("client-lobby-chat-frame");
                  // Hgrow ALWAYS makes chat take the leftover width. At leftColumn's 752 px, chat
                  // gets all 752 while observers are unmanaged, and 752 - 48 - 225 = 479 px once
                  // the 225 px observers column is managed.
                  HBox.setHgrow(chatFrame, Priority.ALWAYS);
                  bottomPanelsRow.getChildren().add(chatFrame);
                }
                {
                  VBox observersColumn = new VBox();
                  controller.observersColumn = observersColumn;
                  observersColumn.setId("observersColumn");
                  {
                    Label observersTitleLabel = new Label();
                    observersTitleLabel.getStyleClass().add("client-lobby-section-title");
                    observersTitleLabel.setText(resources.getString("lobby.observers"));
                    observersColumn.getChildren().add(observersTitleLabel);
                  }
                  {
                    VBox observersPane = new VBox();
                    controller.observersPane = observersPane;
                    observersPane.setId("observersPane");
                    // Unbounded max height plus Vgrow ALWAYS lets the list of observers fill any
                    // height the column gets beyond its 225 px preference.
                    observersPane.setMaxHeight(Double.POSITIVE_INFINITY);
                    observersPane.setMinHeight(200.0);
                    observersPane.setPrefHeight(225.0);
                    observersPane.setSpacing(2.0);
                    observersPane.getStyleClass().add("client-lobby-observers");
                    VBox.setVgrow(observersPane, Priority.ALWAYS);
                    observersColumn.getChildren().add(observersPane);
                  }
                  // Unmanaged and invisible together make the column take no space and not be
                  // seen. Both flags have to be switched back for it to appear and push the chat
                  // frame narrower.
                  observersColumn.setManaged(false);
                  observersColumn.setMaxWidth(240.0);
                  observersColumn.setMinWidth(215.0);
                  observersColumn.setPrefWidth(225.0);
                  observersColumn.setSpacing(2.0);
                  observersColumn.getStyleClass().add("client-lobby-fa-frame");
                  observersColumn.getStyleClass().add("client-lobby-observers-frame");
                  observersColumn.setVisible(false);
                  bottomPanelsRow.getChildren().add(observersColumn);
                }
                bottomPanelsRow.setAlignment(Pos.TOP_LEFT);
                // With fill-height off, chat and observers keep their preferred heights instead of
                // being stretched to the tallest child.
                bottomPanelsRow.setFillHeight(false);
                // Presses on empty parts of the row fall through to the nodes behind it rather
                // than being taken by the row's bounds.
                bottomPanelsRow.setPickOnBounds(false);
                bottomPanelsRow.setSpacing(48.0);
                leftColumn.getChildren().add(bottomPanelsRow);
              }
              leftColumn.setPickOnBounds(false);
              leftColumn.setSpacing(6.0);
              HBox.setHgrow(leftColumn, Priority.ALWAYS);
              lobbyBody.getChildren().add(leftColumn);
            }
            {
              // Alignment TOP_CENTER centers the narrower 300 px frames inside the column's 336 px
              // width.
              VBox rightColumn = new VBox();
              controller.rightColumn = rightColumn;
              rightColumn.setId("rightColumn");
              {
                StackPane mapFrame = new StackPane();
                controller.mapFrame = mapFrame;
                mapFrame.setId("mapFrame");
                {
                  ImageView mapPreviewView = new ImageView();
                  controller.mapPreviewView = mapPreviewView;
                  mapPreviewView.setId("mapPreviewView");
                  // The image is scaled to fit a 300 x 300 box with its aspect ratio kept. For
                  // example, a 512 x 256 image displays at 300 x 150.
                  mapPreviewView.setFitHeight(300.0);
                  mapPreviewView.setFitWidth(300.0);
                  mapPreviewView.setPreserveRatio(true);
                  // Smoothing off scales the image with the faster, lower-quality filter instead
                  // of a smoothing one.
                  mapPreviewView.setSmooth(false);
                  mapPreviewView.getStyleClass().add("client-lobby-map-preview");
                  mapPreviewView.getStyleClass().add("map-preview");
                  mapFrame.getChildren().add(mapPreviewView);
                }
                {
                  // Added after the image, so it lies on top and receives the clicks. Its fixed
                  // 300 x 300 size covers the full fit box even when the scaled image is shorter,
                  // as in the 300 x 150 case.
                  Pane mapClickOverlay = new Pane();
                  controller.mapClickOverlay = mapClickOverlay;
                  mapClickOverlay.setId("mapClickOverlay");
                  mapClickOverlay.setMaxHeight(300.0);
                  mapClickOverlay.setMaxWidth(300.0);
                  mapClickOverlay.setMinHeight(300.0);
                  mapClickOverlay.setMinWidth(300.0);
                  mapClickOverlay.setPrefHeight(300.0);
                  mapClickOverlay.setPrefWidth(300.0);
                  mapClickOverlay.getStyleClass().add("clickable");
                  // Any click on the overlay calls onMapPreviewClicked. No button or click count
                  // is checked here.
                  mapClickOverlay.setOnMouseClicked(event -> controller.onMapPreviewClicked());
                  StackPane.setAlignment(mapClickOverlay, Pos.CENTER);
                  mapFrame.getChildren().add(mapClickOverlay);
                }
                // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the frame is never
                // stretched past its preferred size and stays wrapped tightly around the 300 px
                // content.
                mapFrame.setMaxHeight(Double.NEGATIVE_INFINITY);
                mapFrame.setMaxWidth(Double.NEGATIVE_INFINITY);
                mapFrame.getStyleClass().add("client-lobby-fa-frame");
                mapFrame.getStyleClass().add("client-lobby-map-frame");
                Insets mapFrameMargin = new Insets(0.0, 0.0, 44.0, 0.0);
                VBox.setMargin(mapFrame, mapFrameMargin);
                rightColumn.getChildren().add(mapFrame);
              }
              {
                VBox detailsFrame = new VBox();
                controller.detailsFrame = detailsFrame;
                detailsFrame.setId("detailsFrame");
                {
                  Label mapNameLabel = new Label();
                  controller.mapNameLabel = mapNameLabel;
                  mapNameLabel.setId("mapNameLabel");
                  // Min, pref and max all at 300 fix the width. Wrap text then lets a long map
                  // name break onto more lines, growing in height instead of being cut off.
                  mapNameLabel.setMaxWidth(300.0);
                  mapNameLabel.setMinWidth(300.0);
                  mapNameLabel.setPrefWidth(300.0);
                  mapNameLabel.getStyleClass().add("client-lobby-map-name");
                  mapNameLabel.setWrapText(true);
                  detailsFrame.getChildren().add(mapNameLabel);
                }
                {
                  VBox gameOptionsPane = new VBox();
                  controller.gameOptionsPane = gameOptionsPane;
                  gameOptionsPane.setId("gameOptionsPane");
                  gameOptionsPane.setAlignment(Pos.TOP_LEFT);
                  // Hidden and unmanaged, so the details frame shows only the map name until both
                  // flags are switched on.
                  gameOptionsPane.setManaged(false);
                  gameOptionsPane.setMaxWidth(300.0);
                  gameOptionsPane.setMinWidth(300.0);
                  gameOptionsPane.setPrefWidth(300.0);
                  gameOptionsPane.setSpacing(2.0);
                  gameOptionsPane.getStyleClass().add("client-lobby-options-info");
                  gameOptionsPane.setVisible(false);
                  detailsFrame.getChildren().add(gameOptionsPane);
                }
                detailsFrame.setAlignment(Pos.TOP_LEFT);
                detailsFrame.setMaxWidth(300.0);
                detailsFrame.setMinWidth(300.0);
                detailsFrame.setPrefWidth(300.0);
                detailsFrame.setSpacing(2.0);
                detailsFrame.getStyleClass().add("client-lobby-fa-frame");
                detailsFrame.getStyleClass().add("client-lobby-details-frame");
                rightColumn.getChildren().add(detailsFrame);
              }
              {
                ListView uiModsListView = new ListView();
                controller.uiModsListView = uiModsListView;
                uiModsListView.setId("uiModsListView");
                // Hidden and unmanaged, so the list takes no space in the right column.
                uiModsListView.setManaged(false);
                uiModsListView.setVisible(false);
                rightColumn.getChildren().add(uiModsListView);
              }
              {
                // Four-row grid. Row 0 holds uiMods in column 0 and cpu in column 1. Rows 1 and 2
                // hold observer and settings, each spanning both columns. Row 3 holds leave in
                // column 0 and start in column 1.
                GridPane actionsPane = new GridPane();
                controller.actionsPane = actionsPane;
                actionsPane.setId("actionsPane");
                {
                  Button uiModsButton = new Button();
                  controller.uiModsButton = uiModsButton;
                  uiModsButton.setId("uiModsButton");
                  uiModsButton.getStyleClass().add("client-lobby-button");
                  uiModsButton.setText(resources.getString("lobby.uiMods"));
                  // Of the six action buttons, this is the only one given a handler in this
                  // builder.
                  uiModsButton.setOnAction(event -> controller.onShowUiMods());
                  GridPane.setColumnIndex(uiModsButton, 0);
                  GridPane.setRowIndex(uiModsButton, 0);
                  actionsPane.getChildren().add(uiModsButton);
                }
                {
                  Button cpuButton = new Button();
                  controller.cpuButton = cpuButton;
                  cpuButton.setId("cpuButton");
                  cpuButton.getStyleClass().add("client-lobby-button");
                  cpuButton.setText(resources.getString("lobby.cpuTest"));
                  GridPane.setColumnIndex(cpuButton, 1);
                  GridPane.setRowIndex(cpuButton, 0);
                  actionsPane.getChildren().add(cpuButton);
                }
                {
                  Button observerButton = new Button();
                  controller.observerButton = observerButton;
                  observerButton.setId("observerButton");
                  observerButton.getStyleClass().add("client-lobby-button");
                  observerButton.setText(resources.getString("lobby.becomeObserver"));
                  // No column index is set, so GridPane's default column 0 applies, and the span
                  // of 2 covers both columns.
                  GridPane.setColumnSpan(observerButton, 2);
                  GridPane.setRowIndex(observerButton, 1);
                  actionsPane.getChildren().add(observerButton);
                }
                {
                  Button settingsButton = new Button();
                  controller.settingsButton = settingsButton;
                  settingsButton.setId("settingsButton");
                  settingsButton.getStyleClass().add("client-lobby-button");
                  settingsButton.setText(resources.getString("lobby.settings"));
                  GridPane.setColumnSpan(settingsButton, 2);
                  GridPane.setRowIndex(settingsButton, 2);
                  actionsPane.getChildren().add(settingsButton);
                }
                {
                  Button leaveButton = new Button();
                  controller.leaveButton = leaveButton;
                  leaveButton.setId("leaveButton");
                  leaveButton.getStyleClass().add("client-lobby-button");
                  leaveButton.getStyleClass().add("client-lobby-leave");
                  leaveButton.setText(resources.getString("lobby.leave"));
                  GridPane.setColumnIndex(leaveButton, 0);
                  GridPane.setRowIndex(leaveButton, 3);
                  actionsPane.getChildren().add(leaveButton);
                }
                {
                  Button startButton = new Button();
                  controller.startButton = startButton;
                  startButton.setId("startButton");
                  // Unmanaged and invisible, so row 3 shows only the leave button, and column 1 is
                  // laid out as if the start button were absent.
                  startButton.setManaged(false);
                  startButton.getStyleClass().add("client-lobby-button");
                  startButton.getStyleClass().add("client-lobby-start");
                  startButton.setText(resources.getString("lobby.start"));
                  startButton.setVisible(false);
                  GridPane.setColumnIndex(startButton, 1);
                  GridPane.setRowIndex(startButton, 3);
                  actionsPane.getChildren().add(startButton);
                }
                actionsPane.setAlignment(Pos.TOP_CENTER);
                // 6 px gaps both between columns and between rows.
                actionsPane.setHgap(6.0);
                actionsPane.getStyleClass().add("client-lobby-actions");
                actionsPane.setVgap(6.0);
                rightColumn.getChildren().add(actionsPane);
              }
              rightColumn.setAlignment(Pos.TOP_CENTER);
              // Minimum and preferred width are both 336, and the column has no Hgrow, so
              // lobbyBody keeps it at 336 and gives all extra width to the left column.
              rightColumn.setMaxWidth(340.0);
              rightColumn.setMinWidth(336.0);
              rightColumn.setPickOnBounds(false);
              rightColumn.setPrefWidth(336.0);
              rightColumn.setSpacing(6.0);
              rightColumn.getStyleClass().add("client-lobby-map-pane");
              lobbyBody.getChildren().add(rightColumn);
            }
            // Inner width is 1160 - 12 - 12 = 1136 px. Subtracting the 336 px right column and the
            // 48 px spacing leaves 752 px for the left column.
            lobbyBody.setPickOnBounds(false);
            lobbyBody.setSpacing(48.0);
            VBox.setVgrow(lobbyBody, Priority.ALWAYS);
            lobbyLayout.getChildren().add(lobbyBody);
          }
          // Min, pref and max are all equal, which pins the page at 1160 x 1080 whatever size the
          // window is. The ScrollPane scrolls whenever the viewport is smaller than that.
          lobbyLayout.setMaxHeight(1080.0);
          lobbyLayout.setMaxWidth(1160.0);
          lobbyLayout.setMinHeight(1080.0);
          lobbyLayout.setMinWidth(1160.0);
          lobbyLayout.setPickOnBounds(false);
          lobbyLayout.setPrefHeight(1080.0);
          lobbyLayout.setPrefWidth(1160.0);
          lobbyLayout.setSpacing(8.0);
          // Padding order is top, right, bottom, left: a 72 px top band, 12 px sides and a 10 px
          // bottom, leaving 1136 x 998 for the header and body.
          Insets lobbyLayoutPadding = new Insets(72.0, 12.0, 10.0, 12.0);
          lobbyLayout.setPadding(lobbyLayoutPadding);
          lobbyViewportContent.getChildren().add(lobbyLayout);
        }
        // Centers the fixed-size page whenever this pane is given more room than 1160 x 1080.
        lobbyViewportContent.setAlignment(Pos.CENTER);
        lobbyViewportContent.setPickOnBounds(false);
        lobbyViewport.setContent(lobbyViewportContent);
        clientLobbyRoot.getChildren().add(lobbyViewport);
      }
      {
        // Vote-kick banner stacked above the scrollable lobby. It stays outside the ScrollPane, so
        // scrolling does not move it.
        VBox voteKickPane = new VBox();
        controller.voteKickPane = voteKickPane;
        voteKickPane.setId("voteKickPane");
        {
          Label voteKickLabel = new Label();
          controller.voteKickLabel = voteKickLabel;
          voteKickLabel.setId("voteKickLabel");
          // An inline style sets the move cursor over the title label only. The tooltip below adds
          // a localized hint text.
          voteKickLabel.setStyle("-fx-cursor: move;");
          voteKickLabel.getStyleClass().add("client-lobby-vote-label");
          voteKickLabel.setText(resources.getString("lobby.voteKick.title"));
          voteKickLabel.setWrapText(true);
          {
            Tooltip voteKickTooltip = new Tooltip();
            voteKickTooltip
                .setText(
                    resources.getString("lobby.voteKick.move"));
            voteKickLabel.setTooltip(voteKickTooltip);
          }
          voteKickPane.getChildren().add(voteKickLabel);
        }
        {
          Label voteKickTimeLabel = new Label();
          controller.voteKickTimeLabel = voteKickTimeLabel;
          voteKickTimeLabel.setId("voteKickTimeLabel");
          voteKickTimeLabel.getStyleClass().add("client-lobby-vote-label");
          voteKickPane.getChildren().add(voteKickTimeLabel);
        }
        {
          HBox voteKickButtons = new HBox();
          {
            Button voteKickYesButton = new Button();
            controller.voteKickYesButton = voteKickYesButton;
            voteKickYesButton.setId("voteKickYesButton");
            voteKickYesButton.getStyleClass().add("client-lobby-vote-yes");
            voteKickYesButton.setText(resources.getString("lobby.voteKick.yes"));
            // Yes and No each call their own controller method. The banner does not hide itself
            // here after either press.
            voteKickYesButton.setOnAction(event -> controller.onVoteKickYes());
            voteKickButtons.getChildren().add(voteKickYesButton);
          }
          {
            Button voteKickNoButton = new Button();
            controller.voteKickNoButton = voteKickNoButton;
            voteKickNoButton.setId("voteKickNoButton");
            voteKickNoButton.getStyleClass().add("client-lobby-vote-no");
            voteKickNoButton.setText(resources.getString("lobby.voteKick.no"));
            voteKickNoButton.setOnAction(event -> controller.onVoteKickNo());
            voteKickButtons.getChildren().add(voteKickNoButton);
          }
          voteKickButtons.setAlignment(Pos.CENTER);
          voteKickButtons.setSpacing(10.0);
          voteKickPane.getChildren().add(voteKickButtons);
        }
        voteKickPane.setAlignment(Pos.CENTER);
        // Unmanaged, so the root StackPane neither sizes nor positions the banner. The center
        // alignment and the 520 px max width take effect only once it is managed again.
        voteKickPane.setManaged(false);
        // USE_PREF_SIZE as max height keeps a managed banner at its content height instead of
        // being stretched to the root's full height.
        voteKickPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        voteKickPane.setMaxWidth(520.0);
        voteKickPane.setSpacing(8.0);
        voteKickPane.getStyleClass().add("client-lobby-vote-banner");
        voteKickPane.setVisible(false);
        StackPane.setAlignment(voteKickPane, Pos.CENTER);
        clientLobbyRoot.getChildren().add(voteKickPane);
      }
      {
        // Topmost child of the root and never hidden in this builder, so at the end of build it
        // covers the lobby and vote banner beneath it.
        StackPane initialLoadingOverlay = new StackPane();
        controller.initialLoadingOverlay = initialLoadingOverlay;
        initialLoadingOverlay.setId("initialLoadingOverlay");
        {
          LoadingSkeleton loadingSkeleton = new LoadingSkeleton();
          initialLoadingOverlay.getChildren().add(loadingSkeleton);
        }
        initialLoadingOverlay.getStyleClass().add("client-lobby-initial-loading");
        clientLobbyRoot.getChildren().add(initialLoadingOverlay);
      }
      // Preferred size is 1280 x 960 against the page's 1160 x 1080. At that size, 120 px of spare
      // width sits around the page and 120 px of height must be scrolled. At the 1000 x 720
      // minimum, both scroll bars are needed.
      clientLobbyRoot.setAlignment(Pos.CENTER);
      clientLobbyRoot.setMinHeight(720.0);
      clientLobbyRoot.setMinWidth(1000.0);
      clientLobbyRoot.setPrefHeight(960.0);
      clientLobbyRoot.setPrefWidth(1280.0);
      clientLobbyRoot.getStyleClass().add("client-lobby-root");
    }

    // Stored only after every child has been added, so getRoot returns the finished tree.
    setRoot(clientLobbyRoot);

    // Runs last, because initialize may use any node field set above and the tree is complete only
    // at this point.
    controller.initialize();
  }
}
