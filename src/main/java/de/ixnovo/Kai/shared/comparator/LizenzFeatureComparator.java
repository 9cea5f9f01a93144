/*
 * A lazily created singleton Comparator that orders LizenzFeature objects by the natural order of
 * their id. A null first argument sorts before the other.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzFeature;

import java.util.Comparator;

public class LizenzFeatureComparator implements Comparator {
    private static LizenzFeatureComparator instance = null;

    @Override
    public int compare(Object o1, Object o2) {
        return compare((LizenzFeature)o1, (LizenzFeature)o2);
    }

    private LizenzFeatureComparator() {
    }

    public int compare(LizenzFeature lf1, LizenzFeature lf2) {
        if (lf1 == null)
            return -1;
        if (lf2 == null)
            return 1;
        int result = lf1.getId().compareTo(lf2.getId());
        return result;
    }

    /**
     * Synchronized on the class so that concurrent first calls share one instance.
     */
    static synchronized public LizenzFeatureComparator getInstance() {
        if (instance == null)
            instance = new LizenzFeatureComparator();
        return instance;
    }

}
