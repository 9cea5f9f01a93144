/*
 * Holds one row of the etipos table as a mutable bean whose equality and hash use the six fields
 * tagged with SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS. Four of those fields carry the same
 * names and the same group SKEY_MANDANT_BUCKR_ETITYP_ETILAY as the key fields of EtikettenLayout,
 * and xpos and ypos extend that key. The id and the text-style fields are ignored when comparing.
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

@Table("etipos")
@AutoProperty
public class EtikettenPosition implements Serializable, Id, MaBu {
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY";
	/**
	 * The widest key group; beyond the layout group it adds only xpos and ypos, so two entries
	 * that differ only in their coordinates count as distinct.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS";
	
	/**
	 * The Integer fields may be null; unboxing an unset one to int throws NullPointerException,
	 * and no setter checks a range or sign.
	 */
	@DB(jdbcType = Types.INTEGER)
	private Integer ausrichtung;

	@DB(jdbcType = Types.INTEGER)
	private Integer breite;

	@DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY, SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private String buckr;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY, SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private String etilay;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY, SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private String etityp;

	/**
	 * The Boolean fields are wrappers that start as null, so unset flags must be checked before
	 * unboxing.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean fett;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String formel;

	@DB(jdbcType = Types.INTEGER)
	private Integer groesse;

	/**
	 * Left out of equals and hashCode, so saving an object and getting an id does not change how
	 * it compares.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean kursiv;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY, SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private String mandant;

	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String schrift;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean unterstrichen;

	/**
	 * xpos and ypos are part of the identity, so calling setXpos or setYpos changes which key the
	 * object stands for and its hash.
	 */
	@DB(jdbcType = Types.INTEGER)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private Integer xpos;

	@DB(jdbcType = Types.INTEGER)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	private Integer ypos;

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

	public String getEtityp() {
		return etityp;
	}

	public void setEtityp(String etityp) {
		this.etityp = etityp;
	}

	public String getEtilay() {
		return etilay;
	}

	public void setEtilay(String etilay) {
		this.etilay = etilay;
	}

	public Integer getXpos() {
		return xpos;
	}

	public void setXpos(Integer xpos) {
		this.xpos = xpos;
	}

	public Integer getYpos() {
		return ypos;
	}

	public void setYpos(Integer ypos) {
		this.ypos = ypos;
	}

	public Integer getBreite() {
		return breite;
	}

	public void setBreite(Integer breite) {
		this.breite = breite;
	}

	public Integer getAusrichtung() {
		return ausrichtung;
	}

	public void setAusrichtung(Integer ausrichtung) {
		this.ausrichtung = ausrichtung;
	}

	public String getSchrift() {
		return schrift;
	}

	public void setSchrift(String schrift) {
		this.schrift = schrift;
	}

	public Integer getGroesse() {
		return groesse;
	}

	public void setGroesse(Integer groesse) {
		this.groesse = groesse;
	}

	public Boolean getFett() {
		return fett;
	}

	public void setFett(Boolean fett) {
		this.fett = fett;
	}

	public Boolean getKursiv() {
		return kursiv;
	}

	public void setKursiv(Boolean kursiv) {
		this.kursiv = kursiv;
	}

	public Boolean getUnterstrichen() {
		return unterstrichen;
	}

	public void setUnterstrichen(Boolean unterstrichen) {
		this.unterstrichen = unterstrichen;
	}

	public String getFormel() {
		return formel;
	}

	public void setFormel(String formel) {
		this.formel = formel;
	}

	/**
	 * Objects.hash accepts null fields; the field list must stay in step with equals, and mutating
	 * any of these six while the object sits in a hash-based collection leaves it under the old
	 * hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etilay, etityp, mandant, xpos, ypos);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so a subclass instance never equals a plain EtikettenPosition.
		if (getClass() != obj.getClass()) {
			return false;
		}
		EtikettenPosition other = (EtikettenPosition) obj;
		// Example: same mandant, buckr, etityp and etilay with xpos 10 and ypos 5 against xpos 10
		// and ypos 6 is not equal, while equal coordinates with different schrift or formel values
		// are equal.
		return Objects.equals(buckr, other.buckr) && Objects.equals(etilay, other.etilay)
				&& Objects.equals(etityp, other.etityp) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(xpos, other.xpos) && Objects.equals(ypos, other.ypos);
	}

	@Override
	public String toString() {
		// Prints every field including id and formel as they stand, with null fields shown as
		// "null".
		return "EtikettenPosition [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", etilay=" + etilay + ", xpos=" + xpos + ", ypos=" + ypos + ", breite=" + breite + ", ausrichtung="
				+ ausrichtung + ", schrift=" + schrift + ", groesse=" + groesse + ", fett=" + fett + ", kursiv="
				+ kursiv + ", unterstrichen=" + unterstrichen + ", formel=" + formel + "]";
	}

}
