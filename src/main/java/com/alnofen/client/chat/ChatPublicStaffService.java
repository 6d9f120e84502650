/*
 * Keeps an in-memory snapshot of which logins belong to five public user groups and answers
 * null-safe, case-insensitive membership checks from it. A refresh starts when the bean is
 * initialized (if a user is already set), on every change of the own-user property, and on each
 * LoginSuccessEvent; a LoggedOutEvent resets the snapshot to empty. Only one fetch runs at a time,
 * and any requests made meanwhile collapse into a single follow-up fetch. A successful fetch swaps
 * in a whole new snapshot and posts PublicChatStaffListChangedEvent, while a failed one is only
 * logged and the previous snapshot stays.
 */
package com.alnofen.client.chat;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.chat.event.PublicChatStaffListChangedEvent;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.commons.api.dto.Player;
import com.alnofen.commons.api.dto.UserGroup;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;


import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import reactor.core.scheduler.Schedulers;

/**
 * Resolves public Chat crowns from public user groups (admins = {@code gaf_councilor_administration}, moderators = {@code gaf_moderators_global}).
 * Fetch runs on a background scheduler.
 */
@Slf4j
@Service
@Profile("!offline")
@RequiredArgsConstructor
public class ChatPublicStaffService implements InitializingBean {

    /**
     * Matched with equals against the lowercased technical name from each returned group, so these
     * constants must stay lowercase to ever match.
     */
    static final String CHAT_ADMINISTRATOR_TECHNICAL_NAME = "gaf_councilor_administration";
    static final String CHAT_MODERATOR_GROUP_TECHNICAL_NAME = "gaf_moderators_global";
    static final String CHAT_YOUTUBE_PROMOTION_TECHNICAL_NAME = "gaf_councilor_promotion";
    static final String CHAT_BALANCE_COUNCIL_TECHNICAL_NAME = "gaf_councilor_balance";
    static final String CHAT_BOOSTY_USER_GROUP_TECHNICAL_NAME = "boosty";
    /**
     * Sent as the list of requested groups; a name added here but not tested in the fetch loop
     * would have its members dropped by the skip check.
     */
    static final Set<String> CHAT_PUBLIC_USER_GROUP_TECHNICAL_NAMES = Set.of(
            CHAT_MODERATOR_GROUP_TECHNICAL_NAME,
            CHAT_ADMINISTRATOR_TECHNICAL_NAME,
            CHAT_YOUTUBE_PROMOTION_TECHNICAL_NAME,
            CHAT_BALANCE_COUNCIL_TECHNICAL_NAME,
            CHAT_BOOSTY_USER_GROUP_TECHNICAL_NAME
    );

    private final GapApiAccessor gapApiAccessor;
    private final EventBus eventBus;
    private final UserService userService;

    /**
     * Replaced as a whole, so readers never see a half-updated mix of sets and need no lock.
     */
    private final AtomicReference<PublicChatStaffSets> staffSets = new AtomicReference<>(PublicChatStaffSets.EMPTY);
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    /**
     * Several triggers during one fetch only set this flag once, so they cause exactly one extra
     * fetch afterwards.
     */
    private final AtomicBoolean fetchRequestedAgain = new AtomicBoolean(false);

    @Override
    public void afterPropertiesSet() {
        // Needed for the @Subscribe login and logout handlers below to be called.
        eventBus.register(this);
        JavaFxUtil.addListener(userService.ownUserProperty(), observable -> refreshInBackground());
        // The property listener only reports later changes, so a user already set before this bean
        // starts would otherwise get no first fetch.
        if (userService.getOwnUser() != null) {
            refreshInBackground();
        }
    }

    /**
     * True only for the administrator or moderator groups, because allStaffLowercase is their
     * union; promotion, balance and boosty members are not counted. A null name returns false, as
     * in every check below.
     */
    public boolean isStaff(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().allStaffLowercase().contains(username.toLowerCase(Locale.US));
    }

    public boolean isChatAdministrator(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().adminUsernamesLowercase().contains(username.toLowerCase(Locale.US));
    }

    public boolean isChatModeratorGroupMember(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().moderatorGroupUsernamesLowercase().contains(username.toLowerCase(Locale.US));
    }

    public boolean isYoutubePromotionMember(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().youtubePromotionUsernamesLowercase().contains(username.toLowerCase(Locale.US));
    }

    public boolean isBalanceCouncilMember(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().balanceCouncilUsernamesLowercase().contains(username.toLowerCase(Locale.US));
    }

    public boolean isBoostyMember(String username) {
        if (username == null) {
            return false;
        }
        return staffSets.get().boostyUsernamesLowercase().contains(username.toLowerCase(Locale.US));
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event) {
        refreshInBackground();
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event) {
        // Clears the sets without posting a change event.
        staffSets.set(PublicChatStaffSets.EMPTY);
    }

