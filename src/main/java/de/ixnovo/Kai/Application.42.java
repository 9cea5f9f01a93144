package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

public class Application extends AbstractApplication implements B3MessageListener {
    private static Map<String,String> sapDepAreaList;
    private AbstractSql sql;

    /**
     * The whole key object is passed as the parameter source for its own where string.
     */
    public DtaFreeItem getFreeItemsDef(DtaFreeItemPKey pKey) throws SQLException {
        DtaFreeItem dtaFreeItem = new DtaFreeItem();
        ResultSet rs = sql.executeQuery(
                "select " + dtaFreeItem.getSelectString() + " from freeitemsdef where " + pKey.getWhereString(),
                new Object[] {pKey}
        );
        try {
            // No matching row gives null. Only the first row is read.
            if (!rs.next())
                return null;
            dtaFreeItem.setContent(rs);
        } finally {
            // Runs on the early null return as well.
            sql.close(rs);
        }
        return dtaFreeItem;
    }

    public DtaGebaeude getGebaeude(DtaGebaeudePKey pKey) throws SQLException {
        DtaGebaeude dta = new DtaGebaeude();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from gebaeude where mandant=? "
                + Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), true, false)
                + " and gebaeude=? ",
                new Object[]{pKey.manHH.mandant, pKey.gebaeude}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    public DtaEtage getEtage(DtaEtagePKey pKey) throws SQLException {
        DtaEtage dta = new DtaEtage();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from etagen where mandant=? "
                        + Methods.getBucKrWhere("", pKey.gebaeudeKey.manHH.haushalt.toString(), true, false)
                        + " and gebaeude=? and etage=? ",
                new Object[]{pKey.gebaeudeKey.manHH.mandant, pKey.gebaeudeKey.gebaeude, pKey.etage}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    public DtaRaum getRaum(DtaRaumPKey pKey) throws SQLException {
        DtaRaum dta = new DtaRaum();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from raeume where mandant=? "
                        + Methods.getBucKrWhere("", pKey.etageKey.gebaeudeKey.manHH.haushalt.toString(), true, false)
                        + " and gebaeude=? and etage=? and raum=? ",
                new Object[]{pKey.etageKey.gebaeudeKey.manHH.mandant, pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    public DtaOrgEinheit getOrgeinheit(DtaOrgEinheitPKey pKey) throws SQLException {
        DtaOrgEinheit dta = new DtaOrgEinheit();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from orgeinheit where mandant=? "
                 + Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), true, false)
                        + " and orgeinheit=? ",
                new Object[]{pKey.manHH.mandant, pKey.orgeinheit}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    public DtaMengenEinheit getMengeneinheit(DtaMengenEinheitPKey pKey) throws SQLException {
        DtaMengenEinheit dta = new DtaMengenEinheit();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from mengeneinheit where mandant=? "
                        + Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), true, false)
                        + " and einheit=? ",
                new Object[]{pKey.manHH.mandant, pKey.einheit}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    public DtaBereich getBereich(DtaBereichPKey pKey) throws SQLException {
        DtaBereich dta = new DtaBereich();
        ResultSet rs = sql.executeQuery(
                "select " + dta.getSelectString() + " from bereich where mandant=? "
                        + Methods.getBucKrWhere("", pKey.orgEinheitKey.manHH.haushalt.toString(), true, false)
                        + " and orgeinheit=? and bereich=? ",
                new Object[]{pKey.orgEinheitKey.manHH.mandant, pKey.orgEinheitKey.orgeinheit, pKey.bereich}
        );
        try {
            if (!rs.next())
                return null;
            dta.setContent(rs);
        } finally {
            sql.close(rs);
        }
        return dta;
    }

    private DtaMandant getMandantHaushalt(DtaMandantPKey key) {
        Buchungskreis pojoSearchKey = (Buchungskreis) PojoConverter.convertToPojo(key, new Buchungskreis());
        Buchungskreis buchungskreis = (Buchungskreis) SQLHelper.selectSearchKey(sql, pojoSearchKey, "SKEY_MANDANT_BUCKR");
        // Any buckr other than "0000" also loads the "0000" row of the same mandant. Both are then
        // merged, with the "0000" row passed first.
        if (!buchungskreis.getBuckr().equals("0000")) {
            // The clone keeps the other search-key fields, so only buckr changes for the second
            // lookup.
            Buchungskreis pojoSearchKey2 = (Buchungskreis) PojoHelper.createPojoClone(buchungskreis);
            pojoSearchKey2.setBuckr("0000");
            Buchungskreis buchungskreis1 = (Buchungskreis) SQLHelper.selectSearchKey(sql, pojoSearchKey2, "SKEY_MANDANT_BUCKR");
            buchungskreis = Methods.mergeBuckr(buchungskreis1, buchungskreis);
        }

        DtaMandant dta = new DtaMandant();
        // The primary key comes from the caller's key, not from the loaded pojo.
        dta.pKey.copyFrom(key);
        DtaMandantData data = PojoConverter.convertToDataGroup(buchungskreis, DtaMandantData.class);
        dta.data.copyFrom(data);
        return dta;
    }

    public static void updateAnlTab(AbstractSql sql, String mandant) {
        try {
            B2Protocol.getInstance().startTimer(Level.WARNING, "Versionsprüfung Anlagen-Tableaus");
            DtaAnlTab dtaAnlTab = new DtaAnlTab();
            ResultSet rs;
            // A null mandant converts the tableaus of every mandant. Otherwise only that mandant's
            // tableaus are converted.
            if (mandant == null)
                rs = sql.executeQuery(
                        "select " + dtaAnlTab.getSelectString() + " from anltab order by mandant", null);
            else
                rs = sql.executeQuery(
                        "select " + dtaAnlTab.getSelectString() + " from anltab where mandant=? order by mandant",
                        new Object[]{mandant});
            try {
                while (rs.next()) {
                    // The interrupt check runs once per tableau row. The thrown exception passes
                    // through the catch below, so it is logged and rethrown, and the finally block
                    // still closes the result set and stops the timer.
                    if (Thread.currentThread().isInterrupted())
                        throw new RuntimeException("Vorgang abgebrochen.");

                    dtaAnlTab.setContent(rs);

                    String appl = dtaAnlTab.data.applid.toString().trim();
                    String mode = dtaAnlTab.data.applmode.toString().trim().toLowerCase();

                    try (InputStream in = Methods.class.getResourceAsStream("/anlbu/" + appl + "/" + mode + ".xml")) {
                        // A tableau with no XML resource for its applid and mode is skipped
                        // without notice, and its version stays as it is.
                        if (in != null) {
                            org.jdom2.input.SAXBuilder b = new org.jdom2.input.SAXBuilder();
                            // A missing or non-numeric version attribute makes Integer.valueOf
                            // throw. That aborts the whole run, not just this tableau.
                            Document d = b.build(in);

                            // anzuwendende Version ermitteln
                            int newVersion = Integer.valueOf(d.getRootElement().getAttributeValue("version")).intValue();

                            // prüfe, ob sich die Version des Tableaus geändert hat
                            int currentVersion = dtaAnlTab.data.version.getContent();
                            // Any difference triggers a conversion, including a lower XML version.
                            // Equal versions leave the fields untouched.
                            if (currentVersion != newVersion) {
                                B2Protocol.getInstance().warning("Anlagen-Tableau "
                                        + dtaAnlTab.pKey.manHH.mandant.toString().trim()
                                        + "/" + dtaAnlTab.pKey.manHH.haushalt.toString().trim()
                                        + "/" + dtaAnlTab.pKey.tabname.toString().trim()
                                        + " wird von Version " + dtaAnlTab.data.version.toString().trim()
                                        + " nach Version " + newVersion
                                        + " konvertiert.");
                                // alle derzeitigen Felder einlesen
                                Map<String, DtaAnlTabField> oldList = new TreeMap<String, DtaAnlTabField>();
                                // This instance is used only for the select list and the where
                                // string. Each row gets its own object below.
                                DtaAnlTabField field = new DtaAnlTabField();
                                ResultSet rs2 = sql.executeQuery(
                                        "select " + field.getSelectString() + " from anltabfields where " + field.pKey.tabKey.getWhereString(),
                                        new Object[]{dtaAnlTab.pKey});
                                try {
                                    while (rs2.next()) {
                                        // A fresh object per row is required, because the map
                                        // keeps references. Reusing one instance would leave every
                                        // entry pointing at the last row.
                                        field = new DtaAnlTabField();
                                        field.setContent(rs2);
                                        oldList.put(field.pKey.fieldName.toString(), field);
                                    }
                                } finally {
                                    sql.close(rs2);
                                }

                                // "//feld" matches feld elements at any depth, in document order.
                                List<Element> elements = XPathFactory.instance().compile("//feld", Filters.element()).evaluate(d);

                                // A TreeMap, so the delete and insert steps below visit fields in
                                // field-name order.
                                Map<String, DtaAnlTabField> newList = new TreeMap<>();
                                for (Element e : elements) {
                                    DtaAnlTabField f = XML.createDtaAnlTabFieldFromXml(dtaAnlTab.pKey, e);
                                    // Merge rule for a field that already exists: mode and
                                    // category come from the database unless the XML protects
                                    // them. Formula, values and source come from the database
                                    // whenever they are non-empty there. All other data comes from
                                    // the XML.
                                    DtaAnlTabField o = oldList.get(f.pKey.fieldName.toCompareString());
                                    if (o != null) {
                                        // wenn feldmodus nicht geschützt ist, kommt andernfalls der
                                        // Wert aus der XML-Datei
                                        String s = e.getAttributeValue("ismodeprotected");
                                        // Only the exact value "X" counts as protected. A missing
                                        // attribute or any other value lets the stored mode win.
                                        if (s == null || !s.equals("X"))
                                            f.data.modus.copyFrom(o.data.modus);
                                        // wenn feldquelle nicht geschützt ist, kommt andernfalls der
                                        // Wert aus der XML-Datei
                                        s = e.getAttributeValue("isquelleprotected");
                                        // Same rule as for the mode: only "X" keeps the category
                                        // from the XML file.
                                        if (s == null || !s.equals("X"))
                                            f.data.kategorie.copyFrom(o.data.kategorie);

                                        // vorhandene Inhalte von Formel, Werte und Quelle übernehmen
                                        if (!o.data.formel.isContentEmpty())
                                            f.data.formel.copyFrom(o.data.formel);
                                        if (!o.data.werte.isContentEmpty())
                                            f.data.werte.copyFrom(o.data.werte);
                                        if (!o.data.source.isContentEmpty())
                                            f.data.source.copyFrom(o.data.source);

                                        // und speichern
                                        newList.put(f.pKey.fieldName.toString(), f);
                                    } else {
                                        // neue Felder älterer SAP-Tableaus bekommen eine Formel aus sapDepAreaList
                                        if (currentVersion < 20120120 && (dtaAnlTab.data.applid.toString().trim().equals("sapa")
                                        		|| dtaAnlTab.data.applid.toString().trim().equals("sap3"))) {
                                            // Applies only to fields new to this tableau, in sapa
                                            // or sap3 tableaus below the version threshold. A name
                                            // found in the map becomes a quoted formula: depFeld
                                            // ABC gives the formula "ABC" with the quotes
                                            // included. Names not in the map keep their XML
                                            // values.
                                            String feld = f.pKey.fieldName.toString().trim();
                                            String depFeld = sapDepAreaList.get(feld);
                                            if (depFeld != null) {
                                                f.data.kategorie.fromExternalString("Formel");
                                                f.data.formel.fromExternalString("\""+depFeld+"\"");
                                            }
                                        }

                                        newList.put(f.pKey.fieldName.toString(), f);
                                    }
                                }

                                // wir löschen nun alle alten Felder ohne Z-Bereich!
                                sql.executeUpdate("delete from anltabfields where " + dtaAnlTab.pKey.getWhereString() + " and not (fieldname like 'Z%')", new Object[]{dtaAnlTab.pKey});
                                // anschließend alle Felder des Z-Bereichs herauslöschen, damit diese neu angelegt werden können
                                for (DtaAnlTabField f : newList.values()) {
                                    // Non-Z fields were already removed by the bulk delete above,
                                    // but Z fields survived it. So each Z field that the XML
                                    // defines is deleted on its own before it is inserted, to
                                    // avoid a duplicate key. Z fields that the XML does not define
                                    // stay in the table unchanged.
                                    if (f.pKey.fieldName.toString().trim().startsWith("Z")) {
                                        sql.executeUpdate("delete from anltabfields where " + f.pKey.getWhereString(), new Object[]{f.pKey});
                                    }
                                    // neues Feld anfügen
                                    sql.executeUpdate("insert into anltabfields " + f.getInsertString(), new Object[]{f});
                                }

                                // und die Versionsnummer ändern
                                sql.executeUpdate("update anltab set version=? where " + dtaAnlTab.pKey.getWhereString(), new Object[]{newVersion, dtaAnlTab.pKey});

                                // Logged only after the fields and the version number have been
                                // written.
                                B2Protocol.getInstance().warning("Anlagen-Tableau "
                                        + dtaAnlTab.pKey.manHH.mandant.toString().trim()
                                        + "/" + dtaAnlTab.pKey.manHH.haushalt.toString().trim()
                                        + "/" + dtaAnlTab.pKey.tabname.toString().trim()
                                        + " erfolgreich konvertiert.");

                            }
                        }
                    }
                }
            } catch (Exception e) {
                B2Protocol.getInstance().printError(e);
                // Logged here and then rethrown, so the caller still sees the failure.
                throw e;
            } finally {
                sql.close(rs);
                B2Protocol.getInstance().stopTimer(Level.WARNING, "Versionsprüfung Anlagen-Tableaus");
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    private void insertOrUpdateFremdschluessel(String opCode, DtaInvPKey invKey, DtaInvData invData) throws Exception {
        try {
            // IWRT writes a row only for a non-empty key, so an empty key never creates a row.
            if (opCode.equals("IWRT")) {
                if (!invData.fremdschluessel.isContentEmpty())
                    sql.executeUpdate(
                            "insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)",
                            new Object[]{invKey.manHH.mandant, invKey.nummer, invData.fremdschluessel.toString().trim()}
                    );
            }
            else if (opCode.equals("IUPD")) {
                // wenn der Schlüssel leer ist, löschen wir den Datensatz
                if (invData.fremdschluessel.isContentEmpty()) {
                    // IUPD with an empty key removes any existing row for this inventory. It is
                    // not an error if there is none.
                    sql.executeUpdate(
                            "delete from inventarfremd where mandant=? and nummer=?",
                            new Object[]{invKey.manHH.mandant, invKey.nummer}
                    );
                }
                else {
                    // ersteinmal wird versucht, einen vorhandenen Datensatz zu updaten
                    int ret = sql.executeUpdate(
                            "update inventarfremd set fremdschluessel=? where mandant=? and nummer=?",
                            new Object[]{invData.fremdschluessel.toString(), invKey.manHH.mandant, invKey.nummer}
                    );
                    // wenn wir damit keinen Erfolg hatten, wird einfach (noch einmal) ein
                    // Datensatz geschrieben
                    if (ret == 0) {
                        // Zero updated rows means no row existed yet, so one is inserted instead.
                        sql.executeUpdate(
                                "insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)",
                                new Object[]{invKey.manHH.mandant, invKey.nummer, invData.fremdschluessel.toString().trim()}
                        );
                    }
                }
            }
            else {
                // This plain Exception is not a SQLException, so the catch below does not handle
                // it.
                throw new Exception("insertOrUpdateFremdschluessel: Unbekannter OpCode "+opCode);
            }
        }
        catch (SQLException e) {
            // ein DUPLICATE KEY kann hier wohl nur von dem Fremdschlüssel stammen
            if (sql.isDuplicateKey(e)) {
                // On a duplicate key, the inventory that already holds this key within the mandant
                // is looked up for the message. Both branches throw, so the caller always receives
                // a failure and never a silent success.
                ResultSet rs = sql.executeQuery(
                        "select nummer from inventarfremd where mandant=? and fremdschluessel=?",
                        new Object[]{invKey.manHH.mandant, invData.fremdschluessel.toString().trim()}
                );
                try {
                    if (rs.next()) {
                        throw new Exception("Fremdschlüssel wird bereits für Inventar "+rs.getString(1).trim()+" verwendet.");
                    }
                    else {
                        throw new Exception("Fremdschlüssel kann nicht abgespeichert werden.");
                    }
                } finally {
                    sql.close(rs);
                }
            }
            else
                throw e;
        }
    }

    /**
     * Löscht Berechtigungen, zu denen kein Benutzer mehr existiert.
     */
    public static void cleanUpPermissions(final AbstractSql sql) {
        // Derby, SQLite and Oracle do not accept DELETE with a JOIN, so they get the NOT EXISTS
        // form. Both forms bind the same parameter, so a user row whose mandant equals it keeps
        // that user's permissions under every mandant.
        if (sql.getDataBaseType().equals("Derby")|| sql.getDataBaseType().equals("SQLite") || sql.getDataBaseType().equals("Oracle"))
            sql.executeUpdate("DELETE from permissions " +
                    "WHERE NOT EXISTS (SELECT 1 FROM benutzer b WHERE (b.mandant=permissions.mandant OR b.mandant=?) AND b.userid=permissions.userid)", new Object[] {""});
        else 
        	sql.executeUpdate("DELETE p " +
                "FROM permissions p " +
                "LEFT JOIN benutzer b ON (b.mandant=p.mandant OR b.mandant=?) and b.userid=p.userid " +
                "where b.mandant is null", new Object[]{""});
    }
    
    /**
     * Gibt alle Inventare frei, deren zugeordnete Inventur nicht mehr existiert.
     * -Es wird jeweils geschaut, ob eine Inventur mit gleicher Nummer fuer diesen Haushalt existiert.
     */
    public static void cleanUpInventuren(final AbstractSql sql,final String mandant) {
    	// abinummer<>? skips inventories that are already free, so t counts only the ones actually
    	// released. Matching covers mandant, haushalt and abinummer.
    	int t = sql.executeUpdate("update inventar set abinummer=? where mandant=? and abinummer<>? and not exists (select 1 from abistamm a where a.mandant=inventar.mandant  and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)", new Object[] {"",mandant,""});
        if(t>0) B2Protocol.getInstance().severe(t + " Inventare freigegeben");
    }

    /**
     * Datenbestände bereinigen, die sich auf Fotos beziehen.
     * Das Foto-Kennzeichen wird zurückgesetzt, wo kein passendes Foto mehr existiert.
     */
    public static void cleanUpFotos(final AbstractSql sql,final String mandant) {
        // The filter is by mandant only, so every haushalt of that mandant is reset.
        sql.executeUpdate("update inventar set withfoto=' ' where mandant=? and not exists (select 1 from inventarfoto f where f.mandant=inventar.mandant  and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)", new Object[] {mandant});
        sql.executeUpdate("update inventartmp set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=inventartmp.mandant  and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)", new Object[] {mandant});
        // The count list is checked against the temporary photo table, the same one used for
        // inventartmp.
        sql.executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant  and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)", new Object[] {mandant});
    }

    private byte[] getFileContent(String filename) throws IOException {
        byte[] bytes = null;
        File file = new File(filename);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int len = in.available();
            bytes = new byte[len];
            // An empty file yields a zero-length array, not null.
            if (len > 0)
            in.read(bytes);
        }
        finally {
            in.close();
        }
        return bytes;
    }

}
