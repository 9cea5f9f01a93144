/*
 * Single access point to all Kai services: each getter hands out one service, and
 * AnlagenServiceImpl, for example, reaches the user, Mandanten, connection, tableau, licence and
 * IpLen10 services only through it. Implementations must provide the seven getters that have no
 * default. The others return null until they are overridden, and getSqlBean throws.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

public interface ServiceProvider {

    /**
     * Throws instead of returning null, and the message names the runtime class through
     * getClass().getSimpleName(). A provider without database access therefore fails at the first
     * call rather than later on a null bean.
     */
    default KaiSQLBean getSqlBean() { throw new RuntimeException("Für " + getClass().getSimpleName() + " kein SQLBean!!!");}
    /**
     * Optional services default to null. Callers that dereference the result, as
     * AnlagenServiceImpl does with the connection and tableau services, need a provider that
     * overrides these getters.
     */
    default AnlagenService getAnlagenService() {return null; }
    default AnlagenTableauService getAnlagenTableauService() {return null; }
    default BatchService getBatchService() {return null; }
    /**
     * No default here: every implementation has to supply this service, as it must for the
     * IpLen10, journal, licence, Mandanten, server-info and user services.
     */
    BerechtigungsService getBerechtigungsService();
    default ConnectionService getConnectionService() { return null; }
    default DocumentTemplateService getDocumentTemplateService() { return null; }
    default EtikettenService getEtikettenService() { return null; }
    default FreifeldDefService getFreifeldDefService() {return null; }
    default InventarService getInventarService() {return null; }
    default InventurService getInventurService() {return null; }
    IpLen10Service getIpLen10Service();
    JournalService getJournalService();
    LizenzService getLizenzService();
    MandantenService getMandantenService();
    default MengenEinheitService getMengenEinheitService() { return null; }
    default OrgEinheitService getOrgEinheitService() { return null; }
    default RubrikService getRubrikService() {return null; }
    ServerInfoService getServerInfoService();
    default StandortService getStandortService() {return null; }
    default TabellenService getTabellenService() {return null; }
    default TypService getTypService() {return null; }
    UserService getUserService();
    default WartungspaketService getWartungspaketService() {return null; }
}
