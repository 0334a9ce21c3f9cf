/*
 * Checks the panel built from a TransceiverSettings bean both ways: slider moves and entered text
 * reach the setters, refused text changes nothing, and changes made on the bean move the slider
 * and the text field. Each test gets a fresh bean and panel, and events records every property
 * change after the panel is built.
 */
package com.dalrorix.ui.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrorix.hardware.transceiver.TransceiverSettings;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class BeanPanelUtilsTest {

    private final TransceiverSettings settings = new TransceiverSettings();
    private final JPanel panel = BeanPanelUtils.getBeanPanel(settings);
    private final List<PropertyChangeEvent> events = new ArrayList<>();

    BeanPanelUtilsTest() {
        settings.addPropertyChangeListener(events::add);
    }

    @Test
    void sliderAndEnteredValueSetTheProperty() {
        // Position 37 is min + 37 × step, which the bean's annotations make 0.37.
        find(JSlider.class, "rxGain").setValue(37);
        assertEquals(0.37, settings.getRxGain());

        JTextField frequency = find(JTextField.class, "rxCenterFrequency");
        // The trailing "Hz" unit is stripped before parsing.
        frequency.setText("100.1e6 Hz");
        frequency.postActionEvent();
        assertEquals(100.1e6, settings.getRxCenterFrequency());
        // (100.1e6 − 10e6) / 1e5 = 901, so the slider follows the entered value.
        assertEquals(901, find(JSlider.class, "rxCenterFrequency").getValue());
        // Exactly two events: showing the new value on the slider must not call the setter again.
        assertEquals(List.of("rxGain", "rxCenterFrequency"), events.stream().map(PropertyChangeEvent::getPropertyName).toList());
    }

    @Test
    void textThatIsNoNumberOrOutOfRangeIsRefused() {
        JTextField bandwidth = find(JTextField.class, "rxBandwidth");
        // No number, above the maximum, below the minimum; each time the field is reset to the
        // bean's value.
        for (String text : new String[] {"wide", "2e7 Hz", "3e5"}) {
            bandwidth.setText(text);
            bandwidth.postActionEvent();
            assertEquals("2000000 Hz", bandwidth.getText());
        }
        assertEquals(2e6, settings.getRxBandwidth());
        // Refused text never reaches the setter, so no event is fired.
        assertTrue(events.isEmpty());
    }

    @Test
    void beanChangesMoveSliderAndFieldAndFireOnlyRealChanges() {
        settings.setRxBandwidth(5e5);
        // The same value set twice fires only one event.
        settings.setRxBandwidth(5e5);
        // 5e5 lies one step above the minimum, so the slider shows position 1.
        assertEquals(1, find(JSlider.class, "rxBandwidth").getValue());
        assertEquals("500000 Hz", find(JTextField.class, "rxBandwidth").getText());
        assertEquals(1, events.size());
    }

    private <T extends Component> T find(Class<T> type, String name) {
        List<Container> open = new ArrayList<>(List.of(panel));
        while (!open.isEmpty()) {
            for (Component c : open.remove(0).getComponents()) {
                // DecimalRow names both its slider and its text field after the bean field, so the
                // name alone picks a row.
                if (type.isInstance(c) && name.equals(c.getName())) {
                    return type.cast(c);
                }
                if (c instanceof Container) {
                    open.add((Container) c);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + name);
    }
}
