package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

public class ConvertRubrikenSichtbar2Formel {

    /**
     * Konvertiert die frühere logische Rubriken-Eigenschaft 'sichtbar' in eine
     * neue Formel-Eigenschaft 'fsichtbar'
     *
     * @param sql {@link AbstractSql}
     */
    public static void execute(AbstractSql sql) {
        // A blank or '0' in 'sichtbar' becomes the formula "N", quotes included. All other rows
        // keep their 'fsichtbar' value.
        sql.executeUpdate("UPDATE rubrik set fsichtbar='\"N\"' " +
                "where sichtbar=' ' or sichtbar='0'", null);
    }
}
