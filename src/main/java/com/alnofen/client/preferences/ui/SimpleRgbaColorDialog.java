/*
 * Builds and runs a modal, undecorated color picker on a JavaFX Dialog. It returns the chosen
 * color, or a color plus a font-family string, as an Optional that is empty on cancel or close.
 * Every public entry point goes through openDialog, where the hue, saturation, brightness and
 * opacity sliders hold the current value. Preset swatches, recent swatches and the hex field write
 * into those sliders, and each slider change runs sync to refresh the preview, readouts, hex text
 * and gradient tracks. Two boolean flags in one-element arrays stop the hex field and the sliders
 * from overwriting each other mid-update. When a PreferencesService is given, it supplies theme
 * colors, the recent-color list and the font section's expanded state, and OK writes the recent
 * list and that state back.
 */
package com.alnofen.client.preferences.ui;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.ui.StageHolder;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Border;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * Ethereal-themed modal color picker: undecorated stage with preset strip, HSB sliders,
 * opacity, hex/RGB readout, and recent colors persisted via {@link PreferencesService}.
 */
public final class SimpleRgbaColorDialog {

    /**
     * Upper bound on stored recent colors; recordRecentColor drops the oldest entries past this
     * count.
     */
    private static final int MAX_RECENT_COLORS = 16;
    /**
     * Only the first this-many stored recent colors get swatches, so up to 4 stored entries (16
     * minus 12) are kept but not shown.
     */
    private static final int RECENT_VISIBLE = 12;
    /**
     * Edge length, in pixels, of each square preset and recent swatch.
     */
    private static final double SWATCH = 22;

    /**
     * Preset swatch colors in display order, 38 entries wrapped by the preset TilePane. Each is
     * parsed with Color.web when its swatch is built and again on click.
     */
    private static final String[] PRESET_HEX = {
            "#FFFFFF", "#E7E7E7", "#CCCCCC", "#A0A0A0", "#707070", "#404040", "#202020", "#000000",
            "#FFCCCC", "#FFCC99", "#FFFFCC", "#CCFFCC", "#CCFFFF", "#CCCCFF", "#EECCFF", "#FFCCFF",
            "#FF0000", "#FF8000", "#FFFF00", "#80FF00", "#00FF00", "#00FFAA", "#00FFFF", "#0080FF",
            "#0000FF", "#8000FF", "#FF00AA", "#804040", "#806040", "#808040", "#608040", "#408040",
            "#408060", "#408080", "#406080", "#404080", "#604080", "#804060"
    };

    /**
     * Static helpers only; no instances.
     */
    private SimpleRgbaColorDialog() {
    }

    /**
     * Resolves the window to use as dialog owner for centering and modality.
     * Uses the window that holds {@code anchor} when it is a showing {@link Stage} or another non-popup window;
     * for popups, the popup's owner is preferred. Otherwise falls back to the showing main {@link Stage} held by
     * {@link StageHolder}, then to the anchor's window.
     */
    public static Window resolveDialogOwner(Node anchor) {
        // Pass 1 uses the anchor's own window. A Stage counts only while it is showing; a hidden
        // Stage falls through to the later fallbacks.
        if (anchor != null && anchor.getScene() != null) {
            Window w = anchor.getScene().getWindow();
            if (w instanceof Stage st) {
                if (st.isShowing()) {
                    return st;
                }
            } else if (w instanceof PopupWindow pw) {
                // For a popup, the popup's owner window is returned instead of the popup: a
                // showing Stage first, otherwise any non-null owner even when it is not showing. A
                // popup with no owner falls through.
                Window owner = pw.getOwnerWindow();
                if (owner instanceof Stage ost && ost.isShowing()) {
                    return ost;
                }
                if (owner != null) {
                    return owner;
                }
            } else if (w != null) {
                // Any other non-null window type is returned as it is, without a showing check.
                return w;
            }
        }
        // Pass 2 uses the main stage from StageHolder, but only while it is showing; an
        // IllegalStateException from getStage is treated as having no main stage.
        try {
            Stage primary = StageHolder.getStage();
            if (primary != null && primary.isShowing()) {
                return primary;
            }
        } catch (IllegalStateException ignored) {
            // StageHolder not initialized yet
        }
        // Pass 3 returns the anchor's window even when it is a Stage that is not showing. A null
        // result therefore comes only from a null anchor, an anchor outside any scene, or a scene
        // with no window, and only when no main stage is showing.
        if (anchor != null && anchor.getScene() != null) {
            return anchor.getScene().getWindow();
        }
        return null;
    }

    /**
     * Opens the picker centered on the Stage that hosts {@code anchor} (see {@link #resolveDialogOwner(Node)}).
     */
    public static Optional<Color> showAnchored(
            Node anchor,
            String title,
            Color initial,
            I18n i18n,
            PreferencesService preferencesService) {
        // The resolved owner may be null, in which case the dialog is shown without an owner.
        return show(resolveDialogOwner(anchor), title, initial, i18n, preferencesService);
    }

    /** @deprecated Prefer {@link #showAnchored(Node, String, Color, I18n, PreferencesService)}; this variant does not load or save recent colors or theming. */
    @Deprecated
    public static Optional<Color> showAnchored(Node anchor, String title, Color initial, I18n i18n) {
        return showAnchored(anchor, title, initial, i18n, null);
    }

    /**
     * Opens the picker centered on {@code owner} when non-null and modal.
     *
     * @param title dialog title (shown in the custom title bar)
     * @param initial starting color; {@code null} uses white
     * @param preferencesService optional; loads/saves {@link com.alnofen.client.preferences.WindowPrefs#getColorPickerRecentColors()}
     */
    public static Optional<Color> show(
            Window owner,
            String title,
            Color initial,
            I18n i18n,
            PreferencesService preferencesService) {
        // For the plain variant, passing null typography leaves the font section out, and the
        // finisher keeps only the color and ignores DialogResult.fontFamily.
        return openDialog(owner, title, initial, i18n, preferencesService, null, dr -> dr.color);
    }

    /**
     * Color picker plus a font-family field for Ethereal overlay text.
     * The field starts with {@code initialFontFamily} (empty when {@code null}).
     * Collapsed “Text look” section state is saved to {@link WindowPrefs#setEtherealTextColorDialogTypoExpanded} on OK.
     */
    public static Optional<EtherealTextColorPickResult> showEtherealTextColorWithTypography(
            Window owner,
            String title,
            Color initialColor,
            String initialFontFamily,
            I18n i18n,
            PreferencesService preferencesService) {
        // A non-null TypographyInitial is what switches the font section on in openDialog, so a
        // null family is mapped to an empty string rather than to a null record.
        TypographyInitial ti = new TypographyInitial(initialFontFamily != null ? initialFontFamily : "");
        // The finisher copies both the color and the trimmed font text into the public result
        // record.
        return openDialog(owner, title, initialColor, i18n, preferencesService, ti,
                dr -> new EtherealTextColorPickResult(dr.color, dr.fontFamily));
    }

