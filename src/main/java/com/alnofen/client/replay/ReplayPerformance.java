/*
 * Holds a game's performance data: per-player ratings, score metrics and mass income series, plus
 * an optional EXP formula. The formula keeps its coefficients as strings, validates them when it
 * is built and parses them again on each read.
 */
package com.alnofen.client.replay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record ReplayPerformance(
        int gameId, int version, String status, List<Player> players, List<Double> meanMassIncome,
        ReplayPerformance.Formula formula) {

    /**
     * Leaves formula null for data built without one.
     */
    public ReplayPerformance(int gameId, int version, String status, List<Player> players, List<Double> meanMassIncome) {
        this(gameId, version, status, players, meanMassIncome, null);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Formula(String revision, Map<String, String> weights, String divisor) {
        public Formula {
            // The revision must be 1 to 64 characters and start with a letter or digit. The
            // weights must have exactly the keys economy, mass, reclaim and energy.
            if (revision == null || !revision.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]{0,63}")
                    || weights == null || !weights.keySet().equals(Set.of("economy", "mass", "reclaim", "energy")))
                throw new IllegalArgumentException("Invalid EXP formula");
            // Copied so that later changes to the caller's map cannot bypass these checks.
            weights = Map.copyOf(weights);
            for (String value : weights.values()) checked(value, false);
            checked(divisor, true);
        }

        /**
         * Accepts finite numbers from 0 to 100. With positive set, 0 is also rejected, e.g. a
         * divisor of "0" fails while a weight of "0" passes. Non-numeric text throws
         * NumberFormatException.
         */
        private static double checked(String value, boolean positive) {
            double number = Double.parseDouble(value);
            if (!Double.isFinite(number) || number < 0 || number > 100d || positive && number == 0)
                throw new IllegalArgumentException("Invalid EXP coefficient");
            return number;
        }

        /**
         * An unknown key yields null, and parseDouble then throws NullPointerException.
         */
        public double weight(String key) { return checked(weights.get(key), false); }
        public double scoreDivisor() { return checked(divisor, true); }
    }

    public record Player(
            int playerId, String login, double matchScore, Double ratingBefore, double ratingAfter,
            Double ratingChange, int gamesBefore, int gamesAfter, List<Metric> metrics,
            List<Double> massIncome, int durationSeconds
    ) {
        @Override
        public String toString() {
            // Renders a player as its login alone.
            return login;
        }
    }

    public record Metric(String key, double value, double mean, double points, double numerator, double denominator) {
    }
}
