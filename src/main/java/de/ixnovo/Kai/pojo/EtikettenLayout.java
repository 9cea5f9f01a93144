/*
 * Holds one row of the etilay table as a mutable bean with plain getters and setters and no logic
 * of its own beyond equality and text output. Equality and hashing use only the four fields tagged
 * with SKEY_MANDANT_BUCKR_ETITYP_ETILAY (mandant, buckr, etityp, etilay), so the id and all
 * descriptive fields play no part in comparisons. EtikettenPosition tags the same four fields with
 * the same group name and adds xpos and ypos to its own key.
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

@Table("etilay")
@AutoProperty
public class EtikettenLayout implements Serializable, Id, MaBu {

	/**
	 * Each constant's value equals its own name; the shorter groups SKEY_MANDANT and
	 * SKEY_MANDANT_BUCKR appear only as string literals in the field annotations.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY";

	/**
	 * The Boolean fields are wrappers that start as null, so unboxing one that was never set, for
	 * example in an if condition, throws NullPointerException.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean anlagenetikett;

	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String buckr;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String dateiendung;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String dateiname;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String etilay;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String etityp;

	/**
	 * Left out of equals and hashCode, so an object compares equal to itself before and after it
	 * receives its id.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean invetikett;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String mandant;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String ordner;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean raumetikett;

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

	public String getEtilay() {
		return etilay;
	}

	public void setEtilay(String etilay) {
		this.etilay = etilay;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Boolean getInvetikett() {
		return invetikett;
	}

	public void setInvetikett(Boolean invetikett) {
		this.invetikett = invetikett;
	}

	public Boolean getAnlagenetikett() {
		return anlagenetikett;
	}

	public void setAnlagenetikett(Boolean anlagenetikett) {
		this.anlagenetikett = anlagenetikett;
	}

	public Boolean getRaumetikett() {
		return raumetikett;
	}

	public void setRaumetikett(Boolean raumetikett) {
		this.raumetikett = raumetikett;
	}

	public Boolean getVeraenderbar() {
		return veraenderbar;
	}

	public void setVeraenderbar(Boolean veraenderbar) {
		this.veraenderbar = veraenderbar;
	}

	public String getOrdner() {
		return ordner;
	}

	public void setOrdner(String ordner) {
		this.ordner = ordner;
	}

	public String getDateiname() {
		return dateiname;
	}

	public void setDateiname(String dateiname) {
		this.dateiname = dateiname;
	}

	public String getDateiendung() {
		return dateiendung;
	}

	public void setDateiendung(String dateiendung) {
		this.dateiendung = dateiendung;
	}
	
	/**
	 * Must hash exactly the fields that equals compares; because these fields have setters,
	 * changing one while the object is a HashSet element or HashMap key leaves it under the old
	 * hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etilay, etityp, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison rather than instanceof, so an instance of a subclass never equals
		// a plain EtikettenLayout.
		if (getClass() != obj.getClass()) {
			return false;
		}
		EtikettenLayout other = (EtikettenLayout) obj;
		// Objects.equals treats two nulls as equal; for example mandant "001", buckr "A", etityp
		// "T", etilay "L" with ids 1 and 2 and different bezeichnung values are equal.
		return Objects.equals(buckr, other.buckr) && Objects.equals(etilay, other.etilay)
				&& Objects.equals(etityp, other.etityp) && Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString() {
		return "EtikettenLayout [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", etilay=" + etilay + ", bezeichnung=" + bezeichnung + ", invetikett=" + invetikett
				+ ", anlagenetikett=" + anlagenetikett + ", raumetikett=" + raumetikett + ", veraenderbar="
				+ veraenderbar + ", ordner=" + ordner + ", dateiname=" + dateiname + ", dateiendung=" + dateiendung
				+ "]";
	}

}
