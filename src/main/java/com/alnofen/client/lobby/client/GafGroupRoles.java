/*
 * Maps a group role code to a display label and a hex color. Matching is case-sensitive, and null
 * or any other code gives null from both methods.
 */
package com.alnofen.client.lobby.client;

public final class GafGroupRoles {

    private GafGroupRoles() {
    }

    public static String name(String groupRole) {
        if (groupRole == null) {
            return null;
        }
        return switch (groupRole) {
            case "admin" -> "Admin";
            // This code is capitalized; "mod" gives null here.
            case "Mod" -> "Moder";
            case "bal" -> "Balance™";
            case "yt" -> "YouTube";
            case "bs" -> "Boosty";
            default -> null;
        };
    }

    public static String color(String groupRole) {
        if (groupRole == null) {
            return null;
        }
        return switch (groupRole) {
            case "admin" -> "#00ffff";
            case "Mod" -> "#ff0000";
            case "bal" -> "#8000ff";
            case "yt" -> "#00ffbf";
            case "bs" -> "#ff4000";
            default -> null;
        };
    }
}
