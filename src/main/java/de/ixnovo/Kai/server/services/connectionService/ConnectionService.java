/*
 * Declares the lookup of a named Connection within a Buchungskreis.
 */
package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;

public interface ConnectionService {
    Connection getConnection(User user, Buchungskreis buchungskreis, String name);
}
