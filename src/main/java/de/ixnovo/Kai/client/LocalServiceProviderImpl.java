/*
 * Wires a fixed set of service implementations to one KaiSQLBean and hands them out through the
 * ServiceProvider interface. Each service is created eagerly as a final field and also listed in
 * the services array; the no-argument constructor gives every listed service this provider, and
 * setSqlBean later passes one bean to each of them and keeps it for getSqlBean. A provider built
 * with the no-argument constructor has passed no bean to its services until setSqlBean is called.
 * reset clears the IpLen10 service and invalidates the bean, but keeps the service objects and the
 * bean reference.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenServiceImpl;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauServiceImpl;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.batchService.BatchServiceImpl;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionServiceImpl;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateServiceImpl;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenServiceImpl;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.inventurService.InventurServiceImpl;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitServiceImpl;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitServiceImpl;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikServiceImpl;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoServiceImpl;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.userService.UserServiceImpl;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketServiceImpl;

/**
 * ServiceProvider über einer KaiSQLBean: erzeugt alle Services und gibt ihnen sich selbst und die
 * SQLBean.
 */
public class LocalServiceProviderImpl implements ServiceProvider {

    /**
     * The bean from the last setSqlBean call; null until then, which is why reset checks it before
     * invalidating.
     */
    private KaiSQLBean sqlBean;

    /**
     * One instance per service, created with the provider and never replaced because the fields
     * are final, so each getter below returns the same object for the provider's whole lifetime.
     */
    private final AnlagenServiceImpl anlagenService = new AnlagenServiceImpl();
    private final AnlagenTableauServiceImpl anlagenTableauService = new AnlagenTableauServiceImpl();
    private final BatchServiceImpl batchService = new BatchServiceImpl();
    private final BerechtigungsServiceImpl berechtigungsService = new BerechtigungsServiceImpl();
    private final ConnectionServiceImpl connectionService = new ConnectionServiceImpl();
    private final DocumentTemplateServiceImpl documentTemplateService = new DocumentTemplateServiceImpl();
    private final EtikettenServiceImpl etikettenService = new EtikettenServiceImpl();
    private final FreifeldDefServiceImpl freifeldDefService = new FreifeldDefServiceImpl();
    private final InventarServiceImpl inventarService = new InventarServiceImpl();
    private final InventurServiceImpl inventurService = new InventurServiceImpl();
    private final IpLen10ServiceImpl ipLen10Service = new IpLen10ServiceImpl();
    private final JournalServiceImpl journalService = new JournalServiceImpl();
    private final LizenzServiceImpl lizenzService = new LizenzServiceImpl();
    private final MandantenServiceImpl mandantenService = new MandantenServiceImpl();
    private final MengenEinheitServiceImpl mengenEinheitService = new MengenEinheitServiceImpl();
    private final OrgEinheitServiceImpl orgEinheitService = new OrgEinheitServiceImpl();
    private final RubrikServiceImpl rubrikService = new RubrikServiceImpl();
    private final ServerInfoServiceImpl serverInfoService = new ServerInfoServiceImpl();
    private final StandortServiceImpl standortService = new StandortServiceImpl();
    private final TabellenServiceImpl tabellenService = new TabellenServiceImpl();
    private final TypServiceImpl typService = new TypServiceImpl();
    private final UserServiceImpl userService = new UserServiceImpl();
    private final WartungspaketServiceImpl wartungspaketService = new WartungspaketServiceImpl();

    /**
     * Every service field must also appear here, because the constructor and setSqlBean reach the
     * services only through this array; a field left out would get neither the provider nor the
     * bean. The array is declared after the fields, and Java runs field initialisers in textual
     * order, so none of its entries is null.
     */
    private final AbstractKaiServiceImpl[] services = {anlagenService, anlagenTableauService, batchService,
            berechtigungsService, connectionService, documentTemplateService, etikettenService, freifeldDefService,
            inventarService, inventurService, ipLen10Service, journalService, lizenzService, mandantenService,
            mengenEinheitService, orgEinheitService, rubrikService, serverInfoService, standortService,
            tabellenService, typService, userService, wartungspaketService};

