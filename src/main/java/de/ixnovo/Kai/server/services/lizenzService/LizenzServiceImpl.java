/*
 * Reads the license JSON stored in the btfsystem table and answers license questions from it. Each
 * public method calls getLizenz again, so every check reads the current database content and
 * nothing is cached. getEncryptedLizenz strips the ANLBU feature and serializes the rest to JSON.
 * isMandantLizensiert combines a version check against the running server's revision with the
 * license's own Mandant check. The two check methods throw LizenzException instead of returning
 * false when a feature or device ID is not licensed.
 */
package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureAnlBu;
import de.ixnovo.Kai.pojo.LizenzFeatureKaidroid;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Prüft die Lizenzen
 */
public class LizenzServiceImpl extends AbstractKaiServiceImpl implements LizenzService {
    @Override
    public String getEncryptedLizenz() throws LizenzException {
        try {
            Lizenz lizenz = getLizenz();
            // Das Feature ANLBU wird vor der Auslieferung aus allen Versionen entfernt.
            lizenz.getMandantList().forEach(m -> m.getVersionList().forEach(v -> v.removeFeature(LizenzFeature.ANLBU)));
            return PojoHelper.serializeObject2JSON(lizenz);
        } catch(Exception e) {
            // Every failure, including a LizenzException from getLizenz, is rethrown as a new
            // LizenzException with the message Lizenzfehler.
            throw new LizenzException("Lizenzfehler",e);
        }
    }

    /** Liest die gespeicherte Lizenz aus der Datenbank aus.
     *
     * @return Das Lizenz-POJO, wenn vorhanden.
     * @throws LizenzException, wenn es dabei eine Exception gab, oder keine Lizenz vorhanden.
     */
    private Lizenz getLizenz() throws LizenzException {
        Lizenz lizenz;
        try {
            ResultSet rs = getSql().executeQuery("select lizenz from btfsystem", null);
            String licenseJSON;
            Object licenseObject;
            try {
                if(rs.next()) {
                    licenseJSON = rs.getString(1);
                    // A row whose lizenz column is null or blank yields an empty Lizenz rather
                    // than an error; only a missing row or unusable data fails.
                    if(licenseJSON == null || licenseJSON.trim().length() <= 0) {
                        lizenz = new Lizenz();
                    } else {
                        try {
                            licenseObject = PojoHelper.deserializeJSON2Object(Lizenz.class, licenseJSON, Methods.convertLicenseToJSON);
                        } catch (Exception e) {
                            throw new LizenzException("Lizenzdaten ungültig.",e);
                        }
                        // Deserialization returning anything other than a Lizenz is treated like
                        // absent data.
                        if(licenseObject instanceof Lizenz) {
                            lizenz = (Lizenz)licenseObject;
                        } else {
                            throw new LizenzException("Keine Lizenzdaten vorhanden.");
                        }
                    }
                } else throw new LizenzException("Keine Lizenzdaten vorhanden.");
            } finally {
                // Closes the result set whether parsing succeeded or threw.
                getSql().close(rs);
            }
        } catch(SQLException e) {
            throw new LizenzException("Lizenzfehler",e);
        }
        return lizenz;
    }

    @Override
    public Boolean isMandantLizensiert(Mandant mandant) throws LizenzException {
        Lizenz lizenz = getLizenz();
        // The version check runs first, so a version mismatch returns false without looking at the
        // Mandant.
        return checkVersion(lizenz.getVersion()) && lizenz.isLizenziert(mandant);
    }

    /**
     * A null or empty license version, a blank server revision, or revision 0.0 all count as a
     * match. A ServiceException while fetching server info is logged and counts as a mismatch.
     * Example: revision 2.4-17 is cut to 2.4, which matches license version 2.4 ignoring case.
     */
    private boolean checkVersion(String version) {
        if(version != null && !version.isEmpty()) {
            try {
                InstanceInfo instanceInfo = serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision());
                if(instanceInfo.getRevision() != null && !instanceInfo.getRevision().isBlank()
                        && !instanceInfo.getRevision().equals("0.0")) {
                    // Verglichen wird nur der Teil der Revision vor dem ersten '-'.
                    return instanceInfo.getRevision().split("-", -1)[0].trim().equalsIgnoreCase(version);
                }
                return true;
            } catch (ServiceException e) {
                B2Protocol.getInstance().printError(e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void checkKaidroidDeviceLicense(Mandant mandant, String key) throws LizenzException {
        Lizenz lizenz = getLizenz();
        LizenzMandant lizenzMandant = lizenz.getMandant(mandant);
        LizenzFeature f = LizenzFeature.KAIDROID;
        // A null feature, or one the license does not cover, fails before the device ID is
        // examined.
        LizenzFeatureKaidroid lizenzFeature = (LizenzFeatureKaidroid) lizenzMandant.getFeature(f);
        if(lizenzFeature == null || !lizenz.isLizenziert(lizenzMandant, lizenzFeature)) throw new LizenzException("Komponente " + f.getBezeichnung() + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        // The key must appear in the feature's ID list, tested with contains.
        if(!lizenzFeature.getIdList().contains(key)) throw new LizenzException("KaiDroid-ID " + key + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
    }

    @Override
    public void checkAnlBuExtendedAuthentication(Mandant mandant) throws LizenzException {
        Lizenz lizenz = getLizenz();
        LizenzMandant lizenzMandant = lizenz.getMandant(mandant);
        LizenzFeature f = LizenzFeature.ANLBU;
        LizenzFeatureAnlBu lizenzFeature = (LizenzFeatureAnlBu) lizenzMandant.getFeature(f);
        if(lizenzFeature == null || !lizenz.isLizenziert(lizenzMandant, lizenzFeature)) throw new LizenzException("Komponente " + f.getBezeichnung() + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        // Only an explicit TRUE passes; null and FALSE both throw.
        if(!Boolean.TRUE.equals(lizenzFeature.getExtendedAuthentication())) throw new LizenzException("Erweiterte Authentifizierung ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
    }
}
