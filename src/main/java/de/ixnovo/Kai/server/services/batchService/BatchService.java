/*
 * Marker interface for the batch service; it declares no methods.
 */
package de.ixnovo.Kai.server.services.batchService;

public interface BatchService {

}
