package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Processes incoming requests as a message listener; afterLiesDich enforces mandant locks, and the
 * licence helpers share one lazily loaded Lizenz.
 */
public class Application extends AbstractApplication implements B3MessageListener {

	private AbstractSql sql;

	private ServiceProvider serviceProvider;

	/**
	 * User id of the user whose request is processed by the current thread.
	 */
	private ThreadLocal<String> actUser = new ThreadLocal<String>();

	/**
	 * Licence data, loaded from the database on first use.
	 */
	private Lizenz lizenz;
	
	
	/**
	 * Rejects a request whose mandant is locked, unless the current user set the lock or has
	 * p_admin in the blank-key permission entry. Any failure during the check, including a null
	 * actUser, becomes a MandantenSperreException, so a failed check blocks the request instead of
	 * letting it through.
	 */
	@Override
	public void afterLiesDich(B2DataGroupItem request) {
		B2DataElementKeyItem mandantDbItem = null;

		if (request instanceof B3MessageQryRequest) {
			B3MessageQryRequest qryRequest = (B3MessageQryRequest) request;
			mandantDbItem = (B2DataElementKeyItem)
					qryRequest.sKey.deepSearchItemByName("mandant");
		}
		else if (request instanceof B3MessageGetRequest) {
			B3MessageGetRequest getRequest = (B3MessageGetRequest) request;
			mandantDbItem = (B2DataElementKeyItem)
					getRequest.pKey.deepSearchItemByName("mandant");
		}
		else if (request instanceof B3MessagePutRequest) {
			B3MessagePutRequest putRequest = (B3MessagePutRequest) request;
			mandantDbItem = (B2DataElementKeyItem) putRequest.getPKeyZeile(0).deepSearchItemByName("mandant");
		}

		try {
			if (mandantDbItem != null) {
				Mandant mandant = serviceProvider.getMandantenService().getMandant(null, mandantDbItem.getContent().trim());
				if (mandant != null && mandant.getSperrtext() != null) {
					if (!actUser.get().equals(mandant.getSperruser())) {
						DtaMandantPKey key = new DtaMandantPKey();
						key.copyFrom(mandantDbItem);
						Map<String, DtaPerm> permMap = null;
						permMap = getPermissionMap(key.getMandant(), actUser.get());
						DtaPerm perm = permMap.get("       ");
						if (perm == null || perm.data.p_admin.isContentZero()) {
							throw new MandantenSperreException(mandant.getSperrtext());
						}
					}
				}
			}
		} catch (MandantenSperreException me) {
			// Rethrown unchanged so the lock text reaches the caller instead of being rewrapped.
			throw me;
		} catch (Exception e) {
			throw new MandantenSperreException(e.getMessage());
		}
	}
	/**
	 * Returns {count, max}, where count leaves out numbers inside the template range. For example,
	 * 120 rows with 5 in that range and a maximum of 100 give {115, 100}. Returns an empty array
	 * if the mandant is not listed, has no main feature, has no maximum, or the query yields no
	 * row.
	 */
	private int[] getMaxInventarCount(String mandant) throws LizenzException, SQLException {
		// Both licence methods lock on Lizenz.class, so the shared field is loaded once and never
		// read half-set.
		synchronized (Lizenz.class) {
			if (lizenz == null)
				lizenz = getLizenz();
			for (LizenzMandant lm : lizenz.getMandantList()) {
				if (lm.getName().equals(mandant)) {
					LizenzFeature lf0 = lm.getFeature(LizenzFeature.MAIN);
					if (lf0 instanceof LizenzFeatureMain) {
						LizenzFeatureMain lf = (LizenzFeatureMain) lf0;
						Integer max = lf.getMaxInventarAnzahl();
						if (max != null) {
							String range[] = Methods.getTemplateRange();
							ResultSet rs = sql.executeQuery(
									"select count(*) from inventar where mandant=? and not (nummer>=? and nummer<=?)", 
									new Object[] { mandant, range[0], range[1] });
							try {
								if (rs.next()) {
									return new int[] { rs.getInt(1), max };
								}
							}
							finally {
								sql.close(rs);
							}
						}
					}
				}
			}
		}
		return new int[0];
	}

