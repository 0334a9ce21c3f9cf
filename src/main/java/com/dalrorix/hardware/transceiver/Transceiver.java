/*
 * Wraps the native "uhd" library, loaded through JNA, as one shared object that opens a single
 * device, sets its transmit and receive properties and reads receive samples. open must succeed
 * before the setters, getters and getSamples are used, because each passes the handle field to
 * native calls. close frees any receive stream first and then the device. Native calls return int
 * codes that checkError turns into a TransceiverException carrying the device's last error text.
 * getSamples creates the receive stream on first use and keeps it until closeStream or close, and
 * most public methods synchronize on the single instance so the shared handles are not changed by
 * two threads at once.
 */
package com.dalrorix.hardware.transceiver;

import com.google.common.primitives.Floats;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * USRP hardware transceiver
 */
public class Transceiver {

    private Log log = LogFactory.getLog(Transceiver.class);

    /**
     * Channel index used by every overload without a channel parameter and by setDefaultSettings.
     */
    private static final int DEFAULT_CHANNEL = 0;
    private static final int DEFAULT_MBOARD = 0;

    /**
     * Subdevice specification strings that setDefaultSettings turns into native spec objects
     * through createSubdevSpecHandle.
     */
    private static final String DEFAULT_TX_SUBDEVSPEC = "B:B";
    private static final String DEFAULT_RX_SUBDEVSPEC = "A:0";

    /**
     * Values applied by setDefaultSettings and passed unchanged to the native setters; for example
     * the transmit bandwidth goes out as 33,000,000.
     */
    private static final double DEFAULT_TX_CENTER_FREQ = 0.0;
    private static final double DEFAULT_TX_BANDWIDTH = 33E6;
    private static final double DEFAULT_RX_BANDWIDTH = 0.0;
    private static final double DEFAULT_TX_GAIN = 0.0;

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one native
     * library binding and one set of handles.
     */
    private static Transceiver instance;

    /**
     * JNA proxy through which every native call in this class is made.
     */
    private TransceiverAPI api;
    /**
     * Device handle read back after uhd_usrp_make; null means no device is open, which isOpen and
     * getError test. handlePointer is kept because uhd_usrp_free takes the by-reference form.
     */
    private NativeLong handle;
    private NativeLongByReference handlePointer;

    /**
     * Receive streamer handle, null until getSamples first builds a stream; isStreaming and
     * createStream test it, and closeStream clears it together with its reference.
     */
    private NativeLong streamHandle;
    private NativeLongByReference streamHandlePointer;

    /**
     * Loads the library by the name "uhd" with ASCII options, so Java Strings reach native code as
     * single-byte strings; if JNA cannot find the library, loading throws an unchecked error out
     * of the first getInstance call.
     */
    private Transceiver() {
        api = Native.loadLibrary("uhd", TransceiverAPI.class, W32APIOptions.ASCII_OPTIONS);
    }

    /**
     * Synchronized on the class so that two threads racing on the first call still get the same
     * instance.
     */
    public static synchronized Transceiver getInstance() {
        if (instance == null) {
            instance = new Transceiver();
        }
        return instance;
    }

    /**
     * Makes a native string vector, lets uhd_usrp_find fill it, then copies each entry into the
     * returned list through a 100-byte buffer; an empty search result gives an empty list. The
     * vector is freed in the finally block even when a step fails, but a failure while freeing
     * replaces any earlier exception.
     */
    public synchronized List<String> findDevices() throws TransceiverException {

        List<String> devices = new ArrayList<>();

        NativeLongByReference vectorHandlePointer = new NativeLongByReference();
        checkError(api.uhd_string_vector_make(vectorHandlePointer));

        try {
            String deviceAddressSettings = "";
            checkError(api.uhd_usrp_find(deviceAddressSettings, vectorHandlePointer));

            NativeLong vectorHandle = vectorHandlePointer.getValue();
            NativeLongByReference sizePointer = new NativeLongByReference();
            checkError(api.uhd_string_vector_size(vectorHandle, sizePointer));

            int size = sizePointer.getValue().intValue();
            for (int k = 0; k < size; k++) {
                // A new buffer for each entry, with its capacity of 100 passed to the native call
                // so the copy stays within it.
                Memory deviceName = new Memory(100L);
                checkError(api.uhd_string_vector_at(vectorHandle, new NativeLong(k), deviceName, new NativeLong(100L)));
                System.out.println("Found device: " + deviceName.getString(0L));
                devices.add(deviceName.getString(0L));
            }
        } finally {
            checkError(api.uhd_string_vector_free(vectorHandlePointer));
        }

        return devices;
    }

