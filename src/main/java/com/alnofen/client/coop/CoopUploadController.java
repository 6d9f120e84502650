/*
 * Runs the dialog that uploads a co-op mission archive, either as a new mission with a name,
 * description and category, or as a replacement for an existing mission picked from a filterable
 * list. initialize binds visibility and enabled state to the update checkbox, and configure must
 * follow it to supply the missions, the preselection and the dialog. onUpload checks permission,
 * the archive file name and the metadata, then hands the work to CoopMissionUploadService. An
 * attempt counter makes sure only callbacks from the latest attempt touch the UI. While an upload
 * runs, the controls and closing are blocked; on success the dialog closes and the callback
 * receives the normalized archive folder name.
 */
package com.alnofen.client.coop;

import com.alnofen.client.domain.CoopMissionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.StringListCell;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.util.ConcurrentUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CoopUploadController implements Controller<VBox> {

    private final CoopMissionUploadService uploads;
    private final ModeratorService moderator;
    private final I18n i18n;

    public VBox coopUploadRoot;
    public CheckBox updateExistingCheckBox;
    public ComboBox<CoopMissionBean> targetComboBox;
    public HBox targetFilters;
    public ComboBox<CoopCategory> targetCategoryComboBox;
    public TextField targetSearchTextField;
    public VBox newMissionFields;
    public Label updateHint;
    public TextField nameTextField;
    public TextArea descriptionTextArea;
    public ComboBox<String> categoryComboBox;
    public Button chooseArchiveButton;
    public Label archiveLabel;
    public Label statusLabel;
    public ProgressBar uploadProgress;
    public Button uploadButton;
    public Button closeButton;

    /**
     * Last chosen archive; null until the user picks one, which onUpload rejects.
     */
    private Path archive;

    private Dialog dialog;
    /**
     * Blocks repeated submits and makes onClose a no-op while a request runs.
     */
    private boolean uploading;
    /**
     * Incremented once per submitted upload; callbacks compare their captured value to this to
     * discard stale results.
     */
    private int uploadAttempt;
    /**
     * The name-sorted list set by configure; filterTargets always starts from this full list.
     */
    private List<CoopMissionBean> missions = List.of();

    /**
     * No-op until configure replaces it.
     */
    private Consumer<String> onPublished = ignored -> {
    };

    @Override
    public VBox getRoot() {
        return coopUploadRoot;
    }

    @Override
    public void initialize() {
        // The selected index, not the string, is sent as the category, so FA is 0 and CUSTOM is 4
        // in this order.
        categoryComboBox.getItems().setAll("FA", "AEON", "CYBRAN", "UEF", "CUSTOM");
        categoryComboBox.getSelectionModel().select("CUSTOM");
        targetComboBox.setCellFactory(view -> new StringListCell<>(CoopMissionBean::getName));
        targetComboBox.setButtonCell(new StringListCell<>(CoopMissionBean::getName));
        targetComboBox.visibleProperty().bind(updateExistingCheckBox.selectedProperty());
        // Managed is tied to visible so hidden sections take no layout space.
        targetComboBox.managedProperty().bind(targetComboBox.visibleProperty());
        targetFilters.visibleProperty().bind(updateExistingCheckBox.selectedProperty());
        targetFilters.managedProperty().bind(targetFilters.visibleProperty());
        newMissionFields.visibleProperty().bind(updateExistingCheckBox.selectedProperty().not());
        newMissionFields.managedProperty().bind(newMissionFields.visibleProperty());
        updateHint.visibleProperty().bind(updateExistingCheckBox.selectedProperty());
        updateHint.managedProperty().bind(updateHint.visibleProperty());
        targetCategoryComboBox.getItems().setAll(CoopMissionCategories.ORDER);
        targetCategoryComboBox.setCellFactory(view -> CoopMissionCategories.categoryCell());
        targetCategoryComboBox.setButtonCell(CoopMissionCategories.categoryCell());
        // Any change to the category or the search text rebuilds the target list.
        targetCategoryComboBox.valueProperty().addListener(ignored -> filterTargets());
        targetSearchTextField.textProperty().addListener(ignored -> filterTargets());
        // These inputs are disabled in update mode because only a new mission sends name,
        // description and category.
        nameTextField.disableProperty().bind(updateExistingCheckBox.selectedProperty());
        descriptionTextArea.disableProperty().bind(updateExistingCheckBox.selectedProperty());
        categoryComboBox.disableProperty().bind(updateExistingCheckBox.selectedProperty());
    }

    public void configure(List<CoopMissionBean> missions, CoopMissionBean selected, Dialog dialog,
            Consumer<String> onPublished) {
        // Sorted case-insensitively by name, with missions that have no name placed last.
        this.missions =
                missions.stream()
                        .sorted(Comparator.comparing(
                                CoopMissionBean::getName,
                                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                        .toList();
        targetSearchTextField.clear();
        // With no selection the picker starts on AEON. A selected mission whose categoryOf is null
        // falls back to CUSTOM.
        CoopCategory category = selected == null
                ? CoopCategory.AEON
                : CoopMissionCategories.categoryOf(selected);
        targetCategoryComboBox.setValue(category == null ? CoopCategory.CUSTOM : category);
        // Called explicitly because the value listener only fires on a change, and the category
        // may already hold this value.
        filterTargets();
        // Selects only if the mission survived filtering. A mission with a null stored category
        // shows under CUSTOM but does not match it, so it stays unselected.
        if (selected != null && targetComboBox.getItems().contains(selected)) {
            targetComboBox.getSelectionModel().select(selected);
        }
        this.dialog = dialog;
        this.onPublished = onPublished;
        // Clicking the overlay no longer closes the dialog, and Escape goes through onClose, so
        // neither can close it mid-upload.
        dialog.setOverlayClose(false);
        dialog.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                onClose();
                event.consume();
            }
        });
    }

    /**
     * Keeps the current selection, replaces the items with the filtered missions and reselects
     * that mission only if it is still among them.
     */
    private void filterTargets() {
        CoopMissionBean selected = targetComboBox.getValue();
        CoopCategory category = targetCategoryComboBox.getValue();
        // Normalized once, so "  Fort " searches for "fort"; an empty query keeps every mission in
        // the category.
        String query = targetSearchTextField.getText().strip().toLowerCase(Locale.ROOT);
        List<CoopMissionBean> filtered =
                missions.stream()
                        .filter(mission -> CoopMissionCategories.matches(mission, category))
                        .filter(mission -> query.isEmpty()
                                || mission.getName() != null
                                && mission.getName().toLowerCase(Locale.ROOT).contains(query))
                        .toList();
        // The popup is hidden and the value cleared before the items are swapped, so no value
        // outside the new list stays selected.
        targetComboBox.hide();
        targetComboBox.getSelectionModel().clearSelection();
        targetComboBox.setValue(null);
        targetComboBox.getItems().setAll(filtered);
        if (selected != null && filtered.contains(selected)) {
            targetComboBox.getSelectionModel().select(selected);
        }
    }

    public void onChooseArchive() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(i18n.get("coop.upload.choose"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mission ZIP", "*.zip", "*.ZIP"));
        // Reopens in the folder of the previously chosen archive.
        if (archive != null) {
            chooser.setInitialDirectory(archive.getParent().toFile());
        }
        // Cancelling returns null and keeps the previous choice.
        File chosen = chooser.showOpenDialog(coopUploadRoot.getScene().getWindow());
        if (chosen != null) {
            archive = chosen.toPath();
            archiveLabel.setText(chosen.getName());
        }
    }

    /**
     * Accepts only Name.vN.zip with 1 to 100 letters, digits, underscores or hyphens and a version
     * of 1 to 9999. Matching ignores case, so "MyMission.V3.ZIP" becomes "mymission.v0003".
     * Version 0, dots or spaces in the name, or more than four digits throw; the message is not
     * shown to the user.
     */
    static String archiveFolder(Path archive) {
        Matcher matcher =
                Pattern.compile("([a-zA-Z0-9_-]{1,100})\\.v([0-9]{1,4})\\.zip", Pattern.CASE_INSENSITIVE)
                        .matcher(archive.getFileName().toString());
        if (!matcher.matches() || Integer.parseInt(matcher.group(2)) == 0) {
            throw new IllegalArgumentException("Name.v0001.zip");
        }
        return matcher.group(1).toLowerCase(Locale.ROOT)
                + String.format(Locale.ROOT, ".v%04d", Integer.parseInt(matcher.group(2)));
    }

    /**
     * Checks run in order: busy, permission, archive name, target, metadata. The first failure
     * sets the status text and returns without sending.
     */
    public void onUpload() {
        if (uploading) {
            return;
        }
        if (!moderator.canUploadCoopMissions()) {
            statusLabel.setText(i18n.get("coop.upload.noPermission"));
            return;
        }
        String folder;
        try {
            if (archive == null) {
                // A missing archive goes through the same invalid-archive message as a badly named
                // one.
                throw new IllegalArgumentException();
            }
            folder = archiveFolder(archive);
        } catch (IllegalArgumentException error) {
            statusLabel.setText(i18n.get("coop.upload.invalidArchive"));
            return;
        }
        CoopMissionBean target =
                updateExistingCheckBox.isSelected() ? targetComboBox.getValue() : null;
        if (updateExistingCheckBox.isSelected() && target == null) {
            statusLabel.setText(i18n.get("coop.upload.selectTarget"));
            return;
        }
        String name = nameTextField.getText().strip();
        String description = descriptionTextArea.getText();
        // A new mission needs a non-blank name of at most 40 code points, a non-blank description
        // of at most 16000 UTF-16 chars and a chosen category. In update mode none of these are
        // checked.
        if (target == null
                && (name.isBlank()
                || name.codePointCount(0, name.length()) > 40
                || description.isBlank()
                || description.length() > 16000
                || categoryComboBox.getSelectionModel().getSelectedIndex() < 0)) {
            statusLabel.setText(i18n.get("coop.upload.metadataRequired"));
            return;
        }
        setUploading(true);
        statusLabel.setText(i18n.get("coop.upload.sending"));
        uploadProgress.setProgress(0);
        // Captured so the callbacks below can tell whether a newer attempt has started.
        int attempt = ++uploadAttempt;
        // Time of the last progress event forwarded to the UI; starts at zero for each attempt.
        AtomicLong lastProgress = new AtomicLong();
        CompletableFuture<Void> request;
        try {
            request =
                    uploads.upload(
                            archive,
                            target == null ? null : target.getId(),
                            name,
                            description,
                            categoryComboBox.getSelectionModel().getSelectedIndex(),
                            (written, total) -> {
                                long now = System.nanoTime();
                                long previous = lastProgress.get();
                                // Throttle UI updates to at most one every 50 ms until the upload completes.
                                if (written < total && now - previous < 50_000_000) {
                                    return;
                                }
                                // When two callbacks race, only the one whose compare-and-set
                                // succeeds posts an update.
                                if (!lastProgress.compareAndSet(previous, now) && written < total) {
                                    return;
                                }
                                JavaFxUtil.runLater(
                                        () -> {
                                            // Drops updates after this attempt has finished or
                                            // been superseded.
                                            if (uploading && attempt == uploadAttempt) {
                                                // Written 512 of 2048 gives 0.25. Once everything is
                                                // written the bar turns indeterminate and the status
                                                // switches to processing while the server works.
                                                uploadProgress.setProgress(
                                                        written >= total
                                                                ? ProgressBar.INDETERMINATE_PROGRESS
                                                                : (double) written / Math.max(1L, total));
                                                if (written >= total) {
                                                    statusLabel.setText(i18n.get("coop.upload.processing"));
                                                }
                                            }
                                        });
                            });
        } catch (RuntimeException failure) {
            // A synchronous throw from the service is reported at once and resets the uploading
            // state.
            showFailure(failure);
            return;
        }
        // Completion may arrive on any thread, so the UI work is moved to the JavaFX thread.
        request.whenComplete(
                (ignored, failure) ->
                        JavaFxUtil.runLater(
                                () -> {
                                    if (attempt != uploadAttempt) {
                                        return;
                                    }
                                    setUploading(false);
                                    if (failure != null) {
                                        showFailure(failure);
                                    } else {
                                        dialog.close();
                                        // Receives the normalized name from archiveFolder, such as
                                        // "mymission.v0003".
                                        onPublished.accept(folder);
                                    }
                                }));
    }

    private void showFailure(Throwable failure) {
        setUploading(false);
        // Unwraps a CompletionException so the message shown is the underlying cause's.
        failure = ConcurrentUtil.unwrapIfCompletionException(failure);
        statusLabel.setText(i18n.get("coop.upload.failed", failure.getLocalizedMessage()));
        uploadProgress.setProgress(0);
    }

    private void setUploading(boolean value) {
        uploading = value;
        uploadButton.setDisable(value);
        chooseArchiveButton.setDisable(value);
        updateExistingCheckBox.setDisable(value);
        targetComboBox.setDisable(value);
        targetFilters.setDisable(value);
        closeButton.setDisable(value);
        // Disables the container of the name field, so inputs sharing that parent are disabled
        // with it.
        nameTextField.getParent().setDisable(value);
    }

    public void onClose() {
        // Ignored during an upload, and before configure has supplied a dialog.
        if (!uploading && dialog != null) {
            dialog.close();
        }
    }
}
