package com.alnofen.client.notification;

/**
 * Declared from least to most severe, so ordinal rises with severity.
 */
public enum Severity {
    /**
     * Informational notification.
     */
    INFO,
    /**
     * Warning notification; passes on information that could be a potential problem.
     */
    WARN,
    /**
     * An error has occurred; This notification is usually the result of something gone wrong.
     */
    ERROR,
}
