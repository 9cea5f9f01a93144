package de.ixnovo.Kai.jobs.inventur;

import static de.ixnovo.Kai.jobs.inventur.Inventur.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import org.junit.Test;

/**
 * Eine Inventur durch den ganzen Ablauf, über B2Connection am gestarteten Server.
 */
public class InventurZyklusTest {

    @Test
    public void inventurVonDerAnlageBisZurUebernahme() throws Exception {
        Inventur t = new Inventur("V81");
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100002", "Tisch B", "G1", "R1");
        t.inventar("100003", "Tisch C", "G1", "R2");
        t.inventar("100004", "Tisch E", "G2", "R9");

        // Inventur anlegen: neue Nummer aus den ersten vier Zeichen und einer laufenden Nummer
        DtaAbiStammPKey abi = neueInventur(t, "Jahresinventur");
        assertEquals("2612-00001", s(abi.abinummer));
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        t.ok("ABIGET", "IANZ", get, abiResp);
        assertEquals("Jahresinventur", s(((DtaAbiStamm) abiResp.data).data.bezeichnung));
        assertEquals(0, ((DtaAbiStamm) abiResp.data).data.status.getContent());

        // Sachplan: Gebäude G1
        sachplan(t, abi, "G1", "", 0);
        B3MessageQryResponse abb = t.qry("ABBQRY", "IQRY", MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp, abi);
        assertEquals(1, abb.count.getContent());
        assertEquals("G1", s(((DtaAbiBereich) abb.getZeile(0)).data.gebaeude));
        assertEquals(1, t.count("ABISTAT", "OCNT", MessageFactory.qryAbiStatusReq, abi));

        // eröffnen: ein Aufruf je Sachplan, dann der Abschluss
        assertEquals(2, t.schritt("OPEN", abi));
        status(t, abi, 1);
        DtaInvStatistik st = statistik(t, abi, 1).get(0);
        assertEquals(3, st.data.anzIG.getContent());

        // eine zweite Inventur darf G1/E1 nicht noch einmal abdecken; gelöscht wird sie mit allem darunter
        DtaAbiStammPKey abi2 = neueInventur(t, "Nachinventur");
        assertEquals("2612-00002", s(abi2.abinummer));
        sachplan(t, abi2, "G1", "E1", 1);
        assertTrue(t.con.getMessage(), t.con.getMessage().contains("2612-00001"));
        sachplan(t, abi2, "G2", "", 0);
        t.put("ABIPUT", "IDEL", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> ((DtaAbiStammPKey) k).copyFrom(abi2));
        assertEquals(0, t.count("ABISTAT", "OCNT", MessageFactory.qryAbiStatusReq, abi2));
        assertEquals(1, t.count("ABIQRY", "CNT", MessageFactory.qryAbiStammReq, abi.manHH));
        assertEquals(1, t.qry("ABIQRY", "IQRY", MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp, abi.manHH).count.getContent());
        DtaMandantPKey alle = new DtaMandantPKey();
        t.man(alle, "0000");
        B3MessageQryResponse abis = t.qry("ABIQRY", "IQRY", MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp, alle);
        assertEquals(1, abis.count.getContent());
        assertEquals("2612-00001", s(((DtaAbiStamm) abis.getZeile(0)).pKey.abinummer));

        // Gänge: 001 ohne, 002 mit eigenem Nummernkreis; ein überlappender Nummernkreis wird abgelehnt
        DtaGangPKey g1 = gang(t, abi, "", "", 0);
        DtaGangPKey g2 = gang(t, abi, "500000", "500099", 0);
        assertEquals("001", s(g1.gangnr));
        assertEquals("002", s(g2.gangnr));
        gang(t, abi, "500050", "500150", 1);
        assertTrue(t.con.getMessage(), t.con.getMessage().contains("002"));
        B3MessageQryResponse gaenge = t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi);
        assertEquals(2, gaenge.count.getContent());

