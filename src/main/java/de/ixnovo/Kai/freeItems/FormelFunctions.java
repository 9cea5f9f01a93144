package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Die Funktionen der Formelsprache (siehe {@link FormelParser}) und ihr Umfeld: Services, Benutzer,
 * Buchungskreis und das Inventar, dessen Felder die Formeln lesen.
 * <p>
 * Funktionen (Namen ohne Rücksicht auf Groß-/Kleinschreibung, Argumente als Text):
 * <ul>
 * <li>laenge(text): Länge ohne Leerzeichen am Ende</li>
 * <li>anlbu(name, parameter...): Auswahlliste der Anlagenbuchhaltung, Map Schlüssel &rarr; Text</li>
 * <li>tabelle(key1[, key2 ... key5]): Einträge der nächsten Tabellenebene, Map Schlüssel &rarr; Daten</li>
 * <li>tabwert(key1[, key2 ... key6]): Daten eines Tabelleneintrags</li>
 * <li>inventare([haupttyp[, untertyp]]): Inventarnummern des Buchungskreises, Map Nummer &rarr; Bezeichnung</li>
 * <li>bewsumme(rubrik, feld): Summe des Feldes über die Bewegungen des Inventars</li>
 * <li>bewanzahl(rubrik[, feld]): Zahl der Bewegungen (mit Wert im Feld)</li>
 * <li>haupttyp(ht), untertyp(ht, ut), standort1(s1), standort2(s1, s2), standort3(s1, s2, s3),
 * orgeinheit(oe), bereich(oe, be), mengeneinheit(e), rubrik(r): Bezeichnung des Stammsatzes, "" wenn
 * es ihn nicht gibt</li>
 * </ul>
 */
public class FormelFunctions {

	private final ServiceProvider serviceProvider;
	private final User user;
	private Buchungskreis buckr;
	private DtaInv inv;

	public FormelFunctions(ServiceProvider serviceProvider, User user) {
		this.serviceProvider = serviceProvider;
		this.user = user;
	}

	public FormelFunctions(ServiceProvider serviceProvider, User user, DtaInv inv) {
		this(serviceProvider, user);
		this.inv = inv;
	}

