/*
 * Loads the report dialog view on each click, fills its offender field with the player's user name
 * and shows it, owned by the popup's window when there is one; hidden for the own player.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.reporting.ReportDialogController;
import com.alnofen.client.theme.UiService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Opens the report dialog with the player as the offender.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ReportPlayerMenuItem extends AbstractMenuItem<PlayerBean> {

    private final UiService uiService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        ReportDialogController controller = uiService.loadFxml("theme/reporting/report_dialog.fxml");
        // Called before the name is written into the offender field.
        controller.setAutoCompleteWithOnlinePlayers();
        controller.offender.setText(object.getUsername());
        // Without a parent popup there is no window to own the dialog, so the owner step is
        // skipped.
        if (getParentPopup() != null) {
            controller.setOwnerWindow(getParentPopup().getOwnerWindow());
        }
        controller.show();
    }

    @Override
    protected boolean isItemVisible() {
        return object != null && object.getSocialStatus() != SocialStatus.SELF;
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.report");
    }
}
