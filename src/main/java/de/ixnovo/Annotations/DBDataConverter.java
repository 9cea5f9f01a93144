package de.ixnovo.Annotations;

/**
 * Wandelt einen Pojo-Wert in den Datenbankwert und zurück. Implementierungen brauchen einen
 * öffentlichen Konstruktor ohne Parameter.
 */
public interface DBDataConverter {
    Object toDB(Object javaValue);

    Object fromDB(Object dbValue);
}
