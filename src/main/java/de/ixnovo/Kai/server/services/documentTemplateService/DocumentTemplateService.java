package de.ixnovo.Kai.server.services.documentTemplateService;

/**
 * Declares no operations.
 */
public interface DocumentTemplateService {

}
