/*
 * Single-method callback that receives a transient notification.
 */
package com.alnofen.client.notification;

public interface OnTransientNotificationListener {
    void onTransientNotification(TransientNotification e);
}
