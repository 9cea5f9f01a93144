/*
 * Caches DtaEtiTyp rows via ETTQRY/IQRE; getAll filters them by the equally named elements of the
 * key.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiTyp;

/**
 * Etikettentypen eines Buchungskreises (mit geerbten) (ETTQRY/IQRE).
 */
public class EtiTypCache extends AbstractCache<DtaEtiTyp> {

	public EtiTypCache() {
		super("ETTQRY", "IQRE", MessageFactory.qryEttReq, MessageFactory.qryEttResp);
	}
}
