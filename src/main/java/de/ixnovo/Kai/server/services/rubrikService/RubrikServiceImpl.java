/*
 * Serves Rubrik records for a Buchungskreis. A single Rubrik is fetched through a pojo filled with
 * Mandant, Buckr and the Rubrik code, and the full list comes from the inherited getAllPojos.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import java.util.List;

public class RubrikServiceImpl extends AbstractKaiServiceImpl implements RubrikService {
    @Override
    public Rubrik getRubrik(User currentUser, Buchungskreis buchungskreis, String rubrik) {
        Rubrik pojo = new Rubrik();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setRubrik(rubrik);
        return (Rubrik)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_RUBRIK");
    }

    @Override
    public List<Rubrik> getAllRubriken(User currentUser, Buchungskreis buchungskreis, boolean wholePojo) throws DatabaseException {
        // wholePojo is passed on unchanged; what it selects is decided by getAllPojos, which is
        // also where any DatabaseException comes from.
        return getAllPojos(buchungskreis, Rubrik.class, wholePojo);
    }
}
