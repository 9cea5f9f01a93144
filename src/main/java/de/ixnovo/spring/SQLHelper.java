/*
 * Builds select statements from the DB annotations of a pojo class and maps each result row back
 * onto new pojo instances by reflection. selectAll reads the whole table. selectAllSearchKey adds
 * a where clause from the fields of a named search key, taking the values from a sample bean, and
 * selectSearchKey keeps only the first hit. All three end in select, which reads columns by
 * position in the order the column list was built, so the fields, the column list and readValue
 * must stay aligned.
 */
package de.ixnovo.spring;

import de.ixnovo.Annotations.Table;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Liest Pojos über ihre DB-Annotationen ({@link AnnotationHelper}) aus der Datenbank.
 * Fehler der Datenbank werden als {@link SQLRuntimeException} weitergegeben.
 */
public abstract class SQLHelper
{
   /**
    * Liefert alle Zeilen der Tabelle der Pojo-Klasse.
    */
   public static <T> List<T> selectAll(AbstractSql sql, Class<T> clazz)
   {
      DBFieldInfo[] fields = AnnotationHelper.getDBAnnotations(clazz);
      // There is no where clause, so the parameter array is empty.
      return select(sql, clazz, fields, "select " + columns(fields) + " from " + tableName(clazz), new Object[0]);
   }

   /**
    * Liefert das erste Pojo, dessen Suchschlüssel skeyName die Werte des Such-beans hat, oder null.
    */
   public static <T> T selectSearchKey(AbstractSql sql, T bean, String skeyName)
   {
      List<T> list = selectAllSearchKey(sql, bean, skeyName);
      // Reads all matches and returns the first, so which row comes first depends on the order the
      // database returns.
      return list.isEmpty() ? null : list.get(0);
   }

   /**
    * Liefert alle Pojos, deren Suchschlüssel skeyName die Werte des Such-beans hat.
    */
   @SuppressWarnings("unchecked")
   public static <T> List<T> selectAllSearchKey(AbstractSql sql, T bean, String skeyName)
   {
      Class<T> clazz = (Class<T>) bean.getClass();
      // This field list marks which fields belong to the search key, and the same list also drives
      // the select columns.
      DBFieldInfo[] fields = AnnotationHelper.getDBAnnotations2(clazz, skeyName);
      // Schlüsselfelder in der Reihenfolge ihrer Deklaration
      DBFieldInfo[] keys = Arrays.stream(fields).filter(DBFieldInfo::isSKey).toArray(DBFieldInfo[]::new);
      // An unknown key name yields no key fields, which would otherwise give a query with no where
      // clause.
      if (keys.length == 0)
         throw new IllegalArgumentException(clazz.getName() + ": Suchschlüssel " + skeyName + " nicht vorhanden.");

      StringBuilder where = new StringBuilder();
      Object[] params = new Object[keys.length];
      for (int i = 0; i < keys.length; i++)
      {
         where.append(i == 0 ? " where " : " and ").append(keys[i].getDbFieldName()).append("=?");
         Object value = getFieldValue(bean, keys[i]);
         // Values go through the field's converter when one is set, matching the fromDB call in
         // readValue on the way back.
         params[i] = keys[i].getConverter() != null ? keys[i].getConverter().toDB(value) : value;
      }
      return select(sql, clazz, fields, "select " + columns(fields) + " from " + tableName(clazz) + where, params);
   }

   private static String tableName(Class<?> clazz)
   {
      Table table = AnnotationHelper.getTableAnnotation(clazz);
      if (table == null)
         throw new IllegalArgumentException(clazz.getName() + ": keine Table-Annotation.");
      // A non-empty value takes precedence over name.
      return !table.value().isEmpty() ? table.value() : table.name();
   }

   /**
    * Joins the column names with ", ", for example "a, b, c", in the order of fields.
    */
   private static String columns(DBFieldInfo[] fields)
   {
      StringBuilder sb = new StringBuilder();
      for (DBFieldInfo fi : fields)
      {
         if (sb.length() > 0)
            sb.append(", ");
         sb.append(fi.getDbFieldName());
      }
      return sb.toString();
   }

