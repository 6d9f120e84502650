/*
 * Selects between two chat row layouts that differ only in where the message time appears.
 */
package com.alnofen.client.chat;

/**
 * How chat rows are laid out: EXTENDED shows the time beside the name, COMPACT at the end of the line.
 */
public enum ChatFormat {
    EXTENDED,
    COMPACT
}
