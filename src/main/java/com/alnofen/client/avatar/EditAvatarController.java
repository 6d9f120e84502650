/*
 * Drives a dialog that either uploads a new avatar or edits an existing one, choosing the mode
 * from the bean passed to setAvatarBean, where null means a new upload. The FXML fields must be
 * injected before setAvatarBean runs, since it writes to them directly. onChooseFile keeps only a
 * readable 40 by 20 pixel PNG and previews it. onSave then validates and makes one of three
 * AvatarManagementService calls. On completion, the success notice, save callback and window close
 * run on the JavaFX thread.
 */
package com.alnofen.client.avatar;

import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.Severity;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
@RequiredArgsConstructor
public class EditAvatarController extends AbstractViewController<Pane> {

    private final AvatarManagementService avatarManagementService;
    private final NotificationService notificationService;
    private final I18n i18n;

    // FXML injected fields
    public Pane root;
    public HBox dialogTitleBar;
    public Label dialogTitleLabel;
    public TextField tooltipTextField;
    public ImageView imageView;
    public Hyperlink hyperlink;
    public Button chooseFileButton;
    public Button saveButton;
    public Button cancelButton;

    /**
     * Null selects upload-new mode; a bean with an id selects edit mode in onSave.
     */
    private AvatarBean avatarBean;
    /**
     * Set only after onChooseFile accepts the image; null in edit mode means keep the current
     * image and update only the tooltip.
     */
    private File avatarImageFile;
    private Runnable onSaveRunnable;

    @Override
    public Pane getRoot() {
        return root;
    }

    /**
     * Set the dialog title (for title bar display).
     * @param title The title to display
     */
    public void setDialogTitle(String title) {
        // Skipped while the label is still null, so calling this before FXML injection does
        // nothing.
        if (dialogTitleLabel != null) {
            dialogTitleLabel.setText(title != null ? title : "");
        }
    }

    @FXML
    @Override
    public void initialize() {
    }

    /**
     * Set the avatar bean to edit. If null, this is an "upload new" scenario.
     */
    public void setAvatarBean(AvatarBean avatarBean) {
        this.avatarBean = avatarBean;

        if (avatarBean != null) {
            // Editing existing avatar
            tooltipTextField.setText(avatarBean.getDescription());

            // Display the actual avatar image
            if (avatarBean.getUrl() != null) {
                try {
                    // Loading from the URL string or wiring the link may throw; the exception is
                    // logged and the rest of the dialog stays usable.
                    imageView.setImage(new Image(avatarBean.getUrl().toExternalForm()));
                    hyperlink.setText(avatarBean.getUrl().toExternalForm());
                    hyperlink.setOnAction(event -> {
                        try {
                            Desktop.getDesktop().browse(avatarBean.getUrl().toURI());
                        } catch (Exception e) {
                            log.error("Failed to open URL", e);
                        }
                    });
                } catch (Exception e) {
                    log.error("Failed to load avatar image", e);
                }
            } else {
                hyperlink.setText("");
                hyperlink.setDisable(true);
            }
        } else {
            // Uploading new avatar
            tooltipTextField.clear();
            imageView.setImage(null);
            hyperlink.setText("");
            hyperlink.setDisable(true);
            // Clears any file chosen earlier so the new-upload check in validate needs a fresh
            // choice.
            avatarImageFile = null;
        }
    }

    public void setOnSaveRunnable(Runnable onSaveRunnable) {
        this.onSaveRunnable = onSaveRunnable;
    }

    private boolean validate() {
        List<String> validationErrors = new ArrayList<>();

        String tooltip = tooltipTextField.getText();
        // Length is measured after trimming: " ab " trims to "ab", length 2, and fails, while
        // "abc" passes.
        if (tooltip == null || tooltip.trim().length() < 3) {
            validationErrors.add(i18n.get("avatarManagement.edit.validation.tooltipTooShort"));
        }

        // Image file is only required for new avatars
        if (avatarBean == null && avatarImageFile == null) {
            validationErrors.add(i18n.get("avatarManagement.edit.validation.noImageFile"));
        }

        if (!validationErrors.isEmpty()) {
            // All failures are reported together in one warning, one message per line, so with a
            // short tooltip and no file the user sees both.
            notificationService.addImmediateWarnNotification(
                    i18n.get("avatarManagement.edit.validation.failed"),
                    String.join("\n", validationErrors));
            return false;
        }

        return true;
    }

