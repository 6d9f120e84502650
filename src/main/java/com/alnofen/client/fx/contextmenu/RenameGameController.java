/*
 * Backs a rename dialog with a title field, an OK button and a cancel button. After `initialize`,
 * the caller supplies the starting title, the callback that receives the new title and the dialog
 * that cancel should close. `okButtonClicked` passes the stripped title to the callback and then
 * fires cancel, so the same close action ends the dialog either way.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.ui.dialog.Dialog;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Slf4j
@Component
@Scope(SCOPE_PROTOTYPE)
@NoArgsConstructor
public class RenameGameController implements Controller<VBox> {
	public VBox root;
	public TextField titleField;
	public Button okButton;
	public Button cancelButton;

	private Consumer<String> callback;
	private String initialTitle;

	@Override
	public void initialize() {
		// This check only catches a fully empty field, so a whitespace-only title still enables
		// OK, which is why `okButtonClicked` tests `isBlank` again.
		okButton.disableProperty().bind(titleField.textProperty().isEmpty());

		// reject edits that would make the title longer than 256 characters
		JavaFxUtil.addListener(titleField.textProperty(), (observable, oldValue, newValue) -> {
			// Reverting to `oldValue` rejects the whole edit rather than truncating it, so pasting
			// 300 characters leaves the previous text unchanged.
			if (newValue != null && (newValue.length() > 256))
				titleField.setText(oldValue);
		});
	}

	public void setInitialTitle(final String title) {
		this.initialTitle = title;
		titleField.setText(title);
	}

	public void setCallback(final Consumer<String> callback) {
		this.callback = callback;
	}

	public void setCloseDialogAction(final Dialog dialog) {
		cancelButton.setOnAction(e -> dialog.close());
	}

	public void okButtonClicked() {
		// `strip` trims leading and trailing whitespace, so "  My Game " reaches the callback as
		// "My Game".
		final String title = titleField.getText().strip();

		if (title.isBlank())
			return;

		if (callback != null)
			callback.accept(title);

		// This runs whatever handler `setCloseDialogAction` installed; if that was never called,
		// OK does not close the dialog.
		cancelButton.fire(); // close dialog
	}

	public void requestFocus() {
		titleField.positionCaret(titleField.getText().length());
		titleField.requestFocus();
	}

	@Override
	public VBox getRoot() {
		return root;
	}

}
