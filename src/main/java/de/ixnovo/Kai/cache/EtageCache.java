/*
 * Caches DtaEtage rows via ETAQRY/BULK with the shared bulk request prototype.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtage;

/**
 * Etagen eines Mandanten (ETAQRY/BULK).
 */
public class EtageCache extends AbstractCache<DtaEtage> {

	public EtageCache() {
		super("ETAQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryEtaResp);
	}
}
