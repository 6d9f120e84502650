/*
 * Action whose label is the localized text under the key "ok".
 */
package com.alnofen.client.notification;

import com.alnofen.client.i18n.I18n;

public class OkAction extends Action {
    public OkAction(I18n i18n) {
        super(i18n.get("ok"));
    }
}
