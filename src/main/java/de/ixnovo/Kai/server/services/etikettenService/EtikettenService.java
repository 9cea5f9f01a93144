/*
 * Declares a service interface that defines no methods.
 */
package de.ixnovo.Kai.server.services.etikettenService;

public interface EtikettenService {}
