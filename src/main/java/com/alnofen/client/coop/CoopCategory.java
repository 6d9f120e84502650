package com.alnofen.client.coop;

/**
 * Category grouping shown in the "by category" view of the co-op map browser. The FA group is shown with the four
 * faction icons (Aeon, UEF, Cybran and Seraphim).
 */
public enum CoopCategory {
    /**
     * Declaration order is not display order; CoopMissionCategories.ORDER sets the picker order.
     */
    FA,
    AEON,
    CYBRAN,
    UEF,
    EVENT,
    CUSTOM
}
