/*
 * Builds the standard document templates once, while the class loads. The static block reads the
 * resource /documenttemplates/doctemplates.lst line by line. For each non-blank name it loads that
 * template file, reads its OOXML package properties with Apache POI, and derives the id, name and
 * category from the file name. The results go into a static TreeSet ordered by
 * DocumentTemplateComparator, so entries that compare equal are kept once. Any I/O or package
 * format error aborts class initialisation.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;
import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * Dokumenttemplates; die Standardtemplates werden beim Laden der Klasse aus den Ressourcen erzeugt.
 */
public class DocumentTemplateServiceImpl extends AbstractKaiServiceImpl implements DocumentTemplateService {

    /**
     * Shared by all instances; the comparator decides both the ordering and which templates count
     * as duplicates.
     */
    private static final Set defaultDocumentTemplateList = new TreeSet(DocumentTemplateComparator.getInstance());

    static {
        // If the list resource is absent, the stream is null and the set simply stays empty.
        try (InputStream doctemplates = Const.class.getResourceAsStream("/documenttemplates/doctemplates.lst")) {
            if (doctemplates != null) {
                try (InputStream buffer = new BufferedInputStream(doctemplates); BufferedReader reader = new BufferedReader(new InputStreamReader(buffer))) {
                    // nun die Templates erzeugen
                    String filename;
                    while ((filename = reader.readLine()) != null) {
                        // Whitespace is trimmed and blank lines are skipped, so padded or empty
                        // lines in the list are harmless.
                        filename = filename.trim();
                        if (!filename.isEmpty())
                            defaultDocumentTemplateList.add(createDefaultDocumentTemplate("/documenttemplates/", filename));
                    }
                }
            }
        } catch (IOException ioerr) {
            // Rethrowing unchecked from a static initialiser makes class loading fail, so the
            // service class cannot be used.
            throw new RuntimeException(ioerr);
        }

    }

    private static DocumentTemplate createDefaultDocumentTemplate(final String path, final String filename) throws IOException {

        try (InputStream in = Const.class.getResourceAsStream(path + filename)) {
            // The whole file is buffered so its bytes can be parsed as a package and its size
            // recorded as filesize.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            final ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());
            final DocumentTemplate dt = new DocumentTemplate();
            initDocumentTemplate(bais, dt);
            // Names must look like A_B_Name.ext: limit 3 gives ["A", "B", "Name.ext"], so
            // templateid is "STANDARD-A_B" and name is "Name"; A must be a DocumentCategory
            // constant, or valueOf throws.
            String[] tmp = filename.split("_", 3);
            dt.setTemplateid("STANDARD-" + tmp[0] + "_" + tmp[1]);
            tmp[2] = tmp[2].substring(0, tmp[2].lastIndexOf("."));
            dt.setName(tmp[2]);
            dt.setFilename(filename);
            dt.setSubscribed(Boolean.FALSE);
            dt.setDoccat(DocumentCategory.valueOf(tmp[0]));
            dt.setDoctype(DocumentType.STANDARD);
            // A fixed author string overwrites whatever author initDocumentTemplate read from the
            // package.
            dt.setAuthor("Musterfirma GmbH");
            dt.setFilesize((long) out.size());
            return dt;
        }
    }

    private static void initDocumentTemplate(InputStream inputstream, DocumentTemplate dt) {
        try {
            // Sets POI's static minimum inflate ratio to 0, so packages with any compression ratio
            // are accepted; this applies to all later ZipSecureFile use in the process.
            ZipSecureFile.setMinInflateRatio(0);
            OPCPackage opp = OPCPackage.open(inputstream);
            try {
                // alte values löschen
                dt.setTitle(null);
                dt.setDescription(null);
                dt.setLastmodifieddate(null);
                dt.setAuthor(null);
                PackageProperties props = opp.getPackageProperties();
                props.getTitleProperty().ifPresent(n -> dt.setTitle(n));
                props.getDescriptionProperty().ifPresent(d -> dt.setDescription(d));
                // der letzte Autor ist wichtiger als der erste
                Optional<Date> mDate = props.getModifiedProperty();
                // A modified date takes precedence; the author is then last-modified-by, falling
                // back to creator.
                if (mDate.isPresent()) {
                    dt.setLastmodifieddate(new Timestamp(mDate.get().getTime()));
                    Optional<String> cuser = props.getLastModifiedByProperty();
                    if (cuser.isPresent())
                        dt.setAuthor(cuser.get());
                    else
                        props.getCreatorProperty().ifPresent(cf -> dt.setAuthor(cf));
                } else {
                    // kein Änderungsdatum vorhanden, nur ein Erstellungsdatum
                    Optional<Date> cDate = props.getCreatedProperty();
                    // The creator is preferred here, with last-modified-by as fallback; if neither
                    // date exists, both date and author stay null.
                    if (cDate.isPresent()) {
                        // When there is only a creation date, the creation date becomes the
                        // last-modified date.
                        dt.setLastmodifieddate(new Timestamp(cDate.get().getTime()));
                        Optional<String> cuser = props.getCreatorProperty();
                        if (cuser.isPresent())
                            dt.setAuthor(cuser.get());
                        else
                            props.getLastModifiedByProperty().ifPresent(lm -> dt.setAuthor(lm));
                    }
                }
            } finally {
                // Closing in finally releases the package even when reading a property throws.
                opp.close();
            }
        } catch (InvalidFormatException | IOException e) {
            // Invalid or unreadable packages become unchecked exceptions. During class loading this aborts
            // initialisation.
            throw new RuntimeException(e);
        }
    }

}
