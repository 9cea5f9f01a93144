/*
 * Declares the quantity-unit cache for query "MENQRY" in mode "BULK"; it shares
 * MessageFactory.qryBulkReq, so only the response entry qryMenResp sets it apart.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMengenEinheit;

/**
 * Mengeneinheiten eines Mandanten (MENQRY/BULK).
 */
public class MengeneinheitCache extends AbstractCache<DtaMengenEinheit> {

	public MengeneinheitCache() {
		super("MENQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryMenResp);
	}
}
