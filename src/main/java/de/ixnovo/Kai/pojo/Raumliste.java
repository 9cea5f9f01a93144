/*
 * Maps one raumliste row. mandant, buckr, abinummer and gangnr form nested keys, three standort
 * fields hold location parts, and status and bemerkung hold extra data. Equality is by value over
 * the key fields and the three standort fields, leaving out id, status and bemerkung.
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
 * Raumliste
 */
@Table("raumliste")
@AutoProperty
public class Raumliste implements Serializable, Id, MaBu {

	/**
	 * Spans all four key fields; SKEY_MANDANT_BUCKR_ABINUMMER below is the same set without
	 * gangnr.
	 */
	public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";
	public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * SKEY_MANDANT and SKEY_MANDANT_BUCKR are written here as string literals, and they match the
	 * values of the constants of the same name in Permission.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER,
			SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String buckr;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String abinummer;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String gangnr;

	@DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
	private String standort1;
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "etage")
	private String standort2;
	@DB(jdbcType = Types.VARCHAR, len = 6, name = "raum")
	private String standort3;

	@DB(jdbcType = Types.INTEGER)
	private Integer status;
	
	@DB(jdbcType = Types.VARCHAR, len = 100)
	private String bemerkung;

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

	public String getAbinummer() {
		return abinummer;
	}

	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}

	public String getGangnr() {
		return gangnr;
	}

	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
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

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public String getBemerkung() {
		return bemerkung;
	}

	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}

	/**
	 * Uses Objects.hash over the same seven fields that equals compares; null fields are allowed
	 * and give no exception.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, buckr, gangnr, mandant, standort1, standort2, standort3);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Raumliste other = (Raumliste) obj;
		// Compares with Objects.equals, so two nulls count as equal. Two rows with the same keys
		// and location but a different status or bemerkung are equal, so a HashSet keeps only the
		// first of them.
		return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2)
				&& Objects.equals(standort3, other.standort3);
	}

	@Override
	public String toString() {
		return "Raumliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
				+ ", gangnr=" + gangnr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3="
				+ standort3 + ", status=" + status + ", bemerkung=" + bemerkung + "]";
	}

}
