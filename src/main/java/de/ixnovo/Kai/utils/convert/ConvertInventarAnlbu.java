/*
 * Splits the packed keys aanlkey and panlkey of each inventar row into an application id and up to
 * two parts, written to aapplid/aanlbu01/aanlbu02 and papplid/panlbu01/panlbu02. Rows where both
 * keys are empty are not read. Each row is updated by mandant, haushalt and nummer while the
 * result set is still open. The result set is closed in finally, and errors are logged and
 * rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertInventarAnlbu {

	public static void execute( AbstractSql pSql) throws SQLException {
		try {
			ResultSet rs;
			// For Oracle the filter compares against a string of 32 blanks instead of the empty
			// string.
			if( pSql.getDataBaseType().equals("Oracle") ) {
				rs = pSql.executeQuery("select mandant,haushalt,nummer,aanlkey,panlkey from inventar where aanlkey<>'                                ' or panlkey<>'                                '", null);
			} else {
				rs = pSql.executeQuery("select mandant,haushalt,nummer,aanlkey,panlkey from inventar where aanlkey<>'' or panlkey<>''", null);
			}
			try {
			while( rs.next()) {
				String mandant = rs.getString(1);
				String haushalt = rs.getString(2);
				String nummer = rs.getString(3);
				String anlKey = rs.getString(4);
				String altanlKey = rs.getString(5);
				String aApplid="", aAnlbu01="", aAnlbu02="";
				// A key that is blank after trimming leaves all three values empty. Otherwise it
				// needs at least four characters for substring(0,4). Example for vmto, kirp or
				// kirb: "vmtoABCDEFGHIJKL12345" (21 chars) gives applid vmto, part 1 ABCDEFGHIJKL
				// (chars 4 to 15) and part 2 12345 (chars 16 to 20). A key of 16 to 20 chars sets
				// only part 1, and a shorter one sets neither.
				if( anlKey.trim().length() > 0 ) {
					// AApplID
					aApplid = anlKey.substring(0,4);

					// AAnlBu01 und AAnlBu02
					if( anlKey.startsWith("vmto")) {
						if( anlKey.length() > 15 ) aAnlbu01 = anlKey.substring(4,16); else aAnlbu01 = "";
						if( anlKey.length() > 20 ) aAnlbu02 = anlKey.substring(16,21); else aAnlbu02 = "";
					} else if( anlKey.startsWith("kirp") || anlKey.startsWith("kirb")) {
						if( anlKey.length() > 15 ) aAnlbu01 = anlKey.substring(4,16); else aAnlbu01 = "";
						if( anlKey.length() > 20 ) aAnlbu02 = anlKey.substring(16,21); else aAnlbu02 = "";
					} else {
						// Any other prefix puts everything after the first four characters into
						// part 1, which is trimmed only at the update.
						aAnlbu01 = anlKey.substring(4);
						aAnlbu02 = "";
					}
				}

				String pApplid="", pAnlbu01="", pAnlbu02="";
				// panlkey goes through the same split as aanlkey above, into the p-prefixed
				// values.
				if( altanlKey.trim().length() > 0 ) {
					// PApplID
					pApplid = altanlKey.substring(0,4);

					// PAnlBu01 und PAnlBu02
					if( altanlKey.startsWith("vmto")) {
						if( altanlKey.length() > 15 ) pAnlbu01 = altanlKey.substring(4,16); else pAnlbu01 = "";
						if( altanlKey.length() > 20 ) pAnlbu02 = altanlKey.substring(16,21); else pAnlbu02 = "";
					} else if( altanlKey.startsWith("kirp") || altanlKey.startsWith("kirb")) {
						if( altanlKey.length() > 15 ) pAnlbu01 = altanlKey.substring(4,16); else pAnlbu01 = "";
						if( altanlKey.length() > 20 ) pAnlbu02 = altanlKey.substring(16,21); else pAnlbu02 = "";
					} else {
						pAnlbu01 = altanlKey.substring(4);
						pAnlbu02 = "";
					}
				}

				// Both parts are trimmed here but the applid is not. noaanlbu and nopanlbu are set
				// to the empty string for every row read.
				pSql.executeUpdate("update inventar set " +
						"aapplid=?,aanlbu01=?,aanlbu02=?,noaanlbu=?," +
						"papplid=?,panlbu01=?,panlbu02=?,nopanlbu=? " +
						"where mandant=? and haushalt=? and nummer=?",
						new Object[]{aApplid,aAnlbu01.trim(),aAnlbu02.trim(),"",
						pApplid,pAnlbu01.trim(),pAnlbu02.trim(),"",
						mandant,haushalt,nummer});
			}
			} finally {
				pSql.close(rs);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}

}
