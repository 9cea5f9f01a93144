package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;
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
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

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
	private JournalWorker journalWorker;
	private Lizenz lizenz;
	private Properties serverProperties;
	private ServiceProvider serviceProvider;
	private AbstractSql sql;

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
}
