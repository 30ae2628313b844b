/*
 * Runtime annotation for methods or fields that names one class.
 */
package com.lanlelin.aspectjutil.eventmanager.label;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention (RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD, ElementType.FIELD})
public @interface EventTrigger {
    // Required, having no default, so every use must name a class.
    Class<?> value();
}
