/*
 * DocumentTemplateComparator sorts by this declaration order, STANDARD first.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum DocumentType {
    STANDARD,
    PUBLIC,
    PRIVATE;
}
