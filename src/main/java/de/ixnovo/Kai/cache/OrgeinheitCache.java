/*
 * Declares the organisational-unit cache for query "ORGQRY" in mode "BULK"; the request entry is
 * the shared qryBulkReq, and the response entry is qryOrgResp.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaOrgEinheit;

/**
 * Organisationseinheiten eines Mandanten (ORGQRY/BULK).
 */
public class OrgeinheitCache extends AbstractCache<DtaOrgEinheit> {

	public OrgeinheitCache() {
		super("ORGQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryOrgResp);
	}
}