	public FormelFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
		this(serviceProvider, user);
		this.buckr = buckr;
	}

	public FormelFunctions setInv(DtaInv inv) {
		this.inv = inv;
		return this;
	}

	public DtaInv getInv() {
		return inv;
	}

	/**
	 * Der Buchungskreis: der übergebene, sonst der des Inventars.
	 */
	private Buchungskreis getBuckr() {
		if (buckr == null) {
			if (inv == null)
				throw new IllegalArgumentException("Kein Buchungskreis für die Formel");
			buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.pKey.manHH.mandant.toString(),
					inv.pKey.manHH.haushalt.toString());
		}
		return buckr;
	}

	private Inventar getInventar() {
		if (inv == null)
			throw new IllegalArgumentException("Kein Inventar für die Formel");
		Inventar i = new Inventar();
		i.setMandant(inv.pKey.manHH.mandant.toString().trim());
		i.setBuckr(inv.pKey.manHH.haushalt.toString().trim());
		i.setNummer(inv.pKey.nummer.toString().trim());
		i.setHaupttyp(inv.data.hauptTyp.toString().trim());
		i.setUntertyp(inv.data.unterTyp.toString().trim());
		return i;
	}

	/**
	 * Ruft die Funktion name mit den Argumenten auf.
	 *
	 * @return Text, Zahl (BigDecimal) oder Map
	 */
	public Object call(String name, List<String> args) {
		try {
			switch (name.toLowerCase()) {
			case "laenge":
				anzahl(name, args, 1, 1);
				return BigDecimal.valueOf(trimRight(args.get(0)).length());
			case "anlbu":
				anzahl(name, args, 1, 99);
				return serviceProvider.getAnlagenService().getAnlbu(user, getBuckr(), args.toArray(new String[0]));
			case "tabelle": {
				anzahl(name, args, 1, 5);
				String[] k = keys(args, 5);
				Map<String, String> result = new TreeMap<>();
				for (Object o : serviceProvider.getTabellenService().getTabellen(user, getBuckr(), k[0], k[1], k[2], k[3], k[4])) {
					Tabelle t = (Tabelle) o;
					String[] tk = { t.getKey1(), t.getKey2(), t.getKey3(), t.getKey4(), t.getKey5(), t.getKey6() };
					result.put(tk[args.size()], t.getDaten());
				}
				return result;
			}
			case "tabwert": {
				anzahl(name, args, 1, 6);
				String[] k = keys(args, 6);
				return serviceProvider.getTabellenService().getTabellenValue(user, getBuckr(), k[0], k[1], k[2], k[3], k[4], k[5]);
			}
			case "inventare": {
				anzahl(name, args, 0, 2);
				String[] k = keys(args, 2);
				return serviceProvider.getInventarService().getInventarNumBezList(user, getBuckr(),
						k[0] == null ? "" : k[0], k[1] == null ? "" : k[1]);
			}
			case "bewsumme":
				anzahl(name, args, 2, 2);
				return serviceProvider.getInventarService().getBewegSum(user, getInventar(), args.get(0), args.get(1));
			case "bewanzahl":
				anzahl(name, args, 1, 2);
				return BigDecimal.valueOf(serviceProvider.getInventarService().getBewegCount(user, getInventar(), args.get(0),
						args.size() > 1 ? args.get(1) : null));
			case "haupttyp":
				anzahl(name, args, 1, 1);
				var ht = serviceProvider.getTypService().getHaupttyp(user, getBuckr(), args.get(0));
				return bez(ht == null ? null : ht.getBezeichnung());
			case "untertyp":
				anzahl(name, args, 2, 2);
				var ut = serviceProvider.getTypService().getUntertyp(user, getBuckr(), args.get(0), args.get(1));
				return bez(ut == null ? null : ut.getBezeichnung());
			case "standort1":
				anzahl(name, args, 1, 1);
				var s1 = serviceProvider.getStandortService().getStandort1(user, getBuckr(), args.get(0));
				return bez(s1 == null ? null : s1.getBezeichnung());
			case "standort2":
				anzahl(name, args, 2, 2);
				var s2 = serviceProvider.getStandortService().getStandort2(user, getBuckr(), args.get(0), args.get(1));
				return bez(s2 == null ? null : s2.getBezeichnung());
			case "standort3":
				anzahl(name, args, 3, 3);
				var s3 = serviceProvider.getStandortService().getStandort3(user, getBuckr(), args.get(0), args.get(1), args.get(2));
				return bez(s3 == null ? null : s3.getBezeichnung());
			case "orgeinheit":
				anzahl(name, args, 1, 1);
				var oe = serviceProvider.getOrgEinheitService().getOrgeinheit(user, getBuckr(), args.get(0));
				return bez(oe == null ? null : oe.getBezeichnung());
			case "bereich":
				anzahl(name, args, 2, 2);
				var be = serviceProvider.getOrgEinheitService().getBereich(user, getBuckr(), args.get(0), args.get(1));
				return bez(be == null ? null : be.getBezeichnung());
			case "mengeneinheit":
				anzahl(name, args, 1, 1);
				var me = serviceProvider.getMengenEinheitService().getMengeneinheit(user, getBuckr(), args.get(0));
				return bez(me == null ? null : me.getBezeichnung());
			case "rubrik":
				anzahl(name, args, 1, 1);
				var r = serviceProvider.getRubrikService().getRubrik(user, getBuckr(), args.get(0));
				return bez(r == null ? null : r.getBezeichnung());
			default:
				throw new IllegalArgumentException("Unbekannte Funktion " + name);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
		}
	}

	private static void anzahl(String name, List<String> args, int min, int max) {
		if (args.size() < min || args.size() > max)
			throw new IllegalArgumentException("Falsche Anzahl Argumente für " + name);
	}

	/**
	 * Die Argumente, auf n Stellen mit null aufgefüllt.
	 */
	private static String[] keys(List<String> args, int n) {
		String[] k = new String[n];
		for (int i = 0; i < args.size(); i++)
			k[i] = args.get(i);
		return k;
	}

	private static String bez(String s) {
		return s == null ? "" : s;
	}

	static String trimRight(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}
}