    /**
     * Builds the whole dialog, blocks in showAndWait until it closes, and returns finish applied
     * to the DialogResult built on OK. The result converter returns null for any other button,
     * which showAndWait turns into an empty Optional. Because of showAndWait, this must run on the
     * JavaFX application thread.
     */
    private static <R> Optional<R> openDialog(
            Window owner,
            String title,
            Color initial,
            I18n i18n,
            PreferencesService preferencesService,
            TypographyInitial etherealTypography,
            Function<DialogResult, R> finish) {
        // A null initial color starts from opaque white: hue 0, saturation 0, brightness 100,
        // opacity 100.
        Color start = initial != null ? initial : Color.WHITE;
        Dialog<R> dialog = new Dialog<>();
        // There are no native decorations; the custom title bar built below supplies the title,
        // dragging, minimize and close.
        dialog.initStyle(StageStyle.UNDECORATED);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Window-modal blocks input only to the owner chain, so with a null owner no other window
        // is blocked.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setResizable(false);
        // The native title is blank because the visible title is the label in the custom title
        // bar.
        dialog.setTitle("");

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getStyleClass().add("simple-rgba-color-dialog");
        // The stylesheet is optional: a missing resource leaves the dialog with only the inline
        // theme variables from applyDialogTheming.
        URL css = SimpleRgbaColorDialog.class.getResource("/theme/simple_rgba_color_dialog.css");
        if (css != null) {
            dialogPane.getStylesheets().add(css.toExternalForm());
        }
        applyDialogTheming(dialogPane, preferencesService);
        // Padding and border are cleared so the shell VBox fills the pane edge to edge.
        dialogPane.setPadding(Insets.EMPTY);
        dialogPane.setBorder(Border.EMPTY);

        // One-slot holder so the disclosure handler, wired before bodyScroll exists, can read the
        // scroll pane when it runs. A plain local that is assigned later could not be captured by
        // that lambda.
        ScrollPane[] colorDialogBodyScrollHolder = new ScrollPane[1];

        // The hue slider works in degrees 0–360 and the others in 0–100, so the 0–1 HSB fractions
        // are scaled by 100. Example: a start color of rgb(255,128,0) gives hue about 30°,
        // saturation 100 and brightness 100.
        double[] hsb = rgbToHsb(start);
        Slider hue = new Slider(0, 360, hsb[0]);
        /** Arrow keys: 1° (full scale 0–360). */
        hue.setBlockIncrement(1.0);
        // Major ticks every 60° with 5 minor ticks between them place a mark every 10°.
        hue.setMajorTickUnit(60);
        hue.setMinorTickCount(5);
        hue.setShowTickLabels(false);
        hue.setSnapToTicks(false);
        Slider saturation = new Slider(0, 100, hsb[1] * 100.0);
        Slider brightness = new Slider(0, 100, hsb[2] * 100.0);
        // Opacity comes from the color's alpha, not from rgbToHsb, which ignores alpha.
        Slider opacity = new Slider(0, 100, start.getOpacity() * 100.0);
        configurePercentSlider(saturation);
        configurePercentSlider(brightness);
        configurePercentSlider(opacity);

        // Preview rectangle spanning all three grid columns; sync refills it with the current
        // color, alpha included.
        Rectangle preview = new Rectangle(0, 0, 280, 52);
        preview.setArcWidth(8);
        preview.setArcHeight(8);
        preview.setStroke(Color.gray(0.4));

        Label hueVal = new Label();
        Label satVal = new Label();
        Label briVal = new Label();
        Label opacityVal = new Label();
        Label rgbLabel = new Label();
        rgbLabel.getStyleClass().add("simple-rgba-color-dialog-rgb");

        TextField hexField = new TextField();
        hexField.setPromptText(
                colorLabel(i18n, "colorPicker.hexPrompt", "#RRGGBB"));
        // Re-entrancy flags kept in one-element arrays so the lambdas below can flip them.
        // syncingFromHex is set while swatches or the hex field write to the sliders, and tells
        // sync not to rewrite the hex text. syncingFromSliders is set while sync writes the hex
        // text, and tells applyHexInput to ignore the call.
        boolean[] syncingFromHex = {false};
        boolean[] syncingFromSliders = {false};

        // Recolors the saturation, brightness and opacity tracks plus all thumbs from the current
        // slider values; the hue track is fixed and is styled only in wireSkins.
        Runnable updateTracks =
                () -> {
                    double h = hue.getValue();
                    double s = saturation.getValue() / 100.0;
                    double b = brightness.getValue() / 100.0;
                    applySaturationTrackStyle(saturation, h, b);
                    applyBrightnessTrackStyle(brightness, h, s);
                    // The opacity track uses the current color forced opaque, so its gradient runs
                    // from faint to full in the same hue.
                    applyOpacityTrackStyle(opacity, Color.hsb(h, s, b, 1.0));
                    // Thumb fill uses -fx-color on .slider only (see CSS); assign after track -fx-background-color.
                    applySliderThumbColors(hue, saturation, brightness, opacity, h, s, b);
                };

        // Central refresh run by every slider listener. It reads all four sliders, rebuilds the
        // color, and updates the preview, numeric readouts and RGB text, plus the hex field unless
        // a hex-driven update is in progress.
        Runnable sync =
                () -> {
                    double h = hue.getValue();
                    double s = saturation.getValue() / 100.0;
                    double br = brightness.getValue() / 100.0;
                    double a = opacity.getValue() / 100.0;
                    Color c = Color.hsb(h, s, br, a);
                    preview.setFill(c);
                    // Readouts use Locale.ROOT so they do not follow the user's locale, and they
                    // round to whole numbers; for example, 29.6 shows as 30°.
                    hueVal.setText(String.format(Locale.ROOT, "%.0f°", h));
                    satVal.setText(String.format(Locale.ROOT, "%.0f%%", saturation.getValue()));
                    briVal.setText(String.format(Locale.ROOT, "%.0f%%", brightness.getValue()));
                    opacityVal.setText(String.format(Locale.ROOT, "%.0f%%", opacity.getValue()));
                    // RGB channels are truncated toward zero after scaling to 255, so a channel of
                    // 0.999 shows as 254; alpha is not shown here.
                    rgbLabel.setText(
                            String.format(
                                    Locale.ROOT,
                                    "%d  ·  %d  ·  %d",
                                    (int) (c.getRed() * 255),
                                    (int) (c.getGreen() * 255),
                                    (int) (c.getBlue() * 255)));
                    // Skipped while the hex field or a swatch drives the sliders, so the
                    // intermediate colors from each single slider set do not overwrite the hex
                    // text. The caller runs sync once more afterwards with the flag cleared.
                    if (!syncingFromHex[0]) {
                        syncingFromSliders[0] = true;
                        hexField.setText(JavaFxUtil.toRgbCode(c));
                        syncingFromSliders[0] = false;
                    }
                    // Tracks are updated last so they reflect the same values as the readouts.
                    updateTracks.run();
                };

        // Applies a swatch color by moving all four sliders under the syncingFromHex guard, then
        // runs sync once more with the guard off so the hex field shows the picked color. A null
        // color is ignored.
        Consumer<Color> pickColor =
                c -> {
                    if (c == null) {
                        return;
                    }
                    syncingFromHex[0] = true;
                    try {
                        double[] nh = rgbToHsb(c);
                        hue.setValue(nh[0]);
                        saturation.setValue(nh[1] * 100.0);
                        brightness.setValue(nh[2] * 100.0);
                        // Unlike hex input, a swatch always sets opacity too. The six-digit
                        // presets parse as opaque, so clicking one sets opacity to 100; the value
                        // is clamped to the slider range 0–100.
                        opacity.setValue(clamp(c.getOpacity() * 100.0, 0, 100));
                    } finally {
                        syncingFromHex[0] = false;
                    }
                    sync.run();
                };

        // Every slider change, whether from dragging, keys, swatches or hex input, goes through
        // sync.
        hue.valueProperty().addListener((obs, o, n) -> sync.run());
        saturation.valueProperty().addListener((obs, o, n) -> sync.run());
        brightness.valueProperty().addListener((obs, o, n) -> sync.run());
        opacity.valueProperty().addListener((obs, o, n) -> sync.run());

        // Parses the hex field on Enter or focus loss. Blank text is ignored, a missing leading #
        // is added, and text that Color.web rejects leaves the sliders unchanged.
        Runnable applyHexInput =
                () -> {
                    // Ignores calls made while sync itself is writing the hex text.
                    if (syncingFromSliders[0]) {
                        return;
                    }
                    String raw = hexField.getText().trim();
                    if (raw.isEmpty()) {
                        return;
                    }
                    // Example: typing 3366cc becomes #3366cc before parsing.
                    String t = raw.startsWith("#") ? raw : "#" + raw;
                    try {
                        Color c = Color.web(t);
                        syncingFromHex[0] = true;
                        try {
                            double[] nh = rgbToHsb(c);
                            hue.setValue(nh[0]);
                            saturation.setValue(nh[1] * 100.0);
                            brightness.setValue(nh[2] * 100.0);
                            // Opacity is taken from the input only when it has at least 9
                            // characters including the #, that is, eight hex digits carrying
                            // alpha. A six-digit entry such as #3366cc keeps the current opacity
                            // instead of setting it to 100.
                            if (t.length() >= 9) {
                                opacity.setValue(clamp(c.getOpacity() * 100.0, 0, 100));
                            }
                        } finally {
                            syncingFromHex[0] = false;
                        }
                        // A final refresh with the guard cleared rewrites the hex field from the
                        // resulting color via JavaFxUtil.toRgbCode.
                        sync.run();
                    } catch (IllegalArgumentException ignored) {
                        syncingFromHex[0] = false;
                    }
                };
        // The value is committed on Enter and on focus loss, not on each keystroke, so a partly
        // typed value is not applied while editing.
        hexField.setOnAction(e -> applyHexInput.run());
        hexField.focusedProperty().addListener((obs, was, isNow) -> {
            if (!isNow) {
                applyHexInput.run();
            }
        });

        // Three-column form: a label column, a growing control column of at least 160 px, and a
        // right-aligned value column of at least 52 px. Wide controls span columns 1–2 or all
        // three.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(0));
        grid.setMinWidth(340);
        ColumnConstraints col0 = new ColumnConstraints();
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        col1.setMinWidth(160);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setMinWidth(52);
        col2.setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().addAll(col0, col1, col2);
        // Row counter that advances after each filled row, so inserting a row needs only one more
        // grid.add with row++.
        int row = 0;
        GridPane.setColumnSpan(preview, 3);
        grid.add(preview, 0, row++);
        Label hueL =
                new Label(colorLabel(i18n, "colorPicker.hue", "Hue"));
        hueL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        grid.add(hueL, 0, row);
        grid.add(hue, 1, row);
        grid.add(hueVal, 2, row++);

        Label satL =
                new Label(colorLabel(i18n, "colorPicker.saturation", "Saturation"));
        satL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        grid.add(satL, 0, row);
        grid.add(saturation, 1, row);
        grid.add(satVal, 2, row++);

        Label briL =
                new Label(colorLabel(i18n, "colorPicker.brightness", "Brightness"));
        briL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        grid.add(briL, 0, row);
        grid.add(brightness, 1, row);
        grid.add(briVal, 2, row++);

        Label opL =
                new Label(colorLabel(i18n, "colorPicker.opacity", "Opacity"));
        opL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        grid.add(opL, 0, row);
        grid.add(opacity, 1, row);
        grid.add(opacityVal, 2, row++);

        Label rgbTitle =
                new Label(colorLabel(i18n, "colorPicker.rgb", "RGB"));
        rgbTitle.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        GridPane.setHalignment(rgbTitle, HPos.LEFT);
        grid.add(rgbTitle, 0, row);
        GridPane.setColumnSpan(rgbLabel, 2);
        grid.add(rgbLabel, 1, row++);

        Label hexL =
                new Label(colorLabel(i18n, "colorPicker.hex", "Hex"));
        hexL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
        grid.add(hexL, 0, row);
        GridPane.setColumnSpan(hexField, 2);
        grid.add(hexField, 1, row++);

        // Stays null for the plain picker and is set only when a TypographyInitial was passed. The
        // OK handler reads the font text and the expanded state through it.
        EtherealTypoFields etherealTypoFields = null;
        if (etherealTypography != null) {
            etherealTypoFields = new EtherealTypoFields();
            Separator typoSep = new Separator();
            typoSep.getStyleClass().add("simple-rgba-color-dialog-separator");
            GridPane.setColumnSpan(typoSep, 3);
            grid.add(typoSep, 0, row++);

            Label typoTitle = new Label(
                    colorLabel(
                            i18n,
                            "settings.appearance.ethereal.textPickerTypoSection",
                            "Text look"));
            typoTitle.getStyleClass().add("simple-rgba-color-dialog-section-label");
            HBox.setHgrow(typoTitle, Priority.ALWAYS);
            // Chevron graphic, rotated to 90° when expanded and 0° when collapsed by
            // applyTypoDisclosureChevronAngle.
            Region typoChevron = new Region();
            typoChevron.getStyleClass().add("ethereal-nav-section-chevron");
            typoChevron.setRotate(0);
            // Disclosure button that toggles the section body below; it is not focus traversable
            // and has mnemonic parsing off.
            Button typoDisclosure = new Button();
            typoDisclosure.setMnemonicParsing(false);
            typoDisclosure.setFocusTraversable(false);
            typoDisclosure.getStyleClass().add("ethereal-nav-disclosure-button");
            typoDisclosure.setGraphic(typoChevron);
            typoDisclosure.setTooltip(new Tooltip(
                    colorLabel(
                            i18n,
                            "settings.appearance.ethereal.textPickerTypoExpandTooltip",
                            "Show or hide font settings")));
            HBox typoHeaderRow = new HBox(0.0, typoTitle, typoDisclosure);
            typoHeaderRow.setAlignment(Pos.CENTER_LEFT);
            typoHeaderRow.setMaxWidth(Double.MAX_VALUE);
            typoHeaderRow.getStyleClass().addAll("ethereal-nav-disclosure-row", "simple-rgba-typo-disclosure-row");
            // Header row spanning all three columns; the title grows so the disclosure button sits
            // at the right end.
            grid.add(typoHeaderRow, 0, row++, 3, 1);

            // Nested grid that mirrors the outer column constraints so the font rows line up with
            // the color rows above.
            GridPane typoGrid = new GridPane();
            typoGrid.setHgap(10);
            typoGrid.setVgap(10);
            typoGrid.setMaxWidth(Double.MAX_VALUE);
            ColumnConstraints tg0 = new ColumnConstraints();
            ColumnConstraints tg1 = new ColumnConstraints();
            tg1.setHgrow(Priority.ALWAYS);
            tg1.setMinWidth(160);
            ColumnConstraints tg2 = new ColumnConstraints();
            tg2.setMinWidth(52);
            tg2.setHalignment(HPos.RIGHT);
            typoGrid.getColumnConstraints().addAll(tg0, tg1, tg2);
            int tr = 0;
            Label fontL =
                    new Label(
                            colorLabel(
                                    i18n,
                                    "settings.appearance.ethereal.textFontFamily.selected",
                                    "Font"));
            fontL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
            typoGrid.add(fontL, 0, tr);
            TextField fontValueField = new TextField();
            fontValueField.setMaxWidth(Double.MAX_VALUE);
            GridPane.setColumnSpan(fontValueField, 2);
            fontValueField.setPromptText(
                    colorLabel(
                            i18n,
                            "settings.appearance.ethereal.textFontFamily.valuePrompt",
                            "Font family or stack (comma-separated)"));
            // The initial text is set before the listeners below are attached, so it triggers
            // neither the list sync nor the filter; the explicit selection pass further down
            // covers that.
            String initialFont = etherealTypography.fontFamily();
            fontValueField.setText(initialFont != null ? initialFont.trim() : "");
            typoGrid.add(fontValueField, 1, tr++);

            Label searchL =
                    new Label(
                            colorLabel(
                                    i18n,
                                    "settings.appearance.ethereal.textFontFamily.search",
                                    "Search"));
            searchL.getStyleClass().add("simple-rgba-color-dialog-grid-label");
            typoGrid.add(searchL, 0, tr);
            TextField fontSearchField = new TextField();
            fontSearchField.setMaxWidth(Double.MAX_VALUE);
            GridPane.setColumnSpan(fontSearchField, 2);
            fontSearchField.setPromptText(
                    colorLabel(
                            i18n,
                            "settings.appearance.ethereal.textFontFamily.searchPrompt",
                            "Filter the list…"));
            typoGrid.add(fontSearchField, 1, tr++);

            // Snapshot of installed font families taken when the dialog opens, filtered by the
            // search field and then sorted case-insensitively for the list.
            ObservableList<String> families = FXCollections.observableArrayList(Font.getFamilies());
            FilteredList<String> filteredFonts =
                    new FilteredList<>(families, Objects::nonNull);
            SortedList<String> sortedFonts = new SortedList<>(filteredFonts, String.CASE_INSENSITIVE_ORDER);
            ListView<String> fontList = new ListView<>(sortedFonts);
            fontList.getStyleClass().add("simple-rgba-color-dialog-font-list");
            fontList.setPrefHeight(160);
            fontList.setMinHeight(96);
            fontList.setMaxHeight(200);
            Label fontListEmpty =
                    new Label(
                            colorLabel(
                                    i18n,
                                    "settings.appearance.ethereal.textFontFamily.noMatches",
                                    "No fonts match this filter"));
            fontListEmpty.getStyleClass().add("simple-rgba-color-dialog-section-label");
            fontList.setPlaceholder(fontListEmpty);

            // Guards against the predicate update re-entering this listener; the flag is reset in
            // finally even if setting the predicate throws.
            AtomicBoolean filterUpdateInProgress = new AtomicBoolean(false);
            fontSearchField.textProperty().addListener((obs, oldText, newText) -> {
                if (filterUpdateInProgress.get()) {
                    return;
                }
                String raw = newText == null ? "" : newText.trim();
                filterUpdateInProgress.set(true);
                try {
                    // Matching is a case-insensitive substring test under Locale.ROOT, and an
                    // empty or whitespace-only search shows every non-null family. Example: "mono"
                    // keeps any family whose lowercased name contains mono.
                    String needle = raw.toLowerCase(Locale.ROOT);
                    filteredFonts.setPredicate(
                            name -> name != null
                                    && (needle.isEmpty()
                                            || name.toLowerCase(Locale.ROOT).contains(needle)));
                } finally {
                    filterUpdateInProgress.set(false);
                }
            });

            // Picking a list entry copies its exact name into the font field; a cleared selection
            // leaves the field text alone.
            fontList.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
                if (newValue != null) {
                    fontValueField.setText(newValue);
                }
            });

