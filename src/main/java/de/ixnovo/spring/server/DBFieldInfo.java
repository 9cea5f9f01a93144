/*
 * Immutable description of one mapped column: its JDBC type, length, Java type, column and Java
 * field names, key flags and an optional value converter, as AnnotationHelper builds it from a
 * field's annotations. The constructor normalizes VARCHAR lengths and instantiates the converter,
 * so a bad converter class fails as soon as field infos are first read.
 */
package de.ixnovo.spring.server;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Protocol;

import java.lang.reflect.InvocationTargetException;
import java.sql.Types;

/**
 * Beschreibt ein Datenbank-Feld und das zugehörige Java-Feld eines Pojos.
 */
public class DBFieldInfo
{
   /**
    * Example: (VARCHAR, 0) is stored as 255, (VARCHAR, 40) stays 40, and any other type given 0
    * keeps 0.
    */
   private final int len;
   private final int scale;
   private final int jdbcType;
   private final Class javaType;
   private final boolean nullValues;
   private final String dbFieldName;
   private final String pojoFieldName;
   private final boolean pKey; //= primary key
   private final boolean sKey; //= secondary key
   private final boolean readOnly;

   /**
    * Position des Feldes im Schlüssel.
    */
   private final int keyPos;

   /**
    * ist technischer Schlüssel
    */
   private final boolean identity;
   
   /**
    * Konverter fuer die Datenbank-Werte.
    */
   private final DBDataConverter converter;

   /**
    * Konstruktor.
    * 
    * @param len
    * @param scale
    * @param jdbcType
    * @param javaType
    * @param nullValues
    * @param dbFieldName
    * @param pojoFieldName
    * @param pKey
    * @param sKey
    * @param readOnly
    * @param keyPos
    * @param identity
    * @param converter
    */
   public DBFieldInfo(int len, int scale, int jdbcType, Class javaType, boolean nullValues, String dbFieldName,
         String pojoFieldName, boolean pKey, boolean sKey, final boolean readOnly, final int keyPos,
         final boolean identity, final Class converter)
   {
      /*
       * varchar ohne Laengenangabe -> Laenge 255
       */
      this.len = jdbcType == Types.VARCHAR && len == 0 ? 255 : len;
      this.scale = scale;
      this.jdbcType = jdbcType;
      this.javaType = javaType;
      this.nullValues = nullValues;
      this.dbFieldName = dbFieldName;
      this.pojoFieldName = pojoFieldName;
      this.pKey = pKey;
      this.sKey = sKey;
      this.readOnly = readOnly;
      this.keyPos = keyPos;
      this.identity = identity;
      
      try
      {
         // DBDataConverter.class itself, like null, means no converter. Any other class is created
         // through its no-argument constructor, one instance per DBFieldInfo.
         if (converter != null && converter != DBDataConverter.class)
            this.converter = (DBDataConverter) converter.getDeclaredConstructor().newInstance();
         else
            this.converter = null;
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
            | NoSuchMethodException | SecurityException e)
      {
         B2Protocol.getInstance().error(e);
         // Reflection failures are logged and rethrown unchecked, so constructing the field info,
         // and with it the annotation lookup, fails.
         throw new RuntimeException(e);
      }
   }

   public int getLen()
   {
      return len;
   }

   public int getJdbcType()
   {
      return jdbcType;
   }

   public Class getJavaType()
   {
      return javaType;
   }


   public boolean getNullValues()
   {
      return nullValues;
   }

   public String getDbFieldName()
   {
      return dbFieldName;
   }

   public String getPojoFieldName()
   {
      return pojoFieldName;
   }

   public boolean isPKey()
   {
      return pKey;
   }

   public boolean isSKey()
   {
      return sKey;
   }

   public boolean isReadOnly()
   {
      return readOnly;
   }

   /**
    * AnnotationHelper passes true here only for a PKey marked identity on a BIGINT column, and
    * counts these to allow at most one per class hierarchy.
    */
   public boolean isIdentity()
   {
      return identity;
   }
   
   /**
    * Null when no converter class was given.
    */
   public DBDataConverter getConverter()
   {
      return converter;
   }
}
