/*
 * Backs a form for creating, editing and deleting a news post. initialize fills defaults, and
 * setPost may then copy an existing post into the fields and show the delete button when the post
 * has an id. save turns the fields into a NewsPostRequest. If a local image was picked, save
 * uploads it first and uses the returned URL as the media. It then creates or updates the post
 * through NewsManagementService. delete asks for confirmation first. Both disable the buttons
 * while the request runs. On success they call onSaved and then onClose on the FX thread; on
 * failure they re-enable the buttons and show an error.
 */
package com.alnofen.client.news;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class NewsEditorController implements Controller<Pane> {
    /**
     * Accepts one- or two-digit hours, such as "9:05" or "09:05", while TIME_OUTPUT always writes
     * two hour digits, such as "09:05".
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm");
    private static final DateTimeFormatter TIME_OUTPUT = DateTimeFormatter.ofPattern("HH:mm");

    private final NewsManagementService newsManagementService;
    private final NewsService newsService;
    private final NotificationService notificationService;
    private final ClientProperties clientProperties;
    private final UserService userService;
    private final UiService uiService;
    private final I18n i18n;

    /**
     * Expected to be injected from FXML; initialize and the handlers use them without null checks.
     */
    public Pane root;
    public TextField titleField;
    public TextArea contentField;
    public TextField linkField;
    public TextField authorField;
    public TextField mediaField;
    public DatePicker datePicker;
    public TextField timeField;
    public ComboBox<String> typeComboBox;
    public Spinner<Integer> sortIndexSpinner;
    public ImageView previewImage;
    public Button saveButton;
    public Button deleteButton;
    public Button cancelButton;
    public Button chooseImageButton;

    /**
     * Null for a new entry; a post with an id makes save update instead of create and makes delete
     * available.
     */
    private NewsPost post;
    /**
     * When set, save uploads this file and uses the returned URL instead of the media field text;
     * refreshPreview clears it.
     */
    private File selectedImage;
    private Runnable onSaved;
    private Runnable onClose;

    @Override
    public Pane getRoot() {
        return root;
    }

    @Override
    @FXML
    public void initialize() {
        // Item order matters: index 1 is treated as the community type by setPost,
        // setCommunityType and buildRequest.
        typeComboBox.getItems().setAll(i18n.get("news.editor.type.news"), i18n.get("news.editor.type.community"));
        typeComboBox.getSelectionModel().selectFirst();
        // Range 0 to 100000, starting at 1000 and stepping by 100; 1000 is also the fallback
        // sortIndex in setPost.
        sortIndexSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100000, 1000, 100));
        datePicker.setValue(LocalDate.now());
        // Seconds and nanos are dropped so the field shows e.g. "14:07", the same shape
        // buildRequest parses back.
        timeField.setText(LocalTime.now().withSecond(0).withNano(0).format(TIME_OUTPUT));
        if (userService.getOwnUser() != null) {
            authorField.setText(userService.getOwnUser().getUserName());
        }
        // Hidden and unmanaged so it takes no layout space until setPost receives a post with an
        // id.
        deleteButton.setVisible(false);
        deleteButton.setManaged(false);
    }

    /**
     * Needs the FXML fields injected, so call it after loading; a null post keeps the defaults and
     * makes save create a new post.
     */
    public void setPost(NewsPost post) {
        this.post = post;
        if (post == null) {
            return;
        }

        titleField.setText(nullToEmpty(post.title()));
        contentField.setText(nullToEmpty(post.content()));
        linkField.setText(nullToEmpty(post.link()));
        authorField.setText(nullToEmpty(post.author()));
        mediaField.setText(nullToEmpty(post.media()));

        // A post without a parsable date keeps today's date and the current time set by
        // initialize.
        LocalDateTime published = post.parsedDate();
        if (published != null) {
            datePicker.setValue(published.toLocalDate());
            timeField.setText(published.toLocalTime().format(TIME_OUTPUT));
        }

        sortIndexSpinner.getValueFactory().setValue(post.sortIndex() == null ? 1000 : post.sortIndex());
        int communityCategory = clientProperties.getNews().getCommunityImageCategory();
        // Counts as community when any category equals the configured one, even alongside others;
        // e.g. categories [5, community] selects index 1.
        boolean community = post.category() != null && post.category().contains(communityCategory);
        typeComboBox.getSelectionModel().select(community ? 1 : 0);
        deleteButton.setVisible(post.id() != null);
        deleteButton.setManaged(post.id() != null);
        loadPreview(post.media());
    }

    /**
     * Fills the placeholder title only when the title is empty or blank, so a typed title or one
     * from setPost is kept.
     */
    public void setCommunityType() {
        typeComboBox.getSelectionModel().select(1);
        if (titleField.getText() == null || titleField.getText().isBlank()) {
            titleField.setText("community bg");
        }
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @FXML
    public void chooseImage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(i18n.get("news.editor.image.choose"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(i18n.get("news.editor.image.files"), "*.png", "*.jpg", "*.jpeg", "*.gif"));
        // root must be in a scene with a window, which becomes the dialog owner.
        File file = chooser.showOpenDialog(root.getScene().getWindow());
        if (file != null) {
            // The file is only previewed here; nothing is uploaded until save.
            selectedImage = file;
            previewImage.setImage(new Image(file.toURI().toString()));
        }
    }

    @FXML
    public void refreshPreview() {
        // Dropping the chosen file makes save use the media field text again instead of uploading.
        selectedImage = null;
        loadPreview(mediaField.getText());
    }

    @FXML
    public void save() {
        // buildRequest has already shown a warning when it returns null.
        NewsPostRequest request = buildRequest();
        if (request == null) {
            return;
        }

        // On success the editor closes; only the failure path re-enables the buttons.
        setBusy(true);
        // Without a chosen file this is an already completed future holding the trimmed media text
        // or null; with one, the upload's returned URL becomes the media.
        CompletableFuture<String> mediaFuture = selectedImage == null ? CompletableFuture.completedFuture(blankToNull(mediaField.getText())) : newsManagementService.uploadImage(selectedImage.toPath());
        mediaFuture.thenCompose(media -> {
                    // Records are immutable, so a copy is built with only the media replaced.
                    NewsPostRequest requestWithMedia = new NewsPostRequest(request.title(), request.content(), request.link(), request.author(), media, request.date(), request.category(), request.sortIndex());
                    // Update needs an id; a post without one is created as new.
                    if (post != null && post.id() != null) {
                        return newsManagementService.update(post.id(), requestWithMedia);
                    }
                    return newsManagementService.create(requestWithMedia);
                }).thenAccept(ignored -> JavaFxUtil.runLater(() -> {
                    notificationService.addImmediateInfoNotification("news.editor.saved");
                    if (onSaved != null) {
                        onSaved.run();
                    }
                    close();
                })).exceptionally(error -> {
                    log.error("Could not save news post", error);
                    JavaFxUtil.runLater(() -> {
                        setBusy(false);
                        // unwrap removes the outer wrapper that exceptionally receives, so the
                        // notification shows the underlying cause.
                        notificationService.addImmediateErrorNotification(unwrap(error), "news.editor.saveFailed");
                    });
                    return null;
                });
    }

    @FXML
    public void delete() {
        if (post == null || post.id() == null) {
            return;
        }
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, i18n.get("news.editor.delete.confirm", post.title()), ButtonType.YES, ButtonType.NO);
        confirmation.setTitle(i18n.get("news.editor.delete"));
        confirmation.setOnShown(event -> uiService.registerScene(confirmation.getDialogPane().getScene()));
        // Closing the dialog without a button counts as NO, so only an explicit YES proceeds.
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }

        setBusy(true);
        // Success and failure mirror save: notify, run onSaved and close, or re-enable the buttons
        // and report the error.
        newsManagementService.delete(post.id())
                .thenRun(() -> JavaFxUtil.runLater(() -> {
                    notificationService.addImmediateInfoNotification("news.editor.deleted");
                    if (onSaved != null) {
                        onSaved.run();
                    }
                    close();
                }))
                .exceptionally(error -> {
                    log.error("Could not delete news post", error);
                    JavaFxUtil.runLater(() -> {
                        setBusy(false);
                        notificationService.addImmediateErrorNotification(unwrap(error), "news.editor.deleteFailed");
                    });
                    return null;
                });
    }

    @FXML
    public void cancel() {
        close();
    }

    /**
     * Checks title, then time, then date, warning about the first problem only and returning null;
     * otherwise blank optional fields become null.
     */
    private NewsPostRequest buildRequest() {
        String title = blankToNull(titleField.getText());
        if (title == null) {
            notificationService.addImmediateWarnNotification("news.editor.validation.title");
            return null;
        }
        LocalDate date = datePicker.getValue();
        LocalTime time;
        try {
            // Trimmed first, so " 9:05 " parses; text like "9:5" or "abc" shows the time warning.
            time = LocalTime.parse(timeField.getText().trim(), TIME_FORMAT);
        } catch (DateTimeParseException e) {
            notificationService.addImmediateWarnNotification("news.editor.validation.time");
            return null;
        }
        if (date == null) {
            notificationService.addImmediateWarnNotification("news.editor.validation.date");
            return null;
        }
        // Index 1 maps to the configured community category and any other selection uses 633; the
        // request always carries exactly one category.
        int category = typeComboBox.getSelectionModel().getSelectedIndex() == 1 ? clientProperties.getNews().getCommunityImageCategory() : 633;
        // Date and time are merged, e.g. a chosen day with "9:05" gives 09:05:00 on that day.
        return new NewsPostRequest(title, blankToNull(contentField.getText()), blankToNull(linkField.getText()), blankToNull(authorField.getText()), blankToNull(mediaField.getText()), LocalDateTime.of(date, time), List.of(category), sortIndexSpinner.getValue());
    }

    /**
     * Blank or null clears the preview at once; otherwise the image loads asynchronously and is
     * set on the FX thread when it arrives.
     */
    private void loadPreview(String url) {
        if (url == null || url.isBlank()) {
            previewImage.setImage(null);
            return;
        }
        newsService.loadMediaImage(url.trim()).thenAccept(image -> Platform.runLater(() -> previewImage.setImage(image)));
    }

    /**
     * Toggles all four action buttons together so no second save, delete, cancel or image pick
     * starts while a request is pending.
     */
    private void setBusy(boolean busy) {
        saveButton.setDisable(busy);
        deleteButton.setDisable(busy);
        cancelButton.setDisable(busy);
        chooseImageButton.setDisable(busy);
    }

    private void close() {
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Removes only one level: the direct cause if present, otherwise the error itself.
     */
    private Throwable unwrap(Throwable error) {
        return error.getCause() == null ? error : error.getCause();
    }

    /**
     * Kept values are trimmed, so "  x " becomes "x" and "   " becomes null.
     */
    private String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
