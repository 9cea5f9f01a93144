package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaTabellen;

/**
 * Tabelleneinträge eines Buchungskreises und des Buchungskreises 0000 (TABQRY/BULK).
 */
public class TabellenCache extends AbstractCache<DtaTabellen> {

	public TabellenCache() {
		super("TABQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryTabResp);
	}
}
