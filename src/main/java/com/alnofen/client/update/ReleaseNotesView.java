/*
 * Builds a scroll pane from one release's sections. Each section shows a localized heading over
 * its bulleted, wrapping change lines, and the pane is styled by a bundled stylesheet.
 */
package com.alnofen.client.update;

import java.util.List;
import java.util.Locale;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/** Builds the scrollable release-note view. */
final class ReleaseNotesView {

	private ReleaseNotesView() { }

	/**
	 * The ethereal flag only adds one more style class to the pane.
	 */
	static ScrollPane create(ReleaseNotesCatalog.Release release, Locale locale, boolean ethereal) {
		final VBox content = new VBox(18);
		content.getStyleClass().add("release-notes-body");
		for (final ReleaseNotesCatalog.Section section : release.sections()) {
			final Label title = new Label(ReleaseNotesCatalog.localized(section.title(), locale));
			title.getStyleClass().add("release-notes-heading");
			final VBox group = new VBox(9, title);
			// The lookup falls back to the English entry, so a section with neither the locale nor
			// English gets null here and shows only its heading.
			final List<String> changes = ReleaseNotesCatalog.localized(section.changes(), locale);
			if (changes != null)
				for (final String change : changes) {
					final Label line = new Label("\u2022  " + change);
					line.setWrapText(true);
					line.setMaxWidth(Double.MAX_VALUE);
					group.getChildren().add(line);
				}
			content.getChildren().add(group);
		}
		final ScrollPane scroll = new ScrollPane(content);
		// Fitting to width makes the lines wrap at the viewport edge instead of scrolling
		// sideways.
		scroll.setFitToWidth(true);
		scroll.getStyleClass().add("release-notes");
		if (ethereal) scroll.getStyleClass().add("release-notes-ethereal");
		scroll.getStylesheets().add(ReleaseNotesView.class
				.getResource("/theme/update/release-notes.css").toExternalForm());
		return scroll;
	}
}
