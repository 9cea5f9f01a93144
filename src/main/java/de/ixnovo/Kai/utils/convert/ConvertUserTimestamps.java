/*
 * Copies every user row from tmpbenutzer into benutzer and turns the string columns pwddate and
 * lastlogin into Timestamps on the way. All other columns go over unchanged, in the order of the
 * select.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ConvertUserTimestamps
{
    /**
     * pwddate holds only a day as eight digits, while lastlogin holds the day, the time and a
     * fractional part as one digit string.
     */
    private static SimpleDateFormat sdf_yyyymmdd = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sdf_yyyymmddhhmmss = new SimpleDateFormat("yyyyMMddHHmmssSSSS");

    public static void execute(AbstractSql sql) throws SQLException, ParseException
    {
        String cmd = "select mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email, permissionparent, gesperrt from tmpbenutzer";

        ResultSet rs = sql.executeQuery(cmd, null);
        try
        {
            cmd = "insert into benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email, permissionparent, gesperrt)" +
            " values(?,?,?,?,?,?,?,?,?,?,?)";
        while (rs.next())
        {
            // A null or blank string gives a null Timestamp. Any other unparsable value throws
            // ParseException, which leaves execute after the finally block closes the result set.
            String date = rs.getString(4);
            Timestamp pwddate = null;
            if (date != null && !date.trim().isEmpty())
                pwddate = new Timestamp(ConvertUserTimestamps.sdf_yyyymmdd.parse(date).getTime());
            date = rs.getString(6);
            Timestamp lastlogin = null;
            if (date != null && !date.trim().isEmpty())
                lastlogin = new Timestamp(ConvertUserTimestamps.sdf_yyyymmddhhmmss.parse(date).getTime());
            Object[] params = new Object[11];
            params[0] = rs.getString(1);    // mandant
            params[1] = rs.getString(2);    // userid
            params[2] = rs.getString(3);    // passwd
            params[3] = pwddate;
            // getInt returns 0 for SQL NULL, so null counters and flags arrive in benutzer as 0.
            params[4] = new Integer(rs.getInt(5));   // faultylogin
            params[5] = lastlogin;
            params[6] = new Integer(rs.getInt(7));   // lastloginok
            params[7] = rs.getString(8);    // name
            params[8] = rs.getString(9);    // email
            params[9] = rs.getString(10);   // permissionparent
            params[10] = new Integer(rs.getInt(11));     // gesperrt
            sql.executeUpdate(cmd, params);
        }
    }
    finally
    {
        sql.close(rs);
    }
    }
}
