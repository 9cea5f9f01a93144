/*
 * Empty implementation that adds nothing beyond what AbstractKaiServiceImpl already supplies.
 */
package de.ixnovo.Kai.server.services.inventurService;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class InventurServiceImpl extends AbstractKaiServiceImpl implements InventurService {
}
