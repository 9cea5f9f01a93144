package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ein Cache der Sätze einer Tabelle, geladen über die Query-Transaktion des Servers.
 * <p>
 * Geladen wird je Suchschlüssel (der Request-Suchschlüssel wird per Namen aus dem übergebenen
 * Schlüssel gefüllt, z.B. Mandant und Buchungskreis für BULK) und seitenweise über das Token. Ändert
 * sich die Cache-Version des Servers (Transaktion CACHE/GET, Name = Klassenname), werden die Sätze
 * neu geladen.
 * <p>
 * Gefiltert wird nach den gleichnamigen Elementen des Schlüssels; der Buchungskreis erbt die Sätze
 * des Buchungskreises "0000".
 *
 * @param <V> die Satzklasse
 */
public abstract class AbstractCache<V extends B3DataGroupItem> {

	private static final String BUCKR_MANDANT = "0000";

	private final String tranId;
	private final String opCode;
	private final B3MessageQryRequest reqProto;
	private final B3MessageQryResponse respProto;
	private final String versionName;

	private final Map<String, List<V>> geladen = new HashMap<>();
	private int version = -1;
	CacheManager manager;

	/**
	 * @param tranId    Transaktion, z.B. "HTYQRY"
	 * @param opCode    "BULK" oder die IQRY-Variante der Transaktion
	 * @param reqProto  Request-Prototyp aus der MessageFactory
	 * @param respProto Response-Prototyp aus der MessageFactory
	 */
	protected AbstractCache(String tranId, String opCode, B3MessageQryRequest reqProto, B3MessageQryResponse respProto) {
		this.tranId = tranId;
		this.opCode = opCode;
		this.reqProto = reqProto;
		this.respProto = respProto;
		this.versionName = getVersionName();
	}

	/**
	 * Der Name, unter dem der Server die Version dieses Caches führt.
	 */
	protected String getVersionName() {
		return getClass().getSimpleName();
	}

	public Map<String, V> getAll(B3AbstractDataGroupItem key) {
		return getAll(key, CacheFilterModes.DEFAULT);
	}

	/**
	 * Die Sätze zum Schlüssel, sortiert nach dem Map-Schlüssel. Die Map ist jedes Mal neu.
	 *
	 * @param mode DEFAULT: Schlüssel der Map ist der ganze Satzschlüssel; FLAT: das letzte Schlüsselfeld,
	 *             Sätze des Buchungskreises überdecken die aus "0000"
	 */
	public Map<String, V> getAll(B3AbstractDataGroupItem key, CacheFilterModes mode) {
		return filter(key, null, mode);
	}

	public Map<String, V> getAll(CacheSKey sKey) {
		return filter(sKey.getKey(), sKey, CacheFilterModes.DEFAULT);
	}

	/**
	 * @return der Satz mit genau diesem Schlüssel oder null
	 */
	public V get(B3AbstractDataGroupItem pKey) {
		for (V row : laden(pKey))
			if (passt(pKey, row, false))
				return row;
		return null;
	}

	private Map<String, V> filter(B3AbstractDataGroupItem key, CacheSKey sKey, CacheFilterModes mode) {
		Map<String, V> result = new TreeMap<>();
		List<V> rows = new ArrayList<>();
		for (V row : laden(key))
			if (passt(key, row, true) && (sKey == null || sKey.test(row)))
				rows.add(row);
		if (mode == CacheFilterModes.FLAT) {
			// erst die geerbten Sätze, dann die eigenen des Buchungskreises
			for (int pass = 0; pass < 2; pass++)
				for (V row : rows)
					if (BUCKR_MANDANT.equals(haushalt(row)) == (pass == 0))
						result.put(letztesSchluesselFeld(row), row);
		} else {
			for (V row : rows)
				result.put(schluessel(pKey(row)), row);
		}
		return result;
	}

	/**
	 * Ein Satz passt, wenn jedes Element des Schlüssels, das der Satz unter gleichem Namen hat, gleich
	 * ist; beim Haushalt passt mit erben auch "0000".
	 */
	private static boolean passt(B3AbstractDataGroupItem key, B3DataGroupItem row, boolean erben) {
		for (B2DataElementItem e : elemente(key)) {
			B2DataElementItem r = row.deepSearchItemByName(e.getFieldName());
			if (r == null)
				continue;
			if (r.toString().equals(e.toString()))
				continue;
			if (erben && e.getFieldName().equals("haushalt") && BUCKR_MANDANT.equals(r.toString()))
				continue;
			return false;
		}
		return true;
	}

	private synchronized List<V> laden(B3AbstractDataGroupItem key) {
		int v = manager.getVersion(versionName);
		if (v != version) {
			geladen.clear();
			version = v;
		}
		B3MessageQryRequest req = MessageFactory.newQryReq(reqProto);
		req.sKey.copyFrom(key);
		String scope = schluessel(req.sKey);
		List<V> rows = geladen.get(scope);
		if (rows == null) {
			rows = lade(req);
			geladen.put(scope, rows);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private List<V> lade(B3MessageQryRequest req) {
		B2Connection con = manager.getConnection();
		B3MessageQryResponse resp = MessageFactory.newQryResp(respProto);
		List<V> rows = new ArrayList<>();
		String token = null;
		int rc = con.anfragen3(tranId, opCode, req, resp);
		while (rc == 0 && resp.count.getContent() > 0) {
			for (int i = 0; i < resp.count.getContent(); i++)
				rows.add((V) resp.getZeile(i).clone());
			// eine nicht volle Seite ist die letzte; ein Token, das nicht weiterkommt, auch
			if (resp.count.getContent() < resp.zeile.length || resp.token.toString().equals(token))
				break;
			token = resp.token.toString();
			req.token.copyFrom(resp.token);
			rc = con.anfragen3(tranId, opCode, req, resp);
		}
		if (rc != 0)
			throw new RuntimeException(tranId + "/" + opCode + ": " + con.getMessage());
		return rows;
	}

	private static B3AbstractDataGroupItem pKey(B3DataGroupItem row) {
		B2DataItem pKey = row.getItemByFieldName("pKey");
		return pKey instanceof B3AbstractDataGroupItem ? (B3AbstractDataGroupItem) pKey : row;
	}

	private static String haushalt(B3DataGroupItem row) {
		B2DataElementItem h = row.deepSearchItemByName("haushalt");
		return h == null ? null : h.toString();
	}

	private static String letztesSchluesselFeld(B3DataGroupItem row) {
		List<B2DataElementItem> l = elemente(pKey(row));
		return l.get(l.size() - 1).toString();
	}

	/**
	 * Die Elemente einer Gruppe, Untergruppen aufgelöst, in Reihenfolge.
	 */
	static List<B2DataElementItem> elemente(B3AbstractDataGroupItem group) {
		List<B2DataElementItem> l = new ArrayList<>();
		for (String n : group.fieldNames()) {
			B2DataItem i = group.getItemByFieldName(n);
			if (i instanceof B3AbstractDataGroupItem)
				l.addAll(elemente((B3AbstractDataGroupItem) i));
			else if (i instanceof B2DataElementItem)
				l.add((B2DataElementItem) i);
		}
		return l;
	}

	static String schluessel(B3AbstractDataGroupItem group) {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem e : elemente(group))
			sb.append(e.toString());
		return sb.toString();
	}
}
