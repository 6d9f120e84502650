/*
 * Converts the macOS permission result into a boolean, showing a warning notification whenever
 * permission is not granted or cannot be requested.
 */
package com.alnofen.client.voice.audio;

import com.alnofen.client.notification.NotificationService;

import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j @Lazy @Service @RequiredArgsConstructor
public class MacMicrophonePermissionService {
    private final NotificationService notifications;

    public CompletableFuture<Boolean> request() {
        try {
            return MacMicrophoneAccess.request().handle((status, error) -> {
                // An error, null or negative status counts as unavailable.
                if (error != null || status == null || status < 0) {
                    log.warn("Mac microphone permission could not be requested", error);
                    notifications.addImmediateWarnNotification("voice.mac.microphoneUnavailable");
                    return false;
                }
                // Any other non-authorized status counts as denied.
                if (status != MacMicrophoneAccess.AUTHORIZED) {
                    log.info("Mac microphone capture not authorized (status={})", status);
                    notifications.addImmediateWarnNotification("voice.mac.microphoneDenied");
                    return false;
                }
                return true;
            });
        } catch (LinkageError | RuntimeException error) {
            log.warn("Mac microphone permission helper unavailable", error);
            notifications.addImmediateWarnNotification("voice.mac.microphoneUnavailable");
            return CompletableFuture.completedFuture(false);
        }
    }
}
