package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRubrik;

/**
 * Rubriken eines Mandanten (RBKQRY/BULK).
 */
public class RubrikCache extends AbstractCache<DtaRubrik> {

	public RubrikCache() {
		super("RBKQRY", "BULK", MessageFactory.qryBulkReq, MessageFactory.qryRbkResp);
	}

	/**
	 * Der Server führt Änderungen an Rubriken (RBKPUT) unter dem Namen "StapelCache"
	 * (Application.RUBRIK_CACHENAME).
	 */
	@Override
	protected String getVersionName() {
		return "StapelCache";
	}
}
