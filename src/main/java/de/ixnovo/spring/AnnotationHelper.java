/*
 * Reads the DB, PKey, SKey and TKey annotations on a pojo class and its superclasses. Each
 * DB-annotated field becomes one DBFieldInfo. getDbFieldInfos walks up the superclass chain first,
 * so inherited columns come before the class's own. It then filters by the requested column names
 * and the chosen secondary key, and memoizes each result in a static map keyed by class, key and
 * names. getTechKeyName resolves the technical key field along the same chain, with its own cache.
 */
package de.ixnovo.spring;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.TKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hilfsklasse für die Auswertung der DB-Annotationen.
 * 
 *
 */
public abstract class AnnotationHelper
{
   /**
    * Cache key is the class name, then "#" and the secondary key name if given, then "@" and each
    * requested field name. Example: class a.B, secondary key X, fields id and name give
    * "a.B#X@id@name".
    */
   private static final Map dbFieldCache = new HashMap();
   private static final Map dbSKeyNames = new HashMap();
   private static final Map dbTKeyNames = new HashMap();
   
   /**
    * Extrahiert eine {@link Table}-Annotation.
    * 
    * @param field das Feld
    * @return die Annotation oder null
    */
   public static Table getTableAnnotation(AnnotatedElement field)
   {
      Table a = null;
      if (field.isAnnotationPresent(Table.class))
      {
         a = field.getAnnotation(Table.class);
      }
      return a;
   }

   /**
    * Extrahiert die {@link DBFieldInfo}s für die angegebene Pojo-Klasse.
    * 
    * @param clazz eine Pojo-Klasse
    * @param fieldNames Feldnamen, die ausgelesen werden sollen
    * @return Array mit verfügbaren {@link DBFieldInfo}
    */
   public static DBFieldInfo[] getDBAnnotations(Class clazz, String... fieldNames)
   {
      // A null secondary key selects primary key handling: PKey marks are read and SKey marks are
      // ignored.
      return getDBAnnotations2(clazz, null, fieldNames);
   }

   /**
    * Extrahiert die {@link DBFieldInfo}s für die angegebene Pojo-Klasse.
    * 
    * @param clazz eine Pojo-Klasse
    * @param skeyName bestimmter Sekundarschlussel
    * @param fieldNames Feldnamen, die ausgelesen werden sollen
    * @return Array mit den verfuegbaren {@link DBFieldInfo}s
    */
   public static DBFieldInfo[] getDBAnnotations2(Class clazz, String skeyName, String... fieldNames)
   {
      Set v = getDbFieldInfos(clazz, skeyName, fieldNames);
      // toArray fills a new array, so changes to the returned array do not reach the cached set,
      // although the DBFieldInfo objects themselves are shared.
      return (DBFieldInfo[]) v.toArray(new DBFieldInfo[0]);
   }

   private static Set getDbFieldInfos(Class clazz, String skeyName, String... fieldNames)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(clazz.getName());
      if (skeyName != null)
         sb.append("#").append(skeyName);
      boolean tkFound = false;
      if (fieldNames != null)
         for (String fn : fieldNames)
            sb.append("@").append(fn);
      // Example: clazz a.B with fieldNames null or empty gives the key "a.B", so both cases share
      // one cache entry.
      String key = sb.toString();

      // A hit returns the cached set itself, not a copy, so callers of this method must not modify
      // it.
      if (dbFieldCache.containsKey(key))
      {
         return (Set) dbFieldCache.get(key);
      }

      Set v = new LinkedHashSet();

