package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

public interface MandantenService {
    Mandant getMandant(User login, String mandant);
    Buchungskreis getBuchungskreis(User login, String mandant, String buckr);

    /**
     * Liefert alle relevanten Mandanten aus, für die ein Benutzer ein Recht hat.
     *
     * @param login Für welchen Benutzer werden mandantscheidende Objekte ausgegeben?
     * @param mode  Wo sollen die Mandanten eingesetzt werden?
     *
     * @return Liste der Mandanten, für die der Benutzer Rechte hat
     *
     * @throws DatabaseException
     */
    List<Mandant> getAllMandanten(User login,ManBuckrMode mode) throws DatabaseException;

    /**
     * Liefert alle relevanten Buchungskreise aus, für die ein Benutzer ein Recht hat.
     *
     * @param login Für welchen Benutzer werden mandantscheidende Objekte ausgegeben?
     * @param mode  Wo sollen die Mandanten eingesetzt werden?
     *
     * @return Liste der Buchungskreise, für die der Benutzer Rechte hat
     *
     * @throws DatabaseException
     */
    List<Buchungskreis> getAllBuchungskreise(User login,ManBuckrMode mode) throws DatabaseException;

    /**
     * Same filtering as getAllBuchungskreise, restricted to the given Mandant.
     */
    List getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode mode) throws DatabaseException;
    /**
     * Combines the Mandant-wide "0000" parameters with those of the given Buchungskreis.
     */
    Buchungskreis getBuchungskreisParams(User user, Buchungskreis buckr);
}
