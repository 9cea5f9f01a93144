/*
 * Declares queries over Inventar records: a map from number to Bezeichnung for a Buchungskreis
 * narrowed by type, plus the sum and the count of stored values for one Inventar, Rubrik and
 * field. getBewegSum declares no checked exception.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;

import java.math.BigDecimal;
import java.util.Map;

public interface InventarService {
    /**
     * @return invNum => inventar::bezeichnung
     */
    Map getInventarNumBezList(User user, Buchungskreis buckr, String hauptTyp, String unterTyp) throws ServiceException;

    BigDecimal getBewegSum(User user, Inventar inventar, String rubrik, String freifeld);

    Integer getBewegCount(User user, Inventar inventar, String rubrik, String freifeld) throws DatabaseException;
}
