/*
 * A lazily created singleton Comparator that orders LizenzVersion objects by the natural order of
 * their id. A null first argument sorts before the other.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzVersion;

import java.util.Comparator;

public class LizenzVersionComparator implements Comparator {
    private static LizenzVersionComparator instance = null;

    @Override
    public int compare(Object o1, Object o2) {
        return compare((LizenzVersion)o1, (LizenzVersion)o2);
    }

    private LizenzVersionComparator() {
    }

    public int compare(LizenzVersion lv1, LizenzVersion lv2) {
        if (lv1 == null)
            return -1;
        if (lv2 == null)
            return 1;
        int result = lv1.getId().compareTo(lv2.getId());
        return result;
    }

    /**
     * Synchronized on the class so that concurrent first calls share one instance.
     */
    static synchronized public LizenzVersionComparator getInstance() {
        if (instance == null)
            instance = new LizenzVersionComparator();
        return instance;
    }

}
