/*
 * Moves mandant data from tmpmandanten into mandanten and buchungskreise in one pass over the
 * sorted rows. A row with a blank haushalt creates a mandanten entry and caches its barcode,
 * label, layout and exportdir values in the first* locals. Every other row becomes a
 * buchungskreise entry with its haushalt as buckr. A "0000" row takes the cached values of its own
 * mandant, which depends on the ordering of the query.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Transferiere die Daten aus der Temp-Tabelle in die richtigen Tabellen
 * 
 *
 */
public class ConvertMandanten {

	static public void execute(AbstractSql sql) throws SQLException
	{
		// These first* values are overwritten at each blank-haushalt row and never reset, so they
		// always hold the most recent mandant row.
		String firstbarcodehead = null;
		String firstbarcodefoot = null;
		String firstetityp = null;
		String firstetilay = null;
		String firstexportdir = null;
		String firstbezGebaeude = null;
		String firstbezGebaeude2 = null;
		String firstbezEtage = null;
		String firstbezEtagen = null;
		String firstbezRaum = null;
		String firstbezRaeume = null;
		String firstbezOrgeinheiten = null;
		String firstbezOrgeinheit = null;
		String firstbezBereich = null;
		String firstbezBereiche = null;
		String firstmandant = null;

		// The ordering puts a mandant's blank-haushalt row before its other rows, so the first*
		// values hold that mandant's settings when "0000" needs them.
		String query = "select mandant,haushalt,bezeichnung,barcodehead,barcodefoot,conname,dialogtab,importtab,exporttab,invnumformatclass,exportdir,extinherit,autoinvnum,etityp,etilay,invnummervorb,featurecode,bezeichnungGebaeude,bezeichnungGebaeude2,bezeichnungEtage,bezeichnungEtagen,bezeichnungRaum,bezeichnungRaeume,bezeichnungOrgeinheiten,bezeichnungOrgeinheit,bezeichnungBereich,bezeichnungBereiche,noanlbu from tmpmandanten order by mandant, case when trim(haushalt) is null or trim(haushalt) = '' then 0 else 1 end, haushalt";
		ResultSet rs = sql.executeQuery(query, null);
		try
		{
			while (rs.next())
			{
				String mandant = rs.getString(1);
				String haushalt = rs.getString(2);
				String bezeichnung = rs.getString(3);
				// Null and space-only haushalt both count as the mandant row, matching the case
				// expression used for sorting.
				if (haushalt == null || haushalt.trim().isEmpty())
				{
					// ist ein Mandant
					firstmandant = mandant;
					firstbarcodehead = rs.getString(4);
					firstbarcodefoot = rs.getString(5);
					firstetityp = rs.getString(14);
					firstetilay = rs.getString(15);
					firstexportdir = rs.getString(11);
					firstbezGebaeude = rs.getString(18);
					firstbezGebaeude2 = rs.getString(19);
					firstbezEtage = rs.getString(20);
					firstbezEtagen = rs.getString(21);
					firstbezRaum = rs.getString(22);
					firstbezRaeume = rs.getString(23);
					firstbezOrgeinheiten = rs.getString(24);
					firstbezOrgeinheit = rs.getString(25);
					firstbezBereich = rs.getString(26);
					firstbezBereiche = rs.getString(27);
					// Only mandant and bezeichnung go into mandanten; the other values of this row
					// matter only for a later "0000" row.
					sql.executeUpdate("insert into mandanten (mandant, bezeichnung) values(?,?)", new Object[] {mandant, bezeichnung});
				}
				else
				{
					String barcodehead = rs.getString(4);
					String barcodefoot = rs.getString(5);
					String conname = rs.getString(6);
					String dialogtab = rs.getString(7);
					String importtab = rs.getString(8);
					String exporttab = rs.getString(9);
					String invnumformatclass = rs.getString(10);
					String exportdir = rs.getString(11);
					// getInt returns 0 for SQL NULL, so a missing autoinvnum or noanlbu is stored
					// as 0.
					Integer autoinvnum = rs.getInt(13);
					String etityp = rs.getString(14);
					String etilay = rs.getString(15);
					String invnummervorb = rs.getString(16);
					String bezGebaeude = rs.getString(18);
					String bezGebaeude2 = rs.getString(19);
					String bezEtage = rs.getString(20);
					String bezEtagen = rs.getString(21);
					String bezRaum = rs.getString(22);
					String bezRaeume = rs.getString(23);
					String bezOrgeinheiten = rs.getString(24);
					String bezOrgeinheit = rs.getString(25);
					String bezBereich = rs.getString(26);
					String bezBereiche = rs.getString(27);
					Integer noanlbu = rs.getInt(28);
					// For "0000" layout and label values come from the same mandant's own row,
					// even when null there; exportdir only replaces a blank own value.
					if (haushalt.equals("0000") && firstmandant != null && firstmandant.equals(mandant))
					{
						// The firstmandant check keeps another mandant's values out: with rows A
						// (blank) and then B "0000", firstmandant is still A, so B keeps its own
						// values.
						barcodehead = firstbarcodehead;
						barcodefoot = firstbarcodefoot;
						etityp = firstetityp;
						etilay = firstetilay;

						// E.g. an own exportdir of spaces with cached value X becomes X, while an
						// own value Y stays Y.
						if (exportdir == null || exportdir.trim().isEmpty())
							exportdir = firstexportdir;
						
						bezGebaeude = firstbezGebaeude;
						bezGebaeude2 = firstbezGebaeude2;
						bezEtage = firstbezEtage;
						bezEtagen = firstbezEtagen;
						bezRaum = firstbezRaum;
						bezRaeume = firstbezRaeume;
						bezOrgeinheiten = firstbezOrgeinheiten;
						bezOrgeinheit = firstbezOrgeinheit;
						bezBereich = firstbezBereich;
						bezBereiche = firstbezBereiche;
					}
					// Values are bound in the column order of this statement, which differs from
					// the select order (autoinvnum and noanlbu come before etityp).
					query = "insert into buchungskreise (mandant,buckr,bezeichnung,barcodehead,barcodefoot,conname,dialogtab,importtab,exporttab,invnumformatclass,exportdir,autoinvnum,noanlbu,etityp,etilay,invnummervorb,bezeichnungGebaeude,bezeichnungGebaeude2,bezeichnungEtage,bezeichnungEtagen,bezeichnungRaum,bezeichnungRaeume,bezeichnungOrgeinheiten,bezeichnungOrgeinheit,bezeichnungBereich,bezeichnungBereiche) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					sql.executeUpdate(query, new Object[] {mandant, haushalt, bezeichnung, barcodehead, barcodefoot, conname, dialogtab, importtab,
							exporttab, invnumformatclass, exportdir, autoinvnum, noanlbu, etityp, etilay, invnummervorb, bezGebaeude, bezGebaeude2,
							bezEtage, bezEtagen, bezRaum, bezRaeume, bezOrgeinheiten, bezOrgeinheit, bezBereich, bezBereiche});
				}
			}
		}
		finally
		{
			// Runs even when an insert fails; that SQLException then leaves execute after the
			// result set is closed.
			sql.close(rs);
		}
	}
}