    private void refreshInBackground() {
        // Losing the compare-and-set means a fetch is running, so the request is only recorded for
        // a rerun.
        if (!fetchInProgress.compareAndSet(false, true)) {
            fetchRequestedAgain.set(true);
            return;
        }
        // The subscription is moved to Reactor's bounded elastic scheduler, so the request is
        // started off the calling thread.
        gapApiAccessor.fetchChatStaffUserGroupsWithMembers(CHAT_PUBLIC_USER_GROUP_TECHNICAL_NAMES)
                .subscribeOn(Schedulers.boundedElastic())
                .doFinally(signal -> {
                    // Runs on success, error or cancel. The busy flag is cleared before the rerun
                    // check, so the recursive call wins its compare-and-set; in the other order it
                    // would just set the rerun flag again and no fetch would start.
                    fetchInProgress.set(false);
                    if (fetchRequestedAgain.compareAndSet(true, false)) {
                        refreshInBackground();
                    }
                })
                .subscribe(groups -> {
                    // Fresh sets on each fetch mean a login removed from a group on the server
                    // disappears from the snapshot.
                    Set<String> admins = new HashSet<>();
                    Set<String> moderatorGroupMembers = new HashSet<>();
                    Set<String> youtubePromotion = new HashSet<>();
                    Set<String> balanceCouncil = new HashSet<>();
                    Set<String> boosty = new HashSet<>();
                    for (UserGroup group : groups) {
                        // Null groups, and groups without a member list, are skipped instead of
                        // failing the whole update.
                        if (group == null || group.getMembers() == null) {
                            continue;
                        }
                        final String tn = group.getTechnicalName();
                        if (tn == null) {
                            continue;
                        }
                        // Lowercasing lets a technical name such as a mixed-case form of
                        // gaf_moderators_global still match its constant.
                        final String tnl = tn.toLowerCase(Locale.ROOT);
                        final boolean isAdminGroup = CHAT_ADMINISTRATOR_TECHNICAL_NAME.equals(tnl);
                        final boolean isModeratorsGroup = CHAT_MODERATOR_GROUP_TECHNICAL_NAME.equals(tnl);
                        final boolean isYoutubePromotion = CHAT_YOUTUBE_PROMOTION_TECHNICAL_NAME.equals(tnl);
                        final boolean isBalanceCouncil = CHAT_BALANCE_COUNCIL_TECHNICAL_NAME.equals(tnl);
                        final boolean isBoosty = CHAT_BOOSTY_USER_GROUP_TECHNICAL_NAME.equals(tnl);
                        if (!isAdminGroup && !isModeratorsGroup && !isYoutubePromotion && !isBalanceCouncil && !isBoosty) {
                            continue;
                        }
                        for (Player member : group.getMembers()) {
                            // Null or blank logins are skipped; a duplicate login collapses into
                            // one entry of the HashSet.
                            if (member == null || member.getLogin() == null || member.getLogin().isBlank()) {
                                continue;
                            }
                            final String loginLc = member.getLogin().toLowerCase(Locale.ROOT);
                            // Separate ifs rather than else-if: a group matches only one name, but
                            // a login found in two groups is added to both sets.
                            if (isAdminGroup) {
                                admins.add(loginLc);
                            }
                            if (isModeratorsGroup) {
                                moderatorGroupMembers.add(loginLc);
                            }
                            if (isYoutubePromotion) {
                                youtubePromotion.add(loginLc);
                            }
                            if (isBalanceCouncil) {
                                balanceCouncil.add(loginLc);
                            }
                            if (isBoosty) {
                                boosty.add(loginLc);
                            }
                        }
                    }
                    // The snapshot is swapped before the event is posted, so handlers that query
                    // this service see the new members.
                    staffSets.set(PublicChatStaffSets.of(admins, moderatorGroupMembers, youtubePromotion, balanceCouncil, boosty));
                    eventBus.post(new PublicChatStaffListChangedEvent());
                }, e -> log.warn("Could not load public userGroup members for chat staff list", e));
    }

    /**
     * Immutable snapshot of the five group sets plus their combined staff set, all holding
     * lowercase logins.
     */
    record PublicChatStaffSets(
            Set<String> adminUsernamesLowercase,
            Set<String> moderatorGroupUsernamesLowercase,
            Set<String> youtubePromotionUsernamesLowercase,
            Set<String> balanceCouncilUsernamesLowercase,
            Set<String> boostyUsernamesLowercase,
            Set<String> allStaffLowercase
    ) {
        /**
         * Used at start and after logout, when every check returns false.
         */
        static final PublicChatStaffSets EMPTY = new PublicChatStaffSets(
                Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of()
        );

        /**
         * Copies each input into an immutable set and builds the staff union of admins and mods;
         * for example admins {a} and mods {a, b} give {a, b}. When both are empty it uses Set.of()
         * and skips the temporary HashSet.
         */
        static PublicChatStaffSets of(
                Set<String> admins,
                Set<String> mods,
                Set<String> youtube,
                Set<String> balance,
                Set<String> boosty
        ) {
            final Set<String> u;
            if (admins.isEmpty() && mods.isEmpty()) {
                u = Set.of();
            } else {
                final Set<String> mutable = new HashSet<>(admins);
                mutable.addAll(mods);
                u = Set.copyOf(mutable);
            }
            return new PublicChatStaffSets(
                    Set.copyOf(admins),
                    Set.copyOf(mods),
                    Set.copyOf(youtube),
                    Set.copyOf(balance),
                    Set.copyOf(boosty),
                    u
            );
        }
    }
}
