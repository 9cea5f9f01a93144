/*
 * Holds one static template message for each Get, Put and Query request and response, and hands
 * out fresh messages shaped like a given template. The templates are built during class
 * initialisation. put() and qry() build the Put requests and Query responses and record their
 * constructor classes in the identity map klassen, because newPutReq and newQryResp rebuild from
 * those recorded classes. The other factory methods take the runtime class of the template's pKey,
 * sKey or data object instead. Each newXReq also attaches the listeners passed in, so a caller
 * hands over a template plus listeners and gets a separate message back.
 */
package de.ixnovo.Kai;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldData;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichData;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayData;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosData;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypData;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisData;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaJournalPKey;
import de.ixnovo.Kai.data.DtaJournalSKey01;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefData;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikData;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaStapelData;
import de.ixnovo.Kai.data.DtaStapelPKey;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Vorlagen der Nachrichten (Request und Response je Transaktion) und die Fabrikmethoden, die aus
 * einer Vorlage eine neue, leere Nachricht derselben Form erzeugen. Die Vorlagen selbst werden nie
 * gelesen oder beschrieben.
 */
public final class MessageFactory {

    /** Klassen (Schluessel, Daten bzw. Zeile) der Put- und Query-Response-Vorlagen */
    private static final Map<Object, Class[]> klassen = new IdentityHashMap<Object, Class[]>();

