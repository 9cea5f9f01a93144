/*
 * Holds one permissions row for a combination of mandant, userid and buckr: five integer
 * permission values plus ten paired oe/be string slots, each field annotated with a JDBC type and,
 * for strings, a length. The SKEY constants name key groups, and each one is listed in the @SKey
 * annotation of every field it combines, so SKEY_MANDANT_USERID_BUCKR covers mandant, userid and
 * buckr while SKEY_USERID covers only userid. equals and hashCode rest on those three fields
 * alone, and getOeList and getBeList expose the ten slots as two parallel arrays.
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
 * DB Objekt um Benutzerrechte abzubilden
 */
@Table("permissions")
@AutoProperty
public class Permission implements Serializable, Id {
	public static final String SKEY_MANDANT_USERID_BUCKR = "SKEY_MANDANT_USERID_BUCKR";
	public static final String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
	/**
	 * Listed only on userid, which makes it the one key here that does not include mandant.
	 */
	public static final String SKEY_USERID = "SKEY_USERID";
	public static final String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";
	public static final String SKEY_MANDANT = "SKEY_MANDANT";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * mandant takes part in four keys, all except SKEY_USERID, and its declared length is 3.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { SKEY_MANDANT_USERID_BUCKR, SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_USERID })
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	@SKey(namen = { SKEY_MANDANT_USERID_BUCKR, SKEY_MANDANT_USERID, SKEY_USERID })
	private String userid;

	@DB(jdbcType = Types.VARCHAR, len = 4)
	@SKey(namen = { SKEY_MANDANT_BUCKR, SKEY_MANDANT_USERID_BUCKR })
	private String buckr;

	/**
	 * The five integer permission values are stored but play no part in equals or hashCode, so two
	 * objects that differ only here compare equal.
	 */
	@DB(jdbcType = Types.INTEGER)
	private Integer p_online;
	@DB(jdbcType = Types.INTEGER)
	private Integer p_offline;
	@DB(jdbcType = Types.INTEGER)
	private Integer p_anl;
	@DB(jdbcType = Types.INTEGER)
	private Integer p_config;
	@DB(jdbcType = Types.INTEGER)
	private Integer p_admin;

	/**
	 * Ten oe/be pairs follow, oe with length 10 and be with length 4; the numeric suffix pairs
	 * them, and getOeList and getBeList keep that pairing by array index.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe01;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be01;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe02;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be02;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe03;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be03;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe04;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be04;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe05;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be05;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe06;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be06;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe07;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be07;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe08;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be08;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe09;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be09;
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String oe10;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String be10;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getMandant() {
		return mandant;
	}

	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getBuckr() {
		return buckr;
	}

	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public Integer getP_online() {
		return p_online;
	}

	public void setP_online(Integer p_online) {
		this.p_online = p_online;
	}

	public Integer getP_offline() {
		return p_offline;
	}

	public void setP_offline(Integer p_offline) {
		this.p_offline = p_offline;
	}

	public Integer getP_anl() {
		return p_anl;
	}

	public void setP_anl(Integer p_anl) {
		this.p_anl = p_anl;
	}

	public Integer getP_config() {
		return p_config;
	}

	public void setP_config(Integer p_config) {
		this.p_config = p_config;
	}

	public Integer getP_admin() {
		return p_admin;
	}

	public void setP_admin(Integer p_admin) {
		this.p_admin = p_admin;
	}

	public String getOe01() {
		return oe01;
	}

	public void setOe01(String oe01) {
		this.oe01 = oe01;
	}

	public String getBe01() {
		return be01;
	}

	public void setBe01(String be01) {
		this.be01 = be01;
	}

	public String getOe02() {
		return oe02;
	}

	public void setOe02(String oe02) {
		this.oe02 = oe02;
	}

	public String getBe02() {
		return be02;
	}

	public void setBe02(String be02) {
		this.be02 = be02;
	}

	public String getOe03() {
		return oe03;
	}

	public void setOe03(String oe03) {
		this.oe03 = oe03;
	}

	public String getBe03() {
		return be03;
	}

	public void setBe03(String be03) {
		this.be03 = be03;
	}

	public String getOe04() {
		return oe04;
	}

	public void setOe04(String oe04) {
		this.oe04 = oe04;
	}

	public String getBe04() {
		return be04;
	}

	public void setBe04(String be04) {
		this.be04 = be04;
	}

	public String getOe05() {
		return oe05;
	}

	public void setOe05(String oe05) {
		this.oe05 = oe05;
	}

	public String getBe05() {
		return be05;
	}

	public void setBe05(String be05) {
		this.be05 = be05;
	}

	public String getOe06() {
		return oe06;
	}

	public void setOe06(String oe06) {
		this.oe06 = oe06;
	}

	public String getBe06() {
		return be06;
	}

	public void setBe06(String be06) {
		this.be06 = be06;
	}

	public String getOe07() {
		return oe07;
	}

	public void setOe07(String oe07) {
		this.oe07 = oe07;
	}

	public String getBe07() {
		return be07;
	}

	public void setBe07(String be07) {
		this.be07 = be07;
	}

	public String getOe08() {
		return oe08;
	}

	public void setOe08(String oe08) {
		this.oe08 = oe08;
	}

	public String getBe08() {
		return be08;
	}

	public void setBe08(String be08) {
		this.be08 = be08;
	}

	public String getOe09() {
		return oe09;
	}

	public void setOe09(String oe09) {
		this.oe09 = oe09;
	}

	public String getBe09() {
		return be09;
	}

	public void setBe09(String be09) {
		this.be09 = be09;
	}

	public String getOe10() {
		return oe10;
	}

	public void setOe10(String oe10) {
		this.oe10 = oe10;
	}

	public String getBe10() {
		return be10;
	}

	public void setBe10(String be10) {
		this.be10 = be10;
	}

	/**
	 * Builds a new ten-element array on each call, with oe01 at index 0 and oe10 at index 9. Unset
	 * slots stay in the array as null entries, so the length is always 10, and writing into the
	 * returned array does not change the fields.
	 */
	public String[] getOeList() {
		return new String[] { oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10 };
	}

	/**
	 * Uses the same layout as getOeList, so index i here belongs with index i there; for example,
	 * be03 at index 2 pairs with oe03 at index 2.
	 */
	public String[] getBeList() {
		return new String[] { be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 };
	}

	/**
	 * Mixes buckr, mandant and userid in that order with multiplier 31, counting null as 0, so
	 * with all three null the result is 31*31*31 = 29791. It uses the same fields as equals, so
	 * equal objects always get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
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
		// Compares buckr, mandant and userid, where null equals only null; id, the permission
		// values and the oe/be slots are ignored.
		Permission other = (Permission) obj;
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
		if (userid == null) {
			if (other.userid != null)
				return false;
		} else if (!userid.equals(other.userid))
			return false;
		return true;
	}

	/**
	 * Lists every field, including id and all twenty oe/be slots, so the output can differ between
	 * two objects that equals treats as equal.
	 */
	@Override
	public String toString() {
		return "Permission [id=" + id + ", mandant=" + mandant + ", userid=" + userid + ", buckr=" + buckr
				+ ", p_online=" + p_online + ", p_offline=" + p_offline + ", p_anl=" + p_anl + ", p_config=" + p_config
				+ ", p_admin=" + p_admin + ", oe01=" + oe01 + ", be01=" + be01 + ", oe02=" + oe02 + ", be02=" + be02
				+ ", oe03=" + oe03 + ", be03=" + be03 + ", oe04=" + oe04 + ", be04=" + be04 + ", oe05=" + oe05
				+ ", be05=" + be05 + ", oe06=" + oe06 + ", be06=" + be06 + ", oe07=" + oe07 + ", be07=" + be07
				+ ", oe08=" + oe08 + ", be08=" + be08 + ", oe09=" + oe09 + ", be09=" + be09 + ", oe10=" + oe10
				+ ", be10=" + be10 + "]";
	}

}
