/*
 * Entity for a quantity unit scoped by mandant and buckr, annotated for the table mengeneinheit.
 * Its three @SKey names nest: mandant alone, mandant with buckr, and mandant, buckr and einheit
 * together. Equality and hashing use exactly the fields of the widest key, so id and bezeichnung
 * take no part.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("mengeneinheit")
@AutoProperty
public class MengenEinheit implements Serializable, Id, MaBu {

	public static final String SKEY_MANDANT_BUCKR_MENGENEINHEIT = "SKEY_MANDANT_BUCKR_MENGENEINHEIT";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_MENGENEINHEIT })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_MENGENEINHEIT })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	@SKey(namen = SKEY_MANDANT_BUCKR_MENGENEINHEIT)
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String einheit;

	@DB(jdbcType = Types.VARCHAR, len = 100)
	private String bezeichnung;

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

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	/**
	 * Hashes buckr, einheit and mandant in that order; keep it in step with equals, which compares
	 * the same three fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((einheit == null) ? 0 : einheit.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	/**
	 * Example: two units with mandant 001, buckr 0001 and einheit kg are equal even when their ids
	 * and bezeichnung differ. A null field matches only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MengenEinheit other = (MengenEinheit) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (einheit == null) {
			if (other.einheit != null)
				return false;
		} else if (!einheit.equals(other.einheit))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MengenEinheit [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", einheit=" + einheit
				+ ", bezeichnung=" + bezeichnung + "]";
	}

}
