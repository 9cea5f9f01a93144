/*
 * Checks FreeItem on its own, without a server. A map of items is written to compressed XML and
 * read back, and single values are extracted and replaced inside the XML string. The second test
 * pins down which data item a definition's type yields and the clone-based rule for an empty
 * value. Items come from the support helpers, so each starts under rubric ALLG unless the test
 * sets another rubric.
 */
package de.ixnovo.Kai.freeItems;

import static de.ixnovo.Kai.freeItems.FreeItemTestSupport.def;
import static de.ixnovo.Kai.freeItems.FreeItemTestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaRubrik;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class FreeItemTest {

	@Test
	public void storedValuesRoundTripAndMovementRubricsStayOut() throws Exception {
		Map<String, FreeItem> items = new TreeMap<>();
		// The value holds <, & and a quote, so the round trip only passes if writing escapes them
		// and extraction gives back the raw text.
		put(items, def("A", "", "Text", 10, "")).setStringValue("x<&\"y");
		DtaFreeItem multi = def("M", "", "Multi", 10, "");
		// The split 4;6 yields two data items of 4 and 6 characters, so ABCD123456 is cut into
		// ABCD and 123456, as the asserts below show.
		multi.data.aufteilung.fromExternalString("4;6");
		FreeItem m = put(items, multi);
		m.setStringValue("ABCD123456");
		DtaFreeItem bew = def("B", "", "Text", 3, "");
		bew.data.rubrik.fromExternalString("BEW");
		put(items, bew).setStringValue("1");
		Map<String, DtaRubrik> rubriken = new HashMap<>();
		DtaRubrik r = new DtaRubrik();
		r.pKey.rubrik.fromExternalString("BEW");
		// Marking rubric BEW as a movement rubric in the map passed to freeItemsToXMLString keeps
		// B's value out of the XML, so extracting B gives the empty string.
		r.data.bewegung.setTrue();
		rubriken.put(r.pKey.rubrik.toString(), r);

		assertEquals(2, m.getDataItemCount());
		assertEquals("ABCD", m.getDataItem(0).toExternalString().trim());
		assertEquals("123456", m.getDataItem(1).toExternalString().trim());

		// freeItemsToXMLString returns the compressed form; the extract and update helpers below
		// work on the plain XML.
		String xml = B2Utils.decompress(FreeItem.freeItemsToXMLString(items, rubriken));
		assertEquals("x<&\"y", FreeItem.extractDataFromXmlString("A", xml));
		assertEquals("ABCD123456", FreeItem.extractDataFromXmlString("M", xml));
		assertEquals("", FreeItem.extractDataFromXmlString("B", xml));
		// A name with no entry yields the empty string, the same as the left-out movement item.
		assertEquals("", FreeItem.extractDataFromXmlString("FEHLT", xml));

		// Passing null as the new value leaves A reading as empty.
		xml = FreeItem.updateDataInXmlString("A", null, xml);
		assertEquals("", FreeItem.extractDataFromXmlString("A", xml));
		// The map built below has no item NEU, so reading this XML back must tolerate an entry
		// without a definition.
		xml = FreeItem.updateDataInXmlString("NEU", "wert", xml);

		Map<String, FreeItem> neu = new TreeMap<>();
		FreeItem a = put(neu, def("A", "", "Text", 10, ""));
		FreeItem m2 = put(neu, multi);
		// xmlStringToFreeItems expects the compressed form and fills the items already in the map
		// by name; m2 reuses the split definition, so its second part gets 123456.
		FreeItem.xmlStringToFreeItems(FreeItem.compress(xml), neu);
		assertEquals("", a.getStringValue().trim());
		assertEquals("123456", m2.getDataItem(1).toExternalString().trim());
		// Empty input must not throw.
		FreeItem.xmlStringToFreeItems("", neu);
	}

	@Test
	public void typesCloneAndTheUnfilledRule() throws Exception {
		FreeItem schalter = new FreeItem(def("S", "", "Schalter", 1, ""));
		assertTrue(schalter.getDataItem() instanceof B2DataElementBooleanItem);
		FreeItem zahl = new FreeItem(def("Z", "", "Zahlen", 5, ""));
		assertTrue(zahl.getDataItem() instanceof B2DataElementDecimalItem);

		// Application.validateInvData: a mandatory field counts as unfilled when its new value
		// normalises to the value of a fresh item
		FreeItem leer = new FreeItem(def("T", "", "Text", 5, ""));
		// A clone taken before any value is set serves as the fresh item to compare against.
		FreeItem kopie = (FreeItem) leer.clone();
		// A value of blanks only reads the same as the fresh item, so it counts as unfilled; x
		// does not.
		leer.setStringValue("   ");
		assertEquals(kopie.getStringValue(), leer.getStringValue());
		leer.setStringValue("x");
		assertNotEquals(kopie.getStringValue(), leer.getStringValue());
		assertEquals("", kopie.getStringValue().trim());
	}
}
