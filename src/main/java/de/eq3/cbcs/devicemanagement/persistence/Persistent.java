package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public getter whose value is stored with the object; {@link #value()} is its position in the stored
 * sequence (ascending). See {@link Annotated}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Persistent {
    /**
     * The position in the stored sequence. Two getters of one class with the same value leave only
     * one of them in Annotated.
     */
    int value();
}
