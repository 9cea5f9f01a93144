package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;

import java.util.Map;

/**
 * Both operations go through the Connection configured for the Buchungskreis. When no Connection
 * is found, getAnlbu in AnlagenServiceImpl returns an empty map and verschrottung returns without
 * sending anything.
 */
public interface AnlagenService {

    /**
     * Liste der Objekte aus der Anlagentafel
     * Rechte:
     * *  Anlagen-Berechtigung im Buchungskreis, sonst ist das Ergebnis leer
     * @param user der User
     * @param params der aktuelle Buchungskreis
     * @param originKeys die origin-keys in Stringform (At least one shall be supplied!)
     * @return eine Map mit den IDs als Schlüssel und den Bezeichnungen als Werte
     * @throws ServiceException
     */
    Map getAnlbu(User user, Buchungskreis params, String[] originKeys) throws ServiceException;

    /**
     * Verschrottung
     * Ein vorhandener Satz im Inventar wurde abgemeldet. Nun wird geprüft,
     * ob ein externer Datenbestand (etwa ein anlagendatenbestand) existiert
     * und dieser Satz ins technische Dialogfile übertragen werden soll.
     *
     * Die Aktion wird erst dann durchgeführt, wenn
     * - der Satz ABGANG = A, GRUND = Schrott, ANLKEY nicht leer ist und keine Koppelnummer ist,
     * - eine Connection gefunden wurde, die auf einen Anlagenserver weist,
     * - diese Connection zur Verschrottung freigegeben wurde.
     *
     * @param user der User
     * @param inventar der zu verschrottende Satz
     * @throws ServiceException
     */
    void verschrottung(User user, Inventar inventar) throws ServiceException;
}
