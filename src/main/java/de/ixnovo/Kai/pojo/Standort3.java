/*
 * Maps a room row of table raeume for the annotation-driven database layer: id is an identity
 * primary key, and mandant, buckr, standort1, standort2 and standort3 form five nested secondary
 * keys, each adding one column. Equality and hashing use only these five key fields, so a room
 * read back with its generated id still equals the unsaved object. Building and floor are held as
 * their codes, not as Standort1 or Standort2 objects.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Standort der Ebene 3, der Raum einer Etage (Tabelle raeume).
 */
@Table("raeume")
@AutoProperty
public class Standort3 implements Serializable, Id, MaBu {

	/**
	 * The same key names as in Standort1 and Standort2, so all three tables can be looked up by
	 * the shared prefix columns.
	 */
	public static final String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";
	public static final String SKEY_MANDANT_BUCKR_S1_S2 = "SKEY_MANDANT_BUCKR_S1_S2";
	/**
	 * The full room key; only this class declares it.
	 */
	public static final String SKEY_MANDANT_BUCKR_S1_S2_S3 = "SKEY_MANDANT_BUCKR_S1_S2_S3";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * mandant is in all five keys and buckr in the last four; buckr, standort1, standort2 and
	 * standort3 map to the columns haushalt, gebaeude, etage and raum with VARCHAR lengths 4, 10,
	 * 4 and 6.
	 */
	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_S1, SKEY_MANDANT_BUCKR_S1_S2, SKEY_MANDANT_BUCKR_S1_S2_S3 })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_S1, SKEY_MANDANT_BUCKR_S1_S2, SKEY_MANDANT_BUCKR_S1_S2_S3 })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	@SKey(namen = { SKEY_MANDANT_BUCKR_S1, SKEY_MANDANT_BUCKR_S1_S2, SKEY_MANDANT_BUCKR_S1_S2_S3 })
	@DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
	private String standort1;

	@SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2, SKEY_MANDANT_BUCKR_S1_S2_S3 })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "etage")
	private String standort2;

	/**
	 * Only in the full key, so a room code identifies a room only together with mandant, buckr,
	 * building and floor.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3 })
	@DB(jdbcType = Types.VARCHAR, len = 6, name = "raum")
	private String standort3;

	@DB(jdbcType = Types.VARCHAR, len = 100)
	private String bezeichnung;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String fremdschluessel;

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

	@Override
	public String getBuckr() {
		return buckr;
	}

	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public String getStandort1() {
		return standort1;
	}

	public void setStandort1(String standort1) {
		this.standort1 = standort1;
	}

	public String getStandort2() {
		return standort2;
	}

	public void setStandort2(String standort2) {
		this.standort2 = standort2;
	}

	public String getStandort3() {
		return standort3;
	}

	public void setStandort3(String standort3) {
		this.standort3 = standort3;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	/**
	 * Only the business key counts; id, bezeichnung and fremdschluessel do not.
	 */
	@Override
	public int hashCode() {
		// Uses exactly the five fields compared in equals, so equal rooms always hash alike.
		return Objects.hash(mandant, buckr, standort1, standort2, standort3);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Standort3 other = (Standort3) obj;
		// Rooms with the same standort3 on different floors or in different buildings differ here
		// through standort1 or standort2, and all-null key fields compare equal.
		return Objects.equals(mandant, other.mandant)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(standort1, other.standort1)
				&& Objects.equals(standort2, other.standort2)
				&& Objects.equals(standort3, other.standort3);
	}

	@Override
	public String toString() {
		return "Standort3 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}

}