    /**
     * Die SQLBean wird danach mit setSqlBean gesetzt.
     */
    public LocalServiceProviderImpl() {
        // Field initialisers have already run at this point, so each entry is a live service
        // object and each receives this same provider.
        for (AbstractKaiServiceImpl service : services)
            service.setServiceProvider(this);
    }

    /**
     * Two-step setup in one call: this() wires the provider into every service first, then
     * setSqlBean hands the bean to each of them.
     */
    public LocalServiceProviderImpl(KaiSQLBean sqlBean) {
        this();
        setSqlBean(sqlBean);
    }

    /**
     * May be called again to swap the bean; the field and every service are updated in the same
     * call, so getSqlBean and the services agree afterwards. A null bean is stored and passed on
     * without a check.
     */
    public void setSqlBean(KaiSQLBean sqlBean) {
        // Stored before the loop, so getSqlBean already returns the new bean while the services
        // are still being updated.
        this.sqlBean = sqlBean;
        for (AbstractKaiServiceImpl service : services)
            service.setSqlBean(sqlBean);
    }

    /**
     * Returns the bean from the last setSqlBean call, or null if none was ever made.
     */
    @Override
    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    /**
     * Verwirft die geladenen Applikationen und schließt die Datenbank.
     */
    public void reset() {
        // Of all the services, only IpLen10 is reset here; no other service is touched.
        ipLen10Service.reset();
        // Skipped when no bean has been set, so reset also works on a provider built with the
        // no-argument constructor. The field keeps pointing at the invalidated bean afterwards, so
        // a second reset invalidates the same bean again.
        if (sqlBean != null)
            sqlBean.invalidate();
    }

    /**
     * Each getter returns the concrete field typed as its service interface; none creates or
     * checks anything, and since the fields are final and initialised at construction the result
     * is never null.
     */
    @Override
    public AnlagenService getAnlagenService() {
        return anlagenService;
    }

    @Override
    public AnlagenTableauService getAnlagenTableauService() {
        return anlagenTableauService;
    }

    @Override
    public BatchService getBatchService() {
        return batchService;
    }

    @Override
    public BerechtigungsService getBerechtigungsService() {
        return berechtigungsService;
    }

    @Override
    public ConnectionService getConnectionService() {
        return connectionService;
    }

    @Override
    public DocumentTemplateService getDocumentTemplateService() {
        return documentTemplateService;
    }

    @Override
    public EtikettenService getEtikettenService() {
        return etikettenService;
    }

    @Override
    public FreifeldDefService getFreifeldDefService() {
        return freifeldDefService;
    }

    @Override
    public InventarService getInventarService() {
        return inventarService;
    }

    @Override
    public InventurService getInventurService() {
        return inventurService;
    }

    /**
     * The same instance that reset clears, so a caller holding it sees the reset on that very
     * object.
     */
    @Override
    public IpLen10Service getIpLen10Service() {
        return ipLen10Service;
    }

    @Override
    public JournalService getJournalService() {
        return journalService;
    }

    @Override
    public LizenzService getLizenzService() {
        return lizenzService;
    }

    @Override
    public MandantenService getMandantenService() {
        return mandantenService;
    }

    @Override
    public MengenEinheitService getMengenEinheitService() {
        return mengenEinheitService;
    }

    @Override
    public OrgEinheitService getOrgEinheitService() {
        return orgEinheitService;
    }

    @Override
    public RubrikService getRubrikService() {
        return rubrikService;
    }

    @Override
    public ServerInfoService getServerInfoService() {
        return serverInfoService;
    }

    @Override
    public StandortService getStandortService() {
        return standortService;
    }

    @Override
    public TabellenService getTabellenService() {
        return tabellenService;
    }

    @Override
    public TypService getTypService() {
        return typService;
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public WartungspaketService getWartungspaketService() {
        return wartungspaketService;
    }
}
