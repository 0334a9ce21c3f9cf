/*
 * Runs Transceiver against the device addresses listed, separated by semicolons, in
 * UHD_STUB_DEVICES, checking the search, settings read back, sample frames and the "CODE: text"
 * message of each failed call. Every test closes the transceiver afterwards, so the next one
 * starts with no device open.
 */
package com.dalrorix.hardware.transceiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Transceiver against the libuhd stand-in, whose devices the build sets in UHD_STUB_DEVICES.
 */
class TransceiverTest {

    /**
     * If the variable is unset, getenv returns null and class initialization fails, failing every
     * test; the settings test needs at least two entries.
     */
    private static final List<String> DEVICES = List.of(System.getenv("UHD_STUB_DEVICES").split(";"));

    private final Transceiver transceiver = Transceiver.getInstance();

    @AfterEach
    void close() throws TransceiverException {
        // Some tests close the transceiver themselves, so closing an already closed one has to
        // succeed.
        transceiver.close();
    }

    @Test
    void findDevicesListsEachAddress() throws TransceiverException {
        // List equality is ordered, so the search must report the addresses in the variable's
        // order.
        assertEquals(DEVICES, transceiver.findDevices());
    }

    @Test
    void settingsAreAppliedAndReadBack() throws TransceiverException {
        transceiver.open(DEVICES.get(1));
        transceiver.setDefaultSettings();
        transceiver.setRxCenterFrequency(433.9e6);
        transceiver.setRxNormalizedGain(0.25);
        transceiver.setSampleRate(2e6);
        assertEquals(433.9e6, transceiver.getRxCenterFrequency());
        assertEquals(0.25, transceiver.getRxNormalizedGain());
        assertEquals(2e6, transceiver.getRxSamplerate());

        // 3 MHz is no whole fraction of the radio's clock, so it applies the nearest rate it can.
        transceiver.setSampleRate(3e6);
        assertNotEquals(3e6, transceiver.getRxSamplerate());
    }

    @Test
    void getSamplesGathersExactlyTheRequestedSamplesAcrossPackets() throws TransceiverException {
        transceiver.open(DEVICES.get(0));
        transceiver.setDefaultSettings();
        // The buffer holds two values per sample: 1024 samples give capacity 2048, and 1000 give
        // 2000.
        assertEquals(2048, transceiver.getSamples(1024, 5).capacity());
        assertTrue(transceiver.isStreaming());
        // The second frame reuses the stream.
        assertEquals(2000, transceiver.getSamples(1000, 5).capacity());

        transceiver.close();
        assertFalse(transceiver.isOpen());
        assertFalse(transceiver.isStreaming());
    }

    @Test
    void failingCallsThrowWithTheCodeAndTheDeviceError() throws TransceiverException {
        TransceiverException unknown = assertThrows(TransceiverException.class, () -> transceiver.open("serial=NONE"));
        assertEquals("UHD_ERROR_KEY: Device failed to open", unknown.getMessage());

        transceiver.open(DEVICES.get(0));
        TransceiverException refused = assertThrows(TransceiverException.class, () -> transceiver.setSampleRate(0.0));
        // Only some non-blank device text is required after the code; the second argument puts the
        // real message in the failure report.
        assertTrue(refused.getMessage().matches("UHD_ERROR_VALUE: .*\\S.*"), refused.getMessage());

        transceiver.close();
        TransceiverException closed = assertThrows(TransceiverException.class, () -> transceiver.setRxNormalizedGain(0.5));
        // After close the code becomes UHD_ERROR_INVALID_DEVICE, yet the text is the same as for
        // the failed open.
        assertEquals("UHD_ERROR_INVALID_DEVICE: Device failed to open", closed.getMessage());
    }
}
