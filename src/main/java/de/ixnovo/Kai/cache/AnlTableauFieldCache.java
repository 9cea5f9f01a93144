/*
 * Caches DtaAnlTabField rows via ATFQRY/IQRY; renaming the class changes the server version name
 * it checks.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTabField;

/**
 * Felder eines Anlagentableaus (ATFQRY/IQRY).
 */
public class AnlTableauFieldCache extends AbstractCache<DtaAnlTabField> {

	public AnlTableauFieldCache() {
		super("ATFQRY", "IQRY", MessageFactory.qryAnlTabFieldsReq, MessageFactory.qryAnlTabFieldsResp);
	}
}
