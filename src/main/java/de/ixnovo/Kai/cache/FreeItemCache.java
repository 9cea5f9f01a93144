package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaFreeItem;

/**
 * Definitionen der Freien Felder eines Buchungskreises und des Buchungskreises 0000 (FIDQRY/BULK).
 */
public class FreeItemCache extends AbstractCache<DtaFreeItem> {

	public FreeItemCache() {
		super("FIDQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryFreeItemResp);
	}
}
