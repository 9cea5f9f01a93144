package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Es handelt sich um eine Datenbank, die über eine vom Container per JNDI
 * bereitgestellte DataSource geöffnet wird.
 * Läuft eine Transaktion, so wird deren Verbindung verwendet, anderenfalls
 * wird eine neue Verbindung aus der DataSource geholt.
 *
 */
public class ContainerManagedDB extends AbstractSql {

    private DataSource dataSource;

    private String loginName;

    private String loginPassword;

    /**
     * Datenbank öffnen. Es wird nur ein Objekt pro connectionParam zurückgegeben.
     * Diese Methode im Gegensatz zu {@link #getInstance(String, String, String, String)} bedingt, dass
     * alle Datenbankobjekte die gleichen Logininformationen verwenden
     * @param connectionParam der JNDI-Name, mit dem die Datenbank angesprochen wird
     * @return Instanz des Datenbankobjekts
     * @throws SQLException
     */
	@Deprecated
	public static ContainerManagedDB getInstance(String connectionParam) throws SQLException, NamingException {
		return getInstance(connectionParam, null, null, null);
	}

	/**
	 * Datenbank öffnen. Pro Signatur aus connectionParam, dbSchema und
	 * Logininformationen wird nur eine Instanz angelegt und danach wiederverwendet.
	 * @param connectionParam der JNDI-Name, mit dem die Datenbank angesprochen wird
	 * @param dbSchema
	 * @param loginName
	 * @param loginPassword
	 * @return Instanz des Datenbankobjekts
	 * @throws SQLException
	 * @throws NamingException
	 */
	public static ContainerManagedDB getInstance(String connectionParam, String dbSchema, String loginName, String loginPassword) throws SQLException, NamingException {
		AbstractSql database;

		// Instances are cached by signature in instanceTable, so repeated calls with the same
		// arguments return the same object and do only one JNDI lookup.
		String signature = createInstanceSignature(connectionParam, dbSchema, loginName, loginPassword);
		database = instanceTable.get(signature);
		if (database==null) {
			database = new ContainerManagedDB(connectionParam, dbSchema, loginName, loginPassword);
			instanceTable.put(signature, database);
		}
		
		return (ContainerManagedDB) database;
	}

	/**
	 * The parts are joined without a separator. For example, "jdbc/x", schema "S", login "u" and
	 * password "p" give "jdbc/xSup". A null schema is left out, and the password only counts when
	 * loginName is non-null.
	 */
	private static String createInstanceSignature(String connectionParam, String dbSchema, String loginName, String loginPassword) {
        /* der Instanzsignatur wird der DatenbankVerbindungsParameter angehängt.
         * Falls ein Schema angegeben wurde, wird dieses ebenfalls angehängt. */
		StringBuilder sb = new StringBuilder();
		sb.append(connectionParam);

		if (dbSchema != null)
			sb.append(dbSchema);

		/* mit Loginname/Passwort wird der Name angehängt. Somit hat jeder
		 * Benutzer eine vom anderen unabhängige Datenbankverbindung */
		if (loginName!=null) {
			sb.append(loginName);
			sb.append(loginPassword);
		}
		
		return sb.toString();
	}
	
    /**
     * Instanz für die Datenbankverbindung initieren
     * @param connectionParam der JNDI-Name, mit dem die Datenbank angesprochen wird
     */
	private ContainerManagedDB(String connectionParam, String dbSchema, String loginName, String loginPassword) throws SQLException, NamingException {
		super();
		this.dbSchema = dbSchema;
		this.loginName = loginName;
		this.loginPassword = loginPassword;
		B2Protocol.getInstance().severe("Init " + ContainerManagedDB.class.getSimpleName() + ": " + connectionParam);
		// The name is first resolved in the component environment under "java:comp/env/". If that
		// fails, it is tried as a global name, and only that second NamingException reaches the
		// caller.
		InitialContext initContext = new InitialContext();
		try {
			dataSource = (DataSource) initContext.lookup("java:comp/env/" + connectionParam);
		}
		catch (NamingException e) {
			dataSource = (DataSource) initContext.lookup(connectionParam);
		}
		setDataBaseType();
		this.connectionParam = connectionParam;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Verbindung zur Datenbank öffnen. Läuft eine Transaktion, so wird deren
	 * Verbindung zurückgegeben, anderenfalls eine neue Verbindung aus der
	 * DataSource.
	 *
	 * @return Verbindungsobjekt
	 */
	public Connection getConnection() {
		// An open transaction's connection is returned as it is, without the isolation or schema
		// settings applied below.
		Connection connection = transactionalConnection.get();
		if (connection==null) {
			Connection newConnection = null;
			try {
				newConnection = loginName!=null ? dataSource.getConnection(loginName, loginPassword) : dataSource.getConnection();
				// Derby connections are switched to READ_UNCOMMITTED. The null check keeps this
				// safe to run before the database type is known.
				if (dataBaseClassName!=null && dataBaseClassName.equals("Derby"))
					newConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				
				// An empty schema counts as none, so the DataSource default schema stays in
				// effect.
				if (getDbSchema()!=null && getDbSchema().length()>0) { 
					newConnection.setSchema(getDbSchema());
				}
				
				return newConnection;
			}
			catch (SQLException e) {
				B2Protocol.getInstance().severe("getConnection failed");
				B2Protocol.getInstance().severe("DBClass: "+dataBaseClassName);
				B2Protocol.getInstance().severe("ErrorCode: "+e.getErrorCode());
				B2Protocol.getInstance().severe("SQLState: "+e.getSQLState());
				B2Protocol.getInstance().severe("Message: "+e.getMessage());
				if (newConnection!=null)
					removeConnection(newConnection);
				// Callers get no checked exception. The cause found by B2Utils.getCause is
				// rethrown if it is a RuntimeException and wrapped otherwise.
				Throwable t = B2Utils.getCause(e);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				else
					throw new RuntimeException(t);
			}
		}
		else {
			return connection;
		}
	}

	/**
	 * The connection is closed only outside a transaction, so the transaction's connection stays
	 * open for later statements. Close failures are logged, not thrown.
	 */
	public void releaseConnection(Connection connection) {
		Connection transactionalConnection = this.transactionalConnection.get();
		if (transactionalConnection==null) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				B2Protocol.getInstance().severe("releaseConnection failed");
				B2Protocol.getInstance().severe("DBClass: "+dataBaseClassName);
				B2Protocol.getInstance().severe("ErrorCode: "+e.getErrorCode());
				B2Protocol.getInstance().severe("SQLState: "+e.getSQLState());
				B2Protocol.getInstance().severe("Message: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Closes the connection whether or not a transaction is running.
	 */
	protected void removeConnection(Connection conn) {
		try {
			conn.close();
		}
		catch (SQLException e) {
			B2Protocol.getInstance().severe("removeConnection failed");
			B2Protocol.getInstance().severe("DBClass: "+dataBaseClassName);
			B2Protocol.getInstance().severe("ErrorCode: "+e.getErrorCode());
			B2Protocol.getInstance().severe("SQLState: "+e.getSQLState());
			B2Protocol.getInstance().severe("Message: "+e.getMessage());
		}
	}
	
	/**
	 * The DataSource belongs to the container, so this object has nothing to release.
	 */
	@Override
	public void shutdown(boolean force) {
	}
}
