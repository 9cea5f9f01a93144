/*
 * Holds database connection settings and lazily creates one shared AbstractSql instance from them.
 * get() resolves the configured class name by reflection and calls its static getInstance. When a
 * script resource, version table and version column are set, it then checks database features,
 * runs the beforeSqlInit hook, compares the schema version and hands the collected errors to
 * afterSqlInit, which throws if any exist. invalidate() shuts the instance down so the next get()
 * builds a new one; both methods are synchronized on the bean.
 */
package de.ixnovo.spring.server;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spring-Bean für die halloSql.
 * 
 *
 */
public abstract class SQLBean
{
   /**
    * Null until the first get() and again after invalidate().
    */
   private AbstractSql sql;
   
   // verbindungsparameter
   private String dbClass;
   private String dbName;
   private String dbUser;
   private String dbPassword;
   private String dbSchema;
   private String dbScriptRes;

   // die dbversion
   private String dbSystemTable;
   private String dbVersionColumn;

   public SQLBean()
   {
      sql = null;
      dbScriptRes = null;
      // Default version table and column. Only the map constructor sets the connection values, so
      // with this constructor alone they stay null.
      dbSystemTable = "btfsystem";
      dbVersionColumn = "dbversion";
   }

   public SQLBean(Map dbConfig)
   {
      this();

      // Missing keys leave the field null; a null dbScriptRes turns off the feature and version
      // checks in get().
      dbClass = (String) dbConfig.get("dbClass");
      dbName = (String) dbConfig.get("dbName");
      dbSchema = (String) dbConfig.get("dbSchema");
      dbUser = (String) dbConfig.get("dbUser");
      dbPassword = (String) dbConfig.get("dbPassword");
      dbScriptRes = (String) dbConfig.get("dbScriptRes");
   }
   
   public Map getDbConfig()
   {
      // Uses the same keys the map constructor reads, so the returned map can build a bean with
      // the same settings.
      Map dbConfig = new HashMap();

      dbConfig.put("dbClass", getDbClass());
      dbConfig.put("dbName", getDbName());
      dbConfig.put("dbSchema", getDbSchema());
      dbConfig.put("dbUser", getDbUser());
      dbConfig.put("dbPassword", getDbPassword());
      dbConfig.put("dbScriptRes", getDbScriptRes());

      return dbConfig;
   }
   
   public String getDbClass()
   {
      return dbClass;
   }

   public String getDbName()
   {
      return dbName;
   }

   public String getDbUser()
   {
      return dbUser;
   }

   public String getDbPassword()
   {
      return dbPassword;
   }

   public String getDbSchema()
   {
      return dbSchema;
   }

   public String getDbScriptRes()
   {
      return dbScriptRes;
   }

   /**
    * Beendet die Datenbank und verwirft die Instanz.
    */
   public synchronized void invalidate()
   {
      if (sql != null)
      {
         // Passes true to shutdown before dropping the reference; a later get() then creates a new
         // instance.
         sql.shutdown(true);
         sql = null;
      }
   }

   /**
    * Die {@link AbstractSql}.
    * 
    * @return die (ggf. neu erzeugte) Datenbank-Instanz
    */
   public synchronized AbstractSql get()
   {
      if (this.sql == null)
      {
         try
         {
            // dbClass is a simple class name in de.ixnovo.halloServer. That class needs a static
            // getInstance taking name, schema, user and password, in this order.
            Method getInstance = Class.forName("de.ixnovo.halloServer." + dbClass).getMethod("getInstance",
                  new Class[] { String.class, String.class, String.class, String.class });
            // dbName is passed directly while the other values go through their getters, so a
            // subclass overriding those getters changes what is passed.
            sql = (AbstractSql) getInstance.invoke(null, new Object[] { dbName, getDbSchema(), getDbUser(), getDbPassword() });
         } catch (ClassNotFoundException e)
         {
            throw new RuntimeException("Datenbank-Klasse " + dbClass + " nicht gefunden.", e);
         } catch (InvocationTargetException e)
         {
            StringBuffer msg = new StringBuffer();
            msg.append("Datenbank-Klasse " + dbClass + " kann nicht geladen werden.");
            Throwable ex = e.getTargetException();
            if (ex == null)
               throw new RuntimeException(msg.toString(), e);
            else
            {
               Throwable cause = ex;
               // Walks to the innermost cause and stops if a throwable is its own cause. Example:
               // a target A caused by B caused by C appends C's message and rethrows with C as the
               // cause.
               while (cause.getCause() != null)
               {
                  if (cause == cause.getCause())
                     break;
                  cause = cause.getCause();
               }
               msg.append(" \n").append(cause.getMessage());
               throw new RuntimeException(msg.toString(), cause);
            }
         }
         catch (Exception e)
         {
            // Covers the remaining failures, such as a missing getInstance method or a result that
            // is not an AbstractSql.
            throw new RuntimeException("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
         }
         
         // Checks run only right after creation. If they throw, sql is already set, so a later
         // get() returns that instance without repeating them.
         if (sql != null && dbScriptRes != null && dbSystemTable != null && dbVersionColumn != null)
         {
            sql.checkDBFeatures();
            Map dbErrors = new LinkedHashMap();
            // A false from beforeSqlInit skips the version check and afterSqlInit, including its
            // error reporting.
            if (beforeSqlInit(sql, dbErrors))
            {
               dbErrors.putAll(checkDBVersion());
               afterSqlInit(sql, dbErrors);
            }
         }
      }
      
      return this.sql;
   }

   /**
    * Um besondere sql-Einträge beim Verbindungsaufbau zu realisieren ...
    * 
    * @param sql die Datenbank-Instanz
    * @param dbErrors gesammelte DB-Fehler
    * @return true, wenn nach dem Verbindungsaufbau noch Dbversion zu prüfen ist
    */
   protected boolean beforeSqlInit(AbstractSql sql, Map dbErrors)
   {
      return true;
   }

   /**
    * Um besondere sql-Einträge beim Verbindungsaufbau zu realisieren ...
    * Wirft eine Exception, wenn DB-Fehler aufgetreten sind.
    */
   protected void afterSqlInit(AbstractSql sql, Map dbErrors)
   {
      // The one-argument hook runs before the error check, so it is called even when errors are
      // then thrown.
      afterSqlInit(sql);
      if (dbErrors != null && !dbErrors.isEmpty())
      {
         StringBuilder msg = new StringBuilder();
         // Each value is read as a Throwable and contributes its message on its own line.
         for (Throwable e : (Collection<Throwable>) dbErrors.values())
            msg.append(e.getMessage()).append("\n");
         throw new RuntimeException(msg.toString());
      }
   }
   
   protected void afterSqlInit(AbstractSql sql)
   {
   }
   
   /**
    * Prüft die Datenbankversion anhand der DB-Skripte.
    * 
    * @return db-fehler
    */
   public Map checkDBVersion()
   {
      Map result = new LinkedHashMap();
      // Returns an empty map when no instance exists yet or the script or version settings are
      // missing.
      if (sql != null && dbScriptRes != null && dbSystemTable != null && dbVersionColumn != null)
         try
         {
            result.putAll(sql.checkDBVersion(dbScriptRes, dbSystemTable, dbVersionColumn, null));
         } catch (DatabaseException e)
         {
            // A DatabaseException is recorded under this key instead of being thrown, so
            // afterSqlInit reports it with the other errors.
            result.put("checkDBVersion", e);
         }
      return result;
   }
}
