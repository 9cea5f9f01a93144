/*
 * Two document category constants, INV and ANL.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum DocumentCategory {
    INV,
    ANL
}
