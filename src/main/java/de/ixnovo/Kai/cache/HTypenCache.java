package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaHType;

/**
 * Haupttypen eines Buchungskreises und des Buchungskreises 0000 (HTYQRY/BULK).
 */
public class HTypenCache extends AbstractCache<DtaHType> {

	public HTypenCache() {
		super("HTYQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryHTypeResp);
	}
}
