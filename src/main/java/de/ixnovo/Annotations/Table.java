package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tabelle eines Pojos. value oder name ist der Tabellenname zum Lesen, updateName (falls gesetzt)
 * die Tabelle zum Schreiben.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String value() default "";
    String name() default "";
    String updateName() default "";
}
