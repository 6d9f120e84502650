/*
 * Names the four screen corners, in clockwise order from top right.
 */
package com.alnofen.client.preferences;

public enum ToastPosition {
    TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT
}
