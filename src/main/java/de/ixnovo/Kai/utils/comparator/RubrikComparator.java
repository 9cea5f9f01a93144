/*
 * Orders DtaRubrik objects by the sort key that Methods.getRubrikSortKey builds for the configured
 * sort type, comparing the trimmed keys as plain strings.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaRubrik;

import java.util.Comparator;

public class RubrikComparator implements Comparator {

    private String sortType;

    @Override
    public int compare(Object o1, Object o2) {
        return compare((DtaRubrik) o1, (DtaRubrik) o2);
    }

    public RubrikComparator(String sortType) {
        this.sortType = sortType;
    }

    public int compare(DtaRubrik o1, DtaRubrik o2) {
        // sortType must not be null, because it is trimmed on every comparison.
        String sortkey1 = Methods.getRubrikSortKey(o1, sortType.trim());
        String sortkey2 = Methods.getRubrikSortKey(o2, sortType.trim());
        return sortkey1.trim().compareTo(sortkey2.trim());
    }

}
