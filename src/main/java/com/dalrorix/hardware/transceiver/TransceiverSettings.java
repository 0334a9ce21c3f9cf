/*
 * Bean holding the receive center frequency, bandwidth and gain, with annotations describing each
 * field's display name, allowed range, step, slider presentation and unit. Each setter stores the
 * new value and then fires a property change carrying the old and new values, so listeners
 * registered below see the value already stored. PropertyChangeSupport skips the event when old
 * and new values are equal. The setters themselves accept any value; the range annotations are
 * only declared on the fields.
 */
package com.dalrorix.hardware.transceiver;

import com.dalrorix.beans.annotation.DisplayName;
import com.dalrorix.beans.annotation.Presentation;
import com.dalrorix.beans.annotation.Unit;
import com.dalrorix.beans.constraints.DecimalStep;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;

/**
 * Settings that have effect on the transceiver properties
 */
public class TransceiverSettings {

    /**
     * Each default lies within its field's declared range: 10E6 equals the center frequency
     * minimum, 2E6 is inside 4e5 to 1e7, and 0.0 is the lowest gain.
     */
    private static final double DEFAULT_RX_CENTER_FREQ = 10E6;
    private static final double DEFAULT_RX_BANDWIDTH = 2E6;
    private static final double DEFAULT_RX_GAIN = 0.0;

    @DisplayName("Center Frequency")
    @DecimalMin("10e6") @DecimalMax("6e9") @DecimalStep("1e5")
    @Presentation(slider = true)
    @Unit("Hz")
    private double rxCenterFrequency = DEFAULT_RX_CENTER_FREQ;

    @DisplayName("Bandwidth")
    @DecimalMin("4e5") @DecimalMax("1e7") @DecimalStep("1e5")
    @Presentation(slider = true)
    @Unit("Hz")
    private double rxBandwidth = DEFAULT_RX_BANDWIDTH;

    @DisplayName("Gain")
    @DecimalMin("0.0") @DecimalMax("1.0") @DecimalStep("0.01")
    @Presentation(slider = true)
    private double rxGain = DEFAULT_RX_GAIN;

    public double getRxCenterFrequency() {
        return rxCenterFrequency;
    }

    public void setRxCenterFrequency(double rxCenterFrequency) {
        double old = this.rxCenterFrequency;
        this.rxCenterFrequency = rxCenterFrequency;
        pcs.firePropertyChange("rxCenterFrequency", old, this.rxCenterFrequency);
    }

    public double getRxBandwidth() {
        return rxBandwidth;
    }

    public void setRxBandwidth(double rxBandwidth) {
        double old = this.rxBandwidth;
        this.rxBandwidth = rxBandwidth;
        pcs.firePropertyChange("rxBandwidth", old, this.rxBandwidth);
    }

    public double getRxGain() {
        return rxGain;
    }

    public void setRxGain(double rxGain) {
        double old = this.rxGain;
        this.rxGain = rxGain;
        pcs.firePropertyChange("rxGain", old, this.rxGain);
    }

    /**
     * Declared after the setters, but field initializers run before any method can be called, so
     * it is ready whenever a setter fires.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}
