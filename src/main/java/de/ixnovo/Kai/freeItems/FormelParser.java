/*
 * Evaluates free-field formula texts by recursive descent and writes the results into the fields'
 * data items. init stores the field map and the function provider and creates two identity sets.
 * berechnet marks fields already computed in the current run. inArbeit marks fields whose formula
 * is being evaluated right now, so a #NAME that leads back into an unfinished field is reported as
 * a circular reference. Because computeAllFormeln walks all formula fields and feldWert computes a
 * referenced formula field on demand first, the order of fields in the map doesn't matter.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;

/**
 * Rechnet die Formeln der Freien Felder.
 * <p>
 * Formelsprache:
 * <ul>
 * <li>"Text" (ein Anführungszeichen im Text wird verdoppelt), Zahlen wie 12 oder 1.5</li>
 * <li>#NAME: Wert des Freien Feldes NAME (Formelfelder werden vorher gerechnet)</li>
 * <li>@CODE: Feld des Inventars, die Codes von Methods.fieldNameMappings, z.B. @TYP, @BEZ, @MENGE</li>
 * <li>name(arg, ...): Funktion aus {@link FormelFunctions}, z.B. laenge(@BEZ), anlbu("KOSTEN")</li>
 * <li>+ (Zahlen addieren, sonst Texte verketten), -, *, /, Klammern</li>
 * <li>Vergleiche = &lt;&gt; != &lt; &gt; &lt;= &gt;= (Zahlen als Zahlen, sonst Texte ohne Leerzeichen am Ende)</li>
 * <li>bedingung ? dann : sonst (gerechnet wird nur der gewählte Zweig)</li>
 * </ul>
 * Eine Bedingung ist wahr, wenn sie ein wahrer Vergleich, eine Zahl ungleich 0 oder ein nicht leerer
 * Text ist.
 */
public class FormelParser {

	/** Die @-Codes und die Felder des Inventars, die sie lesen. */
	private static final Map<String, String> INVENTARFELDER = new HashMap<>();

	static {
		// Keys are upper case because inventarWert upper-cases the code before the lookup; values
		// are item names searched with deepSearchItemByName in the inventory record.
		INVENTARFELDER.put("BUCKR", "haushalt");
		INVENTARFELDER.put("INVNUM", "nummer");
		INVENTARFELDER.put("FREMDSL", "fremdschluessel");
		INVENTARFELDER.put("BEZ", "bez");
		INVENTARFELDER.put("BES", "beschreib");
		INVENTARFELDER.put("MENGE", "menge");
		INVENTARFELDER.put("EINHEIT", "einheit");
		INVENTARFELDER.put("STANDORT1", "gebaeude");
		INVENTARFELDER.put("STANDORT2", "etage");
		INVENTARFELDER.put("STANDORT3", "raum");
		INVENTARFELDER.put("TYP", "hauptTyp");
		INVENTARFELDER.put("UTYP", "unterTyp");
		INVENTARFELDER.put("ORGEINH", "orgEinheit");
		INVENTARFELDER.put("UEINH", "bereich");
		INVENTARFELDER.put("STATUS", "kzAbgang");
		INVENTARFELDER.put("ZUDAT", "datumZugang");
		INVENTARFELDER.put("ABDAT", "datumAbgang");
		INVENTARFELDER.put("ABGRUND", "grundabgang");
		INVENTARFELDER.put("VORLAGE", "invMuster");
		INVENTARFELDER.put("APPLID", "applid");
		INVENTARFELDER.put("ANLKEY", "anlkey");
		INVENTARFELDER.put("NZUO", "noaAnlBu");
		INVENTARFELDER.put("ISKOPPEL", "iskoppelnummer");
		INVENTARFELDER.put("INVENTUR", "abinummer");
		INVENTARFELDER.put("LIDAT", "datumLetzteInventur");
		INVENTARFELDER.put("ERDAT", "datumErfassung");
		INVENTARFELDER.put("STDAT", "datumStatusAenderung");
		INVENTARFELDER.put("STUID", "useridStatusAenderung");
	}

	/**
	 * May be null; computeAllFormeln then does nothing and feldWert rejects every #NAME as
	 * unknown.
	 */
	private Map<String, FreeItem> freeItems;
	private FormelFunctions ff;
	/**
	 * Identity sets: two distinct FreeItem objects are tracked separately even when equals would
	 * call them equal.
	 */
	private Set<FreeItem> berechnet;
	/**
	 * Fields on the current evaluation path; a failed add here is the cycle test in berechne.
	 */
	private Set<FreeItem> inArbeit;

