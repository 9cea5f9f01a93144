/*
 * Caches DtaEtiPos rows via ETPQRY/IQRE, dropping all loaded search keys when the server's cache
 * version changes.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiPos;

/**
 * Positionen eines Etikettenlayouts (mit geerbten) (ETPQRY/IQRE).
 */
public class EtiPosCache extends AbstractCache<DtaEtiPos> {

	public EtiPosCache() {
		super("ETPQRY", "IQRE", MessageFactory.qryEtpReq, MessageFactory.qryEtpResp);
	}
}
