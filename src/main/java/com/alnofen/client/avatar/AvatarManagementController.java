/*
 * Runs a moderator screen for avatars. One table lists avatars; a second lists the player
 * assignments of the avatar selected in the first. Each server call goes through
 * AvatarManagementService and returns a future, and every result or failure is passed back through
 * Platform.runLater before the avatar list or the assignment list is changed. Selecting an avatar
 * loads its assignments. Removing an assignment records its id as a tombstone so that later loads
 * keep hiding it. The add, edit and assign actions open dialogs built by createAvatarDialogStage,
 * and a successful save or assignment reloads all avatars.
 */
package com.alnofen.client.avatar;

import ch.micheljung.fxwindow.FxStage;

import com.alnofen.client.domain.AvatarAssignmentBean;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Lombok builds the constructor from the final fields that have no initializer, so Spring injects
 * the seven services and I18n. deletedAssignmentIds and avatarAssignments are created here and are
 * not injected.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class AvatarManagementController extends AbstractViewController<SplitPane> {

  private final AvatarManagementService avatarManagementService;
  private final AvatarService avatarService;
  private final UiService uiService;
  private final ModeratorService moderatorService;
  private final NotificationService notificationService;
  private final PlayerService playerService;
  private final I18n i18n;

  /**
   * Tombstones: ids of assignments whose removal the user confirmed. loadAvatarAssignments drops
   * them from every later result, so a stale cached or server response cannot bring a removed row
   * back. An id leaves the set only when its removal fails, and the whole set is cleared only on
   * the no-permissions path of onRefreshAllAvatars. The set is a plain HashSet; onRemoveAssignment
   * (run from a button action) and runLater blocks are the only places that read or write it.
   */
  private final Set<Integer> deletedAssignmentIds = new HashSet<>();

  @Override
  public SplitPane getRoot() {
    return root;
  }

  public SplitPane root;

  public RadioButton showAllAvatarsRadioButton;
  public RadioButton searchAvatarsByIdRadioButton;
  public RadioButton searchAvatarsByTooltipRadioButton;
  public RadioButton searchAvatarsByAssignedUserRadioButton;
  public TextField searchAvatarsTextField;
  public Button searchAvatarsButton;
  public Button addAvatarButton;
  public Button editAvatarButton;
  public Button deleteAvatarButton;
  public Button assignAvatarButton;

  public TableView<AvatarBean> avatarTableView;
  public TableView<AvatarAssignmentBean> avatarAssignmentTableView;

  /**
   * Only itemList is ever written. filteredItemList wraps it, and a SortedList wraps that for
   * display. No predicate is set in this class, so every item passes the filter.
   */
  private ObservableList<AvatarBean> itemList;
  private FilteredList<AvatarBean> filteredItemList;
  /**
   * Backs the assignment table. Each load replaces its contents instead of merging into them.
   */
  private final ObservableList<AvatarAssignmentBean> avatarAssignments =
      FXCollections.observableArrayList();

  @Override
  @FXML
  public void initialize() {
    // The toggle group keeps the four search modes mutually exclusive. onSearchAvatars reads which
    // one is selected, and "show all" is the default.
    final ToggleGroup searchToggleGroup = new ToggleGroup();
    showAllAvatarsRadioButton.setToggleGroup(searchToggleGroup);
    searchAvatarsByIdRadioButton.setToggleGroup(searchToggleGroup);
    searchAvatarsByTooltipRadioButton.setToggleGroup(searchToggleGroup);
    searchAvatarsByAssignedUserRadioButton.setToggleGroup(searchToggleGroup);
    showAllAvatarsRadioButton.setSelected(true);

    // Edit, delete and assign each need a selected avatar, so they stay disabled while the
    // selection is null.
    editAvatarButton
        .disableProperty()
        .bind(avatarTableView.getSelectionModel().selectedItemProperty().isNull());
    deleteAvatarButton
        .disableProperty()
        .bind(avatarTableView.getSelectionModel().selectedItemProperty().isNull());
    assignAvatarButton
        .disableProperty()
        .bind(avatarTableView.getSelectionModel().selectedItemProperty().isNull());

    // The table shows the sorted view. Because its comparator follows the table's, clicking a
    // column header sorts the display without reordering itemList. That is why onEditAvatar can
    // search itemList and replace an entry at its own index there.
    itemList = FXCollections.observableArrayList();
    filteredItemList = new FilteredList<>(itemList);
    final SortedList<AvatarBean> sortedItemList = new SortedList<>(filteredItemList);
    sortedItemList.comparatorProperty().bind(avatarTableView.comparatorProperty());
    buildAvatarTableView(avatarTableView, sortedItemList);

    avatarAssignmentTableView.setItems(avatarAssignments);
    buildAvatarAssignmentTableView(avatarAssignmentTableView);

    // The old rows are cleared before the load starts, so assignments of the previous avatar never
    // appear under the new one while the request is in flight. Clearing the selection leaves the
    // assignment table empty.
    avatarTableView
        .getSelectionModel()
        .selectedItemProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              avatarAssignments.clear();
              if (newValue != null) {
                // Passing true skips the service cache, so each selection fetches fresh
                // assignments.
                loadAvatarAssignments(newValue, true);
              }
            });

    // Loads the first avatar list as soon as the view is set up. This step relies on itemList
    // having been created above.
    onRefreshAllAvatars();
  }

  /**
   * Adds five columns to the given table. Each column turns a bean field into text, and a missing
   * id, URL or time shows as an empty cell. Columns are appended, so calling this twice on one
   * table would duplicate them.
   */
  private void buildAvatarTableView(
      final TableView<AvatarBean> tableView, final ObservableList<AvatarBean> items) {
    tableView.setItems(items);

    final TableColumn<AvatarBean, String> idColumn =
        new TableColumn<>(i18n.get("avatarManagement.table.id"));
    idColumn.setCellValueFactory(
        param -> {
          final Integer id = param.getValue().getId();
          return new SimpleObjectProperty<>(id != null ? String.valueOf(id) : "");
        });
    tableView.getColumns().add(idColumn);

    final TableColumn<AvatarBean, AvatarBean> previewColumn =
        new TableColumn<>(i18n.get("avatarManagement.table.preview"));
    // The preview column gets the whole bean, not a field, so its cell can ask AvatarService for
    // the image.
    previewColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue()));
    previewColumn.setCellFactory(
        column ->
            new TableCell<AvatarBean, AvatarBean>() {
              private final ImageView imageView = new ImageView();
              // The bean this reused cell currently shows. Repeated updateItem calls for the same
              // avatar (compared with equals) return early instead of loading the image again.
              private AvatarBean currentAvatar;

              {
                // The image is scaled into a 40 by 20 box with its aspect ratio kept. For example,
                // an 80 by 80 image is drawn at 20 by 20 because the height limit applies first.
                imageView.setFitWidth(40.0);
                imageView.setFitHeight(20.0);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);
                setGraphic(imageView);
              }

              @Override
              protected void updateItem(final AvatarBean avatar, final boolean empty) {
                super.updateItem(avatar, empty);
                // Empty rows drop both the image and the remembered bean. Without this, a recycled
                // cell would show the previous row's avatar, and its next item could wrongly match
                // currentAvatar.
                if (empty || avatar == null) {
                  imageView.setImage(null);
                  currentAvatar = null;
                } else {
                  if (avatar.equals(currentAvatar)) {
                    return;
                  }
                  currentAvatar = avatar;
                  final Image cachedImage = avatarService.loadAvatar(avatar);
                  if (cachedImage != null) {
                    imageView.setImage(cachedImage);
                  } else {
                    // A null image from loadAvatar clears the view rather than leaving the image
                    // of whatever avatar this cell showed before.
                    imageView.setImage(null);
                  }
                }
              }
            });
    tableView.getColumns().add(previewColumn);

    final TableColumn<AvatarBean, String> tooltipColumn =
        new TableColumn<>(i18n.get("avatarManagement.table.tooltip"));
    // This column binds to the bean's live description property, so later changes to the bean
    // appear at once. The other columns take a one-time string snapshot.
    tooltipColumn.setCellValueFactory(param -> param.getValue().descriptionProperty());
    tableView.getColumns().add(tooltipColumn);

    final TableColumn<AvatarBean, String> urlColumn =
        new TableColumn<>(i18n.get("avatarManagement.table.url"));
    urlColumn.setCellValueFactory(
        param -> {
          final URL url = param.getValue().getUrl();
          return new SimpleObjectProperty<>(url != null ? url.toString() : "");
        });
    tableView.getColumns().add(urlColumn);

    final TableColumn<AvatarBean, String> createdColumn =
        new TableColumn<>(i18n.get("avatarManagement.table.created"));
    // The time is printed as year-month-day followed by 24-hour time to the second, using the
    // fields of the OffsetDateTime as stored. No zone conversion is applied.
    createdColumn.setCellValueFactory(
        param -> {
          final java.time.OffsetDateTime createTime = param.getValue().getCreateTime();
          if (createTime != null) {
            return new SimpleObjectProperty<>(
                createTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
          }
          return new SimpleObjectProperty<>("");
        });
    tableView.getColumns().add(createdColumn);

    // The constrained policy shares the table width among the columns, so no horizontal scroll bar
    // appears.
    tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
  }

  /**
   * Builds the assignment table's columns. The items list is set by initialize, not here. Ids show
   * as empty text when the assignment, the player or the player id is null.
   */
  private void buildAvatarAssignmentTableView(final TableView<AvatarAssignmentBean> tableView) {
    final TableColumn<AvatarAssignmentBean, String> idColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.id"));
    idColumn.setCellValueFactory(
        param -> {
          final Integer id = param.getValue().getId();
          return new SimpleObjectProperty<>(id != null ? String.valueOf(id) : "");
        });
    tableView.getColumns().add(idColumn);

    final TableColumn<AvatarAssignmentBean, String> userIdColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.userId"));
    userIdColumn.setCellValueFactory(
        param -> {
          final PlayerBean player = param.getValue().getPlayer();
          return new SimpleObjectProperty<>(
              player != null && player.getId() != null ? String.valueOf(player.getId()) : "");
        });
    tableView.getColumns().add(userIdColumn);

    final TableColumn<AvatarAssignmentBean, String> userNameColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.userName"));
    userNameColumn.setCellValueFactory(
        param -> {
          final PlayerBean player = param.getValue().getPlayer();
          return new SimpleObjectProperty<>(player != null ? player.getUsername() : "");
        });
    tableView.getColumns().add(userNameColumn);

    final TableColumn<AvatarAssignmentBean, String> selectedColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.selected"));
    selectedColumn.setCellValueFactory(
        param -> {
          // A null selected flag is shown the same as false.
          final Boolean selected = param.getValue().getSelected();
          return new SimpleObjectProperty<>(
              (selected != null && selected) ? i18n.get("yes") : i18n.get("no"));
        });
    tableView.getColumns().add(selectedColumn);

    final TableColumn<AvatarAssignmentBean, String> expiresAtColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.expiresAt"));
    expiresAtColumn.setCellValueFactory(
        param -> {
          final java.time.OffsetDateTime expiresAt = param.getValue().getExpiresAt();
          if (expiresAt != null) {
            return new SimpleObjectProperty<>(
                expiresAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
          }
          // A missing expiry shows the localized "never" text rather than an empty cell, so a null
          // expiry reads as a permanent assignment.
          return new SimpleObjectProperty<>(i18n.get("avatarManagement.assignments.never"));
        });
    tableView.getColumns().add(expiresAtColumn);

    final TableColumn<AvatarAssignmentBean, String> assignedAtColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.assignedAt"));
    assignedAtColumn.setCellValueFactory(
        param -> {
          final java.time.OffsetDateTime createTime = param.getValue().getCreateTime();
          if (createTime != null) {
            return new SimpleObjectProperty<>(
                createTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
          }
          return new SimpleObjectProperty<>("");
        });
    tableView.getColumns().add(assignedAtColumn);

    final TableColumn<AvatarAssignmentBean, AvatarAssignmentBean> removeColumn =
        new TableColumn<>(i18n.get("avatarManagement.assignments.table.remove"));
    // The remove column also gets the whole bean, so that a non-empty item tells updateItem to
    // show the button.
    removeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue()));
    removeColumn.setCellFactory(
        column ->
            new TableCell<AvatarAssignmentBean, AvatarAssignmentBean>() {
              // There is one button per cell, not per assignment. Because cells are reused, the
              // handler reads getItem() at click time to act on the row the cell holds now.
              private final Button removeButton =
                  new Button(i18n.get("avatarManagement.assignments.remove"));

              {
                removeButton.setOnAction(
                    event -> {
                      final AvatarAssignmentBean assignment = getItem();
                      if (assignment != null) {
                        onRemoveAssignment(assignment);
                      }
                    });
                removeButton.setStyle("-fx-text-fill: rgb(200, 10, 10);");
              }

              @Override
              protected void updateItem(
                  final AvatarAssignmentBean item, final boolean empty) {
                super.updateItem(item, empty);
                // Empty rows hide the button, so a click can never reach onRemoveAssignment
                // without an item.
                if (empty || item == null) {
                  setGraphic(null);
                } else {
                  setGraphic(removeButton);
                }
              }
            });
    tableView.getColumns().add(removeColumn);

    tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
  }

  /**
   * Convenience overload: uses the cache and excludes nothing.
   */
  private void loadAvatarAssignments(final AvatarBean avatar) {
    loadAvatarAssignments(avatar, false, null);
  }

  /**
   * Overload used by the selection listener. It excludes nothing but lets the caller skip the
   * cache.
   */
  private void loadAvatarAssignments(final AvatarBean avatar, final boolean bypassCache) {
    loadAvatarAssignments(avatar, bypassCache, null);
  }

  /**
   * Replaces the assignment list with the server's list for the avatar, minus the excluded id and
   * every tombstone. A null avatar or id, a null result or a failure leaves the list empty. A result
   * that arrives after another avatar has been selected is dropped. The list is only touched inside
   * runLater, because the future may complete on a background thread.
   */
  private void loadAvatarAssignments(
      final AvatarBean avatar, final boolean bypassCache, final Integer excludeAssignmentId) {
    // Without an avatar id there is nothing to ask the server for, so the list is emptied right
    // away and no request is made.
    if (avatar == null || avatar.getId() == null) {
      avatarAssignments.clear();
      return;
    }

    final String avatarId = String.valueOf(avatar.getId());
    final Integer finalExcludeAssignmentId = excludeAssignmentId;
    avatarManagementService
        .getAvatarAssignments(avatarId, bypassCache)
        .thenAccept(
            assignments -> {
              // Everything below runs on the JavaFX thread, because the service future may
              // complete on another thread.
              Platform.runLater(
                  () -> {
                    final AvatarBean selectedNow =
                        avatarTableView.getSelectionModel().getSelectedItem();
                    // Drops results for an avatar that is no longer selected. The check compares
                    // ids, so a refreshed bean with the same id still counts. For example, if
                    // avatar 5 is clicked, then avatar 7, and 5's response arrives last, 7 is not
                    // 5 and the stale result is ignored.
                    if (selectedNow == null || !avatar.getId().equals(selectedNow.getId())) {
                      return;
                    }
                    if (assignments != null) {
                      List<AvatarAssignmentBean> filteredAssignments = assignments;

                      // Assignments with a null id pass both filters, since neither an exclusion
                      // nor a tombstone can match them.
                      if (finalExcludeAssignmentId != null) {
                        filteredAssignments =
                            assignments.stream()
                                .filter(
                                    a ->
                                        a.getId() == null
                                            || !a.getId().equals(finalExcludeAssignmentId))
                                .collect(Collectors.toList());
                        log.debug(
                            "Filtered out assignment {} from loaded assignments",
                            finalExcludeAssignmentId);
                      }

                      if (!deletedAssignmentIds.isEmpty()) {
                        // The filter works on a copy of the tombstones taken at this moment.
                        final Set<Integer> tombstones = new HashSet<>(deletedAssignmentIds);
                        filteredAssignments =
                            filteredAssignments.stream()
                                .filter(a -> a.getId() == null || !tombstones.contains(a.getId()))
                                .collect(Collectors.toList());
                        log.debug(
                            "Filtered out {} deleted assignment tombstones from loaded assignments",
                            tombstones.size());
                      }

                      log.debug(
                          "Loaded {} assignments for avatar {} (bypassCache: {}, excludeId: {})",
                          filteredAssignments.size(),
                          avatarId,
                          bypassCache,
                          finalExcludeAssignmentId);
                      // Replaces the whole list, so rows removed locally are only kept out if
                      // their ids were filtered above.
                      avatarAssignments.clear();
                      avatarAssignments.addAll(filteredAssignments);
                      log.debug(
                          "Updated avatarAssignments list, now contains {} items",
                          avatarAssignments.size());
                    } else {
                      avatarAssignments.clear();
                    }
                  });
            })
        .exceptionally(
            throwable -> {
              log.error("Failed to load avatar assignments", throwable);
              Platform.runLater(
                  () -> {
                    avatarAssignments.clear();
                    notificationService.addImmediateErrorNotification(
                        throwable, "avatarManagement.assignments.load.failed");
                  });
              return null;
            });
  }

  /**
   * Asks for confirmation, records a tombstone, then asks the server to delete the assignment. On
   * success it removes the row locally, notifies the user and, two seconds later, reloads from the
   * server. On failure it takes the tombstone back. Assignments without an id are ignored.
   */
  private void onRemoveAssignment(final AvatarAssignmentBean assignment) {
    if (assignment == null || assignment.getId() == null) {
      return;
    }

    final String assignmentId = String.valueOf(assignment.getId());
    final PlayerBean player = assignment.getPlayer();
    // With no player, the assignment id stands in for the name in the confirm and success
    // messages.
    final String playerName = player != null ? player.getUsername() : assignmentId;

    // Captured before the dialog opens so that the delayed reload targets the avatar this
    // assignment belonged to. If the user has moved to another avatar by then, the selection check
    // in loadAvatarAssignments drops the result.
    final AvatarBean currentAvatar = avatarTableView.getSelectionModel().getSelectedItem();

    final Alert confirmDialog =
        new Alert(
            Alert.AlertType.CONFIRMATION,
            i18n.get("avatarManagement.assignments.remove.confirm", playerName));

    // showAndWait blocks until the dialog closes. Cancel, or closing the window, gives no OK
    // button, so nothing is removed.
    final boolean confirmed =
        confirmDialog
            .showAndWait()
            .filter(buttonType -> buttonType == ButtonType.OK)
            .isPresent();

    if (confirmed) {
      final Integer assignmentIdToRemove = assignment.getId();
      log.debug("Removing avatar assignment with ID: {}", assignmentIdToRemove);

      // The tombstone is added before the request is sent, so any assignment load that completes
      // while the delete is in flight already hides this row.
      deletedAssignmentIds.add(assignmentIdToRemove);

      avatarManagementService
          .removeAvatarAssignment(assignmentId)
          .thenRun(
              () -> {
                log.debug(
                    "Avatar assignment {} successfully deleted on server, updating UI",
                    assignmentIdToRemove);

                Platform.runLater(
                    () -> {
                      // Matches by id rather than by instance, because a reload may have replaced
                      // the bean objects since the button was clicked.
                      final boolean removed =
                          avatarAssignments.removeIf(
                              a -> {
                                final Integer id = a.getId();
                                final boolean matches =
                                    id != null && id.equals(assignmentIdToRemove);
                                if (matches) {
                                  log.debug("Removed assignment {} from local list", id);
                                }
                                return matches;
                              });

                      if (!removed) {
                        log.warn(
                            "Assignment {} was not found in local list to remove",
                            assignmentIdToRemove);
                      }

                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.assignments.remove.success"),
                              i18n.get(
                                  "avatarManagement.assignments.remove.successMessage", playerName),
                              Severity.INFO));
                    });

                // After two seconds, on a pool thread rather than the JavaFX thread, the list is
                // reloaded bypassing the cache. The reload excludes both this id and all
                // tombstones, so a response that still lists the deleted assignment cannot show it
                // again. loadAvatarAssignments does its list writes inside runLater.
                CompletableFuture.delayedExecutor(2000, TimeUnit.MILLISECONDS)
                    .execute(
                        () -> {
                          log.debug(
                              "Reloading avatar assignments after deletion of {} (bypassing cache)",
                              assignmentIdToRemove);
                          if (currentAvatar != null) {
                            loadAvatarAssignments(currentAvatar, true, assignmentIdToRemove);
                          }
                        });
              })
          .exceptionally(
              throwable -> {
                log.error("Failed to remove avatar assignment", throwable);
                Platform.runLater(
                    () -> {
                      // The row was never removed locally on failure. Dropping the tombstone lets
                      // later loads show it again, which matches the server.
                      deletedAssignmentIds.remove(assignmentIdToRemove);
                      notificationService.addImmediateErrorNotification(
                          throwable, "avatarManagement.assignments.remove.failed");
                    });
                return null;
              });
    }
  }

  /**
   * Checks moderator permissions synchronously first. An empty permission set shows a warning and
   * empties the avatar list, the assignment list and the tombstones. Otherwise it fetches every
   * avatar and replaces itemList on the JavaFX thread, treating a null list like an empty one and
   * a failure like an empty list plus an error notification.
   */
  public void onRefreshAllAvatars() {
    log.debug("Refreshing all avatars");

    final Set<String> permissions = moderatorService.getPermissions();
    log.debug("User permissions: {}", permissions);
    if (permissions.isEmpty()) {
      log.warn("User has no moderator permissions. Cannot view avatars.");
      Platform.runLater(
          () -> {
            notificationService.addImmediateWarnNotification("avatarManagement.noPermissions");
            itemList.clear();
            deletedAssignmentIds.clear();
            avatarAssignments.clear();
          });
      return;
    }

    avatarManagementService
        .getAllAvatars()
        .thenAccept(
            avatarBeans -> {
              log.debug(
                  "Received {} avatars from service", avatarBeans != null ? avatarBeans.size() : 0);
              Platform.runLater(
                  () -> {
                    if (avatarBeans != null) {
                      log.debug("Setting {} avatars to table", avatarBeans.size());
                      // setAll swaps the items in one change. The table's selection and the
                      // assignment listener react to whatever the new contents are.
                      itemList.setAll(avatarBeans);
                      if (avatarBeans.isEmpty()) {
                        log.info("No avatars found.");
                      }
                    } else {
                      log.warn("Received null avatars list");
                      itemList.clear();
                    }
                  });
            })
        .exceptionally(
            throwable -> {
              log.error("error loading avatars", throwable);
              Platform.runLater(
                  () -> {
                    notificationService.addImmediateErrorNotification(
                        throwable, "avatarManagement.load.failed");
                    itemList.clear();
                  });
              return null;
            });
  }

  /**
   * Blank or whitespace-only text falls back to the full refresh. Otherwise the selected radio
   * button chooses the query, and the text is passed as typed, without trimming. With "show all"
   * selected and text entered, the text is ignored and every avatar is fetched.
   */
  public void onSearchAvatars() {
    final String searchText = searchAvatarsTextField.getText();
    if (searchText == null || searchText.trim().isEmpty()) {
      onRefreshAllAvatars();
      return;
    }

    final CompletableFuture<List<AvatarBean>> searchFuture;

    if (searchAvatarsByIdRadioButton.isSelected()) {
      searchFuture = avatarManagementService.findAvatarsById(searchText);
    } else if (searchAvatarsByTooltipRadioButton.isSelected()) {
      searchFuture = avatarManagementService.findAvatarsByTooltip(searchText);
    } else if (searchAvatarsByAssignedUserRadioButton.isSelected()) {
      searchFuture = avatarManagementService.findAvatarsByAssignedUser(searchText);
    } else {
      searchFuture = avatarManagementService.getAllAvatars();
    }

    searchFuture
        .thenAccept(
            avatarBeans -> {
              Platform.runLater(
                  () -> {
                    if (avatarBeans != null) {
                      itemList.setAll(avatarBeans);
                    } else {
                      itemList.clear();
                    }
                  });
            })
        .exceptionally(
            throwable -> {
              log.error("error searching avatars", throwable);
              Platform.runLater(
                  () -> {
                    notificationService.addImmediateErrorNotification(
                        throwable, "avatarManagement.search.failed");
                    itemList.clear();
                  });
              return null;
            });
  }

  /**
   * Opens the edit dialog with no bean. The save callback reloads all avatars on the JavaFX
   * thread. showAndWait blocks until the dialog closes, so the callback and dialog setup must
   * happen before this call.
   */
  public void onAddAvatar() {
    final EditAvatarController editController =
        (EditAvatarController) uiService.loadFxml("theme/avatar/edit_avatar.fxml");
    editController.setAvatarBean(null);
    editController.setDialogTitle(i18n.get("avatarManagement.edit.addTitle"));
    editController.setOnSaveRunnable(() -> Platform.runLater(this::onRefreshAllAvatars));
    final Stage editDialog =
        createAvatarDialogStage(
            editController.getRoot(), editController.dialogTitleBar, i18n.get("avatarManagement.edit.addTitle"));
    editDialog.showAndWait();
  }

  /**
   * Opens the edit dialog for the selected avatar. After a save it reloads all avatars, then one
   * second later looks for the avatar by id in itemList. If found, it fetches that avatar by id
   * again, swaps the fresh bean into the same itemList position, and selects and scrolls to it.
   * Selecting it also reloads its assignments through the selection listener.
   */
  public void onEditAvatar() {
    final AvatarBean selected = avatarTableView.getSelectionModel().getSelectedItem();
    if (selected == null) {
      return;
    }
    // The id is captured now, because the selection may change while the dialog is open.
    final Integer selectedAvatarId = selected.getId();

    final EditAvatarController editController =
        (EditAvatarController) uiService.loadFxml("theme/avatar/edit_avatar.fxml");
    editController.setAvatarBean(selected);
    editController.setDialogTitle(i18n.get("avatarManagement.edit.editTitle"));
    editController.setOnSaveRunnable(
        () ->
            Platform.runLater(
                () -> {
                  onRefreshAllAvatars();
                  if (selectedAvatarId != null) {
                    // The one-second delay gives the full refresh a chance to land first. If the
                    // avatar is missing from itemList by then, nothing more happens.
                    CompletableFuture.delayedExecutor(1000, TimeUnit.MILLISECONDS)
                        .execute(
                            () ->
                                Platform.runLater(
                                    () -> {
                                      final AvatarBean updatedAvatar =
                                          itemList.stream()
                                              .filter(
                                                  a ->
                                                      a.getId() != null
                                                          && a.getId().equals(selectedAvatarId))
                                              .findFirst()
                                              .orElse(null);
                                      if (updatedAvatar != null) {
                                        avatarManagementService
                                            .findAvatarsById(String.valueOf(selectedAvatarId))
                                            .thenAccept(
                                                avatars ->
                                                    Platform.runLater(
                                                        () -> {
                                                          if (avatars != null && !avatars.isEmpty()) {
                                                            final AvatarBean freshAvatar =
                                                                avatars.get(0);
                                                            // indexOf uses equals on the bean found a moment
                                                            // earlier. A negative index means a later refresh
                                                            // replaced the list in between, and the fresh bean
                                                            // is then not inserted.
                                                            final int index = itemList.indexOf(updatedAvatar);
                                                            if (index >= 0) {
                                                              itemList.set(index, freshAvatar);
                                                              avatarTableView
                                                                  .getSelectionModel()
                                                                  .select(freshAvatar);
                                                              avatarTableView.scrollTo(freshAvatar);
                                                              log.debug(
                                                                  "Updated avatar {} with fresh data from server",
                                                                  selectedAvatarId);
                                                            }
                                                          }
                                                        }))
                                            .exceptionally(
                                                throwable -> {
                                                  // If the refetch fails, the bean already in the list
                                                  // is selected and shown instead, so the selection is
                                                  // not lost.
                                                  log.error("Failed to refresh avatar data", throwable);
                                                  Platform.runLater(
                                                      () -> {
                                                        avatarTableView
                                                            .getSelectionModel()
                                                            .select(updatedAvatar);
                                                        avatarTableView.scrollTo(updatedAvatar);
                                                      });
                                                  return null;
                                                });
                                      }
                                    }));
                  }
                }));
    final Stage editDialog =
        createAvatarDialogStage(
            editController.getRoot(), editController.dialogTitleBar, i18n.get("avatarManagement.edit.editTitle"));
    editDialog.showAndWait();
  }

  public void onDeleteAvatar() {
    final AvatarBean selected = avatarTableView.getSelectionModel().getSelectedItem();
    if (selected == null) {
      return;
    }

    // The confirm text names the avatar by its description, or by its id when there is no
    // description.
    final String avatarId = selected.getId() != null ? String.valueOf(selected.getId()) : "";
    final Alert confirmDialog =
        new Alert(
            Alert.AlertType.CONFIRMATION,
            i18n.get(
                "avatarManagement.delete.confirm",
                selected.getDescription() != null ? selected.getDescription() : avatarId));

    final boolean confirmed =
        confirmDialog
            .showAndWait()
            .filter(buttonType -> buttonType == ButtonType.OK)
            .isPresent();

    if (confirmed) {
      avatarManagementService
          .deleteAvatar(avatarId)
          .thenRun(
              () -> {
                Platform.runLater(
                    () -> {
                      // Only the local list is updated after a successful delete. The removal
                      // matches with equals against the bean selected when the action started, and
                      // no full reload follows.
                      itemList.remove(selected);
                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.delete.success"),
                              i18n.get("avatarManagement.delete.successMessage"),
                              Severity.INFO));
                    });
              })
          .exceptionally(
              throwable -> {
                log.error("Failed to delete avatar", throwable);
                Platform.runLater(
                    () ->
                        notificationService.addImmediateErrorNotification(
                            throwable, "avatarManagement.delete.failed"));
                return null;
              });
    }
  }

  /**
   * Opens a non-blocking player picker for the selected avatar. The avatar is captured when the
   * picker opens. When a name is chosen, the callback closes the picker and then starts the
   * assignment.
   */
  public void onAssignAvatar() {
    final AvatarBean selectedAvatar = avatarTableView.getSelectionModel().getSelectedItem();
    if (selectedAvatar == null) {
      return;
    }

    final SelectPlayerController selectPlayerController =
        (SelectPlayerController) uiService.loadFxml("theme/avatar/select_player.fxml");
    final String title = i18n.get("avatarManagement.assign.selectPlayer.title");
    final Stage stage =
        createAvatarDialogStage(
            selectPlayerController.getRoot(), selectPlayerController.dialogTitleBar, title);
    selectPlayerController.setOnPlayerSelected(
        playerName -> {
          stage.close();
          assignAvatarToPlayerName(selectedAvatar, playerName);
        });
    stage.show();
  }

  /**
   * Creates a dialog stage, using the given custom title bar if there is one, and modal to the
   * owning window when this view is shown in one.
   */
  private Stage createAvatarDialogStage(final Region contentRoot, final Region titleBar, final String windowTitle) {
    // The owner is null while the view is not yet in a scene or window. In that case the dialog is
    // neither owned nor modal.
    final Window owner = root != null && root.getScene() != null ? root.getScene().getWindow() : null;

    // Without a custom title bar, a plain Stage is built and made window-modal to the owner. The
    // owner and modality are set before the stage is returned unshown, which is the order JavaFX
    // requires.
    if (titleBar == null) {
      final Stage stage = new Stage();
      stage.setTitle(windowTitle);
      stage.setScene(uiService.createScene(contentRoot));
      if (owner != null) {
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
      }
      return stage;
    }

    // With a title bar, an FxStage is built with minimize and top resize turned off. The two
    // branches differ only in whether initOwner is applied.
    final FxStage fxStage;
    if (owner != null) {
      fxStage =
          FxStage.create(contentRoot)
              .initOwner(owner)
              .withSceneFactory(uiService::createScene)
              .allowMinimize(false)
              .allowTopResize(false)
              .apply()
              .setTitleBar(titleBar);
    } else {
      fxStage =
          FxStage.create(contentRoot)
              .withSceneFactory(uiService::createScene)
              .allowMinimize(false)
              .allowTopResize(false)
              .apply()
              .setTitleBar(titleBar);
    }

    final Stage stage = fxStage.getStage();
    JavaFxUtil.applyFixedSizeNonMaximizableSettingsWindow(fxStage, stage);

    // Modality is set only for an owned stage, and only while the stage has not yet been shown.
    if (owner != null) {
      stage.initModality(Modality.WINDOW_MODAL);
    }
    stage.setTitle(windowTitle);

    return stage;
  }

  /**
   * Blank names are rejected with a warning before any request. Otherwise the trimmed name is
   * looked up. An unknown player gives a warning and a null result, which skips the success step.
   * A found player gets a new assignment, and a non-null assignment brings a success notice and a
   * full avatar reload.
   */
  private void assignAvatarToPlayerName(
      final AvatarBean selectedAvatar, final String playerName) {
    if (playerName == null || playerName.trim().isEmpty()) {
      notificationService.addNotification(
          new ImmediateNotification(
              i18n.get("avatarManagement.assign.error.title"),
              i18n.get("avatarManagement.assign.error.emptyName"),
              Severity.WARN));
      return;
    }

    final String trimmedPlayerName = playerName.trim();

    playerService
        .getPlayerByName(trimmedPlayerName)
        .thenCompose(
            playerOptional -> {
              if (playerOptional.isEmpty()) {
                Platform.runLater(
                    () -> {
                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.assign.error.title"),
                              i18n.get("avatarManagement.assign.error.playerNotFound", trimmedPlayerName),
                              Severity.WARN));
                    });
                // A null result here means "no player", and the thenAccept step below checks for
                // it.
                return CompletableFuture.completedFuture(null);
              }

              final PlayerBean player = playerOptional.get();
              return avatarManagementService.createAvatarAssignment(selectedAvatar, player);
            })
        .thenAccept(
            assignment -> {
              if (assignment != null) {
                Platform.runLater(
                    () -> {
                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.assign.success"),
                              i18n.get(
                                  "avatarManagement.assign.successMessage",
                                  selectedAvatar.getDescription() != null
                                      ? selectedAvatar.getDescription()
                                      : "",
                                  trimmedPlayerName),
                              Severity.INFO));
                      onRefreshAllAvatars();
                    });
              }
            })
        .exceptionally(
            throwable -> {
              log.error("Failed to assign avatar", throwable);
              Platform.runLater(
                  () -> {
                    final String errorMessage =
                        throwable.getCause() != null
                            ? throwable.getCause().getMessage()
                            : throwable.getMessage();
                    // Any message containing "404" gets the not-found text naming the avatar.
                    // Other messages are appended to the generic failure text, and a null message
                    // falls back to the exception class name.
                    if (errorMessage != null && errorMessage.contains("404")) {
                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.assign.error.failed"),
                              i18n.get(
                                  "avatarManagement.assign.error.notFound",
                                  selectedAvatar.getDescription() != null
                                      ? selectedAvatar.getDescription()
                                      : ""),
                              Severity.ERROR));
                    } else {
                      notificationService.addNotification(
                          new ImmediateNotification(
                              i18n.get("avatarManagement.assign.error.failed"),
                              i18n.get("avatarManagement.assign.error.failedMessage")
                                  + ": "
                                  + (errorMessage != null
                                      ? errorMessage
                                      : throwable.getClass().getSimpleName()),
                              Severity.ERROR));
                    }
                  });
              return null;
            });
  }
}
