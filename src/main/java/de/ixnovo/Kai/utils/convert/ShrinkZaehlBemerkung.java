/*
 * The remarks are saved before the column is changed and restored by primary key afterwards, so
 * the column type can be changed while it holds no data. The DDL is chosen by database type
 * because each database spells a column type change differently. Any error is logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Verkleinert das Tabellenfeld Zaehlliste.Bemerkung1. 
 * Eine kleine Tabelle zl_bem_tmp anlegen, dort die Bemerkungen1 temporär ablegen,
 * dann das Feld Zaehlliste.bemerkung1 auf varchar(50) ändern und die Bemerkungen zurückkopieren. */
public class ShrinkZaehlBemerkung
{
	public static void execute(AbstractSql sql) throws SQLException
	{
		try
		{
			// If zl_bem_tmp already exists, this CREATE fails and the whole conversion stops with
			// the exception rethrown.
			sql.executeUpdate("CREATE TABLE zl_bem_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, " +
					"gangnr char(3) not null, nummer char(30) not null, bemerkung1 varchar(50), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
			//Daten aus Feld zaehlliste.bemerkung1 auf 50 Zeichen gebracht in die Hilfstabelle kopieren
			ResultSet b=sql.executeQuery("SELECT mandant, haushalt, abinummer, gangnr, nummer, bemerkung1 from zaehlliste", null);
			try {
				while(b.next())
				{
					sql.executeUpdate("INSERT INTO zl_bem_tmp VALUES(?,?,?,?,?,?)", new Object[]
						{b.getObject(1),b.getObject(2),b.getObject(3),b.getObject(4),b.getObject(5),B2Convert.fill(b.getString(6),50)});
				}
			}finally
			{
				sql.close(b);
			}
			// Clearing the column before the type change means the ALTER meets no values longer
			// than 50 characters. From here until the copy-back, the remarks exist only in
			// zl_bem_tmp.
			sql.executeUpdate("UPDATE zaehlliste set bemerkung1=?", new Object[] {null});
			//Feld zaehlliste.bemerkung1 anpassen
			if(sql.getDataBaseType().equalsIgnoreCase("HSQLDBSQL"))
			{
				sql.executeUpdate("ALTER TABLE zaehlliste ALTER COLUMN bemerkung1 varchar(50)", null);
			}
			else
			if(sql.getDataBaseType().equalsIgnoreCase("MSSQL"))
			{
				sql.executeUpdate("ALTER TABLE zaehlliste ALTER COLUMN bemerkung1 varchar(50)", null);
			}
			else
			if(sql.getDataBaseType().equalsIgnoreCase("DB2"))
			{
				// On DB2 and Derby the column is dropped and added again; nothing is lost because
				// it was emptied above.
				sql.executeUpdate("ALTER TABLE zaehlliste DROP COLUMN bemerkung1", null);
				sql.executeUpdate("ALTER TABLE zaehlliste ADD COLUMN bemerkung1 varchar(50)", null);
				// After DB2 drops a column, the table must be reorganized before normal use.
				sql.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE zaehlliste')", null);
			}
			else
			if(sql.getDataBaseType().equalsIgnoreCase("DERBY"))
			{
				sql.executeUpdate("ALTER TABLE zaehlliste DROP COLUMN bemerkung1", null);
				sql.executeUpdate("ALTER TABLE zaehlliste ADD COLUMN bemerkung1 varchar(50)", null);
			}
			else
			if(sql.getDataBaseType().equalsIgnoreCase("PostgreSQL"))
			{
				// PostgreSQL needs the TYPE keyword in ALTER COLUMN.
				sql.executeUpdate("ALTER TABLE zaehlliste ALTER COLUMN bemerkung1 TYPE varchar(50)", null);
			}
			else
			{
				// Any other database type gets the MODIFY syntax.
				sql.executeUpdate("ALTER TABLE zaehlliste MODIFY bemerkung1 varchar(50)", null);
			}
			//Daten zurückkopieren
			b=sql.executeQuery("SELECT mandant, haushalt, abinummer, gangnr, nummer, bemerkung1 from zl_bem_tmp", null);
			try {
				while(b.next())
				{
					// Rows are matched on the full key stored in the helper table.
					sql.executeUpdate("update zaehlliste set bemerkung1=? where mandant=? and haushalt=? and abinummer=? and gangnr=? and nummer=?", 
						new Object[] {b.getString(6),b.getObject(1),b.getObject(2),b.getObject(3),b.getObject(4),b.getObject(5)});
				}
			}finally
			{
				sql.close(b);
			}
			// The helper table is dropped only after every remark has been copied back; if an
			// error happens earlier, it remains and still holds the remarks.
			sql.executeUpdate("DROP TABLE zl_bem_tmp", null);
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
