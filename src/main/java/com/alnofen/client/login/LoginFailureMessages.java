/*
 * Walks a throwable's cause chain, at most 16 links deep, to classify login failures and turn them
 * into localized text. shouldDiscardRefreshToken and isDeviceFailure answer yes or no by type
 * checks alone. message returns as soon as it meets a device-verification or UID exception.
 * Otherwise it keeps the first LoginException's message, checks it for a WMI mention, then looks
 * it up in a fixed table of exact backend texts. All methods are static and share only the
 * immutable table, so no call order matters.
 */
package com.alnofen.client.login;

import com.alnofen.client.exception.UIDException;
import com.alnofen.client.i18n.I18n;
import com.alnofen.commons.lobby.DeviceVerificationException;
import com.alnofen.commons.lobby.LoginException;

import java.util.Locale;
import java.util.Map;

final class LoginFailureMessages {

    /**
     * @return true only when the failure means the stored refresh token itself is bad:
     *     a {@link NoRefreshTokenException} or a 400/401 {@link TokenRetrievalException}
     *     somewhere in the cause chain. Any other failure returns {@code false}.
     */
    static boolean shouldDiscardRefreshToken(final Throwable throwable) {
        Throwable current = throwable;
        // The depth limit of 16 ends the walk on a cyclic or very long cause chain; a match below
        // that depth is not found and the result is false.
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            // A TokenRetrievalException with any other status, or with none, does not match, and
            // the walk moves on to its cause.
            if (current instanceof NoRefreshTokenException
                    || (current instanceof final TokenRetrievalException tokenRetrievalException
                    && tokenRetrievalException.isInvalidCredentials())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lookups need the backend text exactly, including case, punctuation and trailing periods; any
     * variation falls through to the generic reason message. Several texts share one key, and
     * Map.ofEntries throws at class initialization if a text is listed twice.
     */
    private static final Map<String, String> UID_REASONS = Map.ofEntries(
            Map.entry("Allowed maximum 3 accounts for this device.", "login.uid.accountLimit"),
            Map.entry("Unable to verify this device. Please restart or update the client.", "login.uid.failed"),
            Map.entry("Device verification failed.", "login.uid.failed"),
            Map.entry("Device verification failed. Please reconnect.", "login.uid.failed"),
            Map.entry("Device data could not be verified. Please reconnect.", "login.uid.failed"),
            Map.entry("Device verification expired. Please reconnect.", "login.uid.expired"),
            Map.entry("UID v2 is required for this account. Please update the client.", "login.uid.updateRequired"),
            Map.entry("Please update the client to verify this device.", "login.uid.updateRequired"),
            Map.entry("This device requires TPM verification. Please reconnect with the updated client.", "login.uid.updateRequired"),
            Map.entry("Device verification is temporarily unavailable. Please try again.", "login.uid.unavailable"),
            Map.entry("Device verification is temporarily unavailable.", "login.uid.unavailable"),
            Map.entry("Device verification is unavailable. Please reconnect.", "login.uid.unavailable"),
            Map.entry("Automatic device registration is unavailable.", "login.uid.unavailable"),
            Map.entry("TPM verification is temporarily unavailable.", "login.uid.unavailable"),
            Map.entry("Device history is temporarily unavailable.", "login.uid.unavailable"),
            Map.entry("Too many verification attempts. Please try again shortly.", "login.uid.rateLimited"),
            Map.entry("Too many new devices registered from this network. Please try again later.", "login.uid.rateLimited"),
            Map.entry("Device registration is temporarily busy. Please try again later.", "login.uid.rateLimited"),
            Map.entry("Too many replacement device keys. Please try again later.", "login.uid.rateLimited"),
            Map.entry("This device key is blocked.", "login.uid.deviceBlocked"),
            Map.entry("This device is blocked.", "login.uid.deviceBlocked"),
            Map.entry("Device history could not be linked safely. Please use the existing installation.", "login.uid.identityConflict"),
            Map.entry("Device key changed; reconnect required", "login.uid.identityConflict"),
            Map.entry("Too many device keys. Please use the existing installation.", "login.uid.identityConflict"),
            Map.entry("Device history needs review.", "login.uid.historyReview"),
            Map.entry("Device history needs additional verification.", "login.uid.historyReview"),
            Map.entry("Device registration needs review.", "login.uid.historyReview"),
            Map.entry("Device registration or a hardware change needs review.", "login.uid.historyReview"),
            Map.entry("Existing account history needs review.", "login.uid.historyReview"),
            Map.entry("Please connect through the secure lobby endpoint to register this device.", "login.uid.secureEndpoint"),
            Map.entry("Device verification could not establish trusted TPM identity.", "login.uid.untrustedTpm"),
            Map.entry("Registering a new device requires TPM verification. Please use an already registered installation.", "login.uid.softwareEnrollmentClosed"));

    private LoginFailureMessages() {
    }

    /**
     * Any LoginException counts, not only device-related ones, so every backend login rejection
     * within 16 links returns true.
     */
    static boolean isDeviceFailure(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof DeviceVerificationException
                    || current instanceof UIDException
                    || current instanceof LoginException) {
                return true;
            }
        }
        return false;
    }

    static String message(Throwable throwable, I18n i18n) {
        // Holds the first LoginException message met walking inward; the null check below stops a
        // deeper LoginException from overwriting it.
        String backendReason = null;
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            // Device and UID exceptions return at once, even below an outer LoginException. For
            // example, a LoginException wrapping a DeviceVerificationException with code TIMEOUT
            // yields login.uid.timeout, not the backend text.
            if (current instanceof DeviceVerificationException deviceException) {
                // The switch expression has no default, so it must name every code; a new enum
                // constant without a case here fails compilation.
                return i18n.get(switch (deviceException.getCode()) {
                    case WMI_STOPPED -> "login.wmiRequired";
                    case WMI_UNAVAILABLE -> "login.uid.wmiUnavailable";
                    case TIMEOUT -> "login.uid.timeout";
                    case MISSING_COMPONENT -> "login.uid.missingComponent";
                    case INVALID_RESPONSE -> "login.uid.invalidResponse";
                    case INTERRUPTED -> "login.uid.interrupted";
                    case FAILED -> "login.uid.failed";
                });
            }
            if (current instanceof UIDException uidException) {
                return i18n.get(uidException.getI18nKey(), uidException.getI18nArgs());
            }
            // Example: a LoginException "Device verification failed." wrapping an IOException sets
            // the reason, and the walk finds nothing else. The table then gives login.uid.failed.
            if (current instanceof LoginException && backendReason == null) {
                backendReason = current.getMessage();
            }
        }
        // A null or blank reason skips both checks and yields the generic login.failed text.
        if (backendReason != null && !backendReason.isBlank()) {
            // This case-insensitive substring test runs before the exact table lookup, so any
            // reason containing "windows wmi" maps to login.wmiRequired.
            if (backendReason.toLowerCase(Locale.ROOT).contains("windows wmi")) {
                return i18n.get("login.wmiRequired");
            }
            String key = UID_REASONS.get(backendReason);
            // Unknown texts are passed as the argument of login.failedReason, so the raw backend
            // reason still reaches the user.
            return key == null ? i18n.get("login.failedReason", backendReason) : i18n.get(key);
        }
        return i18n.get("login.failed");
    }
}
