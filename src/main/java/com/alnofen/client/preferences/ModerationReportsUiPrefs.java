package com.alnofen.client.preferences;

import com.alnofen.commons.api.dto.ModerationReportStatus;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/** Main-table column visibility, tab visibility, and which report statuses to fetch from the API. */
@Data
@Accessors(chain = true)
public class ModerationReportsUiPrefs {
    /** Column visibility by column id; a missing entry means visible. */
    private Map<String, Boolean> mainTableColumnVisible = new HashMap<>();

    private boolean reportedAccountsTabVisible = true;

    private boolean chatLogTabVisible = true;

    /** Enum names; when null or empty, defaults to {@link ModerationReportStatus#AWAITING} only. */
    private Set<String> apiFetchStatusNames;

    public boolean isMainTableColumnVisible(String columnId) {
        Boolean stored = mainTableColumnVisible.get(columnId);
        // A missing entry counts as visible; checking for null first also avoids unboxing null.
        return stored == null || stored;
    }

    public void setMainTableColumnVisible(String columnId, boolean visible) {
        // Showing a column removes its entry instead of storing true, so the map only ever holds
        // hidden columns.
        if (visible) {
            mainTableColumnVisible.remove(columnId);
        } else {
            mainTableColumnVisible.put(columnId, false);
        }
    }

    /** Statuses to request from the report API; never empty (fallback {@link ModerationReportStatus#AWAITING}). */
    public Set<ModerationReportStatus> resolveApiFetchStatuses() {
        LinkedHashSet<ModerationReportStatus> resolved = new LinkedHashSet<>();
        if (apiFetchStatusNames != null) {
            for (String name : apiFetchStatusNames) {
                if (name == null) {
                    continue;
                }
                // Names matching no constant are dropped instead of failing the whole lookup.
                try {
                    resolved.add(ModerationReportStatus.valueOf(name));
                } catch (IllegalArgumentException ignored) {
                    // skip invalid name
                }
            }
        }
        // Keeps the result non-empty even when every stored name was null or invalid.
        if (resolved.isEmpty()) {
            resolved.add(ModerationReportStatus.AWAITING);
        }
        return resolved;
    }

    public void setApiFetchStatusesFromEnums(Set<ModerationReportStatus> statuses) {
        // An empty selection is stored as null, which later resolves to AWAITING only, not to no
        // statuses.
        if (statuses == null || statuses.isEmpty()) {
            apiFetchStatusNames = null;
            return;
        }
        apiFetchStatusNames = statuses.stream()
                .map(Enum::name)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
    }
}
