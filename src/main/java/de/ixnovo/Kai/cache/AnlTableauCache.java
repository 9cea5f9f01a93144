/*
 * Caches DtaAnlTab rows fetched page by page via ATBQRY/IQRY, grouped by the request search key.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTab;

/**
 * Anlagentableaus eines Buchungskreises (ATBQRY/IQRY).
 */
public class AnlTableauCache extends AbstractCache<DtaAnlTab> {

	public AnlTableauCache() {
		super("ATBQRY", "IQRY", MessageFactory.qryAnlTabReq, MessageFactory.qryAnlTabResp);
	}
}
