/*
 * Holds one row of the haupttypen table as a serializable bean. Its fields carry table, column and
 * key annotations: id is the identity primary key, and mandant, buckr and haupttyp are tagged with
 * the key names they belong to. Equality and hashing use just those three fields, so id,
 * bezeichnung and fremdschluessel never affect whether two instances match.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("haupttypen")
@AutoProperty
public class HauptTyp implements Serializable, Id, MaBu {
    /**
     * Key name listed on mandant, buckr and haupttyp. These are the same three fields that equals
     * and hashCode compare.
     */
    public static final String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";

    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT})
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_HT})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String haupttyp;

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

    public String getHaupttyp() {
        return haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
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
     * Folds buckr, haupttyp and mandant in that order with multiplier 31, counting null as 0; int
     * overflow wraps. With all three null the result goes 31, then 961, then 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal. It then
     * compares the three key fields, with null matching only null. Two rows with different ids but
     * the same mandant, buckr and haupttyp are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HauptTyp other = (HauptTyp) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (haupttyp == null) {
            if (other.haupttyp != null)
                return false;
        } else if (!haupttyp.equals(other.haupttyp))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        return true;
    }

    /**
     * Lists all six fields, including id and the two that equals ignores.
     */
    @Override
    public String toString() {
        return "HauptTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp=" + haupttyp
                + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }
}
