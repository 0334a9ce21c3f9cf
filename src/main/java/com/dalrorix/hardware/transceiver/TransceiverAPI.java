/*
 * Binds native library functions to Java methods for JNA, which matches each method by name to an
 * exported function. Every function returns an int status code that Transceiver passes to
 * checkError. Handles are modelled as NativeLong values. make functions write a new handle into a
 * NativeLongByReference, later calls take the plain value, and free functions take the reference
 * again. Results such as sizes, rates, gains and frequencies come back through by-reference
 * parameters rather than return values.
 */
package com.dalrorix.hardware.transceiver;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface TransceiverAPI extends Library {
    int uhd_string_vector_make(NativeLongByReference vectorHandlePointer);
    int uhd_string_vector_free(NativeLongByReference vectorHandlePointer);
    /**
     * Fills the string vector named by the reference with one entry per device matching args.
     */
    int uhd_usrp_find(String args, NativeLongByReference vectorHandlePointer);
    /**
     * Copies the entry at index into buffer, writing at most bufferLength bytes.
     */
    int uhd_string_vector_at(NativeLong vectorHandle, NativeLong index, Memory buffer, NativeLong bufferLength);
    int uhd_string_vector_size(NativeLong vectorHandle, NativeLongByReference sizePointer);

    /**
     * Opens a device chosen by args and writes its handle into handlePointer.
     */
    int uhd_usrp_make(NativeLongByReference handlePointer, String args);
    int uhd_usrp_free(NativeLongByReference handlePointer);
    int uhd_subdev_spec_make(NativeLongByReference subdevSpecHandlePointer, String subdevSpec);
    int uhd_subdev_spec_free(NativeLongByReference subdevSpecHandle);
    /**
     * Writes the device's last error message into buffer, limited to bufferLength bytes.
     */
    int uhd_usrp_last_error(NativeLong handle, Memory buffer, NativeLong bufferLength);
    int uhd_usrp_set_tx_subdev_spec(NativeLong handle, NativeLong subdevSpecHandle, int channel);
    int uhd_usrp_set_tx_rate(NativeLong handle, double sampleRate, int channel);
    /**
     * Tunes the transmit chain as described by tuneRequest and reports the outcome into
     * tuneResult.
     */
    int uhd_usrp_set_tx_freq(NativeLong handle, UHDTuneRequest tuneRequest, int channel, UHDTuneResult tuneResult);
    int uhd_usrp_set_normalized_tx_gain(NativeLong handle, double gain, int channel);
    int uhd_usrp_set_tx_bandwidth(NativeLong handle, double bandwidth, int channel);

    // RX Streamer
    int uhd_rx_streamer_make(NativeLongByReference streamHandlePointer);
    int uhd_rx_streamer_free(NativeLongByReference streamHandlePointer);
    /**
     * Counterpart of uhd_usrp_last_error that reads the message from a streamer handle.
     */
    int uhd_rx_streamer_last_error(NativeLong streamHandle, Memory buffer, NativeLong bufferLength);

    int uhd_rx_metadata_make(NativeLongByReference metadataHandle);
    int uhd_rx_metadata_free(NativeLongByReference metadataHandle);

    // RX Properties
    int uhd_usrp_set_rx_subdev_spec(NativeLong handle, NativeLong subdevSpecHandle, int channel);
    int uhd_usrp_set_rx_rate(NativeLong handle, double sampleRate, int channel);
    int uhd_usrp_get_rx_rate(NativeLong handle, int channel, DoubleByReference sampleRate);
    int uhd_usrp_set_rx_freq(NativeLong handle, UHDTuneRequest tuneRequest, int channel, UHDTuneResult tuneResult);
    int uhd_usrp_get_rx_freq(NativeLong handle, int channel, DoubleByReference frequency);
    int uhd_usrp_set_rx_bandwidth(NativeLong handle, double bandwidth, int channel);
    int uhd_usrp_set_normalized_rx_gain(NativeLong handle, double gain, int channel);
    int uhd_usrp_get_normalized_rx_gain(NativeLong handle, int channel, DoubleByReference gain);
    int uhd_usrp_set_rx_iq_balance_enabled(NativeLong handle, boolean enable, int channel);
    int uhd_usrp_set_rx_dc_offset_enabled(NativeLong handle, boolean enable, int channel);

    /**
     * Binds an allocated streamer to the device with the given format and channel arguments.
     */
    int uhd_usrp_get_rx_stream(NativeLong handle,
                               UHDStreamArgs streamArgs,
                               NativeLong streamHandle);
    /**
     * Writes into maxBufferSize how many samples one recv call can deliver at most.
     */
    int uhd_rx_streamer_max_num_samps(NativeLong streamHandle, NativeLongByReference maxBufferSize);
    int uhd_rx_streamer_issue_stream_cmd(NativeLong streamHandle, UHDStreamCmd command);
    /**
     * Writes received samples into the buffer behind bufferPointer, at most maxBufferSize of them,
     * waiting up to timeout, and reports the count through numberOfItemsReceived.
     */
    int uhd_rx_streamer_recv(NativeLong streamHandle,
                             PointerByReference bufferPointer,
                             NativeLong maxBufferSize,
                             NativeLongByReference metadataHandle,
                             double timeout,
                             boolean onePacket,
                             NativeLongByReference numberOfItemsReceived);
}
