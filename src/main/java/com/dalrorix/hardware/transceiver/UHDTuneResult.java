package com.dalrorix.hardware.transceiver;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Struct uhd_tune_result_t from uhd.h
 */
public class UHDTuneResult extends Structure {
    /**
     * All values are filled by the native call and become visible in Java only after JNA reads the
     * structure back.
     */
    public double clippedRfFreq;    //!< The actual clipped RF frequency that was set in Hz

    public double targetRfFreq;     //!< The target RF frequency that was calculated in Hz

    public double actualRfFreq;     //!< The actual RF frequency that was applied in Hz

    public double targetDspFreq;    //!< The target DSP frequency that was calculated in Hz

    public double actualDspFreq;    //!< The actual DSP frequency that was applied in Hz

    /**
     * Order must match uhd_tune_result_t, or values land in the wrong fields.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> fields = new ArrayList<>();
        fields.add("clippedRfFreq");
        fields.add("targetRfFreq");
        fields.add("actualRfFreq");
        fields.add("targetDspFreq");
        fields.add("actualDspFreq");
        return fields;
    }
}