	private boolean isFeatureBewegLicensed(String mandant) throws LizenzException {
		synchronized (Lizenz.class) {
			if (lizenz == null) {
				lizenz = getLizenz();
			}

			LizenzMandant lizenzMandant = null;
			for (LizenzMandant lm : lizenz.getMandantList()) {
				// The name is trimmed so that padded key content still matches. An unlisted
				// mandant counts as unlicensed.
				if (lm.getName().equals(mandant.trim())) {
					lizenzMandant = lm;
					break;
				}
			}
			if (lizenzMandant == null)
				return false;

			return lizenz.isLizenziert(lizenzMandant, LizenzFeature.BEWEG);
		}
	}

	/**
	 * A blank licence column gives an empty Lizenz rather than an error. A missing row or text
	 * that cannot be read throws LizenzException.
	 */
	private Lizenz getLizenz() throws LizenzException {
		try {
			ResultSet rs = sql.executeQuery("select lizenz from btfsystem", null);
			try {
				if (rs.next()) {
					String str = rs.getString(1);
					if (str != null && str.trim().length() > 0) {
						Object o;
						try {
							o = PojoHelper.deserializeJSON2Object(Lizenz.class, str, Methods.convertLicenseToJSON);
						} catch (Exception e) {
							throw new LizenzException("Lizenzdaten ungültig.", e);
						}
						if (o instanceof Lizenz)
							return (Lizenz) o;
						else
							throw new LizenzException("Keine Lizenzdaten vorhanden.");
					}
					else {
						// keine Lizenz definiert
						return new Lizenz();
					}
				}
				else
					throw new LizenzException("Keine Lizenzdaten vorhanden.");
			}
			finally {
				sql.close(rs);
			}
		} catch (SQLException e) {
			throw new LizenzException("Lizenzfehler", e);
		}
	}

	private User getUser(String mandant, String name) throws DatabaseException {
		User search = new User();
		search.setUserid(name);

		List<User> userList;
		userList = SQLHelper.selectAllSearchKey(sql, search, "SKEY_USERID");
		// A single match is returned whatever its mandant. With several matches, the first one
		// without a mandant or with this mandant wins.
		if (userList.size() == 1)
			return userList.get(0);

		for (User user : userList) {
			if (user.mandant == null || user.mandant.trim().isEmpty() || user.mandant.equals(mandant))
				return user;
		}
		return null;
	}

	public BigDecimal getBewegSum(DtaMandantPKey mandantKey, String rubrik, String nummer, String name) throws SQLException {
		BigDecimal value = BigDecimal.ZERO;
		String sql = "select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?";
		ResultSet rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, nummer, rubrik, name });
		try {
			while(rs.next()) {
				// Converts German number format, for example "1.234,50" to "1234.50". Values that
				// cannot be parsed are logged at FINE and left out of the sum.
				String wert = rs.getString(1).trim();
				wert = wert.replaceAll("\\.","");
				wert = wert.replaceAll(",",".");
				try {
					BigDecimal newVal = new BigDecimal(wert);
					value = value.add(newVal);
				} catch (NumberFormatException e) {
					if (B2Protocol.getInstance().showLevel(Level.FINE))
						B2Protocol.getInstance().printError(Level.FINE, e);
				}
			}
		}
		finally{
			this.sql.close(rs);
		}
		return value;
	}
	
	public Integer getBewegCount(DtaMandantPKey mandantKey, String rubrik, String nummer, String name) throws SQLException {
		Integer value = 0;
		ResultSet rs;
		if(name == null){
			// Anzahl einer Rubrik
			String sql = "select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?";
			rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, nummer, rubrik });
		}
		else {
			// Anzahl eines Merkmals für alle Werte der Rubrik
			String sql = "select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?";
			rs = this.sql.executeQuery(sql, new Object[] {	mandantKey, nummer, rubrik, name });
		}
		try {
			while(rs.next()) {
				// count(*) returns exactly one row, so this keeps that count. The value stays 0
				// only if there is no row.
				value = rs.getInt(1);
			}
		}
		finally{
			this.sql.close(rs);
		}
		return value;
	}

}
