/*
 * Immutable event carrying one flag; the no-argument form sets it to false.
 */
package com.alnofen.client.preferences.event;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class MissingGamePathEvent {
    boolean immediateUserActionRequired;

    public MissingGamePathEvent() {
        this(false);
    }
}
