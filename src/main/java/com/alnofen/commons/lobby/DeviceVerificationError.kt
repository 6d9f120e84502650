/*
 * Reasons a device verification can fail, carried as the code of DeviceVerificationException.
 */
package com.alnofen.commons.lobby

/**
 * Why the device-id helper could not verify this device.
 */
enum class DeviceVerificationError {
    MISSING_COMPONENT,
    INVALID_RESPONSE,
    TIMEOUT,
    WMI_STOPPED,
    WMI_UNAVAILABLE,
    FAILED,
    INTERRUPTED
}
