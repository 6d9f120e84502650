package com.alnofen.client.login;

/**
 * The user's answer to the "remember your login" prompt, persisted in preferences.
 */
public enum SavePromptDecision {

    /** The user has not answered; the save prompt is still pending. */
    NOT_ASKED,

    /** The user chose to remember their login; the credentials are stored. */
    SAVE,

    /** The user declined; the prompt is not shown again and credentials are not stored. */
    DECLINED
}
