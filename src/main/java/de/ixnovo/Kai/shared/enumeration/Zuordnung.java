/*
 * Six single-letter constants; their ordinal follows declaration order.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum Zuordnung {
    O,
    X,
    F,
    N,
    K,
    A
}
