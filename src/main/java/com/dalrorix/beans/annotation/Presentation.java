package com.dalrorix.beans.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a bean panel presents a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Presentation {
    /**
     * Adds a slider over the field's DecimalMin..DecimalMax range in DecimalStep steps.
     */
    boolean slider() default false;
}
