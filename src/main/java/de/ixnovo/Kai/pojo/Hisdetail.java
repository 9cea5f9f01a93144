/*
 * Holds one row of the hisdetail table as a serializable bean. It carries the key parts mandant,
 * buckr, nummer and zeitstempel, plus lfdnr and the strings feldname, oldvalue and newvalue. The
 * key names are nested: each longer key adds one field to the shorter one. Equality and hashing
 * combine the four key fields with lfdnr, so entries sharing the full key differ only by lfdnr. Id
 * and the three value strings are ignored.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("hisdetail")
@AutoProperty
public class Hisdetail implements Serializable, Id, MaBu {
    //region Schlüssel
    public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
    /**
     * Extends SKEY_MANDANT_BUCKR_NUMMER by zeitstempel and is listed on all four key fields,
     * making it the longest key name in this class.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL";
    //endregion

    //region Spalten
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is listed under every key name used here, from SKEY_MANDANT up to the four-field
     * key.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String nummer;

    /**
     * Kept as VARCHAR text of length 18 and compared in equals as a plain String, not as a date
     * value.
     */
    @SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
    @DB(jdbcType = Types.VARCHAR, len = 18)
    private String zeitstempel;

    /**
     * lfdnr appears in no key name, yet equals and hashCode both include it.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer lfdnr;

    @DB(jdbcType = Types.VARCHAR, len = 15)
    private String feldname;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String oldvalue;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String newvalue;
    //endregion

    //region Getter & Setter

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

    //endregion

    //region andere Getter und Setter

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public String getZeitstempel() {
        return zeitstempel;
    }

    public void setZeitstempel(String zeitstempel) {
        this.zeitstempel = zeitstempel;
    }

    public Integer getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(Integer lfdnr) {
        this.lfdnr = lfdnr;
    }

    public String getFeldname() {
        return feldname;
    }

    public void setFeldname(String feldname) {
        this.feldname = feldname;
    }

    public String getOldvalue() {
        return oldvalue;
    }

    public void setOldvalue(String oldvalue) {
        this.oldvalue = oldvalue;
    }

    public String getNewvalue() {
        return newvalue;
    }

    public void setNewvalue(String newvalue) {
        this.newvalue = newvalue;
    }

    //endregion

    //region hashCode, equals, toString

    @Override
    public int hashCode() {
        // Combines buckr, lfdnr, mandant, nummer and zeitstempel in that order with multiplier 31,
        // counting nulls as 0; int overflow wraps. With all five null the result goes 31, 961,
        // 29791, 923521, then 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((lfdnr == null) ? 0 : lfdnr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
        result = prime * result + ((zeitstempel == null) ? 0 : zeitstempel.hashCode());
        return result;
    }

    /**
     * Requires the identical runtime class, then checks the same five fields as hashCode, with
     * null equal only to null, which keeps the two consistent. The first mismatching field returns
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Hisdetail other = (Hisdetail) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (lfdnr == null) {
            if (other.lfdnr != null)
                return false;
        } else if (!lfdnr.equals(other.lfdnr))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (nummer == null) {
            if (other.nummer != null)
                return false;
        } else if (!nummer.equals(other.nummer))
            return false;
        if (zeitstempel == null) {
            if (other.zeitstempel != null)
                return false;
        } else if (!zeitstempel.equals(other.zeitstempel))
            return false;
        return true;
    }

    /**
     * Prints all nine fields in declaration order, including id and the value strings that equals
     * ignores.
     */
    @Override
    public String toString() {
        return "Hisdetail [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer
                + ", zeitstempel=" + zeitstempel + ", lfdnr=" + lfdnr + ", feldname=" + feldname + ", oldvalue="
                + oldvalue + ", newvalue=" + newvalue + "]";
    }
    //endregion

}
