/*
 * Declares the inventory-number cache by passing AbstractCache the query "INUQRY", the mode "IQRY"
 * and its MessageFactory request and response entries.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaInvNum;

/**
 * Inventarnummern eines Untertyps (INUQRY/IQRY).
 */
public class InvNumCache extends AbstractCache<DtaInvNum> {

	public InvNumCache() {
		super("INUQRY", "IQRY", MessageFactory.qryInvNumReq, MessageFactory.qryInvNumResp);
	}
}
