/*
 * Caches DtaAbiStamm rows per search key via ABIQRY/IQRY; CacheManager builds it through this
 * no-argument constructor.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStamm;

/**
 * Inventuren eines Buchungskreises (ABIQRY/IQRY).
 */
public class AbiStammCache extends AbstractCache<DtaAbiStamm> {

	public AbiStammCache() {
		super("ABIQRY", "IQRY", MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp);
	}
}
