/*
 * Loads one inventory item into an editable working record, lets a pattern record prefill it, and
 * writes it back through a server connection as a temporary inventory entry. getInvDaten is the
 * entry point: it builds dtaInv for the mode given by opecod, fills in the rubrics, free items,
 * default values and pattern list, reads any photo, and snapshots all of these into the orig*
 * fields. Callers then edit dtaInv, the free items and the photo. They may apply a pattern through
 * initMusterFelder, and they finish with saveInventarTmp. hasChanged compares the current state
 * against the snapshot taken on load.
 */
package de.ixnovo.kaidroid.inventur;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.utils.comparator.RubrikComparator;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class KaiDroidInv {
    /**
     * Operation code for entering a new item; saveInventarTmp also sends it as the mode of the
     * temporary-inventory put.
     */
    public static final String MODE_WRT = "IWRI";
    /**
     * Operation code for changing an item that is already held in the temporary inventory of the
     * current gang.
     */
    public static final String MODE_UPD = "IUPI";
    /**
     * Largest number of photo bytes sent in one FOTOTMPPUT packet; saveFotoTmp cuts the photo into
     * chunks of this size.
     */
    public static final int CONMAXLEN = 32767;

    private KaiDroidSessionData kaiData;
    private B2Connection con;
    private KaiDroidApplication kaiApp;

    /**
     * Working record that is edited and saved; it is rebuilt on each getInvDaten call.
     */
    private DtaInv dtaInv;
    private Map<String, DtaRubrik> rubriken;
    /**
     * Snapshot of dtaInv taken at the end of getInvDaten, used only by hasChanged.
     */
    private DtaInv origInv;

    private FormelParser formelParser = new FormelParser();
    /**
     * Free items of the working record by name; compute and saveInventarTmp work on this map.
     */
    private Map<String, FreeItem> freeItems;
    /**
     * Free items rebuilt from origInv; hasChanged compares them field by field against freeItems.
     */
    private Map<String, FreeItem> origFreeItems;

    /**
     * Current photo bytes, or null when there is no photo.
     */
    private byte[] fotoDaten;
    private byte[] origFotoDaten;

    private String opecod;
    /**
     * False only when the update-mode INVTMPGET returned 2; every other load path leaves it true.
     */
    private boolean userDarfOeffnen;
    private List<DtaInv> musterList;
    /**
     * Pattern record named by dtaInv.data.invMuster, loaded by getNewMusInv; it stays null if that
     * request fails.
     */
    private DtaInv mInv;
    /**
     * Free items of the pattern record; initMusterFelder copies values from them into freeItems.
     */
    private Map<String, FreeItem> mFreeItems;
    private FormelParser mFormelParser;
    private int intentType;

    /**
     * Takes the session data from its singleton and the local server connection from the
     * application; no data is loaded until getInvDaten is called.
     */
    public KaiDroidInv(KaiDroidApplication kaiApp){
        this.kaiApp = kaiApp;
        kaiData = KaiDroidSessionData.getInstance();
        con = kaiApp.getLocalCon();
    }

    /**
     * The steps run in a fixed order: dtaInv must exist before the context and photo are read. The
     * free-items XML is refreshed before the snapshot, so origInv holds the same serialized free
     * items as dtaInv.
     */
    public void getInvDaten(String opecod, DtaZaehlListe inv) throws Exception {
        this.opecod = opecod;
        getInventargut(inv);
        completeInvContext();

        fotoDaten = readFotoDaten(dtaInv.pKey);
        refreshDtaInvFreeItems();

        // Deep snapshot: copyFrom fills a new DtaInv, and the photo array is cloned, so later
        // edits to the working copies do not reach the originals.
        origInv = new DtaInv();
        origInv.copyFrom(dtaInv);
        if(fotoDaten==null){
            origFotoDaten = null;
        } else {
            origFotoDaten = fotoDaten.clone();
        }
        // The snapshot's free items are built from origInv and have their formulas computed, so
        // their values match what compute produces for the working record.
        origFreeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), origInv, null);
        // Formelfelder berechnen
        formelParser.init(origFreeItems, new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(origInv));
        formelParser.computeAllFormeln(false);
        // Re-initializes the shared formelParser on the working freeItems; after this call the
        // parser is no longer bound to origFreeItems.
        compute();
    }

    /**
     * In MODE_WRT a new inventory number comes from GANGGET INUM, and the item gets the current
     * room and the gang's abinummer. In MODE_UPD the temporary record is read with INVTMPGET and
     * then moved to the current room. Any other opecod leaves dtaInv empty.
     */
    private void getInventargut(DtaZaehlListe inv) throws Exception {
        dtaInv = new DtaInv();
        userDarfOeffnen = true;
        if(opecod.equals(MODE_WRT)){
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);

            ((DtaZaehlListePKey) req.pKey).gangkey.copyFrom(kaiData.getGang().pKey);
            ((DtaZaehlListePKey) req.pKey).nummer.copyFrom(inv.pKey.nummer);

            // A nonzero return code aborts loading, with the connection's message as the exception
            // text.
            int retval = con.anfragen3("GANGGET", "INUM", req, resp);
            if (retval != 0)
                throw new Exception(con.getMessage());
            dtaInv.pKey.copyFrom(resp.data);

            // Pruefen, ob die Inventarnummer im Gang bereits erfasst wurde
            DtaZaehlListePKey listeKey = new DtaZaehlListePKey();
            listeKey.gangkey.copyFrom(kaiData.getGang().pKey);
            listeKey.nummer.copyFrom(dtaInv.pKey.nummer);
            // A new number that already has a count-list entry in this gang is rejected. The
            // message names the room in which it was counted, as building-floor-room.
            DtaZaehlListe liste = kaiApp.getCacheManager().get(ZaehllisteCache.class).get(listeKey);
            if (liste != null){
                throw new Exception("Inventar " + liste.pKey.nummer.toString().trim() + " wurde bereits am Standort " + liste.data.istgebaeude.toString().trim() + "-" + liste.data.istetage.toString().trim() + "-" + liste.data.istraum.toString().trim() + " erfasst.");
            }
            dtaInv.data.gebaeude.copyFrom(kaiData.getRaumListe().pKey.gebaeude);
            dtaInv.data.etage.copyFrom(kaiData.getRaumListe().pKey.etage);
            dtaInv.data.raum.copyFrom(kaiData.getRaumListe().pKey.raum);
            dtaInv.data.abinummer.copyFrom(kaiData.getGang().pKey.abikey.abinummer);
            dtaInv.data.menge.copyFrom(inv.data.istmenge);
            dtaInv.data.einheit.copyFrom(inv.data.einheit);
        } else if(opecod.equals(MODE_UPD)){
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);

            ((DtaZaehlListePKey) req.pKey).gangkey.copyFrom(kaiData.getGang().pKey);
            ((DtaZaehlListePKey) req.pKey).nummer.copyFrom(inv.pKey.nummer);

            int retval = con.anfragen3("INVTMPGET", "IANZ", req, resp);
            // Return code 2 is accepted rather than raised as an error; it only clears
            // userDarfOeffnen below.
            if ((retval != 0)&&(retval!=2))
                throw new Exception(con.getMessage());


            // The client key is derived from the session's buckr value, and the number is taken
            // from the count-list entry, not from the response.
            dtaInv.pKey.manHH.copyFrom(PojoConverter.convertToDataGroup(kaiData.getBuckr(), DtaMandantPKey.class));
            dtaInv.pKey.nummer.copyFrom(inv.pKey.nummer);
            dtaInv.data.copyFrom(resp.data);
            // Standort aus der aktuellen Raumliste uebernehmen
            dtaInv.data.gebaeude.copyFrom(kaiData.getRaumListe().pKey.gebaeude);
            dtaInv.data.etage.copyFrom(kaiData.getRaumListe().pKey.etage);
            dtaInv.data.raum.copyFrom(kaiData.getRaumListe().pKey.raum);
            dtaInv.data.menge.copyFrom(inv.data.istmenge);
            // A counted quantity of zero marks the item with kzAbgang "A".
            if(dtaInv.data.menge.isContentZero()){
                dtaInv.data.kzAbgang.fromExternalString("A");
            }
            dtaInv.data.einheit.copyFrom(inv.data.einheit);
            userDarfOeffnen = retval != 2;
        }
    }

    /**
     * Serializes the non-empty free items into freeItemsData as XML, grouped by the current rubric
     * map.
     */
    private void refreshDtaInvFreeItems() {
        dtaInv.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(FidMethods.removeEmptyFreeItems(freeItems), rubriken));
    }

    /**
     * Rebuilds rubriken and freeItems from the caches for the current dtaInv and sets defaults.
     * Main type is set before subtype and org unit before area, because each of the later lookups
     * is keyed by the value filled just before it.
     */
    public void completeInvContext() throws FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        rubriken = new LinkedHashMap<>();
        freeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), dtaInv, null);
        // nachlesen der Rubriken gemaess Rubriktabelle
        rubriken.putAll(getRubrikMap());
        compute();

        // When noaAnlBu is set, applid is cleared.
        if (dtaInv.data.noaAnlBu.isTrue()){
            dtaInv.data.applid.setContent("");
        }
        initHauptTyp();
        initEinheit();
        initOrgeinheit();
        if (opecod != MODE_WRT)
        {
            getNewMusInv();
        }
        // The pattern list is queried by the main type and subtype that initHauptTyp may have just
        // filled in.
        initMusterList();

    }

    /**
     * Binds the shared formelParser to the working freeItems and dtaInv, then recomputes every
     * formula field.
     */
    public void compute(){
        // Formelfelder berechnen
        formelParser.init(freeItems, new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(dtaInv));
        formelParser.computeAllFormeln(false);
    }

    /**
     * Reloads the pattern, then copies it into dtaInv. A pattern in the template range adds only
     * name and unit, plus description and photo in MODE_WRT. Any other pattern replaces all data,
     * but keeps the location, org unit, area and free-item values. If invMuster is empty, nothing
     * is changed.
     */
    public void initMusterFelder() throws FreeItemException{
        getNewMusInv();
        if (mInv != null && (!dtaInv.data.invMuster.isContentEmpty())){
            boolean MusterImTemplate = Methods.isInTemplateRange(dtaInv.data.invMuster.toString());

            if (MusterImTemplate) {
                // Das Muster im Template, also uebernehme die Templatefelder.
                dtaInv.data.bez.copyFrom(mInv.data.bez);
                dtaInv.data.einheit.copyFrom(mInv.data.einheit);

                // Uebernehme nur in der Neuerfassung die Beschreibung und das Foto aus dem Muster.
                if(opecod==MODE_WRT){
                    dtaInv.data.beschreib.copyFrom(mInv.data.beschreib);
                    if(Settings.getInstance().isFotosEnabled()){
                        fotoDaten = readFotoDaten(mInv.pKey);
                        dtaInv.data.withFoto.setContent(fotoDaten!=null);
                    }
                }

            } else {
                /* Standort, Orgeinheit, Bereich und Freifelder merken,
                 * bevor die Daten des Musters uebernommen werden
                 */
                String gebaeude = kaiData.getRaumListe().pKey.gebaeude.toString();
                String etage = kaiData.getRaumListe().pKey.etage.toString();
                String raum = kaiData.getRaumListe().pKey.raum.toString();
                // Orgeinheit and Bereich are read from the working record here, while the location
                // comes from the current room list.
                String orgeiheit = dtaInv.data.orgEinheit.toString();
                String bereich = dtaInv.data.bereich.toString();

                // The rubric map is read from the cache, flat and unfiltered, so that every
                // current free item is serialized before the data copy replaces the record.
                Map<String, DtaRubrik> mRubriken = kaiApp.getCacheManager().get(RubrikCache.class).getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);
                String originalFIString = FreeItem.freeItemsToXMLString(freeItems, mRubriken);

                // Overwrites every data field with the pattern's data. The lines below then blank
                // the identifying and workflow fields (applid, anlkey, batchnum, koppel flag,
                // foreign key) and restore the saved values.
                dtaInv.data.copyFrom(mInv.data);
                dtaInv.data.abinummer.setContent("");
                dtaInv.data.applid.fromExternalString("");
                dtaInv.data.anlkey.fromExternalString("");
                dtaInv.data.batchnum.fromExternalString("");
                dtaInv.data.iskoppelnummer.setFalse();
                dtaInv.data.fremdschluessel.setContent("");
                dtaInv.data.gebaeude.setContent(gebaeude);
                dtaInv.data.etage.setContent(etage);
                dtaInv.data.raum.setContent(raum);
                dtaInv.data.orgEinheit.setContent(orgeiheit);
                dtaInv.data.bereich.setContent(bereich);

                // The free items are rebuilt for the pattern's type. The saved XML is then written
                // back into them, so values for fields that still exist survive the type change.
                freeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), dtaInv, null);
                FreeItem.xmlStringToFreeItems(originalFIString, freeItems);

                // Formelfelder berechnen
                formelParser.init(freeItems, new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(dtaInv));
                formelParser.computeAllFormeln(false);

                if(Settings.getInstance().isFotosEnabled()){
                    fotoDaten = readFotoDaten(mInv.pKey);
                    dtaInv.data.withFoto.setContent(fotoDaten!=null);
                }
                if(dtaInv.data.invMuster.isContentEmpty()){
                    mInv = new DtaInv();
                }
            }

            // Freifeldwerte aus dem Muster uebernehmen (je nach Musterkennzeichen des Freifelds)
            Map<String, FreeItem> mFreeItems = freeItems;
            for (String fiName : mFreeItems.keySet()) {
                FreeItem freeItem = mFreeItems.get(fiName);
                FreeItem muster = this.mFreeItems.get(fiName);

                // A value is copied when the pattern has a field of the same name and one of these
                // holds: the field's pattern flag is "H"; the flag is "W" and the mode is
                // MODE_WRT; or the pattern is not in the template range, in which case every
                // matching field is copied.
                if ((muster != null) && ((freeItem.getMusterFlag().equals("H")) ||
                                         (freeItem.getMusterFlag().equals("W") && (opecod == MODE_WRT)) ||
                                         (!MusterImTemplate))) {
                    for (int nx = 0; nx < freeItem.getDataItemCount(); nx++) {
                        freeItem.getDataItem(nx).copyFrom(muster.getDataItem(nx));
                    }
                }
            }
        }
    }

    /**
     * Index 0 always holds an empty DtaInv, so real patterns start at index 1, in the order
     * returned by getMuster.
     */
    public void initMusterList(){
        musterList = new ArrayList<>();
        musterList.add(new DtaInv());
        musterList.addAll(getMuster().values());
    }

    /**
     * In MODE_WRT an empty main type is filled only when the cache holds exactly one main type for
     * the client; with two or more it stays empty.
     */
    private void initHauptTyp() {
        Map<String, DtaHType> haupttypen = kaiApp.getCacheManager().get(HTypenCache.class).getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);
        if(opecod == MODE_WRT && dtaInv.data.hauptTyp.isContentEmpty() && haupttypen.size()==1){
            dtaInv.data.hauptTyp.copyFrom(haupttypen.get(haupttypen.keySet().iterator().next()).pKey.haupttyp);
        }
        initUnterTyp();
    }

    /**
     * The subtype list depends on the main type key. Like the main type, a subtype is filled only
     * when the list has exactly one entry and the main type is already set.
     */
    private void initUnterTyp() {
        Map<String, DtaUType> untertypen = kaiApp.getCacheManager().get(UTypenCache.class).getAll(KeyConverter.getHTypeKey(dtaInv), CacheFilterModes.FLAT);
        if(opecod == MODE_WRT
                && !dtaInv.data.hauptTyp.isContentEmpty()
                && dtaInv.data.unterTyp.isContentEmpty()
                && untertypen.size()==1){
            dtaInv.data.unterTyp.copyFrom(untertypen.get(untertypen.keySet().iterator().next()).pKey.untertyp);
        }
    }

    /**
     * In MODE_WRT a quantity of zero becomes 1. An empty unit takes the only unit in the cache, or
     * "STK" when several exist and that key is one of them. Otherwise the unit stays empty.
     */
    private void initEinheit(){
        // Mengeneinheit ermitteln
        Map<String, DtaMengenEinheit> einheiten =  kaiApp.getCacheManager().get(MengeneinheitCache.class).getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);
        if(opecod == MODE_WRT){
            if(dtaInv.data.menge.isContentZero())
                dtaInv.data.menge.fromExternalString("1");
            if(dtaInv.data.einheit.isContentEmpty()){
                if(einheiten.size()==1) {
                    dtaInv.data.einheit.copyFrom(einheiten.get(einheiten.keySet().iterator().next()).pKey.einheit);
                } else {
                    if (einheiten.containsKey("STK"))
                        dtaInv.data.einheit.setContent("STK");
                }
            }
        }
    }

    /**
     * Same rule as for the main type: an empty org unit is filled only when exactly one exists.
     * initBereich then runs with the resulting org unit.
     */
    private void initOrgeinheit(){
        // OrgEinheit ermitteln
        Map<String, DtaOrgEinheit> orgEinheiten =  kaiApp.getCacheManager().get(OrgeinheitCache.class).getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);
        if(opecod == MODE_WRT && dtaInv.data.orgEinheit.isContentEmpty() && orgEinheiten.size()==1){
            dtaInv.data.orgEinheit.copyFrom(orgEinheiten.get(orgEinheiten.keySet().iterator().next()).pKey.orgeinheit);
        }
        initBereich();
    }

    /**
     * Areas are looked up under the org unit, so no area is chosen while the org unit is empty.
     */
    private void initBereich(){
        // Bereich ermitteln
        Map<String, DtaBereich> bereiche =  kaiApp.getCacheManager().get(BereichCache.class).getAll(KeyConverter.getOrgeinheitKey(dtaInv), CacheFilterModes.FLAT);
        if(opecod == MODE_WRT
                && !dtaInv.data.orgEinheit.isContentEmpty()
                && dtaInv.data.bereich.isContentEmpty()
                && bereiche.size()==1){
            dtaInv.data.bereich.copyFrom(bereiche.get(bereiche.keySet().iterator().next()).pKey.bereich);
        }
    }

    /*
     * Fotoverwaltung
     */
    private byte[] readFotoDaten(DtaInvPKey invPKey) {
        B3MessageGetRequest fotoGetReq = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
        B3MessageGetResponse fotoGetResp = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);

        ((DtaInvFotoTmpGetReq)fotoGetReq.pKey).pKey.gangkey.copyFrom(kaiData.getGang().pKey);
        ((DtaInvFotoTmpGetReq)fotoGetReq.pKey).pKey.nummer.copyFrom(invPKey.nummer);
        int retval = con.anfragen3("FOTOTMPGET", "IANZ", fotoGetReq, fotoGetResp);
        if (retval == 1) {
            return null; // kein Foto vorhanden
        } else if (retval != 0){
            throw new RuntimeException(con.getMessage());
        }

        B2DataElementStringItem fotoName = new B2DataElementStringItem(255);
        fotoName.copyFrom(((DtaInvFotoGetResp)fotoGetResp.data).fileName);

        // ohne Bytes fangen wir an
        byte[] alleFotoDaten = new byte[0];
        // Daten des ersten Anforderungspakets
        byte[] teilDatenFoto = ((DtaInvFotoGetResp)fotoGetResp.data).data.daten.getByteContent();
        while (teilDatenFoto.length > 0) {
            // bisherige und neue Daten zusammenfuegen
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                os.write(alleFotoDaten);
                os.write(teilDatenFoto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            alleFotoDaten = os.toByteArray();
            /*
             * naechstes Teilstueck ab der bisherigen Laenge anfordern
             */
            fotoGetReq = MessageFactory.newGetReq(MessageFactory.getFotoReq);
            fotoGetResp = MessageFactory.newGetResp(MessageFactory.getFotoResp);
            ((DtaInvFotoGetReq)fotoGetReq.pKey).pKey.copyFrom(invPKey);

            int pos = alleFotoDaten.length;
            ((DtaInvFotoGetReq)fotoGetReq.pKey).fileName.copyFrom(fotoName);
            ((DtaInvFotoGetReq)fotoGetReq.pKey).pos.setContent("" + pos);

            retval = con.anfragen3("FOTOTMPGET", "IANZ", fotoGetReq, fotoGetResp);
            // Unlike the first request, return code 1 is not treated as no photo here: any nonzero
            // code fails.
            if (retval != 0){
                throw new RuntimeException(con.getMessage());
            }

            teilDatenFoto = ((DtaInvFotoGetResp)fotoGetResp.data).data.daten.getByteContent();
        }

        return alleFotoDaten;
    }

    /*
     * Beschaffung der Rubriken (gefiltert)
     */
    private Map<String, DtaRubrik> getRubrikMap() throws FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Map<String, DtaRubrik> returnList = new LinkedHashMap<>();

        TreeSet<DtaRubrik> rubrikCacheList = new TreeSet<>(new RubrikComparator("Position"));
        rubrikCacheList.addAll(kaiApp.getCacheManager().get(RubrikCache.class).getAll(dtaInv.pKey.manHH).values());

        FormelFunctions fFunction = new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(dtaInv);

        getFreeItemsNachRubrik();
        /*
         * Eine Rubrik wird uebernommen, wenn sie Freifelddefinitionen hat, ihre Sichtbarkeitsformel
         * nicht "N" ergibt und sie keine Bewegungsrubrik ist.
         */
        for(DtaRubrik dataStruct: rubrikCacheList) {
            // A rubric is kept only when free-item definitions exist for it under this client,
            // household, main type and subtype. Its visibility formula must also not yield "N",
            // compared case-insensitively, and it must not be a movement rubric.
            if(!FidMethods.getFreeItemsDef(kaiApp.getCacheManager(), dtaInv.pKey.manHH.mandant.toString(), dtaInv.pKey.manHH.haushalt.toString(), dtaInv.data.hauptTyp.toString(), dtaInv.data.unterTyp.toString(), dataStruct.pKey.rubrik.toString()).isEmpty()
                    && !Methods.calcRubrikSichtbarkeit(fFunction, dataStruct, freeItems).equalsIgnoreCase("N")
                    && dataStruct.data.bewegung.isFalse()) {
                // The key is the trimmed rubric name; the LinkedHashMap keeps Position order for
                // callers of getRubriken.
                returnList.put(dataStruct.pKey.rubrik.toString().trim(),dataStruct);
            }
        }
        return returnList;
    }

    /**
     * Groups freeItems by trimmed rubric name. Both the outer and the inner maps are sorted by
     * name, and a repeated item name inside one rubric keeps the last item.
     */
    private Map<String,Map<String,FreeItem>> getFreeItemsNachRubrik() {
        Map<String,Map<String,FreeItem>> returnList = new TreeMap<>();
        for(FreeItem fi : freeItems.values()){
            Map<String,FreeItem> itemsInRubrik = returnList.get(fi.getRubrik().trim());
            if(itemsInRubrik==null){
                itemsInRubrik = new TreeMap<>();
                returnList.put(fi.getRubrik().trim(), itemsInRubrik);
            }
            itemsInRubrik.put(fi.getName(), fi);
        }
        return returnList;
    }


    /*
     * Musterliste
     */
    private Map<String,DtaInv> getMuster(){
        Map<String,DtaInv> returnList = new LinkedHashMap<>();

        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryMusReq);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryInvResp);

        ((DtaUTypePKey)qryReq.sKey).hauptTypeKey.manHH.copyFrom(dtaInv.pKey.manHH);
        ((DtaUTypePKey)qryReq.sKey).hauptTypeKey.haupttyp.copyFrom(dtaInv.data.hauptTyp);
        ((DtaUTypePKey)qryReq.sKey).untertyp.copyFrom(dtaInv.data.unterTyp);

        int retval = con.anfragen3("MUSQRY", "IQRY", qryReq, qryResp);
        // Paging stops on an error code, on an empty page, or on a page shorter than the row
        // array, which marks the last page. A full page passes its token on to fetch the next one.
        while ((retval == 0) && (qryResp.count.getContent() != 0)) {
            for (int nx = 0; nx < qryResp.count.getContent(); nx++) {
                DtaInv eintrag = new DtaInv();
                eintrag.copyFrom(qryResp.getZeile(nx));
                // Entries are keyed by the untrimmed number, so a later row with the same number
                // replaces the earlier one.
                returnList.put(eintrag.pKey.nummer.toString() ,eintrag);
            }
            if (qryResp.count.getContent() < qryResp.zeile.length)
                break;
            qryReq.token.copyFrom(qryResp.token);
            retval = con.anfragen3("MUSQRY", "IQRY", qryReq, qryResp);
        }
        if (retval != 0)
            throw new RuntimeException(con.getMessage());

        if(opecod.equals(MODE_WRT)){
            // For a key found in both maps, putAll replaces the stack entry's value but keeps the
            // stack's position in the order.
            Map<String, DtaInv> mapNeueInv = new LinkedHashMap<>(kaiData.getInventarStack());
            mapNeueInv.putAll(returnList);
            return mapNeueInv;
        } else {
            return returnList;
        }
    }

    /**
     * Loads the pattern into mInv, together with its free items and its own formula parser.
     * Template-range numbers come from the master inventory (INVGET), and all others from the
     * current gang's temporary inventory (INVTMPGET). An empty invMuster returns at once and
     * leaves the previous mInv and mFreeItems as they were.
     */
    public void getNewMusInv() throws FreeItemException {
        if(dtaInv.data.invMuster.isContentEmpty())
            return;
        mInv=null; int retval;
        if (Methods.isInTemplateRange(dtaInv.data.invMuster.toString())) {
            B3MessageGetRequest getReq = MessageFactory.newGetReq(MessageFactory.getInvReq);
            B3MessageGetResponse getResp = MessageFactory.newGetResp(MessageFactory.getInvResp);
            ((DtaInvPKey) getReq.pKey).manHH.copyFrom(dtaInv.pKey.manHH);
            ((DtaInvPKey) getReq.pKey).nummer.copyFrom(dtaInv.data.invMuster);

            retval = con.anfragen3("INVGET", "IANZ", getReq, getResp);
            if (retval == 0) {
                mInv = new DtaInv();
                mInv.copyFrom(getResp.data);
            }
        } else {
            B3MessageGetRequest getTReq = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
            B3MessageGetResponse getTResp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
            ((DtaZaehlListePKey)getTReq.pKey).gangkey.copyFrom(kaiData.getGang().pKey);
            ((DtaZaehlListePKey)getTReq.pKey).nummer.copyFrom(dtaInv.data.invMuster);

            retval = con.anfragen3("INVTMPGET", "IANZ", getTReq, getTResp);
            if (retval == 0) {
                mInv = new DtaInv();
                // The temporary record's client key is taken from the gang key in the request,
                // because the response supplies only the data part.
                mInv.pKey.manHH.copyFrom(((DtaZaehlListePKey)getTReq.pKey).gangkey.abikey.manHH);
                mInv.pKey.nummer.copyFrom(((DtaZaehlListePKey)getTReq.pKey).nummer);
                mInv.data.copyFrom(getTResp.data);
            }
        }

        if (retval == 0) {
            mFreeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), mInv, null);
            mFormelParser = new FormelParser();
            mFormelParser.init(mFreeItems, new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(mInv));
            mFormelParser.computeAllFormeln(false);

        } else {
            // Any nonzero return code raises an exception. Its text calls the number a pattern
            // when it is in the template range and an inventory item otherwise.
            if (Methods.isInTemplateRange(dtaInv.data.invMuster.toString()))
                throw new RuntimeException("Muster " + dtaInv.data.invMuster.toString() + " nicht vorhanden.");
            else
                throw new RuntimeException("Inventar " + dtaInv.data.invMuster.toString() + " nicht vorhanden.");
        }
    }

    /**
     * Rebuilds mFreeItems and mFormelParser for whatever mInv currently holds, for example after
     * setmInv. mInv must not be null.
     */
    public void ergaenzeMInv() throws FreeItemException {
        mFreeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), mInv, null);
        mFormelParser = new FormelParser();
        mFormelParser.init(mFreeItems, new FormelFunctions(LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiApp.getUser_2().getBuckr()).setInv(mInv));
        mFormelParser.computeAllFormeln(false);
    }


    /*
     * Persistieren
     */
    public String saveInventarTmp(){
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putInvTmpReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);
        putReq.count.setContent(1);

        DtaZaehlListePKey zaehlListePKey = (DtaZaehlListePKey) putReq.getPKeyZeile(0);
        DtaInvTmpData invTmpData = (DtaInvTmpData) putReq.getDataZeile(0);

        zaehlListePKey.gangkey.copyFrom(kaiData.getGang().pKey);
        zaehlListePKey.nummer.copyFrom(dtaInv.pKey.nummer);
        putReq.getDataZeile(0).copyFrom(dtaInv.data);

        /*
         Workflowfelder auf die Vorgabewerte eines leeren Datensatzes zuruecksetzen.
         */
        DtaInvTmp invTmp = new DtaInvTmp();
        invTmpData.noaAnlBu.copyFrom(invTmp.data.noaAnlBu);
        invTmpData.applid.copyFrom(invTmp.data.applid);
        invTmpData.anlkey.copyFrom(invTmp.data.anlkey);
        invTmpData.batchnum.copyFrom(invTmp.data.batchnum);
        invTmpData.iskoppelnummer.copyFrom(invTmp.data.iskoppelnummer);
        if (!invTmp.data.applid.isContentEqual(invTmpData.applid) || !invTmp.data.anlkey.isContentEqual(invTmpData.anlkey)){
            invTmpData.batchnum.setContent(""); // ApplID or/and AnlKey changes
        }

        // The free items are serialized again here, so edits made after loading are sent even if
        // freeItemsData is stale.
        invTmpData.freeItemsData.setContent(FreeItem.freeItemsToXMLString(FidMethods.removeEmptyFreeItems(freeItems), rubriken));

        int retval = con.anfragen3("INVTMPPUT", opecod, putReq, putResp);
        if (retval == 0) {
            // The server's number and data replace the local ones, so any values the server fills
            // in are visible to the caller after saving.
            dtaInv.pKey.nummer.copyFrom(zaehlListePKey.nummer);
            dtaInv.data.copyFrom(((DtaInvTmp)putResp.data).data);

            // The photo is stored only after the record put has succeeded, using the number
            // returned in the row key.
            saveFotoTmp(zaehlListePKey);

            if(opecod.equals(MODE_WRT)) {
                // Das neue Inventargut ist am Standort gezählt: Zähllisteneintrag mit Kennzeichen neu
                putZaehlListeNeu(zaehlListePKey);
                String ergebnis = "Inventargut " + zaehlListePKey.nummer.toExternalString().trim() + " erfasst.";
                kaiData.addToInventarStack(dtaInv);
                return ergebnis;
            } else {
                return "Inventargut " + zaehlListePKey.nummer.toExternalString().trim() + " ge\u00e4ndert.";
            }
        } else {
            String errMsg = con.getMessage();
            // With code 91 the server's response is adopted into dtaInv before throwing, so the
            // screen shows what the server returned.
            if (retval == 91) {
                dtaInv.pKey.nummer.copyFrom(((DtaInvTmp)putResp.data).pKey.nummer);
                dtaInv.data.copyFrom(((DtaInvTmp)putResp.data).data);
                throw new RuntimeException(errMsg);
            } else {
                String nohandle = dtaInv.pKey.nummer.toString();
                // For other codes, the response is adopted only when it carries a client. The
                // local number is kept, and the free item named in fiNameWithError is marked with
                // attribute 'X'. The name is then cleared so that the same mark is not set again
                // from stale data.
                if (!((DtaInvTmp)putResp.data).pKey.gangkey.abikey.manHH.mandant.isContentEmpty()) {
                    dtaInv.pKey.nummer.setContent(nohandle);
                    dtaInv.data.copyFrom(((DtaInvTmp)putResp.data).data);

                    // fehlerhaftes Freifeld markieren
                    if (!dtaInv.data.fiNameWithError.isContentEmpty()){
                        freeItems.get(dtaInv.data.fiNameWithError.toString().trim()).getDataItem().setFAttribut('X');
                        dtaInv.data.fiNameWithError.setContent("");
                    }
                }
                throw new RuntimeException(errMsg);
            }
        }
    }

    /**
     * Zähllisteneintrag des neuen Inventarguts (neu='X') am betretenen Standort schreiben (ZLSTPUT IWRT)
     */
    private void putZaehlListeNeu(DtaZaehlListePKey zaehlListePKey) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putZlstReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putZlstResp);
        putReq.count.setContent(1);
        putReq.getPKeyZeile(0).copyFrom(zaehlListePKey);
        DtaZaehlListeData zaehlListeData = (DtaZaehlListeData) putReq.getDataZeile(0);
        zaehlListeData.neu.setContent("X");
        zaehlListeData.bezeichnung.copyFrom(dtaInv.data.bez);
        zaehlListeData.fremdschluessel.copyFrom(dtaInv.data.fremdschluessel);
        zaehlListeData.istgebaeude.copyFrom(kaiData.getRaumListe().pKey.gebaeude);
        zaehlListeData.istetage.copyFrom(kaiData.getRaumListe().pKey.etage);
        zaehlListeData.istraum.copyFrom(kaiData.getRaumListe().pKey.raum);
        zaehlListeData.istmenge.copyFrom(dtaInv.data.menge);
        zaehlListeData.einheit.copyFrom(dtaInv.data.einheit);
        zaehlListeData.withFoto.copyFrom(dtaInv.data.withFoto);
        zaehlListeData.userid.copyFrom(kaiApp.getUser_2().getDtaUser().pKey.userid);
        // The timestamp is stored as milliseconds since the epoch, written as a decimal string.
        zaehlListeData.zeitstempel.setContent("" + new Date().getTime());
        if (con.anfragen3("ZLSTPUT", "IWRT", putReq, putResp) != 0)
            throw new RuntimeException(con.getMessage());
    }

    /**
     * A null or empty photo deletes any stored photo with IDEL. Otherwise the bytes are sent in
     * CONMAXLEN packets. The file name returned by the server after each packet goes into the next
     * one, so the first packet carries an empty name.
     */
    private void saveFotoTmp(DtaZaehlListePKey zaehlListePKey) {
        try {
            B3MessagePutRequest fotoPutReq = MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
            B3MessagePutResponse fotoPutResp = MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);
            // kein Foto: vorhandenes Foto loeschen
            if(fotoDaten==null||fotoDaten.length==0){
                fotoPutReq.getPKeyZeile(0).copyFrom(zaehlListePKey);
                fotoPutReq.count.setContent(1);
                int retval = con.anfragen3("FOTOTMPPUT", "IDEL", fotoPutReq, fotoPutResp);
                if (retval != 0){
                    throw new RuntimeException(con.getMessage());
                }
                return;
            }
            // size of every paket
            int fotolaenge = Math.min(CONMAXLEN, fotoDaten.length);
            // position
            int position = 0;
            // weitere Pakete folgen
            boolean first = true;
            // datenname
            String fileName = "";
            // The loop ends after the first packet shorter than CONMAXLEN. For 70000 bytes the
            // packets are 32767, 32767 and 4466 bytes. For exactly 32767 bytes a full packet is
            // followed by a packet of zero bytes.
            while (first) {
                if(fotolaenge!=CONMAXLEN){
                    first=false;
                }
                fotoPutReq = MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
                fotoPutResp = MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);
                fotoPutReq.getPKeyZeile(0).copyFrom(zaehlListePKey);
                ((DtaInvFotoTmpPutReq)fotoPutReq.getDataZeile(0)).fileName.setContent(fileName);
                fotoPutReq.count.setContent(1);
                byte[] foto = Arrays.copyOfRange(fotoDaten, position, position + fotolaenge);
                ((DtaInvFotoTmpPutReq)fotoPutReq.getDataZeile(0)).dtaInvFotoTmp.data.daten.setByteContent(foto, fotolaenge);

                int retval = con.anfragen3("FOTOTMPPUT", "IPUT", fotoPutReq, fotoPutResp);
                if(retval != 0){
                    throw new RuntimeException(con.getMessage());
                }
                fileName = ((DtaInvFotoPutResp)fotoPutResp.data).fileName.toString().trim();

                // naechstes Paket
                position += fotolaenge;
                fotolaenge = Math.min(CONMAXLEN, fotoDaten.length - position);
            }
            // end processing
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports a change when the record, the presence or bytes of the photo, the set of free-item
     * names, or any data item differs from the snapshot. Data items are compared by their trimmed
     * string form, so trailing blanks do not count.
     */
    public boolean hasChanged(){
        if(!dtaInv.isContentEqual(origInv))
            return true;

        // Byte[] array is null: subsequent checks must be skipped to protect NPE
        if(fotoDaten==null && origFotoDaten!=null)
            return true;
        else if(fotoDaten!=null && origFotoDaten==null)
            return true;

        if(fotoHasChanged())
            return true;

        // A differing size, or a name missing from the snapshot, counts as a change before any
        // values are compared.
        if(freeItems.size() != origFreeItems.size())
            return true;
        for(String fiName : freeItems.keySet()){
            if(!origFreeItems.containsKey(fiName))
                return true;
            FreeItem freeItem = freeItems.get(fiName);
            FreeItem origFreeItem = origFreeItems.get(fiName);
            if(freeItem.getDataItemCount()!=origFreeItem.getDataItemCount())
                return true;
            for(int nx=0; nx<freeItem.getDataItemCount(); nx++ ){
                if(!freeItem.getDataItem(nx).toString().trim().equals(origFreeItem.getDataItem(nx).toString().trim()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Two null arrays are equal, and a null array never equals a non-null one. Otherwise the bytes
     * are compared element by element.
     */
    private boolean fotoHasChanged() {
        // Byte[] array is null: subsequent checks must be skipped to protect NPE
        if (fotoDaten == null && origFotoDaten != null)
            return true;
        else if (fotoDaten != null && origFotoDaten == null)
            return true;
        else if (fotoDaten == null && origFotoDaten == null)
            return false;

        return !Arrays.equals(fotoDaten, origFotoDaten);
    }

    public String getOpecod() {
        return opecod;
    }

    public DtaInv getDtaInv() {
        return dtaInv;
    }


    public byte[] getFotoDaten() {
        return fotoDaten;
    }

    /**
     * Keeps withFoto in step with the photo: it is false only for null.
     */
    public void setFotoDaten(byte[] fotoDaten) {
        this.fotoDaten = fotoDaten;
        dtaInv.data.withFoto.setContent(fotoDaten!=null);
    }

    public boolean isUserDarfOeffnen() {
        return userDarfOeffnen;
    }

    public Map<String, DtaRubrik> getRubriken() {
        return rubriken;
    }

    public Map<String, FreeItem> getFreeItems() {
        return freeItems;
    }

    public List<DtaInv> getMusterList() {
        return musterList;
    }

    public DtaInv getmInv() {
        return mInv;
    }

    public void setmInv(DtaInv mInv) {
        this.mInv = mInv;
    }

    public Map<String, FreeItem> getmFreeItems() {
        return mFreeItems;
    }

    public void setIntentType(int intentType) {
        this.intentType = intentType;
    }

    public int getIntentType() {
        return intentType;
    }
    /**
     * Returns the application's user session, which also supplies the user and buckr values for
     * the formula functions.
     */
    public UserSession getUser(){
        return kaiApp.getUser_2();
    }
}
