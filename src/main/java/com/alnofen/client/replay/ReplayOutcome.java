/*
 * Turns per-team player results into one outcome per team without changing the player beans. The
 * observers team is dropped. Every other team starts as UNKNOWN and changes only when the results
 * show a clear winner or a two-team draw.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.GamePlayerStatsBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum ReplayOutcome {
    VICTORY, DEFEAT, DRAW, UNKNOWN;

    /**
     * Resolves team-level outcomes from player results without changing raw player statuses.
     */
    public static Map<String, ReplayOutcome> resolve(Map<String, List<GamePlayerStatsBean>> teams) {
        // Each team becomes a set of distinct result strings. A null result counts as UNKNOWN, and
        // MUTUAL_DRAW is folded into DRAW.
        Map<String, Set<String>> results = new HashMap<>();
        teams.forEach((team, players) -> {
            if (String.valueOf(GameBean.OBSERVERS_TEAM).equals(team)) return;
            Set<String> outcomes = new HashSet<>();
            players.forEach(player -> outcomes.add(player.getResult() == null ? "UNKNOWN" : player.getResult()));
            if (outcomes.remove("MUTUAL_DRAW")) outcomes.add("DRAW");
            results.put(team, outcomes);
        });

        Map<String, ReplayOutcome> resolved = new HashMap<>();
        results.keySet().forEach(team -> resolved.put(team, UNKNOWN));
        // A single team, or any team keyed as NO_TEAM, leaves every team UNKNOWN.
        if (results.size() < 2 || results.containsKey(String.valueOf(GameBean.NO_TEAM))) return resolved;

        long winners = results.values().stream().filter(outcomes -> outcomes.contains("VICTORY")).count();
        boolean complete = results.values().stream().allMatch(outcomes -> !outcomes.isEmpty()
                && Set.of("VICTORY", "DEFEAT", "DRAW").containsAll(outcomes));
        // An UNKNOWN or any other status in any team, or more than one winning team, keeps every
        // team UNKNOWN.
        if (!complete || winners > 1) return resolved;

        if (winners == 1) {
            if (results.values().stream().anyMatch(outcomes -> outcomes.contains("DRAW"))) return resolved;
            // E.g. {VICTORY} and {DEFEAT} give VICTORY and DEFEAT. A team holding both VICTORY and
            // DEFEAT still counts as the winner.
            results.forEach((team, outcomes) -> resolved.put(team, outcomes.contains("VICTORY") ? VICTORY : DEFEAT));
            return resolved;
        }

        if (results.size() != 2) return resolved;
        boolean bothDraw = results.values().stream().allMatch(outcomes -> outcomes.contains("DRAW"));
        boolean allDefeated = results.values().stream().allMatch(outcomes -> outcomes.equals(Set.of("DEFEAT")));
        // Without a winner, only exactly two teams can draw: either both sets contain DRAW, or
        // both are exactly {DEFEAT}.
        if (bothDraw || allDefeated) results.keySet().forEach(team -> resolved.put(team, DRAW));
        return resolved;
    }
}
