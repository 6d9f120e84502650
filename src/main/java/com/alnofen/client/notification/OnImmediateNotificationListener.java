/*
 * Single-method callback that receives an immediate notification.
 */
package com.alnofen.client.notification;

public interface OnImmediateNotificationListener {
    void onImmediateNotification(ImmediateNotification e);
}
