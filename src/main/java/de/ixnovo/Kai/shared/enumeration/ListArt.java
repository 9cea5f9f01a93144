/*
 * List kinds whose toString gives German display labels, with umlauts written as Unicode escapes.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ListArt {
    BESTAND,
    AENDERUNG,
    ZUGANG,
    ABGANG,
    ERFASST,
    LETZTEINV,
    LETZTESTAT;

    @Override
    public String toString() {
        // Every constant has its own case; default falls back to the constant name for any
        // constant added without a label.
        switch (this) {
            case BESTAND:      return "Bestand";
            case AENDERUNG:    return "\u00c4nderung";
            case ZUGANG:       return "Zugang";
            case ABGANG:       return "Abgang";
            case ERFASST:      return "Erfasst";
            case LETZTEINV:    return "Letzte Inventur";
            case LETZTESTAT:   return "Letzte Status\u00e4nderung";
            default: return name();
        }
    }
}
