/*
 * Action whose label is the localized text under the key "cancel".
 */
package com.alnofen.client.notification;

import com.alnofen.client.i18n.I18n;

public class CancelAction extends Action {

    public CancelAction(I18n i18n) {
        super(i18n.get("cancel"));
    }
}
