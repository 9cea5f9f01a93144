/*
 * Declares the counting-list cache for query "ZLSTQRY" in mode "IQRY", with its own request entry
 * qryZlstReq and response entry qryZlstResp.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaZaehlListe;

/**
 * Zählliste eines Gangs (ZLSTQRY/IQRY).
 */
public class ZaehllisteCache extends AbstractCache<DtaZaehlListe> {

	public ZaehllisteCache() {
		super("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp);
	}
}
