/*
 * Holds one row of the "tabellen" table and also serves as a node in an in-memory tree of such
 * rows. The annotations map each field to a column, and the @SKey lists place the fields into
 * named secondary keys whose names are repeated as the string constants at the end. Child nodes
 * live in a lazily created, sorted map that is kept out of JSON. equals and hashCode compare only
 * mandant, buckr and key1 to key6, so two instances with the same key path are equal whatever
 * their id, daten or children.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.pojomatic.annotations.AutoProperty;

/**
 * Daten aus der Tabellenverwaltung. Baum
 */
@Table(value = "tabellen")
@AutoProperty
public class Tabelle implements Serializable,Id,MaBu {
	
	/**
	 * Identity primary key stored as BIGINT; it is left out of equals and hashCode, so an unsaved
	 * copy equals a stored one with the same keys.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	
	/**
	 * mandant belongs to every secondary key listed in this class, and it is the only field in
	 * SKEY_MANDANT.
	 */
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2",
	        "SKEY_MANDANT_BUCKR_KEY3", "SKEY_MANDANT_BUCKR_KEY4", "SKEY_MANDANT_BUCKR_KEY5",
	        "SKEY_MANDANT_BUCKR_KEY6", "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;
	
	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	
	@Override
	public String getMandant() {
		return mandant;
	}
	
	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	/**
	 * Stored in the column "haushalt" with length 4; it belongs to every secondary key except
	 * SKEY_MANDANT.
	 */
	@SKey(namen = { "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY3",
	        "SKEY_MANDANT_BUCKR_KEY4", "SKEY_MANDANT_BUCKR_KEY5", "SKEY_MANDANT_BUCKR_KEY6",
	        "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;
	
	@Override
	public String getBuckr() {
		return buckr;
	}
	
	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	/**
	 * Each SKEY_MANDANT_BUCKR_KEYm key covers mandant, buckr and key m up to key6, because keyN is
	 * listed in KEY1 to KEYN; for example SKEY_MANDANT_BUCKR_KEY4 consists of mandant, buckr,
	 * key4, key5 and key6.
	 */
	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key1")
	private String key1;
	
	public String getKey1() {
		return key1;
	}
	
	public void setKey1(String key1) {
		this.key1 = key1;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key2")
	private String key2;
	
	public String getKey2() {
		return key2;
	}
	
	public void setKey2(String key2) {
		this.key2 = key2;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY3",
	        "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key3")
	private String key3;
	
	public String getKey3() {
		return key3;
	}
	
	public void setKey3(String key3) {
		this.key3 = key3;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY3",
	        "SKEY_MANDANT_BUCKR_KEY4", "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key4")
	private String key4;
	
	public String getKey4() {
		return key4;
	}
	
	public void setKey4(String key4) {
		this.key4 = key4;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY3",
	        "SKEY_MANDANT_BUCKR_KEY4", "SKEY_MANDANT_BUCKR_KEY5", "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key5")
	private String key5;
	
	public String getKey5() {
		return key5;
	}
	
	public void setKey5(String key5) {
		this.key5 = key5;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_KEY1", "SKEY_MANDANT_BUCKR_KEY2", "SKEY_MANDANT_BUCKR_KEY3",
	        "SKEY_MANDANT_BUCKR_KEY4", "SKEY_MANDANT_BUCKR_KEY5", "SKEY_MANDANT_BUCKR_KEY6",
	        "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6" })
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key6")
	private String key6;
	
	public String getKey6() {
		return key6;
	}
	
	public void setKey6(String key6) {
		this.key6 = key6;
	}
	
	/**
	 * Payload column with no secondary key; it is not compared by equals or hashCode.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String daten;
	
	public String getDaten() {
		return daten;
	}
	
	public void setDaten(String daten) {
		this.daten = daten;
	}
	
	// Kindknoten im Baum, wird nicht serialisiert
	@JsonIgnore
	private volatile Map<String, Tabelle> childMap;

	/**
	 * Creates the child map on first use; a second put with the same key replaces the earlier
	 * child, and the TreeMap keeps the children ordered by key.
	 */
	public void putChild(String key, Tabelle o) {
		if (childMap == null) {
			childMap = new TreeMap<>();
		}
		childMap.put(key, o);
	}

	/**
	 * Returns null when no child has this key, and still creates the empty map on that first
	 * lookup.
	 */
	public Tabelle getChild(String key) {
		if (childMap == null) {
			childMap = new TreeMap<>();
		}
		return childMap.get(key);
	}

	/**
	 * Returns the live map itself, so changes made by the caller alter this node's children;
	 * iteration runs in ascending key order.
	 */
	@JsonIgnore
	public Map<String, Tabelle> getChildren() {
		if (childMap == null) {
			childMap = new TreeMap<>();
		}
		return childMap;
	}
	
	/**
	 * Mixes the same eight fields that equals compares, in the order buckr, key1 to key6, mandant,
	 * with each null field counting as 0 and the int product allowed to overflow.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((key1 == null) ? 0 : key1.hashCode());
		result = prime * result + ((key2 == null) ? 0 : key2.hashCode());
		result = prime * result + ((key3 == null) ? 0 : key3.hashCode());
		result = prime * result + ((key4 == null) ? 0 : key4.hashCode());
		result = prime * result + ((key5 == null) ? 0 : key5.hashCode());
		result = prime * result + ((key6 == null) ? 0 : key6.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}
	
	/**
	 * Requires the exact same class, so a subclass instance is never equal to a Tabelle; id, daten
	 * and the child map are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tabelle other = (Tabelle) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (key1 == null) {
			if (other.key1 != null)
				return false;
		} else if (!key1.equals(other.key1))
			return false;
		if (key2 == null) {
			if (other.key2 != null)
				return false;
		} else if (!key2.equals(other.key2))
			return false;
		if (key3 == null) {
			if (other.key3 != null)
				return false;
		} else if (!key3.equals(other.key3))
			return false;
		if (key4 == null) {
			if (other.key4 != null)
				return false;
		} else if (!key4.equals(other.key4))
			return false;
		if (key5 == null) {
			if (other.key5 != null)
				return false;
		} else if (!key5.equals(other.key5))
			return false;
		if (key6 == null) {
			if (other.key6 != null)
				return false;
		} else if (!key6.equals(other.key6))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}
	
	/**
	 * Prints every column field but not the child map, so printing a node never walks the tree.
	 */
	@Override
	public String toString() {
		return "Tabellen [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", key1=" + key1 + ", key2=" + key2
		        + ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5 + ", key6=" + key6 + ", daten=" + daten + "]";
	}
	
	public static final String SKEY_MANDANT_BUCKR_KEY1 = "SKEY_MANDANT_BUCKR_KEY1";
	public static final String SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6 = "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6";
	public static final String SKEY_MANDANT_BUCKR_KEY2 = "SKEY_MANDANT_BUCKR_KEY2";
	public static final String SKEY_MANDANT_BUCKR_KEY3 = "SKEY_MANDANT_BUCKR_KEY3";
	public static final String SKEY_MANDANT_BUCKR_KEY4 = "SKEY_MANDANT_BUCKR_KEY4";
	public static final String SKEY_MANDANT_BUCKR_KEY5 = "SKEY_MANDANT_BUCKR_KEY5";
	public static final String SKEY_MANDANT_BUCKR_KEY6 = "SKEY_MANDANT_BUCKR_KEY6";

}
