/*
 * Maps one rubrik row keyed by mandant, buckr and the rubrik code, with a description, a position,
 * two Boolean flags and the fsichtbar text. It exposes mandant and buckr through the MaBu
 * interface, and equals and hashCode depend only on the three key fields.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * 
 * Rubrik
 *
 */
@Table("rubrik")
@AutoProperty
public class Rubrik implements Serializable, Id, MaBu {

	/**
	 * Covers mandant, buckr and rubrik; the shorter keys SKEY_MANDANT and SKEY_MANDANT_BUCKR are
	 * written as literals on their fields.
	 */
	public static final String SKEY_MANDANT_BUCKR_RUBRIK = "SKEY_MANDANT_BUCKR_RUBRIK";
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_RUBRIK })
	private String mandant;

	/**
	 * Annotated with the name haushalt, as in Raumliste, although the field and accessors use
	 * buckr.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_RUBRIK })
	private String buckr;

	@DB(jdbcType = Types.VARCHAR, len = 8)
	@SKey(namen = { SKEY_MANDANT_BUCKR_RUBRIK })
	private String rubrik;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String bezeichnung;
	/**
	 * pos is a plain Integer with no key and no check, and it is not part of equals.
	 */
	@DB(jdbcType = Types.INTEGER)
	private Integer pos;
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean bewegung;
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean aenderbar;
	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String fsichtbar;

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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getRubrik() {
		return rubrik;
	}

	public void setRubrik(String rubrik) {
		this.rubrik = rubrik;
	}

	public Integer getPos() {
		return pos;
	}

	public void setPos(Integer pos) {
		this.pos = pos;
	}

	/**
	 * Returns the Boolean wrapper, so the result is null when the value is unset, and unboxing it,
	 * for example in an if, throws NullPointerException.
	 */
	public Boolean isBewegung() {
		return bewegung;
	}

	public void setBewegung(Boolean bewegung) {
		this.bewegung = bewegung;
	}

	public Boolean isAenderbar() {
		return aenderbar;
	}

	public void setAenderbar(Boolean aenderbar) {
		this.aenderbar = aenderbar;
	}

	public String getFsichtbar() {
		return fsichtbar;
	}

	public void setFsichtbar(String fsichtbar) {
		this.fsichtbar = fsichtbar;
	}

	/**
	 * Combines buckr, mandant and rubrik with multiplier 31, counting null as 0; for example, all
	 * three null gives 29791. It uses the same fields as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((rubrik == null) ? 0 : rubrik.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Compares only buckr, mandant and rubrik, so rows that differ in bezeichnung, pos, the
		// flags or id compare equal.
		Rubrik other = (Rubrik) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (rubrik == null) {
			if (other.rubrik != null)
				return false;
		} else if (!rubrik.equals(other.rubrik))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Rubrik [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", rubrik=" + rubrik + ", bezeichnung=" + bezeichnung + ", pos=" + pos
				+ ", bewegung=" + bewegung + ", aenderbar=" + aenderbar + ", fsichtbar=" + fsichtbar + "]";
	}

}
