package de.ixnovo.Kai.utils.comparator;

import java.util.Comparator;
import java.util.Map;

public class AnlComboComparator implements Comparator {

    private Map origMap;

    @Override
    public int compare(Object o1, Object o2) {
        return compare((String) o1, (String) o2);
    }

    public AnlComboComparator(Map origMap) {
        this.origMap = origMap;
    }

    /**
     * Orders keys by their descriptions in origMap. Keys without a description sort before keys
     * with one.
     */
    public int compare(String e1, String e2) {
        String desc1 = (String) origMap.get(e1);
        String desc2 = (String) origMap.get(e2);
        if (desc1 != null && desc2 != null) {
            return desc1.compareTo(desc2);
        }
        if (desc1 == null) {
            return desc2 == null ? 0 : -1;
        }
        return 1;
    }

}
