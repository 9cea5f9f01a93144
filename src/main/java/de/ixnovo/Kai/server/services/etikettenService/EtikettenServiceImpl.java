/*
 * Implements that interface, taking all behavior from the shared service base class.
 */
package de.ixnovo.Kai.server.services.etikettenService;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class EtikettenServiceImpl extends AbstractKaiServiceImpl implements EtikettenService {
}
