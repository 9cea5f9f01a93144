package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Es handelt sich um eine Datenbank, deren Verbindungen die Anwendung selbst über den
 * JDBC-Treiber (DriverManager) öffnet. Freigegebene Verbindungen werden für die nächste
 * Anfrage aufbewahrt. Läuft eine Transaktion, so wird deren Verbindung verwendet.
 */
public class ApplicationManagedDB extends AbstractSql {

    private String loginName;
    private String loginPassword;
    private Properties properties;
    /* freigegebene, offene Verbindungen */
    private final List<Connection> freeConnections = new ArrayList<Connection>();

    /**
     * Datenbank öffnen. Pro Signatur aus url, dbSchema und Logininformationen wird nur eine
     * Instanz angelegt und danach wiederverwendet.
     * @param url JDBC-URL
     * @param dbSchema Schema, das jede Verbindung einstellt (null: das Standardschema)
     * @param loginName Benutzer oder null
     * @param loginPassword Kennwort
     * @param properties weitere Verbindungsparameter des Treibers oder null
     * @return Instanz des Datenbankobjekts
     */
    public static synchronized ApplicationManagedDB getInstance(String url, String dbSchema, String loginName, String loginPassword, Properties properties) {
        String signature = url + (dbSchema != null ? dbSchema : "") + (loginName != null ? loginName + loginPassword : "");
        AbstractSql database = instanceTable.get(signature);
        if (database == null) {
            try {
                database = new ApplicationManagedDB(url, dbSchema, loginName, loginPassword, properties);
            } catch (SQLException e) {
                throw new RuntimeException("Datenbank " + url + " kann nicht geöffnet werden: " + e.getMessage(), e);
            }
            instanceTable.put(signature, database);
        }
        return (ApplicationManagedDB) database;
    }

    private ApplicationManagedDB(String url, String dbSchema, String loginName, String loginPassword, Properties properties) throws SQLException {
        super();
        B2Protocol.getInstance().severe("Init " + ApplicationManagedDB.class.getSimpleName() + ": " + url);
        this.connectionParam = url;
        this.dbSchema = dbSchema;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.properties = properties;
        setDataBaseType();
    }

    /**
     * Verbindung zur Datenbank öffnen. Läuft eine Transaktion, so wird deren Verbindung
     * zurückgegeben, sonst eine freigegebene oder eine neue Verbindung.
     */
    @Override
    public Connection getConnection() {
        Connection connection = transactionalConnection.get();
        if (connection != null)
            return connection;
        synchronized (freeConnections) {
            // a freed connection may have been closed meanwhile (e.g. Derby shutdown)
            while (!freeConnections.isEmpty()) {
                connection = freeConnections.remove(freeConnections.size() - 1);
                try {
                    if (!connection.isClosed())
                        return connection;
                } catch (SQLException e) {
                    // unusable: open a new one
                }
            }
        }
        try {
            Properties p = new Properties();
            if (properties != null)
                p.putAll(properties);
            if (loginName != null) {
                p.setProperty("user", loginName);
                if (loginPassword != null)
                    p.setProperty("password", loginPassword);
            }
            Connection newConnection = DriverManager.getConnection(connectionParam, p);
            try {
                // as in ContainerManagedDB: Derby connections read uncommitted data
                if (connectionParam.startsWith("jdbc:derby:"))
                    newConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                if (getDbSchema() != null && getDbSchema().length() > 0)
                    newConnection.setSchema(getDbSchema());
            } catch (SQLException e) {
                removeConnection(newConnection);
                throw e;
            }
            return newConnection;
        } catch (SQLException e) {
            B2Protocol.getInstance().severe("getConnection failed");
            B2Protocol.getInstance().severe("URL: " + connectionParam);
            B2Protocol.getInstance().severe("ErrorCode: " + e.getErrorCode());
            B2Protocol.getInstance().severe("SQLState: " + e.getSQLState());
            B2Protocol.getInstance().severe("Message: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Gibt die Verbindung außerhalb einer Transaktion zur Wiederverwendung frei; die Verbindung
     * einer laufenden Transaktion bleibt bestehen.
     */
    @Override
    public void releaseConnection(Connection connection) {
        if (connection == null || connection == transactionalConnection.get())
            return;
        try {
            if (connection.isClosed())
                return;
            if (!connection.getAutoCommit())
                connection.setAutoCommit(true);
        } catch (SQLException e) {
            removeConnection(connection);
            return;
        }
        synchronized (freeConnections) {
            freeConnections.add(connection);
        }
    }

    /** schließt die Verbindung, z.B. nach einem Verbindungsabbruch */
    @Override
    protected void removeConnection(Connection connection) {
        if (connection == null)
            return;
        synchronized (freeConnections) {
            freeConnections.remove(connection);
        }
        try {
            connection.close();
        } catch (SQLException e) {
            B2Protocol.getInstance().severe("removeConnection failed: " + e.getMessage());
        }
    }

    /**
     * Schließt alle freigegebenen Verbindungen; die Instanz bleibt nutzbar und öffnet bei Bedarf
     * neue Verbindungen.
     */
    @Override
    public void shutdown(boolean connectionPool) {
        List<Connection> list;
        synchronized (freeConnections) {
            list = new ArrayList<Connection>(freeConnections);
            freeConnections.clear();
        }
        for (Connection c : list) {
            try {
                c.close();
            } catch (SQLException e) {
                B2Protocol.getInstance().severe("shutdown: " + e.getMessage());
            }
        }
    }
}
