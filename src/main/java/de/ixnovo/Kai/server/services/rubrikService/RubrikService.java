/*
 * Declares a lookup of a single Rubrik by code within a Buchungskreis, and a listing of all
 * Rubriken of a Buchungskreis that may throw DatabaseException.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface RubrikService {
    Rubrik getRubrik(User currentUser, Buchungskreis buchungskreis, String rubrik);

    List<Rubrik> getAllRubriken(User currentUser, Buchungskreis buchungskreis, boolean wholePojo) throws DatabaseException;
}
