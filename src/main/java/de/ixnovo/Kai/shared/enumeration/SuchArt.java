/*
 * Three single-letter constants; their ordinal follows declaration order.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum SuchArt {
    I,
    M,
    A
}