   private static <T> List<T> select(AbstractSql sql, Class<T> clazz, DBFieldInfo[] fields, String query, Object[] params)
   {
      List<T> result = new ArrayList<T>();
      ResultSet rs = null;
      try
      {
         rs = sql.executeQuery(query, params);
         while (rs.next())
         {
            // Each row needs a no-argument constructor; a missing one raises a
            // ReflectiveOperationException, which is rethrown below.
            T pojo = clazz.getDeclaredConstructor().newInstance();
            for (int i = 0; i < fields.length; i++)
               setFieldValue(pojo, fields[i], readValue(rs, i + 1, fields[i]));
            result.add(pojo);
         }
      } catch (SQLException e)
      {
         // Database errors carry the query text.
         throw new SQLRuntimeException(query, e);
      } catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(clazz.getName() + ": " + e.getMessage(), e);
      } finally
      {
         // Closes the result set on both success and error; rs stays null if executeQuery itself
         // failed.
         if (rs != null)
            sql.close(rs);
      }
      return result;
   }

   /**
    * Liest den Spaltenwert passend zum Typ des Pojo-Felds; mit Konverter dessen Ergebnis.
    */
   private static Object readValue(ResultSet rs, int col, DBFieldInfo fi) throws SQLException
   {
      // With a converter, the raw object goes to fromDB, and the type-based reading and the
      // wasNull check below are skipped.
      if (fi.getConverter() != null)
         return fi.getConverter().fromDB(rs.getObject(col));
      Class<?> type = fi.getJavaType();
      Object value;
      if (type == String.class)
         value = rs.getString(col);
      else if (type == Long.class || type == long.class)
         value = rs.getLong(col);
      else if (type == Integer.class || type == int.class)
         value = rs.getInt(col);
      else if (type == Short.class || type == short.class)
         value = rs.getShort(col);
      else if (type == Double.class || type == double.class)
         value = rs.getDouble(col);
      else if (type == BigDecimal.class)
         value = rs.getBigDecimal(col);
      else if (type == java.sql.Timestamp.class || type == java.util.Date.class)
         value = rs.getTimestamp(col);
      else if (type == java.sql.Date.class)
         value = rs.getDate(col);
      else if (type == byte[].class)
         value = rs.getBytes(col);
      else if (type == Boolean.class || type == boolean.class)
      {
         Object o = rs.getObject(col);
         // Booleans may arrive as a Boolean, a number or text: nonzero numbers count as true, as
         // do the texts X or true in any case, or 1; for example, " x " is true after the trim.
         if (o == null || o instanceof Boolean)
            value = o;
         else if (o instanceof Number)
            value = ((Number) o).intValue() != 0;
         else
         {
            String s = o.toString().trim();
            value = s.equalsIgnoreCase("X") || s.equals("1") || s.equalsIgnoreCase("true");
         }
      }
      else if (type.isEnum())
      {
         String s = rs.getString(col);
         // Enum constants are matched by trimmed name; an unknown name throws
         // IllegalArgumentException, which select does not catch.
         value = s == null ? null : enumValue(type, s.trim());
      }
      else
         value = rs.getObject(col);
      // Needed because getLong, getInt and similar getters return 0 or false for NULL; wasNull
      // turns that back into null.
      if (rs.wasNull())
         value = null;
      return value;
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private static Object enumValue(Class type, String s)
   {
      return Enum.valueOf(type, s);
   }

   private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException
   {
      // Searches the class, then its superclasses up to Object, so inherited fields are found;
      // setAccessible allows private ones.
      for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
      {
         try
         {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e)
         {
            // im Superklasse weitersuchen
         }
      }
      throw new NoSuchFieldException(clazz.getName() + "." + name);
   }

   private static Object getFieldValue(Object pojo, DBFieldInfo fi)
   {
      try
      {
         // Reflection errors become an unchecked RuntimeException.
         return findField(pojo.getClass(), fi.getPojoFieldName()).get(pojo);
      } catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(e.getMessage(), e);
      }
   }

   private static void setFieldValue(Object pojo, DBFieldInfo fi, Object value) throws ReflectiveOperationException
   {
      Field f = findField(pojo.getClass(), fi.getPojoFieldName());
      // primitive Felder behalten bei NULL ihren Vorgabewert
      if (value == null && f.getType().isPrimitive())
         return;
      f.set(pojo, value);
   }
}
