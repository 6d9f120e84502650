/*
 * Builds a changelog browser with three tabs: game patches, client releases and unit histories.
 * Switching tabs loads that tab's data and rebuilds a filtered tree in the sidebar. The game
 * archive is loaded once in the background and shared, while the client catalogue is loaded
 * synchronously. Selecting a leaf renders its HTML into a single reused WebView with a contents
 * column and a jump menu. The counters generation and displayRequest, together with renderedKey,
 * documentPending and jump, let late async results recognise they are outdated and drop
 * themselves. The loaded page reports the section in view through its title, and that highlights
 * the matching contents link.
 */
package com.alnofen.client.update;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.PauseTransition;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh controller, so none of the per-view state below is
 * shared; the four final services arrive through the Lombok-generated constructor.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ChangelogController extends AbstractViewController<Node> {
    private final I18n i18n;
    private final PreferencesService preferences;
    private final UiService ui;
    private final PlatformService platform;

    /**
     * Must be assigned before initialize runs, because initialize styles it and installs every
     * child into it.
     */
    public BorderPane changelogRoot;

    private final TreeView<Entry> versions = new TreeView<>();
    private final TextField filter = new TextField();
    private final ComboBox<String> faction = new ComboBox<>();
    private final BorderPane reader = new BorderPane();
    private final VBox contents = new VBox(7);
    private final VBox side = new VBox(12);
    /**
     * Maps heading id to its contents button in heading order; it is cleared on every new render,
     * and its keys are handed to ChangelogReader.initializeDocument once the page loads.
     */
    private final java.util.Map<String, Button> contentsLinks = new java.util.LinkedHashMap<>();
    private ScrollPane contentsScroll;
    /**
     * The only contents link currently carrying the current-section pseudo class, or null.
     */
    private Button activeContentsLink;
    private static final PseudoClass CURRENT_SECTION = PseudoClass.getPseudoClass("current-section");
    private final Label title = new Label();
    private final Label subtitle = new Label();
    private final Button previous = new Button("⌃");
    private final Button next = new Button("⌄");
    private final Button source = new Button();
    private final ToggleGroup tabs = new ToggleGroup();
    private final java.util.Map<String, ToggleButton> tabButtons = new java.util.HashMap<>();
    /**
     * Decoded images per archive image key, so repeated icons share one Image; entries are never
     * evicted.
     */
    private final java.util.Map<String, Image> pictures = new java.util.HashMap<>();
    /**
     * Badge text per client entry id; it is cleared and refilled only when the client list is
     * built.
     */
    private final java.util.Map<String, String> clientBadges = new java.util.HashMap<>();
    /**
     * Fetched lazily during the first client list build and kept once it succeeds.
     */
    private java.util.List<GameChangelogArchive.ClientRelease> publishedClients;
    /**
     * Memoised client list; once built it is returned unchanged by every later entries() call.
     */
    private List<Entry> clientEntries;
    /**
     * Debounce: every keystroke restarts this 160 ms timer, so the list is rebuilt only after
     * typing pauses.
     */
    private final PauseTransition filterDelay = new PauseTransition(Duration.millis(160));
    // Access-ordered cache that keeps the twelve most recently used rendered documents.
    private final java.util.Map<String, CompletableFuture<String>> documents = new java.util.LinkedHashMap<>(16, 0.75F, true) {
        // With access order, reads refresh an entry; once a thirteenth distinct key is added, the
        // least recently used future, finished or still running, is dropped.
        @Override protected boolean removeEldestEntry(final java.util.Map.Entry<String, CompletableFuture<String>> eldest) { return size() > 12; }
    };
    /**
     * Held in a field because it is only registered through WeakInvalidationListener; without this
     * strong reference it could be collected and palette changes would stop arriving.
     */
    private final javafx.beans.InvalidationListener paletteChange = ignored -> updateReaderPalette();
    /**
     * The section/id key of the document last sent for rendering; show skips re-rendering when the
     * key matches.
     */
    private String renderedKey;
    /**
     * Bumped for every render and whenever the selection is cleared; each completion compares its
     * captured value against it and drops itself on mismatch.
     */
    private int displayRequest;
    /**
     * True from the start of a render until the page load succeeds or the render fails; scrollTo
     * defers jumps while it is set.
     */
    private boolean documentPending;
    private javafx.scene.web.WebView web;
    private GameChangelogArchive archive;
    private ReleaseNotesCatalog.Catalog clients;
    /**
     * Shared in-flight archive load; it is reset to null on failure so that a retry starts a fresh
     * load.
     */
    private CompletableFuture<GameChangelogArchive> archiveRequest;
    /**
     * The current filtered entries in display order, used for previous/next navigation and for
     * detecting an unchanged list.
     */
    private List<Entry> listed = List.of();
    private Entry selected;
    /**
     * One of "game", "client" or "units"; most rendering and listing branches on it.
     */
    private String section = "game";
    /**
     * A heading id requested before the page finished loading; the load-success handler consumes
     * it.
     */
    private String jump;
    /**
     * Incremented on every tab switch; an archive completion rebuilds the list only while its
     * captured value still equals this.
     */
    private int generation;

    /**
     * Every visible string comes from an i18n key with the "changelog." prefix, for example
     * text("retry") reads "changelog.retry".
     */
    private String text(final String key) { return i18n.get("changelog." + key); }
    @Override public Node getRoot() { return changelogRoot; }
    /**
     * A horizontally growing filler that pushes the nodes after it to the right edge of an HBox.
     */
    private Region spacer() { final Region r = new Region(); HBox.setHgrow(r, Priority.ALWAYS); return r; }
    private HBox row(final Node... nodes) { final HBox box = new HBox(10, nodes); box.setAlignment(Pos.CENTER_LEFT); return box; }
    private Button action(final String caption, final Runnable run) {
        final Button b = new Button(caption);
        b.setOnAction(e -> run.run());
        return b;
    }

    /**
     * Builds the whole layout, then selects the game tab, which starts the archive load.
     */
    @Override public void initialize() {
        changelogRoot.getStyleClass().add("changelog-workspace");
        changelogRoot.getStylesheets().add(getClass().getResource("/theme/update/release-notes.css").toExternalForm());

        final HBox header = row();
        header.getStyleClass().add("changelog-tabs");
        for (final String name : List.of("game", "client", "units")) {
            final ToggleButton tab = new ToggleButton(text("tab." + name));
            tab.getStyleClass().add("changelog-tab");
            tab.setToggleGroup(tabs);
            tabButtons.put(name, tab);
            // Clicking an already selected toggle in a ToggleGroup would unselect it, so the tab
            // is reselected to keep one tab pressed; every click, including one on the current
            // tab, resets that section.
            tab.setOnAction(e -> { tab.setSelected(true); selectSection(name); });
            header.getChildren().add(tab);
        }
        header.getChildren().addAll(spacer(), action("⌕  " + text("searchAll"), this::searchAll));
        changelogRoot.setTop(header);
        BorderPane.setMargin(header, new Insets(0, 0, 16, 0));

        filter.setPromptText(text("searchPatches"));
        filterDelay.setOnFinished(e -> rebuildList());
        filter.textProperty().addListener((observable, oldValue, value) -> filterDelay.playFromStart());
        final WindowPrefs window = preferences.getPreferences().getMainWindow();
        // Weak registration stops the preferences from keeping this view alive; paletteChange
        // itself holds the listener strongly.
        for (final StringProperty property : List.of(window.etherealPanelColorProperty(), window.etherealTextColorProperty(), window.etherealAccentColorProperty())) {
            property.addListener(new javafx.beans.WeakInvalidationListener(paletteChange));
        }
        // "all" disables filtering; the other values are compared directly with Unit.faction() in
        // entries(). The converter shows "all" localised and upper-cases the rest, for example
        // "uef" becomes "UEF".
        faction.getItems().setAll("all", "uef", "cybran", "aeon", "sera");
        faction.setValue("all");
        faction.setConverter(new StringConverter<>() {
            @Override public String toString(final String v) { return v == null ? "" : v.equals("all") ? text("allFactions") : v.toUpperCase(java.util.Locale.ROOT); }
            @Override public String fromString(final String s) { return s; }
        });
        // Faction changes rebuild immediately, without the text debounce.
        faction.valueProperty().addListener((observable, oldValue, value) -> rebuildList());
        faction.setMaxWidth(Double.MAX_VALUE);
        versions.setShowRoot(false);
        // Cells are recycled, so each update rebuilds the graphic from scratch: group rows show
        // only a styled title, and leaves show an optional icon, the name, a short date and, on
        // the client tab, a badge below.
        versions.setCellFactory(list -> new TreeCell<>() {
            @Override protected void updateItem(final Entry entry, final boolean empty) {
                super.updateItem(entry, empty);
                setText(null); setGraphic(null);
                if (empty || entry == null) return;
                // Game leaves show the patch id followed by a localised patch word; every other
                // row shows the entry title.
                final Label name = new Label(section.equals("game") && !entry.group() ? entry.id() + "   " + text("gamePatch") : entry.title());
                name.setMaxWidth(Double.MAX_VALUE);
                name.setMinWidth(0);
                HBox.setHgrow(name, Priority.ALWAYS);
                setTooltip(new Tooltip(entry.title()));
                if (entry.group()) {
                    name.getStyleClass().add("changelog-group");
                    setGraphic(name);
                } else {
                    final Label date = new Label(shortDate(entry.date()));
                    date.getStyleClass().add("changelog-muted");
                    final HBox line = row();
                    // The row tracks the tree width minus 55 px so the date sits at the right
                    // edge; the name may shrink to zero, while the date keeps its preferred width
                    // and is never squeezed.
                    line.prefWidthProperty().bind(versions.widthProperty().subtract(55));
                    date.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
                    if (entry.icon() != null && !entry.icon().isBlank()) line.getChildren().add(picture(entry.icon(), 28));
                    line.getChildren().addAll(name, date);
                    if (section.equals("client") && clientBadges.containsKey(entry.id())) {
                        final Label badge = new Label(clientBadges.get(entry.id()));
                        badge.getStyleClass().add("changelog-badge");
                        setGraphic(new VBox(4, line, badge));
                    } else setGraphic(line);
                }
            }
        });
        // Group headers only expand and collapse; only leaf selections open a document.
        versions.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, value) -> {
            TreeItem<Entry> item = value;
            if (item != null && !item.getValue().group()) show(item.getValue());
        });

        VBox.setVgrow(versions, Priority.ALWAYS);
        side.getStyleClass().add("changelog-sidebar");
        side.getChildren().setAll(filter, faction, versions);
        side.setPrefWidth(260); side.setMinWidth(230); side.setMaxWidth(285);

        title.getStyleClass().add("changelog-document-title");
        subtitle.getStyleClass().add("changelog-muted");
        final VBox labels = new VBox(5, title, subtitle);
        javafx.scene.layout.HBox.setHgrow(labels, javafx.scene.layout.Priority.ALWAYS);
        title.setWrapText(true);
        previous.setOnAction(e -> move(-1));
        next.setOnAction(e -> move(1));
        source.setText("↗  " + text("openSource"));
        // Opens the link through the platform service only when an entry is selected and its
        // source is not blank.
        source.setOnAction(e -> { if (selected != null && !selected.source().isBlank()) platform.showDocument(selected.source()); });
        final HBox documentHeader = row(labels, previous, next, source);
        documentHeader.getStyleClass().add("changelog-document-header");
        reader.setTop(documentHeader);
        reader.getStyleClass().add("changelog-reader");
        final HBox body = row(side, reader);
        HBox.setHgrow(reader, Priority.ALWAYS);
        // Allow the reader and sidebar to shrink below their content size.
        reader.setMinWidth(0); reader.setMinHeight(0); side.setMinHeight(0); body.setMinHeight(0);
        body.setAlignment(Pos.TOP_LEFT);
        changelogRoot.setCenter(body);

        // selectSection never touches the toggles, so the starting tab is pressed here explicitly.
        tabButtons.get("game").setSelected(true);
        selectSection("game");
    }

    /**
     * Returns a fixed-size ImageView that keeps the aspect ratio; it only gets an image once the
     * archive is loaded and knows the key.
     */
    private Node picture(final String key, final int size) {
        final ImageView image = new ImageView(); image.setFitWidth(size); image.setFitHeight(size); image.setPreserveRatio(true);
        // Unknown keys leave the image view empty.
        if (archive != null && archive.images().containsKey(key)) image.setImage(pictures.computeIfAbsent(key, k -> new Image(archive.images().get(k))));
        return image;
    }

    /**
     * Parses an ISO date and shows the day and abbreviated month in the user's locale; unparsable
     * or empty input yields "", so unit rows with no date show nothing.
     */
    private String shortDate(final String date) { try { return java.time.LocalDate.parse(date).format(java.time.format.DateTimeFormatter.ofPattern("d MMM", i18n.getUserSpecificLocale())); } catch (Exception e) { return ""; } }

    /**
     * Shows the day, full month and year; unparsable input is returned as given, so an empty date
     * stays empty.
     */
    private String longDate(final String date) { try { return java.time.LocalDate.parse(date).format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", i18n.getUserSpecificLocale())); } catch (Exception e) { return date; } }

    /**
     * Resets the selection and filter and invalidates pending archive callbacks. Clearing the
     * filter can restart the debounce timer through its listener, so the timer is stopped straight
     * afterwards to avoid a second rebuild.
     */
    private void selectSection(final String value) {
        section = value; generation++; selected = null; filter.clear(); filterDelay.stop();
        // The faction picker is shown and laid out only on the units tab.
        faction.setVisible(value.equals("units")); faction.setManaged(value.equals("units"));
        filter.setPromptText(text(value.equals("game") ? "searchPatches" : value.equals("client") ? "searchReleases" : "searchUnits"));
        if (value.equals("client")) {
            // The client catalogue loads on the UI thread; any failure shows the retry panel.
            try { clients = ReleaseNotesCatalog.load(); rebuildList(); } catch (Exception e) { error(); }
            return;
        }
        // Game and units both read the same archive, so once it is loaded a switch only rebuilds
        // the list.
        if (archive != null) { rebuildList(); return; }
        title.setText(text("loading"));
        final int request = generation;
        // Checked load failures are wrapped in CompletionException so the future completes
        // exceptionally.
        if (archiveRequest == null) archiveRequest = CompletableFuture.supplyAsync(() -> {
            try { return GameChangelogArchive.load(); } catch (Exception e) { throw new java.util.concurrent.CompletionException(e); }
        });
        // The archive load is shared; only the latest section switch updates the list.
        archiveRequest.thenAccept(data -> JavaFxUtil.runLater(() -> {
            // The archive is stored even for an outdated request, so a later switch finds it
            // already loaded.
            archive = data;
            if (request == generation) rebuildList();
        })).exceptionally(e -> { JavaFxUtil.runLater(() -> { archiveRequest = null; if (request == generation) error(); }); return null; });
    }

    /**
     * Replaces the reader with a retry button that reruns selectSection for whichever tab is
     * current at the time of the click.
     */
    private void error() {
        title.setText(text("failed"));
        reader.setCenter(action(text("retry"), () -> selectSection(section)));
    }

    /**
     * Adapts an archive patch to a non-group Entry with no icon.
     */
    private Entry patch(final GameChangelogArchive.Patch p) { return new Entry(p.id(), p.title(), p.date(), p.url(), p.html(), p.sections(), "", false); }

    /**
     * Produces the unfiltered list for the current tab, which is empty while its data is not
     * loaded. Units are filtered by faction and sorted by name, and each takes its source link
     * from the patch whose id equals the release of its first change, or "" if there is none.
     */
    private List<Entry> entries() {
        if (section.equals("game")) return archive == null ? List.of() : archive.releases().stream().map(this::patch).toList();
        if (section.equals("units")) return archive == null ? List.of() : archive.units().stream().filter(u -> faction.getValue().equals("all") || faction.getValue().equals(u.faction()))
                .sorted(Comparator.comparing(GameChangelogArchive.Unit::name))
                .map(u -> new Entry(u.id(), u.name(), "", archive.releases().stream().filter(p -> p.id().equals(u.changes().get(0).release())).findFirst().map(GameChangelogArchive.Patch::url).orElse(""), "", List.of(), u.icon(), false)).toList();
        // Client branch: published release metadata is merged with the catalogue, and the result
        // is memoised.
        if (clients == null) return List.of();
        if (clientEntries != null) return clientEntries;
        final java.util.Map<String, Entry> result = new java.util.LinkedHashMap<>();
        clientBadges.clear();
        // Published release notes are optional; on failure only the bundled catalogue is listed.
        try {
            if (publishedClients == null) publishedClients = GameChangelogArchive.publishedClients();
            for (final GameChangelogArchive.ClientRelease release : publishedClients) {
                String description = ReleaseNotesCatalog.playerDescription(release.body());
                if (description.isBlank()) description = text("missingNotes");
                // Splits the description on blank lines into escaped paragraphs with single line
                // breaks turned into <br>, for example "A", blank line, "B", newline, "C" gives
                // <p>A</p><p>B<br>C</p>. A single section-0 heading gives the contents one link.
                final String body = "<h2 id='section-0'>" + GameChangelogArchive.escape(text("publishedNotes")) + "</h2>"
                        + Arrays.stream(description.split("\\R\\s*\\R")).map(p -> "<p>" + GameChangelogArchive.escape(p).replace("\n", "<br>") + "</p>").collect(java.util.stream.Collectors.joining());
                result.put(release.version(), new Entry(release.version(), release.version(), release.date(), release.url(), body, List.of(new GameChangelogArchive.Heading("section-0", text("publishedNotes"), 2, "")), "", false));
                // A prerelease badge may be overwritten with "installed" when the version equals
                // the running one and the package has an implementation version.
                if (release.prerelease()) clientBadges.put(release.version(), text("prerelease"));
                if (release.version().equals(Version.removePrefix(Version.getCurrentVersion())) && Version.class.getPackage().getImplementationVersion() != null) clientBadges.put(release.version(), text("installed"));
            }
        } catch (Exception ignored) {}
        // The current release goes first, then the history without the current version, newest
        // first by Maven ComparableVersion.
        final java.util.List<ReleaseNotesCatalog.Release> releases = new java.util.ArrayList<>();
        releases.add(clients.current());
        if (clients.history() != null) clients.history().stream()
                .filter(r -> !r.version().equals(clients.current().version()))
                .sorted(Comparator.comparing((ReleaseNotesCatalog.Release r) -> new org.apache.maven.artifact.versioning.ComparableVersion(r.version())).reversed())
                .forEach(releases::add);
        for (final ReleaseNotesCatalog.Release r : releases) {
            // The current release counts as a development build whenever the package reports no
            // implementation version; it then gets the id "development", no date and a local-build
            // badge.
            final boolean dev = r == clients.current() && Version.class.getPackage().getImplementationVersion() == null;
            final String name = dev ? text("development") : r.version();
            final StringBuilder html = new StringBuilder();
            final List<GameChangelogArchive.Heading> headings = new java.util.ArrayList<>();
            for (final ReleaseNotesCatalog.Section group : r.sections()) {
                // Ids run section-0, section-1 and so on, in the only form scrollTo accepts.
                final String id = "section-" + headings.size();
                final String label = ReleaseNotesCatalog.localized(group.title(), i18n.getUserSpecificLocale());
                headings.add(new GameChangelogArchive.Heading(id, label, 2, ""));
                html.append("<h2 id='").append(id).append("'>").append(GameChangelogArchive.escape(label)).append("</h2><ul>");
                for (final String change : ReleaseNotesCatalog.localized(group.changes(), i18n.getUserSpecificLocale())) {
                    html.append("<li>").append(GameChangelogArchive.escape(change)).append("</li>");
                }
                html.append("</ul>");
            }
            // When a version starts with four digits, two digits and two digits separated by dots,
            // its first ten characters with the dots turned into hyphens serve as an ISO date.
            final String date = !dev && r.version().matches("[0-9]{4}\\.[0-9]{2}\\.[0-9]{2}.*") ? r.version().substring(0, 10).replace('.', '-') : "";
            // Prefer the published release's date and link when they are known.
            final Entry metadata = result.get(r.version());
            final String id = dev ? "development" : r.version();
            // Putting under an existing version key keeps that key's position in the LinkedHashMap
            // but replaces the entry, so the catalogue HTML wins while the published date and link
            // are reused.
            result.put(id, new Entry(id, name, dev ? "" : metadata == null ? date : metadata.date(), metadata == null ? "https://github.com/example-org/example-app/releases" : metadata.source(), html.toString(), headings, "", false));
            if (dev) { clientBadges.put(id, text("localBuild")); continue; }
            // The current catalogue release is marked installed, overriding any badge set from
            // published data.
            if (r == clients.current()) clientBadges.put(id, text("installed"));
        }
        // "development" sorts first, then by ComparableVersion descending, so "1.10" comes before
        // "1.9".
        clientEntries = result.values().stream().sorted((a, b) -> a.id().equals(b.id()) ? 0 : a.id().equals("development") ? -1 : b.id().equals("development") ? 1 : new org.apache.maven.artifact.versioning.ComparableVersion(b.id()).compareTo(new org.apache.maven.artifact.versioning.ComparableVersion(a.id()))).toList();
        return clientEntries;
    }

    /**
     * Filters case-insensitively on title, date and id joined together; an empty filter matches
     * everything.
     */
    private void rebuildList() {
        final String needle = filter.getText().strip().toLowerCase(java.util.Locale.ROOT);
        // The current id is remembered so the same entry is reselected in the rebuilt tree.
        final String keep = selected == null ? null : selected.id();
        final java.util.List<Entry> matches = entries().stream().filter(e -> (e.title() + " " + e.date() + " " + e.id()).toLowerCase(java.util.Locale.ROOT).contains(needle)).toList();
        // An unchanged list keeps the current selection and tree.
        if (selected != null && matches.equals(listed)) return;
        // Entry is a record, so the unchanged-list check above compares every component of every
        // entry.
        listed = matches;
        final TreeItem<Entry> root = new TreeItem<>();
        final java.util.Map<String, TreeItem<Entry>> groups = new java.util.LinkedHashMap<>();
        TreeItem<Entry> chosen = null;
        for (final Entry entry : listed) {
            // Client releases form a flat list with no group rows.
            if (section.equals("client")) {
                final TreeItem<Entry> item = new TreeItem<>(entry);
                root.getChildren().add(item);
                if (entry.id().equals(keep)) chosen = item;
                continue;
            }
            // Game patches are grouped by the first four characters of their date; all units share
            // one group labelled with the match count.
            final String group = section.equals("game") ? entry.date().substring(0, 4) : text("unitsCount") + " · " + listed.size();
            final TreeItem<Entry> parent = groups.computeIfAbsent(group, key -> {
                final TreeItem<Entry> node = new TreeItem<>(new Entry(key, key, "", "", "", List.of(), "", true));
                node.setExpanded(true);
                root.getChildren().add(node);
                return node;
            });
            final TreeItem<Entry> item = new TreeItem<>(entry);
            parent.getChildren().add(item);
            if (entry.id().equals(keep)) chosen = item;
        }
        versions.setRoot(root);
        // Falls back to the first leaf: the top client row, or the first child of the first group.
        if (chosen == null && !root.getChildren().isEmpty()) {
            chosen = section.equals("client") ? root.getChildren().get(0) : root.getChildren().get(0).getChildren().get(0);
        }
        // Selecting fires the tree selection listener, which calls show.
        if (chosen != null) versions.getSelectionModel().select(chosen);
        else {
            // Pending or queued renders are stale once no entry remains selected.
            displayRequest++; documentPending = false; renderedKey = null; selected = null;
            // Navigation and the source button are disabled because nothing is selected.
            title.setText(text("noResults")); reader.setBottom(null); reader.setCenter(new Label(text("noResults")));
            previous.setDisable(true); next.setDisable(true); source.setDisable(true);
        }
    }

    /**
     * Steps through listed by position, delta -1 or +1, and does nothing past either end.
     */
    private void move(final int delta) {
        if (selected == null) return;
        final int index = listed.indexOf(selected) + delta;
        if (index >= 0 && index < listed.size()) selectEntry(listed.get(index).id());
    }

    /**
     * Searches top-level leaves (client rows) and then the children of each group; an unknown id
     * leaves the selection unchanged.
     */
    private void selectEntry(final String id) {
        for (final TreeItem<Entry> group : versions.getRoot().getChildren()) {
            if (!group.getValue().group() && group.getValue().id().equals(id)) { versions.getSelectionModel().select(group); versions.scrollTo(versions.getRow(group)); return; }
            for (final TreeItem<Entry> item : group.getChildren()) if (item.getValue().id().equals(id)) {
                group.setExpanded(true); versions.getSelectionModel().select(item); versions.scrollTo(versions.getRow(item)); return;
            }
        }
    }

    /**
     * Always refreshes the header and buttons, but re-renders the document only when the
     * section/id key changes.
     */
    private void show(final Entry entry) {
        selected = entry;
        title.setText(section.equals("client") ? text("clientTitle") + " " + entry.title() : entry.title());
        subtitle.setText(section.equals("units") ? text("publishedUnitHistory") : longDate(entry.date()));
        source.setText("↗  " + text(section.equals("client") ? "openGithub" : "openSource"));
        final int index = listed.indexOf(entry);
        // An index of -1, meaning the entry is not in listed, disables previous but not next.
        previous.setDisable(index <= 0); next.setDisable(index >= listed.size() - 1);
        source.setDisable(entry.source().isBlank());
        final String key = section + "/" + entry.id();
        if (key.equals(renderedKey)) return;
        renderedKey = key;
        // Captured so the completion below can tell whether a newer render replaced this one.
        final int request = ++displayRequest;
        documentPending = true; jump = null;
        String html = entry.body();
        List<GameChangelogArchive.Heading> headings = entry.headings();
        reader.setBottom(null);
        // Unit bodies are built here from the archive: each change becomes a section-n heading
        // followed by its long date and HTML, and a stats chart is added below.
        if (section.equals("units")) {
            final GameChangelogArchive.Unit unit = archive.units().stream().filter(u -> u.id().equals(entry.id())).findFirst().orElseThrow();
            final StringBuilder history = new StringBuilder();
            headings = new java.util.ArrayList<>();
            for (final var change : unit.changes()) {
                final String id = "section-" + headings.size();
                headings.add(new GameChangelogArchive.Heading(id, change.title(), 2, ""));
                history.append("<h2 id='").append(id).append("'>").append(GameChangelogArchive.escape(change.title())).append("</h2><p>").append(longDate(change.date())).append("</p>").append(change.html());
            }
            html = history.toString();
            showChart(unit);
        }
        // The WebView and its listeners are created once and reused for every later document.
        if (web == null) {
            web = new javafx.scene.web.WebView();
            ChangelogReader.configureRendering(web);
            ChangelogReader.configureScrolling(web);
            web.setPageFill(Color.web(readerColors().panel())); web.setContextMenuEnabled(false); web.setMinWidth(0); web.setMinHeight(0);
            // Returning null from the popup handler stops pages from opening new windows, and a
            // zero-size history keeps no back stack.
            web.getEngine().setCreatePopupHandler(features -> null);
            web.getEngine().getHistory().setMaxSize(0);
            // The page reports the section in view by setting its title to the prefix followed by
            // the heading id.
            web.getEngine().titleProperty().addListener((observable, oldValue, value) -> {
                final String prefix = "gap-changelog-section:";
                if (value != null && value.startsWith(prefix)) markCurrentSection(value.substring(prefix.length()));
            });
            // After each successful load, the current palette is applied, page navigation is wired
            // to the contents ids, pending is cleared and any deferred jump runs.
            web.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    updateReaderPalette();
                    ChangelogReader.initializeDocument(web, contentsLinks.keySet(), section.equals("game"));
                    documentPending = false;
                    if (jump != null) { final String anchor = jump; jump = null; scrollTo(anchor); }
                }
            });
        }
        // The contents column is rebuilt for each new document from that document's headings.
        contentsLinks.clear(); activeContentsLink = null;
        final Label contentsTitle = new Label(text("onThisPage")); contentsTitle.getStyleClass().add("changelog-contents-title");
        final VBox links = new VBox(); links.getStyleClass().add("changelog-contents-links");
        contents.getChildren().setAll(contentsTitle, links);
        for (final GameChangelogArchive.Heading heading : headings) {
            final Button link = action(heading.title(), () -> scrollTo(heading.id()));
            link.getStyleClass().add(heading.level() == 2 ? "contents-main" : "contents-item");
            link.setWrapText(false); link.setMaxWidth(Double.MAX_VALUE); link.setMinWidth(0);
            link.setTooltip(new Tooltip(heading.title()));
            VBox.setMargin(link, new Insets(0, 0, 0, -1));
            if (!heading.icon().isBlank()) link.setGraphic(picture(heading.icon(), 22));
            links.getChildren().add(link); contentsLinks.put(heading.id(), link);
        }
        final ScrollPane toc = new ScrollPane(contents);
        toc.setFitToWidth(true); toc.getStyleClass().add("changelog-contents"); toc.setPrefWidth(205); toc.setMinWidth(165); toc.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); contentsScroll = toc;
        final BorderPane article = new BorderPane(web);
        article.setRight(toc);
        final MenuButton jumps = new MenuButton(text("onThisPage")); jumps.getStyleClass().add("changelog-jump");
        for (final GameChangelogArchive.Heading heading : headings) {
            final MenuItem item = new MenuItem(heading.title()); item.setOnAction(e -> scrollTo(heading.id())); jumps.getItems().add(item);
        }
        // Narrow readers swap the contents column for a jump menu.
        final javafx.beans.binding.BooleanBinding narrow = article.widthProperty().lessThan(850);
        toc.visibleProperty().bind(narrow.not()); toc.managedProperty().bind(toc.visibleProperty());
        jumps.visibleProperty().bind(narrow); jumps.managedProperty().bind(jumps.visibleProperty());
        article.setTop(jumps); reader.setCenter(article);
        // These values are captured for the background task so later field changes cannot affect
        // it.
        final String source = html;
        final GameChangelogArchive data = archive;
        final GameChangelogArchive.ReaderColors colors = readerColors();
        // Cancel the previous load before the new document is built.
        web.getEngine().getLoadWorker().cancel();
        // Kept hidden until the new document has been handed to the engine.
        web.setVisible(false);
        // A cached future is reused for the same key, and its document keeps the colours it was
        // built with; updateReaderPalette applies the current colours after each load.
        documents.computeIfAbsent(key, ignored -> CompletableFuture.supplyAsync(() -> GameChangelogArchive.document(data == null ? source : data.resolveImages(source), colors)))
                .whenComplete((document, failure) -> JavaFxUtil.runLater(() -> {
                    if (request != displayRequest) return; // A newer article was requested meanwhile.
                    // A failed render is removed from the cache and renderedKey is reset, so
                    // retrying renders it again.
                    if (failure != null) { documentPending = false; documents.remove(key); renderedKey = null; error(); return; }
                    web.setVisible(true);
                    web.getEngine().loadContent(document);
                }));
    }

    /**
     * Returns the classic palette unless the root carries the ethereal style class; otherwise it
     * derives five colours from the preferences. For example, with text #dcdcdc and panel #121212
     * the fourth colour is 220+(18-220)*0.32≈155 per channel, #9b9b9b.
     */
    private GameChangelogArchive.ReaderColors readerColors() {
        if (!changelogRoot.getStyleClass().contains("changelog-ethereal")) return GameChangelogArchive.ReaderColors.CLASSIC;
        final WindowPrefs window = preferences.getPreferences().getMainWindow();
        final Color panel = color(window.getEtherealPanelColor(), "#121212");
        final Color text = color(window.getEtherealTextColor(), "#dcdcdc");
        final Color accent = color(window.getEtherealAccentColor(), "#FF0000");
        return new GameChangelogArchive.ReaderColors(rgb(panel), rgb(text), rgb(accent), rgb(text.interpolate(panel, 0.32)), rgb(panel.interpolate(accent, 0.2)));
    }
    /**
     * Unparsable or missing preference values fall back to the given default.
     */
    private Color color(final String css, final String fallback) { try { return Color.web(css); } catch (Exception e) { return Color.web(fallback); } }
    /**
     * Scales each 0..1 channel to 0..255, rounds it and drops alpha, so full red prints as ff0000.
     */
    private String rgb(final Color c) { return String.format(java.util.Locale.ROOT, "#%02x%02x%02x", Math.round(c.getRed()*255), Math.round(c.getGreen()*255), Math.round(c.getBlue()*255)); }

    /**
     * Without a WebView nothing happens; otherwise the page fill always updates, and the CSS
     * variables are applied only to a loaded page, because a pending load applies them when it
     * succeeds.
     */
    private void updateReaderPalette() {
        if (web == null) return;
        final GameChangelogArchive.ReaderColors colors = readerColors();
        web.setPageFill(Color.web(colors.panel()));
        if (web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) web.getEngine().executeScript("document.documentElement.setAttribute('style','" + colors.variables() + "')");
    }

    private void scrollTo(final String id) {
        // Only plain section ids are passed into the script; jumps requested during loading are deferred.
        if (web == null || !id.matches("section-[0-9]+")) return;
        if (documentPending || web.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) { jump = id; return; }
        // Uses the page's reader helper when the page defines it, otherwise the element's
        // scrollIntoView.
        web.getEngine().executeScript("if(window.gafChangelogReader){window.gafChangelogReader.scrollTo('" + id + "')}else{var target=document.getElementById('" + id + "');if(target)target.scrollIntoView()}");
    }

    /**
     * Unknown ids and repeats are ignored, and the highlight moves from the old link to the new
     * one.
     */
    private void markCurrentSection(final String id) {
        final Button link = contentsLinks.get(id);
        if (link == null || link == activeContentsLink) return;
        if (activeContentsLink != null) activeContentsLink.pseudoClassStateChanged(CURRENT_SECTION, false);
        activeContentsLink = link; link.pseudoClassStateChanged(CURRENT_SECTION, true);
        // Scroll the visible contents pane so the current link stays in view.
        if (contentsScroll == null || !contentsScroll.isVisible() || link.getScene() == null) return;
        // Positions are taken relative to the contents top, and the pane scrolls only as far as
        // needed, with an 8 px margin. For example, with contents 1000 tall, a viewport of 400, an
        // overflow of 600 and a vvalue of 0.5, top is 300; a link at 200 gives 192, which is a
        // vvalue of 0.32.
        final Bounds bounds = link.localToScene(link.getLayoutBounds());
        final Bounds content = contents.localToScene(contents.getLayoutBounds());
        final double viewport = contentsScroll.getViewportBounds().getHeight();
        final double overflow = contents.getHeight() - viewport; if (overflow <= 0) return;
        final double top = contentsScroll.getVvalue() * overflow, target = bounds.getMinY() - content.getMinY();
        double next = top;
        if (target < top) next = target - 8;
        else if (bounds.getMaxY() - content.getMinY() > top + viewport) next = bounds.getMaxY() - content.getMinY() - viewport + 8;
        contentsScroll.setVvalue(Math.max(0, Math.min(1, next / overflow)));
    }

    /**
     * Adds a stat picker and line chart below the reader, and only when some change has a numeric
     * after value.
     */
    private void showChart(final GameChangelogArchive.Unit unit) {
        // Only stats with a numeric value after a change can be charted.
        final List<String> keys = unit.changes().stream().flatMap(c -> c.stats().stream())
                .filter(s -> number(s.after()) != null).map(GameChangelogArchive.Stat::label).distinct().toList();
        if (keys.isEmpty()) return;
        final ComboBox<String> stat = new ComboBox<>(FXCollections.observableArrayList(keys)); stat.setPrefWidth(220);
        final LineChart<String, Number> chart = new LineChart<>(new javafx.scene.chart.CategoryAxis(), new javafx.scene.chart.NumberAxis());
        chart.setAnimated(false); chart.setLegendVisible(false); chart.setPrefHeight(165); chart.setMinHeight(130); chart.getStyleClass().add("changelog-unit-chart");
        stat.valueProperty().addListener((observable, oldValue, value) -> {
            final XYChart.Series<String, Number> series = new XYChart.Series<>();
            final java.util.List<GameChangelogArchive.Change> timeline = new java.util.ArrayList<>(unit.changes());
            // Points are plotted in the reverse of the order of unit.changes().
            java.util.Collections.reverse(timeline);
            for (final var change : timeline) for (final var s : change.stats()) if (s.label().equals(value) && number(s.after()) != null) {
                // The first point can be the before value of that change, labelled with the
                // localised "before" word plus the release.
                if (series.getData().isEmpty() && number(s.before()) != null) series.getData().add(new XYChart.Data<>(text("before") + " " + change.release(), number(s.before())));
                series.getData().add(new XYChart.Data<>(change.release(), number(s.after())));
            }
            chart.getData().setAll(series);
        });
        // Selecting the first stat fires the listener, which draws the initial series.
        stat.getSelectionModel().selectFirst();
        final VBox panel = new VBox(5, row(new Label(text("unitValues")), stat), chart); panel.getStyleClass().add("changelog-chart-panel");
        reader.setBottom(panel);
    }

    /**
     * Accepts a number with an optional dot or comma decimal followed only by letters, spaces, %,
     * /, ², ³ or dots. For example, "12,5 s" gives 12.5, while "1 200" and "+5" give null; a null
     * input also ends up as null.
     */
    private Double number(final String value) {
        try {
            final java.util.regex.Matcher match = java.util.regex.Pattern.compile("^(-?[0-9]+(?:[.,][0-9]+)?)(?:[\\p{L}\\s%/²³.]*)$").matcher(value.strip());
            return match.matches() ? Double.parseDouble(match.group(1).replace(',', '.')) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Switches to the game tab and then selects the patch by id.
     */
    private void openPatch(final String id) {
        tabButtons.get("game").setSelected(true); selectSection("game"); selectEntry(id);
    }

    /**
     * Opens a search dialog on the nearest StackPane ancestor; with no such ancestor it does
     * nothing.
     */
    private void searchAll() {
        Node ancestor = changelogRoot.getParent();
        while (ancestor != null && !(ancestor instanceof javafx.scene.layout.StackPane)) ancestor = ancestor.getParent();
        if (!(ancestor instanceof javafx.scene.layout.StackPane host)) return;
        final TextField query = new TextField(); query.setPromptText(text("searchAllHint"));
        final ListView<Entry> results = new ListView<>(); results.setPrefSize(720, 430);
        results.setCellFactory(v -> new ListCell<>() { @Override protected void updateItem(final Entry e, final boolean empty) {
            super.updateItem(e, empty); setText(empty || e == null ? null : e.title() + " · " + longDate(e.date()));
        }});
        query.textProperty().addListener((observable, oldValue, value) -> {
            // Queries shorter than two non-space characters just clear the results.
            if (value.strip().length() < 2) { results.getItems().clear(); return; }
            final List<Entry> found = new java.util.ArrayList<>();
            // Patches are searched only once the archive is loaded.
            if (archive != null) found.addAll(archive.search(value).stream().map(this::patch).toList());
            try {
                // Client release notes are searchable even before the client tab was opened.
                if (clients == null) clients = ReleaseNotesCatalog.load();
                // entries() branches on section, so the tab is switched temporarily to get the
                // client list, and finally restores it even on failure.
                final String saved = section;
                section = "client";
                try {
                    final String needle = value.strip().toLowerCase(java.util.Locale.ROOT);
                    // Matches against the title plus the raw HTML body; ids are prefixed with
                    // "client/" to tell these hits apart from patches.
                    for (final Entry entry : entries()) if ((entry.title() + entry.body()).toLowerCase(java.util.Locale.ROOT).contains(needle)) {
                        found.add(new Entry("client/" + entry.id(), entry.title(), entry.date(), entry.source(), entry.body(), entry.headings(), "", false));
                    }
                } finally { section = saved; }
            } catch (Exception ignored) {}
            results.getItems().setAll(found); if (!found.isEmpty()) results.getSelectionModel().selectFirst();
        });
        final Button choose = new Button(text("open")), close = new Button(i18n.get("close"));
        final VBox box = new VBox(12, query, results, row(spacer(), choose, close));
        final Dialog dialog = ui.showInDialog(host, box, text("searchAll"));
        close.setOnAction(e -> dialog.close());
        choose.setOnAction(e -> { final Entry choice = results.getSelectionModel().getSelectedItem();
            // Strips the seven-character "client/" prefix and opens that release on the client
            // tab; any other hit opens as a game patch.
            if (choice != null) { dialog.close(); if (choice.id().startsWith("client/")) { tabButtons.get("client").setSelected(true); selectSection("client"); selectEntry(choice.id().substring(7)); } else openPatch(choice.id()); } });
        // A double click or Enter in the query behaves like the open button.
        results.setOnMouseClicked(e -> { if (e.getClickCount() == 2) choose.fire(); });
        query.setOnAction(e -> choose.fire());
        query.requestFocus();
    }

    /**
     * A single list row; group rows are synthetic, with id and title both set to the group label.
     * Record equality over all components is what listed.equals and indexOf rely on.
     */
    private record Entry(String id, String title, String date, String source, String body, List<GameChangelogArchive.Heading> headings, String icon, boolean group) {}
}
