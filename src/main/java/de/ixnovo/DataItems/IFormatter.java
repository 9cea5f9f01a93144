package de.ixnovo.DataItems;

/**
 * Formatiert Eingaben und Ausgaben eines B2DataElementFormatItem.
 */
public interface IFormatter {
    String formatOutput(String s);

    String parseInput(String s);

    int getSize();
}
