/*
 * Caches DtaAbiBereich rows loaded through ABBQRY/IQRY, reloaded whenever the server's version
 * named "AbiBereichCache" changes.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiBereich;

/**
 * Bereiche einer Inventur (Schlüssel: Inventur) (ABBQRY/IQRY).
 */
public class AbiBereichCache extends AbstractCache<DtaAbiBereich> {

	public AbiBereichCache() {
		super("ABBQRY", "IQRY", MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp);
	}
}
