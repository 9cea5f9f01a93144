package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Die Caches eines Mandanten. Die Caches leben über die Instanz hinaus (je Mandant), bis clear() oder
 * resetCaches() sie verwirft; geladen wird über die Verbindung des zuletzt erzeugten Managers.
 */
public class CacheManager {

	private static final Map<String, Map<Class<?>, AbstractCache<?>>> caches = new HashMap<>();

	private final B2Connection con;
	private final String mandant;

	private Map<String, Integer> versions;
	private String versionStatus;

	public CacheManager(B2Connection localCon, String mandant) {
		this.con = localCon;
		this.mandant = mandant;
	}

	/**
	 * @return der Cache dieser Klasse für den Mandanten
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> cacheClass) {
		synchronized (caches) {
			Map<Class<?>, AbstractCache<?>> m = caches.get(mandant);
			if (m == null) {
				m = new HashMap<>();
				caches.put(mandant, m);
			}
			AbstractCache<?> cache = m.get(cacheClass);
			if (cache == null) {
				try {
					cache = (AbstractCache<?>) cacheClass.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("Cache " + cacheClass.getName() + " kann nicht erzeugt werden", e);
				}
				m.put(cacheClass, cache);
			}
			cache.manager = this;
			return (T) cache;
		}
	}

	/**
	 * Verwirft die Caches dieses Mandanten.
	 */
	public void clear() {
		synchronized (caches) {
			caches.remove(mandant);
		}
		versions = null;
	}

	/**
	 * Verwirft die Caches aller Mandanten.
	 */
	public static void resetCaches() {
		synchronized (caches) {
			caches.clear();
		}
	}

	B2Connection getConnection() {
		return con;
	}

	/**
	 * Die Version eines Caches beim Server (0, wenn der Server keine führt). Gefragt wird nur, wenn sich
	 * der Stand der Cache-Versionen aus der letzten Antwort des Servers geändert hat.
	 */
	synchronized int getVersion(String cacheName) {
		char[] status = con.getStatus();
		String st = status == null ? null : new String(status);
		if (versions == null || st == null || !st.equals(versionStatus)) {
			versions = ladeVersionen();
			status = con.getStatus();
			versionStatus = status == null ? null : new String(status);
		}
		Integer v = versions.get(cacheName);
		return v == null ? 0 : v;
	}

	private Map<String, Integer> ladeVersionen() {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		((DtaMandantPKey) req.pKey).mandant.fromExternalString(mandant);
		int rc = con.anfragen3("CACHE", "GET", req, resp);
		if (rc != 0)
			throw new RuntimeException("CACHE/GET: " + con.getMessage());
		Map<String, Integer> v = new HashMap<>();
		for (String name : resp.data.fieldNames()) {
			B2DataItem item = resp.data.getItemByFieldName(name);
			try {
				v.put(name, Integer.valueOf(item.toString().trim()));
			} catch (NumberFormatException e) {
				// kein Versionsfeld
			}
		}
		return v;
	}
}