	/**
	 * @param freeItems die Felder (Schlüssel = Feldname), deren Formeln gerechnet und auf die #NAME
	 *                  verweist; darf null sein
	 * @param ff        Funktionen und Inventar
	 */
	public void init(Map<String, FreeItem> freeItems, FormelFunctions ff) {
		this.freeItems = freeItems;
		this.ff = ff;
		// New sets on each init, so a re-init forgets the results of earlier runs.
		berechnet = Collections.newSetFromMap(new IdentityHashMap<>());
		inArbeit = Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/**
	 * Rechnet alle Felder der Kategorie "Formel" und setzt ihre Werte.
	 *
	 * @param ignoreErrors true: ein Feld, dessen Formel nicht gerechnet werden kann, wird geleert; false:
	 *                     der Fehler wird als IllegalArgumentException geworfen
	 */
	public void computeAllFormeln(boolean ignoreErrors) {
		// Clearing makes every call recompute all formula fields, including ones an earlier call
		// computed. inArbeit needs no reset because berechne always removes its field in finally.
		berechnet.clear();
		if (freeItems == null)
			return;
		// Iterates over a snapshot of the values taken before any formula runs.
		for (FreeItem fi : new ArrayList<>(freeItems.values())) {
			// Skips fields already computed as a dependency of an earlier field in this loop, so
			// each formula runs once per call.
			if (!fi.getKategorie().equals("Formel") || berechnet.contains(fi))
				continue;
			try {
				berechne(fi);
			} catch (RuntimeException e) {
				if (!ignoreErrors)
					throw e;
				// The emptied field is not marked as computed. Any field whose formula refers to
				// it recomputes it, fails as well and is emptied in turn.
				fi.setStringValue("");
			}
		}
	}

	private void berechne(FreeItem fi) {
		// add returns false when the field is already on the evaluation path, e.g. #A refers to #B
		// and B's formula refers back to #A.
		if (!inArbeit.add(fi))
			throw new IllegalArgumentException("Formel von Feld " + fi.getName() + ": Zirkelbezug");
		try {
			Object o;
			try {
				o = evaluate(fi.getFormel());
			} catch (IllegalArgumentException e) {
				// A message that already carries the prefix comes from a nested field or the cycle
				// check and is passed on unchanged, so the report names the innermost failing
				// field.
				if (e.getMessage() != null && e.getMessage().startsWith("Formel von Feld "))
					throw e;
				throw new IllegalArgumentException("Formel von Feld " + fi.getName() + ": " + e.getMessage(), e);
			}
			// A field counts as computed only after its value is set; any failure leaves it out of
			// berechnet.
			setze(fi, o);
			berechnet.add(fi);
		} finally {
			// Runs on success and on failure, so a field that failed is not later mistaken for a
			// circular reference.
			inArbeit.remove(fi);
		}
	}

	private static void setze(FreeItem fi, Object o) {
		// A Map comes from a list function such as tabelle and cannot be stored in a field.
		if (o instanceof Map)
			throw new IllegalArgumentException("Formel von Feld " + fi.getName() + " liefert eine Liste");
		B2DataElementItem item = fi.getDataItem();
		// Only a field with exactly one data item gets a typed value. A number goes into a decimal
		// item, and any value goes through wahr into a boolean item. Everything else goes through
		// toText, e.g. a number 2.50 stored in a text item becomes "2,5".
		if (fi.getDataItemCount() == 1 && item instanceof B2DataElementDecimalItem && o instanceof BigDecimal)
			((B2DataElementDecimalItem) item).setContent((BigDecimal) o);
		else if (fi.getDataItemCount() == 1 && item instanceof B2DataElementBooleanItem)
			((B2DataElementBooleanItem) item).setContent(wahr(o));
		else
			fi.setStringValue(toText(o));
	}

	/**
	 * Rechnet einen Formeltext.
	 *
	 * @return Text, Zahl (BigDecimal), Wahrheitswert (Boolean) oder Map (von Funktionen); "" für eine
	 *         leere Formel
	 * @throws IllegalArgumentException wenn die Formel fehlerhaft ist oder nicht gerechnet werden kann
	 */
	Object evaluate(String formel) {
		// Blank formulas give "" without parsing.
		if (formel == null || formel.trim().isEmpty())
			return "";
		// evaluate is package-visible and may run before init; it then creates the sets with the
		// current fields and functions, which are null on a fresh parser.
		if (berechnet == null)
			init(freeItems, ff);
		// Each call parses with its own Auswertung and position, so a nested evaluation of another
		// field does not disturb the outer parse.
		return new Auswertung(formel).ganz();
	}

	/**
	 * Ein Wert als Text: Zahlen mit Dezimalkomma und ohne Nullen am Ende, wahr als "X".
	 */
	static String toText(Object o) {
		if (o == null)
			return "";
		if (o instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal) o;
			// Only a positive scale is stripped: 1.50 (scale 2) becomes 1.5 and prints as "1,5",
			// while 100 with scale 0 is left unchanged.
			if (bd.scale() > 0)
				bd = bd.stripTrailingZeros();
			// Comma as decimal separator and no thousands grouping: 1234.5 prints as "1234,5".
			return bd.toPlainString().replace('.', ',');
		}
		// true becomes "X", which zahl rejects as a number; false becomes "", which zahl and
		// alsZahl read as 0.
		if (o instanceof Boolean)
			return ((Boolean) o) ? "X" : "";
		if (o instanceof Map)
			throw new IllegalArgumentException("Liste statt Einzelwert");
		return o.toString();
	}

