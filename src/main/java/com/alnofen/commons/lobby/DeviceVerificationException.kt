package com.alnofen.commons.lobby

/**
 * The device id could not be produced for the authenticate request; the code tells why.
 */
class DeviceVerificationException @JvmOverloads constructor(val code: DeviceVerificationError, cause: Throwable? = null) :
    RuntimeException("Device verification failed: " + code.name, cause)
