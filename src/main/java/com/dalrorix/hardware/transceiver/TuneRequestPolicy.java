/*
 * Tune request policies, each paired with a fixed int code that getValue returns.
 */
package com.dalrorix.hardware.transceiver;

public enum TuneRequestPolicy {
    UHD_TUNE_REQUEST_POLICY_NONE(78), // Do nothing
    UHD_TUNE_REQUEST_POLICY_AUTO(65), // Automatic policy
    UHD_TUNE_REQUEST_POLICY_MANUAL(77); // Manual policy

    private final int value;

    TuneRequestPolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
