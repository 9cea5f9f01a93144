/*
 * Builds free-item definitions and a sample inventory record for the free-item tests.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;

import java.util.Map;

/**
 * Definitionen und Inventare für die Tests der Freien Felder.
 */
final class FreeItemTestSupport {

	private FreeItemTestSupport() {
	}

	/**
	 * Every definition gets rubric ALLG. The last argument goes into werte only when the category
	 * is exactly Werte, and into formel otherwise, so def("A", "", "Text", 10, "") stores an empty
	 * formula.
	 */
	static DtaFreeItem def(String name, String kategorie, String datatyp, int len, String formelOderWerte) {
		DtaFreeItem d = new DtaFreeItem();
		d.pKey.name.fromExternalString(name);
		d.data.kategorie.fromExternalString(kategorie);
		d.data.datatyp.fromExternalString(datatyp);
		d.data.len.setContent(len);
		d.data.rubrik.fromExternalString("ALLG");
		if (kategorie.equals("Werte"))
			d.data.werte.fromExternalString(formelOderWerte);
		else
			d.data.formel.fromExternalString(formelOderWerte);
		return d;
	}

	/**
	 * The item is stored under getName(), so a second definition with the same name replaces the
	 * earlier entry; the item is returned so callers can set its value.
	 */
	static FreeItem put(Map<String, FreeItem> items, DtaFreeItem def) throws FreeItemException {
		FreeItem fi = new FreeItem(def);
		items.put(fi.getName(), fi);
		return fi;
	}

	/**
	 * Only mandant 001, household 0001, main type PC and description Laptop are filled in.
	 */
	static DtaInv inv() {
		DtaInv inv = new DtaInv();
		inv.pKey.manHH.mandant.fromExternalString("001");
		inv.pKey.manHH.haushalt.fromExternalString("0001");
		inv.data.hauptTyp.fromExternalString("PC");
		inv.data.bez.fromExternalString("Laptop");
		return inv;
	}
}
