/*
 * Finds a stored Connection. It fills an example object with the mandant and buckr of the
 * Buchungskreis and the given name, then resolves it with the inherited getPojoByName using search
 * key SKEY_MANDANT_BUCKR_CONNECTION.
 */
package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class ConnectionServiceImpl extends AbstractKaiServiceImpl implements ConnectionService {
    @Override
    public Connection getConnection(User user, Buchungskreis buchungskreis, String name) {
        Connection con = new Connection();
        con.setMandant(buchungskreis.getMandant());
        con.setBuckr(buchungskreis.getBuckr());
        con.setName(name);
        return ((Connection) getPojoByName(con, "SKEY_MANDANT_BUCKR_CONNECTION"));
    }
}
