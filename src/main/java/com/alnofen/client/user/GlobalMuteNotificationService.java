/*
 * Tracks whether the logged-in user is globally muted and warns them with a notification. A
 * refresh starts on login, on a change of the own-user property while logged in, on a two-minute
 * schedule, and on request through showCurrentMuteDetails. Each refresh fetches mute info from the
 * API, and a new one is skipped while another is still pending. A result is dropped if the user
 * has logged out or switched accounts in the meantime. Logout clears all cached state, and the
 * read-only property exposes the muted flag to observers.
 */
package com.alnofen.client.user;

import com.alnofen.client.AlwaysActiveService;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.GlobalMuteInfo;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.DismissAction;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.api.dto.MeResult;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@Profile("!offline")
@RequiredArgsConstructor
public class GlobalMuteNotificationService implements InitializingBean, AlwaysActiveService
{
    /**
     * Two minutes, used both as the initial delay and as the delay between scheduled runs.
     */
    private static final long REFRESH_INTERVAL_MS = 120_000L;

    private final GapApiAccessor gapApiAccessor;
    private final UserService userService;
    private final NotificationService notificationService;
    private final TimeService timeService;
    private final I18n i18n;
    private final EventBus eventBus;

    /**
     * Key of the last mute shown, built as reason plus "|" plus expiry, so the same mute is not
     * announced twice.
     */
    private final AtomicReference<String> displayedMute = new AtomicReference<>();
    private final AtomicReference<GlobalMuteInfo> currentMute = new AtomicReference<>();
    /**
     * Makes overlapping triggers skip the fetch instead of starting a second API call; it is
     * released when the Mono terminates.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean();
    /**
     * Set when the user explicitly asks for details, so the next result is shown even if it was
     * already displayed; consumed by handleMuteInfo or cleared on error.
     */
    private final AtomicBoolean notificationRequested = new AtomicBoolean();
    private final ReadOnlyBooleanWrapper globallyMuted = new ReadOnlyBooleanWrapper(false);

    /**
     * Volatile so that writes from the event handlers are visible to the scheduled and subscriber
     * callbacks that read it.
     */
    private volatile boolean loggedIn;

    @Override
    public void afterPropertiesSet()
    {
        // Without this registration, the @Subscribe handlers below would never receive login or
        // logout events.
        eventBus.register(this);
        userService.ownUserProperty().addListener((observable, oldUser, newUser) ->
        {
            // The loggedIn check ignores user changes that arrive before login succeeds or after
            // logout.
            if (loggedIn && newUser != null)
                refresh(newUser);
        });
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event)
    {
        loggedIn = true;
        MeResult me = userService.getOwnUser();
        if (me != null)
            refresh(me);
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event)
    {
        loggedIn = false;
        displayedMute.set(null);
        currentMute.set(null);
        globallyMuted.set(false);
        notificationRequested.set(false);
    }

    public boolean isGloballyMuted()
    {
        return globallyMuted.get();
    }

    public ReadOnlyBooleanProperty globallyMutedProperty()
    {
        return globallyMuted.getReadOnlyProperty();
    }

    public void showCurrentMuteDetails()
    {
        GlobalMuteInfo info = currentMute.get();
        // An active mute that is already cached is shown at once, without contacting the API.
        if (info != null && info.muted())
        {
            showNotification(info);
            return;
        }

        MeResult me = userService.getOwnUser();
        if (!loggedIn || me == null)
            return;

        // Setting the flag first lets handleMuteInfo show the result even when it matches the last
        // displayed mute; if a refresh is already running, that run consumes the flag.
        notificationRequested.set(true);
        refresh(me);
    }

    @Scheduled(initialDelay = REFRESH_INTERVAL_MS, fixedDelay = REFRESH_INTERVAL_MS)
    void refreshWhileLoggedIn()
    {
        MeResult me = userService.getOwnUser();
        if (!loggedIn || me == null)
            return;

        refresh(me);
    }

    private void refresh(MeResult me)
    {
        // compareAndSet checks and claims the guard in one atomic step.
        if (!refreshInProgress.compareAndSet(false, true))
            return;

        // Captured now so the asynchronous result can be compared with whoever is logged in when
        // it arrives.
        String userId = me.getUserId();
        gapApiAccessor.getGlobalMuteInfo()
                .onErrorResume(error ->
                {
                    log.debug("Could not retrieve global mute details", error);
                    // Clears the request so that a failed explicit lookup does not force a
                    // notification on a later scheduled refresh.
                    notificationRequested.set(false);
                    // Completing empty skips handleMuteInfo entirely while still triggering
                    // doFinally.
                    return Mono.empty();
                })
                .doFinally(signal -> refreshInProgress.set(false))
                .subscribe(info -> handleMuteInfo(userId, info));
    }

    private void handleMuteInfo(String expectedUserId, GlobalMuteInfo info)
    {
        MeResult currentUser = userService.getOwnUser();
        // Stale results are discarded: after logout or a switch to another account, the info no
        // longer belongs to the current user.
        if (!loggedIn || currentUser == null || !Objects.equals(expectedUserId, currentUser.getUserId()))
            return;

        // Consumed before the muted check, so a request answered with "not muted" does not linger
        // into a later refresh.
        boolean explicitlyRequested = notificationRequested.getAndSet(false);
        if (!info.muted())
        {
            displayedMute.set(null);
            currentMute.set(null);
            globallyMuted.set(false);
            return;
        }

        currentMute.set(info);
        globallyMuted.set(true);
        // Only notify once per distinct mute unless the user asked for the details
        String muteKey = info.reason() + "|" + info.expiresAt();
        // getAndSet stores the new key while returning the old one. Example: reason "spam" with no
        // expiry gives the key "spam|null", and an identical later result returns here silently,
        // while a changed expiry makes a new key and a new notification.
        if (!explicitlyRequested && muteKey.equals(displayedMute.getAndSet(muteKey)))
            return;

        displayedMute.set(muteKey);

        showNotification(info);
    }

    private void showNotification(GlobalMuteInfo info)
    {
        // A missing or blank reason falls back to a localized placeholder.
        String reason = info.reason() == null || info.reason().isBlank()
                ? i18n.get("globalMute.notification.reasonNotProvided")
                : info.reason();
        String text;
        // With an expiry, the text names the formatted end time; otherwise a real reason gives the
        // permanent text, and with neither, a generic details-unavailable message is shown.
        if (info.expiresAt() != null)
            text = i18n.get("globalMute.notification.temporary", reason, timeService.asDateTime(info.expiresAt()));
        else if (info.reason() != null && !info.reason().isBlank())
            text = i18n.get("globalMute.notification.permanent", reason);
        else
            text = i18n.get("globalMute.notification.detailsUnavailable");
        notificationService.addNotification(new ImmediateNotification(i18n.get("globalMute.notification.title"), text,
                Severity.WARN, List.of(new DismissAction(i18n))));
    }
}
