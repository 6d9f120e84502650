/*
 * IOException carrying a DeviceVerificationError code, exposed through a Lombok getter, with the
 * code's name in the message.
 */
package com.alnofen.client.io;

import com.alnofen.commons.lobby.DeviceVerificationError;

import java.io.IOException;

import lombok.Getter;

@Getter
public final class UidVerificationException extends IOException {

    private final DeviceVerificationError code;

    UidVerificationException(DeviceVerificationError code) {
        super("Device verification failed: " + code.name());
        this.code = code;
    }
}