            // Keeps the list selection in step with typed text. A comma or semicolon marks a font
            // stack, which matches no single entry, so the selection is cleared; otherwise the
            // first entry equal to the text, ignoring case, is selected.
            fontValueField.textProperty().addListener((obs, oldText, newText) -> {
                String t = newText == null ? "" : newText.trim();
                if (t.contains(",") || t.contains(";")) {
                    fontList.getSelectionModel().clearSelection();
                    return;
                }
                // Searches only the currently filtered and sorted entries, so a typed name hidden
                // by the search filter clears the selection. When the match is already selected,
                // nothing is changed.
                for (String f : sortedFonts) {
                    if (f.equalsIgnoreCase(t)) {
                        if (!f.equals(fontList.getSelectionModel().getSelectedItem())) {
                            fontList.getSelectionModel().select(f);
                        }
                        return;
                    }
                }
                fontList.getSelectionModel().clearSelection();
            });

            // Initial selection for a single-family start value, matched ignoring case against the
            // unfiltered family list. Selecting fires the selection listener, which replaces the
            // field text with the list's exact spelling; for example, a start value of "foo" that
            // matches family "Foo" shows as "Foo".
            String single = fontValueField.getText().trim();
            if (!single.contains(",") && !single.contains(";")) {
                for (String f : families) {
                    if (f.equalsIgnoreCase(single)) {
                        fontList.getSelectionModel().select(f);
                        break;
                    }
                }
            }

