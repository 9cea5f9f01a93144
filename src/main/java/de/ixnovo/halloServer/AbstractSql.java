/*
 * Base class for database-specific JDBC access, with one subclass per database type that supplies
 * the connection handling. getSQLClass picks and builds a subclass from a URL prefix, and
 * setDataBaseType reads the product name from the driver metadata and maps it to a type key. Most
 * methods branch on that key to adjust SQL fragments, parameter binding and error classification.
 * Queries, updates and procedure calls borrow a connection, get a fresh one when the old one is
 * judged lost, and record each open ResultSet against its Statement in a per-thread map;
 * close(ResultSet) later uses that map to free the statement and the connection. Transactions pin
 * one connection to the calling thread and keep a nesting counter, and checkDBVersion/execSqlRes
 * apply a versioned migration script and store the reached version in a table.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Subclasses provide the four abstract connection methods. setDataBaseType has to run before the
 * SQL-shaping methods give type-specific output, because they return "" or skip their branches
 * while dataBaseClassName is null.
 */
public abstract class AbstractSql {

    /**
     * Loads the subclass named by the URL prefix before the first colon and passes it the rest of
     * the URL. For example, "MySql:abc" loads de.ixnovo.halloServer.MySql and calls its static
     * getInstance("abc"). Returns null when no prefix matches, and also after logging any
     * reflection or construction failure.
     */
    public static AbstractSql getSQLClass(String url) {
        try {
            // Because the colon is part of the test, "MSSql" does not match a URL starting with
            // "MSSqlExpress:". The first entry of sqlClasses that matches wins.
            for (int i = 0; i < sqlClasses.length; i++)
                if (url.startsWith(sqlClasses[i] + ":"))  {
                    // The subclass must declare a public static getInstance(String), which is
                    // called reflectively with a null target.
                    return (AbstractSql) Class.forName("de.ixnovo.halloServer." + sqlClasses[i] ).getMethod("getInstance", String.class).invoke(null, url.substring(sqlClasses[i].length() + 1));
                }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    /**
     * Maps the product name reported by DatabaseMetaData to the type key used everywhere else;
     * several product names share a key, for example the four DB2 variants.
     */
    protected static final Map<String, String>   dataBaseProductNames = new TreeMap<String, String>();
    protected static final Map<String, AbstractSql> instanceTable = new TreeMap<String, AbstractSql>();
    /**
     * Read once when the class loads, and true only for a case-insensitive "true". It switches on
     * the Oracle rule in setInParm that replaces empty strings with one space.
     */
    private static boolean                    trimStrings         = B2Parameter.getInstance().get("TRIM_STRINGS", "false").equalsIgnoreCase("true");
    static {
        dataBaseProductNames.put("MySQL",                               "MySql"             );
        dataBaseProductNames.put("MariaDB",                             "MariaDB"             );
        dataBaseProductNames.put("HSQL Database Engine",                "HSQLDBSql"          );
        dataBaseProductNames.put("Microsoft SQL Server",                "MSSql"             );
        dataBaseProductNames.put("ACCESS",                              "Odbc"            );
        dataBaseProductNames.put("DB2/NT",                              "DB2"               );
        dataBaseProductNames.put("DB2/NT64",                            "DB2"               );
        dataBaseProductNames.put("DB2",                                 "DB2"               );
        dataBaseProductNames.put("DB2/LINUXX8664",                      "DB2"               );
        dataBaseProductNames.put("Oracle",                              "Oracle"            );
        dataBaseProductNames.put("Microsoft Business Solutions-Navision","Navision" );
        dataBaseProductNames.put("Informix Dynamic Server",             "Informix"          );
        dataBaseProductNames.put("INFORMIX-OnLine",                     "Informix"          );
        dataBaseProductNames.put("PostgreSQL",                          "PostgreSQL"        );
        dataBaseProductNames.put("Apache Derby",                        "Derby"             );
        dataBaseProductNames.put("SQLite for Android",                  "SQLiteForAndroid"  );
        dataBaseProductNames.put("SQLite",                              "SQLite"            );
        dataBaseProductNames.put("UCanAccess driver for Microsoft Access databases using HSQLDB", "UCanAccess");
        dataBaseProductNames.put("Odbc",                                "Odbc"              );
    }

    /**
     * Group 1 is the "create table name (" head and group 3 the table name. createCreateTableCmd
     * inserts the id column at the end of group 1, and createCreateUniqueKeyCmd names its index
     * after group 3.
     */
    private static Pattern pTable = Pattern.compile("(?i)((\\s*create\\s+table\\s+)([\\w]+)\\s*\\()(.*)");
    /**
     * Matches a "business key (a, b)" clause: group 2 holds the field list used for the unique
     * index, and group 3 holds whatever follows the closing parenthesis.
     */
    private static Pattern pKey   = Pattern.compile("(?i)\\s*(business\\s+key\\s*)\\(([\\w\\s,]+)\\)(.*)");

    /**
     * Entries serve both as URL prefixes in getSQLClass and as simple class names in this package,
     * so renaming an entry also needs a class of that name.
     */
    public static String[] sqlClasses = {
           "HSQLDBSql",
           "MySql",
           "MariaDB",
           "Access",
           "Odbc",
           "Oracle",
           "DB2",
           "MSSql",
           "MSSqlExpress",
            "Informix",
            "OpenLink",
            "PostgreSQL",
            "Derby",
            "UCanAccess",
    };
    /**
     * Passed to DriverManager as the JDBC URL in getDriverProperties.
     */
    protected String connectionParam;
    /**
     * Type key such as "MySql" or "DB2", set by setDataBaseType; null until then.
     */
    protected String dataBaseClassName;
    /**
     * Raw product name from the driver. The ACCESS/Odbc LOWER rewrite and the Oracle session
     * setting test this value, not the type key.
     */
    protected String dataBaseProductName;
    /**
     * Connection pinned to the current thread between beginTransaction and commit/rollback. The
     * retry loops stop retrying, and rethrow, when the lost connection is this one.
     */
    protected ThreadLocal<Connection> transactionalConnection = new ThreadLocal<Connection>();
    /**
     * Nesting depth of the thread's transaction; null means no transaction is open. It is always
     * set and cleared together with transactionalConnection.
     */
    protected ThreadLocal<Integer> transactionCounter = new ThreadLocal<Integer>();
    /**
     * ThreadLocale Map der ResultSets <===> Statements.
     */
    private   ThreadLocal<Map<ResultSet, Statement>> statementMapThreadLocal = new ThreadLocal<Map<ResultSet, Statement>>();
    /**
     * Returned by getDbSchema; it starts as null and this class never assigns it.
     */
    protected String dbSchema = null;

    /**
     * Collects the driver's DriverPropertyInfo entries into a map sorted by property name. If the
     * driver lookup fails with SQLException, it logs the error and returns null.
     */
    public Map<String, DriverPropertyInfo> getDriverProperties() {
        try {
            Map<String, DriverPropertyInfo> map = new TreeMap<String, DriverPropertyInfo>();
            // DriverManager throws SQLException when no registered driver accepts the URL, which
            // leads to the null return below.
            Driver driver = DriverManager.getDriver(connectionParam);
            if ( driver != null ) {
                for ( DriverPropertyInfo dpi : driver.getPropertyInfo(connectionParam, null) ) {
                    map.put(dpi.name, dpi);
                }
            }
            return map;
        } catch (SQLException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }
    
    /**
     * Shorthand for shutdown(false).
     */
    public void shutdown() {
        shutdown(false);
    }

    /**
     * Every getConnection in this class is paired with releaseConnection on normal paths, or with
     * removeConnection when the connection is judged broken.
     */
    public abstract Connection getConnection();

    public abstract void releaseConnection(Connection connection);

    /**
     * Used instead of releaseConnection after lostConnection reports a broken connection, or after
     * setup or commit on a transaction connection failed.
     */
    protected abstract void removeConnection(Connection connection);

    public abstract void shutdown(boolean connectionPool);
    
    /**
     * Returns the type key, for example "MSSql", not the product name from the driver.
     */
    public String getDataBaseType() {
      return dataBaseClassName;
    }

    /**
     * Determines the type key from the connection metadata and loops until it gets a connection
     * that does not fail as lost. An unknown product name throws RuntimeException. The catch below
     * cannot classify that as lost, so it releases the connection and rethrows.
     */
    protected void setDataBaseType() throws SQLException {
       Connection con = null;
       // There is no retry limit: each lost connection is removed and a new one is borrowed.
       do {
         con = getConnection();
         try {
             DatabaseMetaData dbmd = con.getMetaData();
             dataBaseProductName = dbmd.getDatabaseProductName();
             // A missing or blank product name falls back to "Odbc", which has an entry in the
             // map.
             if ( dataBaseProductName == null || dataBaseProductName.trim().length() == 0) {
                 B2Protocol.getInstance().severe("DB provides no Product Name. Assuming Odbc!");
                 dataBaseProductName = "Odbc";
             }
             dataBaseClassName = dataBaseProductNames.get(dataBaseProductName);
             if ( dataBaseClassName == null ) {
                 throw new RuntimeException("Unbekannter Datenbanktyp: "+dataBaseProductName);
             } else {
                 B2Protocol.getInstance().config("Database-Productname: " + dataBaseProductName);
                 B2Protocol.getInstance().config("Database-ClassName: " + dataBaseClassName);
                 B2Protocol.getInstance().config("Driver Name: " + dbmd.getDriverName());
                 B2Protocol.getInstance().config("Driver Version: " + dbmd.getDriverVersion());
             }
             // The connection is released before breaking out, so the HSQLDB statement below runs
             // on a newly borrowed connection.
             releaseConnection(con);
             break;
         } catch (Exception e) {
             // Only connections confirmed as lost by lostConnection are dropped; any other failure
             // ends the loop by rethrowing.
             if (lostConnection(con, e)) {
                 removeConnection(con);
             } else {
                 releaseConnection(con);
                 throw e;
             }
         }
       } while (true);
       // After detection, HSQLDB runs "SET IGNORECASE TRUE" once per call through executeUpdate.
       // Passing null as the varargs array makes inParm null, so a plain Statement is used.
       if ( dataBaseClassName != null ) {
           if ( dataBaseClassName.equals("HSQLDBSql"))  {
               executeUpdate("SET IGNORECASE TRUE", null);
         }
       }
    }

    /**
     * Ermittelt die selbstdefinierte SQL Query-Bedingung.
     * @param maxAnz
     */
    public String getSelectPrefix(int maxAnz) {
        // Returns "" before setDataBaseType has run. For "MSSql" with maxAnz 10 it returns " top
        // 10 ", and for every other case a single space.
        if ( dataBaseClassName != null )  {
            StringBuffer sb = new StringBuffer();
            if ( dataBaseClassName.equals("MSSql")) {
                if ( maxAnz > 0 ) {
                    sb.append(" top ");
                    sb.append(maxAnz);
                }
            }
            sb.append(" ");
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Ermittelt die selbstdefinierte SQL Query-Bedingung.
     * @param maxAnz
     */
    public String getUpdatePrefix(int maxAnz) {
        // Same as getSelectPrefix, but the limit is wrapped in parentheses. For "MSSql" with
        // maxAnz 5 it returns " top (5) ".
        if ( dataBaseClassName != null )  {
            StringBuffer sb = new StringBuffer();
            if ( dataBaseClassName.equals("MSSql")) {
                if ( maxAnz > 0 ) {
                    sb.append(" top (");
                    sb.append(maxAnz);
                    sb.append(")");
                }
            }
            sb.append(" ");
            return sb.toString();
        }
        return "";
    }

    /**
     * Ermittelt die selbstdefinierte SQL Query-Bedingung.
     * @param maxAnz
     */
    public String getSelectSuffix(String orderBy, int maxAnz) {
        // Builds the tail of a SELECT. With orderBy "name" and maxAnz 5 it gives " order by name
        // limit 5 " on MySql/MariaDB and " order by name fetch first 5 rows only " on DB2/Oracle.
        // Other types ignore maxAnz here; MSSql limits through getSelectPrefix instead.
        if ( dataBaseClassName != null )  {
            StringBuffer sb = new StringBuffer();
            if ( orderBy != null ) {
                sb.append(" order by ");
                sb.append(orderBy);
            }
            if ( dataBaseClassName.equals("MySql") || dataBaseClassName.equals("MariaDB")) {
                if ( maxAnz > 0 ) {
                    sb.append(" limit ");
                    sb.append(maxAnz);
                }
            }
            // A maxAnz of 0 or below adds no limit on any type; only the order by clause and the
            // trailing space remain.
            if ( dataBaseClassName.equals("DB2") || dataBaseClassName.equals("Oracle") ) {
                if ( maxAnz > 0 ) {
                    sb.append(" fetch first ");
                    sb.append(maxAnz);
                    sb.append(" rows only");
                }
            }
            sb.append(" ");
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Ermittelt die selbstdefinierte SQL Query-Bedingung.
     * @param maxAnz
     */
    public String getSelectExtension(int maxAnz) {
        // Limit-only suffix with no order by clause.
        return getSelectSuffix(null, maxAnz);
    }

    /**
     * Openen einer Transaktion.
     * Wird nur ein morhierendes BeginTransaction() ausgeführt, 
     * so wird es auch auf das betroffene Commit() bzw. Rollback() beschränkt.
     */
    public synchronized void beginTransaction() {
        // -1 keeps whatever isolation level the connection already has.
        beginTransaction(-1);
    }
    /**
     * Openen einer Transaktion.
     * Wird nur ein morhierendes BeginTransaction() ausgeführt, 
     * so wird es auch auf das betroffene Commit() bzw. Rollback() beschränkt.
     * 
     * @param isolationLevel
     * Connection.TRANSACTION_NONE
     * Connection.TRANSACTION_READ_UNCOMMITTED // Die Transaktion kann Daten lesen, die innerhalb einer anderen Transaktion noch nicht gesichert sind.
     * Connection.TRANSACTION_READ_COMMITTED   // Transaktionen können nur gesicherte Daten lesen. Vermeidet dirty reads
     * Connection.TRANSACTION_REPEATABLE_READ  // Zu lesende Daten werden gesperrt, so daß innerhalb der Transaktion ausschließlich unveränderte Daten zurückgeliefert werden. Vermeidet dirty reads, non-repeatable reads
     * Connection.TRANSACTION_SERIALIZABLE     // Alle für die Transaktion gelesenen und mit ihr verbundenen Daten werden gesperrt. Vermeidet dirty reads, non-repeatable reads, phantom reads
     * 
     * @return
     */
    public synchronized int beginTransaction(int isolationLevel) {
        // The first call on a thread opens the real transaction. Nested calls only raise the
        // counter, and their isolationLevel is ignored. Example: begin, begin, commit, commit
        // gives counter 1, then 2, then 1, and the last commit performs the database commit. The
        // method is synchronized on the instance although the state is per thread.
        Integer count = transactionCounter.get();
        if ( count == null ) {
            Connection connection = transactionalConnection.get();
            if ( connection == null ) {
                int     tries = 0;
                // Up to two attempts. A connection that fails setup is removed, and the second
                // failure throws RuntimeException. If getConnection returns null both times, no
                // transaction starts and the method returns -1.
                while ( tries++ < 2 ) {
                    connection = getConnection();
                    if ( connection != null ) {
                        try {
                            // Turning off auto-commit is what groups the later statements; commit
                            // and rollback set it back to true before the connection is released.
                            connection.setAutoCommit(false);
                            if ( isolationLevel > -1 )
                                connection.setTransactionIsolation(isolationLevel);
                            B2Protocol.getInstance().info("AutoCommit                 : " + connection.getAutoCommit());
                            B2Protocol.getInstance().info("Transaction Isolation Level: " + connection.getTransactionIsolation());
                            // The connection and the counter are stored only after setup
                            // succeeded, so a failed attempt leaves the thread with no
                            // transaction.
                            transactionalConnection.set(connection);
                            transactionCounter.set(1);
                            break;
                        } catch (Exception ex) {
                            removeConnection(connection);
                            if ( tries==2) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                }
            }
        } else {
            // Nested begin: only the depth grows; the pinned connection stays.
            transactionCounter.set(++count);
        }
        // Returns the isolation level actually in effect on the pinned connection, or -1 when
        // there is none or reading it fails.
        Connection connection = transactionalConnection.get();
        if ( connection != null ) {
            try {
               return connection.getTransactionIsolation();
            } catch (SQLException e) {
               B2Protocol.getInstance().error(e);
            }
        }
        return -1;
    }

    /**
     * Beenden einer Transaktion. Es wird ein commit() und danach ein Release aufgerufen.
     */
    public synchronized void commit() {
       // Without an open transaction (counter null) commit does nothing. For depth above 1 it only
       // decrements, and at depth 1 it commits and ends the transaction.
       Integer count = transactionCounter.get();
       if ( count != null ) {
          if ( count > 1 ) {
             transactionCounter.set(--count);
          }
          else {
             Connection connection = transactionalConnection.get();
             if ( connection != null ) {
                try {
                   // Both thread locals are cleared before release, so the next beginTransaction
                   // on this thread borrows a new connection.
                   connection.commit();
                   connection.setAutoCommit(true);
                   transactionalConnection.set(null);
                   transactionCounter.set(null);
                   releaseConnection(connection);
                } catch (SQLException e) {
                   // On a failed commit the connection is discarded rather than returned, the
                   // thread is left without a transaction, and the SQLException is rethrown
                   // wrapped in RuntimeException.
                   transactionalConnection.set(null);
                   transactionCounter.set(null);
                   removeConnection(connection);
                   throw new RuntimeException(e);
                }
             }
          }
       }
    }

    /**
     * Beenden einer Transaktion. Es wird ein rollback() und danach ein Release aufgerufen.
     */
    public synchronized void rollback() {
        // Ignores the nesting depth: any rollback, even an inner one, ends the whole transaction.
        // Example: begin, begin, rollback, commit rolls back everything, and the final commit then
        // finds a null counter and does nothing. Failures are logged, not thrown.
        Connection connection = transactionalConnection.get();
        if ( connection != null ) {
            try { 
                connection.rollback();
                connection.setAutoCommit(true);
                transactionalConnection.set(null);
                transactionCounter.set(null);
                releaseConnection(connection);
            } catch (SQLException e) {
                transactionalConnection.set(null);
                transactionCounter.set(null);
                removeConnection(connection);
                B2Protocol.getInstance().error(e);
            }
        }
    }

    /**
     * 
     * @param stmt
     * @param inParm
     * @return
     */
    public ResultSet executeQuery(String stmt, Object... inParm) {
		// -1 leaves the connection's isolation level unchanged. A null argument in place of the
		// varargs makes inParm null and selects a plain Statement.
		return executeQuery(stmt, -1, inParm);
	}

    @SneakyThrows
    public ResultSet executeQuery(String stmt, int transactionIsolation, Object[] inParm) {
        // For ACCESS/Odbc product names, whitespace plus LOWER plus any run of "(" becomes "
        // LCASE(". For example "where LOWER(name)" becomes "where LCASE(name)". A LOWER without
        // preceding whitespace, as in "(LOWER(", is not rewritten.
        if ( dataBaseProductName != null && (dataBaseProductName.equals("ACCESS") || dataBaseProductName.equals("Odbc")) && stmt.indexOf("LOWER(") > -1 )
            stmt = stmt.replaceAll("\\sLOWER\\(*", " LCASE(");

        ResultSet rs = null;
        // Query execution runs at minimum thread priority, and the outer finally restores the
        // caller's priority even when the query throws.
        int originalPriority = Thread.currentThread().getPriority(); 
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
            B2Protocol.getInstance().info("Stmt: >" + stmt + "<");
            do {
                Connection connection = getConnection();
                int currentTransationIsolation = -1;
                try {
                    // Example: requested level 2 while the connection has 4. The level is switched
                    // to 2 for this query and set back to 4 in the finally block. If both are
                    // equal, the finally condition skips the reset.
                    if( transactionIsolation != -1 ) {
                        // first save the current isolation level
                        currentTransationIsolation = connection.getTransactionIsolation();
                        if ( transactionIsolation != currentTransationIsolation )
                            connection.setTransactionIsolation(transactionIsolation);
                    }
                    // Every query on Oracle first sets the session sort order to binary on the
                    // same connection.
                    if ( dataBaseProductName != null && dataBaseProductName.equals("Oracle") ) {
                        try (PreparedStatement ps = connection.prepareStatement("alter session set NLS_SORT='BINARY'")) {
                            ps.execute();
                        }
                    }

                    // Created lazily per thread. It maps each returned ResultSet to its Statement,
                    // so close(ResultSet) must later be called on this same thread.
                    Map<ResultSet, Statement> stmtMap = statementMapThreadLocal.get();
                    if ( stmtMap == null ) {
                        statementMapThreadLocal.set(stmtMap = new LinkedHashMap<ResultSet, Statement>());
                    }
                    if (inParm != null) {
                        // If binding or execution fails, the statement is closed before
                        // rethrowing, so the outer catch only has to deal with the connection.
                        PreparedStatement prepStmt = connection.prepareStatement(stmt);
                        try {
                            setInParm(prepStmt, inParm);
                            rs = prepStmt.executeQuery();
                        } catch (Exception e) {
                            prepStmt.close();
                            throw e;
                        }
                        // The connection stays borrowed after a successful query. It is released
                        // only when the caller passes the ResultSet to close().
                        stmtMap.put(rs, prepStmt);
                    } else {
                        Statement stmt2 = connection.createStatement();
                        try {
                            rs = stmt2.executeQuery(stmt);
                        } catch (Exception e) {
                            stmt2.close();
                            throw e;
                        }
                        stmtMap.put(rs, stmt2);
                    }
                    break;
                } catch (Exception e) {
                    // A lost connection is removed and the loop retries with a new one. Inside a
                    // transaction the pinned connection cannot be swapped, so the error is
                    // rethrown instead.
                    if (lostConnection(connection, e)) {
                        removeConnection(connection);
                        if ( connection == transactionalConnection.get() ) {
                            throw e;
                        }
                    } else {
                        // Any other failure releases the connection and rethrows. @SneakyThrows
                        // lets the checked SQLException through without a throws clause.
                        releaseConnection(connection);
                        throw e;
                    }
                } finally {
                    /*
                     * Restore TransactionIsolation Level only when:
                     * - the former Connection wasn't closed,
                     * - the former isolation level is the real valid level
                     */
                    if ( currentTransationIsolation != transactionIsolation && currentTransationIsolation != -1 && !connection.isClosed() ) {
                        // Runs on success as well, because break passes through this finally; a
                        // failed reset is only logged.
                        try {
                           connection.setTransactionIsolation(currentTransationIsolation);
                        } catch (Exception e) {
                           B2Protocol.getInstance().severe("Reset TransactionIsolation-Level:");
                           B2Protocol.getInstance().error(e);
                        }
                    }
                }
            } while (true);
        } finally { 
            Thread.currentThread().setPriority(originalPriority);
        }
        return rs;
    }
    
	public int executeUpdate(String stmt, Object... inParm) {
		// Plain update with no generated keys and no identity override.
		return executeUpdate(stmt, inParm, null, null);
	}

    /**
     * 
	 * @param stmt
	 * @param inParm
	 * @param keynames
	 * @param cookie null, or instance of (Object[], B3AbstractDataGroupItem)
	 * @return
	 */
	public int executeUpdate(String stmt, Object[] inParm, String[] keynames, Object cookie) {
		// keynames selects which generated columns the driver should return. cookie receives them
		// through getGeneratedKey, as either an Object[] or a B3AbstractDataGroupItem.
		return executeUpdate(stmt, inParm, keynames, cookie, null);
	}

    @SneakyThrows
    public int executeUpdate(String stmt, Object[] inParm, String[] keynames, Object cookie, String tableForIdentity) {
    	// Holds the affected row count from executeUpdate; the connection is released on success,
    	// unlike in executeQuery.
    	int rc = 0;
        // Same LOWER to LCASE rewrite as in executeQuery.
        if ( dataBaseProductName != null && (dataBaseProductName.equals("ACCESS") || dataBaseProductName.equals("Odbc")) && stmt.indexOf("LOWER(") > -1 )
            stmt = stmt.replaceAll("\\sLOWER\\(*", " LCASE(");
        B2Protocol.getInstance().info("Stmt: >" + stmt + "<");
        do {
            Connection connection = getConnection();
            try {
				// MSSql
				if ( tableForIdentity != null ) {
					// MSSql
					if (getDataBaseType().equals("MSSql")) {
						// For "MSSql" with tableForIdentity set, IDENTITY_INSERT is switched on
						// before the statement and off again in the finally block below, so
						// explicit values can be inserted into the identity column.
						try (Statement st = connection.createStatement()) {
							st.execute("SET IDENTITY_INSERT "+tableForIdentity+" ON");
						}
					}
				}
                try {
                	if (inParm != null) {
                		PreparedStatement prepStmt = null;
                		// With keynames the driver is asked for those named generated columns;
                		// without them no keys are requested on this path.
                		if ( keynames == null )
                			prepStmt = connection.prepareStatement(stmt);
                		else
                			prepStmt = connection.prepareStatement(stmt, keynames);
                		try {
                			setInParm(prepStmt, inParm);
                			rc = prepStmt.executeUpdate();
                			// Keys are read before the statement is closed in the finally block,
                			// since getGeneratedKeys depends on the open statement.
                			if ( cookie != null )
                				getGeneratedKey(prepStmt, cookie);
                		} finally {
                			prepStmt.close();
                		}
                        // Finds the table name between "ALTER TABLE " and the next space. For
                        // example "ALTER TABLE orders ADD x int" gives pos+12 as the start of
                        // "orders", and "orders" is passed on. db2CheckReorgPending acts only on
                        // DB2.
                        int pos = stmt.indexOf("ALTER TABLE ");
                        if ( pos != -1 )
                             db2CheckReorgPending(stmt.substring(pos+12, stmt.indexOf(' ', pos+12)));
                    } else {
                		Statement s = connection.createStatement();
                		try {
                			if ( cookie == null ) 
                				rc = s.executeUpdate(stmt);
                			else 
                				rc = s.executeUpdate(stmt, Statement.RETURN_GENERATED_KEYS);
                			if ( cookie != null )
                				getGeneratedKey(s, cookie);
                		} finally { 
                	      s.close();
                		}
                        int pos = stmt.indexOf("ALTER TABLE ");
                        if ( pos != -1 )
                            db2CheckReorgPending(stmt.substring(pos+12, stmt.indexOf(' ', pos+12)));
                    }
                    // The connection is released before the finally block, which may still use it
                    // to switch IDENTITY_INSERT off on MSSql.
                    releaseConnection(connection);
                    break;
                } finally {
					// MS SQL
					if ( tableForIdentity != null ) {
						if (getDataBaseType().equals("MSSql")) {
							try (Statement st = connection.createStatement()) {
								st.execute("SET IDENTITY_INSERT "+tableForIdentity+" OFF");
							}
						}
					}
                }
            } catch (Exception e) {
                // Same retry rule as executeQuery: a lost connection is replaced, unless it is the
                // thread's transaction connection.
                if (lostConnection(connection, e)) {
                    removeConnection(connection);
                    if ( connection == transactionalConnection.get() ) {
                        throw e;
                    }
                } else {
                	releaseConnection(connection);
                	throw e;
                }
            }
        } while (true);
        return rc;
    }

    /*
     * get keys which were returned from the last executeUpdate()
     */
    @SneakyThrows
    private void getGeneratedKey(Statement s, Object cookie) {
        // Only the first row of generated keys is used; if there is no row, the cookie is left
        // unchanged.
        ResultSet rs = null;
        try {
            try {
                rs = s.getGeneratedKeys();
                // A data group cookie fills itself from the result set; an Object[] cookie gets
                // one key column per slot.
                if (rs.next()) {
                    if ( cookie instanceof B3AbstractDataGroupItem ) {
                        ((B3AbstractDataGroupItem) cookie).setContent(rs);
                    } else if ( cookie instanceof Object[] ) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        for ( int i = 1; i <= rsmd.getColumnCount(); i++ ) {
                            // Stops at the array length. For example, a one-element array with a
                            // two-column key result receives only column 1.
                            if ( i < ((Object[]) cookie).length + 1 ) {
                                ((Object[]) cookie)[i-1] = rs.getObject(i);
                            } else {
                                break;
                            }
                        }
                    } else 
                        throw new RuntimeException("getGeneratedKey: Datentyp "+cookie.getClass().getName()+" nicht unterstützt.");
                }
            } finally {
                // The key result set is closed even when filling the cookie throws.
                if(rs!=null)
                    rs.close();
            }
		} catch (SQLException e) {
			// SQLException passes through unchanged. Anything else, including the unsupported-type
			// RuntimeException above, is wrapped in a new RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Calls a procedure with in and out parameters. It returns the first ResultSet, which must be
     * closed with close(ResultSet) on this thread, or null after releasing the connection when the
     * call yields no result set.
     */
    public ResultSet executeProcedure(String stmt, Object[] inParm, Object[] outParm) throws SQLException, ParseException {
        if ( dataBaseProductName != null && (dataBaseProductName.equals("ACCESS") || dataBaseProductName.equals("Odbc")) && stmt.indexOf("LOWER(") > -1 )
            stmt = stmt.replaceAll("\\sLOWER\\(*", " LCASE(");
        B2Protocol.getInstance().info("Stmt: >" + stmt + "<");
        ResultSet rs = null;
        do {
            Connection connection = getConnection();
            try {
                // The statement is wrapped in braces for JDBC call escape syntax. For example
                // "call p(?,?)" becomes "{call p(?,?)}".
                CallableStatement proc = connection.prepareCall("{" + stmt + "}");
                boolean hasResultSet;
                try {
                    // Binding and registration each number their positions from 1, so inParm and
                    // outParm are laid out independently against the call's placeholders.
                    setInParm(proc, inParm);
                    registerOutParm(proc, outParm);
                    hasResultSet = proc.execute();
                    // Out values are copied into outParm right after execute, before any result
                    // set is read.
                    getOutParm(proc, outParm);
                } catch (Exception e) {
                    proc.close();
                    throw e;
                }
                // With a result set, the statement and its connection stay open and are tracked
                // for close(); otherwise both are freed here.
                if (hasResultSet) {
                    rs = proc.getResultSet();
                    Map<ResultSet, Statement> stmtMap = statementMapThreadLocal.get();
                    if ( stmtMap == null ) {
                        statementMapThreadLocal.set(stmtMap = new LinkedHashMap<ResultSet, Statement>());
                    }
                    stmtMap.put(rs, proc);
                } else {
                    proc.close();
                    releaseConnection(connection);
                } 
                break;
            } catch (Exception e) {
                if (lostConnection(connection, e)) {
                    removeConnection(connection);
                    if ( connection == transactionalConnection.get() ) {
                        throw e;
                    }
                } else {
                    releaseConnection(connection);
                    throw e;
                }
            }
        } while(true);
        return rs;
    }

    /**
     * Closes a ResultSet from executeQuery or executeProcedure together with its Statement and
     * releases the statement's connection. It must run on the thread that created the ResultSet,
     * because the map is per thread; an untracked or already closed ResultSet throws
     * RuntimeException. null is ignored.
     */
    @SneakyThrows
    public void close(ResultSet rs) {
        if ( rs != null ) {
            Map<ResultSet, Statement> stmtMap = statementMapThreadLocal.get();
            if ( stmtMap == null ) {
                statementMapThreadLocal.set(stmtMap = new LinkedHashMap<ResultSet, Statement>());
            }
            Statement stmt = stmtMap.remove(rs);
            if ( stmt == null ) {
                throw new RuntimeException("AbstractSql.close(ResultSet): kein Statement-Object vorhanden.");
            }
            // The connection is taken from the statement before the statement is closed, so it can
            // still be released afterwards.
            Connection con = stmt.getConnection();
            rs.close();
            stmt.close();
            releaseConnection(con);
        }
    }

    /**
     * Decides whether a failure means the connection is gone. Only SQLException is considered;
     * anything else returns false, which makes callers release the connection and rethrow. The
     * main test is Connection.isValid with a 5-second timeout.
     */
    private boolean lostConnection(Connection con, Exception e) {
        if ( e instanceof SQLException ) {
            SQLException sqlEx = (SQLException) e;
            B2Protocol.getInstance().info("Lost Connection?");
            B2Protocol.getInstance().info("DBClass: " + dataBaseClassName);
            B2Protocol.getInstance().info("ErrorCode: " + sqlEx.getErrorCode());
            B2Protocol.getInstance().info("SQLState: " + sqlEx.getSQLState());
            B2Protocol.getInstance().info("Message: " + sqlEx.getMessage());
            try {
                // A valid connection returns false: the error belongs to the statement, not the
                // connection.
                boolean ret = !con.isValid(5);
                if ( ret )
                    B2Protocol.getInstance().severe("Lost Connection!");
                return ret;
            } catch ( Exception e1 ) {
                // Reached only when isValid itself throws. Each type key then compares its own
                // SQLState and error code lists, and types not listed here fall through to false.
                if ( dataBaseClassName.equals("MySql") || dataBaseClassName.equals("MariaDB")) {
                    String sqlState = sqlEx.getSQLState();
                    int errorCode = sqlEx.getErrorCode();
                    return (sqlState != null && (
                        sqlState.equals("08S01") ||
                        sqlState.equals("41000") ||
                        sqlState.equals("HY") ||
                        sqlState.equals("08") ||
                        (sqlState.equals("HY000") && errorCode == 4031) ||
                        (sqlState.equals("08000") && errorCode == 1220)
                    ));
                }
                else if ( dataBaseClassName.equals("Oracle")) {
                       return (sqlEx.getErrorCode()==17410|| sqlEx.getErrorCode()==17008);
                }
                else if ( dataBaseClassName.equals("DB2")) {
                    /*
                     * DB2 SQL Error: SQLCODE: -999999, SQLSTATE: 08003, SQLERRMC: null
                     * com.ibm.db2.jcc.b.SqlException: DB2 SQL Error: SQLCODE: -999999, SQLSTATE: 08003, SQLERRMC: null
                     */
                    String sqlState = sqlEx.getSQLState();
                    return ((sqlState != null && sqlState.equals("08003") && sqlEx.getErrorCode() == -999999) ||
                            (sqlEx.getErrorCode() == -4499)); // Connection no longer exists
                }
                else if ( dataBaseClassName.equals("MSSql")) {
                    /*
                     * Microsoft SQL Server, Exceptions:
                     * connection to the database lost
                     * statement on the database aborted
                     */
                    String sqlState = sqlEx.getSQLState();
                    return ( sqlState != null && ( sqlState.equals("08S01") || 
                            sqlState.equals("S0001") && sqlEx.getErrorCode() == 6005 ) );
                }
            }
        }
        return false;
    }
    
	/**
	 * Unwraps at most one level. A wrapper whose direct cause is the SQLException is recognized,
	 * but a SQLException nested two levels deep gives false.
	 */
	public boolean isDuplicateKey(Throwable e) {
		if (!(e instanceof SQLException)) {
			e = e.getCause();
		}
		if (e instanceof SQLException) {
		    SQLException sqlEx = (SQLException) e;
			if( // MySql
					sqlEx.getErrorCode() == 1062 ||
			    sqlEx.getErrorCode() == -803 ||
                            sqlEx.getErrorCode() == 2601 || // MSSql
			    sqlEx.getErrorCode() == 19 // SQLite 
                        ) {
				return true;
			}
			// Besides the listed error codes, SQLState "S1000" or "23000" counts as a duplicate by
			// itself. "23505" counts only together with error code 20000 or 30000.
			if( sqlEx.getSQLState()!=null && sqlEx.getSQLState().equals("S1000") ) {
				return true;
			}
			if( sqlEx.getSQLState()!=null && sqlEx.getSQLState().equals("23000") ) {
				return true;
			}
			if (sqlEx.getSQLState() != null && sqlEx.getSQLState().equals("23505")) {
				if (sqlEx.getErrorCode() == 20000 || sqlEx.getErrorCode() == 30000) {
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Checks the cause when there is one, otherwise the exception itself. Either the JDBC
     * integrity exception subclass or SQLState "23000" counts.
     */
    public boolean isIntegrityConstraintViolation(SQLRuntimeException sre) {
        Throwable e = sre;
        if ( sre.getCause() != null ) {
            e = sre.getCause(); 
        }
        
        if ( e instanceof SQLIntegrityConstraintViolationException ) {
            return true;
        } else if ( e instanceof SQLException ) {
            SQLException sqlEx = (SQLException) e;
            if( sqlEx.getSQLState()!=null && sqlEx.getSQLState().equals("23000") ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds all values in order. j is the next JDBC position, and each element can take zero, one
     * or many positions, because groups and arrays are flattened. For example {group with 2
     * in-fields, "x"} binds positions 1 and 2 from the group and 3 from "x". A null array binds
     * nothing.
     */
    public void setInParm(PreparedStatement preparedStatement, Object[] inParm) throws SQLException, ParseException { 
        if (inParm == null) return;
        // The return value of each call becomes the starting position for the next value.
        for ( int i = 0, j = 1; i < inParm.length; i++ ) {
            j = setInParm(j, preparedStatement, inParm[i]);
        }
    }

    /**
     * Setzt inParm für PreparedStatement.
     * @param ix
     * @param preparedStatement
     * @param o
     * @return
     * @throws SQLException
     * @throws ParseException
     */
    private int setInParm(int ix, PreparedStatement preparedStatement, Object o) throws SQLException, ParseException { 
        // Recursively binds one value starting at position ix and returns the next free position.
        // Data groups contribute each field in fieldNames order.
        if ( o instanceof B3AbstractDataGroupItem ) {
            B3AbstractDataGroupItem dgi = (B3AbstractDataGroupItem) o;
            Iterator<String> it = dgi.fieldNames().iterator();
            while ( it.hasNext() ) {
                String name = it.next();
                Object i = dgi.getItemByFieldName(name);
                ix          = setInParm(ix, preparedStatement, i);
            }
        } else if ( o instanceof B2DataElementItem ) {
            B2DataElementItem dei = (B2DataElementItem) o;
            // Data elements without a DB field name, or not marked as in-parameters, take no
            // position at all.
            if ( dei.getDbFieldName() != null && dei.isDBInParm() ) {
                // The preview string is built only when INFO logging is on, and it applies the
                // same trim and null-if-empty rules as the binding below.
                if ( B2Protocol.getInstance().showLevel(Level.INFO) ) {
                  String s = o.toString();
                  if ( dei.isDBTrimStrings() )
                    s = s.trim();
                  if ( dei.isDBNullIfEmpty() && s.trim().length() == 0 )
                    s = null;
                  B2Protocol.getInstance().info("SetInParm (" + o.getClass().getName() + ") \t\t" + dei.getDbFieldName() + ": >" + s + "<");
                }
                // -1 means no native type is configured; each branch then picks its own default,
                // for example VARCHAR or DOUBLE for setNull.
                int nativeType = dei.getDbNativeType();
                if ( o instanceof B2DataElementStringItem ) {
                    B2DataElementStringItem dei1 = (B2DataElementStringItem) o;
                    // Null-if-empty takes precedence over every format rule for string items.
                    if ( dei1.isDBNullIfEmpty() && dei1.isContentEmpty() ) {
                        if ( nativeType == -1 )
                            nativeType = Types.VARCHAR;
                        preparedStatement.setNull(ix,nativeType);
                    } else
                        // TIMESTAMP
                        if ( dei1.getDBExternalFormat().equals("TIMESTAMP") ) {
                            // A TIMESTAMP-format string item that is empty binds the current time.
                            // Otherwise its external string is read as epoch milliseconds, so
                            // "123" binds Timestamp(123).
                            if ( dei1.isContentEmpty() ) {
                                preparedStatement.setTimestamp(ix, new Timestamp(new java.util.Date().getTime()));
                            } else {
                                preparedStatement.setTimestamp(ix, new Timestamp(Long.parseLong(dei1.toExternalString().trim())));
                            }
                        } else 
                            // TIME
                            if ( dei1.getDBExternalFormat().equals("TIME") ) {
                                // A TIME-format string item that is empty binds the current time.
                                // Otherwise Time.valueOf needs hh:mm:ss, for example "08:30:00".
                                if ( dei1.isContentEmpty() ) {
                                    preparedStatement.setTime(ix, new Time(new java.util.Date().getTime()));
                                } else {
                                    preparedStatement.setTime(ix, new Time(Time.valueOf(dei1.toExternalString().trim()).getTime()));
                                }
                            } else 
                                if ( dei1.isDBTrimStrings() ) {
                                    // Trimming keeps the value for most types. Only with
                                    // TRIM_STRINGS on Oracle does an empty result become a single
                                    // space, since Oracle treats an empty string as NULL.
                                    String content = dei1.getContent().trim();
            						if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty()) {
            							content = " ";
            						}
                                    preparedStatement.setString(ix,content);
            					} else { //VARCHAR
                                    preparedStatement.setString(ix,dei1.getContent());
            					}
                } else 
			        if ( o instanceof B2DataElementFormatItem ) {
				        B2DataElementFormatItem dei1 = (B2DataElementFormatItem) o;
				        // Format items follow the string rules without the TIMESTAMP/TIME cases:
				        // null-if-empty, then trimming with the Oracle blank rule, then the raw
				        // content.
				        if ( dei1.isDBNullIfEmpty() && dei1.isContentEmpty() ) {
				            if ( nativeType == -1 )
				                nativeType = Types.VARCHAR;
				            preparedStatement.setNull(ix,nativeType);
				        } else if ( dei1.isDBTrimStrings() ) {
                            String content = dei1.getContent().trim();
    						if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty()) {
    							content = " ";
    						}
                            preparedStatement.setString(ix,content);
                        } else { //VARCHAR
                            preparedStatement.setString(ix,dei1.getContent());
    					}
			        } else
		        	    if (o instanceof B2DataElementBooleanItem) {
		        	    	// Character or unset native types get the boolean's external string
		        	    	// form, INTEGER gets 1 or 0, and any other native type uses
		        	    	// setBoolean.
		        	    	if (nativeType == Types.CHAR || nativeType == Types.VARCHAR || nativeType == -1) {
                                preparedStatement.setString(ix,((B2DataElementBooleanItem)o).toExternalString());
		        	    	} else if (nativeType == Types.INTEGER) {
		        	    		preparedStatement.setInt(ix,((B2DataElementBooleanItem)o).isTrue() ? 1 : 0);
		        	    	} else {
		       	    	        preparedStatement.setBoolean(ix,((B2DataElementBooleanItem)o).isTrue());
		        	    	}
		           		} else 
		           			if ( o instanceof B2DataElementKeyItem ) {
		           				B2DataElementKeyItem dei1 = (B2DataElementKeyItem) o;
		           				if ( dei1.isDBNullIfEmpty() && dei1.isContentEmpty() ) {
		           					if ( nativeType == -1 )
		           						nativeType = Types.VARCHAR;
				       				preparedStatement.setNull(ix, nativeType);
		           				} else if ( dei1.getDBExternalFormat().equals("DOUBLE") ) {
				       				// DOUBLE-format keys are bound as BigDecimal and
				       				// INTEGER-format keys as int, both parsed from the trimmed
				       				// external string; a non-numeric value throws
				       				// NumberFormatException.
				       				preparedStatement.setBigDecimal(ix, new BigDecimal(dei1.toExternalString().trim()));
				       			} else if ( dei1.getDBExternalFormat().equals("INTEGER") ) {
				       				preparedStatement.setInt(ix,Integer.valueOf(dei1.toExternalString().trim()));
				       			} else if ( dei1.isDBTrimStrings() ) {
                                    String content = dei1.getContent().trim();
            						if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty()) {
            							content = " ";
            						}
                                    preparedStatement.setString(ix,content);
            					} else { //VARCHAR
            						preparedStatement.setString(ix,dei1.getContent());
            					}
                } else
			        if ( o instanceof B2DataElementDecimalItem ) {
		           					B2DataElementDecimalItem dei1 = (B2DataElementDecimalItem) o;
		           					// Decimals use content zero, not emptiness, as the null
		           					// trigger, so with null-if-empty a value of 0 is stored as
		           					// NULL.
		           					if ( dei1.isDBNullIfEmpty() && dei1.isContentZero() ) {
		           						if ( nativeType == -1 )
		           							nativeType = Types.DOUBLE;
						       			preparedStatement.setNull(ix, nativeType);
		           					} else if ( dei1.getDBExternalFormat().equals("STRING") ) {
						       			// The STRING format and the SQLiteForAndroid type bind the
						       			// external string form; all other cases bind the
						       			// BigDecimal content.
						       			preparedStatement.setString(ix, dei1.toExternalString());
									} else if ( dataBaseClassName.equals("SQLiteForAndroid") ) {
                                        preparedStatement.setString(ix, dei1.toExternalString());
						       		} else {
		           						preparedStatement.setBigDecimal(ix, dei1.getContent());
									}
                } else
			         if ( o instanceof B2DataElementIntegerItem ) {
		           						B2DataElementIntegerItem dei1 = (B2DataElementIntegerItem) o;
				 	        // Integers follow the same zero-means-null rule as decimals.
				 	        if ( dei1.isDBNullIfEmpty() && dei1.isContentZero() ) {
				 	        	if ( nativeType == -1 )
				 	        		nativeType = Types.INTEGER;
				     			preparedStatement.setNull(ix, nativeType);
				 	        } else
				     			preparedStatement.setInt(ix, dei1.getContent());
		               	} else
				             if ( o instanceof B2DataElementDateItem ) {
				                // Date content is kept internally as yyyyMMdd. Native types other
				                // than unset, TIMESTAMP or DATE bind nothing and return ix
				                // unchanged, so the next value takes this position.
				                B2DataElementDateItem dei1 = (B2DataElementDateItem) o;
				                // This null test comes first, so an empty date with null-if-empty
				                // becomes NULL whatever its native type.
				                if ( dei1.isDBNullIfEmpty() && dei1.isContentEmpty() ) {
                                    if ( nativeType == -1 )
                                        nativeType = Types.VARCHAR;
				                	preparedStatement.setNull(ix, nativeType);
				                } else if ( nativeType == -1 ) {
                                    if (dei1.getDBExternalFormat().equals("yyyyMMdd") ) {
                                        preparedStatement.setString(ix, dei1.getContent());
                                    } else {
                                        if (dei1.isContentEmpty())
                                            preparedStatement.setString(ix, dei1.getContent());
                                        else {
                                          java.util.Date d = new SimpleDateFormat("yyyyMMdd").parse(dei1.toInternalString());
                                          preparedStatement.setString(ix, new SimpleDateFormat(dei1.getDBExternalFormat()).format(d));
                                        }
                                    }
				                } else if (nativeType == Types.TIMESTAMP) {
			                		// Empty dates bind NULL of the native type instead of trying
			                		// to parse an empty string.
			                		if (dei1.isContentEmpty())
			                			preparedStatement.setNull(ix, Types.TIMESTAMP);
			                		else {
			                			java.util.Date d = new SimpleDateFormat("yyyyMMdd").parse(dei1.toInternalString());
			                			preparedStatement.setTimestamp(ix, new Timestamp(d.getTime()));
			                		}
			                	} else if (nativeType == Types.DATE) {
                                    // The parsed date is bound as a java.sql.Date, which drops the
                                    // time of day.
                                    if (dei1.isContentEmpty())
                                        preparedStatement.setNull(ix, Types.DATE);
                                    else {
                                        java.util.Date d = new SimpleDateFormat("yyyyMMdd").parse(dei1.toInternalString());
                                        preparedStatement.setDate(ix, new java.sql.Date(d.getTime()));
                                    }
			                	} else {
			                		// In den anderen Fällen wird kein Parameter gesetzt.
			                		return ix;
			                	}
			} else {
				// Data element types not handled above are bound via toString().
				preparedStatement.setString(ix, o.toString());
			}
                // One position is taken by every data element that reached a bind call above.
                ix++;
            }
        } else if ( o instanceof Object[] ) {
            // Nested arrays are flattened in order and share the same running position.
            for ( int i = 0; i < ((Object[]) o).length; i++ )
                ix = setInParm(ix, preparedStatement, ((Object[]) o)[i]);
        } else if ( o != null ) {
            B2Protocol.getInstance().info("SetInParm (" + o.getClass().getName() + "): >" + o.toString() + "<");
            if ( o instanceof String )
                // Oracle: leere Strings werden durch ein Leerzeichen ersetzt
                if ( trimStrings && "Oracle".equals(getDataBaseType()) ) {
                    // With TRIM_STRINGS on Oracle every plain String is trimmed, and an empty
                    // result becomes a single space; on other types the string is bound unchanged.
                    String content = o.toString().trim();
					if (content.isEmpty()) {
						content = " ";
	                }
                    preparedStatement.setString(ix,content);
                } else {
                    preparedStatement.setString(ix,o.toString());
				} 
            else
                if ( o instanceof Integer )
                    preparedStatement.setInt(ix,(Integer) o);
                else
                    if ( o instanceof Long )
                        preparedStatement.setLong(ix,(Long) o);
                    else
                    if ( o instanceof Double )
                        preparedStatement.setDouble(ix,(Double) o);
                    else
                        if ( o instanceof BigDecimal )
                            preparedStatement.setDouble(ix,((BigDecimal) o).doubleValue()); // =Datentyp double
                        else
                            if ( o instanceof byte[] )
                                preparedStatement.setBytes(ix, (byte[]) o);
                            else
                                if ( o instanceof Boolean )
                                    preparedStatement.setBoolean(ix, (Boolean) o);
                                else
                                    if ( o instanceof java.util.Date )
                                        preparedStatement.setTimestamp(ix, new Timestamp(((java.util.Date) o).getTime()));
                                    else
                                        if ( o instanceof Enum )
                                            preparedStatement.setString(ix, ((Enum) o).name());
                                        else
                                            preparedStatement.setObject(ix, o);
            // Each non-null plain value takes exactly one position. BigDecimal goes through
            // doubleValue, java.util.Date keeps its time as a Timestamp, and Enum binds name().
            ix++;
        } else {
            B2Protocol.getInstance().info("SetInParm: >NULL<");
            // A null takes a position as well. MSSql uses Types.OTHER, and other types not handled
            // here use setObject(null).
            if ( getDataBaseType().equals("MSSql")) {
                preparedStatement.setNull(ix, Types.OTHER);
            } else if ( getDataBaseType().equals("Derby")) {
                try {
                    // Derby first tries VARCHAR. If the driver rejects the type with SQLState
                    // "22005", the NULL is bound as BLOB, and any other SQLException is rethrown.
                    preparedStatement.setNull(ix, Types.VARCHAR);
                } catch (SQLException e) {
                    if ("22005".equals(e.getSQLState())) {
                        // Typ nicht kompatibel: als BLOB setzen
                        preparedStatement.setNull(ix, Types.BLOB);
                    } else {
                        throw e;
                    }
                }
            } else
                preparedStatement.setObject(ix, null);
            ix++;
        }
        return ix;
    }
    
    /**
     * Registers out parameters from position 1, with the same flattening of groups and arrays as
     * setInParm.
     */
    private void registerOutParm(CallableStatement proc, Object[] outParm) throws SQLException {
        if (outParm == null) return;
        for ( int i = 0, j = 1; i < outParm.length; i++ ) {
            j = registerOutParm(j, proc, outParm[i]);
        }
    }

    /**
     * Returns the next free position after registering o. Data elements count only when they have
     * a DB field name and are marked as out-parameters.
     */
    private int registerOutParm(int ix, CallableStatement proc, Object o) throws SQLException {
        if ( o instanceof B3AbstractDataGroupItem ) {
            B3AbstractDataGroupItem dgi = (B3AbstractDataGroupItem) o;
            Iterator<String> it = dgi.fieldNames().iterator();
            while ( it.hasNext() ) {
                String name = it.next();
                Object i = dgi.getItemByFieldName(name);
                ix = registerOutParm(ix, proc, i);
            }
        } else if ( o instanceof B2DataElementItem ) {
            B2DataElementItem dei = (B2DataElementItem) o;
            if ( dei.getDbFieldName() != null && dei.isDBOutParm() ) {
                int nativeType = dei.getDbNativeType();
                B2Protocol.getInstance().info("RegOutParm[" + ix + "]: " + dei.getDbFieldName());
                if ( o instanceof B2DataElementDecimalItem ) {
                    // Decimal items default to DOUBLE, integer items to INTEGER and everything
                    // else to VARCHAR when no native type is set.
                    proc.registerOutParameter(ix++, nativeType == -1 ? Types.DOUBLE : nativeType);
                } else if ( o instanceof B2DataElementIntegerItem ) {
                    proc.registerOutParameter(ix++, nativeType == -1 ? Types.INTEGER : nativeType);
                } else {
                    proc.registerOutParameter(ix++, nativeType == -1 ? Types.VARCHAR : nativeType);
                }
            }
        } else if ( o instanceof Object[] ) {
            for ( int i = 0; i < ((Object[]) o).length; i++ )
                ix = registerOutParm(ix, proc, ((Object[]) o)[i]);
        } else {
            // Plain values pick their SQL type from their Java class: BigDecimal gives DOUBLE,
            // Integer gives INTEGER, String gives VARCHAR, and others give OTHER.
            if ( o instanceof BigDecimal ) {
                B2Protocol.getInstance().info("RegOutParm[" + ix + "]: " + "DOUBLE");
                proc.registerOutParameter(ix++, Types.DOUBLE);
            } else if ( o instanceof Integer ) {
                B2Protocol.getInstance().info("RegOutParm[" + ix + "]: " + "INTEGER");
                proc.registerOutParameter(ix++, Types.INTEGER);
            } else if ( o instanceof String ) {
                B2Protocol.getInstance().info("RegOutParm[" + ix + "]: " + "VARCHAR");
                proc.registerOutParameter(ix++, Types.VARCHAR);
            } else if ( o != null ) {
                B2Protocol.getInstance().info("RegOutParm[" + ix + "]: " + "OTHER");
                proc.registerOutParameter(ix++, Types.OTHER);
            } else {
                // A null entry takes a position without registering it, so the following values
                // keep their places.
                ix++;
            }
        }
        return ix;
    } 

    /**
     * Reads out values back into outParm. Each slot goes through getOutParmAt, so plain values can
     * be replaced in place in the caller's array.
     */
    private void getOutParm(CallableStatement proc, Object[] outParm) throws SQLException {
        if (outParm == null) return;
        // j is the running JDBC position; slot i and position j are advanced separately, because
        // groups take several positions.
        for ( int i = 0, j = 1; i < outParm.length; i++ ) {
            j = getOutParmAt(j, proc, outParm, i);
        }
    }

    /**
     * Reads the value for position ix from outParm[ix-1]. Through getOutParmAt that index is
     * always the last slot of a temporary array. Data elements are filled in place; plain values
     * are replaced in the array.
     */
    private int getOutParm(int ix, CallableStatement proc, Object[] outParm) throws SQLException {
        Object o = outParm[ix-1];
        if ( o instanceof B3AbstractDataGroupItem ) {
            B3AbstractDataGroupItem dgi = (B3AbstractDataGroupItem) o;
            Iterator<String> it = dgi.fieldNames().iterator();
            while ( it.hasNext() ) {
                String name = it.next();
                Object i = dgi.getItemByFieldName(name);
                // Each group field goes through a one-element array, so field positions follow the
                // same index scheme.
                ix          = getOutParmAt(ix, proc, new Object[]{i}, 0);
            }
        } else if ( o instanceof B2DataElementItem ) {
            B2DataElementItem dei = (B2DataElementItem) o;
            // Any data element with a DB field name is read here; the isDBOutParm check made
            // during registration is not repeated.
            if ( dei.getDbFieldName() != null ) {
                if ( o instanceof B2DataElementDecimalItem ) {
                    ((B2DataElementDecimalItem) o).setContent(proc.getBigDecimal(ix++));
                } else if ( o instanceof B2DataElementIntegerItem ) {
                    ((B2DataElementIntegerItem) o).setContent(proc.getInt(ix++));
                } else {
                    dei.fromExternalString(proc.getString(ix++));
                }
            }
        } else if ( o instanceof Object[] ) {
            for ( int i = 0; i < ((Object[]) o).length; i++ )
                ix = getOutParmAt(ix, proc, (Object[]) o, i);
        } else {
            if ( o instanceof BigDecimal ) {
                // The array index ix-1 is evaluated before ix++ on the right side, so the read
                // position and the written slot are the same. A BigDecimal slot is refilled from
                // getDouble.
                outParm[ix-1] = new BigDecimal(proc.getDouble(ix++)); // TODO: geht das? Muß die parameterliste mehr oder direkt geändert werden?
            } else if ( o instanceof Integer ) {
                outParm[ix-1] = proc.getInt(ix++); // TODO: geht das? Muß die parameterliste mehr oder direkt geändert werden?
            } else if ( o instanceof String ) {
                outParm[ix-1] = proc.getString(ix++); // TODO: geht das? Muß die parameterliste mehr oder direkt geändert werden?
            } else if ( o != null ) {
                outParm[ix-1] = proc.getObject(ix++);
            } else {
                // A null slot skips one position, matching the skip in registerOutParm.
                ix++;
            }
        }
        return ix;
    }

    /**
     * Lets getOutParm find the value at index ix-1. For example ix 3 builds a three-element array
     * with parms[pos] in slot 2, reads position 3 into that slot, and copies the result back to
     * parms[pos].
     */
    private int getOutParmAt(int ix, CallableStatement proc, Object[] parms, int pos) throws SQLException {
        Object[] a = new Object[ix];
        a[ix-1] = parms[pos];
        ix = getOutParm(ix, proc, a);
        parms[pos] = a[a.length-1];
        return ix;
    }

    /**
     * Defaults: logic "and", lastGroup false, field -1, allowZero true, no alias.
     */
    public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand) {
        appendToWhere(buffer, item, operand, false, -1, true, "");
    }

    /**
     * Same defaults as above, with useRawData passed through.
     */
    public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, boolean useRawData) {
        appendToWhere(buffer, item, operand, false, -1, true, useRawData, "");
    }

    /**
     * Uses "and" and disables the union-extension forms.
     */
    public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, boolean lastGroup, int field, boolean allowZero, String tableAlias) {
        appendToWhere(buffer, item, operand, "and", lastGroup, field, allowZero, false, tableAlias);
    }

    public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, boolean lastGroup, int field, boolean allowZero, boolean useRawData, String tableAlias) {
        appendToWhere(buffer, item, operand, "and", lastGroup, field, allowZero, false, useRawData, tableAlias);
    }

	/**
	 * Caller-chosen connective such as "or", without union-extension forms or raw data.
	 */
	public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, String logic, boolean lastGroup, int field, boolean allowZero, String tableAlias) {
		appendToWhere(buffer, item, operand, logic, lastGroup, field, allowZero, false, tableAlias);
	}

	public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, String logic, boolean lastGroup, int field, boolean allowZero, boolean unionExtensions, String tableAlias) {
        appendToWhere(buffer, item, operand, logic, lastGroup, field, allowZero, unionExtensions, false, tableAlias);
	}

    /**
     * Appends one condition for item to buffer. The first condition starts with "where " and later
     * ones with logic, and each ends in a space. For example, two calls give "where a='1' and
     * b='2' ". Items that add no condition leave buffer unchanged. tableAlias must not be null; ""
     * means no alias prefix.
     */
    public static void appendToWhere(StringBuffer buffer, B2DataElementItem item, String operand, String logic, boolean lastGroup, int field, boolean allowZero, boolean unionExtensions, boolean useRawData, String tableAlias) {
        StringBuffer add = new StringBuffer();
		String fieldName = null; 
		// With alias "t", the column becomes "t.col".
		if ( tableAlias.length() == 0 )
		    fieldName = item.getDbFieldName(); 
		else 
		    fieldName = tableAlias + "." + item.getDbFieldName();
        if ( item instanceof B2DataElementNumericItem ) {
        	// With allowZero true, a zero numeric item adds no condition; with allowZero false,
        	// zero is compared like any other value.
        	if ( !((B2DataElementNumericItem)item).isContentZero() || !allowZero ) {
        		// lastGroup compares the quoted compare string, padded to field by B2Convert.fill.
        		// Otherwise the value goes in unquoted, with grouping dots dropped and the decimal
        		// comma made a dot, so "1.234,5" becomes 1234.5.
        		if ( lastGroup ) {
        			add.append(fieldName);
        			add.append(operand.trim());
        			add.append("'");
        			add.append(B2Convert.fill(item.toCompareString(), field));
        			add.append("'");
        		} else {
        			add.append(fieldName);
        			add.append(operand.trim());
        			add.append(B2Convert.fill(item.toString().replaceAll("\\.","").replaceAll(",","."), field));
        		}
       		}
		} else if ( item instanceof B2DataElementBooleanItem || item.toCompareString().trim().length()>0 ) {
			// Single quotes are doubled before the value goes into the literal, so O'Neil becomes
			// O''Neil. Blank non-boolean items were already excluded above.
			String s = item.toCompareString().replaceAll("'","''");// @todo: besser query-apostroph
        	// Raw data only adds a trim; most branches below trim the value again anyway.
        	if ( useRawData ) {
        		s = s.trim();
        	}
			// "=" on a string item becomes a case-insensitive contains match. For example "Ab"
			// gives "LOWER(col) like '%ab%'". Union extensions drop LOWER and keep the value's
			// case.
			if( operand.trim().equals("=") && item instanceof B2DataElementStringItem ) {
				// Without '%' the value is wrapped in '%' wildcards; with a '%' it is used as the
				// pattern itself.
				if(s.indexOf('%')==-1) {
					if ( unionExtensions ) {
						add.append(fieldName);
                        add.append(" like '%");
                        add.append(s.trim());
                        add.append("%'");
                    } else {
                        add.append("LOWER(");
                        add.append(fieldName);
                        add.append(") like '%");
                        add.append(s.trim().toLowerCase());
                        add.append("%'");
                    }
				}
				else {
					if ( unionExtensions ) {
						add.append(fieldName);
						add.append(" like '");
						add.append(s.trim());
						add.append("'");
					} else {
						add.append("LOWER(");
						add.append(fieldName);
						add.append(") like '");
						add.append(s.trim().toLowerCase());
						add.append("'");
					}
				}
			} else if( operand.trim().equals("=") && item instanceof B2DataElementBooleanItem && item.getDbNativeType()==Types.INTEGER ) {
				// For INTEGER-stored booleans, "=" compares with 1 or 0 instead of the text form.
				add.append(fieldName);
				add.append(" = ");
				add.append(((B2DataElementBooleanItem)item).getContent() ? "1" : "0");
			} else if( operand.trim().equals("like") && (item instanceof B2DataElementStringItem || item instanceof B2DataElementKeyItem) ) {
				// An explicit like operand uses the lower-cased value as the pattern without
				// adding wildcards. Only the non-union form also lower-cases the column.
				if ( unionExtensions ) {
					add.append(fieldName);
					add.append(" like '");
					add.append(s.trim().toLowerCase());
					add.append("'");
				} else {
					add.append("LOWER(");
					add.append(fieldName);
					add.append(") like '");
					add.append(s.trim().toLowerCase());
					add.append("'");
				}
			} else {
				// All other cases quote the escaped value padded to field, for example "col>'abc'"
				// for operand ">".
				add.append(fieldName);
				add.append(operand.trim());
				add.append("'");
				add.append(B2Convert.fill(s, field));
				add.append("'");
			}
		}
		if ( add.length() > 0 ) {
			// An empty buffer means this is the first condition, so the caller must pass an empty
			// buffer to get the where keyword.
			if ( buffer.length() == 0 ) {
				buffer.append("where ");
				buffer.append(add);
				buffer.append(" ");
			} else {
				buffer.append(logic);
				buffer.append(" ");
				buffer.append(add);
				buffer.append(" ");
			}
		}
    }

    /**
     * Builds both instances from their URLs and collects the source's table names in lower case.
     * It then copies those of the target's tables that also exist in the source. The source
     * instance is shut down here and again inside the overload below.
     */
    public static void copyDatabase(String sourceUrl, String targetUrl, String check) {
        AbstractSql sql1   = getSQLClass(sourceUrl);
        AbstractSql sql2   = getSQLClass(targetUrl);
        ArrayList<String> al = new ArrayList<String>();
        ResultSet rs = null;
        try {
            // The version check runs here, so the overload gets null and does not repeat it.
            if ( check != null && check.length() > 0 ) {
                sql1.checkDBVersion(check);
                sql2.checkDBVersion(check);
            }
            DatabaseMetaData dbmd = sql1.getDatabaseMetaData();
            try {
                // Only objects of type TABLE are listed, so views and system tables are not
                // copied.
                rs = dbmd.getTables(null, null, null, new String[]{"TABLE"});
                while (rs.next()) {
                    al.add(rs.getString("TABLE_NAME").toLowerCase());
                }
            } finally {
                // The metadata connection is given back to the source pool even when listing
                // fails.
                sql1.releaseConnection(dbmd.getConnection());
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                  rs.close();
                } catch (Exception e) {
                    B2Protocol.getInstance().severe(e.getMessage());
                }
            }
            sql1.shutdown();
        }
        copyDatabase(sql1, sql2, null, al);
    }

    /**
     * Goes through the target's tables and copies each one whose lower-cased name is in al; a null
     * al copies every target table. Errors are logged, and both instances are shut down at the
     * end.
     */
    public static void copyDatabase(AbstractSql sql1, AbstractSql sql2, String check, ArrayList<String> al) {
        ResultSet rs = null;
        try {
            if ( check != null && check.length() > 0 ) {
                sql1.checkDBVersion(check);
                sql2.checkDBVersion(check);
            }
            DatabaseMetaData dbmd = sql2.getDatabaseMetaData();
            try {
                rs = dbmd.getTables(null, null, null, new String[]{"TABLE"});
                while (rs.next()) {
                    String    tab = rs.getString("TABLE_NAME"); 
                    // Target table names drive the copy, and the source table is read under the
                    // same name.
                    if ( al == null || al.contains(tab.toLowerCase()) ) {
                        copyTable(sql1, sql2, tab, tab);
                    }
                }
            } finally {
            	sql2.releaseConnection(dbmd.getConnection());
        	}
        } catch (Exception e) {
            B2Protocol.getInstance().severe(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                  rs.close();
                } catch (Exception e) {
                    B2Protocol.getInstance().severe(e.getMessage());
                }
            }
            sql1.shutdown();
            sql2.shutdown();
        }
    }

	/**
	 * Empties targetTable, then inserts every source row, one statement per row and without a
	 * transaction. The number logged at the end counts successful inserts, kept in duplicate.
	 */
	public static void copyTable(AbstractSql sql1, AbstractSql sql2, String sourceTable, String targetTable) {
	    ResultSet rs1 = null;
	    ResultSet rs2 = null;
	    int           duplicate = 0;
		try {
		    B2Protocol.getInstance().warning("Lösche Inhalt der Tabelle "+targetTable);
		    // A failed delete is only logged when it is a SQLException, so a missing target table
		    // does not stop the copy attempt. Other exceptions reach the outer catch.
		    try {
		        sql2.executeUpdate("delete from "+targetTable, null);
		    } catch (Exception e) {
		        // nur SQL-Fehler werden protokolliert
		        if ( !(e instanceof SQLException) )
		            throw e;
	            B2Protocol.getInstance().severe(e.getMessage());
		    }
	        B2Protocol.getInstance().warning("Kopiere Tabelle "+sourceTable+" nach "+targetTable);
	        // The target's column names are read once, trimmed and upper-cased, to decide which
	        // source columns can be copied. This result set stays open until the finally block.
	        rs2 = sql2.executeQuery("select * from "+targetTable, null);
	        ResultSetMetaData rsmd2 = rs2.getMetaData();
	        ArrayList<String>       metaList2 = new ArrayList<String>();
	        for (int i=1; i<=rsmd2.getColumnCount(); i++) {
	            metaList2.add(rsmd2.getColumnName(i).trim().toUpperCase());
	        }
            // Both result sets are tracked per thread by their instances and must be closed
            // through the matching instance, as the finally block does.
            rs1 = sql1.executeQuery("select * from "+sourceTable, null);
	        ResultSetMetaData rsmd1 = rs1.getMetaData();
	        while (rs1.next()) {
	            StringBuffer cmd = new StringBuffer();
	            StringBuffer fld = new StringBuffer();
	            ArrayList<Object> obj = new ArrayList<Object>();
		    	for (int i=1; i<=rsmd1.getColumnCount(); i++) {
		    	    String name = rsmd1.getColumnName(i);
		    	    // Source columns missing in the target are skipped. For example, source A,B,C
		    	    // against target A,C gives "insert into t(A,C) VALUES(?,?)".
		    	    if ( metaList2.indexOf(name.trim().toUpperCase()) > -1 ) {
		    	        obj.add(rs1.getObject(i));
		    	        cmd.append("?");
		    	        cmd.append(",");
		                fld.append(name);
		                fld.append(",");
		    	    }
		    	}
		    	try {
			    	// substring drops the trailing comma from the column and placeholder lists.
			    	sql2.executeUpdate("insert into "+targetTable+"("+fld.substring(0,fld.length()-1)+") VALUES("+cmd.substring(0,cmd.length()-1)+")", obj.toArray(new Object[0]));
			    	duplicate++;
		    	} catch (Exception e) {
		    	    // nur SQL-Fehler werden protokolliert
		    	    if ( !(e instanceof SQLException) )
		    	        throw e;
		            // A row that fails with SQLException, such as a duplicate key, is logged and
		            // skipped, and the loop continues with the next row.
		            B2Protocol.getInstance().severe(e.getMessage());
                }
	        }
		} catch (Exception e) {
		    B2Protocol.getInstance().severe(e.toString());
	        B2Protocol.getInstance().error(e);
	    } finally {
	        if ( rs1 != null ) try { sql1.close(rs1); } catch (Exception e) { B2Protocol.getInstance().severe(e.getMessage()); } 
	        if ( rs2 != null ) try { sql2.close(rs2); } catch (Exception e) { B2Protocol.getInstance().severe(e.getMessage()); }
		    B2Protocol.getInstance().warning(duplicate + " Sätze kopiert");
	    }
	}

	/**
	 * <p>FEATURES</p>
	 * <ul>
	 * <li>DEFAULT
	 * <li>RUN
	 * <li>NOOPERATION
	 * <li>RESETDEFAULT
	 * <li>SetVersion
	 * </ul>
	 * 
	 * @param is
	 * @param version
	 * @throws SQLException
	 * @throws IOException
	 */
    private Map<Object, Throwable> execSqlRes(InputStream is, 
    		                                      int version, 
    		                                      String tableName, 
    		                                      String key, 
    		                                      Object env) throws DatabaseException, IOException, SQLException {
        // Runs a migration script line by line against the current version and returns the error
        // maps collected from RUN classes. Lines have the form "[N:]command", and blank lines and
        // lines starting with "#" are ignored. A line runs when version is 0, when version is
        // below its N, or when it has no prefix. version is -1 on a fresh database, so every line
        // runs then.
        Map<Object, Throwable> map = new LinkedHashMap<Object, Throwable>();
        BufferedReader  br  = null;
        int         oldversion  = 0;
        // One connection serves all script statements and is released in the outer finally.
        // Statements run on it directly, so each takes effect on its own, without a transaction.
        Connection connection = getConnection();
        try {
            String	   stmt        = null;
        
            // Uses the platform default charset to read the script.
            br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
            String      line        = br.readLine();
            int         versionmax  = 0;
            boolean     dodefault   = true;
            
            while (line != null) {
              /*
               * "Leerzeilen" oder "#"-Kommentar an erster Stelle überspringen
               */
              if ( line.trim().length() > 0 ) {
                if ( !line.startsWith("#") ) {
                    try {
                        // A line without a colon keeps the N of the last prefixed line in
                        // oldversion. The final check at the end compares version against the last
                        // N seen.
                        int ix = line.indexOf(":");
                        if (ix != -1) {
                            oldversion = Integer.valueOf(line.substring(0, ix));
                        }
                        // Lines with N equal to the stored version are skipped. For example, with
                        // version 5, a line "5:..." is skipped and "6:..." runs.
                        if ( version == 0 || version < oldversion || ix == -1 ) {
                            // versionmax is the highest N among executed lines and is what gets
                            // written to the version table after each line.
                            versionmax = Math.max(versionmax, oldversion);
                            String cmd = line.substring(ix+1);
                            // "RUN class" loads the class and calls its static
                            // execute(AbstractSql, Object) with this and env. If that method does
                            // not exist it calls execute(AbstractSql); a returned Map is merged
                            // into the result.
                            if ( cmd.startsWith("RUN ") ) {
                               /*
                                * RUN Command
                                */
                               String className = null;
                               try {
                                   className = cmd.substring(4).trim();
                                   B2Protocol.getInstance().warning("RUN: " + className);
                                   Class<?> clazz = Class.forName(className);
                                   Object  result = clazz;
                                   try {
                                       result = clazz.getMethod("execute", AbstractSql.class, Object.class).invoke(null, this, env);
                                   } catch (NoSuchMethodException e) {
                                	   		result = clazz.getMethod("execute", AbstractSql.class).invoke(null, this);
                                   }
                                   if ( result instanceof Map ) {
                                	   map.putAll((Map<Object, Throwable>) result);
                                   }
                               } catch (java.lang.reflect.InvocationTargetException e) {
                                   // The real exception from the invoked method becomes the cause,
                                   // so its message reaches the log instead of the reflection
                                   // wrapper's.
                                   throw new DatabaseException("Fehler bei der Datenbank-Konvertierung ["+className+"]: "+e.getTargetException().getMessage(), e.getTargetException());
                               } catch (Exception e) {
                                   throw new DatabaseException("Fehler bei der Datenbank-Konvertierung ["+className+"]: "+e.getMessage(), e);
                               }
                            } else
                               if ( cmd.startsWith("SETVERSION") ) {
                                    // "SETVERSION=n" replaces version for all later line checks
                                    // and writes n to the version table, inserting a row when the
                                    // update touched none.
                                    cmd = cmd.trim();
                                    int iy = cmd.indexOf("=");
                                    if (iy != -1) {
                                        version = Integer.valueOf(cmd.substring(iy+1,cmd.length()));
                                        stmt = null;
                                        Statement statement = connection.createStatement(); 
                                        try {
                                            if (statement.executeUpdate("update "+tableName+" set "+key+"="+version) == 0)
                                                statement.execute("INSERT INTO "+tableName+" ("+key+") VALUES("+version+")");
                               		    } finally {
                               			    statement.close();
                               		    }
                                    }
                               } else
                                   if ( cmd.startsWith("RESETDEFAULT") ) {
                                       // Re-enables DEFAULT lines after a type-specific line has
                                       // switched them off.
                                       dodefault = true;
	                               } else {
                                       // Otherwise the line is "type=STATEMENT", and ix2 is where
                                       // the first known keyword begins after its "=". A line
                                       // without any of these keywords falls to the else branch
                                       // and runs whole, for every type.
                                       int ix2 = cmd.indexOf("=CREATE");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=ALTER");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=RENAME");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=EXEC");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=DROP");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=CALL");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=SET");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=NOOPERATION");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=INSERT");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=UPDATE");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=SELECT");
                                       if ( ix2 == -1 )
                                           ix2 = cmd.indexOf("=IF");
                                       if ( ix2 != -1 ) {
                                           String dbtype = cmd.substring(0,ix2);
                                           // A line for the current type always runs and
                                           // suppresses the following DEFAULT lines until
                                           // RESETDEFAULT. For example "MySql=ALTER ..." followed
                                           // by "DEFAULT=ALTER ..." runs only the first on MySql,
                                           // and only the second on Oracle. Type-specific lines
                                           // therefore have to come before their DEFAULT line.
                                           if ( ((dbtype.equalsIgnoreCase("DEFAULT") && dodefault)) || getDataBaseType().equalsIgnoreCase(dbtype) ) {
                                               if ( getDataBaseType().equalsIgnoreCase(dbtype) )
                                                   dodefault = false;
                                               stmt = cmd.substring(ix2+1, cmd.length());
                                               // "NOOPERATION" executes nothing, but on a type
                                               // match it still suppresses the DEFAULT line that
                                               // follows.
                                               if (stmt.trim().length() != 0 && !stmt.trim().equals("NOOPERATION")) {
                                               	   Statement statement = connection.createStatement();
                                                   B2Protocol.getInstance().warning("SQL: "+stmt);
                                                   try {
                                                	   stmt = convertSqlType(getDataBaseType(), stmt);
                                                       // A CREATE with a BUSINESS KEY clause becomes two
                                                       // statements: the table with a generated id primary
                                                       // key, then a unique index over the business key
                                                       // fields.
                                                       if(stmt.contains("CREATE") && stmt.contains("BUSINESS KEY")) {
                                                           statement.execute(createCreateTableCmd(getDataBaseType(),stmt));
                                                           statement.execute(createCreateUniqueKeyCmd(stmt));
                                                        } else {
                                                            statement.execute(stmt);
                                                        }
                                                   } finally {
                                                 	   statement.close();
                                                   }
                                                   // After an ALTER TABLE the same DB2 reorganization
                                                   // check as in executeUpdate runs; it uses its own
                                                   // connections.
                                                   int pos = stmt.indexOf("ALTER TABLE ");
                                                   if ( pos != -1 )
                                                        db2CheckReorgPending(stmt.substring(pos+12, stmt.indexOf(' ', pos+12)));
                                               }
                                           }
	                                   }
                                       else {
                                    	   	   // Keyword-less lines run here regardless of type or
                                    	   	   // DEFAULT state, after the same type conversion and
                                    	   	   // business-key handling as above.
                                    	   	   Statement statement = connection.createStatement();
                                           stmt = cmd.substring(ix2+1, cmd.length());
                                           B2Protocol.getInstance().warning("SQL: "+stmt);
                                           try {
                                                stmt = convertSqlType(getDataBaseType(), stmt);
                                        	   	if(stmt.contains("CREATE") && stmt.contains("BUSINESS KEY")) {
                                        	   		statement.execute(createCreateTableCmd(getDataBaseType(),stmt));
                                        	   		statement.execute(createCreateUniqueKeyCmd(stmt));
                                        	   	} else {
                                                    statement.execute(stmt);
                                                }
                                           } finally {
                                        	   statement.close();
                                           }
                                          int pos = stmt.indexOf("ALTER TABLE ");
                                          if ( pos != -1 )
                                               db2CheckReorgPending(stmt.substring(pos+12, stmt.indexOf(' ', pos+12)));
                                   }                               	   
                               }
                            // Versionsstand nach jedem ausgeführten Kommando fortschreiben
                            if ( versionmax > 0 ) {
                                // The reached version is saved after every executed line, so a
                                // later failure leaves the database at the last completed version.
                                // A missing version table is only logged.
                                Statement statement = connection.createStatement();
                                try {
                                    statement.execute("update "+tableName+" set "+key+"="+versionmax);
                                } catch (SQLException e) {
                                    if ( !isTableNotExistingException(e, tableName) )
                                        throw e;
                                    B2Protocol.getInstance().severe("Tabelle "+tableName+" nicht vorhanden.");
                                } finally {
                                    statement.close();
                                }
                            }
                        }
                    } catch (Throwable t) {
                    	// Reflection wrappers are unwrapped to their root cause so the log shows
                    	// the real error.
                    	if ( t instanceof java.lang.reflect.InvocationTargetException ) {
                    		t = ((java.lang.reflect.InvocationTargetException) t).getTargetException();
                    		if ( t != null )
                    			t = B2Utils.getCause(t);
                    	}
                    		B2Protocol.getInstance().severe("----------------------------------------------------------------------------------");
	            		     B2Protocol.getInstance().severe("Datenbank-Konvertierung von Version "+version+" nach Version "+versionmax+" fehlgeschlagen.");
	            		     B2Protocol.getInstance().severe("----------------------------------------------------------------------------------");
	            		     B2Protocol.getInstance().severe(line);
	            		     B2Protocol.getInstance().severe(t.getMessage());
	            		     B2Protocol.getInstance().error(t);
	            		     // The stored version is set back to versionmax-1, so the failing
	            		     // version runs again on the next check. For example, a failure in a
	            		     // line for 7 stores 6. The failure is then thrown as
	            		     // DatabaseException.
	            		     if ( versionmax > 0 ) {
	            		    	 Statement statement = connection.createStatement();
	            		    	 try {
	            		    		 try {
	            		    			 statement.execute("update "+tableName+" set "+key+"="+(versionmax-1));
	            		    		 } catch (SQLException t2) {
	            		    			 B2Protocol.getInstance().error(t2);
	            		    		 }
	            		    	 } finally {
	            		    		 statement.close();
	            		    	 }
	            		     }
	            		     throw new DatabaseException("Datenbank-Konvertierung von Version "+version+" nach Version "+versionmax+" fehlgeschlagen.\n\n"+t.getMessage(), t);
                    }
                    // Every path through a non-comment line ends with reading the next line,
                    // whichever branch ran.
                    line = br.readLine();
                } else
	                 line = br.readLine();
              } else
	              line = br.readLine();
            }
            // Logs a summary only when versioned lines actually raised the version.
            if ( version < versionmax ) {
                B2Protocol.getInstance().severe("--------------------------------------------------------------------------------");
                B2Protocol.getInstance().severe("Datenbank-Konvertierung von Version "+version+" nach Version "+versionmax+" durchgeführt.");
                B2Protocol.getInstance().severe("--------------------------------------------------------------------------------");
            }
        } finally {
        	try {
        		br.close();
        	} finally {
        		// The connection is released even if closing the reader fails.
        		releaseConnection(connection);
        	}
        }
        // A stored version above the script's last N means the database is newer than the
        // application, so DatabaseException is thrown even though the script ran without errors.
        if ( version > oldversion )
        	throw new DatabaseException("Unterschiedliche Versionen von Datenbank ("+version+") und Applikation ("+oldversion+")");
        return map;
    }

