/*
 * Declares the user operations. They cover the permissions of a permUser, the users of a Mandant
 * (optionally with admins), the permUser for a login, and compact permissions per Buchungskreis or
 * across all mandants or booking circles, selected by a ManBuckrMode. The permission and user
 * lookups throw DatabaseException.
 */
package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

public interface UserService {
    List getAllPermissionsPerUser(User loginUser, User permUser) throws DatabaseException;
    List getAllUserPerMandant(User loginUser, Mandant mandant, Boolean includeAdmin) throws DatabaseException;
    User getPermUser(User loginUser) throws DatabaseException;
    Permission getCompactBuckrPermissions(User loginUser, User permUser, Buchungskreis buckr, ManBuckrMode mode) throws DatabaseException;
    List getAllCompactMandantPermissions(User loginUser, User permUser, ManBuckrMode mode) throws DatabaseException;
    List getAllCompactBuckrPermissions(User loginUser, User permUser, ManBuckrMode mode) throws DatabaseException;

    /**
     * Unlike the lookups above, login reports failure as ServiceException. The flag decides
     * whether permissions are fetched with the user.
     */
    User login(String user, String pass, String ksVersion, boolean flagGetPermissions) throws ServiceException;
}
