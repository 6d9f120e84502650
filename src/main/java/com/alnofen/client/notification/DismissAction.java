/*
 * Action whose label is the localized text under the key "dismiss".
 */
package com.alnofen.client.notification;

import com.alnofen.client.i18n.I18n;

public class DismissAction extends Action {

    public DismissAction(I18n i18n) {
        super(i18n.get("dismiss"));
    }
}
