/*
 * Checked IOException for native transceiver failures, created only within this package.
 */
package com.dalrorix.hardware.transceiver;

import java.io.IOException;

public class TransceiverException extends IOException {

    TransceiverException(String s) {
        super(s);
    }
}
