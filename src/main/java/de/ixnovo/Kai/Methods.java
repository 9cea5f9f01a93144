/*
 * Static helpers for the inventory application, covering four jobs: building change-history
 * entries, allocating inventory and template numbers, computing control numbers for inventory
 * walks, and converting license text. getDiffs pairs an old and a new record field by field. It
 * joins location, organisation, type and asset parts into combined strings, then passes the
 * concatenated free-field text to getFIDiffs. getFIDiffs skips fields of rubrics whose visibility
 * formula, evaluated through isRubrikSichtbar and calcRubrikSichtbarkeit, yields N.
 * createNewNumber routes to template or inventory numbering; the inventory path reads
 * Buchungskreis settings, takes the highest used number and moves past numbers reserved in walk
 * and counting lists. Shared state is limited to public static maps filled once in static blocks.
 */
package de.ixnovo.Kai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.client.barcodes.BarcodeLayout;
import de.ixnovo.Kai.client.barcodes.DruckerTyp;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.spring.PojoHelper;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;
import org.xml.sax.InputSource;

/**
 * Abstract and made up only of static members, so it serves as a namespace; the only shared state
 * is the public lookup maps and the useXMLDialog flag.
 */
public abstract class Methods
{
    public static boolean useXMLDialog;

    /**
     * Placeholder keys starting with @ mapped to German display labels. The raw LinkedHashMap
     * keeps iteration in the order the static block below puts the entries, so any list built from
     * it shows the fields in that order.
     */
    public static final Map fieldNameMappings = new LinkedHashMap();

    /**
     * History column names mapped to display labels. The field is final without an initializer, so
     * the static block right after must assign it exactly once. Some labels differ from
     * fieldNameMappings, e.g. EINHEIT is shown as Mengeneinheit and STANDORT is a single combined
     * entry.
     */
    public static final Map hisFieldNameMappings;
    /**
     * Runs after the initializer of fieldNameMappings because static initializers execute in
     * textual order, so that map already exists when put is called here.
     */
    static
    {
        fieldNameMappings.put("@BUCKR", "Buchungskreis");
        fieldNameMappings.put("@INVNUM", "Inventar-Nr.");
        fieldNameMappings.put("@FREMDSL", "Fremdschlüssel");
        fieldNameMappings.put("@BEZ", "Bezeichnung");
        fieldNameMappings.put("@BES", "Beschreibung");
        fieldNameMappings.put("@MENGE", "Menge");
        fieldNameMappings.put("@EINHEIT", "Einheit");
        fieldNameMappings.put("@STANDORT1", "Standort1");
        fieldNameMappings.put("@STANDORT2", "Standort2");
        fieldNameMappings.put("@STANDORT3", "Standort3");
        fieldNameMappings.put("@TYP", "Typ");
        fieldNameMappings.put("@UTYP", "Untertyp");
        fieldNameMappings.put("@ORGEINH", "Org.-Einheit");
        fieldNameMappings.put("@UEINH", "U.-Einheit");
        fieldNameMappings.put("@STATUS", "Status");
        fieldNameMappings.put("@ZUDAT", "Zugangsdatum");
        fieldNameMappings.put("@ABDAT", "Abgangsdatum");
        fieldNameMappings.put("@ABGRUND", "Grund für Abgang");
        fieldNameMappings.put("@VORLAGE", "Inventarmuster");
        fieldNameMappings.put("@APPLID", "Anlagenbuchhaltung");
        fieldNameMappings.put("@ANLKEY", "Anlagenschlüssel");
        fieldNameMappings.put("@NZUO", "nicht zuordnen");
        fieldNameMappings.put("@ISKOPPEL", "Koppelnummer");
        fieldNameMappings.put("@INVENTUR", "Inventur");
        fieldNameMappings.put("@LIDAT", "Datum letzte Inventur");
        fieldNameMappings.put("@ERDAT", "Datum Erfassung");
        fieldNameMappings.put("@STDAT", "Datum letzte Statusänderung");
        fieldNameMappings.put("@STUID", "Benutzer letzte Statusänderung");

        hisFieldNameMappings = new LinkedHashMap();
        hisFieldNameMappings.put("HAUSHALT", "Buchungskreis");
        hisFieldNameMappings.put("NUMMER", "Inventar-Nr.");
        hisFieldNameMappings.put("TYP", "Typ");
        hisFieldNameMappings.put("ORGANISATION", "Org.-Einheit");
        hisFieldNameMappings.put("STANDORT", "Standort");
        hisFieldNameMappings.put("INVMUSTER", "Vorlage");
        hisFieldNameMappings.put("BEZEICHNUNG", "Bezeichnung");
        hisFieldNameMappings.put("BESCHREIBUNG", "Beschreibung");
        hisFieldNameMappings.put("KZABGANG", "Status");
        hisFieldNameMappings.put("DATUMZUGANG", "Zugangsdatum");
        hisFieldNameMappings.put("DATUMABGANG", "Abgangsdatum");
        hisFieldNameMappings.put("MENGE", "Menge");
        hisFieldNameMappings.put("EINHEIT", "Mengeneinheit");
        hisFieldNameMappings.put("ANLKEY", "Anlagenschlüssel");
        hisFieldNameMappings.put("NOAANLBU", "nicht zuordnen");
        hisFieldNameMappings.put("ISKOPPELNUMMER", "Koppelnummer");
        hisFieldNameMappings.put("GRUNDABGANG", "Grund für Abgang");
        hisFieldNameMappings.put("ABINUMMER", "Inventur");
        hisFieldNameMappings.put("ZAEHLBEMERKUNG1", "Inventur-Bemerkung 1");
        hisFieldNameMappings.put("ZAEHLBEMERKUNG2", "Inventur-Bemerkung 2");
        hisFieldNameMappings.put("NACHBEMERKUNG", "Bemerkung Nachbearbeitung");
        hisFieldNameMappings.put("FREMDSCHLUESSEL", "Fremdschlüssel");
        hisFieldNameMappings.put("DATUMLETZTEINVENT", "Datum letzte Inventur");
        hisFieldNameMappings.put("DATUMSTATUSAEND", "Datum letzte Statusänderung");
        hisFieldNameMappings.put("USERIDSTATUSAEN", "Benutzer letzte Statusänderung");
    }

    public static final Map hisFieldNameMappings2;
    static
    {
        hisFieldNameMappings2 = new LinkedHashMap();
        hisFieldNameMappings2.put("HAUSHALT", "@BUCKR");
        hisFieldNameMappings2.put("NUMMER", "@INVNUM");
        hisFieldNameMappings2.put("TYP", "@TYP|@UTYP");
        hisFieldNameMappings2.put("ORGANISATION", "@ORGEINH|@UEINH");
        hisFieldNameMappings2.put("STANDORT", "@STANDORT1|@STANDORT2|@STANDORT3");
        hisFieldNameMappings2.put("INVMUSTER", "@VORLAGE");
        hisFieldNameMappings2.put("BEZEICHNUNG", "@BEZ");
        hisFieldNameMappings2.put("BESCHREIBUNG", "@BES");
        hisFieldNameMappings2.put("KZABGANG", "@STATUS");
        hisFieldNameMappings2.put("DATUMZUGANG", "@ZUDAT");
        hisFieldNameMappings2.put("DATUMABGANG", "@ABDAT");
        hisFieldNameMappings2.put("MENGE", "@MENGE");
        hisFieldNameMappings2.put("EINHEIT", "@EINHEIT");
        hisFieldNameMappings2.put("ANLKEY", "@ANLKEY");
        hisFieldNameMappings2.put("NOAANLBU", "@NZUO");
        hisFieldNameMappings2.put("ISKOPPELNUMMER", "@ISKOPPEL");
        hisFieldNameMappings2.put("GRUNDABGANG", "@ABGRUND");
        hisFieldNameMappings2.put("ABINUMMER", "@INVENTUR");
        hisFieldNameMappings2.put("FREMDSCHLUESSEL", "@FREMDSL");
        hisFieldNameMappings2.put("DATUMLETZTEINVENT", "@LIDAT");
        hisFieldNameMappings2.put("DATUMSTATUSAEND", "@STDAT");
        hisFieldNameMappings2.put("USERIDSTATUSAEN", "@STUID");
    }

    /**
     * Single-letter status codes mapped to labels; iteration keeps the insertion order A, U, L.
     */
    public static final Map inventarStatus = new LinkedHashMap();
    static
    {
        inventarStatus.put("A", "Abgang");
        inventarStatus.put("U", "ungeklärt");
        inventarStatus.put("L", "löschen");
    }
    
    /**
     * Holds the same codes as inventarStatus except L, so a list built from it offers no deletion
     * status.
     */
    public static final Map inventarStatusInventur = new LinkedHashMap();
    static
    {
        inventarStatusInventur.put("A", "Abgang");
        inventarStatusInventur.put("U", "ungeklärt");
    }

    /**
     * Treats oldValue as a key of the given digit count. The value is loaded into a temporary key
     * item, read back through toString, parsed as a long, incremented and formatted through the
     * same item. A null oldValue is handled as an empty string. Long.valueOf throws
     * NumberFormatException whenever the item's toString is not a plain integer.
     */
    public static String createNextKeyNr(String oldValue, int digits)
    {
        B2DataElementKeyItem temp = new B2DataElementKeyItem(digits, '9', '0', 1, false, false);
        if (oldValue == null)
            oldValue = "";
        temp.fromExternalString(oldValue);
        Long x = Long.valueOf(temp.toString());
        temp.fromExternalString("" + (x + 1));
        return temp.toString();
    }

    public static String getCurrentDateTime()
    {
        // Builds an 18-character timestamp from year down to milliseconds in the default time
        // zone. SimpleDateFormat pads the milliseconds to the four S letters, so 45 ms appear as
        // 0045.
        return new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(Calendar.getInstance().getTime());
    }

