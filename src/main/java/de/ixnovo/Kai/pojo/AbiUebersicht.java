/*
 * Holds one row of abiuebersicht_view as a plain bean. Its seven key fields are mandant, buckr,
 * standort1 to standort3, abinummer and gangnr, and they are followed by zyklus, inventurleiter,
 * resourceid and three Integer status columns. Field annotations give each column's length and
 * JDBC type, and they tag key fields with shared SKey group names. equals and hashCode use only
 * the seven key fields, so two rows that differ only in status or descriptive columns compare
 * equal.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("abiuebersicht_view")
@AutoProperty
public class AbiUebersicht implements Serializable, MaBu {
    /**
     * Names the SKey group holding all seven key fields, the same fields that equals and hashCode
     * compare. The other two group names below are plain string literals.
     */
    public static final String SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR";

    /**
     * mandant is tagged with all three SKey group names used in this class, from SKEY_MANDANT up
     * to the full seven-field key.
     */
    @DB(len = 3, jdbcType = Types.VARCHAR)
    @SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String mandant;

    /**
     * buckr is in the two wider groups, and together with mandant it makes up SKEY_MANDANT_BUCKR.
     */
    @DB(len = 4, jdbcType = Types.VARCHAR)
    @SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String buckr;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String standort1;

    @DB(len = 4, jdbcType = Types.VARCHAR)
    @SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String standort2;

    @DB(len = 6, jdbcType = Types.VARCHAR)
    @SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String standort3;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String abinummer;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    @SKey(namen = { SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR })
    private String gangnr;

    /**
     * From zyklus on, fields carry no SKey and take no part in equals or hashCode.
     */
    @DB(len = 12, jdbcType = Types.VARCHAR)
    private String zyklus;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String inventurleiter;

    @DB(len = 8, jdbcType = Types.VARCHAR)
    private String resourceid;

    /**
     * The status columns are Integer, so a null column value stays null. Unboxing one to int
     * without a null check throws NullPointerException.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer abistatus;

    @DB(jdbcType = Types.INTEGER)
    private Integer gangstatus;

    @DB(jdbcType = Types.INTEGER)
    private Integer standortstatus;

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getZyklus() {
        return zyklus;
    }

    public void setZyklus(String zyklus) {
        this.zyklus = zyklus;
    }

    public String getInventurleiter() {
        return inventurleiter;
    }

    public void setInventurleiter(String inventurleiter) {
        this.inventurleiter = inventurleiter;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public Integer getAbistatus() {
        return abistatus;
    }

    public void setAbistatus(Integer abistatus) {
        this.abistatus = abistatus;
    }

    public Integer getGangstatus() {
        return gangstatus;
    }

    public void setGangstatus(Integer gangstatus) {
        this.gangstatus = gangstatus;
    }

    public Integer getStandortstatus() {
        return standortstatus;
    }

    public void setStandortstatus(Integer standortstatus) {
        this.standortstatus = standortstatus;
    }

    /**
     * Hashes exactly the seven fields that equals compares, which keeps equal objects at equal
     * hashes. Changing any of them while the object is a HashSet element or HashMap key makes it
     * unreachable by lookup.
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
        // Comparing exact classes means an instance of a subclass never equals an AbiUebersicht,
        // even when all keys match.
        if (getClass() != obj.getClass())
            return false;
        AbiUebersicht other = (AbiUebersicht) obj;
        // Objects.equals treats two nulls as equal. So two rows that both have a null standort3
        // still match when the other six keys agree.
        return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
                && Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
                && Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2)
                && Objects.equals(standort3, other.standort3);
    }

    @Override
    public String toString() {
        // Prints every field except uuid, in declaration order.
        return "AbiUebersicht ["
                + ("mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + ", abinummer="
                        + abinummer + ", gangnr=" + gangnr + ", zyklus=" + zyklus + ", inventurleiter=" + inventurleiter + ", resourceid=" + resourceid
                        + ", abistatus=" + abistatus + ", gangstatus=" + gangstatus + ", standortstatus=" + standortstatus)
                + "]";
    }
}
