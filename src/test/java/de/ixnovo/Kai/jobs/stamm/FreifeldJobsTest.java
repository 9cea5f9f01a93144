/*
 * Runs the server's RBK, FID and TAB transactions end to end over the shared connection from
 * Stamm. The helpers rbk, fid, fids and tab each build a one-row request, fill the mandant and
 * Buchungskreis through mh, and return either the return code or the response. The tests check
 * return codes, the trimmed reply text from msg(), query rows, cache versions and journal counts.
 * Each test builds on server state it created a few calls earlier, so the order matters: a rubric
 * and a main or sub type must exist before a free field refers to them.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikData;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import static de.ixnovo.Kai.KaiServerSupport.putReq;
import static de.ixnovo.Kai.KaiServerSupport.s;
import static de.ixnovo.Kai.jobs.stamm.Stamm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Freifelder, Rubriken und Tabellen (FID*, RBK*, TAB*) über den gestarteten Server */
public class FreifeldJobsTest {

    /**
     * Sends a one-row RBKPUT under operation op and returns the return code without asserting it,
     * so callers can expect failures such as 99. The reply text stays on the shared connection,
     * where msg() reads it.
     */
    static int rbk(String op, String rubrik, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putRbkReq);
        DtaRubrikPKey key = (DtaRubrikPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.rubrik.fromExternalString(rubrik);
        ((DtaRubrikData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("RBKPUT", op, put, MessageFactory.newPutResp(MessageFactory.putRbkResp));
    }

    /**
     * Sends a one-row FIDPUT for field name on main type typ and subtype utyp. Datatype "Text" and
     * length 20 are fixed, so two calls for the same name differ only in bez and rubrik; the
     * settings conflict checked later depends on exactly that.
     */
    static int fid(String op, String typ, String utyp, String name, String bez, String rubrik) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putFreeItemReq);
        DtaFreeItemPKey key = (DtaFreeItemPKey) put.getPKeyZeile(0);
        mh(key.typeKey.hauptTypeKey.manHH);
        key.typeKey.hauptTypeKey.haupttyp.fromExternalString(typ);
        // An empty utyp addresses the main type itself; fids(typ, "") lists those fields.
        key.typeKey.untertyp.fromExternalString(utyp);
        key.name.fromExternalString(name);
        DtaFreeItemData data = (DtaFreeItemData) put.getDataZeile(0);
        data.bezeichnung.fromExternalString(bez);
        data.datatyp.fromExternalString("Text");
        data.len.setContent(20);
        data.rubrik.fromExternalString(rubrik);
        return run("FIDPUT", op, put, MessageFactory.newPutResp(MessageFactory.putFreeItemResp));
    }

