package de.ixnovo.kaidroid.inventur;

import de.ixnovo.Kai.server.services.ServiceProvider;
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
import de.ixnovo.halloServer.RemoteService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ServiceProvider des Kai-Servers: jeder Service ist ein RemoteService, der seine Aufrufe über
 * HTTP(S) an den in den Settings eingestellten Server schickt.
 */
public class RemoteServiceProvider implements ServiceProvider {

	private static ServiceProvider instance;

	public static synchronized ServiceProvider getInstance() {
		if (instance == null) {
			instance = new RemoteServiceProvider();
		}
		return instance;
	}

	/**
	 * Setze Instanz zurück; die nächste Instanz liest die Settings neu
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}

	private final Properties con;
	private final Map<Class<?>, Object> services = new HashMap<>();

	private RemoteServiceProvider() {
		con = Settings.getInstance().getRemoteConnectionProperties();
	}

	private synchronized <T> T get(Class<T> service) {
		Object s = services.get(service);
		if (s == null) {
			try {
				s = RemoteService.create(service, con);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			services.put(service, s);
		}
		return service.cast(s);
	}

	@Override
	public AnlagenService getAnlagenService() {
		return get(AnlagenService.class);
	}

	@Override
	public AnlagenTableauService getAnlagenTableauService() {
		return get(AnlagenTableauService.class);
	}

	@Override
	public BatchService getBatchService() {
		return get(BatchService.class);
	}

	@Override
	public BerechtigungsService getBerechtigungsService() {
		return get(BerechtigungsService.class);
	}

	@Override
	public ConnectionService getConnectionService() {
		return get(ConnectionService.class);
	}

	@Override
	public DocumentTemplateService getDocumentTemplateService() {
		return get(DocumentTemplateService.class);
	}

	@Override
	public EtikettenService getEtikettenService() {
		return get(EtikettenService.class);
	}

	@Override
	public FreifeldDefService getFreifeldDefService() {
		return get(FreifeldDefService.class);
	}

	@Override
	public InventarService getInventarService() {
		return get(InventarService.class);
	}

	@Override
	public InventurService getInventurService() {
		return get(InventurService.class);
	}

	@Override
	public IpLen10Service getIpLen10Service() {
		return get(IpLen10Service.class);
	}

	@Override
	public JournalService getJournalService() {
		return get(JournalService.class);
	}

	@Override
	public LizenzService getLizenzService() {
		return get(LizenzService.class);
	}

	@Override
	public MandantenService getMandantenService() {
		return get(MandantenService.class);
	}

	@Override
	public MengenEinheitService getMengenEinheitService() {
		return get(MengenEinheitService.class);
	}

	@Override
	public OrgEinheitService getOrgEinheitService() {
		return get(OrgEinheitService.class);
	}

	@Override
	public RubrikService getRubrikService() {
		return get(RubrikService.class);
	}

	@Override
	public ServerInfoService getServerInfoService() {
		return get(ServerInfoService.class);
	}

	@Override
	public StandortService getStandortService() {
		return get(StandortService.class);
	}

	@Override
	public TabellenService getTabellenService() {
		return get(TabellenService.class);
	}

	@Override
	public TypService getTypService() {
		return get(TypService.class);
	}

	@Override
	public UserService getUserService() {
		return get(UserService.class);
	}

	@Override
	public WartungspaketService getWartungspaketService() {
		return get(WartungspaketService.class);
	}
}
