/*
 * Loads the bundled release notes and checks that the current release's first section still has a
 * title for the unknown language tag "xx", through the English fallback, and that it has English
 * changes.
 */
package com.alnofen.client.update;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The changelog view's client releases: the bundled notes, current release in the user's language or English. */
class ReleaseNotesCatalogTest {

  @Test
  void bundledNotesGiveTheCurrentReleaseWithEnglishFallback() throws Exception {
    ReleaseNotesCatalog.Catalog catalog = ReleaseNotesCatalog.load();

    ReleaseNotesCatalog.Section section = catalog.current().sections().getFirst();
    assertThat(ReleaseNotesCatalog.localized(section.title(), Locale.forLanguageTag("xx"))).isNotBlank();
    assertThat(ReleaseNotesCatalog.localized(section.changes(), Locale.ENGLISH)).isNotEmpty();
  }
}
