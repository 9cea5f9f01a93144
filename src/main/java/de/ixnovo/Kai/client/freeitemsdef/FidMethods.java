package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Die Freien Felder eines Inventars auf dem Client, aus den Caches.
 */
public final class FidMethods {

	private FidMethods() {
	}

	/**
	 * Die Freien Felder zu Haupt- und Untertyp des Inventars, mit den Werten aus seinen Freifelddaten.
	 *
	 * @param rubrik null: die Felder aller Rubriken außer den Bewegungsrubriken; sonst nur die dieser Rubrik
	 * @return die Felder nach Namen
	 */
	public static Map<String, FreeItem> getFreeItems(CacheManager cm, DtaInv inv, String rubrik) throws FreeItemException {
		Map<String, FreeItem> result = new TreeMap<>();
		for (DtaFreeItem def : getFreeItemsDef(cm, inv.pKey.manHH.mandant.toString(), inv.pKey.manHH.haushalt.toString(),
				inv.data.hauptTyp.toString(), inv.data.unterTyp.toString(), rubrik).values()) {
			FreeItem fi = new FreeItem(def);
			result.put(fi.getName(), fi);
		}
		FreeItem.xmlStringToFreeItems(inv.data.freeItemsData.toString(), result);
		return result;
	}

	/**
	 * Die Definitionen der Freien Felder für Mandant, Buchungskreis (und "0000"), Haupt- und Untertyp:
	 * Felder für alle Haupttypen, für den Haupttyp und für den Untertyp; eine speziellere Definition
	 * (späterer Buchungskreis, Haupttyp, Untertyp) ersetzt eine allgemeinere gleichen Namens.
	 *
	 * @param rubrik null: alle Rubriken außer den Bewegungsrubriken; sonst nur diese Rubrik
	 * @return die Definitionen nach Namen (ohne Leerzeichen am Ende)
	 */
	public static Map<String, DtaFreeItem> getFreeItemsDef(CacheManager cm, String mandant, String haushalt,
			String hauptTyp, String unterTyp, String rubrik) {
		DtaMandantPKey manHH = new DtaMandantPKey();
		manHH.mandant.fromExternalString(mandant.trim());
		manHH.haushalt.fromExternalString(haushalt.trim());
		Map<String, DtaRubrik> rubriken = cm.get(RubrikCache.class).getAll(manHH, CacheFilterModes.FLAT);
		Map<String, DtaFreeItem> result = new TreeMap<>();
		// nach Buchungskreis, Haupttyp, Untertyp und Name sortiert
		for (DtaFreeItem def : cm.get(FreeItemCache.class).getAll(manHH).values()) {
			String ht = def.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim();
			String ut = def.pKey.typeKey.untertyp.toString().trim();
			if (!ht.isEmpty() && !(ht.equals(hauptTyp.trim()) && (ut.isEmpty() || ut.equals(unterTyp.trim()))))
				continue;
			if (rubrik == null) {
				DtaRubrik r = rubriken.get(def.data.rubrik.toString());
				if (r != null && r.data.bewegung.isTrue())
					continue;
			} else if (!def.data.rubrik.toString().trim().equals(rubrik.trim()))
				continue;
			result.put(def.pKey.name.toString().trim(), def);
		}
		return result;
	}

	/**
	 * @return eine neue Map ohne die Felder, deren Wert leer ist
	 */
	public static Map<String, FreeItem> removeEmptyFreeItems(Map<String, FreeItem> freeItems) {
		Map<String, FreeItem> result = new TreeMap<>();
		for (Map.Entry<String, FreeItem> e : freeItems.entrySet())
			if (!e.getValue().getStringValue().trim().isEmpty())
				result.put(e.getKey(), e.getValue());
		return result;
	}
}
