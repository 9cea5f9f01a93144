/*
 * Holds one user account row: the class carries @Table(value="benutzer"), id is marked
 * @PKey(identity = true), and every field carries a @DB annotation giving its JDBC type, plus a
 * length for each VARCHAR. Identity for equals and hashCode is the pair mandant and userid, the
 * same two fields grouped under SKEY_MANDANT_USERID, so id and all other fields are ignored there.
 * The getters and setters only read and write fields, and most fields are also public, so callers
 * can skip the accessors entirely. toString prints every field but shows passwd and the nine
 * oldpwd values as asterisks.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table(value="benutzer")
@AutoProperty
public class User implements Serializable, Id {
    public static final String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
    public static final String SKEY_MANDANT_PERMISSIONPARENT = "SKEY_MANDANT_PERMISSIONPARENT";
    public static final String SKEY_MANDANT = "SKEY_MANDANT";
    public static final String SKEY_USERID = "SKEY_USERID";

    /**
     * id takes no part in equals or hashCode, so a user built without an id equals a stored copy
     * that has the same mandant and userid.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;
    /**
     * mandant is named in three key lists, more than any other field, and is one half of the
     * equals and hashCode identity.
     */
    @SKey(namen = {SKEY_MANDANT_PERMISSIONPARENT, SKEY_MANDANT_USERID, SKEY_MANDANT})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    public String mandant;
    @SKey(namen = {SKEY_MANDANT_USERID, SKEY_USERID})
    @DB(jdbcType = Types.VARCHAR, len = 50)
    public String userid;
    @DB(jdbcType = Types.VARCHAR, len = 100)
    public String name;
    @SKey(namen = SKEY_MANDANT_PERMISSIONPARENT)
    @DB(jdbcType = Types.VARCHAR, len = 50)
    public String permissionparent;
    @DB(jdbcType = Types.VARCHAR, len = 100)
    public String email;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String passwd;
    @JsonSerialize(using = JSONTimestampConverter.class)
    @DB(jdbcType = Types.TIMESTAMP)
    private Timestamp pwddate;
    @JsonSerialize(using = JSONTimestampConverter.class)
    @DB(jdbcType = Types.TIMESTAMP, name = "lastlogin")
    public Timestamp lastlogindate;
    @DB(jdbcType = Types.BOOLEAN)
    public Boolean lastloginok;
    /**
     * A new instance starts at 0 rather than null, but setFaultylogin accepts null, so readers of
     * getFaultylogin still have to handle null.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer faultylogin = 0;
    @DB(jdbcType = Types.BOOLEAN)
    public Boolean gesperrt;
    /**
     * Nine separate fields hold earlier password values; toString prints each as **** whatever its
     * content, even when it is null.
     */
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd1;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd2;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd3;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd4;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd5;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd6;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd7;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd8;
    @DB(jdbcType = Types.VARCHAR, len = 20)
    public String oldpwd9;
    /**
     * Like lastloginok and gesperrt, these Boolean wrappers start as null rather than false, so an
     * unset value stays distinguishable from false.
     */
    @DB(jdbcType = Types.BOOLEAN, len=1)
    private Boolean isinitpwd;
    @DB(jdbcType = Types.BOOLEAN, len=1)
    private Boolean fromldap;

    /**
     * getId and setId implement Id; setId stores the value unchecked, so passing null clears the
     * key.
     */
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

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public Timestamp getPwddate() {
        return pwddate;
    }

    public void setPwddate(Timestamp pwddate) {
        this.pwddate = pwddate;
    }

    public Integer getFaultylogin() {
        return faultylogin;
    }

    public void setFaultylogin(Integer faultylogin) {
        this.faultylogin = faultylogin;
    }

    public Timestamp getLastlogindate() {
        return lastlogindate;
    }

    public void setLastlogindate(Timestamp lastlogindate) {
        this.lastlogindate = lastlogindate;
    }

    public Boolean getLastloginok() {
        return lastloginok;
    }

    public void setLastloginok(Boolean lastloginok) {
        this.lastloginok = lastloginok;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPermissionparent() {
        return permissionparent;
    }

    public void setPermissionparent(String permissionparent) {
        this.permissionparent = permissionparent;
    }

    public Boolean getGesperrt() {
        return gesperrt;
    }

    public void setGesperrt(Boolean gesperrt) {
        this.gesperrt = gesperrt;
    }

    public String getOldpwd1() {
        return oldpwd1;
    }

    public void setOldpwd1(String oldpwd1) {
        this.oldpwd1 = oldpwd1;
    }

    public String getOldpwd2() {
        return oldpwd2;
    }

    public void setOldpwd2(String oldpwd2) {
        this.oldpwd2 = oldpwd2;
    }

    public String getOldpwd3() {
        return oldpwd3;
    }

    public void setOldpwd3(String oldpwd3) {
        this.oldpwd3 = oldpwd3;
    }

    public String getOldpwd4() {
        return oldpwd4;
    }

    public void setOldpwd4(String oldpwd4) {
        this.oldpwd4 = oldpwd4;
    }

    public String getOldpwd5() {
        return oldpwd5;
    }

    public void setOldpwd5(String oldpwd5) {
        this.oldpwd5 = oldpwd5;
    }

    public String getOldpwd6() {
        return oldpwd6;
    }

    public void setOldpwd6(String oldpwd6) {
        this.oldpwd6 = oldpwd6;
    }

    public String getOldpwd7() {
        return oldpwd7;
    }

    public void setOldpwd7(String oldpwd7) {
        this.oldpwd7 = oldpwd7;
    }

    public String getOldpwd8() {
        return oldpwd8;
    }

    public void setOldpwd8(String oldpwd8) {
        this.oldpwd8 = oldpwd8;
    }

    public String getOldpwd9() {
        return oldpwd9;
    }

    public void setOldpwd9(String oldpwd9) {
        this.oldpwd9 = oldpwd9;
    }

    public Boolean getIsinitpwd() {
        return isinitpwd;
    }

    public void setIsinitpwd(Boolean isinitpwd) {
        this.isinitpwd = isinitpwd;
    }

    public Boolean getFromldap() {
        return fromldap;
    }

    public void setFromldap(Boolean fromldap) {
        this.fromldap = fromldap;
    }

    /**
     * Combines mandant and then userid with multiplier 31, starting from 1 and counting null as 0;
     * with both null the result is 31*(31*1+0)+0 = 961. It has to stay in step with equals, which
     * compares exactly these two fields, or HashMap and HashSet lookups stop finding users.
     */
    @Override
    public int hashCode() {
        final int strich = 31;
        int result = 1;
        result = strich * result + (mandant == null ? 0 : mandant.hashCode());
        result = strich * result + (userid == null ? 0 : userid.hashCode());
        return result;
    }

    /**
     * Two null mandants count as equal, as do two null userids, matching the 0 that hashCode uses
     * for null. The getClass comparison means a subclass instance never equals a User, even with
     * the same mandant and userid.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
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
     * The masking uses fixed literals rather than the field values, so passwd and oldpwd1 to
     * oldpwd9 never reach the output; every other field is concatenated as is, and null prints as
     * "null".
     */
    @Override
    public String toString() {
        return "User [id=" + id + ", mandant=" + mandant + ", userid=" + userid + ", name=" + name + ", permissionparent="
                + permissionparent + ", email=" + email + ", passwd=****" + ", pwddate=" + pwddate + ", lastlogindate="
                + lastlogindate + ", lastloginok=" + lastloginok + ", faultylogin=" + faultylogin + ", gesperrt=" + gesperrt
                + ", oldpwd1=****" + ", oldpwd2=****" + ", oldpwd3=****" + ", oldpwd4=****" + ", oldpwd5="
                + "****" + ", oldpwd6=****" + ", oldpwd7=****" + ", oldpwd8=****" + ", oldpwd9=****"
                + ", isinitpwd=" + isinitpwd + ", fromldap=" + fromldap + "]";
    }
}