        // Raumlisten: R1 in Gang 001, R2 in Gang 002
        raum(t, g1, "G1", "R1");
        raum(t, g2, "G1", "R2");
        assertEquals(2, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        B3MessageQryResponse rl = t.qry("RLSTQRY", "IQRY", MessageFactory.qryRlstReq, MessageFactory.qryRlstResp, g2);
        assertEquals(1, rl.count.getContent());
        assertEquals("R2", s(((DtaRaumListe) rl.getZeile(0)).pKey.raum));

        // starten: die Zählliste aus den Raumlisten
        status(t, abi, 2);
        assertEquals(2, t.schritt("STAR", abi));
        B3MessageQryResponse zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        assertEquals("100001", s(((DtaZaehlListe) zl.getZeile(0)).pKey.nummer));
        assertEquals("R1", s(((DtaZaehlListe) zl.getZeile(0)).data.sollraum));
        java.util.List<DtaInvStatistik> stat = statistik(t, abi, 3);
        assertEquals(3, stat.get(0).data.anzIG.getContent());
        assertEquals(2, stat.get(1).data.anzIG.getContent());
        assertEquals(2, stat.get(1).data.anzNotCounted.getContent());
        assertEquals(1, stat.get(2).data.anzIG.getContent());

        // erfassen in Gang 001: A gezählt (Erfassungssatz über INVTMPGET/INVTMPPUT), B mit Bemerkung
        // nicht gefunden, E (gehört zu keiner Inventur) in R1 gefunden
        DtaZaehlListe a = (DtaZaehlListe) zl.getZeile(0);
        B3MessageGetRequest tmpGet = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
        tmpGet.pKey.copyFrom(a.pKey);
        B3MessageGetResponse tmp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
        t.ok("INVTMPGET", "IANZ", tmpGet, tmp);
        assertEquals("Tisch A", s(((DtaInvTmpData) tmp.data).bez));
        assertEquals("R1", s(((DtaInvTmpData) tmp.data).raum));
        t.put("INVTMPPUT", "IUPI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(tmp.data);
        });
        zaehlen(t, a, "G1", "R1");
        DtaZaehlListe b = (DtaZaehlListe) zl.getZeile(1);
        b.data.bemerkung2.fromExternalString("nicht auffindbar");
        t.put("ZLSTPUT", "BEME", MessageFactory.putZlstReq, MessageFactory.putZlstResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(b.pKey);
            ((DtaZaehlListeData) d).copyFrom(b.data);
        });
        DtaZaehlListe e = new DtaZaehlListe();
        e.pKey.gangkey.copyFrom(g1);
        e.pKey.nummer.fromExternalString("100004");
        e.data.bezeichnung.fromExternalString("Tisch E");
        zaehlen(t, e, "G1", "R1");

        // erfassen in Gang 002: C gezählt, ein neues Inventargut mit Nummer aus dem Nummernkreis des Gangs und Foto
        B3MessageQryResponse zl2 = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g2);
        assertEquals(1, zl2.count.getContent());
        zaehlen(t, (DtaZaehlListe) zl2.getZeile(0), "G1", "R2");
        B3MessageGetRequest inum = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq);
        ((DtaZaehlListePKey) inum.pKey).gangkey.copyFrom(g2);
        B3MessageGetResponse inumResp = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);
        t.ok("GANGGET", "INUM", inum, inumResp);
        String neuNr = s(((DtaInvPKey) inumResp.data).nummer);
        assertEquals("500000", neuNr);
        DtaZaehlListe n = new DtaZaehlListe();
        n.pKey.gangkey.copyFrom(g2);
        n.pKey.nummer.fromExternalString(neuNr);
        DtaInvTmpData nd = new DtaInvTmpData();
        nd.hauptTyp.fromExternalString("001");
        nd.unterTyp.fromExternalString("01");
        nd.gebaeude.fromExternalString("G1");
        nd.etage.fromExternalString("E1");
        nd.raum.fromExternalString("R2");
        nd.menge.fromExternalString("1");
        nd.einheit.fromExternalString("ST");
        // ohne Bezeichnung abgelehnt
        B3MessagePutResponse tmpResp = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);
        assertEquals(1, t.run("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, tmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvTmpData) d).copyFrom(nd);
        }));
        assertEquals("Bezeichnung erforderlich.", t.con.getMessage().trim());
        nd.bez.fromExternalString("Tisch N");
        t.put("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvTmpData) d).copyFrom(nd);
        });
        n.data.bezeichnung.fromExternalString("Tisch N");
        n.data.neu.fromExternalString("X");
        zaehlen(t, n, "G1", "R2");
        byte[] foto = "ein kleines Foto".getBytes("UTF-8");
        B3MessagePutResponse fotoResp = t.put("FOTOTMPPUT", "IPUT", MessageFactory.putFotoTmpReq, MessageFactory.putFotoTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvFotoTmpPutReq) d).dtaInvFotoTmp.data.daten.setByteContent(foto, foto.length);
        });
        B3MessageQryResponse fotos = t.qry("FOTOTMPQRY", "IQRY", MessageFactory.qryFotoTmpReq, MessageFactory.qryFotoTmpResp, g2);
        assertEquals(1, fotos.count.getContent());
        assertEquals(neuNr, s(((DtaZaehlListePKey) fotos.getZeile(0)).nummer));
        B3MessageGetRequest fotoGet = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
        ((DtaInvFotoTmpGetReq) fotoGet.pKey).pKey.copyFrom(n.pKey);
        B3MessageGetResponse fotoData = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);
        t.ok("FOTOTMPGET", "IANZ", fotoGet, fotoData);
        assertEquals("ein kleines Foto", new String(((DtaInvFotoGetResp) fotoData.data).data.daten.getByteContent(), 0,
                ((DtaInvFotoGetResp) fotoData.data).data.daten.myContent.len, "UTF-8"));
        assertEquals(1, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());
        assertEquals(1, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g2).count.getContent());
        stat = statistik(t, abi, 3);
        assertEquals(3, stat.get(1).data.anzIG.getContent());
        assertEquals(2, stat.get(1).data.anzCounted.getContent());
        assertEquals(1, stat.get(1).data.anzNotCounted.getContent());
        assertEquals(2, stat.get(2).data.anzCounted.getContent());
        assertEquals(1, stat.get(2).data.anzNew.getContent());

        // Räume fertig melden: der Gang wird fertig (Status 2), sobald alle seine Räume es sind
        raumFertig(t, g1, "R1");
        raumFertig(t, g2, "R2");
        B3MessageGetRequest gget = MessageFactory.newGetReq(MessageFactory.getGangReq);
        gget.pKey.copyFrom(g1);
        B3MessageGetResponse gresp = MessageFactory.newGetResp(MessageFactory.getGangResp);
        t.ok("GANGGET", "IANZ", gget, gresp);
        assertEquals(2, ((DtaGang) gresp.data).data.status.getContent());
        assertEquals(1, t.count("SYNC", "SHUP", MessageFactory.qryCountReq, abi.manHH));
        B3MessageGetResponse chk = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
        t.ok("GANGGET", "ICHK", gget, chk);
        String pruefsumme = s(((DtaGangChkSum) chk.data).checkSum);
        DtaGang dg = new DtaGang();
        dg.pKey.copyFrom(g1);
        assertEquals(Methods.getKontrollZahl(Inventur.sql(), dg), pruefsumme);
        assertTrue(pruefsumme, pruefsumme.matches("\\d{3}(-\\d{1,3})+"));

        // Zählung beenden: die Ergebnisliste, 10 Nummern je Aufruf
        status(t, abi, 3);
        assertEquals(5, t.count("ABISTAT", "ECNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(2, t.schritt("ENDE", abi));
        java.util.Map<String, DtaErgListe> erg = ergebnisse(t, abi);
        // A und C: Zählung gleich Soll, vorgeschlagen und fertig; B nicht gefunden (U), E gehört zu keiner
        // Inventur (Soll ignoriert), N neu
        assertEquals("X", s(erg.get("100001/001").data.chkauswahl));
        assertEquals("X", s(erg.get("100001/999").data.chkfertig));
        assertEquals("X", s(erg.get("100003/999").data.chkfertig));
        assertEquals("U", s(erg.get("100002/001").data.chkabgang));
        assertEquals("nicht auffindbar", s(erg.get("100002/001").data.zaehlbemerkung2));
        assertEquals("X", s(erg.get("100004/000").data.chkignore));
        assertEquals("G2", s(erg.get("100004/000").data.gebaeude));
        assertEquals("X", s(erg.get("500000/002").data.neu));
        assertEquals("", s(erg.get("100002/999").data.chkfertig));
        B3MessageQryResponse gruppen = t.qry("ELSTQRY", "IQRH", MessageFactory.qryHElstReq, MessageFactory.qryHElstResp, abi);
        assertEquals(1, gruppen.count.getContent());
        DtaErgListeSKey01 gruppe = (DtaErgListeSKey01) gruppen.getZeile(0);
        assertEquals("100001", s(gruppe.invNummerVon));
        assertEquals("500000", s(gruppe.invNummerBis));
        assertEquals(2, gruppe.fertig.getContent());
        assertEquals(3, gruppe.unbearbeitet.getContent());
        stat = statistik(t, abi, 1);
        assertEquals(5, stat.get(0).data.anzIG.getContent());
        assertEquals(2, stat.get(0).data.anzReady.getContent());
        assertEquals(3, stat.get(0).data.anzNotReady.getContent());

        // Erfassungssatz für B aus Ergebnisliste und Inventar (IANI): Standort aus dem Soll
        tmpGet.pKey.copyFrom(b.pKey);
        t.ok("INVTMPGET", "IANI", tmpGet, tmp);
        assertEquals("Tisch B", s(((DtaInvTmpData) tmp.data).bez));
        assertEquals("R1", s(((DtaInvTmpData) tmp.data).raum));
        assertEquals(2, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());

        // Nachbearbeitung: E mit TAKE in diese Inventur holen, dann B, E und N je eine Zählung auswählen
        t.put("ELSTPUT", "TAKE", MessageFactory.putElstReq, MessageFactory.putElstResp,
                (k, d) -> ((DtaErgListePKey) k).copyFrom(erg.get("100004/000").pKey));
        assertEquals("", s(erg(t, abi, "100004/000").data.chkignore));
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and nummer=? and abinummer=?", t.mandant, "100004", s(abi.abinummer)));
        auswaehlen(t, erg.get("100002/001"), erg.get("100002/999"));
        auswaehlen(t, erg.get("100004/001"), erg.get("100004/999"));
        auswaehlen(t, erg.get("500000/002"), erg.get("500000/999"));
        stat = statistik(t, abi, 1);
        assertEquals(5, stat.get(0).data.anzReady.getContent());
        assertEquals(1, stat.get(0).data.anzUnexplained.getContent());
        assertEquals(1, stat.get(0).data.anzNew.getContent());

        // fertigstellen: die ausgewählten Ergebnisse ins Inventar
        status(t, abi, 4);
        stat = statistik(t, abi, 1);
        assertEquals(5, stat.get(0).data.anzIG.getContent());
        assertEquals(1, stat.get(0).data.anzUnexplained.getContent());
        assertEquals(1, stat.get(0).data.anzNew.getContent());
        assertEquals(5, t.count("ABISTAT", "FCNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(2, t.schritt("FERT", abi));
        assertEquals(5, Inventur.sqlCount("select count(*) from inventar where mandant=?", t.mandant));
        DtaInv n1 = inventar(t, "500000");
        assertEquals("Tisch N", s(n1.data.bez));
        assertEquals("R2", s(n1.data.raum));
        assertTrue(n1.data.withFoto.getContent());
        assertEquals(1, Inventur.sqlCount("select count(*) from inventarfoto where mandant=? and nummer=?", t.mandant, "500000"));
        assertEquals("G1", s(inventar(t, "100004").data.gebaeude));
        assertEquals("U", s(inventar(t, "100002").data.kzAbgang));
        assertTrue(!inventar(t, "100001").data.datumLetzteInventur.isContentEmpty());

        // Zähldaten löschen: die Sync-Tabellen des Gangs sind leer, die Inventur bleibt
        assertEquals(1, t.count("SYNC", "SHDN", MessageFactory.qryCountReq, abi.manHH));
        t.schritt("DELZ", abi);
        assertEquals(0, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        assertEquals(0, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g2).count.getContent());
        assertEquals(0, t.qry("FOTOTMPQRY", "IQRY", MessageFactory.qryFotoTmpReq, MessageFactory.qryFotoTmpResp, g2).count.getContent());
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
        status(t, abi, 5);
    }

    /** INVGET IANZ */
    static DtaInv inventar(Inventur t, String nummer) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getInvReq);
        t.man(((DtaInvPKey) get.pKey).manHH, Inventur.BUCKR);
        ((DtaInvPKey) get.pKey).nummer.fromExternalString(nummer);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
        t.ok("INVGET", "IANZ", get, resp);
        return (DtaInv) resp.data;
    }

    /** eine Zeile der Ergebnisliste lesen */
    static DtaErgListe erg(Inventur t, DtaAbiStammPKey abi, String nummerGang) {
        return ergebnisse(t, abi).get(nummerGang);
    }

    /** Nachbearbeitung: Zählung z auswählen und ihre Werte als fertiges Ergebnis (Gang 999) übernehmen */
    static void auswaehlen(Inventur t, DtaErgListe z, DtaErgListe ergebnis) {
        z.data.chkauswahl.fromExternalString("X");
        t.put("ELSTPUT", "IUPD", MessageFactory.putElstReq, MessageFactory.putElstResp, (k, d) -> {
            ((DtaErgListePKey) k).copyFrom(z.pKey);
            ((DtaErgListeData) d).copyFrom(z.data);
        });
        DtaErgListeData e = new DtaErgListeData();
        e.copyFrom(z.data);
        e.chkauswahl.fromExternalString(" ");
        e.chkfertig.fromExternalString("X");
        t.put("ELSTPUT", "IUPD", MessageFactory.putElstReq, MessageFactory.putElstResp, (k, d) -> {
            ((DtaErgListePKey) k).copyFrom(ergebnis.pKey);
            ((DtaErgListeData) d).copyFrom(e);
        });
    }

    /** ELSTQRY IQRY: alle Zeilen der Ergebnisliste, Schlüssel Nummer/Gang */
    static java.util.Map<String, DtaErgListe> ergebnisse(Inventur t, DtaAbiStammPKey abi) {
        DtaErgListeSKey01 k = new DtaErgListeSKey01();
        k.abikey.copyFrom(abi);
        k.invNummerBis.fromExternalString("999999");
        B3MessageQryResponse resp = t.qry("ELSTQRY", "IQRY", MessageFactory.qryElstReq, MessageFactory.qryElstResp, k);
        java.util.Map<String, DtaErgListe> m = new java.util.TreeMap<>();
        for (int i = 0; i < resp.count.getContent(); i++) {
            DtaErgListe e = new DtaErgListe();
            e.copyFrom(resp.getZeile(i));
            m.put(s(e.pKey.nummer) + "/" + s(e.pKey.gangnr), e);
        }
        return m;
    }

    /** RLSTPUT IUPD: Raum fertig (Status 3) */
    static void raumFertig(Inventur t, DtaGangPKey gang, String raum) {
        t.put("RLSTPUT", "IUPD", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> {
            ((DtaRaumListePKey) k).gangkey.copyFrom(gang);
            ((DtaRaumListePKey) k).gebaeude.fromExternalString("G1");
            ((DtaRaumListePKey) k).etage.fromExternalString("E1");
            ((DtaRaumListePKey) k).raum.fromExternalString(raum);
            ((DtaRaumListeData) d).status.setContent(3);
        });
    }

    /** ZLSTPUT IWRT: gezählt mit Menge 1 am Standort geb/E1/raum */
    static void zaehlen(Inventur t, DtaZaehlListe z, String geb, String raum) {
        z.data.istgebaeude.fromExternalString(geb);
        z.data.istetage.fromExternalString("E1");
        z.data.istraum.fromExternalString(raum);
        z.data.istmenge.fromExternalString("1");
        z.data.einheit.fromExternalString("ST");
        z.data.userid.fromExternalString("TESTER");
        z.data.zeitstempel.fromExternalString("" + System.currentTimeMillis());
        t.put("ZLSTPUT", "IWRT", MessageFactory.putZlstReq, MessageFactory.putZlstResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(z.pKey);
            ((DtaZaehlListeData) d).copyFrom(z.data);
        });
    }

    /** GANGPUT IWRT mit Nummernkreis; erwartet rc */
    static DtaGangPKey gang(Inventur t, DtaAbiStammPKey abi, String von, String bis, int rc) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGangResp);
        int r = t.run("GANGPUT", "IWRT", MessageFactory.putGangReq, resp, (k, d) -> {
            ((DtaGangPKey) k).abikey.copyFrom(abi);
            ((DtaGangData) d).ansager.fromExternalString("Zähler");
            ((DtaGangData) d).numvon.fromExternalString(von);
            ((DtaGangData) d).numbis.fromExternalString(bis);
        });
        assertEquals(t.con.getMessage(), rc, r);
        return ((DtaGang) resp.data).pKey;
    }

    /** RLSTPUT IWRT: ein Raum in die Raumliste eines Gangs */
    static void raum(Inventur t, DtaGangPKey gang, String geb, String raum) {
        t.put("RLSTPUT", "IWRT", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> {
            ((DtaRaumListePKey) k).gangkey.copyFrom(gang);
            ((DtaRaumListePKey) k).gebaeude.fromExternalString(geb);
            ((DtaRaumListePKey) k).etage.fromExternalString("E1");
            ((DtaRaumListePKey) k).raum.fromExternalString(raum);
        });
    }

    static DtaAbiStammPKey neueInventur(Inventur t, String bez) {
        B3MessagePutResponse resp = t.put("ABIPUT", "IWRT", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> {
            t.man(((DtaAbiStammPKey) k).manHH, Inventur.BUCKR);
            ((DtaAbiStammPKey) k).abinummer.fromExternalString("2612");
            ((DtaAbiStammData) d).bezeichnung.fromExternalString(bez);
        });
        return ((DtaAbiStamm) resp.data).pKey;
    }

    /** ABBPUT IWRT; erwartet rc */
    static int sachplan(Inventur t, DtaAbiStammPKey abi, String geb, String etage, int rc) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        int r = t.run("ABBPUT", "IWRT", MessageFactory.putAbiBereichReq, resp, (k, d) -> {
            ((DtaAbiBereichPKey) k).abistammPKey.copyFrom(abi);
            ((DtaAbiBereichData) d).gebaeude.fromExternalString(geb);
            ((DtaAbiBereichData) d).etage.fromExternalString(etage);
        });
        assertEquals(t.con.getMessage(), rc, r);
        return r;
    }

    /** Statuswechsel mit ABIPUT IUPS */
    static void status(Inventur t, DtaAbiStammPKey abi, int status) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        t.ok("ABIGET", "IANZ", get, abiResp);
        DtaAbiStamm a = (DtaAbiStamm) abiResp.data;
        t.put("ABIPUT", "IUPS", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> {
            ((DtaAbiStammPKey) k).copyFrom(a.pKey);
            ((DtaAbiStammData) d).copyFrom(a.data);
            ((DtaAbiStammData) d).status.setContent(status);
        });
        t.ok("ABIGET", "IANZ", get, abiResp);
        assertEquals(status, ((DtaAbiStamm) abiResp.data).data.status.getContent());
    }

    /** STATQRY IQRY: die Zeilen der Statistik */
    static java.util.List<DtaInvStatistik> statistik(Inventur t, DtaAbiStammPKey abi, int zeilen) {
        DtaInvStatistikPKey k = new DtaInvStatistikPKey();
        k.manHH.copyFrom(abi.manHH);
        k.abinummer.copyFrom(abi.abinummer);
        B3MessageQryResponse resp = t.qry("STATQRY", "IQRY", MessageFactory.qryInvStatistikReq, MessageFactory.getInvStatistikResp, k);
        assertEquals(zeilen, resp.count.getContent());
        java.util.List<DtaInvStatistik> l = new java.util.ArrayList<>();
        for (int i = 0; i < zeilen; i++)
            l.add((DtaInvStatistik) resp.getZeile(i));
        return l;
    }
}