    // --- Get ---
    public static final B3MessageGetRequest getMetaReq = new B3MessageGetRequest(DtaServerMetaData.class);
    /**
     * Get responses are not recorded in klassen. newGetResp copies this one using only the runtime
     * class of its data object.
     */
    public static final B3MessageGetResponse getMetaResp = new B3MessageGetResponse(DtaServerMetaData.class);
    /**
     * The cache version lookup is keyed by DtaMandantPKey alone. Its response carries a plain
     * B3DataGroupItem rather than a dedicated data class.
     */
    public static final B3MessageGetRequest getCacheVersionReq = new B3MessageGetRequest(DtaMandantPKey.class);
    public static final B3MessageGetResponse getCacheVersionResp = new B3MessageGetResponse(B3DataGroupItem.class);
    /**
     * DtaAbiStammPKey is also the key class of getInvCheckReq and of several query requests.
     * Templates built from the same class are still separate objects, and the factory methods only
     * ever look at the template object they are given.
     */
    public static final B3MessageGetRequest getAbiStammReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    public static final B3MessageGetResponse getAbiStammResp = new B3MessageGetResponse(DtaAbiStamm.class);
    /**
     * Both sides of this Get use the generic B3DataGroupItem, so the copies made by newGetReq and
     * newGetResp carry whatever runtime class the template's pKey and data objects have.
     */
    public static final B3MessageGetRequest getAnlReq = new B3MessageGetRequest(B3DataGroupItem.class);
    public static final B3MessageGetResponse getAnlResp = new B3MessageGetResponse(B3DataGroupItem.class);
    public static final B3MessageGetRequest getAnlTabReq = new B3MessageGetRequest(DtaAnlTabPKey.class);
    public static final B3MessageGetResponse getAnlTabResp = new B3MessageGetResponse(DtaAnlTabData.class);
    public static final B3MessageGetRequest getAnlTabFieldsReq = new B3MessageGetRequest(DtaAnlTabFieldPKey.class);
    public static final B3MessageGetResponse getAnlTabFieldsResp = new B3MessageGetResponse(DtaAnlTabField.class);
    public static final B3MessageGetRequest getBereichReq = new B3MessageGetRequest(DtaBereichPKey.class);
    public static final B3MessageGetResponse getBereichResp = new B3MessageGetResponse(DtaBereich.class);
    /**
     * Keyed by the primary key of DtaBewegungen, while the matching Put request further down uses
     * the full DtaBewegungen as its key class.
     */
    public static final B3MessageGetRequest getBewKReq = new B3MessageGetRequest(DtaBewegungenPKey.class);
    public static final B3MessageGetResponse getBewKResp = new B3MessageGetResponse(DtaBewegungen.class);
    public static final B3MessageGetRequest getDownloadSuppReq = new B3MessageGetRequest(DtaDownloadSuppRequest.class);
    public static final B3MessageGetResponse getDownloadSuppResp = new B3MessageGetResponse(DtaDownloadSuppResponse.class);
    public static final B3MessageGetRequest getEtaReq = new B3MessageGetRequest(DtaEtagePKey.class);
    public static final B3MessageGetResponse getEtaResp = new B3MessageGetResponse(DtaEtage.class);
    public static final B3MessageGetRequest getFileReq = new B3MessageGetRequest(DtaFileRequest.class);
    public static final B3MessageGetResponse getFileResp = new B3MessageGetResponse(DtaFileResponse.class);
    /**
     * getFotoResp and getFotoTmpResp share the response class DtaInvFotoGetResp but differ in
     * their request class, so the two requests stay distinguishable.
     */
    public static final B3MessageGetRequest getFotoReq = new B3MessageGetRequest(DtaInvFotoGetReq.class);
    public static final B3MessageGetResponse getFotoResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    public static final B3MessageGetRequest getFotoTmpReq = new B3MessageGetRequest(DtaInvFotoTmpGetReq.class);
    public static final B3MessageGetResponse getFotoTmpResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    public static final B3MessageGetRequest getFreeItemReq = new B3MessageGetRequest(DtaFreeItemPKey.class);
    public static final B3MessageGetResponse getFreeItemResp = new B3MessageGetResponse(DtaFreeItem.class);
    public static final B3MessageGetRequest getGangReq = new B3MessageGetRequest(DtaGangPKey.class);
    public static final B3MessageGetResponse getGangResp = new B3MessageGetResponse(DtaGang.class);
    public static final B3MessageGetResponse getGangChkSumResp = new B3MessageGetResponse(DtaGangChkSum.class);
    /**
     * Takes the same key class as getInvTmpReq, and it returns DtaInvPKey values, not full DtaInv
     * records.
     */
    public static final B3MessageGetRequest getGangInvNumReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    public static final B3MessageGetResponse getGangInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);
    public static final B3MessageGetRequest getGebReq = new B3MessageGetRequest(DtaGebaeudePKey.class);
    public static final B3MessageGetResponse getGebResp = new B3MessageGetResponse(DtaGebaeude.class);
    public static final B3MessageGetRequest getHTypeReq = new B3MessageGetRequest(DtaHTypePKey.class);
    public static final B3MessageGetResponse getHTypeResp = new B3MessageGetResponse(DtaHType.class);
    public static final B3MessageGetRequest getInvCheckReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    public static final B3MessageGetResponse getInvCheckResp = new B3MessageGetResponse(B3DataGroupItem.class);
    public static final B3MessageGetRequest getInvReq = new B3MessageGetRequest(DtaInvPKey.class);
    public static final B3MessageGetResponse getInvResp = new B3MessageGetResponse(DtaInv.class);
    /**
     * Uses the same response class as getGangInvNumResp, which is DtaInvPKey rather than DtaInv.
     */
    public static final B3MessageGetResponse getInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);
    /**
     * Looks up by the secondary key class DtaInvFremdSKey, yet it answers with the same DtaInv
     * class as getInvResp.
     */
    public static final B3MessageGetRequest getInvFremdReq = new B3MessageGetRequest(DtaInvFremdSKey.class);
    public static final B3MessageGetResponse getInvFremdResp = new B3MessageGetResponse(DtaInv.class);
    public static final B3MessageGetRequest getInvTmpReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    public static final B3MessageGetResponse getInvTmpResp = new B3MessageGetResponse(DtaInvTmpData.class);
    public static final B3MessageGetRequest getMenReq = new B3MessageGetRequest(DtaMengenEinheitPKey.class);
    public static final B3MessageGetResponse getMenResp = new B3MessageGetResponse(DtaMengenEinheit.class);
    public static final B3MessageGetRequest getOrgReq = new B3MessageGetRequest(DtaOrgEinheitPKey.class);
    public static final B3MessageGetResponse getOrgResp = new B3MessageGetResponse(DtaOrgEinheit.class);
    public static final B3MessageGetRequest getPermReq = new B3MessageGetRequest(DtaPermPKey.class);
    public static final B3MessageGetResponse getPermResp = new B3MessageGetResponse(DtaPerm.class);
    public static final B3MessageGetRequest getRauReq = new B3MessageGetRequest(DtaRaumPKey.class);
    public static final B3MessageGetResponse getRauResp = new B3MessageGetResponse(DtaRaum.class);
    /**
     * Request and response of this Get both use DtaSupportPackage.
     */
    public static final B3MessageGetRequest getSupportPackageReq = new B3MessageGetRequest(DtaSupportPackage.class);
    public static final B3MessageGetResponse getSupportPackageResp = new B3MessageGetResponse(DtaSupportPackage.class);
    public static final B3MessageGetRequest getUTypeReq = new B3MessageGetRequest(DtaUTypePKey.class);
    public static final B3MessageGetResponse getUTypeResp = new B3MessageGetResponse(DtaUType.class);

    // --- Put ---
    public static final B3MessagePutRequest putAbiBereichReq = put(DtaAbiBereichPKey.class, DtaAbiBereichData.class, 1);
    /**
     * A Put response may use either the full record class, as here, or the same Data class as its
     * request, as in putBereichResp. newPutResp does not care which, because it only reads the
     * runtime class of the template's data.
     */
    public static final B3MessagePutResponse putAbiBereichResp = new B3MessagePutResponse(DtaAbiBereich.class);
    /**
     * The maxZeilen value of 1 passed here makes put() use the two-argument constructor. The key
     * and data classes are stored in klassen under this exact instance.
     */
    public static final B3MessagePutRequest putAbiStammReq = put(DtaAbiStammPKey.class, DtaAbiStammData.class, 1);
    public static final B3MessagePutResponse putAbiStammResp = new B3MessagePutResponse(DtaAbiStamm.class);
    public static final B3MessagePutRequest putAnlTabReq = put(DtaAnlTabPKey.class, DtaAnlTabData.class, 1);
    public static final B3MessagePutResponse putAnlTabResp = new B3MessagePutResponse(DtaAnlTabData.class);
    public static final B3MessagePutRequest putAnlTabFieldsReq = put(DtaAnlTabFieldPKey.class, DtaAnlTabFieldData.class, 1);
    public static final B3MessagePutResponse putAnlTabFieldsResp = new B3MessagePutResponse(DtaAnlTabField.class);
    public static final B3MessagePutRequest putBereichReq = put(DtaBereichPKey.class, DtaBereichData.class, 1);
    public static final B3MessagePutResponse putBereichResp = new B3MessagePutResponse(DtaBereichData.class);
    /**
     * The key class is the full record DtaBewegungen and the data class is the generic
     * B3DataGroupItem. newPutReq rebuilds the request from exactly this pair.
     */
    public static final B3MessagePutRequest putBewReq = put(DtaBewegungen.class, B3DataGroupItem.class, 1);
    public static final B3MessagePutResponse putBewResp = new B3MessagePutResponse(DtaBewegungenPutResponse.class);
    public static final B3MessagePutRequest putConnectionReq = put(DtaConnectionPKey.class, DtaConnectionData.class, 1);
    public static final B3MessagePutResponse putConnectionResp = new B3MessagePutResponse(DtaConnectionData.class);
    public static final B3MessagePutRequest putElstReq = put(DtaErgListePKey.class, DtaErgListeData.class, 1);
    public static final B3MessagePutResponse putElstResp = new B3MessagePutResponse(DtaErgListeData.class);
    public static final B3MessagePutRequest putEtaReq = put(DtaEtagePKey.class, DtaEtageData.class, 1);
    public static final B3MessagePutResponse putEtaResp = new B3MessagePutResponse(DtaEtageData.class);
    public static final B3MessagePutRequest putEtlReq = put(DtaEtiLayPKey.class, DtaEtiLayData.class, 1);
    public static final B3MessagePutResponse putEtlResp = new B3MessagePutResponse(DtaEtiLay.class);
    public static final B3MessagePutRequest putEtpReq = put(DtaEtiPosPKey.class, DtaEtiPosData.class, 1);
    public static final B3MessagePutResponse putEtpResp = new B3MessagePutResponse(DtaEtiPosData.class);
    public static final B3MessagePutRequest putEttReq = put(DtaEtiTypPKey.class, DtaEtiTypData.class, 1);
    public static final B3MessagePutResponse putEttResp = new B3MessagePutResponse(DtaEtiTypData.class);
    public static final B3MessagePutRequest putFotoReq = put(DtaInvFotoPKey.class, DtaInvFotoPutReq.class, 1);
    public static final B3MessagePutResponse putFotoResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);
    /**
     * putFotoTmpReq, putInvTmpReq and putZlstReq all use DtaZaehlListePKey as their key. Their
     * klassen entries stay apart because the map compares templates by identity.
     */
    public static final B3MessagePutRequest putFotoTmpReq = put(DtaZaehlListePKey.class, DtaInvFotoTmpPutReq.class, 1);
    public static final B3MessagePutResponse putFotoTmpResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);
    public static final B3MessagePutRequest putFreeItemReq = put(DtaFreeItemPKey.class, DtaFreeItemData.class, 1);
    public static final B3MessagePutResponse putFreeItemResp = new B3MessagePutResponse(DtaFreeItemData.class);
    public static final B3MessagePutRequest putGangReq = put(DtaGangPKey.class, DtaGangData.class, 1);
    public static final B3MessagePutResponse putGangResp = new B3MessagePutResponse(DtaGang.class);
    public static final B3MessagePutRequest putGebReq = put(DtaGebaeudePKey.class, DtaGebaeudeData.class, 1);
    public static final B3MessagePutResponse putGebResp = new B3MessagePutResponse(DtaGebaeudeData.class);
    public static final B3MessagePutRequest putHTypeReq = put(DtaHTypePKey.class, DtaHTypeData.class, 1);
    public static final B3MessagePutResponse putHTypeResp = new B3MessagePutResponse(DtaHTypeData.class);
    public static final B3MessagePutRequest putHisReq = put(DtaHisPKey.class, DtaHisData.class, 1);
    public static final B3MessagePutResponse putHisResp = new B3MessagePutResponse(DtaHisData.class);
    /**
     * Key class and data class are both DtaInvPKey, so klassen stores {DtaInvPKey, DtaInvPKey} for
     * this template.
     */
    public static final B3MessagePutRequest putInvChgReq = put(DtaInvPKey.class, DtaInvPKey.class, 1);
    public static final B3MessagePutResponse putInvChgResp = new B3MessagePutResponse(DtaInvPKey.class);
    /**
     * One of only two Put templates created with -1 instead of 1; putRlstReq is the other. -1
     * sends put() to the three-argument constructor, and newPutReq makes the same choice by
     * reading getMaxZeilen() from the template.
     */
    public static final B3MessagePutRequest putInvReq = put(DtaInvPKey.class, DtaInvData.class, -1);
    public static final B3MessagePutResponse putInvResp = new B3MessagePutResponse(DtaInv.class);
    public static final B3MessagePutRequest putInvSammelReq = put(DtaInvSammelPKey.class, DtaInvSammelPutRequest.class, 1);
    public static final B3MessagePutResponse putInvSammelResp = new B3MessagePutResponse(DtaInvSammelPutResponse.class);
    public static final B3MessagePutRequest putInvTmpReq = put(DtaZaehlListePKey.class, DtaInvTmpData.class, 1);
    public static final B3MessagePutResponse putInvTmpResp = new B3MessagePutResponse(DtaInvTmp.class);
    public static final B3MessagePutRequest putLayoutDefReq = put(DtaLayoutDefPKey.class, DtaLayoutDefData.class, 1);
    public static final B3MessagePutResponse putLayoutDefResp = new B3MessagePutResponse(DtaLayoutDef.class);
    public static final B3MessagePutRequest putMenReq = put(DtaMengenEinheitPKey.class, DtaMengenEinheitData.class, 1);
    public static final B3MessagePutResponse putMenResp = new B3MessagePutResponse(DtaMengenEinheitData.class);
    public static final B3MessagePutRequest putOrgReq = put(DtaOrgEinheitPKey.class, DtaOrgEinheitData.class, 1);
    public static final B3MessagePutResponse putOrgResp = new B3MessagePutResponse(DtaOrgEinheitData.class);
    public static final B3MessagePutRequest putRauReq = put(DtaRaumPKey.class, DtaRaumData.class, 1);
    public static final B3MessagePutResponse putRauResp = new B3MessagePutResponse(DtaRaumData.class);
    public static final B3MessagePutRequest putRbkReq = put(DtaRubrikPKey.class, DtaRubrikData.class, 1);
    public static final B3MessagePutResponse putRbkResp = new B3MessagePutResponse(DtaRubrikData.class);
    /**
     * Created with -1, like putInvReq, so it goes through the three-argument constructor.
     */
    public static final B3MessagePutRequest putRlstReq = put(DtaRaumListePKey.class, DtaRaumListeData.class, -1);
    public static final B3MessagePutResponse putRlstResp = new B3MessagePutResponse(DtaRaumListeData.class);
    public static final B3MessagePutRequest putStapelReq = put(DtaStapelPKey.class, DtaStapelData.class, 1);
    public static final B3MessagePutResponse putStapelResp = new B3MessagePutResponse(DtaStapelData.class);
    /**
     * The key class is DtaSupportPackage itself and the data class is DtaSupportFileData. The
     * response is the generic B3DataGroupItem.
     */
    public static final B3MessagePutRequest putSupportPackageUploadReq = put(DtaSupportPackage.class, DtaSupportFileData.class, 1);
    public static final B3MessagePutResponse putSupportPackageUploadResp = new B3MessagePutResponse(B3DataGroupItem.class);
    public static final B3MessagePutRequest putTabReq = put(DtaTabellenPKey.class, DtaTabellenData.class, 1);
    public static final B3MessagePutResponse putTabResp = new B3MessagePutResponse(DtaTabellen.class);
    public static final B3MessagePutRequest putUTypeReq = put(DtaUTypePKey.class, DtaUTypeData.class, 1);
    public static final B3MessagePutResponse putUTypeResp = new B3MessagePutResponse(DtaUTypeData.class);
    public static final B3MessagePutRequest putZlstReq = put(DtaZaehlListePKey.class, DtaZaehlListeData.class, 1);
    public static final B3MessagePutResponse putZlstResp = new B3MessagePutResponse(DtaZaehlListeData.class);

    // --- Query ---
    public static final B3MessageQryRequest qryBulkReq = new B3MessageQryRequest(DtaMandantPKey.class);
    /**
     * Query requests are built with the constructor directly and are never stored in klassen.
     * newQryReq only needs the runtime class of the template's sKey, so any B3MessageQryRequest
     * works as its template.
     */
    public static final B3MessageQryRequest qryCountReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryAbiBereichReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryAbiStammReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryAbiStatusReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryAnlComboReq = new B3MessageQryRequest(DtaComboBoxSKey.class);
    public static final B3MessageQryRequest qryAnlTabReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryAnlTabFieldsReq = new B3MessageQryRequest(DtaAnlTabPKey.class);
    public static final B3MessageQryRequest qryBereichReq = new B3MessageQryRequest(DtaOrgEinheitPKey.class);
    /**
     * The search key is the generic B3DataGroupItem, so a copy's sKey has the runtime class of
     * this template's sKey object.
     */
    public static final B3MessageQryRequest qryBewReq = new B3MessageQryRequest(B3DataGroupItem.class);
    public static final B3MessageQryRequest qryBewExpReq = new B3MessageQryRequest(DtaInvSKey01.class);
    public static final B3MessageQryRequest qryConnectionReq = new B3MessageQryRequest(DtaConnectionSKey01.class);
    public static final B3MessageQryRequest qryElstReq = new B3MessageQryRequest(DtaErgListeSKey01.class);
    public static final B3MessageQryRequest qryHElstReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryEtaReq = new B3MessageQryRequest(DtaGebaeudePKey.class);
    public static final B3MessageQryRequest qryRauReq = new B3MessageQryRequest(DtaEtagePKey.class);
    public static final B3MessageQryRequest qryGebReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryEttReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryEtlReq = new B3MessageQryRequest(DtaEtiTypPKey.class);
    public static final B3MessageQryRequest qryEtpReq = new B3MessageQryRequest(DtaEtiLayPKey.class);
    public static final B3MessageQryRequest qryFotoReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryFotoAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryFotoTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryRequest qryFreeItemReq = new B3MessageQryRequest(DtaUTypePKey.class);
    /**
     * Differs from qryFreeItemReq only in its key class: DtaFreeItemPKey here, DtaUTypePKey there.
     */
    public static final B3MessageQryRequest qryFreeItemReqS = new B3MessageQryRequest(DtaFreeItemPKey.class);
    public static final B3MessageQryRequest qryGangReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryGangByIdReq = new B3MessageQryRequest(DtaResIDPKey.class);
    public static final B3MessageQryRequest qryResIDReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryHTypeReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryUTypeReq = new B3MessageQryRequest(DtaHTypePKey.class);
    public static final B3MessageQryRequest qryHisReq = new B3MessageQryRequest(DtaHisSKey01.class);
    public static final B3MessageQryRequest qryHisDetailReq = new B3MessageQryRequest(DtaHisPKey.class);
    /**
     * Uses the same key class as qryHisReq. The two remain separate template objects.
     */
    public static final B3MessageQryRequest qryHisDetailWhereReq = new B3MessageQryRequest(DtaHisSKey01.class);
    public static final B3MessageQryRequest qryInvReq = new B3MessageQryRequest(DtaInvSKey01.class);
    public static final B3MessageQryRequest qryInvAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryInvStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryMusReq = new B3MessageQryRequest(DtaUTypePKey.class);
    public static final B3MessageQryRequest qryInvNumReq = new B3MessageQryRequest(DtaUTypePKey.class);
    public static final B3MessageQryRequest qryInvStatistikReq = new B3MessageQryRequest(DtaInvStatistikPKey.class);
    public static final B3MessageQryRequest qryInvTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryRequest qryInvTmpNewReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryJournalReq = new B3MessageQryRequest(DtaJournalSKey01.class);
    public static final B3MessageQryRequest qryJournalDetailReq = new B3MessageQryRequest(DtaJournalPKey.class);
    public static final B3MessageQryRequest qryLayoutDefReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryMenReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryOrgReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryRbkReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryTabReq = new B3MessageQryRequest(DtaTabellenPKey.class);
    public static final B3MessageQryRequest qryRlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryRequest qrySupportPackagesReq = new B3MessageQryRequest(DtaSupportPackageRequest.class);
    public static final B3MessageQryRequest qryZlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    /**
     * The search key is the full DtaZaehlListe record, not a key class.
     */
    public static final B3MessageQryRequest qryZlstByFremdReq = new B3MessageQryRequest(DtaZaehlListe.class);
    /**
     * Every Query response from here on is built through qry(), so it has a klassen entry.
     * newQryResp depends on that entry.
     */
    public static final B3MessageQryResponse qryCountResp = qry(DtaCountData.class, -1);
    public static final B3MessageQryResponse qryAbiBereichResp = qry(DtaAbiBereich.class, -1);
    public static final B3MessageQryResponse qryAbiStammResp = qry(DtaAbiStamm.class, -1);
    public static final B3MessageQryResponse qryAnlComboResp = qry(DtaComboBox.class, -1);
    public static final B3MessageQryResponse qryAnlTabResp = qry(DtaAnlTab.class, -1);
    public static final B3MessageQryResponse qryAnlTabFieldsResp = qry(DtaAnlTabField.class, -1);
    public static final B3MessageQryResponse qryBereichResp = qry(DtaBereich.class, -1);
    public static final B3MessageQryResponse qryBewResp = qry(B3DataGroupItem.class, -1);
    public static final B3MessageQryResponse qryBewExpResp = qry(B3DataGroupItem.class, -1);
    public static final B3MessageQryResponse qryConnectionResp = qry(DtaConnection.class, -1);
    public static final B3MessageQryResponse qryElstResp = qry(DtaErgListe.class, -1);
    /**
     * The row class is the key class DtaErgListeSKey01, not a full record.
     */
    public static final B3MessageQryResponse qryHElstResp = qry(DtaErgListeSKey01.class, -1);
    public static final B3MessageQryResponse qryEtaResp = qry(DtaEtage.class, -1);
    public static final B3MessageQryResponse qryRauResp = qry(DtaRaum.class, -1);
    public static final B3MessageQryResponse qryGebResp = qry(DtaGebaeude.class, -1);
    public static final B3MessageQryResponse qryEttResp = qry(DtaEtiTyp.class, -1);
    public static final B3MessageQryResponse qryEtlResp = qry(DtaEtiLay.class, -1);
    public static final B3MessageQryResponse qryEtpResp = qry(DtaEtiPos.class, -1);
    /**
     * Photo query rows are key objects: DtaInvFotoPKey here, DtaZaehlListePKey for the temporary
     * variant.
     */
    public static final B3MessageQryResponse qryFotoResp = qry(DtaInvFotoPKey.class, -1);
    public static final B3MessageQryResponse qryFotoTmpResp = qry(DtaZaehlListePKey.class, -1);
    public static final B3MessageQryResponse qryFreeItemResp = qry(DtaFreeItem.class, -1);
    public static final B3MessageQryResponse qryGangResp = qry(DtaGang.class, -1);
    public static final B3MessageQryResponse qryResIDResp = qry(DtaResID.class, -1);
    public static final B3MessageQryResponse qryHTypeResp = qry(DtaHType.class, -1);
    public static final B3MessageQryResponse qryUTypeResp = qry(DtaUType.class, -1);
    public static final B3MessageQryResponse qryHisResp = qry(DtaHis.class, -1);
    public static final B3MessageQryResponse qryHisDetailResp = qry(DtaHisDetail.class, -1);
    public static final B3MessageQryResponse qryInvResp = qry(DtaInv.class, -1);
    public static final B3MessageQryResponse qryInvNumResp = qry(DtaInvNum.class, -1);
    /**
     * Despite its get prefix, this is a Query response built by qry(). It must be copied with
     * newQryResp, which needs its klassen entry; newGetResp does not accept this type.
     */
    public static final B3MessageQryResponse getInvStatistikResp = qry(DtaInvStatistik.class, -1);
    public static final B3MessageQryResponse qryInvTmpResp = qry(DtaInvTmp.class, -1);
    public static final B3MessageQryResponse qryJournalResp = qry(DtaJournal.class, -1);
    public static final B3MessageQryResponse qryJournalDetailResp = qry(DtaJournalDetail.class, -1);
    public static final B3MessageQryResponse qryLayoutDefResp = qry(DtaLayoutDef.class, -1);
    public static final B3MessageQryResponse qryMenResp = qry(DtaMengenEinheit.class, -1);
    public static final B3MessageQryResponse qryOrgResp = qry(DtaOrgEinheit.class, -1);
    public static final B3MessageQryResponse qryRbkResp = qry(DtaRubrik.class, -1);
    public static final B3MessageQryResponse qryStapelResp = qry(DtaStapel.class, -1);
    public static final B3MessageQryResponse qryTabResp = qry(DtaTabellen.class, -1);
    public static final B3MessageQryResponse qryRlstResp = qry(DtaRaumListe.class, -1);
    /**
     * The only Query response template created with a maxZeilen other than -1. newQryResp does not
     * reuse this 1000; it takes the length of the template's zeile array.
     */
    public static final B3MessageQryResponse qrySupportPackagesResp = qry(DtaSupportPackage.class, 1000);
    public static final B3MessageQryResponse qryZlstResp = qry(DtaZaehlListe.class, -1);

    /**
     * Private constructor: the class is only used through its static templates and factory
     * methods.
     */
    private MessageFactory() {
    }

    /**
     * Static fields are initialised in textual order. klassen must therefore stay declared above
     * the first template that calls put() or qry(); if it moved below them it would still be null
     * here, and class initialisation would fail.
     */
    private static B3MessagePutRequest put(Class key, Class data, int maxZeilen) {
        // maxZeilen 1 selects the two-argument constructor, and every other value, here only -1,
        // selects the three-argument one. newPutReq repeats this branch when it copies a template.
        B3MessagePutRequest r = maxZeilen == 1 ? new B3MessagePutRequest(key, data) : new B3MessagePutRequest(key, data, maxZeilen);
        // Records key and data class under the identity of the new template, because newPutReq
        // rebuilds from these classes rather than from the template's contents. An IdentityHashMap
        // keeps one entry per object whatever the message classes do in equals or hashCode.
        klassen.put(r, new Class[]{key, data});
        return r;
    }

    /**
     * Builds a Query response template and records only its row class. The maxZeilen argument goes
     * to the constructor but is not stored in klassen.
     */
    private static B3MessageQryResponse qry(Class zeile, int maxZeilen) {
        B3MessageQryResponse r = new B3MessageQryResponse(zeile, maxZeilen);
        // newQryResp reads this one-element array as klassen.get(vorlage)[0].
        klassen.put(r, new Class[]{zeile});
        return r;
    }

    /**
     * Builds a new Get request from the runtime class of the template's pKey object. The
     * template's listeners are not copied; only the ones passed in are added.
     */
    public static B3MessageGetRequest newGetReq(B3MessageGetRequest vorlage, B3MessageListener... listener) {
        B3MessageGetRequest r = new B3MessageGetRequest(vorlage.pKey.getClass());
        // With no listener arguments the varargs array is empty and the request gets no listeners.
        // Listeners are added in argument order.
        for (B3MessageListener l : listener)
            r.addMessageListener(l);
        return r;
    }

    /**
     * Uses only the runtime class of the template's data object, so any Get response, including
     * one returned earlier by this method, can serve as the template.
     */
    public static B3MessageGetResponse newGetResp(B3MessageGetResponse vorlage) {
        return new B3MessageGetResponse(vorlage.data.getClass());
    }

    /**
     * Works only for templates created by put(). For any other B3MessagePutRequest, including a
     * request returned by newPutReq itself, klassen has no entry and k[0] throws
     * NullPointerException.
     */
    public static B3MessagePutRequest newPutReq(B3MessagePutRequest vorlage, B3MessageListener... listener) {
        Class[] k = klassen.get(vorlage);
        // Mirrors put(): a template reporting getMaxZeilen() == 1 is rebuilt with the two-argument
        // constructor, and any other value, such as the -1 of putInvReq, is passed on to the
        // three-argument one.
        B3MessagePutRequest r = vorlage.getMaxZeilen() == 1 ? new B3MessagePutRequest(k[0], k[1])
                : new B3MessagePutRequest(k[0], k[1], vorlage.getMaxZeilen());
        for (B3MessageListener l : listener)
            r.addMessageListener(l);
        return r;
    }

    /**
     * Like newGetResp, this only reads the runtime class of the template's data object and does
     * not consult klassen.
     */
    public static B3MessagePutResponse newPutResp(B3MessagePutResponse vorlage) {
        return new B3MessagePutResponse(vorlage.data.getClass());
    }

    /**
     * The new request takes the runtime class of the template's sKey object. Query requests are
     * never in klassen, so every Query request instance can serve as a template.
     */
    public static B3MessageQryRequest newQryReq(B3MessageQryRequest vorlage, B3MessageListener... listener) {
        B3MessageQryRequest r = new B3MessageQryRequest(vorlage.sKey.getClass());
        for (B3MessageListener l : listener)
            r.addMessageListener(l);
        return r;
    }

    /**
     * The row class comes from klassen and the row limit from the length of the template's zeile
     * array. A Query response not created by qry(), including one returned by this method, has no
     * klassen entry, and the [0] access then throws NullPointerException.
     */
    public static B3MessageQryResponse newQryResp(B3MessageQryResponse vorlage) {
        return new B3MessageQryResponse(klassen.get(vorlage)[0], vorlage.zeile.length);
    }
}
