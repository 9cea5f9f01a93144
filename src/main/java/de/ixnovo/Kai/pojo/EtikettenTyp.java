/*
 * Holds one row of the etityp table as a mutable bean of integer settings, a description text and
 * a Boolean flag. Equality and hashing use only mandant, buckr and etityp, the fields tagged with
 * SKEY_MANDANT_BUCKR_ETITYP. EtikettenLayout and EtikettenPosition tag the same three fields with
 * that same group name and add further key fields of their own, so this type's key is the shortest
 * of the three.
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
 * Etikettentypen, die ausgedruckt werden können
 */
@Table("etityp")
@AutoProperty
public class EtikettenTyp implements Serializable, Id, MaBu {
	
	/**
	 * The only group constant here; its value equals its name, while SKEY_MANDANT and
	 * SKEY_MANDANT_BUCKR are written as literals in the annotations below.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";

	/**
	 * The Integer fields are wrappers that may be null; unboxing an unset one throws
	 * NullPointerException, and no setter checks a unit, a range or a sign.
	 */
	@DB(jdbcType = Types.INTEGER)
	private Integer anzahlspalten;

	@DB(jdbcType = Types.INTEGER)
	private Integer anzahlzeilen;

	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP})
	private String buckr;

	@DB(jdbcType = Types.INTEGER)
	private Integer etikettenspaltenabstand;

	@DB(jdbcType = Types.INTEGER)
	private Integer etikettenzeilenabstand;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP})
	private String etityp;

	/**
	 * Left out of equals and hashCode, so two objects with different ids but the same three key
	 * fields are equal.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP})
	private String mandant;

	/**
	 * A length of 1 is declared here, but setPapierausrichtung stores any string as given without
	 * checking its length.
	 */
	@DB(len = 1, jdbcType = Types.VARCHAR)
	private String papierausrichtung;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierbreite;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierhoehe;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierrandlinks;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierrandoben;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierrandrechts;

	@DB(jdbcType = Types.INTEGER)
	private Integer papierrandunten;

	/**
	 * A Boolean wrapper that starts as null, so getVeraenderbar can return null rather than false.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean veraenderbar;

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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Integer getPapierbreite() {
		return papierbreite;
	}

	public void setPapierbreite(Integer papierbreite) {
		this.papierbreite = papierbreite;
	}

	public Integer getPapierhoehe() {
		return papierhoehe;
	}

	public void setPapierhoehe(Integer papierhoehe) {
		this.papierhoehe = papierhoehe;
	}

	public String getPapierausrichtung() {
		return papierausrichtung;
	}

	public void setPapierausrichtung(String papierausrichtung) {
		this.papierausrichtung = papierausrichtung;
	}

	public Integer getPapierrandoben() {
		return papierrandoben;
	}

	public void setPapierrandoben(Integer papierrandoben) {
		this.papierrandoben = papierrandoben;
	}

	public Integer getPapierrandunten() {
		return papierrandunten;
	}

	public void setPapierrandunten(Integer papierrandunten) {
		this.papierrandunten = papierrandunten;
	}

	public Integer getPapierrandlinks() {
		return papierrandlinks;
	}

	public void setPapierrandlinks(Integer papierrandlinks) {
		this.papierrandlinks = papierrandlinks;
	}

	public Integer getPapierrandrechts() {
		return papierrandrechts;
	}

	public void setPapierrandrechts(Integer papierrandrechts) {
		this.papierrandrechts = papierrandrechts;
	}

	public Integer getAnzahlspalten() {
		return anzahlspalten;
	}

	public void setAnzahlspalten(Integer anzahlspalten) {
		this.anzahlspalten = anzahlspalten;
	}

	public Integer getAnzahlzeilen() {
		return anzahlzeilen;
	}

	public void setAnzahlzeilen(Integer anzahlzeilen) {
		this.anzahlzeilen = anzahlzeilen;
	}

	public Integer getEtikettenzeilenabstand() {
		return etikettenzeilenabstand;
	}

	public void setEtikettenzeilenabstand(Integer etikettenzeilenabstand) {
		this.etikettenzeilenabstand = etikettenzeilenabstand;
	}

	public Integer getEtikettenspaltenabstand() {
		return etikettenspaltenabstand;
	}

	public void setEtikettenspaltenabstand(Integer etikettenspaltenabstand) {
		this.etikettenspaltenabstand = etikettenspaltenabstand;
	}

	public Boolean getVeraenderbar() {
		return veraenderbar;
	}

	public void setVeraenderbar(Boolean veraenderbar) {
		this.veraenderbar = veraenderbar;
	}
	
	/**
	 * Hashes the same three fields that equals compares; changing mandant, buckr or etityp while
	 * the object is a HashSet element or HashMap key leaves it under the old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etityp, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison rather than instanceof, so a subclass instance never equals a
		// plain EtikettenTyp.
		if (getClass() != obj.getClass()) {
			return false;
		}
		EtikettenTyp other = (EtikettenTyp) obj;
		// Objects.equals treats two nulls as equal; for example two types with mandant "001",
		// buckr "A" and etityp "T" are equal even when their papierbreite values differ.
		return Objects.equals(buckr, other.buckr) && Objects.equals(etityp, other.etityp)
				&& Objects.equals(mandant, other.mandant);
	}
	
	@Override
	public String toString() {
		// Prints all fields including id; the output order follows the getters rather than the
		// field declarations.
		return "EtikettenTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", bezeichnung=" + bezeichnung + ", papierbreite=" + papierbreite + ", papierhoehe=" + papierhoehe
				+ ", papierausrichtung=" + papierausrichtung + ", papierrandoben=" + papierrandoben
				+ ", papierrandunten=" + papierrandunten + ", papierrandlinks=" + papierrandlinks
				+ ", papierrandrechts=" + papierrandrechts + ", anzahlspalten=" + anzahlspalten + ", anzahlzeilen="
				+ anzahlzeilen + ", etikettenzeilenabstand=" + etikettenzeilenabstand + ", etikettenspaltenabstand="
				+ etikettenspaltenabstand + ", veraenderbar=" + veraenderbar + "]";
	}
}
