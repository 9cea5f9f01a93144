/*
 * Reads users and their permission rows through SQLHelper and checks logins. The compact methods
 * follow the permissionparent chain with getPermUser and load that user's own rows with
 * getAllPermissionsPerUser, which trims mandant and buckr. getPerm then picks the applicable row
 * by its fallback order, and compact keeps the maximum of each level and zeroes the levels the
 * ManBuckrMode does not cover. login checks the password and keeps the failure counter and lock
 * flag in table benutzer up to date.
 */
package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.spring.SQLHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Benutzer (Tabelle benutzer) und ihre Rechte (Tabelle permissions).
 */
public class UserServiceImpl extends AbstractKaiServiceImpl implements UserService {

    /**
     * Die eigenen Zeilen des Benutzers (ohne die seines permissionparent).
     */
    @Override
    public List getAllPermissionsPerUser(User loginUser, User permUser) throws DatabaseException {
        // Mandant and userid are trimmed into the search object, so the isEmpty check below treats
        // a null or blank mandant as empty.
        Permission search = new Permission();
        search.setMandant(trim(permUser.getMandant()));
        search.setUserid(trim(permUser.getUserid()));
        // Ein Benutzer ohne Mandant hat seine Rechte in allen Mandanten
        List<Permission> list = SQLHelper.selectAllSearchKey(getSql(), search,
                search.getMandant().isEmpty() ? Permission.SKEY_USERID : Permission.SKEY_MANDANT_USERID);
        // Rows are trimmed in place so that getPerm and the grouping can compare with equals and
        // with the empty string; getPerm needs these fields to be non-null.
        for (Permission p : list) {
            p.setMandant(trim(p.getMandant()));
            p.setBuckr(trim(p.getBuckr()));
        }
        return list;
    }

