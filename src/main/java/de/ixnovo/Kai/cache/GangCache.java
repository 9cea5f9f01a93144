/*
 * Caches DtaGang rows via GANGQRY/IQRY; a failed query raises a RuntimeException with the server
 * message.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGang;

/**
 * Gänge einer Inventur (GANGQRY/IQRY).
 */
public class GangCache extends AbstractCache<DtaGang> {

	public GangCache() {
		super("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp);
	}
}
