/*
 * Renders a TournamentBean in a list through one FXML item controller per cell, which is loaded
 * once and reused as the list recycles the cell for other tournaments.
 */
package com.alnofen.client.tournament;

import com.alnofen.client.domain.TournamentBean;
import com.alnofen.client.theme.UiService;

import javafx.scene.control.ListCell;

public class TournamentItemListCell extends ListCell<TournamentBean> {

    private final TournamentListItemController controller;

    public TournamentItemListCell(UiService uiService) {
        controller = uiService.loadFxml("theme/tournaments/tournament_list_item.fxml");
        // A zero preferred width keeps the cell from requesting the width of the loaded graphic.
        setPrefWidth(0);
    }

    @Override
    protected void updateItem(TournamentBean item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or recycled cells must drop their graphic, or a stale tournament view would remain
        // visible.
        if (item == null || empty) {
            setText(null);
            setGraphic(null);
        } else {
            controller.setTournamentItem(item);
            setGraphic(controller.getRoot());
        }
    }
}
