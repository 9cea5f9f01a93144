/*
 * Drives FormelParser and the value lists of FreeItem through FormelFunctions tied to the test
 * inventory of FreeItemTestSupport, where @TYP reads "PC" and @BEZ "Laptop". Items are built with
 * def and added by put; formulas refer to other items as #NAME and to inventory values as @NAME.
 * computeAllFormeln evaluates the formulas of the map in dependency order and writes each result
 * into its item. The tests cover text and number expressions, conditions, circular and unknown
 * references, Werte2 lists from a service call and from conditions, and rubrik visibility via
 * Methods.
 */
package de.ixnovo.Kai.freeItems;

import static de.ixnovo.Kai.freeItems.FreeItemTestSupport.def;
import static de.ixnovo.Kai.freeItems.FreeItemTestSupport.inv;
import static de.ixnovo.Kai.freeItems.FreeItemTestSupport.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.userService.UserService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class FormelParserTest {

	/**
	 * Has no service provider and an empty user and Buchungskreis, so only inventory references
	 * and functions that need no service work with it.
	 */
	private final FormelFunctions ff = new FormelFunctions(null, new User(), new Buchungskreis()).setInv(inv());

	private static void compute(Map<String, FreeItem> items, FormelFunctions ff) {
		FormelParser p = new FormelParser();
		p.init(items, ff);
		// With false a broken formula throws; with true it is cleared instead, as the
		// broken-formula test shows.
		p.computeAllFormeln(false);
	}

	@Test
	public void textLiteralFieldAndInventoryReferencesInDependencyOrder() throws Exception {
		Map<String, FreeItem> items = new TreeMap<>();
		put(items, def("A", "", "Text", 10, "")).setStringValue("abc");
		// A doubled quote inside a literal stands for one quote, so """" yields a single ". F2 is
		// computed first although F1 needs it, giving "PC" + "-" + "abc" + "\"".
		FreeItem f1 = put(items, def("F1", "Formel", "Text", 20, "#F2 + \"-\" + #A + \"\"\"\""));
		put(items, def("F2", "Formel", "Text", 10, "@TYP"));
		compute(items, ff);
		assertEquals("PC-abc\"", f1.getStringValue().trim());
	}

	@Test
	public void numbersComparisonsAndCondition() throws Exception {
		Map<String, FreeItem> items = new TreeMap<>();
		DtaFreeItem z = def("Z", "", "Zahlen", 7, "");
		z.data.scale.setContent(2);
		// The comma is the decimal separator, so "2,5" becomes 2.5.
		put(items, z).setStringValue("2,5");
		// Multiplication and division bind tighter than minus: 2.5 * 4 - 1 / 2 = 10 - 0.5 = 9.5.
		DtaFreeItem zf = def("ZF", "Formel", "Zahlen", 7, "#Z * 4 - 1 / 2");
		zf.data.scale.setContent(2);
		FreeItem zahl = put(items, zf);
		// @BEZ is "Laptop", six characters long, so the condition yields "J".
		FreeItem bed = put(items, def("G", "Formel", "Text", 1, "laenge(@BEZ)=6 ? \"J\" : \"N\""));
		put(items, def("LEER", "", "Text", 10, ""));
		// the footer formula of the label layouts, with #/@ references instead of label fields
		FreeItem fuss = put(items, def("H", "Formel", "Text", 20, "(laenge(#LEER)=0) ? @BEZ : #LEER"));
		compute(items, ff);
		// compareTo ignores the scale, so 9.50 counts as equal to 9.5.
		assertEquals(0, new BigDecimal("9.5").compareTo(((de.ixnovo.DataItems.B2DataElementDecimalItem) zahl.getDataItem()).getContent()));
		assertEquals("J", bed.getStringValue().trim());
		// LEER is empty, so its length is 0 and the footer takes @BEZ.
		assertEquals("Laptop", fuss.getStringValue().trim());
	}

	@Test
	public void brokenFormulasFailOrAreClearedOnRequest() throws Exception {
		Map<String, FreeItem> items = new TreeMap<>();
		// F1 and F2 refer to each other, which no dependency order can resolve.
		put(items, def("F1", "Formel", "Text", 5, "#F2"));
		put(items, def("F2", "Formel", "Text", 5, "#F1"));
		try {
			compute(items, ff);
			fail("circular formulas");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Zirkelbezug"));
		}
		items.clear();
		FreeItem f = put(items, def("F", "Formel", "Text", 5, "#NIX"));
		// The old value shows whether a failing formula leaves or clears its item.
		f.setStringValue("alt");
		try {
			compute(items, ff);
			fail("unknown field");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("#NIX"));
		}
		FormelParser p = new FormelParser();
		p.init(items, ff);
		// The same unknown reference no longer throws; the result is cleared, so "alt" becomes
		// blank.
		p.computeAllFormeln(true);
		assertEquals("", f.getStringValue().trim());
	}

	@Test
	public void werte2ListsFromFunctionsAndTexts() throws Exception {
		final List<String> gefragt = new ArrayList<>();
		// Records the origin keys it is asked for and answers one fixed entry.
		AnlagenService anlagen = new AnlagenService() {
			@Override
			public Map getAnlbu(User user, Buchungskreis params, String[] originKeys) {
				gefragt.addAll(Arrays.asList(originKeys));
				Map<String, String> m = new TreeMap<>();
				m.put("4711", "Büro");
				return m;
			}

			@Override
			public void verschrottung(User user, Inventar inventar) {
			}
		};
		FormelFunctions anlFf = new FormelFunctions(services(anlagen), new User(), new Buchungskreis()).setInv(inv());
		Map<String, FreeItem> items = new TreeMap<>();
		// anlbu("KOSTEN") passes KOSTEN as origin key to getAnlbu; the answer's keys are padded to
		// the field length 6, hence "4711  ".
		FreeItem kst = put(items, def("KST", "Werte2", "Text", 6, "anlbu(\"KOSTEN\")"));
		Map<?, ?> m = (Map<?, ?>) kst.getWerteVorrat(0, items, anlFf);
		assertEquals(Arrays.asList("KOSTEN"), gefragt);
		assertEquals("Büro", m.get("4711  "));

		// The condition picks a text that is split at ";"; @TYP is "PC", so the list is rot and
		// blau.
		FreeItem farbe = put(items, def("FARBE", "Werte2", "Text", 4, "@TYP = \"PC\" ? \"rot;blau\" : \"grün\""));
		String[] werte = (String[]) farbe.getWerteVorrat(0, items, anlFf);
		assertEquals("rot", werte[0].trim());
		assertEquals("blau", werte[1].trim());

		FreeItem kaputt = put(items, def("KAPUTT", "Werte2", "Text", 4, "gibtsnicht(1)"));
		List<String> dbg = new ArrayList<>();
		// An unknown function yields null, and the failure is added as one entry to the debug
		// list.
		assertNull(kaputt.getWerteVorrat(0, items, anlFf, dbg));
		assertEquals(1, dbg.size());

		FreeItem w = put(items, def("W", "Werte", "Text", 4, "a;b;c"));
		// A plain Werte list splits the literal at ";" and pads each entry to the field length 4.
		assertArrayEquals(new String[] { "a   ", "b   ", "c   " }, (String[]) w.getWerteVorrat(anlFf));
	}

	@Test
	public void rubrikVisibilityThroughMethods() throws Exception {
		Map<String, FreeItem> items = new TreeMap<>();
		FreeItem sicht = put(items, def("SICHT", "", "Text", 1, ""));
		DtaRubrik rubrik = new DtaRubrik();
		rubrik.data.fsichtbar.fromExternalString("#SICHT = \"J\" ? \"A\" : \"N\"");
		// SICHT is empty, so the condition yields "N" and the rubrik counts as hidden; once SICHT
		// is "J" it yields "A".
		assertEquals("N", Methods.calcRubrikSichtbarkeit(ff, rubrik, items));
		assertTrue(!Methods.isRubrikSichtbar2(ff, rubrik, items));
		sicht.setStringValue("J");
		assertEquals("A", Methods.calcRubrikSichtbarkeit(ff, rubrik, items));
		// the helper field " " does not end up in the caller's map
		assertEquals(1, items.size());
		// A constant formula needs no field at all.
		rubrik.data.fsichtbar.fromExternalString("\"N\"");
		assertEquals("N", Methods.calcRubrikSichtbarkeit(ff, rubrik, items));
	}

	/**
	 * Answers only the AnlagenService; every other getter returns null, as these tests need none
	 * of them.
	 */
	private static ServiceProvider services(final AnlagenService anlagen) {
		return new ServiceProvider() {
			@Override
			public AnlagenService getAnlagenService() {
				return anlagen;
			}

			@Override
			public BerechtigungsService getBerechtigungsService() {
				return null;
			}

			@Override
			public IpLen10Service getIpLen10Service() {
				return null;
			}

			@Override
			public JournalService getJournalService() {
				return null;
			}

			@Override
			public LizenzService getLizenzService() {
				return null;
			}

			@Override
			public MandantenService getMandantenService() {
				return null;
			}

			@Override
			public ServerInfoService getServerInfoService() {
				return null;
			}

			@Override
			public UserService getUserService() {
				return null;
			}
		};
	}
}
