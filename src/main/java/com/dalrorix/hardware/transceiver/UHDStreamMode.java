package com.dalrorix.hardware.transceiver;

/**
 * The mode of how bulk data should be streamed.
 */
public enum UHDStreamMode {
    /** Start continuous streaming */
    UHD_STREAM_MODE_START_CONTINUOUS(97),
    /**
     * Stop continuous streaming.
     * One packet should still be recv'd
     */
    UHD_STREAM_MODE_STOP_CONTINUOUS(111),
    /**
     * Collect N samples, get 1 overflow, and stop
     */
    UHD_STREAM_MODE_NUM_SAMPS_AND_DONE(100),
    /**
     * Collect N samples, get >1 overflow, and stop
     */
    UHD_STREAM_MODE_NUM_SAMPS_AND_MORE(109),
    ;

    /**
     * Native value sent to UHD. It differs from the ordinal, e.g. START_CONTINUOUS has ordinal 0
     * but value 97.
     */
    private int mode;

    UHDStreamMode(int m) {
        this.mode = m;
    }

    public int getMode() {
        return mode;
    }
}
