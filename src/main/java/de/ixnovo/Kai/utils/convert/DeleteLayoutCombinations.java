/*
 * Splits combined grouping levels in layoutdef into their parts: GebaeudeEtageRaum becomes three
 * levels, HauptUnterTyp and OrganisationBereich two each, and the following levels move back. Only
 * level1 to level6 are read and rewritten, and a row is updated only when something was replaced.
 * A level pushed beyond the sixth slot is lost, with a warning when the first lost slot is
 * non-blank. Errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class DeleteLayoutCombinations
{

    /**
     * Number of level columns handled. The arrays are three times as long, so six expansions into
     * three levels each still fit.
     */
    private static final int MAXCOUNT = 6;

    public static void execute(AbstractSql sql) throws SQLException
    {
        String userid;
        String layoutid;
        try
        {
            String cmd = "select userid, layout, level1, level2, level3, level4, level5, level6 from layoutdef";
            ResultSet rs = sql.executeQuery(cmd, null);
            try {
            while (rs.next())
            {
                // userid and layout identify the row for the update; level0 and level7 are neither
                // read nor written.
                userid = rs.getString(1);
                layoutid = rs.getString(2);
                // Only the first MAXCOUNT entries are filled. The rest stay null, so Arrays.equals
                // matches new_level when nothing was expanded.
                String[] old_level = new String[MAXCOUNT*3];
                for (int i = 0; i < MAXCOUNT; i++)
                    old_level[i] = rs.getString(i+3);
                String[] new_level = new String[MAXCOUNT*3];
                // Next free slot in new_level; it advances by one, two or three for each old
                // level.
                int pos = 0;
                for (int i = 0; i < MAXCOUNT; i++)
                {
                    // Matching ignores case and surrounding blanks. An empty (null) level is
                    // copied as it is.
                    if (old_level[i] == null)
                        new_level[pos++] = null;
                    else if (old_level[i].trim().equalsIgnoreCase("GebaeudeEtageRaum"))
                    {
                        new_level[pos++] = "Gebaeude";
                        new_level[pos++] = "Etage";
                        new_level[pos++] = "Raum";
                    }
                    else if (old_level[i].trim().equalsIgnoreCase("HauptUnterTyp"))
                    {
                        new_level[pos++] = "HauptTyp";
                        new_level[pos++] = "UnterTyp";
                    }
                    else if (old_level[i].trim().equalsIgnoreCase("OrganisationBereich"))
                    {
                        new_level[pos++] = "Organisation";
                        new_level[pos++] = "Bereich";
                    }
                    else
                        new_level[pos++] = old_level[i];
                }
                // An unexpanded row copies every level into the same slot and compares equal, so
                // it is skipped; any expansion changes the sequence.
                if (!Arrays.equals(old_level, new_level))
                {
                    // Es wurde was ersetzt.
                    String s = new_level[MAXCOUNT];
                    if (s != null && s.trim().length() > 0)
                    {
                        B2Protocol.getInstance().warning("Konvertierung Listendefinition " + userid + "/" + layoutid + ": Zuviele Gruppenstufen vorhanden.");
                    }
                    // The first MAXCOUNT levels are written back; levels beyond them are dropped.
                    sql.executeUpdate("update layoutdef set level1=?, level2=?, level3=?, level4=?, level5=?, level6=? where userid=? and layout=?",
                            new Object[] { new_level[0], new_level[1], new_level[2], new_level[3], new_level[4], new_level[5], userid, layoutid });
                }
            }
            } finally {
                sql.close(rs);
            }
        }
        catch (Exception e)
        {
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }

}