    /**
     * Returns false whenever item1 is empty or, for numeric items, zero, even if item2 holds the
     * same content, so blank values never count as a match. A null item1, or any exception from
     * these checks, also yields false. Only after that are the two toString forms compared, and a
     * null item2 throws there.
     */
    public static boolean equals(B2DataElementItem item1, B2DataElementItem item2)
    {
        try
        {
            if (item1.isContentEmpty())
                return false;
            if (item1 instanceof B2DataElementNumericItem && ((B2DataElementNumericItem) item1).isContentZero())
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        if (item1.toString().equals(item2.toString()))
            return true;
        else
            return false;

    }


    /**
     * Shorthand for getKeyArray(map, true), so the result starts with the blank entry.
     */
    public static String[] getKeyArray(Map map)
    {
        return getKeyArray(map, true);
    }

    /**
     * Copies the keys into a String array; a key that is not a String makes toArray throw
     * ArrayStoreException. With addEmpty the array is one longer and slot 0 holds three spaces,
     * e.g. inventarStatus gives three spaces, A, U, L.
     */
    public static String[] getKeyArray(Map map, boolean addEmpty)
    {
        String[] keys = (String[]) map.keySet().toArray(new String[0]);
        if (addEmpty)
        {
            String[] newArray = new String[map.size() + 1];
            newArray[0] = "   ";
            System.arraycopy(keys, 0, newArray, 1, keys.length);
            return newArray;
        }
        else
            return keys;
    }

    /**
     * Cuts str into at most maxSize chunks of maxLen characters and rejects input longer than
     * maxSize*maxLen. The result always has maxSize entries, and unused ones stay empty strings.
     * For example, ABCDEFG with 3 and 3 gives ABC, DEF, G, and an empty str gives three empty
     * entries.
     */
    public static String[] split(String str, int maxSize, int maxLen)
    {
        if (str.length() > maxSize * maxLen)
            throw new RuntimeException("Methods.split: Input zu groß (" + str.length() + ">" + (maxSize * maxLen));

        String[] result = new String[maxSize];

        Arrays.fill(result, "");
        int i = 0;
        int index = 0;
        while (index < str.length() && i < maxSize)
        {
            int endIndex = Math.min(str.length(), index + maxLen);
            result[i] = str.substring(index, endIndex);
            index = endIndex;
            i++;
        }

        return result;
    }

    /**
     * Splits at every c without normalising the pieces through a type item.
     */
    public static String[] split(String str, char c)
    {
        return split(str, c, null);
    }

    /**
     * A delimiter is appended unless str already ends with one, so the loop also captures the last
     * piece. For example, a,b becomes a,b, and yields a and b; a,, yields a and one empty piece;
     * an empty str yields a single empty piece. With a typeItem, each piece is parsed into it and
     * replaced by its external form, except that empty pieces for numeric items stay empty instead
     * of becoming a formatted zero. The item's internal content is saved first and restored after
     * the loop. A piece the item rejects raises a RuntimeException naming that piece.
     */
    public static String[] split(String str, char c, B2DataElementItem typeItem)
    {
        if (str.length() == 0 || str.charAt(str.length() - 1) != c)
            str += c;
        List list = new ArrayList();
        int index = str.indexOf(c);
        while (index != -1)
        {
            list.add(str.substring(0, index));
            str = str.substring(index + 1);
            index = str.indexOf(c);
        }
        String result[] = (String[]) list.toArray(new String[0]);
        if (typeItem != null)
        {
            String backup = typeItem.toInternalString();
            for (int i = 0; i < result.length; i++)
            {
                try
                {
                    typeItem.fromExternalString(result[i]);
                    if (result[i].length() == 0 && typeItem instanceof B2DataElementNumericItem)
                        result[i] = "";
                    else
                        result[i] = typeItem.toExternalString();
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Fehler in der Werteliste: " + result[i]);
                }
            }
            typeItem.fromInternalString(backup);
        }
        return result;
    }

    /**
     * Erstellt eine SQL-WHERE-Condition (inkl. AND) für den Buchungskreis.
     *
     * @param tablePrefix "i", "r", "" etc.
     * @param haushalt    Der Buchungskreis, für den abgefragt werden soll.
     * @param withZero    Bei true wird nach der 0000 dazu gesucht.
     * @param withLike    Bei true und Buchungskreis 0000 wird zusätzlich LIKE '%' erzeugt.
     * @return der verkettete String, inkl. AND.
     */
    public static String getBucKrWhere(String tablePrefix, String haushalt, boolean withZero, boolean withLike)
    {
        // Delegates with the column name haushalt.
        return getBucKrWhere(tablePrefix, haushalt, withZero, withLike, "haushalt");
    }

    /**
     * Builds an AND clause holding parenthesised OR alternatives. tablePrefix gets a dot only when
     * it is non-empty. haushalt is trimmed and its single quotes are doubled, so it stays one SQL
     * literal. With prefix i, haushalt 0000, withZero and withLike the result is: and
     * (i.haushalt='0000' or i.haushalt='0000' or i.haushalt like '%'). The LIKE test compares the
     * untrimmed haushalt, so 0000 followed by blanks adds no LIKE.
     */
    public static String getBucKrWhere(String tablePrefix, String haushalt, boolean withZero, boolean withLike, String fieldName)
    {
        StringBuffer sb = new StringBuffer();
        if (tablePrefix.length() > 0)
            tablePrefix += ".";
        sb = sb.append(" and (");
        sb = sb.append(tablePrefix).append(fieldName).append("='").append(haushalt.trim().replace("'", "''")).append("'");
        if (withZero)
            sb = sb.append(" or ").append(tablePrefix).append(fieldName).append("='").append("0000").append("'");
        if (withLike && haushalt.equals("0000"))
            sb = sb.append(" or ").append(tablePrefix).append(fieldName).append(" like '%'");
        sb = sb.append(") ");
        return sb.toString();
    }

    /**
     * Decides whether two free-field definitions are compatible. Label, data type and length must
     * match; the data type of d1 then selects extra attributes to compare. These are the date
     * format for Datum, scale and sign, zero and separator flags for Zahlen, key format, fill
     * char, alignment, flags and numbering type for Schlüssel, and the split rule for Multi. For
     * the rubrics, both null passes and exactly one null throws RuntimeException. Two different
     * rubric objects fail when their bewegung contents differ by !=.
     */
    public static boolean checkFIDIsCompatible(DtaFreeItemData d1, DtaRubrik r1, DtaFreeItemData d2, DtaRubrik r2)
    {
    	if ((!d1.bezeichnung.isContentEqual(d2.bezeichnung)) || (!d1.datatyp.isContentEqual(d2.datatyp))
                || (!d1.len.isContentEqual(d2.len)))
            return false;
        if (d1.datatyp.toString().trim().equals("Datum"))
            if (!d1.dateformat.isContentEqual(d2.dateformat))
                return false;
        if (d1.datatyp.toString().trim().equals("Zahlen"))
            if (!d1.scale.isContentEqual(d2.scale) || !d1.blankwhenzeroes.isContentEqual(d2.blankwhenzeroes)
            	|| !d1.withsign.isContentEqual(d2.withsign) || !d1.withleadingzeroes.isContentEqual(d2.withleadingzeroes)
            	|| !d1.withthousandseparator.isContentEqual(d2.withthousandseparator))
                return false;
        if (d1.datatyp.toString().trim().equals("Schlüssel"))
            if (!d1.keyformat.isContentEqual(d2.keyformat) || !d1.fillchar.isContentEqual(d2.fillchar)
                    || !d1.alignment.isContentEqual(d2.alignment) || !d1.blankwhenzeroes.isContentEqual(d2.blankwhenzeroes)
                    || !d1.withsign.isContentEqual(d2.withsign) || !d1.withleadingzeroes.isContentEqual(d2.withleadingzeroes)
                	|| !d1.numtyp.isContentEqual(d2.numtyp))
                return false;
        if (d1.datatyp.toString().trim().equals("Multi"))
            if (!d1.aufteilung.isContentEqual(d2.aufteilung))
                return false;
        if (r1 != null || r2 != null)
        {
            if (r1 != null && r2 != null)
            {
                if ((r1 != r2)
                        && (r1.data.bewegung.getContent() != r2.data.bewegung.getContent()))
                    return false;
            }
            else
                throw new RuntimeException(
                        "Bei der Überprüfung der Freifelder wurden die benötigten Rubriken nicht gefunden.");
        }
        return true;
    }

    /**
     * Ermittelt aus den übergebenen alten und neuen Freifelddaten die Unterschiede als DtaHisDetailData.
     * Freifelder aus nicht sichtbaren Rubriken werden übersprungen, bei Vorlagen außerdem Formelfelder
     * und Felder mit Musterkennzeichen "N".
     * 
     * @param ff Die Formelfunktionen mit dem aktuellen Inventar
     * @param oldFITxt Die alten Freifelddaten
     * @param ndFITxt Die neuen Freifelddaten
     * @param usedFreeItems Die verwendeten Freifelder
     * @param usedRubriken Die verwendeten Rubriken, oder null
     * @return Liste der Änderungen
     */
    public static ArrayList getFIDiffs(FormelFunctions ff, String oldFITxt, String ndFITxt, Map usedFreeItems, Map usedRubriken)
    {
        // Nothing is compared when no free fields are given or the two stored texts are identical,
        // which avoids decompressing unchanged data.
        ArrayList changes = new ArrayList();
        if (usedFreeItems != null && usedFreeItems.size() > 0
                && !ndFITxt.equals(oldFITxt))
        {
            // Values are extracted from the decompressed texts; if both are empty after
            // decompression, no field is examined.
            String ndFITxt_ = B2Utils.decompress(ndFITxt);
            String oldFITxt_ = B2Utils.decompress(oldFITxt);
            if (oldFITxt_.length() > 0 || ndFITxt_.length() > 0)
            {
                // Template status comes from the inventory held in ff, so ff must already carry
                // the current inventory; getDiffs sets it just before calling this method.
                boolean isTmpl = isInTemplateRange(ff.getInv().pKey.nummer.toString());
                // Caches one visibility result per rubric, so a rubric's formula is evaluated once
                // even when the rubric owns many free fields.
                Map rubrikSichtbarkeit = new HashMap();
                for (Iterator it = usedFreeItems.values().iterator(); it.hasNext();)
                {
                    DtaFreeItem fi = (DtaFreeItem) it.next();
                    // When usedRubriken is given, free fields whose rubric is not in it are
                    // skipped and hidden rubrics are filtered out. When it is null, every free
                    // field is compared and no visibility formula runs.
                    if (usedRubriken != null)
                        if (usedRubriken.containsKey(fi.data.rubrik.toString()) == false)
                            continue;
                    if (usedRubriken != null)
                    {
                        DtaRubrik rubrik = (DtaRubrik) usedRubriken.get(fi.data.rubrik.toString());
                        Boolean sichtbarkeit = (Boolean) rubrikSichtbarkeit.get(rubrik);
                        if (sichtbarkeit == null)
                        {
                            sichtbarkeit = isRubrikSichtbar(ff, rubrik, usedFreeItems);
                            rubrikSichtbarkeit.put(rubrik, sichtbarkeit);
                        }
                        if (!sichtbarkeit)
                            continue;
                    }
                    // For templates, fields flagged N and formula fields are left out of the
                    // history.
                    if (isTmpl && (fi.data.musterflag.toString().equals("N") || fi.data.kategorie.getContent().trim().equals("Formel")))
                        continue;
                    // Only fields whose extracted old and new values differ produce an entry. The
                    // entry name gets a leading # to set free fields apart from database column
                    // names.
                    String oldValue = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), oldFITxt_);
                    String newValue = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), ndFITxt_);
                    if (!oldValue.equals(newValue))
                    {
                        DtaHisDetailData element = new DtaHisDetailData();
                        element.feldname.setContent("#" + fi.pKey.name.toString().trim());
                        element.oldvalue.setContent(oldValue);
                        element.newvalue.setContent(newValue);
                        changes.add(element);
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Builds history entries for one inventory record. Each old field is paired with the new field
     * of the same name, so newdata must contain every field of olddata. Location, organisation,
     * type and asset parts are collected into arrays and compared later as joined strings,
     * free-field columns are concatenated, and other columns are compared directly. The slots for
     * gebaeude, etage, raum, orgeinheit, bereich, haupttyp, untertyp, aapplid and anlkey must all
     * be filled, because the joins below call trim on them.
     */
    public static ArrayList getDiffs(FormelFunctions ff, DtaInvPKey pKey, DtaInvData olddata, DtaInvData newdata, Map usedFreeItems,
            Map usedRubriken)
    {
        String[] newFremdSchl = new String[1];
        String[] newStandort = new String[3];
        String[] newOrga = new String[2];
        String[] newTyp = new String[2];
        String[] newAnl = new String[2];
        String[] oldIsKopp = new String[1];
        String[] oldNoaTxt = new String[1];
        String[] oldFremdSchl = new String[1];
        String[] oldStandort = new String[3];
        String[] oldOrga = new String[2];
        String[] oldTyp = new String[2];
        String[] oldAnl = new String[2];
        String[] newIsKopp = new String[1];
        String[] newNoaTxt = new String[1];
        ArrayList changes = new ArrayList();
        String newFITxt = "";
        String oldFITxt = "";
        for (Iterator it = olddata.getFields().iterator(); it.hasNext();)
        {
            B2DataItem o = (B2DataItem) it.next();
            B2DataItem n = newdata.getItemByFieldName(o.getFieldName());
            B2DataElementItem o_ = (B2DataElementItem) o;
            B2DataElementItem n_ = (B2DataElementItem) n;
            // Fields without a database column are skipped, except that fremdschluessel is
            // remembered for its own entry below.
            if (Optional.ofNullable(n_.getDbFieldName()).orElse("").isBlank())
            {
                if (n_.getFieldName().trim().equals("fremdschluessel"))
                {
                    newFremdSchl[0] = n_.toInternalString().trim();
                    oldFremdSchl[0] = o_.toInternalString().trim();
                }
                continue;
            }
            else if (n_.getDbFieldName().trim().equals("gebaeude"))
            {
                newStandort[0] = n_.toInternalString().trim();
                oldStandort[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("etage"))
            {
                newStandort[1] = n_.toInternalString().trim();
                oldStandort[1] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("raum"))
            {
                newStandort[2] = n_.toInternalString().trim();
                oldStandort[2] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("haupttyp"))
            {
                newTyp[0] = n_.toInternalString().trim();
                oldTyp[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("untertyp"))
            {
                newTyp[1] = n_.toInternalString().trim();
                oldTyp[1] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("orgeinheit"))
            {
                newOrga[0] = n_.toInternalString().trim();
                oldOrga[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("bereich"))
            {
                newOrga[1] = n_.toInternalString().trim();
                oldOrga[1] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("aapplid"))
            {
                newAnl[0] = n_.toInternalString().trim();
                oldAnl[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("anlkey"))
            {
                newAnl[1] = n_.toInternalString().trim();
                oldAnl[1] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("noaanlbu"))
            {
                newNoaTxt[0] = n_.toInternalString().trim();
                oldNoaTxt[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().trim().equals("iskoppelnummer"))
            {
                newIsKopp[0] = n_.toInternalString().trim();
                oldIsKopp[0] = o_.toInternalString().trim();
            }
            else if (n_.getDbFieldName().startsWith("freeitemsdata"))
            {
                // Free-field data can span several columns. Their external strings are appended in
                // field order to rebuild the whole stored text for getFIDiffs.
                newFITxt += n_.toExternalString();
                oldFITxt += o_.toExternalString();
            }
            else if (!n_.toInternalString().equals(o_.toInternalString()))
            {
                // Search columns and the last-inventory date are not written to the history, even
                // when they change.
                if (!((B2DataElementItem) n).getDbFieldName().startsWith("suchfeld")
                        && !((B2DataElementItem) n).getDbFieldName().startsWith("datumletzteinvent"))
                {
                    DtaHisDetailData element = new DtaHisDetailData();
                    element.feldname.setContent(((B2DataElementItem) n).getDbFieldName().trim());
                    element.oldvalue.setContent(o_.toString().trim());
                    element.newvalue.setContent(n_.toString().trim());
                    changes.add(element);
                }
            }
        }

        // If a record has no fremdschluessel field, both slots stay null and StringBuffer.append
        // writes the text null on each side, so no entry results.
        StringBuffer s1 = new StringBuffer();
        StringBuffer s2 = new StringBuffer();
        s1.append(oldFremdSchl[0]);
        s2.append(newFremdSchl[0]);
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("Fremdschlüssel");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        // Location is joined as gebaeude - etage - raum, skipping blank parts, so A, 2 and blank
        // give A - 2. Comparing the joined strings produces one Standort entry instead of three
        // separate ones.
        s1.append(oldStandort[0]);
        if (oldStandort[1].trim().length() > 0)
        {
            s1.append(" - ");
            s1.append(oldStandort[1]);
        }
        if (oldStandort[2].trim().length() > 0)
        {
            s1.append(" - ");
            s1.append(oldStandort[2]);
        }
        s2.append(newStandort[0]);
        if (newStandort[1].trim().length() > 0)
        {
            s2.append(" - ");
            s2.append(newStandort[1]);
        }
        if (newStandort[2].trim().length() > 0)
        {
            s2.append(" - ");
            s2.append(newStandort[2]);
        }
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("Standort");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        // Organisation joins orgeinheit and bereich the same way, e.g. 10 and a blank bereich give
        // 10.
        s1.append(oldOrga[0]);
        if (oldOrga[1].trim().length() > 0)
        {
            s1.append(" - ");
            s1.append(oldOrga[1]);
        }
        s2.append(newOrga[0]);
        if (newOrga[1].trim().length() > 0)
        {
            s2.append(" - ");
            s2.append(newOrga[1]);
        }
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("Organisation");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        // Type joins haupttyp and untertyp with the same separator rule.
        s1.append(oldTyp[0]);
        if (oldTyp[1].trim().length() > 0)
        {
            s1.append(" - ");
            s1.append(oldTyp[1]);
        }
        s2.append(newTyp[0]);
        if (newTyp[1].trim().length() > 0)
        {
            s2.append(" - ");
            s2.append(newTyp[1]);
        }
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("Typ");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        // The asset link joins aapplid and anlkey and is recorded under the name anlkey.
        s1.append(oldAnl[0]);
        if (oldAnl[1].trim().length() > 0)
        {
            s1.append(" - ");
            s1.append(oldAnl[1]);
        }
        s2.append(newAnl[0]);
        if (newAnl[1].trim().length() > 0)
        {
            s2.append(" - ");
            s2.append(newAnl[1]);
        }
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("anlkey");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        // noaanlbu and iskoppelnummer are compared as single values, like the foreign key.
        s1.append(oldNoaTxt[0]);
        s2.append(newNoaTxt[0]);
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("noaanlbu");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        s1.setLength(0);
        s2.setLength(0);
        s1.append(oldIsKopp[0]);
        s2.append(newIsKopp[0]);
        if (!s1.toString().equals(s2.toString()))
        {
            DtaHisDetailData element = new DtaHisDetailData();
            element.feldname.setContent("Koppelnummer");
            element.oldvalue.setContent(s1.toString());
            element.newvalue.setContent(s2.toString());
            changes.add(element);
        }

        // ff receives a copy of the key and the new data, so formulas and the template check in
        // getFIDiffs work on the record after the change. This must happen before the getFIDiffs
        // call.
        DtaInv currInv = new DtaInv();
        currInv.pKey.copyFrom(pKey);
        currInv.data.copyFrom(newdata);
        ff.setInv(currInv);

        changes.addAll(getFIDiffs(ff, oldFITxt, newFITxt, usedFreeItems, usedRubriken));
        return changes;
    }

    /**
     * Returns a fresh two-element array on each call, so a caller that changes it cannot alter the
     * bounds.
     */
    public static String[] getTemplateRange() {
		return new String[] { templateRangeMin, templateRangeMax };
	}

	/**
	 * Template numbers lie between these bounds, built from 98 and 99 with width 30 through
	 * B2Convert.fill. Comparisons against them use plain String.compareTo.
	 */
	private static final String templateRangeMin = B2Convert.fill("98", 30, ' ');
	private static final String templateRangeMax = B2Convert.fill("99", 30, '9');

	/**
	 * Fills nummer to width 30 with B2Convert.fill and checks it inclusively against both bounds,
	 * so the comparison goes by characters, not by numeric value.
	 */
	public static boolean isInTemplateRange(String nummer)
    {
        String[] range = getTemplateRange();
        nummer = B2Convert.fill(nummer, 30);
        return nummer.compareTo(range[0]) >= 0 && nummer.compareTo(range[1]) <= 0;
    }

    /**
     * Only Buchungskreis 0000 counts as inherited.
     */
    public static boolean checkHaushaltIsInherit(String mandant, String haushalt)
    {
    	return haushalt.equals("0000");
    }

    /**
     * Matches timestamps made of a year with 4 to 9 digits, month, day, a time with 1 to 3
     * fraction digits and a zone text of 1 to 3 characters. convertXStreamToJackson converts only
     * texts matching it.
     */
    private static String gueltigBisPattern = "\\d{4,9}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}.\\d{1,3}\\s.{1,3}";
    /**
     * Optional sections accept either a 9-digit or a 4-digit year and 1 to 3 fraction digits,
     * followed by a zone name, so one formatter covers the variants the pattern admits.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("[[yyyyyyyyy][yyyy]]-MM-dd HH:mm:ss.[[SSS][SS][S]] z");

    /**
     * Erhöht den numerischen Suffix der Nummer um 1.
     */
    public static String incNumericSuffix(String nummer)
    {
        // Trailing blanks are dropped first, then pos walks left to the last non-digit. For
        // AB0099, pos stops at B, which gives prefix AB and suffix 0099.
        nummer = B2Convert.withoutTrailingBlanks(nummer);
        char[] nummer_ = nummer.toCharArray();
        int pos = nummer.length();
        while (--pos >= 0)
        {
            if (!Character.isDigit(nummer_[pos]))
                break;
        }
        String prefix = nummer.substring(0, pos + 1);
        String suffix = nummer.substring(pos + 1).trim();
        // A leading zero means the suffix width is kept: 0099 plus one is 100, padded back to 0100
        // as long as the result still fits the old width. A suffix of 9 becomes 10 without
        // padding. A number with no trailing digits leaves an empty suffix, which BigDecimal
        // rejects; the error is logged and null is returned.
        boolean needsFill = suffix.startsWith("0");
        try
        {
            BigDecimal nummer2 = new BigDecimal(suffix).add(BigDecimal.ONE);
            if (needsFill)
            {
                B2DataElementDecimalItem temp2 = new B2DataElementDecimalItem(suffix.length(), 0, 0, false, true);
                // Falls die Nummer immer noch in die Länge passt, wird sie vorne mit 0 aufgefüllt.
                if (temp2.extLen() >= ("" + nummer2).length())
                {
                    temp2.setContent(nummer2);
                    return prefix + temp2.toExternalString();
                }
            }
            return prefix + nummer2.toString();
        }
        catch (Exception e)
        {
            B2Protocol.getInstance().printError(e);
            return null;
        }
    }

    /**
     * Builds a group holding one blank clone of each free field's data item under the field's
     * name, so the item held by the FreeItem keeps its content. With onlyFormel, fields whose
     * template flag is N are left out. A non-null olditem adds a newly created DtaBewegungen under
     * _DTA_BEWEGUNGEN_.
     */
    public static B3DataGroupItem createNewBewegungGroupItem(Collection freeItemsForMuster,
            DtaBewegungen olditem, boolean onlyFormel)
    {
        B3DataGroupItem item = new B3DataGroupItem();
        {
            for (Iterator it = freeItemsForMuster.iterator(); it.hasNext();)
            {
                FreeItem freeItem = (FreeItem) it.next();
                if (onlyFormel && freeItem.getMusterFlag().equals("N"))
                    continue;
                B2DataElementItem clone = (B2DataElementItem) freeItem.getDataItem().clone();
                clone.fromExternalString("");
                item.registerItem(freeItem.getName(), clone);
            }
        }
        if (olditem != null)
        {
            item.registerItem("_DTA_BEWEGUNGEN_", new DtaBewegungen());
        }
        return item;
    }

    /**
     * Searches the group and its nested groups depth first and removes only the first field with
     * the given name. It returns right after a removal, so the iterator over the changed group is
     * not advanced again. A false result means no group contained the name.
     */
    public static boolean deRegister(B3AbstractDataGroupItem group, String fieldName)
    {
        Iterator it = group.fieldNameIterator();
        while (it.hasNext())
        {
            String s = (String) it.next();
            if (s.equals(fieldName))
            {
                group.deRegister(fieldName);
                return true;
            }
            else
            {
                B2DataItem item = group.getItemByFieldName(s);
                if (item instanceof B3AbstractDataGroupItem)
                {
                    if (deRegister((B3AbstractDataGroupItem) item, fieldName))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole file through a CheckedInputStream, so every byte feeds an Adler32. Returns
     * the value as lowercase hex without leading zeros. Both streams are closed by
     * try-with-resources, and any failure, including a missing file, is rethrown as
     * RuntimeException.
     */
    public static String getPruefzifferFromFile(File archivFile)
    {
        try (InputStream is = new BufferedInputStream(new FileInputStream(archivFile)))
        {
            // Create a new Adler32 object
            Adler32 adler = new Adler32();
            // Create a indexed input stream
            try (CheckedInputStream cis = new CheckedInputStream(is, adler))
            {
                // Read until EOF is reached
                while (cis.read() != -1)
                {
                    // do nothing
                }
                return Long.toHexString(adler.getValue());
            }
        }
        catch (Exception ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Finds the next free template number. An empty number is treated as a dot, which asks for
     * allocation. The text before the dot is a prefix: no prefix means the whole template range,
     * otherwise the range runs from the prefix filled with 0s to the prefix filled with 9s, up to
     * the formatter size. The highest number in that range for this mandant and Buchungskreis,
     * plus one, becomes the candidate. Without a dot, the given number is used as is. In both
     * cases an existing record with the candidate number causes an exception.
     */
    private static String createNewTemplateNumber(AbstractSql sql, DtaInvPKey inv)
            throws Exception
    {
        IInvNumFormatter formatter = (IInvNumFormatter) inv.nummer.getFormatter();
        if (inv.nummer.isContentEmpty())
            inv.nummer.fromExternalString(".");
        String invNr = inv.nummer.toString().trim();
        int pos = invNr.indexOf('.');
        String meinKey;
        if (pos > -1)
        {

            String mandant = invNr.substring(0, pos);
            String invnr_min;
            String invnr_max;
            if (mandant.length() == 0)
            {
                invnr_min = getTemplateRange()[0]; // Erste Muster-Nummer
                invnr_max = getTemplateRange()[1];
            }
            else
            {
                invnr_min = B2Convert.fill(mandant, formatter.getSize(), '0');
                invnr_max = B2Convert.fill(mandant, formatter.getSize(), '9');
            }
            // Three parameter objects fill four placeholders, so inv.manHH supplies both the
            // mandant and the haushalt value.
            ResultSet rs = sql.executeQuery("select max(nummer) from inventar where mandant=? and haushalt=? and nummer>=? and nummer<=?",
                new Object[] { inv.manHH, B2Convert.fill(invnr_min, 30), B2Convert.fill(invnr_max, 30) });
            meinKey = null;
            try
            {
                if (rs.next())
                    meinKey = rs.getString(1);
            }
            finally
            {
                sql.close(rs);
            }
            if (meinKey != null && meinKey.trim().length() != 0)
            {
                // Increments numerically through Long, which drops leading zeros, then checks the
                // bounds as strings. Long.valueOf throws on a non-numeric maximum, and a result
                // outside the range throws a message that no template number is free.
                meinKey = "" + (Long.valueOf(meinKey.trim()) + 1);
                if (meinKey.compareTo(invnr_min) < 0 || meinKey.compareTo(invnr_max) > 0)
                    throw new Exception("Keine Vorlagennummer im Nummernkreis " + inv.nummer.toString().trim() + " frei.");
            }
            else
                meinKey = invnr_min;
        }
        else
            meinKey = invNr;
        // The existence check is shared by both paths and only the message differs. A range
        // allocation that lands on a used number reports the range as exhausted; an explicit
        // number reports the template as already present.
        DtaInvPKey pKey = new DtaInvPKey();
        ResultSet rs = sql.executeQuery("select " + pKey.getSelectString() + " from inventar where mandant=? and haushalt=? and nummer=? ",
           new Object[] {
                    inv.manHH,
                    B2Convert.fill(meinKey, 30) });
        try
        {
            if (rs.next())
            {
                pKey.setContent(rs);
                if (pos > -1)
                    throw new Exception("Keine Musternummer im Nummernkreis " + inv.nummer.toString().trim() + " frei.");
                throw new Exception("Muster " + meinKey.trim() + " ist bereits vorhanden.");
            }
        }
        finally
        {
            sql.close(rs);
        }
        return meinKey;
    }

    /**
     * Liefert die nächste inkrementierte Inventarnummer. Ist keine Nummer angegeben, wird der Anfang des
     * Nummernkreises geliefert. Ist die Nummer nicht inkrementierbar, wird eine Exception geworfen.
     * Achtung! Es wird keine Gang-Prüfung durchgeführt!
     */
    private static String incrementNummer(AbstractSql sql, IInvNumFormatter formatter, String invNr_, String invNrRange_, String mandant) throws Exception
    {
    	// With no previous number, numbering starts at the range start, with its check digit added
    	// when the formatter uses one.
    	if (invNr_ == null || invNr_.trim().length() == 0)
            return formatter.hasCheckSum() ? formatter.calcCheckSum(invNrRange_) : invNrRange_;
        else
        {
            try
            {
                return formatter.incrementNumber(invNr_);
            }
            catch (Exception e)
            {
            	// The lookup only feeds the message; this branch always throws. The message names
            	// the Buchungskreis of the offending number, or nothing when no record is found.
            	ResultSet rs = sql.executeQuery("select haushalt from inventar where mandant=? and nummer=?",new Object[] { mandant, B2Convert.fill(invNr_, 30) });
                try {
	            	String haushalt;
	                if (rs.next())
	                    haushalt = rs.getString(1);
	                else
	                    haushalt = "";
	                throw new Exception("Keine automatische Nummernvergabe möglich wegen inkompatibler Inventarnummer "
	                	+ haushalt + "/" + invNr_);
                }
                finally {
                	sql.close(rs);
                }
            }
        }

    }
    
    /**
     * Reads the number format class, the auto-numbering setting and the prefill number for one
     * Buchungskreis, matching both keys after trimRight. Without a row the defaults are the
     * GenericPattern10 format class, auto-numbering 1 and an empty prefill. A null format class
     * becomes the text null, because it is concatenated with an empty string before trim.
     */
    public static Map getMandantProperties(AbstractSql sql, String mandant, String haushalt) throws SQLException {
        Map properties = new HashMap();
        ResultSet rs = sql.executeQuery("select invnumformatclass, autoinvnum, invnummervorb from buchungskreise where mandant=? and buckr=?", 
        	new Object[] {trimRight(mandant),trimRight(haushalt)});
        try
        {
	        if (rs.next())
	        {
	            properties.put("invnumformatclass", ("" + rs.getString(1)).trim());
	            properties.put("autoinvnum", Integer.valueOf(rs.getInt(2)));
	            properties.put("invnummervorb", rs.getString(3));
	        }
	        else
	        {
	            properties.put("invnumformatclass", "de.ixnovo.Kai.formatter.GenericPattern10");
	            properties.put("autoinvnum", Integer.valueOf(1));
	            properties.put("invnummervorb", "");
	        }
        }
        finally {
        	sql.close(rs);
        }
        return properties;
    }

    /**
     * A null prefill column gives an empty string.
     */
    private static String getVorbelegteInvNummer(AbstractSql sql, DtaMandantPKey manHH) throws SQLException {
        Object autoinvnum = getMandantProperties(sql, manHH.getMandant(), manHH.getBucKr()).get("invnummervorb");
        if (autoinvnum != null)
            return (String) autoinvnum;
        return "";
    }

    /**
     * True only when the setting is exactly 1; a missing row gives the default 1 and therefore
     * true.
     */
    public static boolean createWithoutNum(AbstractSql sql, DtaMandantPKey manHH) throws SQLException
    {
        Object autoinvnum = getMandantProperties(sql, manHH.mandant.toString(), manHH.haushalt.toString()).get("autoinvnum");
        return autoinvnum != null && ((Integer) autoinvnum).intValue() == 1;
    }

    /**
     * Returns a new or checked inventory number. A caller-supplied range replaces the formatter's
     * range and also counts as permission for auto numbering. A number containing a dot, with an
     * incrementing formatter, is allocated from the range; any other number is validated and
     * checked for uniqueness. With allInvRanges, allocation also moves past numbers reserved by
     * walk lists, and the final number must not fall inside a reserved walk range.
     */
    private static String createNewInventarNumber(AbstractSql sql, DtaInvPKey inv,
            String[] invNrRange_, boolean preset, boolean allInvRanges) throws Exception
    {
        IInvNumFormatter formatter = (IInvNumFormatter) inv.nummer.getFormatter();
        boolean createWithoutNum = invNrRange_ != null ? true : createWithoutNum(sql, inv.manHH);
        String[] invNrRange = invNrRange_ != null ? invNrRange_
                : ((IInvNumFormatter) inv.nummer.getFormatter()).getInvNrRange();
        String invNr;
        // An empty number is first replaced by the configured prefill when preset is set. If it is
        // still empty, it falls back to a single dot, which requests allocation from the full
        // range.
        if (inv.nummer.isContentEmpty() && formatter.canIncrement())
        {
            if (preset)
                inv.nummer.fromExternalString(getVorbelegteInvNummer(sql, inv.manHH));
            if (inv.nummer.isContentEmpty())
                inv.nummer.fromExternalString(".");
        }
        invNr = inv.nummer.toString().trim();
        
    	// For incrementing formatters, dot requests are not yet valid numbers, so only other
    	// inputs are validated here; the formatter's last error becomes the message.
    	if (!(formatter.canIncrement() && invNr.indexOf('.')!=-1)) {
    		if (!formatter.isValidInvNr(invNr))
    			throw new Exception(formatter.getLastError());    					
        }
        
        int pos = invNr.indexOf('.');
        if (pos == -1 && formatter.canIncrement())
        {
        	// Nummer war vorbelegt
            if (!formatter.isValidInvNr(invNr))
                throw new Exception(formatter.getLastError());
        }
        if (pos > -1 && formatter.canIncrement())
        {
            // Die Nummer wird aus dem Nummernkreis vergeben.
            String invNr_min;
            String invNr_max;
            {
                // Text before the dot narrows the range. Empty means the configured range;
                // otherwise the prefix filled with 0s gives the lower end and filled with 9s the
                // upper end, with prefix 9 using 97 for the upper end. A narrowed range entirely
                // outside the configured one throws, and a partly overlapping one is clipped to
                // the configured bounds.
                String mandant = invNr.substring(0, pos);
                if (mandant.length() == 0)
                {
                    invNr_min = invNrRange[0]; // Erste Inventarnummer
                    invNr_max = invNrRange[1]; // Letzte Inventarnummer
                }
                else
                {
                    invNr_min = B2Convert.fill(mandant, formatter.getSize(), '0');
                    if (mandant.equals("9"))
                        invNr_max = B2Convert.fill(mandant + "7", formatter.getSize(), '9');
                    else
                        invNr_max = B2Convert.fill(mandant, formatter.getSize(), '9');
                    if (invNr_min.compareTo(invNrRange[1]) > 0 || invNr_max.compareTo(invNrRange[0]) < 0)
                    {
                        throw new Exception("Inventarnummer " + inv.nummer.toString().trim() + " liegt außerhalb des Nummernkreises "
                                + invNrRange[0] + "-" + invNrRange[1]);
                    }
                    if (invNr_min.compareTo(invNrRange[0]) < 0)
                        invNr_min = invNrRange[0];
                    if (invNr_max.compareTo(invNrRange[1]) > 0)
                        invNr_max = invNrRange[1];
                }

                // These checks run after the range checks, so an out-of-range prefix is reported
                // before a missing auto-numbering setting.
                if (createWithoutNum == false)
                    throw new Exception("Automatische Nummernvergabe nicht konfiguriert.");
                // Prüfen, ob der Nummernkreis inkrementierbar ist
                if (formatter.canIncrement() == false)
                    throw new Exception("Keine automatische Nummernvergabe möglich.");

                // The highest number in the range is searched over the whole mandant, not per
                // Buchungskreis, so a number used in any Buchungskreis of the mandant is passed
                // over. The formatter produces the next number from it.
                ResultSet rs = sql.executeQuery("select max(nummer) from inventar "
						+ "where mandant=? and nummer>=? and nummer<=?",
						new Object[] { inv.manHH.mandant, B2Convert.fill(invNr_min, 30),
								B2Convert.fill(invNr_max, 30), });
                try
                {
                    String meinKey;
	                if (rs.next() && (meinKey = rs.getString(1)) != null)
	                    invNr = incrementNummer(sql, formatter, meinKey, invNr_min, inv.manHH.mandant.toString());
	                else
	                	invNr = null;
                }
                finally {
                	sql.close(rs);
                }
				// If there is no maximum, or the increment gave an empty result, numbering starts
				// at the lower bound, with a check digit when the formatter has one.
				if (invNr == null || invNr.trim().length() == 0)
				{
					invNr = formatter.hasCheckSum() ? formatter.calcCheckSum(invNr_min)
							: invNr_min;
				}

                // Walk lists of inventories with status below 4 reserve numbers up to numbis. The
                // highest such numbis between the candidate and the upper bound is passed over by
                // incrementing from it.
                if (allInvRanges)
                {
                    rs = sql.executeQuery("select max(g.numbis)"
							+ " from gangliste g"
							+ " left join abistamm a"
							+ " on g.mandant=a.mandant"
							+ " and g.haushalt=a.haushalt"
							+ " and g.abinummer=a.abinummer"
							+ " where g.mandant=? and g.numbis>=? and g.numbis<=? and a.status<4",
							new Object[] { inv.manHH.mandant,
									B2Convert.fill(invNr, 30),
									B2Convert.fill(invNr_max, 30), });
                    
					try {
						if (rs.next())
						{
							String meinKey = rs.getString(1);
							if (meinKey != null)
							{
								invNr = incrementNummer(sql, formatter, meinKey, invNr_min, inv.manHH.mandant.toString());
							}
						}
					}
					finally {
						sql.close(rs);
					}
                }
                
                // Neu erfasste Nummern aus den Zähllisten berücksichtigen
                rs = sql.executeQuery("select max(nummer) from zaehlliste where mandant=? and nummer>=? and nummer<=? and neu='X'",
                	new Object[] { inv.manHH.mandant, invNr, B2Convert.fill(invNr_max, 30) });
                try
                {
	                if (rs.next())
	                {
	                    String meinKey = rs.getString(1);
	                    if (meinKey != null)
	                    {
	                        invNr = incrementNummer(sql, formatter, meinKey, invNr_min, inv.manHH.mandant.toString());
	                    }
	                }
                }
                finally {
                	sql.close(rs);
                }
                
                // After these steps the candidate can exceed the upper end. pos 0 means a bare dot
                // and gives the message with the whole range; a prefix gives the message with the
                // requested number.
                String error = null;

                if (invNr.compareTo(invNr_min) < 0)
                    error = invNrRange[0];
                else if (invNr.compareTo(invNr_max) > 0)
                    error = invNrRange[1];
                if (error != null)
                    if (pos == 0)
                        throw new Exception("Höchste Inventarnummer im Nummernkreis " + invNrRange[0] + "-"
                                + invNrRange[1] + " bereits vergeben.");
                    else
                        throw new Exception("Höchste Inventarnummer im Bereich " + inv.nummer.toString().trim() + " bis "
                                + invNrRange[1] + " bereits vergeben.");
            }
        }
        // Prüfen, ob die Nummer bereits im Inventar oder in einer Gangliste vergeben ist.
        DtaInvPKey pKey = new DtaInvPKey();
        ResultSet rs = sql.executeQuery("select " + pKey.getSelectString() + " from inventar where mandant=? and nummer=? ",
			new Object[] { inv.manHH.mandant,  B2Convert.fill(invNr, 30)});
        try
        {
        	if (rs.next())
	        {
	            pKey.setContent(rs);
	            if (pos > -1 && formatter.canIncrement())
	            {
	                if (pos == 0)
	                    throw new Exception("Höchste Inventarnummer im Nummernkreis " + invNrRange[0] + "-"
	                            + invNrRange[1] + " bereits vergeben.");
	                else
	                    throw new Exception("Höchste Inventarnummer im Bereich " + inv.nummer.toString().trim() + " bis "
	                            + invNrRange[1] + " bereits vergeben.");
	            }
	            else if (pKey.manHH.haushalt.isContentEqual(inv.manHH.haushalt))
	                throw new Exception("Inventar " + invNr.trim() + " ist bereits vorhanden.");
	            else
	                throw new Exception("Inventar " + invNr.trim() + " ist bereits im Buchungskreis "
	                        + pKey.manHH.haushalt.toString().trim() + " vorhanden.");
	        }
        }
        finally {
        	sql.close(rs);
        }
        // Rejects a number that lies between numvon and numbis of a walk list whose inventory has
        // status below 4. Walk lists whose numvon equals the configured start, or whose numbis
        // equals the configured end, are ignored. The message names the Buchungskreis, inventory
        // and walk of the reservation.
        if (allInvRanges)
        {
            DtaGangPKey gangPKey = new DtaGangPKey();
            ResultSet rsGangListe = sql.executeQuery("select " +gangPKey.getSelectString("g")+
					" from gangliste g "
					+ "left join abistamm a on g.mandant=a.mandant and g.haushalt=a.haushalt and g.abinummer=a.abinummer "
					+ "where g.mandant=? and ?>=g.numvon and ?<=g.numbis "
					+ "and g.numvon<>? and g.numbis<>? "
					+ "and a.status<4",
					new Object[] { inv.manHH.mandant,
							B2Convert.fill(invNr, 30),
							B2Convert.fill(invNr, 30),
							B2Convert.fill(invNrRange[0], 30),
							B2Convert.fill(invNrRange[1], 30), }
					);
            
            try {
	            if (rsGangListe.next()) {
	                gangPKey.setContent(rsGangListe);
	                throw new Exception ("Inventarnummer "+invNr.trim()+" ist für Inventur-Gang "+
	                    gangPKey.abikey.manHH.haushalt.toString().trim()+
	                    		"/"+gangPKey.abikey.abinummer.toString()+
	                    		"/"+gangPKey.gangnr.toString()+" reserviert.");			
	            }
	            // Reached only when no reserving walk list was found.
	            return invNr;
            }
            finally {
            	sql.close(rsGangListe);
            }
        } else
        	return invNr;
    }

    /**
     * Numbers in the template range go to template allocation, all others to inventory allocation.
     * The decision uses the number as it stands before allocation.
     */
    public static String createNewNumber(AbstractSql sql, DtaInvPKey inv, String[] invNrRange_, boolean preset, boolean allInvRanges) throws Exception
    {
        if (isInTemplateRange(inv.nummer.toString()))
            return createNewTemplateNumber(sql, inv);
        else
            return createNewInventarNumber(sql, inv, invNrRange_, preset, allInvRanges);
    }
    
    /**
     * Computes a control number for one walk. The walk row must exist and is loaded into
     * gang.data. Mandant, Buchungskreis, inventory and walk number are fed into an Adler32 first.
     * The inventory's status selects the source: up to 3 the counting list, otherwise the result
     * list. Each is limited to rows whose room has status 3 and whose timestamp differs from
     * B2Convert.fill of an empty string to 18. Rows are keyed by number in a TreeMap, so they are
     * summed in ascending number order whatever the database order, and a repeated number keeps
     * only its last row.
     */
    public static String getKontrollZahl(AbstractSql sql, DtaGang gang) throws Exception
    {
    	// Bytes come from the JVM default charset, so the same data gives the same control number
    	// only under the same default encoding.
    	Charset charSet = Charset.defaultCharset();
        ResultSet rs = sql.executeQuery("select " + gang.data.getSelectString() + "from gangliste where " + gang.pKey.getWhereString(),
        		new Object[] {gang.pKey});
        try
        {
        	if(!rs.next()) {
        		throw new Exception("Inventur-Gang " + gang.pKey.gangnr.toString().trim() + " nicht vorhanden.");
        	}
        	gang.data.setContent(rs);

	        Checksum chksum = new Adler32();
	        updateCheckSum(chksum, gang.pKey.abikey.manHH.mandant.getContent(), charSet);
	        updateCheckSum(chksum, gang.pKey.abikey.manHH.haushalt.getContent(), charSet);
	        updateCheckSum(chksum, gang.pKey.abikey.abinummer.getContent(), charSet);
	        updateCheckSum(chksum, gang.pKey.gangnr.getContent(), charSet);
	        DtaAbiStammData abiText = new DtaAbiStammData();
	        int status;
	        ResultSet rsAbi = sql.executeQuery(
	                "select " + abiText.getSelectString() + " from abistamm where " + gang.pKey.abikey.getWhereString(),
	                new Object[] {gang.pKey.abikey}
	                );
	        try {
		        if(!rsAbi.next()) {
		        	throw new Exception("Inventur " + gang.pKey.abikey.abinummer.toString().trim() + " nicht vorhanden.");
		        }
		        abiText.setContent(rsAbi);
	        }
	        finally {
	        	sql.close(rsAbi);
	        }
	        status = abiText.status.getContent();
	        int startIndex = 3;
	        if (status <= 3) {
	            ResultSet rsListe = sql.executeQuery(
	                    "select " + new DtaZaehlListe().getSelectString("z") + " from zaehlliste z "
	                            + "left join raumliste r on z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr and z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum "
	                            + "where " + gang.pKey.getWhereString("z") + " and z.zeitstempel<>? and r.status=3",
	                    new Object[] { gang.pKey, B2Convert.fill("", 18) });
		        try {
			        Map dtaList = new TreeMap();
			        while (rsListe.next())
			        {
			            DtaZaehlListe zaehlListe = new DtaZaehlListe();
			            zaehlListe.setContent(rsListe);
			            dtaList.put(zaehlListe.pKey.nummer.getContent(), zaehlListe);
			        }
			        for (Iterator it = dtaList.values().iterator(); it.hasNext();)
			        {
			            DtaZaehlListe zaehlListe = (DtaZaehlListe) it.next();
			            updateCheckSum(chksum, zaehlListe.pKey.nummer.toExternalString(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.istgebaeude.getContent(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.istetage.getContent(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.istraum.getContent(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.istmenge.toExternalString(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.einheit.getContent(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.zeitstempel.getContent(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.bemerkung1.getContent().trim(), charSet);
			            updateCheckSum(chksum, zaehlListe.data.bemerkung2.getContent().trim(), charSet);
			        }
		        }
		        finally {
		        	sql.close(rsListe);
		        }
	        }
	        else
	        {
	            // Ergebnisliste
	            ResultSet rsListe = sql.executeQuery(
	                    "select " + new DtaErgListe().getSelectString("e") + " from ergebnisliste e "
	                            + "left join raumliste r on e.mandant=r.mandant and e.haushalt=r.haushalt and e.abinummer=r.abinummer and e.gangnr=r.gangnr and e.gebaeude=r.gebaeude and e.etage=r.etage and e.raum=r.raum "
	                            + "where " + gang.pKey.getWhereString("e") + " and e.zeitstempel<>? and r.status=3",
	                    new Object[] { gang.pKey, B2Convert.fill("", 18) });
		        try {
			        Map dtaList = new TreeMap();
			        while (rsListe.next())
			        {
			            DtaErgListe ergListe = new DtaErgListe();
			            ergListe.setContent(rsListe);
			            dtaList.put(ergListe.pKey.nummer.getContent(), ergListe);
			        }
			        for (Iterator it = dtaList.values().iterator(); it.hasNext();)
			        {
			            DtaErgListe ergListe = (DtaErgListe) it.next();
			            updateCheckSum(chksum, ergListe.pKey.nummer.toExternalString(), charSet);
			            updateCheckSum(chksum, ergListe.data.gebaeude.getContent(), charSet);
			            updateCheckSum(chksum, ergListe.data.etage.getContent(), charSet);
			            updateCheckSum(chksum, ergListe.data.raum.getContent(), charSet);
			            updateCheckSum(chksum, ergListe.data.menge.toExternalString(), charSet);
			            updateCheckSum(chksum, ergListe.data.einheit.getContent(), charSet);
			            updateCheckSum(chksum, ergListe.data.zeitstempel.getContent(), charSet);
			            updateCheckSum(chksum, ergListe.data.zaehlbemerkung1.getContent().trim(), charSet);
			            updateCheckSum(chksum, ergListe.data.zaehlbemerkung2.getContent().trim(), charSet);
			        }
		        }
		        finally {
		        	sql.close(rsListe);
		        }
	        }
	        // Prüfsumme in Vierergruppen mit Bindestrich formatieren
	        StringBuffer sb = new StringBuffer("" + chksum.getValue());
	        for (; startIndex < sb.length(); startIndex += 4)
	            sb.insert(startIndex, "-");

	        return sb.toString();
        }
        finally {
        	sql.close(rs);
        }
    }

    /**
     * Feeds all bytes of txt, encoded in the given charset; a null txt throws
     * NullPointerException.
     */
    private static void updateCheckSum(Checksum chksum, String txt, Charset charSet)
    {
        byte[] bytes = txt.getBytes(charSet);
    	chksum.update(bytes,0,bytes.length);
    }

    /**
     * Fetches the control number from the server instead of computing it locally. The walk key
     * goes into a GANGGET request with function ICHK, and the trimmed checksum field of the answer
     * is returned. A non-zero return code from anfragen3 throws RuntimeException with the
     * connection's message.
     */
    public static String getKontrollZahl(ServiceProvider instance, User user, DtaGangPKey gangPKey)
    {
        B3MessageGetRequest getgangReq = MessageFactory.newGetReq(MessageFactory.getGangReq);
        B3MessageGetResponse getgangCheckSumResp = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
        getgangReq.pKey.copyFrom(gangPKey);
        // Connection-Objekt erzeugen
        B2Connection clientCon = new B2Connection(instance.getIpLen10Service(), user.getUserid(), "Kai",
                "03.00");
        // Serveranfrage senden
        if (clientCon.anfragen3("GANGGET", "ICHK", getgangReq, getgangCheckSumResp) != 0)
            throw new RuntimeException(clientCon.getMessage());
        return ((DtaGangChkSum) getgangCheckSumResp.data).checkSum.toString().trim(); 
    }

    /**
     * Entscheidet, ob eine Rubrik sichtbar ist
     * 
     * @param ff Die Formelfunktionen, kann den Inventartext enthalten
     * @param rubrik Die Rubrik
     * @param allFreeItems Alle FreeItems, um die Formelfelder zu parsen
     * @return false nur, wenn die Sichtbarkeitsformel der Rubrik "N" liefert; bei Fehlern true.
     */

    public static boolean isRubrikSichtbar(FormelFunctions ff, DtaRubrik rubrik, Map allFreeItems)
    {
        // Without a visibility formula the rubric is visible, and nothing is parsed.
        if (rubrik.data.fsichtbar.isContentEmpty())
            return true;

        Boolean ret;
        try
        {
            // Each stored definition is wrapped in a new FreeItem and filled from the free-field
            // XML of the inventory in ff, so formulas see current values. Any failure, including a
            // missing inventory in ff, is logged and the rubric is treated as visible.
            Map freeItems = new HashMap();
            for (Iterator it = allFreeItems.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry item = (Map.Entry) it.next();
                freeItems.put(item.getKey(), new FreeItem((DtaFreeItem) item.getValue()));
            }
            FreeItem.xmlStringToFreeItems(ff.getInv().data.freeItemsData.toString(), freeItems);
            ret = isRubrikSichtbar2(ff, rubrik, freeItems) ? Boolean.TRUE : Boolean.FALSE;
        }
        catch (Exception e)
        {
            B2Protocol.getInstance().severe(
                    "Sichtbarkeit der Rubrik " + rubrik.pKey.rubrik.getContent().trim() + " konnte nicht berechnet werden!");
            B2Protocol.getInstance().printError(e);
            ret = Boolean.TRUE;
        }
        return ret;
    }

    /**
     * Hides the rubric only on N, in either case; any other result, including an empty one, keeps
     * it visible.
     */
    public static boolean isRubrikSichtbar2(FormelFunctions ff, DtaRubrik rubrik, Map freeItems)
            throws FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException
    {
        String tempValue = calcRubrikSichtbarkeit(ff, rubrik, freeItems);
        // Nur "N" macht die Rubrik unsichtbar
        return !tempValue.equalsIgnoreCase("N");
    }

    /**
     * Evaluates the rubric's visibility formula. The free fields are deep-copied, so the helper
     * field and the recomputed formulas leave the caller's map unchanged. A one-character text
     * formula field is added under a single-space key, all formulas are computed, and the helper's
     * trimmed value is returned. An empty formula returns an empty string without parsing.
     */
    public static String calcRubrikSichtbarkeit(FormelFunctions ff, DtaRubrik rubrik, Map freeItems)
            throws FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException
    {
        if (rubrik.data.fsichtbar.isContentEmpty())
            return "";
        Map freeItems2 = B2Utils.deepCopyMap(freeItems);

        // Hilfs-Freifeld mit der Sichtbarkeitsformel der Rubrik
        DtaFreeItem ti = new DtaFreeItem();
        ti.data.datatyp.fromExternalString("Text");
        ti.data.len.setContent(1);
        ti.data.kategorie.fromExternalString("Formel");
        ti.data.formel.fromExternalString(rubrik.data.fsichtbar.getContent().trim());
        FreeItem fi2 = new FreeItem(ti);
        freeItems2.put(" ", fi2);
        FormelParser fp = new FormelParser();
        fp.init(freeItems2, ff);
        fp.computeAllFormeln(false);
        return ((B2DataElementStringItem) fi2.getDataItem()).getContent().trim();
    }

    /**
     * Creates one label type per known barcode layout, all under Buchungskreis 0000 of the given
     * mandant. Orientation 1 maps to H and any other value to Q; paper size, margins, grid and
     * spacing are copied from the layout.
     */
    public static List getStandartEtiTypen(DtaMandantPKey manHH)
    {
        BarcodeLayout layout = null;
        List result = new ArrayList();
        for (Iterator it = BarcodeLayout.getLayouts().iterator(); it.hasNext();)
        {
            layout = (BarcodeLayout) it.next();
            DtaEtiTyp etiTyp = new DtaEtiTyp();
            etiTyp.pKey.manHH.copyFrom(manHH);
            etiTyp.pKey.setBucKr("0000");
            etiTyp.pKey.etityp.fromExternalString(layout.getName());
            etiTyp.data.bezeichnung.fromExternalString(layout.getBeschreibung());
            etiTyp.data.papierbreite.setContent(layout.getPapierBreite());
            etiTyp.data.papierhoehe.setContent(layout.getPapierHoehe());
            etiTyp.data.papierausrichtung.fromExternalString(layout.getOrientation() == 1 ? "H" : "Q");
            etiTyp.data.papierrandoben.setContent(layout.getRandOben());
            etiTyp.data.papierrandunten.setContent(layout.getRandUnten());
            etiTyp.data.papierrandlinks.setContent(layout.getRandLinks());
            etiTyp.data.papierrandrechts.setContent(layout.getRandRechts());
            etiTyp.data.anzahlspalten.setContent(layout.getColumns());
            etiTyp.data.anzahlzeilen.setContent(layout.getRows());
            etiTyp.data.etikettenzeilenabstand.setContent(layout.getRowAbstand());
            etiTyp.data.etikettenspaltenabstand.setContent(layout.getColAbstand());
            etiTyp.data.veraenderbar.setContent(layout.isVeraenderbar());
            result.add(etiTyp);
        }
        return result;
    }

    /**
     * Fixed layouts get one Standard entry with the layout description. Changeable layouts get a
     * Standard entry with barcode plus a clone named ohne Barcode. The clone is taken after the
     * first entry is added, so renaming it leaves the first entry unchanged. The inventory and
     * room label flags are set before cloning, so both entries carry them.
     */
    public static List getStandartEtikettenLayout(DtaEtiTypPKey etiTypPKey)
    {
        // Bei veränderbaren Layouts wird ein Standard-Layout eingetragen, außerdem ein Etikettenlayout "ohne Barcode"
        List result = new ArrayList();
        BarcodeLayout layout = BarcodeLayout.getLayout(etiTypPKey.etityp.toString().trim());
        DtaEtiLay cTiEl = new DtaEtiLay();
        cTiEl.pKey.etiTypPKey.copyFrom(etiTypPKey);
        cTiEl.setBucKr("0000");
        // Inventaretiketten etc.
        cTiEl.data.invetikett.setContent(layout.contains(DruckerTyp.INVENTARBARCODE));
        cTiEl.data.raumetikett.setContent(layout.contains(DruckerTyp.RAUMBARCODE));
        if (layout.contains(DruckerTyp.UNVERAENDERBAR) == true)
        {
            cTiEl.data.veraenderbar.setContent(false);
            cTiEl.pKey.etilay.fromExternalString("Standard");
            cTiEl.data.bezeichnung.fromExternalString(layout.getBeschreibung());
        }
        else
        {
            cTiEl.data.veraenderbar.setContent(true);
            cTiEl.pKey.etilay.fromExternalString("Standard");
            cTiEl.data.bezeichnung.fromExternalString("Etikett mit Barcode");
            result.add(cTiEl);
            cTiEl = (DtaEtiLay) cTiEl.clone();
            cTiEl.pKey.etilay.fromExternalString("ohne Barcode");
            cTiEl.data.bezeichnung.fromExternalString("Etikett ohne Barcode");
        }
        result.add(cTiEl);
        return result;
    }

    /**
     * Wraps the revision in brackets with surrounding blanks, or returns an empty string when
     * there is no revision.
     */
    public static String getImplVersion()
    {
        String revision = getRevision();
        return revision.isEmpty() ? revision : (" [" + revision + "] ");
    }

    /**
     * Reads Implementation-Version from the package metadata; when it is absent, the result is an
     * empty string.
     */
    public static String getRevision()
    {
        return Optional.ofNullable(Methods.class.getPackage().getImplementationVersion()).orElse("");
    }

    /**
     * Erzeugt den Sortierschlüssel der Rubrik
     * 
     * @param rubrik Die Rubrik, kann null sein
     * @param rubrikSortCriteria "Position", "Bezeichnung" oder "Rubrik"
     * @return Der Sortierschlüssel, leer bei fehlender Rubrik
     */
    public static String getRubrikSortKey(DtaRubrik rubrik, String rubrikSortCriteria)
    {
        // The chosen criterion fixes the order of position, label and rubric key, and the
        // Buchungskreis is always appended last as a tie-breaker. Position 0 becomes XXX, which
        // sorts after any position text that starts with a digit. An unknown criterion leaves only
        // the Buchungskreis in the key.
        StringBuffer sb = new StringBuffer();
        if (rubrik != null)
        {
            String pos = rubrik.data.pos.toExternalString();
            String beze = rubrik.toString();
            String rubr = rubrik.pKey.rubrik.getContent();
            if (rubrikSortCriteria.equals("Position"))
            {
                if (rubrik.data.pos.isContentZero())
                    sb.append("XXX");
                else
                    sb.append(pos);
                sb.append(rubr);
                sb.append(beze);
            }
            else if (rubrikSortCriteria.equals("Bezeichnung"))
            {
                sb.append(beze);
                sb.append(pos);
                sb.append(rubr);
            }
            else if (rubrikSortCriteria.equals("Rubrik"))
            {
                sb.append(rubr);
                sb.append(pos);
                sb.append(beze);
            }
            sb.append(rubrik.pKey.manHH.haushalt.toString());
        }
        return sb.toString();
    }

    /**
     * Combines a default Buchungskreis with a specific one, starting from a clone of the default.
     * Identity and numbering settings always come from buckr, while barcode texts, export
     * directory and label settings override only when non-blank. Connection settings are cleared
     * when buckr disables asset accounting, taken from buckr when it names a connection, and
     * otherwise taken from the default. With a null default, buckr is returned unchanged and no
     * label defaults are filled in.
     */
    public static Buchungskreis mergeBuckr(Buchungskreis defaultBuckr, Buchungskreis buckr)
    {
        if(defaultBuckr != null)
        {
            Buchungskreis result = (Buchungskreis) PojoHelper.createPojoClone(defaultBuckr);
            result.setId(buckr.getId());
            result.setBuckr(buckr.getBuckr());
            result.setBezeichnung(buckr.getBezeichnung());
            result.setInvnumformatclass(buckr.getInvnumformatclass());
            result.setAutoinvnum(buckr.getAutoinvnum());
            result.setInvnummervorb(buckr.getInvnummervorb());
            
            if(!Optional.ofNullable(buckr.getBarcodehead()).orElse("").trim().isEmpty())
                result.setBarcodehead(buckr.getBarcodehead());
            if(!Optional.ofNullable(buckr.getBarcodefoot()).orElse("").trim().isEmpty())
                result.setBarcodefoot(buckr.getBarcodefoot());
            
            if (!Optional.ofNullable(buckr.getExportdir()).orElse("").trim().isEmpty())
                result.setExportdir(buckr.getExportdir());
            
            result.setNoanlbu(buckr.getNoanlbu());
            // Disabling asset accounting clears all four connection settings, including those that
            // came with the cloned default.
            if (buckr.getNoanlbu())
            {
                result.setConname(null);
                result.setDialogtab(null);
                result.setImporttab(null);
                result.setExporttab(null);
            }
            else
            if (!Optional.ofNullable(buckr.getConname()).orElse("").trim().isEmpty())
            {
                result.setConname(buckr.getConname());
                result.setDialogtab(buckr.getDialogtab());
                result.setImporttab(buckr.getImporttab());
                result.setExporttab(buckr.getExporttab());
            }
            else
            if (!Optional.ofNullable(defaultBuckr.getConname()).orElse("").trim().isEmpty())
            {
                result.setConname(defaultBuckr.getConname());
                result.setDialogtab(defaultBuckr.getDialogtab());
                result.setImporttab(defaultBuckr.getImporttab());
                result.setExporttab(defaultBuckr.getExporttab());
            }
            
            if (!Optional.ofNullable(buckr.getEtityp()).orElse("").trim().isEmpty())
                result.setEtityp(buckr.getEtityp());
            if (!Optional.ofNullable(buckr.getEtilay()).orElse("").trim().isEmpty())
                result.setEtilay(buckr.getEtilay());
            
            if(!Optional.ofNullable(buckr.getBezeichnunggebaeude()).orElse("").trim().isEmpty())
                result.setBezeichnunggebaeude(buckr.getBezeichnunggebaeude());
            if(!Optional.ofNullable(buckr.getBezeichnunggebaeude2()).orElse("").trim().isEmpty())
                result.setBezeichnunggebaeude2(buckr.getBezeichnunggebaeude2());
            if(!Optional.ofNullable(buckr.getBezeichnungetage()).orElse("").trim().isEmpty())
                result.setBezeichnungetage(buckr.getBezeichnungetage());
            if(!Optional.ofNullable(buckr.getBezeichnungetagen()).orElse("").trim().isEmpty())
                result.setBezeichnungetagen(buckr.getBezeichnungetagen());
            if(!Optional.ofNullable(buckr.getBezeichnungraum()).orElse("").trim().isEmpty())
                result.setBezeichnungraum(buckr.getBezeichnungraum());
            if(!Optional.ofNullable(buckr.getBezeichnungraeume()).orElse("").trim().isEmpty())
                result.setBezeichnungraeume(buckr.getBezeichnungraeume());
            if(!Optional.ofNullable(buckr.getBezeichnungorgeinheit()).orElse("").trim().isEmpty())
                result.setBezeichnungorgeinheit(buckr.getBezeichnungorgeinheit());
            if(!Optional.ofNullable(buckr.getBezeichnungorgeinheiten()).orElse("").trim().isEmpty())
                result.setBezeichnungorgeinheiten(buckr.getBezeichnungorgeinheiten());
            if(!Optional.ofNullable(buckr.getBezeichnungbereich()).orElse("").trim().isEmpty())
                result.setBezeichnungbereich(buckr.getBezeichnungbereich());
            if(!Optional.ofNullable(buckr.getBezeichnungbereiche()).orElse("").trim().isEmpty())
                result.setBezeichnungbereiche(buckr.getBezeichnungbereiche());

            // These fallbacks run after both sources are merged, so a label that is blank in buckr
            // and in the default gets the German default text.
            if(Optional.ofNullable(result.getBezeichnunggebaeude()).orElse("").trim().isEmpty())
                result.setBezeichnunggebaeude("Gebäude");
            if(Optional.ofNullable(result.getBezeichnunggebaeude2()).orElse("").trim().isEmpty())
                result.setBezeichnunggebaeude2("Gebäude");
            if(Optional.ofNullable(result.getBezeichnungetage()).orElse("").trim().isEmpty())
                result.setBezeichnungetage("Etage");
            if(Optional.ofNullable(result.getBezeichnungetagen()).orElse("").trim().isEmpty())
                result.setBezeichnungetagen("Etagen");
            if(Optional.ofNullable(result.getBezeichnungraum()).orElse("").trim().isEmpty())
                result.setBezeichnungraum("Raum");
            if(Optional.ofNullable(result.getBezeichnungraeume()).orElse("").trim().isEmpty())
                result.setBezeichnungraeume("Räume");
            if(Optional.ofNullable(result.getBezeichnungorgeinheit()).orElse("").trim().isEmpty())
                result.setBezeichnungorgeinheit("Org.-Einheit");
            if(Optional.ofNullable(result.getBezeichnungorgeinheiten()).orElse("").trim().isEmpty())
                result.setBezeichnungorgeinheiten("Org.-Einheiten");
            if(Optional.ofNullable(result.getBezeichnungbereich()).orElse("").trim().isEmpty())
                result.setBezeichnungbereich("Bereich");
            if(Optional.ofNullable(result.getBezeichnungbereiche()).orElse("").trim().isEmpty())
                result.setBezeichnungbereiche("Bereiche");
            return result;
        }
        else
            return buckr;
    }

    public static String padRight(String s, int n)
    {
        return padRight(s, n, ' ');
    }
    
    public static String padLeft(String s, int n)
    {
        return padLeft(s, n, ' ');
    }
    
    /**
     * Left-pads with c up to length n. Null counts as empty, and longer input is returned without
     * shortening; for example 7 with 3 and 0 gives 007.
     */
    public static String padLeft(String s, int n, char c)
    {
        if (s == null)
            s = "";
        if (s.length() >= n)
            return s;
        return StringRepeater.repeat(String.valueOf(c), n - s.length()) + s;
    }
    
    /**
     * Right-pads the same way, e.g. AB with 4 and - gives AB--.
     */
    public static String padRight(String s, int n, char c)
    {
        if (s == null)
            s = "";
        if (s.length() >= n)
            return s;
        return s + StringRepeater.repeat(String.valueOf(c), n - s.length());
    }
    
    /**
     * Removes only trailing characters accepted by Character.isWhitespace. Null stays null, and an
     * all-blank string becomes empty.
     */
    public static String trimRight(String string) {
    	if (string == null)
            return null;
    	int pos = string.length() - 1;
        while ((pos >= 0) && Character.isWhitespace(string.charAt(pos)))
            pos--;
        return string.substring(0, pos + 1);
    }
    
    /**
     * Normalises a stored license to JSON. XML licenses, recognised by their root tag, pass
     * through convertXStreamToJackson and convertXMLToJSON. The JSON is then edited as text:
     * adminConsole entries are removed and the ANLBU feature is retyped as LizenzFeatureAnlBu.
     * These patterns contain CRLF and eight-space indentation, so they match only text laid out
     * exactly that way. Runtime exceptions pass through, and checked ones are wrapped in
     * RuntimeException.
     */
    public static Function<String, String> convertLicenseToJSON = new Function<String, String>()
    {
        @Override
        public String apply(String licenseString)
        {
            try
            {
                if (licenseString != null && (licenseString.startsWith("<de.ixnovo.Kai.pojo.Lizenz>") || licenseString.startsWith("<Lizenz>")))
                    licenseString = convertXMLToJSON(convertXStreamToJackson(licenseString));
                if (licenseString != null)
                {
                    if (licenseString.contains("adminConsole"))
                        licenseString = licenseString
                            .replaceAll(",\r\n        \"adminConsole\" : true", "")
                            .replaceAll(",\r\n        \"adminConsole\" : false", "")
                            .replaceAll(",\r\n        \"adminConsole\" : null", "");
                    if (licenseString.contains("\"type\" : \"LizenzFeature\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\","))
                        licenseString = licenseString.replaceAll("\"type\" : \"LizenzFeature\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\",",
                            "\"type\" : \"LizenzFeatureAnlBu\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\",");
                }
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            return licenseString;
        }
    };

    /**
     * Wandelt eine mit XStream erzeugte Lizenz-XML in eine für Jackson lesbare Form um:
     * gueltigBis wird in Epoch-Millisekunden umgerechnet, der Paketname de.ixnovo.Kai.pojo. entfernt
     * und die LizenzFeature-Unterklassen werden über das Attribut type gekennzeichnet.
     * 
     * @param licenseXML Die Lizenz im XStream-Format
     * @return Die Lizenz-XML für Jackson
     * @throws Exception 
     */
    private static String convertXStreamToJackson(String licenseXML) throws Exception
    {
        // Every external entity resolves to empty input, so the parser reads nothing beyond the
        // given string.
        SAXBuilder saxBuilder = new SAXBuilder();
        // Externe Entities werden nicht aufgelöst
        saxBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = saxBuilder.build(new StringReader(licenseXML));
        // gueltigBis von "yyyy-MM-dd HH:mm:ss.SSS z" in Epoch-Millisekunden umwandeln
        List<Element> gueltigBisList = XPathFactory.instance().compile("//gueltigBis", Filters.element()).evaluate(document);
        for (Element gueltigBis : gueltigBisList)
        {
            String content = gueltigBis.getText();
            if (content.matches(gueltigBisPattern))
                content = content.replaceAll(gueltigBisPattern, "" + Instant.from(dateTimeFormatter.parse(content)).toEpochMilli());
            gueltigBis.setText(content);
        }
        // XStream writes repeated values as a reference attribute holding a relative path. That
        // path is evaluated as XPath from the element, and the target's text, converted if it is
        // still a timestamp, replaces the reference. Targets already handled by the first pass no
        // longer match the pattern and are copied as they are.
        gueltigBisList = XPathFactory.instance().compile("//gueltigBis[@reference]", Filters.element()).evaluate(document);
        for (Element gueltigBis : gueltigBisList)
        {
            for (Element gueltigBisI : XPathFactory.instance().compile(gueltigBis.getAttributeValue("reference"), Filters.element()).evaluate(gueltigBis))
            {
                String content = gueltigBisI.getText();
                if (content.matches(gueltigBisPattern))
                    content = content.replaceAll(gueltigBisPattern, "" + Instant.from(dateTimeFormatter.parse(content)).toEpochMilli());
                gueltigBis.removeAttribute("reference");
                gueltigBis.setText(content);
            }
        }
        // Pretty-printed without an XML declaration, with empty elements written as start and end
        // tag pairs.
        String returnValue = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name()).setOmitDeclaration(true).setExpandEmptyElements(true)).outputString(document);
        // The following replaceAll calls apply regex patterns to the whole text. They remove
        // package prefixes and drop parent back-references. Each feature subclass tag becomes
        // LizenzFeature with a type attribute, so Jackson can choose the subtype.
        returnValue = returnValue.replaceAll("de.ixnovo.Kai.pojo.", "");
        returnValue = returnValue.replaceAll("<parent reference=\"../../..\"></parent>", "");
        returnValue = returnValue.replaceAll("<LizenzFeatureMain>", "<LizenzFeature type=\"LizenzFeatureMain\">");
        returnValue = returnValue.replaceAll("<LizenzFeatureKaidroid>", "<LizenzFeature type=\"LizenzFeatureKaidroid\">");
        returnValue = returnValue.replaceAll("<LizenzFeature>", "<LizenzFeature type=\"LizenzFeature\">");
        returnValue = returnValue.replaceAll("</LizenzFeatureMain>", "</LizenzFeature>");
        returnValue = returnValue.replaceAll("</LizenzFeatureKaidroid>", "</LizenzFeature>");
        returnValue = returnValue.replaceAll("<droidIdList class=\"list\"/>", "");
        returnValue = returnValue.replaceAll("class=\"list\"", "");
        return returnValue;
    }
    
    /**
     * Reads the adjusted XML into a Lizenz with Jackson's XmlMapper and writes it as JSON with a
     * default ObjectMapper.
     */
    private static String convertXMLToJSON(String licenseXML) throws Exception
    {
        XmlMapper xmlMapper = new XmlMapper();
        Lizenz lizenz = xmlMapper.readValue(licenseXML, Lizenz.class);
        ObjectMapper objectMapper = new ObjectMapper();
        String returnValue = objectMapper.writeValueAsString(lizenz);
        return returnValue;
    }
}
