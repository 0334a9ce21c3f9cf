package com.dalrorix.hardware.transceiver;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * C-struct uhd_stream_cmd_t from uhd.h
 */
public class UHDStreamCmd extends Structure {

    /**
     * Expects the native value from UHDStreamMode.getMode(), not the enum ordinal.
     */
    public int streamMode;                   //!< The stream mode

    public long numberOfSamples;             //!< The number of samples per channel

    public boolean streamNow;                //!< Send the command dead-now?
        /*
         * Timing specification when not sent to dead-now.
         * The full and fractional seconds are combined
         * to form the full time specification to begin
         * streaming on the specified channel(s).
         */

    public long timeSpecFullSecs;             //!< The seconds since epoch, up to 1s resolution
    /**
     * Adds to timeSpecFullSecs to form the start time, e.g. 12 + 0.25 gives 12.25 s.
     */
    public double timeSpecFracSecs;             //!< The fractions of a second not covered by secs

    /**
     * Order must follow the C struct so native offsets line up.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> fields = new ArrayList<>();
        fields.add("streamMode");
        fields.add("numberOfSamples");
        fields.add("streamNow");
        fields.add("timeSpecFullSecs");
        fields.add("timeSpecFracSecs");
        return fields;
    }
}
