/*
 * Drives the main-type, subtype and quantity-unit put, query and get transactions through the
 * running server and checks return codes, messages, journal entries and cache versions. The
 * builders hty, uty and men fill the first key row and data row of a fresh put request. Each hands
 * it to run with the matching put response and returns the transaction's return code. The tests
 * call them with operations such as IWRT, IUPD, IDEL and ADEL, and each step relies on rows
 * written by earlier steps of the same test, so the steps must keep their order.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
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

/** Haupttypen, Untertypen und Mengeneinheiten (HTY*, UTY*, MEN*) über den gestarteten Server */
public class TypJobsTest {

    /**
     * Builds an HTYPUT request with the main type in the key and the description in the first data
     * row; as the test shows, an empty type yields rc 99 with the message read back by msg.
     */
    static int hty(String op, String typ, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putHTypeReq);
        DtaHTypePKey key = (DtaHTypePKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.haupttyp.fromExternalString(typ);
        ((DtaHTypeData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("HTYPUT", op, put, MessageFactory.newPutResp(MessageFactory.putHTypeResp));
    }

    /**
     * The subtype key nests the main-type key, so the main type and the subtype are both set; a
     * main type that does not exist, such as SH9 in the test, yields rc 99.
     */
    static int uty(String op, String typ, String utyp, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putUTypeReq);
        DtaUTypePKey key = (DtaUTypePKey) put.getPKeyZeile(0);
        mh(key.hauptTypeKey.manHH);
        key.hauptTypeKey.haupttyp.fromExternalString(typ);
        key.untertyp.fromExternalString(utyp);
        ((DtaUTypeData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("UTYPUT", op, put, MessageFactory.newPutResp(MessageFactory.putUTypeResp));
    }

    /**
     * Same pattern for quantity units: the unit goes into the key and the description into the
     * data row; an empty description is refused with rc 99.
     */
    static int men(String op, String einheit, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putMenReq);
        DtaMengenEinheitPKey key = (DtaMengenEinheitPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.einheit.fromExternalString(einheit);
        ((DtaMengenEinheitData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("MENPUT", op, put, MessageFactory.newPutResp(MessageFactory.putMenResp));
    }

    /** HTY/UTY: anlegen, ändern, lesen, Seiten, zählen; Löschen mit Untertyp abgelehnt (rc 2), ADEL löscht mit */
    @Test
    public void hauptUndUntertypen() throws Exception {
        // The cache version is read before any put, so the check below works by difference: the
        // two successful IWRT calls before it raise the version by two.
        int version = cacheVersion(Application.HAUPTTYPEN_CACHENAME);
        assertEquals(0, hty("IWRT", "SH1", "Möbel"));
        assertEquals(0, hty("IWRT", "SH2", "Rechner"));
        journal(1, "HTYPUT", "IWRT", "Typ SH2 angelegt.");
        assertEquals(version + 2, cacheVersion(Application.HAUPTTYPEN_CACHENAME));
        assertEquals(99, hty("IWRT", "", "ohne Typ"));
        assertEquals("Typ erforderlich.", msg());
        // Inserting an existing key again is refused with rc 99 rather than overwriting the row;
        // IUPD is the operation that changes SH2.
        assertEquals(99, hty("IWRT", "SH1", "doppelt"));
        assertEquals(0, hty("IUPD", "SH2", "EDV"));
        assertEquals(0, uty("IWRT", "SH1", "SU1", "Tische"));
        assertEquals(0, uty("IWRT", "SH1", "SU2", "Stühle"));
        assertEquals(99, uty("IWRT", "SH9", "SU1", "ohne Haupttyp"));
        assertEquals(0, uty("IUPD", "SH1", "SU2", "Sessel"));

        // With token SH1 the first row of the page is SH2, so the query continues after the token
        // instead of including it; the row also carries the description set by IUPD.
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
        mh(qry.sKey);
        qry.token.fromExternalString("SH1");
        B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
        ok("HTYQRY", "IQRY", qry, page);
        assertEquals("SH2", s(((DtaHType) page.getZeile(0)).pKey.haupttyp));
        assertEquals("EDV", s(((DtaHType) page.getZeile(0)).data.bezeichnung));
        // The subtype query is keyed by main type SH1 and returns both subtypes, SU2 second with
        // the description set by IUPD.
        qry = MessageFactory.newQryReq(MessageFactory.qryUTypeReq);
        mh(((DtaHTypePKey) qry.sKey).manHH);
        ((DtaHTypePKey) qry.sKey).haupttyp.fromExternalString("SH1");
        B3MessageQryResponse utypen = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
        ok("UTYQRY", "IQRY", qry, utypen);
        assertEquals(2, utypen.count.getContent());
        assertEquals("Sessel", s(((DtaUType) utypen.getZeile(1)).data.bezeichnung));
        // CNT on a fresh HTYQRY request returns a single count row; qry and cnt are reused
        // unchanged at the end of the test, so both counts come from the same request.
        qry = MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
        mh(qry.sKey);
        B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        ok("HTYQRY", "CNT", qry, cnt);
        int alle = ((DtaCountData) cnt.getZeile(0)).count.getContent();

        // Reading SH1 back by key returns the description from its IWRT, which IUPD did not touch.
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getHTypeReq);
        mh(((DtaHTypePKey) get.pKey).manHH);
        ((DtaHTypePKey) get.pKey).haupttyp.fromExternalString("SH1");
        B3MessageGetResponse ht = MessageFactory.newGetResp(MessageFactory.getHTypeResp);
        ok("HTYGET", "IANZ", get, ht);
        assertEquals("Möbel", s(((DtaHType) ht.data).data.bezeichnung));
        get = MessageFactory.newGetReq(MessageFactory.getUTypeReq);
        DtaUTypePKey uk = (DtaUTypePKey) get.pKey;
        mh(uk.hauptTypeKey.manHH);
        uk.hauptTypeKey.haupttyp.fromExternalString("SH1");
        uk.untertyp.fromExternalString("SU1");
        B3MessageGetResponse ut = MessageFactory.newGetResp(MessageFactory.getUTypeResp);
        ok("UTYGET", "IANZ", get, ut);
        assertEquals("Tische", s(((DtaUType) ut.data).data.bezeichnung));

        // IDEL on a main type that still has subtypes is refused; the expected rc 2 matches the
        // two subtypes named in the message.
        assertEquals(2, hty("IDEL", "SH1", ""));
        assertEquals("Für den Typ SH1 existieren noch 2 Untertypen.", msg());
        // After SU2 is removed, SU1 is still attached to SH1 when ADEL runs.
        assertEquals(0, uty("IDEL", "SH1", "SU2", ""));
        // The subtype cache version is taken just before ADEL, so the +1 below comes from SU1
        // being removed along with SH1, which is journaled under UTYPUT.
        int utVersion = cacheVersion(Application.UNTERTYPEN_CACHENAME);
        assertEquals(0, hty("ADEL", "SH1", ""));
        journal(1, "UTYPUT", "ADEL", "U-Typ SU1 gelöscht.");
        assertEquals(utVersion + 1, cacheVersion(Application.UNTERTYPEN_CACHENAME));
        ok("HTYQRY", "CNT", qry, cnt);
        assertEquals(alle - 3, ((DtaCountData) cnt.getZeile(0)).count.getContent());
    }

    /** MEN: anlegen, ändern, lesen, Seiten; Löschen abgelehnt, solange Inventar die Einheit nutzt (rc 1) */
    @Test
    public void mengeneinheiten() throws Exception {
        // Two inserts and one update succeed before the check, giving version + 3; the assertion
        // leaves no room for the two rejected puts in between to change the version.
        int version = cacheVersion(Application.MENGENEINHEITEN_CACHENAME);
        assertEquals(0, men("IWRT", "SKG", "Kilogramm"));
        assertEquals(0, men("IWRT", "SST", "Stück"));
        assertEquals(99, men("IWRT", "SLT", ""));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(99, men("IWRT", "SKG", "doppelt"));
        assertEquals(0, men("IUPD", "SST", "Stck."));
        journal(1, "MENPUT", "IUPD", "Mengeneinheit SST geändert.");
        assertEquals(version + 3, cacheVersion(Application.MENGENEINHEITEN_CACHENAME));

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryMenReq);
        mh(qry.sKey);
        // Token SKG makes SST, the unit after the token, the first row of the page, with the
        // description set by IUPD.
        qry.token.fromExternalString("SKG");
        B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryMenResp);
        ok("MENQRY", "IQRY", qry, page);
        assertEquals("SST", s(((DtaMengenEinheit) page.getZeile(0)).pKey.einheit));
        assertEquals("Stck.", s(((DtaMengenEinheit) page.getZeile(0)).data.bezeichnung));
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getMenReq);
        mh(((DtaMengenEinheitPKey) get.pKey).manHH);
        ((DtaMengenEinheitPKey) get.pKey).einheit.fromExternalString("SKG");
        B3MessageGetResponse me = MessageFactory.newGetResp(MessageFactory.getMenResp);
        ok("MENGET", "IANZ", get, me);
        assertEquals("Kilogramm", s(((DtaMengenEinheit) me.data).data.bezeichnung));

        // An inventory row that uses SKG blocks deleting that unit, so IDEL returns rc 1 with a
        // message naming one item, while the unused SST is deleted with rc 0.
        insert("inventar", "mandant, haushalt, nummer, bezeichnung, einheit",
                KaiServerSupport.MANDANT, KaiServerSupport.BUCKR, "SM-1", "Sand", "SKG");
        assertEquals(1, men("IDEL", "SKG", ""));
        assertEquals("Für die Mengeneinheit SKG existiert noch ein Inventargut.", msg());
        assertEquals(0, men("IDEL", "SST", ""));
        // Reading the deleted SST back returns rc 1, which confirms the delete.
        assertEquals(1, run("MENGET", "IANZ", get(("SST")), MessageFactory.newGetResp(MessageFactory.getMenResp)));
    }

    /**
     * Builds a MENGET request for one unit, the same request mengeneinheiten builds inline; it
     * serves the read after the delete.
     */
    private static B3MessageGetRequest get(String einheit) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getMenReq);
        mh(((DtaMengenEinheitPKey) get.pKey).manHH);
        ((DtaMengenEinheitPKey) get.pKey).einheit.fromExternalString(einheit);
        return get;
    }
}