    /**
     * Adds a generated id column and turns the BUSINESS KEY clause into PRIMARY KEY(id). For
     * MySql, "CREATE TABLE t (a int, b int, BUSINESS KEY (a, b))" becomes "CREATE TABLE t (id
     * bigint auto_increment, a int, b int, PRIMARY KEY(id))". Types without an id definition get
     * sql back unchanged.
     */
    public static String createCreateTableCmd(String dbType, String sql) {
    	String bk = "";
    	if ( dbType.equals("Oracle") ) {
    		bk = "id number generated by default on null as identity";
		} else if ( dbType.equals("MSSql") ) {
			bk = "id bigint identity(1,1)";
		} else if ( dbType.equals("Derby") ) {
			bk = "id bigint generated by default as identity";
		} else if ( dbType.equals("MySql") || dbType.equals("MariaDB") ) {
			bk = "id bigint auto_increment";
		} else  if ( dbType.equals("SQLite") ) {
			bk = "id integer";
		} else {
			return sql;
		}
		Matcher m = pTable.matcher(sql);
		if ( m.find() ) {
			// The id column goes right after the opening parenthesis, ahead of all other columns.
			sql = sql.substring(0,m.end(1))+bk+", "+sql.substring(m.end(1));
		} else
			throw new RuntimeException("Syntax-Fehler bei Create Table mit Business-Key: "+sql);
		m = pKey.matcher(sql);
		if ( m.find() ) {
		    // Everything from the whitespace before BUSINESS KEY to the end is replaced, so any
		    // text after the clause is dropped.
		    sql = sql.substring(0,m.start())+" PRIMARY KEY(id))";
		}
        B2Protocol.getInstance().info(sql);
		return sql;
	}

