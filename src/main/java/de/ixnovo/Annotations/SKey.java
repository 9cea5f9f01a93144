/*
 * Field annotation, kept at run time for reflection, that names the search keys a pojo field
 * belongs to.
 */
package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feld der Suchschlüssel mit den angegebenen Namen.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SKey {
    /**
     * Has no default, so every use of the annotation must give it.
     */
    String[] namen();
    int keyPos() default 0;
}
