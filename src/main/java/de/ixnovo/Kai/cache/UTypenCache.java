package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaUType;

/**
 * Untertypen eines Buchungskreises und des Buchungskreises 0000 (UTYQRY/BULK).
 */
public class UTypenCache extends AbstractCache<DtaUType> {

	public UTypenCache() {
		super("UTYQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryUTypeResp);
	}
}
