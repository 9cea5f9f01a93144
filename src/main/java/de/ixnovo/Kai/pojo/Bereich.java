/*
 * Holds one bereich row of an organisational unit as a mutable bean whose database mapping comes
 * from its field annotations: an identity id as primary key and four secondary keys built as
 * nested prefixes of mandant, buckr, orgeinheit and bereich. Equality and hashing use only that
 * business key, so two objects with different ids but the same four key values compare equal.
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
 * Bereich einer Organisationseinheit (Tabelle bereich). Gleichheit über den fachlichen Schlüssel mandant, buckr, orgeinheit und bereich.
 */
@Table("bereich")
@AutoProperty
public class Bereich implements Serializable, Id, MaBu {

	/**
	 * These two key names extend the mandant and mandant-plus-buckr keys from MaBu; each field
	 * lists the key names it belongs to, so orgeinheit sits in the last two keys and bereich only
	 * in the four-part one.
	 */
	public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_OE";
	public static final String SKEY_MANDANT_BUCKR_OE_BE = "SKEY_MANDANT_BUCKR_OE_BE";

	/**
	 * Identity value from the database; it stays out of equals and hashCode, so an unsaved object
	 * with a null id still matches its stored counterpart.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	@SKey(namen = { SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String orgeinheit;

	@SKey(namen = { SKEY_MANDANT_BUCKR_OE_BE })
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String bereich;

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

	public String getOrgeinheit() {
		return orgeinheit;
	}

	public void setOrgeinheit(String orgeinheit) {
		this.orgeinheit = orgeinheit;
	}

	public String getBereich() {
		return bereich;
	}

	public void setBereich(String bereich) {
		this.bereich = bereich;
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
		// Changing any key field through a setter while the object sits in a hash-based set or map
		// changes this value and hides the object from lookup.
		return Objects.hash(mandant, buckr, orgeinheit, bereich);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a Bereich, even with
		// the same key.
		if (getClass() != obj.getClass())
			return false;
		Bereich other = (Bereich) obj;
		return Objects.equals(mandant, other.mandant)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(orgeinheit, other.orgeinheit)
				&& Objects.equals(bereich, other.bereich);
	}

	@Override
	public String toString() {
		return "Bereich [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", orgeinheit=" + orgeinheit + ", bereich=" + bereich + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}

}
