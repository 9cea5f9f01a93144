/*
 * Inserts seven KAI parameter rows into btfparameter. Each row holds the parameter name, a
 * description, a value taken from the system property of that name or else its default, the
 * default again, a type label and a final number.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class InitSystemParameter {

	public static void execute(AbstractSql sql){
		try{
			
			// The positional VALUES list means the seven entries must follow the column order of
			// btfparameter.
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("LogDir",50),
					"Zielverzeichnis für Server-Wartungspakete",
					System.getProperty("LogDir","../logs"),
					"../logs",
					"Text",
					255
				}
			);
			
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("DumpDir",50),
					"Zielverzeichnis für Server-Wartungspakete",
					System.getProperty("DumpDir","../dump"),
					"../dump",
					"Text",
					255
				}
			);
			
			// Switch parameters store the text read from the property as it is, without checking
			// that it is true or false.
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("pwdstrong",50),
					"Sichere Passwörter",
					System.getProperty("pwdstrong","false"),
					"false",
					"Schalter",
					1
				}
			);
			
			// Number parameters are also stored as the raw property text; pwdexpire is 0 unless
			// the JVM was started with -Dpwdexpire.
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("pwdexpire",50),
					"Gültigkeitsdauer von Passwörtern",
					System.getProperty("pwdexpire","0"),
					"0",
					"Zahlen",
					4
				}
			);
			
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("pwdminlen",50),
					"Mindestlänge von Passwörtern",
					System.getProperty("pwdminlen","0"),
					"0",
					"Zahlen",
					1
				}
			);
			
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("maxfaultlogin",50),
					"Maximale Anzahl fehlerhafter Anmeldungen",
					System.getProperty("maxfaultlogin","0"),
					"0",
					"Zahlen",
					1
				}
			);
			
			sql.executeUpdate(
				"INSERT INTO btfparameter VALUES(?,?,?,?,?,?,?)",
				new Object[] {
					B2Convert.fill("KAI", 4),
					B2Convert.fill("hideTimes",50),
					"Uhrzeit-Angaben (Historie, Inventur) unterdrücken",
					System.getProperty("hideTimes","false"),
					"false",
					"Schalter",
					1
				}
			);
			
		} catch (Exception ex){
			// All inserts share one try, so the first failing insert stops the ones after it, and
			// the exception is only logged, not rethrown.
			B2Protocol.getInstance().printError(ex);
		}
	}
}
