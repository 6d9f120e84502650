/*
 * Shows moderation reports in a filterable, sortable table, with a bottom panel that lists the
 * selected report's reported players and can load the replay chat log on demand. Reports are
 * fetched from moderationService for the statuses saved in preferences and stored in itemList.
 * From there they pass through a FilteredList, driven by the player-name field and status choice
 * box, and a SortedList bound to the table's sort order. A popup built from the same preferences
 * object lets the user pick which statuses to fetch, which columns to show and which bottom tabs
 * to show, saving each change in the background. Both tables share a copy feature, by context menu
 * or shortcut key, that resolves a cell and puts its text on the system clipboard. initialize must
 * build the main columns before the popup, because the popup lists the entries of
 * mainReportColumnsById.
 */
package com.alnofen.client.reporting;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.ModerationReportsUiPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.api.dto.ModerationReportStatus;
import com.alnofen.commons.replay.ReplayDataParser;
import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component. Lombok generates a constructor over the eleven final service
 * fields that have no initializer, and ConstructorProperties gives their parameter names in
 * declaration order.
 */
@Slf4j
@Component
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"moderationService", "uiService", "gapApiAccessor", "playerService", "replayService", "moderatorService", "notificationService", "i18n", "timeService", "clientProperties", "preferencesService"})))
public class ModerationReportsController extends AbstractViewController<Region> {
    // Stable column ids. They are the keys of mainReportColumnsById and the keys passed to the UI
    // preferences to read and store each main column's visibility, so renaming one detaches it
    // from visibility saved under the old id.
    private static final String COL_ID = "id";
    private static final String COL_STATUS = "status";
    private static final String COL_CREATE_TIME = "createTime";
    private static final String COL_REPORTER = "reporter";
    private static final String COL_REPORTED_USERS = "reportedUsers";
    private static final String COL_REPORT_DESCRIPTION = "reportDescription";
    private static final String COL_INCIDENT_TIMECODE = "incidentTimecode";
    private static final String COL_GAME_ID = "gameId";
    private static final String COL_LAST_MODERATOR = "lastModerator";
    private static final String COL_PUBLIC_NOTE = "publicNote";
    private static final String COL_PRIVATE_NOTE = "privateNote";

    // Resolved once when the class loads and used only for reportedPlayerView, so that spare width
    // goes to its last column when the running JavaFX offers that policy.
    private static final Callback<TableView.ResizeFeatures, Boolean> CONSTRAINED_RESIZE_LAST_COLUMN_OR_FALLBACK =
            resolveConstrainedResizeLastColumnPolicy();

    // Looks the constant up by reflection so the code runs against JavaFX versions that lack it. A
    // missing or inaccessible field falls through to CONSTRAINED_RESIZE_POLICY, and so does a
    // field whose value is not a Callback.
    @SuppressWarnings("unchecked")
    private static Callback<TableView.ResizeFeatures, Boolean> resolveConstrainedResizeLastColumnPolicy() {
        try {
            Field field = TableView.class.getField("CONSTRAINED_RESIZE_POLICY_LAST_COLUMN");
            Object policy = field.get(null);
            // The instanceof check is what keeps the unchecked cast below from failing at run
            // time.
            if (policy instanceof Callback<?, ?>) {
                return (Callback<TableView.ResizeFeatures, Boolean>) policy;
            }
        } catch (ReflectiveOperationException ignored) {
            // Constant not available in this JavaFX version; fall back to CONSTRAINED_RESIZE_POLICY.
        }
        return TableView.CONSTRAINED_RESIZE_POLICY;
    }

    private final ModerationService moderationService;
    private final UiService uiService;
    private final GapApiAccessor gapApiAccessor;
    private final PlayerService playerService;
    private final ReplayService replayService;
    private final ModeratorService moderatorService;
    private final NotificationService notificationService;
    private final I18n i18n;
    private final TimeService timeService;
    private final ClientProperties clientProperties;
    private final PreferencesService preferencesService;

    // Insertion order follows the order in which columns are added, so the layout popup lists its
    // column checkboxes in table order. The map is cleared and refilled on each call to
    // buildModerationReportTableView.
    private final LinkedHashMap<String, TableColumn<ModerationReportBean, ?>> mainReportColumnsById = new LinkedHashMap<>();
    // Backs reportedPlayerView. Its contents are replaced with setAll when a report is selected
    // and left unchanged when the selection clears.
    private final ObservableList<PlayerBean> reportedPlayersOfCurrentlySelectedReport = FXCollections.observableArrayList();
    // Handed to ReplayDataParser; unknown JSON properties are ignored instead of failing the
    // parse.
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Filled by the FXML loader by matching field names. The tab pane, the two tabs and the filter
    // button are null-checked before use, so the code tolerates their absence.
    public Region root;
    public TabPane moderationBottomTabPane;
    public Tab reportedAccountsTab;
    public Tab chatLogTab;
    public ToggleButton moderationLayoutFilterButton;
    public ChoiceBox<ChooseableStatus> statusChoiceBox;
    public TextField playerNameFilterTextField;
    public TableView<ModerationReportBean> reportTableView;
    public Button editReportButton;
    public TableView<PlayerBean> reportedPlayerView;
    public TextArea chatLogTextArea;

