/*
 * Caches DtaGebaeude rows via GEBQRY/BULK; a page shorter than the response row array ends
 * loading.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGebaeude;

/**
 * Gebäude eines Mandanten (GEBQRY/BULK).
 */
public class GebaeudeCache extends AbstractCache<DtaGebaeude> {

	public GebaeudeCache() {
		super("GEBQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryGebResp);
	}
}
