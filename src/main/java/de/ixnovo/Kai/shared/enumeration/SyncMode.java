/*
 * Three synchronisation mode constants: NETWORK, FILEIMP and FILEEXP.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum SyncMode {
    NETWORK,
    FILEIMP,
    FILEEXP
}