    /**
     * Closes any open device and its stream first, so reopening does not leave the old native
     * handles allocated; args goes unchanged to uhd_usrp_make.
     */
    public synchronized void open(String args) throws TransceiverException {

        log.debug("open()");

        if (handle != null) {
            close();
        }

        handlePointer = new NativeLongByReference();
        checkError(api.uhd_usrp_make(handlePointer, args));
        handle = handlePointer.getValue();
    }

    /**
     * Does nothing when no stream exists; otherwise frees the native streamer and clears both
     * fields so the next getSamples builds a new stream.
     */
    public synchronized void closeStream() throws TransceiverException {

        log.debug("closeStream()");

        if (streamHandlePointer != null) {
            checkError(api.uhd_rx_streamer_free(streamHandlePointer));
            streamHandlePointer = null;
            streamHandle = null;
        }
    }

    /**
     * The stream is bound to the device through uhd_usrp_get_rx_stream, so it is freed before the
     * device handle.
     */
    public synchronized void close() throws TransceiverException {

        log.debug("close()");

        closeStream();

        if (handlePointer != null) {
            checkError(api.uhd_usrp_free(handlePointer));
            handlePointer = null;
            handle = null;
        }
    }

    /**
     * Needs an open device. It is not synchronized as a whole, so another thread may interleave
     * between the individual calls, and the first failing setter stops the rest. The receive
     * center frequency, gain and sample rate are left unchanged.
     */
    public void setDefaultSettings() throws TransceiverException {
        setTxSubdevSpec(DEFAULT_TX_SUBDEVSPEC);
        setRxSubdevSpec(DEFAULT_RX_SUBDEVSPEC);
        setTxCenterFrequency(DEFAULT_TX_CENTER_FREQ);
        setTxBandwidth(DEFAULT_TX_BANDWIDTH);
        setRxBandwidth(DEFAULT_RX_BANDWIDTH);
        setTxNormalizedGain(DEFAULT_TX_GAIN);
        enableDCOffset(true, DEFAULT_CHANNEL);
        enableIQBalance(false, DEFAULT_CHANNEL);
    }

    /**
     * Applies the same rate to both directions, transmit first; if the transmit call fails the
     * receive rate is not set.
     */
    public synchronized void setSampleRate(double sampleRate, int channel) throws TransceiverException {
        log.debug("setSampleRate(" + sampleRate + ")");
        checkError(api.uhd_usrp_set_tx_rate(handle, sampleRate, channel));
        checkError(api.uhd_usrp_set_rx_rate(handle, sampleRate, channel));
    }

    public synchronized void setSampleRate(double sampleRate) throws TransceiverException {
        setSampleRate(sampleRate, DEFAULT_CHANNEL);
    }

    /**
     * Builds a temporary native spec object, applies it, and frees it in finally even when
     * applying fails.
     */
    public synchronized void setTxSubdevSpec(String subdevSpec, int channel) throws
            TransceiverException {

        log.debug("setTxSubdevSpec(" + subdevSpec + ")");
        NativeLongByReference subdevSpecHandle = createSubdevSpecHandle(subdevSpec);
        try {
            checkError(api.uhd_usrp_set_tx_subdev_spec(handle, subdevSpecHandle.getValue(), channel));
        } finally {
            releaseSubdevSpecHandle(subdevSpecHandle);
        }
    }

    public synchronized void setTxSubdevSpec(String subdevSpec) throws TransceiverException {
        setTxSubdevSpec(subdevSpec, DEFAULT_CHANNEL);
    }

    /**
     * Only the target frequency is set on the request; the native call fills tuneResult, which is
     * then discarded.
     */
    public synchronized void setTxCenterFrequency(double centerFrequency, int channel) throws TransceiverException {

        log.debug("setTxCenterFrequency(" + centerFrequency + ")");

        UHDTuneRequest tuneRequest = new UHDTuneRequest();
        UHDTuneResult tuneResult = new UHDTuneResult();

        tuneRequest.setTargetFreq(centerFrequency);

        checkError(api.uhd_usrp_set_tx_freq(handle, tuneRequest, channel, tuneResult));
    }