            // The list spans all three columns under the two field rows.
            typoGrid.add(fontList, 0, tr++, 3, 1);
            etherealTypoFields.fontValueField = fontValueField;

            VBox typoBody = new VBox(10);
            typoBody.setMaxWidth(Double.MAX_VALUE);
            typoBody.getChildren().add(typoGrid);
            // The expanded state comes from preferences; without a PreferencesService the section
            // starts collapsed.
            boolean initialTypoExpanded =
                    preferencesService != null
                            && preferencesService.getPreferences().getMainWindow()
                                    .getEtherealTextColorDialogTypoExpanded();
            BooleanProperty typoExpanded = new SimpleBooleanProperty(initialTypoExpanded);
            // Binding managed as well as visible means a collapsed body takes no layout space,
            // rather than just becoming invisible.
            typoBody.managedProperty().bind(typoExpanded);
            typoBody.visibleProperty().bind(typoExpanded);
            // The initial angle is set without animation so the chevron opens in its final
            // position.
            applyTypoDisclosureChevronAngle(typoChevron, initialTypoExpanded, false);
            etherealTypoFields.typoSectionExpanded = typoExpanded;
            // The toggle flips the bound property and animates the chevron. On a later pulse it
            // resizes the stage to the new content and, when opening, scrolls the body so the
            // revealed fields are in view.
            typoDisclosure.setOnAction(e -> {
                boolean next = !typoExpanded.get();
                typoExpanded.set(next);
                applyTypoDisclosureChevronAngle(typoChevron, next, true);
                Platform.runLater(() -> {
                    relayoutColorDialogStage(dialogPane);
                    if (next) {
                        scrollColorDialogBodyToBottom(colorDialogBodyScrollHolder[0]);
                    }
                });
            });
            // The body is added as one grid row spanning three columns; collapsing it removes the
            // row's height because managed is bound.
            grid.add(typoBody, 0, row++, 3, 1);
        }

        // Effectively final copy for capture by the result converter, since etherealTypoFields is
        // reassigned above.
        final EtherealTypoFields etherealTypoForOk = etherealTypoFields;

        Label presetsTitle =
                new Label(colorLabel(i18n, "colorPicker.presets", "Presets"));
        presetsTitle.getStyleClass().add("simple-rgba-color-dialog-section-label");
        TilePane presetTiles = new TilePane();
        presetTiles.setHgap(6);
        presetTiles.setVgap(6);
        // At its preferred width, twelve columns lay the 38 presets out as three full rows and a
        // row of two.
        presetTiles.setPrefColumns(12);
        presetTiles.setAlignment(Pos.TOP_LEFT);
        for (String hex : PRESET_HEX) {
            // Each preset swatch feeds pickColor, which sets all four sliders, opacity included.
            presetTiles.getChildren().add(createSwatch(hex, pickColor));
        }

        Label recentTitle =
                new Label(colorLabel(i18n, "colorPicker.recent", "Recent"));
        recentTitle.getStyleClass().add("simple-rgba-color-dialog-section-label");
        FlowPane recentRow = new FlowPane();
        recentRow.setHgap(6);
        recentRow.setVgap(6);
        recentRow.setPrefWrapLength(340);
        // Built once when the dialog opens, from the stored recent list.
        fillRecentRow(recentRow, preferencesService, pickColor);

        Separator sep = new Separator();
        sep.getStyleClass().add("simple-rgba-color-dialog-separator");

        // A null or blank title falls back to the localized default header.
        String headerText = StringUtils.isNotBlank(title) ? title : colorLabel(i18n, "chat.color.pick", "Pick color");
        HBox titleBar = new HBox();
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.getStyleClass().add("simple-rgba-color-dialog-titlebar");
        // The drag strip grows to fill the title bar, and installTitleBarDrag attaches to it after
        // showing. The title label is mouse-transparent so presses on the text still reach the
        // strip.
        HBox dragStrip = new HBox();
        dragStrip.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(dragStrip, Priority.ALWAYS);
        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        Label titleLbl = new Label(headerText);
        titleLbl.getStyleClass().add("simple-rgba-color-dialog-title");
        titleLbl.setMouseTransparent(true);
        dragStrip.getChildren().addAll(titleLbl, titleSpacer);

        Button minimizeBtn = new Button();
        minimizeBtn.getStyleClass().add("simple-rgba-color-dialog-minimize");
        Region minIcon = new Region();
        minIcon.getStyleClass().add("icon");
        minimizeBtn.setGraphic(minIcon);
        minimizeBtn.setFocusTraversable(false);
        minimizeBtn.setPickOnBounds(true);
        minimizeBtn.setCursor(Cursor.HAND);
        minimizeBtn.setTooltip(new Tooltip(colorLabel(i18n, "colorPicker.minimizeClient", "Minimize")));
        // Minimize iconifies the main application stage from StageHolder, not this dialog.
        minimizeBtn.setOnAction(e -> iconifyApplicationShell());

        Button closeBtn = new Button();
        closeBtn.getStyleClass().add("simple-rgba-color-dialog-close");
        Region closeIcon = new Region();
        closeIcon.getStyleClass().add("icon");
        closeBtn.setGraphic(closeIcon);
        closeBtn.setFocusTraversable(false);
        closeBtn.setPickOnBounds(true);
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setTooltip(new Tooltip(colorLabel(i18n, "colorPicker.close", "Close")));
        // Close leaves the result null, so showAndWait yields an empty Optional, just as with
        // Cancel.
        closeBtn.setOnAction(e -> {
            dialog.setResult(null);
            dialog.close();
        });
        titleBar.getChildren().addAll(dragStrip, minimizeBtn, closeBtn);

        // Body order is presets, recents, a separator, then the slider form, all inside one
        // vertical scroll pane so a short screen can still reach the font fields.
        VBox body = new VBox(10);
        body.getStyleClass().add("simple-rgba-color-dialog-body");
        body.setPadding(new Insets(0, 12, 8, 12));
        body.getChildren().addAll(presetsTitle, presetTiles, recentTitle, recentRow, sep, grid);
        // Fit-to-width sizes the body to the viewport width.
        ScrollPane bodyScroll = new ScrollPane(body);
        bodyScroll.setFitToWidth(true);
        bodyScroll.setPannable(false);
        bodyScroll.setFocusTraversable(false);
        bodyScroll.getStyleClass().add("simple-rgba-color-dialog-body-scroll");
        // The viewport height follows the primary screen's visual bounds, not the owner's screen.
        Rectangle2D visColor = Screen.getPrimary().getVisualBounds();
        double viewportH = colorDialogScrollViewportHeight(visColor, etherealTypography != null);
        bodyScroll.setPrefViewportHeight(viewportH);
        // Lower bound on the viewport, larger when the font section is present.
        bodyScroll.setMinViewportHeight(etherealTypography != null ? 260.0 : 200.0);
        bodyScroll.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Filled here, after the disclosure handler was wired; that handler reads it only when
        // clicked.
        colorDialogBodyScrollHolder[0] = bodyScroll;

        VBox shell = new VBox();
        shell.getStyleClass().add("simple-rgba-color-dialog-shell");
        shell.getChildren().addAll(titleBar, bodyScroll);
        // The scroll pane takes all the height the shell gets beyond the title bar.
        VBox.setVgrow(bodyScroll, Priority.ALWAYS);

        dialogPane.setContent(shell);

        String okText = colorLabel(i18n, "ok", "OK");
        String cancelText = colorLabel(i18n, "cancel", "Cancel");
        // OK_DONE marks the only button the result converter accepts; every other way out yields
        // null.
        ButtonType ok = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType(cancelText, ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogPane.getButtonTypes().addAll(ok, cancelBtn);

        // Stage-level setup runs once the dialog is showing, when its window is a Stage that can
        // take sizes and drag handlers.
        dialog.setOnShown(e -> {
            Window w = dialogPane.getScene() != null ? dialogPane.getScene().getWindow() : null;
            if (w instanceof Stage st) {
                installTitleBarDrag(st, dragStrip);
                // Minimum sizes are set on the shown Stage; the minimum height is larger with the
                // font section.
                st.setMinWidth(360);
                Rectangle2D vb = Screen.getPrimary().getVisualBounds();
                st.setMinHeight(etherealTypography != null ? 420 : 380);
                // Max height keeps 16 px of the visual bounds free and never exceeds 920. Example:
                // a visual height of 1040 gives 920; a visual height of 700 gives 684.
                st.setMaxHeight(Math.min(vb.getHeight() - 16, 920));
                keepDialogStageSizedAfterOwnerRestore(dialogPane, st, owner);
                // Deferred to a later pulse so the first sizeToScene sees laid-out content. The
                // body is scrolled to the bottom only if the font section was saved as expanded.
                Platform.runLater(
                        () -> {
                            relayoutColorDialogStage(dialogPane);
                            if (etherealTypography != null
                                    && preferencesService != null
                                    && preferencesService
                                            .getPreferences()
                                            .getMainWindow()
                                            .getEtherealTextColorDialogTypoExpanded()) {
                                scrollColorDialogBodyToBottom(colorDialogBodyScrollHolder[0]);
                            }
                        });
            }
            // Enlarges every button in the dialog's button bar, found by style class, to at least
            // 104×40, with a hand cursor and picking on bounds.
            for (Node n : dialogPane.lookupAll(".button-bar .button")) {
                if (n instanceof Button b) {
                    b.setPickOnBounds(true);
                    b.setCursor(Cursor.HAND);
                    b.setMinHeight(40);
                    b.setMinWidth(104);
                    b.setPadding(new Insets(10, 22, 10, 22));
                }
            }
        });

        // Applies track and thumb styling that needs skin nodes. lookup(".track") finds nothing
        // before a slider's skin exists, and the track helpers then do nothing. This runnable is
        // queued at open and again whenever any slider's skin changes.
        Runnable wireSkins =
                () -> {
                    applyHueTrackStyle(hue);
                    double h0 = hue.getValue();
                    double s0 = saturation.getValue() / 100.0;
                    double b0 = brightness.getValue() / 100.0;
                    applySaturationTrackStyle(saturation, h0, b0);
                    applyBrightnessTrackStyle(brightness, h0, s0);
                    applyOpacityTrackStyle(opacity, Color.hsb(h0, s0, b0, 1.0));
                    applySliderThumbColors(hue, saturation, brightness, opacity, h0, s0, b0);
                };
        // Skin changes are handled on a later pulse, after the new skin is in place.
        hue.skinProperty().addListener((obs, o, n) -> Platform.runLater(wireSkins));
        saturation.skinProperty().addListener((obs, o, n) -> Platform.runLater(wireSkins));
        brightness.skinProperty().addListener((obs, o, n) -> Platform.runLater(wireSkins));
        opacity.skinProperty().addListener((obs, o, n) -> Platform.runLater(wireSkins));
        // The first pass fills the preview, readouts and hex field before showing. Track styles
        // from it may not apply yet, which the queued wireSkins covers.
        sync.run();
        Platform.runLater(wireSkins);

        // Runs when a button closes the dialog. Only OK builds a result, records it as a recent
        // color and, for the typography variant, stores the section's expanded state.
        dialog.setResultConverter(button -> {
            if (button != ok) {
                return null;
            }
            double h = hue.getValue();
            double s = saturation.getValue() / 100.0;
            double br = brightness.getValue() / 100.0;
            double a = opacity.getValue() / 100.0;
            // The result is rebuilt from the slider values, so a typed hex comes back as its HSB
            // round-trip.
            Color result = Color.hsb(h, s, br, a);
            // Recorded before finish runs, so the recent list updates for both variants; this does
            // nothing without preferences.
            recordRecentColor(preferencesService, result);
            DialogResult dr = new DialogResult();
            dr.color = result;
            if (etherealTypoForOk != null) {
                String ft = etherealTypoForOk.fontValueField.getText();
                dr.fontFamily = ft == null ? "" : ft.trim();
                // The expanded state is saved only on OK; Cancel or close leaves the stored state
                // unchanged.
                if (preferencesService != null && etherealTypoForOk.typoSectionExpanded != null) {
                    preferencesService.getPreferences().getMainWindow()
                            .setEtherealTextColorDialogTypoExpanded(etherealTypoForOk.typoSectionExpanded.get());
                    // Saved asynchronously; the dialog does not wait for the write.
                    preferencesService.storeInBackground();
                }
            }
            return finish.apply(dr);
        });

        // Blocks until the dialog closes, then returns the converter's value wrapped in an
        // Optional, empty for a null result.
        return dialog.showAndWait();
    }

    /** @deprecated Use {@link #showAnchored(Node, String, Color, I18n, PreferencesService)} or {@link #show(Window, String, Color, I18n, PreferencesService)}. */
    @Deprecated
    public static Optional<Color> show(Window owner, String title, Color initial, I18n i18n) {
        return show(owner, title, initial, i18n, null);
    }

    /**
     * Writes theme colors as looked-up CSS variables into the pane's inline style so the
     * stylesheet can reference them. Each preference color replaces its built-in default only when
     * it is non-blank, and the accent also yields an overlay and four translucent fills.
     */
    private static void applyDialogTheming(DialogPane pane, PreferencesService preferencesService) {
        String panel = "#121212";
        String text = "#DCDCDC";
        String surface = "#2b2a2a";
        String accent = "#FF0000";
        if (preferencesService != null) {
            WindowPrefs w = preferencesService.getPreferences().getMainWindow();
            panel = firstNonBlank(w.getEtherealPanelColor(), panel);
            text = firstNonBlank(w.getEtherealTextColor(), text);
            surface = firstNonBlank(w.getEtherealPlaySurfaceColor(), surface);
            accent = firstNonBlank(w.getEtherealAccentColor(), accent);
        }
        String accentOverlay = accentOverlayRgba(accent);
        String f12 = accentFillRgba(accent, 0.12);
        String f20 = accentFillRgba(accent, 0.20);
        String f30 = accentFillRgba(accent, 0.30);
        String f35 = accentFillRgba(accent, 0.35);
        // The format uses Locale.ROOT, and %% emits a literal percent sign, so derive(..., -22%)
        // reaches CSS intact. setStyle replaces any earlier inline style on the pane.
        pane.setStyle(String.format(Locale.ROOT,
                "-ethereal-panel-color: %s; -ethereal-text-color: %s; -ethereal-play-surface-color: %s; "
                        + "-fx-accent: %s; -ethereal-accent-overlay: %s; "
                        + "-ethereal-accent-fill-12: %s; -ethereal-accent-fill-20: %s; -ethereal-accent-fill-30: %s; -ethereal-accent-fill-35: %s; "
                        + "-fx-light-text-color: #f5f5f5; "
                        + "-vault-ui-text: derive(-ethereal-text-color, -22%%); "
                        + "-vault-ui-text-strong: -ethereal-text-color; "
                        + "-vault-ui-border: -ethereal-accent-fill-30; "
                        + "-vault-ui-border-hover: -ethereal-accent-fill-35;",
                panel, text, surface, accent, accentOverlay, f12, f20, f30, f35));
    }

    /**
     * Turns any CSS color that Color.web accepts into an rgba() string with the given alpha,
     * rounding each channel and dropping the input's own alpha. Example: #336699 with 0.20 gives
     * rgba(51,102,153,0.20). Unparseable text gives the fixed fallback with the same alpha.
     */
    private static String accentFillRgba(String accentCss, double alpha) {
        try {
            Color c = Color.web(accentCss.trim());
            int r = (int) Math.round(c.getRed() * 255.0);
            int g = (int) Math.round(c.getGreen() * 255.0);
            int b = (int) Math.round(c.getBlue() * 255.0);
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,%s)", r, g, b, formatAlpha(alpha));
        } catch (IllegalArgumentException e) {
            return String.format(Locale.ROOT, "rgba(255, 0, 0, %s)", formatAlpha(alpha));
        }
    }

    /**
     * Two decimals under Locale.ROOT, so the decimal separator is always a dot; 0.2 becomes 0.20.
     */
    private static String formatAlpha(double alpha) {
        return String.format(Locale.ROOT, "%.2f", alpha);
    }

    /**
     * Same parsing as accentFillRgba, but with a fixed 0.15 alpha and a fixed fallback.
     */
    private static String accentOverlayRgba(String accentCss) {
        try {
            Color c = Color.web(accentCss.trim());
            int r = (int) Math.round(c.getRed() * 255.0);
            int g = (int) Math.round(c.getGreen() * 255.0);
            int b = (int) Math.round(c.getBlue() * 255.0);
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,0.15)", r, g, b);
        } catch (IllegalArgumentException e) {
            return "rgba(255, 0, 0, 0.15)";
        }
    }

    /**
     * Returns the trimmed value when it has any non-whitespace character; otherwise it returns the
     * fallback exactly as given.
     */
    private static String firstNonBlank(String s, String fallback) {
        if (s != null && !s.isBlank()) {
            return s.trim();
        }
        return fallback;
    }

    /**
     * Queued on the FX thread; it does nothing when StageHolder is uninitialized or its stage is
     * hidden.
     */
    private static void iconifyApplicationShell() {
        Platform.runLater(() -> {
            try {
                Stage primary = StageHolder.getStage();
                if (primary != null && primary.isShowing()) {
                    primary.setIconified(true);
                }
            } catch (IllegalStateException ignored) {
                // StageHolder not initialized
            }
        });
    }

    /** Viewport height for the color body scroll area; capped to the primary screen. */
    private static double colorDialogScrollViewportHeight(Rectangle2D visualBounds, boolean typography) {
        // Reserves 200 px of the visual height for chrome but never allows less than 240, then
        // caps at 520 with the font section or 400 without. Example: a height of 900 gives 700, so
        // 520 or 400; a height of 400 gives max(240, 200) = 240 for both.
        double chrome = 200;
        double max = Math.max(240, visualBounds.getHeight() - chrome);
        if (typography) {
            return Math.min(520, max);
        }
        return Math.min(400, max);
    }

    /**
     * Forces CSS and layout before sizeToScene so the stage size follows the current content, such
     * as the font body just shown or hidden. It does nothing before the pane has a scene or when
     * its window is not a Stage.
     */
    private static void relayoutColorDialogStage(DialogPane dialogPane) {
        if (dialogPane == null || dialogPane.getScene() == null) {
            return;
        }
        Window w = dialogPane.getScene().getWindow();
        if (w instanceof Stage st) {
            dialogPane.applyCss();
            dialogPane.layout();
            st.sizeToScene();
        }
    }

    /** Shows the bottom of the scrollable body (typography fields below common colors). */
    private static void scrollColorDialogBodyToBottom(ScrollPane bodyScroll) {
        if (bodyScroll == null) {
            return;
        }
        // Scrolls after applying CSS and layout so vvalue 1.0 maps to the current content height.
        // The snap runs on a later pulse and once more on the pulse after that, covering layout
        // that settles after the first attempt.
        Runnable snap =
                () -> {
                    bodyScroll.applyCss();
                    bodyScroll.layout();
                    bodyScroll.setVvalue(1.0);
                };
        Platform.runLater(
                () -> {
                    snap.run();
                    Platform.runLater(snap);
                });
    }

    /**
     * Re-lays out and resizes the dialog stage whenever the dialog or its owner stage is restored from
     * iconified; the listeners are removed when the dialog stage is hidden.
     */
    private static void keepDialogStageSizedAfterOwnerRestore(DialogPane dialogPane, Stage dialogStage, Window owner) {
        // Each restore is handled on a later pulse and ignored once the dialog is hidden.
        Runnable relayout =
                () -> Platform.runLater(
                        () -> {
                            if (!dialogStage.isShowing()) {
                                return;
                            }
                            dialogPane.applyCss();
                            dialogPane.layout();
                            dialogPane.requestLayout();
                            dialogStage.sizeToScene();
                        });
        ChangeListener<Boolean> dialogIconifiedListener = (obs, was, now) -> {
            if (Boolean.FALSE.equals(now)) {
                relayout.run();
            }
        };
        // The listeners act only when iconified turns false, that is, on restore.
        dialogStage.iconifiedProperty().addListener(dialogIconifiedListener);
        ChangeListener<Boolean> ownerIconifiedListener;
        // The owner is watched only when it is a Stage.
        if (owner instanceof Stage own) {
            ownerIconifiedListener = (obs, was, now) -> {
                if (Boolean.FALSE.equals(now)) {
                    relayout.run();
                }
            };
            own.iconifiedProperty().addListener(ownerIconifiedListener);
        } else {
            ownerIconifiedListener = null;
        }
        // Listener cleanup on hide; setOnHidden replaces any earlier onHidden handler on this
        // stage.
        dialogStage.setOnHidden(e -> {
            dialogStage.iconifiedProperty().removeListener(dialogIconifiedListener);
            if (owner instanceof Stage own && ownerIconifiedListener != null) {
                own.iconifiedProperty().removeListener(ownerIconifiedListener);
            }
        });
    }

    /**
     * Dragging keeps the press offset between the pointer and the stage corner. Example: a press
     * at screen (500, 300) with the stage at (420, 250) stores (80, 50); dragging to (600, 320)
     * moves the stage to (520, 270).
     */
    private static void installTitleBarDrag(Stage stage, Node dragRegion) {
        double[] delta = new double[2];
        dragRegion.setOnMousePressed(e -> {
            delta[0] = e.getScreenX() - stage.getX();
            delta[1] = e.getScreenY() - stage.getY();
        });
        dragRegion.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - delta[0]);
            stage.setY(e.getScreenY() - delta[1]);
        });
    }

    /**
     * Builds one clickable square swatch. Text that Color.web rejects gets a gray fill and its
     * clicks do nothing; a valid color is passed, parsed again, to pickColor on click.
     */
    private static Rectangle createSwatch(String hex, Consumer<Color> pickColor) {
        Rectangle r = new Rectangle(SWATCH, SWATCH);
        r.getStyleClass().add("simple-rgba-color-dialog-swatch");
        r.setCursor(javafx.scene.Cursor.HAND);
        try {
            Color c = Color.web(hex);
            r.setFill(c);
        } catch (IllegalArgumentException e) {
            r.setFill(Color.GRAY);
        }
        r.setOnMouseClicked(ev -> {
            try {
                pickColor.accept(Color.web(hex));
            } catch (IllegalArgumentException ignored) {
            }
        });
        return r;
    }

    private static void fillRecentRow(
            FlowPane row,
            PreferencesService preferencesService,
            Consumer<Color> pickColor) {
        // Cleared first so the row reflects only the current stored list.
        row.getChildren().clear();
        // Without preferences, a dash placeholder stands in for swatches.
        if (preferencesService == null) {
            Label empty = new Label("—");
            empty.getStyleClass().add("simple-rgba-color-dialog-section-label");
            row.getChildren().add(empty);
            return;
        }
        ObservableList<String> recent = preferencesService.getPreferences().getMainWindow().getColorPickerRecentColors();
        // Only the first RECENT_VISIBLE entries, newest first as recordRecentColor stores them,
        // become swatches.
        int n = Math.min(RECENT_VISIBLE, recent.size());
        if (n == 0) {
            Label empty = new Label("—");
            empty.getStyleClass().add("simple-rgba-color-dialog-section-label");
            row.getChildren().add(empty);
            return;
        }
        // Entries that Color.web rejects are skipped, so fewer than n swatches can appear.
        for (int i = 0; i < n; i++) {
            String hex = recent.get(i);
            try {
                Color.web(hex);
                row.getChildren().add(createSwatch(hex, pickColor));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Moves the chosen color to the front of the stored list without duplicates, trims the list to
     * MAX_RECENT_COLORS, then saves in the background.
     */
    private static void recordRecentColor(PreferencesService preferencesService, Color color) {
        if (preferencesService == null || color == null) {
            return;
        }
        // Upper-cased so stored entries share one case; the duplicate check below also ignores
        // case.
        String hex = JavaFxUtil.toPreferenceHex(color).toUpperCase(Locale.ROOT);
        ObservableList<String> list =
                preferencesService.getPreferences().getMainWindow().getColorPickerRecentColors();
        // Example: with stored [A, B, C], choosing B yields [B, A, C]; with 16 distinct entries
        // stored, a new color pushes the last one out.
        list.removeIf(s -> s != null && s.equalsIgnoreCase(hex));
        list.add(0, hex);
        while (list.size() > MAX_RECENT_COLORS) {
            list.remove(list.size() - 1);
        }
        preferencesService.storeInBackground();
    }

    /**
     * Without an I18n, the English fallback is used; with one, the key's translation is returned
     * and the fallback is not consulted.
     */
    private static String colorLabel(I18n i18n, String messageKey, String englishFallback) {
        if (i18n == null) {
            return englishFallback;
        }
        return i18n.get(messageKey);
    }

    /**
     * Colors each slider's thumb through -fx-color in the slider's own inline style. The hue thumb
     * shows the pure hue at full saturation and brightness, and the other three show the current
     * color made opaque. Each call replaces the slider's whole inline style.
     */
    private static void applySliderThumbColors(
            Slider hueSlider,
            Slider satSlider,
            Slider briSlider,
            Slider opacitySlider,
            double hueDeg,
            double sat01,
            double bri01) {
        String hueThumb = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, 1.0, 1.0, 1.0));
        String satThumb = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, sat01, bri01, 1.0));
        String briThumb = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, sat01, bri01, 1.0));
        Color opaque = Color.hsb(hueDeg, sat01, bri01, 1.0);
        String opThumb = JavaFxUtil.toRgbCode(opaque);
        hueSlider.setStyle("-fx-color: " + hueThumb + ";");
        satSlider.setStyle("-fx-color: " + satThumb + ";");
        briSlider.setStyle("-fx-color: " + briThumb + ";");
        opacitySlider.setStyle("-fx-color: " + opThumb + ";");
    }

    /** @return { hue °, saturation 0–1, brightness 0–1 } */
    private static double[] rgbToHsb(Color c) {
        // Channels are truncated to 0–255 integers before the AWT conversion, whose hue comes back
        // as a 0–1 fraction and is scaled to degrees; alpha is ignored. Example: rgb(255, 0, 0)
        // gives {0, 1, 1}.
        float[] hsb =
                java.awt.Color.RGBtoHSB((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), null);
        return new double[]{hsb[0] * 360.0, hsb[1], hsb[2]};
    }

    /**
     * Shared setup for the 0–100 sliders: arrow keys move by 1, and majors every 25 with 4 minors
     * between them put a mark every 5.
     */
    private static void configurePercentSlider(Slider s) {
        s.setBlockIncrement(1.0);
        s.setMajorTickUnit(25);
        s.setMinorTickCount(4);
        s.setSnapToTicks(false);
    }

    /**
     * Fixed gradient across the hue range that never changes with the other sliders, so it is
     * applied only when skins are wired.
     */
    private static void applyHueTrackStyle(Slider hueSlider) {
        Node track = hueSlider.lookup(".track");
        if (track == null) {
            return;
        }
        track.setStyle(
                "-fx-background-color: linear-gradient(" + "to right, " + "#ff0000, #ffff00, #00ff00, #00ffff, #0000ff, #ff00ff, #ff0000);");
    }

    /**
     * Gradient from no saturation to full saturation at the current hue and brightness.
     */
    private static void applySaturationTrackStyle(Slider satSlider, double hueDeg, double brightness01) {
        Node track = satSlider.lookup(".track");
        if (track == null) {
            return;
        }
        String left = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, 0.0, brightness01, 1.0));
        String right = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, 1.0, brightness01, 1.0));
        track.setStyle("-fx-background-color: linear-gradient(to right, " + left + ", " + right + ");");
    }

    /**
     * Gradient from black to full brightness at the current hue and saturation.
     */
    private static void applyBrightnessTrackStyle(Slider briSlider, double hueDeg, double sat01) {
        Node track = briSlider.lookup(".track");
        if (track == null) {
            return;
        }
        String left = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, sat01, 0.0, 1.0));
        String right = JavaFxUtil.toRgbCode(Color.hsb(hueDeg, sat01, 1.0, 1.0));
        track.setStyle("-fx-background-color: linear-gradient(to right, " + left + ", " + right + ");");
    }

    /**
     * Gradient from 0.15 alpha to fully opaque in the current color; channels are truncated like
     * the RGB readout.
     */
    private static void applyOpacityTrackStyle(Slider opacitySlider, Color opaqueRgb) {
        Node track = opacitySlider.lookup(".track");
        if (track == null) {
            return;
        }
        int r = (int) (opaqueRgb.getRed() * 255);
        int g = (int) (opaqueRgb.getGreen() * 255);
        int b = (int) (opaqueRgb.getBlue() * 255);
        track.setStyle(
                String.format(
                        Locale.ROOT,
                        "-fx-background-color: linear-gradient(to right, rgba(%d,%d,%d,0.15), rgba(%d,%d,%d,1));",
                        r,
                        g,
                        b,
                        r,
                        g,
                        b));
    }

    /**
     * Bounds v to [lo, hi]; assumes lo <= hi.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.min(hi, Math.max(lo, v));
    }

    /**
     * Expanded points the chevron at 90° and collapsed at 0°. Animated calls rotate from the
     * current angle to the target over 220 ms, and no transition is made when the chevron is
     * already at the target.
     */
    private static void applyTypoDisclosureChevronAngle(
            Region chevron, boolean expanded, boolean animate) {
        double target = expanded ? 90 : 0;
        if (!animate) {
            chevron.setRotate(target);
            return;
        }
        double from = chevron.getRotate();
        if (Double.compare(from, target) == 0) {
            return;
        }
        RotateTransition rt = new RotateTransition(Duration.millis(220), chevron);
        rt.setInterpolator(Interpolator.EASE_BOTH);
        rt.setFromAngle(from);
        rt.setToAngle(target);
        rt.play();
    }

    /** Result when the Ethereal typography variant of the picker is used. */
    public record EtherealTextColorPickResult(Color color, String textFontFamily) {}

    /**
     * Carries the starting font text; passing any instance, even one with an empty family, enables
     * the font section.
     */
    private record TypographyInitial(String fontFamily) {}

    /**
     * Mutable holder filled by the result converter and handed to the variant's finish function;
     * fontFamily stays empty for the plain picker.
     */
    private static final class DialogResult {
        Color color;
        String fontFamily = "";
    }

    /**
     * Controls from the font section that the OK handler needs, captured once the section is
     * built.
     */
    private static final class EtherealTypoFields {
        TextField fontValueField;
        BooleanProperty typoSectionExpanded;
    }
}
