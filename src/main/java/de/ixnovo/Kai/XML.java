package de.ixnovo.Kai;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathFactory;

/**
 * Felddefinitionen der Anlagenbuchhaltungen aus der Software: je Anwendung (applid) und Modus eine
 * Ressource /anlbu/&lt;applid&gt;/&lt;modus&gt;.xml. Die Wurzel trägt das Attribut version, jedes Feld
 * ist ein Element feld. Die Attribute eines Felds heißen wie die Eigenschaften von AnlTabFeldDef
 * (ohne Beachtung der Groß-/Kleinschreibung; name ist der Feldname, Schalter haben den Wert "X"),
 * ebenso die Kindelemente (dbfieldname); oldfiname ist der frühere Freifeldname.
 */
public class XML {

	/**
	 * Das Dokument der Anwendung im Modus; RuntimeException, wenn es fehlt oder nicht lesbar ist.
	 */
	public static Document getAnlTabDocument(String applid, String mode) {
		Document d = loadDocument(applid, mode);
		if (d == null)
			throw new RuntimeException("Keine Felddefinitionen für " + applid + "/" + mode + " vorhanden.");
		return d;
	}

	/**
	 * Die Elemente zum XPath-Ausdruck, oder null, wenn die Anwendung im Modus keine Definitionen hat.
	 */
	public static List getResultList(String applid, String mode, String xpath) {
		Document d = loadDocument(applid, mode);
		if (d == null)
			return null;
		return XPathFactory.instance().compile(xpath, Filters.element()).evaluate(d);
	}

	/**
	 * Der Wert (Attribut, Element oder Text) des relativen Ausdrucks am ersten Treffer von xpath, oder
	 * null.
	 */
	public static String getValueFromDocument(String applid, String mode, String xpath, String relXpath) {
		List l = getResultList(applid, mode, xpath);
		if (l == null || l.isEmpty())
			return null;
		Object o = XPathFactory.instance().compile(relXpath).evaluateFirst(l.get(0));
		if (o instanceof Attribute)
			return ((Attribute) o).getValue();
		if (o instanceof Element)
			return ((Element) o).getText();
		if (o instanceof Content)
			return ((Content) o).getValue();
		return o == null ? null : o.toString();
	}

	/**
	 * Eine Felddefinition aus dem Element feld, für die Anwendung und den Modus des Tableaus.
	 */
	public static AnlTabFeldDef createAnlTabFeldDefFromXml(AnlTab atab, Element el) {
		AnlTabFeldDef afd = new AnlTabFeldDef();
		for (Attribute a : el.getAttributes())
			setProperty(afd, a.getName(), a.getValue());
		for (Element c : el.getChildren())
			setProperty(afd, c.getName(), c.getText());
		if (atab != null) {
			afd.setApplId(atab.getApplid());
			afd.setApplMode(atab.getApplmode());
		}
		return afd;
	}

	/**
	 * Ein Datensatz der Tabelle anltabfields aus dem Element feld, zum Tableau tabKey.
	 */
	public static DtaAnlTabField createDtaAnlTabFieldFromXml(DtaAnlTabPKey tabKey, Element e) {
		DtaAnlTabField f = PojoConverter.convertToDataGroup(createAnlTabFeldDefFromXml(null, e), DtaAnlTabField.class);
		f.pKey.tabKey.copyFrom(tabKey);
		return f;
	}

	/**
	 * Ein Änderungsauftrag an die Anwendung: eine Zeile, deren Schlüssel die Felder mit isPKey und
	 * deren Daten die übrigen Felder des Modus (dialogtab) sind, je ein Textelement der Feldlänge;
	 * dazu in den Daten configparams.
	 */
	public static B3MessagePutRequest createPutReq(String applid, String dialogtab, String configParams) {
		B3MessagePutRequest req = new B3MessagePutRequest(B3DataGroupItem.class, B3DataGroupItem.class);
		B3DataGroupItem pKey = req.getPKeyZeile(0);
		B3DataGroupItem data = req.getDataZeile(0);
		for (Object o : getAnlTabDocument(applid, dialogtab).getRootElement().getDescendants(Filters.element("feld"))) {
			AnlTabFeldDef afd = createAnlTabFeldDefFromXml(null, (Element) o);
			B2DataElementStringItem item = new B2DataElementStringItem(afd.getLen() == null ? 255 : afd.getLen());
			(Boolean.TRUE.equals(afd.getIspkey()) ? pKey : data).registerItem(afd.getFieldname(), item);
		}
		String cp = configParams == null ? "" : configParams;
		B2DataElementStringItem config = new B2DataElementStringItem(Math.max(1, cp.length()));
		config.setContent(cp);
		data.registerItem("configparams", config);
		req.count.setContent(1);
		return req;
	}

	/**
	 * Überträgt die Werte der Felder (Name -&gt; FreeItem) in die gleichnamigen Elemente von target.
	 */
	public static void mapAtf2AnlDta(Map atfPool, B3DataGroupItem target) {
		for (String name : target.fieldNames()) {
			Object fi = atfPool.get(name);
			if (fi instanceof FreeItem && target.getItemByFieldName(name) instanceof B2DataElementItem)
				((B2DataElementItem) target.getItemByFieldName(name)).fromExternalString(((FreeItem) fi).getStringValue());
		}
	}

	private static Document loadDocument(String applid, String mode) {
		try (InputStream in = XML.class.getResourceAsStream("/anlbu/" + applid.trim() + "/" + mode.trim().toLowerCase() + ".xml")) {
			if (in == null)
				return null;
			SAXBuilder builder = new SAXBuilder();
			// keine externen Entities auflösen
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(in);
		} catch (IOException | JDOMException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Setzt die gleichnamige Eigenschaft (name: fieldname); unbekannte Namen bleiben unbeachtet.
	 */
	private static void setProperty(AnlTabFeldDef afd, String name, String value) {
		String property = name.equalsIgnoreCase("name") ? "fieldname" : name;
		for (Method m : AnlTabFeldDef.class.getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + property) && m.getParameterCount() == 1) {
				Class t = m.getParameterTypes()[0];
				String v = value == null ? null : value.trim();
				Object arg;
				if (t == String.class)
					arg = v;
				else if (t == Integer.class)
					arg = v == null || v.isEmpty() ? null : Integer.valueOf(v);
				else if (t == Boolean.class)
					arg = v != null && (v.equalsIgnoreCase("X") || v.equals("1") || v.equalsIgnoreCase("true"));
				else
					return;
				try {
					m.invoke(afd, arg);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}
}
