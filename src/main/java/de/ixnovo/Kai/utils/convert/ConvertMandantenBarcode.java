/*
 * Marks the barcode layouts Datei and Zebra with a leading @ in mandanten, then sets etibesch for
 * each row. The two renames run first, so the later read already sees the new names. All rows are
 * read into a list and updated only after the result set is closed. A row with a blank layout gets
 * a blank etibesch, any other layout gets "Standard", and both pass through B2Convert.fill with
 * length 20.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Setze die Spalten barcodelayout und etibesch der Mandanten
 * 
 */
public class ConvertMandantenBarcode {

	static public void execute(AbstractSql sql) throws SQLException
	{
		// kennzeichne die Layouts Datei und Zebra mit @
		sql.executeUpdate("update mandanten set barcodelayout=? where barcodelayout=?", new Object[] {B2Convert.fill("@Datei", 20), B2Convert.fill("Datei", 20)});
		sql.executeUpdate("update mandanten set barcodelayout=? where barcodelayout=?", new Object[] {B2Convert.fill("@Zebra", 20), B2Convert.fill("Zebra", 20)});
				
		ArrayList<ArrayList<String>> mandanten = new ArrayList<>();

		String query = "select mandant, haushalt, barcodelayout from mandanten";
		ResultSet rs = sql.executeQuery(query, null);
		try
		{
			while (rs.next())
			{
				String mandant = rs.getString("mandant");
				String haushalt = rs.getString("haushalt");
				String barcodelayout = rs.getString("barcodelayout");
				// A null layout is treated as empty text, so it gets the blank etibesch below.
				if (barcodelayout == null)
					barcodelayout = "";
				barcodelayout = B2Convert.fill(barcodelayout, 20);

				ArrayList<String> m = new ArrayList<>();
				m.add(mandant);
				m.add(haushalt);
				m.add(barcodelayout);

				mandanten.add(m);
			}
		}
		finally
		{
			sql.close(rs);
		}

		for (ArrayList<String> m : mandanten)
		{
			String mandant = m.get(0);
			String haushalt = m.get(1);
			String barcodelayout = m.get(2);

			String etibesch = barcodelayout;
			if (etibesch.trim().length() == 0)
				etibesch = "";
			else
				etibesch = "Standard";
			etibesch = B2Convert.fill(etibesch, 20);
			
			query = "update mandanten set etibesch=?, barcodelayout=? where mandant=? and haushalt=?";
			// Rows are matched by mandant and haushalt; barcodelayout is written back in its
			// filled form, so a null layout becomes the filled empty text.
			sql.executeUpdate(query, new Object[] {etibesch,barcodelayout,mandant,haushalt});
		}
	}
}
