/*
 * Declares the room cache for query "RAUQRY" in mode "BULK", with the shared bulk request and the
 * response entry qryRauResp.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRaum;

/**
 * Räume eines Mandanten (RAUQRY/BULK).
 */
public class RaumCache extends AbstractCache<DtaRaum> {

	public RaumCache() {
		super("RAUQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryRauResp);
	}
}
