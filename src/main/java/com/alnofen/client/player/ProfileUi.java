/*
 * Static helpers that build and refresh the player-profile widgets. They format counts,
 * percentages, dates, months and hours in the I18n user locale, and build styled labels, stat
 * tiles, a win/loss/draw bar and grids whose column count follows their width. Formatting helpers
 * supply the text for the node builders. updateRecord, updateRecordBar, Metric.set and tone change
 * nodes built earlier in place, and updateRecord expects the child order that record creates.
 * queue and queueColor map queue keys to display names and hex colours.
 */
package com.alnofen.client.player;

import com.alnofen.client.i18n.I18n;

import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class ProfileUi {
    private ProfileUi() {
    }

    /**
     * Integer format with the locale's grouping and no fraction digits.
     */
    static String integer(I18n i18n, long value) {
        return NumberFormat.getIntegerInstance(i18n.getUserSpecificLocale()).format(value);
    }

    /**
     * Formats with at most two fraction digits, so 66.6666 becomes something like "66.67".
     */
    static String number(I18n i18n, double value) {
        NumberFormat format = NumberFormat.getNumberInstance(i18n.getUserSpecificLocale());
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * Draws are ignored, and the dash avoids dividing by zero when there are no decisive games.
     * For example, 3 wins and 1 loss give 100*3/4 = 75, shown as "75%".
     */
    static String percent(I18n i18n, long wins, long losses) {
        return wins + losses == 0 ? "—" : number(i18n, 100.0 * wins / (double) (wins + losses)) + "%";
    }

    /**
     * Parses the text first as an ISO-8601 instant in the system time zone, then as a plain ISO
     * local date. If both fail it returns the text unchanged, and null or blank text gives a dash.
     * Catching DateTimeException also covers parse failures, because DateTimeParseException is a
     * subclass.
     */
    static String date(I18n i18n, String value) {
        if (value == null || value.isBlank()) {
            return "—";
        }
        try {
            return DateTimeFormatter.ofPattern("d MMM uuuu", i18n.getUserSpecificLocale())
                    .format(Instant.parse(value).atZone(ZoneId.systemDefault()));
        } catch (DateTimeException ignored) {
            try {
                return LocalDate.parse(value)
                        .format(DateTimeFormatter.ofPattern("d MMM uuuu", i18n.getUserSpecificLocale()));
            } catch (DateTimeException e) {
                return value;
            }
        }
    }

    /**
     * Expects the ISO year-month form. "LLLL" is the standalone full month name, and text that
     * fails to parse is returned as given.
     */
    static String month(I18n i18n, String value) {
        try {
            return YearMonth.parse(value).format(DateTimeFormatter.ofPattern("LLLL uuuu", i18n.getUserSpecificLocale()));
        } catch (DateTimeException e) {
            return value;
        }
    }

    /**
     * Minutes become fractional hours before localisation, so 90 minutes gives 1.5.
     */
    static String hours(I18n i18n, long minutes) {
        return i18n.get("profile.activity.hours", number(i18n, minutes / 60.0));
    }

    /**
     * A full history uses the single-count message; otherwise the loaded count is shown against
     * the total.
     */
    static String scope(I18n i18n, PlayerProfileData.Report report) {
        return report.fullHistory()
                ? i18n.get("profile.history.scopeAll", report.loadedGames())
                : i18n.get("profile.history.scope", report.loadedGames(), report.totalGames());
    }

    static Label label(String text, String... styles) {
        Label node = new Label(text);
        node.getStyleClass().addAll(styles);
        return node;
    }

    static Label caption(String text) {
        Label node = label(text, "profile-caption");
        node.setWrapText(true);
        return node;
    }

    /**
     * Only positive values get an explicit "+", since negative numbers already carry their sign
     * from the formatter. Zero gets the neutral style.
     */
    static Label signed(I18n i18n, double value) {
        return label((value > 0 ? "+" : "") + number(i18n, value),
                value > 0 ? "profile-positive" : value < 0 ? "profile-negative" : "profile-neutral");
    }

    /**
     * The numbers sit at child indexes 0, 2 and 4, with separators at 1 and 3.
     */
    static HBox record(I18n i18n, long wins, long losses, long draws) {
        HBox row = new HBox(3,
                label(integer(i18n, wins), "profile-positive"),
                caption("–"),
                label(integer(i18n, losses), "profile-negative"),
                caption("–"),
                label(integer(i18n, draws), "profile-draw")
        );
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Rewrites only the texts and depends on the child order made by record. Any other row shape
     * fails the cast or the index.
     */
    static void updateRecord(I18n i18n, HBox row, long wins, long losses, long draws) {
        ((Label) row.getChildren().get(0)).setText(integer(i18n, wins));
        ((Label) row.getChildren().get(2)).setText(integer(i18n, losses));
        ((Label) row.getChildren().get(4)).setText(integer(i18n, draws));
    }

    static HBox recordBar(long wins, long losses, long draws) {
        HBox bar = new HBox();
        bar.getStyleClass().add("profile-record-bar");
        bar.setMinHeight(5);
        bar.setPrefHeight(5);
        bar.setMaxHeight(5);
        updateRecordBar(bar, wins, losses, draws);
        return bar;
    }

    /**
     * Rebuilds the segments on every call. Clearing the children and the empty marker first keeps
     * repeated calls from piling up.
     */
    static void updateRecordBar(HBox bar, long wins, long losses, long draws) {
        bar.getChildren().clear();
        bar.getStyleClass().remove("profile-record-empty");
        long total = wins + losses + draws;
        if (total == 0) {
            bar.getStyleClass().add("profile-record-empty");
            return;
        }
        long[] counts = {wins, losses, draws};
        String[] styles = {"profile-record-win", "profile-record-loss", "profile-record-draw"};
        for (int i = 0; i < counts.length; i++) {
            // Zero counts get no segment, so only outcomes that occurred are drawn.
            if (counts[i] <= 0) {
                continue;
            }
            Region segment = new Region();
            segment.getStyleClass().add(styles[i]);
            // A zero minimum lets small shares shrink to their proportional width.
            segment.setMinWidth(0);
            // The binding keeps proportions as the bar resizes, and the double cast prevents
            // integer division. For example, 6 wins, 3 losses and 1 draw in a 200px bar give
            // segments of 120, 60 and 20.
            segment.prefWidthProperty().bind(bar.widthProperty().multiply((double) counts[i] / total));
            bar.getChildren().add(segment);
        }
    }

    /**
     * Labeled values wrap and stretch to the tile width, and any detail nodes are stacked below
     * the value.
     */
    static VBox stat(String title, Node value, Node... detail) {
        if (value instanceof Labeled text) {
            text.setWrapText(true);
            text.setMaxWidth(Double.MAX_VALUE);
        }
        value.getStyleClass().add("profile-card-value");
        VBox tile = new VBox(7, caption(title), value);
        tile.getChildren().addAll(detail);
        tile.getStyleClass().addAll("profile-card", "profile-report-stat");
        tile.setMinWidth(0);
        tile.setMaxWidth(Double.MAX_VALUE);
        return tile;
    }

    /**
     * A null or blank detail leaves out the caption row.
     */
    static VBox stat(String title, String value, String detail) {
        return detail == null || detail.isBlank()
                ? stat(title, label(value))
                : stat(title, label(value), caption(detail));
    }

    /**
     * Chooses 5 columns from 950px, 4 from 760px, 3 from 570px and otherwise 2. The count is
     * capped at the tile count and kept at least 1, so 800px with 3 tiles gives 3 columns.
     */
    static GridPane tiles(List<? extends Node> tiles) {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        responsive(grid, tiles,
                width -> Math.max(1, Math.min(tiles.size(),
                        width >= 950 ? 5 : width >= 760 ? 4 : width >= 570 ? 3 : 2)));
        return grid;
    }

    static void responsive(GridPane grid, List<? extends Node> nodes, IntUnaryOperator columns) {
        // Removes the listener stored by an earlier call on the same grid, so old listeners do not
        // keep laying out an old node list.
        Object old = grid.getProperties().remove("gaf.profile.columns.listener");
        if (old instanceof ChangeListener<?> listener) {
            grid.widthProperty().removeListener((ChangeListener<? super Number>) listener);
        }
        // The array lets the lambda update the last count. Starting at -1 forces the first run to
        // lay out.
        int[] previous = {-1};
        Runnable layout = () -> {
            int count = Math.max(1, columns.applyAsInt((int) grid.getWidth()));
            // A width change that keeps the same column count skips the rebuild.
            if (previous[0] == count) {
                return;
            }
            previous[0] = count;
            grid.getColumnConstraints().clear();
            for (int i = 0; i < count; i++) {
                ColumnConstraints col = new ColumnConstraints();
                // Equal percentage widths that add up to 100%.
                col.setPercentWidth(100.0 / count);
                col.setFillWidth(true);
                grid.getColumnConstraints().add(col);
            }
            // Places nodes row by row, index i at column i % count and row i / count. With 7 tiles
            // in 3 columns, tile 6 lands at column 0, row 2.
            for (int i = 0; i < nodes.size(); i++) {
                GridPane.setColumnIndex(nodes.get(i), i % count);
                GridPane.setRowIndex(nodes.get(i), i / count);
                GridPane.setHgrow(nodes.get(i), Priority.ALWAYS);
                GridPane.setValignment(nodes.get(i), VPos.TOP);
            }
        };
        // Replaces whatever children the grid had before.
        grid.getChildren().setAll(nodes);
        ChangeListener<Number> listener = (observable, oldValue, newValue) -> layout.run();
        grid.getProperties().put("gaf.profile.columns.listener", listener);
        grid.widthProperty().addListener(listener);
        // The first layout uses the current width, which may still be 0 before the grid is shown.
        // The columns function still returns at least one column.
        layout.run();
    }

    static VBox panel(String title, Node... content) {
        VBox box = new VBox(12, label(title, "profile-card-title"));
        box.getChildren().addAll(content);
        box.getStyleClass().add("profile-card");
        box.setMinWidth(0);
        return box;
    }

    static void tone(Node node, boolean good, boolean populated) {
        // Both classes are removed first so at most one remains. When populated is false, neither
        // remains.
        node.getStyleClass().removeAll("profile-insight-good", "profile-insight-bad");
        if (populated) {
            node.getStyleClass().add(good ? "profile-insight-good" : "profile-insight-bad");
        }
    }

    static ScrollPane scroll(Node node) {
        ScrollPane scroll = new ScrollPane(node);
        // Content scrolls only vertically and is stretched to the viewport width.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return scroll;
    }

    static ImageView image(String url, double width, double height) {
        ImageView view = new ImageView();
        view.setFitWidth(width);
        view.setFitHeight(height);
        view.setPreserveRatio(true);
        // Only http and https URLs are loaded; anything else leaves an empty view.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            try {
                // The last flag loads the image in the background, so the view can appear before
                // the image is ready.
                view.setImage(new Image(url, width, height, true, true, true));
            } catch (IllegalArgumentException ignored) {
                // Malformed URLs leave the view without an image.
            }
        }
        return view;
    }

    /**
     * Stat tile that keeps its value and detail labels as fields, so later set and signed calls
     * can change them in place.
     */
    static final class Metric extends VBox {
        final Label value = ProfileUi.label("—", "profile-card-value");
        final Label detail = ProfileUi.caption("");

        Metric(String title, Node... details) {
            super(7);
            getStyleClass().addAll("profile-card", "profile-report-stat");
            setMinWidth(0);
            setMaxWidth(Double.MAX_VALUE);
            value.setMaxWidth(Double.MAX_VALUE);
            // Fixed heights and no wrapping give every Metric the same height whatever its text.
            value.setMinHeight(28);
            value.setWrapText(false);
            detail.setMinHeight(18);
            detail.setPrefHeight(18);
            detail.setMaxHeight(18);
            detail.setWrapText(false);
            detail.setMaxWidth(Double.MAX_VALUE);
            Tooltip valueTip = new Tooltip();
            // Tooltips are bound to the label text so the full text stays readable when a label is
            // truncated.
            valueTip.textProperty().bind(value.textProperty());
            value.setTooltip(valueTip);
            Tooltip detailTip = new Tooltip();
            detailTip.textProperty().bind(detail.textProperty());
            detail.setTooltip(detailTip);
            getChildren().addAll(caption(title), value);
            // When custom detail nodes are given, the detail label is not shown, although set
            // still updates its text.
            if (details.length == 0) {
                getChildren().add(detail);
            } else {
                getChildren().addAll(details);
            }
        }

        void set(String text, String note) {
            value.setText(text);
            // A null note clears the detail.
            detail.setText(note == null ? "" : note);
        }

        /**
         * Changes only the style class, not the text. The three classes are removed first so
         * exactly one applies.
         */
        void signed(double amount) {
            value.getStyleClass().removeAll("profile-positive", "profile-negative", "profile-neutral");
            value.getStyleClass().add(amount > 0 ? "profile-positive" : amount < 0 ? "profile-negative" : "profile-neutral");
        }
    }

    static String queue(I18n i18n, String queue) {
        // Several spellings map to the same label. An unknown key that is not blank is shown as
        // is, and null or blank gives the "other" text.
        return switch (queue == null ? "" : queue) {
            case "global" -> i18n.get("profile.queue.global");
            case "ladder_1v1", "ladder1v1" -> "1v1";
            case "tmm_2v2", "tmm2v2" -> "2v2";
            case "tmm_3v3", "tmm3v3" -> "3v3";
            case "tmm_4v4", "tmm4v4", "tmm_4v4_full_share" -> "4v4";
            case "tmm_4v4_share_until_death" -> "4v4 (share until death)";
            case "other" -> i18n.get("profile.activity.other");
            default -> queue == null || queue.isBlank() ? i18n.get("profile.activity.other") : queue;
        };
    }

    static String queueColor(String queue) {
        // Uses the same key spellings as queue; any other key, including null, gets the default
        // colour.
        return switch (queue == null ? "" : queue) {
            case "ladder_1v1", "ladder1v1" -> "#609ed3";
            case "tmm_2v2", "tmm2v2" -> "#71ad7f";
            case "tmm_3v3", "tmm3v3" -> "#b786c4";
            case "tmm_4v4_full_share", "tmm4v4", "tmm_4v4" -> "#da9070";
            case "tmm_4v4_share_until_death" -> "#6cbabc";
            case "global" -> "#dcb45a";
            default -> "#9397a4";
        };
    }
}
