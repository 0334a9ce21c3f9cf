package com.dalrorix.ui.bean;

import com.dalrorix.beans.annotation.DisplayName;
import com.dalrorix.beans.annotation.Presentation;
import com.dalrorix.beans.annotation.Unit;
import com.dalrorix.beans.constraints.DecimalStep;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;

/**
 * Builds Swing panels that edit the annotated decimal fields of a bean.
 */
public final class BeanPanelUtils {

    private BeanPanelUtils() {
    }

    /**
     * Returns a panel with one row for each field of the bean that carries @DisplayName, in
     * declaration order: the display name, a slider when @Presentation(slider = true), and a text
     * field that shows the value with its @Unit. Moving the slider, or typing a number and pressing
     * Enter, calls the bean's setter; a property change fired by the bean updates the row.
     */
    public static JPanel getBeanPanel(Object bean) {
        Map<String, PropertyDescriptor> properties = new HashMap<>();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(bean.getClass());
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
            properties.put(property.getName(), property);
        }

        JPanel panel = new JPanel(new GridBagLayout());
        Map<String, DecimalRow> rows = new HashMap<>();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        for (Field field : bean.getClass().getDeclaredFields()) {
            DisplayName displayName = field.getAnnotation(DisplayName.class);
            if (displayName == null) {
                continue;
            }
            DecimalRow row = new DecimalRow(bean, field, properties.get(field.getName()));
            rows.put(field.getName(), row);

            c.gridy = rows.size();
            c.gridx = 0;
            c.weightx = 0.0;
            panel.add(new JLabel(displayName.value()), c);
            if (row.slider != null) {
                c.gridx = 1;
                c.weightx = 1.0;
                panel.add(row.slider, c);
            }
            c.gridx = 2;
            c.weightx = 0.0;
            panel.add(row.textField, c);
        }

        // The bean's own property change events keep each row in step with the bean.
        PropertyChangeListener listener = evt -> {
            DecimalRow row = rows.get(evt.getPropertyName());
            if (row != null) {
                row.show();
            }
        };
        for (EventSetDescriptor eventSet : beanInfo.getEventSetDescriptors()) {
            if (eventSet.getListenerType() == PropertyChangeListener.class) {
                invoke(eventSet.getAddListenerMethod(), bean, listener);
            }
        }
        return panel;
    }

    private static Object invoke(Method method, Object bean, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(method.getName() + " failed", e);
        }
    }

    /**
     * One row editing a double property, bounded by @DecimalMin and @DecimalMax.
     */
    private static class DecimalRow {

        private final Object bean;
        private final PropertyDescriptor property;
        private final BigDecimal min;
        private final BigDecimal max;
        private final BigDecimal step;
        private final String unit;
        private final JSlider slider;
        private final JTextField textField = new JTextField(12);
        /**
         * Set while the row shows the bean's value, so the slider's own change event does not
         * call the setter again.
         */
        private boolean updating;

        DecimalRow(Object bean, Field field, PropertyDescriptor property) {
            this.bean = bean;
            this.property = property;
            DecimalMin decimalMin = field.getAnnotation(DecimalMin.class);
            DecimalMax decimalMax = field.getAnnotation(DecimalMax.class);
            DecimalStep decimalStep = field.getAnnotation(DecimalStep.class);
            Unit unitAnnotation = field.getAnnotation(Unit.class);
            Presentation presentation = field.getAnnotation(Presentation.class);
            this.min = decimalMin == null ? null : new BigDecimal(decimalMin.value());
            this.max = decimalMax == null ? null : new BigDecimal(decimalMax.value());
            this.step = decimalStep == null ? null : new BigDecimal(decimalStep.value());
            this.unit = unitAnnotation == null ? null : unitAnnotation.value();

            if (presentation != null && presentation.slider()) {
                // Position k stands for min + k * step, e.g. 0..59900 for 10 MHz..6 GHz in 100 kHz.
                this.slider = new JSlider(0, this.max.subtract(this.min).divide(this.step, 0, RoundingMode.FLOOR).intValue());
                this.slider.setName(field.getName());
                this.slider.addChangeListener(e -> {
                    if (!this.updating) {
                        setValue(this.min.add(this.step.multiply(BigDecimal.valueOf(this.slider.getValue()))).doubleValue());
                    }
                });
            } else {
                this.slider = null;
            }
            this.textField.setName(field.getName());
            this.textField.addActionListener(e -> enter());
            show();
        }

        /**
         * Takes the typed number, with or without the unit. Text that is no number, or a value
         * outside the range, is refused and the field shows the current value again.
         */
        private void enter() {
            String text = this.textField.getText().trim();
            if (this.unit != null && text.endsWith(this.unit)) {
                text = text.substring(0, text.length() - this.unit.length()).trim();
            }
            double value;
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                show();
                return;
            }
            if (Double.isNaN(value) || (this.min != null && value < this.min.doubleValue())
                    || (this.max != null && value > this.max.doubleValue())) {
                show();
                return;
            }
            setValue(value);
        }

        private void setValue(double value) {
            invoke(this.property.getWriteMethod(), this.bean, value);
            show();
        }

        /**
         * Shows the bean's current value in the slider and the text field.
         */
        void show() {
            double value = ((Number) invoke(this.property.getReadMethod(), this.bean)).doubleValue();
            this.updating = true;
            try {
                if (this.slider != null) {
                    this.slider.setValue(BigDecimal.valueOf(value).subtract(this.min)
                            .divide(this.step, 0, RoundingMode.HALF_UP).intValue());
                }
                String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
                this.textField.setText(this.unit == null ? text : text + " " + this.unit);
            } finally {
                this.updating = false;
            }
        }
    }
}
