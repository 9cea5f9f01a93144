/*
 * Tests CacheManager against the nested Server connection, which answers queries from
 * per-transaction row lists and counts every query as a load. The tests check that hierarchy types
 * merge the mandant level "0000" with the Buchungskreis, that a higher version under CACHE and an
 * explicit clear() each cause a reload, that the Zaehlliste cache filters by room and answers key
 * lookups, and that free-item definitions are collected for an inventory. The @After hook calls
 * the static resetCaches, so no loaded table carries into the next test and distorts its load
 * count.
 */
package de.ixnovo.Kai.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CacheManagerTest {

	/**
	 * Answers CACHE/GET, ZLSTQRY/IQRY (rows of the requested gang) and the BULK queries (rows of
	 * the requested Buchungskreis and of "0000") from lists per transaction, and counts the loads.
	 */
	static class Server extends B2Connection {
		/**
		 * Rows per transaction id, filled by the tests before the cache manager first queries
		 * them.
		 */
		final Map<String, List<B3DataGroupItem>> tables = new HashMap<>();
		/**
		 * Reported for both caches under CACHE; raising it makes the cached tables stale.
		 */
		int version = 1;
		/**
		 * Counts each non-CACHE request, which lets the tests tell a cache hit from a reload.
		 */
		int loads;
		/**
		 * Returned by getStatus; the reload test swaps in a new array together with raising the
		 * version.
		 */
		char[] status = { '0', '1' };

		@Override
		public int anfragen3(String tranID, String tranOpCode, B2DataGroupItem das, B2DataGroupItem das2) {
			// A CACHE request answers the version of both caches with the same value and does not
			// count as a load.
			if (tranID.equals("CACHE")) {
				B2DataElementIntegerItem v = new B2DataElementIntegerItem(10);
				v.setContent(version);
				((B3MessageGetResponse) das2).data.registerItem("HTypenCache", v);
				((B3MessageGetResponse) das2).data.registerItem("ZaehllisteCache", (B2DataElementIntegerItem) v.clone());
				return 0;
			}
			loads++;
			B3MessageQryRequest req = (B3MessageQryRequest) das;
			B3MessageQryResponse resp = (B3MessageQryResponse) das2;
			int n = 0;
			for (B3DataGroupItem row : rows(tranID)) {
				// ZLSTQRY rows match on gangnr; for every other transaction a row matches when its
				// haushalt equals the requested one or is "0000". Example: a request for haushalt
				// 0001 against the four HTYQRY rows returns 0000 PC, 0000 SRV and 0001 PC and
				// skips 0002 XX.
				boolean passt = !tranID.equals("ZLSTQRY")
						? row.deepSearchItemByName("haushalt").toString().equals(req.sKey.deepSearchItemByName("haushalt").toString())
								|| row.deepSearchItemByName("haushalt").toString().equals("0000")
						: row.deepSearchItemByName("gangnr").toString().equals(req.sKey.deepSearchItemByName("gangnr").toString());
				if (passt)
					resp.getZeile(n++).copyFrom(row);
			}
			// The count tells the caller how many response rows are valid.
			resp.count.setContent(n);
			return 0;
		}

		List<B3DataGroupItem> rows(String tranID) {
			// computeIfAbsent makes an unfilled transaction answer zero rows rather than fail.
			return tables.computeIfAbsent(tranID, k -> new ArrayList<>());
		}

		@Override
		public char[] getStatus() {
			return status;
		}
	}

	private final Server server = new Server();

	@After
	public void reset() {
		CacheManager.resetCaches();
	}

	/**
	 * Builds a hierarchy type of mandant 001 from external strings; the type key is the padded
	 * content, which is why the lookup below uses "PC ".
	 */
	private static DtaHType htyp(String haushalt, String typ, String bez) {
		DtaHType h = new DtaHType();
		h.pKey.manHH.mandant.fromExternalString("001");
		h.pKey.manHH.haushalt.fromExternalString(haushalt);
		h.pKey.haupttyp.fromExternalString(typ);
		h.data.bezeichnung.fromExternalString(bez);
		return h;
	}

	@Test
	public void inheritsMandantLevelAndReloadsOnNewVersion() {
		server.rows("HTYQRY").add(htyp("0000", "PC", "PC allgemein"));
		server.rows("HTYQRY").add(htyp("0000", "SRV", "Server"));
		server.rows("HTYQRY").add(htyp("0001", "PC", "PC im Buchungskreis"));
		server.rows("HTYQRY").add(htyp("0002", "XX", "anderer Buchungskreis"));
		CacheManager cm = new CacheManager(server, "001");
		DtaMandantPKey manHH = new DtaMandantPKey();
		manHH.mandant.fromExternalString("001");
		manHH.haushalt.fromExternalString("0001");

		// FLAT lets the Buchungskreis row replace the mandant-level row of the same type: PC from
		// 0001 plus SRV from 0000 gives 2.
		Map<String, DtaHType> flat = cm.get(HTypenCache.class).getAll(manHH, CacheFilterModes.FLAT);
		assertEquals(2, flat.size());
		assertEquals("PC im Buchungskreis", flat.get("PC ").data.bezeichnung.toString().trim());
		// Without FLAT both PC rows are kept, giving 3 entries.
		assertEquals(3, cm.get(HTypenCache.class).getAll(manHH).size());
		// Clearing the returned map leaves the cache intact, as the next call still yields 2.
		flat.clear();
		assertEquals(2, cm.get(HTypenCache.class).getAll(manHH, CacheFilterModes.FLAT).size());
		// All three lookups were answered from a single load.
		assertEquals(1, server.loads);

		server.rows("HTYQRY").add(htyp("0001", "NEU", "neu"));
		server.version++;
		server.status = new char[] { '0', '2' };
		// After the new row and the raised version the lookup reloads: PC, SRV and NEU give 3, and
		// loads rises to 2.
		assertEquals(3, cm.get(HTypenCache.class).getAll(manHH, CacheFilterModes.FLAT).size());
		assertEquals(2, server.loads);

		// clear() drops the loaded tables, so the next lookup loads again although the version is
		// unchanged.
		cm.clear();
		cm.get(HTypenCache.class).getAll(manHH);
		assertEquals(3, server.loads);
	}

	/**
	 * Every row lies in gang 001 of abinummer INV1; soll and ist fill sollgebaeude and
	 * istgebaeude.
	 */
	private static DtaZaehlListe zl(String nummer, String soll, String ist) {
		DtaZaehlListe z = new DtaZaehlListe();
		z.pKey.gangkey.abikey.manHH.mandant.fromExternalString("001");
		z.pKey.gangkey.abikey.manHH.haushalt.fromExternalString("0001");
		z.pKey.gangkey.abikey.abinummer.fromExternalString("INV1");
		z.pKey.gangkey.gangnr.fromExternalString("001");
		z.pKey.nummer.fromExternalString(nummer);
		z.data.sollgebaeude.fromExternalString(soll);
		z.data.istgebaeude.fromExternalString(ist);
		return z;
	}

	@Test
	public void countListByRoomAndByKey() {
		server.rows("ZLSTQRY").add(zl("100", "G1", "G1"));
		server.rows("ZLSTQRY").add(zl("101", "G1", "G2"));
		server.rows("ZLSTQRY").add(zl("102", "G2", "G1"));
		CacheManager cm = new CacheManager(server, "001");
		DtaRaumListePKey raum = new DtaRaumListePKey();
		raum.gangkey.copyFrom(((DtaZaehlListe) server.rows("ZLSTQRY").get(0)).pKey.gangkey);
		raum.gebaeude.fromExternalString("G1");

		ZaehllisteCache cache = cm.get(ZaehllisteCache.class);
		// "S" and "I" choose the building column for G1; each finds two rows, by sollgebaeude 100
		// and 101, by istgebaeude 100 and 102.
		assertEquals(2, cache.getAll(KeyConverter.getZaehlListeSKey(raum, "S")).size());
		Map<String, DtaZaehlListe> ist = cache.getAll(KeyConverter.getZaehlListeSKey(raum, "I"));
		assertEquals(2, ist.size());
		DtaZaehlListePKey key = new DtaZaehlListePKey();
		key.copyFrom(((DtaZaehlListe) server.rows("ZLSTQRY").get(2)).pKey);
		// A full key of an existing row finds it; the changed nummer and the other gang below find
		// nothing.
		assertNotNull(cache.get(key));
		key.nummer.fromExternalString("999");
		assertNull(cache.get(key));
		DtaGangPKey andererGang = new DtaGangPKey();
		andererGang.copyFrom(raum.gangkey);
		andererGang.gangnr.fromExternalString("002");
		key.gangkey.copyFrom(andererGang);
		assertNull(cache.get(key));
		// Only two queries reached the server for these five lookups, so the rest came from loaded
		// rows.
		assertEquals(2, server.loads);
	}

	/**
	 * Every definition is a Text field of length 10 in mandant 001; empty haupttyp or untertyp
	 * leaves the definition unbound to that level.
	 */
	private static DtaFreeItem fid(String haushalt, String ht, String ut, String name, String rubrik, String bez) {
		DtaFreeItem d = new DtaFreeItem();
		d.pKey.typeKey.hauptTypeKey.manHH.mandant.fromExternalString("001");
		d.pKey.typeKey.hauptTypeKey.manHH.haushalt.fromExternalString(haushalt);
		d.pKey.typeKey.hauptTypeKey.haupttyp.fromExternalString(ht);
		d.pKey.typeKey.untertyp.fromExternalString(ut);
		d.pKey.name.fromExternalString(name);
		d.data.rubrik.fromExternalString(rubrik);
		d.data.bezeichnung.fromExternalString(bez);
		d.data.datatyp.fromExternalString("Text");
		d.data.len.setContent(10);
		return d;
	}

	private static DtaRubrik rubrik(String name, boolean bewegung) {
		DtaRubrik r = new DtaRubrik();
		r.pKey.manHH.mandant.fromExternalString("001");
		r.pKey.manHH.haushalt.fromExternalString("0000");
		r.pKey.rubrik.fromExternalString(name);
		r.data.bewegung.setContent(bewegung);
		return r;
	}

	@Test
	public void freeItemsOfAnInventoryFromTheCaches() throws Exception {
		server.rows("RBKQRY").add(rubrik("ALLG", false));
		server.rows("RBKQRY").add(rubrik("BEW", true));
		server.rows("FIDQRY").add(fid("0000", "", "", "FARBE", "ALLG", "Farbe allgemein"));
		server.rows("FIDQRY").add(fid("0001", "PC", "", "FARBE", "ALLG", "Farbe PC"));
		server.rows("FIDQRY").add(fid("0000", "PC", "NB", "AKKU", "ALLG", "Akku"));
		server.rows("FIDQRY").add(fid("0000", "PC", "DT", "NETZ", "ALLG", "Netzteil"));
		server.rows("FIDQRY").add(fid("0000", "SRV", "", "RACK", "ALLG", "Rack"));
		server.rows("FIDQRY").add(fid("0000", "", "", "WART", "BEW", "Wartung"));
		CacheManager cm = new CacheManager(server, "001");
		DtaInv inv = new DtaInv();
		inv.pKey.manHH.mandant.fromExternalString("001");
		inv.pKey.manHH.haushalt.fromExternalString("0001");
		inv.data.hauptTyp.fromExternalString("PC");
		inv.data.unterTyp.fromExternalString("NB");
		// The inventory carries a value only for AKKU, stored compressed as free-items data.
		inv.data.freeItemsData.setContent(FreeItem.compress(FreeItem.updateDataInXmlString("AKKU", "gut", "")));

		// Only the PC/NB and general definitions of the ALLG rubrik apply: NETZ belongs to DT,
		// RACK to SRV, and WART sits in rubrik BEW, whose bewegung flag is set.
		Map<String, FreeItem> fis = FidMethods.getFreeItems(cm, inv, null);
		assertEquals("[AKKU, FARBE]", fis.keySet().toString());
		// The definition for Buchungskreis 0001 and type PC replaces the general FARBE of 0000.
		assertEquals("Farbe PC", fis.get("FARBE").getBezeichnung());
		assertEquals("gut", fis.get("AKKU").getStringValue().trim());
		// FARBE has no value, so only AKKU remains.
		assertEquals("[AKKU]", FidMethods.removeEmptyFreeItems(fis).keySet().toString());
		// The key parts are passed padded to their field lengths; asking for rubrik BEW returns
		// WART.
		assertEquals("[WART]", FidMethods.getFreeItemsDef(cm, "001", "0001", "PC ", "NB ", "BEW     ").keySet().toString());
	}
}
