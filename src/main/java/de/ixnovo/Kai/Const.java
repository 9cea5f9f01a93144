package de.ixnovo.Kai;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Konstanten des Kai-Servers und des Clients.
 */
public class Const {

	/**
	 * Tabellenschlüssel (key1 der Tabelle tabellen) mit Info-Key, je ein TableKeyKonverterInfo.
	 * Leer: keine Tabelle hat einen Info-Key.
	 */
	public static final Map TABELLE_KEY1_NAMES = new HashMap();

	/**
	 * Listenarten der Inventarliste, in der Reihenfolge von ListArt.
	 */
	public static final String[] selArt = { "Bestand", "\u00c4nderung", "Zugang", "Abgang", "Erfasst",
			"Letzte Inventur", "Letzte Status\u00e4nderung" };

	/**
	 * Auswahl nach Status: alle, Bestand (kzAbgang ' '), Abgang (A), ungeklärt (U), löschen (L).
	 */
	public static final String[] selStatus = { "alle", "Bestand", "Abgang", "ungekl\u00e4rt", "l\u00f6schen" };

	/**
	 * Status einer Inventur (abistamm.status).
	 */
	public static final String[] inventurStatus = { "neu", "er\u00f6ffnet", "gestartet", "Z\u00e4hlung beendet",
			"fertiggestellt", "abgeschlossen" };

	/**
	 * Status eines Gangs (gangliste.status): kein Raum begonnen, begonnen, alle Räume fertig.
	 */
	public static final String[] gangStatus = { "offen", "begonnen", "fertiggestellt" };

	/**
	 * Status eines Raums (raumliste.status).
	 */
	public static final String[] raumStatus = { "offen", "betreten", "verschlossen", "fertig" };

	/**
	 * Arbeitstabellen der Inventur auf dem Gerät (alle mit mandant und haushalt).
	 */
	public static final String[] syncTables = { "abistamm", "gangliste", "raumliste", "zaehlliste", "inventartmp",
			"inventarfototmp" };

	/**
	 * Zulässige Verbindungstypen einer Anlagenbuchhaltung.
	 */
	public static final String[] anlBuConTypes = { "client", "local", "http", "https", "IpLen5", "IpLen10" };

	/**
	 * Bekannte Anlagenbuchhaltungen (applid).
	 */
	public static final Map<String, String> anlBuNames = new TreeMap<>();

	static {
		for (String applid : new String[] { "ankm", "dava", "gism", "info", "kirp", "komv", "mach", "mps", "sap3",
				"sapa", "sapb", "sask", "vmto" })
			anlBuNames.put(applid, applid.toUpperCase());
	}

	public static final SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Beginn der vorläufigen Ids von Felddefinitionen aus der Software.
	 */
	public static final long BASE_TEMPID = 1_000_000_000_000L;
}
