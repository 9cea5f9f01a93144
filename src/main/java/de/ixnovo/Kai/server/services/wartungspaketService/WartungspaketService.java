/*
 * Declares no methods; it serves only as a service type.
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

public interface WartungspaketService {
}
