package com.dalrorix.hardware.transceiver;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments for the UHD stream.<br>
 * C-struct uhd_stream_args_t from uhd.h
 */
public class UHDStreamArgs extends Structure {

    public Pointer cpuFormat;               //!< The format of the host memory buffers.

    public Pointer otwFormat;               //!< The format of the multi-channel sample buffer over-the-wire.

    public Pointer args;                    //!< Arbitrary string of keys and values for other options

    /**
     * Points at an array of size_t channel numbers; numberOfChannels gives how many entries the
     * native side reads from it.
     */
    public Pointer channels;                //!< The desired channel numbers of the device (a pointer to size_t)

    public int numberOfChannels;            //!< The number of channels in this sample buffer.

    /**
     * JNA lays the struct out in this order, so it must match the C declaration. A reordered list
     * shifts every later field's offset.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> fields = new ArrayList<>();
        fields.add("cpuFormat");
        fields.add("otwFormat");
        fields.add("args");
        fields.add("channels");
        fields.add("numberOfChannels");
        return fields;
    }
}
