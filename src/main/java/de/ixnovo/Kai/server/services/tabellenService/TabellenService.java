/*
 * Declares lookups of Tabelle rows for a Buchungskreis: every row, the rows matching up to five
 * keys, and one data value chosen by up to six keys. Every method can throw DatabaseException.
 */
package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface TabellenService {
    List getAllTabellen(User loginUser, Buchungskreis buckr, boolean flagMandantLevel) throws DatabaseException;
    List getTabellen(User loginUser, Buchungskreis buckr, String key1, String key2, String key3, String key4, String key5) throws DatabaseException;
    String getTabellenValue(User loginUser, Buchungskreis buckr, String key1, String key2, String key3, String key4, String key5, String key6) throws DatabaseException;
}
