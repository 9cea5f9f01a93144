/*
 * Entity for an organisational unit inside a mandant and buckr, annotated for the table
 * orgeinheit. It uses the same nested @SKey scheme as MengenEinheit: mandant, then mandant with
 * buckr, then those two plus the orgeinheit code. Equality and hashing follow that widest key and
 * leave id, bezeichnung and fremdschluessel out.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("orgeinheit")
@AutoProperty
public class OrgEinheit implements Serializable, Id, MaBu {

	/**
	 * The constant's name and its string value differ; the annotations store the value
	 * SKEY_MANDANT_BUCKR_ORGEINHEIT.
	 */
	public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	@SKey(namen = SKEY_MANDANT_BUCKR_OE)
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String orgeinheit;

	@DB(jdbcType = Types.VARCHAR, len = 100)
	private String bezeichnung;

	/**
	 * Up to 50 characters; not part of any key or of equality.
	 */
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

	public String getOrgeinheit() {
		return orgeinheit;
	}

	public void setOrgeinheit(String orgeinheit) {
		this.orgeinheit = orgeinheit;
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
	 * The field order buckr, orgeinheit, mandant matches the checks in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((orgeinheit == null) ? 0 : orgeinheit.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	/**
	 * Example: units with mandant 001, buckr 0001 and orgeinheit 10 are equal even if their
	 * fremdschluessel differs. Two null fields also match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OrgEinheit other = (OrgEinheit) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (orgeinheit == null) {
			if (other.orgeinheit != null)
				return false;
		} else if (!orgeinheit.equals(other.orgeinheit))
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
		// Labels the code as Orgeinheit, with a capital O, in the output.
		return "OrgEinheit [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", Orgeinheit=" + orgeinheit
				+ ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}

}
