/*
 * Class-level marker annotation carrying one boolean option that is off unless set.
 */
package com.lanlelin.aspectjutil.eventmanager.label;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for reflection; subclasses inherit it.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target(value=ElementType.TYPE)
@Inherited
public @interface EventListener {
    boolean gcSubject() default false;
}
