package de.ixnovo.Kai.client.barcodes;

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
		// Name, Beschreibung, Spalten, Zeilen, Papierbreite, Papierhöhe, Rand oben, unten, links, rechts,
		// Ausrichtung, Spaltenabstand, Zeilenabstand, Druckertypen
		add("Zweckform L4778-20", "Etiketten Zweckform L4778-20", 4, 12, 2100, 2970, 214, 215, 100, 100, 1, 26, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Zweckform L4776-20", "Etiketten Zweckform L4776-20", 2, 6, 2100, 2970, 214, 214, 95, 95, 1, 0, 0,
				DruckerTyp.DRUCKER, DruckerTyp.RAUMBARCODE);
		add("Zweckform L6009", "Etiketten Zweckform L6009", 4, 12, 2100, 2970, 214, 215, 100, 100, 1, 26, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Zweckform L6140", "Etiketten Zweckform L6140", 4, 10, 2100, 2970, 214, 215, 110, 95, 1, 26, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Zweckform L6145", "Etiketten Zweckform L6145", 4, 10, 2100, 2970, 214, 215, 110, 95, 1, 26, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Zweckform L6105-20", "Etiketten Zweckform L6105-20", 3, 9, 2100, 2970, 150, 170, 70, 70, 1, 20, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE, DruckerTyp.RAUMBARCODE);
		add("Zweckform 3666", "Etiketten Zweckform 3666", 5, 13, 2100, 2970, 110, 100, 110, 100, 1, 1, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Brewes LD 5221SF", "Etiketten Brewes LD 5221SF", 4, 14, 2100, 2970, 7, 7, 4, 4, 1, 2, 1,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
		add("Brother TZ-S251", "Etiketten TZ-S251 für Brother", 1, 1, 500, 240, 0, 7, 19, 20, 0, 0, 0,
				DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE);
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

	private BarcodeLayout(String name, String beschreibung, int columns, int rows, int papierBreite, int papierHoehe,
			int randOben, int randUnten, int randLinks, int randRechts, int orientation, int colAbstand, int rowAbstand,
			DruckerTyp... druckerTypen) {
		this.name = name;
		this.beschreibung = beschreibung;
		this.columns = columns;
		this.rows = rows;
		this.papierBreite = papierBreite;
		this.papierHoehe = papierHoehe;
		this.randOben = randOben;
		this.randUnten = randUnten;
		this.randLinks = randLinks;
		this.randRechts = randRechts;
		this.orientation = orientation;
		this.colAbstand = colAbstand;
		this.rowAbstand = rowAbstand;
		this.druckerTypen = Arrays.asList(druckerTypen);
	}

	private static void add(String name, String beschreibung, int columns, int rows, int papierBreite, int papierHoehe,
			int randOben, int randUnten, int randLinks, int randRechts, int orientation, int colAbstand, int rowAbstand,
			DruckerTyp... druckerTypen) {
		layouts.add(new BarcodeLayout(name, beschreibung, columns, rows, papierBreite, papierHoehe, randOben, randUnten,
				randLinks, randRechts, orientation, colAbstand, rowAbstand, druckerTypen));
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
