package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Application extends AbstractApplication implements B3MessageListener {
    private AbstractSql sql;
    private JournalWorker journalWorker;

    public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();

    /**
     * Counts the locations below the given level by recursion. A blank gebaeude sums over all
     * buildings of the mandant, a blank etage sums over the floors of the building, and a blank
     * raum sums over the rooms of the floor. A fully given location counts 1. For example, a
     * building with floor E0 holding 3 rooms and floor E1 holding none gives 3 + 1 = 4. haushalt
     * is placed verbatim between "mandant=?" and the next "and", so it must be a fitting condition
     * fragment or empty.
     */
    private int countStandorte(String mandant, String haushalt, String gebaeude, String etage, String raum) throws SQLException {
        String stmt;
        ResultSet resultSet;
        ArrayList gList;
        Iterator iterator;
        int ret = 0;
        if (gebaeude.trim().length() == 0) {
            gList = new ArrayList<String>();
            // Buildings stored as all blanks are skipped. A blank building passed down would
            // re-enter this branch and recurse without end. The same holds for etage and raum
            // below.
            stmt = "select gebaeude from gebaeude where mandant=? " + haushalt + " and gebaeude<>'          ' order by mandant, haushalt, gebaeude";
            resultSet = sql.executeQuery(stmt, new Object[]{mandant});
            try {
                while (resultSet.next() == true) {
                    gList.add(resultSet.getString(1));
                }
            } finally {
                sql.close(resultSet);
            }
            // All names are collected and the result set is closed before recursing, so nested
            // calls never hold this cursor open.
            iterator = gList.iterator();
            while (iterator.hasNext() == true) {
                String g = (String) iterator.next();
                ret += countStandorte(mandant, haushalt, g, "", "");
            }
            return ret;
        }
        if (etage.trim().length() == 0) {
            gList = new ArrayList<String>();
            stmt = "select etage from etagen where mandant=? " + haushalt + " and gebaeude=? and etage<>' ' order by mandant, haushalt, gebaeude, etage";
            resultSet = sql.executeQuery(stmt, new Object[]{mandant, gebaeude});
            try {
                while (resultSet.next() == true) {
                    gList.add(resultSet.getString(1));
                }
            } finally {
                sql.close(resultSet);
            }
            iterator = gList.iterator();
            while (iterator.hasNext() == true) {
                String g = (String) iterator.next();
                ret += countStandorte(mandant, haushalt, gebaeude, g, "");
            }
            // A building without floors still counts as one location. At the top level a mandant
            // without buildings gives 0.
            if (ret == 0) {
                ret++;
            }
            return ret;
        }
        if (raum.trim().length() == 0) {
            gList = new ArrayList<String>();
            stmt = "select raum from raeume where mandant=? " + haushalt + " and gebaeude=? and etage=? and raum<>'      ' order by mandant, haushalt, gebaeude, raum";
            resultSet = sql.executeQuery(stmt, new Object[]{mandant, gebaeude, etage});
            try {
                while (resultSet.next() == true) {
                    gList.add(resultSet.getString(1));
                }
            } finally {
                sql.close(resultSet);
            }
            iterator = gList.iterator();
            while (iterator.hasNext() == true) {
                String g = (String) iterator.next();
                ret += countStandorte(mandant, haushalt, gebaeude, etage, g);
            }
            // A floor without rooms still counts as one location.
            if (ret == 0) {
                ret++;
            }
            return ret;
        }
        return 1;
    }

    /**
     * Opens an inventory one area (abibereich) per call. An empty token starts the run and
     * journals "wird eröffnet". A response count of 1 with the token set to the handled bernummer
     * asks for another call. A count of 0 means no area is left and journals "ist eröffnet".
     * Throws if the abistamm row does not exist.
     */
    private void initAbinummer(B3MessageQryRequest req, B3MessageQryResponse resp, String user) throws Exception {
        String stmt;
        DtaInv d1;
        ResultSet resultSet;
        DtaAbiStammPKey stamm = (DtaAbiStammPKey) req.sKey;
        DtaAbiStammData abiStammData = new DtaAbiStammData();
        if (req.token.isContentEmpty()) {
            journalWorker.add("ABISTAT", "OPEN",
                    ((DtaAbiStammPKey) stamm).getMandant(), ((DtaAbiStammPKey) stamm).getBucKr(), user, 0,
                    "Inventur " + ((DtaAbiStammPKey) stamm).abinummer.toString().trim() + " wird eröffnet.");
        }
        stmt = "select " + abiStammData.getSelectString() + " from abistamm where " + ((DtaAbiStammPKey) stamm).getWhereString();
        resultSet = sql.executeQuery(stmt, new Object[]{stamm});
        try {
            if (resultSet.next() == true) {
                abiStammData.setContent(resultSet);
            } else {
                throw new Exception("Inventur " + ((DtaAbiStammPKey) stamm).abinummer.toString() + " nicht vorhanden.");
            }
        } finally {
            sql.close(resultSet);
        }
        DtaAbiBereich abiBereich = new DtaAbiBereich();
        stmt = "select " + abiBereich.getSelectString() + " from abibereich where " + ((DtaAbiStammPKey) stamm).getWhereString() + " and bernummer>?";
        // The token is brought to 10 characters before comparing with bernummer. Only the first
        // matching row is used, so each call handles exactly one area.
        resultSet = sql.executeQuery(stmt, new Object[]{stamm, B2Convert.fill(req.token.toString(), 10)});
        try {
            if (resultSet.next() == true) {
                abiBereich.setContent(resultSet);
                StringBuffer where = new StringBuffer();

                AbstractSql.appendToWhere(where, abiBereich.pKey.abistammPKey.manHH.mandant, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.pKey.abistammPKey.manHH.haushalt, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.gebaeude, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.etage, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.raum, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.hauptTyp, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.unterTyp, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.orgeinheit, "=", true);
                AbstractSql.appendToWhere(where, abiBereich.data.bereich, "=", true);
                //wenn Erstaufnahme-Flag noch nicht gesetzt ist, den Inventar-Stamm durchlaufen
                if (abiStammData.ersterf.isContentEmpty()) {
                    if (abiBereich.data.formel.isContentEmpty()) { // nur wenn keine Formel im Sachplan hinterlegt ist
                        // erst mal nachschauen, ob es anderweitige Zuordnungen gibt
                        stmt = "select abinummer, nummer from inventar " + where.toString() + " and abinummer<>? and abinummer<>?";
                        // Items without an inventory ("") and items already in this inventory are
                        // not counted as other assignments.
                        ResultSet invSet = sql.executeQuery(stmt, new Object[]{"", ((DtaAbiStammPKey) stamm).abinummer.toString()});
                        try {
                            if (invSet.next() == true) {
                                // dann dies aufheben, weil keine Änderung erfolgen kann
                                stmt = "update inventar set abinummer=? where " + ((DtaAbiStammPKey) stamm).getWhereString();
                                sql.executeUpdate(stmt, new Object[]{"", stamm});
                                String s = "Der Status kann wegen Inventur " + invSet.getString(1) + " nicht geändert werden. (Inventar: " + invSet.getString(2) + ")";
                                throw new Exception(s);
                            }
                        } finally {
                            sql.close(invSet);
                        }

                        // AND binds tighter than OR, so this reads as kzAbgang null or neither 'A'
                        // nor 'L'. Items marked 'A' or 'L' keep their abinummer. Numbers inside
                        // the range from getTemplateRange are never assigned.
                        stmt = "update inventar set abinummer=? " + where.toString() + " and (kzAbgang is null or kzAbgang<>'A' and kzAbgang<>'L') and (nummer<? or nummer>?)";
                        String[] templateRange = Methods.getTemplateRange();
                        sql.executeUpdate(stmt, new Object[]{((DtaAbiStammPKey) stamm).abinummer, templateRange[0], templateRange[1]});
                    } else {
                        String[] templateRange = Methods.getTemplateRange();
                        d1 = new DtaInv();
                        stmt = "select " + d1.getSelectString() + " from inventar_view " + where.toString() + " and (kzAbgang is null or kzAbgang<>'A' and kzAbgang<>'L') and (nummer<? or nummer>?)";
                        ResultSet invSet = sql.executeQuery(stmt, new Object[]{templateRange[0], templateRange[1]});
                        User u = null;
                        boolean aufInventur = false;
                        try {
                            while (invSet.next() == true) {
                                d1.setContent(invSet);
                                // Every row shares the mandant from the where clause, so the user
                                // is looked up once, from the first row.
                                if (u == null) {
                                    u = getUser(d1.pKey.manHH.getMandant().trim(), user);
                                }
                                aufInventur = isPartOfInventur(u, abiBereich, d1);
                                if (aufInventur == true) {
                                    stmt = "update inventar set abinummer=? where " + d1.pKey.getWhereString();
                                    sql.executeUpdate(stmt, new Object[]{((DtaAbiStammPKey) stamm).abinummer, d1.pKey});
                                }
                            }
                        } finally {
                            sql.close(invSet);
                        }
                    }
                }
                // The handled bernummer becomes the token, so the next call resumes after this
                // area.
                resp.token.setContent(abiBereich.pKey.bernummer.toString());
                resp.count.setContent(1);
                DtaCountData cd = (DtaCountData) resp.getZeile(0);
                cd.count.setContent(1);
            } else { // kein weiterer Eintrag
                resp.count.setContent(0);
                journalWorker.add("ABISTAT", "OPEN",
                        ((DtaAbiStammPKey) stamm).getMandant(), ((DtaAbiStammPKey) stamm).getBucKr(), user, 0,
                        "Inventur " + ((DtaAbiStammPKey) stamm).abinummer.toString().trim() + " ist eröffnet.");
            }
        } finally {
            sql.close(resultSet);
        }
    }

    /**
     * Builds a one-character text formula item from the area's formula and evaluates it against
     * the item. Any error is rethrown with a message prefix, which aborts the current opening
     * step.
     */
    private boolean isPartOfInventur(User u, DtaAbiBereich abiBereich, DtaInv d1) throws Exception {
        boolean aufInventur = true; // Inventar gehört zur Inventur, wenn die Sachplan-Formel nicht "N" ergibt
        try {
            DtaFreeItem freeItem = new DtaFreeItem();
            freeItem.data.datatyp.fromExternalString("Text");
            freeItem.data.len.setContent(1);
            freeItem.data.kategorie.fromExternalString("Formel");
            freeItem.data.formel.fromExternalString(abiBereich.data.formel.getContent().trim());
            FreeItem f = new FreeItem(freeItem);
            cleanMusterData(d1.pKey, d1.data);
            updateFormelFelder(u, d1.pKey, d1.data, f, true);
            // When the pattern fields change, the formulas are computed again so the result sees
            // the updated fields.
            if (updateMusterFelder(d1.pKey, d1.data) == true) {
                updateFormelFelder(u, d1.pKey, d1.data, f, true);
            }
            aufInventur = !f.getStringValue().equalsIgnoreCase("N");
        } catch (Exception e) {
            throw new Exception("Sachplan-Formel kann nicht berechnet werden: " + e.getMessage(), e);
        }
        return aufInventur;
    }

    /**
     * Durchläuft die Raumliste ab dem Standort im Token (höchstens 5 Standorte)
     * und trägt die Inventare dieser Standorte in die Zählliste ein.
     */
    private void createZaehlliste(B3MessageQryRequest req, B3MessageQryResponse resp, String user) throws SQLException {
        String stmt;
        ResultSet resultSet, zaehllisteSet;
        DtaAbiStammPKey stamm = (DtaAbiStammPKey) req.sKey;
        if (req.token.isContentEmpty()) {
            journalWorker.add("ABISTAT", "STAR",
                    ((DtaAbiStammPKey) stamm).getMandant(), ((DtaAbiStammPKey) stamm).getBucKr(), user, 0,
                    "Inventur " + ((DtaAbiStammPKey) stamm).abinummer.toString().trim() + " wird gestartet.");
        }
        // The token must hold at least 23 characters: gangnr 0-3, gebaeude 3-13, etage 13-17, raum
        // 17-23.
        String gangnr = req.token.toString().substring(0, 3);
        String gebaeude = req.token.toString().substring(3, 13);
        String etage = req.token.toString().substring(13, 17);
        String raum = req.token.toString().substring(17, 23);
        DtaRaumListe raumListe = new DtaRaumListe();
        DtaZaehlListe zaehlListe = new DtaZaehlListe();
        // This condition means "strictly after (gangnr, gebaeude, etage, raum)" in the same order
        // as the order by clause, so each call resumes after the last location handled.
        stmt = "select " + raumListe.getSelectString() + " from raumliste where " + ((DtaAbiStammPKey) stamm).getWhereString() +
                " and (gangnr>? or (gangnr=? and (gebaeude>? or (gebaeude=? and (etage>? or (etage=? and raum>?))))))" +
                " order by gangnr, gebaeude, etage, raum";
        resultSet = sql.executeQuery(stmt, new Object[]{stamm,
                gangnr, gangnr, gebaeude, gebaeude, etage, etage, raum});
        // jetzt wir die Ursprungsliste für den aktuellen Abiauftrag (stamm) durchlaufen
        // also die Listen der Standorte
        try {
            int c = 0;
            // alle Standorte, die abgearbeitet werden sollen
            while (resultSet.next() == true && c < 5) {
                c++;
                raumListe.setContent(resultSet);
                zaehlListe.pKey.gangkey.copyFrom(raumListe.pKey.gangkey);
                zaehlListe.data.sollgebaeude.copyFrom(raumListe.pKey.gebaeude);
                zaehlListe.data.solletage.copyFrom(raumListe.pKey.etage);
                zaehlListe.data.sollraum.copyFrom(raumListe.pKey.raum);
                // hole alle Inventare, die prinzipiell an diesem Standort sind
                stmt = "select nummer, fremdschluessel, bezeichnung, menge, einheit, withfoto from inventar_view where mandant=? and haushalt=? and abinummer=?" +
                        " and gebaeude=? and (trim(coalesce(etage, ''))='' or (etage=? and (trim(coalesce(raum, ''))='' or raum=?)))" +
                        " order by gebaeude, etage, raum, nummer";
                // Items with a blank floor match every location of the building. Items with a
                // blank room match every room of the floor. Such items can be met more than once.
                zaehllisteSet = sql.executeQuery(stmt, new Object[]{
                        raumListe.pKey.gangkey.abikey,
                        raumListe.pKey.gebaeude, raumListe.pKey.etage, raumListe.pKey.raum});
                // die Inventare dann hinzufügen
                try {
                    while (zaehllisteSet.next() == true) {
                        zaehlListe.pKey.nummer.fromExternalString(zaehllisteSet.getString("nummer"));
                        String s = zaehllisteSet.getString("fremdschluessel");
                        // A null fremdschluessel is stored as empty.
                        if (s == null) {
                            zaehlListe.data.fremdschluessel.fromExternalString("");
                        } else {
                            zaehlListe.data.fremdschluessel.fromExternalString(s);
                        }
                        zaehlListe.data.bezeichnung.fromExternalString(zaehllisteSet.getString("bezeichnung"));
                        zaehlListe.data.sollmenge.setContent(zaehllisteSet.getBigDecimal("menge"));
                        zaehlListe.data.einheit.setContent(zaehllisteSet.getString("einheit"));
                        s = zaehllisteSet.getString("withfoto");
                        // withFoto is true only for "X". Null and any other value give false.
                        zaehlListe.data.withFoto.setContent("X".equals(s));

                        try {
                            stmt = "insert into zaehlliste " + zaehlListe.getInsertString();
                            sql.executeUpdate(stmt, new Object[]{zaehlListe});
                        } catch (SQLException ex) {
                            // Duplicate keys are ignored, so an item already listed (matched
                            // again, or from a repeated call) keeps its first entry.
                            if (sql.isDuplicateKey(ex) == false) {
                                throw ex;
                            }
                        }
                    }
                } finally {
                    sql.close(zaehllisteSet);
                }
            }
            resp.token.setContent(
                    raumListe.pKey.gangkey.gangnr.toString() +
                            raumListe.pKey.gebaeude.toString() +
                            raumListe.pKey.etage.toString() +
                            raumListe.pKey.raum.toString());
            // A count of 1 asks the caller to continue. cd.count holds the number of locations
            // handled, from 0 to 5.
            resp.count.setContent(c > 0 ? 1 : 0);
            DtaCountData cd = (DtaCountData) resp.getZeile(0);
            cd.count.setContent(c);

            // The cache version is raised after every batch so readers of the count list see the
            // new entries.
            incCacheVersion(((DtaAbiStammPKey) req.sKey).getMandant(), ZAEHLLISTE_CACHENAME, true);

            if (resp.count.getContent() == 0) {
                journalWorker.add("ABISTAT", "STAR",
                        ((DtaAbiStammPKey) stamm).getMandant(), ((DtaAbiStammPKey) stamm).getBucKr(), user, 0,
                        "Inventur " + ((DtaAbiStammPKey) stamm).abinummer.toString().trim() + " ist gestartet.");
            }
        } finally {
            sql.close(resultSet);
        }
    }

    /**
     * Equal only if neither entry is marked new and description, location, quantity and unit
     * match. fremdschluessel is not compared.
     */
    private boolean isZaehlEqualSoll(DtaErgListe zaehl, DtaErgListe soll) {
        boolean ret = true;
        ret = ret && soll.data.neu.isContentEmpty();
        ret = ret && zaehl.data.neu.isContentEmpty();
        ret = ret && zaehl.data.bezeichnung.isContentEqual(soll.data.bezeichnung);
        ret = ret && zaehl.data.gebaeude.isContentEqual(soll.data.gebaeude);
        ret = ret && zaehl.data.etage.isContentEqual(soll.data.etage);
        ret = ret && zaehl.data.raum.isContentEqual(soll.data.raum);
        ret = ret && zaehl.data.menge.isContentEqual(soll.data.menge);
        ret = ret && zaehl.data.einheit.isContentEqual(soll.data.einheit);
        return ret;
    }

    /**
     * Schreibt das Zählergebnis (falls vorhanden) in die Ergebnisliste, übernimmt bei einem
     * gültigen ausgewählten Zähler dessen Werte in den Soll-Eintrag und schreibt den Soll-Eintrag.
     * <p>
     * zaehl ist das Zählergebnis oder null
     * soll ist der Soll-Eintrag in der Zählliste
     * inv ist der Inventar-Eintrag oder null
     *
     * @throws FreeItemException
     */
    private void insertSollIstSatz(User user, DtaErgListe zaehl, DtaErgListe soll,
                                   DtaErgListe selectedZaehl, DtaInv inv) throws FreeItemException, SQLException {
        if (zaehl != null) {
            // Only results with quantity zero are completed from the inventory or marked as
            // ignored here.
            if (zaehl.data.menge.isContentZero() == true) {
                if (inv != null) {
                    // Gegenstand im Inventar gefunden: Daten aus dem Inventar übernehmen
                    zaehl.data.fremdschluessel.copyFrom(inv.data.fremdschluessel);
                    zaehl.data.bezeichnung.copyFrom(inv.data.bez); // Bezeichnung die im Inventar
                    zaehl.data.gebaeude.copyFrom(inv.data.gebaeude);
                    zaehl.data.etage.copyFrom(inv.data.etage);
                    zaehl.data.raum.copyFrom(inv.data.raum);
                    zaehl.data.menge.copyFrom(inv.data.menge);
                    zaehl.data.einheit.copyFrom(inv.data.einheit);
                    // Gegenstand gehört zu einer anderen Inventur: ignorieren, keine Auswahl übernehmen
                    if (inv.data.abinummer.isContentEqual(zaehl.pKey.abikey.abinummer) == false) {
                        zaehl.data.chkignore.setContent("X");
                        selectedZaehl = null;
                    }
                    // A departure flag marks the result ignored but, unlike the two other cases,
                    // keeps the selection.
                    if (inv.data.kzAbgang.isContentEmpty() == false) {
                        zaehl.data.chkabgang.copyFrom(inv.data.kzAbgang);
                        zaehl.data.chkignore.setContent("X");
                    }
                    // An item from another haushalt drops the selection. Its haushalt is written
                    // to every other count of it except gangnr '000' and '999'.
                    if (inv.pKey.manHH.haushalt.isContentEqual(zaehl.pKey.abikey.manHH.haushalt) == false) {
                        zaehl.data.origbuckr.copyFrom(inv.pKey.manHH.haushalt);
                        zaehl.data.chkignore.setContent("X");
                        // origbuckr auch in den übrigen Zählungen dieses Gegenstands setzen
                        String stmt = "update ergebnisliste set origbuckr=? where mandant=? and haushalt=? " +
                                "and abinummer=? and nummer=? and gangnr<>'000' and gangnr<>'999'";
                        this.sql.executeUpdate(stmt,
                                new Object[]{inv.pKey.manHH.haushalt, zaehl.pKey.abikey, zaehl.pKey.nummer});
                        selectedZaehl = null;
                    }
                } else {
                    // No inventory item was found for this result.
                    if (zaehl.data.bezeichnung.isContentEmpty() == true) {
                        zaehl.data.bezeichnung.fromExternalString("Zählergebnis nicht eindeutig");
                    }
                    if (zaehl.data.menge.isContentZero() == true) {
                        // All non-new counts of this item are marked ignored as well.
                        String stmt = "update ergebnisliste set chkignore='X' where mandant=? and haushalt=?" +
                                " and abinummer=? and nummer=? and gangnr<>'000' and gangnr<>'999' and neu<>'X'";
                        this.sql.executeUpdate(stmt, new Object[]{zaehl.pKey.abikey, zaehl.pKey.nummer});
                    }
                    zaehl.data.chkignore.setContent("X");
                }
            }
        }

        if (zaehl != null) {
            try {
                // If a row with the same key already exists, it is overwritten with the new data.
                String stmt = "insert into ergebnisliste " + zaehl.getInsertString();
                this.sql.executeUpdate(stmt, new Object[]{zaehl});
            } catch (SQLException ex) {
                if (this.sql.isDuplicateKey(ex) == true) {
                    String stmt = "update ergebnisliste set " + zaehl.data.getUpdateString() +
                            " where " + zaehl.pKey.getWhereString();
                    this.sql.executeUpdate(stmt, new Object[]{zaehl.data, zaehl.pKey});
                }
            }
        }

        // wenn ein Zähler ausgewählt wurde, dann bekommt er die Markierung, außerdem
        // werden seine Werte in den Soll-Eintrag übernommen
        if (selectedZaehl != null) {
            // The selected counter's data is read from inventartmp by abikey, gangnr and nummer.
            // If no row exists, the selection is kept without validation.
            DtaInvTmp tmp = new DtaInvTmp();
            tmp.pKey.gangkey.abikey.copyFrom(selectedZaehl.pKey.abikey);
            tmp.pKey.gangkey.gangnr.copyFrom(selectedZaehl.pKey.gangnr);
            tmp.pKey.nummer.copyFrom(selectedZaehl.pKey.nummer);
            String stmt = "select " + tmp.getSelectString() + " from inventartmp where " + tmp.pKey.getWhereString();
            ResultSet resultSet = this.sql.executeQuery(stmt, new Object[]{tmp.pKey});
            try {
                if (resultSet.next() == true) {
                    tmp.setContent(resultSet);
                    DtaInv ds = new DtaInv(); // wird hineingefüllt
                    ds.pKey.manHH.copyFrom(tmp.pKey.gangkey.abikey.manHH);
                    ds.pKey.nummer.copyFrom(tmp.pKey.nummer);
                    ds.data.copyFrom(tmp.data);
                    // Formula fields are computed before validation so that it checks the derived
                    // values.
                    updateFormelFelder(user, ds.pKey, ds.data, null, true);
                    DtaInvPKey originKey = null;
                    DtaInvData originData = null;
                    if (selectedZaehl.data.neu.isContentEmpty() == true) {
                        // bei bestehendem Gegenstand die Inventardaten als Ursprung übergeben
                        originKey = inv.pKey;
                        originData = inv.data;
                    }
                    // A failed validation drops the selection, and the soll entry keeps its
                    // previous values.
                    if (validateInvData(user, ds.pKey, ds.data, originKey, originData,
                            selectedZaehl.data.neu.isContentEmpty() ? "IUPN" : "IWRN", false) == false) {
                        selectedZaehl = null;
                    }
                }
            } finally {
                sql.close(resultSet);
            }

            if (selectedZaehl != null) {
                stmt = "update ergebnisliste set chkauswahl='X' where " + soll.pKey.getWhereString();
                this.sql.executeUpdate(stmt, new Object[]{selectedZaehl.pKey});
                // Ergebnisfelder vom ausgewählten Zähler übernehmen
                soll.data.bezeichnung.copyFrom(selectedZaehl.data.bezeichnung);
                soll.data.gebaeude.copyFrom(selectedZaehl.data.gebaeude);
                soll.data.etage.copyFrom(selectedZaehl.data.etage);
                soll.data.raum.copyFrom(selectedZaehl.data.raum);
                soll.data.menge.copyFrom(selectedZaehl.data.menge);
                soll.data.einheit.copyFrom(selectedZaehl.data.einheit);
                // The timestamp is stored as milliseconds since the epoch, written as text.
                soll.data.zeitstempel.setContent("" + new Date().getTime());
                soll.data.fremdschluessel.copyFrom(selectedZaehl.data.fremdschluessel);
                soll.data.userid.fromExternalString(user.getUserid());
                // The soll entry is marked finished, and the departure and ignore flags are
                // cleared to a single blank.
                soll.data.chkfertig.setContent("X");
                soll.data.chkabgang.setContent(" ");
                soll.data.chkignore.setContent(" ");
            }
        }

        // The soll entry is written whether or not a counter was selected, inserting it or
        // overwriting an existing row.
        if (soll != null) {
            try {
                String stmt = "insert into ergebnisliste " + soll.getInsertString();
                this.sql.executeUpdate(stmt, new Object[]{soll});
            } catch (SQLException ex) {
                if (this.sql.isDuplicateKey(ex) == true) {
                    String stmt = "update ergebnisliste set " + soll.data.getUpdateString() +
                            " where " + soll.pKey.getWhereString();
                    this.sql.executeUpdate(stmt, new Object[]{soll.data, soll.pKey});
                }
            }
        }
    }

}
