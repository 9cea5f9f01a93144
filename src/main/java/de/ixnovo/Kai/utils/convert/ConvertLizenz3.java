/*
 * Checks that the license in btfsystem can be Base64-decoded, decrypted and read as UTF-8 text,
 * without changing anything. Only the first row is read, a null lizenz passes, and any failure
 * ends execute with its exception.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Prüfe, ob sich die XML Lizenz laden und entschlüsseln lässt
 * 
 *
 */
public class ConvertLizenz3 {

	static public void execute(AbstractSql sql) throws IOException, SQLException, ParseException
	{
		try
		{
			String query = "select lizenz from btfsystem";
			// lade die "lizenz" und entschlüssele sie
			ResultSet rs = sql.executeQuery(query, null);
			try
			{
				if (rs.next())
				{
					String btoa = rs.getString(1);
					if (btoa != null)
					{
						ByteArrayOutputStream baosout = new ByteArrayOutputStream();
						byte[] dec = B2Base64.base64ToByteArray(btoa);
						ByteArrayInputStream bais = new ByteArrayInputStream(dec);
						B2Utils.decryptStream(bais, baosout);
						// The text is discarded; reaching the end without an exception is the
						// result.
						baosout.toString(StandardCharsets.UTF_8.name());
					}
				}
			}
			finally
			{
				sql.close(rs);
			}
		}
		catch (SQLException e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
