/*
 * On a Derby database only, runs SYSCS_UTIL.SYSCS_COMPRESS_TABLE on each table of schema APP found
 * through the JDBC metadata, and times the run with B2Protocol timer 0.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Komprimiert alle Tabellen im Schema APP einer Derby-Datenbank. */
public class ShrinkDerbyDB
{
	public static void execute(AbstractSql sql) throws SQLException
	{
		// Returns before the timer starts, so no stopTimer is needed on this path.
		if(!sql.getDataBaseType().equals("Derby")) return;
		B2Protocol.startTimer(0, "ShrinkDerbyDB");
		try
		{
			Connection con=sql.getConnection();
			DatabaseMetaData dbmd=sql.getDatabaseMetaData();
			ResultSet rs=dbmd.getTables(null, null, null, new String[]{"TABLE"});
			PreparedStatement pstmt=null;
			try
			{
				pstmt=con.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
				while(rs.next())
				{
					String schema=rs.getString(2);
					// getTables lists the tables of all schemas; by JDBC, column 2 is the schema
					// and column 3 the table name.
					if(!schema.equals("APP")) continue;
					String table=rs.getString(3);
					B2Protocol.getInstance().severe("Shrink table "+table);
	        pstmt.setString(1,schema);
	        pstmt.setString(2,table);
	        // The third argument is Derby's sequential flag; a non-zero value compresses the
	        // indexes one at a time.
	        pstmt.setShort(3,(short) 1);
	        pstmt.execute();
				}
			}finally
			{
				// Runs even when a compress call fails, freeing the statement, the metadata result
				// set and the connections.
				if(pstmt!=null) pstmt.close();
				rs.close();
				sql.releaseConnection(dbmd.getConnection());
				sql.releaseConnection(con);
			}
		}
		finally
		{
			B2Protocol.stopTimer(0, "ShrinkDerbyDB");
		}
	}
}
