/*
 * Runs the server's building, floor and room transactions (GEB*, ETA*, RAU*). The put keys nest: a
 * room key holds a floor key, which holds a building key, and mh fills the innermost manHH. The
 * tests expect these return codes: 0 on success, 99 for invalid input or a missing parent, 96 for
 * a missing record on IUPD or IDEL, 2 when children block IDEL, 1 when inventory blocks deletion,
 * and 90 while an inventory run covers the location. Counts, cache versions and journal entries
 * are checked against what each step created or removed.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumPKey;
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

/** Gebäude, Etagen und Räume (GEB*, ETA*, RAU*) über den gestarteten Server */
public class StandortJobsTest {

    /**
     * Sends GEBPUT for one building and returns the return code without asserting it.
     */
    static int geb(String op, String geb, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putGebReq);
        DtaGebaeudePKey key = (DtaGebaeudePKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.gebaeude.fromExternalString(geb);
        ((DtaGebaeudeData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("GEBPUT", op, put, MessageFactory.newPutResp(MessageFactory.putGebResp));
    }

    /**
     * The floor key nests the building key, so geb must address an existing building.
     */
    static int eta(String op, String geb, String eta, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putEtaReq);
        DtaEtagePKey key = (DtaEtagePKey) put.getPKeyZeile(0);
        mh(key.gebaeudeKey.manHH);
        key.gebaeudeKey.gebaeude.fromExternalString(geb);
        key.etage.fromExternalString(eta);
        ((DtaEtageData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("ETAPUT", op, put, MessageFactory.newPutResp(MessageFactory.putEtaResp));
    }

    /**
     * The room key nests floor and building; an empty room key is rejected with 99.
     */
    static int rau(String op, String geb, String eta, String rau, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putRauReq);
        DtaRaumPKey key = (DtaRaumPKey) put.getPKeyZeile(0);
        mh(key.etageKey.gebaeudeKey.manHH);
        key.etageKey.gebaeudeKey.gebaeude.fromExternalString(geb);
        key.etageKey.etage.fromExternalString(eta);
        key.raum.fromExternalString(rau);
        ((DtaRaumData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("RAUPUT", op, put, MessageFactory.newPutResp(MessageFactory.putRauResp));
    }

    /** GEB/ETA/RAU: anlegen, ändern, lesen, Seiten ab Token, zählen, löschen, ADET und ADEL mit Journal und Cache-Version */
    @Test
    public void gebaeudeEtagenRaeume() throws Exception {
        // Worked example: SG1 and SG2 are created, so the expected version is gebVersion + 2. The
        // journal text checked is that of the SG2 reply, the latest one msg() sees.
        int gebVersion = cacheVersion(Application.GEBAEUDE_CACHENAME);
        assertEquals(0, geb("IWRT", "SG1", "Haus 1"));
        assertEquals(0, geb("IWRT", "SG2", "Haus 2"));
        journal(1, "GEBPUT", "IWRT", msg());
        assertEquals(gebVersion + 2, cacheVersion(Application.GEBAEUDE_CACHENAME));
        assertEquals(99, geb("IWRT", "SG1", "nochmal"));
        assertEquals("Gebäude SG1 existiert bereits.", msg());
        assertEquals(99, geb("IWRT", "SG3", ""));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(0, geb("IUPD", "SG2", "Haus zwei"));
        // Updating the missing building SG9 returns 96, not 99.
        assertEquals(96, geb("IUPD", "SG9", "fehlt"));

        assertEquals(0, eta("IWRT", "SG1", "SE1", "Erdgeschoss"));
        assertEquals(0, eta("IWRT", "SG1", "SE2", "Keller"));
        assertEquals(99, eta("IWRT", "SG9", "SE1", "ohne Gebäude"));
        assertEquals(0, eta("IUPD", "SG1", "SE2", "Untergeschoss"));
        assertEquals(0, rau("IWRT", "SG1", "SE1", "SR1", "Büro"));
        assertEquals(0, rau("IWRT", "SG1", "SE1", "SR2", "Lager"));
        assertEquals(0, rau("IWRT", "SG1", "SE2", "SR1", "Technik"));
        assertEquals(99, rau("IWRT", "SG1", "SE1", "", "ohne Raum"));
        assertEquals(0, rau("IUPD", "SG1", "SE1", "SR2", "Archiv"));

        // Seiten: IQRY ab Token
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        mh(qry.sKey);
        // With token "SG1" the page starts at SG2, and the returned token equals SG2.
        qry.token.fromExternalString("SG1");
        B3MessageQryResponse gebs = MessageFactory.newQryResp(MessageFactory.qryGebResp);
        ok("GEBQRY", "IQRY", qry, gebs);
        assertEquals("SG2", s(((DtaGebaeude) gebs.getZeile(0)).pKey.gebaeude));
        assertEquals("Haus zwei", s(((DtaGebaeude) gebs.getZeile(0)).data.bezeichnung));
        assertEquals("SG2", s(gebs.token));

        qry = MessageFactory.newQryReq(MessageFactory.qryEtaReq);
        mh(((DtaGebaeudePKey) qry.sKey).manHH);
        ((DtaGebaeudePKey) qry.sKey).gebaeude.fromExternalString("SG1");
        B3MessageQryResponse etas = MessageFactory.newQryResp(MessageFactory.qryEtaResp);
        ok("ETAQRY", "IQRY", qry, etas);
        // Both floors of SG1 are returned; the second row shows the updated SE2, and the token is
        // SE2.
        assertEquals(2, etas.count.getContent());
        assertEquals("Untergeschoss", s(((DtaEtage) etas.getZeile(1)).data.bezeichnung));
        assertEquals("SE2", s(etas.token));

        qry = MessageFactory.newQryReq(MessageFactory.qryRauReq);
        mh(((DtaEtagePKey) qry.sKey).gebaeudeKey.manHH);
        ((DtaEtagePKey) qry.sKey).gebaeudeKey.gebaeude.fromExternalString("SG1");
        ((DtaEtagePKey) qry.sKey).etage.fromExternalString("SE1");
        B3MessageQryResponse raeume = MessageFactory.newQryResp(MessageFactory.qryRauResp);
        ok("RAUQRY", "IQRY", qry, raeume);
        assertEquals(2, raeume.count.getContent());
        assertEquals("Archiv", s(((DtaRaum) raeume.getZeile(1)).data.bezeichnung));

        // The count is taken here. The deletions below are measured against it, which shows that
        // it includes rooms and floors as well as buildings.
        qry = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        mh(qry.sKey);
        B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        ok("GEBQRY", "CNT", qry, cnt);
        int alle = ((DtaCountData) cnt.getZeile(0)).count.getContent();

        // Lesen
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getRauReq);
        DtaRaumPKey rk = (DtaRaumPKey) get.pKey;
        mh(rk.etageKey.gebaeudeKey.manHH);
        rk.etageKey.gebaeudeKey.gebaeude.fromExternalString("SG1");
        rk.etageKey.etage.fromExternalString("SE2");
        rk.raum.fromExternalString("SR1");
        B3MessageGetResponse raum = MessageFactory.newGetResp(MessageFactory.getRauResp);
        ok("RAUGET", "IANZ", get, raum);
        assertEquals("Technik", s(((DtaRaum) raum.data).data.bezeichnung));
        get = MessageFactory.newGetReq(MessageFactory.getEtaReq);
        mh(((DtaEtagePKey) get.pKey).gebaeudeKey.manHH);
        ((DtaEtagePKey) get.pKey).gebaeudeKey.gebaeude.fromExternalString("SG1");
        ((DtaEtagePKey) get.pKey).etage.fromExternalString("SE1");
        B3MessageGetResponse etage = MessageFactory.newGetResp(MessageFactory.getEtaResp);
        ok("ETAGET", "IANZ", get, etage);
        assertEquals("Erdgeschoss", s(((DtaEtage) etage.data).data.bezeichnung));
        get = MessageFactory.newGetReq(MessageFactory.getGebReq);
        mh(((DtaGebaeudePKey) get.pKey).manHH);
        ((DtaGebaeudePKey) get.pKey).gebaeude.fromExternalString("SG2");
        B3MessageGetResponse geb = MessageFactory.newGetResp(MessageFactory.getGebResp);
        ok("GEBGET", "IANZ", get, geb);
        assertEquals("Haus zwei", s(((DtaGebaeude) geb.data).data.bezeichnung));
        ((DtaGebaeudePKey) get.pKey).gebaeude.fromExternalString("SG9");
        // GEBGET on a missing building returns 1 with "nicht vorhanden"; PUT operations on a
        // missing key return 96.
        assertEquals(1, run("GEBGET", "IANZ", get, MessageFactory.newGetResp(MessageFactory.getGebResp)));
        assertEquals("Gebäude SG9 nicht vorhanden.", msg());

        // Löschen: mit Kindern abgelehnt, ADET prüft nur, ADEL löscht mit
        assertEquals(2, geb("IDEL", "SG1", ""));
        assertEquals(2, eta("IDEL", "SG1", "SE1", ""));
        assertEquals(0, rau("IDEL", "SG1", "SE1", "SR2", ""));
        assertEquals(0, eta("ADET", "SG1", "SE1", ""));
        assertEquals(0, geb("ADET", "SG1", ""));
        ok("GEBQRY", "CNT", qry, cnt);
        assertEquals(alle - 1, ((DtaCountData) cnt.getZeile(0)).count.getContent());
        // ADEL on SE1 removes room SR1 with it, which raises the room cache version by 1 and adds
        // one journal entry.
        int rauVersion = cacheVersion(Application.RAUM_CACHENAME);
        assertEquals(0, eta("ADEL", "SG1", "SE1", ""));
        assertEquals(rauVersion + 1, cacheVersion(Application.RAUM_CACHENAME));
        journal(1, "RAUPUT", "ADEL", "Raum SR1 gelöscht.");
        // Worked example for alle - 6: SR2, SR1 in SE1, SE1, SR1 in SE2, SE2 and SG1 are all gone
        // since the count was taken.
        assertEquals(0, geb("ADEL", "SG1", ""));
        journal(1, "ETAPUT", "ADEL", "Etage SE2 gelöscht.");
        ok("GEBQRY", "CNT", qry, cnt);
        assertEquals(alle - 6, ((DtaCountData) cnt.getZeile(0)).count.getContent());
        // The first IDEL of SG2 succeeds; the second finds nothing and returns 96.
        assertEquals(0, geb("IDEL", "SG2", ""));
        assertEquals(96, geb("IDEL", "SG2", ""));
    }

    /** Inventar am Ort: Löschen mit rc 1 abgelehnt (auch ADEL); eine laufende Inventur über dem Ort: Anlegen und Löschen mit rc 90 */
    @Test
    public void ortMitInventarOderInventur() throws Exception {
        assertEquals(0, geb("IWRT", "SI1", "Haus mit Inventar"));
        assertEquals(0, eta("IWRT", "SI1", "SE1", "Erdgeschoss"));
        assertEquals(0, rau("IWRT", "SI1", "SE1", "SR1", "Büro"));
        // The inventory row is written by SQL in SI1/SE1/SR1. IDEL on the room and ADEL on the
        // floor and building then all return 1.
        insert("inventar", "mandant, haushalt, nummer, bezeichnung, gebaeude, etage, raum",
                KaiServerSupport.MANDANT, KaiServerSupport.BUCKR, "SI-1", "Tisch", "SI1", "SE1", "SR1");
        assertEquals(1, rau("IDEL", "SI1", "SE1", "SR1", ""));
        assertEquals(1, eta("ADEL", "SI1", "SE1", ""));
        assertEquals(1, geb("ADEL", "SI1", ""));
        assertEquals("Für Gebäude SI1 existiert noch ein Inventargut.", msg());

        assertEquals(0, geb("IWRT", "SI2", "Haus in Inventur"));
        assertEquals(0, eta("IWRT", "SI2", "SE1", "Erdgeschoss"));
        // Inventory run SINV gets status 1 and one area naming building SI2 with empty floor and
        // room, which covers the whole building.
        insert("abistamm", "mandant, haushalt, abinummer, bezeichnung, status",
                KaiServerSupport.MANDANT, KaiServerSupport.BUCKR, "SINV", "Inventur", 1);
        insert("abibereich", "mandant, haushalt, abinummer, bernummer, gebaeude, etage, raum",
                KaiServerSupport.MANDANT, KaiServerSupport.BUCKR, "SINV", "1", "SI2", "", "");
        // Inside that building, creating a room, deleting a floor and even ADET (which only
        // checks) all return 90.
        assertEquals(90, rau("IWRT", "SI2", "SE1", "SR1", "neu"));
        assertEquals(90, eta("IDEL", "SI2", "SE1", ""));
        assertEquals(90, geb("ADET", "SI2", ""));
        assertEquals("Gebäude kann wegen Inventur SINV nicht gelöscht werden.", msg());
    }
}
