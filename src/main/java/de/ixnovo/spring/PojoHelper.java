package de.ixnovo.spring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.cloner.Cloner;
import org.pojomatic.Pojomatic;
import org.pojomatic.diff.Difference;

/**
 * Hilfsklasse für pojos ...
 * 
 *
 */
public abstract class PojoHelper
{
   private static Pattern namePatter = Pattern.compile("<(.*?)>");
   
   /**
    * Erzeugt einen Clon des übergebenen Objekts.
    * 
    * @param obj
    * @return identische Kopie
    */
   public static Object createPojoClone(Object obj)
   {
      if (obj == null)
         return null;

      Object clone = null;
      try
      {
         // deep clone
         clone = Cloner.deepClone(obj, obj.getClass());
      } catch (Exception e)
      {
         B2Protocol.getInstance().info("createPojoClone(" + obj.getClass() + "): using createPojoCloneBySerialization");
         // The stack trace is logged only at FINE or finer, since lower intValue means more
         // verbose.
         if (B2Protocol.getInstance().getLevel().intValue() <= Level.FINE.intValue())
            B2Protocol.getInstance().error(e);
         clone = createPojoCloneBySerialization(obj);
      }
      
      return clone;
   }

   /**
    * Erzeugt einen Clon des übergebenen Objekts per Serialisierung.
    * 
    * @param obj
    * @return identische Kopie
    */
   public static Object createPojoCloneBySerialization(Object obj)
   {
      // Round trip through Java serialization. Any failure, for example a non-serializable member,
      // is rethrown unchecked.
      Object clone = null;

      try
      {
         // Write the object out to a byte
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         oos.writeObject(obj);

         // Make an input stream from the byte array and read a copy of the object back in.
         ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
         clone = ois.readObject();
      } catch (Exception e)
      {
         throw new RuntimeException(e.getMessage(), e);
      }
      
      return clone;
   }
   
   /**
    * Gibt die Differenzen zwischen Objekt 1 und Objekt 2 zurück.
    * Ist eines der Objekte null, wird es durch eine neue Instanz der Klasse des anderen ersetzt.
    * 
    * @param obj1 Datenbank bzw. das ursprüngliche Objekt
    * @param obj2 GUI bzw. das geänderte Objekt
    * @return LinkedHashMap mit dem Property-Namen als Key und einem Array aus dem Wert von obj1 und dem Wert
    * von obj2; null, wenn beide Objekte null sind, die Objekte nicht vergleichbar sind oder keine Instanz
    * erzeugt werden konnte
    */
   public static Map getDiffs(Object obj1, Object obj2)
   {
      // Returns null when the classes are not comparable, and an empty map when the objects are
      // equal.
      Map result = null;
      
      if (obj1 == null && obj2 == null)
         return null;
      
      try
      {
         // The missing side is created with the no-arg constructor. If that fails, the error is
         // logged and null is returned, not thrown.
         if(obj1 == null) {
            obj1 = obj2.getClass().getDeclaredConstructor().newInstance();
         } else if(obj2 == null) {
            obj2 = obj1.getClass().getDeclaredConstructor().newInstance();
         }
      } catch (Exception e) {
         B2Protocol.getInstance().error(e);
         
         return null;
      }

      if (Pojomatic.areCompatibleForEquals(obj1.getClass(), obj2.getClass()))
      {
         result = new LinkedHashMap();
         for (Difference difference : Pojomatic.diff(obj1, obj2).differences())
         {
            // Index 0 holds the value from obj1 and index 1 the value from obj2.
            result.put(difference.propertyName(), new Object[] { difference.leftValue(), difference.rightValue() });
         }
      }
      
      return result;
   }

   /**
    * Erzeugt einen JSON-String aus dem Objekt
    * 
    * @param object das Object
    * @return JSON-String
    */
   @SneakyThrows
   public static String pojo2json(Object object) throws JsonProcessingException
   {
      // SneakyThrows rethrows Jackson's checked exceptions without declaring them. A new mapper is
      // built on every call.
      ObjectMapper om = new ObjectMapper();
      String json = om.writerWithDefaultPrettyPrinter().writeValueAsString(object);
      return json;
   }

   /**
    * Erzeugt ein Objekt aus dem JSON-String.
    * 
    * @param clazz Ziel-Objekt
    * @param json der JSON-String
    * @return das Objekt
    */
   public static <T> T json2pojo(Class<T> clazz, String json) throws JsonProcessingException
   {
      return (T) json2pojo(clazz, json, null);
   }

   /**
    * Erzeugt ein Objekt aus dem JSON-String.
    * 
    * @param clazz Ziel-Objekt
    * @param json der JSON-String
    * @param toFrom Umwandlung der Eingabe
    * @return das Objekt
    */
   @SneakyThrows
   public static Object json2pojo(Class clazz, String json, Function toFrom)
   {
      // toFrom receives the raw JSON string and must return a String, because its result is cast
      // before parsing.
      if (toFrom != null)
         json = (String) toFrom.apply(json);
      ObjectMapper om = new ObjectMapper();
      return om.readValue(json, clazz);
   }

   /**
    * Entschlüsselt den base64-String und erzeugt daraus das Objekt aus dem JSON.
    * 
    * @param clazz
    * @param s
    * @param function
    * @return das entschluesselte object
    */
   public static Object deserializeJSON2Object(Class clazz, String s, Function function)
   {
      // Reverses serializeObject2JSON: Base64 decode, decrypt, read as UTF-8, trim, optionally
      // transform, then parse. Any failure is wrapped in a RuntimeException.
      try
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] bytes = B2Base64.base64ToByteArray(s);
         B2Utils.decryptStream(new ByteArrayInputStream(bytes), bos);
         return json2pojo(clazz, bos.toString(StandardCharsets.UTF_8.name()).trim(), function);
      } catch (Exception e)
      {
         throw new RuntimeException("PojoHelper.deserializeObjectJackson: " + e.toString(), e);
      }
   }

   /**
    * Serialisiert das übergebene Object und verschluesselt das json.
    * 
    * @param obj
    * @return base64-String des serialisierten Objekts
    */
   public static String serializeObject2JSON(Object obj)
   {
      // A null object yields null, not an encrypted value.
      if (obj == null)
         return null;

      try
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // Serialize
         String json = PojoHelper.pojo2json(obj);
         // und verschlüssele das json
         B2Utils.cryptStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), bos);
         return B2Base64.byteArrayToBase64(bos.toByteArray());
      } catch (Exception e)
      {
         throw new RuntimeException("PojoHelper.serializeObjectJackson: " + e.toString(), e);
      }
   }
}
