/*
 * Holds one row of the anltab table: a Long id, the key fields mandant, buckr and tabname, and the
 * columns applid, applmode, bezeichnung and version. The @Override accessors fulfil Id and MaBu.
 * Equality rests only on mandant, buckr and tabname and never on id, so an object with a null id
 * can equal one with an id set and the same key triple.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("anltab")
@AutoProperty
public class AnlTab implements Serializable, Id, MaBu {

	public static final String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";
	public static final String SKEY_MANDANT_TABNAME = "SKEY_MANDANT_TABNAME";
	
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_TABNAME, SKEY_MANDANT_BUCKR_TABNAME} )
	private String mandant;

	/**
	 * The name attribute maps buckr to the column haushalt, so here the Java field name and the
	 * column name differ.
	 */
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
	@SKey(namen = { "SKEY_MANDANT_BUCKR", AnlTab.SKEY_MANDANT_BUCKR_TABNAME} )
	private String buckr;

	@DB(len = 8, jdbcType = Types.VARCHAR)
	@SKey(namen = { AnlTab.SKEY_MANDANT_TABNAME, AnlTab.SKEY_MANDANT_BUCKR_TABNAME})
	private String tabname;

	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String applid;

	/**
	 * applmode is an ApplMode enum declared as a VARCHAR of length 6.
	 */
	@DB(len = 6, jdbcType = Types.VARCHAR)
	private ApplMode applmode;

	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(jdbcType = Types.INTEGER)
    private Integer version;
	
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

	public String getTabname() {
		return tabname;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public ApplMode getApplmode() {
		return applmode;
	}

	public void setApplmode(ApplMode applmode) {
		this.applmode = applmode;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares. These are also exactly the members of
		// the SKEY_MANDANT_BUCKR_TABNAME group.
		return Objects.hash(buckr, mandant, tabname);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AnlTab other = (AnlTab) obj;
		// Objects.equals matches null with null, so two objects whose buckr, mandant and tabname
		// are all null are equal.
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(tabname, other.tabname);
	}

	@Override
	public String toString() {
		return "AnlTab ["
				+ ("id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", tabname=" + tabname + ", applid="
						+ applid + ", applmode=" + applmode + ", bezeichnung=" + bezeichnung + ", version=" + version)
				+ "]";
	}
	
}