    public void onChooseFile() {
        val fileChooser = new FileChooser();
        fileChooser.setTitle(i18n.get("avatarManagement.edit.chooseFile.title"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PNG Files", "*.png")
        );

        val selectedFile = fileChooser.showOpenDialog(root.getScene().getWindow());
        if (selectedFile != null) {
            // Validate image dimensions
            try {
                val bufferedImage = ImageIO.read(selectedFile);
                if (bufferedImage != null) {
                    // Dimensions must match exactly: an 80 by 40 image is rejected, and any
                    // previously accepted file and preview stay in place.
                    if (bufferedImage.getWidth() != 40 || bufferedImage.getHeight() != 20) {
                        notificationService.addImmediateWarnNotification(
                                i18n.get("avatarManagement.edit.validation.invalidImageSize"),
                                i18n.get("avatarManagement.edit.validation.imageSizeMustBe", 40, 20));
                        return;
                    }
                } else {
                    // ImageIO returns null when no installed reader handles the file, so it is
                    // rejected with a log entry but no notification.
                    log.warn("Could not read image: ImageIO returned null for file {}", selectedFile.getName());
                    return;
                }
            } catch (IOException e) {
                log.error("Error reading image file", e);
                notificationService.addImmediateErrorNotification(e, "Failed to read image file");
                return;
            }

            // Stored only now, after the size check, so validate and onSave never see an unchecked
            // file.
            avatarImageFile = selectedFile;
            // The stream is closed by try-with-resources; if the preview fails the file still
            // stays selected for saving.
            try (FileInputStream fis = new FileInputStream(avatarImageFile)) {
                imageView.setImage(new Image(fis));
            } catch (IOException e) {
                log.error("Could not read image file", e);
            }
        }
    }

    public void onSave() {
        if (!validate()) {
            return;
        }

        val tooltip = tooltipTextField.getText().trim();
        CompletableFuture<Void> saveFuture;

        // Edit mode needs an id; a bean without one falls through to the upload branch.
        if (avatarBean != null && avatarBean.getId() != null) {
            // Editing existing avatar
            if (avatarImageFile != null) {
                // Reupload with new image
                saveFuture = avatarManagementService.reuploadAvatar(
                    String.valueOf(avatarBean.getId()), tooltip, avatarImageFile.toPath());
            } else {
                // Update metadata only - returns CompletableFuture<AvatarBean>, convert to Void
                saveFuture = avatarManagementService.updateAvatarMetadata(
                    String.valueOf(avatarBean.getId()), tooltip)
                    .thenApply(bean -> null);
            }
        } else {
            // Uploading new avatar
            if (avatarImageFile == null) {
                // validate skips the file check whenever a bean is set, so a bean with no id and
                // no file is caught here instead.
                notificationService.addImmediateWarnNotification(
                        i18n.get("avatarManagement.edit.validation.failed"),
                        i18n.get("avatarManagement.edit.validation.noImageFile"));
                return;
            }
            saveFuture = avatarManagementService.uploadAvatar(tooltip, avatarImageFile.toPath());
        }

        // thenRun fires on whatever thread completed the request, so the UI work is handed to the
        // JavaFX thread.
        saveFuture.thenRun(() -> JavaFxUtil.runLater(() -> {
            notificationService.addNotification(new ImmediateNotification(
                    i18n.get("avatarManagement.edit.save.success"),
                    i18n.get("avatarManagement.edit.save.successMessage"),
                    Severity.INFO
            ));
            if (onSaveRunnable != null) {
                onSaveRunnable.run();
            }
            close();
        })).exceptionally(throwable -> {
            // A failed request arrives here wrapped by the dependent stage, which is why the
            // cause's message is preferred for the notice below.
            log.error("Failed to save avatar", throwable);
            JavaFxUtil.runLater(() -> {
                notificationService.addImmediateErrorNotification(throwable,
                        i18n.get("avatarManagement.edit.save.failed") + ": " +
                        (throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage()));
            });
            // Returning null completes the chain normally; the window stays open so the user can
            // retry or cancel.
            return null;
        });
    }

    public void onCancel() {
        close();
    }

    private void close() {
        // Assumes the dialog is shown inside a Stage; the cast fails for any other window type.
        val stage = (Stage) root.getScene().getWindow();
        stage.close();
    }
}
