package de.ixnovo.Kai.client.barcodes;

import de.ixnovo.Kai.utils.convert.ConvertEtiketten;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Die eingebauten Etikettenbögen. Maße in 1/10 mm; Ausrichtung 1 = Hochformat, 0 = Querformat.
 */
public class BarcodeLayout {

	private static final List<BarcodeLayout> layouts = new ArrayList<>();

	static {
		// die Etikettenbögen des Konverters: 0 Name, 1 Beschreibung, 2 Spalten, 3 Zeilen, 4 Papierbreite,
		// 5 Papierhöhe, 6 bis 9 Rand oben, unten, links, rechts, 13 Ausrichtung, 14 Spaltenabstand,
		// 15 Zeilenabstand, ab 18 die Druckertypen
		for (Object[] e : ConvertEtiketten.etitypes)
			layouts.add(new BarcodeLayout(e));
	}

	private final String name;
	private final String beschreibung;
	private final int columns;
	private final int rows;
	private final int papierBreite;
	private final int papierHoehe;
	private final int randOben;
	private final int randUnten;
	private final int randLinks;
	private final int randRechts;
	private final int orientation;
	private final int colAbstand;
	private final int rowAbstand;
	private final List<DruckerTyp> druckerTypen;

	private BarcodeLayout(Object[] e) {
		this.name = (String) e[0];
		this.beschreibung = (String) e[1];
		this.columns = (Integer) e[2];
		this.rows = (Integer) e[3];
		this.papierBreite = (Integer) e[4];
		this.papierHoehe = (Integer) e[5];
		this.randOben = (Integer) e[6];
		this.randUnten = (Integer) e[7];
		this.randLinks = (Integer) e[8];
		this.randRechts = (Integer) e[9];
		this.orientation = (Integer) e[13];
		this.colAbstand = (Integer) e[14];
		this.rowAbstand = (Integer) e[15];
		this.druckerTypen = Arrays.asList(Arrays.copyOfRange(e, 18, e.length, DruckerTyp[].class));
	}

	/**
	 * @return alle eingebauten Layouts in fester Reihenfolge
	 */
	public static List<BarcodeLayout> getLayouts() {
		return Collections.unmodifiableList(layouts);
	}

	/**
	 * @param name der Name des Layouts
	 * @return das Layout oder null, wenn es keines mit diesem Namen gibt
	 */
	public static BarcodeLayout getLayout(String name) {
		for (BarcodeLayout layout : layouts)
			if (layout.name.equals(name))
				return layout;
		return null;
	}

	public boolean contains(DruckerTyp typ) {
		return druckerTypen.contains(typ);
	}

	public boolean isVeraenderbar() {
		return !contains(DruckerTyp.UNVERAENDERBAR);
	}

	public String getName() {
		return name;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getPapierBreite() {
		return papierBreite;
	}

	public int getPapierHoehe() {
		return papierHoehe;
	}

	public int getRandOben() {
		return randOben;
	}

	public int getRandUnten() {
		return randUnten;
	}

	public int getRandLinks() {
		return randLinks;
	}

	public int getRandRechts() {
		return randRechts;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getColAbstand() {
		return colAbstand;
	}

	public int getRowAbstand() {
		return rowAbstand;
	}
}
