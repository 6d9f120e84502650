/*
 * Action labelled with the localized "getHelp" text, of type OK_STAY, whose handler asks the
 * reporting service for help.
 */
package com.alnofen.client.notification;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.reporting.ReportingService;

public class GetHelpAction extends Action {
    public GetHelpAction(I18n i18n, ReportingService reportingService) {
        super(i18n.get("getHelp"),
                Type.OK_STAY,
                e -> reportingService.getHelp());
    }
}
