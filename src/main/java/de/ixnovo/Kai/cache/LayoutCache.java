/*
 * Declares the layout-definition cache by passing AbstractCache the query "LAYQRY" and the mode
 * "IQRX", the only mode of its kind here, with its MessageFactory entries.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaLayoutDef;

/**
 * Layoutdefinitionen eines Buchungskreises (mit geerbten) (LAYQRY/IQRX).
 */
public class LayoutCache extends AbstractCache<DtaLayoutDef> {

	public LayoutCache() {
		super("LAYQRY", "IQRX", MessageFactory.qryLayoutDefReq, MessageFactory.qryLayoutDefResp);
	}
}
