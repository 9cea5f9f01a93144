/*
 * Caches DtaEtiLay rows via ETLQRY/IQRE; CacheManager instantiates it reflectively through the
 * no-argument constructor.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiLay;

/**
 * Etikettenlayouts eines Etikettentyps (mit geerbten) (ETLQRY/IQRE).
 */
public class EtiLayCache extends AbstractCache<DtaEtiLay> {

	public EtiLayCache() {
		super("ETLQRY", "IQRE", MessageFactory.qryEtlReq, MessageFactory.qryEtlResp);
	}
}