      Class superClazz = clazz.getSuperclass();
      if ( (superClazz != null) && (superClazz != Object.class))
      {
         // The superclass is read with the same secondary key but no field names. Every DB field
         // it declares is included whatever names were requested, and its entries come first in
         // the ordered set.
         Set sf = getDbFieldInfos(superClazz, skeyName);
         v.addAll(sf);
      }

      
      // Null means no filter. Names are compared against the column name (the DB name if set, else
      // the Java field name), not against the Java field name.
      List listFieldNames = fieldNames != null && fieldNames.length > 0 ? Arrays.asList(fieldNames) : null;
      
   
      Field[] fields = clazz.getDeclaredFields();
      for (Field field : fields)
      {
         DB db = null;
         // Fields without DB never produce an entry, even if they carry PKey or SKey; those
         // annotations only set flags on DB fields.
         if (field.isAnnotationPresent(DB.class))
         {
            db = field.getAnnotation(DB.class);
         }

         boolean pKey = false;
         boolean sKey = false;               // nur der aktuelle skey wird beachtet
         boolean readOnly = false;
         int keyPos = 0;
         boolean technicalKey = false;
         // With a secondary key requested, PKey is skipped, so every entry then has pKey false.
         if (skeyName == null && field.isAnnotationPresent(PKey.class))
         {
            PKey pk = field.getAnnotation(PKey.class);
            pKey = true;
            keyPos = pk.keyPos();
            technicalKey = pk.identity();
            // An identity primary key must also be DB-annotated with jdbcType BIGINT; otherwise
            // the whole lookup throws and nothing is cached for this key.
            if (pk.identity())
            {
               if (db != null && db.jdbcType() == Types.BIGINT)
               {
                  technicalKey = true;
               }
               else
               {
                  throw new RuntimeException(clazz.getName() + ": Technischer Schlüssel " + field.getName()
                        + " muss vom SQL-Type BIGINT sein.");
               }
            }
         }
         // alle skeys lesen, nur wanted filtern
         else if (skeyName != null && field.isAnnotationPresent(SKey.class))
         {
            SKey sk = field.getAnnotation(SKey.class);
            // Only fields whose SKey names list contains the requested key become sKey entries;
            // other SKey fields still appear as plain columns with keyPos 0.
            if (Arrays.asList(sk.namen()).contains(skeyName))
            {
               sKey = true;
               keyPos = sk.keyPos();
            }
         }

         if (db != null)
         {
            String name = field.getName();
            if (db.name() != null && !db.name().isEmpty())
               name = db.name();
            readOnly = db.readOnly();
            
            if (listFieldNames == null || listFieldNames.contains(name))
            {
               // A new DBFieldInfo is built on each cache miss. DBFieldInfo keeps Object identity
               // equality, so the set never merges entries and only preserves insertion order.
               DBFieldInfo fi = new DBFieldInfo(db.len(), db.scale(), db.jdbcType(), field.getType(), db.nullValues(),
                     name, field.getName(), pKey, sKey, readOnly, keyPos, technicalKey, db.converter());
               v.add(fi);
            }
         }
      }
      
      // At most one identity field may exist across the class and its superclasses. A second one
      // throws before the result is cached, so later calls fail the same way.
      for (DBFieldInfo fi : (Set<DBFieldInfo>) v)
      {
         if (fi.isIdentity())
            if (tkFound)
               throw new RuntimeException(clazz.getName() + ": Es darf nur ein technischer Schlüssel angegeben werden.");
            else
               tkFound = true;
      }
      dbFieldCache.put(key, v);
      
      return v;
   }
   
   public static String getTechKeyName(Class clazz)
   {
      String key = clazz.getName() + "@TechKeyName";
      
      if (dbTKeyNames.containsKey(key))
         return (String) dbTKeyNames.get(key);
      
      String techKeyName = null;
      Class superClazz = clazz.getSuperclass();
      // A technical key found in a superclass takes precedence, and this class's declared fields
      // are then not searched.
      if ( (superClazz != null) && (superClazz != Object.class))
         techKeyName = getTechKeyName(superClazz);
      
      if (techKeyName == null)
         for (Field field : clazz.getDeclaredFields())
         {
            // normal
            if (field.isAnnotationPresent(TKey.class))
            {
               techKeyName = field.getName();
               break;
            }
            
            // gilt auch
            if (field.isAnnotationPresent(PKey.class))
            {
               PKey pkey = field.getAnnotation(PKey.class);
               if (pkey.identity())
               {
                  techKeyName = field.getName();
                  break;
               }
            }
         }
      
      // Stored even when null, so a class without a technical key is not rescanned.
      dbTKeyNames.put(key, techKeyName);
      
      return techKeyName;
   }
}
