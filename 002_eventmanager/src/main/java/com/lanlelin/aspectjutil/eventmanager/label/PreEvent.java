package com.lanlelin.aspectjutil.eventmanager.label;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Same members and defaults as OnEvent; only the annotation type differs.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface PreEvent {
    public Class<?>[] value();
    public boolean amongInstancesInThread() default true;
    public int[] orderForEachEvent() default {}; // orderForEachEvent[i] is the order for the i-th entry of value.
}
