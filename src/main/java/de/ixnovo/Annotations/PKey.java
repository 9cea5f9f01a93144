/*
 * Field annotation, kept at run time for reflection, that marks a pojo field as part of the
 * primary key.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feld des Primärschlüssels; identity = technischer Schlüssel (Identity-Spalte).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PKey {
    int keyPos() default 0;
    /**
     * Defaults to false, so a key field counts as an identity column only when this is set.
     */
    boolean identity() default false;
}
