/*
 * Holds one row of the "untertypen" table: a subtype beneath a main type within a mandant and
 * buckr, with a description and a free foreign-key text. Its secondary keys nest, so each adds one
 * field to the one before, from SKEY_MANDANT through SKEY_MANDANT_BUCKR_HT_UT. A subtype can be
 * seeded from a HauptTyp. Equality and hashing use only the four key fields.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table(value = "untertypen")
@AutoProperty
public class UnterTyp implements Serializable,Id,MaBu {
	
	public UnterTyp() {}
	
	/**
	 * Copies mandant, buckr, haupttyp and bezeichnung from the given main type and sets untertyp
	 * to an empty string rather than null; id and fremdschluessel stay null, and a null typ throws
	 * NullPointerException.
	 */
	public UnterTyp(HauptTyp typ) {
		this.mandant = typ.getMandant();
		this.buckr = typ.getBuckr();
		this.haupttyp = typ.getHaupttyp();
		this.untertyp = "";
		this.bezeichnung = typ.getBezeichnung();
	}
	
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	
	/**
	 * mandant is part of all four secondary keys; the widest key, SKEY_MANDANT_BUCKR_HT_UT, covers
	 * mandant, buckr, haupttyp and untertyp.
	 */
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT", "SKEY_MANDANT_BUCKR_HT_UT" })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;
	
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

	/**
	 * Stored in the column "haushalt" with length 4, and part of every key except SKEY_MANDANT.
	 */
	@SKey(namen = { "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT", "SKEY_MANDANT_BUCKR_HT_UT" })
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;
	
	@Override
	public String getBuckr() {
		return buckr;
	}
	
	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	@SKey(namen = { "SKEY_MANDANT_BUCKR_HT", "SKEY_MANDANT_BUCKR_HT_UT" })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String haupttyp;
	
	public String getHaupttyp() {
		return haupttyp;
	}
	
	public void setHaupttyp(String haupttyp) {
		this.haupttyp = haupttyp;
	}

	/**
	 * Only the full key includes untertyp, so it sets apart subtypes that share a main type.
	 */
	@SKey(namen = { "SKEY_MANDANT_BUCKR_HT_UT" })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String untertyp;
	
	public String getUntertyp() {
		return untertyp;
	}
	
	public void setUntertyp(String untertyp) {
		this.untertyp = untertyp;
	}
	
	@DB(jdbcType = Types.VARCHAR, len = 100)
	private String bezeichnung;
	
	public String getBezeichnung() {
		return bezeichnung;
	}
	
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	
	/**
	 * Not in any secondary key and not compared by equals or hashCode.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String fremdschluessel;
	
	public String getFremdschluessel() {
		return fremdschluessel;
	}
	
	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}
	
	/**
	 * Combines the same four key fields that equals compares, with null counting as 0.
	 */
	@Override
    public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
	    result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
	    result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
	    result = prime * result + ((untertyp == null) ? 0 : untertyp.hashCode());
	    return result;
    }

	/**
	 * Compares exactly the four key fields; an empty untertyp, as set by the HauptTyp constructor,
	 * does not equal a null one.
	 */
	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    if (getClass() != obj.getClass())
		    return false;
	    UnterTyp other = (UnterTyp) obj;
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
	    if (untertyp == null) {
		    if (other.untertyp != null)
			    return false;
	    } else if (!untertyp.equals(other.untertyp))
		    return false;
	    return true;
    }

	@Override
	public String toString() {
		return "UnterTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr 
				+ ", haupttyp=" + haupttyp + ", untertyp=" + untertyp + ", bezeichnung=" + bezeichnung
				+ ", fremdschluessel=" + fremdschluessel + "]";
	}
	
	public static final String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
	public static final String SKEY_MANDANT_BUCKR_HT_UT = "SKEY_MANDANT_BUCKR_HT_UT";
	
}
