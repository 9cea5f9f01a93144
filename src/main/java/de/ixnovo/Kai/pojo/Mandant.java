/*
 * Entity for one mandant, annotated for the table mandanten with an identity BIGINT id and a
 * three-character mandant code under the SKEY_MANDANT key. It implements MaBu without a buckr: the
 * getter returns null and the setter discards its value. Equality and hashing use only the mandant
 * code. LizenzMandant takes the code and bezeichnung from it.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("mandanten")
@AutoProperty
public class Mandant implements MaBu, Serializable, Id {

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@SKey(namen = SKEY_MANDANT)
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String bezeichnung;

	@DB(jdbcType = Types.CLOB)
	private String beschreibung;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String sperruser;

	@DB(jdbcType = Types.CLOB)
	private String sperrtext;

	@DB(jdbcType = Types.CLOB)
	private String allowedfilepaths;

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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	public String getSperruser() {
		return sperruser;
	}

	public void setSperruser(String sperruser) {
		this.sperruser = sperruser;
	}

	public String getSperrtext() {
		return sperrtext;
	}

	public void setSperrtext(String sperrtext) {
		this.sperrtext = sperrtext;
	}

	public String getAllowedfilepaths() {
		return allowedfilepaths;
	}

	public void setAllowedfilepaths(String allowedfilepaths) {
		this.allowedfilepaths = allowedfilepaths;
	}

	/**
	 * A mandant has no buckr level, so callers going through MaBu always get null here.
	 */
	@Override
	public String getBuckr() {
		return null;
	}

	@Override
	public void setBuckr(String b) {

	}

	/**
	 * Only the mandant code counts, so it must not change while the object sits in a hash-based
	 * collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	/**
	 * Ignores id and every other column. An unsaved Mandant with id null and a stored one, both
	 * with code 001, are equal; two null codes are equal too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Mandant other = (Mandant) obj;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// allowedfilepaths is not printed.
		return "Mandant [id=" + id + ", mandant=" + mandant + ", bezeichnung=" + bezeichnung + ", beschreibung="
				+ beschreibung + ", sperruser=" + sperruser + ", sperrtext=" + sperrtext + "]";
	}

}
