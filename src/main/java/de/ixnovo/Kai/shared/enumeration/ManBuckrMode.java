/*
 * Mode constants passed to the compact permission lookups in UserService.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ManBuckrMode {
    ALL,
    OFFLINE,
    SYNC,
    ADMIN,
    ADMIN_MIT_EREIGNISPROTOKOLL,
    ANLBU
}
