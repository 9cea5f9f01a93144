package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.cache.AbiBereichCache;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.AnlTableauCache;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.ConnectionCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.InvNumCache;
import de.ixnovo.Kai.cache.LayoutCache;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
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
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewColValuePKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaErgListe;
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
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutData;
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
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermData;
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
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.exception.FieldValidationException;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

/**
 * Diese Klasse nimmt vom Client gesendete Requests entgegen und führt dann die Aktionen aus.
 * Dabei werden Änderungen über die einzelnen Klassen der DATA-Schicht an die Datenbank weitergegeben.<br>
 */
public class Application extends AbstractApplication implements B3MessageListener {

	private static final int BUKREIS = 0;
	private static final int BUKREISALLE = 3;
	private static final int BUKREISKINDER = 2;
	private static final int BUKREISVATER = 1;

	public static final String MUSTER_CACHENAME = "MusterCache";

	public static final String RUBRIK_CACHENAME = "StapelCache";

	/**
	 * These names are the simple class names, so renaming a cache class changes its key, e.g.
	 * "GangCache".
	 */
	public static final String ABBIBEREICH_CACHENAME = AbiBereichCache.class.getSimpleName();
	public static final String ABISTAMM_CACHENAME = AbiStammCache.class.getSimpleName();
	public static final String ANLTAB_CACHENAME = AnlTableauCache.class.getSimpleName();
	public static final String ANLTABFIELDS_CACHENAME = AnlTableauFieldCache.class.getSimpleName();
	public static final String BEREICH_CACHENAME = BereichCache.class.getSimpleName();
	public static final String CONNECTION_CACHENAME = ConnectionCache.class.getSimpleName();
	public static final String ETAGE_CACHENAME = EtageCache.class.getSimpleName();
	public static final String ETITYP_CACHENAME = EtiTypCache.class.getSimpleName();
	public static final String ETILAY_CACHENAME = EtiLayCache.class.getSimpleName();
	public static final String ETIPOS_CACHENAME = EtiPosCache.class.getSimpleName();
	public static final String FREEITEMSDEF_CACHENAME = FreeItemCache.class.getSimpleName();
	public static final String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
	public static final String GEBAEUDE_CACHENAME = GebaeudeCache.class.getSimpleName();
	public static final String LAYOUT_CACHENAME = LayoutCache.class.getSimpleName();
	public static final String HAUPTTYPEN_CACHENAME = HTypenCache.class.getSimpleName();
	public static final String MENGENEINHEITEN_CACHENAME = MengeneinheitCache.class.getSimpleName();
	public static final String ORGEINHEITEN_CACHENAME = OrgeinheitCache.class.getSimpleName();
	public static final String RAUM_CACHENAME = RaumCache.class.getSimpleName();
	public static final String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();
	public static final String STAPEL_CACHENAME = RubrikCache.class.getSimpleName();
	public static final String TABELLEN_CACHENAME = TabellenCache.class.getSimpleName();
	public static final String UNTERTYPEN_CACHENAME = UTypenCache.class.getSimpleName();
	public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();
	public static final String INVNUM_CACHENAME = InvNumCache.class.getSimpleName();

	/**
	 * Maps a cache name to its group. Several caches share one group, e.g. Etage, Gebaeude and
	 * Raum all map to STANDORTE.
	 */
	public static final Map<String, String> MANDANTEN_CACHE_NAMES = new HashMap<>();
	public static final List<String> GLOBAL_CACHE_NAMES = new ArrayList<>();

	static {
		MANDANTEN_CACHE_NAMES.put(ABBIBEREICH_CACHENAME, "ABIBEREICH");
		MANDANTEN_CACHE_NAMES.put(ABISTAMM_CACHENAME, "ABISTAMM");
		MANDANTEN_CACHE_NAMES.put(ANLTAB_CACHENAME, "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put(ANLTABFIELDS_CACHENAME, "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put(BEREICH_CACHENAME, "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put(CONNECTION_CACHENAME, "CONNECTION");
		MANDANTEN_CACHE_NAMES.put(ETAGE_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(ETITYP_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(ETILAY_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(ETIPOS_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(FREEITEMSDEF_CACHENAME, "FREIFELDDEF");
		MANDANTEN_CACHE_NAMES.put(GANGLISTE_CACHENAME, "GANGLISTE");
		MANDANTEN_CACHE_NAMES.put(GEBAEUDE_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(LAYOUT_CACHENAME, "NOCACHE");
		MANDANTEN_CACHE_NAMES.put(HAUPTTYPEN_CACHENAME, "TYPEN");
		MANDANTEN_CACHE_NAMES.put(INVNUM_CACHENAME, "INVENTAR");
		MANDANTEN_CACHE_NAMES.put(MENGENEINHEITEN_CACHENAME, "MENGENEINHEITEN");
		MANDANTEN_CACHE_NAMES.put(MUSTER_CACHENAME, "MUSTER");
		MANDANTEN_CACHE_NAMES.put(ORGEINHEITEN_CACHENAME, "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put(RAUM_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(RAUMLISTE_CACHENAME, "RAUMLISTE");
		MANDANTEN_CACHE_NAMES.put(RUBRIK_CACHENAME, "RUBRIKEN");
		MANDANTEN_CACHE_NAMES.put(STAPEL_CACHENAME, "STAPEL");
		MANDANTEN_CACHE_NAMES.put(TABELLEN_CACHENAME, "TABELLEN");
		MANDANTEN_CACHE_NAMES.put(UNTERTYPEN_CACHENAME, "TYPEN");
		MANDANTEN_CACHE_NAMES.put(ZAEHLLISTE_CACHENAME, "ZAEHLLISTE");
	}

	private static int masterCacheVersion = 0;
	private static Map<String, Map<String,Integer>> cacheVersions = new HashMap<>();

	/**
	 * Keyed by dbclass + dbname. isKaiDBChecked marks databases already checked, and
	 * isKaiDBCheckedIsRunning marks checks in progress. Both are consulted under the
	 * Application.class lock in init.
	 */
	private static Set<String> isKaiDBChecked = new HashSet<>();
	private static Set<String> isKaiDBCheckedIsRunning = new HashSet<>();

	/**
	 * Keyed by String and shared by all instances because the map is static.
	 */
	private static Map<String,Thread> supportPackagerThreads = new HashMap<>();

	static {
		B2Protocol.getInstance().severe("Kai Server (Version 03.00" + Methods.getImplVersion() + ")");
	}

	// private static fields
	private static int STAT_ALL = 0;
	private static int STAT_COUNTED = 1;
	private static int STAT_NOTCOUNTED = 2;
	private static int STAT_READY = 3;
	private static int STAT_NOTREADY = 4;
	private static int STAT_UNBEKANNT = 5;
	private static int STAT_ABGANG = 6;
	private static int STAT_UNGEKLAERT = 7;
	private static int STAT_NEU = 8;
	private static int STAT_IGNORED = 9;
	private static int STAT_NEUIGNORED = 10;

	private static Map<String, String> sapDepAreaList = new HashMap<>();

	static {
		sapDepAreaList.put("A0359", "01");
		sapDepAreaList.put("A0409", "20");
		sapDepAreaList.put("A0459", "21");
		sapDepAreaList.put("A0509", "11");
		sapDepAreaList.put("A0559", "51");
		sapDepAreaList.put("A0609", "56");
		sapDepAreaList.put("A0659", "71");
		sapDepAreaList.put("A0709", "02");
		sapDepAreaList.put("A0759", "15");
	}

	// instance fields
	private int dbVersion;
	/**
	 * Prozess zum Schreiben in das Journal
	 */
	private JournalWorker journalWorker;
	/**
	 * Licence data, loaded from the database on first use.
	 */
	private Lizenz lizenz;
	private Properties serverProperties;
	private ServiceProvider serviceProvider;
	/**
	 * SQL-Klasse
	 */
	private AbstractSql sql;

	/**
	 * Dient zur Speicherung des aktuellen Benutzers des aktuell in execute laufenden
	 * Threads.
	 */
	// threadlocals
	private ThreadLocal<String> actUser = new ThreadLocal<>();
	private ThreadLocal<String> messageTextThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Integer> returnCodeThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, Map<String, FreeItem>>> fiCacheThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, Map<String, DtaFreeItem>>> fiDefCacheThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, Map<String, DtaRubrik>>> rubrikCacheThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, Map<String, DtaTabellen>>> tabCacheThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, TreeMap<String, DtaPerm>>> permCacheThreadLocal = new ThreadLocal<>();
	private ThreadLocal<Map<String, DtaUser>> userCacheThreadLocal = new ThreadLocal<>();

    private static final String UPLOAD_FILE_PREFIX = "kai_inv_";

	private void setMessageText(String messageText) {
		messageTextThreadLocal.set(messageText);
	}

	private String getMessageText() {
		// Returns "" when nothing was set on this thread.
		return (messageTextThreadLocal.get() == null) ? "" : messageTextThreadLocal.get();
	}

	private void setReturnCode(int code) {
		returnCodeThreadLocal.set(code);
	}

	private int getReturnCode() {
		// Returns 0 when no code was set on this thread.
		return (returnCodeThreadLocal.get() == null) ? 0 : returnCodeThreadLocal.get();
	}

	@Override
	public void init(Properties prop) throws Exception {
		this.serverProperties = prop;

		// jetzt noch prüfen, ob Datenbank bereit ist...
		String dbclass = serverProperties.getProperty("Kai_dbClass");
		String dbname = serverProperties.getProperty("Kai_dbName");
		String dbuser = serverProperties.getProperty("Kai_dbUser");
		String dbpassword = serverProperties.getProperty("Kai_dbPassword");
		String scriptPath = serverProperties.getProperty("Kai_dbScriptDir", "/db") + "/create.sql";
		try {
			// The class name from Kai_dbClass is resolved inside de.ixnovo.halloServer. Its
			// static getInstance must take four Strings: name, schema, user and password. The
			// invoke target is null because the method is static.
			Class<?> dbClazz = Class.forName("de.ixnovo.halloServer." + dbclass);
			Method m = dbClazz.getMethod("getInstance", String.class, String.class, String.class, String.class);
			sql = (AbstractSql) m.invoke(null, serverProperties.getProperty("Kai_dbName"), serverProperties.getProperty("Kai_dbSchema"), dbuser, dbpassword);
		} catch(ClassNotFoundException e) {
			throw new RuntimeException("Datenbank-Klasse " + dbclass + " nicht gefunden.", e);
		} catch (InvocationTargetException ite) {
			StringBuffer sb = new StringBuffer();
			sb.append("Datenbank-Klasse " + dbclass + " kann nicht geladen werden.");

			// Walks down to the innermost cause so its message is appended to the error. The
			// self-reference test stops the loop when a cause returns itself.
			Throwable t = ite.getTargetException();
			if (t == null) throw new RuntimeException(sb.toString(), ite);
			while (t.getCause() != null) {
				if (t == t.getCause())
					break;
				t = t.getCause();
			}
			sb.append(" \n").append(t.getMessage());
			throw new RuntimeException(sb.toString(), t);
		} catch (Exception e) {
			throw new RuntimeException("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
		}

		// Datenbank wird nur einmal je Klasse und Name geprüft; der Mutex verhindert parallele Prüfungen.
		boolean again = false;
		// A second init for the same database class and name while its check is running sets again
		// and fails at once instead of waiting. The key is dbclass + dbname joined as is, so class
		// "Db" with name "Kai" gives "DbKai".
		synchronized (Application.class) {
			if (isKaiDBCheckedIsRunning.contains(dbclass + dbname)) {
				again = true;
			} else {
				if (!isKaiDBChecked.contains(dbclass + dbname)) {
					isKaiDBCheckedIsRunning.add(dbclass + dbname);
				}
			}
		}
		if (again) {
			throw new Exception("Datenbank-Tabellen werden gerade aktualisiert.");
		}

		// Nur einmal pro Datenbank prüfen, ob Struktur stimmt
		if (!isKaiDBChecked.contains(dbclass + dbname)) {
			isKaiDBChecked.add(dbclass + dbname);
			try {
				sql.checkDBVersion(scriptPath, "btfsystem", "dbversion", null);
				// Only runs when the property Abgekoppelt is "true", in any letter case; a missing
				// property counts as "false".
				if ("true".equalsIgnoreCase(serverProperties.getProperty("Abgekoppelt","false"))) {
					sql.executeUpdate("delete from benutzer where mandant=? and userid='KAI' and passwd like '5XUCGUHW%'",
							new Object[] {""});
				}
			} catch (Exception e) {
				isKaiDBChecked.remove(dbclass + dbname);
				B2Protocol.getInstance().printError(e);
				throw e;
			} finally {
				isKaiDBCheckedIsRunning.remove(dbclass + dbname);
			}
		}

		// If btfsystem has no row, dbVersion keeps its current value, which is 0 on a fresh
		// instance. The result set is closed even when reading fails.
		ResultSet rs = sql.executeQuery("select dbversion from btfsystem ",null);
		try {
			if (rs.next()) {
				dbVersion = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}

		// Journalworker anlegen
		journalWorker = new JournalWorker(this.sql);

		// get ServiceProvider
		serviceProvider = (ServiceProvider) prop.get("serviceProvider");
		// The provider is read with get rather than getProperty because it is stored as an object,
		// not a String. This check only runs after the database is already open.
		if (serviceProvider == null) {
			throw new RuntimeException("NO SERVICEPROVIDER!!!");
		}
	}

	@Override
	public void destroy() {
		// Each resource is nulled after shutdown, so a second destroy call does nothing.
		if (journalWorker != null) {
			journalWorker.shutdown();
			journalWorker = null;
		}
		if (sql != null) {
			sql.shutdown();
			sql = null;
		}
	}

	/**
	 * Resets only the calling thread's cached values. Other threads keep their own until they
	 * clear them.
	 */
	private synchronized void clearCaches() {
		// threadlocal caches
		this.fiCacheThreadLocal.set(null);
		this.fiDefCacheThreadLocal.set(null);
		this.rubrikCacheThreadLocal.set(null);
		this.tabCacheThreadLocal.set(null);
		this.permCacheThreadLocal.set(null);
		this.userCacheThreadLocal.set(null);
	}

	/**
	 * Creates an error message prefix
	 *
	 * @param returnCode Returncode
	 * @param errorMessage Die Fehlermeldung
	 * @return B2DataGroupItem von MsgPrefix3
	 */
	@Override
	public B2DataGroupItem createErrorMessagePrefix(String returnCode,
			String errorMessage) {
		// Both values are copied into the prefix unchanged.
		MsgPrefix3 px = new MsgPrefix3();
		px.returnCode.setContent(returnCode);
		px.fehlermeldung.setContent(errorMessage);
		return px;
	}

	/**
	 * Bearbeitung der Anfrage des Clients und Generierung seiner Antwort.
	 * 
	 * @param input
	 *            der Puffer mit der Anfrage des Clients (<i>readBuffer</i>),
	 * @param output
	 *            der Puffer mit den Daten für den Client (<i>writeBuffer</i>).
	 */
	@Override
	public void execute(B2ByteBuffer input, B2ByteBuffer output) {
		B2DataItem DI = null;                                           // Datenbereich
		MsgPrefix3 msgPrefix = new MsgPrefix3();
          
		msgPrefix.liesDich( input );
		String version = msgPrefix.versionNumber.toString().trim();
		if (!version.equals("03.00")) {
			msgPrefix.returnCode.setContent( "90" ); 
			msgPrefix.fehlermeldung.fromExternalString( "Software-Versionen unterschiedlich (Server: 03.00 / Client: "+version+")");
			msgPrefix.versionNumber.setContent( "03.00" ); 
			msgPrefix.schreibDich( output );
			return;
		}
		setReturnCode( 0 );
		setMessageText( "" );                              

		String tranZustand = msgPrefix.tranZustand.toString().trim();		 
		String opeCode = msgPrefix.opeCode.toString().trim(); 
		String userID = msgPrefix.userID.toString().trim();
		
		actUser.set(userID);

		/*
		 * Globale Initialisierung für inhaltliche Auswertung.
		 */
		clearCaches();


		/* ------------------------------------------------------------ */
		/* Alle wesentlichen Funktionsbereiche werden verzweigt.        */
		/* ------------------------------------------------------------ */
		
		B2Protocol.getInstance().startTimer( Level.INFO, userID + ": " + tranZustand + "/" + opeCode );
		

		try {
			/* ------------------------------------------------------------ */
			/* Die Verzweigung nach den MESSAGE-Tran-Zuständen.             */
			/* ------------------------------------------------------------ */
			if( tranZustand.equals("META") )                         // Metadaten
				DI = meta(input, opeCode, userID);
			
			else if( tranZustand.equals("CACHE") )                   // Cache
				DI =cache(input, opeCode);
			else 
				
			if( tranZustand.equals("FIDQRY") )                         // Festwerte
				DI = fidqry(input, opeCode);
			else if( tranZustand.equals("FIDGET") )
				DI = fidget(input, opeCode);
			else if( tranZustand.equals("FIDPUT") )
				DI = fidput(input, opeCode, userID);    
			else 
				
			if( tranZustand.equals("HISPUT") )
				DI = hisput(input, opeCode, userID);
			else if( tranZustand.equals("HISQRY") )				
				DI = hisqry(input, opeCode);
			else if( tranZustand.equals("HIDQRY") )				
				DI = hidqry(input, opeCode);
			else
				
			if( tranZustand.equals("INVGET") ) 	
				synchronized (Application.class){
					DI = invget(input, opeCode, userID);
				}
			else if( tranZustand.equals("INVPUT") )
				synchronized (Application.class){
					DI = invput( input, opeCode, userID);
				}
			else if( tranZustand.equals("INVCHG") ) 
				synchronized (Application.class){
					DI = invchg( input, opeCode, userID);
				}
			else if( tranZustand.equals("INVQRY") )
				DI = invqry( input, opeCode, userID);
			else if( tranZustand.equals("INVTMPQRY") )
				DI = invtmpqry( input, opeCode);
			else if( tranZustand.equals("INVTMPGET") )
				DI = invtmpget( input, opeCode, userID);
			else if( tranZustand.equals("INVTMPPUT") ) 
				synchronized (Application.class) {
					DI = invtmpput( input, opeCode, userID);
				}
			else if( tranZustand.equals("REORG") )
				DI = reorg( input, opeCode, userID);
			else     
				
			if( tranZustand.equals("ZLSTQRY") )
				DI = zlstqry(input, opeCode);
			else if( tranZustand.equals("ZLSTPUT") )
				synchronized (Application.class) {
					DI = zlstput(input, opeCode);
				}
			else
				
			if( tranZustand.equals("ELSTQRY") )
				DI = elstqry(input, opeCode);
			else if( tranZustand.equals("ELSTPUT") )
				DI = elstput(input, opeCode, userID);
			else
				
			if( tranZustand.equals("RLSTPUT") )
				DI = rlstput(input, opeCode);
			else if( tranZustand.equals("RLSTQRY") )
				DI = rlstqry(input, opeCode);
			else

			if( tranZustand.equals("ABISTAT") )
				DI = abistatus(input, opeCode, userID);
			else if( tranZustand.equals("ABIQRY") )
				DI = abiqry(input, opeCode, userID);
			else if( tranZustand.equals("ABIPUT") )
				DI = abiput(input, opeCode, userID);
			else if( tranZustand.equals("ABIGET") )
				DI = abiget(input, opeCode);
			else if( tranZustand.equals("ABBQRY") )
				DI = abbqry(input, opeCode);
			else if( tranZustand.equals("ABBPUT") )
				DI = abbput(input, opeCode, userID);
			else if( tranZustand.equals("GANGQRY") )
				DI = gangqry(input, opeCode);
			else if( tranZustand.equals("GANGGET") )
				DI = gangget(input, opeCode);
			else if( tranZustand.equals("GANGPUT") )
				DI = gangput(input, opeCode, userID);
			else if( tranZustand.equals("HTYQRY") )
				DI = htyqry(input, opeCode);
			else if( tranZustand.equals("HTYGET") )
				DI = htyget(input, opeCode);
			else if( tranZustand.equals("HTYPUT") )
				DI = htyput(input, opeCode, userID);
			else if( tranZustand.equals("UTYQRY") )
				DI = utyqry(input, opeCode);
			else if( tranZustand.equals("UTYGET") )
				DI = utyget(input, opeCode);
			else if( tranZustand.equals("UTYPUT") )
				DI = utyput(input, opeCode, userID);
			else if( tranZustand.equals("MENQRY") )
				DI = menqry(input, opeCode);
			else if( tranZustand.equals("MENGET") )
				DI = menget(input, opeCode);
			else if( tranZustand.equals("MENPUT") )
				DI = menput(input, opeCode, userID);
			else if( tranZustand.equals("RBKQRY") )
				DI = rbkqry(input, opeCode);
			else if( tranZustand.equals("RBKPUT") )
				DI = rbkput(input, opeCode, userID);
			else if( tranZustand.equals("GEBQRY") )
				DI = gebqry(input, opeCode);
			else if( tranZustand.equals("GEBGET") )
				DI = gebget(input, opeCode);
			else if( tranZustand.equals("GEBPUT") )
				DI = gebput(input, opeCode, userID);
			else if( tranZustand.equals("ETAQRY") )
				DI = etaqry(input, opeCode);
			else if( tranZustand.equals("ETAGET") )
				DI = etaget(input, opeCode);
			else if( tranZustand.equals("ETAPUT") )
				DI = etaput(input, opeCode, userID);
			else if( tranZustand.equals("RAUQRY") )
				DI = rauqry(input, opeCode);
			else if( tranZustand.equals("RAUGET") )
				DI = rauget(input, opeCode);
			else if( tranZustand.equals("RAUPUT") )
				DI = rauput(input, opeCode, userID);
			else if( tranZustand.equals("MUSQRY") )
				DI = musqry(input, opeCode);
			else if( tranZustand.equals("ORGQRY") )
				DI = orgqry(input, opeCode, userID);
			else if( tranZustand.equals("ORGGET") )
				DI = orgget(input, opeCode, userID);
			else if( tranZustand.equals("ORGPUT") )
				DI = orgput(input, opeCode, userID);
			else if( tranZustand.equals("BERQRY") )
				DI = berqry(input, opeCode, userID);
			else if( tranZustand.equals("BERGET") )
				DI = berget(input, opeCode, userID);
			else if( tranZustand.equals("BERPUT") )
				DI = berput(input, opeCode, userID);
			else if( tranZustand.equals("LAYQRY") )
				DI = layqry(input, opeCode, userID);
			else if( tranZustand.equals("LAYPUT") )
				DI = layput(input, opeCode, userID);
			else if( tranZustand.equals("CONQRY"  ) )
				DI = conqry(input, opeCode  );
			else if( tranZustand.equals("CONPUT"  ) )
				DI = conput(input, opeCode, userID);
			else if( tranZustand.equals("PERGET"  ) )
				DI = perget(input, opeCode  );
			else if( tranZustand.equals("SYNC"  ) )
				DI = sync(input, opeCode  );
			else if( tranZustand.equals("ATBQRY") )
				DI = atbqry(input, opeCode);
			else if( tranZustand.equals("ATBGET") )
				DI = atbget(input, opeCode);
			else if( tranZustand.equals("ATBPUT") )
				DI = atbput(input, opeCode, userID);
			else if( tranZustand.equals("ATFQRY") )
				DI = atfqry(input, opeCode);
			else if( tranZustand.equals("ATFGET") )
				DI = atfget(input, opeCode);
			else if( tranZustand.equals("ATFPUT") )
				DI = atfput(input, opeCode, userID);
			else if( tranZustand.equals("BEWPUT") )
				DI = bewput(input, opeCode);
			else if( tranZustand.equals("BEWQRY") )
				DI = bewqry(input, opeCode);
			else if( tranZustand.equals("BEWEXP") )
				DI = bewexp(input, opeCode, userID);
			else if( tranZustand.equals("BEWGET") )
				DI = bewget(input, opeCode);
			else if( tranZustand.equals("ANLGET"  ) )
				DI = anlget(input, opeCode);
			else if( tranZustand.equals("FILEGET"  ) )
				DI = getFile(input, opeCode);
			else if( tranZustand.equals("TABQRY") )
				DI = tabqry(input, opeCode);
			else if( tranZustand.equals("TABPUT") )
				DI = tabput(input, opeCode, userID);
			else if( tranZustand.equals("SUPPQRY") )
				DI = suppqry(input, opeCode);
			else if( tranZustand.equals("SUPPGET") )
				DI = suppget(input, opeCode, userID);
			else if( tranZustand.equals("SUPPPUT") )
				DI = suppput(input, opeCode, userID);
			else if ( tranZustand.equals( "STAQRY" ) )
		        DI = staqry( input, opeCode, userID );
			else if( tranZustand.equals("STAPUT") )
		        DI = staput( input, opeCode );
			else if( tranZustand.equals("INUQRY") )
		        DI = inuqry( input, opeCode );
			else if ( tranZustand.equals( "ETTQRY" ) )
		        DI = ettqry( input, opeCode );
			else if( tranZustand.equals("ETTPUT") )
		        DI = ettput( input, opeCode, userID );
			else if ( tranZustand.equals( "ETLQRY" ) )
		        DI = etlqry( input, opeCode );
			else if( tranZustand.equals("ETLPUT") )
		        DI = etlput( input, opeCode, userID );
			else if ( tranZustand.equals( "ETPQRY" ) )
		        DI = etpqry( input, opeCode );
			else if( tranZustand.equals("ETPPUT") )
		        DI = etpput( input, opeCode, userID );
			else if( tranZustand.equals("JOUQRY") )
		        DI = jouqry( input, opeCode );
			else if( tranZustand.equals("JODQRY") )
		        DI = jodqry( input, opeCode );
			else if( tranZustand.equals("STATQRY") )
		        DI = statqry( input, opeCode );
			else if( tranZustand.equals("INVCHECK"))
				DI = invCheck( input, opeCode);
            else if( tranZustand.equals("FOTOQRY") )
                DI = fotoQry( input, opeCode );
            else if( tranZustand.equals("FOTOGET") )
                DI = fotoGet( input, opeCode );
            else if( tranZustand.equals("FOTOPUT") )
                DI = fotoPut( input, opeCode, userID );
            else if( tranZustand.equals("FOTOTMPQRY") )
                DI = fotoTmpQry( input, opeCode );
            else if( tranZustand.equals("FOTOTMPGET") )
                DI = fotoTmpGet( input, opeCode );
            else if( tranZustand.equals("FOTOTMPPUT") )
                DI = fotoTmpPut( input, opeCode );
			else {
				setReturnCode( 98 ); 
			}

			if (getReturnCode()==98) {
				setMessageText("Funktion nicht implementiert: " + tranZustand + "/" + opeCode); 
			} 

			/*
			 * Fehler wurde in einzelner Funktion direkt bearbeitet,
			 * hier können alle zu behandelnden Fehler gefangen werden!
			 */
        } catch (SQLException e) {
            if (sql.isDuplicateKey(e)) {
                setReturnCode(97);
            } else {
                setReturnCode(98);
                B2Protocol.getInstance().severe("ERRORCODE: " + e.getErrorCode());
                B2Protocol.getInstance().severe("SQLSTATE: " + e.getSQLState());
                B2Protocol.getInstance().severe(getMessageText());
                B2Protocol.getInstance().printError(e);
            }
			setMessageText(e.getMessage());             
        } catch (MandantenSperreException e) {
            setReturnCode(95);
            setMessageText(e.getMessage());
        } catch ( Exception e ) {
			setReturnCode( 99 ); 
			setMessageText(e.getMessage()); 
			B2Protocol.getInstance().printError(e);
        } finally {
        	actUser.remove();
        	B2Protocol.getInstance().stopTimer( Level.INFO, userID + ": " + tranZustand + "/" + opeCode );
        }
        
        if (getReturnCode()!=0)
    			B2Protocol.getInstance().info(getMessageText());

		/* ------------------------------------------------------------ */
		/* Antwort fuer den Client erstellen.                           */
		/* ------------------------------------------------------------ */
		msgPrefix.versionNumber.setContent("03.00-" + Integer.toString(masterCacheVersion , Character.MAX_RADIX));
		msgPrefix.returnCode.setContent("" + getReturnCode());
		msgPrefix.fehlermeldung.fromExternalString(getMessageText());
		msgPrefix.schreibDich(output);

		/*
		 * Gibt es noch einen Datensatz, so wird er
		 * an den Antwortpuffer angehängt
		 */
		if (DI != null) 
			DI.schreibDich( output );
	}

	private B2DataItem meta(B2ByteBuffer input, String opeCode, String userID) throws IOException {
		B2DataItem DI;
		DI = MessageFactory.getMetaReq ;                       
		B3MessageGetRequest pInput = MessageFactory.newGetReq( (B3MessageGetRequest) DI );
		B3MessageGetResponse pOutput = MessageFactory.newGetResp(MessageFactory.getMetaResp);
		pInput.liesDich( input );

		if( opeCode.equals("GET") ) {
			String s = serverProperties.getProperty( "Kai_dbName", "?" );
			int p = s.indexOf( "?" ); 
			if( p > -1 ) {
				s = s.substring( 0, p ); 
				serverProperties.setProperty( "Kai_dbName", s); 
			}
			serverProperties.setProperty("Kai_Version", "03.00" + Methods.getImplVersion());
			serverProperties.setProperty("Kai_LogLevel", "" + B2Protocol.convertJava2BTFLogLevel(B2Protocol.getInstance().getLevel()));
			OutputStreamWriter osw = new OutputStreamWriter(new ByteArrayOutputStream());
			serverProperties.setProperty("Kai_CharSet", osw.getEncoding());
			serverProperties.setProperty("Kai_CharSetName", Charset.defaultCharset().displayName());        	
			serverProperties.setProperty("Kai_dbVersion", "" + dbVersion);
			serverProperties.setProperty("Kai_JavaVersion", System.getProperty("java.vendor", "?") + " - " + System.getProperty("java.version", "?"));
			serverProperties.setProperty("Kai_path", B2Parameter.getInstance().get("user.dir"));

			boolean logOK = B2Protocol.getInstance().isLogToConsole() || B2Protocol.getInstance().isLogDirAccessGranted();
			serverProperties.setProperty("Kai_LogIniOK", ""+logOK);

			File testFile;
			boolean dumpPathOK = false;
			try {
				testFile = new File(serverProperties.getProperty("DumpDir", "../dump"));
				if(!(testFile.exists() || testFile.mkdirs())) {
					throw new IOException("Verzeichnis " + testFile.getAbsolutePath() + " kann nicht angelegt werden.");
				}
				testFile = File.createTempFile("test", "kai", new File(serverProperties.getProperty("DumpDir", "../dump")));
				if(!testFile.delete()) {
					throw new IOException("Temporäre Datei " + testFile.getAbsolutePath() + " kann nicht gelöscht werden.");
				}
				dumpPathOK = true;
			} catch (IOException e) {
				B2Protocol.getInstance().printError(e);
			}
			serverProperties.setProperty("Kai_DumpPathOK", ""+dumpPathOK);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(((DtaServerMetaData)pOutput.data).properties.extLen());
			// nur die Texte: die Parameter halten auch Objekte (serviceProvider)
			Properties metaProperties = new Properties();
			for (String name : serverProperties.stringPropertyNames())
				metaProperties.setProperty(name, serverProperties.getProperty(name));
			metaProperties.store(baos, null);
			((DtaServerMetaData)pOutput.data).properties.fromExternalString(B2Utils.compress(baos.toString()));
			return pOutput;
		}

		if (opeCode.equals("LOGL")) {

			Properties properties = new Properties();
			String compressedPropsString = ((DtaServerMetaData)pInput.pKey).properties.toString();
			// Dekomprimierung
			compressedPropsString = B2Utils.decompress(compressedPropsString);
			properties.load(new ByteArrayInputStream(compressedPropsString.getBytes()));
			// Übernahme des neuen Loglevels für den Server
			B2Protocol.getInstance().setLevel(properties.getProperty("Kai_LogLevel", "100").trim());
			// Log-Level wurde explizit gesetzt.
			B2Protocol.getInstance().flushLog();
			setMessageText("Protokollierungsstufe auf " + B2Protocol.convertJava2BTFLogLevel(B2Protocol.getInstance().getLevel()) + " geändert.");
			journalWorker.add("LOGL", opeCode, null, userID, getReturnCode(), getMessageText());
			return pOutput;
		}

		if (opeCode.equals("RELI")) {
			synchronized( Lizenz.class ) {
				lizenz = null;
			}
			return pOutput;
		}

		setReturnCode( 98 );
		return pOutput;
	}

	private void incCacheVersion(String mandantId, String cacheName, boolean forceCacheClear) {
        if (mandantId != null && cacheName != null) {
            Map<String, Integer> caches = cacheVersions.get(mandantId);
            if (caches == null) {
                caches = new HashMap<>();
                cacheVersions.put(mandantId, caches);
            }
            Integer version = caches.get(cacheName);
            if (version == null)
                caches.put(cacheName, 1);
            else
                caches.put(cacheName, version + 1);
            // Provider-Caches ggf. leeren
            if (forceCacheClear) {
            	String providerCacheName = MANDANTEN_CACHE_NAMES.get(cacheName);
            	if (providerCacheName != null) {
            		serviceProvider.getServerInfoService().clearCache(mandantId, providerCacheName);
                } else {
                	B2Protocol.getInstance().severe("Unbekannter Cache: " + cacheName);
                }
            	
            }
            	
        }
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}

	/**
	 * Erhöht für einen Mandanten die Versionen aller Mandanten-Caches und
	 * leert die zugehörigen Provider-Caches.
	 * 
	 * @param mandantId
	 */
	public static void incAllMandantenCacheVersion(String mandantId) {
        if (mandantId != null) {
        	ServiceProvider serviceProvider = (ServiceProvider) KaiAppCtx.getBean(ServiceProvider.class);
        	for (Map.Entry<String, String> cacheEnt : MANDANTEN_CACHE_NAMES.entrySet()) {
        		Map<String, Integer> caches = cacheVersions.get(mandantId);
                if (caches == null) {
                    caches = new HashMap<>();
                    cacheVersions.put(mandantId, caches);
                }
                Integer version = caches.get(cacheEnt.getKey());
                if (version == null)
                    caches.put(cacheEnt.getKey(), 1);
                else
                    caches.put(cacheEnt.getKey(), version + 1);
                // Provider-Caches ggf. leeren
            	if (serviceProvider != null) {
            		serviceProvider.getServerInfoService().clearCache(mandantId, 
            			cacheEnt.getValue());
                }
        	}
        }
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}

	/**
	 * Löscht die Cache-Versionen eines Mandanten aus der Liste.
	 * 
	 * @param mandantId Die Cache-Versionen dieses Mandanten werden gelöscht.
	 */
	public static void removeCacheVersion(String mandantId) {
		cacheVersions.remove(mandantId);
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}

	private B2DataItem cache(B2ByteBuffer request, String subtype) {
		clearCaches();
		
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq, this);
		B3MessageGetResponse rsp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		
		req.liesDich(request);
		
		if (subtype.equals("GET")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			
			if (!pKey.mandant.isContentEmpty()) {
				Map<String, Integer> mandantCacheVersions = cacheVersions.get(pKey.getMandant());
				
				if (mandantCacheVersions != null) {
					for (String k : mandantCacheVersions.keySet()) {
						B2DataElementIntegerItem item = new B2DataElementIntegerItem(10);
						item.setContent(mandantCacheVersions.get(k).intValue());
						rsp.data.registerItem(k, item);
					}
				}
			}
			
			Map<String, Integer> globalCacheVersions = cacheVersions.get("GLOBAL");
			
			if (globalCacheVersions != null) {
				for (Map.Entry<String, Integer> e : globalCacheVersions.entrySet()) {
					B2DataElementIntegerItem item = new B2DataElementIntegerItem(10);
					item.setContent(globalCacheVersions.get(e.getKey()).intValue());
					rsp.data.registerItem(e.getKey(), item);
				}
			}
		} else if (subtype.equals("INC")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			B2DataItem cacheName = req.pKey.getItemByFieldName("CACHENAME");
			
			if (cacheName != null) {
				incCacheVersion(pKey.mandant.toString(), cacheName.toString().trim(), true);
			}
		} else if (subtype.equals("INCO")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			B2DataItem cacheName = req.pKey.getItemByFieldName("CACHENAME");
			
			if (cacheName != null) {
				incCacheVersion(pKey.mandant.toString(), cacheName.toString().trim(), false);
			}
		} else {
			setReturnCode(98);
		}
		
		return rsp;
	}

	private DtaUser getPermUser(String mandant, String userid) {
		try {
			Map<String, DtaUser> userCache = userCacheThreadLocal.get();

			if (userCache == null) {
				userCache = new HashMap<>();
				userCacheThreadLocal.set(userCache);
			}

			DtaUser user = userCache.get(mandant + "|" + userid);
			if (user == null) {
				user = new DtaUser();
				ResultSet rs = sql.executeQuery("select " + user.getSelectString() + " from benutzer where (mandant=? or mandant=?) and userid=?",
						new Object[]{"", mandant.trim(), userid.trim()});
				try {
					if (rs.next()) {
						user.setContent(rs);

						// hole evtl. parent-berechtigung
						user = getPermUser(user);

						userCache.put(mandant + "|" + userid, user);
					}
				} finally {
					sql.close(rs);
				}
			}

			return user;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * ermittelt den ersten user ohne parent.
	 */
	private DtaUser getPermUser(DtaUser user) throws SQLException {
		while (!user.data.permissionparent.isContentEmpty()) {
			ResultSet rs = sql.executeQuery("select " + user.getSelectString() + " from benutzer where (mandant=? or mandant=?) and userid=?",
					new Object[]{"", user.pKey.mandant.toString().trim(), user.data.permissionparent.toString().trim()});

			try {
				if (rs.next()) {
					user = new DtaUser();
					user.setContent(rs);
				} else {
					return user;
				}
			} finally {
				sql.close(rs);
			}
		}

		return user;
	}

	private B2DataItem rbkqry(B2ByteBuffer request, String subtype) throws LizenzException, SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse rsp;
		
		if (subtype.equals("IQRY") ||
				subtype.equals("IQRX") ||
				subtype.equals("IQRE")) {
			
            // Liste der Rubriken anfordern
            req = MessageFactory.newQryReq(MessageFactory.qryRbkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs;
            if (subtype.equals("IQRX") || subtype.equals("IQRE")) {
            	String where = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, subtype.equals("IQRE"));

            	if (!isFeatureBewegLicensed(pKey.getMandant())) {
            		where = where + " and bewegung=0";
            	}

            	rs = sql.executeQuery("select " + rsp.getSelectString() + "from  rubrik where mandant=?  " + where + " and rubrik>?" + sql.getSelectSuffix("mandant, rubrik", -1),
            			new Object[]{pKey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 8)});
            }
            else {
            	if (isFeatureBewegLicensed(pKey.getMandant()))
            		rs = sql.executeQuery("select " + rsp.getSelectString() + "from rubrik where mandant=? and haushalt=? and rubrik>?" + sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
            				new Object[]{pKey, B2Convert.fill(req.token.toString().trim(), 8)});
            	else
            		rs = sql.executeQuery("select " + rsp.getSelectString() + "from rubrik where mandant=? and haushalt=? and rubrik>? and bewegung=0" + sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
            				new Object[]{pKey, B2Convert.fill(req.token.toString().trim(), 8)});
            }

            try {
            	int x = 0;

            	while (x<rsp.zeile.length && rs.next()) {
            		rsp.getZeile(x).setContent(rs);
            		rsp.token.setContent(((DtaRubrik) rsp.getZeile(x)).pKey.rubrik.toString());
            		x++;
            	}
            	rsp.count.setContent(x);
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}
		else if (subtype.equals("BULK")) {
            // Liste der Rubriken anfordern
            req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs = sql.executeQuery("select " + rsp.getSelectString() +
            		                        "from rubrik where mandant=? and (haushalt>? or haushalt=? and rubrik>?)" +
            		                        sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
                                 new Object[] {
                         pKey.mandant.toString(),
                         req.token.toString().substring(0, 4),
                         req.token.toString().substring(0, 4),
                         req.token.toString().substring(4, 12)});

            try {
            	int x = 0;

            	while (x<rsp.zeile.length && rs.next()) {
            		DtaRubrik zeile = (DtaRubrik) rsp.getZeile(x);
            		zeile.setContent(rs);
            		rsp.token.setContent(zeile.pKey.manHH.haushalt.toString() + zeile.pKey.rubrik.toString());
            		x++;
            	}
            	rsp.count.setContent(x);
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}
		else if (subtype.equals("CNT")) {
            req = MessageFactory.newQryReq(MessageFactory.qryRbkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs = sql.executeQuery("select count(*) from rubrik where mandant=? and haushalt=?",
                                 new Object[] {
                         pKey});

            try {
            	if (rs.next()) {
            		rsp.count.setContent(1);
            		((DtaCountData)rsp.getZeile(0)).count.setContent(rs.getInt(1));
            	}
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}

		setReturnCode(98);

		return null;
	}

	private B2DataItem rbkput(B2ByteBuffer request, String subtype, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRbkReq, this);
		B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putRbkResp);

        req.liesDich(request);

        rsp.data.copyFrom(req.getDataZeile(0));

        DtaRubrikPKey pKey = (DtaRubrikPKey)req.getPKeyZeile(0);
        DtaRubrikData data = (DtaRubrikData)req.getDataZeile(0);

        if (subtype.equals("IWRT") || subtype.equals("IUPD")) {
            if (pKey.rubrik.isContentEmpty()) {
            	setReturnCode(99);
            	setMessageText("Rubrik erforderlich.");

            	return rsp;
            }

            if (data.bezeichnung.isContentEmpty()) {
            	setReturnCode(99);
            	setMessageText("Bezeichnung erforderlich.");

            	return rsp;
            }
        }

		if (subtype.equals("IWRT")) {
			if (data.bewegung.isTrue()) {
				// bewegungsrubriken erhalten keine sichtbarkeits-regel
				data.fsichtbar.setContent("");
			}

            int count = count2("rubrik", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (count>0) {
			    setReturnCode(99);
			    DtaRubrik dbRb = getRubrik(pKey.manHH, pKey.rubrik.getContent());
			    if (dbRb != null && dbRb.data.bewegung.isTrue() && data.bewegung.isFalse()) {
			        setMessageText(((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " ist bereits als Bewegungsrubrik angelegt.");
			    } else {
			        setMessageText("Rubrik " + ((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " existiert bereits.");
			    }

			    return rsp;
			}

            if (count2("rubrik", pKey.manHH, new B2DataElementItem[] {data.bezeichnung}, true, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER)>0) {
            	setReturnCode(99);
            	setMessageText("Bezeichnung " + data.bezeichnung.getContent().trim() + " existiert bereits.");

            	return rsp;
            }

			sql.executeUpdate("insert into rubrik " + req.getInsertString(),
					 new Object[] { req });

			setMessageText("Rubrik " + ((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " angelegt.");

            journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, null, data, 0, getMessageText());

            incCacheVersion(pKey.getMandant(), "StapelCache", true);

			return rsp;
		}

		if (subtype.equals("IUPD")) {
			// die vorhandene rubrik lesen
			DtaRubrik old = getRubrik(pKey.manHH, pKey.rubrik.getContent());

			// hat die aktuelle rubrik freifelder, dann ist die aenderung der bewegung nicht zulaessig
			int count = count("freeitemsdef", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, 2);
			if (count>0) {
				if (old == null) {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
					setReturnCode(96);

					return rsp;
				}

				if (old.data.bewegung.getContent() != data.bewegung.getContent()) {
					setReturnCode(1);
					setMessageText("Bewegung kann bei vorhandenen Freifeldern nicht mehr verändert werden.");

					return rsp;
				}
			}

			if (old != null && !old.data.bezeichnung.toString().equalsIgnoreCase(data.bezeichnung.toString())) {
				// neue bezeichnung
				int count2 = count2("rubrik", pKey.manHH, new B2DataElementItem[] {data.bezeichnung}, true, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);

				if (count2>0) {
            		setReturnCode(99);
            		setMessageText("Bezeichnung " + data.bezeichnung.getContent().trim() + " existiert bereits.");

            		return rsp;
				}
			}

			if (sql.executeUpdate("update rubrik set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					    new Object[] { data, pKey }) > 0) {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " geändert.");

					journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, old.data, data, 0, getMessageText());

					incCacheVersion(pKey.getMandant(), "StapelCache", true);
			}
			else {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
					setReturnCode(96);
			}

			return rsp;
		}

		if (subtype.equals("SFOR")) {
			// sichtbarkeitsregel fuer aktuelle rubrik aendern
			B3AbstractDataGroupItem old = get("rubrik", pKey, data.getClass());
			if (sql.executeUpdate("update rubrik set fsichtbar=? where " + pKey.getWhereString(),
					    new Object[] { data.fsichtbar, pKey }) > 0) {
				// rubrik wurde geändert
				setMessageText("Sichtbarkeits-Regel für Rubrik " + pKey.rubrik.toString().trim() + " geändert.");
				journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, old, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), "StapelCache", true);
			} else {
				setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
			}
			return rsp;
		}

		if (subtype.equals("IDEL")) {
	        int count = count2("rubrik", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, false, BuckreisEnum.BUKREISVATER); 
			if (count==1) {
				count = getDiffCountForChilds("rubrik", "freeitemsdef", pKey.manHH, new B2DataElementItem[] {pKey.rubrik});
				if (count>0) {
					setReturnCode(1);
					if (count==1) {
						setMessageText("Für die Rubrik " + pKey.rubrik.toString().trim() + " existiert noch ein Freifeld.");
					} else {
						setMessageText("Für die Rubrik " + pKey.rubrik.toString().trim() + " existieren noch " + count + " Freifelder.");
					}
					return rsp;
				}
			}

			sql.executeUpdate("delete from rubrik where " + pKey.getWhereString(),
					    new Object[] { pKey });
			setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " gelöscht.");
			journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), "StapelCache", true);

			return rsp;
		}

		setReturnCode(98);

		return rsp;
	}

	/**
	 * stapel schreiben, aendern, loeschen
	 */
	private B2DataItem staput(B2ByteBuffer request, String subtype) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putStapelReq, this);
		B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putStapelResp);

		req.liesDich(request);

		DtaStapelPKey pKey = (DtaStapelPKey) req.getPKeyZeile(0);
		DtaStapelData data = (DtaStapelData) req.getDataZeile(0);

		if (!subtype.equals("IWRT") && !subtype.equals("IUPD") && !subtype.equals("IDEL")) {
			setReturnCode(98);
			return rsp;
		}

		if (subtype.equals("IWRT") || subtype.equals("IUPD")) {
			sql.beginTransaction();

			try {
				int deleted = sql.executeUpdate("delete from stapel where mandant=? and haushalt=? and userid=? and modus=? and nummer=?",
											new Object[]{pKey.manHH, pKey.userid, pKey.modus, pKey.nummer});

				if (deleted>0 || subtype.equals("IWRT")) {
					// neu speichern
					sql.executeUpdate("insert into stapel " + req.getInsertString(),
										new Object[]{req});
				} else {
					setReturnCode(1);
				}

				sql.commit();

				incCacheVersion(pKey.manHH.getMandant(), STAPEL_CACHENAME, true);
			} catch (Exception e) {
				sql.rollback();
				throw e;
			}

			return rsp;
		}

		if (pKey.nummer.isContentEmpty()) {
			if (data.zuordnung.isContentEmpty()) {
				if (pKey.manHH.haushalt.getContent().equals("0000")) {
					// loesche stapeleintraege, deren nummer bereits im inventar vorhanden ist
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=?" +
									" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus});
				} else {
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=?" +
									" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and inventar.haushalt=? and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, pKey.manHH.haushalt});
				}
			} else {
				if (pKey.manHH.haushalt.getContent().equals("0000")) {
					// loesche stapeleintraege, deren nummer bereits im inventar vorhanden ist
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=? and zuordnung=?" +
								" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and stapel.nummer=inventar.nummer)"
								,
								new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, data.zuordnung});
				} else {
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=? and zuordnung=?" +
										" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and inventar.haushalt=? and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, data.zuordnung, pKey.manHH.haushalt});
				}
			}
		} else {
			if (data.zuordnung.isContentEmpty()) {
				sql.executeUpdate("delete from stapel where mandant=? and nummer=? and userid=? and modus=?",
						new Object[]{pKey.manHH.mandant, pKey.nummer, pKey.userid, pKey.modus});
			} else {
				sql.executeUpdate("delete from stapel where mandant=? and nummer=? and userid=? and modus=? and zuordnung=?",
						new Object[]{pKey.manHH.mandant, pKey.nummer, pKey.userid, pKey.modus, data.zuordnung});
			}
		}

		incCacheVersion(pKey.manHH.getMandant(), STAPEL_CACHENAME, true);

		return rsp;
	}

  /**
   * Stapelabfrage
   */
  private B2DataItem staqry(B2ByteBuffer msg, String reply, String userid) throws SQLException {
    int i;
    B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryStapelReq, this);
    B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryStapelResp);
    req.liesDich(msg);
    // Only the IQRY, IQRM, IQRA and IQA* replies are handled. Any other reply sets return code 98
    // and returns the empty response without touching the database.
    if (!reply.equals("IQRY") && !reply.equals("IQRM") && !reply.equals("IQRA") && !reply.startsWith("IQA")) {
      this.setReturnCode(98);
      return rsp;
    }

    DtaMandantPKey sKey = (DtaMandantPKey) req.sKey;
    this.setInvNumFormatter(sKey);

    // Modus aufbereiten
    String modus = SuchArt.I.name();
    if (reply.equals("IQRM")) {
      modus = SuchArt.M.name();
    } else if (reply.equals("IQRA")) {
      modus = SuchArt.A.name();
    }

    ResultSet rs = null;
    // Abfrage
    if (sKey.haushalt.getContent().equals("0000")) {
      rs = sql.executeQuery(
          "select " +
              sql.getSelectPrefix(rsp.zeile.length) +
              rsp.getSelectString() + "from stapel s where " +
              "mandant=? and " +
              "userid=? and " +
              "modus=? and " +
              "nummer>? and " +
              // Nur Stapeleinträge, zu denen ein Inventar existiert:
              "exists (select 1 from inventar i where s.mandant=i.mandant and s.nummer=i.nummer)" +
              sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
          new Object[]{
              sKey.mandant,
              B2Convert.fill(userid, 50),
              modus,
              B2Convert.fill(req.token.toString().trim(), 30)
          });
    } else {
      rs = sql.executeQuery(
          "select " +
              sql.getSelectPrefix(rsp.zeile.length) +
              rsp.getSelectString() + "from stapel s where " +
              "mandant=? and " +
              "userid=? and " +
              "modus=? and " +
              "nummer>? and " +
              // Nur Stapeleinträge, zu denen ein Inventar im Haushalt existiert:
              "exists (select 1 from inventar i where s.mandant=i.mandant and i.haushalt=? and s.nummer=i.nummer)" +
              sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
          new Object[]{
              sKey.mandant,
              B2Convert.fill(userid, 50),
              modus,
              B2Convert.fill(req.token.toString().trim(), 30),
              sKey.haushalt
          });
    }
    try {
      // Keyset paging: the token holds the last nummer sent, and the query returns only larger
      // numbers. The loop stops at the response capacity or when the rows run out. The token is
      // then the nummer of the last row filled.
      for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
        // Stapel-Record Data
        rsp.getZeile(i).setContent(rs);
        // ResumeHandle
        rsp.token.setContent(((DtaStapel) rsp.getZeile(i)).pKey.nummer.toString());
      }
      // i is the number of rows actually filled, 0 if nothing matched.
      rsp.count.setContent(i);
    } finally {
      sql.close(rs);
    }
    return rsp;
  }

  /**
   * Inventarnummernabfrage
   */
  private B2DataItem inuqry(B2ByteBuffer msg, String reply) throws SQLException {
    int i = 0;
    B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvNumReq, this);
    B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryInvNumResp);
    req.liesDich(msg);

    // Only IQRY is supported here. Any other reply sets return code 98 and returns the empty
    // response.
    if (reply.equals("IQRY")) {
      DtaUTypePKey sKey = (DtaUTypePKey) req.sKey;
      String[] szen = Methods.getTemplateRange();
      ResultSet rs = null;
      // Nummern aus dem Template-Bereich werden ausgeschlossen
      if (sKey.hauptTypeKey.haupttyp.isContentEmpty()) {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.hauptTypeKey.manHH.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey.hauptTypeKey.manHH,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      } else if (sKey.untertyp.isContentEmpty()) {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.hauptTypeKey.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey.hauptTypeKey,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      } else {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      }
      try {
        for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
          // Inventar-Record Data
          rsp.getZeile(i).setContent(rs);
          // ResumeHandle
          rsp.token.setContent(((DtaInvNum) rsp.getZeile(i)).pKey.nummer.toString());
        }
        rsp.count.setContent(i);
      } finally {
        sql.close(rs);
      }
    } else {
      // Gibts nicht, kann nur auf Fehler abprüfen
      this.setReturnCode(98);
    }
    return rsp;
  }

  /**
   * Tabellenabfrage
   */
  private B2DataItem tabqry(B2ByteBuffer msg, String reply) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
    if (reply.equals("IQRY") || reply.equals("IQRE")) {
      int i;
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryTabReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryTabResp);
      req.liesDich(msg);
      DtaTabellenPKey sKey = (DtaTabellenPKey) req.sKey;
      List<DtaTabellen> tabellen = this.getTabellen(sKey, req.token.toString(),
          reply.equals("IQRE"), rsp.zeile.length);
      for (i = 0; i < tabellen.size(); i++) {
        rsp.getZeile(i).copyFrom(tabellen.get(i));
      }
      rsp.count.setContent(tabellen.size());
      // Handle
      if (tabellen.size() > 0) {
        DtaTabellen tab = tabellen.get(tabellen.size() - 1);
        if (sKey.key1.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key1.toString());
        } else if (sKey.key2.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key2.toString());
        } else if (sKey.key3.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key3.toString());
        } else if (sKey.key4.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key4.toString());
        } else if (sKey.key5.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key5.toString());
        } else {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key6.toString());
        }
      }
      // Response
      return rsp;
    } else if (reply.equals("BULK")) {
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryTabResp);
      req.liesDich(msg);
      String scrm = ((DtaMandantPKey) req.sKey).mandant.toString();
      String scrh = ((DtaMandantPKey) req.sKey).haushalt.toString();
      StringBuilder sqry = new StringBuilder();
      ResultSet rs = null;
      int i = 0;
      // Schlüssel aus dem Token lesen, Format: "Key1|Key2|Key3|Key4|Key5|Key6"
      String[] strKeys = req.token.toString().split("\\|", 6);
      DtaTabellenPKey tabKeys = new DtaTabellenPKey();
      for (i = 0; i < strKeys.length; i++) {
        tabKeys.keys[i].fromExternalString(strKeys[i]);
      }
      // The nested condition selects rows whose (key1..key6) tuple is strictly greater than the
      // token's tuple. For this, key1..key5 are each bound twice (> and =) and key6 once. Together
      // with mandant and haushalt that is 13 parameters, in the order of the placeholders.
      sqry.append("select ")
          .append(sql.getSelectPrefix(rsp.zeile.length))
          .append(rsp.getSelectString())
          .append("from tabellen where ")
          .append("mandant=? and ")
          .append("(haushalt=? or haushalt='0000') and ")
          .append("(key1>? or key1=? and (key2>? or key2=? and (key3>? or key3=? and (key4>? or key4=? and (key5>? or key5=? and key6>?)))))")
          .append(sql.getSelectSuffix("haushalt, key1, key2, key3, key4, key5, key6", rsp.zeile.length));
      rs = sql.executeQuery(sqry.toString(), new Object[]{
          scrm, scrh,
          tabKeys.key1, tabKeys.key1, tabKeys.key2, tabKeys.key2, tabKeys.key3, tabKeys.key3, tabKeys.key4, tabKeys.key4, tabKeys.key5, tabKeys.key5, tabKeys.key6
      });
      try {
        // Werte auslesen und übergeben
        for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
          // Tabellen-Record Data
          ((DtaTabellen) rsp.getZeile(i)).setContent(rs);
        }
        // Handle
        if (i > 0) {
          // The next token is built from the last filled row as "k1|k2|k3|k4|k5|k6|", each key
          // trimmed.
          DtaTabellen tab = (DtaTabellen) rsp.getZeile(i - 1);
          StringBuilder sTab = new StringBuilder(100);
          for (B2DataElementKeyItem key : tab.pKey.keys) {
            sTab.append(key.toExternalString().trim()).append("|");
          }
          // Tokens over 100 characters abort the whole request instead of being truncated.
          if (sTab.length() > 100) {
            throw new RuntimeException("TABQRY/BULK: Token zu groß!");
          }
          rsp.token.setContent(sTab.toString());
        }
        rsp.count.setContent(i);
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else if (reply.equals("BCNT")) {
      Object[] whrparams = new Object[2];
      String whrstring;
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
      req.liesDich(msg);
      whrparams[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
      whrparams[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();
      // Like BULK, the count includes household '0000' rows, so it matches the set that BULK pages
      // through.
      whrstring = "select count(*) from tabellen where mandant=? and (haushalt=? or haushalt='0000')";
      ResultSet rs = sql.executeQuery(whrstring, whrparams);
      try {
        // NUR if(), da Daten genau ein Satz und NIE kein Satz enthalten können
        if (rs.next()) {
          rsp.count.setContent(1);
          ((DtaCountData) rsp.getZeile(0)).count.setContent(rs.getInt(1));
        }
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else if (reply.startsWith("CN")) {
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryTabReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
      req.liesDich(msg);
      DtaTabellenPKey sKey = (DtaTabellenPKey) req.sKey;

      // Dynamische Conditions erzeugen
      ResultSet rs = null;
      StringBuffer qry = new StringBuffer();
      qry.append("select count(*) from tabellen where mandant=?");
      // Index 0 always holds 'C' because the reply starts with "CN", so "> 0" means the letter
      // appears anywhere after it.
      boolean doInclA = reply.indexOf('V') > 0;
      boolean doWhrK = reply.indexOf('K') > 0;
      qry.append(Methods.getBucKrWhere("", sKey.manHH.haushalt.toString(), doInclA, doWhrK));
      ArrayList<Object> wvar = new ArrayList<Object>();
      wvar.add(sKey.manHH.mandant);
      if (!sKey.key1.isContentEmpty()) {
        // Key conditions are added in order only up to the first empty key. Keys filled after a
        // gap are ignored.
        for (B2DataElementKeyItem key : sKey.keys) {
          if (!key.isContentEmpty()) {
            qry.append(" and " + key.getDbFieldName() + "=?");
            wvar.add(key);
          } else {
            break;
          }
        }
        // For a known key1 name, keys 2 to keyPos+1 must be non-blank. For example, keyPos 2 adds
        // key2<>? and key3<>?, each compared against 50 spaces.
        if (Const.TABELLE_KEY1_NAMES.containsKey(sKey.key1.getContent().trim())) {
          TableKeyKonverterInfo ti = (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES
              .get(sKey.key1.getContent().trim());
          String mpty = B2Convert.fill("", 50, ' ');
          for (int i = 2; i <= ti.getKeyPos() + 1; i++) {
            qry.append(" and key" + i + "<>?");
            wvar.add(mpty);
          }
        }
      } else {
        // Without key1, every known key1 name is excluded from the count. Each name is padded to
        // 50 characters to match the stored width.
        for (String name : (Set<String>) Const.TABELLE_KEY1_NAMES.keySet()) {
          qry.append(" and key1<>?");
          wvar.add(B2Convert.fill(name, 50, ' '));
        }
      }
      rs = sql.executeQuery(qry.toString(), wvar.toArray());
      try {
        // NUR if(), da Daten genau ein Satz und NIE kein Satz enthalten können
        if (rs.next()) {
          rsp.count.setContent(1);
          ((DtaCountData) rsp.getZeile(0)).count.setContent(rs.getInt(1));
        }
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else {
      // Unlike the other queries, an unknown reply here returns null rather than an empty
      // response, besides setting return code 98.
      this.setReturnCode(98);
      return null;
    }
  }

  /**
   * Uses the key's own bucKr as the prefix.
   */
  private String getTabellenMapKey(final DtaTabellenPKey key) {
    return this.getTabellenMapKey(null, key);
  }

  private String getTabellenMapKey(final String HHMan, final DtaTabellenPKey key) {
    StringBuffer retInt = new StringBuffer();
    // A null HHMan falls back to the key's bucKr. The map key is that prefix followed by the
    // compare strings of all keys in order.
    retInt.append((HHMan == null) ? key.getBucKr() : HHMan);
    for (int i = 0; i < key.keys.length; i++) {
      retInt.append(key.keys[i].toCompareString());
    }
    return retInt.toString();
  }

    /**
     * Lists the entries of one key level: the first empty key among key1..key5 is the listed
     * column, and all keys before it stay fixed. Paging starts strictly after partialKey, and
     * maxRows 0 means no limit. Only calls with maxRows 0 create the per-thread cache, and nothing
     * in this class clears it. The cache key leaves out partialKey, doNotUseHhPlusDefault and
     * maxRows.
     */
    public List<DtaTabellen> getTabellen(DtaTabellenPKey searchKey, String partialKey, boolean doNotUseHhPlusDefault, int maxRows) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        ResultSet rs;
        int i, cnt, posKey;
        String cacheKey;
        Map<String, DtaTabellen> map;
        Map<String, Map<String, DtaTabellen>> tabCache = tabCacheThreadLocal.get();
        if (tabCache == null && maxRows == 0) {
            tabCache = new TreeMap<String, Map<String, DtaTabellen>>();
            tabCacheThreadLocal.set(tabCache);
        }
        if (tabCache != null && maxRows == 0) {
            cacheKey = searchKey.getBucKr()+searchKey.key1.toString()+searchKey.key2.toString()+searchKey.key3.toString()+searchKey.key4.toString()+searchKey.key5.toString()+searchKey.key6.toString();
            map = tabCache.get(cacheKey);
        } else
            map = null;
        if (map == null) {
            map = new TreeMap<String, DtaTabellen>();
            String buKrAppendix = Methods.getBucKrWhere("", searchKey.manHH.haushalt.toString(), true, doNotUseHhPlusDefault);

            boolean uebertragen = false;
            if (Const.TABELLE_KEY1_NAMES.containsKey(B2Convert.withoutTrailingBlanks(searchKey.key1.getContent()))) {
                TableKeyKonverterInfo info = (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(B2Convert.withoutTrailingBlanks(searchKey.key1.getContent()));
                // Prüfen, ob der Key vor posKey, aber nicht der Key an posKey gefüllt ist
                posKey = info.getKeyPos();
                // posKey must be at least 1 and a valid index into keys. The transfer only applies
                // when the key at posKey is the level being listed.
                if (!searchKey.keys[posKey - 1].isContentEmpty() && searchKey.keys[posKey].isContentEmpty()) {
                    DtaTabellenPKey searchTableKey = getValidTableKeyValue(sql, info, searchKey, doNotUseHhPlusDefault);
                    // Hash-Map mit Liste aller Einträge füllen
                    DtaTabellenPKey kl = new DtaTabellenPKey();
                    kl.manHH.copyFrom(searchKey.manHH);
                    kl.key1.fromExternalString(info.getDefaultValueTable());
                    // kl carries only manHH and key1, so this recursive call lists the entries of
                    // the default table by key2.
                    List<DtaTabellen> tabList = getTabellen(kl, partialKey, doNotUseHhPlusDefault, maxRows);
                    for (DtaTabellen tabelle : tabList) {
                        // Default entries with a smaller bucKr are relabelled with the requested
                        // one, so they look like the requested mandant's own entries.
                        if (tabelle.getBucKr().compareTo(searchTableKey.getBucKr()) < 0)
                            // Default-Mandant-Kürzel durch geforderten Mandanten ersetzen
                            tabelle.setBucKr(searchTableKey.getBucKr());
                        String aKey1 = tabelle.pKey.key2.toInternalString();
                        // Kopiere inhaltlich den Keyinhalt
                        for (i = 0; i < posKey; i++)
                            tabelle.pKey.keys[i].copyFrom(searchKey.keys[i]);
                        tabelle.pKey.keys[posKey].fromInternalString(aKey1);
                        map.put(getTabellenMapKey(tabelle.pKey), tabelle);
                    }
                    // From here on, rows from the query only replace entries already taken from
                    // the default table.
                    uebertragen = true;
                }
            }

            // partialKey is padded to 54 characters. The first 4 are the haushalt part, and the
            // remaining 50 are compared against the listed key column.
            String haushalt = B2Convert.fill(partialKey, 4+1+40+4+4+1);
            String bucKrHaushalt = haushalt.substring(0, 4);
            String bezeichnung40 = haushalt.substring(4);

            DtaTabellen tabelle = new DtaTabellen();
            // Every branch uses a strict greater-than on (key, haushalt), so the row equal to
            // partialKey is excluded. The key after the listed one must equal searchKey's value.
            if (searchKey.key1.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and (key1>? or (key1=? and haushalt>?)) and key2=? "+
                        sql.getSelectSuffix("key1, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key2});
            else if (searchKey.key2.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and (key2>? or (key2=? and haushalt>?)) and key3=? "+
                        sql.getSelectSuffix("key2, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key3});
            else if (searchKey.key3.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and (key3>? or (key3=? and haushalt>?)) and key4=? "+
                        sql.getSelectSuffix("key3, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key4});
            else if (searchKey.key4.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and (key4>? or (key4=? and haushalt>?)) and key5=? "+
                        sql.getSelectSuffix("key4, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key5});
            else if (searchKey.key5.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and (key5>? or (key5=? and haushalt>?)) and key6=? "+
                        sql.getSelectSuffix("key5, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, searchKey.key4, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key6});
            else
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and key5=? and (key6>? or (key6=? and haushalt>?))"+
                        sql.getSelectSuffix("key6, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, searchKey.key4, searchKey.key5, bezeichnung40, bezeichnung40, bucKrHaushalt});
            cnt = 0;
            try {
                // cnt counts every row taken, so maxRows limits the result size.
                while ((cnt < maxRows || maxRows == 0)
                        && rs.next()) {
                    tabelle = new DtaTabellen();
                    tabelle.setContent(rs);
                    // The haushalt is part of the map key unless doNotUseHhPlusDefault is set. In
                    // that case rows from several haushalte with the same keys overwrite one
                    // another.
                    if (!uebertragen)
                        map.put(getTabellenMapKey(doNotUseHhPlusDefault ? null : searchKey.manHH.haushalt.getContent(), tabelle.pKey), tabelle);
                    else if (map.containsKey(getTabellenMapKey(tabelle.pKey)))
                        // restlichen Inhalt ergänzen
                        map.put(getTabellenMapKey(tabelle.pKey), tabelle);
                    else
                        // beim ersten nicht übertragenen Eintrag abbrechen
                        break;
                    cnt++;
                }
            } finally {
                // Runs even when the loop breaks or setContent throws.
                sql.close(rs);
            }
            if (tabCache != null) {
                cacheKey = searchKey.getBucKr()+searchKey.key1.toString()+searchKey.key2.toString()+searchKey.key3.toString()+searchKey.key4.toString()+searchKey.key5.toString()+searchKey.key6.toString();
                tabCache.put(cacheKey, map);
            }
        }

        // The list is new, but its entries are the same objects held in the cache, so changing an
        // entry changes the cached one. The order follows the map keys.
        return new ArrayList<DtaTabellen>(map.values());
    }

    private String getTabellenName(DtaTabellenPKey kl) {
        String k1, k2, k3, k4, k5, k6, retStr;
        k1 = kl.key1.toString().trim();
        k2 = kl.key2.toString().trim();
        k3 = kl.key3.toString().trim();
        k4 = kl.key4.toString().trim();
        k5 = kl.key5.toString().trim();
        k6 = kl.key6.toString().trim();

        // Empty keys are skipped, not kept as blanks. Example: A, empty, C gives "A-C".
        retStr = k1+(k2.length()>0 ? "-"+k2 : "");
        retStr = retStr+(k3.length()>0 ? "-"+k3 : "");
        retStr = retStr+(k4.length()>0 ? "-"+k4 : "");
        retStr = retStr+(k5.length()>0 ? "-"+k5 : "");
        retStr = retStr+(k6.length()>0 ? "-"+k6 : "");
        return retStr;
    }

    /**
     * null bedeutet: ganz oben, key1 davor gibt es nicht.
     * @param kl Tabellenschlüssel
     * @return übergeordneten Schlüssel oder null
     */
    private DtaTabellenPKey getTabellenKeyBefore(DtaTabellenPKey kl) {
        // Returns the parent level by dropping the last filled key. Example: A, B, C gives A, B.
        // key6 is never copied.
        if (kl.key2.isContentEmpty() || kl.key1.isContentEmpty())
            return null;
        DtaTabellenPKey kl2 = new DtaTabellenPKey();
        kl2.manHH.copyFrom(kl.manHH);
        kl2.key1.copyFrom(kl.key1);
        if (!kl.key3.isContentEmpty())
            kl2.key2.copyFrom(kl.key2);
        if (!kl.key4.isContentEmpty())
            kl2.key3.copyFrom(kl.key3);
        if (!kl.key5.isContentEmpty())
            kl2.key4.copyFrom(kl.key4);
        if (!kl.key6.isContentEmpty())
            kl2.key5.copyFrom(kl.key5);
        return kl2;
    }

    /**
     * @param bucKr Mandant
     * @param khHaushalt Haushalt
     * @param key1 1.key
     * @param key2 2.key
     * @param key3 usw.
     * @param key4 usw.
     * @param key5 usw.
     * @param key6 usw.
     * @return DtaTabellen-Dto oder null
     */
    public DtaTabellen getTabelle(String bucKr, String khHaushalt, String key1, String key2, String key3, String key4,
                                  String key5, String key6) throws SQLException {
        DtaTabellen tabelle = new DtaTabellen();
        tabelle.pKey.manHH.mandant.setContent(bucKr);
        tabelle.pKey.manHH.haushalt.setContent(khHaushalt);
        Map<String, DtaTabellen> map;
        Map<String, Map<String, DtaTabellen>> tabCache = tabCacheThreadLocal.get();
        if (tabCache == null) {
            tabCache = new TreeMap<String, Map<String, DtaTabellen>>();
            tabCacheThreadLocal.set(tabCache);
            map = null;
        }
        else {
            // Each key is set only when the next key is filled. That yields the parent key, and
            // with it the same cache key under which getTabellen stored the listing of that level.
            if (key2.trim().length()>0) tabelle.pKey.key1.fromExternalString(key1);
            if (key3.trim().length()>0) tabelle.pKey.key2.fromExternalString(key2);
            if (key4.trim().length()>0) tabelle.pKey.key3.fromExternalString(key3);
            if (key5.trim().length()>0) tabelle.pKey.key4.fromExternalString(key4);
            if (key6.trim().length()>0) tabelle.pKey.key5.fromExternalString(key5);
            // The lookup concatenates the same parts as the cacheKey in getTabellen.
            map = tabCache.get(tabelle.getBucKr()+
                    tabelle.pKey.key1.toString()+
                    tabelle.pKey.key2.toString()+
                    tabelle.pKey.key3.toString()+
                    tabelle.pKey.key4.toString()+
                    tabelle.pKey.key5.toString()+
                    tabelle.pKey.key6.toString());
        }
        if (map==null) {
            map = new TreeMap<String, DtaTabellen>();
            // On a thread's first call, this map is stored before key1..key6 are filled in. Its
            // cache key therefore differs from the parent-level key used on later calls.
            tabCache.put(tabelle.getBucKr()+
                    tabelle.pKey.key1.toString()+
                    tabelle.pKey.key2.toString()+
                    tabelle.pKey.key3.toString()+
                    tabelle.pKey.key4.toString()+
                    tabelle.pKey.key5.toString()+
                    tabelle.pKey.key6.toString(), map);
        }
        tabelle.pKey.key1.fromExternalString(key1);
        tabelle.pKey.key2.fromExternalString(key2);
        tabelle.pKey.key3.fromExternalString(key3);
        tabelle.pKey.key4.fromExternalString(key4);
        tabelle.pKey.key5.fromExternalString(key5);
        tabelle.pKey.key6.fromExternalString(key6);
        DtaTabellen tabelle2 = map.get(getTabellenMapKey(tabelle.pKey));
        if (tabelle2==null) {
            boolean bFound = false;
            String buKrAppendix = Methods.getBucKrWhere("", khHaushalt, true, false);
            ResultSet rs = sql.executeQuery("select "+
                    tabelle.getSelectString()+
                    "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and key5=? and key6=? "+
                    sql.getSelectSuffix("mandant, haushalt, key1, key2, key3, key4, key5, key6", 0),
                    new Object[]{tabelle.pKey.manHH.mandant,
                    tabelle.pKey.key1,
                    tabelle.pKey.key2,
                    tabelle.pKey.key3,
                    tabelle.pKey.key4,
                    tabelle.pKey.key5,
                    tabelle.pKey.key6});
            try {
                tabelle2 = new DtaTabellen();
                while (rs.next()) {
                    tabelle2.setContent(rs);
                    bFound = true;
                }
                // A miss is not cached, so repeating the same missing key queries again.
                if (!bFound)
                    tabelle2=null;
                else {
                    // The entry is stored and returned under the requested haushalt, whichever
                    // haushalt the row came from.
                    tabelle2.pKey.manHH.haushalt.setContent(khHaushalt);
                    map.put(getTabellenMapKey(tabelle2.pKey), tabelle2);
                }
            } finally {
                sql.close(rs);
            }
        }
        return tabelle2;
    }

////////////////////////////////////////////////////////////////////////////////
//  methods
	
	private B2DataItem tabput(B2ByteBuffer data,String action,String user) throws 
		InstantiationException,
		IllegalAccessException,
		SQLException,
		NoSuchMethodException,
		InvocationTargetException
	{
		// Always returns resp, which carries the request's key and data. The outcome is in the
		// return code and message: 99 rejected, 96 row not found, 2 sub-entries block a delete, 1
		// done with an adjustment, 98 unknown action.
		B3MessagePutRequest v = MessageFactory.newPutReq(MessageFactory.putTabReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putTabResp);
		v.liesDich(data);
		((DtaTabellen) resp.data).data.copyFrom(v.getDataZeile(0));
		((DtaTabellen) resp.data).pKey.copyFrom(v.getPKeyZeile(0));
		ResultSet rs;
        B2DataElementItem[] keys = null;
        String text;
        boolean changed = false;
		DtaTabellenPKey pkey = (DtaTabellenPKey)v.getPKeyZeile(0);
		DtaTabellenData daten = (DtaTabellenData)v.getDataZeile(0);
		if (action.equals("IWRT") || action.equals("IUPD")) {
			if (pkey.key1.isContentEmpty()) {
				this.setReturnCode(99);
				this.setMessageText("Tabellenname erforderlich.");
				return resp;
			}
			// Keys must be filled without gaps. An empty key followed by a filled one is rejected.
			for (int i = 1;i<pkey.keys.length - 1;i++) {
				if (pkey.keys[i].isContentEmpty() && pkey.keys[i+1].isContentEmpty() == false) {
					this.setReturnCode(99);
					this.setMessageText("Wert für Schlüssel " + i + " erforderlich.");
					return resp;
				}
			}
			boolean ok = true;
			boolean infoPruefen = true;
			// key1 is one of three kinds: a table with an info key (a key of TABELLE_KEY1_NAMES),
			// an info table (some entry's default-value table), or neither. Only the last kind
			// needs content, and it skips the info checks.
			if (Const.TABELLE_KEY1_NAMES.containsKey(pkey.key1.getContent().trim()) == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.values().iterator();it.hasNext();) {
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)it.next();
					if (pkey.key1.getContent().trim().equals(get.getDefaultValueTable())) {
						ok = false;
						break;
					}
				}
				if (ok) {
					if (daten.daten.isContentEmpty()) {
						this.setReturnCode(99);
						this.setMessageText("Inhalt erforderlich.");
						return resp;
					}
					// Weder Tabelle mit Info-Schlüssel noch Info-Tabelle -> keine weitere Prüfung
					infoPruefen = false;
				}
			}
			if (infoPruefen) {
				if (Const.TABELLE_KEY1_NAMES.containsKey(de.ixnovo.Basics.B2Convert.withoutTrailingBlanks(pkey.key1.getContent()))) {
					TableKeyKonverterInfo y = (TableKeyKonverterInfo)Const.TABELLE_KEY1_NAMES.get(de.ixnovo.Basics.B2Convert.withoutTrailingBlanks(pkey.key1.getContent()));
					int keyNo = y.getKeyPos();
					DtaTabellenPKey neu = new DtaTabellenPKey();
					neu.manHH.copyFrom(pkey.manHH);
					neu.key1.fromExternalString(y.getDefaultValueTable());
					// The value at the entry's key position must exist as key2 of the info table
					// for the same manHH, else 99.
					neu.key2.copyFrom(pkey.keys[keyNo]);
					keys = new B2DataElementItem[6];
					keys[0] = neu.key1;
					keys[1] = neu.key2;
					keys[2] = neu.key3;
					keys[3] = neu.key4;
					keys[4] = neu.key5;
					keys[5] = neu.key6;
					int count = count2("tabellen",neu.manHH,keys,false,BuckreisEnum.BUKREISVATER);
					if (count == 0) {
						this.setReturnCode(99);
						this.setMessageText("Info-Schlüssel nicht vorhanden.");
						return resp;
					}
					// On a table with an info key, IUPD becomes IDEL when the info-key value is
					// filled but the content is empty. It becomes IWRT when no row with this key
					// exists yet. changed makes the message say "geändert" either way. The action
					// is rewritten here, so the IWRT and IDEL blocks below pick it up.
					if (action.equals("IUPD")) {
						// Von Info schlüssel ohne Info -> löschen
						if (pkey.keys[keyNo].isContentEmpty() == false && daten.daten.isContentEmpty()) {
							action = "IDEL";
							changed = true;
						}
						else {
							// Von Info schlüssel mit Info -> schreiben
							if (count2("tabellen", pkey.manHH, new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5,pkey.key6},false) == 0) {
								action = "IWRT";
								changed = true;
							}
						}
					}
				} else {
					for (Iterator it = Const.TABELLE_KEY1_NAMES.values().iterator();it.hasNext();) {
						TableKeyKonverterInfo get = (TableKeyKonverterInfo)it.next();
						if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
							// An info table holds at most key1 and key2 and never has content.
							if (pkey.key3.isContentEmpty() == false) {
								this.setReturnCode(99);
								this.setMessageText("Maximal 2 Schlüssel erlaubt.");
								return resp;
							}
							if (daten.daten.isContentEmpty() == false) {
								this.setReturnCode(99);
								this.setMessageText("Bei Info-Schlüssel ist kein Inhalt erlaubt.");
								return resp;
							}
							if (pkey.key2.isContentEmpty()) {
								// The header row of an info table (key2 empty) is written under
								// buckr 0000 so it applies to all. resp gets the changed key and
								// code 1.
								if (pkey.getBucKr().equals("0000") == false && action.equals("IWRT")) {
									// Info ist für alle vorhanden
									pkey.setBucKr("0000");
									((DtaTabellen) resp.data).pKey.copyFrom(pkey);
									this.setReturnCode(1);
								}
							}
						}
					}
				}
			}
		}
			
		// ADEL checks config permission on every row it would delete before anything is removed.
		// The first row without permission aborts the whole delete with 99.
		if (action.equals("ADEL")) {
			StringBuffer where = new StringBuffer();
			ArrayList pvector = new ArrayList();
			where.append("mandant=?");
			pvector.add(pkey.getMandant());
			// Buckr 0000 drops the haushalt filter, so every haushalt of the mandant is covered.
			// Keys are added as a prefix, up to the first empty one.
			if (pkey.getBucKr().equals("0000") == false) {
				where.append(" and haushalt=?");
				pvector.add(pkey.getBucKr());
			}
			where.append(" and key1=?");
			pvector.add(pkey.key1.toString());
			if (pkey.key2.isContentEmpty() == false) {
				where.append(" and key2=?");
				pvector.add(pkey.key2.toString());
				if (pkey.key3.isContentEmpty() == false) {
					where.append(" and key3=?");
					pvector.add(pkey.key3.toString());
					if (pkey.key4.isContentEmpty() == false) {
						where.append(" and key4=?");
						pvector.add(pkey.key4.toString());
						if (pkey.key5.isContentEmpty() == false) {
							where.append(" and key5=?");
							pvector.add(pkey.key5.toString());
							if (pkey.key6.isContentEmpty() == false) {
								where.append(" and key6=?");
								pvector.add(pkey.key6.toString());
							}
						}
					}
				}
			}
			// Example: buckr 0010, key1 T, key2 A, key3 empty gives "mandant=? and haushalt=? and
			// key1=? and key2=?" with four parameters.
			rs = sql.executeQuery("select " +
					new DtaTabellen().getSelectString() +
					" from tabellen where " + where.toString(),pvector.toArray());
			try {
				TreeMap<String, DtaPerm> perm = getPermissionMap(pkey.getMandant(),user);
				while (rs.next()) {
					DtaTabellen z = new DtaTabellen();
					z.setContent(rs);
					DtaPerm b = getPerm(perm, z.pKey.manHH);
					// A row passes only with a permission entry for its manHH whose p_config is
					// nonzero. No entry counts as no permission.
					if (b != null && b.data.p_config.isContentZero() == false) {
						continue;
					}
					this.setReturnCode(99);
					StringBuffer key = new StringBuffer();
					if (z.pKey.key2.isContentEmpty() == false) {
						key.append("/" + z.pKey.key2.toString().trim());
						if (z.pKey.key3.isContentEmpty() == false) {
							key.append("/" + z.pKey.key3.toString().trim());
							if (z.pKey.key4.isContentEmpty() == false) {
								key.append("/" + z.pKey.key4.toString().trim());
								if (z.pKey.key5.isContentEmpty() == false) {
									key.append("/" + z.pKey.key5.toString().trim());
									if (z.pKey.key6.isContentEmpty() == false) {
										key.append("/" + z.pKey.key6.toString().trim());
									}
								}
							}
						}
					}
					// Names the row as buckr/key1/key2/..., e.g. "0010/T/A/B".
					this.setMessageText("Keine Berechtigung zum Löschen der Tabellenzeile "
							+ z.getBucKr().trim() + "/"
							+ z.pKey.key1.toString().trim()
							+ key.toString() + ".");
					return resp;
				}
			} finally {
				// The finally block also closes rs when the loop returns early.
				sql.close(rs);
			}
		}

		if (action.equals("IWRT")) {
			int count=0;
			B2DataElementItem[] existKeys;
			// Under haushalt 0000 the existence check uses key1 alone. A hit there blocks the
			// insert only if count2 with BUKREISKINDER also finds the full key.
			if (pkey.manHH.haushalt.toString().equals("0000")) {
				existKeys = new B2DataElementItem[1];
				existKeys[0] = pkey.key1;
			} else {
				existKeys = new B2DataElementItem[6];
				existKeys[0] = pkey.key1;
				existKeys[1] = pkey.key2;
				existKeys[2] = pkey.key3;
				existKeys[3] = pkey.key4;
				existKeys[4] = pkey.key5;
				existKeys[5] = pkey.key6;
			}
			count = count("tabellen",pkey.manHH,existKeys,3);
			if (pkey.manHH.haushalt.toString().equals("0000")) {
				count2("tabellen",pkey.manHH,existKeys,false,BuckreisEnum.BUKREISVATER);
			}
			if (count > 0) {
				if (pkey.manHH.haushalt.toString().equals("0000") == false) {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " existiert bereits.");
					this.setReturnCode(99);
					return resp;
				}
				else {
					if (count2("tabellen",pkey.manHH,getSearchKeyArray(pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5,pkey.key6),false,BuckreisEnum.BUKREISKINDER) > 0) {
						text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
						this.setMessageText(text + this.getTabellenName(pkey) + " existiert bereits.");
						this.setReturnCode(99);
						return resp;
					}
				}
			}
			// Test auf Vorgänger
			DtaTabellenPKey before = getTabellenKeyBefore(pkey);
			while (before != null) {
				DtaTabellenPKey key1 = before;
				B2DataElementItem[] k1 = new B2DataElementItem[6];
				k1[0] = key1.key1;
				k1[1] = key1.key2;
				k1[2] = key1.key3;
				k1[3] = key1.key4;
				k1[4] = key1.key5;
				k1[5] = key1.key6;
				if (count2("tabellen",pkey.manHH, k1,false,BuckreisEnum.BUKREISVATER) == 0) {
					// This is set before the key1 check below; a 99 there overrides it.
					this.setReturnCode(1);
					// Vorgänger fehlt -> anlegen
					DtaTabellen dtaTabellen = new DtaTabellen();
					dtaTabellen.pKey.copyFrom(before);

					if (!Const.TABELLE_KEY1_NAMES.containsKey(dtaTabellen.pKey.key1.getContent().trim())) {
						this.setReturnCode(99);
						this.setMessageText("Vorgänger-Tabelle " + this.getTabellenName(before) + " fehlt.");
						return resp;
					}

					// A header predecessor (key2 empty) goes to haushalt 0000. Other predecessors
					// take manHH from getValidTableKeyValue.
					if (dtaTabellen.pKey.key2.isContentEmpty()) {
						dtaTabellen.pKey.manHH.haushalt.setContent("0000");	// Wert legen wir fest!
					} else {
						dtaTabellen.pKey.manHH.copyFrom(getValidTableKeyValue(
								sql,
								(TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(dtaTabellen.pKey.key1.getContent().trim()),
								dtaTabellen.pKey,
								false).manHH);
					}
					sql.executeUpdate("insert into tabellen " + dtaTabellen.getInsertString(), new Object[]{dtaTabellen});
					// The cache version is raised after each insert so cached tables are reloaded.
					incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				}
				before = getTabellenKeyBefore(before);
			}
			sql.executeUpdate("insert into tabellen " + v.getInsertString(), new Object[]{v});
			if (changed) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
			} else {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " angelegt.");	
			}
			// The journal records no old data, with the request data as the new value.
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, null, daten, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		
		B3AbstractDataGroupItem daten2 = daten;
		if (action.equals("IUPD")) {
			// The stored row is read first because its data goes into the journal as the old
			// value.
			DtaTabellen x = getTabelle(pkey.manHH,pkey.key1.getContent(),pkey.key2.getContent(),pkey.key3.getContent(),pkey.key4.getContent(),pkey.key5.getContent(),pkey.key6.getContent());
			if (x == null) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " nicht vorhanden.");
				this.setReturnCode(96);
				return resp;
			}
			else {
				int cnt = sql.executeUpdate("update tabellen set " + daten2.getUpdateString() + "where " +
						pkey.getWhereString(),
						new Object[]{daten2,pkey});
				if (cnt > 0) {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
					journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, x.data, daten2, 0, getMessageText());
					incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
					return resp;
				}
				else {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " nicht vorhanden.");
					this.setReturnCode(96);
					return resp;
				}
			}
		} else if (action.equals("IDEL")) {
			Map.Entry mapEntry = null;
			// Info key2 -> Untereinträge prüfen
			if (pkey.key2.isContentEmpty() == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.entrySet().iterator();it.hasNext();) {
					mapEntry = (Map.Entry) it.next();
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)mapEntry.getValue();
					if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
				
						DtaTabellenPKey neu = new DtaTabellenPKey();
						neu.manHH.copyFrom(pkey.manHH);
						neu.key1.fromExternalString((String) mapEntry.getKey());
						neu.keys[get.getKeyPos()].copyFrom(pkey.key2);
						keys = new B2DataElementItem[2];
						keys[0] = neu.key1;
						keys[1] = neu.keys[get.getKeyPos()];
						int count = count2("tabellen",neu.manHH,keys,false,BuckreisEnum.BUKREISKINDER);
						if (count > 0) {
							this.setMessageText("Info-Schlüssel "+this.getTabellenName(pkey)+" kann nicht gelöscht werden, da noch Untereinträge existieren.");
							this.setReturnCode(2);
							return resp;
						}
						break;
					}
				}
			}
			// Counts rows sharing the key prefix up to the first empty key. The row itself counts
			// once, so more than 1 means sub-entries exist. With all six keys filled, count stays
			// 0 and nothing blocks.
			int count = 0;
			if (pkey.key2.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1}, 2);
			}
			else if (pkey.key3.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2}, 2);
				}
			else if (pkey.key4.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3}, 2);
			}
			else if (pkey.key5.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3,pkey.key4}, 2);
			}
			else if (pkey.key6.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5}, 2);
			}
			if (count > 1) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " kann nicht gelöscht werden, da noch Untereinträge existieren.");
				this.setReturnCode(2);
				return resp;
			}
			sql.executeUpdate("delete from tabellen where " + pkey.getWhereString(), new Object[]{v.getPKeyZeile(0)});
			if (changed) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
			} else {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " gelöscht.");	
			}
			// The journal's old value is the request data, not the stored row.
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, daten2, null, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		else if (action.equals("ADEL")) {
			Map.Entry mapEntry = null;
			// Info key2 -> Untereinträge löschen
			if (pkey.key2.isContentEmpty() == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.entrySet().iterator();it.hasNext();) {
					mapEntry = (Map.Entry) it.next();
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)mapEntry.getValue();
					if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
				
						DtaTabellenPKey neu = new DtaTabellenPKey();
						neu.manHH.copyFrom(pkey.manHH);
						neu.key1.fromExternalString((String) mapEntry.getKey());
						neu.keys[get.getKeyPos()].copyFrom(pkey.key2);
						keys = new B2DataElementItem[2];
						keys[0] = neu.key1;
						keys[1] = neu.keys[get.getKeyPos()];
						delete("tabellen",neu.manHH,keys,BuckreisEnum.BUKREISKINDER);
						incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
						break;
					}
				}
			}
			if (pkey.key2.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key3.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2},BuckreisEnum.BUKREISKINDER);
				}
			else if (pkey.key4.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key5.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key6.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5},BuckreisEnum.BUKREISKINDER);
			}
			sql.executeUpdate("delete from tabellen where " + pkey.getWhereString(), new Object[]{v.getPKeyZeile(0)});
			text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
			this.setMessageText(text + this.getTabellenName(pkey) + " und alle Untereinträge gelöscht.");
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, daten2, null, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		// Only actions other than the four handled above reach here.
		this.setReturnCode(98);
		return resp;
	}

	/**
	 * Returns the keys up to, but not including, the first empty one from key2 on. key1 is always
	 * included even when empty, and keys after a gap are ignored.
	 */
	private B2DataElementItem[] getSearchKeyArray(B2DataElementKeyItem key1, B2DataElementKeyItem key2,
	                                              B2DataElementKeyItem key3, B2DataElementKeyItem key4, B2DataElementKeyItem key5,
	                                              B2DataElementKeyItem key6) {
		if (key2.isContentEmpty()) {
			return new B2DataElementItem[]{key1};
		} else if (key3.isContentEmpty())
			return new B2DataElementItem[]{key1, key2};
		else if (key4.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3};
		else if (key5.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3, key4};
		else if (key6.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3, key4, key5};
		else
			return new B2DataElementItem[]{key1, key2, key3, key4, key5, key6};

	}

	/**
	 * Ermittelt den tatsächlich benutzen Tabellenwert key für die Tabelle, die durch tableRecord beschieben ist
	 * Z.b. SACha, Stelle, Kontoart (TabellenRecord wäre h_konctoart bei Eingabe k_sachkonto)
	 */
	private DtaTabellenPKey getValidTableKeyValue(AbstractSql sql, TableKeyKonverterInfo tableRecord,
	                                              DtaTabellenPKey key, boolean mitBlanks)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException, SQLException {
		// An invalid key falls back along the getBeforeKey chain. The end of the chain returns key
		// unchanged.
		if (!tableRecord.isKeyValid(key)) {
			if (tableRecord.getBeforeKey() == null) {
				return key;
			} else {
				return getValidTableKeyValue(sql, (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(tableRecord.getBeforeKey()),
						key, mitBlanks);
			}
		} else {
			// Converted values are written into this clone, not into key.
			DtaTabellenPKey result = (DtaTabellenPKey) key.clone();
			B3DataGroupItem group = (B3DataGroupItem) tableRecord.getDestinationClass().getDeclaredConstructor().newInstance();
			// Converter rules map field names in key to field names in the destination record.
			// Values go in here and come back out after the select.
			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) tableRecord.getConverterRules().entrySet()) {
				B2DataElementItem item1, item2;
				item1 = key.deepSearchItemByName(entry.getKey());
				item2 = group.deepSearchItemByName(entry.getValue());
				item2.copyFrom(item1);
			}

			B3AbstractDataGroupItem where = (B3DataGroupItem) group.clone();
			// mandant and haushalt are left out of the generated where: mandant is bound
			// explicitly and haushalt is covered by bucKrWhere.
			Methods.deRegister(where, "mandant");
			Methods.deRegister(where, "haushalt");

			//SELECT mit Vätern ausführen
			String bucKrWhere = Methods.getBucKrWhere("", key.manHH.haushalt.toString(), tableRecord.isMitVaeter(), mitBlanks);
			String addWhere = where.getWhereString().toString();
			if (addWhere.trim().length() > 0)
				bucKrWhere += " and " + addWhere;
			ResultSet rs = sql.executeQuery("select " + group.getSelectString() +
					" from " + tableRecord.getSqlTableName() + " where mandant=? " +
					bucKrWhere + sql.getSelectSuffix("mandant, haushalt", -1),
					new Object[]{key.manHH.mandant.toString(), where});
			try {
				// Each row overwrites group, so only the last row fetched reaches the result.
				while (rs.next()) {
					group.setContent(rs);
				}
			} finally {
				sql.close(rs);
			}

			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) tableRecord.getConverterRules().entrySet()) {
				B2DataElementItem item1, item2;
				item1 = group.deepSearchItemByName(entry.getValue());
				item2 = result.deepSearchItemByName(entry.getKey());
				item2.copyFrom(item1);
			}
			return result;
		}
	}

	private void deleteTabellenDaten(DtaMandantPKey pKey, String key1, String key2, String key3,
	                                 String key4, String key5, String key6) {
		StringBuffer where = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		where.append("mandant=? ");
		params.add(pKey.mandant);
		where.append(Methods.getBucKrWhere("", pKey.haushalt.getContent(), false, true));
		where.append("and key1=? ");
		// key1 is always part of the condition, even when blank. Each key is padded to 50
		// characters with blanks before binding.
		params.add(B2Convert.fill(key1, 50, ' '));

		// Unlike getSearchKeyArray, a later key is still used after a blank one.
		if (key2 != null && B2Convert.withoutTrailingBlanks(key2).length() > 0) {
			params.add(B2Convert.fill(key2, 50, ' '));
			where.append("and key2=? ");
		}
		if (key3 != null && B2Convert.withoutTrailingBlanks(key3).length() > 0) {
			params.add(B2Convert.fill(key3, 50, ' '));
			where.append("and key3=? ");
		}
		if (key4 != null && B2Convert.withoutTrailingBlanks(key4).length() > 0) {
			params.add(B2Convert.fill(key4, 50, ' '));
			where.append("and key4=? ");
		}
		if (key5 != null && B2Convert.withoutTrailingBlanks(key5).length() > 0) {
			params.add(B2Convert.fill(key5, 50, ' '));
			where.append("and key5=? ");
		}
		if (key6 != null && B2Convert.withoutTrailingBlanks(key6).length() > 0) {
			params.add(B2Convert.fill(key6, 50, ' '));
			where.append("and key6=? ");
		}
		sql.executeUpdate("delete from tabellen where " + where, new Object[]{params.toArray()});

		// Raising the cache version makes TabellenCache readers notice the deleted rows.
		incCacheVersion(pKey.getMandant(), TABELLEN_CACHENAME, true);
	}

	private TreeMap<String, DtaPerm> getPermissionMap(String mandant, String userId) {
		DtaUser requestUser = getPermUser(mandant, userId);
		if (requestUser != null)
			return getPermissionMap(requestUser);
		else
			return null;
	}

	private TreeMap<String, DtaPerm> getPermissionMap(DtaUser requestUser) {
		try {
			// Permissions are cached per thread, keyed by mandant plus userid. Once loaded, the
			// same tree is returned to this thread without another query.
			Map<String, TreeMap<String, DtaPerm>> map = permCacheThreadLocal.get();
			if (map == null) {
				map = new HashMap<String, TreeMap<String, DtaPerm>>();
				permCacheThreadLocal.set(map);
			}
			TreeMap<String, DtaPerm> permTree = map.get(requestUser.pKey.mandant.getContent() + requestUser.pKey.userid.getContent());
			if (permTree == null) {
				permTree = new TreeMap<String, DtaPerm>();
				// The tree is put into the map before it is filled.
				map.put(requestUser.pKey.mandant.getContent() + requestUser.pKey.userid.getContent(), permTree);

				DtaPerm sqlRec = new DtaPerm();
				String mandant = requestUser.pKey.mandant.toString().trim();
				String userid = requestUser.pKey.userid.toString().trim();
				ResultSet rs;
				// With an empty mandant, the user's permissions for every mandant are loaded.
				if (requestUser.pKey.mandant.isContentEmpty()) {
					rs = sql.executeQuery("select " + sqlRec.getSelectString() +
							" from permissions where userid=?" +
							" order by mandant, buckr",
							new Object[]{userid});
				} else {
					rs = sql.executeQuery("select " + sqlRec.getSelectString() +
							" from permissions where " + requestUser.pKey.getWhereString() +
							" order by mandant, buckr",
							new Object[]{mandant, userid});
				}
				try {
					while (rs.next()) {
						DtaPerm rec = new DtaPerm();
						rec.setContent(rs);
						// The key is mandant plus buckr, which is the form getPerm looks up.
						permTree.put(rec.pKey.mandant.getContent() + rec.pKey.buckr.getContent(), rec);
					}
				} finally {
					sql.close(rs);
				}
			}
			return permTree;
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}

	private DtaPerm getPerm(TreeMap<String, DtaPerm> permMap, DtaMandantPKey pKey) {
		// Lookup order: exact mandant and BucKr, then the mandant with a four-blank BucKr, then
		// the all-blank seven-character entry. Null if none matches.
		DtaPerm result = permMap.get(pKey.getMandant() + pKey.getBucKr());
		if (result == null)
			result = permMap.get(pKey.getMandant() + "    ");
		if (result == null)
			result = permMap.get("       ");
		return result;

	}

	public static void copyTables(AbstractSql sql, String vorlageMandant, String neuerMandant, String tablename, B3DataGroupItem targetRecord) {
		B2DataElementItem item = targetRecord.deepSearchItemByName("mandant");
		// Without a mandant item nothing is copied.
		if (item != null) {
			// The record no longer yields a mandant column, so the select lists the other columns
			// only. The new mandant is bound as the first select value. The field stays cleared on
			// targetRecord after the call.
			item.setDbFieldName(null);
			String insertString = targetRecord.getInsertString().toString();
			// Example: "(a, b) values (?, ?)" gives "a, b)", and the prefix makes it "(mandant, a,
			// b)".
			String targetString = insertString.substring(1, insertString.indexOf(" values"));
			targetString = "(mandant, " + targetString;
			sql.executeUpdate("insert into " + tablename + " " + targetString + " " +
					"select ?," + targetRecord.getSelectString() +
					" from " + tablename + " where mandant=?", new Object[]{neuerMandant, vorlageMandant});
		}
	}

	private B2DataItem fidqry(B2ByteBuffer buffer, String requestType) throws LizenzException, SQLException {
		ResultSet rs = null;
		if (requestType.equals("IQRY") || requestType.equals("IQRS") ||
				requestType.equals("IQRX") || requestType.equals("IQRE")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			// The token is read as fixed columns: 0-4 haushalt, 4-7 haupttyp, 7-10 untertyp, 10-18
			// name. This is the same layout IQRE writes back, so a token shorter than 18
			// characters makes substring throw.
			String key1 = request.token.toString().substring(0, 4);
			String key2 = request.token.toString().substring(4, 7);
			String key3 = request.token.toString().substring(7, 10);
			String key4 = request.token.toString().substring(10, 18);

			int i = 0;
			boolean featureBewegLicensed = isFeatureBewegLicensed(((DtaUTypePKey) request.sKey).getMandant());
			if (requestType.equals("IQRY")) {
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name>? " +
						sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
						new Object[]{request.sKey, key4});
			} else if (requestType.equals("IQRS")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, false);
				// Ordered by mandant, name, haushalt, so resuming needs the name tie-break on
				// haushalt (key1).
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere +
						" and haupttyp=? and untertyp=? and (name>? or (name=? and haushalt>?)) and laptopsyncfeld=1 " +
						sql.getSelectSuffix("mandant, name, haushalt", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(), ((DtaUTypePKey) request.sKey).hauptTypeKey.haupttyp.toString(),
								((DtaUTypePKey) request.sKey).untertyp.toString(), key4, key4, key1});
			} else if (requestType.equals("IQRX")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, false);
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere +
						" and haupttyp=? and untertyp=? and (name>? or (name=? and haushalt>?))" +
						sql.getSelectSuffix("mandant, name, haushalt", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(), ((DtaUTypePKey) request.sKey).hauptTypeKey.haupttyp.toString(),
								((DtaUTypePKey) request.sKey).untertyp.toString(), key4, key4, key1});
			} else if (requestType.equals("IQRE")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, true);
				// Resumes after the token in the order haushalt, haupttyp, untertyp, name,
				// comparing each column only when all earlier ones are equal.
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere + " and (haushalt>? or (haushalt=? and (haupttyp>? or (haupttyp=? and (untertyp>? or (untertyp=? and name>?)))))) " +
						sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(),
								key1, key1, key2, key2, key3, key3, key4});
			}

			try {
				while ((i < response.zeile.length) && rs.next()) {
					DtaFreeItem r = new DtaFreeItem();
					r.setContent(rs);
					if (!featureBewegLicensed) {
						// ohne Bewegungslizenz: Freifelder ohne Rubrik oder mit Bewegungsrubrik überspringen
						DtaRubrik dtaRubrik = getRubrik(r.pKey.typeKey.hauptTypeKey.manHH, r.data.rubrik.getContent());
						// A skipped row does not advance i, so the page still fills up to
						// zeile.length from later rows.
						if (dtaRubrik == null || dtaRubrik.data.bewegung.isTrue()) {
							continue;
						}
					}
					response.getZeile(i).setContent(rs);
					// The token carries the key of the last row sent, so the next request resumes
					// after it.
					response.token.setContent(((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.haupttyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.untertyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.name.toString());
					i = i + 1;
				}
				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return response;
		} else if (requestType.equals("BULK")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			String key1 = request.token.toString().substring(0, 4);
			String key2 = request.token.toString().substring(4, 7);
			String key3 = request.token.toString().substring(7, 10);
			String key4 = request.token.toString().substring(10, 18);

			int i = 0;
			// Resumes after the token (haushalt, haupttyp, untertyp, name) in the order of the rows.
			rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
					"from freeitemsdef where mandant=? and (haushalt=? or haushalt='0000') and (haushalt>? or haushalt=? and (haupttyp>? or haupttyp=? and (untertyp>? or untertyp=? and name>?)))" +
					sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
					new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(),
							((DtaMandantPKey) request.sKey).haushalt.toString(),
							key1, key1, key2, key2, key3, key3, key4});
			try {
				while ((i < response.zeile.length) && rs.next()) {
					DtaFreeItem r = (DtaFreeItem) response.getZeile(i);
					r.setContent(rs);
					response.token.setContent(((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.haupttyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.untertyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.name.toString());
					i = i + 1;
				}
				response.count.setContent(i);
			} finally {
				this.sql.close(rs);
			}
			return response;
		} else if (requestType.equals("BCNT")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			request.liesDich(buffer);

			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? and (haushalt=? or haushalt='0000')",
					new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(),
							((DtaMandantPKey) request.sKey).haushalt.toString()});
			try {
				// count(*) yields one row, so count is 1 and the single line holds the total.
				if (rs.next()) {
					response.count.setContent(1);
					((DtaCountData) response.getZeile(0)).count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
			return response;
		} else if (requestType.equals("CNT")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			request.liesDich(buffer);

			response.count.setContent(1);
			((DtaCountData) response.getZeile(0)).count.setContent(count("freeitemsdef", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH, null, 0));

			return response;
		} else if (requestType.equals("IQUS")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReqS, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			int i = 0;
			// Tries search field numbers 1 to 30 and adds a row for each one the check rejects, so
			// up to 30 rows can be added.
			for (int j = 1; j <= 30; j++) {
				DtaFreeItemPKey key = (DtaFreeItemPKey) request.sKey;
				DtaFreeItem item = new DtaFreeItem();
				B2DataElementIntegerItem suchnr = (B2DataElementIntegerItem) item.data.suchfeldnr.clone();
				suchnr.dbFieldName = item.data.suchfeldnr.dbFieldName;
				suchnr.setContent(j);
				//pruefe ob suchnr d vorgaben entspricht
				if (!checkFreeItemSuchfeldNrIsOk(key, suchnr)) {
					item.data.suchfeldnr.fromExternalString("" + j);
					response.getZeile(i).copyFrom(item);
					i++;
				}
			}
			response.count.setContent(i);

			return response;
		} else {
			// Unknown request types return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	private B2DataItem fidget(B2ByteBuffer buffer, String requestType) throws SQLException {
		B3AbstractDataGroupItem responseRecord;
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFreeItemReq, this);
		responseRecord = MessageFactory.newGetResp(MessageFactory.getFreeItemResp);
		request.liesDich(buffer);

		if (requestType.equals("IANZ")) {
			ResultSet rs = sql.executeQuery("select " + responseRecord.getSelectString() +
					"from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=? ",
					new Object[]{request});
			try {
				// Exactly one row is expected. With a second row, code 99 is set but the first row
				// is still returned. With none, code 1 is set.
				if (rs.next()) {
					responseRecord.setContent(rs);
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'freeitemsdef' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Freifeld " + ((DtaFreeItemPKey) request.pKey).name.toString() + " nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		} else {
			// Unknown request types get code 98 and an empty record.
			setReturnCode(98);
		}
		return responseRecord;
	}

	/**
	 * Die Funktion FIDPUT führt alle Änderungen an Freifeldern durch. Es können neue Freifelder
	 * angelegt, vorhandene geändert oder gelöscht werden.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IWRT, IUPD, IDEL)
	 * @param user Benutzer für das Journal
	 * @return B2DataItem
	 * @throws Exception Bei Fehler
	 */
	private B2DataItem fidput(B2ByteBuffer b3ByteBuffer, String clientver, String user) throws Exception {
		B3MessagePutRequest putReq;
		B3MessagePutResponse putResp;
		DtaFreeItemData freeItemData;
		putReq = MessageFactory.newPutReq(MessageFactory.putFreeItemReq, this);
		putResp = MessageFactory.newPutResp(MessageFactory.putFreeItemResp);
		putReq.liesDich(b3ByteBuffer);

		DtaFreeItemPKey pkeyAct = (DtaFreeItemPKey) putReq.getPKeyZeile(0);
		freeItemData = (DtaFreeItemData) putReq.getDataZeile(0);

		putResp.data.copyFrom(freeItemData);

		if (clientver.equals("IWRT") || clientver.equals("IUPD")) {
			B2DataElementKeyItem deKey = pkeyAct.name;
			ResultSet rs;

			// Erstmal schauen, ob der Eintrag bereits vorhanden ist
			int v = 0;

			rs = sql.executeQuery("select count(*) from freeitemsdef where " + pkeyAct.getWhereString(), new Object[] { pkeyAct });
			try {
				if (rs.next())
					v = rs.getInt(1);
				if (clientver.equals("IWRT") && v > 0) {
					setReturnCode(99);
					setMessageText("Freifeld " + deKey.toString().trim() + " existiert bereits.");
					return putResp;
				}
				if (clientver.equals("IUPD")) {
					if (v == 0) {
						setReturnCode(99);
						setMessageText("Freifeld " + deKey.toString().trim() + " nicht vorhanden.");
						return putResp;
					}
				}
			} finally {
				sql.close(rs);
			}

			// Suchfeldnummer darf nicht doppelt belegt sein
			if (checkFreeItemSuchfeldNrIsOk(pkeyAct, freeItemData.suchfeldnr) == false) {
				setReturnCode(99);
				setMessageText("Suchfeldnummer " + freeItemData.suchfeldnr.getContent() + " wird bereits verwendet.");
				return putResp;
			}

			// Wenn Haupttyp gefüllt ist, muss er in der Tabelle haupttypen vorhanden sein
			if (pkeyAct.typeKey.hauptTypeKey.haupttyp.isContentEmpty() == false)
				if (count("haupttypen", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { pkeyAct.typeKey.hauptTypeKey.haupttyp }, 1) == 0) {
					setReturnCode(99);
					setMessageText("H-Typ " + pkeyAct.typeKey.hauptTypeKey.haupttyp.toString().trim() + " nicht vorhanden.");
					return putResp;
				}

			// Ein Untertyp erfordert einen Haupttyp
			if (pkeyAct.typeKey.hauptTypeKey.haupttyp.isContentEmpty() && pkeyAct.typeKey.untertyp.isContentEmpty() == false) {
				setReturnCode(99);
				setMessageText("H-Typ erforderlich.");
				return putResp;
			}

			// Wenn Untertyp gefüllt ist, muss er in der Tabelle untertypen vorhanden sein
			if (pkeyAct.typeKey.untertyp.isContentEmpty() == false)
				if (count("untertypen", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { pkeyAct.typeKey.hauptTypeKey.haupttyp, pkeyAct.typeKey.untertyp }, 1) == 0) {
					setReturnCode(99);
					setMessageText("U-Typ " + pkeyAct.typeKey.untertyp.toString().trim() + " nicht vorhanden.");
					return putResp;
				}

			if (freeItemData.rubrik.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Rubrik erforderlich.");
				return putResp;
			}

			// Rubriken auf gültigkeit prüfen
			if (count("rubrik", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { freeItemData.rubrik }, 1) == 0) {
				setReturnCode(99);
				setMessageText("Rubrik " + freeItemData.rubrik.toString().trim() + " nicht vorhanden.");
				return putResp;
			}

			// Ohne Laptop-Sync kein Laptop-Pflichtfeld
			if (freeItemData.laptopsyncfeld.isFalse()) {
				freeItemData.laptoppflichtfeld.setContent(0);
			}

		}

		DtaFreeItem rootItemCurrent = getRootFreeItem(pkeyAct);

		if (clientver.equals("IWRT") == true) {
			DtaRubrik rubrik = getRubrik(pkeyAct.typeKey.hauptTypeKey.manHH, freeItemData.rubrik.getContent());

			if (rootItemCurrent != null) {
				// Wenn Freifeld bereits vorhanden in anderer (H)Typengruppe, dann prüfen, ob die Einstellungen kompatibel sind
				DtaRubrik rootRubrik = getRubrik(rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH, rootItemCurrent.data.rubrik.getContent());
				if (!Methods.checkFIDIsCompatible(freeItemData, rootRubrik, rootItemCurrent.data, rubrik)) {
					setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
							" existiert bereits mit anderen Einstellungen (" +
							rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
							rootItemCurrent.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
							rootItemCurrent.pKey.typeKey.untertyp.getContent() + ").");
					setReturnCode(99);
					return putResp;
				}
			}

			// Bei allen anderen Freifeldern gleichen Namens prüfen, ob die Einstellungen kompatibel sind
			List<DtaFreeItem> freeItemList = new ArrayList<DtaFreeItem>(getUpdateChildFreeItems(pkeyAct));
			if (freeItemList.size() > 0) {
				DtaFreeItem item0 = freeItemList.get(0);
				DtaRubrik rubrikData0 = getRubrik(item0.pKey.typeKey.hauptTypeKey.manHH, item0.data.rubrik.getContent());
				if (freeItemList.size() > 1) {
					for (DtaFreeItem itemi : freeItemList.subList(1, freeItemList.size())) {
						DtaRubrik rubrikDatai = getRubrik(itemi.pKey.typeKey.hauptTypeKey.manHH, itemi.data.rubrik.getContent());
						if (!Methods.checkFIDIsCompatible(item0.data, rubrikData0, itemi.data, rubrikDatai)) {
							setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
									" existiert bereits mit unterschiedlichen Einstellungen (" +
									item0.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
									item0.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
									item0.pKey.typeKey.untertyp.getContent() + "-" +
									item0.pKey.name.toString().trim() + " <> " +
									itemi.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
									itemi.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
									itemi.pKey.typeKey.untertyp.getContent() + "-" +
									itemi.pKey.name.toString().trim() + ").");
							setReturnCode(99);
							return putResp;
						}
					}
				}

				// Trotz Existenz gleicher Freifelder ist das neue Freifeld nur dann zulässig,
				// wenn es mit den vorhandenen kompatibel ist
				DtaRubrik rubrikDataXX = getRubrik(pkeyAct.typeKey.hauptTypeKey.manHH, freeItemData.rubrik.getContent());
				if (!Methods.checkFIDIsCompatible(item0.data, rubrikData0, freeItemData, rubrikDataXX)) {
					setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
							" existiert bereits mit anderen Einstellungen (" +
							item0.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
							item0.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
							item0.pKey.typeKey.untertyp.getContent() + ").");
					setReturnCode(99);
					return putResp;
				}

			}
			sql.executeUpdate("insert into freeitemsdef " + putReq.getInsertString(), new Object[] { putReq });
			setMessageText("Freifeld " + ((DtaFreeItemPKey) putReq.getPKeyZeile(0)).name.toString().trim() + " angelegt.");

			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, null, freeItemData,0, getMessageText());

			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else if (clientver.equals("IUPD") == true) {
			if (rootItemCurrent == null) {
				throw new Exception("Freifeld " + pkeyAct.name.toString().trim() + " nicht gefunden.");
			}
			B3AbstractDataGroupItem old = get("freeitemsdef", pkeyAct, freeItemData.getClass());
			if (sql.executeUpdate("update freeitemsdef set " + freeItemData.getUpdateString() + " where " + pkeyAct.getWhereString(), new Object[] { freeItemData, pkeyAct }) <= 0) {
				throw new Exception("Freifeld " + pkeyAct.name.toString().trim() + " nicht gefunden.");
			}
			setMessageText("Freifeld " + pkeyAct.name.toString().trim() + " geändert.");
			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, old, freeItemData, 0, getMessageText());
			if (rootItemCurrent.data.bezeichnung.isContentEqual(freeItemData.bezeichnung) == false ||
				rootItemCurrent.data.datatyp.isContentEqual(freeItemData.datatyp) == false ||
				rootItemCurrent.data.len.isContentEqual(freeItemData.len) == false ||
				rootItemCurrent.data.scale.isContentEqual(freeItemData.scale) == false ||
				rootItemCurrent.data.withthousandseparator.isContentEqual(freeItemData.withthousandseparator) == false ||
				rootItemCurrent.data.withleadingzeroes.isContentEqual(freeItemData.withleadingzeroes) == false ||
				rootItemCurrent.data.blankwhenzeroes.isContentEqual(freeItemData.blankwhenzeroes) == false ||
				rootItemCurrent.data.withsign.isContentEqual(freeItemData.withsign) == false ||
				rootItemCurrent.data.keyformat.isContentEqual(freeItemData.keyformat) == false ||
				rootItemCurrent.data.fillchar.isContentEqual(freeItemData.fillchar) == false ||
				rootItemCurrent.data.alignment.isContentEqual(freeItemData.alignment) == false ||
				rootItemCurrent.data.dateformat.isContentEqual(freeItemData.dateformat) == false ||
				rootItemCurrent.data.numtyp.isContentEqual(freeItemData.numtyp) == false ||
				rootItemCurrent.data.aufteilung.isContentEqual(freeItemData.aufteilung) == false) {

				// Alle Freifelder dieses Namens im Mandanten ebenfalls aktualisieren,
				// wenn sich eine der obigen Einstellungen geändert hat
				String kk = Methods.getBucKrWhere("", rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, true);
				List<DtaFreeItem> freeItemList = new ArrayList<DtaFreeItem>();
				DtaFreeItem dataBlanko = new DtaFreeItem();
				ResultSet rs = sql.executeQuery("select " + dataBlanko.getSelectString() + " from freeitemsdef where mandant=? " + kk + " and name=? ", new Object[] { rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.mandant,rootItemCurrent.pKey.name });
				try {
					while (rs.next()) {
						DtaFreeItem freeItem = new DtaFreeItem();
						freeItem.setContent(rs);
						freeItemList.add(freeItem);
					}
				} finally {
					sql.close(rs);
				}
				int anz = sql.executeUpdate("update freeitemsdef set bezeichnung=?, datatyp=?, len=?, scale=?, withthousandseparator=?, withleadingzeroes=?, blankwhenzeroes=?, withsign=?, keyformat=?, fillchar=?, alignment=?, dateformat=?, numtyp=?, aufteilung=? where mandant=? " + kk + " and name=? ",
						new Object[]{freeItemData.bezeichnung,freeItemData.datatyp,freeItemData.len,freeItemData.scale,freeItemData.withthousandseparator,freeItemData.withleadingzeroes,
							freeItemData.blankwhenzeroes,freeItemData.withsign,freeItemData.keyformat,freeItemData.fillchar,freeItemData.alignment,freeItemData.dateformat,freeItemData.numtyp,freeItemData.aufteilung,rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.mandant,rootItemCurrent.pKey.name});

				if (anz>1) {
					setMessageText(anz + " Freifelder " + pkeyAct.name.toString().trim() + " geändert.");
					for (DtaFreeItem freeItem : freeItemList) {
						DtaFreeItem oldData = getFreeItemsDef(freeItem.pKey);
						// Journal schreiben ...
						journalWorker.add("FIDPUT", clientver, freeItem.pKey.getMandant(), freeItem.pKey.getBucKr(), user, freeItem.pKey, freeItem.data, oldData != null ? oldData.data : null, 0, getMessageText());
					}
					incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
				}
			}
			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else if (clientver.equals("IDEL") == true) {
			sql.executeUpdate("delete from freeitemsdef where " + pkeyAct.getWhereString(), new Object[] { pkeyAct });
			setMessageText("Freifeld " + pkeyAct.name.toString().trim() + " gelöscht.");
			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, freeItemData, null, 0, getMessageText());
			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else {
			setReturnCode(98);
			return putResp;
		}

	}

	/**
	 * Prüfen, ob eine bestimmte Freifeldnummer bereits vergeben ist. Hierbei gibt es folgende
	 * Varianten:
	 * <li>
	 * <ul><b>Freifeldnummer</b> ist <code>0</code>, dann ist diese OK und muss nicht eindeutig sein.</ul>
	 * <ul>Freifeldnummer ist größer <code>0</code>, dann muss diese je Mandant eindeutig sein, wenn kein H-Typ angegeben wurde,
	 * <b>oder</b> je Mandant/Haupttyp eindeutig sein, wenn kein Untertyp angegeben wurde, <b>oder</b>
	 * je Mandant/Haupttyp/Untertyp eindeutig sein, wenn ein Untertyp angegeben wurde.</ul>
	 * </li>
	 *
	 * @param pKey Referenz auf Primär-Key Freifeld
	 * @param suchfeldnr Freifeldnummer
	 * @return Freifeldnummer ist in Ordnung
	 * @throws SQLException Bei Datenbankfehler
	 */
	private boolean checkFreeItemSuchfeldNrIsOk(DtaFreeItemPKey pKey, B2DataElementIntegerItem suchfeldnr) throws SQLException {
		// Wenn 0, dann OK
		if (suchfeldnr.getContent()==0)
			return true;

		final String kk = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, true);

		// Wenn kein Typ bzw. Haupttyp angegeben, dann Prüfung je Mandant
		ResultSet rs;
		if (pKey.typeKey.hauptTypeKey.haupttyp.getContent().trim().length()==0)
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
					+ kk + " and (name<>? and suchfeldnr=?)", new Object[] {
				pKey.typeKey.hauptTypeKey.manHH.mandant,
				pKey.name, suchfeldnr });

		// Oder wenn kein Untertyp angegeben dann Prüfung je Haupttyp bzw. je Haupttyp und H-Typ " "
		else if (pKey.typeKey.untertyp.getContent().trim().length()==0)
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
								+ kk + " and name<>? and (haupttyp=' ' or haupttyp=?) and suchfeldnr=?", new Object[] {
					pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name,
					pKey.typeKey.hauptTypeKey.haupttyp,
					suchfeldnr });

		// Sonst Prüfung je Haupttyp und Untertyp, je Haupttyp und Untertyp " " sowie je H-Typ " "
		else
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
								+ kk + " and name<>? and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=? ))) and suchfeldnr=? ", new Object[] {
					pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name,
					pKey.typeKey.hauptTypeKey.haupttyp,
					pKey.typeKey.untertyp,
					suchfeldnr });

		// 0 Datensätze gefunden, dann nummer noch frei
		try {
			if (rs.next())
				return rs.getInt(1)==0;
		} finally {
			sql.close(rs);
		}
		return true;
	}

	/**
	 * Die Funktion HISPUT schreibt neue Datensätze in die Historientabelle. Es wird genau 1 Datensatz
	 * je Funktionsaufruf geschrieben.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IWRT)
	 * @param user Benutzer
	 * @return B2DataItem
	 */
	private B2DataItem hisput(B2ByteBuffer b3ByteBuffer, String clientver, String user) {
		B3MessagePutRequest putReq;
		B3MessagePutResponse putResp;
		putReq = MessageFactory.newPutReq(MessageFactory.putHisReq, this);
		putResp = MessageFactory.newPutResp(MessageFactory.putHisResp);
		putReq.liesDich(b3ByteBuffer);
		//Zeitstempel neu erzeugen
		DtaHisPKey hisPKey = (DtaHisPKey) putReq.getPKeyZeile(0);
		hisPKey.zeitstempel.fromExternalString(Methods.getCurrentDateTime());
		putResp.data.copyFrom(putReq.getDataZeile(0));
		// Kein Journal !!!
		if (clientver.equals("IWRT") == true) {
			sql.executeUpdate("insert into historie " + putReq.getInsertString(), new Object[] { putReq });
			return putResp;
		} else {
			setReturnCode(98);
			return putResp;
		}
	}

	/**
	 * Die Funktion HISQRY führt Abfragen in der Historientabelle durch. Es werden höchstens so viele
	 * Datensätze gelesen, wie die Antwort Zeilen hat, absteigend nach Zeitstempel.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IQRY, ICNT)
	 * @return B2DataItem
	 * @throws SQLException Bei Datenbankfehler
	 */
	private B2DataItem hisqry(B2ByteBuffer b3ByteBuffer, String clientver) throws SQLException {
		B3MessageQryRequest qryReq;
		B3MessageQryResponse qryResp;
		DtaInvPKey pKey;
		int anzahl = 0;
		qryReq = MessageFactory.newQryReq(MessageFactory.qryHisReq, new B3MessageListener[] { this });
		qryReq.liesDich(b3ByteBuffer);
		pKey = new DtaInvPKey();
		pKey.copyFrom(((DtaHisSKey01) qryReq.sKey).invPkey);
		// auf Auflistung UND auf count prüfen, je nachdem wird dann Response anders aufgebaut
		if (clientver.equals("IQRY") == true) {
			qryResp = MessageFactory.newQryResp(MessageFactory.qryHisResp);
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(qryResp.zeile.length) + qryResp.getSelectString() + "from historie where mandant=? and haushalt=? and nummer=? and zeitstempel<?  " + ((DtaHisSKey01) qryReq.sKey).whereKlausel.toString().trim() + sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel desc", qryResp.zeile.length), new Object[] { pKey, B2Convert.fill(qryReq.token.toString().trim(), 18) });
			try {
				while (anzahl < qryResp.zeile.length && rs.next()) {
					qryResp.getZeile(anzahl).setContent(rs);
					qryResp.token.setContent(((DtaHis) qryResp.getZeile(anzahl)).pKey.zeitstempel.toString());
					anzahl++;
				}
				qryResp.count.setContent(anzahl);
			} finally {
				sql.close(rs);
			}
			return qryResp;
		} else if (clientver.equals("ICNT") == true) {
			qryResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			ResultSet rs = sql.executeQuery("select count(*) from historie where mandant=? and haushalt=? and nummer=? " + ((DtaHisSKey01) qryReq.sKey).whereKlausel.toString().trim(), new Object[] { pKey });
			try {
				if (rs.next()) {
					((DtaCountData) qryResp.getZeile(0)).count.setContent(rs.getInt(1));
					qryResp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
			return qryResp;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	/*
	 * IQRY,IQRW,IQRA,ICNT (Historie)
	 */
	private B2DataItem hidqry(B2ByteBuffer bb, String msgid) throws SQLException
	{
		B3MessageQryRequest rq = null;
		B3MessageQryResponse dp = null;
		/**
		 * Detailhistorie eines Inventars
		 */
		if (msgid.equals("IQRY"))
		{
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);
			int i = 0;
			String selectSql = "select " +
					sql.getSelectPrefix(dp.zeile.length) +
					dp.getSelectString() +
					"from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?" +
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel, lfdnr desc ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql,
						new Object[]{
								rq.sKey,
								rq.token.toString().trim()
						});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/*
		 * Querybuilder
		 */
		else if (msgid.equals("IQRW")){
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);

			B2DataElementKeyItem bedat = new B2DataElementKeyItem(18);
			bedat.setDbFieldName("zeitstempel");
			B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);
			lfdnr.setDbFieldName("lfdnr");
			// Token: Zeitstempel (18) + lfdnr (4)
			String token = rq.token.toString().trim();
			if( token.length()>=18 )
				bedat.fromExternalString(token.substring(0, 18));
			if( token.length()>=22 )
				lfdnr.fromExternalString(token.substring(18, 22));

			int i = 0;
			String selectSql=
					"select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from hisdetail where mandant=? and haushalt=? and nummer=? and (zeitstempel<? or (zeitstempel=? and lfdnr>?))"+
					((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim()+
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel desc, lfdnr ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql,
						new Object[]{
								((DtaHisSKey01)rq.sKey).invPkey,
								bedat,
								bedat,
								lfdnr
						});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() ) break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.zeitstempel.toString() +
							((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * auf Alle Inventare
		 */
		else if (msgid.equals("IQRA")) {
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);

			B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);
			nummer.setDbFieldName("nummer");
			B2DataElementKeyItem bedat = new B2DataElementKeyItem(18);
			bedat.setDbFieldName("zeitstempel");
			B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);
			lfdnr.setDbFieldName("lfdnr");
			// Token: Nummer (30) + Zeitstempel (18) + lfdnr (4)
			String token = rq.token.toString().trim();
			if( token.length()>=30 )
				nummer.fromExternalString(token.substring(0, 30));
			if( token.length()>=48 )
				bedat.fromExternalString(token.substring(30, 48));
			if( token.length()>=52 )
				lfdnr.fromExternalString(token.substring(48, 52));

			int i = 0;
			String selectSql2=
					"select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from hisdetail where mandant=? and haushalt=? and (nummer>? or nummer=? and (zeitstempel>? or (zeitstempel=? and lfdnr>?)))"+
					((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim()+
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel, lfdnr ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql2,
					new Object[]{
							((DtaHisSKey01)rq.sKey).invPkey.manHH,
							nummer,
							nummer,
							bedat,
							bedat,
							lfdnr
					});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(
								((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.invPKey.nummer.toInternalString() +
								((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.zeitstempel.toString() +
								((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Anzahl der Einträge in der Historie bestimmen
		 */
		else if (msgid.equals("ICNT")) {
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rq.liesDich(bb);

			ResultSet rs = sql.executeQuery("select count(*) from hisdetail where mandant=? and haushalt=? and nummer=? " +
				((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim(),
				new Object[]{
					((DtaHisSKey01)rq.sKey).invPkey
				});
			try {
				if( rs.next() ){
					((DtaCountData)dp.getZeile(0)).count.setContent(rs.getInt(1));
					dp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

	/**
	 * Inventar lesen bzw. neue Inventarnummer bilden
	 *
	 * @throws Exception 
	 */
	private B2DataItem invget(B2ByteBuffer bb, String msgid, String msgart) throws Exception
	{
		B3MessageGetRequest rq;
		B3MessageGetResponse dp;
		/*
		 * Inventar lesen
		 */
		if (msgid.equals("IANZ") || msgid.equals("IAEN") || msgid.equals("IRFR")) {
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey)rq.pKey).manHH);

			DtaInvPKey pKey = (DtaInvPKey) rq.pKey;
			DtaInv inv = (DtaInv) dp.data;
			DtaInvData data = inv.data;
			IInvNumFormatter fmt = (IInvNumFormatter) pKey.nummer.getFormatter();
			if( !fmt.isValidInvNr(pKey.nummer.toString().trim()) ) {
				setMessageText(fmt.getLastError());
				setReturnCode(96);
				return dp;
			}
			pKey.nummer.fromExternalString(fmt.formatOutput(pKey.nummer.getContent()));
			String selectSql;
			ResultSet rs;
			if (pKey.manHH.haushalt.toString().equals("0000")) {
				selectSql = "select " +
						dp.getSelectString() +
						"from inventar_view where mandant=? and nummer=? ";
				rs = sql.executeQuery(selectSql,
						new Object[]{
								pKey.manHH.mandant,
								pKey.nummer
						});
			}
			else{
				selectSql = "select " +
						dp.getSelectString() +
						"from inventar_view where " +
						rq.pKey.getWhereString();
				rs = sql.executeQuery(selectSql,
						new Object[]{
						rq.pKey
						});
			}
			try {
				if (!rs.next()) {
					setReturnCode(1); /* satz nicht da */
					setMessageText("Inventar nicht gefunden.");
					return dp;
				}
				dp.setContent(rs);
				if( rs.next() ){
					setReturnCode(99);
					setMessageText("Zugriff inventar nicht eindeutig.");
				}

				if( !checkBerechtigungInventar(msgart, inv.pKey, data) ) {
					setReturnCode(2); /* keine Berechtigung */
					return dp;
				}
				if(	msgid.equals("IRFR")
						&& inv.data.abinummer.isContentEmpty()
						) {
					DtaPerm perm = getPerm(getPermissionMap(pKey.manHH.getMandant(), msgart), inv.pKey.manHH);
					if (perm != null
							&& perm.data.p_online.getContent() > 1) {
						// Inventar reorganisieren und Historie schreiben
						User user = getUser(inv.pKey.manHH.mandant.toString().trim(), msgart);
						DtaInv copy = (DtaInv) inv.clone();
						copy.data.fremdschluessel.setDbFieldName(null);
						copy.data.datumErfassung.setDbFieldName(null);
						copy.data.datumLetzteInventur.setDbFieldName(null);
						if (reorgInventar(user, copy.pKey, copy.data, true)) {
							writeHistorie(
									"IUPD", null,
									inv.pKey,
									copy.data,
									inv.data,
									user,
									copy.data.historyComment.toString().trim(),
									null,
									null,
									null);
							incCacheVersion(inv.pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
							// durch neue Daten ersetzen
							((DtaInv) dp.data).data.copyFrom(copy.data);
						}
					}
				}
			} finally {
				sql.close(rs);
			}
			return dp;
		}
		/*
		 * Inventar über Mandant und Nummer prüfen
		 */
		else if (msgid.equals("ITST")) {
			Object[] o;
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvNumResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey) rq.pKey).manHH);

			String selectSql = "select "
					+dp.getSelectString()+
					" from inventar_view where mandant=? and nummer=? ";
			o = new Object[]{
								((DtaInvPKey) rq.pKey).manHH.mandant,
								((DtaInvPKey) rq.pKey).nummer
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try{
				if( rs.next() ){
					dp.data.setContent(rs);
					setReturnCode( 0 ); /* ok */
				}
				else
					setReturnCode( 1 ); /* satz nicht da */
			} finally {
				sql.close(rs);
			}
		}
		/*
		 * Neue Inventarnummer bilden
		 */
		else if (msgid.equals("INUM")) {
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvNumResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey) rq.pKey).manHH);

			try {
				((DtaInvPKey) dp.data).copyFrom(rq.pKey);
				((DtaInvPKey) dp.data).nummer.fromExternalString(
						Methods.createNewNumber(sql, (DtaInvPKey) rq.pKey, null, true, true)
				);
			} catch( Exception ex ){
				Throwable th = B2Protocol.getInstance().error(ex);
				setReturnCode(99);
				setMessageText(th.getMessage());
			}
		}
		/*
		 * Get auf Fremdschlüssel
		 */
		else if (msgid.equals("IANF")){
			rq = MessageFactory.newGetReq(MessageFactory.getInvFremdReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvFremdResp);
			rq.liesDich(bb);

			DtaInvFremdSKey sKey = (DtaInvFremdSKey) rq.pKey;
			String selectSql = "select "
					+ dp.getSelectString()
					+ " from inventar_view where "
					+ sKey.getWhereString();
			ResultSet rs = sql.executeQuery(selectSql, new Object[]{
					sKey
			});
			try {
				if( rs.next() ){
					dp.data.setContent(rs);
					setReturnCode( 0 ); /* ok */
				} else {
					setMessageText("Inventar mit Fremdschlüssel " + sKey.fremdschluessel.toString().trim() + " nicht gefunden.");
					setReturnCode(1); /* satz nicht da */
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

	private B2DataItem invtmpqry(B2ByteBuffer bb, String msgid) throws SQLException
	{
		B3MessageQryRequest rq = null;
		B3MessageQryResponse dp = null;
		/**
		 * Inventarliste vom Eingabetemp
		 */
		if (msgid.equals("IQRY")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaGangPKey)rq.sKey).abikey.manHH);

			String selectSql = "select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from inventartmp where "+rq.sKey.getWhereString()+" and nummer>? "+
					sql.getSelectSuffix("nummer", dp.zeile.length);
			o = new Object[]{
				rq.sKey,
				B2Convert.fill(rq.token.toString().trim(), 30)
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				int i = 0;
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaInvTmp)dp.getZeile(i)).pKey.nummer.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Inventarliste vom Eingabetemp die neuen Inventare sind
		 */
		else if (msgid.equals("IQNE")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpNewReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaAbiStammPKey)rq.sKey).manHH);

			DtaInvTmp itm = new DtaInvTmp();

			String selectSql = "select "+sql.getSelectPrefix(dp.zeile.length)+itm.getSelectString("i")+
" from ergebnisliste e1 left outer join inventartmp i "+
"on e1.mandant=i.mandant and e1.haushalt=i.haushalt and e1.abinummer=i.abinummer and e1.gangnr=i.gangnr and e1.nummer=i.nummer "+
"where not i.nummer is null and "+
rq.sKey.getWhereString("e1")+" and e1.gangnr>'000' and e1.gangnr<'999' and e1.neu='X' " +
"and exists(select 1 from ergebnisliste e2 where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer and e2.gangnr='999' and chkignore='X' and chkfertig='X')"+
" and e1.nummer>? "+
sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", dp.zeile.length);

			o = new Object[]{
				rq.sKey,
				B2Convert.fill(rq.token.toString().trim(), 30)
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				int i = 0;
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaInvTmp)dp.getZeile(i)).pKey.nummer.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Anzahl der neuen Inventare
		 */
		else if (msgid.equals("NCNT")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpNewReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaAbiStammPKey)rq.sKey).manHH);

			String selectSql = "select count(*) from ergebnisliste e1 "+
										"where e1.mandant=? and e1.haushalt=? and e1.abinummer=? and e1.gangnr='999' and  e1.chkignore='X' and e1.chkfertig='X' " +
										"and exists(select 1 from ergebnisliste e2 where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer and neu='X')";
			o = new Object[]{ rq.sKey };
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				if( rs.next() ){
					dp.count.setContent(1);
					((DtaCountData)dp.getZeile(0)).count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

    private B2DataItem invtmpget(B2ByteBuffer buf, String cmd, String nutzer)
			throws SQLException {
		ResultSet rs;
        DtaInvPKey invPKey;

		B3MessageGetRequest req = MessageFactory.newGetReq(
				MessageFactory.getInvTmpReq, this);
		B3MessageGetResponse res = MessageFactory.newGetResp(
				MessageFactory.getInvTmpResp);
		/*
		 * getInvTmp - INVENTARTMP einlesen (IANZ, IANI)
		 * 
		 * Response: INVENTARTMP-Datensatz falls ein Datensatz gefunden wurde. Falls
		 * kein Datensatz gefunden wurde, werden die Daten aus der Zaehlliste (IANZ)
		 * bzw. der Ergebnisliste (IANI) ermittelt.
		 * 
		 * Anschliessend wird die Berechtigung des Anwenders fuer die
		 * INVENTAR-Daten geprueft.
		 */
		req.liesDich(buf);
        setInvNumFormatter(((DtaZaehlListePKey) req.pKey).gangkey.abikey.manHH);
		if (!cmd.equals("IANZ") && !cmd.equals("IANI")) {
			setReturnCode(98);
            return res;
        }
		IInvNumFormatter f=(IInvNumFormatter)((DtaZaehlListePKey) req.pKey).nummer.getFormatter();
		if(!f.isValidInvNr(((DtaZaehlListePKey) req.pKey).nummer.toString().trim())) {
			setMessageText(f.getLastError());
			setReturnCode(96);
			return res;
		}
		rs = sql.executeQuery("select " + res.data.getSelectString()
							+ " from inventartmp where " + req.pKey.getWhereString(), new Object[]{req.pKey});
		try {
			if (!rs.next()) {
				// Inventartmp-Datensatz nicht vorhanden => soll/ist uebergeben
				DtaZaehlListePKey zaehlListePKey = (DtaZaehlListePKey) req.pKey;
				/* Zaehldaten aus Zaehlliste lesen */
				if (cmd.equals("IANZ")) {
					DtaZaehlListeData zaehlListeData = new DtaZaehlListeData();
					ResultSet rsZaehl = sql.executeQuery("select " + zaehlListeData.getSelectString()
								+ " from zaehlliste where " + zaehlListePKey.getWhereString(),
							new Object[]{zaehlListePKey});
					try {
						if (rsZaehl.next()) {
                            zaehlListeData.setContent(rsZaehl);
                            invPKey = new DtaInvPKey();
                            invPKey.manHH.copyFrom(zaehlListePKey.gangkey.abikey.manHH);
                            invPKey.nummer.copyFrom(zaehlListePKey.nummer);
                            DtaInvTmpData invTmpData = (DtaInvTmpData) res.data;
                            ResultSet rsInv = sql.executeQuery("select " + invTmpData.getSelectString()
                                    + " from inventar_view where " + invPKey.getWhereString(),
                                    new Object[]{invPKey});
                            try {
                                if (rsInv.next()) {
                                    invTmpData.setContent(rsInv);
                                    if (zaehlListeData.istgebaeude.isContentEmpty()) {
                                        invTmpData.gebaeude.copyFrom(zaehlListeData.sollgebaeude);
                                        invTmpData.etage.copyFrom(zaehlListeData.solletage);
                                        invTmpData.raum.copyFrom(zaehlListeData.sollraum);
                                        invTmpData.menge.copyFrom(zaehlListeData.sollmenge);
                                    } else {
                                        invTmpData.gebaeude.copyFrom(zaehlListeData.istgebaeude);
                                        invTmpData.etage.copyFrom(zaehlListeData.istetage);
                                        invTmpData.raum.copyFrom(zaehlListeData.istraum);
                                        invTmpData.menge.copyFrom(zaehlListeData.istmenge);
                                    }
                                    invTmpData.einheit.copyFrom(zaehlListeData.einheit);
                                    if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
                                        setReturnCode(2);
                                    }
								} else {
                                    setReturnCode(1);
                                    setMessageText("Inventur-Daten zu Inventar "
                                                    + invPKey.nummer.toString()
                                                    + " nicht gefunden.");
                                }
                            } finally {
                                sql.close(rsInv);
                            }
						} else {
                            setReturnCode(1);
                            setMessageText("Z\u00e4hldaten zu Inventar "
                                            + zaehlListePKey.nummer.toString()
							+ " nicht gefunden.");
						}
					} finally {
                        sql.close(rsZaehl);
					}
				} else if (cmd.equals("IANI")) {
                    DtaErgListe ergListe = new DtaErgListe();
                    ergListe.pKey.abikey.copyFrom(zaehlListePKey.gangkey.abikey);
					// Versuch 1 - suche Ergebnisliste mit Gangnummer
					ergListe.pKey.gangnr.copyFrom(zaehlListePKey.gangkey.gangnr);
                    ergListe.pKey.nummer.copyFrom(zaehlListePKey.nummer);
					ResultSet rsErg = sql.executeQuery("select "
									+ ergListe.data.getSelectString()
									+ " from ergebnisliste where "
                                    + ergListe.pKey.getWhereString() + " and chkabgang<>'U'",
                            new Object[]{ergListe.pKey});
					try {
						boolean found = rsErg.next();
						if (!found) {
							// Versuch 2 - suche Ergebnisliste mit Gangnummer 000
							sql.close(rsErg);
							ergListe.pKey.gangnr.setContent("000");
							rsErg = sql.executeQuery("select "
									+ ergListe.data.getSelectString()
									+ " from ergebnisliste where "
									+ ergListe.pKey.getWhereString(),
                                    new Object[]{ergListe.pKey});
							found = rsErg.next();
						}
						if (found) {
                            ergListe.data.setContent(rsErg);
                            DtaInvTmp invTmp = new DtaInvTmp();
                            invTmp.pKey.copyFrom(zaehlListePKey);
							ResultSet rsInv = sql.executeQuery("select "
											+ invTmp.data.getSelectString()
											+ " from inventar_view "
											+ "where mandant=? and haushalt=? and "
											+ "nummer=?", new Object[]{invTmp.pKey.gangkey.abikey.manHH,
                                            invTmp.pKey.nummer});
							try {
								if (rsInv.next()) {
                                    invTmp.data.setContent(rsInv);
                                    invPKey = new DtaInvPKey();
                                    invPKey.manHH.copyFrom(zaehlListePKey.gangkey.abikey.manHH);
									DtaInvTmpData invTmpData = new DtaInvTmpData();
                                    invTmpData.setContent(rsInv);
                                    invTmp.data.gebaeude.copyFrom(ergListe.data.gebaeude);
                                    invTmp.data.etage.copyFrom(ergListe.data.etage);
                                    invTmp.data.raum.copyFrom(ergListe.data.raum);
                                    invTmp.data.menge.copyFrom(ergListe.data.menge);
                                    invTmp.data.einheit.copyFrom(ergListe.data.einheit);
									// noch Abgang eintragen (falls vorhanden)
									if (ergListe.data.chkabgang
											.toString().equals("A")) {
                                        invTmp.data.kzAbgang.copyFrom(ergListe.data.chkabgang);
                                        invTmp.data.grundabgang.copyFrom(
												ergListe.data.grundabgang);
									} else {
                                        invTmp.data.kzAbgang.setContent("");
                                        invTmp.data.grundabgang.setContent("");
									}
                                    invTmp.data.datumAbgang.setContent("");
                                    sql.executeUpdate("insert into inventartmp " + invTmp.getInsertString(),
                                            new Object[]{invTmp});
									/* Fotoseite(n) kopieren */
									copyFoto(invTmp.pKey);
									if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
                                        res.data.copyFrom(invTmp.data);
                                        setReturnCode(2);
									} else {
										res.data.copyFrom(invTmp.data);
									}
								} else {
                                    setReturnCode(1);
                                    setMessageText("Inventar "
                                                    + ((DtaZaehlListePKey) req.pKey).nummer.toString()
                                                    + " nicht gefunden.");
								}
							} finally {
								sql.close(rsInv);
							}
						} else {
                            setReturnCode(1);
                            setMessageText("Inventur-Daten zu Inventar "
                                            + ergListe.pKey.nummer.toString()
                                            + " nicht gefunden.");
						}
					} finally {
                        sql.close(rsErg);
					}
				}
			} else {
				/* Inventartmp-Datensatz vorhanden => Berechtigung pruefen */
				DtaInvTmpData invTmpData = (DtaInvTmpData) res.data;
				invTmpData.setContent(rs);
				invPKey = new DtaInvPKey();
				invPKey.manHH.copyFrom(((DtaZaehlListePKey) req.pKey).gangkey.abikey.manHH);
				if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
					setReturnCode(2);
				}
			}
		} finally {
            sql.close(rs);
		}

		return res;
	}

	/*
	 * invtmpput
	 */
	private B2DataItem invtmpput(B2ByteBuffer buf, String cmd, String nutzer) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvTmpReq,
                this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);

		/*
		 * putInvTmp - INVENTARTMP schreiben bzw. pruefen
		 * IWRI - neuer Datensatz
		 * IUPI, IUPN - Datensatz aendern bzw. anlegen
		 * CHKI, CHKN - Datensatz pruefen
		 * IUPL - Datensatz schreiben
		 */

		req.liesDich(buf);

		setInvNumFormatter(
				((DtaZaehlListePKey) req.getPKeyZeile(0)).gangkey.abikey.manHH);
        if (cmd.equals("IWRI")) {
			DtaZaehlListePKey pk = (DtaZaehlListePKey) req.getPKeyZeile(0);
			DtaInvTmpData d = (DtaInvTmpData) req.getDataZeile(0);
			DtaInvTmp invTmp = insertInventarTmp(getUser(
					pk.gangkey.abikey.manHH.mandant.toString().trim(),
					nutzer), cmd, pk, d);
			if (invTmp != null) {
				((DtaInvTmp) res.data).pKey.copyFrom(invTmp.pKey);
				((DtaInvTmp) res.data).data.copyFrom(invTmp.data);
			}
		} else if (cmd.equals("IUPI") || cmd.equals("IUPN") || cmd.equals("CHKI")
				|| cmd.equals("CHKN")) {
			boolean insertNew = false;
			DtaZaehlListePKey pk = (DtaZaehlListePKey) req.getPKeyZeile(0);
			DtaInvTmpData d = (DtaInvTmpData) req.getDataZeile(0);
			if (!checkFremdschluessel(cmd, pk, d)) {
				((DtaInvTmp) res.data).pKey.copyFrom(pk);
				((DtaInvTmp) res.data).data.copyFrom(d);
				return res;
			}
            DtaInvTmpData dbData = new DtaInvTmpData();
            DtaInvData invData = null;
            ResultSet rs = sql.executeQuery("select " + dbData.getSelectString()
									+ "from inventartmp where " + pk.getWhereString(), new Object[]{pk});
			try {
				if (rs.next()) {
                    dbData.setContent(rs);
				} else {
				    if (cmd.equals("IUPI")) {
                        invData = new DtaInvData();
                        invData.fremdschluessel.setDbFieldName(null);
                        ResultSet rsInv = sql.executeQuery("select " + invData.getSelectString()
										+ " from inventar where mandant=? and nummer=?",
                                new Object[]{pk.gangkey.abikey.manHH.mandant, pk.nummer});
						try {
							if (rsInv.next()) {
                                invData.setContent(rsInv);
                                dbData.copyFrom(invData);
								if (d.menge.isContentZero())
                                    dbData.menge.copyFrom(d.menge);
								insertNew = true;
							} else {
                                setMessageText("Inventargut " + pk.nummer.toString().trim()
												+ " nicht vorhanden.");
                                setReturnCode(1);
                                ((DtaInvTmp) res.data).pKey.copyFrom(pk);
                                ((DtaInvTmp) res.data).data.copyFrom(d);
								return res;
							}
						} finally {
                            sql.close(rsInv);
						}
					} else {
                        setMessageText("Inventargut " + pk.gangkey.abikey.abinummer.toString().trim()
										+ "/" + pk.gangkey.gangnr.toString().trim() + "/"
										+ pk.nummer.toString().trim() + " nicht vorhanden.");
                        setReturnCode(1);
                        ((DtaInvTmp) res.data).pKey.copyFrom(pk);
                        ((DtaInvTmp) res.data).data.copyFrom(d);
						return res;
					}
				}
			} finally {
                sql.close(rs);
			}

			DtaInvPKey inv_pk = new DtaInvPKey();
			inv_pk.manHH.copyFrom(pk.gangkey.abikey.manHH);
			inv_pk.nummer.copyFrom(pk.nummer);
            DtaInvData neu = new DtaInvData();
            neu.copyFrom(d);

			if (invData == null) {
				/* Inventar-Datensatz lesen (falls vorhanden) */
				invData = new DtaInvData();
				invData.fremdschluessel.setDbFieldName(null);
				ResultSet rsInv = sql.executeQuery("select " + invData.getSelectString()
								+ " from inventar where mandant=? and nummer=?",
						new Object[]{pk.gangkey.abikey.manHH.mandant, pk.nummer});
				try {
					if (rsInv.next()) {
						invData.setContent(rsInv);
					} else {
						invData = null;
					}
				} finally {
					sql.close(rsInv);
				}
			}

			/* Vergleichsdaten: bei CHKI aus Inventar, sonst aus Inventartmp */
			DtaInvData alt = new DtaInvData();
			if (cmd.equals("CHKI")) {
				alt.copyFrom(invData);
			} else {
				alt.copyFrom(dbData);
			}
			User user = getUser(inv_pk.manHH.mandant.toString().trim(), nutzer);
			updateFormelFelder(user, inv_pk, neu, null, true);
			boolean valid = validateInvData(user, inv_pk, neu, inv_pk, alt,
                    cmd, insertNew);
            if (valid) {
                d.copyFrom(neu);
				if (insertNew) {
                    DtaInvTmp tmpData = new DtaInvTmp();
                    tmpData.pKey.copyFrom(pk);
                    tmpData.data.copyFrom(d);
                    if (sql.executeUpdate("insert into inventartmp " + tmpData.getInsertString(),
									new Object[]{tmpData}) != 1) {
						if (cmd.equals("CHKI") || cmd.equals("CHKN")) {
                            copyFoto(pk);
                        } else {
                            // Fotoseite loeschen
                            deleteFoto(pk);
                        }
                        setMessageText("Inventargut "
										+ pk.gangkey.abikey.abinummer.toString().trim()
										+ "/"
										+ pk.gangkey.gangnr.toString().trim()
										+ "/" + pk.nummer.toString().trim()
										+ " kann nicht angelegt werden.");
                        setReturnCode(1);
                        ((DtaInvTmp) res.data).pKey.copyFrom(tmpData.pKey);
						((DtaInvTmp) res.data).data.copyFrom(tmpData.data);
						return res;
					}
                } else if (!d.isContentEqual(dbData)) {
                    int rc = sql.executeUpdate("update inventartmp set "
                    		+ d.getUpdateString() + " where "
                            + pk.getWhereString(), new Object[]{d, pk});
                    if (rc == 1) {
                        if (!cmd.equals("CHKI") && !cmd.equals("CHKN")) {
                        	deleteFoto(pk);
						}
                        setMessageText("Inventargut "
										+ pk.gangkey.abikey.abinummer.toString()
												.trim() + "/"
										+ pk.gangkey.gangnr.toString().trim()
										+ "/" + pk.nummer.toString().trim()
										+ " ge\u00e4ndert.");
					} else {
                        setMessageText("Update-Fehler.");
                        setReturnCode(1);
					}
				}
			} else {
                setReturnCode(1);
                d.copyFrom(neu);
			}
			((DtaInvTmp) res.data).pKey.copyFrom(pk);
			((DtaInvTmp) res.data).data.copyFrom(d);
			return res;
		} else if (cmd.equals("IUPL")) {
			/* putInvTmp - Inventartmp schreiben */
            DtaInvTmp invTmp = new DtaInvTmp();
            invTmp.pKey.copyFrom(req.getPKeyZeile(0));
            invTmp.data.copyFrom(req.getDataZeile(0));
            sql.executeUpdate("insert into inventartmp " + invTmp.getInsertString(), new Object[]{invTmp});
			// Fotoseite loeschen
			deleteFoto(invTmp.pKey);
		} else {
			setReturnCode(98);
		}

		return res;
	}

	private B2DataItem rlstqry(B2ByteBuffer buf, String cmd) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryRlstReq,
                this);
		B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryRlstResp);

		/*
		 * qryRlst - Raumliste Query
		 * IQRY - Query ab Token (Gebaeude + Etage + Raum)
		 * 
		 * Response: Zeilen der Raumliste, Token der letzten Zeile, Anzahl
		 */

		req.liesDich(buf);

		if (cmd.equals("IQRY")) {
            Object[] sqlPar = new Object[6];
            String token = req.token.toString();
            String token_gebaeude = token.substring(0, 10);
            String token_etage = token.substring(10, 14);
            String token_raum = token.substring(14, 20);
            StringBuffer prepareSqlBuf = new StringBuffer();
            prepareSqlBuf.append("select ");
            prepareSqlBuf.append(res.getSelectString());
            prepareSqlBuf.append("from raumliste where (");
            prepareSqlBuf.append(req.sKey.getWhereString());
            prepareSqlBuf.append(") and (gebaeude>? or (gebaeude=? and (etage>? or (etage=? and raum>?)))) ");
            prepareSqlBuf.append(sql.getSelectSuffix(
                "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum", -1));
            sqlPar[0] = req.sKey;
            sqlPar[1] = token_gebaeude;
            sqlPar[2] = token_gebaeude;
            sqlPar[3] = token_etage;
            sqlPar[4] = token_etage;
            sqlPar[5] = token_raum;
            ResultSet rs = sql.executeQuery(prepareSqlBuf.toString(), sqlPar);
            try {
				int i;
				for (i = 0; i < res.zeile.length && rs.next(); ++i) {
					res.getZeile(i).setContent(rs);
					DtaRaumListe rlst = (DtaRaumListe) res.getZeile(i);
					res.token.setContent(rlst.pKey.gebaeude.toString()
							+ rlst.pKey.etage.toString()
							+ rlst.pKey.raum.toString());
				}
                res.count.setContent(i);
			} finally {
                sql.close(rs);
            }
		} else {
			setReturnCode(98);
		}

		return res;
	}

	private B2DataItem rlstput(B2ByteBuffer buf, String cmd) throws SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRlstReq,
                this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putRlstResp);

		/*
		 * putRlst - Raumliste schreiben
		 * IWRT - Tabelle schreiben
		 * IUPD - Update
		 * ADEL - Raumliste des Gangs loeschen
		 */

		req.liesDich(buf);

		if (cmd.equals("IWRT")) {
            DtaRaumListe raumListe = new DtaRaumListe();
			for (int i = 0; i < req.count.getContent(); ++i) {
                raumListe.pKey.copyFrom(req.getPKeyZeile(i));
                int rc = sql.executeUpdate("insert into raumliste " + raumListe.getInsertString(),
                        new Object[]{raumListe});
                if(rc != 1) {
					setReturnCode(99);
					setMessageText("Fehler beim Abspeichern der Raumliste.");
					break;
				}				
			}
            incCacheVersion(raumListe.getMandant(), RAUMLISTE_CACHENAME, true);
		} else if (cmd.equals("IUPD")) {
			/* putRlst - Raumliste aendern */
            int rc = sql.executeUpdate("update raumliste set " + req.getDataZeile(0).getUpdateString()
					+ " where " + req.getPKeyZeile(0).getWhereString(), new Object[]{req.getDataZeile(0),
                    req.getPKeyZeile(0)});
			if (rc == 1) {
				B3AbstractDataGroupItem gangKey = ((DtaRaumListePKey) req.getPKeyZeile(0)).gangkey;
				// Status der Gangliste aus den Status der Raumliste ableiten
				int[] cnt = new int[4];
				ResultSet rs;
				Integer iStatus;
				// Anzahl je Status 0-3 zaehlen
				for (int i = 0; i < cnt.length; ++i) {
                    rs = sql.executeQuery("select count(*) from raumliste where " + gangKey.getWhereString()
                            + " and status=?", new Object[]{gangKey, i});
					try {
						if (rs.next()) cnt[i] = rs.getInt(1);
					} finally {
                        sql.close(rs);
                    }
				}
				if (cnt[1] == 0 && cnt[2] == 0 && cnt[3] == 0)
					iStatus = 0;
				else if (cnt[0] == 0 && cnt[1] == 0 && cnt[2] == 0)
					iStatus = 2;
				else
					iStatus = 1;
                sql.executeUpdate("update gangliste set status=? where " + gangKey.getWhereString(),
                        new Object[]{iStatus, gangKey});
                setMessageText("Status f\u00fcr Standort "
                        + ((DtaRaumListePKey) req.getPKeyZeile(0)).gebaeude.toString().trim() + "-"
						+ ((DtaRaumListePKey) req.getPKeyZeile(0)).etage.toString().trim() + "-"
						+ ((DtaRaumListePKey) req.getPKeyZeile(0)).raum.toString().trim()
						+ " ge\u00e4ndert.");
                ((DtaRaumListeData) res.data).copyFrom(req.getDataZeile(0));
                incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
				incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), GANGLISTE_CACHENAME, true);
			} else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
			}
		} else if (cmd.equals("ADEL")) {
            sql.executeUpdate("delete from raumliste where mandant=? and haushalt=?"
                    + " and abinummer=? and gangnr=?",
                    new Object[]{((DtaRaumListePKey) req.getPKeyZeile(0)).gangkey});
            incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
		} else {
			setReturnCode(98);
		}

		return res;
	}

	/*
	 * Handles the inventory master (abistamm) and area plan (abibereich) services. The serviceVersion
	 * string selects the operation. Return codes used here: 1 for not found or rejected, 96 for a
	 * failed insert, 97 for a missing area plan, 98 for an unknown serviceVersion, and 99 for a
	 * non-unique key.
	 */
    // für abi****
    private B2DataItem abiget(B2ByteBuffer b, String serviceVersion) throws SQLException {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getAbiStammReq, this);
        request.liesDich(b);
        // Only "IANZ" is answered here. Any other version sets 98 and returns null.
        if (serviceVersion.equals("IANZ")) {
            // online
            B3AbstractDataGroupItem a = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
            ResultSet rs = sql.executeQuery("select "+a.getSelectString()+
                "from abistamm where mandant=? and haushalt=? and abinummer=?",new Object[] {request.pKey});
            try {
                if (rs.next()) {
                    a.setContent(rs);
                    // A second row means the key is not unique. Code 99 is set, but the first row
                    // stays in a and is still returned.
                    if (rs.next()) {
                        setReturnCode(99);
                        setMessageText("Zugriff 'abistamm' nicht eindeutig.");
                    }
                } else {
                    // When nothing is found, code 1 is set and the unfilled item is still
                    // returned.
                    setReturnCode(1);
                    setMessageText("Inventur-Nummer nicht gefunden.");
                }
            } finally {
                sql.close(rs);
            }
            return a;
        } else {
            setReturnCode(98);
            return null;
        }
    }

    private B2DataItem abiput(B2ByteBuffer b, String serviceVersion, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAbiStammReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        request.liesDich(b);
        DtaAbiStammPKey pKey = (DtaAbiStammPKey) request.getPKeyZeile(0);
        DtaAbiStammData data = (DtaAbiStammData) request.getDataZeile(0);
        if ( serviceVersion.equals("IWRT")) {
            // is a new Insert
            String lastNr = "";
            // New numbers keep the first four characters of the requested abinummer as a prefix.
            // Only the running part after the dash is generated.
            String monYear = pKey.abinummer.toString().substring(0, 4);
            ResultSet rs =
                sql.executeQuery("select max(abinummer) from abistamm where mandant=? and haushalt=? and abinummer like ?",new Object[] {pKey.manHH, monYear +"%"});
            try {
                if (rs.next()) lastNr = rs.getString(1);
            } finally {
                sql.close(rs);
            }
            // max() returns one row even when nothing matches. Its value is then null, which is
            // replaced before substring is called.
            if (lastNr == null) lastNr =  "00000";
            // Characters from index 5 on are the running part after the four-character prefix and
            // the dash. For example, "ABCD-00007" yields prefix "ABCD", the part "00007" is handed
            // on, and the next number is built with width 5.
            pKey.abinummer.setContent(monYear+"-"+Methods.createNextKeyNr(lastNr.substring(5),5));
            sql.executeUpdate(
                    "insert into abistamm "+request.getInsertString(),
                    new Object[] {request});
            setMessageText("Inventur "+pKey.abinummer.toString().trim()+" angelegt.");
            // journal
            journalWorker.add( "ABIPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data,0, getMessageText() );
            // set message
            ((DtaAbiStamm)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiStamm)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
        } else if ( serviceVersion.equals("IUPD") || serviceVersion.equals("IUPS")) {
            // check for old status
            int oldStatus = -1;
            // oldStatus stays -1 when no row exists. The update below then touches no row and
            // reports "nicht vorhanden".
            ResultSet rs = sql.executeQuery("select status from abistamm where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next())
                    oldStatus = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            // With IUPD the stored status always wins over the sent one. Only IUPS can change the
            // status.
            if ( serviceVersion.equals("IUPD")) {
                // do not update status
                data.status.setContent(oldStatus);
            }
            // before update, get the old values
            B3AbstractDataGroupItem olddata = get("abistamm", pKey, data.getClass());
            int count = sql.executeUpdate(
                    "update abistamm set "+data.getUpdateString()+" where "+pKey.getWhereString(),
                    new Object[] {data,pKey});
            if (count == 1) {
                setMessageText("Inventur "+pKey.abinummer.toString().trim()+" ge\u00E4ndert.");
                // journal
                journalWorker.add( "ABIPUT",
                        serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata, data,0, getMessageText() );
                incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
                if (serviceVersion.equals("IUPS")) {
                    // apply status change; on failure restore the old status
                    DtaAbiStamm a = new DtaAbiStamm();
                    a.pKey.copyFrom(pKey);
                    a.data.copyFrom(data);
                    // If the status change fails, the row is written again with the old status.
                    // Code 1 is set only when that rewrite hits exactly one row. The journal entry
                    // above has already been written by then.
                    if (!updateInventurStatus(a,oldStatus,user)) {
                        // Fehler bei Update Inventar-Status
                        data.status.setContent(oldStatus);
                        count = sql.executeUpdate(
                                "update abistamm set "+data.getUpdateString()+" where "+pKey.getWhereString(),
                                new Object[] {data,pKey});
                        if (count == 1) {
                            setReturnCode(1);
                        }
                    }
                }
                // set message
                ((DtaAbiStamm)response.data).pKey.copyFrom(request.getPKeyZeile(0));
                ((DtaAbiStamm)response.data).data.copyFrom(request.getDataZeile(0));
            } else {
                setMessageText("Inventur "+pKey.abinummer.toString().trim()+" nicht vorhanden.");
                setReturnCode(1);
            }
        } else if ( serviceVersion.equals("IDEL")) {
            // delete abbibereiche
            sql.executeUpdate("delete from abibereich where "+pKey.getWhereString(),new Object[] {pKey});
            // delete gangliste
            sql.executeUpdate("delete from gangliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete zaehlliste
            sql.executeUpdate("delete from zaehlliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete raumliste
            sql.executeUpdate("delete from raumliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete ergebnisliste
            sql.executeUpdate("delete from ergebnisliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete temporary inventar
            sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(),new Object[] {pKey});
            // delete temporary inventarfoto
            sql.executeUpdate("delete from inventarfototmp where "+pKey.getWhereString(),new Object[] {pKey});
            // reset abinummer in inventar
            sql.executeUpdate("update inventar set abinummer=? where "+pKey.getWhereString(),new Object[] {"",pKey});
            // delete abistamm
            sql.executeUpdate("delete from abistamm where "+pKey.getWhereString(),new Object[] {pKey});
            setMessageText("Inventur "+pKey.abinummer.toString().trim()+" gel\u00F6scht.");
            // journal
            journalWorker.add( "ABIPUT",serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            // incCacheVersion
            incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
            // The inventory's dependent lists are cached too, so every cache touched by the
            // deletes is invalidated. ergebnisliste and the tmp tables have no cache version here.
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), RAUMLISTE_CACHENAME, true);
        } else {
            setReturnCode(98);
        }
        return response;
    }

    private B2DataItem abbput(B2ByteBuffer b, String serviceVersion, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        request.liesDich(b);
        DtaAbiBereichPKey pKey = (DtaAbiBereichPKey) request.getPKeyZeile(0);
        DtaAbiBereichData data = (DtaAbiBereichData) request.getDataZeile(0);
        if (serviceVersion.equals("IWRT") || serviceVersion.equals("IUPD")) {
            // bereich schon durch eine Inventur abgedeckt?
            String inventur = uniqueAbiBereiche(pKey,data, false, true);
            if (inventur != null) {
                data.gebaeude.setFAttribut('X');
                setMessageText("Bereich ist mit Inventur "+inventur.trim()+" abgedeckt.");
                setReturnCode(1);
                return response;
            }
        }
        if ( serviceVersion.equals("IWRT")) {
            // is a new Insert
            ResultSet rs = sql.executeQuery(
                "select max(bernummer) from abibereich "+
                "where mandant=? and haushalt=? and abinummer=?",
                    new Object[] {pKey.abistammPKey});
            String lastNr = "";
            try {
                if (rs.next())
                    lastNr = rs.getString(1);
            } finally {
                sql.close(rs);
            }
            // Area numbers run per inventory (mandant, haushalt, abinummer) with width 10.
            pKey.bernummer.setContent(Methods.createNextKeyNr(lastNr,10));
            // Puts the generated number into the request key row, because the insert takes its
            // values from the request.
            request.getPKeyZeile(0).copyFrom(pKey);
            int count = sql.executeUpdate(
                "insert into abibereich "+request.getInsertString(),
                    new Object[] {request});
            if (count == 1) {
                setMessageText("Sachplan angelegt.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data,0, getMessageText() );
                // set message
                ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
                ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            } else {
                setReturnCode(96);
                setMessageText("Fehler bei Anlage Sachplans.");
            }
            // The cache version is raised even when the insert hit no row.
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IUPD")) {
            // check if exists
            ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                "from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?",
                    new Object[] {pKey});
            try {
                if (!rs.next()) {
                    // A missing area plan returns 97 without an update, a journal entry or a cache
                    // bump.
                    setReturnCode(97);
                    return response;
                }
                // inquire
                new DtaAbiBereichData().setContent(rs);
            } finally {
                sql.close(rs);
            }
            // Old values are read before the update for the journal.
            B3AbstractDataGroupItem olddata = get("abibereich",pKey,data.getClass());
            // update
            int count = sql.executeUpdate(
                    "update abibereich set "+request.getDataZeile(0).getUpdateString()+
                    " where mandant=? and haushalt=? and abinummer=? and bernummer=? ",
                        new Object[] {request.getDataZeile(0), request.getPKeyZeile(0)});
            if (count == 1) {
                setMessageText("Sachplan ge\u00E4ndert.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata, data, 0, getMessageText());
            } else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
            // set message
            ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IFOR")) {
            B3AbstractDataGroupItem olddata = get("abibereich",pKey,data.getClass());
            // IFOR writes only the formula column. All other fields in the request are ignored.
            int count = sql.executeUpdate(
                    "update abibereich set formel=? where "+
                    "mandant=? and haushalt=? and abinummer=? and bernummer=? ",
                        new Object[] {((DtaAbiBereichData)request.getDataZeile(0)).formel, request.getPKeyZeile(0)});
            // Any positive count counts as success here, not just exactly one row.
            if (count > 0) {
                setMessageText("Formel gespeichert.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata,
                    data, 0, getMessageText());
            } else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
            // set message
            ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IDEL")) {
            // check if exists
            ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                " from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?",
                    new Object[] {pKey});
            try {
                // delete
                sql.executeUpdate("delete from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?", new Object[] {pKey});
            } finally {
                sql.close(rs);
            }
            setMessageText(" Sachplan gel\u00F6scht.");
            // The journal entry and the cache bump happen however many rows the delete removed.
            journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else
            setReturnCode(98);
        return response;
    }

    private B2DataItem abistatus(B2ByteBuffer b, String serviceVersion, String user) throws Exception {
        B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStatusReq, this);
        B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        request.liesDich(b);
        DtaAbiStammPKey pKey = (DtaAbiStammPKey) request.sKey;
        // The number formatter is set for this mandant/haushalt before any branch runs.
        setInvNumFormatter(pKey.manHH);
        if (serviceVersion.equals("OPEN")) {
            initAbinummer(request, response, user);
        } else if (serviceVersion.equals("STAR")) {
            createZaehlliste(request, response, user);
        } else if (serviceVersion.equals("ENDE")) {
            createErgebnisliste(request, response, user);
        } else if (serviceVersion.equals("FERT")) {
            writeErgebnisse(request, response, user);
        } else if (serviceVersion.equals("DELZ")) {
            // delete zaehlliste
            sql.executeUpdate("delete from zaehlliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete inventartmp
            sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(),new Object[] {pKey});
            // delete inventarfototmp
            sql.executeUpdate("delete from inventarfototmp where "+pKey.getWhereString(),new Object[] {pKey});
            // reset abinummer in inventar
            sql.executeUpdate("update inventar set abinummer=? where "+pKey.getWhereString(),new Object[] {"",pKey});
            // incCacheVersion
            incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
        } else if (serviceVersion.equals("OCNT")) {
            // anzahl sachplaene
            ResultSet rs = sql.executeQuery("select count(*) from abibereich where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next()) {
                    // Count answers always carry exactly one row, with the number in row 0.
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("SCNT")) {
            // anzahl raumlisten
            ResultSet rs = sql.executeQuery("select count(*) from raumliste where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("ECNT")) {
            // anzahl erfasst
            ResultSet rs = sql.executeQuery(
                "select count(distinct nummer) " +
                "from zaehlliste z left join raumliste r on " +
                "z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr and " +
                "((z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum) or " +
                "(z.sollgebaeude=r.gebaeude and z.solletage=r.etage and z.sollraum=r.raum)) " +
                "where "+pKey.getWhereString("z")+" and r.status=3",new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("FCNT")) {
            // anzahl ausgewaehlte ergebnisse
            ResultSet rs = sql.executeQuery("select count(*) " +
                    "from ergebnisliste where "+
                    pKey.getWhereString()+" and chkauswahl='X'",new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else
            setReturnCode(98);
        return response;
    }

    private B2DataItem abiqry(B2ByteBuffer b, String serviceVersion, String user) throws SQLException {
        if (serviceVersion.equals("IQRY")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStammReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryAbiStammResp);
            request.liesDich(b);
            DtaMandantPKey pKey = (DtaMandantPKey) request.sKey;
            int j=0;
            // Haushalt "0000" asks for all households of the mandant. Rows are then filtered by
            // the user's online permission.
            if (pKey.haushalt.toString().equals("0000")) {
                // Haushalt leer, mit Online-Berechtigung abfragen
                TreeMap<String,DtaPerm> perms = getPermissionMap(pKey.getMandant(),user);
                // Paging works by key: rows come after the token. A blank token is replaced by "
                // ", so the first page starts at the lowest abinummer.
                ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                        "from abistamm where mandant=? and abinummer>? "+ sql.getSelectSuffix("mandant, abinummer",-1),
                    new Object[] {pKey.mandant,
                        request.token.toString().trim().length()!=0?request.token.toString().trim() : " "});
                try {
                    // One object is reused for every row. Accepted rows are copied into the
                    // response.
                    DtaAbiStamm inv = new DtaAbiStamm();
                    // j counts only accepted rows. The loop may read past rejected rows until the
                    // page is full or the result ends.
                    while ( (j<response.zeile.length) && rs.next() ) {
                        inv.setContent(rs);
                        // Permission lookup order: exact mandant+haushalt, then the mandant with a
                        // blank haushalt, then the all-blank entry.
                        DtaPerm p = perms.get(inv.pKey.manHH.mandant.toString()+inv.pKey.manHH.haushalt.toString());
                        if (p == null) {
                            p = perms.get(inv.pKey.manHH.mandant.toString()+"    ");
                            if (p == null) p=perms.get("       ");
                        }
                        // Rows without a permission entry, or with p_online below 3, are skipped.
                        // They do not move the token.
                        if ((p != null) && (p.data.p_online.getContent()>=3)) {
                            response.getZeile(j).copyFrom(inv);
                            // The token is the abinummer of the last returned row, so the next
                            // request continues after it.
                            response.token.setContent(((DtaAbiStamm)response.getZeile(j)).pKey.abinummer.toString());
                            j++;
                        }
                    }
                    response.count.setContent(j);
                } finally {
                    sql.close(rs);
                }
            } else {
                // ohne Online-Berechtigung
                ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                        "from abistamm where mandant=? and haushalt=? and abinummer>? "+sql.getSelectSuffix("mandant, haushalt, abinummer",-1),
                    new Object[] {request.sKey,
                        request.token.toString().trim().length()!=0?request.token.toString().trim():" "});
                try {
                    while ( (j<response.zeile.length) && rs.next() ) {
                        response.getZeile(j).setContent(rs);
                        response.token.setContent(((DtaAbiStamm)response.getZeile(j)).pKey.abinummer.toString());
                        j++;
                    }
                    response.count.setContent(j);
                } finally {
                    sql.close(rs);
                }
            }
            return response;
        } else if (serviceVersion.equals("CNT")) {
            // CNT counts all inventories of one mandant and haushalt, with no permission check.
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStammReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            request.liesDich(b);
            ResultSet rs = sql.executeQuery(
                "select count(*) from abistamm where mandant=? and haushalt=?",
                    new Object[] {request.sKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
            return response;
        } else
            setReturnCode(98);
        // Unknown versions get 98 and a null result.
        return null;
    }

	private B2DataItem abbqry(B2ByteBuffer b, String format) throws SQLException {
		ResultSet rs;
		B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryAbiBereichReq, this);
		qry.liesDich(b);
		if (format.equals("IQRY")) {
			B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryAbiBereichResp);
			// An empty token is sent as one blank, so the first page starts at the first bernummer
			// above a blank.
			rs = sql.executeQuery("select " + res.getSelectString() + "from abibereich where mandant=? and haushalt=?" +
					" and abinummer=? " +
					"and bernummer>? " + 
					sql.getSelectSuffix("mandant, haushalt, abinummer, bernummer", -1),
					new Object[]{qry.sKey,
					qry.token.toString().trim().length() == 0 ? " " : qry.token.toString().trim()});
			try {
				int z = 0;
				// Keyset paging: at most res.zeile.length rows are filled, and token ends as the
				// last bernummer, so the next request continues with bernummer > token.
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaAbiBereich) res.getZeile(z)).pKey.bernummer.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
			return res;
		}
		else if (format.equals("CNT")) {
			B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rs = sql.executeQuery("select count(*) from abibereich" +
					" where mandant=? and haushalt=? and abinummer=? ",
					new Object[]{qry.sKey});
			try {
				if (rs.next()) {
					res.count.setContent(1);
					((DtaCountData)res.getZeile(0)).count.setContent(rs.getInt(1));
				}
			}
			finally {
				sql.close(rs);
			}
			return res;
		}
		else {
			// An unknown format sets return code 98 and returns null instead of a response.
			setReturnCode(98);
			return null;
		}
	}

	private B2DataItem gangqry(B2ByteBuffer b, String format) throws SQLException {
		ResultSet rs;
		B3MessageQryRequest qry;
		B3MessageQryResponse res;
	
		if (format.equals("IQRY")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryGangReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryGangResp);
			qry.liesDich(b);
			// The inventory number formatter is set for the request's mandant/haushalt before any
			// row is loaded.
			setInvNumFormatter(((DtaAbiStammPKey) qry.sKey).manHH);
			
			rs = sql.executeQuery("select " + res.getSelectString() + "from gangliste" +
					" where " + qry.sKey.getWhereString() + " and gangnr>? " +
					sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr", -1),
					new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 3)});
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaGang) res.getZeile(z)).pKey.gangnr.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("IQID")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryResIDReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryResIDResp);
			qry.liesDich(b);
			
			rs = sql.executeQuery("select distinct " + res.getSelectString() + "from gangliste where " +
					qry.getWhereString() + " and resourceid>? " +
					sql.getSelectSuffix("resourceid", res.zeile.length),
					new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 8)});	
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaResID) res.getZeile(z)).pKey.resourceid.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("IQRE")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryGangByIdReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryGangResp);
			qry.liesDich(b);
			setInvNumFormatter(((DtaResIDPKey)qry.sKey).manHH);
	
			DtaGang dg = new DtaGang();
			// With an empty resourceid, every walkway of every abistamm with status 2 of the
			// mandant/haushalt is listed. Otherwise only those with that resourceid are listed.
			if (((DtaResIDPKey)qry.sKey).resourceid.isContentEmpty()) {
				rs = sql.executeQuery("select " + dg.getSelectString("g") + " from abistamm a" +
						" left join gangliste g on a.mandant=g.mandant and a.haushalt=g.haushalt and a.abinummer=g.abinummer" +
						" where a.mandant=? and a.haushalt=? and a.status=2 and g.gangnr>? order by g.gangnr",
						new Object[]{((DtaResIDPKey)qry.sKey).manHH, B2Convert.fill(qry.token.toString().trim(), 3)});
			}
			else {
				rs = sql.executeQuery("select " + dg.getSelectString("g") + " from abistamm a" +
						" left join gangliste g on a.mandant=g.mandant and a.haushalt=g.haushalt and a.abinummer=g.abinummer" +
						" where a.mandant=? and a.haushalt=? and a.status=2 and g.resourceid=? and g.gangnr>? order by g.resourceid, g.gangnr",
						new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 3)});				
			}
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaGang) res.getZeile(z)).pKey.gangnr.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else {
			setReturnCode(98);
			return null;
		}
		return res;
	}

	private B2DataItem gangget(B2ByteBuffer b, String format) throws Exception {
		ResultSet rs;
		B3MessageGetRequest get;
		B3MessageGetResponse res;

		if (format.equals("IANZ")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangResp);
			get.liesDich(b);
			setInvNumFormatter(((DtaGangPKey) get.pKey).abikey.manHH);
			
			rs = sql.executeQuery("select " + res.getSelectString() +
					"from gangliste where " +
					get.pKey.getWhereString(),
					new Object[]{get.pKey});
			try {
				if (rs.next()) {
					res.setContent(rs);
					// A second matching row sets return code 99, but the first row's content stays
					// in the response.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'gangliste' nicht eindeutig.");
					}
				}
				else {
					setReturnCode(1);
					setMessageText("Inventur-Gang " + ((DtaGangPKey) get.pKey).gangnr.toString().trim() + " nicht vorhanden.");
				}
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("INUM")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);
			get.liesDich(b);
			setInvNumFormatter(((DtaZaehlListePKey) get.pKey).gangkey.abikey.manHH);
			DtaGangPKey pKey = ((DtaZaehlListePKey) get.pKey).gangkey;
			DtaGangData dg = new DtaGangData();
			rs = sql.executeQuery("select " + dg.getSelectString() + "from gangliste where " + pKey.getWhereString(), new Object[]{pKey});
			try {
				if (rs.next())
					dg.setContent(rs);
				else {
					setReturnCode(1);
					setMessageText("Inventur-Gang " + pKey.gangnr.toString().trim() + " nicht vorhanden.");
					return res;
				}
			} finally {
				sql.close(rs);
			}
		
			DtaInvPKey pkInv = (DtaInvPKey) res.data;
			pkInv.manHH.copyFrom(pKey.abikey.manHH);
			pkInv.nummer.copyFrom(((DtaZaehlListePKey) get.pKey).nummer);
			// A template number throws before the try below, so this error leaves the method
			// instead of becoming return code 99.
			if (Methods.isInTemplateRange(pkInv.nummer.toString())) {
				throw new Exception("In einer Inventur k\u00f6nnen keine Vorlagen angelegt werden.");
			}
		
			String sInvNum;
			try {
				// Only a walkway with both bounds set draws from its own range. Otherwise the
				// firm-wide range is used.
				if (!dg.numvon.isContentEmpty() && !dg.numbis.isContentEmpty()) {
					// gangnummerkreis
					String rng[] = { dg.numvon.toString(), dg.numbis.toString() };
					sInvNum = Methods.createNewNumber(sql, pkInv, rng, false, false);
					// A generated number outside the walkway range returns code 99 with no number
					// set in the response.
					if (sInvNum.compareTo(rng[0].trim()) < 0 || sInvNum.compareTo(rng[1].trim()) > 0) {
						setReturnCode(99);
						setMessageText("Inventarnummer " + sInvNum + " liegt nicht im Nummernkreis (" + rng[0] + "-" + rng[1] + ") des Inventur-Gangs.");
						return res;
					}
				}
				else {
					// firmennummerkreis
					sInvNum = Methods.createNewNumber(sql, pkInv, null, false, true);
				}
				// inventarnummer
				((DtaInvPKey) res.data).nummer.fromExternalString(sInvNum);
			}
			catch (Exception e) {
				setReturnCode(99);
				setMessageText(e.getMessage());
			}
		}
		else if (format.equals("ICHK")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
			get.liesDich(b);
			DtaGang dg = new DtaGang();
			dg.pKey.copyFrom(get.pKey);
			setInvNumFormatter(dg.pKey.abikey.manHH);
			try {
				((DtaGangChkSum)res.data).checkSum.fromExternalString(Methods.getKontrollZahl(sql, dg));
			} catch (Exception e) {
				setMessageText(e.getMessage());
				setReturnCode(1);
			}
		}
		else {
			setReturnCode(98);
			return null;
		}
		return res;
	}

	private B2DataItem gangput(B2ByteBuffer b, String format, String journal) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest put = MessageFactory.newPutReq(MessageFactory.putGangReq, this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putGangResp);
		put.liesDich(b);
		((DtaGang) res.data).pKey.copyFrom(put.getPKeyZeile(0));
		((DtaGang) res.data).data.copyFrom(put.getDataZeile(0));
		DtaGangPKey pKey = (DtaGangPKey) put.getPKeyZeile(0);
		DtaGangData data = (DtaGangData) put.getDataZeile(0);

		setInvNumFormatter(((DtaGangPKey) put.getPKeyZeile(0)).abikey.manHH);

		// pruefe zulaessigkeit des nummernkreises
		if ((format.equals("IWRT") || format.equals("IUPD")) && !isValidNumKreis((DtaGang) res.data)) {
			setReturnCode(1);
			return res;
		}

		if (format.equals("IWRT")) {
			ResultSet rs = sql.executeQuery("select max(gangnr) from gangliste where " + pKey.abikey.getWhereString(),
					new Object[]{pKey.abikey});
			// maxnr stays null when the query returns no row; createNextKeyNr then receives null.
			String maxnr = null;
			try {
				if (rs.next()) maxnr = rs.getString(1);
			} finally {
				sql.close(rs);
			}
			// The new gangnr is the next three-character key after the highest existing one for
			// this abikey. It overwrites the key read from the request, which is then copied back
			// into the response.
			pKey.gangnr.setContent(Methods.createNextKeyNr(maxnr, 3));
			sql.executeUpdate("insert into gangliste " + put.getInsertString(), new Object[]{put});
			setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " angelegt.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					pKey, null, data, 0, getMessageText());
			((DtaGang) res.data).pKey.copyFrom(pKey);
			((DtaGang) res.data).data.copyFrom(data);
			// Raising the cache version makes the GangCache of this mandant stale.
			incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
		}
		else if (format.equals("IUPD")) {
			// The old data is read before the update so the journal gets both old and new values.
			B3AbstractDataGroupItem oldData = get("gangliste", pKey, data.getClass());
			if (sql.executeUpdate("update gangliste set " + data.getUpdateString() +
					" where " + pKey.getWhereString(),
					new Object[]{data, pKey}) > 0) {
				setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " ge\u00e4ndert.");
				journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
						pKey, oldData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
			}
			else {
				setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " nicht vorhanden.");
				// An update that changed no row means the key does not exist; return code 96.
				setReturnCode(96);
			}
		}
		else if (format.equals("IDEL")) {
			// raumliste rows are deleted before the gangliste row they belong to, and both caches
			// are bumped afterwards.
			sql.executeUpdate("delete from raumliste where " + pKey.getWhereString(), new Object[]{pKey});
			sql.executeUpdate("delete from gangliste where " + pKey.getWhereString(), new Object[]{pKey});
			setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " gel\u00f6scht.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), RAUMLISTE_CACHENAME, true);
			incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
		}
		else if (format.equals("IDEZ")) {
			// IDEZ removes count entries that had no target quantity, and resets the counted
			// fields of the remaining ones to empty values with istmenge 0. It then clears the
			// inventartmp and inventarfototmp rows of this walkway.
			sql.executeUpdate("delete from zaehlliste where " 
					+ pKey.getWhereString() +" and sollmenge=0", new Object[]{pKey});
			sql.executeUpdate("update zaehlliste set istgebaeude=?, istetage=?, istraum=?, istmenge="
					+"0, userid=?, zeitstempel=?, bemerkung1=?, bemerkung2=? where " +
					pKey.getWhereString(), new Object[]{"","","","","","","",pKey});		
			sql.executeUpdate("delete from inventartmp where " + pKey.getWhereString(), new Object[]{pKey});
			sql.executeUpdate("delete from inventarfototmp where " + pKey.getWhereString(), new Object[]{pKey});
			setMessageText("Z\u00e4hlergebnisse zu Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " \u00fcbertragen.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					0, getMessageText());
			incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		return res;
	}

	private boolean isValidNumKreis(DtaGang dg) throws SQLException {

		// If either bound is empty, the firm-wide range is used, which is always allowed.
		if (dg.data.numvon.isContentEmpty() || dg.data.numbis.isContentEmpty())
			return true; // firmennummernkreis

		// pruefe schnittmenge mit anderen gaengen
		ResultSet rs;
		DtaGangPKey pkeyTmp = new DtaGangPKey();

		// ein unveraenderter nummernkreis des ganges ist zulaessig
		rs = sql.executeQuery("select " + dg.data.getSelectString() + " from gangliste where "
				+ dg.pKey.getWhereString(), new Object[]{dg.pKey});
		try {
			if (rs.next()) {
				DtaGangData dataOld = new DtaGangData();
				dataOld.setContent(rs);
				if (dg.data.numvon.isContentEqual(dataOld.numvon) && dg.data.numbis.isContentEqual(dataOld.numbis))
					return true;
			}
		}
		finally {
			sql.close(rs);
		}

		// gaenge, deren nummernkreis sich mit diesem ueberschneidet
		rs = sql.executeQuery("select " + pkeyTmp.getSelectString()
				+ " from gangliste where mandant=?"
				+ " and not (haushalt=? and abinummer=? and gangnr=?)"
				+ " and (?>=numvon and ?<=numbis)", new Object[]{dg.pKey, dg.data.numbis, dg.data.numvon}
		);
		try {
			while (rs.next()) {
				pkeyTmp.setContent(rs);
				int status;

				// falls der nummernkreis eines abgeschlossenen ganges liegt,
				// ist das egal
				ResultSet rs1 = sql.executeQuery("select status from abistamm where " + pkeyTmp.abikey.getWhereString(), new Object[]{pkeyTmp.abikey});
				try {
					// An overlapping walkway with no abistamm row counts as status 4, so it is
					// ignored like a closed one; only status below 4 blocks the range.
					if (rs1.next()) status = rs1.getInt(1);
					else status = 4;
				} finally {
					sql.close(rs1);
				}
				if (status < 4) {
					// Both bound fields get attribute 'X' before false is returned.
					dg.data.numvon.setFAttribut('X');
					dg.data.numbis.setFAttribut('X');
					setMessageText("Der Nummernkreis wird bereits in Gang " +
							pkeyTmp.abikey.manHH.mandant.toString().trim() + "/" + 
							pkeyTmp.abikey.manHH.haushalt.toString().trim() + "/" +
							pkeyTmp.abikey.abinummer.toString() + "/" +
							pkeyTmp.gangnr.toString() + " verwendet.");
					return false;
				}
			}
		}
		finally {
			sql.close(rs);
		}

		// pruefe ob der nummernkreis eingaben enthaelt
		rs = sql.executeQuery("select count(*) from inventar" +
				" where mandant=? and nummer>=? and nummer<=?",
				new Object[]{dg.pKey.abikey.manHH.mandant, dg.data.numvon.toString(), dg.data.numbis.toString()});
		int anz = 0;
		try {
			if (rs.next())
				anz = rs.getInt(1);
		}
		finally {
			sql.close(rs);
		}
		if (anz > 0) {
			dg.data.numvon.setFAttribut('X');
			dg.data.numbis.setFAttribut('X');			
			if (anz == 1)
				setMessageText("Der Nummernkreis enth\u00e4lt bereits " + anz + " Inventargut.");
			else
				setMessageText("Der Nummernkreis enth\u00e4lt bereits " + anz + " Inventarg\u00fcter.");
			return false;
		}

		return true;
	}

	/*
	 * this class implements the inventar system as application cage
	 */
    private static File resolveUploadFile(String fileName) throws IOException {
        final File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        final File file = new File(fileName).getCanonicalFile();
        if (!tmpDir.equals(file.getParentFile()) || !file.getName().startsWith(UPLOAD_FILE_PREFIX)) {
            throw new IOException("Ungültiger Dateiname.");
        }
        return file;
    }

    /**
     * database access for inventargut
     * uses inventar_view
     * @param protbuf the protocol buffer
     * @param action IWRT = insert inventar
     *               IWSE, IWSF = insert list of inventar
     *               IWRS = insert inventar from uploaded file
     *               CHCK, CHKI = check inventar
     *               IUPD = update inventar
     *               ISUP, ISTS = collective update of inventar
     *               IDEL = delete inventar
     * @param benutzerID the user id
     * @return the response containing the result
     */
    private B2DataItem invput(B2ByteBuffer protbuf, final String action, final String benutzerID) throws Exception {
        B3MessagePutRequest putreq;
        B3MessagePutResponse putresp;

        try {

            if (action.equals("IWRS")) {
                putreq = MessageFactory.newPutReq(MessageFactory.putInvSammelReq, this);
                putresp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
            } else {
                putreq = MessageFactory.newPutReq(MessageFactory.putInvReq, this);
                // IWSE enthält ein Array von Inventargütern
                if (action.equals("IWSE") || action.equals("IWSF")) {
                    putresp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
                } else {
                    putresp = MessageFactory.newPutResp(MessageFactory.putInvResp);
                }
            }

            putreq.liesDich(protbuf);

            if (!action.equals("IWRS")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);

                if (action.equals("IWRT")) {
                    // check buchungskreis
                    ResultSet rs = sql.executeQuery("select 1 from buchungskreise where mandant=? and buckr=?", new Object[]{pKey.manHH});
                    try {
                        if (!rs.next()) {
                            throw new Exception("Buchungskreis " + pKey.manHH.haushalt.toString().trim() + " nicht vorhanden.");
                        }
                    } finally {
                        sql.close(rs);
                    }
                }
                setInvNumFormatter(pKey.manHH);
            }


            // Liste von Inventargütern anlegen
            if (action.equals("IWSE") || action.equals("IWSF")) {
                DtaInvSammelPutResponse inv = (DtaInvSammelPutResponse) putresp.data;
                sql.beginTransaction();
                boolean inverror = false;
                String mandant = null;
                try {
                    boolean incrementierbar = true;
                    boolean numberrequired = action.equals("IWSF");
                    DtaInvData data;
                    DtaInvPKey pKey;
                    B2DataElementFormatItem nummer = null;
                    B2DataElementFormatItem lastnummer = (B2DataElementFormatItem) ((DtaInvPKey) putreq.getPKeyZeile(0)).nummer.clone();  // initial Default
                    User user = null;
                    for (int i = 0; i < putreq.count.getContent(); i++) {
                        data = (DtaInvData) putreq.getDataZeile(i);
                        pKey = (DtaInvPKey) putreq.getPKeyZeile(i);
                        mandant = pKey.manHH.getMandant();
                        if (user==null) {
                            user = getUser(mandant.trim(), benutzerID);
                        }
                        try {
                            if (pKey.nummer.isContentEmpty()) {
                                if (nummer == null || ! numberrequired) {
                                    // take over the default number, if creating without number is allowed
                                    if (!Methods.createWithoutNum(sql, pKey.manHH) || !incrementierbar || (!lastnummer.isContentEmpty() && lastnummer.getContent().indexOf('.')<0))
                                        throw new RuntimeException("Inventarnummer erforderlich.");
                                    pKey.nummer.copyFrom(lastnummer);
                                } else {
                                    pKey.nummer.fromExternalString(((IInvNumFormatter) nummer.getFormatter()).incrementNumber(nummer.getContent()));
                                }
                            } else if (pKey.nummer.getContent().indexOf('.')>=0) {
                                // keine Inventarnummer
                                lastnummer.copyFrom(pKey.nummer);
                            }
                            nummer = pKey.nummer;

                            DtaInv i2 = insertInventar(user, pKey, data);
                            if (i2 == null || getReturnCode()!=0) {
                                if (pKey.nummer.getContent().indexOf('.')>=0) {
                                    pKey.nummer.fromExternalString("");
                                }
                                inverror = true;
                                inv.putNummer(pKey.nummer.toExternalString(), data.fremdschluessel.toExternalString(), "" + getReturnCode(), getMessageText());
                                incrementierbar = false;
                                inverror = true;
                            } else {
                                inv.letzteNummer.copyFrom(i2.pKey.nummer);
                                inv.putNummer(i2.pKey.nummer.toExternalString(), data.fremdschluessel.toExternalString(), "" + getReturnCode(), "");
                                incrementierbar = true;
                            }
                            setReturnCode(0);
                            setMessageText("");
                        } catch (Exception e) {
                            if (pKey.nummer.getContent().indexOf('.')>=0) {
                                pKey.nummer.fromExternalString("");
                            }
                            inv.putNummer(pKey.nummer.getContent(), data.fremdschluessel.toExternalString(), "01", e.getMessage());
                            incrementierbar = false;
                            inverror = true;
                        }
                    }
                } finally {
                    if (inverror) {
                        setReturnCode(1);
                        setMessageText("Inventargüter konnten nicht angelegt werden.");
                        sql.rollback();
                    } else {
                        if (mandant != null) {
                            incCacheVersion(mandant, INVNUM_CACHENAME, true);
                        }
                        sql.commit();
                        setReturnCode(0);
                        setMessageText(putreq.count.getContent() + " Inventargüter angelegt.");
                    }
                }

            } else if (action.equals("IWRS")) {
                final DtaInvSammelPKey pKey = (DtaInvSammelPKey) putreq.getPKeyZeile(0);
                final DtaInvSammelPutRequest dtasinv = (DtaInvSammelPutRequest) putreq.getDataZeile(0);
                String fileName = dtasinv.fileName.getContent().trim();
                if (fileName.isEmpty()) {
                    fileName = File.createTempFile(UPLOAD_FILE_PREFIX, null).getAbsolutePath();
                }
                final String uploadPath = resolveUploadFile(fileName).getPath();
                ((DtaInvSammelPutResponse) putresp.data).tempFileName.setContent(fileName);
                if (dtasinv.daten.myContent.len>0) {
                    // append to file
                    final FileOutputStream fos = new FileOutputStream(uploadPath, true);
                    try {
                        fos.write(dtasinv.daten.getByteContent(), 0, dtasinv.daten.myContent.len);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                // import finished? a chunk of less than the maximum length is the last one
                if (dtasinv.daten.myContent.len != 32767) {
                    // import file and insert
                    final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                    final byte[] b = getFileContent(uploadPath);
                    new File(uploadPath).delete();
                    final DtaInvSammelPutData dtasinvdaten = new DtaInvSammelPutData();
                    final B2ByteBuffer tmpbuf = new B2ByteBuffer();
                    tmpbuf.add(b);
                    dtasinvdaten.liesDich(tmpbuf);
                    final DtaInvData data = dtasinvdaten.dtaInvData;
                    final byte[] foto = dtasinvdaten.fotoDaten.getByteContent();

                    setInvNumFormatter(pKey.manHH);
                    DtaInv d;
                    DtaInvPKey pKeyParam;
                    pKeyParam = null;
                    boolean inverror = false;
                    boolean createnumbers = true;
                    final DtaInvSammelPutResponse inv = (DtaInvSammelPutResponse) putresp.data;
                    sql.beginTransaction();
                    try {
                        DtaInvFoto bf = null;
                        B2DataElementFormatItem lastNummer = (B2DataElementFormatItem) pKey.nummern.nummern.get(0); // first number is the default
                        for (int i = 0; i < pKey.nummern.nummern.size(); i++) {
                            B2DataElementFormatItem nummer = (B2DataElementFormatItem) pKey.nummern.nummern.get(i);
                            B2DataElementStringItem fremdschl = (B2DataElementStringItem) pKey.nummern.fremdsls.get(i);
                            try {
                                d = new DtaInv();
                                d.pKey.manHH.copyFrom(pKey.manHH);
                                d.pKey.nummer.fromExternalString(nummer.toExternalString());
                                d.data.fremdschluessel.fromExternalString(fremdschl.toExternalString());
                                if (d.pKey.nummer.isContentEmpty()) {
                                    if (pKeyParam == null || ! pKey.fortlaufend.getContent()) {
                                        // no previous number to increment: use default
                                        if (!Methods.createWithoutNum(sql, d.pKey.manHH) || !createnumbers || (!lastNummer.isContentEmpty() && lastNummer.getContent().indexOf('.')<0))
                                            throw new RuntimeException("Inventarnummer erforderlich.");
                                        d.pKey.nummer.copyFrom(lastNummer);
                                    } else {
                                        d.pKey.nummer.fromExternalString(((IInvNumFormatter) pKeyParam.nummer.getFormatter()).incrementNumber(pKeyParam.nummer.getContent()));
                                    }
                                } else if (d.pKey.nummer.getContent().indexOf('.')>=0) {
                                    // keine Inventarnummer
                                    lastNummer.copyFrom(d.pKey.nummer);
                                }
                                pKeyParam = d.pKey;
                                // reset below if the record is not inserted
                                createnumbers = true;
                                // insert record
                                data.fremdschluessel.copyFrom(fremdschl);
                                DtaInv i2 = insertInventar(user, d.pKey, data);
                                if (i2 == null || getReturnCode() != 0) {
                                    if (d.pKey.nummer.getContent().indexOf('.')>=0) {
                                        d.pKey.nummer.fromExternalString("");
                                    }
                                    inverror = true;
                                    createnumbers = false;
                                    inv.putNummer(d.pKey.nummer.toExternalString(), d.data.fremdschluessel.toExternalString(), "" + getReturnCode(), getMessageText());
                                } else {
                                    inv.letzteNummer.copyFrom(i2.pKey.nummer);
                                    inv.putNummer(i2.pKey.nummer.toExternalString(), i2.data.fremdschluessel.toExternalString(), "" + getReturnCode(), "");
                                    // store foto
                                    if (foto.length > 0) {
                                        bf = new DtaInvFoto();
                                        bf.pKey.copyFrom(i2.pKey);
                                        bf.data.daten.setByteContent(foto);
                                        // insert the data
                                        sql.executeUpdate("insert into inventarfoto " + bf.getInsertString(), new Object[]{bf.pKey, bf.data.daten.getByteContent()});
                                        writeHistorie(action, bf.pKey, benutzerID, "Foto wurde eingefügt.");
                                    }
                                }
                                setReturnCode(0);
                                setMessageText("");
                            } catch (Exception e) {
                                inv.putNummer(nummer.toExternalString(), fremdschl.toExternalString(), "01", e.getMessage());
                                inverror = true;
                            }
                        }
                    } finally {
                        if (inverror) {
                            setReturnCode(1);
                            setMessageText("Inventargüter konnten nicht angelegt werden.");
                            sql.rollback();
                        } else {
                            sql.commit();
                            setReturnCode(0);
                            incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                            setMessageText(pKey.nummern.nummern.size() + " Inventargüter angelegt");
                        }
                    }
                }
                return putresp;
            } else if (action.equals("CHKI") || action.equals("CHCK")) {
                // Prüfe das Inventargut, ohne dass es verändert wird.
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                if (!Methods.isInTemplateRange(pKey.nummer.toString())) {
                    updateFormelFelder(user, pKey, data, null, false);
                }
                if (!validateInvData(user, pKey, data, null, null, action, false)) {
                    setReturnCode(1);
                }
                ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("IWRT")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                final DtaInv i = insertInventar(user, pKey, data);
                if (i == null) {
                    return putresp;
                }
                incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                ((DtaInv) putresp.data).pKey.copyFrom(i.pKey);
                ((DtaInv) putresp.data).data.copyFrom(i.data);
            } else if (action.equals("IUPD")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                DtaInv i = null;
                boolean ismuster = Methods.isInTemplateRange(pKey.nummer.toString());

                // vorhandenen Datensatz holen
                i = new DtaInv();
                ResultSet rs;
                if (pKey.manHH.haushalt.toString().equals("0000")) {
                    rs = sql.executeQuery("select " + i.getSelectString() + "from inventar_view where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                } else {
                    rs = sql.executeQuery("select " + i.getSelectString() + "from inventar_view where " + pKey.getWhereString(), new Object[]{pKey});
                }
                try {
                    if (rs.next()) {
                        i.setContent(rs);
                    } else {
                        setReturnCode(97);
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                } finally {
                    sql.close(rs);
                }

                // fill formula data and check rights
                User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                updateFormelFelder(user, i.pKey, data, null, false);
                if (checkBerechtigungInventar(user.getUserid(), pKey, data)) {
                    if (validateInvData(user, i.pKey, data, i.pKey, i.data, action, false)) {
                        insertOrUpdateFremdschluessel("IUPD", i.pKey, data);
                        updateSuchFelder(i.pKey, data);

                        // Achtung fremdschluessel gibt es in data doppelt
                        // Raus damit
                        if (!putreq.getDataZeile(0).isContentEqual(i.data)) {
                            data.fremdschluessel.setDbFieldName(null);
                            data.datumErfassung.setDbFieldName(null);
                            data.datumLetzteInventur.setDbFieldName(null);
                            if (!i.data.kzAbgang.isContentEqual(data.kzAbgang)) {
                                data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                                data.useridStatusAenderung.fromExternalString(benutzerID);
                            }
                            if (sql.executeUpdate("update inventar set " + data.getUpdateString() + " where " + i.pKey.getWhereString(), new Object[]{data, i.pKey})==1) {
                                if (Methods.isInTemplateRange(i.pKey.nummer.toString())) {
                                    incCacheVersion(i.pKey.manHH.getMandant(), "MusterCache", true);
                                }
                                if (action.equals("IUPD")) {
                                    writeHistorie(action, null, i.pKey, data, i.data, user, data.historyComment.toString().trim(), null, null, null);
                                }
                                setMessageText((ismuster ? "Muster " : "Inventargut ") + i.pKey.nummer.toString().trim() + " geändert.");
                            } else {
                                setMessageText("Update-Fehler.");
                                setReturnCode(1);
                            }
                        }
                    } else {
                        setReturnCode(1);
                    }
                } else {
                    setReturnCode(1);
                }
                incCacheVersion(i.pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                ((DtaInv) putresp.data).pKey.copyFrom(i.pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("ISUP") || action.equals("ISTS")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                DtaInvData odata = new DtaInvData();

                // vorhandenen Datensatz holen
                ResultSet rs = sql.executeQuery("select " + odata.getSelectString() + "from inventar_view where " + pKey.getWhereString(), new Object[]{pKey});
                try {
                    if (rs.next()) {
                        odata.setContent(rs);
                    } else {
                        setMessageText("Inventargut nicht gefunden.");
                        setReturnCode(97);
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                } finally {
                    sql.close(rs);
                }
                final DtaInvPKey dPKey = (DtaInvPKey) pKey.clone();
                dPKey.manHH.haushalt.fromExternalString(data.historyComment.toExternalString());
                if (!pKey.isContentEqual(dPKey) && !Methods.isInTemplateRange(dPKey.nummer.toString())) {
                    final String msgabrechnung = checkInventarAgainstAbiBereich(dPKey, data);
                    if (msgabrechnung != null) {
                        setReturnCode(90);
                        setMessageText("Inventargut kann wegen laufender Inventur " + msgabrechnung.trim() + " in Buchungskreis " + dPKey.manHH.haushalt.toString() + " nicht geändert werden.");
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                }
                User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                final DtaInvData mask = (DtaInvData) putreq.getDataZeile(0);
                if (validateInvData(user, dPKey, data, pKey, odata, action, false)) {
                    if (action.equals("ISUP")) {
                        insertOrUpdateFremdschluessel("IUPD", pKey, data);
                        updateSuchFelder(dPKey, data);
                        data.fremdschluessel.setDbFieldName(null);

                        if (!odata.kzAbgang.isContentEqual(data.kzAbgang)) {
                            data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                            data.useridStatusAenderung.fromExternalString(benutzerID);
                        }
                        if (sql.executeUpdate("update inventar set " + dPKey.getUpdateString() + "," + data.getUpdateString() + " where " + pKey.getWhereString(), new Object[]{dPKey, data, pKey}) == 1) {
                            writeHistorie(action, dPKey, pKey, data, odata, user, "Sammeländerung", null, null, null);
                            if (!pKey.isContentEqual(dPKey)) {
                                // update haushalt in dependent tables
                                sql.executeUpdate("update historie set haushalt=? where " + dPKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update hisdetail set haushalt=? where " + dPKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update bewegungen set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update bewcolvalue set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update inventarfoto set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                            }
                            reorgInventar(user, dPKey, mask, false);
                            if (!dPKey.manHH.mandant.isContentEqual(pKey.manHH.mandant)) {
                                incCacheVersion(dPKey.manHH.mandant.toString(), INVNUM_CACHENAME, true);
                            }
                            incCacheVersion(pKey.manHH.mandant.toString(), INVNUM_CACHENAME, true);
                            setMessageText("Inventargut " + pKey.nummer.toString().trim() + " geändert.");
                        } else {
                            setMessageText("Update-Fehler.");
                            setReturnCode(1);
                        }
                    }
                } else {
                    setReturnCode(1);
                }
                ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("IDEL")) {
                if (!((DtaInvData) putreq.getDataZeile(0)).abinummer.isContentEmpty()) {
                    setReturnCode(90);
                    setMessageText("Inventargut kann wegen laufender Inventur " + ((DtaInvData) putreq.getDataZeile(0)).abinummer.toString().trim() + " nicht gelöscht werden.");
                    return putresp;
                }
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                int nAffRows = sql.executeUpdate("delete from inventar where " + pKey.getWhereString(), new Object[]{pKey});
                if (nAffRows > 0) {
                    sql.executeUpdate("delete from inventarfremd where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from suchfelder where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from historie where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from hisdetail where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from bewegungen where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from bewcolvalue where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from stapel where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from inventarfoto where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    if (Methods.isInTemplateRange(pKey.nummer.toString())) {
                        incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
                        if (nAffRows==1) {
                            setMessageText("Muster " + pKey.nummer.toString().trim() + " gelöscht.");
                        }
                        else {
                            setMessageText(nAffRows + " Muster gelöscht.");
                        }
                    } else {
                        if (nAffRows == 1) {
                            setMessageText("Inventargut " + pKey.nummer.toString().trim() + " gelöscht.");
                        } else {
                            setMessageText(nAffRows + " Inventargüter gelöscht.");
                        }
                    }
                    incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                    B2Protocol.getInstance().severe("Inventargut " + pKey.manHH.mandant.toString().trim() + "/" + pKey.manHH.haushalt.toString().trim() + "/" + pKey.nummer.toString() + " gelöscht.");
                    journalWorker.add("INVPUT", action, pKey.manHH.getMandant(), pKey.manHH.getBucKr(), benutzerID, getReturnCode(), getMessageText());
                } else {
                    setReturnCode(99);
                    if (Methods.isInTemplateRange(pKey.nummer.toString())) {
                        setMessageText("Muster " + pKey.nummer.toString().trim() + " konnte nicht gelöscht werden");
                    } else {
                        setMessageText("Inventargut " + pKey.nummer.toString().trim() + " konnte nicht gelöscht werden");
                    }
                }
            } else {
                setReturnCode(98);
            }

            if (getReturnCode()==0) {
                incCacheVersion(null, null, true);
            }

            return putresp;

        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

	/**
	 * Schlüsselt ein Inventargut auf eine neue Nummer um.
	 * @param mode nur ICHG akzeptiert
	 */
	private B2DataItem invchg(B2ByteBuffer bb, String mode, String borrowId) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvChgReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvChgResp);
		req.liesDich(bb);
		
		if (mode.equals("ICHG")) {
			DtaInv inv = new DtaInv();
			ResultSet rs = sql.executeQuery("select " + 
						inv.getSelectString() + " from inventar_view where mandant=? and nummer=?",
						new Object[] { ((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant, ((DtaInvPKey)req.getPKeyZeile(0)).nummer }
					);
			
			try {
			if (rs.next()) {
				inv.setContent(rs);

				// The formatter and the data key's manHH come from the stored record, not from the
				// request. This way the new number is created for the record's own Mandant and
				// Haushalt.
				setInvNumFormatter(inv.pKey.manHH);
				((DtaInvPKey)req.getDataZeile(0)).manHH.copyFrom(inv.pKey.manHH);
			} else {
				setMessageText("Inventar nicht gefunden.");
				setReturnCode(99);
				return resp;
			}
			} finally {
				sql.close(rs);
			}
				
			// An item with a non-empty abinummer is part of a running inventory and is refused
			// with code 90.
			if (!inv.data.abinummer.isContentEmpty()) {
				setReturnCode(90);
				setMessageText("Inventargut kann wegen laufender Inventur " + inv.data.abinummer + " nicht umgeschlüsselt werden.");
				return null;
			}
			
			((DtaInvPKey)req.getDataZeile(0)).nummer.fromExternalString(Methods.createNewNumber(sql, (DtaInvPKey)req.getDataZeile(0), null, true, true));
			
			// The stored row is renamed first, and the dependent tables below are rekeyed only
			// when exactly one inventar row matched. Any other count skips them and reports code
			// 99.
			if (sql.executeUpdate("update inventar set nummer=? where mandant=? and nummer=? ",
					new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
									((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
									((DtaInvPKey)req.getPKeyZeile(0)).nummer 
									}) == 1) {
				// abhängige Tabellen ebenfalls umschlüsseln
				sql.executeUpdate("update inventarfremd set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update bewegungen set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update bewcolvalue set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update historie set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update hisdetail set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update inventarfoto set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				// References held in invMuster are rewritten only when the new number lies in the
				// template range.
				if (Methods.isInTemplateRange(((DtaInvPKey)req.getDataZeile(0)).nummer.toString())) {
					sql.executeUpdate("update inventar set invMuster=? where mandant=? and haushalt=? and invMuster=?",
							new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
											(DtaInvPKey)req.getPKeyZeile(0)
											});
				}
				
				// History is written after all updates. The data key is passed as the new key and
				// the pKey as the old key, and the user is looked up by the request's Mandant.
				writeHistorie(mode, (DtaInvPKey)req.getDataZeile(0), (DtaInvPKey)req.getPKeyZeile(0), null, null, getUser(((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant.toString().trim(), borrowId), "Schlüsseländerung", null, null, null);
				
				resp.data.copyFrom((DtaInvPKey)req.getDataZeile(0));
				
				setReturnCode(0);
			} else {
				setMessageText("Inventar nicht gefunden.");
				setReturnCode(99);
			}
		} else {
			setReturnCode(98);
		}
		
		// The cache version is raised only on return code 0. Codes 90, 98 and 99 leave it
		// unchanged.
		if (getReturnCode() == 0) {
			incCacheVersion(null, null, true);
		}
		
		return resp;
	}

	/**
	 * Schreibt das detaillierte Historienprotokoll.
	 */
	private boolean writeHistorie(String msgTag, DtaInvPKey req, DtaInvPKey oldKey, DtaInvData newDta, DtaInvData oldDta, User user, String grund, String par2, String par3, String par4) {
		// Every exception is caught and logged, and the method still returns true. It returns
		// false only when an IUPD or ISUP change yields no differences, and then no rows are
		// written.
		try {
			String zstemp = Methods.getCurrentDateTime();
			String grd = ""; 
			List<DtaHisDetailData> data = null;
			
			if ((msgTag.equals("IUPD")) || (msgTag.equals("ISUP"))) {
				Map<String, DtaRubrik> rubriken = getRubrikMap(req != null ? req.manHH : oldKey.manHH);
				Map<String, DtaFreeItem> freeItems;
				
				if (newDta != null) {
					freeItems = getFiDefs(req != null ? req.manHH : oldKey.manHH, newDta.hauptTyp, newDta.unterTyp, null);
				} else
					freeItems = null;
				
				data = (List<DtaHisDetailData>) Methods.getDiffs(new FormelFunctions(serviceProvider, user), oldKey, oldDta, newDta, freeItems, rubriken);
				
				if (req != null) {
					if (!req.manHH.haushalt.isContentEqual(oldKey.manHH.haushalt)) {
						// Haushaltsänderung mitschreiben
						DtaHisDetailData hdata = new DtaHisDetailData();
			
						hdata.feldname.setContent(oldKey.manHH.haushalt.getFieldName());
						hdata.oldvalue.setContent(oldKey.manHH.haushalt.toString());
						hdata.newvalue.setContent(req.manHH.haushalt.toString());
						
						// The Haushalt change is inserted at index 0, so it gets lfdnr 0 ahead of
						// the field differences.
						data.add(0, hdata);
					}
				}
				
				// An update with no differences leaves no history at all.
				if (data.size() == 0) {
					return false;
				}
				
				// The reason text depends on the old and new kzAbgang. For example, old "A" and
				// new " " gives "Inventargut zugegangen", and " " to " " gives "Inventargut
				// geändert", or "Muster geändert" for a template number.
				if (newDta.kzAbgang.toString().equals("A")) {
					if (oldDta.kzAbgang.toString().equals("A")) {
						grd = "abgegangenes Inventargut geändert";
					} else {
						grd = "Inventargut abgegangen";
					}
				} else if (newDta.kzAbgang.toString().equals("L")) {
					if (oldDta.kzAbgang.toString().equals("L")) {
						grd = "gelöschtes Inventargut geändert";
					} else {
						grd = "Inventargut gelöscht";
					}
				} else if (newDta.kzAbgang.toString().equals("U")) {
					if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "ungeklärtes Inventargut geändert";
					} else {
						grd = "Status Inventargut ungeklärt";
					}
				} else if (newDta.kzAbgang.toString().equals(" ")) {
					if ((oldDta.kzAbgang.toString().equals("A") ||
						 oldDta.kzAbgang.toString().equals("L"))) {
						grd = "Inventargut zugegangen";
					} else if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "Status Inventargut geklärt";
					} else {
						if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
							grd = "Muster geändert";
						} else {
							grd = "Inventargut geändert";
						}
					}
				}												
			} else if (msgTag.equals("ICHG")) {
				// One detail row is written only when the number really changed. Otherwise data
				// stays null and only the header row is inserted.
				if ((req != null) && (!req.nummer.isContentEqual(oldKey.nummer))) {
					// Inventarnummer des Inventargutes wurde geändert 
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.setContent(oldKey.nummer.getFieldName());
					hdata.oldvalue.setContent(oldKey.nummer.toString());
					hdata.newvalue.setContent(req.nummer.toString());
					
					data = new ArrayList<>();
					data.add(0, hdata);
					
					if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
						grd = "Muster geändert";
					} else {
						grd = "Inventargut geändert";
					}
				}
			} else if (msgTag.equals("IUPI")) {
				Map<String, DtaFreeItem> freeItems;
				Map<String, DtaRubrik> rubriken = getRubrikMap(req != null ? req.manHH : oldKey.manHH);
				
				if (newDta != null) {
					freeItems = getFiDefs(req != null ? req.manHH : oldKey.manHH, newDta.hauptTyp, newDta.unterTyp, null);
				} else
					freeItems = null;
				
				data = (List<DtaHisDetailData>) Methods.getDiffs(new FormelFunctions(serviceProvider, user), oldKey, oldDta, newDta, freeItems, rubriken);
				
				if (newDta.kzAbgang.toString().equals("A")) {
					if (oldDta.kzAbgang.toString().equals("A")) {
						grd = "abgeg. Inventargut geändert";
					} else {
						grd = "Inventargut abgegangen";
					}
				} else if (newDta.kzAbgang.toString().equals("L")) {
					if (oldDta.kzAbgang.toString().equals("L")) {
						grd = "gel. Inventargut geändert";
					} else {
						grd = "Inventargut gelöscht";
					}
				} else if (newDta.kzAbgang.toString().equals("U")) {
					if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "ungekl. Inventargut geändert";
					} else {
						grd = "Status Inventargut ungeklärt";
					}
				} else if (newDta.kzAbgang.toString().equals(" ")) {
					if ((oldDta.kzAbgang.toString().equals("A") ||
						 oldDta.kzAbgang.toString().equals("L"))) {
						grd = "Inventargut zugegangen";
					} else if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "Status Inventargut geklärt";
					} else {
						grd = "Inventargut gezählt";
					}
				}												
			} else if (msgTag.equals("IWRI")) {
				DtaInvData hdata = new DtaInvData();
				hdata.copyFrom(newDta);
				hdata.datumZugang.fromExternalString("");
				grd = "Inventargut angelegt";
			} else if (msgTag.equals("IWRT")) {
				StringBuffer text = new StringBuffer();
				if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
					text.append("Muster angelegt");
				} else {
					text.append("Inventargut angelegt");
				}
				if (newDta.kzAbgang.toString().equals("A")) {
					text.append(" (Abgang)");
				} else if (newDta.kzAbgang.toString().equals("L")) {
					text.append(" (gelöscht)");
				} else if (newDta.kzAbgang.toString().equals("U")) {
					text.append(" (Status ungeklärt)");
				}
				grd = text.toString();
				DtaInvData hdata = new DtaInvData();
				hdata.copyFrom(newDta);
				hdata.datumZugang.fromExternalString("");
			}
			
			// The remarks are appended in the order par3, par2, par4, so ZAEHLBEMERKUNG2 gets a
			// lower lfdnr than ZAEHLBEMERKUNG1.
			if ((msgTag.equals("IWRI")) || (msgTag.equals("IUPI"))) {
				// Internetzählstand mitschreiben
				if (par3 != null && par3.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("ZAEHLBEMERKUNG2");
					hdata.newvalue.fromExternalString(par3);
					
					data.add(hdata);
				}
				if (par2 != null && par2.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("ZAEHLBEMERKUNG1");
					hdata.newvalue.fromExternalString(par2);
					
					data.add(hdata);
				}
				if (par4 != null && par4.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("NACHBEMERKUNG");
					hdata.newvalue.fromExternalString(par4);
					
					data.add(hdata);
				}
			}
			
			// grund must not be null because it is trimmed here. A non-blank grund is appended in
			// parentheses, e.g. "Inventargut geändert (Umzug)".
			if (grund.trim().length() > 0) {
				grd += " (" + grund.trim() + ")"; 
			}
			
			DtaHis his = new DtaHis();
			
			// For ICHG the header is keyed by the new number, matching the historie rows that
			// invchg has already moved to it. Other tags use oldKey.
			if (msgTag.equals("ICHG")) {
				his.pKey.invPKey.copyFrom(req);
			} else {
				his.pKey.invPKey.copyFrom(oldKey);
			}
			his.pKey.zeitstempel.setContent(zstemp);
			his.data.text1.setContent(grd);
			his.data.userid.setContent(user.getUserid());
			// text2 "+" marks a header that has detail rows.
			if (data != null && data.size() > 0) {
				his.data.text2.setContent("+");
			}
			
			sql.executeUpdate("insert into historie " + his.getInsertString(), new Object[] { his });

			if (data != null) {
				DtaHisDetail hisDetail = new DtaHisDetail();
				hisDetail.pKey.hisPKey.copyFrom(his.pKey);
				
				Iterator<DtaHisDetailData> iter = data.iterator();
				int i = 0;
				while (iter.hasNext()) {
					// Detail rows are numbered from 0 in list order under the same key and
					// timestamp as the header.
					hisDetail.pKey.lfdnr.setContent(i++);
					hisDetail.data.copyFrom(iter.next());
					
					sql.executeUpdate("insert into hisdetail " + hisDetail.getInsertString(), new Object[] { hisDetail });
				}
			}
		} catch (Exception e) {
			// The log message reads oldKey, so every caller passes a non-null oldKey.
			B2Protocol.getInstance().severe("Historie für " + oldKey.manHH.mandant.toString() + "/" + oldKey.manHH.haushalt.toString() + "/" + oldKey.nummer.toString() + " kann nicht geschrieben werden: " + e.toString());
			if (B2Protocol.getInstance().showLevel(Level.WARNING)) B2Protocol.getInstance().printError(e);
		}
		
		return true;
	}

	/**
	 * Schreibt das Historienprotokoll für ein Foto.
	 */
	private boolean writeHistorie(String msgTag, DtaInvFotoPKey fPKey, String user, String art) {
		// This variant writes only a header row with art as its text and no detail rows. Errors
		// are logged and it always returns true.
		try {
			DtaHis his = new DtaHis();
			his.pKey.invPKey.copyFrom(fPKey);
			his.pKey.zeitstempel.setContent(Methods.getCurrentDateTime());
			his.data.text1.setContent(art);
			his.data.userid.setContent(user);
			sql.executeUpdate("insert into historie " + his.getInsertString(), new Object[] { his });
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Historie für Foto " + fPKey.manHH.mandant.toString() + "/" + fPKey.manHH.haushalt.toString() + "/" + fPKey.nummer.toString() + " kann nicht geschrieben werden: " + e.toString());
			if (B2Protocol.getInstance().showLevel(Level.WARNING)) B2Protocol.getInstance().printError(e);
		}
		
		return true;
	}

	/**
	 * Abfragen für HTypen
	 * @throws SQLException
	 */
	private B2DataItem htyqry(B2ByteBuffer bb, String mode) throws SQLException {
		Object[] values = null;
		
		// IQRY lists the types of one Haushalt. IQRX and IQRE list the types of the whole Mandant,
		// restricted by the clause from getBucKrWhere, and only IQRE sets its last flag.
		if (mode.equals("IQRY") || mode.equals("IQRX") || mode.equals("IQRE")) {
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHTypeReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
			ResultSet rs;
			
			req.liesDich(bb);

			if (!mode.equals("IQRX") && !mode.equals("IQRE")) {
				// Paging: only rows with haupttyp greater than the token are read, with the token
				// padded to three characters. The token returned is the last haupttyp delivered,
				// so the next request continues after it.
				rs = sql.executeQuery("select " +
						sql.getSelectPrefix(resp.zeile.length) +
						resp.getSelectString() +
						"from haupttypen where mandant=? and haushalt=? and haupttyp>?" +
						sql.getSelectSuffix("mandant, haushalt, haupttyp", resp.zeile.length),
						new Object[] { req.sKey, B2Convert.fill(req.token.toString().trim(), 3) });
			} else {
				String bucketHide = Methods.getBucKrWhere("", ((DtaMandantPKey)req.sKey).haushalt.toString(), true, mode.equals("IQRE"));
				
				rs = sql.executeQuery("select " +
						sql.getSelectPrefix(resp.zeile.length) +
						resp.getSelectString() +
						"from haupttypen where mandant=?  " + bucketHide + " and haupttyp>?" +
						sql.getSelectSuffix("mandant, haupttyp", resp.zeile.length),
						new Object[] { ((DtaMandantPKey)req.sKey).mandant.toString(), B2Convert.fill(req.token.toString().trim(), 3) });
			}
			
			try {
				int i = 0;
				// At most zeile.length rows are filled, and count reports how many were.
				while ((i < resp.zeile.length) && rs.next()) {
					resp.getZeile(i).setContent(rs);
					resp.token.setContent(((DtaHType)resp.getZeile(i)).pKey.haupttyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (mode.equals("BULK")) {
			values = new Object[3];
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
			ResultSet rs;
			
			req.liesDich(bb);
			values[0] = ((DtaMandantPKey)req.sKey).mandant.toString();
			values[1] = ((DtaMandantPKey)req.sKey).haushalt.toString();
			// BULK takes the first three characters of the token without padding. It returns rows
			// of the requested Haushalt together with those of Haushalt '0000'.
			values[2] = req.token.toString().substring(0, 3);

			rs = sql.executeQuery("select " +
					sql.getSelectPrefix(resp.zeile.length) +
					resp.getSelectString() +
					"from haupttypen where mandant=? and (haushalt=? or haushalt='0000') and haupttyp>?" +
					sql.getSelectSuffix("mandant, haushalt, haupttyp", resp.zeile.length),
					values);
			
			try {
				int i = 0;
				while ((i < resp.zeile.length) && rs.next()) {
					DtaHType article = (DtaHType)resp.getZeile(i);
					article.setContent(rs);
					resp.token.setContent(article.pKey.haupttyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			
			return resp;
		} else if (mode.equals("BCNT")) {
			values = new Object[2];
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			ResultSet rs;
			
			req.liesDich(bb);
			values[0] = ((DtaMandantPKey)req.sKey).mandant.toString();
			values[1] = ((DtaMandantPKey)req.sKey).haushalt.toString();
			
			// BCNT counts the same row set as BULK without paging. count is set to 1 only when the
			// query returns a row.
			rs = sql.executeQuery("select count(*) from haupttypen where mandant=? and (haushalt=? or haushalt='0000')", values);
			try {
				if (rs.next()) {
					resp.count.setContent(1);
					DtaCountData resc = (DtaCountData)resp.getZeile(0);
					resc.count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
			
			return resp;
		} else if (mode.equals("CNT")) {
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHTypeReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			req.liesDich(bb);
			
			// CNT reports the sum of main types and subtypes of the key as a single row.
			resp.count.setContent(1);
			DtaCountData resc = (DtaCountData)resp.getZeile(0);
			resc.count.setContent(
				count("haupttypen", (DtaMandantPKey)req.sKey, null, 0) +
				count("untertypen", (DtaMandantPKey)req.sKey, null, 0)
				);
			
			return resp;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Lesen von HTypen
	 * @throws SQLException
	 */
	private B2DataItem htyget(B2ByteBuffer bb, String mode) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getHTypeReq, this);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getHTypeResp);
		
		req.liesDich(bb);
		
		// Only IANZ is served. A missing type gives code 1 with a message and an empty response.
		if (mode.equals("IANZ")) {
			DtaHType ht = getHauptType((DtaHTypePKey)req.pKey);
			if (ht == null) {
				setReturnCode(1);
				setMessageText("Typ " + ((DtaHTypePKey)req.pKey).haupttyp.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			
			resp.data.copyFrom(ht);
		} else {
			// Any other mode gives code 98 and returns the empty response.
			setReturnCode(98);
		}
		
		return resp;
	}

	/*
	 * Serves put requests for haupttypen and query and get requests for untertypen. Results are
	 * reported through the return code and message text.
	 */
	/**
	 * Handles writes to haupttypen. IWRT inserts, IUPD updates, IDEL deletes only without
	 * dependents, and ADEL deletes and cascades to subtypes and free items. Codes: 99 for input,
	 * permission or duplicate errors, 96 when the update hit no row, 1 for remaining inventory, 2
	 * for remaining subtypes or free items, and 98 for an unknown action.
	 */
	private B2DataItem htyput(B2ByteBuffer buf, String Action, String userid)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException, SQLException {
		DtaHTypePKey pKey = null;
		DtaHTypeData data = null;
		B3AbstractDataGroupItem item = null; // DtaHTypeData
		B3MessagePutRequest req;
		B3MessagePutResponse resp;
		ResultSet r;
		int k;
		TreeMap<String, DtaPerm> p;
		DtaPerm pr;

		req = MessageFactory.newPutReq(MessageFactory.putHTypeReq, this);
		resp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

		req.liesDich(buf);
		// The request row is copied into the response first, so every early return echoes the
		// submitted data.
		resp.data.copyFrom(req.getDataZeile(0));
		pKey = (DtaHTypePKey) req.getPKeyZeile(0);
		data = (DtaHTypeData) req.getDataZeile(0);

		switch (Action) {
		case "IWRT":
		case "IUPD":
			if (pKey.haupttyp.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Typ erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
			break;
		case "ADEL":
			// Berechtigung für alle betroffenen Untertypen und Freifelder prüfen
			if (pKey.getBucKr().equals("0000")) {
				r = sql.executeQuery(
						"select " + new DtaUType().getSelectString() + " from untertypen where mandant=? and haupttyp=?",
						new Object[] { pKey.getMandant(), pKey.haupttyp.toString() });
			} else {
				r = sql.executeQuery(
						"select " + new DtaUType().getSelectString()
								+ " from untertypen where mandant=? and haushalt=? and haupttyp=?",
						new Object[] { pKey.getMandant(), pKey.getBucKr(), pKey.haupttyp.toString() });
			}
			try {
				p = getPermissionMap(pKey.getMandant(), userid);
				while (r.next()) {
					DtaUType ut = new DtaUType();
					ut.setContent(r);
					pr = getPerm(p, ut.pKey.hauptTypeKey.manHH);
					// A missing permission entry or a zero p_config refuses the whole delete.
					// Nothing has been deleted at this point.
					if (pr == null || pr.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen des Untertyps " + ut.getBucKr().trim() + "/"
								+ ut.pKey.hauptTypeKey.haupttyp.toString().trim() + "/"
								+ ut.pKey.untertyp.toString().trim() + ".");
						return resp;
					}
				}
			} finally {
				sql.close(r);
			}

			// Free items are selected by mandant and haupttyp only, whatever the BucKr.
			r = sql.executeQuery(
					"select " + new DtaFreeItem().getSelectString()
							+ " from freeitemsdef where mandant=? and haupttyp=?",
					new Object[] { pKey.getMandant(), pKey.haupttyp.toString() });
			try {
				p = getPermissionMap(pKey.getMandant(), userid);
				while (r.next()) {
					DtaFreeItem fi = new DtaFreeItem();
					fi.setContent(r);
					pr = getPerm(p, fi.pKey.typeKey.hauptTypeKey.manHH);
					if (pr == null || pr.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen des Freifelds " + fi.getBucKr().trim() + "/"
								+ fi.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim() + "/"
								+ fi.pKey.typeKey.untertyp.toString().trim() + "/"
								+ fi.pKey.name.toString().trim() + ".");
						return resp;
					}
				}
			} finally {
				sql.close(r);
			}
			break;
		}

		if (Action.equals("IWRT")) {
			// Any hit in either the child or the parent Buchungskreis scope rejects the insert
			// with code 99.
			k = count2("haupttypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp }, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);

			if (k > 0) {
				setReturnCode(99);
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " existiert bereits.");
				return resp;
			}

			String s = "insert into haupttypen " + req.getInsertString();

			k = sql.executeUpdate(s, new Object[] { req });
			setMessageText("Typ " + ((DtaHTypePKey) req.getPKeyZeile(0)).haupttyp.toString().trim() + " angelegt.");

			journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, null, data, 0,
					getMessageText());
			incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
			return resp;
		}

		item = data;
		if (Action.equals("IUPD")) {
			// The old row is read before the update so the journal gets both the previous and the
			// new state.
			B3AbstractDataGroupItem temp = get("haupttypen", pKey, item.getClass());

			String s = "update haupttypen set " + item.getUpdateString()
					+ " where mandant=? and haushalt=? and haupttyp=? ";
			k = sql.executeUpdate(s, new Object[] { item, pKey });

			if (k > 0) {
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " geändert.");
				journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, temp, item, 0,
						getMessageText());
				incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
			} else {
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (Action.equals("IDEL") || Action.equals("ADEL")) {
			// The dependency checks below run only when exactly one haupttyp row is counted in the
			// parent scope. With any other count the delete goes ahead directly.
			k = count2("haupttypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp }, false,
					BuckreisEnum.BUKREISVATER);
			if (k == 1) {
				// Remaining inventory blocks both IDEL and ADEL with code 1.
				k = getDiffCountForChilds("haupttypen", "inventar", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
				if (k > 0) {
					setReturnCode(1);
					if (k == 1) {
						setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch " + k
								+ " Inventargüter.");
					}
					return resp;
				}

				// Only IDEL refuses (code 2) while subtypes or free items exist. ADEL removes them
				// further down instead.
				if (Action.equals("IDEL")) {
					k = getDiffCountForChilds("haupttypen", "untertypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
					int k2 = getDiffCountForChilds("haupttypen", "freeitemsdef", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
					if (k > 0 && k2 == 0) {
						setReturnCode(2);
						if (k == 1) {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Untertyp.");
						} else {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k + " Untertypen.");
						}
						return resp;
					} else if (k == 0 && k2 > 0) {
						setReturnCode(2);
						if (k2 == 1) {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Freifeld.");
						} else {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k2 + " Freifelder.");
						}
						return resp;
					} else if (k > 0 && k2 > 0) {
						setReturnCode(2);
						StringBuffer buffer = new StringBuffer();
						if (k == 1) {
							buffer.append("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Untertyp ");
						} else {
							buffer.append("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k + " Untertypen ");
						}
						if (k2 == 1) {
							buffer.append("und ein Freifeld.");
						} else {
							buffer.append("und " + k2 + " Freifelder.");
						}
						setMessageText(buffer.toString());
						return resp;
					}
				}
			}

			k = sql.executeUpdate("delete from haupttypen where " + pKey.getWhereString(), new Object[] { pKey });
			setMessageText("Typ " + pKey.haupttyp.toString().trim() + " gelöscht.");
			journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, item, null, 0,
					getMessageText());

			// Table data for TYP and UTYP belonging to this haupttyp is removed together with the
			// type.
			deleteTabellenDaten(pKey.manHH, "TYP", pKey.haupttyp.getContent(), null, null, null, null);
			deleteTabellenDaten(pKey.manHH, "UTYP", pKey.haupttyp.getContent(), null, null, null, null);

			if (Action.equals("ADEL")) {
				// Subtypes and free items are read before they are deleted, so their data can
				// still go into the journal afterwards.
				List<DtaUType> ul = query("untertypen", pKey.manHH, DtaUType.class, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
				List<DtaFreeItem> rl = query("freeitemsdef", pKey.manHH, DtaFreeItem.class,
						new B2DataElementItem[] { pKey.haupttyp }, new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });

				delete("untertypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
				delete("freeitemsdef", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });

				for (DtaUType u : ul) {
					journalWorker.add("UTYPUT", Action, u.pKey.getMandant(), u.pKey.getBucKr(), userid, u.pKey, u.data,
							null, 0, "U-Typ " + u.pKey.untertyp.toString().trim() + " gelöscht.");
				}

				for (DtaFreeItem r3 : rl) {
					journalWorker.add("FIDPUT", Action, r3.pKey.getMandant(), r3.pKey.getBucKr(), userid, r3.pKey,
							r3.data, null, 0, "Freifeld " + r3.pKey.name.toString().trim() + " gelöscht.");
				}

				// Each changed table bumps its own cache version. HAUPTTYPEN is bumped after every
				// delete.
				incCacheVersion(pKey.getMandant(), UNTERTYPEN_CACHENAME, true);
				incCacheVersion(pKey.getMandant(), FREEITEMSDEF_CACHENAME, true);
			}
			incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
		} else {
			// An unknown action gets code 98 and returns the response holding the echoed request
			// data.
			setReturnCode(98);
		}
		return resp;		
	}

	private B2DataItem utyqry(B2ByteBuffer buf, String Action) throws SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse resp;
		ResultSet r;
		Object[] a;
		B3AbstractDataGroupItem idx;
		int i;

		if (Action.equals("IQRY") || Action.equals("IQRX") || Action.equals("IQRE")) {
			req = MessageFactory.newQryReq(MessageFactory.qryUTypeReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);

			req.liesDich(buf);

			if (Action.equals("IQRX") || Action.equals("IQRE")) {
				// IQRX and IQRE take the haushalt filter from getBucKrWhere. Its last flag is true
				// only for IQRE.
				String b = Methods.getBucKrWhere("", ((DtaHTypePKey) req.sKey).manHH.haushalt.toString(), true,
						Action.equals("IQRE"));
				r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
						+ "from untertypen where mandant=? " + b + " and haupttyp=? and untertyp>? "
						+ sql.getSelectSuffix("mandant, haupttyp, untertyp", resp.zeile.length),
						new Object[] { ((DtaHTypePKey) req.sKey).manHH.mandant.toString(),
								((DtaHTypePKey) req.sKey).haupttyp.toString(),
								B2Convert.fill(req.token.toString().trim(), 3) });
			} else {
				// The token is padded to 3 characters and names the last untertyp of the previous
				// page. Only greater keys are returned.
				r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
						+ "from untertypen where mandant=? and haushalt=? and haupttyp=? and untertyp>? "
						+ sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp", resp.zeile.length),
						new Object[] { req.sKey, B2Convert.fill(req.token.toString().trim(), 3) });
			}
			try {
				i = 0;
				// At most resp.zeile.length rows are filled. The token ends as the last row's key
				// so the next request continues from there. count holds the number of rows filled,
				// 0 when none.
				while (i < resp.zeile.length && r.next()) {
					idx = resp.getZeile(i);
					idx.setContent(r);
					resp.token.setContent(((DtaUType) resp.getZeile(i)).pKey.untertyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(r);
			}
		} else if (Action.equals("BULK")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
			a = new Object[5];

			req.liesDich(buf);

			a[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
			a[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();
			// The token holds the last haupttyp (characters 0-3) and untertyp (3-6) already sent.
			// haupttyp is bound twice so the query resumes just after that key pair. For example,
			// token "AB1X01" continues with later untertypen of "AB1" and then with higher
			// haupttypen. A token shorter than 6 characters throws here.
			a[2] = a[3] = req.token.toString().substring(0, 3);
			a[4] = req.token.toString().substring(3, 6);
			// haushalt '0000' rows are always included alongside the requested haushalt.
			r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
					+ "from untertypen where mandant=? and (haushalt=? or haushalt='0000') and (haupttyp>? or haupttyp=? and untertyp>?)"
					+ sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp", resp.zeile.length), a);
			try {
				i = 0;
				while (i < resp.zeile.length && r.next()) {
					idx = resp.getZeile(i);
					idx.setContent(r);
					resp.token.setContent(((DtaUType) resp.getZeile(i)).pKey.hauptTypeKey.haupttyp.toString()
							+ ((DtaUType) resp.getZeile(i)).pKey.untertyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(r);
			}
		} else if (Action.equals("BCNT")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			a = new Object[2];

			req.liesDich(buf);

			a[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
			a[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();

			r = sql.executeQuery("select count(*) from untertypen "
					+ "where mandant=? and (haushalt=? or haushalt='0000')", a);
			try {
				// A single count row is returned. If the query yields no row, count is left unset.
				if (r.next()) {
					resp.count.setContent(1);
					((DtaCountData) resp.getZeile(0)).count.setContent(r.getInt(1));
				}
			} finally {
				sql.close(r);
			}
		} else {
			setReturnCode(98);
			// Unlike the other handlers, an unknown action here returns null.
			return null;
		}
		
		return resp;
	}

	private B2DataItem utyget(B2ByteBuffer buf, String Action) throws SQLException {
		B3MessageGetRequest req;
		B3MessageGetResponse resp;

		req = MessageFactory.newGetReq(MessageFactory.getUTypeReq, this);
		resp = MessageFactory.newGetResp(MessageFactory.getUTypeResp);

		req.liesDich(buf);

		if (Action.equals("IANZ")) {
			DtaUType u = getUnterType((DtaUTypePKey) req.pKey);

			// Code 1 means no subtype exists with that key.
			if (u == null) {
				setReturnCode(1);
				setMessageText("U-Typ " + ((DtaUTypePKey) req.pKey).untertyp.toString().trim() + " nicht vorhanden.");
			} else {
				resp.data.copyFrom(u);
			}
		} else {
			setReturnCode(98);
		}

		return resp;
	}

	/*
	 * Handles the U-Typ put request and the Orgeinheit query and get requests. Validation failures set
	 * return code 99 and unknown function codes set 98, and the response is still returned to the
	 * caller.
	 */
    @SuppressWarnings("unchecked")
    private B2DataItem utyput(B2ByteBuffer bb, String function, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putUTypeReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putUTypeResp);

        request.liesDich(bb);

        // The submitted data is echoed back, so even error returns carry what the client sent.
        response.data.copyFrom(request.getDataZeile(0));

        DtaUTypePKey pKeyZeile = (DtaUTypePKey) request.getPKeyZeile(0);
        DtaUTypeData dataZeile = (DtaUTypeData) request.getDataZeile(0);

        // Insert and update both require a non-empty U-Typ key and Bezeichnung.
        if (function.equals("IWRT") || function.equals("IUPD")) {
            if (pKeyZeile.untertyp.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("U-Typ erforderlich.");
                return response;
            }
            if (dataZeile.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return response;
            }
        }
        else if (function.equals("ADEL")) {
            // ADEL first checks the configuration permission for every free item under this U-Typ.
            // A single item whose budget circle has no permission entry, or has p_config zero,
            // rejects the whole delete before anything is removed.
            ResultSet rs = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? and haupttyp=? and untertyp=?", new Object[]{pKeyZeile.getMandant(), pKeyZeile.hauptTypeKey.haupttyp.toString(), pKeyZeile.untertyp.toString()});
            try {
                TreeMap<String, DtaPerm> map = getPermissionMap(pKeyZeile.getMandant(), user);
                while (rs.next()) {
                    DtaFreeItem fi = new DtaFreeItem();
                    fi.setContent(rs);
                    DtaPerm p = getPerm(map, fi.pKey.typeKey.hauptTypeKey.manHH);
                    if (p == null || p.data.p_config.isContentZero()) {
                        setReturnCode(99);
                        setMessageText("Keine Berechtigung zum L\u00f6schen des Freifelds " + fi.getBucKr().trim() + "/" + fi.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim() + "/" + fi.pKey.typeKey.untertyp.toString().trim() + "/" + fi.pKey.name.toString().trim() + ".");
                        return response;
                    }
                }
            } finally {
                // Runs on the early return as well, so the result set is released whenever the
                // permission check rejects the delete.
                sql.close(rs);
            }
        }

        if (function.equals("IWRT")) {
            // The H-Typ must exist at the parent circle level before a U-Typ can be created under
            // it.
            if (count2("haupttypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp}, false, BuckreisEnum.BUKREISVATER) == 0) {
                setReturnCode(99);
                setMessageText("H-Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + " nicht vorhanden.");
                return response;
            }
            // The insert is rejected if the U-Typ already exists at either the child or the parent
            // circle level.
            if (count2("untertypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " existiert bereits.");
                return response;
            }
            sql.executeUpdate("insert into untertypen " + request.getInsertString(), new Object[]{request});
            setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " angelegt.");
            journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, null, dataZeile, 0, getMessageText());
            // The version bump lets cached U-Typ lists be reloaded after the change.
            incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
        }
        else if (function.equals("IUPD")) {
            // The old contents are kept for the journal. They are read before the update
            // overwrites them.
            B3AbstractDataGroupItem old = get("untertypen", pKeyZeile, dataZeile.getClass());
            if(sql.executeUpdate("update untertypen set " + dataZeile.getUpdateString() + " where " + pKeyZeile.getWhereString(), new Object[]{dataZeile, pKeyZeile }) > 0 ) {
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " ge\u00e4ndert.");
                journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, old, dataZeile, 0, getMessageText());
                incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
            } else {
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " nicht vorhanden.");
                // Code 96 means no row matched the key.
                setReturnCode(96);
            }
        }
        else if (function.equals("IDEL") || function.equals("ADEL")) {
            // The inventory and free item checks run only when the U-Typ is counted exactly once
            // at the parent circle level. Otherwise the delete goes ahead without them.
            if(count2("untertypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, false, new BuckreisEnum[]{BuckreisEnum.BUKREISVATER}) == 1) {
                int anz = getDiffCountForChilds("untertypen", "inventar", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp});
                if (anz > 0) {
                    setReturnCode(1);
                    if(anz == 1)
                        setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existiert noch ein Inventargut.");
                    else
                        setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existieren noch " + anz + " Inventarg\u00fcter.");
                    return response;
                }
                // Only IDEL refuses when free items exist, with return code 2. ADEL removes them
                // further down.
                if (function.equals("IDEL")) {
                    anz = getDiffCountForChilds("untertypen", "freeitemsdef", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp});
                    if (anz > 0) {
                        setReturnCode(2);
                        if(anz == 1)
                            setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existiert noch ein Freifeld.");
                        else
                            setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existieren noch " + anz + " Freifelder.");
                        return response;
                    }
                }
            }
            // The row is read before the delete so the journal entry can record its previous
            // contents.
            B3AbstractDataGroupItem old = (get("untertypen", pKeyZeile, dataZeile.getClass()));
            sql.executeUpdate("delete from untertypen where " + pKeyZeile.getWhereString(), new Object[]{pKeyZeile });
            setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " gel\u00f6scht.");
            journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, old, null, 0, getMessageText());
            if (function.equals("ADEL")) {
                // The free items are read before they are deleted so each one can still be
                // journaled afterwards.
                List items = query("freeitemsdef", pKeyZeile.hauptTypeKey.manHH, DtaFreeItem.class, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                delete("freeitemsdef", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, BuckreisEnum.BUKREISKINDER);
                for (DtaFreeItem fi : (List<DtaFreeItem>) items) {
                    journalWorker.add("FIDPUT", function, fi.pKey.getMandant(), fi.pKey.getBucKr(), user, fi.pKey, fi.data, null, 0, "Freifeld " + fi.pKey.name.toString().trim() + " gel\u00f6scht.");
                }
                incCacheVersion(pKeyZeile.getMandant(), FREEITEMSDEF_CACHENAME, true);
            }
            // Table data stored under "UTYP" for this H-Typ/U-Typ pair is removed together with
            // the type.
            deleteTabellenDaten(pKeyZeile.hauptTypeKey.manHH, "UTYP", pKeyZeile.hauptTypeKey.haupttyp.getContent(), pKeyZeile.untertyp.getContent(), null, null, null);
            incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
        }
        else {
            // Unknown function code.
            setReturnCode(98);
        }

        return response;
    }

    @SuppressWarnings("unchecked")
    private B2DataItem orgqry(B2ByteBuffer bb, String function, String user) throws Exception {
        if(function.equals("IQRY") || function.equals("IQRX") || function.equals("IQRE") || function.equals("IQRS")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryOrgReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryOrgResp);

            request.liesDich(bb);

            DtaMandantPKey sKey = (DtaMandantPKey) request.sKey;
            ResultSet rs;
            if (function.equals("IQRS")) {
                // The key is filled to 10 characters to match the orgeinheit width that the BULK
                // token also assumes.
                String where = Methods.getBucKrWhere("", ((DtaMandantPKey) request.sKey).haushalt.toString(), true, function.equals("IQRE"));
                // IQRS adds no user-dependent getOrgWhere condition, unlike IQRX, IQRE and IQRY.
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from orgeinheit where mandant=? " + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, orgeinheit", response.zeile.length), new Object[]{sKey.mandant.toString(), B2Convert.fill(request.token.toString().trim(), 10)});
            }
            else if (function.equals("IQRX") || function.equals("IQRE")) {
                String where = getOrgWhere(user, sKey, false);
                String where2 = Methods.getBucKrWhere("", ((DtaMandantPKey) request.sKey).haushalt.toString(), true, function.equals("IQRE"));
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from orgeinheit where mandant=? " + where2 + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, orgeinheit", response.zeile.length), new Object[]{sKey.mandant.toString(), B2Convert.fill(request.token.toString().trim(), 10)});
            }
            else {
                String where = getOrgWhere(user, sKey, false);
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from orgeinheit where mandant=? and haushalt=? " + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, haushalt, orgeinheit", response.zeile.length), new Object[]{sKey, B2Convert.fill(request.token.toString().trim(), 10)});
            }
            int x = 0;
            try {
                // Stops at the response capacity. The token keeps the key of the last row sent, so
                // the next request with "orgeinheit>token" continues after it. When no rows match,
                // the token is not set here.
                while(x < response.zeile.length && rs.next()) {
                    response.getZeile(x).setContent(rs);
                    // The token becomes the orgeinheit of the row just filled.
                    response.token.setContent(((DtaOrgEinheit) response.getZeile(x)).pKey.orgeinheit.toString());
                    x++;
                }
                // count reports how many rows were actually filled, from 0 up to zeile.length.
                response.count.setContent(x);
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else if(function.equals("BULK")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryOrgResp);

            request.liesDich(bb);

            // The BULK token is haushalt (4 chars) followed by orgeinheit (10 chars), and it must
            // hold at least 14 characters or substring throws. For example, "HHHHOOOOOOOOOO"
            // resumes after haushalt "HHHH" and orgeinheit "OOOOOOOOOO". AND binds tighter than
            // OR, which gives key order across budget years.
            ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from orgeinheit where mandant=? and (haushalt>? or haushalt=? and orgeinheit>?)" + sql.getSelectSuffix("mandant, haushalt, orgeinheit", response.zeile.length), new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(), request.token.toString().substring(0, 4), request.token.toString().substring(0, 4), request.token.toString().substring(4, 14)});
            int x = 0;
            try {
                while(x < response.zeile.length && rs.next()) {
                    ((DtaOrgEinheit) response.getZeile(x)).setContent(rs);
                    response.token.setContent(((DtaOrgEinheit) response.getZeile(x)).pKey.manHH.haushalt.toString() + ((DtaOrgEinheit) response.getZeile(x)).pKey.orgeinheit.toString());
                    x++;

                }
                response.count.setContent(x);
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else if(function.equals("CNT")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryOrgReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);

            request.liesDich(bb);

            DtaMandantPKey man = (DtaMandantPKey) request.sKey;
            String where = getOrgWhere(user, man, false);

            // A single result row carries the total.
            response.count.setContent(1);
            int count1 = 0, count2 = 0;
            ResultSet rs = sql.executeQuery("select count(*) from orgeinheit where mandant=? and haushalt=? " + where, new Object[] {man});
            try {
                if(rs.next())
                    count1 = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            rs = sql.executeQuery("select count(*) from bereich where mandant=? and haushalt=? " + where, new Object[] {man});
            try {
                if(rs.next())
                    count2 = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            ((DtaCountData) response.getZeile(0)).count.setContent(count1 + count2);
            return response;
        }
        else {
            setReturnCode(98);
        }
        // An unknown function returns null with return code 98.
        return null;
    }

    @SuppressWarnings("unchecked")
    private B2DataItem orgget(B2ByteBuffer bb, String function, String user) throws Exception {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getOrgReq, this);
        B3AbstractDataGroupItem response = MessageFactory.newGetResp(MessageFactory.getOrgResp);

        request.liesDich(bb);
        DtaMandant m = getMandantHaushalt(((DtaOrgEinheitPKey) request.pKey).manHH);

        if(function.equals("IANZ")) {
            DtaOrgEinheitPKey k = (DtaOrgEinheitPKey) request.pKey;
            DtaMandantPKey man = k.manHH;

            String where = getOrgWhere(user, man, false);

            // The user-dependent condition is part of the lookup, so a unit the user may not see
            // also ends in the "nicht vorhanden" branch.
            ResultSet rs = sql.executeQuery("select " + response.getSelectString() + "from orgeinheit where mandant=? and haushalt=? and orgeinheit=? " + where, new Object[]{k});
            try {
                if (rs.next()) {
                    response.setContent(rs);
                }
                else {
                    setReturnCode(1);
                    setMessageText(m.data.bezeichnungOrgeinheit.getContent().trim() + " " + k.orgeinheit.toString().trim() + " nicht vorhanden.");
                    return response;
                }
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else {
            setReturnCode(98);
            return response;
        }
    }

    /**
     * Organisation speichern, ändern oder löschen
     *
     * @param inputBuffer der Eingabepuffer
     * @param msgter      der Messagetyp, welcher vom Client vorgegeben wurde
     * @param benutzer    der Benutzer
     * @return das Ergebnis
     * @throws Exception im Falle eines Fehlers
     */
    private B2DataItem orgput(B2ByteBuffer inputBuffer, String msgter, String benutzer) throws Exception {
        int i;
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putOrgReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putOrgResp);

        request.liesDich(inputBuffer);

        // The client's data row is copied into the response first, so every early return still
        // sends it back.
        response.data.copyFrom(request.getDataZeile(0));

        DtaOrgEinheitPKey oePKey = (DtaOrgEinheitPKey) request.getPKeyZeile(0);
        DtaOrgEinheitData oeData = (DtaOrgEinheitData) request.getDataZeile(0);
        DtaMandant mandant;

        mandant = getMandantHaushalt(oePKey.manHH);

        // Daten prüfen für INSERT und UPDATE
        if (msgter.equals("IWRT") || msgter.equals("IUPD")) {
            if (oePKey.orgeinheit.isContentEmpty()) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
                return response;
            }
            if (oeData.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return response;
            }
        }

        // ============================= ADEL
        // Berechtigung zum Löschen der OE und aller abhängigen Bereiche prüfen
        if (msgter.equals("ADEL")) {
            ResultSet rs;
            // With BucKr "0000" the haushalt column is not filtered, so Bereiche of every Haushalt
            // of the Mandant are checked. Otherwise only the given Haushalt is checked.
            if (oePKey.getBucKr().equals("0000")) {
                rs = sql.executeQuery(
                        "select " + new DtaBereich().getSelectString() + " from bereich where mandant=? and orgeinheit=?",
                        oePKey.getMandant(), oePKey.orgeinheit.toString());
            } else {
                rs = sql.executeQuery("select " + new DtaBereich().getSelectString()
                                + " from bereich where mandant=? and haushalt=? and orgeinheit=?",
                        oePKey.getMandant(),
                        oePKey.getBucKr(),
                        oePKey.orgeinheit.toString());
            }
            try {
                // Berechtigungen einlesen
                TreeMap<String, DtaPerm> bereichsrechte =
                        getPermissionMap(oePKey.getMandant(), benutzer);
                // alle Bereiche abklappern
                while (rs.next()) {
                    DtaBereich bereich = new DtaBereich();
                    bereich.setContent(rs);
                    // Berechtigung auf Haushalt prüfen
                    DtaPerm recht =
                            getPerm(bereichsrechte, bereich.pKey.orgEinheitKey.manHH);
                    // Konfigurationsrecht muss gesetzt sein
                    if (recht == null || recht.data.p_config.isContentZero()) {
                        setReturnCode(99);
                        setMessageText(
                                "Keine Berechtigung zum Löschen " + mandant.data.bezeichnungBereich.getContent().trim()
                                        + " " + bereich.getBucKr().trim() + "/" + bereich.pKey.orgEinheitKey.orgeinheit.toString().trim()
                                        + "/" + bereich.pKey.bereich.toString().trim() + ".");
                        return response;
                    }
                    // gefunden stays false when the permission lists no Orgeinheit at all, and
                    // then the Bereich is allowed. An empty Bereich entry next to a matching
                    // Orgeinheit allows every Bereich of that Orgeinheit.
                    boolean gefunden = false;
                    boolean hatBerechtigung = false;
                    // Orgeinheiten/Bereichspaare prüfen
                    for (i = 0; i < recht.data.oe.length; i++) {
                        B2DataElementKeyItem ou = recht.data.oe[i];
                        B2DataElementKeyItem area = recht.data.be[i];
                        if (!ou.isContentEmpty()) {
                            // Organisationseinheit gesetzt
                            gefunden = true;
                            // OE-Eintrag prüfen
                            if (ou.isContentEqual(bereich.pKey.orgEinheitKey.orgeinheit)) {
                                if (area.isContentEmpty()
                                        || area.isContentEqual(bereich.pKey.bereich)) {
                                    hatBerechtigung = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (gefunden && !hatBerechtigung) {
                        setReturnCode(99);
                        setMessageText(
                                "Keine Berechtigung zum Löschen " + mandant.data.bezeichnungBereich.getContent().trim()
                                        + " " + bereich.getBucKr().trim() + "/" + bereich.pKey.orgEinheitKey.orgeinheit.toString().trim()
                                        + "/" + bereich.pKey.bereich.toString().trim() + ".");
                        return response;
                    }
                }
            } finally {
                // The result set is closed in finally, so it is closed on the early returns as
                // well.
                sql.close(rs);
            }
        }

        if (msgter.equals("IWRT")) {
            // prüfen, ob Key schon vorhanden
            i = count2("orgeinheit", oePKey.manHH,
                    new B2DataElementItem[]{oePKey.orgeinheit}, false, BuckreisEnum.BUKREISKINDER,
                    BuckreisEnum.BUKREISVATER);
            if (i > 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim()
                        + " " + oePKey.orgeinheit.toString().trim() + " existiert bereits.");
                return response;
            }

            // organisationseinheit schreiben
            sql.executeUpdate("insert into orgeinheit " + request.getInsertString(), request);

            // Prüfen auf Berechtigung
            String where = getOrgWhere(benutzer, oePKey.manHH, false);
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from orgeinheit where " + oePKey.getWhereString() + where,
                    oePKey);
            try {
                if (!rs.next()) {
                    // keine Berechtigung
                    sql.executeUpdate("delete from orgeinheit where " + oePKey.getWhereString(), oePKey);
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Anlegen der "
                            + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " "
                            + oePKey.orgeinheit.toString().trim() + ".");
                    return response;
                }
            } finally {
                sql.close(rs);
            }

            setMessageText(
                    mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " angelegt.");
            // Buchung ins Journal
            journalWorker.add(
                    "ORGPUT",
                    msgter,
                    oePKey.getMandant(),
                    oePKey.getBucKr(),
                    benutzer,
                    oePKey,
                    null,
                    oeData,
                    0,
                    getMessageText());
            // Cache hochsetzen
            incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);

        } else if (msgter.equals("IUPD")) {
            // bisherige Daten für das Journal lesen
            B3AbstractDataGroupItem oeDataOld = get("orgeinheit", oePKey, oeData.getClass());
            // organisationseinheit ändern
            i = sql.executeUpdate(
                    "update orgeinheit set " + oeData.getUpdateString() + " where " + oePKey.getWhereString(),
                    oeData,
                    oePKey);
            // The number of updated rows tells whether the key existed; 0 means not present,
            // return code 96.
            if (i > 0) {
                setMessageText(
                        mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " geändert.");
                // Buchung ins Journal
                journalWorker.add("ORGPUT",
                        msgter,
                        oePKey.getMandant(),
                        oePKey.getBucKr(),
                        benutzer,
                        oePKey,
                        oeDataOld,
                        oeData,
                        0,
                        getMessageText());
                // Cache hochsetzen
                incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);
            } else {
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                        + " nicht vorhanden.");
                setReturnCode(96);
                return response;
            }

        } else if (msgter.equals("ADEL") || msgter.equals("IDEL")) {
            // prüfen, ob organisationseinheit vorhanden
            i = count2("orgeinheit", oePKey.manHH, new B2DataElementItem[]{oePKey.orgeinheit}, false);
            // Not-found (96) is reported before the permission check below.
            if (i == 0) {
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                        + " nicht vorhanden.");
                setReturnCode(96);
                return response;
            }
            // The inventory and Bereich checks run only when exactly one Orgeinheit matches. With
            // more than one match they are skipped.
            if (i == 1) {
                // prüfen, ob Inventargüter für die Organisationseinheit existieren
                i = getDiffCountForChilds("orgeinheit", "inventar", oePKey.manHH,
                        new B2DataElementItem[]{oePKey.orgeinheit});
                if (i > 0) {
                    setReturnCode(99);
                    if (i == 1) {
                        setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                + " existiert noch ein Inventargut.");
                        return response;
                    } else {
                        setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                + " existieren noch " + i + " Inventargüter.");
                        return response;
                    }
                }
                // IDEL refuses while Bereiche exist and returns 2 instead of 99. ADEL instead
                // deletes those Bereiche further below, after checking permissions for each of
                // them above.
                if (msgter.equals("IDEL")) {
                    // prüfen, ob Bereiche für die Organisationseinheit existieren
                    i = getDiffCountForChilds("orgeinheit", "bereich", oePKey.manHH,
                            new B2DataElementItem[]{oePKey.orgeinheit});
                    if (i > 0) {
                        setReturnCode(2);
                        if (i == 1) {
                            setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                    + " existiert noch ein " + mandant.data.bezeichnungBereich.getContent().trim() + ".");
                        } else {
                            setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                    + " existieren noch " + i + " " + mandant.data.bezeichnungBereiche.getContent().trim() + ".");
                        }
                        return response;
                    }
                }
            }

            // prüfen, ob im Haushalt auf Organisationseinheiten eingeschränkt wird
            String where = getOrgWhere(benutzer, oePKey.manHH, false);
            // prüfen, ob die Berechtigung für die Organisationseinheit ausreicht
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from orgeinheit where " + oePKey.getWhereString() + where,
                    oePKey);
            try {
                if (!rs.next()) {
                    // keine Berechtigung
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Löschen der "
                            + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + ".");
                    return response;
                }
            } finally {
                sql.close(rs);
            }

            // organisationseinheit entfernen
            sql.executeUpdate("delete from orgeinheit where " + oePKey.getWhereString(), oePKey);
            setMessageText(
                    mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " gelöscht.");
            // Buchung ins Journal
            journalWorker.add("ORGPUT", msgter, oePKey.getMandant(), oePKey.getBucKr(), benutzer, oePKey, oeData, null, 0, getMessageText());
            // Tabellendaten löschen
            deleteTabellenDaten(oePKey.manHH, "ORGEINH", oePKey.orgeinheit.getContent(), null, null, null, null);
            deleteTabellenDaten(oePKey.manHH, "UEINH", oePKey.orgeinheit.getContent(), null, null, null, null);

            if (msgter.equals("ADEL")) {
                // alle abhängigen Bereiche löschen
                List<DtaBereich> bereichList =
                        query("bereich", oePKey.manHH, DtaBereich.class, new B2DataElementItem[]{oePKey.orgeinheit},
                                new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                delete("bereich", oePKey.manHH, new B2DataElementItem[]{oePKey.orgeinheit},
                        BuckreisEnum.BUKREISKINDER);
                // Buchung ins Journal
                for (DtaBereich b : bereichList) {
                    journalWorker.add("BERPUT", msgter, oePKey.manHH.getMandant(), oePKey.manHH.getBucKr(), benutzer, b.pKey, b.data, null, 0,
                            "Bereich " + b.pKey.bereich.toString().trim() + " gelöscht.");
                }
                // The Bereich cache is raised only on ADEL, because only that path deletes
                // Bereiche.
                incCacheVersion(oePKey.getMandant(), BEREICH_CACHENAME, true);
            }
            // Cache hochsetzen
            incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);
        } else {
            // An unknown message type gets return code 98.
            setReturnCode(98);
            return response;
        }

        return response;
    }

    /**
     * Der BERQRY trifft ein
     *
     * @param inputBuffer Anfragedaten
     * @param msgter      BULK, IQRY, IQRS, IQRX, IQRE
     * @param benutzer    der Benutzer
     * @return die Antwort
     */
    private B2DataItem berqry(B2ByteBuffer inputBuffer, String msgter, String benutzer) throws Exception {
        ResultSet rs;
        B3MessageQryRequest request;
        B3MessageQryResponse response;
        int i;
        String where;

        // === Sichtprüfung, wenn Orgeinheit benötigt wird
        if (msgter.equals("IQRY") || msgter.equals("IQRX") || msgter.equals("IQRE") || msgter.equals("IQRS")) {
            request = MessageFactory.newQryReq(MessageFactory.qryBereichReq, this);
            response = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
            request.liesDich(inputBuffer);

            DtaOrgEinheitPKey oePKey = (DtaOrgEinheitPKey) request.sKey;

            // Wenn Liste der Bereiche gewünscht ...
            if (msgter.equals("IQRS")) {
                // Buchkreisselektion
                where = Methods.getBucKrWhere("", oePKey.manHH.haushalt.toString(), true, msgter.equals("IQRE"));
                // The token is filled to 4 characters to match the Bereich column for the
                // "bereich>?" comparison. IQRS applies no Orgeinheit restriction for the user,
                // unlike IQRX, IQRE and IQRY.
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from bereich"
                        + " where mandant=? " + where + " and orgeinheit=? and bereich>? "
                        + sql.getSelectSuffix("mandant, orgeinheit, bereich", response.zeile.length), oePKey.manHH.mandant.toString(),
                        oePKey.orgeinheit.toString(), B2Convert.fill(request.token.toString().trim(), 4));
            } else if (msgter.equals("IQRX") || msgter.equals("IQRE")) {
                where = getOrgWhere(benutzer, oePKey.manHH, true);
                // Buchkreisselektion
                String where2 = Methods.getBucKrWhere("", oePKey.manHH.haushalt.toString(), true, msgter.equals("IQRE"));
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from bereich"
                        + " where mandant=? " + where2 + where + " and orgeinheit=? and bereich>? "
                        + sql.getSelectSuffix("mandant, orgeinheit, bereich", response.zeile.length), oePKey.manHH.mandant.toString(),
                        oePKey.orgeinheit.toString(), B2Convert.fill(request.token.toString().trim(), 4));
            } else {
                where = getOrgWhere(benutzer, oePKey.manHH, true);
                // The key supplies the first three placeholders (mandant, haushalt, orgeinheit),
                // and the filled token supplies the last one.
                rs = sql.executeQuery(
                        "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from bereich"
                                + " where mandant=? and haushalt=? and orgeinheit=? " + where + " and bereich>? "
                                + sql.getSelectSuffix("mandant, haushalt, orgeinheit, bereich", response.zeile.length),
                        oePKey,
                        B2Convert.fill(request.token.toString().trim(), 4));
            }
            try {
                // The loop stops at the page size or at the end of the result. count tells the
                // client how many rows were filled, and token carries the last Bereich for the
                // next page. With no rows the token is left unchanged.
                for (i = 0; i < response.zeile.length && rs.next(); i++) {
                    response.getZeile(i).setContent(rs);
                    response.token.setContent(((DtaBereich) response.getZeile(i)).pKey.bereich.toString());
                }
                response.count.setContent(i);
            } finally {
                sql.close(rs);
            }
            return response;
        }

        // ======================================== Sichtprüfung nicht benötigt
        if (msgter.equals("BULK")) {
            // Mehrere Mandanten-/Orgeinheiten-/Bereichsmatchcodes anfordern
            request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            response = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
            request.liesDich(inputBuffer);

            String mandant, haushalt, orgeinheit, bereich;
            mandant = ((DtaMandantPKey) request.sKey).mandant.toString();
            // The token holds Haushalt in characters 0-4, Orgeinheit in 4-14 and Bereich in 14-18,
            // so it must be at least 18 characters long or substring throws. The reply token at
            // the end of the loop is rebuilt in the same layout.
            haushalt = request.token.toString().substring(0, 4);
            orgeinheit = request.token.toString().substring(4, 14);
            bereich = request.token.toString().substring(14, 18);

            // Keyset paging: only rows strictly after the (haushalt, orgeinheit, bereich) triple
            // from the token are read. With the page limit from the select prefix and suffix, the
            // next request continues where this one stopped. No Orgeinheit restriction is applied
            // here.
            rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString()
                            + "from bereich where mandant=? and (haushalt>? or haushalt=? and (orgeinheit>? or orgeinheit=? and bereich>?))"
                            + sql.getSelectSuffix("mandant, haushalt, orgeinheit, bereich", response.zeile.length),
                    mandant,
                    haushalt,
                    haushalt,
                    orgeinheit,
                    orgeinheit,
                    bereich);
            try {
                for (i = 0; i < response.zeile.length && rs.next(); i++) {
                    DtaBereich zeile = (DtaBereich) response.getZeile(i);
                    zeile.setContent(rs);
                    response.token.setContent(
                            zeile.pKey.orgEinheitKey.manHH.haushalt.toString() + zeile.pKey.orgEinheitKey.orgeinheit.toString() + zeile.pKey.bereich.toString());
                }
                response.count.setContent(i);
            } finally {
                sql.close(rs);
            }
            return response;
        }

        setReturnCode(98);
        // Unlike the other handlers, an unknown type returns null here.
        return null;
    }

    /**
     * Ein Bereich soll übertragen werden
     * <p>
     * B2DataItem die Datenzeile oder ein Fehlercode
     */
    private B2DataItem berget(B2ByteBuffer inputBuffer, String msgter, String benutzer)
            throws Exception {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getBereichReq, this);
        B3AbstractDataGroupItem response = MessageFactory.newGetResp(MessageFactory.getBereichResp);
        request.liesDich(inputBuffer);

        if (msgter.equals("IANZ")) {
            // Prüfen auf Berechtigung
            String where = this.getOrgWhere(benutzer, ((DtaBereichPKey) request.pKey).orgEinheitKey.manHH, true);
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from bereich where mandant=? and haushalt=? and orgeinheit=? and bereich=? "
                            + where, request.pKey);
            try {
                if (rs.next()) {
                    response.setContent(rs);
                    // A second matching row sets return code 99, but the first row stays in the
                    // response.
                    if (rs.next()) {
                        setReturnCode(99);
                        setMessageText("Zugriff 'bereich' nicht eindeutig.");
                    }
                } else {
                    // Not found is return code 1 here, not 96 as in orgput.
                    setReturnCode(1);
                    setMessageText("U.-Einheit " + ((DtaBereichPKey) request.pKey).bereich.toString().trim() + " nicht vorhanden.");
                }
            } finally {
                sql.close(rs);
            }

            return response;
        }

        // An unknown type returns 98 together with the empty response.
        setReturnCode(98);
        return response;
    }

	/*
	 * Anwendungslogik für das KAI-Modul
	 *
	 */
    private B2DataItem berput(final B2ByteBuffer buffer, final String command, final String userName) throws Exception {

        final B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq, this);
        final B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);

        req.liesDich(buffer);
        resp.data.copyFrom(req.getDataZeile(0));
        final DtaBereichPKey pkey = (DtaBereichPKey) req.getPKeyZeile(0);
        final DtaBereichData data = (DtaBereichData) req.getDataZeile(0);

        final DtaMandant mandant = getMandantHaushalt(pkey.orgEinheitKey.manHH);

        // Prüfung auf Nullfelder
        if (command.equals("IWRT") || command.equals("IUPD")) {
            if (pkey.bereich.isContentEmpty()) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " erforderlich.");
                return resp;
            }
            if (data.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return resp;
            }
        }

        // Bereich anlegen
        if (command.equals("IWRT")) {
            // Prüfdaten
            if (count2("orgeinheit", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit}, false, BuckreisEnum.BUKREISVATER) == 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + " nicht vorhanden.");
                return resp;
            }
            if (count2("bereich", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " existiert bereits.");
                return resp;
            }
            // Bereich anlegen
            sql.executeUpdate("insert into bereich " + req.getInsertString(), new Object[]{req});
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            final ResultSet rs = sql.executeQuery("select "
                    + resp.getSelectString() + "from bereich where "
                    + pkey.getWhereString() + orgWhere, new Object[]{pkey});
            // Select muss einen Datensatz liefern, sonst Zugriff verweigert
            try {
                if (!rs.next()) {
                    sql.executeUpdate("delete from bereich where " + pkey.getWhereString(), new Object[]{pkey});
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Anlegen von " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "-" + pkey.bereich.toString().trim() + ".");
                    return resp;
                }
            } finally {
                sql.close(rs);
            }

            setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " angelegt.");
            journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, null, data, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);

            // Bereich ändern
        } else if (command.equals("IUPD")) {
            B3AbstractDataGroupItem oldData = get("bereich", pkey, data.getClass());
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            // Datensatz ändern
            if (sql.executeUpdate("update bereich set " + data.getUpdateString() + " where " + pkey.getWhereString() + orgWhere, new Object[]{data, pkey}) > 0) {
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " geändert.");
                journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, data, 0, getMessageText());
                // Cache aktualisieren
                incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);
            } else {
                // Datensatz geändert von anderem User bzw. gelöscht
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }

            // Berreich löschen
        } else if (command.equals("IDEL")) {
            // Prüfdaten
            int count = count2("bereich", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich}, false);
            if (count == 0) {
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }
            if (count == 1) {
                int cnt = getDiffCountForChilds("bereich", "inventar", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich});
                if (cnt > 0) {
                    setReturnCode(99);
                    if (cnt == 1) {
                        setMessageText("Für " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "/" + pkey.bereich.toString().trim() + " existiert noch ein Inventargut.");
                        return resp;
                    }
                    setMessageText("Für " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "/" + pkey.bereich.toString().trim() + " existieren noch " + cnt + " Inventargüter.");
                    return resp;
                }
            }
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            final ResultSet rs = sql.executeQuery("select "
                    + resp.getSelectString() + "from bereich where "
                    + pkey.getWhereString() + orgWhere, new Object[]{pkey});
            // Select muss einen Datensatz liefern, sonst Zugriff verweigert
            try {
                if (!rs.next()) {
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Löschen von " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "-" + pkey.bereich.toString().trim() + ".");
                    return resp;
                }
            } finally {
                sql.close(rs);
            }

            B3AbstractDataGroupItem oldData = get("bereich", pkey, data.getClass());

            sql.executeUpdate("delete from bereich where " + pkey.getWhereString(), new Object[]{pkey});
            deleteTabellenDaten(pkey.orgEinheitKey.manHH, "UEINH", pkey.orgEinheitKey.orgeinheit.getContent(), pkey.bereich.getContent(), null, null, null);
            setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " gelöscht.");
            journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, null, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);
        } else {
            setReturnCode(98);
        }

        return resp;
    }

    private B2DataItem ettput(final B2ByteBuffer buffer, final String command, final String userName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq, this);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);

        req.liesDich(buffer);
        resp.data.copyFrom(req.getDataZeile(0));
        final DtaEtiTypPKey pkey = (DtaEtiTypPKey) req.getPKeyZeile(0);
        final DtaEtiTypData data = (DtaEtiTypData) req.getDataZeile(0);

        // Prüfung auf Nullfelder
        if (command.equals("IWRT") || command.equals("IUPD")) {
            if (pkey.etityp.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Etikettentyp erforderlich.");
                return resp;
            }
        }
        if (command.equals("ADEL")) {
            // Layouts in diesem Haushalt?
            ResultSet rs;
            if (pkey.getBucKr().equals("0000")) {
                rs = sql.executeQuery("select " + new DtaEtiLay().getSelectString() + " from etilay where mandant=? and etityp=?", new Object[]{pkey.getMandant(), pkey.etityp.toString()});
            } else {
                rs = sql.executeQuery("select " + new DtaEtiLay().getSelectString() + " from etilay where mandant=? and haushalt=? and etityp=?", new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.etityp.toString()});
            }
            try {
                TreeMap<String, DtaPerm> permList = getPermissionMap(pkey.getMandant(), userName);
                while (rs.next()) {
                    // Einzelresult
                    DtaEtiLay lay = new DtaEtiLay();
                    lay.setContent(rs);
                    DtaPerm perm = getPerm(permList, lay.pKey.etiTypPKey.manHH);
                    if (perm == null || perm.data.p_config.isContentZero()) {
                        // keine Berechtigung
                        setReturnCode(99);
                        setMessageText("Keine Berechtigung zum Löschen des Etikettenlayouts " + lay.getBucKr().trim() + "/" + lay.pKey.etiTypPKey.etityp.toString().trim() + "/" + lay.pKey.etilay.toString().trim() + ".");
                        return resp;
                    }
                }
            } finally {
                sql.close(rs);
            }
        }

        // Etikettentyp anlegen
        if (command.equals("IWRT")) {
            // Prüfdaten
            if (count2("etityp", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, false
                    , BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText("Etikettentyp " + pkey.etityp.toString().trim() + " existiert bereits.");
                return resp;
            }
            if (pkey.etityp.getContent().startsWith("@")) {
                setReturnCode(99);
                setMessageText("Etikettentyp darf nicht mit einem \"@\" Zeichen beginnen.");
                return resp;
            }

            sql.executeUpdate("insert into etityp " + req.getInsertString(), new Object[]{req});

            setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " angelegt.");
            journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, null, data, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);

            // Etikettentyp ändern
        } else if (command.equals("IUPD")) {
            B3AbstractDataGroupItem oldData = get("etityp", pkey, data.getClass());
            if (sql.executeUpdate("update etityp set " + req.getDataZeile(0).getUpdateString() + " where mandant=? and haushalt=? and etityp=? ", new Object[]{req.getDataZeile(0), req.getPKeyZeile(0)}) > 0) {
                setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " geändert.");
                journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, data, 0, getMessageText());
                // Cache aktualisieren
                incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);
            } else {
                // Datensatz zwischendurch gelöscht oder von anderem User geändert
                setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }

            // Etikettentyp löschen
        } else if (command.equals("IDEL") || command.equals("ADEL")) {

            if (command.equals("IDEL")) {
                // Prüfdaten
                int anzLayouts = getDiffCountForChilds("etityp", "etilay", pkey.manHH, new B2DataElementItem[]{pkey.etityp});
                if (anzLayouts > 0) {
                    setReturnCode(2);
                    if (anzLayouts == 1) {
                        setMessageText("Für Etikettentyp " + pkey.etityp.toString().trim() + " existiert ein Etikettenlayout.");
                    } else {
                        setMessageText("Für Etikettentyp " + pkey.etityp.toString().trim() + " existieren noch " + anzLayouts + " Etikettenlayouts.");
                    }
                    return resp;
                }
            }

            sql.executeUpdate("delete from etityp where mandant=? and haushalt=? and etityp=? ", new Object[]{req.getPKeyZeile(0)});
            // Verweise der Buchungskreise auf den Etikettentyp zurücksetzen
            sql.executeUpdate("update buchungskreise set etilay=?, etityp=? where mandant=? and etityp=? " + Methods.getBucKrWhere("", pkey.getBucKr(), false, true, "buckr"), new Object[]{null, null, pkey.manHH.mandant, pkey.etityp});

            setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " gelöscht.");
            journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, data, null, 0, getMessageText());

            if (command.equals("ADEL")) {

                // Alle Layouts holen
                List<DtaEtiLay> etilayList = query("etilay", pkey.manHH, DtaEtiLay.class, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                // Alle Layouts löschen
                delete("etilay", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});

                // Alle Positionen löschen
                delete("etipos", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});

                // jetzt Journaleinträge
                for (DtaEtiLay dta : etilayList) {
                    journalWorker.add("ETLPUT", command, dta.pKey.getMandant(), dta.pKey.getBucKr(), userName, dta.pKey, dta.data, null, 0, "Etikettenlayout " + dta.pKey.etilay.toString().trim() + " gelöscht.");
                }

                incCacheVersion(pkey.getMandant(), ETILAY_CACHENAME, true);
                incCacheVersion(pkey.getMandant(), ETIPOS_CACHENAME, true);
            }
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);
        } else {
            setReturnCode(98);
        }
        return resp;
    }

    private B2DataItem ettqry(final B2ByteBuffer buffer, final String command) throws SQLException {

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEttReq, this);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryEttResp);

        req.liesDich(buffer);
        final DtaMandantPKey pkey = (DtaMandantPKey) req.sKey;

        // Stammetikettentypen senden
        if (command.equals("IQRD")) {
            // Standardetiketten aus Methods
            int i = 0;
            if (req.token.isContentEmpty()) {
                List<DtaEtiTyp> etiList = (List<DtaEtiTyp>) Methods.getStandartEtiTypen(new DtaMandantPKey());
                for (DtaEtiTyp data : etiList) {
                    resp.getZeile(i).copyFrom(data);
                    resp.token.setContent(((DtaEtiTyp) resp.getZeile(i)).pKey.etityp.toString());
                    i++;
                }
                resp.count.setContent(i);
            } else {
                resp.count.setContent(0);
            }

            // Buchungskreisspezifische Etiketten lesen
        } else if (command.equals("IQRE")) {
            String bWhere = Methods.getBucKrWhere("", ((DtaMandantPKey) req.sKey).haushalt.toString(), true, true);
            final ResultSet rs = sql.executeQuery("select "
                            + sql.getSelectPrefix(resp.zeile.length)
                            + resp.getSelectString()
                            + " from etityp where mandant=? "
                            + bWhere + " and etityp>? "
                            + sql.getSelectSuffix("mandant, etityp", resp.zeile.length),
                    new Object[]{pkey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 25)});
            // Daten holen
            try {
                int i = 0;
                while (i < resp.zeile.length && rs.next()) {
                    resp.getZeile(i).setContent(rs);
                    resp.token.setContent(((DtaEtiTyp) resp.getZeile(i)).pKey.etityp.toString());
                    i++;
                }
                resp.count.setContent(i);
            } finally {
                sql.close(rs);
            }

            // Anzahl der Datensätze
        } else if (command.equals("CNT")) {
            B3MessageQryResponse resp2 = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            resp2.count.setContent(1);

            int anzdta = 0;
            final ResultSet rs = sql.executeQuery(
                    "select count(*) from etityp where mandant=? and haushalt=? ",
                    new Object[]{pkey});
            // Daten holen
            try {
                if (rs.next()) {
                    anzdta = rs.getInt(1);
                }
                ((DtaCountData) resp2.getZeile(0)).count.setContent(anzdta);
            } finally {
                sql.close(rs);
            }
            return resp2;

        } else {
            setReturnCode(98);
        }
        return resp;
    }

	private B2DataItem etlput(B2ByteBuffer buffer, String function, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException
	{
		B3MessagePutRequest mess = MessageFactory.newPutReq(MessageFactory.putEtlReq, this);
		B3MessagePutResponse returnZeile = MessageFactory.newPutResp(MessageFactory.putEtlResp);

		mess.liesDich(buffer);

		// The request key and data are echoed into the response, so failed checks can flag the
		// offending fields ('X') in what the client gets back.
		DtaEtiLay data = (DtaEtiLay)returnZeile.data;
		data.data.copyFrom(mess.getDataZeile(0));
		data.pKey.copyFrom(mess.getPKeyZeile(0));		
		DtaEtiLayPKey eL = (DtaEtiLayPKey)mess.getPKeyZeile(0);
		DtaEtiLayData eLData = (DtaEtiLayData)mess.getDataZeile(0);

		// Prüfungen	
		if (function.equals("IWRT") || function.equals("IUPD"))
		{
			// The checks run in a fixed order and stop at the first failure with return code 99.
			// Only the first problem is reported.
			if (eL.etilay.isContentEmpty())
			{
				setReturnCode(99);
				data.pKey.etilay.setFAttribut('X');
				setMessageText("Etikettenlayout erforderlich.");
				return returnZeile;		
			}
			
			if (data.data.bezeichnung.isContentEmpty())
			{
				setReturnCode(99);
				data.data.bezeichnung.setFAttribut('X');
				setMessageText("Bezeichnung erforderlich.");
				return returnZeile;		
			}			

			if (data.data.invetikett.isFalse() && data.data.raumetikett.isFalse() && data.data.anlagenetikett.isFalse())
			{
				setReturnCode(99);
				data.data.invetikett.setFAttribut('X');
				data.data.raumetikett.setFAttribut('X');
				data.data.anlagenetikett.setFAttribut('X');				
				setMessageText("Angabe \"Etikett für\" erforderlich.");
				return returnZeile;		
			}
		}

		if (function.equals("IWRT"))
		{
			// A layout key must be unique across this accounting unit and its parent and child
			// units, not just the current one.
			if (count2("etilay", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp, eL.etilay}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0)
			{
				setReturnCode(99);
				data.pKey.etilay.setFAttribut('X');
				setMessageText("Etikettenlayout " + eL.etilay.toString().trim() + " existiert bereits.");
				return returnZeile;		
			}

			// The label type must exist in the parent unit before a layout can be created under
			// it.
			if (count2("etityp", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp}, false, BuckreisEnum.BUKREISVATER) == 0)
			{
				setReturnCode(99);
				setMessageText("Etikettentyp " + eL.etiTypPKey.etityp.toString().trim() + " nicht vorhanden.");
				return returnZeile;		     	   		       
			}
			// Etikettentypen mit "@" sind nur als "@Datei" erlaubt
			if(eL.etiTypPKey.etityp.getContent().startsWith("@") && !eL.etiTypPKey.etityp.getContent().trim().equals("@Datei"))
			{
				setReturnCode(99);
				setMessageText("Etikettentyp darf nicht mit einem \"@\" Zeichen beginnen.");
				return returnZeile;		     	   		       				
			}

			sql.executeUpdate("insert into etilay " + mess.getInsertString(), new Object[]{mess});
			setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " angelegt.");
			journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, null, eLData, 0, getMessageText());
			incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
		}
		else
			if (function.equals("IUPD"))
			{
				// The current row is read before the update, so the journal gets a before image
				// next to the new data.
				B3AbstractDataGroupItem dta = get("etilay", eL, eLData.getClass());
				int rc = sql.executeUpdate("update etilay set " + mess.getDataZeile(0).getUpdateString() + " where " + eL.getWhereString(), new Object[]{mess.getDataZeile(0), eL});
				// A zero update count means no row matched the key. This is reported as return
				// code 96, with no journal entry and no cache bump.
				if (rc > 0)
				{
					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " geändert.");
					journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, dta, eLData, 0, getMessageText());
					incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
				}
				else
				{
					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " nicht vorhanden.");	
					setReturnCode(96);
				}
			}
			else
				if (function.equals("IDEL"))
				{
					// Delete Header
					sql.executeUpdate("delete from etilay where " + eL.getWhereString(), new Object[]{eL});
					// Deletes: Position
					delete("etipos", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp, eL.etilay}, BuckreisEnum.BUKREISKINDER);

					// Verweis auf das Layout in den Buchungskreisen zurücksetzen
					StringBuilder sql1 = new StringBuilder();
					// Accounting units that pointed to the deleted layout get their reference
					// cleared (set to null), so no unit keeps a dangling layout.
					sql1.append("update buchungskreise set etilay=? where ");				
					sql1.append("mandant=? and etityp=? and etilay=? ");
					sql1.append(Methods.getBucKrWhere("", eL.getBucKr(), false, true, "buckr"));
					sql.executeUpdate(sql1.toString(), new Object[]{null, eL.etiTypPKey.manHH.mandant, eL.etiTypPKey.etityp, eL.etilay});

					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " gelöscht.");
					journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, eLData, null, 0, getMessageText());
					// Deletion removes both the layout and its positions, so both cache versions
					// are bumped.
					incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
					incCacheVersion(eL.getMandant(), ETIPOS_CACHENAME, true);
				}
				else
					if (function.equals("CDEL"))
					{
						// Delete Positions			
						sql.executeUpdate("delete from etipos where " + eL.getWhereString(), new Object[]{eL});
					}
					else
					{
						// An unknown function code yields 98 and returns the response unchanged.
						setReturnCode(98);
					}

		return returnZeile;
	}

	private B2DataItem etlqry(B2ByteBuffer buffer, String function) throws SQLException
	{
		String sql1;
		int zeile;
		ResultSet result;


		B3MessageQryRequest mess = MessageFactory.newQryReq(MessageFactory.qryEtlReq, this);
		B3MessageQryResponse returnZeile = MessageFactory.newQryResp(MessageFactory.qryEtlResp);

		mess.liesDich(buffer);	

		DtaEtiTypPKey eLT = (DtaEtiTypPKey)mess.sKey;		

		if (function.equals("IQRD"))
		{
			zeile = 0;
			// The standard layouts are sent only on the first call, when the token is still empty.
			// Any later call with a token returns count 0, which ends paging.
			if (mess.token.isContentEmpty())
			{
				List<DtaEtiLay> z = Methods.getStandartEtikettenLayout(eLT);
				for (DtaEtiLay dta: z)
				{
					returnZeile.getZeile(zeile).copyFrom(dta);
					returnZeile.token.setContent(((DtaEtiLay)returnZeile.getZeile(zeile)).pKey.etilay.toString());
					zeile++;
				}					
			}

			returnZeile.count.setContent(zeile);

		}
		else
			if (function.equals("IQRE"))
			{
				String bucKrWhere = Methods.getBucKrWhere("", eLT.manHH.haushalt.toString(), true, true);
				String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
				String sqlSuf = sql.getSelectSuffix("mandant, etityp, etilay", returnZeile.zeile.length);
				zeile = 0;					
				// Keyset paging: each page resumes after the last etilay sent. The token is padded
				// to 25 characters so it compares like the stored key. The suffix limits and
				// orders the rows by mandant, etityp, etilay, so the order matches the key used.
				sql1 = "select " + sqlPref + returnZeile.getSelectString() + " from etilay where mandant=? " + bucKrWhere + " and etityp = ? and etilay>? " + sqlSuf;					
				result = sql.executeQuery(sql1, new Object[]{eLT.manHH.mandant.toString(), eLT.etityp, B2Convert.fill(mess.token.toString().trim(), 25)});
				try
				{
					while (zeile < returnZeile.zeile.length && result.next())
					{				
						returnZeile.getZeile(zeile).setContent(result);
						returnZeile.token.setContent(((DtaEtiLay)returnZeile.getZeile(zeile)).pKey.etilay.toString());
						zeile++;
					}
					returnZeile.count.setContent(zeile);
				}
				finally
				{					
					sql.close(result);
				}					    
			}
			else
				if (function.equals("CNT"))
				{
					// The count reply uses its own response type with exactly one row. That row
					// carries the count, which is 0 if the query returns no row.
					returnZeile = MessageFactory.newQryResp(MessageFactory.qryCountResp);				
					returnZeile.count.setContent(1);
					result = sql.executeQuery("select count(*) from etilay where mandant=? and haushalt=? ", new Object[]{eLT.manHH});
					try
					{
						int anz = 0;
						if (result.next())
						{
							anz = result.getInt(1);				
						}
						((DtaCountData)returnZeile.getZeile(0)).count.setContent(anz);
					}
					finally
					{
						sql.close(result);
					}					    
				}
				else			
				{
					setReturnCode(98);
				}				

		return returnZeile;
	}

	private B2DataItem etpput(B2ByteBuffer buffer, String function, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException
	{
		B3MessagePutRequest mess = MessageFactory.newPutReq(MessageFactory.putEtpReq, this);
		B3MessagePutResponse returnZeile = MessageFactory.newPutResp(MessageFactory.putEtpResp);
		mess.liesDich(buffer);

		returnZeile.data.copyFrom(mess.getDataZeile(0));
		DtaEtiPosPKey eP = (DtaEtiPosPKey)mess.getPKeyZeile(0);
		DtaEtiPosData eP1 = (DtaEtiPosData)mess.getDataZeile(0);

		if (function.equals("IWRT"))
		{
			// A position is keyed by layout and xpos/ypos, and it must not already exist in this
			// unit or its parent or child units.
			if (count2("etipos", eP.etiLayPKey.etiTypPKey.manHH, new B2DataElementItem[]{eP.etiLayPKey.etiTypPKey.etityp, eP.etiLayPKey.etilay, eP.xpos, eP.ypos}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0)
			{
				setReturnCode(99);	
				setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " existiert bereits.");
				return returnZeile;	       
			}
			sql.executeUpdate("insert into etipos " + mess.getInsertString(), new Object[]{mess});
			setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " angelegt.");
			journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, null, eP1, 0, getMessageText());
			incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
		}
		else
			if (function.equals("IUPD"))
			{
				// The old position is read first, for the journal's before image.
				B3AbstractDataGroupItem dta = get("etipos", eP, eP1.getClass());
				int rc = sql.executeUpdate("update etipos set " + mess.getDataZeile(0).getUpdateString() + " where " + eP.getWhereString(), new Object[]{mess.getDataZeile(0), eP});
				if (rc > 0)
				{
					setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " geändert.");
					journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, dta, eP1, 0, getMessageText());
					incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
				}
				else
				{
					setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " nicht vorhanden.");	
					setReturnCode(96);
				}
			}
			else
				if (function.equals("IDEL"))
				{
					sql.executeUpdate("delete from etipos where " + eP.getWhereString(), new Object[]{eP});
					setMessageText("Position " + ((DtaEtiPosPKey)mess.getPKeyZeile(0)).etiLayPKey.etilay.toString().trim() + " gelöscht.");
					journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, eP1, null, 0, getMessageText());
					incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
				}
				else			
				{
					setReturnCode(98);
				}

		return returnZeile;
	}

	private B2DataItem etpqry(B2ByteBuffer buffer, String function) throws SQLException
	{
		String sql1;
		int zeile;
		ResultSet result;


		B3MessageQryRequest mess = MessageFactory.newQryReq(MessageFactory.qryEtpReq, this);
		B3MessageQryResponse returnZeile = MessageFactory.newQryResp(MessageFactory.qryEtpResp);

		mess.liesDich(buffer);	

		DtaEtiLayPKey eLT = (DtaEtiLayPKey)mess.sKey;		

		if (function.equals("IQRE"))
		{
			int lastX, lastY;
			// The token holds the last xpos and ypos sent, in fixed columns (chars 0–3 and 4–7). A
			// non-empty token that is shorter than 7 characters or not numeric makes parsing
			// throw.
			if (mess.token.toString().trim().length() > 0)
			{
				lastX = Integer.parseInt(mess.token.toString().substring(0, 3).trim());
				lastY = Integer.parseInt(mess.token.toString().substring(4, 7).trim());
			}
			else
			{
				// On the first page, -1 for both values makes the filter "xpos > -1", which
				// matches every position with a non-negative xpos.
				lastX = -1;
				lastY = -1;
			}

			String bucKrWhere = Methods.getBucKrWhere("", eLT.getBucKr(), true, true);
			String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
			String sqlSuf = sql.getSelectSuffix("mandant, etityp, etilay, xpos, ypos", returnZeile.zeile.length);
			zeile = 0;					
			// This resumes after the last (xpos, ypos) in xpos-then-ypos order. With last 5/12,
			// the next rows are 5/13 and up, then any ypos at xpos 6 and beyond.
			sql1 = "select " + sqlPref + returnZeile.getSelectString() + " from etipos where mandant=? " + bucKrWhere + " and etityp=? and etilay=? and ((xpos=? and ypos>?) or xpos>?) " + sqlSuf;					
			result = sql.executeQuery(sql1, new Object[]{eLT.etiTypPKey.manHH.mandant.toString(), eLT.etiTypPKey.etityp, eLT.etilay, lastX, lastY, lastX});
			try
			{
				while (zeile < returnZeile.zeile.length && result.next())
				{				
					returnZeile.getZeile(zeile).setContent(result);
					// The token is built from xpos and ypos concatenated. Parsing it above expects
					// fixed column offsets.
					returnZeile.token.setContent(((DtaEtiPos)returnZeile.getZeile(zeile)).pKey.xpos.toString() + ((DtaEtiPos)returnZeile.getZeile(zeile)).pKey.ypos.toString());
					zeile++;
				}
				returnZeile.count.setContent(zeile);
			}
			finally
			{					
				sql.close(result);
			}					    
		}
		else
			if (function.equals("CNT"))
			{
				returnZeile = MessageFactory.newQryResp(MessageFactory.qryCountResp);				
				returnZeile.count.setContent(1);
				result = sql.executeQuery("select count(*) from etipos where mandant=? and haushalt=? ", new Object[]{eLT.etiTypPKey.manHH});
				try
				{
					int anz = 0;
					if (result.next())
					{
						anz = result.getInt(1);				
					}
					((DtaCountData)returnZeile.getZeile(0)).count.setContent(anz);
				}
				finally
				{
					sql.close(result);
				}					    
			}
			else			
			{
				setReturnCode(98);
			}				

		return returnZeile;
	}

	private B2DataItem layqry(B2ByteBuffer buffer, String function, String userId) throws SQLException
	{
		String sql1;
		ResultSet result;	
		DtaMandantPKey eLT;
		B3MessageQryRequest mess;
		B3MessageQryResponse returnZeile;

		mess = MessageFactory.newQryReq(MessageFactory.qryLayoutDefReq, this);
		returnZeile = MessageFactory.newQryResp(MessageFactory.qryLayoutDefResp);

		mess.liesDich(buffer);	

		eLT = (DtaMandantPKey)mess.sKey;		

		if (function.equals("IQRX"))
		{
			// token = Benutzer (50), Layout (8)
			TreeMap<String, DtaPerm> permMap = getPermissionMap(getPermUser(eLT.mandant.getContent(), userId));

			// A key of seven blanks is a grant for all mandants. Mandant plus four blanks is a
			// grant for all haushalte of that mandant. These serve as fallbacks for rows without a
			// specific grant.
			DtaPerm perm1 = permMap.get("       "); // Alle Mandanten
			DtaPerm perm2 = permMap.get(eLT.mandant.toString() + "    "); // Alle Haushalte			

			String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
			String sqlSuf = sql.getSelectSuffix("userid, layout", returnZeile.zeile.length);
			sql1 = "select " + sqlPref + returnZeile.getSelectString() + 
					"from layoutdef where mandant=? " +
					"and (haushalt=? or haushalt='0000') " +
					"and (userid>? or userid=? and layout>?)" + sqlSuf;					
			// The token is the user (chars 0–50) followed by the layout (chars 50–58). It must be
			// at least 58 characters long, or substring throws. Rows with haushalt '0000' are
			// returned alongside the requested haushalt.
			result = sql.executeQuery(sql1, new Object[]{eLT, 
					mess.token.getContent().substring(0,50).trim(),
					mess.token.getContent().substring(0,50).trim(),
					mess.token.getContent().substring(50,58).trim()});
			try
			{
				int y = 0;
				// One buffer is reused for every row. It is copied into the response slot before
				// the next setContent overwrites it.
				DtaLayoutDef dtaLay = new DtaLayoutDef();
				while (y < returnZeile.zeile.length && result.next())
				{				
					dtaLay.setContent(result);
					// The caller's own layouts and layouts starting with "*" are always returned,
					// whatever the permissions.
					if (dtaLay.pKey.userid.toString().trim().equals(userId) || dtaLay.pKey.layout.toString().startsWith("*"))
					{
						returnZeile.getZeile(y).copyFrom(dtaLay);
						// The token advances only for rows that are returned. Rows filtered out
						// here are read again on the next page, because the query resumes after
						// the last returned key.
						returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
						y++;
					}
					else
					{
						// The most specific grant decides. Once a mandant+haushalt grant exists,
						// only p_admin == 1 shows the row, and the broader grants are not
						// consulted.
						DtaPerm perm3 = permMap.get(dtaLay.pKey.manHH.mandant.toString() + dtaLay.pKey.manHH.haushalt.toString());
						if (perm3 != null)
						{
							if (perm3.data.p_admin.getContent() == 1)
							{
								returnZeile.getZeile(y).copyFrom(dtaLay);
								returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
								y++;
							}
						}		   		   		   		 
						else
							if (perm2 != null)
							{
								// The broader grants accept any p_admin of 1 or more.
								if (perm2.data.p_admin.getContent() >= 1)
								{
									returnZeile.getZeile(y).copyFrom(dtaLay);
									returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
									y++;
								}
							}
							else
								if (perm1 != null)
								{
									if (perm1.data.p_admin.getContent() >= 1)
									{
										returnZeile.getZeile(y).copyFrom(dtaLay);
										returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
										y++;
									}					   			
								}
					}
				}
				returnZeile.count.setContent(y);
			}
			finally
			{					
				sql.close(result);
			}					    			
		}
		else			
		{
			setReturnCode(98);
		}				

		return returnZeile;
	}

	private B2DataItem layput(B2ByteBuffer bbuf, String uid, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
	    
		B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putLayoutDefReq, this);
		B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putLayoutDefResp);
		
		// The response is filled from the request first, so every return path sends the submitted
		// key and data back.
		putReq.liesDich(bbuf);
		((DtaLayoutDef)putResp.data).pKey.copyFrom(putReq.getPKeyZeile(0));
		((DtaLayoutDef)putResp.data).data.copyFrom(putReq.getDataZeile(0));
		
		DtaLayoutDefPKey pKey = (DtaLayoutDefPKey)putReq.getPKeyZeile(0);
	    DtaLayoutDefData data = (DtaLayoutDefData)putReq.getDataZeile(0);
	    
	    int count=0;
	    
		// Duplicates are checked on userid and layout within the key's manHH, before the insert.
		if(uid.equals("IWRT")) {
		    count = count2("layoutdef", pKey.manHH, 
		        new B2DataElementItem[] {
	                pKey.userid,
	                pKey.layout
	                }
	            , false);
		    if(count>0) {
	            // Marks the layout field with attribute 'X' in the request's key object.
	            pKey.layout.setFAttribut('X');
		        setMessageText("Layout "+pKey.layout.toString().trim()+" ist bereits vorhanden");
                setReturnCode(97);
                return putResp;
	        }
		    String sqlString = "insert into layoutdef "+putReq.getInsertString();
		    sql.executeUpdate(sqlString, new Object[] {putReq});
            
		    setMessageText("Layout "+pKey.layout.toString().trim()+" angelegt.");
		    journalWorker.add("LAYPUT", uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data, 0, getMessageText());
		    // After every successful change the layout cache version of the mandant is increased.
		    incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		    return putResp;
		}

		if(uid.equals("IUPD")) {
		    // Reads the stored row before the update so the journal gets both the old and the new
		    // data.
		    B3AbstractDataGroupItem dtaSaved = get("layoutdef", pKey, data.getClass()); 
		    String sqlString = "update layoutdef set "+data.getUpdateString()
	            +" where "+pKey.getWhereString();
		    count = sql.executeUpdate(sqlString, new Object[] {data, pKey});
		    if(count>0) {
		        setMessageText("Layout "+pKey.layout.toString().trim()+" geändert.");
	            journalWorker.add("LAYPUT", uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, dtaSaved, data, 0, getMessageText());
		    	incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		        return putResp;
		    }
            setMessageText("Layout "+pKey.layout.toString().trim()+" nicht vorhanden.");
            setReturnCode(96);
		    return putResp;
        }		    
	    
		if(uid.equals("IDEL")) {
		    String sqlString = "delete from layoutdef where "+pKey.getWhereString();
		    sql.executeUpdate(sqlString, new Object[] {pKey});
		    setMessageText("Layout "+pKey.layout.toString().trim()+" gelöscht.");
		    journalWorker.add("LAYPUT",  uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		    return putResp;
		}
		
		// Return codes used here: 96 for a missing row on update, 97 for a duplicate on insert, 98
		// for an unknown uid.
		setReturnCode(98);
		return putResp;
	}

	private B2DataItem conqry(B2ByteBuffer bbuf, String uid) throws SQLException {
		B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryConnectionReq, this);
		B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryConnectionResp);
		
		qryReq.liesDich(bbuf);
		
		if(uid.equals("IQRY")) {
			ResultSet rs=null;
			String sql;
			if(((DtaConnectionSKey01)qryReq.sKey).mandant.isContentEmpty()) {
				// Über alle Mandanten selektieren
				sql = "select "
					+qryResp.getSelectString()
					+"from connections where mandant>? or (mandant=? and name>?)"
					+this.sql.getSelectSuffix("mandant, name", -1);
				// The token carries the mandant in characters 0-3 and the name in 3-11, so it must
				// be at least 11 characters long. Rows come after that pair in (mandant, name)
				// order: a token of "001KASSE01" gives mandant>'001' or (mandant='001' and
				// name>'KASSE01').
				rs = this.sql.executeQuery(sql,
						new Object[] {qryReq.token.toString().substring( 0,  3),
								qryReq.token.toString().substring( 0,  3),
								qryReq.token.toString().substring( 3, 11)}
						);
			} else {
				// Für einen Mandanten selektieren
				sql = "select "
					+qryResp.getSelectString()
					+"from connections where mandant=? and name>?"
					+this.sql.getSelectSuffix("mandant, name", -1);
				rs=this.sql.executeQuery(sql,
						new Object[] {
						(DtaConnectionSKey01)qryReq.sKey, 
						qryReq.token.toString().substring( 3, 11)}
						);
			}
			
			try {
				int i;
				// Stops when the response table is full or the result set runs out; count then
				// says how many rows were filled.
				for(i=0; i<qryResp.zeile.length && rs.next(); i++) {
					qryResp.getZeile(i).setContent(rs);
					// The token is overwritten with each row's mandant and name, so after the loop
					// it holds the last row sent and the next request resumes right after it.
					qryResp.token.setContent(((DtaConnection)qryResp.getZeile(i)).pKey.getMandant()+((DtaConnection)qryResp.getZeile(i)).pKey.name.toString());
				}
				qryResp.count.setContent(i);
			} finally {
				this.sql.close(rs);
			}
			return qryResp;
		}
		setReturnCode(98);
		return qryResp;
	}

	private B2DataItem conput(B2ByteBuffer bbuf, String uid, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putConnectionReq, this);
		B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putConnectionResp);
		
		putReq.liesDich(bbuf);
		// The response echoes the request data, including on validation errors.
		putResp.data.copyFrom(putReq.getDataZeile(0));
		
		DtaConnectionPKey pKey = (DtaConnectionPKey)putReq.getPKeyZeile(0);
	    DtaConnectionData data = (DtaConnectionData)putReq.getDataZeile(0);
	    
	    int count=0;
	    
		// The checks run in a fixed order and the first one that fails returns code 99. For IDEL
		// none of these fields are checked.
		if(uid.equals("IWRT") || uid.equals("IUPD")) {
	        // ohne Namen kein Update/Insert
            if(pKey.name.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Verbindungsname erforderlich.");
                return putResp;
            }

            // ohne Bezeichnung kein Insert
            if(data.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return putResp;
            }
            // ohne ApplID kein Insert
            if(data.applid.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Application-ID erforderlich.");
                return putResp;
            }
            // ohne Type kein Insert
            if(data.type.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Verbindungstyp erforderlich.");
                return putResp;
            }
            boolean valid = false;
            // The trimmed type must equal one of Const.anlBuConTypes exactly. Case and inner
            // spaces count.
            for(String s:Const.anlBuConTypes) {
                if(data.type.toString().trim().equals(s)) {
                    valid = true;
                    break;
                }
            }
            if(!valid) {
                setReturnCode(99);
                setMessageText("Verbindungstyp \""+data.type.toString().trim()+"\" ist ungültig.");
                return putResp;
            }
            // Ohne gültige Application-ID keine Anlage/Änderung
            valid = (Const.anlBuNames.get(data.applid.toString().trim())!=null);
            if(!valid) {
                setReturnCode(99);
                setMessageText("Appl-ID \""+data.applid.toString().trim()+"\" ist ungültig.");
                return putResp;
            }
            
        }

		if(uid.equals("IWRT")) {
		    // Die Verbindung darf nur einmal in einem Mandanten existieren
	        DtaMandantPKey mandantKey = new DtaMandantPKey();
	        mandantKey.copyFrom(pKey.manHH);
	        // The duplicate check uses only the mandant part of the key plus the name, so a name
	        // may exist once per mandant.
	        count = count("connections", mandantKey, new B2DataElementItem[] {
	                pKey.name
	        }, 3);
		    if(count>0) {
		        setReturnCode(99);
		        setMessageText("Verbindung "+pKey.name.toString().trim()+" existiert bereits.");
		        return putResp;
		    }
		    
		    String sqlString = "insert into connections "+putReq.getInsertString();
		    sql.executeUpdate(sqlString, new Object[] {putReq});
		    
		    setMessageText("Verbindung "+pKey.name.toString().trim()+" angelegt.");
		    journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, null, data, 0, getMessageText());
		    incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		    return putResp;
		}

		if(uid.equals("IUPD")) {
			// Reads the stored row before the update so the journal gets both the old and the new
			// data.
			B3AbstractDataGroupItem dtaSaved = get("connections", pKey, data.getClass()); 
		    String sqlString = "update connections set "+data.getUpdateString()
	            +" where "+pKey.getWhereString();
		    count = sql.executeUpdate(sqlString, new Object[] {data, pKey});
		    if(count>0) {
		        setMessageText("Verbindung "+pKey.name.toString().trim()+" geändert.");
	            journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, dtaSaved, data, 0, getMessageText());
		        incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		        return putResp;
		    }
            setMessageText("Verbindung "+pKey.name.toString().trim()+" nicht vorhanden.");
            setReturnCode(96);
		    return putResp;
        }		    
	    
		if(uid.equals("IDEL")) {
			// Nur wenn die Verbindung in keinem Buchungskreis des Mandanten in
			// Verwendung ist, kann sie gelöscht werden
		    String sqlString = "select count(*) from buchungskreise "
		        + "where mandant=? and conname=?";
		    ResultSet rs = sql.executeQuery(sqlString, new Object[] {pKey.getMandant(), pKey.name.toString()});
		    try {
		        // An empty result or a count of 0 lets the delete go ahead. The finally clause
		        // closes the result set even on the early return.
		        if(rs.next() && rs.getInt(1)>0) {
	                setReturnCode(90);
	                setMessageText("Verbindung "+pKey.name.toString().trim()+" wird noch in mindestens einem Buchungskreis verwendet.");
	                return putResp;
		        }
		    } finally {
		        sql.close(rs);
		    }
            sqlString = "delete from connections where "+pKey.getWhereString();
            sql.executeUpdate(sqlString, new Object[] {pKey});
            setMessageText("Verbindung "+pKey.name.toString().trim()+" gelöscht.");
		    // The journal's before-image is the data sent in the request, not a row read from the
		    // table.
		    journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		    return putResp;
		}
		
		setReturnCode(98);
		return putResp;
	}

	/**
	 * Handles only IPER. Any other uid gets code 98.
	 */
	private B2DataItem perget(B2ByteBuffer bbuf, String uid) throws SQLException {
	    
	    B3MessageGetRequest getReq = MessageFactory.newGetReq(MessageFactory.getPermReq);
	    B3AbstractDataGroupItem getResp = MessageFactory.newGetResp(MessageFactory.getPermResp);
	    
	    getReq.liesDich(bbuf);
	    
	    if(uid.equals("IPER")) {
	        DtaPermPKey key = (DtaPermPKey)getReq.pKey;
	        DtaUser dtaUser = getPermUser(key.mandant.toString(), key.userid.toString());
	        // An unknown user returns the empty response and leaves the return code unchanged.
	        if(dtaUser==null)
	            return getResp;
	        // The permissions are looked up under the user ID returned by getPermUser, not the one
	        // in the request.
	        key.userid.copyFrom(dtaUser.pKey.userid);
	        String sql = "select "+getResp.getSelectString()
	            +"from permissions where "+getReq.getWhereString();
	        ResultSet rs = this.sql.executeQuery(sql,
	                new Object[] {key.mandant.toString().trim(),
	                              key.userid.toString().trim(),
	                              key.buckr.toString().trim()});
	        try {
	            if(rs.next()) {
	                    getResp.setContent(rs);
	            } else {
	                // A missing permissions row is reported with code 1, not with an exception.
	                setReturnCode(1);
	                setMessageText("Keine Berechtigungsdaten für |"+key.mandant.toString().trim()+"|-|"+key.userid.toString().trim()+"|-|"+key.buckr.toString().trim()+"| vorhanden.");
	            }
	        } finally {
	            this.sql.close(rs);
	        }
	        return getResp;
	    }
	    setReturnCode(98);
	    return getResp;
	}

	private B2DataItem gebqry(B2ByteBuffer dta, String uid) throws SQLException {
	    B3MessageQryRequest qryReq;
	    B3MessageQryResponse qryResp;

	    if(uid.equals("IQRY") || uid.equals("IQRX") || uid.equals("IQRE")) {
	        qryReq = MessageFactory.newQryReq(MessageFactory.qryGebReq, this);
	        qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
	        qryReq.liesDich(dta);
	        ResultSet rs=null;
	        String sql;
	        int row;
	        // IQRX and IQRE select across haushalte through the buchungskreis condition. They
	        // differ only in the last flag passed to getBucKrWhere.
	        if(uid.equals("IQRX") || uid.equals("IQRE")) {
	            String whereHHAndBuKr= Methods.getBucKrWhere("",
	                    ((DtaMandantPKey)qryReq.sKey).haushalt.toString(),
	                    true,
	                    uid.equals("IQRE"));
	            sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
	                +qryResp.getSelectString()
	                +" from gebaeude where mandant=? "+whereHHAndBuKr+" and gebaeude>?"
	                +this.sql.getSelectSuffix("mandant, gebaeude", qryResp.zeile.length);
	            
	            rs=this.sql.executeQuery(sql,
	                    new Object[] {((DtaMandantPKey)qryReq.sKey).mandant.toString(),
	                                  B2Convert.fill(qryReq.token.toString().trim(), 10)
	                    });
	        } else {
	            sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
	                +qryResp.getSelectString()
	                +"from gebaeude where mandant=? and haushalt=? and gebaeude>?"
	                +this.sql.getSelectSuffix("mandant, haushalt, gebaeude", qryResp.zeile.length);
	            
	            rs=this.sql.executeQuery(sql,
	                    new Object[] {qryReq.sKey,
	                            B2Convert.fill(qryReq.token.toString().trim(), 10)
	                    });
	        }
	        try {
	            for(row=0; row<qryResp.zeile.length && rs.next(); row++) {
	                qryResp.getZeile(row).setContent(rs);
	                // Only the gebaeude goes into the token, because mandant and haushalt stay
	                // fixed across pages.
	                qryResp.token.setContent( 
	                    ((DtaGebaeude)qryResp.getZeile(row)).pKey.gebaeude.toString() );
	            }
	            qryResp.count.setContent(row);
	        } finally {
	            this.sql.close(rs);
	        }
	        return qryResp;
	    }
	    
       if(uid.equals("BULK")) {
            Object[] params;
            qryReq = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
            qryReq.liesDich(dta);
            params = new Object[4];
            params[0] = ((DtaMandantPKey)qryReq.sKey).mandant.toString();
            // Token: Haushalt (4 Stellen) gefolgt vom Gebäude (10 Stellen)
            params[1] = params[2] = qryReq.token.toString().substring( 0,  4);
            // Needs a token of at least 14 characters, or substring throws.
            params[3] = qryReq.token.toString().substring( 4, 14);
            String sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
                +qryResp.getSelectString()
                +"from gebaeude where mandant=? and (haushalt>? or haushalt=? and gebaeude>?)"
                +this.sql.getSelectSuffix("mandant, haushalt, gebaeude", qryResp.zeile.length);
            ResultSet rs=this.sql.executeQuery(sql, params);
            try {
                int row;
                for(row=0; row<qryResp.zeile.length && rs.next(); row++) {
                    ((DtaGebaeude)qryResp.getZeile(row)).setContent(rs);
                    // The token is rebuilt as haushalt plus gebaeude of the last row, in the same
                    // 4+10 layout that is read above.
                    qryResp.token.setContent( 
                        ((DtaGebaeude)qryResp.getZeile(row)).pKey.manHH.haushalt.toString()
                       +((DtaGebaeude)qryResp.getZeile(row)).pKey.gebaeude.toString());
                }
                qryResp.count.setContent(row);
            } finally {
                this.sql.close(rs);
            }
            return qryResp;
        }
       
       // Sums the row counts of gebaeude, etagen and raeume for the given key into a single
       // response row.
       if(uid.equals("CNT")) {
           qryReq = MessageFactory.newQryReq(MessageFactory.qryGebReq, this);
           qryResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
           qryReq.liesDich(dta);
           qryResp.count.setContent(1);
           ((DtaCountData)qryResp.getZeile(0)).count.setContent(
               count("gebaeude", (DtaMandantPKey)qryReq.sKey, null, 0)
               +count("etagen", (DtaMandantPKey)qryReq.sKey, null, 0)
               +count("raeume", (DtaMandantPKey)qryReq.sKey, null, 0)
           );
           return qryResp;
       }
        
        // Unlike the other handlers, an unknown uid here returns null rather than a response
        // object, with return code 98.
        setReturnCode(98);
        return null;
	}

	private B2DataItem gebget(B2ByteBuffer dta, String uid) throws SQLException {

	    B3MessageGetRequest getReq = MessageFactory.newGetReq(MessageFactory.getGebReq, this);
	    B3AbstractDataGroupItem getResp = MessageFactory.newGetResp(MessageFactory.getGebResp);
	    
	    getReq.liesDich(dta);
	    
	    if(uid.equals("IANZ")) {
	        String sql = "select "+getResp.getSelectString()
	            +"from gebaeude where mandant=? and haushalt=? and gebaeude=? ";
	        ResultSet rs = this.sql.executeQuery(sql, new Object[] {getReq});
	        try {
	            if(rs.next()) {
	                    getResp.setContent(rs);
	            } else {
	                // The not-found text uses the mandant's own term for buildings from
	                // bezeichnungGebaeude.
	                DtaMandant rec_mandant = 
                          getMandantHaushalt(((DtaGebaeudePKey)getReq.pKey).manHH);
	                setReturnCode(1);
	                setMessageText(rec_mandant.data.bezeichnungGebaeude.getContent().trim()+" "+((DtaGebaeudePKey)getReq.pKey).gebaeude.toString().trim()+" nicht vorhanden.");
	            }
	        } finally {
	            this.sql.close(rs);
	        }
	        return getResp;
	    }
	    setReturnCode(98);
	    return getResp;
	}

	private B2DataItem gebput(B2ByteBuffer buffer, String action, String as_User) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {

		B3MessagePutRequest mpq = MessageFactory.newPutReq(MessageFactory.putGebReq, this);
		B3MessagePutResponse mpr = MessageFactory.newPutResp(MessageFactory.putGebResp);

		mpq.liesDich(buffer);

		// The response echoes the request data before validation, so every early return sends the
		// input back.
		mpr.data.copyFrom(mpq.getDataZeile(0));

		DtaGebaeudePKey pkey = (DtaGebaeudePKey)mpq.getPKeyZeile(0);
		DtaGebaeudeData data = (DtaGebaeudeData)mpq.getDataZeile(0);

		DtaMandant mh = getMandantHaushalt(pkey.manHH);

		if (action.equals("IWRT") || action.equals("IUPD")) {
			if (pkey.gebaeude.isContentEmpty()) {
				setReturnCode(99);
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" erforderlich.");
				return mpr;
			}

			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return mpr;
			}
		} else if (action.equals("ADEL")) {
			// Berechtigung für alle abhängigen Etagen und Räume prüfen
			ResultSet rs;
			// When the key's BucKr is "0000" the haushalt filter is dropped, so the etagen of
			// every haushalt of the mandant under this gebaeude are checked. Otherwise only the
			// key's own haushalt is checked.
			if (pkey.getBucKr().equals("0000")) {
				rs = sql.executeQuery("select "+new DtaEtage().getSelectString()+" from etagen where mandant=? and gebaeude=?",
						new Object[]{pkey.getMandant(), pkey.gebaeude.toString()});
			} else {
				rs = sql.executeQuery("select "+new DtaEtage().getSelectString()+" from etagen where mandant=? and haushalt=? and gebaeude=?",
						new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.gebaeude.toString()});
			}
			try {
				TreeMap<String, DtaPerm> permMap = getPermissionMap(pkey.getMandant(), as_User);
				while (rs.next()) {
					DtaEtage etage = new DtaEtage();
					etage.setContent(rs);
					DtaPerm perm = getPerm(permMap, etage.pKey.gebaeudeKey.manHH);
					// Permission is checked against each etage's own manHH, not the request key. A
					// missing entry or a zero p_config aborts the whole ADEL before anything is
					// deleted.
					if (perm == null || perm.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen der Etage "+etage.getBucKr().trim()+"/"
								+etage.pKey.gebaeudeKey.gebaeude.toString().trim()+"/"
								+etage.pKey.etage.toString().trim()+".");
						return mpr;
					}
					ResultSet rsRaum;
					// The raeume query uses the same "0000" rule as the etagen query above.
					if (pkey.getBucKr().equals("0000")) {
						rsRaum = sql.executeQuery("select "+new DtaRaum().getSelectString()+" from raeume where mandant=? and gebaeude=? and etage=?",
								new Object[]{pkey.getMandant(), pkey.gebaeude.toString(), etage.pKey.etage.toString()});
					} else {
						rsRaum = sql.executeQuery("select "+new DtaRaum().getSelectString()+" from raeume where mandant=? and haushalt=? and gebaeude=? and etage=?",
								new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.gebaeude.toString(), etage.pKey.etage.toString()});
					}
					try {
						// This fetches the same permission map as the outer loop, once per etage.
						TreeMap<String, DtaPerm> permMapRaum = getPermissionMap(pkey.getMandant(), as_User);
						while (rsRaum.next()) {
							DtaRaum raum = new DtaRaum();
							raum.setContent(rsRaum);
							DtaPerm permRaum = getPerm(permMapRaum, raum.pKey.etageKey.gebaeudeKey.manHH);
							if (permRaum == null || permRaum.data.p_config.isContentZero()) {
								setReturnCode(99);
								setMessageText("Keine Berechtigung zum Löschen des Raums "+raum.getBucKr().trim()+"/"
										+raum.pKey.etageKey.gebaeudeKey.gebaeude.toString().trim()+"/"
										+raum.pKey.etageKey.etage.toString().trim()+"/"
										+raum.pKey.raum.toString().trim()+".");
								return mpr;
							}
						}
					} finally {
						sql.close(rsRaum);
					}
				}
			} finally {
				sql.close(rs);
			}
		}

		int cnt;

		if (action.equals("IWRT")) {
			String inventur;
			
			// Any existing gebaeude with this key in the Buchungskreise selected by the two flags
			// rejects the insert.
			if ((cnt = count2("gebaeude",pkey.manHH,new B2DataElementItem[]{pkey.gebaeude},false,BuckreisEnum.BUKREISKINDER,BuckreisEnum.BUKREISVATER)) > 0) {
				setReturnCode(99);
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existiert bereits.");
				return mpr;
			}
			// An active inventur blocks the insert with code 90.
			if ((inventur = checkGebaeudeAgainstAbiBereich(pkey))!=null) {
        setReturnCode(90);
        setMessageText("Gebäude kann wegen Inventur "+inventur+" nicht angelegt werden.");
        return mpr;      
			}

			sql.executeUpdate("insert into gebaeude "+mpq.getInsertString(), new Object[]{mpq});
			setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" angelegt.");

			// Journalaktion eintragen
			journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, null, data, 0, getMessageText());

			// Cache-Version erhöhen
			incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
			return mpr;

		}

		if (action.equals("IUPD")) {
			// The old row is read before the update so the journal gets both the old and the new
			// data.
			B3AbstractDataGroupItem mdt_data_old = get("gebaeude", pkey, data.getClass());
			cnt = sql.executeUpdate("update gebaeude set "+data.getUpdateString()+" where "+pkey.getWhereString(), new Object[]{data, pkey});

			// A count of 0 means no row matched the key. That gives code 96 "nicht vorhanden".
			if (cnt > 0) {
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" geändert.");
				// Journalaktion eintragen
				journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, mdt_data_old, data, 0, getMessageText());
				// Cache-Version erhöhen
				incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
				return mpr;
			}

			setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" nicht vorhanden.");
			setReturnCode(96);
			return mpr;
		}

		if (action.equals("IDEL") || action.equals("ADEL") || action.equals("ADET")) {
			int anzahlGebaeude;
			String inventur;
			
			if ((anzahlGebaeude = count2("gebaeude",pkey.manHH,new B2DataElementItem[]{pkey.gebaeude},false))==0) {
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
				return mpr;
			}
			// Child records, and later the table data, are only checked when exactly one gebaeude
			// row matches. With several rows the delete skips these checks.
			if (anzahlGebaeude==1) {
				// Remaining inventar blocks every delete action, including ADEL. It returns code
				// 1.
				if ((cnt = this.getDiffCountForChilds("gebaeude", "inventar", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
					setReturnCode(1);
					if (cnt==1) {
						setMessageText("Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existiert noch ein Inventargut.");
					} else {
						setMessageText("Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existieren noch "+cnt+" Inventargüter."); 				    
					}
					return mpr;
				}
				// Only IDEL refuses while etagen exist, with code 2. ADEL goes on and cascades the
				// delete. ADET only runs the checks.
				if (action.equals("IDEL")) {
					if ((cnt = getDiffCountForChilds("gebaeude", "etagen", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
						StringBuffer msg = new StringBuffer();
						setReturnCode(2);
						if (cnt==1) {
							msg.append(
									"Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+
									" existiert noch "+cnt+" "+mh.data.bezeichnungEtage.getContent().trim());
						} else {
							msg.append(
									"Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+
									" existieren noch "+cnt+" "+mh.data.bezeichnungEtagen.getContent().trim());
						}
						// The raeume count only extends the message. Code 2 is already set by the
						// etagen count.
						if ((cnt = getDiffCountForChilds("gebaeude", "raeume", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
							if(cnt==1)
								msg.append(" und "+cnt+" "+mh.data.bezeichnungRaum.getContent().trim());
							else
								msg.append(" und "+cnt+" "+mh.data.bezeichnungRaeume.getContent().trim());
						}
						setMessageText(msg.append(".").toString());
						return mpr;
					}
				}
			}

			if ((inventur = checkGebaeudeAgainstAbiBereich(pkey))!=null) {
        setReturnCode(90);
        setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" kann wegen Inventur "+inventur.trim()+" nicht gelöscht werden.");
        return mpr;      
      }

			// ADET goes through all the checks above but deletes nothing and writes no journal.
			if (!action.equals("ADET")) {
				sql.executeUpdate("delete from gebaeude where "+pkey.getWhereString(), new Object[]{pkey});
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" gelöscht.");

				// Journalaktion eintragen
				journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, data, null, 0, getMessageText());

				// Gebäude nur einmal vorhanden: Tabellendaten zu Geb, Eta und Rau löschen
				if (anzahlGebaeude==1) {
					// Tabellendaten for GEB, ETA and RAU are removed only when this was the last
					// gebaeude row.
					deleteTabellenDaten(pkey.manHH, "GEB", pkey.gebaeude.getContent(), null, null, null, null);
					deleteTabellenDaten(pkey.manHH, "ETA", pkey.gebaeude.getContent(), null, null, null, null);
					deleteTabellenDaten(pkey.manHH, "RAU", pkey.gebaeude.getContent(), null, null, null, null);

					if (action.equals("ADEL")) {
						/*
						 * alle abhängigen Etagen und Räume löschen
						 */

						List<DtaEtage> etagen = query("etagen", pkey.manHH, DtaEtage.class, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);
						List<DtaRaum> raeume = query("raeume", pkey.manHH, DtaRaum.class, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);

						delete("etagen", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);
						delete("raeume", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);

						for(DtaEtage etage:etagen) {
							journalWorker.add("ETAPUT",action,etage.pKey.getMandant(),etage.pKey.getBucKr(),as_User,etage.pKey,etage.data,null,0,"Etage "+etage.pKey.etage.toString().trim()+" gelöscht.");
						}

						for(DtaRaum raum:raeume) {
							journalWorker.add("RAUPUT",action,raum.pKey.getMandant(),raum.pKey.getBucKr(),as_User,raum.pKey,raum.data,null,0,"Raum "+raum.pKey.raum.toString().trim()+" gelöscht.");
						}

						incCacheVersion(pkey.getMandant(),ETAGE_CACHENAME,true);
						incCacheVersion(pkey.getMandant(),RAUM_CACHENAME,true);
					}
				}

				// Cache-Version erhöhen
				incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
			}

			return mpr;
		}

		// Any action not handled above ends with code 98.
		setReturnCode(98);
		return mpr;
	}

	private B2DataItem etaqry(B2ByteBuffer buffer, String action) throws SQLException {

		B3MessageQryRequest mqq;
		B3MessageQryResponse mqr;
		ResultSet rs;
		DtaEtage mdt;
		String haushalt;
		String gebaeude;
		String etage;
		int i;

		if (action.equals("IQRY") 
				|| action.equals("IQRX")
				|| action.equals("IQRE")
				) {
			mqq = MessageFactory.newQryReq(MessageFactory.qryEtaReq, this);
			mqr = MessageFactory.newQryResp(MessageFactory.qryEtaResp);
			mqq.liesDich(buffer);

			if (action.equals("IQRX") || action.equals("IQRE")) {
				// The haushalt condition comes from getBucKrWhere. Its last flag is true only for
				// IQRE.
				String sql_where = Methods.getBucKrWhere("", ((DtaGebaeudePKey)mqq.sKey).manHH.haushalt.toString(),true,action.equals("IQRE"));
				rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
						"from etagen where mandant=? "+sql_where+" and gebaeude=? and etage>?"+
						sql.getSelectSuffix("mandant, gebaeude, etage",mqr.zeile.length), 
						new Object[]{((DtaGebaeudePKey)mqq.sKey).manHH.mandant.toString(),
								((DtaGebaeudePKey)mqq.sKey).gebaeude.toString(),
								B2Convert.fill(mqq.token.toString().trim(), 4)});
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
						"from etagen where mandant=? and haushalt=? and gebaeude=? and etage>?"+
						sql.getSelectSuffix("mandant, haushalt, gebaeude, etage",mqr.zeile.length), 
						new Object[]{mqq.sKey,
								B2Convert.fill(mqq.token.toString().trim(),4)});
			}
			try {
				// This fills at most one page of mqr.zeile.length rows. count holds how many were
				// filled, and token holds the etage of the last row for the next "etage>?"
				// request.
				for(i=0; i<mqr.zeile.length && rs.next(); ++i) {
					mqr.getZeile(i).setContent(rs);
					mqr.token.setContent(((DtaEtage)mqr.getZeile(i)).pKey.etage.toString());
				}
				mqr.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return mqr;
		}
		if (action.equals("BULK")) {
			mqq = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			mqr = MessageFactory.newQryResp(MessageFactory.qryEtaResp);
			mqq.liesDich(buffer);
			// The BULK token is fixed-width: haushalt at 0–4, gebaeude at 4–14 and etage at 14–18.
			// A token shorter than 18 characters throws StringIndexOutOfBoundsException.
			haushalt = mqq.token.toString().substring(0,4);
			gebaeude = mqq.token.toString().substring(4,14);
			etage = mqq.token.toString().substring(14,18);
			// AND binds tighter than OR, so this selects rows whose (haushalt, gebaeude, etage)
			// sorts after the token tuple.
			rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
					"from etagen where mandant=? and (haushalt>? or haushalt=? and (gebaeude>? or gebaeude=? and etage>?))"+
					sql.getSelectSuffix("mandant, haushalt, gebaeude, etage",mqr.zeile.length), 
					new Object[]{((DtaMandantPKey)mqq.sKey).mandant.toString(),
							haushalt,
							haushalt,
							gebaeude,
							gebaeude,
							etage});
			try {
				for(i=0; i<mqr.zeile.length && rs.next(); ++i) {
					mdt = (DtaEtage)mqr.getZeile(i);
					mdt.setContent(rs);
					// The next token packs the same three fields of the last row, so the next BULK
					// call resumes right after it.
					mqr.token.setContent(mdt.pKey.gebaeudeKey.manHH.haushalt.toString()+mdt.pKey.gebaeudeKey.gebaeude.toString()+mdt.pKey.etage.toString());
				}
				mqr.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return mqr;
		}

		// Unlike the other handlers, an unknown action returns null here, along with code 98.
		setReturnCode(98);
		return null;
	}

	private B2DataItem etaget(B2ByteBuffer buffer, String action) throws SQLException {

		B3MessageGetRequest mgq;
		B3AbstractDataGroupItem mgr;
		ResultSet rs;

		mgq = MessageFactory.newGetReq(MessageFactory.getEtaReq,this);
		mgr = MessageFactory.newGetResp(MessageFactory.getEtaResp);

		mgq.liesDich(buffer);

		if (action.equals("IANZ")) {
			rs = sql.executeQuery("select "+mgr.getSelectString()+
					"from etagen where mandant=? and haushalt=? and gebaeude=? and etage=? ",
					new Object[]{mgq.pKey});
			try {
				// If no row is found, IANZ returns the empty response with code 1 and a "nicht
				// vorhanden" message.
				if (rs.next()) {
					mgr.setContent(rs);
				} else {
					DtaMandant mt = getMandantHaushalt(((DtaEtagePKey)mgq.pKey).gebaeudeKey.manHH);
					setReturnCode(1);
					setMessageText(mt.data.bezeichnungEtage.getContent().trim()+
							" "+((DtaEtagePKey)mgq.pKey).etage.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
			return mgr;
		}

		setReturnCode(98);
		return mgr;
	}

	////////////////// TABLE ETAGE ///////////////

	/**
	 * Etagen anlegen, ändern und löschen
	 */
	@SuppressWarnings("unchecked")
	private B2DataItem etaput(B2ByteBuffer my_buffp, String my_request, String my_auth) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {

		B3AbstractDataGroupItem my_itemp = null;

		// Request/Key
		B3MessagePutRequest my_putreqp = MessageFactory.newPutReq(MessageFactory.putEtaReq, this);
		B3MessagePutResponse my_putrespp =  MessageFactory.newPutResp(MessageFactory.putEtaResp);
		my_putreqp.liesDich(my_buffp); 
		// The response echoes the request data, so error returns still carry the sent record.
		my_putrespp.data.copyFrom(my_putreqp.getDataZeile(0));

		//--------------------------------------------------------------------
		// Parametercheck
		DtaEtagePKey my_pkp = (DtaEtagePKey) my_putreqp.getPKeyZeile(0);
		DtaEtageData my_datap = (DtaEtageData) my_putreqp.getDataZeile(0);

		// Mandantdaten schnappen
		DtaMandant my_mandp   = getMandantHaushalt(my_pkp.gebaeudeKey.manHH);

		// Return code 99 marks failed input or existence checks, 90 an active inventory
		// protection, 96 a missing etage and 98 an unknown request.
		if ((my_request.equals("IWRT")) 
				|| (my_request.equals("IUPD"))) {

			// Etage angegeben?
			if (my_pkp.etage.isContentEmpty()) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " erforderlich.");
				return my_putrespp;	
			}

			// Bezeichnung angegeben?
			if (my_datap.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText ( "Bezeichnung erforderlich.");
				return my_putrespp;	
			}

		} else if (my_request.equals("ADEL")) {

			//--------------------------------------------------------------------
			// Berechtigung fuer alle Raeume der Etage pruefen
			// (Haushalt 0000: Raeume aller Haushalte)
			ResultSet my_raeume;
			// Haushalt "0000" is checked against rooms of every haushalt. Any other haushalt only
			// covers its own rooms.
			if (my_pkp.getBucKr().equals("0000")) {
				my_raeume = sql.executeQuery("select " + new DtaRaum().getSelectString() +
						" from raeume where mandant=? and gebaeude=? and etage=?",
						new Object[]{my_pkp.getMandant(),
								my_pkp.gebaeudeKey.gebaeude.toString(),
								my_pkp.etage.toString()});
			} else {
				my_raeume = sql.executeQuery("select " + new DtaRaum().getSelectString() +
						" from raeume where mandant=? and haushalt=? and gebaeude=? and etage=?",
						new Object[]{my_pkp.getMandant(),
								my_pkp.getBucKr(),
								my_pkp.gebaeudeKey.gebaeude.toString(),
								my_pkp.etage.toString()});
			}
			try {
				TreeMap<String, DtaPerm> my_permMap = getPermissionMap(my_pkp.getMandant(), my_auth);
				while (my_raeume.next()) {
					DtaRaum raum = new DtaRaum();
					raum.setContent(my_raeume);
					// Permission is looked up from each room's own haushalt. One room without
					// p_config blocks the whole deletion before anything is changed.
					DtaPerm my_perm = getPerm(my_permMap, raum.pKey.etageKey.gebaeudeKey.manHH);
					if (my_perm == null || my_perm.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText ( "Keine Berechtigung zum Löschen des Raums " + raum.getBucKr().trim()
								+ "/" + raum.pKey.etageKey.gebaeudeKey.gebaeude.toString().trim()
								+ "/" + raum.pKey.etageKey.etage.toString().trim()
								+ "/" + raum.pKey.raum.toString().trim() + ".");
						return my_putrespp;
					}
				}
			} finally {
				// The result set is closed even when the loop returns early on a missing
				// permission.
				sql.close(my_raeume);
			}

		}

		//--------------------------------------------------------------------
		// Inventurbereichschutz Eltern
		if (my_request.equals("IWRT")) {

			// Gebaeude muss vorhanden sein
			if (count2("gebaeude", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude },
					false, BuckreisEnum.BUKREISVATER) == 0) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungGebaeude.getContent().trim() + " "
						+ my_pkp.gebaeudeKey.gebaeude.toString().trim()
						+ " nicht vorhanden.");
				return my_putrespp;
			}

			// Eine Etage darf es nicht geben
			if (count2("etagen", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
					my_pkp.etage
			}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " "
						+ my_pkp.etage.toString().trim()  + " existiert bereits.");
				return my_putrespp;
			}

			// Parents Bereichsschutz nicht verletzt?
			String evtOrt = checkGebaeudeAgainstAbiBereich (my_pkp.gebaeudeKey);
			if (evtOrt != null) {
				setReturnCode(90);
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " kann wegen Inventur "
								+ evtOrt.trim() + " nicht angelegt werden.");
				return my_putrespp;
			}

		} // new

		//--------------------------------------------------------------------
		// Los
		if (my_request.equals("IWRT")) {

			//--------------------------------------------------------------------
			// Eintragen
			sql.executeUpdate("insert into etagen " + my_putreqp.getInsertString(), new Object[] { my_putreqp });

			//--------------------------------------------------------------------
			// Rueckmeldung
			setMessageText (
					my_mandp.data.bezeichnungEtage.getContent().trim() + " "
							+ my_pkp.etage.toString().trim() + " angelegt."
					);

			//--------------------------------------------------------------------
			// Auftrag an Jounal-Worker
			journalWorker.add(  "ETAPUT",
					my_request,
					my_pkp.getMandant(),
					my_pkp.getBucKr(),
					my_auth,
					my_pkp,
					null,
					my_datap,
					0,
					getMessageText());

			// trigger changed tables
			incCacheVersion(my_pkp.getMandant(), ETAGE_CACHENAME, true);

			//--------------------------------------------------------------------
			// Ende

			return(my_putrespp);
		}

		//--------------------------------------------------------------------
		// Update
		if (my_request.equals("IUPD")) {

			//--------------------------------------------------------------------
			// Lesen des Vorgaenger-Datensatzes zu Journal-Zwecken
			my_itemp = get("etagen", my_pkp, my_datap.getClass()); 

			//--------------------------------------------------------------------
			// Update
			if (sql.executeUpdate(
					"update etagen set " + my_putreqp.getDataZeile(0).getUpdateString() + " where " + my_pkp.getWhereString(),
					new Object[]{my_datap, my_pkp}) > 0) {

				//--------------------------------------------------------------------
				// Rueckmeldung
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " geändert."
						);
			} else {
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " nicht vorhanden."
						);				
				// Nothing is journaled and no cache version is bumped when the update touched no
				// row.
				setReturnCode(96);
				return my_putrespp;
			}

			//--------------------------------------------------------------------
			// Auftrag an Jounal-Worker
			journalWorker.add(  "ETAPUT",
					my_request,
					my_pkp.getMandant(),
					my_pkp.getBucKr(),
					my_auth,
					my_pkp,
					my_itemp,
					my_datap,
					0,
					getMessageText());

			// trigger changed tables
			incCacheVersion(((DtaEtagePKey)my_putreqp.getPKeyZeile(0)).getMandant(), ETAGE_CACHENAME, true);

			return(my_putrespp);
		}

		//--------------------------------------------------------------------
		// Loeschen
		if ((my_request.equals("IDEL")) 
				|| (my_request.equals("ADEL"))
				|| (my_request.equals("ADET"))) {

			//--------------------------------------------------------------------
			// Vorhanden? Noch abhaengige Daten?
			long my_count = count2("etagen", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
					my_pkp.etage
			}, false);
			if (my_count == 0) {
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " "
						+ my_pkp.etage.toString().trim() + " nicht vorhanden."
						);				
				setReturnCode(96);
				return my_putrespp;
			}
			// The child checks only run when exactly one etage matched.
			if (my_count == 1) {
				my_count = getDiffCountForChilds("etagen", "inventar", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
						my_pkp.etage
				});
				if (my_count > 0) {
					// Code 1 is returned when inventory items still exist. This applies to IDEL,
					// ADEL and ADET alike.
					setReturnCode(1);
					if (my_count == 1) {
						setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " existiert noch ein Inventargut."
								);
					} else {
						setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " existieren noch " + my_count + " Inventargüter."
								);						
					}
					return my_putrespp;
				}
				// Only IDEL refuses when rooms remain (code 2). ADEL deletes those rooms below,
				// and ADET deletes nothing.
				if (my_request.equals("IDEL")) {
					my_count = getDiffCountForChilds("etagen", "raeume", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
							my_pkp.etage
					});
					if (my_count > 0) {
						setReturnCode(2);
						if (my_count == 1) {
							setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
									+ my_pkp.etage.toString().trim() + " existiert noch " + my_count			+ " " + my_mandp.data.bezeichnungRaum.getContent().trim()
									+ "." );	
						} else {							
							setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
									+ my_pkp.etage.toString().trim() + " existieren noch " + my_count			+ " " + my_mandp.data.bezeichnungRaeume.getContent().trim()
									+ "." );							
						}
						return my_putrespp;
					}
				}
			}

			//--------------------------------------------------------------------
			// Inventurbereichsschutz
			String evtOrt = checkEtageAgainstAbiBereich (my_pkp);
			// The inventory protection check comes after the child checks, so child errors are
			// reported first.
			if (evtOrt != null) {
				setReturnCode(90);
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " kann wegen Inventur nicht gelöscht werden.");
				return my_putrespp;
			}

			//--------------------------------------------------------------------
			// Los

			// Bei ADET wird nichts geloescht
			if( ! my_request.equals("ADET") ) {

				//--------------------------------------------------------------------
				// Loeschen
				sql.executeUpdate(
						"delete from etagen where " + my_pkp.getWhereString(),
						new Object[]{my_pkp});

				//--------------------------------------------------------------------
				// Rueckmeldung
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " gelöscht."
						);

				//--------------------------------------------------------------------
				// Auftrag an Jounal-Worker
				journalWorker.add(  "ETAPUT",
						my_request,
						my_pkp.getMandant(),
						my_pkp.getBucKr(),
						my_auth,
						my_pkp,
						my_datap,
						null,
						0,
						getMessageText());

				// Sofort Unterobjekte loeschen ?
				if (my_request.equals("ADEL")) {

					//--------------------------------------------------------------------
					// Lesen des Vorgaenger-Datensaetze zu Journal-Zwecken (Gib alle Raeume aus)
					List<DtaRaum> listRaum = query("raeume", my_pkp.gebaeudeKey.manHH, DtaRaum.class, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude, my_pkp.etage }, 
							BuckreisEnum.BUKREISKINDER);

					DtaRaumPKey my_raumkey;

					// alles in Etage loeschen
					delete("raeume", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude, my_pkp.etage }, 
							BuckreisEnum.BUKREISKINDER);

					// jeder Raum bekommt einen Journaleintrag
					for (DtaRaum raum : listRaum) {

						my_raumkey = raum.pKey;

						// Each room gets its own RAUPUT entry, carrying the old data and null new
						// data.
						journalWorker.add(  "RAUPUT",
								my_request,
								my_raumkey.getMandant(),
								my_raumkey.getBucKr(),
								my_auth,
								my_raumkey,
								raum.data,
								null,
								0,
								"Raum " + my_raumkey.raum.toString().trim() + " gelöscht.");

					}

					// The room cache version is raised only when rooms were actually removed.
					incCacheVersion(my_pkp.getMandant(), RAUM_CACHENAME, true);

				} // if ADEL

				//--------------------------------------------------------------------
				// Loesche Tabellendaten
				deleteTabellenDaten(my_pkp.gebaeudeKey.manHH, "ETA", my_pkp.gebaeudeKey.gebaeude.getContent(), my_pkp.etage.getContent(), null, null, null);
				deleteTabellenDaten(my_pkp.gebaeudeKey.manHH, "RAU", my_pkp.gebaeudeKey.gebaeude.getContent(), my_pkp.etage.getContent(), null, null, null);

				// trigger changed tables
				incCacheVersion(my_pkp.getMandant(), ETAGE_CACHENAME, true);

			} // if not ADET

			//--------------------------------------------------------------------
			//  Ende
			return(my_putrespp);
		}
		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		return(my_putrespp);

	}

	////////////////// TABLE RAUM ///////////////

	/**
	 * Räume blockweise auslesen
	 */
	private B2DataItem rauqry(B2ByteBuffer my_buffp,
							  String my_request) throws SQLException {

		B3MessageQryRequest my_qryreqp = null;
		B3MessageQryResponse my_qryrespp = null;
		ResultSet my_result = null;

		//--------------------------------------------------------------------
		// Selects ?
		if (my_request.equals("IQRY") 
				|| my_request.equals("IQRX")
				|| my_request.equals("IQRE")) {

			// Request/Key
			my_qryreqp  = MessageFactory.newQryReq( MessageFactory.qryRauReq, this);
			my_qryrespp = MessageFactory.newQryResp(MessageFactory.qryRauResp);

			// Holen
			my_qryreqp.liesDich(my_buffp); 

			// Wenn Topsearch ueber Haushalte, sonst nur im Haushalt
			if (my_request.equals("IQRX") || my_request.equals("IQRE")) {

				// IQRE is passed as the last flag, so IQRX and IQRE build different haushalt
				// conditions from the same key.
				String my_bunkr = Methods.getBucKrWhere("", ((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.manHH.haushalt.toString(), true, my_request.equals("IQRE") );

				// Background/Top-Search
				my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
						"from raeume where " +
						"mandant=? " + my_bunkr + " and gebaeude=? and etage=? and raum>?" +
						sql.getSelectSuffix("mandant, gebaeude, etage, raum", my_qryrespp.zeile.length),
						new Object[]{((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.manHH.mandant.toString(), 
								((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.gebaeude.toString(),
								((DtaEtagePKey)my_qryreqp.sKey).etage.toString(),
								B2Convert.fill(my_qryreqp.token.toString().trim(),6)
						});
			} else {

				// Single-Haushalt/Normale-Suche
				my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
						"from raeume where " +
						"mandant=? and haushalt=? and gebaeude=? and etage=? and raum>?" +
						sql.getSelectSuffix("mandant, haushalt, gebaeude, etage, raum", my_qryrespp.zeile.length),
						new Object[]{my_qryreqp.sKey,
								B2Convert.fill(my_qryreqp.token.toString().trim(), 6)
						});
			}

			// Holen
			try {
				int i = 0;
				// The token is updated after every row, so it always names the last filled row. If
				// no row is read, the token is left as it was and count becomes 0.
				while ((i < my_qryrespp.zeile.length) && my_result.next()) {
					DtaRaum z = (DtaRaum)my_qryrespp.getZeile(i);
					z.setContent(my_result); i++;
					my_qryrespp.token.setContent( ((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.raum.toString());
				}
				my_qryrespp.count.setContent(i);
			} finally {
				sql.close(my_result);
			}

			return(my_qryrespp);
		}

		//--------------------------------------------------------------------
		// Selects ?
		if (my_request.equals("BULK")) {

			// Holen
			Object[] whereTemplate = new Object[8];
			my_qryreqp  = MessageFactory.newQryReq( MessageFactory.qryBulkReq, this);
			my_qryrespp = MessageFactory.newQryResp(MessageFactory.qryRauResp);
			my_qryreqp.liesDich(my_buffp); 
			whereTemplate[0] = ((DtaMandantPKey)my_qryreqp.sKey).mandant.toString();

			// Token: Haushalt, Gebaeude, Etage und Raum des zuletzt gelieferten Satzes
			final String haushalt = my_qryreqp.token.toString().substring(0,4);
			// The bulk token is fixed-width: haushalt in characters 0-3, gebaeude 4-13, etage
			// 14-17 and raum 18-23. A token shorter than 24 characters throws here. The token
			// built in the loop below must keep these same widths.
			final String gebaeude = my_qryreqp.token.toString().substring(4,14);
			final String etage = my_qryreqp.token.toString().substring(14,18);
			final String raum = my_qryreqp.token.toString().substring(18,24);

			// The values are in placeholder order. Haushalt, gebaeude and etage each appear twice,
			// once for the ">" test and once for the "=" test.
			whereTemplate[1] = haushalt;
			whereTemplate[2] = haushalt;
			whereTemplate[3] = gebaeude;
			whereTemplate[4] = gebaeude;
			whereTemplate[5] = etage;
			whereTemplate[6] = etage;
			whereTemplate[7] = raum;

			// Bulk-Lesen ab Token
			my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
					"from raeume where " +
					"mandant=? " +
					"and (haushalt>? " +								// all haushalte after current
					"or haushalt=? " +									// all haushalte with current
					"and (gebaeude>? " +								// all gebaeude after current
					"or gebaeude=? " +									// all gebaeude with current
					"and (etage>? " +									// all etages after current
					"or etage=? " +										// all etages with current
					"and raum>?)))" +									// all raeume after current
					sql.getSelectSuffix("mandant, haushalt, gebaeude, etage, raum", my_qryrespp.zeile.length),
					whereTemplate);

			try {

				// Holen
				int i = 0;
				// At most zeile.length rows are read. The token then holds the key of the last
				// delivered room, so the next call continues right after it.
				while ((i < my_qryrespp.zeile.length) && my_result.next()) {
					DtaRaum z = (DtaRaum)my_qryrespp.getZeile(i);
					z.setContent(my_result); i++;
					my_qryrespp.token.setContent( ((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.gebaeudeKey.manHH.haushalt.toString() +
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.gebaeudeKey.gebaeude.toString() + 
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.etage.toString() +
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.raum.toString());
				}
				my_qryrespp.count.setContent(i);

			} finally {
				sql.close(my_result);
			}

			return(my_qryrespp);
		}

		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		// Unlike the other unhandled branches, this returns null, not a response object.
		return(null);

	}

	/**
	 * Einen Raum auslesen
	 */
	private B2DataItem rauget(B2ByteBuffer my_buffp, String my_request) throws SQLException {

		B3MessageGetRequest  my_getreqp  = null;
		B3AbstractDataGroupItem my_getrespp = null;
		ResultSet my_result = null;

		// Request/Key
		my_getreqp  = MessageFactory.newGetReq( MessageFactory.getRauReq, this);
		my_getrespp = MessageFactory.newGetResp(MessageFactory.getRauResp);
		my_getreqp.liesDich(my_buffp); 

		//--------------------------------------------------------------------
		// Mandantdaten schnappen
		DtaMandant   my_mandp = getMandantHaushalt(((DtaRaumPKey)my_getreqp.pKey).etageKey.gebaeudeKey.manHH);

		//--------------------------------------------------------------------
		// Get/Gib aus ?
		if (my_request.equals("IANZ")) {

			//--------------------------------------------------------------------
			// Lesen
			my_result = sql.executeQuery("select " + my_getrespp.getSelectString() +
					"from raeume where mandant=? and haushalt=? and gebaeude=? and etage=? and raum=? ",
					new Object[] { my_getreqp.pKey });

			// Holen
			try {
				if (my_result.next())
					my_getrespp.setContent(my_result);
				else {
					// When the room is missing, code 1 is set, but the unfilled response is still
					// returned.
					setReturnCode(1);
					setMessageText ( my_mandp.data.bezeichnungRaum.getContent().trim() + " "
							+ ((DtaRaumPKey)my_getreqp.pKey).raum.toString().trim()
							+ " nicht vorhanden.");
				}
			} finally {
				sql.close(my_result);
			}

			return(my_getrespp);
		}

		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		return(my_getrespp);

	}

	private B2DataItem rauput(B2ByteBuffer ba, String bufferId, String username)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);
		req.liesDich(ba);
		// The response always echoes the request data, including on every early error return.
		resp.data.copyFrom(req.getDataZeile(0));

		DtaRaumPKey pKey = (DtaRaumPKey) req.getPKeyZeile(0);
		DtaRaumData data = (DtaRaumData) req.getDataZeile(0);
		// The client's configured labels (room, building, floor) are used in every message, so
		// they are loaded before any check.
		DtaMandant mandant = getMandantHaushalt(pKey.etageKey.gebaeudeKey.manHH);

		// Required fields are checked only for writes and updates. Deletes are not validated here.
		if (bufferId.equals("IWRT") || bufferId.equals("IUPD")) {
			if (pKey.raum.isContentEmpty()) {
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
		}
		// Checks run in this order: building exists, floor exists, room not yet present, floor not
		// blocked by inventory. Only then is the row inserted. The first failure returns and
		// nothing is written.
		if (bufferId.equals("IWRT")) {
			int maxrec = count2("gebaeude", pKey.etageKey.gebaeudeKey.manHH, new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude},
					false, BuckreisEnum.BUKREISVATER);
			if (maxrec == 0) {
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungGebaeude.getContent().trim() + " " + pKey.etageKey.gebaeudeKey.gebaeude.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			maxrec = count2("etagen", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage}, false,
					BuckreisEnum.BUKREISVATER);
			if (maxrec == 0) {
				setReturnCode(99);
				setMessageText(
						mandant.data.bezeichnungEtage.getContent().trim() + " " + pKey.etageKey.etage.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			maxrec = count2("raeume", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (maxrec > 0)
			{
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " existiert bereits.");
				return resp;
			}
			// A block by inventory returns code 90, which is distinct from the 99 used for
			// validation errors.
			String meldung = checkEtageAgainstAbiBereich(pKey.etageKey);
			if (meldung != null) {
				setReturnCode(90);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " kann wegen Inventur " + meldung.trim() + " nicht angelegt werden.");
				return resp;
			}
			sql.executeUpdate("insert into raeume " + req.getInsertString(), new Object[]{req});
			setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " angelegt.");
			this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, null, data, 0, getMessageText());
			// The cache version is raised only after a successful write, under the mandant of the
			// key.
			incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			return resp;
		}
		if (bufferId.equals("IUPD")) {
			int maxrec = 0;
			B3AbstractDataGroupItem actData;
			// The current row is read before the update so the journal can record both the old and
			// the new data.
			actData = get("raeume", pKey, data.getClass());
			maxrec = sql.executeUpdate(
					"update raeume set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					new Object[]{data, pKey});
			// A zero update count means the key was not found. That gives return code 96, with no
			// journal entry and no cache version change.
			if (maxrec > 0) {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " geändert.");
				this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, actData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			} else {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);

			}
			return resp;
		}
		// ADET runs the same checks as IDEL (exists, no inventory items, no blocking inventory)
		// but never deletes. A caller can learn whether a delete would be refused without changing
		// anything.
		if (bufferId.equals("IDEL") || bufferId.equals("ADET")) {
			int maxrec = count2("raeume", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum}, false);
			if (maxrec == 0) {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
				return resp;
			}
			int diff = 0;
			// Inventory items are only counted when exactly one matching room exists. With more
			// matches this refusal step is skipped.
			if (maxrec == 1)
			{
				diff = getDiffCountForChilds("raeume", "inventar", pKey.etageKey.gebaeudeKey.manHH,
						new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum});
				if (diff > 0) {
					setReturnCode(1);
					if (diff == 1) {
						setMessageText("Für " + mandant.data.bezeichnungRaum.getContent().trim() + " " + ((DtaRaumPKey) req.getPKeyZeile(0)).raum.toString().trim()
								+ " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für " + mandant.data.bezeichnungRaum.getContent().trim() + " " + ((DtaRaumPKey) req.getPKeyZeile(0)).raum.toString().trim()
								+ " existieren noch " + diff + " Inventargüter.");
					}
					return resp;
				}
			}

			String meldung = checkRaumAgainstAbiBereich(pKey);
			if (meldung != null) {
				setReturnCode(90);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " kann wegen Inventur " + meldung.trim() + " nicht gelöscht werden.");
				return resp;
			}
			if (!bufferId.equals("ADET")) {
				sql.executeUpdate("delete from raeume where " + pKey.getWhereString(), new Object[]{pKey});
				deleteTabellenDaten(pKey.etageKey.gebaeudeKey.manHH, "RAU", pKey.etageKey.gebaeudeKey.gebaeude.getContent(),
						pKey.etageKey.etage.getContent(), pKey.raum.getContent(), null, null);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " gelöscht.");
				// On delete the journal gets the request data as the old value and null as the new
				// value.
				this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, data, null, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			}
			return resp;
		}

		// Any other bufferId gets return code 98.
		setReturnCode(98);
		return resp;
	}

	private B2DataItem menqry(B2ByteBuffer ba, String bufferId) throws SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse resp;
		ResultSet rs;
		int count = 0;
		if (bufferId.equals("IQRY") || bufferId.equals("IQRX") || bufferId.equals("IQRE")) {
			req = MessageFactory.newQryReq(MessageFactory.qryMenReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryMenResp);
			req.liesDich(ba);
			if (bufferId.equals("IQRX") || bufferId.equals("IQRE")) {
				String where = Methods.getBucKrWhere("", ((DtaMandantPKey) req.sKey).haushalt.toString(), true, bufferId.equals("IQRE"));
				rs = sql.executeQuery("select " + resp.getSelectString()
						+ "from  mengeneinheit where " + "mandant=?  " + where + " and einheit>?"
						+ sql.getSelectSuffix("mandant, einheit", -1),
						new Object[]{((DtaMandantPKey) req.sKey).mandant.toString(), B2Convert.fill(req.token.toString().trim(), 3)});
			} else {
				rs = sql.executeQuery("select " + resp.getSelectString()
						+ "from mengeneinheit where " + "mandant=? and haushalt=? and einheit>?"
						+ sql.getSelectSuffix("mandant, haushalt, einheit", -1),
						new Object[]{req.sKey, B2Convert.fill(req.token.toString().trim(), 3)});
			}
			try {
				// Filling stops at the size of resp.zeile even if more rows remain. The caller
				// pages on with the returned token.
				while (count < resp.zeile.length && rs.next()) {
					resp.getZeile(count).setContent(rs);
					resp.token.setContent(((DtaMengenEinheit) resp.getZeile(count)).pKey.einheit.toString());
					count++;
				}
				resp.count.setContent(count);
			} finally {
				sql.close(rs);
			}
			return resp;
		}

		else if (bufferId.equals("BULK")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryMenResp);
			req.liesDich(ba);
			// The BULK token packs the last key as 4 characters of haushalt followed by 3 of
			// einheit, for example "0001STK" gives haushalt "0001" and einheit "STK". Rows
			// continue strictly after that pair, so a token shorter than 7 characters makes
			// substring throw before any query runs.
			rs = sql.executeQuery("select " + resp.getSelectString() + "from mengeneinheit where " + "mandant=? and "
							+ "(haushalt>? or haushalt=? and einheit>?)"
							+ sql.getSelectSuffix("mandant, haushalt, einheit", -1),
					new Object[]{((DtaMandantPKey) req.sKey).mandant.toString(), req.token.toString().substring(0, 4),
							req.token.toString().substring(0, 4), req.token.toString().substring(4, 7)});
			try {
				while (count < resp.zeile.length && rs.next()) {
					DtaMengenEinheit dat = (DtaMengenEinheit) resp.getZeile(count);
					dat.setContent(rs);
					// The token is set to the key of the last row sent. The next BULK call then
					// resumes after it. If nothing is found, count is 0 and the token is left as
					// it was.
					resp.token.setContent(dat.pKey.manHH.haushalt.toString() + dat.pKey.einheit.toString());
					count++;
				}
				resp.count.setContent(count);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else {
			// Unlike the other handlers, an unknown bufferId here returns null rather than a
			// response object.
			setReturnCode(98);
			return null;
		}
	}

	private B2DataItem menget(B2ByteBuffer ba, String bufferId) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMenReq, this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getMenResp);
		req.liesDich(ba);
		if (bufferId.equals("IANZ")) {
			ResultSet rs = sql.executeQuery(
					"select " + resp.getSelectString() + "from mengeneinheit where mandant=? and haushalt=? and "
							+ "einheit=? ", new Object[]{req.pKey});
			try {
				if (rs.next()) {
					resp.setContent(rs);
					// A second matching row gives code 99, but the first row has already been
					// copied into the response.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'mengeneinheit' nicht eindeutig.");
					}
				} else {
					// An unknown unit gives code 1 here, while updates and deletes use 96 for "not
					// found".
					setReturnCode(1);
					setMessageText("Mengeneinheit " + ((DtaMengenEinheitPKey) req.pKey).einheit.toString().trim() + " nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
			return resp;
		} else {
			setReturnCode(98);
			return resp;
		}
	}

	private B2DataItem menput(B2ByteBuffer ba, String bufferId, String username)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
		req.liesDich(ba);
		resp.data.copyFrom(req.getDataZeile(0));

		DtaMengenEinheitPKey pKey = (DtaMengenEinheitPKey) req.getPKeyZeile(0);
		DtaMengenEinheitData data = (DtaMengenEinheitData) req.getDataZeile(0);

		if (bufferId.equals("IWRT") || bufferId.equals("IUPD")) {
			if (pKey.einheit.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Mengeneinheit erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
		}
		if (bufferId.equals("IWRT")) {
			int maxrec = count2("mengeneinheit", pKey.manHH, new B2DataElementItem[]{pKey.einheit}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (maxrec > 0) {
				setReturnCode(99);
				setMessageText("Mengeneinheit " + ((DtaMengenEinheitPKey) req.getPKeyZeile(0)).einheit.toString().trim() + " existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into mengeneinheit " + req.getInsertString(), new Object[]{req});
			setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " angelegt.");
			this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, null, data, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			return resp;
		} else if (bufferId.equals("IUPD")) {
			int maxrec;
			B3AbstractDataGroupItem actData = get("mengeneinheit", pKey, data.getClass());
			maxrec = sql.executeUpdate(
					"update mengeneinheit set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					new Object[]{data, pKey});
			if (maxrec > 0) {
				setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " geändert.");
				this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, actData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			} else {
				setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);

			}
			return resp;
		} else if (bufferId.equals("IDEL")) {
			int maxrec = count2("mengeneinheit", pKey.manHH, new B2DataElementItem[]{pKey.einheit}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			// As with rooms, inventory items are only counted when exactly one matching unit
			// exists.
			if (maxrec == 1) {
				int diff = getDiffCountForChilds("mengeneinheit", "inventar", pKey.manHH, new B2DataElementItem[]{pKey.einheit});
				if (diff > 0) {
					setReturnCode(1);
					if (diff == 1) {
						setMessageText("Für die Mengeneinheit " + pKey.einheit.toString().trim() + " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für die Mengeneinheit " + pKey.einheit.toString().trim() + " existieren noch " + diff + " Inventargüter.");
					}
					return resp;
				}
			}
			sql.executeUpdate("delete from mengeneinheit where mandant=? and haushalt=? and einheit=? ",
					new Object[]{pKey});
			setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " gelöscht.");
			this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			return resp;
		} else {
			setReturnCode(98);
			return resp;
		}
	}

	/**
	 * Inventarabfragen: IQRY (Liste), CNT (Anzahl), Stapelabfragen (STQY, STQM, STQA, STA*) und IQRA.
	 * @param byteBuffer Request-Daten
	 * @param subTyp Art der Abfrage
	 * @param requestType Benutzerkennung des Aufrufers
	 * @return Antwort oder null bei unbekanntem Abfragetyp
	 * @throws Exception 
	 */
	private B2DataItem invqry( B2ByteBuffer byteBuffer, String subTyp, String requestType ) throws Exception{
		ResultSet rs = null;
		Object[] objects;
		StringBuilder sb;
		
		if ( subTyp.equals("IQRY") || subTyp.equals("CNT")){
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryInvReq, this);
			request.liesDich(byteBuffer);
			DtaInvSKey01 key = (DtaInvSKey01) request.sKey;
			
			// Invallozierung setzen
			this.setInvNumFormatter(key.manHH);

			// Berechtigungen auslesen
			DtaUser user = this.getPermUser( key.manHH.mandant.getContent(), requestType);
			String userid = user.pKey.userid.toString().trim();
			
			// Where Klausel
			StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)request.sKey).whereKlausel.toString().trim());
			String where = "";
			// Abfragen auf den Vorlagen-Nummernbereich bekommen keine Org-Einschraenkung
			String templateFileSearchKey[] = Methods.getTemplateRange();
			String tmpStr = "and (i.nummer>='" + templateFileSearchKey[0] + "' and i.nummer<='" + templateFileSearchKey[1] + "')";
			
			if (whereKlausel.toString().indexOf(tmpStr) == -1) {
				whereKlausel.append(this.getOrgWhere(userid, user, key.manHH, true));
			}
			
			if ( subTyp.equals("IQRY") || subTyp.equals("CNT") )
				whereKlausel.append(this.getWhereKlausel((DtaInvSKey01)request.sKey));

			// Online-Berechtigung pruefen, ausser bei Abfragen auf den Vorlagen-Nummernbereich
			if (whereKlausel.toString().indexOf(tmpStr) == -1) {
				where = " and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ";
				objects = new Object[]{userid, userid};
			} else {
				where = "";
				objects = new Object[]{};
			}

			int i = 0;
			if ( subTyp.equals("IQRY")){
				B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
				if (key.listArt.toString().trim().equals("Änderung")){
					// Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i")
								+ " from (select distinct mandant, haushalt, nummer from historie where mandant=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.nummer>? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						String where5 = where4 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery("select " + where5, new Object[]{
								key.manHH.mandant,
								key.manHH.mandant,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
					else{
						String where1 = sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i")
								+ " from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? and i.nummer>? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						String where5 = where4 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery("select " + where5, new Object[]{
								key.manHH,
								key.manHH,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
				}			
				else{
					// keine Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i") + "from inventar_view i " + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.nummer>? ";
						String where2 = where1 + whereKlausel.toString().trim() + where;
						String where3 = where2 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery(where3, new Object[]{
								key.manHH.mandant,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
					else{
						String where1 = "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i") + "from inventar_view i " + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? and i.nummer>? ";
						String where2 = where1 + whereKlausel.toString().trim() + where;
						String where3 = where2 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery(where3, new Object[]{
								key.manHH,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
				}

				try{
					DtaInv tmpInv = new DtaInv();
					while (i < response.zeile.length && rs.next()){
						tmpInv.setContent(rs);
						response.getZeile(i++).copyFrom(tmpInv);
						response.token.setContent(tmpInv.pKey.nummer.getContent());
					}
					response.count.setContent(i);
				} finally {
					sql.close(rs);
				}
				
				return response;
				
			} else if ( subTyp.equals("CNT")){
				B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
				if (key.listArt.toString().trim().equals("Änderung")){
					// Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select count(*) from (select distinct mandant, haushalt, nummer from historie where mandant=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						rs = sql.executeQuery(where4, new Object[]{key.manHH.mandant, key.manHH.mandant, objects});
					}
					else {
						String where1 = "select count(*) from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						rs = sql.executeQuery(where4, new Object[]{key.manHH, key.manHH, objects});						
					}
				}else{
					// keine Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select count(*) from inventar_view i " + key.joinKlausel.getContent().trim();
						String where2 = where1 + " where i.mandant=? ";
						String where3 = where2 + whereKlausel.toString().trim() + where; 
						rs = sql.executeQuery(where3, new Object[]{key.manHH.mandant, objects});						
					}
					else {
						String where1 = "select count(*) from inventar_view i " + key.joinKlausel.getContent().trim();
						String where2 = where1 + " where i.mandant=? and i.haushalt=? ";
						String where3 = where2 + whereKlausel.toString().trim() + where; 
						rs = sql.executeQuery(where3, new Object[]{key.manHH, objects});						
					}
				}
				
				try{
					if (rs.next() == true){
						response.count.setContent(1);
						((DtaCountData)response.getZeile(0)).count.setContent(rs.getInt(1));
					}
				} finally {
					sql.close(rs);
				}
				return response;
			}
			return null;
		} else if (subTyp.equals("STQY") || subTyp.equals("STQM") || subTyp.equals("STQA") || subTyp.startsWith("STA")){

			String zuordnung = " ";
			String modus = SuchArt.I.name();
			if (subTyp.equals("STQM")){
				modus = SuchArt.M.name();
			} else if (subTyp.equals("STQA")){
				modus = SuchArt.A.name();
			} else if (subTyp.startsWith("STA")) {
				modus = SuchArt.A.name();
				zuordnung = ""+subTyp.charAt(3);
			}

			// Request
			B3MessageQryRequest request =  MessageFactory.newQryReq(MessageFactory.qryInvStapelReq, this);
			request.liesDich(byteBuffer);
			
			// Response
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
			DtaMandantPKey key = (DtaMandantPKey)request.sKey;
			
			// Invallozierung setzen
			this.setInvNumFormatter(key);

			sb = new StringBuilder();
			sb.append("select ");
			sb.append(sql.getSelectPrefix(response.zeile.length));
			sb.append(response.getSelectString());
			sb.append("from inventar_view i where mandant=? and ");
			if (!key.haushalt.getContent().equals("0000"))
				sb.append("haushalt=? and ");
			sb.append("nummer>? and exists (select 1 from stapel s where s.mandant=i.mandant and s.nummer=i.nummer and s.userid=? and modus=?");
			
			if (!zuordnung.trim().isEmpty()){
				sb.append(" and zuordnung=?");
			}
			
			sb.append(")");
			sb.append(sql.getSelectSuffix("nummer", response.zeile.length));

			List<Object> list = new ArrayList<Object>();
			list.add(((DtaMandantPKey)request.sKey).mandant);
			if (!key.haushalt.getContent().equals("0000"))
				list.add(((DtaMandantPKey)request.sKey).haushalt);
			list.add(B2Convert.fill(request.token.toString().trim(), 30));
			list.add(B2Convert.fill(requestType, 50));
			list.add(modus);

			if (!zuordnung.trim().isEmpty())
				list.add(zuordnung);
			
			rs = sql.executeQuery(sb.toString(), list.toArray());

			int i = 0;
			try{
				while (i < response.zeile.length && rs.next()){
					response.getZeile(i++).setContent(rs);
					response.token.setContent(((DtaInv)response.getZeile(i-1)).pKey.nummer.getContent());
				}
				response.count.setContent(i);
			}finally{
				sql.close(rs);
			}
			
			return response;
		} else if (subTyp.equals("IQRA")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryInvAbiReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
			request.liesDich(byteBuffer);

			this.setInvNumFormatter(((DtaAbiStammPKey)request.sKey).manHH);

			rs = sql.executeQuery("select " + (new DtaInv().getSelectString()) + " from inventar_view where "
					+ ((DtaAbiStammPKey)request.sKey).getWhereString()
					+ " and nummer>? order by mandant, haushalt, nummer",
					new Object[]{
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30)});

			try{
				int i = 0;
				DtaInv zeile = null;
				while (i < response.zeile.length && rs.next()){
					zeile = (DtaInv) response.getZeile(i++);
					zeile.setContent(rs);
					response.token.setContent(zeile.pKey.nummer.getContent());
				}
				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return response;			
		}
				
		this.setReturnCode(98);
		return null;
		
	}

	/**
	 * Liefert die Datums- und Statusbedingungen der Inventarabfrage.
	 */
	private String getWhereKlausel(DtaInvSKey01 key)
	{
		StringBuffer whereKlausel = new StringBuffer();

		if (key.listArt.toString().trim().equals(Const.selArt[0])){
			// Datum
			if (key.kennzDatumBis.toString().trim().equals("bis")){
				// von bis
				whereKlausel.append(" and i.datumZugang<='");
				whereKlausel.append(key.datumBis.toInternalString());
				whereKlausel.append("' and (i.datumAbgang='        ' or i.datumAbgang>'");
				whereKlausel.append(key.datumVon.toInternalString());
				whereKlausel.append("')");
			}
			else{
				if (key.kennzDatumVon.toString().trim().equals("=")){
					whereKlausel.append(" and i.datumZugang<='");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("' and (i.datumAbgang='        ' or i.datumAbgang>'");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("')");					
				}
				else {
					if (key.kennzDatumVon.toString().trim().equals("von")){
						whereKlausel.append(" and (i.datumAbgang='        ' or i.datumAbgang>'");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("')");					
					}
					else {
						if (key.kennzDatumVon.toString().trim().equals("bis")){
							whereKlausel.append(" and i.datumZugang<='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");												
						}
					}
				}
			}				
		}
		else{
			if (key.listArt.toString().trim().equals(Const.selArt[2])){
				// Zugang
				if (key.kennzDatumBis.toString().trim().equals("bis")){
					// von bis
					whereKlausel.append(" and i.datumZugang>='");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("' and i.datumZugang<='");
					whereKlausel.append(key.datumBis.toInternalString());
					whereKlausel.append("'");					
				}
				else{
					if (key.kennzDatumVon.toString().trim().equals("=")){
						whereKlausel.append(" and i.datumZugang='");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("'");					
					}
					else {
						if (key.kennzDatumVon.toString().trim().equals("von")){
							whereKlausel.append(" and i.datumZugang>='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");					
						}
						else {
							if (key.kennzDatumVon.toString().trim().equals("bis")){
								whereKlausel.append(" and i.datumZugang<='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");												
							}
						}
					}
				}				
			}
			else{
				if (key.listArt.toString().trim().equals(Const.selArt[3])){
					// Abgang
					if (key.kennzDatumBis.toString().trim().equals("bis")){
						// von bis
						whereKlausel.append(" and i.datumAbgang>='");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("' and i.datumAbgang<='");
						whereKlausel.append(key.datumBis.toInternalString());
						whereKlausel.append("'");					
					}
					else{
						if (key.kennzDatumVon.toString().trim().equals("=")){
							whereKlausel.append(" and i.datumAbgang='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");					
						}
						else {
							if (key.kennzDatumVon.toString().trim().equals("von")){
								whereKlausel.append(" and i.datumAbgang>='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");					
							}
							else {
								if (key.kennzDatumVon.toString().trim().equals("bis")){
									whereKlausel.append(" and i.datumAbgang<='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");												
								}
							}
						}
					}				
				}
				else{
					if (key.listArt.toString().trim().equals("Erfasst")){
						// Erfassung
						if (key.kennzDatumBis.toString().trim().equals("bis")){
							// von bis
							whereKlausel.append(" and i.datumerfassung>='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("' and i.datumerfassung<='");
							whereKlausel.append(key.datumBis.toInternalString());
							whereKlausel.append("'");					
						}
						else{
							if (key.kennzDatumVon.toString().trim().equals("=")){
								whereKlausel.append(" and i.datumerfassung='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");					
							}
							else {
								if (key.kennzDatumVon.toString().trim().equals("von")){
									whereKlausel.append(" and i.datumerfassung>='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");					
								}
								else {
									if (key.kennzDatumVon.toString().trim().equals("bis")){
										whereKlausel.append(" and i.datumerfassung<='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");												
									}
								}
							}
						}				
					}
					else{
						if (key.listArt.toString().trim().equals(Const.selArt[5])){
							// letzte Inventur
							if (key.kennzDatumBis.toString().trim().equals("bis")){
								// von bis
								whereKlausel.append(" and i.datumletzteinvent>='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("' and i.datumletzteinvent<='");
								whereKlausel.append(key.datumBis.toInternalString());
								whereKlausel.append("'");					
							}
							else{
								if (key.kennzDatumVon.toString().trim().equals("=")){
									whereKlausel.append(" and i.datumletzteinvent='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");					
								}
								else {
									if (key.kennzDatumVon.toString().trim().equals("von")){
										whereKlausel.append(" and i.datumletzteinvent>='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");					
									}
									else {
										if (key.kennzDatumVon.toString().trim().equals("bis")){
											whereKlausel.append(" and i.datumletzteinvent<='");
											whereKlausel.append(key.datumVon.toInternalString());
											whereKlausel.append("'");												
										}
									}
								}
							}				
						}
						else{
							if (key.listArt.toString().trim().equals(Const.selArt[6])){
								// Statusänderung
								if (key.kennzDatumBis.toString().trim().equals("bis")){
									// von bis
									whereKlausel.append(" and i.datumstatusaenderung>='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("' and i.datumstatusaenderung<='");
									whereKlausel.append(key.datumBis.toInternalString());
									whereKlausel.append("'");					
								}
								else{
									if (key.kennzDatumVon.toString().trim().equals("=")){
										whereKlausel.append(" and i.datumstatusaenderung='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");					
									}
									else {
										if (key.kennzDatumVon.toString().trim().equals("von")){
											whereKlausel.append(" and i.datumstatusaenderung>='");
											whereKlausel.append(key.datumVon.toInternalString());
											whereKlausel.append("'");					
										}
										else {
											if (key.kennzDatumVon.toString().trim().equals("bis")){
												whereKlausel.append(" and i.datumstatusaenderung<='");
												whereKlausel.append(key.datumVon.toInternalString());
												whereKlausel.append("'");												
											}
										}
									}
								}				
							}
						}
					}
				}
			}
		}
		
		// Status
		if (key.status.toString().trim().equals(Const.selStatus[1]))
			whereKlausel.append(" and i.kzAbgang=' '");
		else
			if (key.status.toString().trim().equals(Const.selStatus[2]))
				whereKlausel.append(" and i.kzAbgang='A'");
			else
				if (key.status.toString().trim().equals(Const.selStatus[3]))
					whereKlausel.append(" and i.kzAbgang='U'");
				else
					if (key.status.toString().trim().equals(Const.selStatus[4]))
						whereKlausel.append(" and i.kzAbgang='L'");
		return whereKlausel.toString();
	}

	/*
	 * Server handlers for Anlagen-Tableaus (anltab) and their fields (anltabfields). The block ID
	 * chooses the operation. Unknown IDs give return code 98, validation and conflict errors 99, a
	 * failed update 96, and a missing row on read 1.
	 */
	/**
	 * Pages through the tableaus of a mandant, or counts them with CNT.
	 */
	private B2DataItem atbqry(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabReq,this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabResp);
		ResultSet rs;

		req.liesDich(in);
		DtaMandantPKey mandantKey = (DtaMandantPKey)req.sKey;

		if (blockIDStr.equals("IQRY") || blockIDStr.equals("IQRX") || blockIDStr.equals("IQRE")) {
			if (blockIDStr.equals("IQRX") || (blockIDStr.equals("IQRE"))) {
				String where = Methods.getBucKrWhere("", mandantKey.haushalt.toString(), true, blockIDStr.equals("IQRE"));
				// IQRX and IQRE select by mandant and the clause from getBucKrWhere instead of an
				// exact haushalt. They differ only in the last argument passed to it. The token is
				// padded to 8 characters to match the stored tabname.
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+" from anltab where mandant=? "+where+" and tabname>? "+sql.getSelectSuffix("mandant, tabname", resp.zeile.length), mandantKey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 8));				
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltab where mandant=? and haushalt=? and tabname>? "+sql.getSelectSuffix("mandant, haushalt, tabname", resp.zeile.length), mandantKey, B2Convert.fill(req.token.toString().trim(), 8));				
			}
			try {
				int i = 0;
				for(;i<resp.zeile.length;i++) {
					if (!rs.next()) {
						break;
					}
					resp.getZeile(i).setContent(rs);
					// The token always holds the last table name delivered. Because the query uses
					// tabname>?, the next request continues after it.
					resp.token.setContent(((DtaAnlTab)resp.getZeile(i)).pKey.tabname.toString());
				}
				// Count is the number of rows filled. It is below the page size when the result
				// set ran out early.
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (blockIDStr.equals("CNT")) {
			B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			// A count response always carries exactly one row, the count itself.
			cnt.count.setContent(1);
			rs = sql.executeQuery("select count(*) from anltab where mandant=? and haushalt=?", mandantKey);			
			int count = 0;
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			((DtaCountData)cnt.getZeile(0)).count.setContent(count);
			return cnt;
    } else {
			setReturnCode(98);
			return resp;
		}
	}

	/**
	 * Reads a single tableau by its full key. Only IANZ is supported.
	 */
	private B2DataItem atbget(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabReq,this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getAnlTabResp);

		ResultSet rs;
		req.liesDich(in);

		if (blockIDStr.equals("IANZ")) {
			rs = sql.executeQuery("select "+resp.getSelectString()+"from anltab where mandant=? and haushalt=? and tabname=?", (DtaAnlTabPKey)req.pKey);
			try {
				if (rs.next()) {
					resp.setContent(rs);

					// A second matching row makes the read ambiguous. The response keeps the first
					// row but gets code 99.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'anltab' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Tableau "+((DtaAnlTabPKey)req.pKey).tabname.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		}else {
			setReturnCode(98);
		}
		return resp;
	}

	/**
	 * Creates, changes or deletes a tableau, writes the journal and increases the cache version.
	 */
	private B2DataItem atbput(B2ByteBuffer in, String blockIDStr, String authName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);

		req.liesDich(in);
		DtaAnlTabPKey pKey = (DtaAnlTabPKey)req.getPKeyZeile(0);
		DtaAnlTabData data = (DtaAnlTabData)req.getDataZeile(0);
		DtaAnlTabData dataResp = (DtaAnlTabData)resp.data;
		dataResp.copyFrom(data);

		// Inhaltschecks
		if (blockIDStr.equals("IWRT") || blockIDStr.equals("IUPD")) {
			if (pKey.tabname.isContentEmpty()) {
				setReturnCode(99);
				pKey.tabname.setFAttribut('X');
				setMessageText("Tableau-Name erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				dataResp.bezeichnung.setFAttribut('X');
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
			if (data.applid.isContentEmpty()) {
				setReturnCode(99);
				dataResp.applid.setFAttribut('X');
				setMessageText("Appl.-ID erforderlich.");
				return resp;
			}
			if (data.applmode.isContentEmpty()) {
				setReturnCode(99);
				dataResp.applmode.setFAttribut('X');
				setMessageText("Tableau-Art erforderlich.");
				return resp;
			}
		}
		if (blockIDStr.equals("IDEL")) {
			String where = Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), false, true, "buckr");
			int count = 0;
			// A tableau cannot be deleted while any Buchungskreis still uses it as export or
			// dialog tableau.
			ResultSet rs = sql.executeQuery("select count(*) from buchungskreise where mandant=? "+where+" and (exporttab=? or dialogtab=?)", pKey.manHH.mandant, pKey.tabname, pKey.tabname);
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			if (count > 0) {
				setReturnCode(99);
				setMessageText("Das Tableau "+pKey.tabname.toString().trim()+" wird noch in "+count+" Buchungskreisen verwendet.");
				return resp;
			}
		}

		// Ausführung
		if (blockIDStr.equals("IWRT")) {
			String where = Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), true, true);
			int count = 0;
			// The existence check uses the getBucKrWhere clause rather than the exact haushalt, so
			// a name taken there is rejected too.
			ResultSet rs = sql.executeQuery("select count(*) from anltab where mandant=? "+where+" and tabname=? ", pKey.manHH.mandant.toString(), pKey.tabname.toString());
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}

			if (count > 0) {
				setReturnCode(99);
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into anltab "+req.getInsertString(), req);
			setMessageText("Tableau "+pKey.tabname.toString().trim()+" angelegt.");
			// An insert is journaled with no before image. A delete passes the request data as
			// before image and no after image.
			journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, null, data, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
		} else if (blockIDStr.equals("IUPD")) {
			// The old row is read before the update so the journal gets before and after images.
			B3AbstractDataGroupItem row = get("anltab", pKey, data.getClass());
			int count = sql.executeUpdate("update anltab set "+data.getUpdateString()+" where "+pKey.getWhereString(), data, pKey);
			// When no row is updated, the key does not exist and code 96 is returned without a
			// journal entry or cache change.
			if (count > 0) {
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" geändert.");
				journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, row, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
			} else {
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (blockIDStr.equals("IDEL")) {
			sql.executeUpdate("delete from anltab where "+pKey.getWhereString(), pKey);
			setMessageText("Tableau "+pKey.tabname.toString().trim()+" gelöscht.");
			journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, data, null, 0, getMessageText());
			// The fields are read before they are deleted, so that each removed field can get its
			// own journal entry with its former data.
			List<DtaAnlTabField> anlTabFieldsListVorher = query("anltabfields", pKey.manHH, DtaAnlTabField.class, new B2DataElementItem[] { pKey.tabname },
					new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
			sql.executeUpdate("delete from anltabfields where mandant=? and haushalt=? and tabname=? ", pKey);
			for (DtaAnlTabField row: anlTabFieldsListVorher) {
				journalWorker.add("ATFPUT", blockIDStr, row.pKey.getMandant(), row.pKey.getBucKr(), authName, row.pKey, row.data, null, 0, "Tableau-Feld "+row.pKey.fieldName.toString().trim()+" gelöscht.");								
			}
			incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
			// Deleting a tableau also deletes its fields, so both cache versions are increased.
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		
		return resp;
	}

	/**
	 * Pages through the fields of one tableau, or counts them with CNT.
	 */
	private B2DataItem atfqry(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabFieldsReq,this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabFieldsResp);
		ResultSet rs;

		req.liesDich(in);
		DtaAnlTabPKey key = (DtaAnlTabPKey)req.sKey;
		// The token is the paging cursor: characters 0-7 hold the table name and 8-12 the field
		// name, so it must be at least 13 characters long. The response token is rebuilt the same
		// way from the last row returned.
		String tabName = req.token.toString().substring(0, 8);
		String fieldName = req.token.toString().substring(8, 13);
		
		if (blockIDStr.equals("IQRY") || blockIDStr.equals("IQRX")) {
			if (blockIDStr.equals("IQRX")) {
				String where = Methods.getBucKrWhere("", ((DtaAnlTabPKey)req.sKey).manHH.haushalt.toString(), true, false);
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+" from anltabfields where mandant=? "+where+" and tabname=? and fieldname>? "+sql.getSelectSuffix("mandant, tabname, fieldname", resp.zeile.length), key.manHH.mandant, key.tabname, fieldName);				
			} else if (blockIDStr.equals("IQRY")) {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltabfields where mandant=? and haushalt=? and tabname=? and fieldname>? "+sql.getSelectSuffix("mandant, haushalt, tabname, fieldname", resp.zeile.length), key, fieldName);				
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltabfields where mandant=? and haushalt=? and (fieldname>? or (fieldname=? and tabname>?))"+sql.getSelectSuffix("mandant, haushalt, tabname, fieldname", resp.zeile.length), key.manHH, fieldName, fieldName, tabName);
			}
			int i = 0;
			try {
				for(;i<resp.zeile.length;i++) {
					if (!rs.next()) {
						break;
					}
					resp.getZeile(i).setContent(rs);
					resp.token.setContent(((DtaAnlTabField)resp.getZeile(i)).pKey.tabKey.tabname.toString()+((DtaAnlTabField)resp.getZeile(i)).pKey.fieldName.toString());
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (blockIDStr.equals("CNT")) {
			B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			cnt.count.setContent(1);
			rs = sql.executeQuery("select count(*) from anltabfields where mandant=? and haushalt=? and tabname=? ", key);
			int count = 0;
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			((DtaCountData)cnt.getZeile(0)).count.setContent(count);
			return cnt;
		} else {
			setReturnCode(98);
			return resp;
		}
	}

	private B2DataItem atfget(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabFieldsReq,this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getAnlTabFieldsResp);

		ResultSet rs;
		req.liesDich(in);

		if (blockIDStr.equals("IANZ")) {
			rs = sql.executeQuery("select "+resp.getSelectString()+"from anltabfields where "+req.pKey.getWhereString(), (DtaAnlTabFieldPKey)req.pKey);
			try {
				if (rs.next()) {
					resp.setContent(rs);

					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'anltabfields' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Feld "+((DtaAnlTabFieldPKey)req.pKey).fieldName.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		}else {
			setReturnCode(98);
		}
		return resp;
	}

	/**
	 * Creates, changes or deletes a single tableau field. Deleting a field leaves its tableau
	 * untouched.
	 */
	private B2DataItem atfput(B2ByteBuffer in, String blockIDStr, String authName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);

		req.liesDich(in);
		DtaAnlTabFieldPKey pKey = (DtaAnlTabFieldPKey)req.getPKeyZeile(0);
		DtaAnlTabFieldData data = (DtaAnlTabFieldData)req.getDataZeile(0);
		((DtaAnlTabField)resp.data).pKey.copyFrom(pKey);
		((DtaAnlTabField)resp.data).data.copyFrom(data);

		if (blockIDStr.equals("IWRT")) {
			String where = Methods.getBucKrWhere("", pKey.tabKey.manHH.haushalt.toString(), true, true);
			// Feldnamen hochzählen
			if (pKey.fieldName.isContentEmpty()) {
				ResultSet rs = sql.executeQuery("select applmode from anltab where "+pKey.tabKey.getWhereString(), pKey.tabKey);
				String applMode;
				try {
					if (rs.next()) {
						applMode = rs.getString(1);
						if (applMode != null) {
							// Tableaus with mode "Import" number their fields with prefix X, all
							// other modes with Z.
							if (applMode.trim().equals("Import")) {
								applMode = "X";
							} else {
								applMode = "Z";
							}
						} else {
							applMode = null;
						}
					} else {
						setReturnCode(99);
						setMessageText("Anlagen-Tableau "+pKey.tabKey.tabname.toString().trim()+" nicht gefunden.");
						return resp;
					}
				} finally {
					sql.close(rs);
				}
				// When no field name is given, a new one is generated as the mode prefix plus a
				// four-digit counter. Counting starts at 1 and stops at the first name that is not
				// the expected next number, so rows Z0001, Z0002, Z0004 give Z0003. Above 9999 the
				// format yields five digits.
				NumberFormat nf = new DecimalFormat("0000");
				rs = sql.executeQuery("select fieldname from anltabfields where mandant=? "+where+" and tabname=? and fieldname like ?", pKey.tabKey.manHH.mandant.toString(), pKey.tabKey.tabname.toString(), applMode+"%");
				int i = 1;
				try {
					while (rs.next()) {
						String tmp = rs.getString(1);
						if (tmp != null && !tmp.equals(applMode+nf.format(i))) {
							break;
						}
						i++;
					}
				} finally {
					sql.close(rs);
				}
				// The generated name is written into the key before the insert and copied into the
				// response, so the caller learns which name was assigned.
				pKey.fieldName.setContent(applMode+nf.format(i));
				((DtaAnlTabField)resp.data).pKey.fieldName.copyFrom(pKey.fieldName);
			}
			// Feldnamen auf doppelte prüfen
			int count = 0;
			ResultSet rs = sql.executeQuery("select count(*) from anltabfields where mandant=? "+where+" and tabname=? and fieldname=?", pKey.tabKey.manHH.mandant.toString(), pKey.tabKey.tabname.toString(), pKey.fieldName.toString());
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				} else {
					count = 0;
				}
			} finally {
				sql.close(rs);
			}
			if (count > 0) {
				setReturnCode(99);
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into anltabfields "+req.getInsertString(), req);
			setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" angelegt.");
			journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, null, data, 0, getMessageText());
			((DtaAnlTabField)resp.data).pKey.copyFrom(pKey);
			((DtaAnlTabField)resp.data).data.copyFrom(data);
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		} else if (blockIDStr.equals("IUPD")) {
			// The old row is read before the update so the journal can record the previous state.
			B3AbstractDataGroupItem row = get("anltabfields", pKey, data.getClass());
			int count = sql.executeUpdate("update anltabfields set "+data.getUpdateString()+" where "+pKey.getWhereString(), data, pKey);
			if (count > 0) {
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" geändert.");
				journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, row, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
			} else {
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (blockIDStr.equals("IDEL")) {
			sql.executeUpdate("delete from anltabfields where "+pKey.getWhereString(), pKey);
			setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" gelöscht.");
			journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		return resp;
	}

	private B2DataItem bewput(B2ByteBuffer buf, String typ) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBewReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBewResp);
		req.liesDich(buf);
		DtaBewegungen bewegung = (DtaBewegungen) req.getPKeyZeile(0);
		B3DataGroupItem data = req.getDataZeile(0);
		DtaBewegungenPutResponse dresp = new DtaBewegungenPutResponse();
		try {
			B3DataGroupItem saved = saveBewegung(bewegung, data, typ);
			dresp.bewegungenPKey.copyFrom(bewegung.pKey);
			dresp.data.copyFrom(saved);
			resp.data.copyFrom(dresp);
		} catch (FieldValidationException e) {
			// A validation failure still returns a response, carrying return code 1, the message
			// and the offending field name, but no key or data.
			setReturnCode(1);
			setMessageText(e.getMessage());
			dresp.fehlerFeldname.setContent(e.getFieldname());
			resp.data.copyFrom(dresp);
		}
		return resp;
	}

	/***
	 * Abfrage Bewegungen
	 * @param buf der Puffer
	 * @param typ IQRY, IQEX oder CNT
	 * @return die Antwort
	 * @throws SQLException Fehler
	 */
	private B2DataItem bewqry(B2ByteBuffer buf, String typ) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBewReq, this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryBewResp);
		req.liesDich(buf);
		B3DataGroupItem suchMuster = req.sKey;
		DtaBewegungen invPKey = new DtaBewegungen();
		invPKey.copyFrom(suchMuster.getItemByFieldName("_bewegungen"));
		// The inventory key is copied out first, then removed from the search pattern, so the
		// remaining fields act only as filters and the key is passed separately.
		suchMuster.deRegister("_bewegungen");
		if (typ.equals("IQRY")) {
            // Inventar-Query. Wir liefern die Bewegungen, die
            // wir zu diesem Inventarstück finden
            List<B3DataGroupItem> ergebnisse = getBewegungen(suchMuster, invPKey, resp.zeile.length);
            for (int i = 0; i < ergebnisse.size(); i++) {
                resp.getZeile(i).copyFrom(ergebnisse.get(i));
            }
            resp.count.setContent(ergebnisse.size());

        } else if(typ.equals("IQEX")) {
            // IQEX searches by the inventory key alone and ignores the other search fields.
            List<B3DataGroupItem> ergebnisse = getBewegungen(invPKey, resp.zeile.length);
            for (int i = 0; i < ergebnisse.size(); i++) {
                resp.getZeile(i).copyFrom(ergebnisse.get(i));
            }
            resp.count.setContent(ergebnisse.size());

        } else if (typ.equals("CNT")) {
            // wir liefern die Anzahl der Bewegungen zu diesem Inventar
            B3MessageQryResponse cntResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            DtaBewegungenPKey pKey = invPKey.pKey;
            // Counts only movements of this inventory item that also match its rubrik.
            ResultSet rs = sql.executeQuery("select count(*) from bewegungen where " + pKey.invPKey.getWhereString() + " and rubrik=?", pKey.invPKey, pKey.rubrik);
            try {
                if(rs.next()) {
                    DtaCountData data = (DtaCountData)cntResp.getZeile(0);
                    data.count.setContent(rs.getInt(1));
                    cntResp.count.setContent(1);
                }
            } finally {
                sql.close(rs);
            }
            // CNT answers with its own count response, not resp; its count stays unset when the
            // query yields no row.
            return cntResp;
        }
		// An unknown typ returns resp with no rows filled.
		return resp;
	}

	private B2DataItem bewexp(B2ByteBuffer buffer, String who, String uid) throws Exception {
		B3MessageQryRequest req=null;
		B3MessageQryResponse resp=null;
		if(who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
			req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryBewExpResp);
		}
		else if(who.equals("CNT")){
			req = MessageFactory.newQryReq(MessageFactory.qryBewExpReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		}
		else {
			req = MessageFactory.newQryReq(MessageFactory.qryBewExpReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryBewExpResp);
		}
		req.liesDich(buffer);
		B3AbstractDataGroupItem sKey = (B3AbstractDataGroupItem) req.sKey;
		
		DtaBewegungen headerListe = new DtaBewegungen();
		headerListe.copyFrom(sKey.getItemByFieldName("_bewegungen"));
		sKey.deRegister("_bewegungen");
		
		if(who.equals("IQRY") || who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
			String tok = req.token.toString().trim();
			String[] tarr = tok.split("\\|",-1);
			String t1 = "";
			String t2 = "";
			String ts3 = "";
			if(tarr.length > 0) t1 = tarr[0];
			if(tarr.length > 1) t2 = tarr[1];
			if(tarr.length > 2) ts3 = tarr[2];
			int t3 = Integer.MAX_VALUE;
			if(! ts3.isEmpty())
				try {t3 = Integer.valueOf(ts3);} catch (Exception e1) {B2Protocol.getInstance().printError(e1);}
			
			ResultSet rs = null;
			sql.beginTransaction();
			try {
				ArrayList<DtaBewegungen> bewList = new ArrayList<DtaBewegungen>();
				Map<String, String> invMap = new HashMap<String,String>();
				if(who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
					DtaMandantPKey manHH = (DtaMandantPKey)req.sKey;
					setInvNumFormatter(manHH);
					String modus = " ";
					if(who.equals("STQM"))
						modus = "M";
					else if(who.equals("STQA"))
						modus = "A";
					if(manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
								headerListe.getSelectString("b") +
								", i.bezeichnung, i.haupttyp, i.untertyp " + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?))))" + 
								" and exists (select 1 from stapel s where s.mandant=b.mandant and s.nummer=b.nummer and s.userid=? and modus=?) " + 
								sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
								new Object[]{manHH.mandant,t1,t1,t2,t2,t3,B2Convert.fill(uid,50),modus});
					else
						rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
								headerListe.getSelectString("b") +
								", i.bezeichnung, i.haupttyp, i.untertyp " + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and b.haushalt=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?))))" + 
								" and exists (select 1 from stapel s where s.mandant=b.mandant and s.nummer=b.nummer and s.userid=? and modus=?) " + 
								sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
								new Object[]{manHH,t1,t1,t2,t2,t3,B2Convert.fill(uid,50),modus});
				}
				else {
					DtaInvSKey01 invKey = (DtaInvSKey01) req.sKey;
					setInvNumFormatter(invKey.manHH);
					DtaUser dtaUser = this.getPermUser(invKey.manHH.mandant.getContent(), uid);
					StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)req.sKey).whereKlausel.toString().trim());
					String[] tmpl_ber = Methods.getTemplateRange();
					String tmpl_BETRIFFT = "and (i.nummer>='" + tmpl_ber[0] + "' and i.nummer<='" + tmpl_ber[1] + "')";
					if(whereKlausel.toString().indexOf(tmpl_BETRIFFT) == -1) {
						/*
						 *	die Organisationslisten muessen nur beachtet werden, wenn es keine Templateauswahl ist
						 */	
						whereKlausel.append(getOrgWhere(uid,dtaUser,invKey.manHH,true));
					}
					whereKlausel.append(getWhereKlausel(invKey));
					String userid = dtaUser.pKey.userid.toString().trim();
					
					if(invKey.listArt.toString().trim().equals("Änderung")) {
						if(invKey.manHH.haushalt.toString().equals("0000"))
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("bb") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from (select distinct mandant, haushalt, nummer from historie where mandant=? " + 
									getHisWhere(invKey) + " and text2 <> '" + B2Convert.fill("", 50) + "') h " + 
									"left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " + 
									"left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
									invKey.joinKlausel.getContent().trim() + 
									" where bb.mandant=? and (bb.nummer>? or (bb.nummer=? and (bb.rubrik>? or (bb.rubrik=? and bb.lfdnr<?)))) " +
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, bb.rubrik asc, bb.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH.mandant,invKey.manHH.mandant,t1,t1,t2,t2,t3,userid,userid});
						else
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("bb") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + 
									getHisWhere(invKey) + " and text2 <> '" + B2Convert.fill("", 50) + "') h " + 
									"left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " + 
									"left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
									invKey.joinKlausel.getContent().trim() + 
									" where bb.mandant=? and bb.haushalt=? and (bb.nummer>? or (bb.nummer=? and (bb.rubrik>? or (bb.rubrik=? and bb.lfdnr<?)))) " +
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, bb.rubrik asc, bb.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH,invKey.manHH,t1,t1,t2,t2,t3,userid,userid});			   
					}
					else 
					{
						if(invKey.manHH.haushalt.toString().equals("0000"))
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("b") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
									" where b.mandant=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?)))) " + 
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH.mandant,t1,t1,t2,t2,t3,userid,userid});
						else
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("b") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
									" where b.mandant=? and b.haushalt=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?)))) " + 
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH,t1,t1,t2,t2,t3,userid,userid});			   
					}
				}
				try {
					while (bewList.size() < resp.zeile.length && rs.next()) {
						DtaBewegungen bew = new DtaBewegungen();
						bew.setContent(rs);
						bewList.add(bew);
						invMap.put(getInvKeyString(bew.pKey.invPKey), rs.getString("bezeichnung") + ";" + rs.getString("haupttyp") + ";" + rs.getString("untertyp"));
					}
				} 
				finally {
					sql.close(rs);
				}
				
				DtaInvData invData = new DtaInvData();
				B2DataElementStringItem invBez = new B2DataElementStringItem(invData.bez.extLen());
				int actLine = 0;
				for (DtaBewegungen dtaBew : bewList) {
					String invDatas = invMap.get(getInvKeyString(dtaBew.pKey.invPKey));
					if(invDatas == null)
						throw new RuntimeException("Kein hutyp zu Bewegung " + getInvKeyString(dtaBew.pKey.invPKey) + " gefunden.");        	
					String[] invTab = invDatas.split(";",-1);
					if(invTab.length < 3)
						throw new RuntimeException("Hutyp zu Bewegung " + getInvKeyString(dtaBew.pKey.invPKey) + " falsches Format: " + invDatas + "*");        	
					invBez.setContent(invTab[0]);
					invData.hauptTyp.setContent(invTab[1]);
					invData.unterTyp.setContent(invTab[2]);
					Map<String, DtaFreeItem> fiDefs = getFiDefs(dtaBew.pKey.invPKey.manHH, invData.hauptTyp, invData.unterTyp, dtaBew.pKey.rubrik);
					B3AbstractDataGroupItem gtitem = new DtaBewColValue();
					B3AbstractDataGroupItem group = new B3DataGroupItem();
					ResultSet rsCol = sql.executeQuery("select " + gtitem.getSelectString() + " from bewcolvalue where " + dtaBew.pKey.getWhereString(), new Object[]{dtaBew.pKey});
					try{
						while(rsCol.next()) {
							gtitem = new DtaBewColValue();
							gtitem.setContent(rsCol);
		        	        
							DtaFreeItem fiDef = fiDefs.get(((DtaBewColValue)gtitem).pKey.name.getContent().trim());
							if(fiDef == null)
								continue;
							
							B2DataElementItem item = FreeItem.createDataItem(fiDef);
							item.fromCompareString(((DtaBewColValue)gtitem).data.value.toExternalString());
							group.registerItem(fiDef.pKey.name.toString().trim(), item);
						}
					}
					finally{
						sql.close(rsCol);
					}
					
					DtaBewegungen header = new DtaBewegungen();
					header.copyFrom(dtaBew);
					group.registerItem("_DTA_BEWEGUNGEN_", header);
					group.registerItem("_INV_BEZ_", invBez);
					
					resp.getZeile(actLine).copyFrom(group);
					resp.count.setContent(++actLine);
					resp.token.setContent(header.pKey.invPKey.nummer.toString().trim() + "|" + header.pKey.rubrik.toString().trim() + "|" + header.pKey.lfdnr.toString().trim());
				}
				sql.commit();
			}
			catch (Exception e) {
				sql.rollback();
				throw e;
			}  
		}
		else if(who.equals("CNT")) {
			try {
				DtaInvSKey01 invKey = (DtaInvSKey01) req.sKey;
				setInvNumFormatter(invKey.manHH);
				DtaUser dtaUser = this.getPermUser(invKey.manHH.mandant.getContent(), uid);
				StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)req.sKey).whereKlausel.toString().trim());
				String[] tmpl_ber = Methods.getTemplateRange();
				String tmpl_BETRIFFT = "and (i.nummer>='" + tmpl_ber[0] + "' and i.nummer<='" + tmpl_ber[1] + "')";
				if(whereKlausel.toString().indexOf(tmpl_BETRIFFT) == -1) {
					/*
					 *	die Organisationslisten muessen nur beachtet werden, wenn es keine Templateauswahl ist
					 */	
					whereKlausel.append(getOrgWhere(uid,dtaUser,invKey.manHH,true));
				}
				whereKlausel.append(getWhereKlausel(invKey));
				String userid = dtaUser.pKey.userid.toString().trim();
				
				ResultSet rs = null;
				if(invKey.listArt.toString().trim().equals("Änderung")) {
					whereKlausel.append(getHisWhere(invKey));
					if(invKey.manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select count(distinct bb.nummer) " + 
								" from historie h left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " +
								" left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
								invKey.joinKlausel.getContent().trim() + 									
								" where bb.mandant=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
								" and h.text2 <> '" + B2Convert.fill("", 50) + "' ",
								new Object[]{invKey.manHH.mandant,userid,userid});
					else
						rs = sql.executeQuery("select count(distinct bb.nummer) " + 
								" from historie h left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " +
								" left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
								invKey.joinKlausel.getContent().trim() + 									
								" where bb.mandant=? and bb.haushalt=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
								" and h.text2 <> '" + B2Convert.fill("", 50) + "' ",
								new Object[]{invKey.manHH.mandant,invKey.manHH.haushalt,userid,userid});
				}
				else 
				{
					if(invKey.manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select count(*)" + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? " +
								whereKlausel.toString().trim() +
			   					" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ",
								new Object[]{invKey.manHH.mandant,userid,userid});
					else
						rs = sql.executeQuery("select count(*)" + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and b.haushalt=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ",
								new Object[]{invKey.manHH.mandant,invKey.manHH.haushalt,userid,userid});			   
				}
				try {
					if(rs.next()) {
						resp.count.setContent(1);
						((DtaCountData)resp.getZeile(0)).count.setContent(rs.getInt(1));
					}
				} finally {
					sql.close(rs);
				}
			}
			catch (Exception e) {
				sql.rollback();
				throw e;
			}  
		}
		return resp;
	}

	private String getInvKeyString(DtaInvPKey pKey)
	{
		return pKey.manHH.getMandant()+";"+pKey.manHH.getBucKr()+";"+pKey.nummer.toString();
	}

	/**
	 * Inventarbewegung holen...
	 * @throws SQLException
	 */
	private B2DataItem bewget(B2ByteBuffer buffer, String h_request)
			throws SQLException {
		B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getBewKReq, this);
		B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getBewKResp);
		amr.liesDich(buffer);
		if(h_request.equals("IANZ")) {
			DtaBewegungen bcd   = getBewegungKopf((DtaBewegungenPKey)amr.pKey);
			if(bcd == null) {
				setReturnCode(1);
				setMessageText("Bewegung nicht vorhanden.");
			} else {
				amrp.data.copyFrom(bcd);
			}
		}
		return amrp;
	}

	/**
	 * Nächste freie Anlagennummer holen...
	 * @throws SQLException 
	 * @throws IOException
	 */
	private B2DataItem anlget(B2ByteBuffer buffer, String h_request) throws IOException, SQLException {
		 B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getAnlReq, this);
		 B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getAnlResp);
		 amr.liesDich(buffer);
		 if(h_request.equals("INUM")) {
			 // Prüfe, ob der NummernKreis pro Mandanten definiert ist... wenn nicht, lasse alles beim Alten.
			 B2DataElementStringItem configParams = (B2DataElementStringItem)amr.pKey.getItemByFieldName("configParams");
			 Properties prop = new Properties();
			 prop.load(new StringReader(B2Utils.decompress(configParams.getContent().trim())));
			 String von = prop.getProperty("anlNumKreisStart",null);
			 String bis = prop.getProperty("anlNumKreisEnde", null);
			 if(von!= null && von.trim().length()>0 && bis!= null && bis.trim().length()>0)
			 {
				 DtaMandantPKey manthh = (DtaMandantPKey)amr.pKey.getItemByFieldName("manHH");
				 B2DataElementItem applid = (B2DataElementStringItem)amr.pKey.getItemByFieldName("applid"); 
				 B2DataElementItem incKeyPartFieldName = (B2DataElementStringItem)amr.pKey.getItemByFieldName("incKeyPartFieldName");
				 B2DataElementItem fixedKeyPart = (B2DataElementStringItem)amr.pKey.getItemByFieldName("fixedKeyPart");
				 B2DataElementItem incKeyPart = (B2DataElementItem)amr.pKey.getItemByFieldName(incKeyPartFieldName.toString());
				 B2DataElementItem lastAnlID = (B2DataElementItem)amr.pKey.getItemByFieldName("lastAnlID");
				 String lastAnlIDString = null;
				 if(lastAnlID != null) lastAnlIDString = lastAnlID.toString();
				 if(fixedKeyPart != null && incKeyPart != null) {
					 incKeyPart.fromExternalString(von);
					 von = fixedKeyPart.toString() + incKeyPart.toString();
					 incKeyPart.fromExternalString(bis);
					 bis = fixedKeyPart.toString() + incKeyPart.toString();
					 if(lastAnlIDString != null) {
						 lastAnlIDString = fixedKeyPart.toString() + lastAnlIDString;
					 }
				 }
				 ResultSet rs;
				 if(lastAnlIDString == null) {
					 rs = sql.executeQuery("select max(anlkey) from inventar where aapplid=? and mandant=? and anlkey>=? and anlkey<=?",
							new Object[] { applid.toString(),
									        manthh.mandant,
									        B2Convert.fill(von, 40),
									        B2Convert.fill(bis, 40),
						 }
					);
				} else {
					rs = sql.executeQuery("select max(anlkey) from inventar where aapplid=? and mandant=? and anlkey>=? and anlkey<=? and anlkey>?",
						new Object[] { applid.toString(),
								       manthh.mandant,
								       B2Convert.fill(von, 40),
								       B2Convert.fill(bis, 40),
								       lastAnlIDString,
					 }
					);
				}
				try {
					if(rs.next())
					{
						String lastNumber = rs.getString(1);
						if(lastNumber == null)
						{
							if (lastAnlIDString != null) lastNumber = lastAnlIDString; else 
							{
								B2DataElementStringItem num = new B2DataElementStringItem(40);
								num.fromExternalString(von);
								amrp.data.registerItem("anlkey", num);
                              return amrp;
							}
						} 
						try
						{
						   if (fixedKeyPart != null) {
							   lastNumber = lastNumber.substring(fixedKeyPart.extLen());
						   }
						   String nextNumber = Methods.incNumericSuffix(lastNumber);
						   if(nextNumber != null && fixedKeyPart != null) {
							   int lentoCopy = nextNumber.trim().length()-lastNumber.trim().length();
							   nextNumber = fixedKeyPart+nextNumber.substring(lentoCopy);
						   }
						   if (nextNumber == null) 
						   {
							    B2DataElementStringItem num = new B2DataElementStringItem(40);
								num.fromExternalString("");
								amrp.data.registerItem("anlkey", num);
							    return amrp;
						   }
						   if (nextNumber.compareTo(bis)>0) 
						   {
							   setMessageText("Keine freie Anlagennummer im Nummernkreis ["+prop.getProperty("anlNumKreisStart","?")+"-"+prop.getProperty("anlNumKreisEnde", "?")+"] vorhanden.");
							   setReturnCode(1);
						   } else {
							   B2DataElementStringItem num = new B2DataElementStringItem(40);
							   num.fromExternalString(nextNumber);
							   amrp.data.registerItem("anlkey", num);
						   }
						} catch (Exception e) {
							   setMessageText("Keine freie Anlagennummer im Nummernkreis ["+von+"-"+bis+"] vorhanden.");
							   setReturnCode(1);
						}
					} else {
						setReturnCode(98); // sollte nie passieren...
					}
				} finally {
					sql.close(rs);
				}
			} else {
				setReturnCode(0);
			}
         }
		 else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}

	private B2DataItem getFile(B2ByteBuffer buffer, String h_request) throws IOException {
	     B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getFileReq, this);
	     B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getFileResp);
		 amr.liesDich(buffer);
		 if(h_request.equals("GET"))
		 {
			 DtaFileRequest fr = (DtaFileRequest)amr.pKey;
			 DtaFileResponse rp = (DtaFileResponse)amrp.data;
			 long pos = 0;
			 try {
				pos = Integer.valueOf(fr.pos.toString().trim()).intValue();
			 } catch (NumberFormatException e1) {
				 // fehler...
			 }
			 long len = 0;
			 try {
					len = Integer.valueOf(fr.size.toString().trim()).intValue();
			 } catch (NumberFormatException e1) {
				 // fehler...
			 }
			 InputStream is = Methods.class.getResourceAsStream(fr.fileName.toString().trim());
			 if(is != null)
			 {
				 if(len == 0)
				 {

					B2Protocol.getInstance().severe("Resource-Name: "+fr.fileName.toString().trim());
					byte[] buff = new byte[32767];
					boolean er = false;
					long a = 0;
					while(!er)
					{
						a = is.read(buff);
						if(a == -1) er = true; else len = len + a;
					}
					B2Protocol.getInstance().severe("Resource-Größe: "+len);
					is.close();
					is = Methods.class.getResourceAsStream(fr.fileName.toString().trim());
				 }
			 } else
			 {
				 // Only files below the server's working directory are read.
				 File f = new File(fr.fileName.toString().trim());
				 if(f.exists() && isWithin(new File("."), f))
				 {
					 is = new FileInputStream(f);
					 if(len == 0)
					 {
					   B2Protocol.getInstance().severe("Dateiname: "+fr.fileName.toString().trim());
					   len = f.length();
					   B2Protocol.getInstance().severe("Dateigröße: "+len);
				 	 }
				 } else
				 {
					setMessageText("Datei "+f.toString()+" nicht gefunden.");
					setReturnCode(1);
					return amrp;
				 }
			 }
			 B2Protocol.getInstance().severe(""+pos+"/"+len);
			 is.skip(pos);
			 try
			 {
				byte[] buff = new byte[32767];
				int a = is.read(buff);
				if(a != -1)
				{
				    rp.data.setByteContent(buff, a);
				    pos = pos + a;
				}
			 } finally
			 {
				 is.close();
			 }
			 rp.pos.setContent(""+pos);
			 rp.size.setContent(""+len);
		 } else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}

	private B2DataItem reorg(B2ByteBuffer buffer, String h_request, String h_user) throws SQLException {
	     B3MessageQryRequest   amr   = MessageFactory.newQryReq(MessageFactory.qryInvReq, this);
	     B3MessageQryResponse  amrp  = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		 amr.liesDich(buffer);
		 DtaMandantPKey manthh = ((DtaInvSKey01)amr.sKey).manHH;
		 
		 if(h_request.equals("RINV"))
		 {
			 DtaInv it = new DtaInv();
			 if(amr.token.isContentEmpty())
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter gestartet.");
			 setInvNumFormatter(manthh);
			 B2Protocol.getInstance().startTimer(Level.INFO,"Lese 100 Sätze...");
			 ResultSet rs;
			 if(manthh.haushalt.toString().equals("0000"))
			 {
				 rs = sql.executeQuery("select "+sql.getSelectPrefix(100)+it.getSelectString()+"from inventar_view where (mandant=? " + 
		   				   ((DtaInvSKey01)amr.sKey).whereKlausel.toString().trim() + 
	                       ") and nummer>? "+sql.getSelectSuffix("mandant, nummer", 100),
	                       new Object[]{manthh.mandant,
                                  B2Convert.fill(amr.token.toString().trim(), 30),
	                       }
	             );
			 } else
			 {
				 rs = sql.executeQuery("select "+sql.getSelectPrefix(100)+it.getSelectString()+"from inventar_view where (" + 
		   				   manthh.getWhereString() +((DtaInvSKey01)amr.sKey).whereKlausel.toString().trim() + 
	                       ") and nummer>? "+sql.getSelectSuffix("mandant, haushalt, nummer", 100),
	                       new Object[]{manthh,
                                  B2Convert.fill(amr.token.toString().trim(), 30),
	                       }
	             );
			 }
			 try
		     {
		     	try
		     	{
				User user = getUser(manthh.mandant.toString().trim(), h_user);
                int a = 0;
                while(a<100 && rs.next()) {
                  try {
 					it = new DtaInv();
					it.setContent(rs);
					DtaInv old = new DtaInv();
					old.copyFrom(it);

					// nur Sätze ohne abinummer werden reorganisiert
					if(it.data.abinummer.isContentEmpty() && reorgInventar(user, old.pKey, old.data, false)) {
						writeHistorie("IUPD", null, old.pKey, old.data, it.data, user, "Reorg", null, null, null);
					}
					amrp.token.setContent(old.pKey.nummer.toString());
					a++;
				} catch (Exception e) {
					B2Protocol.getInstance().printError(e);
					B2Protocol.getInstance().severe(e.getMessage());
					setReturnCode(99);
					setMessageText("Reorg. abgebrochen. "+e.getMessage());
					journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, getReturnCode(), getMessageText());
					continue;
				}
                }
                amrp.count.setContent(a);
				((DtaCountData)amrp.getZeile(0)).count.setContent(a);
		     	} catch (Exception e) 
		     	{
		     		B2Protocol.getInstance().printError(e);
		            setMessageText(e.toString());
		            setReturnCode(99);
		     	} finally
		        {
			      sql.close(rs);
		        }
		     } finally
		     {
		    	 B2Protocol.getInstance().stopTimer(Level.INFO,"Lese 100 Sätze...");
		     }
		 } else
		 if(h_request.equals("RCNC"))
		 {
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter abgebrochen.");
		 } else
		 if(h_request.equals("REND"))
		 {
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter beendet.");
		 } else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}

	/**
	 * Liefert true nur, wenn der Satz geändert und zurückgeschrieben wurde.
	 */
	private boolean reorgInventar(User user, DtaInvPKey pKey, DtaInvData data, boolean deleteOnError) throws Exception {

		B2Protocol.getInstance().startTimer(Level.INFO,"  Reorg Inventar: "+pKey.nummer.getContent());
	    boolean r = false;
		try
		{
		    DtaInvData old = new DtaInvData();
		    old.copyFrom(data);
		    
	    	cleanMusterData(pKey, data); 
	    	reorgBewegungsFelder(user, pKey, data);
	    	updateFormelFelder(user, pKey, data, null, true);
 	    	
	    	if(updateMusterFelder(pKey, data))
	    		updateFormelFelder(user, pKey, data, null, true);
	    	updateSuchFelder(pKey, data);
	    	reorgFoto(pKey, data);
	    	
	    	if(checkBerechtigungInventar(user.getUserid(), pKey, data)) {
		    	if(!validateInvData(user, pKey, data, null, null, "REORG", false)) {
					if(deleteOnError)
						throw new Exception(getMessageText());
					journalWorker.add("REORG", "RINV", pKey.manHH.getMandant(), pKey.manHH.getBucKr(), user.getUserid(), 1, pKey.nummer.toString().trim()+": "+getMessageText());
		    		return r;
		    	}
	    		if(!data.isContentEqual(old)) {
					data.fremdschluessel.setDbFieldName(null);
	    	        sql.executeUpdate("update inventar set "+data.getUpdateString()+
			                           " where mandant=? and haushalt=? and nummer=? ",
			                              new Object[]{data,
			                                           pKey,
					                          }
			                   );
					if(Methods.isInTemplateRange(pKey.nummer.toString()))
						incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
					r = true;
	    		}
	    	}
		}  finally
		{
			B2Protocol.getInstance().stopTimer(Level.INFO,"  Reorg Inventar: "+pKey.nummer.getContent());
		}
	    return r;
	}

	/**
	 * Muster-Inventardaten abfragen...
	 * @throws SQLException 
	 */
	private B2DataItem musqry(B2ByteBuffer buffer, String h_request) throws SQLException {
		 B3MessageQryRequest   amr   = MessageFactory.newQryReq(MessageFactory.qryMusReq, this);
	     B3MessageQryResponse  amrp  = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		 amr.liesDich(buffer);
		 setInvNumFormatter(((DtaUTypePKey)amr.sKey).hauptTypeKey.manHH);
		 if(h_request.equals("IQRY"))
		 {
			 String bez = amr.token.toString().trim();
			 if (bez.length() == 0) bez = " ";
			 
			 final String[] r = Methods.getTemplateRange();
			 ResultSet rs = sql.executeQuery("select "+sql.getSelectPrefix(amrp.zeile.length)+amrp.getSelectString()+
		               "from inventar_view where mandant=? and haushalt=? and haupttyp=? and untertyp=? " +
		               "and UPPER(bezeichnung)>? and nummer>='"+r[0]+"' and nummer<='"+r[1]+"'"+
		               sql.getSelectSuffix("bezeichnung", amrp.zeile.length),
		               new Object[]{amr.sKey,
	                               bez,
		               }
		     );
			 try
		     {
		        int i = 0;
		        while(i<amrp.zeile.length && rs.next())
		        {
		     	  amrp.getZeile(i).setContent(rs);
		     	  amrp.token.setContent(((DtaInv)amrp.getZeile(i)).data.bez.toString());
		     	  i++;
		        }
		        amrp.count.setContent(i);
		     } finally
		     {
		      sql.close(rs);
		     }
		 } else {
		   setReturnCode(98);	 
		 }
		 return amrp;
	}

	/*
	 * Handles query and change messages for the counting list. Every successful change invalidates the
	 * cache versions named below for the client.
	 */
    /////////////////////////////////////////////////////////
    // ab hier private Methoden

    /**
     * zlstqry - Abfragen zur Zaehlliste (IQRY, IQRF, CNTI, CNTS).
     *
     * @param bufNachricht
     *            Die Anfrage
     * @param arBzg
     *            Die Anfrageart
     * @return Die Antwort
     * @throws SQLException
     *             Sofern ein Datenbankfehler auftritt.
     */
    private B2DataItem zlstqry(B2ByteBuffer bufNachricht, String arBzg) throws SQLException
    {
        // Query
        B3MessageQryRequest qryreq;
        B3MessageQryResponse qryresp;
        String zstr;
        ResultSet rs;
        int i;

        // nun aber los,---------------------------------------------------------
        // Allgemeine Anfrage ohne Eingabekriterien
        if (arBzg.equals("IQRY")) // ----------------------------------------------------
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            setInvNumFormatter(((DtaGangPKey) qryreq.sKey).abikey.manHH); // Nummernformat beschaffen
            // The prefix and suffix limit the result to the response's line count and order by the
            // full key ending in nummer. That ordering is what lets the "nummer>?" token work as a
            // continuation point.
            zstr = "select " + sql.getSelectPrefix(qryresp.zeile.length) + qryresp.getSelectString() + // Antwort
                    // bauen
                    " from zaehlliste where " + qryreq.sKey.getWhereString() + // Where-zu Gebiet
                    " and nummer>?  " + // und Schlüssel
                    // füllen
                    sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", qryresp.zeile.length);
            // The token is the last nummer sent in the previous page. It is trimmed and filled to
            // 30 characters so the "nummer>?" comparison matches the stored key column, and paging
            // resumes after that row.
            rs = sql.executeQuery(zstr, qryreq.sKey, B2Convert.fill(qryreq.token.toString().trim(), 30));
            try
            {
                // The capacity test comes before rs.next(), so no further row is fetched once the
                // response is full. When the loop ends, i is the number of lines filled, 0 for an
                // empty result.
                for (i = 0; i < qryresp.zeile.length && rs.next(); i++)
                {
                    qryresp.getZeile(i).setContent(rs);
                    // Fall Fortsetzung wenn mehr aktuelle Daten
                    // als in Antwort unterzubringen
                    qryresp.token.setContent(((DtaZaehlListe) qryresp.getZeile(i)).pKey.nummer.toString());
                }
                // und Zahl der Ergebniszeilen im messageReturn
                qryresp.count.setContent(i);
            }
            finally
            {
                // The result set is closed in finally, so it is released even when setContent
                // throws.
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Allgemeine Anfrage mit Eingabekriterien
        else if (arBzg.equals("IQRF")) // ----------------------------------------------------
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstByFremdReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            // For IRQF the search key is a full counting list entry. Its foreign key becomes the
            // filter and its aisle key the area.
            DtaZaehlListe key = (DtaZaehlListe) qryreq.sKey;
            setInvNumFormatter(key.pKey.gangkey.abikey.manHH); // Nummernformat beschaffen
            zstr = "select " + sql.getSelectPrefix(qryresp.zeile.length) + qryresp.getSelectString() + // Antwort
                    // bauen
                    " from zaehlliste where " + key.pKey.gangkey.getWhereString() + // Where-zu Gebiet
                    " and fremdschluessel=? and nummer>? " + // und Schlüssel
                    // füllen
                    sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", qryresp.zeile.length);
            // The parameters bind in the order of the placeholders: area key, foreign key, then
            // token.
            rs = sql.executeQuery(zstr, key.pKey.gangkey, key.data.fremdschluessel,
                    B2Convert.fill(qryreq.token.toString(), 30));
            try
            {
                for (i = 0; i < qryresp.zeile.length && rs.next(); i++)
                {
                    DtaZaehlListe l = (DtaZaehlListe) qryresp.getZeile(i);
                    l.setContent(rs);
                    // Fall Fortsetzung wenn mehr aktuelle Daten
                    // als in Antwort unterzubringen
                    qryresp.token.setContent(l.pKey.nummer.toString());
                }
                qryresp.count.setContent(i);
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Zähle die Istdatensätze Gebäude in einem Gebiet
        else if (arBzg.equals("CNTI")) // über istgebaeude
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            // Counts rows with a captured building, meaning the captured building is not equal to
            // the blank value filled to 10 characters. CNTS counts the opposite set.
            zstr = "select count(*) from zaehlliste where mandant=? and haushalt=? and istgebaeude<>?";
            rs = sql.executeQuery(zstr, ((DtaGangPKey) qryreq.sKey).abikey.manHH, B2Convert.fill("", 10));
            try
            {
                if (rs.next())
                {
                    ((DtaCountData) qryresp.getZeile(0)).count.setContent(rs.getInt(1));
                    // One result line is reported only when the count row was read. Otherwise the
                    // response stays at 0 lines.
                    qryresp.count.setContent(1);
                }
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Zähle die Sollstatensätze Gebäude in einem Gebiet
        else if (arBzg.equals("CNTS")) // über leeres istgebaeude
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            zstr = "select count(*) from zaehlliste where mandant=? and haushalt=? and istgebaeude=?";
            rs = sql.executeQuery(zstr, ((DtaGangPKey) qryreq.sKey).abikey.manHH, B2Convert.fill("", 10));
            try
            {
                if (rs.next())
                {
                    ((DtaCountData) qryresp.getZeile(0)).count.setContent(rs.getInt(1));
                    qryresp.count.setContent(1);
                }
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // An unknown query type gives return code 98 and no response object.
        setReturnCode(98);
        return null;
    }

    /**
     * zlstput - Aenderungen an der Zaehlliste (IWRT, BEME, IUPD, IDEL)
     * 
     * @param bufNachricht
     *            Die Anfrage
     * @param arBzg
     *            Die Anfrageart
     * @return Die Antwort
     * @throws SQLException
     *             Sofern ein Datenbankfehler auftritt.
     */
    private B2DataItem zlstput(B2ByteBuffer bufNachricht, String arBzg) throws SQLException
    {
        // put allgemein,---------------------------------------------------------

        B3MessagePutRequest putreq;
        B3MessagePutResponse putresp;
        // Query
        ResultSet rs;
        String zstr = null;

        // nun aber los,---------------------------------------------------------
        putreq = MessageFactory.newPutReq(MessageFactory.putZlstReq, this);
        putresp = MessageFactory.newPutResp(MessageFactory.putZlstResp);
        putreq.liesDich(bufNachricht);
        // The number format is set before any message text with the inventory number is built.
        setInvNumFormatter(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).gangkey.abikey.manHH); // Nummernformat
        // beschaffen

        DtaZaehlListePKey recpkey = (DtaZaehlListePKey) putreq.getPKeyZeile(0);
        DtaZaehlListeData recdtar = (DtaZaehlListeData) putreq.getDataZeile(0);
        // Eingaben auf Plausibilitaet pruefen
        // Muss Gebäude sein,---------------------------------------------------------
        if (arBzg.equals("IWRT") && !recdtar.istgebaeude.isContentEmpty())
        {
            // Falsche Eingabe,---------------------------------------------------------
            if (recdtar.sollgebaeude.isContentEmpty() && recdtar.istmenge.isContentZero())
            {
                // 'X' marks the faulty field. The data is echoed back so the client can show which
                // input is wrong.
                recdtar.istmenge.setFAttribut('X');
                setMessageText("gezählte Menge erforderlich.");
                setReturnCode(99);
                // The request data is returned unchanged apart from the error mark, so the client
                // keeps its input.
                putresp.data.copyFrom(recdtar);
                return putresp;
            }
            // Falsche Eingabe,---------------------------------------------------------
            else if (recdtar.einheit.isContentEmpty())
            {
                recdtar.einheit.setFAttribut('X');
                setMessageText("Mengeneinheit erforderlich.");
                setReturnCode(99);
                putresp.data.copyFrom(recdtar);
                return putresp;
            }
        }
        // nun aber los,---------------------------------------------------------
        // IWRT Zustand
        if (arBzg.equals("IWRT")) // ----------------------------------------------------
        {
            // Gehört unsere Inventarnr ins Zählerpaket
            zstr = "select " + recdtar.getSelectString() + " from zaehlliste where " + recpkey.getWhereString();
            rs = sql.executeQuery(zstr, recpkey);
            try
            {
                if (rs.next())
                {
                    // Holds the row as it was before the update. Its captured building decides
                    // whether the message says "erfasst" or "geändert".
                    DtaZaehlListeData currentdta = new DtaZaehlListeData();
                    currentdta.setContent(rs);
                    // Update
                    zstr = "update zaehlliste set " + recdtar.getUpdateString() + " where "
                            + recpkey.getWhereString();
                    int i = sql.executeUpdate(zstr, recdtar, recpkey);
                    // Only exactly one updated row counts as success. Any other count leaves the
                    // temporary data untouched and returns 99.
                    if (i == 1)
                    {
                        DtaInvTmpData invdta = new DtaInvTmpData();
                        // existiert bereits ein Tmp Datensatz
                        zstr = "select " + invdta.getSelectString() + " from inventartmp where "
                                + recpkey.getWhereString();
                        ResultSet rs2 = sql.executeQuery(zstr, recpkey);
                        try
                        {
                            // The temporary inventory row is only updated when it already exists.
                            // No row is created here.
                            if (rs2.next())
                            {
                                invdta.setContent(rs2);

                                invdta.gebaeude.copyFrom(recdtar.istgebaeude);
                                invdta.etage.copyFrom(recdtar.istetage);
                                invdta.raum.copyFrom(recdtar.istraum);
                                invdta.menge.copyFrom(recdtar.istmenge);
                                invdta.einheit.copyFrom(recdtar.einheit);
                                zstr = "update inventartmp set " + invdta.getUpdateString() + " where "
                                        + recpkey.getWhereString();
                                i = sql.executeUpdate(zstr, invdta, recpkey);
                                // At this point zaehlliste is already updated. The response
                                // returns with return code 1, without data, and without cache
                                // invalidation.
                                if (i != 1)
                                {
                                    setMessageText("Update-Fehler.");
                                    setReturnCode(1);
                                    return putresp;
                                }
                            }
                            putresp.data.copyFrom(recdtar);
                            String snummer;
                            // Numbers starting with a backslash are left out of the message text.
                            if (recpkey.nummer.toString().startsWith("\\"))
                                snummer = "";
                            else
                                snummer = recpkey.nummer.toString().trim() + " ";
                            // An empty captured building means the capture was removed. The
                            // earlier state decides between "erfasst" and "geändert".
                            if (recdtar.istgebaeude.isContentEmpty())
                                setMessageText("Erfassung für Inventargut " + snummer + "gelöscht.");
                            else
                            if (currentdta.istgebaeude.isContentEmpty())
                                setMessageText("Inventargut " + snummer + "erfasst.");
                            else
                                setMessageText("Inventargut " + snummer + "geändert.");
                        }
                        finally {
                            sql.close(rs2);
                        }
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        setReturnCode(99);
                        return putresp;
                    }
                }
                else
                {
                    // There is no row for this key yet, so the captured data is inserted as a new
                    // row.
                    DtaZaehlListe neu = new DtaZaehlListe();
                    neu.pKey.copyFrom(recpkey);
                    neu.data.copyFrom(recdtar);
                    // The request key and data are combined so one insert writes the full row.
                    zstr = "insert into zaehlliste " + neu.getInsertString();
                    int i = sql.executeUpdate(zstr, neu);
                    if (i == 1)
                    {
                        if (recpkey.nummer.toString().startsWith("\\"))
                            setMessageText("Inventargut erfasst.");
                        else
                            setMessageText("Inventargut " + recpkey.nummer.toString() + " erfasst.");
                        putresp.data.copyFrom(recdtar);
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        // An insert that writes no row ends with 99 before any room or cache
                        // change.
                        setReturnCode(99);
                        return putresp;
                    }
                }
            }
            finally {
                sql.close(rs);
            }
        }
        // nun aber los,---------------------------------------------------------
        // BEME Bemerkung austauschen ohne Statuswechsel
        else if (arBzg.equals("BEME")) // ----------------------------------------------------
        {
            // Copied before the update so the response carries the remark even when the update
            // fails.
            putresp.data.copyFrom(recdtar);
            // Update
            zstr = "update zaehlliste set " + recdtar.bemerkung2.getDbFieldName() + "=?, "
                    + recdtar.userid.getDbFieldName() + "=?, " + recdtar.zeitstempel.getDbFieldName()
                    + "=? where " + recpkey.getWhereString();
            int i = sql.executeUpdate(zstr, recdtar.bemerkung2, recdtar.userid, recdtar.zeitstempel, recpkey);
            if (i == 1)
            {
                if (recdtar.bemerkung2.isContentEmpty())
                    setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim() + " gelöscht.");
                else
                    setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim() + " gespeichert.");
            }
            else
            {
                setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim()
                        + " konnte nicht gespeichert werden.");
                setReturnCode(99);
                return putresp;
            }
        }
        // nun aber los,---------------------------------------------------------
        // Löschen von kompletten Erfassungsdaten
        else if (arBzg.equals("IDEL") || arBzg.equals("IUPD")) // ----------------------------------------------------
        {
            // Gehört unsere Inventarnr ins Zählerpaket
            zstr = "select " + recdtar.getSelectString() + " from zaehlliste where " + recpkey.getWhereString();
            rs = sql.executeQuery(zstr, recpkey);
            try
            {
                // There is no row for this key, so the request data is inserted instead of being
                // deleted.
                if (!rs.next())
                {
                    // register from external
                    DtaZaehlListe neu = new DtaZaehlListe();
                    neu.pKey.copyFrom(recpkey);
                    neu.data.copyFrom(recdtar);
                    zstr = "insert into zaehlliste " + neu.getInsertString();
                    int i = sql.executeUpdate(zstr, neu);
                    if (i == 1)
                    {
                        setMessageText("Inventargut " + recpkey.nummer.toString() + " erfasst.");
                        putresp.data.copyFrom(recdtar);
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        setReturnCode(99);
                        return putresp;
                    }
                }
                else
                {
                    // The request data is replaced by the stored row. The planned location and
                    // withFoto used below therefore come from the database, not from the client.
                    recdtar.setContent(rs);
                    // The planned location of the stored row identifies the room entry that
                    // decides whether the row is kept or deleted.
                    DtaRaumListePKey rpkey = new DtaRaumListePKey();
                    rpkey.gangkey.copyFrom(recpkey.gangkey);
                    rpkey.gebaeude.copyFrom(recdtar.sollgebaeude);
                    rpkey.etage.copyFrom(recdtar.solletage);
                    rpkey.raum.copyFrom(recdtar.sollraum);
                    ResultSet rs2 = sql.executeQuery("select count(*) from raumliste where " + rpkey.getWhereString(), rpkey);
                    try
                    {
                        // If the planned room still exists in raumliste, the row must stay as a
                        // planned entry, so only the captured location, quantity, user and
                        // timestamp are reset. Otherwise the row came only from a capture and is
                        // deleted.
                        if (rs2.next() && rs2.getInt(1) > 0)
                        {
                            // soll weiterleben
                            recdtar.istgebaeude.setContent("");
                            recdtar.istetage.setContent("");
                            recdtar.istraum.setContent("");
                            recdtar.istmenge.setContent(0L);
                            recdtar.zeitstempel.setContent("");
                            recdtar.userid.setContent("");
                            // withFoto is cleared only when a count row comes back with 0 photos
                            // for this manHH and number. It stays set if any photo remains.
                            if (recdtar.withFoto.getContent()) {
                                // eventuell existieren keine Fotos mehr
                                DtaInvPKey p = new DtaInvPKey();
                                p.manHH.copyFrom(recpkey.gangkey.abikey.manHH);
                                p.nummer.copyFrom(recpkey.nummer);
                                // The photo count uses only manHH and number, so photos are
                                // counted for this client and number.
                                ResultSet rsf = sql.executeQuery("select count(*) from inventarfoto where " + p.getWhereString(), p);
                                // The photo count result set is closed even when the count cannot
                                // be read.
                                try
                                {
                                    if (rsf.next() && rsf.getInt(1) == 0)
                                        recdtar.withFoto.setContent(false);
                                } finally {
                                    sql.close(rsf);
                                }

                            }
                            zstr = "update zaehlliste set " + recdtar.getUpdateString() + " where "
                                    + recpkey.getWhereString();
                            int i = sql.executeUpdate(zstr, recdtar, recpkey);
                            // The row has already been read above, so 0 updated rows means it
                            // disappeared in between.
                            if (i == 0)
                            {
                                setMessageText("Daten zu Inventar " + recpkey.nummer.toString().trim()
                                        + " konnten nicht gelöscht werden.");
                                setReturnCode(99);
                                return putresp;
                            }
                        }
                        else
                        {
                            zstr = "delete from zaehlliste where " + recpkey.getWhereString();
                            int i = sql.executeUpdate(zstr, recpkey);
                            if (i == 0)
                            {
                                setMessageText("Daten zu Inventar " + recpkey.nummer.toString().trim()
                                        + " konnten nicht gelöscht werden.");
                                setReturnCode(99);
                                return putresp;
                            }
                        }
                        // Temporary inventory and photo rows are removed without checking the
                        // count, because there may be none.
                        sql.executeUpdate("delete from inventartmp where " + recpkey.getWhereString(), recpkey);
                        sql.executeUpdate("delete from inventarfototmp where " + recpkey.getWhereString(), recpkey);
                        // The response carries the reset or deleted state, not the request data.
                        putresp.data.copyFrom(recdtar);
                        if (recpkey.nummer.toString().startsWith("\\"))
                            setMessageText("Erfassung für Inventargut gelöscht.");
                        else
                            setMessageText("Erfassung für Inventargut " + recpkey.nummer.toString().trim() + " gelöscht.");
                    }
                    finally {
                        sql.close(rs2);
                    }
                }
            }
            finally {
                sql.close(rs);
            }
        }
        else
        {
            // An unknown change type gives return code 98 and skips the room, aisle and cache
            // updates.
            setReturnCode(98);
            return putresp;
        }
        // generell prüfen und eventuell Status auf 1 setzen
        DtaRaumListePKey dta_DtaRaumListePKey = new DtaRaumListePKey();
        dta_DtaRaumListePKey.gangkey.copyFrom(recpkey.gangkey);
        if (recdtar.sollgebaeude.isContentEmpty())
        {
            dta_DtaRaumListePKey.gebaeude.copyFrom(recdtar.istgebaeude);
            dta_DtaRaumListePKey.etage.copyFrom(recdtar.istetage);
            dta_DtaRaumListePKey.raum.copyFrom(recdtar.istraum);
        }
        else
        {
            // With a planned building, the planned room is always used, even when a different room
            // was captured.
            dta_DtaRaumListePKey.gebaeude.copyFrom(recdtar.sollgebaeude);
            dta_DtaRaumListePKey.etage.copyFrom(recdtar.solletage);
            dta_DtaRaumListePKey.raum.copyFrom(recdtar.sollraum);
        }
        // The "status=0" condition moves only untouched rooms to 1 and leaves every other status
        // alone. Running it again changes nothing.
        zstr = "update raumliste set status=1 where " + dta_DtaRaumListePKey.getWhereString()
                + " and status=0";
        int i = sql.executeUpdate(zstr, dta_DtaRaumListePKey);
        // The aisle is raised from 0 to 1 only when a room actually changed state.
        if (i > 0)
        {
            // Only an aisle still at status 0 is raised.
            zstr = "update gangliste set status=1 where " + dta_DtaRaumListePKey.gangkey.getWhereString()
                    + " and status=0";
            sql.executeUpdate(zstr, dta_DtaRaumListePKey.gangkey);
        }

        // All three caches of the client are invalidated, since zaehlliste, raumliste and
        // gangliste may all have changed. Error paths return earlier and skip this.
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), ZAEHLLISTE_CACHENAME, true);
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), GANGLISTE_CACHENAME, true);
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
        return putresp;
    }

	/*
	 * Handles the result-list messages and the support-package listing, and answers each request with
	 * one response item.
	 */
    /**
     * Paged read of the result list. An unknown message id sets return code 98 and returns null.
     */
    private B2DataItem elstqry(B2ByteBuffer buf, String messId) throws SQLException {
        B3MessageQryRequest qryReq = null;
        B3MessageQryResponse qryResp = null;
        B2DataItem response = null;

        if (messId.equals("IQRY")) {
            qryReq = MessageFactory.newQryReq(MessageFactory.qryElstReq, this);
            qryResp = MessageFactory.newQryResp(MessageFactory.qryElstResp);

            qryReq.liesDich(buf);
            response = qryResp;

            DtaErgListeSKey01 skey = (DtaErgListeSKey01) qryReq.sKey;
            setInvNumFormatter(skey.abikey.manHH);
            int ziImages = qryResp.zeile.length;
            int invNumLen = skey.invNummerVon.intLen();
            // the token holds the last inventory number followed by the 3-digit gangnr
            String tokenInvNum = qryReq.token.toString();
            String token = tokenInvNum.substring(0, invNumLen);
            String tokenSaKey = tokenInvNum.substring(invNumLen, invNumLen + 3);
            int imgNr = 0;
            // Resumes strictly after the last row sent, in the order of the suffix's sort columns:
            // a higher number, or the same number with a higher gangnr. The prefix and suffix
            // limit the query to as many rows as the response has lines.
            String sql1 = "select " + sql.getSelectPrefix(ziImages) + qryResp.getSelectString() + " from ergebnisliste where " +
                    skey.abikey.getWhereString() + " and nummer>=? and nummer<=? and " +
                    "(nummer>? or (nummer=? and gangnr>?)) " +
                    sql.getSelectSuffix("mandant, haushalt, abinummer, nummer, gangnr",ziImages);
            ResultSet rs =
                    sql.executeQuery(sql1,
                            new Object[]{skey.abikey, skey.invNummerVon.toString().trim(), skey.invNummerBis,
                                    B2Convert.fill(token, 30), B2Convert.fill(token, 30), tokenSaKey});
            try {
                for (imgNr = 0; imgNr < ziImages && rs.next(); imgNr++) {
                    ((B2DataItem)qryResp.getZeile(imgNr)).setContent(rs);
                    DtaErgListePKey pkey = ((DtaErgListe)qryResp.getZeile(imgNr)).pKey;
                    // This is rewritten for every row, so after the loop it holds the last row
                    // sent, in the layout that is split again on the next request.
                    qryResp.token.setContent(pkey.nummer.getContent() + pkey.gangnr.getContent());
                }
                qryResp.count.setContent(imgNr);
            }
            finally {
                sql.close(rs);
            }
        }
        else if (messId.equals("IQRH")) {
            qryReq = MessageFactory.newQryReq(MessageFactory.qryHElstReq, this);
            qryResp = MessageFactory.newQryResp(MessageFactory.qryHElstResp);

            qryReq.liesDich(buf);
            response = qryResp;

            setInvNumFormatter(((DtaAbiStammPKey) qryReq.sKey).manHH);

            int imgNr = 0;
            int subCount = 0;
            DtaErgListeSKey01 skey = new DtaErgListeSKey01();
            DtaErgListe dtaErgList = new DtaErgListe();
            // Only gangnr 999 rows are read. Up to fifty of them fill one response line, so the
            // row limit is the number of lines times 50.
            String sql1 = "select "+sql.getSelectPrefix(qryResp.zeile.length*50)+dtaErgList.getSelectString()+" from ergebnisliste where "+qryReq.sKey.getWhereString()+ " and nummer>? and gangnr=? "+
                    sql.getSelectSuffix("mandant, haushalt, abinummer, nummer", qryResp.zeile.length*50);
            ResultSet rs = sql.executeQuery(sql1, new Object[]{
                    qryReq.sKey,
                    B2Convert.fill(qryReq.token.toString(), 30),
                    "999",
            });
            try {
                skey.abikey.copyFrom(qryReq.sKey);
                // groups of 50 inventory numbers form one result line
                while (imgNr<qryResp.zeile.length && rs.next()) {
                    dtaErgList.setContent(rs);
                    // The first row of a group resets the range and both counters.
                    if (subCount==0) {
                        skey.invNummerVon.copyFrom(dtaErgList.pKey.nummer);
                        skey.invNummerBis.setContent("");
                        skey.fertig.setContent(0);
                        skey.unbearbeitet.setContent(0);
                    }
                    if (dtaErgList.data.chkfertig.isContentEmpty())
                        skey.unbearbeitet.setContent(skey.unbearbeitet.getContent()+1);
                    else
                        skey.fertig.setContent(skey.fertig.getContent()+1);
                    subCount++;
                    if (subCount>=50) {
                        skey.invNummerBis.copyFrom(dtaErgList.pKey.nummer);
                        qryResp.getZeile(imgNr).copyFrom(skey);
                        qryResp.token.setContent(dtaErgList.pKey.nummer.toInternalString());
                        imgNr++;
                        subCount = 0;
                    }
                }
                // This only holds for a partial group, which means the rows ran out before the
                // lines were full, so imgNr still points at a free line. A group of fifty was
                // already closed when its bis number was set.
                if (!skey.invNummerVon.isContentEmpty() && skey.invNummerBis.isContentEmpty()) {
                    skey.invNummerBis.copyFrom(dtaErgList.pKey.nummer);
                    qryResp.getZeile(imgNr).copyFrom(skey);
                    qryResp.token.setContent(dtaErgList.pKey.nummer.toInternalString());
                    imgNr++;
                }
                qryResp.count.setContent(imgNr);
            }
            finally {
                sql.close(rs);
            }
        }
        else
            setReturnCode(98);
        return response;
    }

    private B2DataItem elstput(B2ByteBuffer buf, String messID, String userId) throws DatabaseException, SQLException {
        B3MessagePutRequest qryReq = MessageFactory.newPutReq(MessageFactory.putElstReq, this);
        B3MessagePutResponse qryResp = MessageFactory.newPutResp(MessageFactory.putElstResp);
        B2DataItem response = qryResp;

        qryReq.liesDich(buf);

        if (messID.equals("IUPD")) {
            setInvNumFormatter(((DtaErgListePKey) qryReq.getPKeyZeile(0)).abikey.manHH);
            // Only exactly one updated row counts as success. Zero or several rows give return
            // code 1.
            if (sql.executeUpdate("update ergebnisliste set " + qryReq.getDataZeile(0).getUpdateString() +
                            " where " + qryReq.getPKeyZeile(0).getWhereString(),
                    new Object[]{qryReq.getDataZeile(0), qryReq.getPKeyZeile(0)}) == 1) {
                setMessageText("Ergebnis für Inventar " + ((DtaErgListePKey)qryReq.getPKeyZeile(0)).nummer.toString().trim() + " geändert.");
                qryResp.data.copyFrom(qryReq.getDataZeile(0));
            }
            else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
        }
        else
        if (messID.equals("TAKE")) {
            setInvNumFormatter(((DtaErgListePKey) qryReq.getPKeyZeile(0)).abikey.manHH);
            ResultSet rs;
            DtaErgListePKey pkeyList = (DtaErgListePKey) qryReq.getPKeyZeile(0);
            DtaInv dtaInv = new DtaInv();
            dtaInv.pKey.manHH.copyFrom(pkeyList.abikey.manHH);
            dtaInv.pKey.nummer.copyFrom(pkeyList.nummer);
            String sql1 = "select " + dtaInv.data.getSelectString() + " from inventar_view where " + dtaInv.pKey.getWhereString();
            rs = sql.executeQuery(sql1, new Object[]{dtaInv.pKey});
            try {
                if (rs.next()) {
                    dtaInv.data.setContent(rs);
                    // release the inventory from the stocktaking it was assigned to so far
                    DtaErgListePKey pkeyList2 = (DtaErgListePKey) pkeyList.clone();
                    pkeyList2.abikey.abinummer.copyFrom(dtaInv.data.abinummer);
                    // When the inventory has no current stocktaking, nothing is released. Release
                    // runs before take-over. So if the current and the target stocktaking are the
                    // same, the row ends up with chkignore blank again.
                    if (!pkeyList2.abikey.abinummer.isContentEmpty() && sql.executeUpdate("update ergebnisliste set chkignore='X' where " + pkeyList2.getWhereString(), new Object[]{pkeyList2}) == 1) {
                        sql.executeUpdate("update ergebnisliste set chkfertig=' ', chkauswahl=' ' where mandant=? and haushalt=? and abinummer=? and nummer=?", new Object[]{pkeyList2.abikey, pkeyList2.nummer});
                        sql.executeUpdate("update ergebnisliste set gebaeude=' ', etage=' ', raum=' ', menge=0, einheit=' ', zeitstempel=' ', userid=' ' where mandant=? and haushalt=? and abinummer=? and gangnr='999' and nummer=?", new Object[]{pkeyList2.abikey, pkeyList2.nummer});
                    }
                    // The target row must exist exactly once. Otherwise the request fails with
                    // "Soll-Datensatz ... nicht gefunden".
                    if (sql.executeUpdate("update ergebnisliste set chkignore=' ' where " + pkeyList.getWhereString(), new Object[]{pkeyList}) == 1) {
                        // Row 000 takes the master data of the inventory. Intermediate rows get
                        // only the foreign key. Row 999 is cleared for a new count.
                        sql.executeUpdate("update ergebnisliste set bezeichnung=?, gebaeude=?, etage=?, raum=?, menge=?, einheit=? where mandant=? and haushalt=? and abinummer=? and gangnr='000' and nummer=?",
                                new Object[]{dtaInv.data.bez, dtaInv.data.gebaeude, dtaInv.data.etage, dtaInv.data.raum, dtaInv.data.menge, dtaInv.data.einheit, pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set chkfertig=' ', chkauswahl=' ' where mandant=? and haushalt=? and abinummer=? and nummer=?", new Object[]{pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set fremdschluessel=? where mandant=? and haushalt=? and abinummer=? and nummer=? and gangnr<>'000' and gangnr<>'999'", new Object[]{dtaInv.data.fremdschluessel, pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set gebaeude=' ', etage=' ', raum=' ', menge=0, einheit=' ', zeitstempel=' ', userid=' ' where mandant=? and haushalt=? and abinummer=? and gangnr='999' and nummer=?", new Object[]{pkeyList.abikey, pkeyList.nummer});
                        // A copy is taken so that dtaInv.data keeps the old values for the history
                        // entry.
                        DtaInvData dtaInvNeu = (DtaInvData) dtaInv.data.clone();
                        dtaInvNeu.abinummer.copyFrom(pkeyList.abikey.abinummer);
                        // the foreign key is not written back to the inventory
                        dtaInvNeu.fremdschluessel.setDbFieldName(null);
                        if (sql.executeUpdate("update inventar set " + dtaInvNeu.getUpdateString() +
                                        " where " + dtaInv.pKey.getWhereString(),
                                new Object[]{dtaInvNeu, dtaInv.pKey}) == 1) {
                            writeHistorie("IUPD", null, dtaInv.pKey, dtaInvNeu, dtaInv.data, getUser(dtaInv.pKey.manHH.mandant.toString().trim(), userId), "", null, null, null);
                        }
                        else {
                            setReturnCode(1);
                            setMessageText("Inventur-Zuordnung konnte nicht geändert werden.");
                            // Error returns still close the result set through finally, but they
                            // skip the cache version increment below.
                            return response;
                        }
                    }
                    else {
                        setReturnCode(1);
                        setMessageText("Soll-Datensatz der Inventur "+pkeyList.abikey.abinummer.toString()+" nicht gefunden.");
                        return response;
                    }
                }
                else {
                    setReturnCode(1);
                    setMessageText("Inventar nicht gefunden.");
                    return response;
                }
            }
            finally {
                sql.close(rs);
            }
            // This is reached only after the inventory was reassigned. It makes the cached count
            // lists of the mandant outdated.
            incCacheVersion(pkeyList.abikey.manHH.getMandant(), ZAEHLLISTE_CACHENAME, true);
        }
        else
            setReturnCode(98);

        return response;
    }

    private void checkSupportPackagerThreads() {
        // Threads that are alive, or that ended with a recorded exception, are kept. This lets
        // their state still be queried.
        List<String> toBeRemoved = null;
        synchronized (supportPackagerThreads) {
            // drop threads that have finished without an exception
            for (Map.Entry<String, Thread> me : supportPackagerThreads.entrySet()) {
                if (me.getValue() != null && me.getValue().isAlive())
                    continue;
                if (B2UncaughtExceptionHandler.getInstance().getException(me.getValue()) != null)
                    continue;
                if (toBeRemoved == null)
                    toBeRemoved = new ArrayList<>();
                // Keys are collected first and removed after the loop, because removing during the
                // entrySet iteration would throw ConcurrentModificationException.
                toBeRemoved.add(me.getKey());
            }
            if (toBeRemoved!=null)
                for (String key : toBeRemoved)
                    supportPackagerThreads.remove(key);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "dump2" is not within "dump". An IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file of a support package in DumpDir/mandant, or with an empty file name that directory.
     * A mandant or file name that leads out of that directory gives an IOException.
     */
    private File dumpFile(String mandant, String dateiname) throws IOException {
        File dir = new File(serverProperties.getProperty("DumpDir", "../dump") + "/" + mandant);
        File file = new File(dir, dateiname);
        if (!isWithin(new File(serverProperties.getProperty("DumpDir", "../dump")), dir) || !isWithin(dir, file))
            throw new IOException("Datei " + file + " ist ungültig.");
        return file;
    }

    private B2DataItem suppqry(B2ByteBuffer buf, String messId) throws ServiceException {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qrySupportPackagesReq, this);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);

        qryReq.liesDich(buf);

        B2DataItem response = qryResp;
        if (messId.equals("IQRY")) {
            String mandant = ((DtaSupportPackageRequest)qryReq.sKey).mandant.toString();
            String dumpDir = serverProperties.getProperty("DumpDir", "../dump");
            // The trimmed mandant becomes a subdirectory of DumpDir. Values that lead outside
            // DumpDir are rejected below.
            File path = new File(dumpDir +"/"+mandant.trim());
            if (!isWithin(new File(dumpDir), path))
                throw new ServiceException("Verzeichnis "+path+" ist ungültig.");
            // A directory that was just created is empty, so the response keeps a count of zero. A
            // path that exists but is not a directory gives return code 98.
            if (!path.exists()) {
                if (!path.mkdirs())
                    throw new ServiceException("Verzeichnis "+path+" kann nicht angelegt werden.");
            }
            else if (path.isDirectory()) {
                File[] files = path.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.matches(".*\\.[zZ][iI][pP]");
                    }
                });
                // The files are sorted by name so that the name in the token can serve as the
                // resume point. String.compareTo gives the same order as this sort.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o, Object o1) {
                        return compare((File) o, (File) o1);
                    }
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                int n = 0;
                for (File f : files) {
                    // only files after the token of the previous request
                    if (qryReq.token.isContentEmpty() || qryReq.token.getContent().trim().compareTo(f.getName())<0) {
                        DtaSupportPackage supportPackage = null;
                        try {
                            // The zip format is tried first and the old style second. The file
                            // attributes alone are the last resort.
                            supportPackage = SupportPackager.createDtaSupportPackageFromZip(mandant, f);
                            if (supportPackage==null)
                                supportPackage = SupportPackager.createDtaSupportPackageOldStyle(mandant, f);
                        } catch (Throwable t) {
                            String msg = t.getMessage();
                            // When a reader throws, the file is still listed from its attributes.
                            // The exception message is appended to the comment.
                            if (supportPackage==null) {
                                // the file could not be read as a support package
                                supportPackage = SupportPackager.createDtaSupportPackageFromFileAttr(mandant, f);
                                if (msg!=null)
                                    supportPackage.kommentar.setContent(supportPackage.kommentar.getContent()+" ("+msg+")");
                            }
                        }
                        if (supportPackage==null) {
                            supportPackage = SupportPackager.createDtaSupportPackageFromFileAttr(mandant, f);
                        }
                        qryResp.getZeile(n).copyFrom(supportPackage);
                        n++;
                        qryResp.count.setContent(n);
                        qryResp.token.setContent(f.getName());
                        // At most 1000 files go into one response. The token holds the last name,
                        // so the next request continues after it.
                        if (n >= 1000)
                            break;
                    }
                }
            }
            else
                setReturnCode(98);
        }
        return response;
    }

	/*
	 * Anwendungslogik der Kai-Anwendung.
	 * 
	 * Anwendungsspezifische Nachrichten werden per Callback in diese Klasse
	 * geroutet und von hier abgearbeitet.
	 * 
	 */
	/**
	 * Implementiert die Nachrichten zum Behandeln/Erstellen von Wartungspaketen
	 * 
	 * @param sourceBuffer
	 *            geanderter ByteBuffer
	 * @param gtiKeys
	 *            Funktionsschluessel Zugriffsart (IDEL=delete)
	 * @param user
	 *            aufrufender User
	 * @throws IOException
	 * @throws SQLException 
	 */
	private B2DataItem suppget(B2ByteBuffer sourceBuffer, String gtiKeys, String user) throws IOException, SQLException {
		// DWGT = Download Wartungspaket
		if (gtiKeys.equals("DWGT")) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq, this);

			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaDownloadSuppRequest pKey = (DtaDownloadSuppRequest) getRequest.pKey;
			DtaDownloadSuppResponse data = (DtaDownloadSuppResponse) getResponse.data;
			
			// Packe Wartungspaket in Rueckmeldung
			File file = dumpFile(pKey.dtaSupportPackage.targetManHH.getMandant().trim(), pKey.dtaSupportPackage.dateiname.toString().trim());
			if( pKey.pos.isContentEmpty() || pKey.pos.toString().trim().equals("0") ) {
				data.pruefziffer.fromExternalString(Methods.getPruefzifferFromFile(file));
			}
			data.size.fromExternalString(""+file.length());
			long pos = Long.parseLong(pKey.pos.getContent().trim());
			FileInputStream fis = new FileInputStream(file);
			fis.skip(pos);
			try {
				byte[] buffer = new byte[32767];
				int cnt = fis.read(buffer);
				if( cnt != -1 ) data.daten.setByteContent(buffer, cnt);
			} finally {
				fis.close();
			}
			
			return getResponse;
		}
		// IMPO = Import Wartungspaket
		else if(gtiKeys.equals("IMPO") ) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Importprozess starten
			synchronized(supportPackagerThreads ) {
				checkSupportPackagerThreads();
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				String journalMsg=null;
				if( thread != null && thread.isAlive() ) {
					// laeuft bereits
					setMessageText("Es wird bereits ein Wartungspaket erstellt oder eingespielt.");
					journalMsg = getMessageText();
					setReturnCode(99);
				}
				else {
					// Import in eigenem Thread starten; das Paket muss in DumpDir/<mandant> liegen
					dumpFile(pKey.targetManHH.getMandant().trim(), pKey.dateiname.toString().trim());
					String dumpDir = serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.targetManHH.getMandant().trim();
					String schema = serverProperties.getProperty("dbSchema");
					if( schema == null ) {
						if( sql.getDataBaseType().equals("Oracle") ) schema = sql.getSchema();
					}
					thread = new Thread(new SupportPackager(pKey,dumpDir, sql,schema,serverProperties.getProperty("Kai_dbScriptDir","/db")+"/create.sql"));
					B2UncaughtExceptionHandler.getInstance().setHandler(thread);
					supportPackagerThreads.put(pKey.targetManHH.mandant.toString().trim(),thread);
					thread.start();
					
					setMessageText("Wartungspaket eingespielt.");
					journalMsg = "Wartungspaket wird eingespielt.";
				}
				journalWorker.add("SUPPPUT", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), journalMsg);
			}
			
			getResponse.data.copyFrom(pKey);
			return getResponse;
		}
		else if(gtiKeys.equals("EXPO") ) {
			// EXPO = Export Wartungspaket
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			//   Systeminfo etc.
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;
			Date date = new Date();
			String datum = new SimpleDateFormat("yyyyMMdd").format(date);
			String uhrzeit = new SimpleDateFormat("HHmmss").format(date);
            pKey.version.fromExternalString("03.00" + Methods.getImplVersion());
            pKey.userPKey.userid.fromExternalString(user);
            pKey.resourceid.fromExternalString("");
            // Kai-03.00_<user>_<datum>-<uhrzeit>_<mandant>_SPS.zip
            pKey.dateiname.fromExternalString("Kai-03.00_" + user + "_" + datum + "-" + uhrzeit + "_" + pKey.targetManHH.mandant.toString().trim() + "_SPS.zip");
			pKey.datum.setContent(datum);
			pKey.uhrzeit.fromExternalString(uhrzeit.substring(0, 2) + ":" + uhrzeit.substring(2, 4) + ":" + uhrzeit.substring(4));

			// Exportprozess starten
			synchronized(supportPackagerThreads ) {
				checkSupportPackagerThreads();
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				String journalMsg=null;
				if( thread != null && thread.isAlive() ) {
					// laeuft bereits
					setMessageText("Es wird bereits ein Wartungspaket erstellt oder eingespielt.");
					journalMsg = getMessageText();
					setReturnCode(99);
				}
				else {
					// Export in eigenem Thread starten, in DumpDir/<mandant>
					dumpFile(pKey.targetManHH.getMandant().trim(), "");
					String dumpDir = serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.targetManHH.getMandant().trim();
					String logDir = serverProperties.getProperty("LogDir", "../logs");
					String iniDir = serverProperties.getProperty("IniDir", "../ini");
					String schema = serverProperties.getProperty("dbSchema");
					if( schema == null ) {
						if( sql.getDataBaseType().equals("Oracle") ) schema = sql.getSchema();
					}
					thread = new Thread(new SupportPackager(pKey,dumpDir, logDir, iniDir, sql,schema,serverProperties.getProperty("Kai_dbScriptDir","/db")+"/create.sql"));
					B2UncaughtExceptionHandler.getInstance().setHandler(thread);
					supportPackagerThreads.put(pKey.targetManHH.mandant.toString().trim(),thread);
					thread.start();

					setMessageText("Wartungspaket erstellt.");
					journalMsg = "Wartungspaket wird erstellt.";
				}
				journalWorker.add("SUPPPUT", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(),journalMsg);
			}
			
			getResponse.data.copyFrom(pKey);
			return getResponse;
		}
		// IDEL=delete Wartungspaket
		else if(gtiKeys.equals("IDEL") ) {
			// lese Request
			B3MessageGetRequest getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			B3MessageGetResponse getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Wartungspaket loeschen
			File file = dumpFile(pKey.targetManHH.getMandant().trim(), pKey.dateiname.toString().trim());
			if (file.delete()) {
				setMessageText("Wartungspaket gel\u00f6scht.");
			} else {
				setReturnCode(96);
				setMessageText("Datei " + file.getName() + " kann nicht gel\u00f6scht werden.");
			}

			return getResponse;
		}
		// STAT=status Wartungspaket
		else if(gtiKeys.equals("STAT") ) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Pruefen Exceptions im Thread Importer 
			synchronized(supportPackagerThreads ) {
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				if( thread != null ) {
				    Throwable e = B2UncaughtExceptionHandler.getInstance().getException(thread);
					String journalMsg=null;
					if( e != null ) {
						// Fehler im Thread als Exception abgelegt
						if(e.getCause()!= null ) {
						    setMessageText(e.getCause().getMessage());
						}
						else {
						    setMessageText(e.getMessage());
						}
						supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
						setReturnCode(1);
						thread.interrupt();
						journalMsg = getMessageText();
						journalWorker.add("SUPPGET", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), journalMsg);
					}
					else if( thread.isAlive() ) {
						// Thread noch aktiv
						setReturnCode(0);
					}
					else {
						// Thread fertig
						//   Thread aus Speicher entfernen
				        supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
				        String mandant;
				        if( pKey.dateiname.isContentEmpty() ) {
				        	mandant = pKey.manHH.mandant.getContent();
				        	setMessageText("Wartungspaket (Server) erstellt.");
				        }
				        else {
				        	mandant = pKey.targetManHH.mandant.getContent();
				        	setMessageText("Wartungspaket eingespielt.");
				        }
						setReturnCode(2);
						journalWorker.add("SUPPGET", gtiKeys, mandant , null, user, getReturnCode(), getMessageText());
					}
				}
				else {
					setMessageText("Kein Wartungspaket-Thread vorhanden.");
					setReturnCode(0);
					journalWorker.add("SUPPGET", gtiKeys, pKey.manHH.mandant.getContent() , null, user, getReturnCode(), getMessageText());
				}
			}
			
			return getResponse;
		}
		// IMPC/EXPC = Import/Export abbrechen
		else if(gtiKeys.equals("IMPC") || gtiKeys.equals("EXPC")) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Thread unterbrechen und loeschen
			synchronized(supportPackagerThreads) {
				 Thread packagerThread= supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				 packagerThread.interrupt();
			     supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
			     if( gtiKeys.equals("IMPC") ) {
			    	 setMessageText("Einspielen des Wartungspakets abgebrochen.");
			     }
			     else {
			    	 setMessageText("Erstellen des Wartungspakets abgebrochen.");
			     }
			     journalWorker.add("SUPPGET", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), getMessageText());
			}
			
			return getResponse;
		}
		else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Behandelt die zum Importieren eines Wartungspakets noetigen Puts (Upload)
	 * 
	 * @param sourceBuffer
	 *            geaenderter ByteBuffer
	 * @param gtiKeys
	 *            Zugriffsart (UPLD=upload)
	 * @param user
	 *            aufrufender User
	 * @throws IOException 
	 */
	private B2DataItem suppput(B2ByteBuffer sourceBuffer, String gtiKeys, String user) throws IOException {
		// UPLD=upload
		if (gtiKeys.equals("UPLD")) {
			// lese Request
			B3MessagePutRequest putRequest = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq, this);

			// bereite Response vor
			B3MessagePutResponse putResponse = MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp);

			// durchsuche Request nach Daten
			putRequest.liesDich(sourceBuffer);

			// Wartungspaket speichern
			DtaSupportPackage pKey = (DtaSupportPackage) putRequest.getPKeyZeile(0);
			DtaSupportFileData data = (DtaSupportFileData) putRequest.getDataZeile(0);
			String absoluteFileName = dumpFile(pKey.targetManHH.getMandant().trim(), pKey.dateiname.getContent().trim()).getPath();
			if( data.daten.myContent.len == 0 ) {
				// leerer Datenblock: die Datei darf noch nicht existieren
				File uploadFile = new File(absoluteFileName);
				if( uploadFile.exists() ) {
					setReturnCode(1);
					setMessageText("Datei \"" + uploadFile.getName() + "\" existiert bereits.");
					return putResponse;
				}
			}
			FileOutputStream fos = new FileOutputStream(absoluteFileName, true);
			try {
				fos.write(data.daten.getByteContent(), 0, data.daten.myContent.len);
				fos.flush();
			} finally {
				fos.close();
			}

			return putResponse;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Behandelt Queries auf die Journaltabelle
	 * @param sourceBuffer
	 * @param gtiKeys
	 * @throws SQLException
	 */
	private B2DataItem jouqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException {
		int i=0;
		
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryJournalReq, new B3MessageListener[] { this });

		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);

		if (gtiKeys.equals("QRYB")) {
			// Business spezifischer Teil
			DtaJournalSKey01 skey = (DtaJournalSKey01) queryRequest.sKey;
			StringBuffer where = new StringBuffer(skey.whereKlausel.toString().trim());

			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */
			B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.qryJournalResp);

			// bilde eindeutige Where-Klausel
			if (where.length() > 0)
				where.append(" and");
			where.append(" zeitstempel<?");
			String q = "select " + queryResponse.getSelectString() + "from journal where " + where + sql.getSelectSuffix("zeitstempel desc", 1000);

			// finde
			Object[] bindValues = new Object[] { queryRequest.token.toString().substring(0, 18) };
			ResultSet rs = sql.executeQuery(q, bindValues);
			try {
				// fuelle Response
				while (i < queryResponse.zeile.length && rs.next()) {
					DtaJournal zeile = (DtaJournal) queryResponse.getZeile(i);
					zeile.setContent(rs);
					queryResponse.token.setContent(zeile.pKey.zeitstempel.toString());
					i++;
				}
				queryResponse.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return queryResponse;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Behandelt Queries auf die Journaldetailtabelle
	 * @param sourceBuffer
	 * @param gtiKeys
	 * @throws SQLException
	 */
	private B2DataItem jodqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException{
		int i=0;
		
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryJournalDetailReq, new B3MessageListener[] { this });
		B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.qryJournalDetailResp);
		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);

		if (gtiKeys.equals("IQRY")) {
			// Business spezifischer Teil
			DtaJournalPKey skey = (DtaJournalPKey) queryRequest.sKey;
			Integer last_lfdnr;
			if( queryRequest.token.isContentEmpty() ) last_lfdnr = -1;
			else last_lfdnr = Integer.valueOf(queryRequest.token.toString().trim());

			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */

			// finde
			String q = "select " + queryResponse.getSelectString() + "from journaldetail where " + skey.getWhereString() + " and lfdnr>? " + sql.getSelectSuffix("mandant, haushalt, zeitstempel, lfdnr", -1);
			Object[] bindValues2 = new Object[] { queryRequest.sKey, last_lfdnr };
			ResultSet rs = sql.executeQuery(q, bindValues2);
			try {
				// fuelle Response
				while (i < queryResponse.zeile.length && rs.next()) {
					queryResponse.getZeile(i).setContent(rs);
					queryResponse.token.setContent(((DtaJournalDetail) queryResponse.getZeile(i)).pKey.lfdnr.toString());
					i++;
				}
				queryResponse.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return queryResponse;
		} else {
			setReturnCode(98);
			return queryResponse;
		}
	}

	private B2DataItem statqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException {
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq, this);
		B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);
		int cnt = 0;
		
		if (gtiKeys.equals("IQRY")) {
			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */
			// Feststellen des Status (aus Abinummerntabelle)
			String sql = "select status from abistamm where mandant=? and haushalt=? and abinummer=?";
			Object[] bindValues = new Object[]{((DtaInvStatistikPKey)queryRequest.sKey).manHH.getMandant().trim(), ((DtaInvStatistikPKey)queryRequest.sKey).manHH.getBucKr().trim(), ((DtaInvStatistikPKey)queryRequest.sKey).abinummer.toExternalString()};
			ResultSet rs = this.sql.executeQuery(sql, bindValues);
			int status;
			try {
				if( rs.next() ) status = rs.getInt(1);
				else status = 0;
			} finally {
				this.sql.close(rs);
			}
			
			DtaInvStatistikPKey min = (DtaInvStatistikPKey)queryRequest.sKey;
			DtaInvStatistikPKey pKey = new DtaInvStatistikPKey();
			pKey.copyFrom(min);
			pKey.gangnr.setContent("");
			DtaInvStatistikPKey max = new DtaInvStatistikPKey();
			max.copyFrom(min);
			max.gangnr.setContent("999");
			
			// Statistikdaten holen
			List<String> gaenge;
			
			switch (status) {
			case 0:
				// keine weitere Bearbeitung moeglich
				break;
			case 1:
				// Ausschluss von IG
				DtaInvStatistik zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetDabei(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString()));
				cnt++;
				break;
			case 2:
				// Zaehllisten erstellt - Gesamtueberblick und Einzelgaenge
				// Gesamtueberblick
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetDabei(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString()));
				cnt++;
				
				// Einzelgaenge
				gaenge = getAllGaenge(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString());
				for( String gang : gaenge ) {
					zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
					zeile0.pKey.copyFrom(queryRequest.sKey);
					zeile0.pKey.gangnr.setContent(gang);
					zeile0.data.anzIG.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_ALL));
					zeile0.data.anzCounted.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_COUNTED));
					zeile0.data.anzNotCounted.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_NOTCOUNTED));
					zeile0.data.anzUnknown.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_UNBEKANNT));
					zeile0.data.anzNew.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_NEU));
					zeile0.data.anzEx.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_ABGANG));
					cnt++;
				}
				break;
			case 3:
				// Ergebnislisten erstellt
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(0);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ALL));
				zeile0.data.anzReady.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_READY));
				zeile0.data.anzNotReady.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NOTREADY));
				zeile0.data.anzUnexplained.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_UNGEKLAERT));
				zeile0.data.anzEx.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ABGANG));
				zeile0.data.anzIgnored.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_IGNORED));
				zeile0.data.anzNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEU));
				zeile0.data.anzIgnoredNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEUIGNORED));
				cnt++;
				break;
			case 4:
				// alle Gaenge abgeschlossen
				// Uebersicht (nicht 'ready' und nicht 'unbekannt')
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ALL));
				zeile0.data.anzUnexplained.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_UNGEKLAERT));
				zeile0.data.anzEx.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ABGANG));
				zeile0.data.anzIgnored.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_IGNORED));
				zeile0.data.anzNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEU));
				zeile0.data.anzIgnoredNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEUIGNORED));
				cnt++;
				break;
			}

			queryResponse.count.setContent(cnt);
			return queryResponse;
		} else {
			setReturnCode(98);
			return queryResponse;
		}
	}

	/**
	 * Liste aller Einzelgaenge fuer eine Inventurliste
	 * 
	 * @param mandant
	 * @param haushalt
	 * @param abinummer
	 * @throws SQLException
	 */
	private List<String> getAllGaenge(String mandant, String haushalt, String abinummer) throws SQLException {
		List<String> result = new ArrayList<String>();
		String sql = "select gangnr from gangliste where mandant=? and haushalt=? and abinummer=? "+this.sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr",-1);
		Object[] values = new Object[]{mandant,haushalt,abinummer};
		ResultSet rs = this.sql.executeQuery(sql,values);
		try {
			while( rs.next() ) {
				result.add(rs.getString("gangnr"));
			}
		} finally {
			this.sql.close(rs);
		}
		return result;
	}

	private static File getTempFotoFile(String fileName) throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File f = new File(fileName).getCanonicalFile();
		// Both paths are canonicalized first, so ".." or links cannot slip past the check. Only
		// files directly inside the system temp directory whose name starts with kai_foto_ are
		// accepted, which is the prefix createTempFile uses below; anything else fails with
		// IOException.
		if (!tmpDir.equals(f.getParentFile()) || !f.getName().startsWith("kai_foto_")) {
			throw new IOException("Ung\u00fcltiger Dateiname: " + fileName);
		}
		return f;
	}

	/**
	 * Counts the rows of the abi in inventar. The result is 0 when the query returns no row.
	 */
	private int statgetDabei(
			String mandant,
			String haushalt,
			String abinummer) throws SQLException {
		ResultSet rs = null;
		try {
			String cmd = "select count(*) from inventar where "
					+ "mandant=? and haushalt=? and abinummer=?";
			rs = sql.executeQuery(cmd, mandant, haushalt, abinummer);
			if (rs.next())
				return rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}
		return 0;
	}

	//Zaehlliste
	private int statgetZaehlliste(
			String mandant,
			String haushalt,
			String abinummer,
			String gangnr,
			int kriterium) throws SQLException {
		ResultSet rs = null;
		DtaZaehlListe astruct = new DtaZaehlListe();
		int r = 0;
		try {
			StringBuffer cmd = new StringBuffer();
			cmd.append("select count(*) from zaehlliste where "
					+ "mandant=? and haushalt=? and abinummer=? and gangnr=? ");
			// The value comes from a new, unfilled DtaZaehlListe. If it is empty it is replaced by
			// one space, and counted rows are those whose istgebaeude sorts above that value.
			String geb = astruct.data.istgebaeude.toString().trim();
			if (geb.isEmpty())
				geb = " ";

			if (kriterium == STAT_ALL) {
				// Alle auslesen
			} else if (kriterium == STAT_COUNTED) {
				cmd.append("and istgebaeude>'").append(geb).append("'");
			} else if (kriterium == STAT_NOTCOUNTED) {
				cmd.append("and istgebaeude='").append(geb).append("'");
			} else if (kriterium == STAT_UNBEKANNT) {
				cmd.append("and sollgebaeude='").append(geb).append("' ")
				.append("and bezeichnung='")
						.append("unbekanntes Inventargut").append("'");
			} else if (kriterium == STAT_NEU) {
				cmd.append("and neu='X'");
			} else if (kriterium == STAT_ABGANG) {
				cmd.append("and istgebaeude>'").append(geb).append("' and istmenge=0");
			} else {
				// An unhandled criterion yields 0 without querying.
				return 0;
			}

			rs = sql.executeQuery(cmd.toString(),
					mandant,
					haushalt,
					abinummer,
					gangnr);
			if (rs.next())
				r = rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}

		return r;
	}

	private int statgetErgebnisliste(
			String mandant,
			String haushalt,
			String abinummer,
			int kriterium) throws SQLException {
		ResultSet rs = null;
		int r = 0;
		StringBuffer cmd = new StringBuffer();
		cmd.append("select count(*) from ergebnisliste where "
				+ "mandant=? and haushalt=? and abinummer=? and gangnr='999' ");

		if (kriterium == STAT_ALL) {
			// Alle auslesen
		} else if (kriterium == STAT_READY) {
			// Alles was ausgezaehlt ist
			cmd.append("and chkfertig='X'");
		} else if (kriterium == STAT_NOTREADY) {
			// Alle die noch nicht ausgezaehlt sind
			cmd.append("and chkfertig<>'X'");
		} else if (kriterium == STAT_UNGEKLAERT) {
			// Ungeklärte Abgänge
			cmd.append("and chkabgang='U'");
		} else if (kriterium == STAT_ABGANG) {
			// Abgänge
			cmd.append("and chkabgang='A'");
		} else if (kriterium == STAT_NEU) {
			// Nur Neuzugänge
			cmd.append("and neu='X'");
		} else if (kriterium == STAT_IGNORED) {
			// Gegenstände mit gesetztem Ignoreflag (keine Neuzugänge)
			cmd = new StringBuffer();
			// The base query is discarded because the correlated subquery needs the table aliases
			// e1 and e2.
			cmd.append("select count(*) from ergebnisliste e1 ");
			cmd.append("where e1.mandant=? and e1.haushalt=? and e1.abinummer=? ");
			cmd.append("and e1.gangnr='999' and e1.chkignore='X' and e1.chkfertig='X' ");
			cmd.append("and not exists(");
			cmd.append("select 1 from ergebnisliste e2 ");
			// The two ignore criteria split ignored, finished rows by whether any row of the same
			// nummer, in any gang, is marked neu='X'.
			cmd.append("where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer ");
			cmd.append("and neu='X'");
			cmd.append(")");
		} else if (kriterium == STAT_NEUIGNORED) {
			// Nur Neuzugänge mit gesetztem Ignoreflag
			cmd = new StringBuffer();
			cmd.append("select count(*) from ergebnisliste e1 ");
			cmd.append("where e1.mandant=? and e1.haushalt=? and e1.abinummer=? ");
			cmd.append("and e1.gangnr='999' and e1.chkignore='X' and e1.chkfertig='X' ");
			cmd.append("and exists(");
			cmd.append("select 1 from ergebnisliste e2 ");
			cmd.append("where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer ");
			cmd.append("and neu='X'");
			cmd.append(")");
		} else {
			// An unhandled criterion yields 0 without querying.
			return 0;
		}

		rs = sql.executeQuery(cmd.toString(), mandant, haushalt, abinummer);
		try {
			if (rs.next())
				r = rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}
		return r;
	}

	/**
	 * Prüft den Bearbeitungsstand der Inventarliste einer Abi (IGET).<br>
	 * Returncode:
	 * <ul>
	 * <li>0 -> keine der Prüfungen schlägt an
	 * <li>1 -> Gegenstände der Ergebnisliste sind nicht in der Historie zurückgemeldet
	 * <li>2 -> Fremdschlüssel der Inventarliste passen nicht zu inventarfremd
	 * <li>3 -> Inventarliste (inventartmp) eingelesen
	 * <li>4 -> Zählliste vorhanden
	 * <li>5 -> Inventar vorhanden
	 * <li>98 -> unbekannte Message
	 * </ul>
	 * @throws SQLException 
	 */
	private B2DataItem invCheck(B2ByteBuffer buffer, String message_name) throws SQLException {
		// The checks run in order, and the first non-zero result stops the rest. The result goes
		// out only through setReturnCode, and the response carries no data.
		int r = 99;

		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getInvCheckReq, this);
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getInvCheckResp);
		DtaAbiStammPKey key;

		request.liesDich(buffer);

		// Any message other than IGET returns the empty response with code 98.
		if (message_name.equals("IGET"))
		{
			/** 1. Pruefen ob alle Gegenstaende der Ergebnisliste in der Historie zurueckgemeldet sind. */
			key = (DtaAbiStammPKey)request.pKey;
			r = invCheckHistory(key);

			/** 2. Pruefen ob Fremdschlüssel in Eingelesender Inventarliste zu allen vorhandenen Nummern passt */
			if (r == 0)
			{	
				r = invCheckFremdschluessel(key);
			}

			if (r == 0)
			{
				/** 3. Pruefen ob eine Inventarliste (inventartmp) eingelesen ist */
				ResultSet rs = sql.executeQuery(
						"select count(*) from inventartmp where "
								+ "mandant=? and haushalt=? and abinummer=?",
								key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 3;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			if (r == 0)
			{
				/** 4. Pruefen ob eine Zählliste vorhanden ist. */
				ResultSet rs = sql.executeQuery("select count(*) from zaehlliste where "
						+ "mandant=? and haushalt=? and abinummer=?",
						key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 4;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			if (r == 0)
			{
				/** 5. Pruefen ob bereits bearbeitetes Inventar (inventar) vorhanden ist.*/
				ResultSet rs = sql.executeQuery("select count(*) from inventar where "
						+ "mandant=? and haushalt=? and abinummer=?",
						key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 5;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			setReturnCode(r);
			return response;
		} else {
			setReturnCode(98);
			return response;
		}
	}

	private int invCheckHistory(DtaAbiStammPKey key) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from ergebnisliste where ");
		sb.append("mandant=? and haushalt=? and abinummer=?");
		// Ignored rows do not need to be reported back in the history.
		sb.append(" and gangnr='999' and chkignore<>'X'");
		// A history row counts for this abi if its text1 contains the abi number anywhere.
		sb.append("and nummer not in (select nummer from historie where mandant=? and text1 like ?)");
		sb.append("and nummer in (select nummer from inventar where mandant=?)");

		ResultSet rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent(),
				key.manHH.mandant.getContent(),
				"%"+key.abinummer.getContent()+"%",
				key.manHH.mandant.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 1;
				}
			}
		} finally {
			sql.close(rs);
		}

		return 0;
	}

	private int invCheckFremdschluessel(DtaAbiStammPKey key) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// First check: any row whose foreign key differs from the one stored in inventarfremd for
		// the same nummer yields 2.
		sb.append("select count(*) from inventartmp i ");
		sb.append("join inventarfremd f on i.mandant=f.mandant and i.nummer=f.nummer ");
		sb.append("where i.mandant=? and i.haushalt=? and i.abinummer=? ");
		sb.append("and i.fremdschluessel<>f.fremdschluessel");

		ResultSet rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 2;
				}
			}
		} finally {
			sql.close(rs);
		}

		// Suche nach Fremdschluesseln, die nicht in der Fremdschlusseltabelle vorhanden sind
		sb = new StringBuffer();
		sb.append("select count(*) from inventartmp ");
		sb.append("where mandant=? and haushalt=? and abinummer=? ");
		sb.append("and fremdschluessel>? and nummer not in ");
		sb.append("(select nummer from inventarfremd where mandant=?)");
		rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent(),
				"",
				key.manHH.mandant.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 2;
				}
			}
		} finally {
			sql.close(rs);
		}

		return 0;
	}

	/**
	 * Diese Methode dient zum Abfragen von Fotos zur Listenanzeige:<br>
	 *<li>IQRA Fotos zum Inventar einer Abi
	 *<li>IQRM Fotos eines Mandanten im Bereich der Vorlage
	 *<p>
	 * Response:<br>
	 * Liste der Fotos wie sie in DtaInvFotoPKey vorliegen. <br>
	 * 
	 * @throws SQLException 
	 */
	private B2DataItem fotoQry(
			B2ByteBuffer buffer,
			String message_name) throws SQLException
			{
		// IQRA: Through All
		if (message_name.equals("IQRA"))
		{	
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoAbiReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoResp);
			request.liesDich(buffer);			
			setInvNumFormatter(((DtaAbiStammPKey)request.sKey).manHH);

			int i = 0;
			ResultSet rs = null;
			DtaInvFotoPKey pKey = new DtaInvFotoPKey();

			rs = sql.executeQuery("select "
					+ pKey.getSelectString()
					+ " from inventarfoto f where exists ("
					+ "select 1 from inventar i where f.mandant=i.mandant "
					+ "and f.haushalt=i.haushalt and f.nummer=i.nummer and "
					+ request.sKey.getWhereString()
					+ " and nummer>?) order by mandant, haushalt, nummer",
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));

			try {
				// This loop fills at most one page. The token ends as the nummer of the last row
				// sent, and the next request continues with nummer greater than it. count is the
				// number of rows filled, which is 0 when nothing matched.
				while (i < response.zeile.length && rs.next())
				{
					pKey = (DtaInvFotoPKey)response.getZeile(i);
					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);	
			} finally {
				if (rs != null)
					sql.close(rs);
			}

			// Antwort senden
			return response;
		}
		// IQRM: Through Selection or Template
		else if (message_name.equals("IQRM"))
		{
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoReq, this);			
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoResp);				
			request.liesDich(buffer);

			setInvNumFormatter((DtaMandantPKey)request.sKey);
			// Only numbers within the template range, both ends inclusive, are listed.
			String[] r2 = Methods.getTemplateRange();
			int i = 0;
			ResultSet rs = null;
			DtaInvFotoPKey pKey = new DtaInvFotoPKey();

			rs = sql.executeQuery("select "
					+ pKey.getSelectString()
					+ " from inventarfoto where "
					+ request.sKey.getWhereString()
					+ " and (nummer>= '" + r2[0] + "' and nummer <='" + r2[1]  + "')"
					+ " and nummer >? order by mandant, haushalt, nummer",
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));
			try {
				while (i < response.zeile.length && rs.next())
				{
					pKey = (DtaInvFotoPKey)response.getZeile(i);
					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);
			} finally {
				if (rs != null)
					sql.close(rs);
			}

			// Antwort senden
			return response;

		} else {
			// Unknown messages return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Diese Methode dient zum blockweisen Lesen eines Inventarfotos (IGET).
	 * Ist pos leer, wird das Foto aus inventarfoto in eine temporaere Datei
	 * geschrieben, sonst wird ab pos aus der angegebenen Datei weitergelesen.
	 * Ist die Datei zu Ende gelesen, wird sie geloescht.
	 * 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private B2DataItem fotoGet(B2ByteBuffer buffer, String message_name) throws IOException, SQLException {
		// B3MessageGetRequest impl. from MessageFactory
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFotoReq, new B3MessageListener[]{this});
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getFotoResp);

		File fileFoto = null;
		byte[] rgbFoto = null;
		long start = 0;
		int len = 0;
		DtaInvFotoGetReq pKey;
		request.liesDich(buffer);
		DtaInvFotoGetResp dta = (DtaInvFotoGetResp)response.data;

		// IGET
		if (message_name.equals("IGET")) {
			pKey = (DtaInvFotoGetReq)request.pKey;

			// An empty pos starts a read: the whole blob is written to a new kai_foto_ temp file.
			// Later calls send back fileName and pos. Each call returns at most 32767 bytes, and
			// the client advances pos by the returned length. A 70000-byte photo comes back as
			// 32767, 32767 and 4466 bytes; the call with pos 70000 reads -1, returns no data or
			// fileName, and deletes the file.
			if (pKey.pos.isContentEmpty()) {
				// IGET Schleifen Start
				ResultSet rs = sql.executeQuery(
						"select daten from inventarfoto where " + pKey.pKey.getWhereString(),
						pKey.pKey);
				try {
					if (rs.next()) {
						rgbFoto = rs.getBytes(1);
						// A second matching row sets return code 99, but the first row's bytes are
						// still written out and delivered.
						if (rs.next()) {
							setReturnCode(99);
							setMessageText("Zugriff nicht eindeutig.");
						}
					} else {
						setReturnCode(1);
						setMessageText("Foto nicht vorhanden.");
						return response;
					}
				} finally {
					sql.close(rs);
				}

				// Schreiben
				fileFoto = File.createTempFile("kai_foto_", null);
				FileOutputStream fos = new FileOutputStream(fileFoto);
				fos.write(rgbFoto);
				fos.close();
			} else {
				// IGET Fortsetzung
				fileFoto = getTempFotoFile(pKey.fileName.getContent().trim());
				// A pos that is not a number throws NumberFormatException.
				start = Long.parseLong(pKey.pos.getContent().trim());
			}
			FileInputStream fis = new FileInputStream(fileFoto);
			fis.skip(start);
			try {
				byte[] rgbBuffer = new byte[32767];
				len = fis.read(rgbBuffer);
				if (len != -1) {
					dta.fileName.setContent(fileFoto.getAbsolutePath());
					dta.data.daten.setByteContent(rgbBuffer, len);
				}
			} finally {
				fis.close();
				if (len == -1) {
					// cleanup
					fileFoto.delete();
				}
			}

		} else {
			setReturnCode(98);
			return response;
		}
		return response;
	}

	/**
	 * Diese Methode dient zum blockweisen Speichern eines Inventarfotos.
	 * IPUT				Haengt den uebertragenen Block an die temporaere Datei an.
	 * Mit dem letzten (nicht vollen) Block wird das Foto gespeichert,
	 * wenn es neu ist oder sich geaendert hat, und in die Historie geschrieben.
	 * IDEL				Loescht das Foto und schreibt die Historie.
	 * 
	 * @param buffer
	 * @param message_name
	 * @param field_name
	 * @return 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	private B2DataItem fotoPut(B2ByteBuffer buffer, String message_name, String field_name) throws IOException, SQLException {
		// B3MessagePutRequest aus der MessageFactory, mit passender Put Response
		B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putFotoReq);
		B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putFotoResp);

		request.liesDich(buffer);

		// IPUT
		if (message_name.equals("IPUT")) {
			DtaInvFotoPKey pKeyZeile = (DtaInvFotoPKey)request.getPKeyZeile(0);
			DtaInvFotoPutReq dta = (DtaInvFotoPutReq)request.getDataZeile(0);
			String fileName = dta.fileName.getContent().trim();
			File pf ;
			// Temp. Datei erstellen
			if (fileName.isEmpty()) {
				pf = File.createTempFile("kai_foto_", null);
				fileName = pf.getAbsolutePath();
			} else {
				// Blocks are appended in the order they arrive, and nothing here checks their
				// position, so the client must send them in sequence.
				fileName = getTempFotoFile(fileName).getPath();
			}
			((DtaInvFotoPutResp)response.data).fileName.setContent(fileName);			

			// Foto rueber schreiben
			if (dta.dtaInvFoto.data.daten.myContent.len > 0) {
				FileOutputStream fos = new FileOutputStream(fileName, true);
				try {
					fos.write(dta.dtaInvFoto.data.daten.getByteContent(), 0, dta.dtaInvFoto.data.daten.myContent.len);
					fos.flush();
				} finally {
					fos.close();				
				}
			}

			// Foto abspeichern, sobald der letzte (nicht volle) Block uebertragen ist
			if (dta.dtaInvFoto.data.daten.myContent.len != 32767) {
				// Altes Foto aus DB holen
				byte[] rgbOld = this.readFoto(pKeyZeile);
				// Foto aus Datei holen
				byte[] rgbFile = getFileContent(fileName);

				// && binds tighter than ||, so the photo is stored when there is no old photo,
				// when either read gives null, or when the bytes differ and the file is not empty.
				// An identical upload stores nothing and writes no history.
				if (rgbOld == null || rgbFile == null
						|| !Arrays.equals(rgbOld, rgbFile) && rgbFile.length != 0) {
					String text = "Foto wurde eingef\u00fcgt.";
					if (rgbOld == null) {
						// Neu erfassung
					} else {
						// altes Foto löschen
						this.deleteFoto(pKeyZeile);
						text = "Foto wurde ge\u00e4ndert.";
					}

					// speichern
					DtaInvFoto foto = new DtaInvFoto();
					foto.pKey.copyFrom(pKeyZeile);
					foto.data.daten.setByteContent(rgbFile);
					sql.executeUpdate("insert into inventarfoto "
							+ foto.getInsertString(),
							foto.pKey,
							foto.data.daten.getByteContent());
					writeHistorie(message_name, pKeyZeile, field_name, text);

					// Tempfile löschen
					File f = new File(fileName);
					if (f.exists()) {
						f.delete();
					}
				}
			}

			// IDEL
		} else if (message_name.equals("IDEL")) {
			DtaInvFotoPKey pKeyZeile = (DtaInvFotoPKey)request.getPKeyZeile(0);
			
			// Deletion and the history entry happen only if a photo exists; otherwise the response
			// returns unchanged.
			if (this.readFoto(pKeyZeile) != null) {
				//Foto löschen
				this.deleteFoto(request.getPKeyZeile(0));
				writeHistorie(message_name, pKeyZeile, field_name, "Foto wurde gel\u00f6scht.");
			}

		} else {
			setReturnCode(98);
			return response;
		}

		return response;
	}

	//Einzelfoto waehrend des Zaehlens					
	/**
	 * Diese Methode dient zum Abfragen der temporaeren Fotos zur Listenanzeige (IQRY).
	 * Die Liste wird ab der im Token uebergebenen Nummer fortgesetzt.
	 *<p>
	 * Response:<br>
	 * DtaZaehlListePKey: Liste der Fotos wie sie in der inventarfototmp vorliegen. <br>
	 * 
	 * @throws SQLException 
	 */
	private B2DataItem fotoTmpQry(B2ByteBuffer buffer, String message_name) throws SQLException {

		// IQRY
		if (message_name.equals("IQRY"))
		{	
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoTmpReq, new B3MessageListener[]{this});
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoTmpResp);

			request.liesDich(buffer);			
			setInvNumFormatter(((DtaGangPKey)request.sKey).abikey.manHH);

			int i = 0;
			ResultSet rs = null;

			DtaZaehlListePKey pKey = null;

			AbstractSql sql = this.sql;
			StringBuffer selectString = new StringBuffer();
			selectString.append("select ");
			// The page size and the column nummer are passed to the dialect's prefix and suffix;
			// the loop still stops at zeile.length on its own.
			selectString.append(sql.getSelectPrefix(response.zeile.length));
			selectString.append(response.getSelectString());
			selectString.append("from inventarfototmp where ");
			selectString.append(request.sKey.getWhereString());
			selectString.append(" and nummer>? ");
			selectString.append(this.sql.getSelectSuffix("nummer", response.zeile.length));

			rs = sql.executeQuery(selectString.toString(),
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));

			try {
				while(i < response.zeile.length && rs.next()) {
					pKey = (DtaZaehlListePKey)response.getZeile(i);

					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			// Antwort senden
			return response;

		} else {
			// Unknown messages return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Diese Methode dient zum blockweisen Lesen eines temporaeren Inventarfotos.
	 * IGET				Foto aus inventarfototmp
	 * IANZ				wie IGET; fehlt das temporaere Foto, wird das Foto
	 * aus inventarfoto gelesen
	 * Ist pos leer, wird das Foto in eine temporaere Datei geschrieben,
	 * sonst wird ab pos aus der angegebenen Datei weitergelesen.
	 * Ist die Datei zu Ende gelesen, wird sie geloescht.
	 * 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private B2DataItem fotoTmpGet(B2ByteBuffer buffer, String message_name) throws IOException, SQLException {
		// B3MessageGetRequest impl. from MessageFactory
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq, new B3MessageListener[]{this});
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);

		File fileFoto = null;
		byte[] rgbFoto = null;
		long start = 0;
		int len = 0;
		DtaInvFotoTmpGetReq pKey;
		request.liesDich(buffer);
		DtaInvFotoGetResp dta = (DtaInvFotoGetResp)response.data;

		// IGET oder IANZ
		if (message_name.equals("IGET") || message_name.equals("IANZ")) {
			pKey = (DtaInvFotoTmpGetReq)request.pKey;

			if (pKey.pos.isContentEmpty()) {
				// IGET oder IANZ Schleifen Start
				ResultSet rs = sql.executeQuery(
						"select daten from inventarfototmp where "
								+ pKey.pKey.getWhereString(),
								pKey.pKey);
				try {
					// For IANZ the empty temp result is closed and replaced by a lookup in
					// inventarfoto, keyed by mandant and haushalt from the gang key plus nummer.
					// For IGET the same exhausted result is asked again below, which reports the
					// missing photo with return code 1.
					if (!rs.next()) {
						if (message_name.equals("IANZ")) {
							// Temporaeres Foto nicht vorhanden: Originalfoto aus inventarfoto lesen
							sql.close(rs);
							DtaInvFotoPKey origPKey = new DtaInvFotoPKey();
							origPKey.manHH.copyFrom(pKey.pKey.gangkey.abikey.manHH);
							origPKey.nummer.copyFrom(pKey.pKey.nummer);
							rs = sql.executeQuery(
									"select daten from inventarfoto where "
											+ origPKey.getWhereString(),
											origPKey);
						}
						if (!rs.next()) {
							setReturnCode(1);
							setMessageText("Foto nicht vorhanden.");
							return response;
						}
					}
					rgbFoto = rs.getBytes(1);
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff nicht eindeutig.");
					}
				} finally {
					sql.close(rs);
				}

				// Schreiben
				fileFoto = File.createTempFile("kai_foto_", null);
				FileOutputStream fos = new FileOutputStream(fileFoto);
				fos.write(rgbFoto);
				fos.close();
			} else {
				// IGET oder IANZ Fortsetzung
				fileFoto = getTempFotoFile(pKey.fileName.getContent().trim());
				// A pos that is not a number throws NumberFormatException.
				start = Long.parseLong(pKey.pos.getContent().trim());
			}
			FileInputStream fis = new FileInputStream(fileFoto);
			fis.skip(start);
			try {
				byte[] rgbBuffer = new byte[32767];
				len = fis.read(rgbBuffer);
				if (len != -1) {
					dta.fileName.setContent(fileFoto.getAbsolutePath());
					dta.data.daten.setByteContent(rgbBuffer, len);
				}
			} finally {
				fis.close();
				if (len == -1) {
					// cleanup
					fileFoto.delete();
				}
			}

		} else {
			setReturnCode(98);
			return response;
		}
		return response;
	}

	private B2DataItem fotoTmpPut(B2ByteBuffer buf, String opCode) throws IOException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);

		req.liesDich(buf);
		DtaZaehlListePKey pKey = (DtaZaehlListePKey) req.getPKeyZeile(0);
		DtaInvFotoTmpPutReq invFotoPutReq = (DtaInvFotoTmpPutReq) req.getDataZeile(0);

		// IPUT uploads a photo in chunks. The first chunk comes with an empty file name. The
		// generated name is returned so that later chunks append to the same file.
		if (opCode.equals("IPUT")) {
			String fileName = invFotoPutReq.fileName.getContent().trim();
			if (fileName.isEmpty()) {
				File tmpFile = File.createTempFile("kai_foto_", null);
				fileName = tmpFile.getAbsolutePath();
			} else if (!isFotoTmpFile(new File(fileName))) {
				throw new IOException("Ungueltiger Dateiname: " + fileName);
			}
			DtaInvFotoPutResp fotoPutResp = (DtaInvFotoPutResp) resp.data;
			fotoPutResp.fileName.setContent(fileName);
			if (invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len > 0) {
				FileOutputStream fos = new FileOutputStream(fileName, true);
				try {
					fos.write(invFotoPutReq.dtaInvFotoTmp.data.daten.getByteContent(), 0, invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			// ein nicht volles Paket ist das letzte: Datei in die Datenbank uebernehmen
			if (invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len != 32767) {
				byte[] imgBytes = getFileContent(fileName);
				// The old row is deleted first, so a finished upload replaces the photo. An empty
				// file leaves no photo row at all.
				deleteFoto(pKey);
				if (imgBytes.length > 0) {
					DtaInvFotoTmp fdata = new DtaInvFotoTmp();
					fdata.pKey.copyFrom(pKey);
					fdata.data.daten.setByteContent(imgBytes);
					sql.executeUpdate("insert into inventarfototmp "+fdata.getInsertString(), fdata.pKey, fdata.data.daten.getByteContent());
				}
				// The temp file is removed only after its bytes have been read into the database
				// row.
				File file = new File(fileName);
				if (file.exists())
					file.delete();
			}
		} else if (opCode.equals("IDEL")) {
			deleteFoto(pKey);
		} else {
			// An unknown opcode sets return code 98 and still sends back the empty response.
			setReturnCode(98);
		}
		return resp;
	}

	private static boolean isFotoTmpFile(File file) throws IOException {
		// Both paths are canonicalized so that ".." segments and links cannot move the target out
		// of the temp directory.
		File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		return tmpDir.equals(canonical.getParentFile()) && canonical.getName().startsWith("kai_foto_");
	}

	private byte[] readFoto(B3DataGroupItem pkey) throws SQLException {
		String query;
		// The table depends on the key type: count-list keys address the temporary photos, all
		// other keys the permanent ones.
		if (pkey instanceof DtaZaehlListePKey)
			query = "select daten from inventarfototmp where "+pkey.getWhereString();
		else
			query = "select daten from inventarfoto where "+pkey.getWhereString();
		
		ResultSet rs = sql.executeQuery(query, pkey);

		try {
			if (rs.next()) {
				return rs.getBytes(1);
			} else
				return null;

		} finally {
			sql.close(rs);
		}
	}

	private void deleteFoto(B3DataGroupItem pkey) {
		String query;
		if (pkey instanceof DtaZaehlListePKey)
			query = "delete from inventarfototmp where "+pkey.getWhereString();
		else
			query = "delete from inventarfoto where "+pkey.getWhereString();
		
		sql.executeUpdate(query, pkey);
	}

	private void copyFoto(DtaZaehlListePKey pKey) throws SQLException {
		DtaInvFotoPKey pK2 = new DtaInvFotoPKey();
		// The permanent photo is looked up by mandant, household and number only. The count-list
		// key is then used for the temporary copy.
		pK2.manHH.copyFrom(pKey.gangkey.abikey.manHH);
		pK2.nummer.copyFrom(pKey.nummer);
		ResultSet rs;
		rs = sql.executeQuery("select daten from inventarfoto where " + pK2.getWhereString(), pK2);

		try {
			if (rs.next()) {
				DtaInvFotoTmp data = new DtaInvFotoTmp();
				data.pKey.copyFrom(pKey);
				byte[] imgBytes = rs.getBytes(1);
				// A permanent photo row with no bytes copies nothing. No permanent row at all
				// removes the temporary photo.
				if (imgBytes != null && imgBytes.length > 0) {
					data.data.daten.setByteContent(imgBytes);
					sql.executeUpdate("insert into inventarfototmp "+data.getInsertString(), data.pKey, data.data.daten.getByteContent());
				}

			} else {
				sql.executeUpdate("delete from inventarfototmp where " +pKey.getWhereString(), pKey);
			}

		} finally {
			sql.close(rs);
		}
	}

	private void updateFormelFelder(User user, DtaInvPKey pKey, DtaInvData data, FreeItem abiFreeItem, boolean basicFlag)
			throws SQLException {
		// Vorbelegungen und Formel-Felder errechnen; uebernommen wird nur, wenn mindestens
		// ein Vorbelegungswert existiert und kein aktuelles Data vorhanden ist (oder basicFlag
		// gesetzt ist) und der aktuelle Wert nicht im Vorrat steht; Formelfelder
		// werden immer geschrieben
		DtaInv inv = new DtaInv();
		inv.pKey.copyFrom(pKey);
		inv.data.copyFrom(data);
		FormelFunctions ff = new FormelFunctions(serviceProvider, user, inv);
		Map<String, FreeItem> fiMap = getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, null);
		FreeItem.xmlStringToFreeItems(data.freeItemsData.toString(), fiMap);
		if (abiFreeItem != null)
			fiMap.put(" ", abiFreeItem);
		for (Object iKey : fiMap.keySet()) {
			FreeItem fi = fiMap.get(iKey);
			if (fi.getKategorie().equals("Werte")) {
				String data2 = fi.getStringValue().trim();
				// A Werte field is checked when it is empty, or always when basicFlag is set. A
				// value found in the list is kept, otherwise the first list entry is taken.
				if (basicFlag || data2.length() == 0) {
					String[] vWerte = (String[]) fi.getWerteVorrat(ff);
					boolean found = false;
					for (int i = 0; i < vWerte.length && !found; i++)
						found = data2.equals(vWerte[i].trim());
					if (!found && vWerte.length > 0) {
						fi.setStringValue(vWerte[0]);
					}
				}
			}
		}
		// Formulas are computed after the Werte defaults, so they see those values. Werte2 fields
		// come after the formulas because their value list is built from fiMap.
		FormelParser fParser = new FormelParser();
		fParser.init(fiMap, ff);
		fParser.computeAllFormeln(false);
		// dann die Datenfelder
		for (FreeItem fi : fiMap.values()) {
			if (fi.getKategorie().equals("Werte2")) {
				String data2 = fi.getStringValue().trim();
				if (basicFlag || data2.length() == 0) {
					Object vorrat = fi.getWerteVorrat(0, fiMap, ff);
					if (vorrat instanceof String[]) {
						String[] vWerte = (String[]) vorrat;
						boolean found = false;
						for (int i = 0; i < vWerte.length && !found; i++)
							found = data2.equals(vWerte[i].trim());
						if (!found && vWerte.length > 0) {
							fi.setStringValue(vWerte[0]);
						}
					} else if (vorrat instanceof Map) {
						Map<String, String> map = (Map<String, String>) vorrat;
						boolean found = false;
						Iterator<String> iter = map.keySet().iterator();
						while (iter.hasNext() && !found)
							found = data2.equals(iter.next().trim());
						if (!found && map.size() > 0) {
							// For a map-valued list, the default is the first key in the map's
							// iteration order.
							fi.setStringValue(map.keySet().iterator().next());
						}
					}
				}
			}
		}
		Map<String, DtaRubrik> rubMap = getRubrikMap(pKey.manHH);
		String xmlString = FreeItem.freeItemsToXMLString(fiMap, rubMap);
		data.freeItemsData.setContent(xmlString);
	}

	private void cleanMusterData(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		// Template numbers must not carry values for fields whose musterflag is N. Those fields
		// are removed from the compressed XML.
		if (Methods.isInTemplateRange(pKey.nummer.toString())) {
			String fiSource = B2Utils.decompress(data.freeItemsData.toString());
			Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
			for (DtaFreeItem fi : fiMap.values()) {
				if (fi.data.musterflag.toString().equals("N")) {
					fiSource = FreeItem.updateDataInXmlString(fi.pKey.name.toString().trim(), null, fiSource);
				}
			}
			data.freeItemsData.setContent(FreeItem.compress(fiSource));
		}
	}

	private boolean updateMusterFelder(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		boolean changed = false;

		// Only non-template items that name a template are filled from it. A missing template, or
		// one with another main or sub type, clears the reference.
		if (!Methods.isInTemplateRange(pKey.nummer.toString()) && !data.invMuster.isContentEmpty()) {
			DtaInv dataMuster = new DtaInv();
			ResultSet rsMuster = sql.executeQuery("select "+dataMuster.getSelectString()+" from inventar_view where mandant=? and haushalt=? and nummer=?", pKey.manHH, data.invMuster);
			try {
				if (rsMuster.next()) {
					dataMuster.setContent(rsMuster);
				} else 
					dataMuster = null;
					
			} finally {
				sql.close(rsMuster);
			}
			if (dataMuster != null) {
				if (!data.hauptTyp.isContentEqual(dataMuster.data.hauptTyp) || !data.unterTyp.isContentEqual(dataMuster.data.unterTyp)) {
					data.invMuster.setContent("");
					
				} else {
					// Description and unit are always copied from the template. Fields flagged H
					// are copied only when the template has free item data.
					data.bez.copyFrom(dataMuster.data.bez);
					data.einheit.copyFrom(dataMuster.data.einheit);
					String fiTarget = B2Utils.decompress(data.freeItemsData.toString());
					String fiSource = B2Utils.decompress(dataMuster.data.freeItemsData.toString());
					if (fiSource.length() > 0) {
						Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
						for (DtaFreeItem fi : fiMap.values()) {
							if (fi.data.musterflag.toString().equals("H")) {
								String value = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), fiSource);
								fiTarget = FreeItem.updateDataInXmlString(fi.pKey.name.toString().trim(), value, fiTarget);
							}
						}
						data.freeItemsData.setContent(FreeItem.compress(fiTarget));
						// Returns true only when the free item data was rewritten. Clearing the
						// reference or copying bez and einheit alone returns false.
						changed = true;
					}
				}
			} else {
				data.invMuster.setContent("");				
			}
		}
		return changed;
	}

	private void updateSuchFelder(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		DtaSuchFelder dataSuch = new DtaSuchFelder();
		dataSuch.pKey.mandant.copyFrom(pKey.manHH.mandant);
		dataSuch.pKey.nummer.copyFrom(pKey.nummer);
		// The search row is deleted and always inserted again, even when there are no free items,
		// in which case all search fields are blank.
		sql.executeUpdate("delete from suchfelder where "+dataSuch.pKey.getWhereString(), dataSuch.pKey);
		
		String fiSource = B2Utils.decompress(data.freeItemsData.toString());
		int ii;

		if (fiSource.length() > 0) {
			Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
			for (DtaFreeItem fi : fiMap.values()) {
				// suchfeldnr is 1-based: 0 means no search field, 3 fills suchfeld[2].
				ii = fi.data.suchfeldnr.getContent();
				if (ii > 0) {
					StringBuffer suchString = new StringBuffer();
					String valStr = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), fiSource);
					B2DataElementItem[] dataItems = FreeItem.createDataItemArray(fi.data);
					// The stored value is split across the field's data items by external length.
					// With lengths 4 and 6, "ABCD123456" gives "ABCD" and "123456". A part that
					// fails to parse counts as empty.
					for (int i = 0; i < dataItems.length; i++) {
						try {
							dataItems[i].fromExternalString(valStr);
						} catch (Exception e) {
							B2Protocol.getInstance().fine(fi.pKey.name.toString().trim() + ": " + e.getMessage());
							dataItems[i].fromExternalString("");
						}
						suchString.append(dataItems[i].toCompareString());
						// Math.min keeps substring in range when the stored value is shorter than
						// the items expect.
						valStr = valStr.substring(Math.min(valStr.length(), dataItems[i].extLen()));
					}
					dataSuch.data.suchfeld[ii-1].fromExternalString(suchString.toString());
				}
			}
		}
		List<Object> sbList = new ArrayList<Object>();
		sbList.add(dataSuch.pKey);
		for (B2DataElementStringItem sFeld : dataSuch.data.suchfeld)
			sbList.add(B2Convert.withoutTrailingBlanks(sFeld.toExternalString()));
		sql.executeUpdate("insert into suchfelder "+dataSuch.getInsertString(), sbList.toArray());
	}

	private void reorgFoto(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		boolean fotoOn = false;
		B3AbstractDataGroupItem pK2 = new DtaInvFotoPKey();
		pK2.copyFrom(pKey);
		ResultSet rs;
		rs = sql.executeQuery("select daten from inventarfoto where " + pK2.getWhereString(), pK2);

		try {
			if (rs.next()) {
				// withFoto reflects only whether a photo row exists, not whether it contains
				// bytes.
				fotoOn = true;
			}

		} finally {
			sql.close(rs);
		}
		data.withFoto.setContent(fotoOn);
	}

	private boolean updateInventurStatus(DtaAbiStamm abistamm, int status, String userName) throws SQLException {
		int newStatus = status;
		int oldStatus = abistamm.data.status.getContent();
		DtaAbiStammPKey abikey = abistamm.pKey;
		
		setInvNumFormatter(abikey.manHH);
		// Only a step of exactly one between old and new status is accepted. Everything else is
		// reported as already being in the requested status.
		if (Math.abs(newStatus - oldStatus) != 1) {
			setMessageText("Inventur ist bereits im Status \""+Const.inventurStatus[newStatus]+"\".");
			return false;
		} else if (newStatus < oldStatus) {
			if (oldStatus == 0 || oldStatus == 1) {
				// nichts zu pruefen
			} else if (oldStatus == 2) {
				// Check auf vollständige Abdeckung
				if (isInventurComplete(abikey)) {
					// The count list is dropped only once every room is covered by a corridor
					// (Gang).
					sql.executeUpdate("delete from zaehlliste where "+abikey.getWhereString(), abikey);
				} else {
					setMessageText("Inventur ist nicht vollständig durch Gänge abgedeckt.");
					return false;
				}
			} else if (oldStatus == 3) {
				// Check auf Fertigstellung Gänge
				if (isGaengeReady(abikey)) {
					sql.executeUpdate("delete from ergebnisliste where "+abikey.getWhereString(), abikey);
				} else {
					setMessageText("Es sind noch nicht alle Gänge fertig gemeldet.");
					return false;
				}
			} else if (oldStatus == 4 || oldStatus == 5) {
				// Check auf Fertigstellung Nachbearbeitung
				if (isNachbearbeitungReady(abikey)) {
					
				} else {
					setMessageText("Es sind noch nicht alle Zählergebnisse fertig gemeldet.");
					return false;
				}
			}
		} else if (newStatus > oldStatus) {
			if (oldStatus == 0) {
				// Resetting from 0 drops room and corridor lists and clears abinummer on the
				// inventory. The cache versions are raised so that clients reload these lists.
				sql.executeUpdate("delete from raumliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from gangliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("update inventar set abinummer=? where "+abikey.getWhereString(), "", abikey);
				incCacheVersion(abistamm.getMandant(), GANGLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), RAUMLISTE_CACHENAME, true);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (eröffnet=>neu).");

			} else if (oldStatus == 1) {
				// Resetting from 1 keeps rooms and corridors but sets them back to status 0. It
				// discards counts, temporary inventory rows and temporary photos.
				sql.executeUpdate("update raumliste set status=0, bemerkung=? where "+abikey.getWhereString(), "", abikey);
				sql.executeUpdate("update gangliste set status=0 where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from zaehlliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from inventartmp where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from inventarfototmp where "+abikey.getWhereString(), abikey);
				incCacheVersion(abistamm.getMandant(), RAUMLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), GANGLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), ZAEHLLISTE_CACHENAME, true);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (gestartet=>eröffnet).");

			} else if (oldStatus == 2) {
				sql.executeUpdate("delete from ergebnisliste where "+abikey.getWhereString(), abikey);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (Zählung beendet=>gestartet).");

			} else if (oldStatus == 3) {
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (Inventur fertiggestellt=>Zählung beendet).");

			}
		}
		return true;
	}

	private boolean isInventurComplete(DtaAbiStammPKey abikey) throws SQLException {
		// Anzahl der Räume der Inventur mit der Anzahl der Standorte der Bereiche vergleichen
		int raumCount = 0;
		int standortCount = 0;
		ResultSet rs;
		// Each database needs its own derived-table syntax: Oracle takes no AS alias, Informix
		// uses table(multiset(...)), and other databases need an alias.
		if (sql.getDataBaseType().equals("Oracle"))
			rs = sql.executeQuery("select count(*) from (select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+")", abikey);
		else if (sql.getDataBaseType().equals("Informix"))
			rs = sql.executeQuery("select count(*) from table(multiset(select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+"))", abikey);
		else
			rs = sql.executeQuery("select count(*) from (select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+") as raumliste", abikey);

		try {
			if (rs.next())
				raumCount = rs.getInt(1);

		} finally {
			sql.close(rs);
		}
		
		String bucKrWhere = Methods.getBucKrWhere("", abikey.manHH.haushalt.toString(), true, false);
		rs = sql.executeQuery("select distinct gebaeude, etage, raum from abibereich where "+abikey.getWhereString()+" order by gebaeude, etage, raum", abikey);
		try {
			while (rs.next())
				standortCount += countStandorte(abikey.manHH.mandant.toString(), bucKrWhere, rs.getString(1), rs.getString(2), rs.getString(3));
			
		} finally {
			sql.close(rs);
		}
		// Complete means the number of distinct rooms in raumliste equals the sum of locations
		// over all distinct areas in abibereich.
		return raumCount == standortCount;
	}

	private boolean isGaengeReady(DtaAbiStammPKey abikey) throws SQLException {
		// gehen wir durch die Gänge
		int count = -1;
		ResultSet rs;
		// Corridors below status 2 are not yet reported as finished. No result row counts as not
		// ready.
		rs = sql.executeQuery("select count(*) from gangliste where "+abikey.getWhereString()+" and status<2", abikey);

		try {
			if (rs.next())
				count = rs.getInt(1);
			else
				return false;
			
		} finally {
			sql.close(rs);
		}
		return count == 0;
	}

	private boolean isNachbearbeitungReady(DtaAbiStammPKey abikey) throws SQLException {
		// check Nachbearbeitung, Gang 999: muessen alle Zaehldaten bestaetigt sein
		int count = -1;
		ResultSet rs;
		// Corridor 999 holds the follow-up work. Every row there must have chkfertig='X'.
		rs = sql.executeQuery("select count(*) from ergebnisliste where "+abikey.getWhereString()+" and gangnr='999' and chkfertig<>'X'", abikey);

		try {
			if (rs.next())
				count = rs.getInt(1);
			else
				return false;
			
		} finally {
			sql.close(rs);
		}
		return count == 0;
	}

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
                    stamm.getMandant(), stamm.getBucKr(), user, 0,
                    "Inventur " + stamm.abinummer.toString().trim() + " wird eröffnet.");
        }
        stmt = "select " + abiStammData.getSelectString() + " from abistamm where " + stamm.getWhereString();
        resultSet = sql.executeQuery(stmt, new Object[]{stamm});
        try {
            if (resultSet.next() == true) {
                abiStammData.setContent(resultSet);
            } else {
                throw new Exception("Inventur " + stamm.abinummer.toString() + " nicht vorhanden.");
            }
        } finally {
            sql.close(resultSet);
        }
        DtaAbiBereich abiBereich = new DtaAbiBereich();
        stmt = "select " + abiBereich.getSelectString() + " from abibereich where " + stamm.getWhereString() + " and bernummer>?";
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
                        ResultSet invSet = sql.executeQuery(stmt, new Object[]{"", stamm.abinummer.toString()});
                        try {
                            if (invSet.next() == true) {
                                // dann dies aufheben, weil keine Änderung erfolgen kann
                                stmt = "update inventar set abinummer=? where " + stamm.getWhereString();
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
                        sql.executeUpdate(stmt, new Object[]{stamm.abinummer, templateRange[0], templateRange[1]});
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
                                    sql.executeUpdate(stmt, new Object[]{stamm.abinummer, d1.pKey});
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
                        stamm.getMandant(), stamm.getBucKr(), user, 0,
                        "Inventur " + stamm.abinummer.toString().trim() + " ist eröffnet.");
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
                    stamm.getMandant(), stamm.getBucKr(), user, 0,
                    "Inventur " + stamm.abinummer.toString().trim() + " wird gestartet.");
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
        stmt = "select " + raumListe.getSelectString() + " from raumliste where " + stamm.getWhereString() +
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
                            if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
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
                        stamm.getMandant(), stamm.getBucKr(), user, 0,
                        "Inventur " + stamm.abinummer.toString().trim() + " ist gestartet.");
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
                if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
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
                if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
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

	/**
	 * Builds result-list rows page by page: each call resumes after request.token and handles at
	 * most 10 inventory numbers. Response count 1 means call again with the returned token; 0
	 * means the count is finished.
	 */
	private void createErgebnisliste(final B3MessageQryRequest request, final B3MessageQryResponse response, final String workstationIdentifier) throws DatabaseException, FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		
		DtaAbiStammPKey sKey = (DtaAbiStammPKey)request.sKey;
		DtaAbiStammData dtaAbiStamm = new DtaAbiStammData();
		
		// An empty token marks the first page, so the start of the closing step is journalled only
		// once.
		if (request.token.isContentEmpty()) {
			journalWorker.add("ABISTAT", "ENDE", sKey.getMandant(), sKey.getBucKr(), workstationIdentifier, 0, "Zählung der Inventur " + sKey.abinummer.toString().trim() + " wird beendet.");
		}

		// inventurdata holen
		ResultSet rs = sql.executeQuery("select " + dtaAbiStamm.getSelectString() + " from abistamm where "+sKey.getWhereString(), new Object[] {sKey} );
		try {
			// If no abistamm row exists, dtaAbiStamm keeps its default content, which is what the
			// ersterf check reads later.
			if (rs.next()) {
				dtaAbiStamm.setContent(rs);
			}
		}
		finally {
			sql.close(rs);
		}
		
		// Bemerkungen aller Räume einlesen, um sie auch ins Ergebnis mitnehmen zu können
		Map<String, String> mapRaumbemerkungen = new TreeMap<>();
		DtaRaumListe dtaRaumliste = new DtaRaumListe();
		rs = sql.executeQuery("select "+dtaRaumliste.getSelectString()+" from raumliste where " + sKey.getWhereString()+" and bemerkung<>' ' and not bemerkung is null", new Object[] {sKey});
		try {
			while (rs.next()) {
				dtaRaumliste.setContent(rs);
				// The key is gang + building + floor + room, untrimmed. The lookup further down
				// builds it the same way from the ist room, so both must stay in step.
				mapRaumbemerkungen.put(dtaRaumliste.pKey.gangkey.gangnr.toString() + dtaRaumliste.pKey.gebaeude.toString() + dtaRaumliste.pKey.etage.toString() + dtaRaumliste.pKey.raum.toString(), dtaRaumliste.data.bemerkung.toString().trim());
			}
		}
		finally {
			sql.close(rs);
		}
		
		// vorher alle existierenden Fremdschlüssel holen!
		Map<String, Set<String>> invfremds = new TreeMap<>();
		// Foreign keys come from inventarfremd for the whole mandant plus from this inventory's
		// counting list. A set per key drops a number that appears in both.
		rs = sql.executeQuery("select nummer, fremdschluessel from inventarfremd where mandant=?", new Object[] {sKey.manHH.mandant} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String fremds = rs.getString(2);
				if (nummer != null && fremds != null) {
					Set<String> stringList = invfremds.get(fremds.trim());
					if (stringList == null) {
						stringList = new HashSet<String>();
						invfremds.put(fremds.trim(), stringList);
					}
					stringList.add(nummer.trim());
				}
			}
		}
		finally {
			sql.close(rs);
		}
		
		rs = sql.executeQuery("select nummer, fremdschluessel from zaehlliste where " + sKey.getWhereString(), new Object[] {sKey} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String fremds = rs.getString(2);
				if (nummer != null && fremds != null) {
					Set<String> stringList = invfremds.get(fremds.trim());
					if (stringList == null) {
						stringList = new HashSet<String>();
						invfremds.put(fremds.trim(), stringList);
					}
					stringList.add(nummer.trim());
				}
			}
		}
		finally {
			sql.close(rs);
		}
		
		User user = getUser(sKey.manHH.mandant.toString().trim(), workstationIdentifier);
		FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user);
		
		// Zähllisteneinträge, deren Ist- oder Sollraum abgeschlossen ist (Status 3), ab dem Token
		DtaZaehlListe dtaZaehlliste = new DtaZaehlListe();
		// DISTINCT is needed because the join matches on either the ist or the soll room, so one
		// counting row can meet two closed rooms. The sort by number groups all gangs of a number
		// together.
		rs = sql.executeQuery("select distinct " + dtaZaehlliste.getSelectString("z")
				+ " from zaehlliste z"
				+ " left join raumliste r on z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr"
				+ " and ((z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum) or (z.sollgebaeude=r.gebaeude and z.solletage=r.etage and z.sollraum=r.raum))"
				+ " where " + sKey.getWhereString("z") + " and r.status=3"
				+ " and z.nummer>?"
				+ " order by z.nummer, z.gangnr", new Object[] {sKey, B2Convert.fill(request.token.toString(), 30)} );
		String lastNum = null;
		String lastToken = null;
		DtaErgListe ergListeFirst = null;
		DtaErgListe ergListe999 = null;
		DtaErgListe ergListe000 = null;
		DtaInv dtaInv = null; // aus view
		boolean bisErstGleich = true;
		int durchlaeufe = 0;
		try {
			while (rs.next()) {
				dtaZaehlliste.setContent(rs);
				// The original number is captured before any substitution, so the next page
				// resumes after this row and not after the replacement number.
				String nummerToInsert = dtaZaehlliste.pKey.nummer.toInternalString(); // damit Tokenaufbau richtig geht!
				if (dtaZaehlliste.pKey.nummer.toString().startsWith("\\")) {
					// Ersatznummer: die erste Nummer mit gleichem Fremdschlüssel verwenden, die noch nicht in der Zählliste steht
					boolean useAlt = false;
					for (String nr: invfremds.get(dtaZaehlliste.data.fremdschluessel.toString().trim())) {
						// Other replacement numbers are never chosen.
						if (nr.startsWith("\\")) continue;
						DtaZaehlListePKey pKeyZ = new DtaZaehlListePKey();
						pKeyZ.copyFrom(dtaZaehlliste.pKey);
						pKeyZ.nummer.setContent(nr);
						ResultSet rsZ = sql.executeQuery("select count(*) from zaehlliste where " + pKeyZ.getWhereString(), new Object[] {pKeyZ} );
						try {
							// The first candidate not yet in the counting list wins. When several
							// qualify, the set's iteration order decides.
							if (rsZ.next() && rsZ.getInt(1) == 0) {
								// Den Eintrag benutzen. 
								dtaZaehlliste.pKey.nummer.setContent(nr);
								useAlt = true;
							}
						}
						finally {
							sql.close(rsZ);
						}
						if (useAlt) break;
					}
				}
				// Neue Inventarnummer: vorheriges Satzpaar schreiben und ein neues Satzpaar Soll/Ist anlegen
				if (!dtaZaehlliste.pKey.nummer.toInternalString().equals(lastNum)) {
					// Stopping before the counter increments means the 11th number is neither
					// processed nor put in the token, so the next call starts with it.
					if (durchlaeufe > 9) break; // nur max. 10 Nummern zurückgeben.
					durchlaeufe++;
					lastNum = dtaZaehlliste.pKey.nummer.toInternalString();
					// This writes the pair of the previous number. On the first number all
					// arguments are still null.
					insertSollIstSatz(user, ergListe000, ergListe999, ergListeFirst, dtaInv);
					// Sätze der Gänge 000 und 999 anlegen und Inventardaten ermitteln
					ergListe000 = new DtaErgListe();
					ergListe000.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
					ergListe000.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ergListe000.pKey.gangnr.setContent("000");
					ergListe999 = new DtaErgListe();
					ergListe999.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
					ergListe999.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ergListe999.pKey.gangnr.setContent("999");
					dtaInv = new DtaInv();
					dtaInv.pKey.manHH.copyFrom(dtaZaehlliste.pKey.gangkey.abikey.manHH);
					dtaInv.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ResultSet rsInv = sql.executeQuery("select " + dtaInv.getSelectString() + " from inventar_view" + " where mandant=? and nummer=?", new Object[] {ergListe000.pKey.abikey.manHH.mandant, ergListe000.pKey.nummer} );
					try {
						if (rsInv.next()) {
							dtaInv.setContent(rsInv);
						}
						else {
							// A null dtaInv means the number is unknown in the inventory view. The
							// checks below rely on that.
							dtaInv = null;
						}
					}
					finally {
						sql.close(rsInv);
					}
					ergListeFirst = null;
					bisErstGleich = true;
				}
				
				// alle Raumbemerkungen!
				String raumbemerkung = mapRaumbemerkungen.get(dtaZaehlliste.pKey.gangkey.gangnr.toString() + dtaZaehlliste.data.istgebaeude.toString() + dtaZaehlliste.data.istetage.toString() + dtaZaehlliste.data.istraum.toString());

				DtaErgListe dtaErgListe = new DtaErgListe();
				dtaErgListe.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
				dtaErgListe.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
				dtaErgListe.pKey.gangnr.copyFrom(dtaZaehlliste.pKey.gangkey.gangnr);
				
				dtaErgListe.data.fremdschluessel.copyFrom(dtaZaehlliste.data.fremdschluessel);
				dtaErgListe.data.bezeichnung.copyFrom(dtaZaehlliste.data.bezeichnung);
				dtaErgListe.data.gebaeude.copyFrom(dtaZaehlliste.data.istgebaeude);
				dtaErgListe.data.etage.copyFrom(dtaZaehlliste.data.istetage);
				dtaErgListe.data.raum.copyFrom(dtaZaehlliste.data.istraum);
				dtaErgListe.data.zaehlbemerkung1.copyFrom(dtaZaehlliste.data.bemerkung1);
				dtaErgListe.data.zaehlbemerkung2.copyFrom(dtaZaehlliste.data.bemerkung2);
				dtaErgListe.data.userid.copyFrom(dtaZaehlliste.data.userid);
				dtaErgListe.data.zeitstempel.copyFrom(dtaZaehlliste.data.zeitstempel);
				if (raumbemerkung != null) dtaErgListe.data.raumbemerkung.setContent(raumbemerkung);
				// An empty ist building with zero quantity gives "U". A set building with zero
				// quantity gives "A". Only the second branch copies quantity and the neu flag.
				if (dtaZaehlliste.data.istgebaeude.isContentEmpty() && dtaZaehlliste.data.istmenge.isContentZero()) {
					dtaErgListe.data.chkabgang.setContent("U");
					dtaErgListe.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
				}
				else {
					if (!dtaZaehlliste.data.istgebaeude.isContentEmpty() && dtaZaehlliste.data.istmenge.isContentZero()) dtaErgListe.data.chkabgang.setContent("A");
					dtaErgListe.data.menge.copyFrom(dtaZaehlliste.data.istmenge);
					dtaErgListe.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
					dtaErgListe.data.neu.copyFrom(dtaZaehlliste.data.neu);
				}
				
				// Sollsatz (Gang 000) mit den Solldaten füllen, solange er noch keine Menge hat
				if (ergListe000.data.menge.isContentZero()
						&& (
							// Soll- und Istmenge nicht 0
							(!dtaZaehlliste.data.sollmenge.isContentZero() && !dtaZaehlliste.data.istmenge.isContentZero())
						||	// Satz in zaehlliste ein neu
							!dtaZaehlliste.data.neu.isContentEmpty()
							))
				{
					// Only a row with a quantity fills the soll record. Once its quantity is
					// non-zero, later rows of the number leave it alone.
					if (dtaInv != null) {
						ergListe000.data.bezeichnung.copyFrom(dtaInv.data.bez);
						ergListe000.data.fremdschluessel.copyFrom(dtaInv.data.fremdschluessel);
					}
					else ergListe000.data.bezeichnung.copyFrom(dtaZaehlliste.data.bezeichnung);
					ergListe000.data.gebaeude.copyFrom(dtaZaehlliste.data.sollgebaeude);
					ergListe000.data.etage.copyFrom(dtaZaehlliste.data.solletage);
					ergListe000.data.raum.copyFrom(dtaZaehlliste.data.sollraum);
					ergListe000.data.menge.copyFrom(dtaZaehlliste.data.sollmenge);
					ergListe000.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
				}
				
				// Only rows of known inventory that are not marked neu are reconciled with
				// inventartmp.
				if (dtaInv != null && dtaErgListe.data.neu.isContentEmpty()) {
					// Satz in inventartmp mit den Inventardaten abgleichen
					DtaInvTmp dtaInvTmp = new DtaInvTmp();
					dtaInvTmp.pKey.gangkey.abikey.copyFrom(dtaErgListe.pKey.abikey);
					dtaInvTmp.pKey.gangkey.gangnr.copyFrom(dtaErgListe.pKey.gangnr);
					dtaInvTmp.pKey.nummer.copyFrom(dtaErgListe.pKey.nummer);
					ResultSet rsInvTmp = sql.executeQuery("select " + dtaInvTmp.getSelectString() + " from inventartmp where " + dtaInvTmp.pKey.getWhereString(), new Object[] {dtaInvTmp.pKey} );
					try {
						if (rsInvTmp.next()) {
							dtaInvTmp.setContent(rsInvTmp);
							ergListe000.data.fremdschluessel.copyFrom(dtaInv.data.fremdschluessel);
							ergListe000.data.bezeichnung.copyFrom(dtaInv.data.bez);
							if (!dtaInvTmp.data.kzAbgang.isContentEmpty()) dtaErgListe.data.grundabgang.copyFrom(dtaInvTmp.data.grundabgang);
							
							Map<String, FreeItem> fiMapVon = getFiMap(dtaInv.pKey.manHH, dtaInv.data.hauptTyp, dtaInv.data.unterTyp, null);
							FreeItem.xmlStringToFreeItems(dtaInv.data.freeItemsData.toString(), fiMapVon);
							Map<String, FreeItem> fiMapNach = B2Utils.deepCopyMap(getFiMap(dtaInvTmp.pKey.gangkey.abikey.manHH, dtaInvTmp.data.hauptTyp, dtaInvTmp.data.unterTyp, null));
							FreeItem.xmlStringToFreeItems(dtaInvTmp.data.freeItemsData.toString(), fiMapNach);
							// Werte uebernehmen wenn keine Laptopsyncfelder
							for (FreeItem fi: fiMapVon.values()) {
								// Laptop sync fields keep their inventartmp values. All other
								// fields take the inventory value, then formulas are recomputed
								// over the merged set.
								if (fi.isLaptopSyncfeld()) continue;
								FreeItem fiNach = fiMapNach.get(fi.getName());
								if (fiNach != null) {
									fiNach.setStringValue(fi.getStringValue());
								}
							}

							DtaInv dtaInv1 = new DtaInv();
							dtaInv1.pKey.copyFrom(dtaInv.pKey);
							// Formulas run against the inventory key combined with the inventartmp
							// data.
							dtaInv1.data.copyFrom(dtaInvTmp.data);
							FormelParser formelParser = new FormelParser();
							formelParser.init(fiMapNach, formelFunctions.setInv(dtaInv1));
							formelParser.computeAllFormeln(false);

							Map<String, DtaRubrik> dtaRubrikMap = getRubrikMap(dtaInvTmp.pKey.gangkey.abikey.manHH);
							dtaInvTmp.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(fiMapNach, dtaRubrikMap));
							
							dtaInvTmp.data.applid.copyFrom(dtaInv.data.applid);
							dtaInvTmp.data.anlkey.copyFrom(dtaInv.data.anlkey);
							dtaInvTmp.data.noaAnlBu.copyFrom(dtaInv.data.noaAnlBu);
							dtaInvTmp.data.iskoppelnummer.copyFrom(dtaInv.data.iskoppelnummer);
							dtaInvTmp.data.batchnum.copyFrom(dtaInv.data.batchnum);
							sql.executeUpdate("update inventartmp set " + dtaInvTmp.data.getUpdateString() + " where "+dtaInvTmp.pKey.getWhereString(), new Object[] {dtaInvTmp.data, dtaInvTmp.pKey});
						}
					}
					finally {
						sql.close(rsInvTmp);
					}
				}
				
				// Every counting row is written, whether or not it ends up as the proposal.
				sql.executeUpdate("insert into ergebnisliste " + dtaErgListe.getInsertString(), new Object[] {dtaErgListe});

				// Inventarsatz gehört zu einer anderen Inventur
				if (bisErstGleich && dtaInv != null && !dtaInv.data.abinummer.isContentEqual(dtaZaehlliste.pKey.gangkey.abikey.abinummer)) {
					bisErstGleich = false;
					ergListeFirst = null;
				}
				if (dtaInv == null && dtaErgListe.data.neu.isContentEmpty()) {
					// Unbekannte Nummer
					bisErstGleich = false;
					ergListeFirst = null;
				}
				// With ersterf set, the first row is taken without comparing it to the soll
				// record. Otherwise a row must equal the soll record to stay a candidate.
				if (bisErstGleich && ((dtaAbiStamm.ersterf.isTrue() && ergListeFirst == null) || isZaehlEqualSoll(dtaErgListe, ergListe000))) {
					// das erste Mal wird immer das Ergebnis genommen
					if (ergListeFirst == null) ergListeFirst = dtaErgListe;
				}
				else {
					bisErstGleich = false;
					ergListeFirst = null;
				}

				if (bisErstGleich) {
					if (!dtaZaehlliste.data.bemerkung1.isContentEmpty() || !dtaZaehlliste.data.bemerkung2.isContentEmpty()) {
						// Bemerkungen: nicht für Vorschlag
						bisErstGleich = false;
						ergListeFirst = null;
					}
				}

				if (bisErstGleich) {
					if (!dtaZaehlliste.data.fremdschluessel.isContentEmpty()) {
						Set<String> fremdList = invfremds.get(dtaZaehlliste.data.fremdschluessel.toString().trim());
						// More than one number under this foreign key, from inventarfremd or the
						// counting list, makes the key ambiguous.
						if (fremdList != null && fremdList.size() > 1) {
							// Fremdschluessel nicht einmalig
							bisErstGleich = false;
							ergListeFirst = null;
						}
						else {
							if (dtaInv != null && !dtaInv.data.fremdschluessel.isContentEqual(dtaZaehlliste.data.fremdschluessel)) {
								// Fremdschluessel abweichend
								bisErstGleich = false;
								ergListeFirst = null;
							}
						}
					}
					else {
						if (dtaInv != null && !dtaInv.data.fremdschluessel.isContentEqual(dtaZaehlliste.data.fremdschluessel)) {
							// Fremdschluessel abweichend
							bisErstGleich = false;
							ergListeFirst = null;
						}
					}
				}
				
				if (bisErstGleich) {
					if (dtaInv != null && !dtaZaehlliste.data.bezeichnung.isContentEqual(dtaInv.data.bez)) {
						bisErstGleich = false;
						ergListeFirst = null;
					}
				}
				
				// Token ist die ursprüngliche Nummer des Zähllisteneintrags
				lastToken = nummerToInsert;
			}
			// Writes the pair of the last number, including when the loop stopped at the page
			// limit.
			insertSollIstSatz(user, ergListe000, ergListe999, ergListeFirst, dtaInv);
			// With no rows, ergListe000 stays null and the response token is left as it is.
			if (ergListe000 != null) {
				response.token.setContent(lastToken);
			}
			// bei verarbeiteten Sätzen eine 1 zurückgeben, damit der Aufrufer weitermachen kann
			response.count.setContent(durchlaeufe > 0 ? 1 : 0); 
			DtaCountData countData = (DtaCountData) response.getZeile(0);
			countData.count.setContent(durchlaeufe);
			if (response.count.getContent()==0) {
				// Ende der Neuberechnung                                                                                                                      
				journalWorker.add("ABISTAT", "ENDE", sKey.getMandant(), sKey.getBucKr(), workstationIdentifier, 0, "Zählung der Inventur " + sKey.abinummer.toString().trim() + " ist beendet.");
			}
		}
		finally {
			sql.close(rs);
		}
	}

	/**
	 * Ermittelt die Nachbemerkungen der Sollsätze (Gang 000) der Ergebnisliste mit einer Nummer größer als lastNum.
	 */
	private Map<String, String> getNachBemerkungen(final DtaAbiStammPKey dtaAbiStammKey, final String lastNum) throws SQLException {
		Map<String, String> result = new TreeMap<>();
		// Only soll records (gang 000) after lastNum are read. Results are keyed by trimmed
		// number, and blank remarks are left out.
		ResultSet rs = sql.executeQuery("select nummer, nachbemerkung from ergebnisliste where " + dtaAbiStammKey.getWhereString() + " and gangnr=? and nummer>?", new Object[] {dtaAbiStammKey, "000", lastNum} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String nachbem = rs.getString(2);
				if (nachbem != null) {
					nachbem = nachbem.trim();
					if (!nachbem.trim().isEmpty())
						result.put(nummer.trim(), nachbem);
				}
			}
		}
		finally {
			sql.close(rs);
		}
		return result;
	}

	/*
	 * Programmteil für die Anwendung KAI
	 */
    /**
     * Transfers the selected rows of the result list into inventar in pages of at most 50. Only
     * the first call (empty token) runs the checks for the maximum count, already existing numbers
     * and duplicate foreign keys.
     */
    private void writeErgebnisse(B3MessageQryRequest req, B3MessageQryResponse rsp, String userid) throws Exception {
		B2Protocol.getInstance().startTimer(Level.SEVERE, "writeergebnisse");
		try {
	        DtaAbiStammPKey aKey=(DtaAbiStammPKey)req.sKey;
			ResultSet rs = null, rs2 = null;

			// wird die Inventur beendet, so darf die maximale Anzahl Inventare
			// durch die neu erfassten Anlagen nicht überschritten werden
			if (req.token.isContentEmpty()) {
				// Written once, at the start of the first call of a completion run.
				journalWorker.add("ABISTAT", "ENDE", aKey.getMandant(), aKey.getBucKr(), userid, 0, "Inventur " + aKey.abinummer.toString().trim() + " wird fertiggestellt.");
				rs = sql.executeQuery("select count(*) from ergebnisliste where "
						+ aKey.getWhereString() + " and gangnr='999' and neu='X'",
						aKey);
				int anz = 0;
				try {
					if (rs.next())
						anz = rs.getInt(1);
				} finally {
					sql.close(rs);
				}
				if (anz > 0) {
					int[] anzInv = getMaxInventarCount(aKey.getMandant().trim());
					// The check applies only when two values come back: anzInv[0] plus the new
					// entries must not exceed anzInv[1]. For example, 95 + 10 > 100 is rejected.
					if (anzInv.length == 2 && anzInv[0] + anz > anzInv[1]) {
						throw new Exception("Maximale Anzahl Inventare ("
								+ anzInv[1] + ") erreicht.");
					}
				}
			}

			List<String> inventarReklamationen = new ArrayList<String>();
			// wird die Inventur beendet, so darf sie keine neu erfassten Anlagen
			// enthalten, die es schon gibt
			if (req.token.isContentEmpty()) {
				DtaInvPKey invKey = new DtaInvPKey();
				rs = sql.executeQuery(
						"select "
								+ invKey.getSelectString("i")
								+ " from ergebnisliste e left join inventar i on e.mandant=i.mandant and e.nummer=i.nummer where "
								+ aKey.getWhereString("e")
								+ " and e.gangnr='999' and e.chkfertig='X' and e.neu='X' and not i.nummer is null",
						aKey);
				try {
					while (rs.next()) {
						invKey.setContent(rs);
						inventarReklamationen.add(invKey.nummer.toString());

						// Each new entry that already exists is deselected and its gang 999
						// location is cleared before the exception below is thrown, so every
						// affected entry is reset, not only the first.
						if (sql.executeUpdate(
								"update ergebnisliste set chkfertig=' ', chkauswahl=' ' where " + aKey.getWhereString() +" and nummer=?",
								aKey, invKey.nummer) == 0)
							throw new Exception("Fehler beim Beenden der Inventur.");

						if (sql.executeUpdate(
								"update ergebnisliste set gebaeude=?, etage=?, raum=?, menge=0, userid=?, zeitstempel=? where "+aKey.getWhereString()+" and gangnr='999' and nummer=?",
								"", "", "", "", "", aKey, invKey.nummer) == 0)
							throw new Exception("Fehler beim Beenden der Inventur.");
					}
				} finally {
					sql.close(rs);
				}
			}

			if (inventarReklamationen.size() > 0) {
				StringBuffer buffer = new StringBuffer();
				if (inventarReklamationen.size() == 1)
					buffer.append("Das neu erfasste Inventar " + inventarReklamationen.get(0) + " ist bereits vorhanden.");
				else {
					buffer.append(new Integer(inventarReklamationen.size()).toString()
							+ " neu erfasste Inventare sind bereits vorhanden:\n\n");
					// At most five numbers are listed. With 8 duplicates, 5 are listed followed by
					// " und 3 weitere...".
					for (int i = 0; i < 5; i++)
						if (i < inventarReklamationen.size())
							buffer.append(inventarReklamationen.get(i) + "\n");
					if (inventarReklamationen.size() > 5)
						buffer.append(" und " + (inventarReklamationen.size() - 5)
								+ " weitere...");
				}
				buffer.append("\n");
				throw new Exception(buffer.toString());
			}

			// wird die Inventur beendet, so dürfen die Fremdschlüssel nicht mehrfach
			// vorkommen
			if (req.token.isContentEmpty()) {
				// Empty foreign keys are stored as 50 blanks and are excluded by this comparison.
				// The first duplicate found aborts the call.
				rs = sql.executeQuery(
						"select fremdschluessel, count(*) from ergebnisliste where "
								+ aKey.getWhereString()
								+ " and gangnr='999' and chkignore=' '"
								+ " and fremdschluessel<>? group by fremdschluessel",
						aKey, B2Convert.fill("", 50));
				try {
					while (rs.next()) {
						String fs = rs.getString(1);
						int count = rs.getInt(2);
						if (count > 1) {
							DtaErgListePKey eKey = new DtaErgListePKey();
							rs2 = sql
									.executeQuery(
											"select "
													+ eKey.getSelectString()
													+ " from ergebnisliste where "
													+ aKey.getWhereString()
													+ " and gangnr='999' and chkignore=' '"
													+ " and fremdschluessel=?", aKey, fs);
							try {
								if (rs2.next()) {
									eKey.setContent(rs2);
									throw new Exception("Inventar "
											+ eKey.gangnr.toString() + "/"
											+ eKey.nummer.toString().trim()
											+ ": Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
								} else
									throw new Exception("Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
							} finally {
								sql.close(rs2);
							}
						}
					}
				} finally {
					sql.close(rs);
				}

				// A foreign key that inventarfremd already assigns to a different number also
				// counts as a duplicate. Every grouped row has a count of at least 1.
				rs = sql.executeQuery(
						"select i.nummer, i.fremdschluessel, count(*) from inventarfremd i join ergebnisliste e on i.mandant=e.mandant and i.fremdschluessel=e.fremdschluessel and "
								+ "e.gangnr='999' and chkignore=' '"
								+ " and i.nummer<>e.nummer where "
								+ aKey.getWhereString("e") + " group by i.nummer, i.fremdschluessel",
						aKey);
				try {
					while (rs.next()) {
						String fs = rs.getString(2);
						int count = rs.getInt(3);
						if (count > 0) {
							DtaErgListePKey eKey = new DtaErgListePKey();
							rs2 = sql
									.executeQuery(
											"select "
													+ eKey.getSelectString()
													+ " from ergebnisliste where "
													+ aKey.getWhereString()
													+ " and gangnr='999' and chkignore=' '"
													+ " and fremdschluessel=?", aKey, fs);
							try {
								if (rs2.next()) {
									eKey.setContent(rs2);
									throw new Exception("Inventar "
											+ eKey.gangnr.toString() + "/"
											+ eKey.nummer.toString().trim()
											+ ": Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
								} else
									throw new Exception("Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
							} finally {
								sql.close(rs2);
							}
						}
					}
				} finally {
					sql.close(rs);
				}
			}

			// Bemerkungen nach Reklamation ermitteln
			Map<String, String> nachMap = getNachBemerkungen(aKey, B2Convert.fill(req.token.toString(),30));

			User user = getUser(aKey.manHH.mandant.toString().trim(), userid);

			// nun alle ausgewählten Ergebnisse übernehmen
	        DtaErgListe eData=new DtaErgListe();
			rs = sql.executeQuery(
					"select "
							+ eData.getSelectString()
							+ " from ergebnisliste where "
							+ aKey.getWhereString()
							+ " and chkauswahl='X' and chkignore=' '"
							+ " and nummer>? order by nummer, gangnr", aKey, B2Convert.fill(req.token.toString(),30));
			int rec=0;
			try {
				while (rs.next()) {
					// The counter reaches 51 when a 51st row exists; the loop then stops before
					// setContent, so eData still holds the 50th row and the token below names the
					// last row actually written.
					rec++;
					// höchstens 50 Sätze pro Aufruf
					if (rec>50)
						break;
	                eData.setContent(rs);

					DtaInvTmp itData = new DtaInvTmp();
					itData.pKey.gangkey.abikey.copyFrom(eData.pKey.abikey);
					itData.pKey.gangkey.gangnr.copyFrom(eData.pKey.gangnr);
					itData.pKey.nummer.copyFrom(eData.pKey.nummer);
					ResultSet rsIT = sql.executeQuery(
							"select " + itData.data.getSelectString()
									+ " from inventartmp where "
									+ itData.pKey.getWhereString(), itData.pKey);
					try {
						DtaInv iData = new DtaInv();
						iData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
						iData.pKey.nummer.copyFrom(eData.pKey.nummer);
						ResultSet rsInv = sql.executeQuery("select " + iData.data.getSelectString()+" from inventar_view where "+iData.pKey.getWhereString(), iData.pKey);
						try {
							DtaInv mData=new DtaInv();
							mData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
							mData.pKey.nummer.copyFrom(eData.pKey.nummer);
							// Master data, free items and the photo are taken over only when a
							// temporary record exists for this gang and number.
							boolean zugang = rsIT.next();
							if (zugang)
								itData.data.setContent(rsIT);

				            DtaInvFotoTmp fotoItData=new DtaInvFotoTmp();
				            fotoItData.pKey.copyFrom(itData.pKey);
				            boolean withFoto=false, hasPhoto=false;
				            ResultSet rsFotoTmp = sql.executeQuery("select " + fotoItData.data.getSelectString()
				            		+ " from inventarfototmp where "
				            		+ fotoItData.pKey.getWhereString(), fotoItData.pKey);
				            try {
				            	withFoto=rsFotoTmp.next();
				            	if (withFoto) {
				            		byte[] photo=rsFotoTmp.getBytes(1);
				            		// A row with a null or empty image counts as no new photo.
				            		if (photo != null && photo.length > 0) {
					            		fotoItData.data.daten.setByteContent(photo);
					            		hasPhoto=true;
				            		}
				            	}
	        				} finally {
	        					sql.close(rsFotoTmp);
	        				}

							// If the number already exists in inventar_view, the record is
							// updated; otherwise a new one is inserted.
							boolean update=rsInv.next();
							if (update) {
								iData.data.setContent(rsInv);
								mData.data.copyFrom(iData.data);
			            	}
			            	mData.data.kzAbgang.copyFrom(eData.data.chkabgang);
							// With "U" only kzAbgang is taken from the list. Foreign key,
							// location, quantity and disposal data stay as they are.
							if (!eData.data.chkabgang.toString().equals("U")) {
								mData.data.fremdschluessel.copyFrom(eData.data.fremdschluessel);
								if (eData.data.chkabgang.toString().equals("A")) {
									// ohne Standort wird der Standort aus Gang 000 übernommen
									if (eData.data.gebaeude.isContentEmpty()) {
										DtaErgListe e2Data=new DtaErgListe();
										e2Data.copyFrom(eData);
										e2Data.pKey.gangnr.setContent("000");
										ResultSet rs3 = sql.executeQuery("select " + e2Data.getSelectString()+" from ergebnisliste where "+e2Data.pKey.getWhereString(), e2Data.pKey);
										try {
											if (rs3.next()) {
												e2Data.setContent(rs3);
												eData.data.gebaeude.copyFrom(e2Data.data.gebaeude);
												eData.data.etage.copyFrom(e2Data.data.etage);
												eData.data.raum.copyFrom(e2Data.data.raum);
											}
										} finally {
											sql.close(rs3);
										}
									}
									// Disposal is dated today unless the temporary record brings
									// its own reason; in that case its date is used when it is
									// set.
									mData.data.datumAbgang.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
									if (itData.data.grundabgang.isContentEmpty())
										mData.data.grundabgang.setContent("Abgang durch Inventur "+eData.pKey.abikey.abinummer.toString());
									else {
										mData.data.grundabgang.copyFrom(itData.data.grundabgang);
										if (!itData.data.datumAbgang.isContentEmpty())
											mData.data.datumAbgang.copyFrom(itData.data.datumAbgang);
									}
								} else if (eData.data.chkabgang.isContentEmpty()) {
									mData.data.datumAbgang.setContent("");
									mData.data.grundabgang.setContent("");
								} else {
									mData.data.datumAbgang.setContent("");
									mData.data.grundabgang.copyFrom(itData.data.grundabgang);
								}
			            		mData.data.gebaeude.copyFrom(eData.data.gebaeude);
			            		mData.data.etage.copyFrom(eData.data.etage);
			            		mData.data.raum.copyFrom(eData.data.raum);
		            			// For a disposal the stored quantity and unit are kept.
		            			if (!eData.data.chkabgang.toString().equals("A")) {
		            				mData.data.menge.copyFrom(eData.data.menge);
		            				mData.data.einheit.copyFrom(eData.data.einheit);
		            			}
								if (zugang) {
									mData.data.hauptTyp.copyFrom(itData.data.hauptTyp);
									mData.data.unterTyp.copyFrom(itData.data.unterTyp);
									mData.data.orgEinheit.copyFrom(itData.data.orgEinheit);
									mData.data.bereich.copyFrom(itData.data.bereich);
									mData.data.invMuster.copyFrom(itData.data.invMuster);
									mData.data.bez.copyFrom(itData.data.bez);
									mData.data.beschreib.copyFrom(itData.data.beschreib);
									mData.data.datumZugang.copyFrom(itData.data.datumZugang);
									mData.data.noaAnlBu.copyFrom(itData.data.noaAnlBu);
									mData.data.applid.copyFrom(itData.data.applid);
									mData.data.anlkey.copyFrom(itData.data.anlkey);
									mData.data.batchnum.copyFrom(itData.data.batchnum);
									mData.data.iskoppelnummer.copyFrom(itData.data.iskoppelnummer);
									// FreeItems zusammenbacken
									Map<String, FreeItem> fiMapTarget=getFiMap(mData.pKey.manHH, mData.data.hauptTyp, mData.data.unterTyp, null);
									// erzeugen mit Default-Werten laut Anlagentyp
									FreeItem.xmlStringToFreeItems(mData.data.freeItemsData.toString(), fiMapTarget);
									// The source starts from the same defaults and is then
									// overlaid with the temporary data. Its values are copied back
									// by name, so fields missing in the temporary data keep their
									// defaults.
									Map<String, FreeItem> fiMapSource=B2Utils.deepCopyMap(fiMapTarget);
									// mit Daten aus itData ergänzen
									FreeItem.xmlStringToFreeItems(itData.data.freeItemsData.toString(), fiMapSource);
									for (FreeItem fiS : fiMapSource.values()) {
										FreeItem fiT=fiMapTarget.get(fiS.getName());
										fiT.setStringValue(fiS.getStringValue());
									}
									// als XML in mData stopfen
									Map<String, DtaRubrik> rubrikMap = getRubrikMap(mData.pKey.manHH);
									mData.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(fiMapTarget, rubrikMap));

									mData.data.withFoto.setContent(hasPhoto);
								}
							}
							mData.data.datumLetzteInventur.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
							updateFormelFelder(user, mData.pKey, mData.data, null, true);
							updateSuchFelder(mData.pKey, mData.data);
							// The foreign key is written separately by
							// insertOrUpdateFremdschluessel after the update or insert.
							mData.data.fremdschluessel.setDbFieldName(null);
							if (update) {
								// Date and user of the status change are set only when kzAbgang
								// actually changes.
								if (!iData.data.kzAbgang.isContentEqual(mData.data.kzAbgang)) {
									mData.data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
									mData.data.useridStatusAenderung.fromExternalString(user.getUserid());
								}
								Inventar inventar = (Inventar) PojoConverter.convertToPojo(mData, new Inventar());
								try {
									// Errors from this service are only logged; the inventory
									// update continues.
									serviceProvider.getAnlagenService().verschrottung(user, inventar);
								}
								catch (ServiceException e) {
									B2Protocol.getInstance().printError(e);
								}

								// History is written only when exactly one row was changed.
								if (sql.executeUpdate(
										"update inventar set "
												+ mData.data.getUpdateString()
												+ " where "
												+ mData.pKey.getWhereString(),
										mData.data, mData.pKey) == 1) {
									// Historie
									writeHistorie("IUPI", null, mData.pKey, mData.data, iData.data,user,
											"Inventur " + eData.pKey.abikey.abinummer.toString(),
											eData.data.zaehlbemerkung1.toString(),
											eData.data.zaehlbemerkung2.toString(),
											nachMap.get(eData.pKey.nummer.toString().trim()));
								}

								insertOrUpdateFremdschluessel("IUPD", mData.pKey, mData.data);
							} else {
								mData.data.datumErfassung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
								if (sql.executeUpdate(
										"insert into inventar "
												+ mData.getInsertString(),
										mData) == 1) {
									// Historie
									writeHistorie("IWRI", null, mData.pKey, mData.data, null,user,
											"Inventur " + eData.pKey.abikey.abinummer.toString(),
											eData.data.zaehlbemerkung1.toString(),
											eData.data.zaehlbemerkung2.toString(),
											nachMap.get(eData.pKey.nummer.toString().trim()));
								}

								insertOrUpdateFremdschluessel("IWRT", mData.pKey, mData.data);
							}

							// Bilder behandeln
							if (zugang) {
								DtaInvFoto itfData=new DtaInvFoto();
								itfData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
								itfData.pKey.nummer.copyFrom(eData.pKey.nummer);
								// existiert schon ein Bild zu der Inventarnummer?
								ResultSet rsF = sql.executeQuery("select " + itfData.data.getSelectString()
										+ " from inventarfoto where "
										+ itfData.pKey.getWhereString(), itfData.pKey);
								boolean zugangFoto = rsF.next();
								try {
									DtaInvFoto mfData=new DtaInvFoto();
									mfData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
									mfData.pKey.nummer.copyFrom(eData.pKey.nummer);
									if (zugangFoto) {
										byte[] bytes=rsF.getBytes(1);
										itfData.data.daten.setByteContent(bytes);
										mfData.data.copyFrom(itfData.data);
										// A stored photo with no bytes is treated as absent.
										zugangFoto = bytes != null && bytes.length > 0;
									}
									// With "U" the stored photo is kept, so an update rewrites the
									// same bytes.
									if (!eData.data.chkabgang.toString().equals("U") && hasPhoto)
										mfData.data.copyFrom(fotoItData.data);
									// Stored and new photo: update. Stored only: delete. New only:
									// insert. Neither: nothing is written.
									if (zugangFoto && hasPhoto) {
						        		sql.executeUpdate("update inventarfoto set "
						        					+ mfData.data.getUpdateString()
													+ " where "
													+ mfData.pKey.getWhereString(), mfData.data.daten.getByteContent(), mfData.pKey);
										writeHistorie("FERT", mfData.pKey, userid, "Foto wurde geändert.");
									} else {
										if (zugangFoto) {
											sql.executeUpdate("delete from inventarfoto where "
													+ mfData.pKey.getWhereString(), mfData.pKey);
											writeHistorie("FERT", mfData.pKey, userid, "Foto wurde gelöscht.");
										} else if (hasPhoto) {
											sql.executeUpdate("insert into inventarfoto "+ mfData.getInsertString(), mfData.pKey, mfData.data.daten.getByteContent());
											writeHistorie("FERT", mfData.pKey, userid, "Foto wurde eingefügt.");
										}
									}
								} finally {
									sql.close(rsF);
								}
							}
						} finally {
							sql.close(rsInv);
						}
					} finally {
						sql.close(rsIT);
					}
				}

				// in der Antwort wird die zuletzt bearbeitete Inventarnummer gesetzt;
				// count 0 bedeutet, dass nichts mehr zu bearbeiten ist
				rsp.token.setContent( eData.pKey.nummer.toString() );
				// count is 1 as long as rows were processed; the client keeps calling until it
				// receives 0, which also writes the final journal entry.
				rsp.count.setContent( rec > 0 ? 1 : 0 );
				DtaCountData cData = (DtaCountData)rsp.getZeile(0);
				cData.count.setContent(rec);

				if (rsp.count.getContent() == 0) {
					journalWorker.add("ABISTAT", "ENDE", aKey.getMandant(), aKey.getBucKr(), userid, 0, "Inventur " + aKey.abinummer.toString().trim() + " ist fertiggestellt.");
				}
			} finally {
				sql.close(rs);
			}
		} finally {
			// The timer is stopped even when a check or a write throws.
			B2Protocol.getInstance().stopTimer(Level.SEVERE, "writeergebnisse");
		}
	}

	/**
     * Checken, ob die übergebenen Gebäudedaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkGebaeudeAgainstAbiBereich(DtaGebaeudePKey data) throws SQLException {
        // Only manHH and gebaeude are set, so every area in this building, whatever its floor,
        // room, type or org, counts as overlapping.
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.manHH);
        temp.data.gebaeude.copyFrom(data.gebaeude);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }

	/**
     * Checken, ob die übergebenen Etagendaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkEtageAgainstAbiBereich(DtaEtagePKey data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.gebaeudeKey.manHH);
        temp.data.gebaeude.copyFrom(data.gebaeudeKey.gebaeude);
        temp.data.etage.copyFrom(data.etage);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }

	/**
     * Checken, ob die übergebenen Raumdaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkRaumAgainstAbiBereich(DtaRaumPKey data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.etageKey.gebaeudeKey.manHH);
        temp.data.gebaeude.copyFrom(data.etageKey.gebaeudeKey.gebaeude);
        temp.data.etage.copyFrom(data.etageKey.etage);
        temp.data.raum.copyFrom(data.raum);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }

    /**
     * Checken, ob das übergebene Gerät in anderem ABINR-Bericht als diesem bereits vorkommt.
     * @param key
     * @param data
     * @return null, wenn das Gerät noch nicht in einem anderen Bericht enthalten ist, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkInventarAgainstAbiBereich(DtaInvPKey key, DtaInvData data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(key.manHH);
        temp.data.orgeinheit.copyFrom(data.orgEinheit);
        temp.data.bereich.copyFrom(data.bereich);
        temp.data.gebaeude.copyFrom(data.gebaeude);
        temp.data.etage.copyFrom(data.etage);
        temp.data.raum.copyFrom(data.raum);
        temp.data.hauptTyp.copyFrom(data.hauptTyp);
        temp.data.unterTyp.copyFrom(data.unterTyp);
        // doGebaeude false gives no Buchungskreis prefix and the other variant of the
        // Buchungskreis clause.
        return uniqueAbiBereiche(temp.pKey, temp.data, false, false);
    }

    /**
     * Sucht den ersten anderen ABI-Bereich, dessen Ort, Typ und Organisationseinheit sich mit den übergebenen Daten überschneiden.
     * @return null, wenn keiner gefunden wurde, sonst dessen ABI-Nummer (bei doGebaeude und abweichendem Buchungskreis mit vorangestelltem Buchungskreis)
     */
    private String uniqueAbiBereiche(DtaAbiBereichPKey key, DtaAbiBereichData data, boolean doGebaeude, boolean doGesamt) throws SQLException {
        DtaAbiBereich compare = new DtaAbiBereich();
        String bukr = null;
        String where = doGebaeude?Methods.getBucKrWhere("b", key.getBucKr(), false, true):Methods.getBucKrWhere("b", key.getBucKr(), false, false);

        String r = null;
        String s = doGesamt?"":"and s.status>0";
        // The record itself is excluded by abinummer and bernummer. abistamm rows without an
        // abibereich join with NULLs, so not(...) is not true and they drop out as well. Only
        // status up to 3 is searched, and status 0 also drops out unless doGesamt.
        ResultSet rs = sql.executeQuery("select " + compare.getSelectString("b") +
        		" from abistamm s left join abibereich b on s.mandant=b.mandant and s.haushalt=b.haushalt and s.abinummer=b.abinummer "+
        		" where s.mandant=? "+where+" and not(b.abinummer=? and b.bernummer=?) and s.status<=3 "+s+" order by b.haushalt, b.gebaeude, b.etage, b.raum",
        		key.abistammPKey.manHH.mandant, key.abistammPKey.abinummer, key.bernummer);
        try {
            // r is null whenever an iteration starts, because any hit breaks out, so each row is
            // judged fresh by the location, type and org filters.
            while(rs.next()) {
                compare.setContent(rs);

                bukr = compare.pKey.getBucKr();

                // An identical area counts as a location hit, but the type and org checks below
                // can still reset r to null.
                if(compare.isContentEqual(data)) {
                	r = compare.pKey.abistammPKey.abinummer.toString();
                } else {
                	// An empty building on either side matches any location. Different buildings
                	// leave r null, and the row is rejected.
                	if (!compare.data.gebaeude.isContentEmpty() && !data.gebaeude.isContentEmpty()) {
                		// gebaeude vorhanden
                    	if (compare.data.gebaeude.isContentEqual(data.gebaeude)) {
                    		// The coarser entry covers the finer one. A missing floor covers every
                    		// floor of the building, and a missing room every room of the floor.
                    		if (compare.data.etage.isContentEmpty() || data.etage.isContentEmpty()) {
                        		r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                        		if (compare.data.etage.isContentEqual(data.etage)) {
                            		if (compare.data.raum.isContentEmpty() || data.raum.isContentEmpty()) {
                                		r = compare.pKey.abistammPKey.abinummer.toString();
                            		} else {
                                		if (compare.data.raum.isContentEqual(data.raum)) {
                                    		r = compare.pKey.abistammPKey.abinummer.toString();
                                		}
                            		}
                        		}
                    		}
                    	}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
                }

            	// The type filter runs only after a location hit. An empty hauptTyp on either side
            	// matches any type, and an empty unterTyp matches any subtype of the same
            	// hauptTyp.
            	if (r != null) {
                	if (!compare.data.hauptTyp.isContentEmpty() && !data.hauptTyp.isContentEmpty()) {
                		// hauptTyp vorhanden
                    	if (compare.data.hauptTyp.isContentEqual(data.hauptTyp)) {
                    		if (compare.data.unterTyp.isContentEmpty() || data.unterTyp.isContentEmpty()) {
                        		r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                    			if (compare.data.unterTyp.isContentEqual(data.unterTyp)) {
                            		r = compare.pKey.abistammPKey.abinummer.toString();
                    			} else {
                    				r=null;
                    			}
                    		}
                    	} else {
                    		r=null;
                    	}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
            	}

            	// Same rule as for types, applied to orgeinheit and bereich.
            	if (r != null) {
                	if (!compare.data.orgeinheit.isContentEmpty() && !data.orgeinheit.isContentEmpty()) {
                		// org vorhanden
                		if (compare.data.orgeinheit.isContentEqual(data.orgeinheit)) {
                    		if (compare.data.bereich.isContentEmpty() || data.bereich.isContentEmpty()) {
                    			r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                    			if (compare.data.bereich.isContentEqual(data.bereich)) {
                    				r = compare.pKey.abistammPKey.abinummer.toString();
                    			} else {
                    				r = null;
                    			}
                    		}
                		} else {
                			r = null;
                		}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
            	} 

            	// The first hit in the order haushalt, gebaeude, etage, raum decides the result.
            	if (r!=null) {
                	break;
            	}
            }
            if (r == null)
                return null;
            // bukr comes from the matching row, since the loop breaks right after a hit. For
            // example, bukr "12 " and r "0815" give "12/0815".
            if(doGebaeude && !bukr.equals(key.getBucKr()))
                return bukr.trim()+"/"+r;
            else
                return r;
        }
        finally {
            // Also runs on the early return and when an SQLException is thrown.
            sql.close(rs);
        }
    }

	/**
	 * Validates one inventory record for the given target. It stops at the first failure, sets the
	 * message text, usually marks the offending field with 'X' and returns false. oldInvData is
	 * null for a new record, and lookups are repeated only for fields that changed.
	 */
	private boolean validateInvData(User user, DtaInvPKey invPKey, DtaInvData invData, DtaInvPKey oldInvPKey,
			DtaInvData oldInvData, String target, boolean dialogContext) throws FreeItemException, SQLException {
		String stmtStr;

		DtaMandant dtaMandantWork = getMandantHaushalt( invPKey.manHH);

		/* Bezeichnung */
		if (invData.bez.isContentEmpty()) {
			invData.bez.setFAttribut('X');
			setMessageText("Bezeichnung erforderlich.");
			return false;
		}

		// This name is rejected regardless of case and surrounding blanks.
		if (invData.bez.toString().trim().equalsIgnoreCase("unbekanntes Inventargut")) {
			invData.bez.setFAttribut('X');
			setMessageText("Ungültige Bezeichnung \"unbekanntes Inventargut\".");
			return false;
		}

		// Numbers in the template range are validated as templates (Muster) in the else branch
		// below, which skips lock, quantity and free-field checks.
		boolean valueInTemplateRange = Methods.isInTemplateRange(invPKey.nummer.toString());

		if (!valueInTemplateRange) {

			/* Inventarmuster */
			if (!invData.invMuster.isContentEmpty() && (oldInvData==null||!oldInvData.invMuster.isContentEqual(invData.invMuster))) {
				// The field name is switched to "nummer" so that count matches the template
				// against the key column of the inventar table. It is set back to "invMuster"
				// afterwards.
				invData.invMuster.setDbFieldName("nummer");
				if (count("inventar", invPKey.manHH, new B2DataElementItem[] { invData.invMuster }, 0) == 0) {
					invData.invMuster.setFAttribut('X');
					setMessageText("Muster " + invData.invMuster.toString().trim() + " nicht vorhanden.");
					return false;
				}

				invData.invMuster.setDbFieldName("invMuster");
			}

			/* Abgangsdatum */
			if (!invData.datumAbgang.isContentEmpty()) {
				// The dates are compared as internal strings, lexicographically.
				if (invData.datumAbgang.toInternalString().compareTo(invData.datumZugang.toInternalString()) < 0) {
					invData.datumAbgang.setFAttribut('X');
					setMessageText("Datum Abgang liegt vor Datum Zugang.");
					return false;
				}
			}

			/* Haupttyp */
			if (target.equals("IUPN") || oldInvData==null
					|| !invData.hauptTyp.isContentEqual(oldInvData.hauptTyp)
					|| !invData.unterTyp.isContentEqual(oldInvData.unterTyp)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// These checks run for IUPN, new records, a changed type or a changed key. An
				// empty value is allowed only while the mandant/haushalt has no entries in the
				// table; a filled value must exist there.
				if (invData.hauptTyp.isContentEmpty()) {
					if (count("haupttypen", invPKey.manHH, null, 1) > 0) {
						invData.hauptTyp.setFAttribut('X');
						setMessageText("Typ erforderlich.");
						return false;
					}
				} else {
					if (count("haupttypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) == 0) {
						invData.hauptTyp.setFAttribut('X');
						setMessageText("Typ " + invData.hauptTyp.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				// A subtype is required only if subtypes exist for the chosen main type. A filled
				// subtype must exist under that main type.
				if (invData.unterTyp.isContentEmpty()) {
					if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) > 0) {
						invData.unterTyp.setFAttribut('X');
						setMessageText("U-Typ erforderlich.");
						return false;
					}
				} else {
					if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp, invData.unterTyp }, 1) == 0) {
						invData.unterTyp.setFAttribut('X');
						setMessageText("U-Typ " + invData.unterTyp.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Organisationseinheit */
			if (oldInvData==null || !invData.orgEinheit.isContentEqual(oldInvData.orgEinheit)
					|| !invData.bereich.isContentEqual(oldInvData.bereich)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// Same pattern as the type check: required only if the lookup table is non-empty,
				// and must exist if filled. Messages use the mandant's own field labels.
				if (invData.orgEinheit.isContentEmpty()) {
					if (count("orgeinheit", invPKey.manHH, null, 1) > 0) {
						invData.orgEinheit.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("orgeinheit", invPKey.manHH, new B2DataElementItem[] { invData.orgEinheit }, 1) == 0) {
						invData.orgEinheit.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungOrgeinheit.getContent().trim() + " "
								+ invData.orgEinheit.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.bereich.isContentEmpty()) {
					if (count("bereich", invPKey.manHH, new B2DataElementItem[] { invData.orgEinheit }, 1) > 0) {
						invData.bereich.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungBereich.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("bereich", invPKey.manHH,
							new B2DataElementItem[] { invData.orgEinheit, invData.bereich }, 1) == 0) {
						invData.bereich.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungBereich.getContent().trim() + " "
								+ invData.bereich.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Standort */
			if (oldInvData==null || !invData.gebaeude.isContentEqual(oldInvData.gebaeude)
					|| !invData.etage.isContentEqual(oldInvData.etage) || !invData.raum.isContentEqual(oldInvData.raum)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				if (invData.gebaeude.isContentEmpty()) {
					if (count("gebaeude", invPKey.manHH, null, 1) > 0) {
						invData.gebaeude.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungGebaeude.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("gebaeude", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude }, 1) == 0) {
						invData.gebaeude.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungGebaeude.getContent().trim() + " "
								+ invData.gebaeude.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.etage.isContentEmpty()) {
					if (count("etagen", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude }, 1) > 0) {
						invData.etage.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungEtage.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("etagen", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude, invData.etage },
							1) == 0) {
						invData.etage.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungEtage.getContent().trim() + " "
								+ invData.etage.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.raum.isContentEmpty()) {
					if (count("raeume", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude, invData.etage }, 1) > 0) {
						invData.raum.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungRaum.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("raeume", invPKey.manHH,
							new B2DataElementItem[] { invData.gebaeude, invData.etage, invData.raum }, 1) == 0) {
						invData.raum.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungRaum.getContent().trim() + " "
								+ invData.raum.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Schutz gegen Inventarsperre */
			if( target.equals("REORG") )
				oldInvData = invData;
			if (target.equals("IUPD") || target.equals("ISUP") || target.equals("ITST")
					|| target.equals("ISTS") || target.equals("REORG")) {
				// Only a change to location, organisation, type or kzAbgang makes a record
				// relevant to a running inventory lock.
				if (oldInvData.gebaeude.toString().equals(invData.gebaeude.toString())
						&& oldInvData.etage.toString().equals(invData.etage.toString())
						&& oldInvData.raum.toString().equals(invData.raum.toString())
						&& oldInvData.orgEinheit.toString().equals(invData.orgEinheit.toString())
						&& oldInvData.bereich.toString().equals(invData.bereich.toString())
						&& oldInvData.hauptTyp.toString().equals(invData.hauptTyp.toString())
						&& oldInvData.unterTyp.toString().equals(invData.unterTyp.toString())
						&& oldInvData.kzAbgang.toString().equals(invData.kzAbgang.toString())) {
					/* keine sperrbedeutsamen Merkmale b2 Inventar verändert */
				} else
					/* sonst: ist Gut für Inventursperre relevant? */
				{
					String abiNummer = checkInventarAgainstAbiBereich(invPKey, invData);
					if (abiNummer != null) {
						setMessageText("Inventargut kann wegen laufender Inventur " + abiNummer.trim()
								+ " nicht geändert werden.");
						return false;
					}
				}

				// A record already assigned to an inventory run (abinummer) may not change applid,
				// anlkey or noaAnlBu while a row for it exists in inventartmp.
				if (!invData.abinummer.isContentEmpty()) {
					if (!oldInvData.applid.isContentEqual(invData.applid) || !oldInvData.anlkey.isContentEqual(invData.anlkey)
							|| !oldInvData.noaAnlBu.isContentEqual(invData.noaAnlBu)) {
						stmtStr = "select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=? and nummer=?";
						ResultSet rs = sql.executeQuery(stmtStr, new Object[] { invPKey.manHH.mandant,
								invPKey.manHH.haushalt, invData.abinummer, invPKey.nummer });
						try {
							if (rs.next()) {
								if (rs.getInt(1) > 0) {
									setMessageText("Inventargut kann wegen laufender Inventur "
											+ invData.abinummer.toString().trim() + " nicht geändert werden.");
									return false;
								}
							}
						} finally {
							sql.close(rs);
						}
					}
				}
			}

			/* Schutz gegen bereits laufende Inventur */
			else if (target.equals("IWRI") || target.equals("IUPI") || target.equals("IUPN")
					|| target.equals("IWRN") || target.equals("CHKI") || target.equals("CHKN")) {

			} else {
				// Targets not named in either list above are treated as new records and checked
				// against running inventories, hence "angelegt" in the message.
				String abiNummer = checkInventarAgainstAbiBereich(invPKey, invData);
				if (abiNummer != null) {
					setMessageText("Inventargut kann wegen laufender Inventur " + abiNummer.trim()
							+ " nicht angelegt werden.");
					return false;
				}
			}

			/* Menge */
			if (target.equals("IWRI") && invData.menge.getContentUnscaled() == 0) {
				invData.menge.myFAttribut = 'X';
				setMessageText("Menge erforderlich.");
				return false;
			}

			if (oldInvData==null || invData.menge.getContentUnscaled() != oldInvData.menge.getContentUnscaled()
					|| !invData.einheit.toString().equals(oldInvData.einheit.toString())
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// The unit is checked before the quantity, so a missing unit is reported first. A
				// unit is required only when the quantity is non-zero and units are defined.
				if (invData.menge.getContentUnscaled() != 0 && invData.einheit.isContentEmpty()) {
					if (count("mengeneinheit", invPKey.manHH, null, 1) > 0) {
						invData.einheit.setFAttribut('X');
						setMessageText("Mengeneinheit erforderlich.");
						return false;
					}
				} else if (!invData.einheit.isContentEmpty()) {
					if (count("mengeneinheit", invPKey.manHH, new B2DataElementItem[] { invData.einheit }, 1) == 0) {
						invData.einheit.setFAttribut('X');
						setMessageText("Mengeneinheit " + invData.einheit.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.menge.getContentUnscaled() == 0) {
					invData.menge.myFAttribut = 'X';
					setMessageText("Menge erforderlich.");
					return false;
				}
			}

			// IWRI and IUPI check the laptoppflichtfeld levels instead of pflichtfeld.
			boolean mayEditLaptopFelder = target.equals("IWRI") || target.equals("IUPI");

			/* Freifelder */
			Map<String, DtaFreeItem> fiDefinitions = getFiDefs(invPKey.manHH, invData.hauptTyp, invData.unterTyp, null);

			// Free-field data is stored compressed. A new record has no old data, so every old
			// value extracts as an empty string.
			String invDatenFIs = B2Utils.decompress(invData.freeItemsData.toString());

			String freeItemsData_old;
			if (oldInvData!=null)
				freeItemsData_old = B2Utils.decompress(oldInvData.freeItemsData.toString());
			else
				freeItemsData_old = "";

			Map<String, DtaRubrik> rubrikten = getRubrikMap(invPKey.manHH);

			// Caches rubric visibility so each rubric's visibility is evaluated at most once per
			// call.
			Map<DtaRubrik, Boolean> visibleRubrics = new HashMap<>();

			// Formulas and value lists are evaluated against a DtaInv built from the key and data
			// under validation.
			DtaInv dtaInv = new DtaInv();
			dtaInv.pKey.copyFrom(invPKey);
			dtaInv.data.copyFrom(invData);
			FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, dtaInv);
			for (DtaFreeItem freeItem : fiDefinitions.values()) {
				String fieldName = freeItem.pKey.name.toString().trim();
				DtaRubrik rubrik = rubrikten.get(freeItem.data.rubrik.toString());
				if (rubrik == null) {
					setMessageText("Rubrik " + freeItem.data.rubrik.getContent() + " nicht gefunden!");
					return false;
				}
				// Fields in a rubric flagged as bewegung get no value-list or mandatory check at
				// all.
				if (rubrik.data.bewegung.getContent())
					continue;

				if (freeItem.data.kategorie.toString().trim().equals("Werte")
						|| freeItem.data.kategorie.toString().trim().equals("Werte2")) {
					Map<String, FreeItem> freeItems = new HashMap<>();
					for (Map.Entry<String, DtaFreeItem> entry : fiDefinitions.entrySet())
						freeItems.put(entry.getKey(), new FreeItem(entry.getValue()));
					FreeItem.xmlStringToFreeItems(invData.freeItemsData.toString(), freeItems);
					FreeItem fi = freeItems.get(freeItem.pKey.name.toString().trim());

					if (fi.getKategorie().equals("Werte")) {
						B2DataElementItem itemDefinedInDb = (B2DataElementItem) fi.getDataItem().clone();
						itemDefinedInDb.fromExternalString(fi.getStringValue());

						/* ist der Wert in der Werteliste enthalten? */
						if (!target.equals("IWRI") || fi.isLaptopSyncfeld() || !itemDefinedInDb.isContentEmpty()) {
							Object itemDefinedInList = fi.getWerteVorrat(0, freeItems, formelFunctions);
							// Only a String[] result is checked; any other result type accepts the
							// value.
							if (itemDefinedInList instanceof String[]) {
								String itemAsStringList = "";
								String[] stringList = (String[]) itemDefinedInList;
								boolean found = false;
								for (String s : stringList) {
									itemAsStringList = s;
									B2DataElementItem dEI = (B2DataElementItem) fi.getDataItem().clone();
									dEI.fromExternalString(itemAsStringList);
									// Entries are compared as parsed data items, not raw strings,
									// so formatting differences do not cause a mismatch.
									if (dEI.isContentEqual(itemDefinedInDb)) {
										found = true;
										break;
									}
								}
								if (!found) {
									setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
											+ "\" nicht in der Werteliste vorhanden.");
									return false;
								}
							}
						}
					} else if (fi.getKategorie().equals("Werte2")) {
						// Case-insensitive match: formulas containing ANLBU( are not checked
						// against a value list.
						if (!fi.getFormel().matches("(?i).*ANLBU(.*).*")) {
							List<String> fmDbgInfo = new ArrayList<>();
							Object o = fi.getWerteVorrat(0, freeItems, formelFunctions, fmDbgInfo);
							// Any debug output from evaluating the formula is treated as an error,
							// and its first entry becomes the message.
							if (!fmDbgInfo.isEmpty()) {
								setMessageText(fmDbgInfo.get(0));
								return false;
							}
							if (o instanceof String[]) {
								B2DataElementItem itemDefinedInDb = (B2DataElementItem) fi.getDataItem().clone();
								itemDefinedInDb.fromExternalString(fi.getStringValue());
								/* ist der Wert in der Werteliste enthalten? */
								if (!target.equals("IWRI") || fi.isLaptopSyncfeld()
										|| !itemDefinedInDb.isContentEmpty()) {
									String[] stringList = (String[]) o;
									String itemAsStringList = "";
									boolean found = false;
									for (String s : stringList) {
										itemAsStringList = s;
										B2DataElementItem dEI = (B2DataElementItem) fi.getDataItem().clone();
										dEI.fromExternalString(itemAsStringList);
										if (dEI.isContentEqual(itemDefinedInDb)) {
											found = true;
											break;
										}
									}
									if (!found) {
										setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
												+ "\" nicht in der Werteliste vorhanden.");
										return false;
									}

								}
							} else if (o instanceof Map<?, ?>) {
								Map fiList = (Map) o;
								String itemAsStringList = fi.getStringValue().trim();
								// An empty value with an empty map passes. Otherwise a null key
								// matches an empty value and other keys are compared trimmed.
								if (!itemAsStringList.equals("") || fiList.size() > 0) {
									boolean found = false;
									for (Object key : fiList.keySet()) {
										if (key == null) {
											if (itemAsStringList.length() == 0) {
												found = true;
												break;
											}
										} else {
											if (key.toString().trim().equals(itemAsStringList)) {
												found = true;
												break;
											}
										}
									}

									if (!found) {
										setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
												+ "\" nicht in der Werteliste vorhanden.");
										return false;
									}
								}
							}
						}
					}
				}

				/* PFLICHTFELDPRÜFUNG */
				if (mayEditLaptopFelder && freeItem.data.laptoppflichtfeld.getContent() == 1
						|| !mayEditLaptopFelder && freeItem.data.pflichtfeld.getContent() == 1) {
					// Level 1 means mandatory. Fields in a rubric that evaluates as invisible are
					// not required.
					Boolean b = visibleRubrics.get(rubrik);
					if(b==null) {
						b = Methods.isRubrikSichtbar(formelFunctions, rubrik, fiDefinitions);
						visibleRubrics.put(rubrik, b);
					}
					if(!b)
						continue;

					String freeItemStr_old = FreeItem.extractDataFromXmlString(fieldName, freeItemsData_old).trim();
					String freeItemStr_new = FreeItem.extractDataFromXmlString(fieldName, invDatenFIs).trim();

					/* Feld gilt als nicht gefüllt, wenn der neue Wert der Vorbelegung entspricht */
					FreeItem freeItemObj_old = new FreeItem(freeItem);
					FreeItem freeItemObj_new = (FreeItem) freeItemObj_old.clone();
					freeItemObj_old.setStringValue(freeItemStr_new);
					if (freeItemObj_old.getStringValue().equals(freeItemObj_new.getStringValue())) {
						// Write and check targets always reject an unfilled mandatory field.
						// Update targets reject it only when the stored record already had a
						// value, so older records that never had the field can still be saved.
						// CHCK appears in both lists, and the first list wins.
						if (target.equals("IWRT") || target.equals("IWRI") || target.equals("CHKN")
								|| target.equals("CHCK") || target.equals("IWRN")) {
							setMessageText("Freifeld \"" + freeItem.data.bezeichnung.toString().trim()
									+ "\" muss gefüllt werden.");

							invData.fiNameWithError.setContent(fieldName);
							return false;
						} else if (freeItemStr_old.length() > 0) {
							if (target.equals("IUPD") || target.equals("IUPI")
									|| target.equals("IUPN") || target.equals("CHKI")
									|| target.equals("CHCK")) {
								setMessageText("Freifeld \"" + freeItem.data.bezeichnung.toString().trim()
										+ "\" muss gefüllt werden.");
								invData.fiNameWithError.setContent(fieldName);
								return false;
							}
						}
					}

				} else if (mayEditLaptopFelder && freeItem.data.laptoppflichtfeld.getContent() == 2
						|| !mayEditLaptopFelder && freeItem.data.pflichtfeld.getContent() == 2) {
					/* ein gefülltes Feld wird als Meldung zurückgegeben */
					String freeItemsData_new = FreeItem.extractDataFromXmlString(fieldName, invDatenFIs).trim();
					// Level 2 turns any non-empty value into a rejection that shows the value
					// itself as the message.
					if (freeItemsData_new.length() > 0) {
						setMessageText("Meldung: "+freeItemsData_new);
						return false;
					}
				}
			}

		}
		else { // Muster
			if (invData.hauptTyp.isContentEmpty()) {
				if (count("haupttypen", invPKey.manHH, null, 1) > 0) {
					invData.hauptTyp.setFAttribut('X');
					setMessageText("Typ erforderlich.");
					return false;
				}
			} else {
				if (count("haupttypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) == 0) {
					invData.hauptTyp.setFAttribut('X');
					setMessageText("Typ " + invData.hauptTyp.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}

			if (invData.unterTyp.isContentEmpty()) {
				if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) > 0) {
					invData.unterTyp.setFAttribut('X');
					setMessageText("U-Typ erforderlich.");
					return false;
				}
			} else {
				if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp, invData.unterTyp }, 1) == 0) {
					invData.unterTyp.setFAttribut('X');
					setMessageText("U-Typ " + invData.unterTyp.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}


			if (invData.einheit.isContentEmpty()) {
				if (count("mengeneinheit", invPKey.manHH, null, 1) > 0) {
					invData.einheit.setFAttribut('X');
					setMessageText("Mengeneinheit erforderlich.");
					return false;
				}
			} else {
				if (count("mengeneinheit", invPKey.manHH, new B2DataElementItem[] { invData.einheit }, 1) == 0) {
					invData.einheit.setFAttribut('X');
					setMessageText("Mengeneinheit " + invData.einheit.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}

			// Templates carry no location, organisation, foreign key, asset link, batch number or
			// disposal data.
			if (!invData.gebaeude.isContentEmpty() || !invData.etage.isContentEmpty() || !invData.raum.isContentEmpty()) {
				setMessageText("Muster dürfen keine Standorte enthalten.");
				return false;
			}

			if (!invData.orgEinheit.isContentEmpty() || !invData.bereich.isContentEmpty()) {
				setMessageText("Muster dürfen keine Org.-Einheiten enthalten.");
				return false;
			}

			if (!invData.fremdschluessel.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Fremdschlüssel enthalten.");
				return false;
			}

			if (!invData.anlkey.isContentEmpty()) {
				setMessageText("Muster dürfen keine Verbindung zur Anlagenbuchhaltung enthalten.");
				return false;
			}

			if (!invData.applid.isContentEmpty()) {
				setMessageText("Muster dürfen keine Anlagennummer enthalten.");
				return false;
			}

			if (!invData.batchnum.isContentEmpty()) {
				setMessageText("Muster dürfen keine Batchnummer enthalten.");
				return false;
			}

			if (!invData.datumAbgang.isContentEmpty()) {
				setMessageText("Muster dürfen kein Abgangsdatum enthalten.");
				return false;
			}

			if (!invData.kzAbgang.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Status enthalten.");
				return false;
			}

			if (!invData.grundabgang.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Abgangsgrund enthalten.");
				return false;
			}
		}

		// This runs for both branches, and only after validation has passed. Without a status the
		// disposal reason is cleared, and unless the status is "A" the disposal date is cleared.
		if(invData.kzAbgang.isContentEmpty())
			invData.grundabgang.setContent("");
		if(!invData.kzAbgang.toString().equals("A"))
			invData.datumAbgang.setContent("");

		return true;
	}

	/**
	 * Looks up the user holding the permissions for this mandant and kapitel, then builds the
	 * org-unit filter for that user.
	 */
	private String getOrgWhere(String kapitel, DtaMandantPKey pKey, boolean mitBereich) throws Exception {
		return getOrgWhere(kapitel, getPermUser(pKey.mandant.getContent(), kapitel), pKey, mitBereich);
	}

	/**
	 * Returns "" when the matching permission has no org-unit entries, otherwise " and (...)" to
	 * append to an existing where clause. Throws when no permission row fits the mandant/haushalt.
	 */
	private String getOrgWhere(String kapitel, DtaUser user, DtaMandantPKey pKey, boolean mitBereich) throws Exception {
		StringBuffer where = new StringBuffer();
		TreeMap<String, DtaPerm> map = getPermissionMap(user);

		// Keys are fixed-width, so the fallbacks match by padding: first mandant plus haushalt,
		// then mandant with a blank haushalt, then the all-blank key of seven spaces.
		DtaPerm perm = map.get(pKey.mandant.toString()+pKey.haushalt.toString());
		if (perm==null)
			perm = map.get(pKey.mandant.toString()+"    ");
		if (perm==null)
			perm = map.get("       ");
		if (perm==null) {
			throw new Exception("Benutzer "+user.pKey.userid.toString().trim()+" hat keine Berechtigung f\u00fcr Mandant "+pKey.mandant.toString()+"/"+pKey.haushalt.toString());
		}

		// oe[i] and be[i] belong together by index, so be must be at least as long as oe. Entries
		// are or-ed, so one matching entry is enough.
		for (int i = 0; i < perm.data.oe.length; i++) {
			B2DataElementKeyItem oe = perm.data.oe[i];
			if (oe.isContentEmpty()) {
				// > Wenn Feld leer, dann alle.
			} else {
				if (where.length() != 0) {
					where.append(" or");
				}
				where.append("(");
				// A '%' anywhere in the entry switches to LIKE. Values are trimmed before
				// comparison, e.g. oe "A1  " and "B%  " give " and ((orgeinheit = 'A1')
				// or(orgeinheit like 'B%'))".
				if (oe.toString().indexOf('%') != -1) {
					where.append("orgeinheit like '").append(quoteLiteral(oe.toString().trim())).append("'");
				} else {
					where.append("orgeinheit = '").append(quoteLiteral(oe.toString().trim())).append("'");
				}
				// The bereich restriction is ANDed only inside its own org-unit group, never
				// across groups.
				if (mitBereich) {
					B2DataElementKeyItem be = perm.data.be[i];
					if (be.isContentEmpty()) {
						// feld ist leer, keine bereichsbeschraenkung
					} else {
						where.append(" and ");
						if (be.toString().indexOf('%') != -1) {
							where.append("bereich like '").append(quoteLiteral(be.toString().trim())).append("'");
						} else {
							where.append("bereich = '").append(quoteLiteral(be.toString().trim())).append("'");
						}
					}
				}
				where.append(")");
			}
		}
		if (where.length() > 0) {
			where.insert(0, " and (").append(")");
		}
		return where.toString();
	}

	/**
	 * Doubles backslashes and single quotes for embedding in a quoted SQL literal, e.g. O'X\
	 * becomes O''X\\.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Returns false and sets return code 1 with a message when the foreign key is already taken by
	 * another number. An empty foreign key, or any command other than IUPN or IUPI, always passes.
	 */
	private boolean checkFremdschluessel(String command, DtaZaehlListePKey pKey, DtaInvTmpData record) throws SQLException {
		ResultSet rs = null;
		if (!record.fremdschluessel.isContentEmpty()) {
			// IUPN checks ergebnisliste within this abikey (only rows with a non-blank
			// chkauswahl), then inventarfremd across the whole mandant. The current nummer is
			// excluded so a record does not collide with itself.
			if (command.equals("IUPN")) {
				// > pruefen, ob der Fremdschluessel in Ergebnisliste/Inventar 'frei' ist
				rs = sql.executeQuery("select count(*) from ergebnisliste" +
								" where " + pKey.gangkey.abikey.getWhereString() +
								" and nummer<>?" +
								" and fremdschluessel=?" +
								" and chkauswahl<>' '",
						new Object[]{pKey.gangkey.abikey, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
				rs = sql.executeQuery("select count(*) from inventarfremd" +
								" where mandant=?" +
								" and nummer<>?" +
								" and fremdschluessel=?",
						new Object[]{pKey.gangkey.abikey.manHH.mandant, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
			} else if (command.equals("IUPI")) {
				// > pruefen, ob der Fremdschluessel in dieser Zaehlliste 'frei' ist
				rs = sql.executeQuery("select count(*) from zaehlliste" +
								" where " + pKey.gangkey.getWhereString() +
								" and nummer<>?" +
								" and fremdschluessel=?",
						new Object[]{pKey.gangkey, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
			}
		}
		return true;
	}

	/**
	 * Unlike the overload for DtaInvTmpData, this one checks only when an org unit is given, so an
	 * empty org unit always passes.
	 */
	private boolean checkBerechtigungInventar(String sort, DtaInvPKey invPKey, DtaInvData invData) throws SQLException {
		ResultSet rs = null;
		DtaUser dtaUser = getPermUser(invPKey.manHH.mandant.getContent(), sort);

		DtaPermData oePerm = new DtaPermData();
		// Sorting mandant and buckr descending puts rows with a filled mandant/buckr ahead of
		// blank ones, and only the first row is used, so the most specific permission wins.
		rs = sql.executeQuery("select " + oePerm.getSelectString() +
				"from permissions where userid=? and (mandant=' ' or mandant='' or (mandant=? and (buckr=' ' or buckr='' or buckr=?))) " +
				"order by mandant desc, buckr desc",
				new Object[]{dtaUser.pKey.userid.toString().trim(),
						invPKey.manHH
				});
		try {
			if (rs.next()) {
				oePerm.setContent(rs);
			} else {
				setMessageText("Keine Berechtigungsdaten f\u00fcr " + sort + "-" + invPKey.manHH.mandant.toString().trim() + "-" + invPKey.manHH.haushalt.toString().trim() + " vorhanden.");
				return false;
			}
		} finally {
			sql.close(rs);
		}

		if (!invData.orgEinheit.isContentEmpty()) {
			// Starts as true, so permissions without any filled oe entry grant access. Any
			// matching entry breaks out with true.
			boolean found = true;
			int i = 0;
			// nur wenn angegeben, dann pruefung
			for (i = 0; i < oePerm.oe.length; i++) {
				if (!oePerm.oe[i].isContentEmpty()) {
					int counter = 0;
					StringBuffer sbw = new StringBuffer();
					sbw.append("select count(*) from orgeinheit where mandant = ? ");
					sbw.append(Methods.getBucKrWhere("", invPKey.manHH.haushalt.toString(), true, false));
					String s = oePerm.oe[i].getContent();
					if (oePerm.oe[i].toString().indexOf('%') != -1) {
						s = s.trim();
						sbw.append("and orgeinheit like ? ");
					} else
						sbw.append("and orgeinheit = ? ");
					// Both conditions stay: the entry's pattern must match, and the org unit must
					// be exactly the one entered. The count is above 0 only if that unit exists
					// and is covered.
					sbw.append("and orgeinheit = ? ");
					ResultSet rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit});
					try {
						if (rs2.next()) {
							counter = rs2.getInt(1);
						} else {
							counter = 0;
						}
					} finally {
						sql.close(rs2);
					}
					if (counter > 0) {
						if (oePerm.be[i].isContentEmpty()) {
							// > Berechtigung vorhanden
							found = true;
							break;
						} else {
							String s1 = oePerm.be[i].getContent();
							// Positions 21 to 31 are exactly "orgeinheit" after "select count(*)
							// from ", so this turns the table name into bereich. It depends on
							// that exact prefix. The org-unit conditions stay in the query.
							sbw.replace(21, 31, "bereich");
							if (oePerm.be[i].toString().indexOf('%') != -1) {
								s1 = s1.trim();
								sbw.append("and bereich like ? ");
							} else
								sbw.append("and bereich = ? ");
							sbw.append("and bereich = ? ");
							// Parameter order follows the placeholder order: mandant, the
							// getBucKrWhere part (no parameters passed for it), org-unit pattern,
							// org unit, bereich pattern, bereich.
							rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit, s1, invData.bereich});
							try {
								if (rs2.next()) {
									counter = rs2.getInt(1);
								} else {
									counter = 0;
								}
							} finally {
								sql.close(rs2);
							}
							if (counter > 0) {
								// > Berechtigung vorhanden
								found = true;
								break;
							} else {
								found = false;
							}
						}
					} else {
						found = false;
					}
				}
			}
			if (!found) {
				DtaMandant dtaMandant = getMandantHaushalt(invPKey.manHH);
				if (invData.orgEinheit.isContentEmpty()) {
					invData.orgEinheit.setFAttribut('X');
					setMessageText(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
				} else if (invData.bereich.isContentEmpty()) {
					invData.orgEinheit.setFAttribut('X');
					setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + invData.orgEinheit.toString().trim() + ".");
				} else {
					invData.bereich.setFAttribut('X');
					setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungBereich.getContent().trim() + " " + invData.orgEinheit.toString().trim() + "-" + invData.bereich.toString().trim() + ".");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Always checks, so an empty org unit fails with the "erforderlich" message whenever a filled
	 * oe entry exists.
	 */
	private boolean checkBerechtigungInventar(String sort, DtaInvPKey invPKey, DtaInvTmpData invData) throws SQLException {
		ResultSet rs = null;
		DtaUser dtaUser = getPermUser(invPKey.manHH.mandant.getContent(), sort);

		DtaPermData oePerm = new DtaPermData();
		rs = sql.executeQuery("select " + oePerm.getSelectString() +
				"from permissions where userid=? and (mandant=' ' or mandant='' or (mandant=? and (buckr=' ' or buckr='' or buckr=?))) " +
				"order by mandant desc, buckr desc",
				new Object[]{dtaUser.pKey.userid.toString().trim(),
						invPKey.manHH
				});
		try {
			if (rs.next()) {
				oePerm.setContent(rs);
			} else {
				setMessageText("Keine Berechtigungsdaten f\u00fcr " + sort + "-" + invPKey.manHH.mandant.toString().trim() + "-" + invPKey.manHH.haushalt.toString().trim() + " vorhanden.");
				return false;
			}
		} finally {
			sql.close(rs);
		}

		boolean found = true;
		int i = 0;
		for (i = 0; i < oePerm.oe.length; i++) {
			if (!oePerm.oe[i].isContentEmpty()) {
				int counter = 0;
				StringBuffer sbw = new StringBuffer();
				sbw.append("select count(*) from orgeinheit where mandant = ? ");
				sbw.append(Methods.getBucKrWhere("", invPKey.manHH.haushalt.toString(), true, false));
				String s = oePerm.oe[i].getContent();
				if (oePerm.oe[i].toString().indexOf('%') != -1) {
					s = s.trim();
					sbw.append("and orgeinheit like ? ");
				} else
					sbw.append("and orgeinheit = ? ");
				sbw.append("and orgeinheit = ? ");
				ResultSet rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit});
				try {
					if (rs2.next()) {
						counter = rs2.getInt(1);
					} else {
						counter = 0;
					}
				} finally {
					sql.close(rs2);
				}
				if (counter > 0) {
					if (oePerm.be[i].isContentEmpty()) {
						// > Berechtigung vorhanden
						found = true;
						break;
					} else {
						String s1 = oePerm.be[i].getContent();
						sbw.replace(21, 31, "bereich");
						if (oePerm.be[i].toString().indexOf('%') != -1) {
							s1 = s1.trim();
							sbw.append("and bereich like ? ");
						} else
							sbw.append("and bereich = ? ");
						sbw.append("and bereich = ? ");
						rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit, s1, invData.bereich});
						try {
							if (rs2.next()) {
								counter = rs2.getInt(1);
							} else {
								counter = 0;
							}
						} finally {
							sql.close(rs2);
						}
						if (counter > 0) {
							// > Berechtigung vorhanden
							found = true;
							break;
						} else {
							found = false;
						}
					}
				} else {
					found = false;
				}
			}
		}
		if (!found) {
			DtaMandant dtaMandant = getMandantHaushalt(invPKey.manHH);
			if (invData.orgEinheit.isContentEmpty()) {
				invData.orgEinheit.setFAttribut('X');
				setMessageText(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
			} else if (invData.bereich.isContentEmpty()) {
				invData.orgEinheit.setFAttribut('X');
				setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + invData.orgEinheit.toString().trim() + ".");
			} else {
				invData.bereich.setFAttribut('X');
				setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungBereich.getContent().trim() + " " + invData.orgEinheit.toString().trim() + "-" + invData.bereich.toString().trim() + ".");
			}
			return false;
		}
		return true;
	}

	/**
	 * zeitstempel is compared as a string. The date is padded with ten zeros or ten nines to cover
	 * the whole day, e.g. "20240105" becomes "202401050000000000" to "202401059999999999".
	 */
	private String getHisWhere(DtaInvSKey01 sKey01) {
		StringBuilder sb = new StringBuilder();
		if (!sKey01.kennzDatumVon.isContentEmpty()) {
			sb.append(" and ");
			// kennzDatumBis "bis" takes precedence and gives the range datumVon to datumBis.
			// Otherwise kennzDatumVon picks one day ("="), an open start ("von") or an open end
			// ("bis"), all using datumVon.
			if (sKey01.kennzDatumBis.toString().trim().equals("bis")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' and ")
						.append("zeitstempel<='").append(sKey01.datumBis.toInternalString()).append("9999999999' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("=")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' and ")
						.append("zeitstempel<='").append(sKey01.datumVon.toInternalString()).append("9999999999' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("von")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("bis")) {
				sb.append("zeitstempel<='").append(sKey01.datumVon.toInternalString()).append("9999999999' ");
			}
		}
		return sb.toString();
	}

	/**
	 * bucKr 1, 2 and 3 pass (true,false), (false,true) and (true,true) to getBucKrWhere. With
	 * items this applies only when the haushalt is filled and not "0000". pKey null counts the
	 * whole table.
	 */
	private int count(String table, DtaMandantPKey pKey, B2DataElementItem[] items, int bucKr) throws SQLException {
		StringBuffer sb = null;
		String s = "";
		String bucKrWhere = "";
		if (pKey != null && items != null) {
			sb = new StringBuffer();
			sb.append(" and ");
			for (int i = 0; i < items.length; i++) {
				sb.append(items[i].getDbFieldName()).append("=? and ");
			}
			// Cuts off the trailing "and ", e.g. items a,b give " and a=? and b=? ".
			s = sb.toString().substring(0, sb.lastIndexOf("and "));
			ResultSet rs = null;
			if (bucKr > 0 && !pKey.haushalt.isContentEmpty() && !pKey.haushalt.toString().equals("0000")) {
				if (bucKr == 2) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), false, true);
				} else if (bucKr == 1) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, false);
				} else if (bucKr == 3) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, true);
				}
				rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + bucKrWhere + s, new Object[]{pKey.mandant, items});
			} else {
				// With items, -1 filters by the exact haushalt. Without items (below), -1 filters
				// by mandant only, while other non-positive values filter by haushalt.
				if (bucKr == -1 && !pKey.haushalt.isContentEmpty() && !pKey.haushalt.toString().equals("0000")) {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? and haushalt=? " + s, new Object[]{pKey, items});
				} else {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + s, new Object[]{pKey.mandant, items});
				}
			}
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		} else if (pKey != null) {
			ResultSet rs = null;
			if (bucKr > 0 && !pKey.haushalt.isContentEmpty()) {
				if (bucKr == 2) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), false, true);
				} else if (bucKr == 1) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, false);
				} else if (bucKr == 3) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, true);
				}
				rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + bucKrWhere, new Object[]{pKey.mandant});
			} else {
				if (bucKr == -1) {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? ", new Object[]{pKey.mandant});
				} else {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? and haushalt=? ", new Object[]{pKey});
				}
			}
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		} else {
			ResultSet rs = sql.executeQuery("select count(*) from " + table, null);
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		}
	}

	/**
	 * A null levels array counts as no levels. BUKREISGESAMT drops every haushalt filter, even if
	 * other levels are given. Without any level the exact haushalt is required.
	 */
	private int count2(String table, DtaMandantPKey pKey, B2DataElementItem[] items, boolean ignoreCase, BuckreisEnum... levels) throws SQLException {
		StringBuffer sb = new StringBuffer();

		List<BuckreisEnum> bucs = null;
		if (levels != null)
			bucs = Arrays.asList(levels);
		else
			bucs = new ArrayList<BuckreisEnum>();
		boolean vater = bucs.contains(BuckreisEnum.BUKREISVATER);
		boolean kinder = bucs.contains(BuckreisEnum.BUKREISKINDER);
		boolean gesamt = bucs.contains(BuckreisEnum.BUKREISGESAMT);

		// Parameters are collected in the same order the placeholders are appended. The two must
		// stay in step.
		List<B2DataItem> sequence = new ArrayList<>();
		if (pKey != null) {
			sb.append(" mandant=?");
			sequence.add(pKey.mandant);
			if (!gesamt) {
				if (vater || kinder) {
					sb.append(Methods.getBucKrWhere("", pKey.haushalt.toString(), vater, kinder));
				} else {
					sb.append(" and haushalt=?");
					sequence.add(pKey.haushalt);
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (sb.length() != 0)
				sb.append(" and ");
			if (ignoreCase) {
				// LOWER on both sides makes the item comparison case-insensitive. The mandant and
				// haushalt comparisons stay exact.
				sb.append("LOWER(").append(items[i].getDbFieldName()).append(")=LOWER(?)");
			} else {
				sb.append(items[i].getDbFieldName()).append("=?");
			}
			sequence.add(items[i]);
		}
		int anzahl = 0;
		ResultSet rs = sql.executeQuery("select count(*) from " + table + " where" + sb.toString(), sequence.toArray());
		try {
			if (rs.next()) {
				anzahl = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		return anzahl;
	}

	/**
	 * The key supplies both the where clause and its parameters. Returns null when no row matches.
	 * Only the first row is read.
	 */
	private B3AbstractDataGroupItem get(String table, B3AbstractDataGroupItem key, Class<? extends B3AbstractDataGroupItem> clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3AbstractDataGroupItem io = (B3AbstractDataGroupItem) clazz.getDeclaredConstructor().newInstance();
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append(io.getSelectString())
				.append(" from ").append(table)
				.append(" where ").append(key.getWhereString());

		ResultSet rs = sql.executeQuery(sb.toString(), new Object[]{key});
		try {
			if (rs.next()) {
				io.setContent(rs);
			} else {
				return null;
			}
		} finally {
			sql.close(rs);
		}
		return io;
	}

	/**
	 * Adds parameters to the caller's list in placeholder order. Same level rules as count2, but
	 * always case-sensitive.
	 */
	private StringBuffer createWhereKlausel(List<B2DataItem> parmlist, DtaMandantPKey pKey, B2DataElementItem[] items, BuckreisEnum... levels) {

		List<BuckreisEnum> bucs = null;
		if (levels != null)
			bucs = Arrays.asList(levels);
		else
			bucs = new ArrayList<BuckreisEnum>();

		boolean vater = bucs.contains(BuckreisEnum.BUKREISVATER);
		boolean kinder = bucs.contains(BuckreisEnum.BUKREISKINDER);
		boolean gesamt = bucs.contains(BuckreisEnum.BUKREISGESAMT);

		StringBuffer sb = new StringBuffer();
		if (pKey != null) {
			sb.append(" mandant=?");
			parmlist.add(pKey.mandant);
			if (!gesamt) {
				if (vater || kinder) {
					sb.append(Methods.getBucKrWhere("", pKey.haushalt.toString(), vater, kinder));
				} else {
					sb.append(" and haushalt=?");
					parmlist.add(pKey.haushalt);
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (sb.length() != 0)
				sb.append(" and ");
			sb.append(items[i].getDbFieldName()).append("=?");
			parmlist.add(items[i]);
		}
		return sb;
	}

	private <T extends B3AbstractDataGroupItem> List<T> query(String table, DtaMandantPKey pKey
			, Class<T> clazz, B2DataElementItem[] items, BuckreisEnum... levels) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		List<T> list = new ArrayList<>();
		List<B2DataItem> parmlist = new ArrayList<>();
		StringBuffer sb = createWhereKlausel(parmlist, pKey, items, levels);
		// This instance only supplies the select list. Each row gets its own new instance, so list
		// entries never share state.
		T io = clazz.getDeclaredConstructor().newInstance();
		ResultSet rs = sql.executeQuery("select " + io.getSelectString() + " from " + table + " where " + sb.toString(),
				parmlist.toArray());
		try {
			while (rs.next()) {
				T obj = clazz.getDeclaredConstructor().newInstance();
				obj.setContent(rs);
				list.add(obj);
			}
		} finally {
			sql.close(rs);
		}
		return list;
	}

	/*
	 * Server application that answers messages through B3MessageListener. The three ThreadLocal caches
	 * give each thread its own TreeMaps, which are not synchronized. This class only fills them and
	 * never clears them.
	 */
	private void delete(String tableName, DtaMandantPKey mhPKey, B2DataElementItem[] items, BuckreisEnum... br) {
		ArrayList<B2DataItem> parms=new ArrayList<B2DataItem>();
		StringBuffer sb=createWhereKlausel(parms, mhPKey, items, br);
		sql.executeUpdate("delete from " + tableName + " where" + sb.toString(), parms.toArray());
	}

	/**
	 * Ermittelt die Anzahl der Datensätze in <code>childTable</code> fuer den Parent-HH abzueglich
	 * derer, die auf die gefundenen Haushalte aus <code>table</code> entfallen. Dabei wird beruecksichtigt,
	 * ob ein Haushalt von einem anderen erbt.
	 * 
	 * @param table Tabelle, aus der die Haushalte gelesen werden
	 * @param childTable Tabelle, in der gezaehlt wird
	 * @param mhPKey Parent-HH
	 * @param items DataItems fuer Parent-HH
	 * @return Anzahl
	 * @throws SQLException
	 */
	private int getDiffCountForChilds(String table, String childTable, DtaMandantPKey mhPKey, B2DataElementItem[] items) throws SQLException {
		ArrayList<Object> parms=new ArrayList<Object>();
		StringBuffer sb=new StringBuffer();
		int len=0;
		if(mhPKey!=null) {
			sb.append(" mandant=? ");
			parms.add(mhPKey.mandant);
			sb.append(Methods.getBucKrWhere("", mhPKey.haushalt.toString(), false, true));
		}
		for(int i=0;i<items.length;i++) {
			if(sb.length()!=0) sb.append(" and ");
			sb.append(items[i].getDbFieldName());
			sb.append("=?");
			parms.add(items[i]);
		}
		ArrayList<DtaMandantPKey> mhs=new ArrayList<DtaMandantPKey>();
		// The rows are sorted by mandant, haushalt because the loop below skips the first row and
		// compares each later row only with the households kept before it. The sort order
		// therefore decides which households are kept.
		String sqlStatement="select "+mhPKey.getSelectString()+" from "+table+" where"+sb.toString() + " order by mandant, haushalt";
		ResultSet rs=sql.executeQuery(sqlStatement, parms.toArray());
		try {
			boolean first=true;
			while(rs.next()) {
				// Der erste Satz wird uebersprungen
				if(!first) {
					boolean isInheritFrom=false;
					DtaMandantPKey aPKey = new DtaMandantPKey();
					aPKey.setContent(rs);
					// Pruefen, ob irgend ein Haushalt zu diesem passt
					for(DtaMandantPKey t : mhs) {
						// A household that inherits from one already kept is dropped, so its rows
						// are not subtracted twice.
						if(Methods.checkHaushaltIsInherit(aPKey.getBucKr(), t.getBucKr())) {
							isInheritFrom = true;
							break;
						}
					}
					if(!isInheritFrom) {
						mhs.add(aPKey);
					}
				}
				first=false;
			}
		} finally {
			sql.close(rs);
		}
		
		// Jetzt Anzahl ermitteln
		for(DtaMandantPKey key : mhs) {
			len+=count2(childTable, key, items, false, BuckreisEnum.BUKREISKINDER);
		}
		// Example: the parent counts 100 and the kept households count 30 and 20, so the method
		// returns 50.
		return count2(childTable, mhPKey, items, false, BuckreisEnum.BUKREISKINDER) - len;
	}

	/**
	 * Prueft fuer "SHUP" bzw. "SHDN", ob zum uebergebenen Schluessel <b>sKey</b> Daten am Server
	 * vorliegen. Ist das der Fall, wird in der Antwort count auf 1 gesetzt.
	 * Bei unbekanntem Programm wird der Returncode 98 gesetzt.
	 */
	private B2DataItem sync(B2ByteBuffer b, String prg) throws SQLException {
		// The request is read from the buffer. The response count is set to 1 only when data
		// exists; it is not the number of rows found.
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryCountReq, (B3MessageListener)this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		req.liesDich(b);
		ResultSet rs;
		if(prg.equals("SHUP")) {
			// For SHUP, only raumliste rows with status=3 count.
			rs = sql.executeQuery("select count(*) from raumliste where " + req.sKey.getWhereString() + " and status=3", new Object[] {req.sKey});
			try {
				if(rs.next() && rs.getInt(1)>0) {
					((DtaCountData)resp.getZeile(0)).count.setContent(1);
					resp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
		} else if(prg.equals("SHDN")) {
			// For SHDN, the loop stops at the first table in Const.syncTables that has matching
			// rows.
			for(String tableName : Const.syncTables) {
				rs = sql.executeQuery("select count(*) from " + tableName + " where " + req.sKey.getWhereString(), new Object[] {req.sKey});
				try {
					if(rs.next()) {
						int anz=rs.getInt(1);
						if(anz>0) {
							((DtaCountData)resp.getZeile(0)).count.setContent(1);
							resp.count.setContent(1);
							break;
						}
					}
				} finally {
					sql.close(rs);
				}
			}
		} else {
			// For an unknown program, return code 98 is set and the unchanged response is still
			// returned.
			setReturnCode(98);
		}
		return resp;
	}

	/**
	 * Ermittelt die Definitionen der Freien Felder und legt sie im Cache ab.
	 * 
	 * @param mhKey MH-Key
	 * @param hauptType HT
	 * @param unterType UT
	 * @param rubrik Rubrik oder null
	 * @return Alle DtaFreie Felder Defs fuer MH/HT/UT
	 * @throws SQLException
	 */
	private Map<String, DtaFreeItem> getFiDefs(DtaMandantPKey mhKey, B2DataElementKeyItem hauptType, B2DataElementKeyItem unterType, B2DataElementKeyItem rubrik) throws SQLException {
		Map<String, Map<String, DtaFreeItem>> cache = fiDefCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, DtaFreeItem>>();
			fiDefCacheThreadLocal.set(cache);
		}
		String rubrikName = "";
		if(rubrik!=null)
			rubrikName = rubrik.toString();
		// The cache key is the plain concatenation of mandant, haushalt, haupttyp, untertyp and
		// rubrik. The put below must build exactly the same string, or every call reads the
		// database again.
		Map<String, DtaFreeItem> fis = cache.get(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName);
		if(fis == null) {
			fis = new TreeMap<String, DtaFreeItem>();
			String andMH = Methods.getBucKrWhere("", mhKey.haushalt.toString(), true, false);
			// This selects definitions valid for every haupttyp (' '), or for this haupttyp with
			// any or the given untertyp. Because of the order by, a later row with the same
			// trimmed name replaces an earlier one in fis.
			ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + 
					" from freeitemsdef where mandant=? " + andMH + " and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=?))) " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
					new Object[] {mhKey.mandant, hauptType, unterType});
		    try {
			    while(rsV.next()) {
			    	DtaFreeItem defFI = new DtaFreeItem();
			    	defFI.setContent(rsV);
			    	
			    	DtaRubrik pRubrik = getRubrikMap(mhKey).get(defFI.data.rubrik.toString());
			    	// Entweder nur Freie Felder ohne Rubrik oder explizit einer bestimmten
			    	if((rubrik == null && pRubrik.data.bewegung.isFalse()) || (rubrik!=null && pRubrik.pKey.rubrik.toString().equals(rubrikName))) {
				    	fis.put(defFI.pKey.name.toString().trim(), defFI);
			    	}
			    }
				// The map is cached only after every row has been read. If an exception occurs,
				// nothing is cached and the next call queries again.
				cache.put(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName, fis);
		    } finally {
		    	sql.close(rsV);
		    }
		}
	    return fis;
	}

	/**
	 * Ermittelt alle Freien Felder fuer MH/HT/UT und ggf. Rubrik
	 * 
	 * @return Aufbereitete FreeItems
	 * @throws SQLException
	 */
	private Map<String, FreeItem> getFiMap(DtaMandantPKey mhKey, B2DataElementKeyItem hauptType, B2DataElementKeyItem unterType, B2DataElementKeyItem rubrik) throws SQLException {
		Map<String, Map<String, FreeItem>> cache = fiCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, FreeItem>>();
			fiCacheThreadLocal.set(cache);
		}
		String rubrikName = "";
		if(rubrik!=null)
			rubrikName = rubrik.toString();
		Map<String, FreeItem> fis = cache.get(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName);
		if(fis == null) {
			fis = new TreeMap<String, FreeItem>();
			// A definition whose FreeItem cannot be built is logged and left out. The reduced map
			// is still cached, so that definition is not retried on this thread.
			Map<String, DtaFreeItem> defs=getFiDefs(mhKey, hauptType, unterType, rubrik);
			for(DtaFreeItem ffi : defs.values()) {
				try {
					FreeItem fi4=new FreeItem(ffi);
					// The key here is FreeItem.getName(), not the trimmed definition name used in
					// getFiDefs.
					fis.put(fi4.getName(), fi4);
				} catch (FreeItemException e) {
					B2Protocol.getInstance().severe(e.getMessage());
				}
			}
			cache.put(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName, fis);
		}
	    return fis;
	}

	/**
	 * Ermittelt die Root-Freien Felder
	 * 
	 * @throws SQLException
	 */
	private DtaFreeItem getRootFreeItem(DtaFreeItemPKey pKey) throws SQLException {
		// Only the first row of the ordered result is used. If nothing matches, null is returned.
		String andMH = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, false);
		ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? " + andMH + " and name=? " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
				new Object[] {pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name});
		try {
			DtaFreeItem rootFI = null;
			if(rsV.next()) {
				rootFI = new DtaFreeItem();
				rootFI.setContent(rsV);
			}
			return rootFI;
		} finally {
			sql.close(rsV);
		}
	}

	/**
	 * Ermittelt die zu aktualisierenden Kind-Freien Felder
	 * 
	 * @throws SQLException
	 */
	private List<DtaFreeItem> getUpdateChildFreeItems(DtaFreeItemPKey pKey) throws SQLException {
		List<DtaFreeItem> l=new ArrayList<DtaFreeItem>();
		// getBucKrWhere is called with the opposite flags from getRootFreeItem, and every matching
		// row is returned.
		String andMH = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), false, true);
		ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? " + andMH + " and name=? " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
				new Object[] {pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name});
		try {
			while(rsV.next()) {
				B3AbstractDataGroupItem x=new DtaFreeItem();
				x.setContent(rsV);
				l.add((DtaFreeItem)x);
			}
			return l;
		} finally {
			sql.close(rsV);
		}
	}

	/**
	 * Setzt den Inventarnummern-Formatter des Mandanten
	 * 
	 * @throws SQLException
	 */
	private void setInvNumFormatter(DtaMandantPKey mhPKey) throws SQLException {
		String className = (String) Methods.getMandantProperties(sql, mhPKey.mandant.toString(), mhPKey.haushalt.toString()).get("invnumformatclass");
		InvNumFormatterFactory.getInstance().setFormatter(className);
	}

	/**
	 * Holt das Inventar
	 * 
	 * @throws SQLException
	 */
	private DtaInv getInventar(DtaInvPKey invPKey) throws SQLException {
		ResultSet rs = sql.executeQuery("select " + new DtaInv().getSelectString() + " from inventar_view where " + invPKey.getWhereString(), 
				new Object[] {invPKey});
		try {
			if(rs.next()) {
				DtaInv inv=new DtaInv();
				inv.setContent(rs);
				return inv;
			} else {
				return null;
			}
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Every matching row overwrites c, so the last row read is returned, or null if none matched.
	 */
	private DtaFreeItem getFreeItemsDefWithInheritance(DtaFreeItemPKey pKey) throws SQLException {
		ResultSet rs;
		DtaFreeItem c=null;
		String andMH1 = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, false);
		rs = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? and name=? " + andMH1 + " and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=?))) ", new Object[] {
				pKey.typeKey.hauptTypeKey.manHH.mandant,
				pKey.name,
				pKey.typeKey.hauptTypeKey.haupttyp,
				pKey.typeKey.untertyp } );
		try {
			while(rs.next()) {
				c = new DtaFreeItem();
				c.setContent(rs);
			}
		} finally {
			sql.close(rs);
		}
		return c;
	}

	private DtaBewColValue getBewColValue(DtaBewColValuePKey pKey) throws SQLException {
		ResultSet rs = sql.executeQuery("select " + new DtaBewColValue().getSelectString() + " from bewcolvalue where " + pKey.getWhereString(), new Object[] {pKey});
		try {
			if(rs.next()) {
				DtaBewColValue v = new DtaBewColValue();
				v.setContent(rs);
				return v;
			}
		} finally {
			sql.close(rs);
		}
		return null;
	}

	private DtaRubrik getRubrik(DtaMandantPKey mhPKey, String rubrik) throws SQLException {
		return getRubrikMap(mhPKey).get(rubrik);
	}

	private Map<String, DtaRubrik> getRubrikMap(DtaMandantPKey mHH) throws SQLException {
		Map<String, Map<String, DtaRubrik>> cache = rubrikCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, DtaRubrik>>();
			rubrikCacheThreadLocal.set(cache);
		}
		// Rubriks are cached per mandant and haushalt and keyed by the untrimmed rubrik content.
		Map<String, DtaRubrik> rubriks = cache.get(mHH.mandant.toString() + mHH.haushalt.toString());
		if(rubriks == null) {
			rubriks = new TreeMap<String, DtaRubrik>();
			String bh=Methods.getBucKrWhere("", mHH.haushalt.getContent(), true, false);
			ResultSet rs = sql.executeQuery("select " + new DtaRubrik().getSelectString() + "from rubrik where mandant=? " + bh + sql.getSelectSuffix("mandant, rubrik", -1),
					new Object[] { mHH.mandant.toString() });
			try {
				while(rs.next()) {
					DtaRubrik r = new DtaRubrik();
					r.setContent(rs);
					rubriks.put(r.pKey.rubrik.getContent(), r);
				}
				cache.put(mHH.mandant.toString() + mHH.haushalt.toString(), rubriks);
			} finally {
				sql.close(rs);
			}
		}
		return rubriks;
	}

	private DtaTabellen getTabelle(DtaMandantPKey mh, String key1, String key2, String key3, String key4, String key5, String key6) throws SQLException {
		DtaTabellen t = new DtaTabellen();
		// Ermittle den Bukrei
		String andMH = Methods.getBucKrWhere("", mh.haushalt.getContent(), true, false);
		ResultSet rs = sql.executeQuery("select " + t.getSelectString() + " from tabellen where mandant=? " + andMH + "and key1=? and key2=? and key3=? and key4=? and key5=? and key6=?", 
				new Object[] {mh.mandant, key1, key2, key3, key4, key5, key6});
		try {
			// Returns null when no row matches, so t is never returned half-filled.
			if(!rs.next()) return null;
			t.setContent(rs);
		} finally {
			sql.close(rs);
		}
		return t;
	}

	private List<B3DataGroupItem> getBewegungen(DtaBewegungen bewKopf, int rows) throws SQLException {
		List<B3DataGroupItem> l = new ArrayList<B3DataGroupItem>();
		// All reads run in one transaction. Any exception rolls it back and is rethrown; only
		// SQLException or unchecked exceptions can reach here.
		sql.beginTransaction();
		try {
			List<DtaBewegungen> re = new ArrayList<DtaBewegungen>();
			// This selects the rows before the given lfdnr, newest first. The loop below also
			// stops at rows, so at most rows entries are kept even if the prefix does not limit
			// the query.
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(rows) + bewKopf.getSelectString() + " from bewegungen where " + bewKopf.pKey.invPKey.getWhereString() + "and lfdnr < ? order by lfdnr desc",
					new Object[] {bewKopf.pKey.invPKey, bewKopf.pKey.lfdnr});
			try {
				while(re.size()<rows && rs.next()) {
					DtaBewegungen b = new DtaBewegungen();
					b.setContent(rs);
					re.add(b);
				}
			} finally {
				sql.close(rs);
			}
			
			// Ermittle Inventar- und Hierarchieinformationen
			DtaInv invKopf = getInventar(bewKopf.pKey.invPKey);
			// Ermittle alle Freien Felder auf dem Statement
			for(DtaBewegungen theBewKopf : re) {
				// Definitions depend on each row's rubrik. Through the per-thread cache, each
				// rubrik is read from the database only once.
				Map<String, DtaFreeItem> fiDefs=getFiDefs(invKopf.pKey.manHH, invKopf.data.hauptTyp, invKopf.data.unterTyp, theBewKopf.pKey.rubrik);
				
				DtaBewColValue value = new DtaBewColValue();
				B3DataGroupItem bgV = new B3DataGroupItem();
				
				rs = sql.executeQuery("select " + value.getSelectString() + " from bewcolvalue where " + theBewKopf.pKey.getWhereString(), 
						new Object[] {theBewKopf.pKey});
				try {
					while(rs.next()) {
						value = new DtaBewColValue();
						value.setContent(rs);
						// Names are trimmed to match the trimmed keys from getFiDefs. Values
						// without a definition are skipped.
						DtaFreeItem fiDef = fiDefs.get(value.pKey.name.getContent().trim());
						if(fiDef == null) {
							continue;
						}
						
						B2DataElementItem v = FreeItem.createDataItem(fiDef);
						v.fromCompareString(value.data.value.toExternalString());
						
						bgV.registerItem(fiDef.pKey.name.toString().trim(), v);
					}
				} finally {
					sql.close(rs);
				}
				
				// Jetzt noch den Server-Key. Der besteht aus Inventar, Rubrik und lfdnr
				DtaBewegungen bewKopfClone = new DtaBewegungen();
				bewKopfClone.copyFrom(theBewKopf);
				bgV.registerItem("_DTA_BEWEGUNGEN_", bewKopfClone);
				
				l.add(bgV);
			}
			sql.commit();
		} catch(Exception e) {
			sql.rollback();
			throw e;
		} 
		
		return l;
	}

	private List<B3DataGroupItem> getBewegungen(B3DataGroupItem bewKopf, DtaBewegungen bewKopfKey, int rows) throws SQLException {
		List<B3DataGroupItem> l = new ArrayList<B3DataGroupItem>();
		sql.beginTransaction();
		try {
			List<DtaBewegungen> re = new ArrayList<DtaBewegungen>();
			// Unlike the other overload, this one also filters on the rubrik of bewKopfKey.
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(rows) + bewKopfKey.getSelectString() + " from bewegungen where " + bewKopfKey.pKey.invPKey.getWhereString() + " and rubrik=? and lfdnr < ? order by lfdnr desc",
					new Object[] {bewKopfKey.pKey.invPKey, bewKopfKey.pKey.rubrik, bewKopfKey.pKey.lfdnr});
			try {
				while(re.size()<rows && rs.next()) {
					DtaBewegungen b = new DtaBewegungen();
					b.setContent(rs);
					re.add(b);
				}
			} finally {
				sql.close(rs);
			}
			
			// Ermittle alle Freien Felder auf dem Statement
			for(DtaBewegungen theBewKopf : re) {				
				// Initialisiere mit dem uebergebenen Statement und ueberschreibe mit deren Daten
				B3DataGroupItem bgV = (B3DataGroupItem)bewKopf.clone();
				rs = sql.executeQuery("select " + new DtaBewColValue().getSelectString() + " from bewcolvalue where " + theBewKopf.pKey.getWhereString(), 
						new Object[] {theBewKopf.pKey});
				try {
					while(rs.next()) {
						DtaBewColValue value = new DtaBewColValue();
						value.setContent(rs);
						
						B2DataItem dataItem = bgV.getItemByFieldName(value.pKey.name.getContent().trim());
						if(dataItem!=null) {
							((B2DataElementItem)dataItem).fromCompareString(value.data.value.toExternalString());
						}
					}

				} finally {
					sql.close(rs);
				}
				
				// Jetzt noch den Server-Key. Der besteht aus Inventar, Rubrik und lfdnr
				DtaBewegungen bewKopfClone = new DtaBewegungen();
				bewKopfClone.copyFrom(theBewKopf);
				bgV.registerItem("_DTA_BEWEGUNGEN_", bewKopfClone);
				
				l.add(bgV);
			}
			sql.commit();
		} catch(Exception e) {
			sql.rollback();
			throw e;
		}
		
		return l;
	}

	private DtaBewegungen getBewegungKopf(DtaBewegungenPKey bKey) throws SQLException {
		// The prefix asks for at most one row, and only the first row read is used. Returns null
		// if there is none.
		ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(1) + new DtaBewegungen().getSelectString() + " from bewegungen where " + bKey.getWhereString(), new Object[] {bKey});
		try {
			if(rs.next()) {
				DtaBewegungen b = new DtaBewegungen();
				b.setContent(rs);
				return b;
			}
		} finally {
			sql.close(rs);
		}
		
		return null;
	}

	/**
	 * Runs in one transaction. Every path either commits or rolls back in the catch block. Mode
	 * "IDEL" deletes the movement and its column values. "IWRT" inserts a new movement. "IUPD"
	 * replaces the column values of an existing one.
	 */
	private B3DataGroupItem saveBewegung(DtaBewegungen bewegung, B3DataGroupItem row, String mode) throws Exception {
		sql.beginTransaction();
		try {
			
			// 0. gibt es das Inventargut?
			DtaInv inventar = getInventar(bewegung.pKey.invPKey);
			if(inventar==null)
				throw new Exception("Bewegungen können erst geschrieben werden wenn das Inventargut in der Datenbank existiert!");
			
			// Deletion commits and returns here, so the column scan below never runs for "IDEL".
			if(mode.equals("IDEL")) {
				// delete Bewegungen
				sql.executeUpdate("delete from bewegungen where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
				sql.executeUpdate("delete from bewcolvalue where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
				sql.commit();
				return row;
				
			} else if(mode.equals("IWRT")) {
				// insert Bewegung 
				if(bewegung.pKey.lfdnr.getContent()==0) {
					// lfd.-Nr. ermitteln
					ResultSet r = sql.executeQuery("select max(lfdnr) from bewegungen where "+bewegung.pKey.invPKey.getWhereString()+" and rubrik=? ",
							new Object[] { bewegung.pKey.invPKey, bewegung.pKey.rubrik });
					int lfdnr = 0;
					try {
						if(r.next())
							lfdnr = r.getInt(1);
					} finally {
						sql.close(r);
					}
					
					++lfdnr;
					bewegung.pKey.lfdnr.setContent(lfdnr);
				}
				sql.executeUpdate("INSERT INTO bewegungen "+bewegung.getInsertString(), new Object[] { bewegung });
				
			} else if(mode.endsWith("IUPD")) {
				// update nicht vorhandener Bewegung NICHT erlaubt!
				int total = count("bewegungen", bewegung.pKey.invPKey.manHH, 
									new B2DataElementItem[] { bewegung.pKey.lfdnr, bewegung.pKey.rubrik, bewegung.pKey.invPKey.nummer }, 0);
				// An update counts matching movements first, so it never creates a movement that
				// is not already stored.
				if(total==0)
					throw new Exception("Bewegung nicht vorhanden!!");
			}

			// 1.
			// Spalten ermitteln
			List<DtaBewColValue> bewColValues = new ArrayList<DtaBewColValue>();
			for (String fieldName : row.fieldNames()) {
				B2DataItem b2DataItem = row.getItemByFieldName(fieldName);
				// Empty items, integer 0 and decimal zero are all treated as "not filled". Because
				// compareTo ignores scale, 0.00 also counts as zero. Such fields are not stored
				// and go to the mandatory-field check instead.
				if(!b2DataItem.isContentEmpty() &&
						(!(b2DataItem instanceof B2DataElementIntegerItem) || ((B2DataElementIntegerItem)b2DataItem).getContent()!=0) &&
						(!(b2DataItem instanceof B2DataElementDecimalItem) || ((B2DataElementDecimalItem)b2DataItem).getContent().compareTo(new BigDecimal(0))!=0)) {
					DtaBewColValue bewColValue = new DtaBewColValue();
					bewColValue.pKey.bewegungPKey.copyFrom(bewegung.pKey);
					bewColValue.pKey.name.setContent(fieldName);
					bewColValue.data.value.fromExternalString(((B2DataElementItem)b2DataItem).toCompareString());
					bewColValues.add(bewColValue);
				} else {
					// Pruefung auf Pflichtfeld
					DtaFreeItemPKey pKeyFi = new DtaFreeItemPKey();
					pKeyFi.name.fromExternalString(fieldName);
					pKeyFi.typeKey.untertyp.copyFrom(inventar.data.unterTyp);
					pKeyFi.typeKey.hauptTypeKey.haupttyp.copyFrom(inventar.data.hauptTyp);
					pKeyFi.typeKey.hauptTypeKey.manHH.copyFrom(inventar.pKey.manHH);
					DtaFreeItem freeItem = getFreeItemsDefWithInheritance(pKeyFi);
					// A mandatory field with no value always fails on insert. On update it fails
					// only if a value is already stored for it, so a stored value can never be
					// cleared.
					if(freeItem!=null && freeItem.data.pflichtfeld.getContent()==1) {
						if(mode.equals("IWRT"))
							throw new FieldValidationException(fieldName, "Freifeld \""+freeItem.data.bezeichnung.toString().trim()+"\" muss gefüllt werden.");
						else {
							// ein bereits gespeicherter Wert darf nicht geleert werden
							DtaBewColValuePKey pKey = new DtaBewColValuePKey();
							pKey.bewegungPKey.copyFrom(bewegung.pKey);
							pKey.name.setContent(fieldName);
							if(getBewColValue(pKey)!=null)
								throw new FieldValidationException(fieldName, "Freifeld \""+freeItem.data.bezeichnung.toString().trim()+"\" muss gefüllt werden.");
						}
					}
				}
			}

			// On update, all old column values are removed and only the filled ones collected
			// above are written back. Fields that were emptied disappear this way.
			if(mode.equals("IUPD"))
				sql.executeUpdate("delete from bewcolvalue where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
			// 2.
			// gefundene Spalten sichern.
			for (DtaBewColValue b2DataSet : bewColValues) {
				// Values are stored without trailing blanks.
				sql.executeUpdate("INSERT INTO bewcolvalue "+b2DataSet.getInsertString(), new Object[] { b2DataSet.pKey, B2Convert.withoutTrailingBlanks(b2DataSet.data.value.toString()) });
			}

			sql.commit();
			return row;
		} catch (Exception e) {
			sql.rollback();
			// A duplicate key only becomes a readable message after the rollback. All other
			// exceptions are rethrown unchanged.
			if (e instanceof SQLException && sql.isDuplicateKey(e)) {
				throw new Exception("Bewegung ist bereits vorhanden.");
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Rebuilds the movement free fields of one inventory item from the current rubric definitions.
	 * It recomputes formulas and selection values and writes every movement back through
	 * saveBewegung.
	 */
	private void reorgBewegungsFelder(final User user, final DtaInvPKey pKey, DtaInvData data) throws Exception {
		// Die Reorganisation wird nur für die Bewegungsfelder durchgeführt.
		
		// Rubrikmap laden
		Map<String, DtaRubrik> rubrikenMap = getRubrikMap(pKey.manHH);

		// Inventarfreifeldmap inkl. der Werte laden
		Map<String,FreeItem> invMap =
				getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, null);
		
		// Inventargutdatensatz anlegen
		DtaInv inv = new DtaInv();
		inv.data.copyFrom(data);
		inv.pKey.copyFrom(pKey);
		
		// alle vorhandenen Rubriken der Bewegungen ermitteln
		List<String> rubriken = new ArrayList<String>();
		ResultSet r = sql.executeQuery("select distinct rubrik from bewegungen where mandant = ? " +
					"and haushalt = ? and nummer = ?", new Object[] { pKey.manHH.mandant, pKey.manHH.haushalt, pKey.nummer } );
		try {
			while(r.next()) {
				// Trimmed so the names match the trimmed rubric keys removed from this list below.
				rubriken.add(r.getString(1).trim());
			}
		} finally {
			sql.close(r);
		}
		
		// wir arbeiten nun immer mit einer rohfassung des inventargutfreifeldes
		FreeItem.xmlStringToFreeItems(data.freeItemsData.toString(), invMap);
		// über die Rubriken gehen und angelegte Bewegungsfelder in Bewegungen überführen
		FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, inv);
		for (DtaRubrik rubrik : rubrikenMap.values()) {
			// keine Bewegung?
			if (rubrik.data.bewegung.isFalse())
				continue;
			
			// Rubriken entsprechend kennzeichnen
			rubriken.remove(rubrik.pKey.rubrik.getContent().trim());
			
			// Freifeldmap der Rubrik laden
			Map<String, FreeItem> bewMap =
					getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, rubrik.pKey.rubrik);
			
			if(bewMap.size()>0) {
				// group item
				B3DataGroupItem bewGroupItem =
					Methods.createNewBewegungGroupItem(bewMap.values(), null, false);
				
				// bewegungen
				DtaBewegungen bewGroup = new DtaBewegungen();
				bewGroup.pKey.invPKey.copyFrom(pKey);
				bewGroup.pKey.lfdnr.setContent(99999999);
				bewGroup.pKey.rubrik.copyFrom(rubrik.pKey.rubrik);
				
				// laden
				List<B3DataGroupItem> items =
						getBewegungen(bewGroupItem, bewGroup, 100);
				
				// vorhandene Muster laden
				List<FreeItem> freiItemsMuster = new ArrayList<FreeItem>();
				B3AbstractDataGroupItem musterItem = null;
				if(data.invMuster.getContent().trim().length()!=0) {
					for (FreeItem item : bewMap.values()) {
						if (item.getMusterFlag().equals("H"))
							freiItemsMuster.add(item);
					}
					if (freiItemsMuster.size() > 0) {
						// group item
						B3DataGroupItem selectItem =
								Methods.createNewBewegungGroupItem(freiItemsMuster, null, true);
						
						// bewegungen
						DtaBewegungen musterBewGroup = new DtaBewegungen();
						musterBewGroup.pKey.invPKey.copyFrom(pKey);
						musterBewGroup.pKey.invPKey.nummer.copyFrom(data.invMuster);
						musterBewGroup.pKey.lfdnr.setContent(2);
						musterBewGroup.pKey.rubrik.copyFrom(rubrik.pKey.rubrik);
						
						// laden
						final List<B3DataGroupItem> musterItems =
								getBewegungen(selectItem, musterBewGroup, 1);
						
						if (musterItems.size() > 0)
							musterItem = musterItems.get(0);
						if (musterItem != null) {
							// AbstractDataGroupItem verknüpfung entfernen
							musterItem.deRegister("_DTA_BEWEGUNGEN_");
						}
					}
				}
				
				// beide Freifeldbereiche übernehmen
				Map<String,FreeItem> map = new HashMap<String, FreeItem>();
				map.putAll(bewMap);
				map.putAll(invMap);
				// den Formelparser brauchen wir hier nicht jedesmal neu anlegen
				FormelParser fp = new FormelParser();

				// Movements are read in batches of 100. After each batch, bewGroup holds the key
				// of the last item processed, and that key is passed to the next getBewegungen
				// call. The loop ends only when an empty list comes back.
				while (items.size()>0) {
					for (B3DataGroupItem item : items) {
						bewGroup.copyFrom(item.getItemByFieldName("_DTA_BEWEGUNGEN_"));
						// AbstractDataGroupItem verknüpfung entfernen
						item.deRegister("_DTA_BEWEGUNGEN_");

						// nun noch Freifelder importieren
						if (rubrik.data.aenderbar.isTrue()) {
							// Muster importieren
							if (musterItem != null) {
								item.copyFrom(musterItem);
							}
							// Freifelder uebernehmen.
							for (FreeItem free : bewMap.values()) {
								free.getDataItem().copyFrom(item.getItemByFieldName(free.getName()));
							}

							// Formeln neu berechnen
							fp.init(map, formelFunctions);
							fp.computeAllFormeln(false); 
							// Es gelten nun alle Formel- und Standardwerte.

							for (FreeItem freeItem : bewMap.values()) {
								// Bei Freifeldern vom Typ "Werte" bzw. "Werte2" die i.d.R. abhängig von vorgegebenen
								// Vorratswerten sind, muss nun die Liste des jeweiligen Vorrates zur Auswahl gestellt werden.
								// Wenn sich der vor Änderung ausgewählte Wert sich noch unter den anzuzeigenden Vorratswerten befindet,
								// soll dieser als Startwert belassen bleiben, ansonsten soll der erste Wert als Startwert eingetragen werden.
								if (freeItem.getKategorie().equals("Werte2") || freeItem.getKategorie().equals("Werte")) {
									int index = 0; // Feld 1.
									Object werte = freeItem.getWerteVorrat(index, bewMap, formelFunctions);
									if(werte instanceof Map) {
										Map<?, ?> vorrat = (Map<?, ?>) werte;
										if (vorrat.isEmpty()) {
											// Keine Auswahlmöglichkeit vorhanden
											freeItem.getDataItem().fromExternalString("");
										}
										else {
											boolean found = false;
											for (Object l : vorrat.keySet()) {
												if (l.toString().trim().equals(freeItem.getDataItem().toCompareString().trim())) {
													found = true;
													break;
												}
											}
											if (!found) {
												freeItem.getDataItem().fromExternalString(vorrat.keySet().iterator().next().toString());
											}
										}
									} else if(werte instanceof String[]) {
										String[] vorrat = (String[]) werte;
										if (vorrat.length==0) {
											// Keine Auswahlmöglichkeit vorhanden
											freeItem.getDataItem().fromExternalString("");
										}
										else {
											boolean found = false;
											for (String s : vorrat) {
												if (s!=null && s.trim().equals(freeItem.getDataItem().toCompareString().trim())) {
													found = true;
													break;
												}
											}
											if (!found) {
												freeItem.getDataItem().fromExternalString(vorrat[0]);
											}
										}
									}
								}
								// Inhalte merken
								item.getItemByFieldName(freeItem.getName()).copyFrom(freeItem.getDataItem());
							}
						}
						
						// Bewegungen updaten
						if (bewMap.size() == 0)
							saveBewegung(bewGroup, item, "IDEL");
						else
							saveBewegung(bewGroup, item, "IUPD");
					}
					// es können immer noch mehr Bewegungen vorhanden sein; erneut To-Do
					items = getBewegungen(bewGroupItem, bewGroup, 100);
				}
			}
		} // for all rubriken
		
		// die rest rubriken entfernen
		for (String s : rubriken) {
			// bewegungen löschen
			sql.executeUpdate("delete from bewegungen where " + pKey.getWhereString() + " and rubrik = ? ",
														  new Object[] { pKey, s });
			// wenn vorhanden bewcolvalues löschen
			sql.executeUpdate("delete from bewcolvalue where " + pKey.getWhereString() + " and rubrik = ? ",
					  	  								 			   new Object[] { pKey, s });
		}
	}

	/**
	 * The finally block copies pKey and data into temp on every exit, including the null returns.
	 * A caller that gets temp back on a failed validation therefore sees the entered data.
	 */
	private DtaInv insertInventar(User user, DtaInvPKey pKey, DtaInvData data) throws Exception {
		DtaInv temp = new DtaInv();
		try {
			// beim BuKrs 0000 dürfen keine Inventargüter angelegt werden.
			if(pKey.manHH.haushalt.toString().equals("0000")) {
				setReturnCode(96);
				setMessageText("Im Buchungskreis 0000 können keine Inventargüter angelegt werden.");
				return null;
			}
			// create new Number
			boolean isTemplateRange;
			try {
				pKey.nummer.fromExternalString(Methods.createNewNumber(sql, pKey, null, true, true));
				isTemplateRange = Methods.isInTemplateRange(pKey.nummer.toString().trim());
			}
			catch (Exception e) {
				setMessageText(e.getMessage());
				setReturnCode(96);
				return null;
			}
			
			// Anzahlbegrenzung prüfen
			if (!isTemplateRange) {
				// The limit applies only outside the template range and only when two values come
				// back. For example, 500 existing with a limit of 500 gives return code 10.
				int[] i = getMaxInventarCount(pKey.manHH.mandant.toString().trim());
				if (i.length==2 && i[0]>=i[1]) {
					setReturnCode(10);
					setMessageText("Maximale Anzahl Inventare ("+i[1]+") erreicht.");
					return null;
				}
			}
			
			// PKeys existiert?
			DtaInvPKey pTemp = new DtaInvPKey();
			ResultSet r;
			// Template numbers must be unique per posting area. All other numbers are looked up
			// across all posting areas of the client, and a hit in another posting area does not
			// stop the insert.
			if(isTemplateRange)
				r = sql.executeQuery("select " + pTemp.getSelectString()
						+ " from inventar where mandant=? and haushalt=? and nummer=?", new Object[] { pKey });
			else
				r = sql.executeQuery("select " + pTemp.getSelectString()
						+ " from inventar where mandant=? and nummer=?",
						new Object[] { pKey.manHH.mandant, pKey.nummer });
			try {
				if(r.next()) {
					pTemp.setContent(r);
					setReturnCode(1); 
					// im selben Buchungskreis bereits vorhanden: Abbruch,
					// in einem anderen Buchungskreis: Anlage wird fortgesetzt
					if (pTemp.manHH.haushalt.isContentEqual(pKey.manHH.haushalt)) {
						setMessageText((isTemplateRange ? "Musternummer " : "Inventarnummer ")+pKey.nummer.toString().trim()+" ist bereits vorhanden.");
						return null;
					}
				}
			} finally {
				sql.close(r);
			}

			//////////////////////////// ab hier wurde geprüft ///////////////////////////////////////////////////////////////

			// Formelfelder mit Standardwerten versorgen
			if(!isTemplateRange)
				updateFormelFelder(user, pKey, data, null, false);
			
			// Vor dem Wegschreiben noch nach Fremdschlüssel prüfen und Eingaben validieren.
			if(!validateInvData(user, pKey, data, null, null, "IWRT", false)) {
				// Validierung fehlgeschlagen
				setReturnCode(1);
				return temp;
			}
			
			// Suchfelder belegen
			updateSuchFelder(pKey, data);
			
			data.fremdschluessel.setDbFieldName(null);
			
			temp.data.fremdschluessel.setDbFieldName(null);
			// The capture date is stored as eight digits, year, month, day. The inventory and
			// status-change fields always start empty.
			data.datumErfassung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			data.datumLetzteInventur.setContent("");
			data.datumStatusAenderung.setContent("");
			data.useridStatusAenderung.setContent("");
			
			int ret = sql.executeUpdate("insert into inventar " + temp.getInsertString(),
					new Object[] { pKey, data });
			if (ret != 1) {
				setReturnCode(1);
				setMessageText("Insert-Fehler.");
				return null;
			}
			
			// Creating a template bumps the client's "MusterCache" version.
			if (Methods.isInTemplateRange(pKey.nummer.toString())) {
				incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
			}
			
			// Fremdschlüssel-Relation einhängen
			try {
				insertOrUpdateFremdschluessel("IWRT", pKey, data);
			} catch (Exception e) {
				// alles rückgängig machen.
				sql.executeUpdate("delete from inventar where "+pKey.getWhereString(), new Object[] { pKey });
				throw e;
			}
			
			// Historienwaltung
			final String comment = data.historyComment.toString().trim();
			writeHistorie("IWRT", null, pKey, data, null, user, comment, null, null, null);
			
			setMessageText((isTemplateRange ? "Muster " : "Inventargut ")+pKey.nummer.toString().trim()+" angelegt.");
			return temp;
		} finally {
			temp.pKey.copyFrom(pKey);
			temp.data.copyFrom(data);
		}
	}

	/**
	 * Inventory data is validated as a full inventory item built from the count-list key. Only
	 * mode "IWRI" checks that the aisle exists and draws a new number.
	 */
	private DtaInvTmp insertInventarTmp(User user, String mode, DtaZaehlListePKey pKey, DtaInvTmpData data) throws Exception {
		DtaInvTmp temp = new DtaInvTmp();
		try {
			// Vor dem Wegschreiben noch nach Fremdschlüssel prüfen.
			if(!checkFremdschluessel(mode, pKey, data))
				return null;
			
			// DtaInvTmp in Inventargut übernehmen
			DtaInv inv = new DtaInv();
			inv.pKey.manHH.copyFrom(pKey.gangkey.abikey.manHH);
			inv.pKey.nummer.copyFrom(pKey.nummer);
			inv.data.copyFrom(data);
			// zunächst nur validieren
			
			// create new Number
			if(mode.equals("IWRI")) {
				// Existenz des Ganges prüfen
				B3AbstractDataGroupItem gangData = new DtaGangData();
				ResultSet res =
						sql.executeQuery("select " + gangData.getSelectString() +
								"from gangliste where " + pKey.gangkey.getWhereString(), new Object[] { pKey.gangkey });
				try {
					if(!res.next())
						throw new Exception("Inventur-Gang "+pKey.gangkey.gangnr.toString().trim()+" nicht vorhanden.");
					gangData.setContent(res);
				}
				finally {
					sql.close(res);
				}
				
				inv.pKey.nummer.fromExternalString(Methods.createNewNumber(sql, inv.pKey, null, false, false));
			}
			
			if(!validateInvData(user, inv.pKey, inv.data, null, null, mode, false)) {
				// Validierung fehlgeschlagen
				setReturnCode(1);
				// On failed validation, changes made during validation are handed back through
				// data, and the finally block also copies them into temp.
				data.copyFrom(inv.data);
				return temp;
			}
			
			// ok. Insert
			// vorhandene Tmp-Sätze löschen
			sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(), new Object[] { pKey });
			int ret =
				sql.executeUpdate("insert into inventartmp " + temp.getInsertString(), new Object[] { pKey, data });
			if (ret != 1) {
				setReturnCode(1);
				setMessageText("Insert-Fehler.");
				return null;
			}
			setMessageText("Inventargut "+pKey.nummer.toString().trim()+" angelegt.");
			return temp;
		} finally {
			temp.pKey.copyFrom(pKey);
			temp.data.copyFrom(data);
		}
	}

	/**
	 * Returns null when no row matches. Only the first matching row is used.
	 */
	public DtaHType getHauptType(DtaHTypePKey pKeyHType)
			throws SQLException {
		DtaHType hType = new DtaHType();
		ResultSet res =
				sql.executeQuery("select " + hType.getSelectString()
								 + " from haupttypen where mandant=? "+Methods.getBucKrWhere("", pKeyHType.manHH.haushalt.toString(), true, false)
								 + "and haupttyp=? "
								 , new Object[] { pKeyHType.manHH.mandant, pKeyHType.haupttyp });
		try {
			if (!res.next())
				return null;
			hType.setContent(res);
		} finally {
			sql.close(res);
		}
		return hType;
	}

	/**
	 * Returns null when no row matches. Only the first matching row is used.
	 */
	public DtaUType getUnterType(DtaUTypePKey pKeyUType)
			throws SQLException {
		DtaUType hType = new DtaUType();
		ResultSet res =
				sql.executeQuery("select " + hType.getSelectString()
								 + " from untertypen where mandant=? "+Methods.getBucKrWhere("", pKeyUType.hauptTypeKey.manHH.haushalt.toString(), true, false)
								 + " and haupttyp=? and untertyp=? ",
								new Object[] { pKeyUType.hauptTypeKey.manHH.mandant, 
								 			   pKeyUType.hauptTypeKey.haupttyp,
								 			   pKeyUType.untertyp });
		try {
			if (!res.next())
				return null;
			hType.setContent(res);
		} finally {
			sql.close(res);
		}
		return hType;
	}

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
        Buchungskreis buchungskreis = SQLHelper.selectSearchKey(sql, pojoSearchKey, "SKEY_MANDANT_BUCKR");
        // Any buckr other than "0000" also loads the "0000" row of the same mandant. Both are then
        // merged, with the "0000" row passed first.
        if (!buchungskreis.getBuckr().equals("0000")) {
            // The clone keeps the other search-key fields, so only buckr changes for the second
            // lookup.
            Buchungskreis pojoSearchKey2 = (Buchungskreis) PojoHelper.createPojoClone(buchungskreis);
            pojoSearchKey2.setBuckr("0000");
            Buchungskreis buchungskreis1 = SQLHelper.selectSearchKey(sql, pojoSearchKey2, "SKEY_MANDANT_BUCKR");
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

	/*
	 * Processes incoming requests as a message listener; afterLiesDich enforces mandant locks, and the
	 * licence helpers share one lazily loaded Lizenz.
	 */
	/**
	 * Rejects a request whose mandant is locked, unless the current user set the lock or has
	 * p_admin in the blank-key permission entry. Any failure during the check, including a null
	 * actUser, becomes a MandantenSperreException, so a failed check blocks the request instead of
	 * letting it through.
	 */
	@Override
	public void afterLiesDich(B2DataGroupItem request) {
		B2DataElementKeyItem mandantDbItem = null;

		if (request instanceof B3MessageQryRequest) {
			B3MessageQryRequest qryRequest = (B3MessageQryRequest) request;
			mandantDbItem = (B2DataElementKeyItem)
					qryRequest.sKey.deepSearchItemByName("mandant");
		}
		else if (request instanceof B3MessageGetRequest) {
			B3MessageGetRequest getRequest = (B3MessageGetRequest) request;
			mandantDbItem = (B2DataElementKeyItem)
					getRequest.pKey.deepSearchItemByName("mandant");
		}
		else if (request instanceof B3MessagePutRequest) {
			B3MessagePutRequest putRequest = (B3MessagePutRequest) request;
			mandantDbItem = (B2DataElementKeyItem) putRequest.getPKeyZeile(0).deepSearchItemByName("mandant");
		}

		try {
			if (mandantDbItem != null) {
				Mandant mandant = serviceProvider.getMandantenService().getMandant(null, mandantDbItem.getContent().trim());
				if (mandant != null && mandant.getSperrtext() != null) {
					if (!actUser.get().equals(mandant.getSperruser())) {
						DtaMandantPKey key = new DtaMandantPKey();
						key.copyFrom(mandantDbItem);
						Map<String, DtaPerm> permMap = null;
						permMap = getPermissionMap(key.getMandant(), actUser.get());
						DtaPerm perm = permMap.get("       ");
						if (perm == null || perm.data.p_admin.isContentZero()) {
							throw new MandantenSperreException(mandant.getSperrtext());
						}
					}
				}
			}
		} catch (MandantenSperreException me) {
			// Rethrown unchanged so the lock text reaches the caller instead of being rewrapped.
			throw me;
		} catch (Exception e) {
			throw new MandantenSperreException(e.getMessage());
		}
	}

	/**
	 * Returns {count, max}, where count leaves out numbers inside the template range. For example,
	 * 120 rows with 5 in that range and a maximum of 100 give {115, 100}. Returns an empty array
	 * if the mandant is not listed, has no main feature, has no maximum, or the query yields no
	 * row.
	 */
	private int[] getMaxInventarCount(String mandant) throws LizenzException, SQLException {
		// Both licence methods lock on Lizenz.class, so the shared field is loaded once and never
		// read half-set.
		synchronized (Lizenz.class) {
			if (lizenz == null)
				lizenz = getLizenz();
			for (LizenzMandant lm : lizenz.getMandantList()) {
				if (lm.getName().equals(mandant)) {
					LizenzFeature lf0 = lm.getFeature(LizenzFeature.MAIN);
					if (lf0 instanceof LizenzFeatureMain) {
						LizenzFeatureMain lf = (LizenzFeatureMain) lf0;
						Integer max = lf.getMaxInventarAnzahl();
						if (max != null) {
							String range[] = Methods.getTemplateRange();
							ResultSet rs = sql.executeQuery(
									"select count(*) from inventar where mandant=? and not (nummer>=? and nummer<=?)", 
									new Object[] { mandant, range[0], range[1] });
							try {
								if (rs.next()) {
									return new int[] { rs.getInt(1), max };
								}
							}
							finally {
								sql.close(rs);
							}
						}
					}
				}
			}
		}
		return new int[0];
	}

	private boolean isFeatureBewegLicensed(String mandant) throws LizenzException {
		synchronized (Lizenz.class) {
			if (lizenz == null) {
				lizenz = getLizenz();
			}

			LizenzMandant lizenzMandant = null;
			for (LizenzMandant lm : lizenz.getMandantList()) {
				// The name is trimmed so that padded key content still matches. An unlisted
				// mandant counts as unlicensed.
				if (lm.getName().equals(mandant.trim())) {
					lizenzMandant = lm;
					break;
				}
			}
			if (lizenzMandant == null)
				return false;

			return lizenz.isLizenziert(lizenzMandant, LizenzFeature.BEWEG);
		}
	}

	/**
	 * A blank licence column gives an empty Lizenz rather than an error. A missing row or text
	 * that cannot be read throws LizenzException.
	 */
	private Lizenz getLizenz() throws LizenzException {
		try {
			ResultSet rs = sql.executeQuery("select lizenz from btfsystem", null);
			try {
				if (rs.next()) {
					String str = rs.getString(1);
					if (str != null && str.trim().length() > 0) {
						Object o;
						try {
							o = PojoHelper.deserializeJSON2Object(Lizenz.class, str, Methods.convertLicenseToJSON);
						} catch (Exception e) {
							throw new LizenzException("Lizenzdaten ungültig.", e);
						}
						if (o instanceof Lizenz)
							return (Lizenz) o;
						else
							throw new LizenzException("Keine Lizenzdaten vorhanden.");
					}
					else {
						// keine Lizenz definiert
						return new Lizenz();
					}
				}
				else
					throw new LizenzException("Keine Lizenzdaten vorhanden.");
			}
			finally {
				sql.close(rs);
			}
		} catch (SQLException e) {
			throw new LizenzException("Lizenzfehler", e);
		}
	}

	private User getUser(String mandant, String name) throws DatabaseException {
		User search = new User();
		search.setUserid(name);

		List<User> userList;
		userList = SQLHelper.selectAllSearchKey(sql, search, "SKEY_USERID");
		// A single match is returned whatever its mandant. With several matches, the first one
		// without a mandant or with this mandant wins.
		if (userList.size() == 1)
			return userList.get(0);

		for (User user : userList) {
			if (user.mandant == null || user.mandant.trim().isEmpty() || user.mandant.equals(mandant))
				return user;
		}
		return null;
	}

	public BigDecimal getBewegSum(DtaMandantPKey mandantKey, String rubrik, String nummer, String name) throws SQLException {
		BigDecimal value = BigDecimal.ZERO;
		String sql = "select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?";
		ResultSet rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, rubrik, nummer, name });
		try {
			while(rs.next()) {
				// Converts German number format, for example "1.234,50" to "1234.50". Values that
				// cannot be parsed are logged at FINE and left out of the sum.
				String wert = rs.getString(1).trim();
				wert = wert.replaceAll("\\.","");
				wert = wert.replaceAll(",",".");
				try {
					BigDecimal newVal = new BigDecimal(wert);
					value = value.add(newVal);
				} catch (NumberFormatException e) {
					if (B2Protocol.getInstance().showLevel(Level.FINE))
						B2Protocol.getInstance().printError(Level.FINE, e);
				}
			}
		}
		finally{
			this.sql.close(rs);
		}
		return value;
	}

	public Integer getBewegCount(DtaMandantPKey mandantKey, String rubrik, String nummer, String name) throws SQLException {
		Integer value = 0;
		ResultSet rs;
		if(name == null){
			// Anzahl einer Rubrik
			String sql = "select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?";
			rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, rubrik, nummer });
		}
		else {
			// Anzahl eines Merkmals für alle Werte der Rubrik
			String sql = "select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?";
			rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, rubrik, nummer, name });
		}
		try {
			while(rs.next()) {
				// count(*) returns exactly one row, so this keeps that count. The value stays 0
				// only if there is no row.
				value = rs.getInt(1);
			}
		}
		finally{
			this.sql.close(rs);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}
}
