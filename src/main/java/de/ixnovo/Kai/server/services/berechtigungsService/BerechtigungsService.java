/*
 * Declares permission checks for a login user: global admin rights, and offline entry for a
 * Buchungskreis.
 */
package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

public interface BerechtigungsService {

    boolean isGlobalAdmin(User loginUser) throws DatabaseException;

    boolean darfOfflineErfassen(User loginUser, Buchungskreis bk) throws DatabaseException;

}
