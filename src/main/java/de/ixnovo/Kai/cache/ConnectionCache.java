/*
 * Caches DtaConnection rows via CONQRY/IQRY; rows are cloned from each response page before being
 * kept.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaConnection;

/**
 * Verbindungen eines Buchungskreises (CONQRY/IQRY).
 */
public class ConnectionCache extends AbstractCache<DtaConnection> {

	public ConnectionCache() {
		super("CONQRY", "IQRY", MessageFactory.qryConnectionReq, MessageFactory.qryConnectionResp);
	}
}
