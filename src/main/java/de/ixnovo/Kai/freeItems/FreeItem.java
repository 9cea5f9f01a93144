package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Ein Freies Feld: seine Definition und sein Wert in einem oder (Datentyp "Multi") mehreren
 * Datenelementen.
 * <p>
 * Kategorien: "Werte" (Wertevorrat aus der Werteliste, durch ";" getrennt), "Werte2" (Wertevorrat aus
 * einer Formel), "Formel" (Wert aus einer Formel, siehe {@link FormelParser}), sonst freie Eingabe.
 * <p>
 * Die Werte aller Freien Felder eines Inventars stehen komprimiert in freeItemsData, unkomprimiert
 * als Folge von {@code <freeitem name="NAME">Wert</freeitem>}.
 */
public class FreeItem implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ELEMENT = "freeitem";
	private static final String ATTR_NAME = "name";

	protected String name;
	protected String bezeichnung;
	protected String kategorie;
	protected String dataType;
	protected String formel;
	protected String werte;
	protected String rubrik;
	protected String musterFlag;
	protected int position;
	protected boolean laptopSyncfeld;
	protected B2DataElementItem[] dataItems;

	/**
	 * Aus einer Definition der Tabelle freeitemsdef.
	 */
	public FreeItem(DtaFreeItem def) throws FreeItemException {
		DtaFreeItemData d = def.data;
		init(def.pKey.name.toString(), d.bezeichnung.toString(), d.kategorie.toString(), d.datatyp.toString(),
				d.formel.toString(), d.werte.toString(), d.rubrik.toString(), d.musterflag.toString(),
				zahl(d.pos), flag(d.laptopsyncfeld), createDataItemArray(d));
	}

	/**
	 * Aus einem Freifeld der Services.
	 */
	public FreeItem(Freifeld f) throws FreeItemException {
		FreifeldDef d = f.getFreifeldDef();
		init(d.getName(), d.getBezeichnung(), d.getKategorie(), d.getDatatyp(), d.getFormel(), d.getWerte(),
				d.getRubrik(), d.getMusterflag(), Optional.ofNullable(d.getPos()).orElse(0),
				Boolean.TRUE.equals(d.getLaptopsyncfeld()), createDataItems(d, d.getAufteilung()));
	}

	/**
	 * Für Unterklassen mit eigener Definition (Feldtyp aus der FeldDef).
	 */
	protected FreeItem(String name, String bezeichnung, String kategorie, String formel, String werte, FeldDef def)
			throws FreeItemException {
		init(name, bezeichnung, kategorie, def.getDatatyp(), formel, werte, "", "", 0, false, createDataItems(def, null));
	}

	private void init(String name, String bezeichnung, String kategorie, String dataType, String formel, String werte,
			String rubrik, String musterFlag, int position, boolean laptopSyncfeld, B2DataElementItem[] dataItems) {
		this.name = trim(name);
		this.bezeichnung = trim(bezeichnung);
		this.kategorie = trim(kategorie);
		this.dataType = trim(dataType);
		this.formel = trim(formel);
		this.werte = trim(werte);
		this.rubrik = Optional.ofNullable(rubrik).orElse("");
		this.musterFlag = trim(musterFlag);
		this.position = position;
		this.laptopSyncfeld = laptopSyncfeld;
		this.dataItems = dataItems;
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Ein Schalter gilt als gesetzt bei "X", "1", "J" oder "true", egal ob das Element ein Schalter- oder
	 * ein Zahlenelement ist.
	 */
	private static boolean flag(B2DataElementItem item) {
		String s = item.toExternalString().trim();
		return s.equalsIgnoreCase("X") || s.equals("1") || s.equalsIgnoreCase("J") || s.equalsIgnoreCase("true");
	}

	private static int zahl(B2DataElementItem item) {
		String s = item.toExternalString().trim();
		try {
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Das Datenelement eines Feldes, für Multi-Felder ein Textelement über die ganze Länge.
	 */
	public static B2DataElementItem createDataItem(DtaFreeItem def) {
		B2DataElementItem[] items = createDataItemArray(def.data);
		if (items.length == 1)
			return items[0];
		return new B2DataElementStringItem(Math.max(1, zahl(def.data.len)));
	}

	/**
	 * Die Datenelemente eines Feldes: eins je Teil bei "Multi", sonst genau eins.
	 */
	public static B2DataElementItem[] createDataItemArray(DtaFreeItemData d) {
		return createDataItems(d.datatyp.toString().trim(), zahl(d.len), zahl(d.scale), flag(d.withsign),
				flag(d.withthousandseparator), flag(d.withleadingzeroes), flag(d.blankwhenzeroes),
				d.keyformat.toString().trim(), d.fillchar.toString(), d.alignment.toString().trim(),
				d.aufteilung.toString().trim());
	}

	private static B2DataElementItem[] createDataItems(FeldDef f, String aufteilung) {
		return createDataItems(trim(f.getDatatyp()), Optional.ofNullable(f.getLen()).orElse(0),
				Optional.ofNullable(f.getScale()).orElse(0), Boolean.TRUE.equals(f.getWithsign()),
				Boolean.TRUE.equals(f.getWiththousandseparator()), Boolean.TRUE.equals(f.getWithleadingzeroes()),
				Boolean.TRUE.equals(f.getBlankwhenzeroes()), trim(f.getKeyformat()),
				Optional.ofNullable(f.getFillchar()).orElse(""), trim(f.getAlignment()), trim(aufteilung));
	}

	/**
	 * Datentypen: "Zahlen" (Dezimalzahl), "Datum", "Schalter", "Schlüssel" (Schlüssel nach keyformat:
	 * "9..."/"N..." numerisch, sonst alphanumerisch; Füllzeichen fillchar; alignment "rechts" oder "R"
	 * richtet rechts aus), "Multi" (Texte, deren Längen aufteilung nennt, z.B. "4;6"), sonst Text.
	 */
	private static B2DataElementItem[] createDataItems(String datatyp, int len, int scale, boolean withSign,
			boolean thousandSep, boolean leadingZeros, boolean blankWhenZero, String keyformat, String fillchar,
			String alignment, String aufteilung) {
		len = Math.max(1, len);
		switch (datatyp) {
		case "Zahlen":
			return new B2DataElementItem[] {
					new B2DataElementDecimalItem(len, scale, withSign ? 1 : 0, thousandSep, leadingZeros, blankWhenZero) };
		case "Datum":
			return new B2DataElementItem[] { new B2DataElementDateItem() };
		case "Schalter":
			return new B2DataElementItem[] { new B2DataElementBooleanItem() };
		case "Schlüssel": {
			char type = keyformat.toUpperCase().startsWith("9") || keyformat.toUpperCase().startsWith("N") ? '9' : 'X';
			char fill = fillchar.isEmpty() ? (type == '9' ? '0' : ' ') : fillchar.charAt(0);
			int align = alignment.toUpperCase().startsWith("R") ? 1 : 2;
			return new B2DataElementItem[] { new B2DataElementKeyItem(len, type, fill, align, blankWhenZero) };
		}
		case "Multi": {
			List<B2DataElementItem> l = new ArrayList<>();
			for (String teil : aufteilung.split("[^0-9]+"))
				if (!teil.isEmpty() && Integer.parseInt(teil) > 0)
					l.add(new B2DataElementStringItem(Integer.parseInt(teil)));
			if (l.isEmpty())
				l.add(new B2DataElementStringItem(len));
			return l.toArray(new B2DataElementItem[0]);
		}
		default:
			return new B2DataElementItem[] { new B2DataElementStringItem(len) };
		}
	}

	public String getName() {
		return name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public String getKategorie() {
		return kategorie;
	}

	public String getDataType() {
		return dataType;
	}

	public String getFormel() {
		return formel;
	}

	public String getRubrik() {
		return rubrik;
	}

	public int getPosition() {
		return position;
	}

	public String getMusterFlag() {
		return musterFlag;
	}

	public boolean isLaptopSyncfeld() {
		return laptopSyncfeld;
	}

	public B2DataElementItem getDataItem() {
		return dataItems[0];
	}

	public B2DataElementItem getDataItem(int idx) {
		return dataItems[idx];
	}

	public int getDataItemCount() {
		return dataItems.length;
	}

	/**
	 * Der Wert in externer Form; bei Multi-Feldern die Teile hintereinander, jeder bis auf den letzten
	 * auf seine externe Länge aufgefüllt.
	 */
	public String getStringValue() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dataItems.length; i++) {
			String s = dataItems[i].toExternalString();
			sb.append(s);
			if (i < dataItems.length - 1)
				for (int j = s.length(); j < dataItems[i].extLen(); j++)
					sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Setzt den Wert aus externer Form; bei Multi-Feldern wird er nach den externen Längen der Teile
	 * aufgeteilt.
	 */
	public void setStringValue(String value) {
		if (value == null)
			value = "";
		if (dataItems.length == 1) {
			dataItems[0].fromExternalString(value);
			return;
		}
		for (B2DataElementItem item : dataItems) {
			int l = Math.min(value.length(), item.extLen());
			item.fromExternalString(value.substring(0, l).trim());
			value = value.substring(l);
		}
	}

	/**
	 * Der Wertevorrat ohne andere Felder: für "Werte" die Werteliste als String[].
	 */
	public Object getWerteVorrat(FormelFunctions ff) {
		return getWerteVorrat(0, null, ff, null);
	}

	public Object getWerteVorrat(int idx, Map<String, FreeItem> allFreeItems, FormelFunctions ff) {
		return getWerteVorrat(idx, allFreeItems, ff, null);
	}

	/**
	 * Der Wertevorrat des Datenelements idx.
	 * <ul>
	 * <li>"Werte": die Werteliste als String[], jeder Wert im Format des Elements</li>
	 * <li>"Werte2": das Ergebnis der Formel über allFreeItems: eine Map Schlüssel &rarr; Text, ein
	 * String[] (ein Text wird an ";" geteilt) oder null, wenn die Formel nicht gerechnet werden kann</li>
	 * <li>sonst null</li>
	 * </ul>
	 * Formelfehler landen in dbgInfo, wenn es übergeben wird, sonst im Protokoll.
	 */
	public Object getWerteVorrat(int idx, Map<String, FreeItem> allFreeItems, FormelFunctions ff, List<String> dbgInfo) {
		B2DataElementItem typeItem = (B2DataElementItem) dataItems[idx].clone();
		if (kategorie.equals("Werte")) {
			if (werte.isEmpty())
				return new String[0];
			return Methods.split(werte, ';', typeItem);
		}
		if (!kategorie.equals("Werte2"))
			return null;
		Object o;
		try {
			FormelParser parser = new FormelParser();
			parser.init(allFreeItems, ff);
			o = parser.evaluate(formel);
		} catch (RuntimeException e) {
			String msg = name + ": " + e.getMessage();
			if (dbgInfo != null)
				dbgInfo.add(msg);
			else
				B2Protocol.getInstance().severe(msg);
			return null;
		}
		if (o instanceof Map) {
			Map<String, String> result = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				result.put(normalize(typeItem, String.valueOf(e.getKey())), String.valueOf(e.getValue()));
			return result;
		}
		if (o == null)
			return null;
		String s = FormelParser.toText(o);
		if (s.isEmpty())
			return new String[0];
		String[] result = Methods.split(s, ';');
		for (int i = 0; i < result.length; i++)
			result[i] = normalize(typeItem, result[i]);
		return result;
	}

	/**
	 * Bringt einen Schlüssel in das externe Format des Elements, damit er mit dem Feldwert verglichen
	 * werden kann; passt er nicht hinein, bleibt er wie er ist.
	 */
	private static String normalize(B2DataElementItem typeItem, String s) {
		try {
			typeItem.fromExternalString(s);
			return typeItem.toExternalString();
		} catch (RuntimeException e) {
			return s;
		}
	}

	/**
	 * Tiefe Kopie mit eigenen Datenelementen.
	 */
	@Override
	public Object clone() throws FreeItemException {
		try {
			FreeItem fi = (FreeItem) super.clone();
			fi.dataItems = new B2DataElementItem[dataItems.length];
			for (int i = 0; i < dataItems.length; i++)
				fi.dataItems[i] = (B2DataElementItem) dataItems[i].clone();
			return fi;
		} catch (CloneNotSupportedException e) {
			throw new FreeItemException(e.getMessage(), e);
		}
	}

	/*
	 * Speicherformat der Freifelddaten
	 */

	/**
	 * Setzt die Werte aus komprimierten Freifelddaten in die Felder der Map (Schlüssel = Feldname).
	 * Werte ohne Feld werden übergangen, ebenso Werte, die nicht zum Feldtyp passen (mit Protokoll).
	 */
	public static void xmlStringToFreeItems(String compressedXml, Map<String, FreeItem> freeItems) {
		for (Map.Entry<String, String> e : parse(decompress(compressedXml)).entrySet()) {
			FreeItem fi = freeItems.get(e.getKey());
			if (fi == null)
				continue;
			try {
				fi.setStringValue(e.getValue());
			} catch (RuntimeException ex) {
				B2Protocol.getInstance().fine("Freifeld " + e.getKey() + ": Wert \"" + e.getValue() + "\" passt nicht: " + ex.getMessage());
			}
		}
	}

	/**
	 * Die Werte der Felder als komprimierte Freifelddaten. Felder einer Bewegungsrubrik werden nicht
	 * gespeichert (ihre Werte stehen in den Bewegungen).
	 *
	 * @param rubriken die Rubriken, Schlüssel mit oder ohne Leerzeichen am Ende, oder null
	 */
	public static String freeItemsToXMLString(Map<String, FreeItem> freeItems, Map<String, DtaRubrik> rubriken) {
		Map<String, String> values = new LinkedHashMap<>();
		for (FreeItem fi : freeItems.values()) {
			if (rubriken != null) {
				DtaRubrik r = rubriken.get(fi.getRubrik());
				if (r == null)
					r = rubriken.get(fi.getRubrik().trim());
				if (r != null && r.data.bewegung.isTrue())
					continue;
			}
			values.put(fi.getName(), fi.getStringValue());
		}
		return compress(format(values));
	}

	/**
	 * @return der Wert des Feldes name aus unkomprimierten Freifelddaten, "" wenn es fehlt
	 */
	public static String extractDataFromXmlString(String name, String xml) {
		return Optional.ofNullable(parse(xml).get(name)).orElse("");
	}

	/**
	 * Setzt in unkomprimierten Freifelddaten den Wert des Feldes name; null entfernt ihn.
	 *
	 * @return die geänderten, unkomprimierten Freifelddaten
	 */
	public static String updateDataInXmlString(String name, String value, String xml) {
		Map<String, String> values = parse(xml);
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
		return format(values);
	}

	public static String compress(String s) {
		return B2Utils.compress(s);
	}

	private static String decompress(String s) {
		if (s == null || s.trim().isEmpty())
			return "";
		return B2Utils.decompress(s.trim());
	}

	private static Map<String, String> parse(String xml) {
		Map<String, String> values = new LinkedHashMap<>();
		if (xml == null || xml.trim().isEmpty())
			return values;
		try {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new StringReader("<freeitems>" + xml + "</freeitems>"));
			for (Element e : doc.getRootElement().getChildren(ELEMENT))
				values.put(e.getAttributeValue(ATTR_NAME), e.getText());
		} catch (JDOMException | IOException e) {
			throw new IllegalArgumentException("Freifelddaten fehlerhaft: " + e.getMessage(), e);
		}
		return values;
	}

	private static String format(Map<String, String> values) {
		XMLOutputter out = new XMLOutputter(Format.getRawFormat());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String v = e.getValue() == null ? "" : e.getValue();
			// Leerzeichen am Ende tragen nichts: die Elemente füllen sie beim Lesen wieder auf
			int end = v.length();
			while (end > 0 && v.charAt(end - 1) == ' ')
				end--;
			Element el = new Element(ELEMENT).setAttribute(ATTR_NAME, e.getKey()).setText(v.substring(0, end));
			sb.append(out.outputString(el));
		}
		return sb.toString();
	}
}
