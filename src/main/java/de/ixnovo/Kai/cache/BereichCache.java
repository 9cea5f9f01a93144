/*
 * Caches DtaBereich rows via BERQRY/BULK, using the shared bulk request whose search key is filled
 * by field name.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaBereich;

/**
 * Bereiche der Organisationseinheiten eines Mandanten (BERQRY/BULK).
 */
public class BereichCache extends AbstractCache<DtaBereich> {

	public BereichCache() {
		super("BERQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryBereichResp);
	}
}
