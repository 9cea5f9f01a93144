/*
 * Checks that the feld elements of the "xmltest" application's Dialog document become matching
 * values whether built as an AnlTabFeldDef pojo or as a DtaAnlTabField record. It also checks that
 * a put request's key row and data row are filled from a pool of AnlTabField items made from the
 * same elements. Both tests go through XML's static lookups, which take application id, mode and
 * an XPath expression.
 */
package de.ixnovo.Kai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.junit.Test;

/**
 * Field definitions of the test application "xmltest" (src/test/resources/anlbu/xmltest/dialog.xml).
 */
public class XMLTest {

	/**
	 * A feld element becomes the same definition as pojo and as anltabfields record, as the tableau
	 * service and the tableau conversion read it; the document gives version and the coupling field.
	 */
	@Test
	public void fieldDefinitionFromXmlAsPojoAndRecord() throws Exception {
		assertEquals("20240101", XML.getAnlTabDocument("xmltest", "Dialog").getRootElement().getAttributeValue("version"));
		// For the Export mode the query answers null, not an empty list, so callers must check for
		// null before iterating.
		assertNull(XML.getResultList("xmltest", "Export", "//feld"));
		// The second expression is evaluated relative to the node the first one selects; only the
		// feld flagged with 'X' as coupling field matches.
		assertEquals("DEAKT", XML.getValueFromDocument("xmltest", "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));

		// ApplMode.Dialog.name() yields the same "Dialog" key used above; the elements come back
		// in document order, so index 0 is ANLN1 and index 2 is the one read as deakt below.
		List felder = XML.getResultList("xmltest", ApplMode.Dialog.name(), "//feld");
		assertEquals(3, felder.size());
		Element anln1 = (Element) felder.get(0);
		AnlTab atab = new AnlTab();
		atab.setApplid("xmltest");
		atab.setApplmode(ApplMode.Dialog);
		// The AnlTab supplies the application id and mode that appear in the pojo as applId and
		// applMode.
		AnlTabFeldDef afd = XML.createAnlTabFeldDefFromXml(atab, anln1);
		// Nine values are compared in one assertion; numbers and booleans become text by
		// concatenation with "".
		assertEquals("ANLN1 Anlagennummer Text 12 true true anln1 xmltest Dialog",
				String.join(" ", afd.getFieldname(), afd.getBezeichnung(), afd.getDatatyp(), "" + afd.getLen(), "" + afd.getIspkey(),
						"" + afd.getIsmodeprotected(), afd.getDbfieldname(), afd.getApplId(), "" + afd.getApplMode()));
		// An attribute the element does not carry stays null in the pojo instead of turning into
		// false.
		assertNull(afd.getIsquelleprotected());

		DtaAnlTabPKey tabKey = new DtaAnlTabPKey();
		tabKey.manHH.mandant.setContent("001");
		tabKey.manHH.haushalt.setContent("0100");
		tabKey.tabname.setContent("SAPADLG");
		// The record's key combines the table key (mandant, haushalt, tabname) with the element's
		// field name.
		DtaAnlTabField f = XML.createDtaAnlTabFieldFromXml(tabKey, anln1);
		// tabname is trimmed because its string form can carry trailing blanks.
		assertEquals("001 0100 SAPADLG ANLN1", String.join(" ", f.pKey.tabKey.manHH.mandant.toString(), f.pKey.tabKey.manHH.haushalt.toString(),
				f.pKey.tabKey.tabname.toString().trim(), f.pKey.fieldName.toString()));
		assertEquals("Anlagennummer|Text|12|M|Formel", String.join("|", f.data.bezeichnung.toString().trim(), f.data.datatyp.toString().trim(),
				"" + f.data.len.getContent(), f.data.modus.toString().trim(), f.data.kategorie.toString().trim()));
		DtaAnlTabField deakt = XML.createDtaAnlTabFieldFromXml(tabKey, (Element) felder.get(2));
		// The leading-zeroes flag is held as the integer 1 in the record, not as a boolean.
		assertEquals(1, deakt.data.withleadingzeroes.getContent());
		assertEquals("dd.MM.yyyy", deakt.data.dateformat.toString().trim());
	}

	/**
	 * The put request to the application carries the key fields in the key row, the other fields and
	 * the connection parameters in the data row, filled from the field pool.
	 */
	@Test
	public void putRequestFilledFromFieldPool() throws Exception {
		Map<String, FreeItem> pool = new TreeMap<>();
		for (Object o : XML.getResultList("xmltest", "Dialog", "//feld")) {
			AnlTabField atf = new AnlTabField(XML.createAnlTabFeldDefFromXml(null, (Element) o));
			pool.put(atf.getName(), atf);
		}
		pool.get("ANLN1").setStringValue("4711");
		pool.get("TXT50").setStringValue("Drucker");

		B3MessagePutRequest req = XML.createPutReq("xmltest", "Dialog", "ConnectionID=001-0100-SAP");
		XML.mapAtf2AnlDta(pool, req.getPKeyZeile(0));
		XML.mapAtf2AnlDta(pool, req.getDataZeile(0));
		assertEquals(List.of("ANLN1"), List.copyOf(req.getPKeyZeile(0).fieldNames()));
		assertEquals("4711", req.getPKeyZeile(0).deepSearchItemByName("ANLN1").toString().trim());
		assertEquals("Drucker", req.getDataZeile(0).deepSearchItemByName("TXT50").toString().trim());
		assertTrue(req.getDataZeile(0).deepSearchItemByName("DEAKT").isContentEmpty());
		assertEquals("ConnectionID=001-0100-SAP", req.getDataZeile(0).deepSearchItemByName("configparams").toString());
	}
}