    /**
     * Lists the free fields of one type through FIDQRY/IQRY, asserts return code 0 and hands the
     * response back so callers can read count and rows.
     */
    static B3MessageQryResponse fids(String typ, String utyp) throws Exception {
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq);
        DtaUTypePKey key = (DtaUTypePKey) qry.sKey;
        mh(key.hauptTypeKey.manHH);
        key.hauptTypeKey.haupttyp.fromExternalString(typ);
        key.untertyp.fromExternalString(utyp);
        // The token is 18 spaces; with it, the query in rubrikenUndFreifelder returns both SFT
        // fields, so the listing starts at the first entry.
        qry.token.fromExternalString(String.format("%-18s", ""));
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
        ok("FIDQRY", "IQRY", qry, resp);
        return resp;
    }

    /**
     * The keys fill key.keys in order: tab(op, daten, "SFARBE") addresses the table header, and
     * tab(op, daten, "SFARBE", "R") addresses one entry. Passing more keys than key.keys holds
     * throws ArrayIndexOutOfBoundsException.
     */
    static int tab(String op, String daten, String... keys) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putTabReq);
        DtaTabellenPKey key = (DtaTabellenPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        for (int i = 0; i < keys.length; i++)
            key.keys[i].fromExternalString(keys[i]);
        ((DtaTabellenData) put.getDataZeile(0)).daten.fromExternalString(daten);
        return run("TABPUT", op, put, MessageFactory.newPutResp(MessageFactory.putTabResp));
    }

    /** RBK und FID: Rubriken anlegen und lesen; Freifelder am Haupt- und am Untertyp, gleiche Namen erben die Einstellungen */
    @Test
    public void rubrikenUndFreifelder() throws Exception {
        // SRA and SRB are created. The first SRC attempt fails because its description is empty;
        // the second fails because the description "Allgemein" already belongs to SRA, so
        // descriptions must be unique as well as keys.
        assertEquals(0, rbk("IWRT", "SRA", "Allgemein"));
        assertEquals(0, rbk("IWRT", "SRB", "Technik"));
        assertEquals(99, rbk("IWRT", "SRC", ""));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(99, rbk("IWRT", "SRC", "Allgemein"));
        assertEquals("Bezeichnung Allgemein existiert bereits.", msg());
        assertEquals(0, rbk("IUPD", "SRB", "Technik und Bau"));
        // rbk cannot set fsichtbar, so this SFOR request is built by hand for the existing rubric
        // SRB.
        B3MessagePutRequest sfor = putReq(MessageFactory.putRbkReq);
        mh(((DtaRubrikPKey) sfor.getPKeyZeile(0)).manHH);
        ((DtaRubrikPKey) sfor.getPKeyZeile(0)).rubrik.fromExternalString("SRB");
        ((DtaRubrikData) sfor.getDataZeile(0)).fsichtbar.fromExternalString("HTYP=SFT");
        ok("RBKPUT", "SFOR", sfor, MessageFactory.newPutResp(MessageFactory.putRbkResp));
        // Exactly one IUPD journal entry is expected for SRB, the one from the rbk call above; the
        // SFOR request adds none under that text.
        journal(1, "RBKPUT", "IUPD", "Rubrik SRB geändert.");
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryRbkReq);
        mh(qry.sKey);
        // With token "SRA" the first row is SRB, so the page starts after the token key, not at
        // it.
        qry.token.fromExternalString("SRA");
        B3MessageQryResponse rubriken = MessageFactory.newQryResp(MessageFactory.qryRbkResp);
        ok("RBKQRY", "IQRY", qry, rubriken);
        assertEquals("SRB", s(((DtaRubrik) rubriken.getZeile(0)).pKey.rubrik));
        assertEquals("Technik und Bau", s(((DtaRubrik) rubriken.getZeile(0)).data.bezeichnung));
        assertEquals("HTYP=SFT", s(((DtaRubrik) rubriken.getZeile(0)).data.fsichtbar));

        // Free fields need their types, so main type SFT and subtype PKW are created first through
        // TypJobsTest.
        assertEquals(0, TypJobsTest.hty("IWRT", "SFT", "Fahrzeuge"));
        assertEquals(0, TypJobsTest.uty("IWRT", "SFT", "PKW", "Personenwagen"));
        // Worked example: only the three successful writes (SKENNZ and SFARB on SFT, SKENNZ on
        // PKW) raise the version, which gives version + 3 below. The two rejected writes leave it
        // unchanged.
        int version = cacheVersion(Application.FREEITEMSDEF_CACHENAME);
        assertEquals(0, fid("IWRT", "SFT", "", "SKENNZ", "Kennzeichen", "SRA"));
        assertEquals(0, fid("IWRT", "SFT", "", "SFARB", "Farbe", "SRB"));
        assertEquals(99, fid("IWRT", "SFT", "", "SBAUJ", "Baujahr", ""));
        assertEquals("Rubrik erforderlich.", msg());
        // The same name on the subtype with a different description is rejected. The message
        // quotes the key of the existing field on the main type, with a blank subtype.
        assertEquals(99, fid("IWRT", "SFT", "PKW", "SKENNZ", "Nummernschild", "SRA"));
        assertEquals("Freifeld SKENNZ existiert bereits mit anderen Einstellungen (0000-SFT-   ).", msg());
        assertEquals(0, fid("IWRT", "SFT", "PKW", "SKENNZ", "Kennzeichen", "SRA"));
        assertEquals(version + 3, cacheVersion(Application.FREEITEMSDEF_CACHENAME));
        // The two "angelegt" entries come from the SFT and PKW writes of SKENNZ.
        journal(2, "FIDPUT", "IWRT", "Freifeld SKENNZ angelegt.");

        // Only the fields on the main type are counted, two here; the PKW copy of SKENNZ is not
        // included. SFARB comes before SKENNZ.
        B3MessageQryResponse amTyp = fids("SFT", "");
        assertEquals(2, amTyp.count.getContent());
        assertEquals("SFARB", s(((DtaFreeItem) amTyp.getZeile(0)).pKey.name));
        assertEquals("Kennzeichen", s(((DtaFreeItem) amTyp.getZeile(1)).data.bezeichnung));

        // Änderung am Haupttyp geht an das gleichnamige Feld des Untertyps
        assertEquals(0, fid("IUPD", "SFT", "", "SKENNZ", "Amtl. Kennzeichen", "SRA"));
        assertEquals("2 Freifelder SKENNZ geändert.", msg());
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getFreeItemReq);
        DtaFreeItemPKey fk = (DtaFreeItemPKey) get.pKey;
        mh(fk.typeKey.hauptTypeKey.manHH);
        fk.typeKey.hauptTypeKey.haupttyp.fromExternalString("SFT");
        fk.typeKey.untertyp.fromExternalString("PKW");
        fk.name.fromExternalString("SKENNZ");
        B3MessageGetResponse fi = MessageFactory.newGetResp(MessageFactory.getFreeItemResp);
        ok("FIDGET", "IANZ", get, fi);
        assertEquals("Amtl. Kennzeichen", s(((DtaFreeItem) fi.data).data.bezeichnung));

        // Rubrik mit Freifeldern nicht löschbar; Untertyp mit Freifeld nicht löschbar (rc 2)
        assertEquals(1, rbk("IDEL", "SRB", ""));
        assertEquals("Für die Rubrik SRB existiert noch ein Freifeld.", msg());
        assertEquals(2, TypJobsTest.uty("IDEL", "SFT", "PKW", ""));
        assertEquals(0, fid("IDEL", "SFT", "", "SFARB", "", ""));
        assertEquals(0, rbk("IDEL", "SRB", ""));
        assertEquals(1, fids("SFT", "").count.getContent());
    }

    /** FID BULK: das Token der letzten Zeile setzt hinter ihr fort, auch in einem Buchungskreis außer 0000 */
    @Test
    public void freifelderSeitenweise() throws Exception {
        AbstractSql sql = KaiServerSupport.sql();
        // The row is written by SQL into Buchungskreis 0001 with main type SBK, bypassing FIDPUT.
        // The finally block below removes every freeitemsdef row of 0001, even when an assertion
        // fails.
        KaiTestDb.insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, rubrik", KaiServerSupport.MANDANT, "0001", "SBK", "", "SBULK", "SRA");
        try {
            B3MessageQryRequest bulk = MessageFactory.newQryReq(MessageFactory.qryBulkReq);
            // mh sets the test Buchungskreis first, and the next line overwrites it with 0001.
            mh(bulk.sKey);
            ((DtaMandantPKey) bulk.sKey).haushalt.fromExternalString("0001");
            bulk.token.fromExternalString(String.format("%-18s", ""));
            B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
            ok("FIDQRY", "BULK", bulk, page);
            // The last row of the first page is SBULK. Copying the response token into the request
            // makes the next BULK call continue after that row, and since nothing follows SBULK in
            // 0001 it returns 0 rows.
            assertEquals("SBULK", s(((DtaFreeItem) page.getZeile(page.count.getContent() - 1)).pKey.name));
            bulk.token.copyFrom(page.token);
            // A fresh response object is used, so the count checked next comes only from the
            // second page.
            ok("FIDQRY", "BULK", bulk, page = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp));
            assertEquals(0, page.count.getContent());
        } finally {
            sql.executeUpdate("delete from freeitemsdef where haushalt='0001'", (Object[]) null);
        }
    }

    /** TAB: Tabelle und Schlüssel anlegen, Seiten ab Token, ändern, ADEL mit allen Untereinträgen */
    @Test
    public void tabellen() throws Exception {
        // Worked example: four writes succeed (header SFARBE, entries R and G, the update of G),
        // so the expected version is version + 4. The four rejected calls do not count.
        int version = cacheVersion(Application.TABELLEN_CACHENAME);
        assertEquals(0, tab("IWRT", "Farben", "SFARBE"));
        assertEquals(0, tab("IWRT", "Rot", "SFARBE", "R"));
        assertEquals(0, tab("IWRT", "Grün", "SFARBE", "G"));
        // The checks below run in order: empty table name, then an empty second key in front of a
        // filled third key (the message numbers it Schlüssel 1), then empty content, then a
        // duplicate entry R, whose text is not checked.
        assertEquals(99, tab("IWRT", "Blau", "", "B"));
        assertEquals("Tabellenname erforderlich.", msg());
        assertEquals(99, tab("IWRT", "Blau", "SFARBE", "", "B"));
        assertEquals("Wert für Schlüssel 1 erforderlich.", msg());
        assertEquals(99, tab("IWRT", "", "SFARBE", "B"));
        assertEquals("Inhalt erforderlich.", msg());
        assertEquals(99, tab("IWRT", "Rot", "SFARBE", "R"));
        assertEquals(0, tab("IUPD", "Dunkelgrün", "SFARBE", "G"));
        // The expected journal text is whatever the IUPD reply said, so it is read through msg()
        // right after that call.
        journal(1, "TABPUT", "IUPD", msg());
        assertEquals(version + 4, cacheVersion(Application.TABELLEN_CACHENAME));

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryTabReq);
        DtaTabellenPKey sk = (DtaTabellenPKey) qry.sKey;
        mh(sk.manHH);
        sk.key1.fromExternalString("SFARBE");
        B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryTabResp);
        ok("TABQRY", "IQRY", qry, page);
        // The three rows come in key order: the header (empty second key) "Farben" first, then G
        // with "Dunkelgrün", then R.
        assertEquals(3, page.count.getContent());
        assertEquals("Farben", s(((DtaTabellen) page.getZeile(0)).data.daten));
        assertEquals("Dunkelgrün", s(((DtaTabellen) page.getZeile(1)).data.daten));
        assertEquals("R", s(((DtaTabellen) page.getZeile(2)).pKey.key2));
        // With token "0000G" the page continues after entry G and holds only R.
        qry.token.fromExternalString("0000G");
        ok("TABQRY", "IQRY", qry, page = MessageFactory.newQryResp(MessageFactory.qryTabResp));
        assertEquals(1, page.count.getContent());
        assertEquals("Rot", s(((DtaTabellen) page.getZeile(0)).data.daten));
        // The token is cleared so that the query after ADEL lists from the start again; ADEL on
        // the header takes all its entries with it, leaving 0 rows.
        qry.token.fromExternalString("");

        assertEquals(0, tab("ADEL", "", "SFARBE"));
        ok("TABQRY", "IQRY", qry, page = MessageFactory.newQryResp(MessageFactory.qryTabResp));
        assertEquals(0, page.count.getContent());
    }

    /** ohne Lizenz für Bewegungen: Bewegungsrubriken und ihre Freifelder werden nicht geliefert */
    @Test
    public void ohneLizenzKeineBewegungsrubriken() throws Exception {
        // rbk cannot set the bewegung flag, so the rubric SBEW is built by hand with bewegung set
        // to true.
        B3MessagePutRequest put = putReq(MessageFactory.putRbkReq);
        DtaRubrikPKey key = (DtaRubrikPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.rubrik.fromExternalString("SBEW");
        ((DtaRubrikData) put.getDataZeile(0)).bezeichnung.fromExternalString("Bewegungen");
        ((DtaRubrikData) put.getDataZeile(0)).bewegung.setContent(true);
        ok("RBKPUT", "IWRT", put, MessageFactory.newPutResp(MessageFactory.putRbkResp));
        assertEquals(0, rbk("IWRT", "SNORM", "Normal"));
        assertEquals(0, TypJobsTest.hty("IWRT", "SLT", "Lizenztest"));
        assertEquals(0, fid("IWRT", "SLT", "", "SWOHIN", "Ziel", "SBEW"));
        assertEquals(0, fid("IWRT", "SLT", "", "SWAS", "Inhalt", "SNORM"));

        // Of the two fields on SLT, only SWAS (rubric SNORM) comes back; SWOHIN, whose rubric is
        // SBEW, is left out.
        B3MessageQryResponse felder = fids("SLT", "");
        assertEquals(1, felder.count.getContent());
        assertEquals("SWAS", s(((DtaFreeItem) felder.getZeile(0)).pKey.name));
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryRbkReq);
        mh(qry.sKey);
        // Token "SA" sorts before SBEW, so SBEW would be on this page if the server returned it.
        // The loop checks every row that came back.
        qry.token.fromExternalString("SA");
        B3MessageQryResponse rubriken = MessageFactory.newQryResp(MessageFactory.qryRbkResp);
        ok("RBKQRY", "IQRY", qry, rubriken);
        for (int i = 0; i < rubriken.count.getContent(); i++)
            assertNotEquals("SBEW", s(((DtaRubrik) rubriken.getZeile(i)).pKey.rubrik));
    }
}
