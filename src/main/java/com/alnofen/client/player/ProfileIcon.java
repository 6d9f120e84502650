/*
 * Draws a fixed 15-by-15 icon picked by name from a built-in set of SVG path strings laid out in a
 * 24-unit space and scaled down by a transform on an inner Group. setName clears the group and
 * adds one stroked path per string, so the last name set wins and an unknown name leaves the icon
 * blank. Paths set no stroke colour in code and take their look from the profile-lucide-path style
 * class.
 */
package com.alnofen.client.player;

import javafx.scene.Group;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;

/** Draws a named 24px Lucide stroke icon scaled down to 15px. */
public class ProfileIcon extends Region {
    /**
     * Holds the SVGPath children; its Scale transform is added once in the constructor.
     */
    private final Group drawing = new Group();
    private String name;
    public String getName() { return name; }
    /**
     * The 15/24 scale (0.625) maps the 24-unit path space onto the 15-pixel box.
     */
    public ProfileIcon() { setMinSize(15, 15); setPrefSize(15, 15); setMaxSize(15, 15); drawing.getTransforms().add(new Scale(15.0 / 24.0, 15.0 / 24.0)); getChildren().add(drawing); }
    public void setName(String name) {
        this.name = name;
        drawing.getChildren().clear();
        // A null name throws NullPointerException here, after the field is set to null and the old
        // paths cleared.
        String[] shapes = switch (name) {
            case "info" -> new String[]{"M12 16v-4", "M12 8h.01", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0"};
            case "trophy" -> new String[]{"M10 14.66V17a1 1 0 0 1-1 1 2 2 0 0 0-2 2v2", "M14 14.66V17a1 1 0 0 0 1 1 2 2 0 0 1 2 2v2", "M17.916 10H19.5A2.5 2.5 0 0 0 22 7.5V5a1 1 0 0 0-1-1h-3", "M4 22h16", "M6 9a6 6 0 0 0 12 0V3a1 1 0 0 0-1-1H7a1 1 0 0 0-1 1z", "M6.084 10H4.5A2.5 2.5 0 0 1 2 7.5V5a1 1 0 0 1 1-1h3"};
            case "play" -> new String[]{"M9 9.003a1 1 0 0 1 1.517-.859l4.997 2.997a1 1 0 0 1 0 1.718l-4.997 2.997A1 1 0 0 1 9 14.996z", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0"};
            case "maps" -> new String[]{"M14.106 5.553a2 2 0 0 0 1.788 0l3.659-1.83A1 1 0 0 1 21 4.619v12.764a1 1 0 0 1-.553.894l-4.553 2.277a2 2 0 0 1-1.788 0l-4.212-2.106a2 2 0 0 0-1.788 0l-3.659 1.83A1 1 0 0 1 3 19.381V6.618a1 1 0 0 1 .553-.894l4.553-2.277a2 2 0 0 1 1.788 0z", "M15 5.764v15", "M9 3.236v15"};
            case "leaderboard" -> new String[]{"M5 21v-6", "M12 21V3", "M19 21V9"};
            case "replays" -> new String[]{"M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8", "M3 3v5h5", "M12 7v5l4 2"};
            case "chat" -> new String[]{"M22 17a2 2 0 0 1-2 2H6.828a2 2 0 0 0-1.414.586l-2.202 2.202A.71.71 0 0 1 2 21.286V5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2z", "M7 11h10", "M7 15h6", "M7 7h8"};
            case "chevronDown" -> new String[]{"m6 9 6 6 6-6"};
            case "refresh" -> new String[]{"M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8", "M21 3v5h-5", "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16", "M8 16H3v5"};
            case "search" -> new String[]{"m21 21-4.34-4.34", "M11 3a8 8 0 1 0 0 16 8 8 0 0 0 0-16"};
            case "plus" -> new String[]{"M5 12h14", "M12 5v14"};
            case "users" -> new String[]{"M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2", "M16 3.128a4 4 0 0 1 0 7.744", "M22 21v-2a4 4 0 0 0-3-3.87", "M9 3a4 4 0 1 0 0 8 4 4 0 0 0 0-8"};
            // Unknown names produce no paths, leaving an empty box.
            default -> new String[0];
        };
        for (String value : shapes) {
            SVGPath path = new SVGPath();
            path.setContent(value);
            // No fill, so only outlines show; with no stroke set in code, the paths appear only if
            // the style class gives them one.
            path.setFill(null);
            // 1.7 units in path space, about 1.06 pixels after scaling.
            path.setStrokeWidth(1.7);
            path.setStrokeLineCap(StrokeLineCap.ROUND);
            path.setStrokeLineJoin(StrokeLineJoin.ROUND);
            path.getStyleClass().add("profile-lucide-path");
            drawing.getChildren().add(path);
        }
    }
}
