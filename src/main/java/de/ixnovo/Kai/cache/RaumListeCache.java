/*
 * Declares the room-list cache for query "RLSTQRY" in mode "IQRY", with its own request entry
 * qryRlstReq and response entry qryRlstResp.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRaumListe;

/**
 * Raumliste eines Gangs (RLSTQRY/IQRY).
 */
public class RaumListeCache extends AbstractCache<DtaRaumListe> {

	public RaumListeCache() {
		super("RLSTQRY", "IQRY", MessageFactory.qryRlstReq, MessageFactory.qryRlstResp);
	}
}
