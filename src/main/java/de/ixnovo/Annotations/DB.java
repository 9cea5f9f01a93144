package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Types;

/**
 * Datenbankspalte eines Pojo-Felds. name: Spaltenname (leer = Feldname), b2name: Name des
 * Datenelements, converter: DBDataConverter.class heißt kein Konverter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DB {
    String name() default "";
    String b2name() default "";
    int len() default 0;
    int scale() default 0;
    int jdbcType() default Types.VARCHAR;
    boolean nullValues() default true;
    boolean readOnly() default false;
    Class<? extends DBDataConverter> converter() default DBDataConverter.class;
}