	/**
	 * Truth rule: a Boolean as is, a number when not zero, anything else when its text is not
	 * blank. So the number 0 is false but the text "0" is true.
	 */
	private static boolean wahr(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).signum() != 0;
		return !toText(o).trim().isEmpty();
	}

	/**
	 * Numbers pass through, other values are converted through their text: "" and false give 0,
	 * and "1.234,5" gives 1234.5.
	 */
	private static BigDecimal zahl(Object o) {
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		BigDecimal bd = alsZahl(toText(o));
		if (bd == null)
			throw new IllegalArgumentException("Keine Zahl: \"" + toText(o) + "\"");
		return bd;
	}

	/**
	 * Ein Text als Zahl ("" ist 0; mit Komma deutsch geschrieben, z.B. 1.234,5), sonst null.
	 */
	private static BigDecimal alsZahl(String s) {
		s = s.trim();
		if (s.isEmpty())
			return BigDecimal.ZERO;
		// With a comma present, dots count as thousands separators and are removed, so "1.234,5"
		// becomes "1234.5". Without a comma the dot is the decimal point and "1.5" stays 1.5.
		if (s.indexOf(',') >= 0)
			s = s.replace(".", "").replace(',', '.');
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			// Returns null instead of throwing, so vergleich can fall back to comparing text.
			return null;
		}
	}

	private Object feldWert(String name) {
		// Exact name first. Without a match, a case-insensitive search runs over all fields, and
		// the last match in iteration order wins.
		FreeItem fi = freeItems == null ? null : freeItems.get(name);
		if (fi == null && freeItems != null)
			for (FreeItem f : freeItems.values())
				if (f.getName().equalsIgnoreCase(name))
					fi = f;
		if (fi == null)
			throw new IllegalArgumentException("Unbekanntes Feld #" + name);
		// A referenced formula field is computed on demand here, and this is where berechne's
		// cycle check takes effect.
		if (fi.getKategorie().equals("Formel") && !berechnet.contains(fi))
			berechne(fi);
		// A field with one data item yields a typed value; any other field yields its string value
		// with trailing blanks cut.
		if (fi.getDataItemCount() == 1)
			return elementWert(fi.getDataItem());
		return FormelFunctions.trimRight(fi.getStringValue());
	}

	private Object inventarWert(String code) {
		// Codes are case-insensitive: @bez and @BEZ both read the item bez.
		String feld = INVENTARFELDER.get(code.toUpperCase());
		if (feld == null)
			throw new IllegalArgumentException("Unbekanntes Feld @" + code);
		if (ff == null || ff.getInv() == null)
			throw new IllegalArgumentException("Kein Inventar für @" + code);
		// Searched by item name through the whole inventory record on every access.
		B2DataElementItem item = ff.getInv().deepSearchItemByName(feld);
		if (item == null)
			throw new IllegalArgumentException("Unbekanntes Feld @" + code);
		return elementWert(item);
	}

	private static Object elementWert(B2DataElementItem item) {
		// An empty numeric item reads as 0 instead of failing, and integers become BigDecimal, so
		// all arithmetic works on one number type.
		if (item instanceof B2DataElementDecimalItem)
			return item.isContentEmpty() ? BigDecimal.ZERO : ((B2DataElementDecimalItem) item).getContent();
		if (item instanceof B2DataElementIntegerItem)
			return item.isContentEmpty() ? BigDecimal.ZERO : BigDecimal.valueOf(((B2DataElementIntegerItem) item).getContent());
		if (item instanceof B2DataElementBooleanItem)
			return ((B2DataElementBooleanItem) item).getContent();
		// Other items yield their external string with trailing blanks removed; leading blanks
		// stay.
		return FormelFunctions.trimRight(item.toExternalString());
	}

	/**
	 * Eine Auswertung eines Formeltextes (rekursiver Abstieg). Mit rechnen == false wird nur gelesen,
	 * z.B. der nicht gewählte Zweig einer Bedingung.
	 */
	private class Auswertung {
		private final String text;
		/**
		 * Index of the next unread character; every parse method advances it.
		 */
		private int pos;

		Auswertung(String text) {
			this.text = text;
		}

		/**
		 * Parses one complete expression and rejects leftover text. For example, "1 2" fails with
		 * Unerwartetes Zeichen an Stelle 3.
		 */
		Object ganz() {
			Object o = bedingung(true);
			leer();
			if (pos < text.length())
				throw fehler("Unerwartetes Zeichen");
			return o;
		}

		private IllegalArgumentException fehler(String meldung) {
			// The position is reported one-based: an error at index 0 shows Stelle 1.
			return new IllegalArgumentException(meldung + " an Stelle " + (pos + 1) + " in \"" + text + "\"");
		}

		private void leer() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		/**
		 * Skips whitespace first, then consumes s only when it matches at pos; on no match pos
		 * stays after the skipped whitespace.
		 */
		private boolean lies(String s) {
			leer();
			if (text.startsWith(s, pos)) {
				pos += s.length();
				return true;
			}
			return false;
		}

		private Object bedingung(boolean rechnen) {
			Object c = vergleich(rechnen);
			if (!lies("?"))
				return c;
			// w is false whenever nothing is computed, so both branches are then only parsed. Only
			// the chosen branch is computed: in 0 ? 1/0 : 2 the division is parsed but never run.
			boolean w = rechnen && wahr(c);
			// Both branches recurse into bedingung, so a ? b : c ? d : e reads as a ? b : (c ? d :
			// e).
			Object dann = bedingung(rechnen && w);
			if (!lies(":"))
				throw fehler("\":\" erwartet");
			Object sonst = bedingung(rechnen && !w);
			// A condition that is not computed yields null, which the caller discards.
			return rechnen ? (w ? dann : sonst) : null;
		}

		private Object vergleich(boolean rechnen) {
			Object a = summe(rechnen);
			String op = null;
			// Two-character operators are tried first, so "<=" is not read as "<" followed by "=",
			// and "==" is not read as "=" twice.
			for (String o : new String[] { "<=", ">=", "<>", "!=", "==", "=", "<", ">" })
				if (lies(o)) {
					op = o;
					break;
				}
			if (op == null)
				return a;
			// The right side is parsed even when nothing is computed, so pos moves past it. Only
			// one comparison is allowed per level: a = b = c fails at the second "=" unless it is
			// put in brackets.
			Object b = summe(rechnen);
			if (!rechnen)
				return null;
			int c;
			// Both sides are read as numbers where possible, and "" reads as 0, so an empty text
			// equals 0.
			BigDecimal za = a instanceof BigDecimal ? (BigDecimal) a : alsZahl(toText(a));
			BigDecimal zb = b instanceof BigDecimal ? (BigDecimal) b : alsZahl(toText(b));
			// Numeric order applies only when at least one side already is a number and both
			// convert. So 10 > "9" is true, while "10" > "9" compares text and is false. Text
			// comparison ignores trailing blanks.
			if ((a instanceof BigDecimal || b instanceof BigDecimal) && za != null && zb != null)
				c = za.compareTo(zb);
			else
				c = FormelFunctions.trimRight(toText(a)).compareTo(FormelFunctions.trimRight(toText(b)));
			switch (op) {
			case "<=":
				return c <= 0;
			case ">=":
				return c >= 0;
			case "<>":
			case "!=":
				return c != 0;
			case "<":
				return c < 0;
			case ">":
				return c > 0;
			default:
				return c == 0;
			}
		}

		private Object summe(boolean rechnen) {
			Object a = produkt(rechnen);
			while (true) {
				if (lies("+")) {
					Object b = produkt(rechnen);
					// Adds only when both sides are numbers; otherwise both become text and are
					// joined, so 1 + "2" gives "12" and 1.50 + "x" gives "1,5x".
					if (rechnen)
						a = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b)
								: toText(a) + toText(b);
				} else if (lies("-")) {
					Object b = produkt(rechnen);
					// Minus always needs numbers and converts text through zahl, so "5" - 2 gives
					// 3 and "a" - 1 fails.
					if (rechnen)
						a = zahl(a).subtract(zahl(b));
				} else
					return a;
			}
		}

		private Object produkt(boolean rechnen) {
			Object a = vorzeichen(rechnen);
			while (true) {
				if (lies("*")) {
					Object b = vorzeichen(rechnen);
					// Like minus, * converts both sides through zahl.
					if (rechnen)
						a = zahl(a).multiply(zahl(b));
				} else if (lies("/")) {
					Object b = vorzeichen(rechnen);
					if (rechnen) {
						// Checked here so the error carries the position. The result is rounded to
						// 16 digits by DECIMAL64, e.g. 1/3 gives 0.3333333333333333.
						if (zahl(b).signum() == 0)
							throw fehler("Division durch 0");
						a = zahl(a).divide(zahl(b), MathContext.DECIMAL64);
					}
				} else
					return a;
			}
		}

		private Object vorzeichen(boolean rechnen) {
			// Unary minus binds tighter than * and / and may repeat: --2 gives 2.
			if (lies("-")) {
				Object a = vorzeichen(rechnen);
				return rechnen ? zahl(a).negate() : null;
			}
			return einfach(rechnen);
		}

		private Object einfach(boolean rechnen) {
			leer();
			if (pos >= text.length())
				throw fehler("Unerwartetes Ende");
			char c = text.charAt(pos);
			// Brackets restart at the lowest level, so any expression, including ?:, may stand
			// inside.
			if (lies("(")) {
				Object o = bedingung(rechnen);
				if (!lies(")"))
					throw fehler("\")\" erwartet");
				return o;
			}
			// Text literal: a doubled quote inside gives one quote, so "a""b" yields a"b, and a
			// missing closing quote fails.
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				pos++;
				while (true) {
					if (pos >= text.length())
						throw fehler("Text ohne Ende");
					char t = text.charAt(pos++);
					if (t == '"') {
						if (pos < text.length() && text.charAt(pos) == '"') {
							sb.append('"');
							pos++;
						} else
							break;
					} else
						sb.append(t);
				}
				return sb.toString();
			}
			// Only digits and dots are read, with no sign or exponent. 1.2.3 fails with Falsche
			// Zahl, and .5 is not taken as a number at all.
			if (Character.isDigit(c)) {
				int start = pos;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
					pos++;
				try {
					return new BigDecimal(text.substring(start, pos));
				} catch (NumberFormatException e) {
					throw fehler("Falsche Zahl");
				}
			}
			// The name is read even when nothing is computed so parsing can continue after it; the
			// value is looked up only when computing.
			if (c == '#' || c == '@') {
				pos++;
				String name = name();
				if (name.isEmpty())
					throw fehler("Feldname erwartet");
				if (!rechnen)
					return null;
				return c == '#' ? feldWert(name) : inventarWert(name);
			}
			if (Character.isLetter(c)) {
				String name = name();
				// A bare word must be a function call; there are no variables and no true or false
				// literals.
				if (!lies("("))
					throw fehler("\"(\" erwartet");
				List<Object> args = new ArrayList<>();
				// Each argument is a full expression, evaluated left to right and passed as text
				// through toText. So 1.50 arrives as "1,5", and a list result as an argument
				// fails.
				if (!lies(")")) {
					do
						args.add(bedingung(rechnen));
					while (lies(","));
					if (!lies(")"))
						throw fehler("\")\" erwartet");
				}
				// Inside a skipped branch the function is not called, so no service is asked.
				if (!rechnen)
					return null;
				if (ff == null)
					throw fehler("Keine Funktionen");
				List<String> texte = new ArrayList<>();
				for (Object a : args)
					texte.add(toText(a));
				return ff.call(name, texte);
			}
			throw fehler("Unerwartetes Zeichen");
		}

		/**
		 * Reads letters, digits and underscores and may return ""; the #/@ branch rejects an empty
		 * name, and a function name always starts with a letter.
		 */
		private String name() {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
				pos++;
			return text.substring(start, pos);
		}
	}
}
