package de.ixnovo.Kai.server.services.batchService;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cancel set is concurrent, so threads can add and remove jobs without locking.
 */
public class BatchServiceImpl extends AbstractKaiServiceImpl implements BatchService {

    /**
     * Liste aller Jobs, die zum Abbruch vorgesehen sind.
     */
    private Set cancelBatchJobSet = ConcurrentHashMap.newKeySet();

}
