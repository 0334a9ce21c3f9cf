package com.dalrorix.hardware.transceiver;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Struct uhd_tune_request_t from uhd.h
 */
public class UHDTuneRequest extends Structure {
    public double targetFreq;               //!< The requested target frequency in Hz

    /**
     * Both policies start as AUTO, so a request that only sets targetFreq still carries a valid
     * policy value.
     */
    public int rfTuneRequestPolicy =
            TuneRequestPolicy.UHD_TUNE_REQUEST_POLICY_AUTO.getValue();    //!< Policy for setting the RF frequency, see uhd_tune_request_policy_t

    public double rfFreq;                   //!< The frequency for the RF component

    public int dspTuneRequestPolicy =
            TuneRequestPolicy.UHD_TUNE_REQUEST_POLICY_AUTO.getValue();   //!< Policy for setting the DSP frequency, see uhd_tune_request_policy_t

    public double dspFreq;                  //!< The frequency for the DSP component

    /**
     * JNA maps a String field to a native char pointer, copying the text into native memory when
     * the struct is written.
     */
    public String args;                     //!< Other args in the request

    public double getTargetFreq() {
        return targetFreq;
    }

    /**
     * Setters change only the Java field; the native copy follows when JNA writes the structure,
     * e.g. when it is passed to a native call.
     */
    public void setTargetFreq(double targetFreq) {
        this.targetFreq = targetFreq;
    }

    public int getRfTuneRequestPolicy() {
        return rfTuneRequestPolicy;
    }

    public void setRfTuneRequestPolicy(int rfTuneRequestPolicy) {
        this.rfTuneRequestPolicy = rfTuneRequestPolicy;
    }

    public double getRfFreq() {
        return rfFreq;
    }

    public void setRfFreq(double rfFreq) {
        this.rfFreq = rfFreq;
    }

    public int getDspTuneRequestPolicy() {
        return dspTuneRequestPolicy;
    }

    public void setDspTuneRequestPolicy(int dspTuneRequestPolicy) {
        this.dspTuneRequestPolicy = dspTuneRequestPolicy;
    }

    public double getDspFreq() {
        return dspFreq;
    }

    public void setDspFreq(double dspFreq) {
        this.dspFreq = dspFreq;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    /**
     * JNA uses this list, not the getters, to lay out the struct, and it must follow the
     * uhd_tune_request_t declaration order.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> fields = new ArrayList<>();
        fields.add("targetFreq");
        fields.add("rfTuneRequestPolicy");
        fields.add("rfFreq");
        fields.add("dspTuneRequestPolicy");
        fields.add("dspFreq");
        fields.add("args");
        return fields;
    }
}
