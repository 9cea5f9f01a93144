package de.ixnovo.DataItems;

/**
 * Liefert den aktuell gewählten Formatierer.
 */
public interface IFormatterFactory {
    IFormatter getFormatter();

    void setFormatter(String className);
}
