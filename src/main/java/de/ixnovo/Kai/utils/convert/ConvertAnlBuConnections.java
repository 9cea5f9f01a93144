package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertAnlBuConnections {

	/**
	 * Ersetzt in den URLs der Verbindungen den Pfad "/servlet/Servlet" durch "/server".
	 *
	 * @param sql SQL-Verbindung
	 * @throws SQLException
	 */
	public static void execute(AbstractSql sql) throws SQLException {
		ResultSet rsConnects = sql.executeQuery("select mandant, name, url from connections", null);
		try {
			while (rsConnects.next()) {
				String mandConnect = rsConnects.getString(1);
				String nameConnect = rsConnects.getString(2);
				String urlConnect = rsConnects.getString(3);
				// Blank URLs are skipped. A null url is skipped as well.
				if (urlConnect != null && !urlConnect.trim().isEmpty()) {
					if (urlConnect.contains("/servlet/Servlet")) {
						// replaceAll takes a regular expression, but this pattern has no special
						// characters, so every occurrence is replaced literally.
						sql.executeUpdate("update connections set url=? where mandant=? and name=?",
								new Object[]{
									urlConnect.replaceAll("/servlet/Servlet", "/server"),
									mandConnect, nameConnect});
					}
				}
			}
		} finally {
			sql.close(rsConnects);
		}
	}
}
