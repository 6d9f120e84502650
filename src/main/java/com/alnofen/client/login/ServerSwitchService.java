/*
 * Reads the server endpoint list from the remote configuration and switches the client to a chosen
 * endpoint. switchTo lets only one switch run at a time. It hands applyEndpoint to
 * UserService.switchServer as a callback and reports the outcome through notifications; on failure
 * it also posts a logout request. The chosen index is persisted by applyEndpoint and clamped into
 * range when read back.
 */
package com.alnofen.client.login;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayServerHostResolver;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.update.ClientConfiguration.ServerEndpoints;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.client.util.ConcurrentUtil;
import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ServerSwitchService {

    private final PreferencesService preferencesService;
    private final ClientProperties clientProperties;
    private final WebClientConfigurer webClientConfigurer;
    private final ReplayServerHostResolver replayServerHostResolver;
    private final UserService userService;
    private final NotificationService notificationService;
    private final EventBus eventBus;

    /**
     * True while a switch runs; whenComplete resets it whatever the outcome, including failure.
     */
    private final AtomicBoolean switchInProgress = new AtomicBoolean();

    public CompletableFuture<List<ServerEndpoints>> getAvailableServers() {
        return preferencesService.getRemotePreferencesAsync()
                .thenApply(ClientConfiguration::getEndpoints);
    }

    public int getCurrentServerIndex(final int serverCount) {
        if (serverCount <= 0) {
            return -1;
        }
        final int savedIndex = preferencesService.getPreferences().getLogin().getLastServer();
        // Example: saved index 5 with 3 servers gives min(5, 2) = 2; a negative saved index gives
        // 0. A count of zero or less returns -1 before preferences are read.
        return Math.max(0, Math.min(savedIndex, serverCount - 1));
    }

    public CompletableFuture<Void> switchTo(final int index, final ServerEndpoints endpoint) {
        // A second call during a switch gets an already-completed future and an info notice, not
        // the running switch's future. Its caller cannot tell from the future that nothing
        // happened.
        if (!switchInProgress.compareAndSet(false, true)) {
            notificationService.addImmediateInfoNotification("serverSwitch.inProgress");
            return CompletableFuture.completedFuture(null);
        }

        log.info("Switching to server endpoint `{}` without interactive login", endpoint.getName());

        // The caller receives switchFuture itself; the future derived from whenComplete is
        // discarded, so a failure still reaches the caller.
        final CompletableFuture<Void> switchFuture = userService.switchServer(() -> applyEndpoint(index, endpoint));
        switchFuture.whenComplete((ignored, throwable) -> {
            switchInProgress.set(false);
            if (throwable == null) {
                notificationService.addImmediateInfoNotification("serverSwitch.success", endpoint.getName());
                return;
            }

            // Unwraps a CompletionException so the log and the notification show the underlying
            // cause.
            final Throwable cause = ConcurrentUtil.unwrapIfCompletionException(throwable);
            log.error("Could not switch to server endpoint `{}`", endpoint.getName(), cause);
            notificationService.addImmediateErrorNotification(cause, "serverSwitch.failed", endpoint.getName());
            eventBus.post(new LogOutRequestEvent());
        });
        return switchFuture;
    }

    private void applyEndpoint(final int index, final ServerEndpoints endpoint) {
        // The endpoint settings are updated first, then the cached domain and replay-host state is
        // cleared. The index is persisted last, so it is written only after the earlier steps ran
        // without throwing.
        clientProperties.updateFromEndpoint(endpoint);
        webClientConfigurer.clearAllDomainCache();
        replayServerHostResolver.reset();
        preferencesService.getPreferences().getLogin().setLastServer(index);
        preferencesService.storeInBackground();
    }
}