    public synchronized void setTxCenterFrequency(double centerFrequency) throws TransceiverException {
        setTxCenterFrequency(centerFrequency, DEFAULT_CHANNEL);
    }

    public synchronized void setTxNormalizedGain(double gain, int channel) throws TransceiverException {

        log.debug("setTxNormalizedGain(" + gain + ")");
        checkError(api.uhd_usrp_set_normalized_tx_gain(handle, gain, channel));
    }

    public synchronized void setTxNormalizedGain(double gain) throws TransceiverException {
        setTxNormalizedGain(gain, DEFAULT_CHANNEL);
    }

    public synchronized void setTxBandwidth(double bandwidth, int channel) throws TransceiverException {

        log.debug("setTxBandwidth(" + bandwidth + ")");
        checkError(api.uhd_usrp_set_tx_bandwidth(handle, bandwidth, channel));
    }

    public synchronized void setTxBandwidth(double bandwidth) throws TransceiverException {
        setTxBandwidth(bandwidth, DEFAULT_CHANNEL);
    }

    public synchronized void setRxSubdevSpec(String subdevSpec, int channel) throws TransceiverException {

        log.debug("setRxSubdevSpec(" + subdevSpec + ")");
        NativeLongByReference subdevSpecHandle = createSubdevSpecHandle(subdevSpec);
        try {
            checkError(api.uhd_usrp_set_rx_subdev_spec(handle, subdevSpecHandle.getValue(), channel));
        } finally {
            releaseSubdevSpecHandle(subdevSpecHandle);
        }
    }

    public synchronized void setRxSubdevSpec(String subdevSpec) throws TransceiverException {
        setRxSubdevSpec(subdevSpec, DEFAULT_CHANNEL);
    }

    public synchronized void setRxCenterFrequency(double centerFrequency, int channel) throws TransceiverException {

        log.debug("setRxCenterFrequency(" + centerFrequency + ")");

        UHDTuneRequest tuneRequest = new UHDTuneRequest();
        UHDTuneResult tuneResult = new UHDTuneResult();

        tuneRequest.setTargetFreq(centerFrequency);

        checkError(api.uhd_usrp_set_rx_freq(handle, tuneRequest, channel, tuneResult));
    }

    public synchronized void setRxCenterFrequency(double centerFrequency) throws TransceiverException {
        setRxCenterFrequency(centerFrequency, DEFAULT_CHANNEL);
    }

    /**
     * The native call writes the frequency into the DoubleByReference, which is read after
     * checkError confirms success.
     */
    public synchronized double getRxCenterFrequency(int channel) throws TransceiverException {
        DoubleByReference frequency = new DoubleByReference();
        checkError(api.uhd_usrp_get_rx_freq(handle, channel, frequency));
        log.debug("getRxCenterFrequency(" + channel + "): " + frequency.getValue());
        return frequency.getValue();
    }

    public synchronized double getRxCenterFrequency() throws TransceiverException {
        return getRxCenterFrequency(DEFAULT_CHANNEL);
    }

    public synchronized double getRxSamplerate(int channel) throws TransceiverException {
        DoubleByReference sampleRate = new DoubleByReference();
        checkError(api.uhd_usrp_get_rx_rate(handle, channel, sampleRate));
        log.debug("getRxSamplerate(" + channel + "): " + sampleRate.getValue());
        return sampleRate.getValue();
    }

    public synchronized double getRxSamplerate() throws TransceiverException {
        return getRxSamplerate(DEFAULT_CHANNEL);
    }

    public synchronized void setRxNormalizedGain(double gain, int channel) throws TransceiverException {

        log.debug("setRxNormalizedGain(" + gain + ")");
        checkError(api.uhd_usrp_set_normalized_rx_gain(handle, gain, channel));
    }

    public synchronized void setRxNormalizedGain(double gain) throws TransceiverException {
        setRxNormalizedGain(gain, DEFAULT_CHANNEL);
    }

    public synchronized double getRxNormalizedGain(int channel) throws TransceiverException {

        DoubleByReference gain = new DoubleByReference();
        checkError(api.uhd_usrp_get_normalized_rx_gain(handle, channel, gain));
        log.debug("getRxNormalizedGain(" + channel + "): " + gain.getValue());
        return gain.getValue();
    }

