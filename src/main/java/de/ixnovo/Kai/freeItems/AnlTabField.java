package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.pojo.AnlTabFeldDef;

/**
 * Ein Feld des Anlagentableaus als Freies Feld: Name ist der Feldname im Tableau, Typ und Format
 * kommen aus der Felddefinition.
 */
public class AnlTabField extends FreeItem {

	private static final long serialVersionUID = 1L;

	public AnlTabField(AnlTabFeldDef def) throws FreeItemException {
		super(def.getFieldname(), def.getBezeichnung(), def.getKategorie(), def.getFormel(), def.getWerte(), def);
	}
}
