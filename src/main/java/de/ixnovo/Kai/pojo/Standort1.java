/*
 * Maps a building row of table gebaeude for the annotation-driven database layer: id is an
 * identity primary key, and mandant, buckr and standort1 form nested secondary keys, each adding
 * one column to the previous. Equality and hashing use only that business key, so a row read back
 * with its generated id still equals the object inserted without one.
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
 * Standort der Ebene 1, das Gebäude (Tabelle gebaeude).
 */
@Table("gebaeude")
@AutoProperty
public class Standort1 implements Serializable, Id, MaBu {

	/**
	 * Names the key of mandant, buckr and standort1; Standort2 and Standort3 declare the same
	 * string and tag their first three columns with it.
	 */
	public static final String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * mandant is in all three keys, buckr in the last two, standort1 only in this class's own key;
	 * the field buckr maps to column haushalt and standort1 to gebaeude.
	 */
	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_S1 })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_S1 })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	@SKey(namen = { SKEY_MANDANT_BUCKR_S1 })
	@DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
	private String standort1;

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
		// Same three fields as equals, so objects that differ only in id, bezeichnung or
		// fremdschluessel collapse to one entry in a HashSet.
		return Objects.hash(mandant, buckr, standort1);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Standort1 other = (Standort1) obj;
		// Objects.equals treats two nulls as equal, so two objects with all key fields null are
		// equal whatever their ids.
		return Objects.equals(mandant, other.mandant)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(standort1, other.standort1);
	}

	@Override
	public String toString() {
		return "Standort1 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}

}