	/**
	 * Returns the business key columns, such as "a, b", or "" when there is no clause.
	 */
	private static String getBusinessKeyFields(String sql) {
		Matcher m = pKey.matcher(sql);
		if ( m.find() ) {
			return m.group(2);
		}
		return "";
	}

	/**
	 * Builds the unique index for the business key, named after the table. "CREATE TABLE t (...
	 * BUSINESS KEY (a, b))" gives "CREATE UNIQUE INDEX t_uidx ON t(a, b)". Without a matching
	 * CREATE TABLE head it throws RuntimeException.
	 */
	public static String createCreateUniqueKeyCmd(String sql) {
		Matcher m = pTable.matcher(sql);
		if ( m.find() ) {
			sql = "CREATE UNIQUE INDEX "+m.group(3)+"_uidx ON "+m.group(3)+"("+getBusinessKeyFields(sql)+")";
		} else
			throw new RuntimeException("Syntax-Fehler bei Create Unique Index mit Business-Key: "+sql);
        B2Protocol.getInstance().info(sql);
        return sql;
	}

	/**
	 * file is a directory: "/create.sql" is appended, and the version is kept in
	 * btfsystem.dbversion.
	 */
	@Deprecated
	public Map<Object, Throwable>       checkDBVersion(String file) throws DatabaseException {
    	return checkDBVersion(file + "/create.sql", "btfsystem", "dbversion", null);
    }

