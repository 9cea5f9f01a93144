package de.ixnovo.halloServer;

import java.util.Properties;

/**
 * Klasse zur Bereitstellung von Parametern zum Verbindungsaufbau
 * einer UCanAccess-Datenbank
 *
 */
public class UCanAccess {

	/**
	 * Stellt Parameter für die Verbindung zu einer UCanAccess-Datenbank
	 * @param filename Der Dateiname mit Verzeichnis der X.accdb Datei als Absolutpfad auf dem Server
	 * @return die Parameter für die Datenbank
	 */
	@Deprecated
	public static AbstractSql getInstance(String filename) {
		// This overload passes null for user, password, charset and properties.
		return getInstance(filename, null, null, null, null);
	}

	/**
	 * Stellt Parameter für die Verbindung zu einer UCanAccess-Datenbank
	 * Das Kennwort muss außerhalb ermittelt und übergeben werden
	 * @param filename Der Dateiname mit Verzeichnis der Datenbankdatei als Absolutpfad auf dem Server,
	 * zB "C:\\Users\\user\\Documents\\Database1.accdb"
	 * @param user No user
	 * @param pwd kann im Hintergrund für verschlüsselte Datenbanken ggf. vorher generiert werden
	 * @param charSet zB "Cp1252" wenn die Daten gegen das interne encoding arbeiten
	 * @return die Parameter für die Datenbank
	 */
	public static AbstractSql getInstance(String filename, String user, String pwd, String charSet) {
		return getInstance(filename, user, pwd, charSet, null);
	}

	/**
	 * Stellt Parameter für die Verbindung zu einer UCanAccess-Datenbank
	 * Das Kennwort muss außerhalb ermittelt und übergeben werden
	 * @param filename Der Dateiname mit Verzeichnis der Datenbankdatei als Absolutpfad auf dem Server,
	 * zB "C:\\Users\\user\\Documents\\Database1.accdb"
	 * @param user No user
	 * @param pwd kann im Hintergrund für verschlüsselte Datenbanken ggf. vorher generiert werden
	 * @param charSet zB "Cp1252" wenn die Daten gegen das interne encoding arbeiten
	 * @param properties die Properties
	 * @return die Parameter für die Datenbank
	 */
	public static AbstractSql getInstance(String filename, String user, String pwd, String charSet, Properties properties) {
		return ApplicationManagedDB.getInstance("jdbc:ucanaccess://" + filename, user, pwd, charSet, properties);
	}

	/**
	 * This class has only static factories, so the private constructor stops anyone from creating
	 * an instance.
	 */
	private UCanAccess() {
		super();
	}

}