    public synchronized double getRxNormalizedGain() throws TransceiverException {
        return getRxNormalizedGain(DEFAULT_CHANNEL);
    }

    public synchronized void setRxBandwidth(double bandwidth, int channel) throws TransceiverException {

        log.debug("setRxBandwidth(" + bandwidth + ")");
        checkError(api.uhd_usrp_set_rx_bandwidth(handle, bandwidth, channel));
    }

    public synchronized void setRxBandwidth(double bandwidth) throws TransceiverException {
        setRxBandwidth(bandwidth, DEFAULT_CHANNEL);
    }

    /**
     * Acts on the receive chain only, as do enableIQBalance below.
     */
    public synchronized void enableDCOffset(boolean enable, int channel) throws TransceiverException {

        log.debug("enableDCOffset(" + enable + ")");
        checkError(api.uhd_usrp_set_rx_dc_offset_enabled(handle, enable, channel));
    }

    public synchronized void enableIQBalance(boolean enable, int channel) throws TransceiverException {

        log.debug("enableIQBalance(" + enable + ")");
        checkError(api.uhd_usrp_set_rx_iq_balance_enabled(handle, enable, channel));
    }

    /**
     * Allocates an empty native streamer; it delivers nothing until createStream binds it to the
     * device.
     */
    private void createRXStreamHandle() throws TransceiverException {

        log.debug("createRXStreamHandle()");

        streamHandlePointer = new NativeLongByReference();
        checkError(api.uhd_rx_streamer_make(streamHandlePointer));
        streamHandle = streamHandlePointer.getValue();
    }

    /**
     * Reuses an existing streamer handle and only allocates one when none exists, then binds it to
     * the open device with the given stream arguments.
     */
    private void createStream(UHDStreamArgs streamArgs) throws TransceiverException {

        log.debug("createStream()");

        if (streamHandle == null) {
            createRXStreamHandle();
        }

        checkError(api.uhd_usrp_get_rx_stream(handle, streamArgs, streamHandle));
    }

    /**
     * Needs a stream built by createStream; getSamples guarantees that before calling it.
     */
    private void issueStreamCommand(UHDStreamCmd command) throws TransceiverException {
        checkError(api.uhd_rx_streamer_issue_stream_cmd(streamHandle, command));
    }

    /**
     * Maximum number of samples one recv call can return, which getSamples uses to size each
     * receive buffer.
     */
    private int getMaxBufferSize() throws TransceiverException {

        NativeLongByReference maxBufferSizeByRef = new NativeLongByReference();
        checkError(api.uhd_rx_streamer_max_num_samps(streamHandle, maxBufferSizeByRef));

        return maxBufferSizeByRef.getValue().intValue();
    }