    @Override
    public List getAllUserPerMandant(User loginUser, Mandant mandant, Boolean includeAdmin) throws DatabaseException {
        List<User> result = new ArrayList<>();
        User search = new User();
        search.setMandant(mandant.getMandant());
        result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, User.SKEY_MANDANT));
        // includeAdmin appends the users with an empty mandant; the second query is skipped when
        // the mandant is already empty because it would repeat the first.
        if (Boolean.TRUE.equals(includeAdmin) && !mandant.getMandant().isEmpty()) {
            search.setMandant("");
            result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, User.SKEY_MANDANT));
        }
        return result;
    }

    /**
     * ermittelt den ersten Benutzer ohne parent.
     */
    @Override
    public User getPermUser(User loginUser) throws DatabaseException {
        User user = loginUser;
        // Walks up the chain, looking up each parent under the child's mandant with getUser; a
        // missing parent ends the walk at the last user found.
        while (!trim(user.getPermissionparent()).isEmpty()) {
            User parent = getUser(trim(user.getMandant()), trim(user.getPermissionparent()));
            if (parent == null)
                return user;
            user = parent;
        }
        return user;
    }

    @Override
    public Permission getCompactBuckrPermissions(User loginUser, User permUser, Buchungskreis buckr, ManBuckrMode mode) throws DatabaseException {
        // When getPerm finds no row, compact gets an empty list and returns a row with every level
        // 0 for this mandant and buckr, so the result is never null.
        List<Permission> permissions = getAllPermissionsPerUser(loginUser, getPermUser(permUser));
        Permission perm = getPerm(permissions, buckr.getMandant(), buckr.getBuckr());
        List<Permission> list = new ArrayList<>();
        if (perm != null)
            list.add(perm);
        return compact(buckr.getMandant(), buckr.getBuckr(), list, mode);
    }

    /**
     * Je Mandant eine Zeile (buckr leer) mit den höchsten Rechten aus allen Zeilen des Mandanten;
     * die Zeile mit leerem Mandanten ist die Spalte "alle Mandanten". Die compact-Varianten gelten
     * mit den Rechten des permissionparent (getPermUser).
     */
    @Override
    public List getAllCompactMandantPermissions(User loginUser, User permUser, ManBuckrMode mode) throws DatabaseException {
        // The TreeMap orders the groups by mandant, so the empty-mandant row (all mandants) comes
        // first.
        Map<String, List<Permission>> perMandant = new TreeMap<>();
        for (Permission p : (List<Permission>) getAllPermissionsPerUser(loginUser, getPermUser(permUser)))
            perMandant.computeIfAbsent(p.getMandant(), m -> new ArrayList<>()).add(p);
        List<Permission> result = new ArrayList<>();
        // All rows of a mandant, including its buckr-specific ones, are merged into one row with
        // an empty buckr.
        perMandant.forEach((mandant, list) -> result.add(compact(mandant, "", list, mode)));
        return result;
    }

    /**
     * Je Buchungskreis die Zeile, die für ihn gilt (wie Application.getPerm).
     */
    @Override
    public List getAllCompactBuckrPermissions(User loginUser, User permUser, ManBuckrMode mode) throws DatabaseException {
        List<Permission> permissions = getAllPermissionsPerUser(loginUser, getPermUser(permUser));
        List<Permission> result = new ArrayList<>();
        // Unlike getCompactBuckrPermissions, a Buchungskreis with no applicable row is left out
        // rather than given a zero row.
        for (Buchungskreis bk : SQLHelper.selectAll(getSql(), Buchungskreis.class)) {
            Permission perm = getPerm(permissions, bk.getMandant(), bk.getBuckr());
            if (perm != null)
                result.add(compact(bk.getMandant(), bk.getBuckr(), List.of(perm), mode));
        }
        return result;
    }

    @Override
    public User login(String mandant, String userid, String password, boolean flagGetPermissions) throws ServiceException {
        User user;
        try {
            // The mandant is trimmed and upper-cased before the lookup; getUser may still return a
            // user of another mandant when the userid is unique.
            user = getUser(trim(mandant).toUpperCase(), trim(userid));
        } catch (DatabaseException e) {
            throw new ServiceException(e);
        }
        if (user == null)
            throw new ServiceException("Benutzer oder Passwort ungültig.");
        // A locked user is rejected before the password is checked, so failed attempts stop
        // counting once the lock is set.
        if (Boolean.TRUE.equals(user.getGesperrt()))
            throw new ServiceException("Benutzer " + trim(user.getUserid()) + " ist gesperrt.");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // das Passwort kommt AES-verschlüsselt (B2Utils.encryptAES, wie es die Anmeldung sendet)
        if (password == null || user.getPasswd() == null || !B2Utils.crypt(B2Utils.decryptAES(password), 8).equals(trim(user.getPasswd()))) {
            // Nach MaxFaultLogin Fehlversuchen wird der Benutzer gesperrt
            int faultylogin = (user.getFaultylogin() == null ? 0 : user.getFaultylogin()) + 1;
            // A failed attempt adds 1 to the counter and locks the user when the count reaches
            // MaxFaultLogin (default 3); a value of 0 or less never locks. Example: a stored
            // faultylogin of 2 gives a new count of 3, and with a maximum of 3 gesperrt becomes 1.
            int maxFaultLogin = Integer.valueOf(B2Parameter.getInstance().get("MaxFaultLogin", "3"));
            getSql().executeUpdate("update benutzer set faultylogin=?, lastlogin=?, lastloginok=?, gesperrt=? where mandant=? and userid=?",
                    new Object[]{faultylogin, now, 0, maxFaultLogin > 0 && faultylogin >= maxFaultLogin ? 1 : 0, user.getMandant(), user.getUserid()});
            throw new ServiceException("Benutzer oder Passwort ungültig.");
        }
        // Success resets the counter and records the time with lastloginok 1; the returned user
        // object is updated to match below.
        getSql().executeUpdate("update benutzer set faultylogin=?, lastlogin=?, lastloginok=? where mandant=? and userid=?",
                new Object[]{0, now, 1, user.getMandant(), user.getUserid()});
        user.setFaultylogin(0);
        user.setLastlogindate(now);
        user.setLastloginok(Boolean.TRUE);
        return user;
    }

    /**
     * Ein einziger Treffer gilt unabhängig vom Mandanten, sonst der erste ohne Mandant oder mit
     * diesem Mandanten (wie Application.getUser).
     */
    private User getUser(String mandant, String userid) throws DatabaseException {
        // Searches by userid only. A single hit is returned even if its mandant differs; otherwise
        // the first hit with an empty mandant or the given, already trimmed mandant wins, and null
        // is returned if none matches.
        User search = new User();
        search.setUserid(userid);
        List<User> userList = SQLHelper.selectAllSearchKey(getSql(), search, User.SKEY_USERID);
        if (userList.size() == 1)
            return userList.get(0);
        for (User user : userList) {
            if (trim(user.getMandant()).isEmpty() || trim(user.getMandant()).equals(mandant))
                return user;
        }
        return null;
    }

    /**
     * Reihenfolge: Mandant und Buchungskreis, Mandant ohne Buchungskreis, alle Mandanten.
     */
    private static Permission getPerm(List<Permission> permissions, String mandant, String buckr) {
        // Example: mandant A with buckr 01 tries the row (A, 01), then (A, empty), then (empty,
        // empty); the first key with a match wins, so a specific row beats the general ones
        // whatever its levels.
        String[][] keys = {{trim(mandant), trim(buckr)}, {trim(mandant), ""}, {"", ""}};
        for (String[] key : keys)
            for (Permission p : permissions)
                if (p.getMandant().equals(key[0]) && p.getBuckr().equals(key[1]))
                    return p;
        return null;
    }

    /**
     * Die höchsten Rechte der Zeilen; der Modus lässt nur die Rechte stehen, die für ihn zählen.
     */
    private static Permission compact(String mandant, String buckr, List<Permission> permissions, ManBuckrMode mode) {
        // Each level starts at 0 and null counts as 0, so an empty list yields all zeros.
        int online = 0, offline = 0, anl = 0, config = 0, admin = 0;
        for (Permission p : permissions) {
            online = Math.max(online, nz(p.getP_online()));
            offline = Math.max(offline, nz(p.getP_offline()));
            anl = Math.max(anl, nz(p.getP_anl()));
            config = Math.max(config, nz(p.getP_config()));
            admin = Math.max(admin, nz(p.getP_admin()));
        }
        // A null mode counts as ALL. Example: mode OFFLINE with merged online 2 and offline 1
        // gives online 0 and offline 1, and anl, config and admin 0.
        boolean all = mode == null || mode == ManBuckrMode.ALL;
        boolean offlineMode = mode == ManBuckrMode.OFFLINE || mode == ManBuckrMode.SYNC;
        boolean adminMode = mode == ManBuckrMode.ADMIN || mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL;
        Permission result = new Permission();
        result.setMandant(trim(mandant));
        result.setBuckr(trim(buckr));
        result.setP_online(all ? online : 0);
        result.setP_offline(all || offlineMode ? offline : 0);
        result.setP_anl(all || mode == ManBuckrMode.ANLBU ? anl : 0);
        result.setP_config(all || adminMode ? config : 0);
        result.setP_admin(all || adminMode ? admin : 0);
        return result;
    }

    private static int nz(Integer i) {
        return i == null ? 0 : i;
    }

    private static String trim(String s) {
        return s == null ? "" : Methods.trimRight(s);
    }
}