	@Deprecated
	public Map<Object, Throwable>                   checkDBVersion(String file, Object env) throws DatabaseException {
    	return checkDBVersion(file + "/create.sql", "btfsystem", "dbversion", env);
    }

    /**
     * Looks for file as a resource relative to the runtime class first, then on the file system. A
     * missing file surfaces as RuntimeException wrapping the IOException.
     */
    public Map<Object, Throwable>                  checkDBVersion(String file, String tableName, String key, Object env) throws DatabaseException {
    	try {
    		InputStream    is = getClass().getResourceAsStream(file);
    		if ( is == null ) {
    			is = new FileInputStream(file);
    		}
    		try {
    			return checkDBVersion(is, tableName, key, env);
    		} finally {
    			is.close();
    		}
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Reads the script from the given stream and keeps the version in btfsystem.dbversion.
     */
    @Deprecated
    public Map<Object, Throwable>                   checkDBVersion(InputStream is, Object env) throws DatabaseException {
    	return checkDBVersion(is, "btfsystem", "dbversion", env);
    }

    /**
     * Serialized per runtime class, so two instances of the same subclass do not migrate at the
     * same time. It reads the stored version and hands the script to execSqlRes.
     */
    public Map<Object, Throwable>                  checkDBVersion(InputStream is, String tableName, String key, Object env) throws DatabaseException {
        synchronized (getClass()) {
            int     currentDBVersion = 0;
            ResultSet rs = null;
            try {
                try {
                    // An empty version table leaves currentDBVersion at 0, which execSqlRes treats
                    // as "run every versioned line".
                    rs = executeQuery("select "+key+" from "+tableName, null);
                    if (rs.next())
						currentDBVersion = rs.getInt(key);
				}
				catch (SQLException e) {
					// A missing version table means a new database; -1 makes every versioned line
					// run.
					if (isTableNotExistingException(e, tableName))
		            	/*
		            	 * bootstrapping mode
		            	 * => initial startup
		            	 */
		                currentDBVersion = -1;
					else
						throw e;
				} finally {
					if ( rs != null )
						close(rs); 
				}
                return execSqlRes(is, currentDBVersion, tableName, key, env);
            } catch (DatabaseException e) {
                throw e;
            } catch (Throwable e) {
                // Anything other than DatabaseException is wrapped, keeping the original as the
                // cause.
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

    /**
     * Recognizes a missing table from a set of error codes and SQLStates, or from the Android
     * SQLite message text. Only that message check uses tableName.
     */
    public boolean isTableNotExistingException(SQLException e, String tableName) {
        return e.getErrorCode()==-204 // DB2 Table not found
                 || e.getErrorCode()==-206
                 || e.getErrorCode()==942
                 || e.getErrorCode()==17002
                 || e.getErrorCode()==30000
				 || e.getErrorCode()==-5501
                 || e.getErrorCode()==1
                 || (e.getSQLState()!=null && (e.getSQLState().equals("S0002") 
                                               || e.getSQLState().equals("42S02")
                                               || e.getSQLState().equals("42P01") 
                                               || e.getSQLState().equals("42X05")))
                 || e.getMessage().contains("android.database.sqlite.SQLiteException: no such table: "+tableName+" (code 1)");
	}

	/**
     * Prüft die grundlegenden Datenbankfunktionen anhand der Testtabelle checkdb.
     */
    public void checkDBFeatures() {
        // code records the step reached. If a step from 2 to 8 fails, the finally block drops
        // checkdb so a later run can create it again. A failure in step 1 comes before that
        // finally block, so no drop is attempted then.
        int code = 0;
        try {
            B2Protocol.getInstance().severe("Überprüfung der Datenbank");
            code = 1;
            B2Protocol.getInstance().info("Step 1: Create Table");
            try {
                // Creates checkdb as a scratch table; step 9 drops it again.
                executeUpdate("CREATE TABLE checkdb (key1 char(3) not null, key2 char(4) not null, skey1 char(5) not null, daten char(5), PRIMARY KEY  (key1, key2))", null);
            } catch (Exception e) {
                B2Protocol.getInstance().severe("Step 1: Create Table -> fehlgeschlagen. Grund:"+e.getMessage());
                throw e;
            }
            B2Protocol.getInstance().info("Step 1: Create Table -> OK");
          try {
              code = 2;
              B2Protocol.getInstance().info("Step 2: Alter Table");
              try {
                  executeUpdate("ALTER TABLE checkdb ADD daten2 char(5)", null);
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 2: Alter Table -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 2: Alter Table -> OK");
              code = 3;
              B2Protocol.getInstance().info("Step 3: Create Index");
              try {
                  executeUpdate("CREATE INDEX checkdb_idx ON checkdb"+" (key1, key2, skey1)", null);
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 3: Create Index -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 3: Create Index -> OK");
              code = 4;
              B2Protocol.getInstance().info("Step 4: Drop Index");
              try {
                  // DROP INDEX syntax depends on the type: "DROP INDEX name", "DROP INDEX
                  // table.name" for MSSql, or "DROP INDEX name ON table" for the rest.
                  if ( getDataBaseType().equals("Oracle") || getDataBaseType().equals("Derby") || getDataBaseType().equals("HSQLDBSql") || getDataBaseType().equals("PostgreSQL") ||
                          getDataBaseType().equals("DB2") || getDataBaseType().equals("Informix") || getDataBaseType().equals("SQLite") || getDataBaseType().equals("SQLiteForAndroid") ) {
                      executeUpdate("DROP INDEX checkdb_idx", null);
                  }
                  else {
                      if ( getDataBaseType().equals("MSSql") )
                          executeUpdate("DROP INDEX checkdb.checkdb_idx", null);
                      else
                          executeUpdate("DROP INDEX checkdb_idx ON checkdb", null);
                  }
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 4: Drop Index -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 4: Drop Index -> OK");
              code = 5;
              B2Protocol.getInstance().info("Step 5: Insert");
              try {
                  executeUpdate("INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')", null);
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 5: Insert -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 5: Insert -> OK");
              code = 6;
              B2Protocol.getInstance().info("Step 6: Select");
              ResultSet rs = null;
              try {
                  rs = executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[]{"KE1", "KEY2"});
                  try {
                      while ( rs.next() ) {
                          rs.getString(1);
                          rs.getString(2);
                          rs.getString(3);
                          rs.getString(4);
                          rs.getString(5);
                      }
                  } finally {
                      close(rs);
                  }
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 6: Select -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 6: Select -> OK");
              code = 7;
              B2Protocol.getInstance().info("Step 7: Delete");
              try {
                  executeUpdate("DELETE FROM checkdb WHERE key1=? and key2=?", new Object[]{"KE1", "KEY2"});
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 7: Delete -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 7: Delete -> OK");
              code = 8;
              B2Protocol.getInstance().info("Step 8: Transactions");
              try {
                  // Inserts inside a transaction, expects to see the row from the same thread,
                  // rolls back, and then expects the row to be gone.
                  beginTransaction();
                  executeUpdate("INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')", null);
                  try {
                      rs = executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[]{"KE1", "KEY2"});
                      int rowcount = 0;
                      try {
                        while (rs.next()) {
                            rowcount++;
                        }
                        if ( rowcount == 0 )
                            throw new Exception("Veränderte Werte wurden innerhalb einer Transaktion nicht gefunden.");
                      } finally {
                          close(rs);
                      }
                  } finally {
                      // Rollback runs even when the inner select fails, so the thread does not
                      // keep the transaction open.
                      rollback();
                  }
                  rs = executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[]{"KE1", "KEY2"});
                  int rowcount = 0;
                  try {
                    while (rs.next()) {
                        rowcount++;
                    }
                    if ( rowcount > 0 )
                        throw new Exception("Rollback funktioniert nicht.");
                  } finally {
                      close(rs);
                  }
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 8: Transactions -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 8: Transactions -> OK");
              code = 9;
              B2Protocol.getInstance().info("Step 9: Drop Table -> OK");
              try {
                  executeUpdate("DROP TABLE checkdb", null);
              } catch (Exception e) {
                  B2Protocol.getInstance().severe("Step 9: Drop Table -> fehlgeschlagen. Grund:"+e.getMessage());
                  throw e;
              }
              B2Protocol.getInstance().info("Step 9: Drop Table -> OK");
          } catch (RuntimeException e) {
              throw e;
          } catch (Exception e) {
              throw new RuntimeException(e.getMessage(), e);
          } finally {
              // code is 9 only once step 9 has started, so a successful run does not drop the
              // table a second time.
              if ( code < 9 ) {
                  try {
                      executeUpdate("DROP TABLE checkdb", null);
                  } catch (Exception e) {
                      B2Protocol.getInstance().severe("Achtung: Check Tabelle konnte nicht gelöscht werden.");
                  }
              }
          }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns the connection's catalog when the driver calls catalogs "database" or "catalog",
     * otherwise null. The metadata connection is released in the finally block.
     */
    public String getCatalog() throws SQLException {
        DatabaseMetaData dbmd = getDatabaseMetaData();
        try {
            String catalogTerm = dbmd.getCatalogTerm();
            if (catalogTerm == null || catalogTerm.isEmpty())
                return null;
            else if ( catalogTerm.equalsIgnoreCase("database") || catalogTerm.equalsIgnoreCase("catalog"))
                return dbmd.getConnection().getCatalog();
            else {
                B2Protocol.getInstance().severe("Unkown Catalog Term: " + catalogTerm);
                return null;
            }
        } finally {
        	releaseConnection(dbmd.getConnection());
    	}
    }

    /**
     * Uses the connection schema when the driver's term is "schema", or the user name when it is
     * "owner"; other terms log an error and return null.
     */
    public String getSchema() throws SQLException {
        DatabaseMetaData dbmd = getDatabaseMetaData();
        try {
            String schemaTerm = dbmd.getSchemaTerm();
            if (schemaTerm == null || schemaTerm.isEmpty())
                return null;
            else if ( schemaTerm.equalsIgnoreCase("schema"))
                return dbmd.getConnection().getSchema();
            else if ( schemaTerm.equalsIgnoreCase("owner"))
                return dbmd.getUserName();
            else {
                B2Protocol.getInstance().severe("Unkown Schema Term: " + schemaTerm);
                return null;
            }
        } finally {
        	releaseConnection(dbmd.getConnection());
    	}
    }

    /**
     * Borrows a connection only to read the URL and releases it again.
     */
    public String getUrl() throws SQLException {
        DatabaseMetaData dbmd = getDatabaseMetaData();
        try {
            return dbmd.getURL();
        } finally {
        	releaseConnection(dbmd.getConnection());
    	}
    }

    /**
     * Lists table names through DatabaseMetaData.getTables; null arguments apply no filter.
     */
    public List<String> getTableNames(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<String> list = new ArrayList<String>();
        DatabaseMetaData dbmd = getDatabaseMetaData();
        try {
            ResultSet rsTable = dbmd.getTables(catalog, schemaPattern, tableNamePattern, types);
            try {
                while (rsTable.next()) {
                    String    tableName = rsTable.getString("TABLE_NAME");
                    list.add(tableName);
                }
            } finally {
                rsTable.close();
            }
        } finally {
        	releaseConnection(dbmd.getConnection());
    	}
    	return list;
    }
    
    /**
     * Returns primary key columns ordered by KEY_SEQ. For example, rows (2,"b") and (1,"a") give
     * ["a","b"]. A repeated KEY_SEQ keeps only the last column read.
     */
    public List<String> getPrimaryKeyColumns(String catalog, String schema, String table) throws SQLException {
        List<String> list = new ArrayList<String>();
        DatabaseMetaData dbmd = getDatabaseMetaData();
    	try {
    	  /*
    	   * sorted by KEY_SEQ => but TreeMap based on short KEY_SEQ
    	   * (when key idx exits)
    	   */
    	  Map<Short, String> _keys = new TreeMap<Short, String>();
		  ResultSet rs = dbmd.getPrimaryKeys(catalog, schema, table);
		  try {
			while (rs.next()) {
				_keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
			
		  } finally {
			  rs.close();
		  }
		  list.addAll(_keys.values());
	  } finally {
		releaseConnection(dbmd.getConnection());
	  }
	  return list;
    }
    
    /**
     * Reads PK_NAME from the first primary key row, or returns null when the table has no primary
     * key.
     */
    public String getPrimaryKeyName(String catalog, String schema, String table) throws SQLException {
        DatabaseMetaData dbmd = getDatabaseMetaData();
    	try {
		  ResultSet rs = dbmd.getPrimaryKeys(catalog, schema, table);
		  try {
			  return rs.next() ? rs.getString("PK_NAME") : null;
		  } finally {
			  rs.close();
		  }
	   } finally {
		 releaseConnection(dbmd.getConnection());
	   }
    }

    /**
     * Lists all indexes, not only unique ones, with approximate statistics allowed. The TreeSet
     * removes the repeats from one row per indexed column and sorts the names, and rows with a
     * null INDEX_NAME are skipped.
     */
    public List<String> getIndexNames(String catalog, String schema, String table) throws SQLException {
        Set<String> list = new TreeSet<String>();
        DatabaseMetaData dbmd = getDatabaseMetaData();
    	try {
		  ResultSet rs = dbmd.getIndexInfo(catalog, schema, table, false, true);
		  try {
			while (rs.next()) {
				String    indexName = rs.getString("INDEX_NAME");
				if (indexName != null) {
					list.add(indexName);
				}
			}
		  } finally {
			rs.close();
		  }
	   } finally {
		releaseConnection(dbmd.getConnection());
	   }
	   return new ArrayList<String>(list);
    }
    
    /**
     * attributeName is a column label of the getColumns result, for example "TYPE_NAME", and is
     * read from the first matching column. SQL errors return null and are logged only at INFO
     * level.
     */
    public String getColumnAttribute(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern, String attributeName) throws SQLException {
        DatabaseMetaData dbmd = getDatabaseMetaData();
    	try {
		  ResultSet rs = dbmd.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
		  try {
			  return rs.next() ? rs.getString(attributeName) : null;
		  } finally {
			  rs.close();
		  }
	   } catch(SQLException e) {
		  if (B2Protocol.getInstance().showLevel(Level.INFO)) {
			  B2Protocol.getInstance().error(e);
		  }
		  return null;
	   } finally {
		releaseConnection(dbmd.getConnection());
	   }
    }
    
    /**
     * The caller owns the borrowed connection and must release it through getConnection() on the
     * returned metadata, as every caller in this class does.
     */
    public DatabaseMetaData getDatabaseMetaData() throws SQLException {
        Connection con = getConnection();
        return con.getMetaData();
    }

	/**
	 * Eventuell wurde zuvor ein ALTER Befehl gesendet.
	 * 
	 * @param table
	 */
	private void db2CheckReorgPending(String table) {
		// Runs only on DB2: it counts reorg-pending entries for the upper-cased table in the
		// current schema and issues a REORG TABLE when there are any. Errors are logged, not
		// thrown, so the preceding ALTER still counts as successful.
		try {
			if ( getDataBaseType().equals("DB2") ) {
				StringBuffer query = new StringBuffer("select count(*) from table(SYSPROC"+".ADMIN_GET_TAB_INFO('");
				query.append(getSchema());
				query.append("','')) where tabname='");
				query.append(table.toUpperCase());
				query.append("' and reorg_pending='Y'");
				ResultSet rs = executeQuery(query.toString(), null);
				try {
					if ( rs.next() ) {
						// count(*) returns a single row; a positive count is what triggers the
						// reorganization.
						int result = rs.getInt(1);
						if ( result > 0 )
							executeUpdate("CALL SYSPROC"+".ADMIN_CMD ('REORG TABLE "+table.toUpperCase()+"')", null);
					}
				} finally {
					close(rs);
				}
			}
		} catch (Exception e) {
			B2Protocol.getInstance().severe("db2CheckReorgPending: "+e.getMessage());
			B2Protocol.getInstance().error(e);
		}
	}

	/**
	 * Always returns dbSchema, which stays null unless something outside this class sets it.
	 */
	public String getDbSchema() {
		return dbSchema;
	}

    /**
     * Autoconvert datatype
     */
    private static String convertSqlType(String dbType, String text) {
        // Rewrites column types in script statements for the target type. MSSql turns blob(n) and
        // clob(n) into varbinary(max) and varchar(max), timestamp into datetime, and MODIFY into
        // ALTER COLUMN. SQLite appends COLLATE RTRIM to every char(n), and Derby and unlisted
        // types get text back unchanged.
        if ( "Oracle".equals(dbType) ) {
            // char(xx) in char xx char umsetzen
            text = text.replaceAll("(?i)((char\\()(\\d+)(\\)))", "$2$3 CHAR)");
            // aber nicht blob(1)
            text = text.replaceAll("\\bblob\\(\\d+\\)", "blob");
            // aber nicht clob(1)
            text = text.replaceAll("\\bclob\\(\\d+\\)", "clob");
            // In the Oracle branch above, "char(10)" becomes "char(10 CHAR)", and "varchar(10)"
            // likewise. The blob, clob, timestamp and bigint rules are case-sensitive, so only
            // lower-case spellings are converted.
            text = text.replaceAll("\\btimestamp\\b", "date");
            text = text.replaceAll("\\bbigint\\b", "number(19)");
        } else if ( "Derby".equals(dbType) ) {
            // keine Konvertierung
        } else if ( "MySql".equals(dbType) || "MariaDB".equals(dbType) ) {
            // Stattdessen TEXT
            text = text.replaceAll("\\bclob\\b", "text");
            // For MySql/MariaDB, \bclob\b also matches inside "clob(100)", which becomes
            // "text(100)"; timestamp becomes datetime.
            text = text.replaceAll("\\btimestamp\\b", "datetime");
        } else if ( "MSSql".equals(dbType)) {
            // aber nicht blob(1)
            text = text.replaceAll("\\bblob\\(\\d+\\)", "varbinary(max)");
            // aber nicht clob(1)
            text = text.replaceAll("\\bclob\\(\\d+\\)", "varchar(max)");
            // Stattdessen datetime
            text = text.replaceAll("\\btimestamp\\b", "datetime");
            // Stattdessen Alter Column
            text = text.replaceAll("\\bMODIFY\\b", "ALTER COLUMN");
        } else if ( "SQLite".equals(dbType)) {
            // SQLite füllt CHAR(n) nicht mit Leerzeichen auf,
            // daher Vergleiche mit RTRIM
            text = text.replaceAll("(?i)(char\\(\\d+)\\)", "$1) COLLATE RTRIM");
            // Stattdessen datetime
            text = text.replaceAll("\\btimestamp\\b", "datetime");
        }
        // The result feeds the business-key check in execSqlRes, so the converted text still has
        // to contain CREATE and BUSINESS KEY for that path.
        return text;
    }
}
