package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.shared.exception.LizenzException;

public interface LizenzService {
    /**
     * Liest die gespeicherte Lizenz aus, entfernt das Feature ANLBU und
     * liefert sie als JSON.
     * @return Die Lizenz als JSON
     * @throws LizenzException
     */
    public String getEncryptedLizenz() throws LizenzException;

    /**
     * True only if the stored license version matches the server revision and the Mandant is
     * licensed.
     */
    public Boolean isMandantLizensiert(Mandant mandant) throws LizenzException;

    /** Prüft, ob der angegebene Mandant für KaiDroid lizenziert ist.
     *
     * @param mandant Der Mandant
     * @param key Die KaiDroid-ID, welche auch lizensiert ist.
     * @throws LizenzException, wenn die Mandanten/ KaiDroid-ID-Kombination nicht lizensiert ist.
     */
    public void checkKaidroidDeviceLicense(Mandant mandant, String key) throws LizenzException;

    /** Prüft, ob der angegebene Mandant für AnlBu die erweiterte Authentifizierung lizenziert hat.
     *
     * @param mandant Der Mandant
     * @throws LizenzException, wenn es nicht der Fall ist.
     */
    public void checkAnlBuExtendedAuthentication(Mandant mandant) throws LizenzException;
}
