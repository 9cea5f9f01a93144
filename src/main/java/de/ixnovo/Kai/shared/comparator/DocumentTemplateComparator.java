/*
 * A lazily created singleton Comparator for DocumentTemplate. It orders first by doctype in
 * declaration order (STANDARD, PUBLIC, PRIVATE). STANDARD templates are then ordered by templateid
 * only. Others go by name, then filename, both ignoring case, then templateid.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.util.Comparator;

public class DocumentTemplateComparator implements Comparator {
    private static DocumentTemplateComparator instance = null;

    @Override
    public int compare(Object o1, Object o2) {
        return compare((DocumentTemplate)o1, (DocumentTemplate)o2);
    }

    private DocumentTemplateComparator() {
    }

    public int compare(DocumentTemplate dt1, DocumentTemplate dt2) {
        // A null first argument always sorts before the other.
        if (dt1 == null)
            return -1;
        if (dt2 == null)
            return 1;

        // Templates unterschiedlicher Dokumenttypen werden nicht weiter verglichen
        if (dt1.getDoctype() != dt2.getDoctype())
            return dt1.getDoctype().compareTo(dt2.getDoctype());

        // Both templates share a doctype here, so one check covers both.
        if (dt1.getDoctype() == DocumentType.STANDARD)
            return dt1.getTemplateid().compareTo(dt2.getTemplateid());

        // Example: names "Liste" and "LISTE" tie at 0, so the filenames decide; if those tie too,
        // templateid does.
        int result = dt1.getName().compareToIgnoreCase(dt2.getName());
        if (result == 0) {
            result = dt1.getFilename().compareToIgnoreCase(dt2.getFilename());
            if (result == 0)
                return dt1.getTemplateid().compareTo(dt2.getTemplateid());
        }

        return result;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    static synchronized public DocumentTemplateComparator getInstance() {
        if (instance == null)
            instance = new DocumentTemplateComparator();
        return instance;
    }
}