    /**
     * Builds a one-channel stream on first use, asks for numberOfSamples samples starting
     * immediately, then receives packets until at least that many have arrived. The result
     * interleaves two floats per sample, so its length is twice the samples received: two reads of
     * 1000 samples for a request of 2000 give 4000 floats. timeout is widened from int to double
     * for the native call, and a read returning no samples stops with an exception.
     */
    public synchronized Buffer getSamples(int numberOfSamples, int timeout) throws TransceiverException {

        if (streamHandle == null) {
            UHDStreamArgs streamArgs = new UHDStreamArgs();

            // Each format string sits in its own 100-byte native buffer written as UTF-8; the
            // stream arguments hold these buffers when they are passed to createStream.
            Memory cpu = new Memory(100L);
            cpu.setString(0, "fc32", "utf-8");
            streamArgs.cpuFormat = cpu;

            Memory otw = new Memory(100L);
            otw.setString(0, "sc16", "utf-8");
            streamArgs.otwFormat = otw;

            Memory args = new Memory(100L);
            args.setString(0, "", "utf-8");
            streamArgs.args = args;

            streamArgs.numberOfChannels = 1;
            // Channel list of one entry: index 0 written as an 8-byte value at offset 0, matching
            // numberOfChannels = 1.
            streamArgs.channels = new Memory(64);
            streamArgs.channels.setLong(0, 0);

            createStream(streamArgs);
        }

        // Queried only after the stream exists, because it is read from the streamer handle.
        int maxBufferSize = getMaxBufferSize();

        UHDStreamCmd command = new UHDStreamCmd();
        command.numberOfSamples = numberOfSamples;
        command.streamMode = UHDStreamMode.UHD_STREAM_MODE_NUM_SAMPS_AND_DONE.getMode();
        command.streamNow = true;

        issueStreamCommand(command);

        // One metadata object serves every recv in this call and is freed in finally, even when a
        // recv fails or returns nothing.
        NativeLongByReference metadataHandle = createMetaDataHandle();

        boolean onePacket = true;
        NativeLongByReference numberOfItemsReceived = new NativeLongByReference();
        float[] result = new float[0];
        int totalSamplesReceived = 0;
        try {
            // The loop ends once at least numberOfSamples samples have arrived.
            while (numberOfSamples > totalSamplesReceived) {
                // Room for maxBufferSize complex samples, two floats each
                Memory buffer = new Memory(maxBufferSize * 2 * 4);
                // The native call receives the buffer's address through this reference and writes
                // samples into the buffer.
                PointerByReference bufferPointer = new PointerByReference();
                bufferPointer.setValue(buffer);
                checkError(api.uhd_rx_streamer_recv(streamHandle, bufferPointer, new NativeLong(maxBufferSize),
                        metadataHandle, timeout, onePacket, numberOfItemsReceived));
                int samplesReceived = numberOfItemsReceived.getValue().intValue();
                // Stops the loop instead of retrying; the stream stays open and the metadata is
                // still freed by the finally block.
                if (samplesReceived == 0) {
                    throw new TransceiverException("Stream returned 0 bytes, " +
                            "probably caused by a network timeout. Stopping stream.");
                }
                // Copies only the filled part of the buffer, samplesReceived * 2 floats, so 500
                // samples add 1000 floats; each pass copies the whole result array again.
                result = Floats.concat(result, buffer.getFloatArray(0, samplesReceived * 2));
                totalSamplesReceived += samplesReceived;
            }
        } finally {
            releaseMetaDataHandle(metadataHandle);
        }
        return FloatBuffer.wrap(result);
    }

    /**
     * Not synchronized; it reads the handle field without taking the instance lock.
     */
    public boolean isOpen() {
        return handle != null;
    }

    public boolean isStreaming() {
        return streamHandle != null;
    }

    /**
     * Returns the reference form because uhd_subdev_spec_free takes it; the caller owns the spec
     * and must pass it to releaseSubdevSpecHandle.
     */
    private NativeLongByReference createSubdevSpecHandle(String subdevSpecString) throws TransceiverException {

        log.debug("createSubdevSpecHandle(" + subdevSpecString + ")");

        NativeLongByReference subdevSpecHandlePointer = new NativeLongByReference();
        checkError(api.uhd_subdev_spec_make(subdevSpecHandlePointer, subdevSpecString));

        return subdevSpecHandlePointer;
    }

    private void releaseSubdevSpecHandle(NativeLongByReference subdevSpecHandle) throws TransceiverException {

        log.debug("releaseSubdevSpecHandle(" + subdevSpecHandle.getValue() + ")");

        checkError(api.uhd_subdev_spec_free(subdevSpecHandle));
    }

    private NativeLongByReference createMetaDataHandle() throws TransceiverException {

        NativeLongByReference metadataHandle = new NativeLongByReference();
        checkError(api.uhd_rx_metadata_make(metadataHandle));
        return metadataHandle;
    }

    private void releaseMetaDataHandle(NativeLongByReference metaDataHandle) throws TransceiverException {
        checkError(api.uhd_rx_metadata_free(metaDataHandle));
    }

    /**
     * Zero means success. Any other code is turned into the name from UHDErrorCode.fromInt
     * followed by the text from getError.
     */
    private void checkError(int errorCode) throws TransceiverException {
        if (errorCode != 0) {
            String error = UHDErrorCode.fromInt(errorCode).toString();
            throw new TransceiverException(error + ": " + getError());
        }
    }

    /**
     * With an open device, reads up to 1000 bytes of the device's last error message, so failures
     * from streamer, vector or spec calls also report the device's text. Without a device handle
     * it returns fixed text, as when uhd_usrp_make itself fails.
     */
    private String getError() {
        if (handle != null) {
            Memory buffer = new Memory(1000);
            api.uhd_usrp_last_error(handle, buffer, new NativeLong(1000));
            return buffer.getString(0L);
        }

        return "Device failed to open";
    }
}
