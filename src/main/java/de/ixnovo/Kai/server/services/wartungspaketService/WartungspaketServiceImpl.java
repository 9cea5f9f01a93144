/*
 * Inherits everything from the shared base service and adds nothing.
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class WartungspaketServiceImpl extends AbstractKaiServiceImpl implements WartungspaketService {
}