    // filteredItemList wraps itemList and is wrapped in turn by a SortedList. Only itemList is
    // written to, and outside initialize only inside Platform.runLater blocks.
    private FilteredList<ModerationReportBean> filteredItemList;
    private ObservableList<ModerationReportBean> itemList;
    // Holds the last report selected or double-clicked; it is only ever assigned non-null values.
    private ModerationReportBean currentlySelectedItemNotNull;
    // Created by setupModerationLayoutFilterPopup. It stays null when there is no filter button,
    // which both the click handler and the scene listener check for.
    private Popup moderationLayoutFilterPopup;

    @Override
    public Region getRoot() {
        return root;
    }

    @FXML
    @Override
    public void initialize() {
        // ALL is selected first so that the filter installed below starts with no status
        // restriction.
        statusChoiceBox.setItems(FXCollections.observableArrayList(ChooseableStatus.values()));
        statusChoiceBox.getSelectionModel().select(ChooseableStatus.ALL);
        // Display-only converter: a ChoiceBox never parses typed text, so fromString is unused and
        // returns null, and a null entry gets an empty label.
        statusChoiceBox.setConverter(new StringConverter<ChooseableStatus>() {
            @Override
            public String toString(ChooseableStatus status) {
                if (status == null) {
                    return "";
                }
                return switch (status) {
                    case ALL -> i18n.get("moderationReports.filter.status.all");
                    case AWAITING -> i18n.get("moderationReports.status.awaiting");
                    case PROCESSING -> i18n.get("moderationReports.status.processing");
                    case COMPLETED -> i18n.get("moderationReports.status.completed");
                    case DISCARDED -> i18n.get("moderationReports.status.discarded");
                };
            }

            @Override
            public ChooseableStatus fromString(String string) {
                return null;
            }
        });

        // Keeps the edit button disabled while nothing is selected, so onEdit is normally reached
        // only with a report selected.
        editReportButton.disableProperty().bind(reportTableView.getSelectionModel().selectedItemProperty().isNull());

        // renewFilter must run after filteredItemList exists and after the status choice box has a
        // selection, because its predicate reads both controls every time it is evaluated.
        itemList = FXCollections.observableArrayList();
        filteredItemList = new FilteredList<>(itemList);
        renewFilter();
        // Binding to the table's comparatorProperty makes header-click sorting reorder only this
        // view; itemList keeps the order it was loaded in.
        SortedList<ModerationReportBean> sortedItemList = new SortedList<>(filteredItemList);
        sortedItemList.comparatorProperty().bind(reportTableView.comparatorProperty());

        // The consumer only records the report. This call must come before
        // setupModerationLayoutFilterPopup, which builds one checkbox per entry of
        // mainReportColumnsById.
        buildModerationReportTableView(reportTableView, sortedItemList, report -> currentlySelectedItemNotNull = report);

        // Each change installs a fresh predicate lambda, which makes the FilteredList re-test
        // every report against the current text and status.
        statusChoiceBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) observable -> {
            renewFilter();
        });
        playerNameFilterTextField.textProperty().addListener((InvalidationListener) observable -> {
            renewFilter();
        });

        // A cleared selection (newValue null) keeps the previous reported players and chat log
        // text. Nothing is downloaded here; the text only tells whether a chat log can be loaded
        // for the report's game.
        reportTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                currentlySelectedItemNotNull = newValue;
                reportedPlayersOfCurrentlySelectedReport.setAll(newValue.getReportedUsers());
                if(newValue.getGame() == null) {
                    chatLogTextArea.setText(i18n.get("moderationReports.chatLog.notAvailable"));
                } else {
                    chatLogTextArea.setText(i18n.get("moderationReports.chatLog.notLoaded"));
                }
            }
        });
        // Prompt shown until a report is selected.
        chatLogTextArea.setText(i18n.get("moderationReports.chatLog.selectReport"));

        buildReportedPlayersTableView();
        setupModerationLayoutFilterPopup();
        applyBottomTabsVisibility();
        // Hides the popup when the view is removed from its scene, so the popup does not stay open
        // as a separate window.
        root.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null && newScene == null && moderationLayoutFilterPopup != null) {
                moderationLayoutFilterPopup.hide();
            }
        });

        // The first load starts once all controls and listeners are ready; its results arrive
        // asynchronously.
        onRefreshAllReports();
    }

    // Rebuilds the main columns from scratch. It clears the existing columns and the id map, then
    // adds eleven columns in a fixed order, registering each under its COL_ id. Columns built from
    // plain getters wrap the value in a new SimpleObjectProperty, so they change only when the
    // table refills the cell, while columns bound to bean properties update live.
    private void buildModerationReportTableView(TableView<ModerationReportBean> tableView, ObservableList<ModerationReportBean> items, Consumer<ModerationReportBean> onChatLog) {
        tableView.setItems(items);
        tableView.getColumns().clear();
        mainReportColumnsById.clear();

        TableColumn<ModerationReportBean, String> idColumn = new TableColumn<>(i18n.get("moderationReports.table.id"));
        // A report with no id shows empty text. Ids sort as strings, so "10" comes before "9".
        idColumn.setCellValueFactory(cellData -> {
            Integer id = cellData.getValue().getId();
            return new SimpleObjectProperty<>(id != null ? String.valueOf(id) : "");
        });
        tableView.getColumns().add(idColumn);
        mainReportColumnsById.put(COL_ID, idColumn);

        TableColumn<ModerationReportBean, ModerationReportStatus> statusColumn = new TableColumn<>(i18n.get("moderationReports.table.status"));
        statusColumn.setCellValueFactory(cellData -> cellData.getValue().reportStatusProperty());
        // Cells are reused across rows, so every status style class is removed before the matching
        // one is added. Without that, a cell that moves from an AWAITING row to a COMPLETED row
        // would carry both classes.
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(ModerationReportStatus item, boolean empty) {
                super.updateItem(item, empty);
                if (isEmpty() || item == null) {
                    setText("");
                    getStyleClass().removeAll("status-awaiting", "status-discarded", "status-processing", "status-completed");
                } else {
                    getStyleClass().removeAll("status-awaiting", "status-discarded", "status-processing", "status-completed");
                    switch (item) {
                        case AWAITING -> { getStyleClass().add("status-awaiting"); setText(i18n.get("moderationReports.status.awaiting")); }
                        case DISCARDED -> { getStyleClass().add("status-discarded"); setText(i18n.get("moderationReports.status.discarded")); }
                        case PROCESSING -> { getStyleClass().add("status-processing"); setText(i18n.get("moderationReports.status.processing")); }
                        case COMPLETED -> { getStyleClass().add("status-completed"); setText(i18n.get("moderationReports.status.completed")); }
                    }
                }
            }
        });
        tableView.getColumns().add(statusColumn);
        mainReportColumnsById.put(COL_STATUS, statusColumn);

        TableColumn<ModerationReportBean, String> createTimeColumn = new TableColumn<>(i18n.get("moderationReports.table.createTime"));
        // Formats the time in the offset carried by the value, without converting it to local
        // time; a missing time shows as empty text.
        createTimeColumn.setCellValueFactory(cellData -> {
            OffsetDateTime createTime = cellData.getValue().getCreateTime();
            if (createTime != null) {
                return new SimpleObjectProperty<>(createTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
            return new SimpleObjectProperty<>("");
        });
        tableView.getColumns().add(createTimeColumn);
        mainReportColumnsById.put(COL_CREATE_TIME, createTimeColumn);

        TableColumn<ModerationReportBean, PlayerBean> reporterColumn = new TableColumn<>(i18n.get("moderationReports.table.reporter"));
        // The column holds the PlayerBean itself so the cell factory can render its username;
        // formatModerationReportCellForCopy maps it the same way when copying.
        reporterColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getReporter()));
        reporterColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(PlayerBean item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getUsername());
            }
        });
        tableView.getColumns().add(reporterColumn);
        mainReportColumnsById.put(COL_REPORTER, reporterColumn);

        TableColumn<ModerationReportBean, String> reportedUsersColumn = new TableColumn<>(i18n.get("moderationReports.table.reportedUsers"));
        // Usernames are joined with newlines, so a report against two players shows two lines in
        // one cell. The string is built when the cell is filled.
        reportedUsersColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getReportedUsers().stream()
                .map(PlayerBean::getUsername)
                .collect(Collectors.joining("\n"))));
        tableView.getColumns().add(reportedUsersColumn);
        mainReportColumnsById.put(COL_REPORTED_USERS, reportedUsersColumn);

        TableColumn<ModerationReportBean, String> reportDescriptionColumn = new TableColumn<>(i18n.get("moderationReports.table.reportDescription"));
        reportDescriptionColumn.setCellValueFactory(cellData -> cellData.getValue().reportDescriptionProperty());
        tableView.getColumns().add(reportDescriptionColumn);
        mainReportColumnsById.put(COL_REPORT_DESCRIPTION, reportDescriptionColumn);

        TableColumn<ModerationReportBean, String> incidentTimeCodeColumn = new TableColumn<>(i18n.get("moderationReports.table.incidentTimecode"));
        incidentTimeCodeColumn.setCellValueFactory(cellData -> cellData.getValue().gameIncidentTimeCodeProperty());
        tableView.getColumns().add(incidentTimeCodeColumn);
        mainReportColumnsById.put(COL_INCIDENT_TIMECODE, incidentTimeCodeColumn);

        TableColumn<ModerationReportBean, String> gameColumn = new TableColumn<>(i18n.get("moderationReports.table.gameId"));
        gameColumn.setCellValueFactory(cellData -> {
            // No game gives an empty cell; otherwise the cell shows the replay id as text.
            var game = cellData.getValue().getGame();
            return new SimpleObjectProperty<>(game == null ? "" : String.valueOf(game.getId()));
        });
        tableView.getColumns().add(gameColumn);
        mainReportColumnsById.put(COL_GAME_ID, gameColumn);

        TableColumn<ModerationReportBean, PlayerBean> lastModeratorColumn = new TableColumn<>(i18n.get("moderationReports.table.lastModerator"));
        lastModeratorColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getLastModerator()));
        lastModeratorColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(PlayerBean item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getUsername());
            }
        });
        tableView.getColumns().add(lastModeratorColumn);
        mainReportColumnsById.put(COL_LAST_MODERATOR, lastModeratorColumn);

        TableColumn<ModerationReportBean, String> publicNoteColumn = new TableColumn<>(i18n.get("moderationReports.table.publicNote"));
        publicNoteColumn.setCellValueFactory(cellData -> cellData.getValue().moderatorNoticeProperty());
        tableView.getColumns().add(publicNoteColumn);
        mainReportColumnsById.put(COL_PUBLIC_NOTE, publicNoteColumn);

        TableColumn<ModerationReportBean, String> privateNoteColumn = new TableColumn<>(i18n.get("moderationReports.table.privateNote"));
        privateNoteColumn.setCellValueFactory(cellData -> cellData.getValue().moderatorPrivateNoteProperty());
        tableView.getColumns().add(privateNoteColumn);
        mainReportColumnsById.put(COL_PRIVATE_NOTE, privateNoteColumn);

        // Visibility is applied only after every column is registered, because it iterates
        // mainReportColumnsById.
        applyMainReportColumnVisibilityFromPrefs();

        // Double-click hands the selected report to onChatLog
        tableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && tableView.getSelectionModel().getSelectedItem() != null) {
                onChatLog.accept(tableView.getSelectionModel().getSelectedItem());
            }
        });

        // The main table uses the plain constrained policy, which spreads width across all visible
        // columns.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Copying reads the same cell values and maps statuses and players the way their cells
        // render them, so copied text matches what the cells show.
        installTableCopySupport(tableView, this::formatModerationReportCellForCopy);
    }

    // Sets each column's visibility from the preference stored under its COL_ id.
    private void applyMainReportColumnVisibilityFromPrefs() {
        ModerationReportsUiPrefs prefs = preferencesService.getPreferences().getModerationReportsUi();
        mainReportColumnsById.forEach((id, column) -> column.setVisible(prefs.isMainTableColumnVisible(id)));
    }

    // Counts the visible main columns other than the given one. A result of 0 means that hiding
    // this column would leave the table with no columns, which the column checkboxes refuse to do.
    private long countVisibleMainColumnsExcluding(String excludeColumnId) {
        return mainReportColumnsById.entrySet().stream()
                .filter(e -> !e.getKey().equals(excludeColumnId))
                .filter(e -> e.getValue().isVisible())
                .count();
    }

    // Clearing and re-adding the tabs in a fixed order keeps reported accounts before chat log,
    // however the tabs were toggled. Returns early when the FXML lacks the tab pane or either tab.
    private void applyBottomTabsVisibility() {
        if (moderationBottomTabPane == null || reportedAccountsTab == null || chatLogTab == null) {
            return;
        }
        ModerationReportsUiPrefs prefs = preferencesService.getPreferences().getModerationReportsUi();
        moderationBottomTabPane.getTabs().clear();
        if (prefs.isReportedAccountsTabVisible()) {
            moderationBottomTabPane.getTabs().add(reportedAccountsTab);
        }
        if (prefs.isChatLogTabVisible()) {
            moderationBottomTabPane.getTabs().add(chatLogTab);
        }
        // Preferences with both tabs switched off are corrected by turning the chat log back on
        // and saving, so the bottom area always has a tab.
        if (moderationBottomTabPane.getTabs().isEmpty()) {
            prefs.setChatLogTabVisible(true);
            moderationBottomTabPane.getTabs().add(chatLogTab);
            preferencesService.storeInBackground();
        }
    }

    // Built once, in initialize, from the preferences at that time. Afterwards the checkboxes keep
    // their own state, and each one writes straight into the shared preferences object.
    private void setupModerationLayoutFilterPopup() {
        if (moderationLayoutFilterButton == null) {
            return;
        }
        VBox filterContent = buildModerationLayoutFilterContent();
        filterContent.getStyleClass().add("moderation-layout-filter-content");
        filterContent.setPadding(new Insets(0, 4, 0, 4));
        filterContent.setPrefWidth(300);
        ScrollPane scroll = new ScrollPane(filterContent);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(420);
        scroll.setMaxHeight(480);
        scroll.setMinWidth(300);
        scroll.setMaxWidth(Double.MAX_VALUE);
        scroll.getStyleClass().add("moderation-layout-filter-scroll");
        StackPane popupRoot = new StackPane(scroll);
        popupRoot.getStyleClass().add("filter-popup");
        // Anchored at the content's top-left corner, so the show coordinates put that corner just
        // below the button.
        moderationLayoutFilterPopup = PopupUtil.createPopup(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT, popupRoot);
        // Clears the toggle button whenever the popup hides, whatever hides it, not only when
        // onModerationLayoutFilterClicked does.
        moderationLayoutFilterPopup.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                moderationLayoutFilterButton.setSelected(false);
            }
        });
    }

    // Toggles the popup: a click hides it when it is showing and shows it otherwise. Nothing
    // happens when the popup was never built or the button is in no scene, since then there is no
    // window to own the popup and no screen position to measure.
    public void onModerationLayoutFilterClicked() {
        if (moderationLayoutFilterPopup == null || moderationLayoutFilterButton == null) {
            return;
        }
        if (moderationLayoutFilterButton.getScene() == null) {
            return;
        }
        if (moderationLayoutFilterPopup.isShowing()) {
            moderationLayoutFilterPopup.hide();
            moderationLayoutFilterButton.setSelected(false);
            return;
        }
        // Preference colors are applied to the popup's root before each show.
        Node popupNode = moderationLayoutFilterPopup.getContent().isEmpty() ? null : moderationLayoutFilterPopup.getContent().get(0);
        if (popupNode != null) {
            uiService.applyEtherealPreferenceColorsForPopupShow(moderationLayoutFilterPopup, popupNode);
        }
        // Screen bounds of the button. The popup opens at the button's left edge, 10 pixels below
        // its bottom, so a button ending at screen y 200 gives a popup top at 210.
        Bounds screenBounds = moderationLayoutFilterButton.localToScreen(moderationLayoutFilterButton.getBoundsInLocal());
        moderationLayoutFilterPopup.show(
                moderationLayoutFilterButton.getScene().getWindow(),
                screenBounds.getMinX(),
                screenBounds.getMaxY() + 10.0);
        moderationLayoutFilterButton.setSelected(true);
    }

    // Lays out three sections: which statuses to fetch from the server, which main columns are
    // visible, and which bottom panels are visible. Each section's listeners keep at least one box
    // checked by re-checking a box whose removal would leave none.
    private VBox buildModerationLayoutFilterContent() {
        ModerationReportsUiPrefs prefs = preferencesService.getPreferences().getModerationReportsUi();
        VBox box = new VBox(8);

        Label fetchLabel = new Label(i18n.get("moderationReports.filter.fetch.label"));
        Separator fetchSep = new Separator();
        fetchSep.setPrefWidth(280);
        Label fetchHint = new Label(i18n.get("moderationReports.filter.fetch.hint"));
        fetchHint.setWrapText(true);
        fetchHint.setMaxWidth(280);
        box.getChildren().addAll(fetchLabel, fetchSep, fetchHint);

        // Fixed display order, independent of the order of the saved status set.
        List<ModerationReportStatus> fetchOrder = List.of(
                ModerationReportStatus.AWAITING,
                ModerationReportStatus.PROCESSING,
                ModerationReportStatus.COMPLETED,
                ModerationReportStatus.DISCARDED);
        for (ModerationReportStatus status : fetchOrder) {
            CheckBox fetchStatusCheck = new CheckBox(statusLabelForFilter(status));
            fetchStatusCheck.setSelected(prefs.resolveApiFetchStatuses().contains(status));
            fetchStatusCheck.selectedProperty().addListener((obs, oldValue, newValue) -> {
                // Works on a copy, so a refused removal leaves the stored statuses untouched. A
                // change that passes is saved and triggers a full reload using the new set.
                Set<ModerationReportStatus> next = new LinkedHashSet<>(prefs.resolveApiFetchStatuses());
                if (Boolean.TRUE.equals(newValue)) {
                    next.add(status);
                } else {
                    next.remove(status);
                    // Unchecking the last fetched status is undone; re-checking the box runs this
                    // listener again with true.
                    if (next.isEmpty()) {
                        fetchStatusCheck.setSelected(true);
                        return;
                    }
                }
                prefs.setApiFetchStatusesFromEnums(next);
                preferencesService.storeInBackground();
                onRefreshAllReports();
            });
            box.getChildren().add(fetchStatusCheck);
        }

        Separator fetchColumnsSep = new Separator();
        fetchColumnsSep.setPrefWidth(280);
        box.getChildren().add(fetchColumnsSep);

        Label columnsLabel = new Label(i18n.get("moderationReports.filter.columns.label"));
        Separator columnsSep = new Separator();
        columnsSep.setPrefWidth(280);
        box.getChildren().addAll(columnsLabel, columnsSep);

        // One checkbox per registered column, labelled with the column's localized header, in
        // table order.
        mainReportColumnsById.forEach((columnId, column) -> {
            CheckBox checkBox = new CheckBox(column.getText());
            checkBox.setSelected(prefs.isMainTableColumnVisible(columnId));
            checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
                // Refuses to hide the only visible column. For example, with only the status
                // column shown, unchecking it finds 0 other visible columns and the box is checked
                // again.
                if (Boolean.FALSE.equals(newValue) && countVisibleMainColumnsExcluding(columnId) == 0) {
                    checkBox.setSelected(true);
                    return;
                }
                prefs.setMainTableColumnVisible(columnId, newValue);
                column.setVisible(newValue);
                preferencesService.storeInBackground();
            });
            box.getChildren().add(checkBox);
        });

        Separator panelsSep = new Separator();
        panelsSep.setPrefWidth(280);
        Label panelsLabel = new Label(i18n.get("moderationReports.filter.panels.label"));
        box.getChildren().addAll(panelsLabel, panelsSep);

        // The two panel boxes guard each other: a panel can be hidden only while the other is
        // visible, which matches the fallback in applyBottomTabsVisibility.
        CheckBox reportedAccountsPanelCheck = new CheckBox(i18n.get("moderationReports.tab.reportedAccounts"));
        reportedAccountsPanelCheck.setSelected(prefs.isReportedAccountsTabVisible());
        reportedAccountsPanelCheck.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue) && !prefs.isChatLogTabVisible()) {
                reportedAccountsPanelCheck.setSelected(true);
                return;
            }
            prefs.setReportedAccountsTabVisible(newValue);
            applyBottomTabsVisibility();
            preferencesService.storeInBackground();
        });
        box.getChildren().add(reportedAccountsPanelCheck);

        CheckBox chatLogPanelCheck = new CheckBox(i18n.get("moderationReports.tab.chatLog"));
        chatLogPanelCheck.setSelected(prefs.isChatLogTabVisible());
        chatLogPanelCheck.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue) && !prefs.isReportedAccountsTabVisible()) {
                chatLogPanelCheck.setSelected(true);
                return;
            }
            prefs.setChatLogTabVisible(newValue);
            applyBottomTabsVisibility();
            preferencesService.storeInBackground();
        });
        box.getChildren().add(chatLogPanelCheck);

        return box;
    }

    // Uses the same localized labels as the status column and the choice box. It serves the fetch
    // checkboxes and the copying of status cells.
    private String statusLabelForFilter(ModerationReportStatus status) {
        if (status == null) {
            return "";
        }
        return switch (status) {
            case AWAITING -> i18n.get("moderationReports.status.awaiting");
            case PROCESSING -> i18n.get("moderationReports.status.processing");
            case COMPLETED -> i18n.get("moderationReports.status.completed");
            case DISCARDED -> i18n.get("moderationReports.status.discarded");
        };
    }

    // Gets the value through the column's cell value factory for the given row item, then turns a
    // status into its localized label and a player into its username, so COMPLETED copies as the
    // localized completed label rather than the enum name. Any other value, such as the
    // newline-joined reported users, copies as its string form, and a missing value copies as
    // empty text.
    private String formatModerationReportCellForCopy(ModerationReportBean report, TableColumn<ModerationReportBean, ?> column) {
        @SuppressWarnings("unchecked")
        ObservableValue<Object> observable = (ObservableValue<Object>) column.getCellObservableValue(report);
        if (observable == null) {
            return "";
        }
        Object value = observable.getValue();
        if (value == null) {
            return "";
        }
        if (value instanceof ModerationReportStatus status) {
            return statusLabelForFilter(status);
        }
        if (value instanceof PlayerBean player) {
            return player.getUsername() != null ? player.getUsername() : "";
        }
        return String.valueOf(value);
    }

    // The reported-player columns hold only strings, so plain string conversion is enough; a null
    // value copies as empty text.
    private String formatReportedPlayerCellForCopy(PlayerBean player, TableColumn<PlayerBean, ?> column) {
        @SuppressWarnings("unchecked")
        ObservableValue<Object> observable = (ObservableValue<Object>) column.getCellObservableValue(player);
        if (observable == null) {
            return "";
        }
        Object value = observable.getValue();
        return value == null ? "" : String.valueOf(value);
    }

    // A resolved table cell: the row index into the table's items and the column under the
    // pointer.
    private record TableCellHit<S>(int row, TableColumn<S, ?> column) {}

    // Walks up the parent chain from the picked node, often a text node inside a cell, to the
    // nearest TableCell. It returns null when the path has no cell (a header or blank space), when
    // the cell is empty, when its index lies outside the items, or when it has no column, and in
    // each of those cases no copy menu appears.
    private <S> TableCellHit<S> resolveTableCellHitFromNode(Node node, TableView<S> table) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof TableCell<?, ?> cell) {
                if (cell.isEmpty()) {
                    return null;
                }
                int row = cell.getIndex();
                // The index must address an existing item, because copyTableCellToClipboard
                // fetches it with get.
                if (row < 0 || row >= table.getItems().size()) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                TableColumn<S, ?> column = (TableColumn<S, ?>) cell.getTableColumn();
                if (column == null) {
                    return null;
                }
                return new TableCellHit<>(row, column);
            }
        }
        return null;
    }

    // The row indexes the table's current items, which for the main table is the sorted, filtered
    // list, so it addresses the row as displayed. A null text from the formatter is copied as an
    // empty string.
    private <S> void copyTableCellToClipboard(
            TableView<S> table,
            TableCellHit<S> hit,
            BiFunction<S, TableColumn<S, ?>, String> cellText) {
        S item = table.getItems().get(hit.row());
        String text = cellText.apply(item, hit.column());
        ClipboardContent content = new ClipboardContent();
        content.putString(text != null ? text : "");
        Clipboard.getSystemClipboard().setContent(content);
    }

    // Adds two copy paths to a table: a context menu over a cell, and the shortcut plus C key on
    // the focused cell. Any earlier context menu is removed first so only this one appears.
    private <S> void installTableCopySupport(
            TableView<S> table,
            BiFunction<S, TableColumn<S, ?>, String> cellText) {
        table.setContextMenu(null);
        // One menu is reused per table. Its action is rebound on every request, so it copies the
        // cell that was right-clicked most recently.
        ContextMenu copyContextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem(i18n.get("copy"));
        copyContextMenu.getItems().add(copyItem);

        table.setOnContextMenuRequested(event -> {
            PickResult pickResult = event.getPickResult();
            if (pickResult == null || pickResult.getIntersectedNode() == null) {
                return;
            }
            Node target = pickResult.getIntersectedNode();
            TableCellHit<S> hit = resolveTableCellHitFromNode(target, table);
            if (hit == null) {
                return;
            }
            // An open menu is hidden first so that it reopens at the new pointer position.
            if (copyContextMenu.isShowing()) {
                copyContextMenu.hide();
            }
            copyItem.setOnAction(actionEvent -> copyTableCellToClipboard(table, hit, cellText));
            copyContextMenu.show(table, event.getScreenX(), event.getScreenY());
            // Consumed so that no other handler reacts to the same request.
            event.consume();
        });

        // An event filter runs before the table's own key handling. isShortcutDown means Ctrl or
        // Cmd, depending on the platform.
        table.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() != KeyCode.C || !event.isShortcutDown()) {
                return;
            }
            // With no focused cell the row is negative and the column is null, and both cases are
            // rejected below.
            TablePosition focused = table.getFocusModel().getFocusedCell();
            int row = focused.getRow();
            @SuppressWarnings("unchecked")
            TableColumn<S, ?> column = (TableColumn<S, ?>) focused.getTableColumn();
            if (column == null || row < 0 || row >= table.getItems().size()) {
                return;
            }
            copyTableCellToClipboard(table, new TableCellHit<>(row, column), cellText);
            event.consume();
        });
    }

    // Columns are appended without clearing first, so calling this more than once adds duplicate
    // columns.
    private void buildReportedPlayersTableView() {
        reportedPlayerView.setItems(reportedPlayersOfCurrentlySelectedReport);

        TableColumn<PlayerBean, String> idColumn = new TableColumn<>(i18n.get("moderationReports.reportedPlayers.id"));
        // getId() must not be null here, because toString is called on it.
        idColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getId().toString()));
        idColumn.setMinWidth(48);
        idColumn.setPrefWidth(72);
        idColumn.setMaxWidth(88);
        reportedPlayerView.getColumns().add(idColumn);

        TableColumn<PlayerBean, String> nameColumn = new TableColumn<>(i18n.get("moderationReports.reportedPlayers.name"));
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().usernameProperty());
        nameColumn.setMinWidth(72);
        nameColumn.setPrefWidth(120);
        nameColumn.setMaxWidth(160);
        reportedPlayerView.getColumns().add(nameColumn);

        TableColumn<PlayerBean, String> reportDescriptionColumn = new TableColumn<>(i18n.get("moderationReports.table.reportDescription"));
        reportDescriptionColumn.setCellValueFactory(cellData -> {
            // The description belongs to the report selected in the main reportTableView
            ModerationReportBean selected = reportTableView.getSelectionModel().getSelectedItem();
            // Every row shows the same text. Returning the report's own property lets changes to
            // its description show without reselecting the report, and no selection yields empty
            // text.
            if (selected == null) {
                return new SimpleObjectProperty<>("");
            }
            return selected.reportDescriptionProperty();
        });
        // Wrapping combined with CLIP overrun lets a long description break over several lines
        // instead of ending in an ellipsis.
        reportDescriptionColumn.setCellFactory(column -> new TableCell<>() {
            {
                setWrapText(true);
                setTextOverrun(OverrunStyle.CLIP);
                setTextAlignment(TextAlignment.LEFT);
                setMaxWidth(Double.MAX_VALUE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                } else {
                    setText(item);
                }
            }
        });
        reportDescriptionColumn.setMinWidth(200);
        reportDescriptionColumn.setPrefWidth(400);
        reportedPlayerView.getColumns().add(reportDescriptionColumn);

        // A preferred height of -1 is USE_COMPUTED_SIZE, which lets each row grow to fit the
        // wrapped description.
        reportedPlayerView.setRowFactory(tableView -> {
            TableRow<PlayerBean> row = new TableRow<>();
            row.setPrefHeight(-1);
            return row;
        });

        // Under the last-column policy, spare width goes to the description column, which has
        // larger minimum and preferred widths than the capped id and name columns.
        reportedPlayerView.setColumnResizePolicy(CONSTRAINED_RESIZE_LAST_COLUMN_OR_FALLBACK);
        installTableCopySupport(reportedPlayerView, this::formatReportedPlayerCellForCopy);
    }

    // Installs a predicate that reads the current filter text and status selection on every test.
    // The name filter ignores case and passes a report when any reported user's or the reporter's
    // username contains the text; for example, "ab" keeps a report whose reporter is "Abe". A
    // report that passes must then have the chosen status, unless ALL is selected, whose status is
    // null.
    private void renewFilter() {
        filteredItemList.setPredicate(moderationReportBean -> {
            String playerFilter = playerNameFilterTextField.getText().toLowerCase();
            if (!Strings.isNullOrEmpty(playerFilter)) {
                boolean reportedPlayerPositive = moderationReportBean.getReportedUsers().stream()
                        .anyMatch(player -> player.getUsername().toLowerCase().contains(playerFilter));
                boolean reporterPositive = moderationReportBean.getReporter() != null &&
                        moderationReportBean.getReporter().getUsername().toLowerCase().contains(playerFilter);
                if (!reportedPlayerPositive && !reporterPositive) {
                    return false;
                }
            }
            ChooseableStatus selectedStatus = statusChoiceBox.getSelectionModel().getSelectedItem();
            if (selectedStatus != null && selectedStatus.getModerationReportStatus() != null) {
                ModerationReportStatus moderationReportStatus = selectedStatus.getModerationReportStatus();
                return moderationReportBean.getReportStatus() == moderationReportStatus;
            }
            return true;
        });
    }

    // Requires at least one moderator permission, then fetches reports for the statuses saved in
    // preferences. Results and failures arrive on another thread and are applied to itemList
    // inside Platform.runLater, because that list feeds the table.
    public void onRefreshAllReports() {
        log.debug("Refreshing all moderation reports");
        
        // Require at least one moderator permission
        Set<String> permissions = moderatorService.getPermissions();
        log.debug("User permissions: {}", permissions);
        
        // Without permissions nothing is fetched; the table is emptied and a warning is shown,
        // both on the JavaFX thread.
        if (permissions.isEmpty()) {
            log.warn("User has no moderator permissions. Cannot view moderation reports.");
            Platform.runLater(() -> {
                notificationService.addImmediateWarnNotification(
                        "No Permissions",
                        "You don't have permissions to view moderation reports"
                );
                itemList.clear();
            });
            return;
        }
        
        Set<ModerationReportStatus> fetchStatuses = preferencesService.getPreferences().getModerationReportsUi()
                .resolveApiFetchStatuses();
        // A null result clears the table and logs a warning, while an empty list simply leaves the
        // table with no rows.
        moderationService.getAllModerationReports(fetchStatuses)
                .thenAccept(reportBeans -> {
                    log.debug("Received {} reports from service", reportBeans != null ? reportBeans.size() : 0);
                    Platform.runLater(() -> {
                        if (reportBeans != null) {
                            log.debug("Setting {} reports to table", reportBeans.size());
                            itemList.setAll(reportBeans);
                            if (reportBeans.isEmpty()) {
                                log.info("No moderation reports found. This is normal if there are no reports on the server.");
                            }
                        } else {
                            log.warn("Received null reports list");
                            itemList.clear();
                        }
                    });
                })
                .exceptionally(throwable -> {
                    // Because it is chained after thenAccept, this also handles exceptions thrown
                    // in that callback. The cause's message is preferred because failures in
                    // completion stages usually arrive wrapped. Returning null completes the chain
                    // normally.
                    log.error("error loading reports", throwable);
                    Platform.runLater(() -> {
                        notificationService.addImmediateErrorNotification(
                                throwable,
                                "Failed to load moderation reports: " + (throwable.getCause() != null ? 
                                        throwable.getCause().getMessage() : throwable.getMessage())
                        );
                        itemList.clear();
                    });
                    return null;
                });
    }

    // Opens a window-modal edit dialog for the selected report and blocks in showAndWait until the
    // dialog closes. After a save, the whole list is reloaded from the server on the JavaFX thread
    // instead of patching the edited row.
    public void onEdit() {
        EditModerationReportController editController =
                (EditModerationReportController) uiService.loadFxml("theme/reporting/edit_moderation_report.fxml");
        editController.setModerationReportBean(reportTableView.getSelectionModel().getSelectedItem());
        editController.setOnSaveRunnable(() -> {
            Platform.runLater(this::onRefreshAllReports);
        });
        Stage editDialog = new Stage();
        editDialog.initModality(Modality.WINDOW_MODAL);
        // The owner is set only when the table is showing in a window; window modality then blocks
        // input to that owner window.
        if (reportTableView.getScene() != null && reportTableView.getScene().getWindow() != null) {
            editDialog.initOwner(reportTableView.getScene().getWindow());
        }
        editDialog.setTitle(i18n.get("moderationReports.edit.title"));
        editDialog.setScene(uiService.createScene(editController.getRoot()));
        editDialog.setMinWidth(520);
        editDialog.setMinHeight(420);
        editDialog.sizeToScene();
        editDialog.showAndWait();
    }

    // Loads the chat log for the selected report; with no selection it shows the selection prompt
    // instead.
    public void onLoadChatLog() {
        ModerationReportBean selected = reportTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            chatLogTextArea.setText(i18n.get("moderationReports.chatLog.selectReport"));
            return;
        }
        showChatLog(selected);
    }

    // Builds a header from the report id, game id and title, shows a downloading message, then
    // downloads and parses the replay. Parse failures become text inside thenApply and download
    // failures become text in exceptionally, so the last step receives an array and writes its
    // first element to the text area on the JavaFX thread.
    private void showChatLog(ModerationReportBean report) {
        ReplayBean game = report.getGame();
        if (game == null) {
            chatLogTextArea.setText(i18n.get("moderationReports.chatLog.gameNotAvailable"));
            return;
        }

        String header = MessageFormat.format(i18n.get("moderationReports.chatLog.header"),
                report.getId(),
                game.getId(),
                game.getTitle() == null ? "" : game.getTitle());
        chatLogTextArea.setText(i18n.get("moderationReports.chatLog.downloading"));
        replayService.downloadReplay(game.getId()).thenApply(path -> {
            try {
                log.debug("Parsing replay from {}", path);
                ReplayDataParser replayDataParser = new ReplayDataParser(path, objectMapper);
                // Each chat message becomes one line; for example, a message at 65000 ms reads
                // "[00:01:05] from" sender "to" receiver, followed by a colon and the text. The
                // lines are joined with newlines and appended to the header.
                String chatLog = header + replayDataParser.getChatMessages().stream()
                        .map(message -> {
                            long timeMillis = message.getTime().toMillis();
                            String formattedChatMessageTime = formatChatMessageTime(timeMillis);
                            return MessageFormat.format("[{0}] from {1} to {2}: {3}",
                                    formattedChatMessageTime,
                                    message.getSender(),
                                    message.getReceiver(),
                                    message.getMessage());
                        })
                        .collect(Collectors.joining("\n"));
                return new String[] { chatLog, "" };
            } catch (Exception e) {
                log.error("Loading replay {} failed", game, e);
                // The exception and its message are the two format arguments of the localized
                // failure text.
                String errorChatLog = header
                        + MessageFormat.format(i18n.get("moderationReports.chatLog.loadFailed"), e, e.getMessage());
                return new String[] { errorChatLog, "" };
            }
        }).exceptionally(e -> {
            log.error("Downloading replay {} failed", game, e);
            String errorChatLog = header
                    + MessageFormat.format(i18n.get("moderationReports.chatLog.downloadFailed"), e, e.getMessage());
            return new String[] { errorChatLog, "" };
        }).thenAccept(it -> JavaFxUtil.runLater(() -> {
            chatLogTextArea.setText(it[0]);
        }));
    }

    // Formats an elapsed time as hours, minutes and seconds, so 3725000 ms gives 01:02:05; a
    // negative time shows N/A.
    private String formatChatMessageTime(long timeMillis) {
        if (timeMillis >= 0) {
            return DurationFormatUtils.formatDuration(timeMillis, "HH:mm:ss");
        } else {
            return "N/A";
        }
    }

    // Entries for the status choice box. ALL carries a null status, which renewFilter treats as no
    // status restriction, and every other entry maps one-to-one onto a ModerationReportStatus.
    private enum ChooseableStatus {
        ALL(null),
        AWAITING(ModerationReportStatus.AWAITING),
        PROCESSING(ModerationReportStatus.PROCESSING),
        COMPLETED(ModerationReportStatus.COMPLETED),
        DISCARDED(ModerationReportStatus.DISCARDED);

        @Getter
        private final ModerationReportStatus moderationReportStatus;

        ChooseableStatus(ModerationReportStatus moderationReportStatus) {
            this.moderationReportStatus = moderationReportStatus;
        }
    }
}
