/*
 * Declares an empty service contract that has no operations yet.
 */
package de.ixnovo.Kai.server.services.inventurService;

public interface InventurService {
}
