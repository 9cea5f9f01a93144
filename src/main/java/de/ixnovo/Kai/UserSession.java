package de.ixnovo.Kai;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.io.Serializable;

/**
 * Der angemeldete Benutzer des Clients mit dem gewählten Mandanten und Buchungskreis (anfangs keine).
 */
public class UserSession implements Serializable {
	private final User user;
	private Mandant mandant;
	private Buchungskreis buckr;
	private transient ServiceProvider serviceProvider;

	public UserSession(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public Buchungskreis getBuckr() {
		return buckr;
	}

	/**
	 * Wählt Mandant und Buchungskreis; beide werden über den ServiceProvider geladen.
	 */
	public void setMandant(ServiceProvider sp, String mandant, String buckr) throws DatabaseException {
		this.serviceProvider = sp;
		this.mandant = sp.getMandantenService().getMandant(user, mandant);
		this.buckr = sp.getMandantenService().getBuchungskreis(user, mandant, buckr);
	}

	/**
	 * Das Benutzerprofil für den Nachrichtenkopf: die Berechtigungsstufen online, offline, Anlagen,
	 * Konfiguration und Administration als Ziffern, im gewählten Buchungskreis für den Modus
	 * (ManBuckrMode-Ordinalzahl, z. B. 2 = SYNC). Ohne Buchungskreis leer.
	 */
	public String getProfile(int mode) {
		if (serviceProvider == null || buckr == null)
			return "";
		try {
			Permission p = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr,
					ManBuckrMode.values()[mode]);
			if (p == null)
				return "";
			return "" + digit(p.getP_online()) + digit(p.getP_offline()) + digit(p.getP_anl())
					+ digit(p.getP_config()) + digit(p.getP_admin());
		} catch (DatabaseException e) {
			return "";
		}
	}

	private static int digit(Integer i) {
		return i == null ? 0 : i;
	}

	public DtaUser getDtaUser() {
		return PojoConverter.convertToDataGroup(user, DtaUser.class);
	}
}
