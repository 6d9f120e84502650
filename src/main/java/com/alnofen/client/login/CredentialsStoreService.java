package com.alnofen.client.login;

import com.alnofen.client.preferences.LoginPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.util.CookieCryptoUtil;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores the user's own credentials on this machine so they can be restored later.
 *
 * <p>The user's answer to the save prompt ("save" or "declined") is persisted
 * alongside the credentials; declining discards any stored credentials.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CredentialsStoreService {

    private final PreferencesService preferencesService;

    private LoginPrefs loginPrefs() {
        return preferencesService.getPreferences().getLogin();
    }

    /**
     * Stores the password under {@link #loginPrefs() the login preferences}' single
     * credential slot against the submitted username, replacing any previous pair,
     * and records the {@code SAVE} decision. The password is encrypted before it is
     * stored. A blank username or password is refused rather than persisted.
     */
    public void save(final String username, final String password) {
        // Null and whitespace-only values both count as blank here.
        if (isBlank(username) || isBlank(password)) {
            log.warn("Refusing to save blank credentials");
            return;
        }
        LoginPrefs prefs = loginPrefs();
        prefs.setSavedUsername(username);
        try {
            // If encryption throws, the method returns early and the decision is never set to
            // SAVE.
            prefs.setSavedPasswordEnc(CookieCryptoUtil.encrypt(password));
        } catch (final RuntimeException e) {
            log.warn("Could not encrypt password, credentials not saved", e);
            return;
        }
        // Set only after the password was encrypted successfully.
        prefs.setSavePromptDecision(SavePromptDecision.SAVE.name());
        preferencesService.storeInBackground();
    }

    /**
     * Returns the saved credentials, or empty if none exist. If a password cannot
     * be decrypted it is corrupted and cannot be recovered, so the slot is cleared
     * rather than left to fail on every open.
     */
    public Optional<SavedCredentials> getSavedCredentials() {
        LoginPrefs prefs = loginPrefs();
        String username = prefs.getSavedUsername();
        String encryptedPassword = prefs.getSavedPasswordEnc();
        if (isBlank(username) || isBlank(encryptedPassword)) {
            return Optional.empty();
        }
        try {
            String password = CookieCryptoUtil.decrypt(encryptedPassword);
            // A password that decrypts to blank counts as absent, but the slot is kept.
            if (isBlank(password)) {
                return Optional.empty();
            }
            return Optional.of(new SavedCredentials(username, password));
        } catch (final RuntimeException e) {
            log.warn("Could not decrypt saved password, clearing corrupted credentials", e);
            // This also resets the decision to NOT_ASKED, so the save prompt is offered again.
            clear();
            return Optional.empty();
        }
    }

    /**
     * Whether usable saved credentials exist, without exposing the secret itself.
     */
    public boolean hasSavedCredentials() {
        // This decrypts the password, so corrupted credentials are also cleared as a side effect.
        return getSavedCredentials().isPresent();
    }

    /**
     * The user's remembered answer to the save prompt, or {@code NOT_ASKED} when
     * none (or an unknown value) is stored.
     */
    public SavePromptDecision getDecision() {
        String value = loginPrefs().getSavePromptDecision();
        if (isBlank(value)) {
            return SavePromptDecision.NOT_ASKED;
        }
        try {
            // valueOf is case-sensitive, so the stored text must match a constant name exactly,
            // such as "SAVE".
            return SavePromptDecision.valueOf(value);
        } catch (final IllegalArgumentException e) {
            return SavePromptDecision.NOT_ASKED;
        }
    }

    /**
     * Whether the save prompt should still be offered. False once the user has
     * answered — to save or to decline.
     */
    public boolean shouldPromptToSave() {
        return getDecision() == SavePromptDecision.NOT_ASKED;
    }

    /**
     * Records that the user declined saving: the credentials are discarded and the
     * {@code DECLINED} decision is persisted.
     */
    public void declineAndClear() {
        LoginPrefs prefs = loginPrefs();
        prefs.setSavedUsername(null);
        prefs.setSavedPasswordEnc(null);
        // This differs from clear() only in the decision stored, which suppresses further prompts.
        prefs.setSavePromptDecision(SavePromptDecision.DECLINED.name());
        preferencesService.storeInBackground();
    }

    /**
     * Discards the stored credentials and resets the decision to {@code NOT_ASKED}
     * so the user is prompted to save afresh.
     */
    public void clear() {
        LoginPrefs prefs = loginPrefs();
        prefs.setSavedUsername(null);
        prefs.setSavedPasswordEnc(null);
        prefs.setSavePromptDecision(SavePromptDecision.NOT_ASKED.name());
        preferencesService.storeInBackground();
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
