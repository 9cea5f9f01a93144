/*
 * Answers permission questions by scanning the permission lists that the user service returns for
 * the login user. Both checks return true at the first matching entry and false when none match,
 * including on an empty list.
 */
package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

public class BerechtigungsServiceImpl extends AbstractKaiServiceImpl implements BerechtigungsService {

    @Override
    public boolean isGlobalAdmin(User loginUser) throws DatabaseException {
        List<Permission> list = serviceProvider.getUserService().getAllPermissionsPerUser(loginUser, loginUser);
        // Only an entry whose mandant and buckr are both empty and whose p_admin is positive
        // counts; isEmpty needs non-null strings.
        for (Permission p : list)
            if (p.getMandant().isEmpty())
                if (p.getBuckr().isEmpty())
                    if (p.getP_admin() > 0)
                        return true;
        return false;
    }

    @Override
    public boolean darfOfflineErfassen(User loginUser, Buchungskreis bk) throws DatabaseException {
        // The compact OFFLINE list is searched for an entry with the same mandant and buckr as bk
        // and a positive p_offline.
        List<Permission> list = serviceProvider.getUserService().getAllCompactBuckrPermissions(loginUser, loginUser, ManBuckrMode.OFFLINE);
        for (Permission p : list) {
            if (p.getMandant().equals(bk.getMandant()))
                if (p.getBuckr().equals(bk.getBuckr()))
                    if (p.getP_offline() > 0)
                        return true;
        }
        return false;
    }

}
