package com.lanlelin.aspectjutil.eventmanager.label;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention (RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface OnEvent {
    public Class<?>[] value();
    public boolean amongInstancesInThread() default true;
    // Defaults to empty, so omitting it supplies no order for any listed event.
    public int[] orderForEachEvent() default {}; // orderForEachEvent[i] is the order for the i-th entry of value.
}
