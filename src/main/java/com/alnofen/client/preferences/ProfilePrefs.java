/*
 * Lombok generates getters, setters that return this for chaining, equals, hashCode and toString
 * for these profile view settings. Each field starts from a default, such as "all" for rated and a
 * 100-game rating window.
 */
package com.alnofen.client.preferences;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProfilePrefs {
    private String rated = "all";
    // LinkedHashSet keeps the queues in insertion order.
    private Set<String> queues = new LinkedHashSet<>();
    private String from = "";
    private String to = "";
    private String ratingAxis = "date";
    private String ratingPeriod = "month";
    private String activityScale = "months";
    private int ratingGames = 100;
    private boolean showMaximum = true;
}
