/*
 * Holds one row of the buchungskreise table as a mutable bean: annotated private fields carry
 * column type and length metadata, and plain getters and setters read and write them. Equality and
 * hashing rest only on the mandant and buckr pair, not on id or any descriptive column, so two
 * objects with different ids but the same pair compare equal. Only the etityp and etilay setters
 * change their input, by trimming it; every other setter stores its argument as given. The
 * deprecated haushalt accessors go through the buckr accessors, so both names read and write one
 * field.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Table("buchungskreise")
@AutoProperty
public class Buchungskreis implements Serializable, Id, MaBu {

	/**
	 * The key is a boxed Long, so it is null until a value is assigned; it takes no part in equals
	 * or hashCode.
	 */
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;

	/**
	 * mandant is listed under two key names, SKEY_MANDANT alone and SKEY_MANDANT_BUCKR together
	 * with buckr; mandant and buckr are also the two fields equals and hashCode compare.
	 */
	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR"})
	private String mandant;
	
	/**
	 * The column metadata adds the b2name haushalt, the same word the deprecated getHaushalt and
	 * setHaushalt use; those accessors reach this field only through getBuckr and setBuckr.
	 */
	@DB(b2name="haushalt",jdbcType=Types.VARCHAR,len=4)
	@SKey(namen="SKEY_MANDANT_BUCKR")
	private String buckr;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String bezeichnung;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String barcodehead;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String barcodefoot;
	
	@DB(jdbcType=Types.VARCHAR,len=8)
	private String conname;

	@DB(jdbcType=Types.VARCHAR,len=8)
	private String dialogtab;
	
	@DB(jdbcType=Types.VARCHAR,len=8)
	private String importtab;
	
	@DB(jdbcType=Types.VARCHAR,len=8)
	private String exporttab;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String invnumformatclass;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String exportdir;

	/**
	 * Boxed Boolean, so besides true and false it can be null; unboxing it without a null check
	 * throws.
	 */
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean autoinvnum;
	
	@DB(jdbcType=Types.VARCHAR,len=20)
	private String etityp;
	
	@DB(jdbcType=Types.VARCHAR,len=20)
	private String etilay;
	
	@DB(jdbcType=Types.VARCHAR,len=30)
	private String invnummervorb;
	
	/**
	 * The name attribute keeps the camel-case spelling while the Java field is all lowercase, so
	 * renaming the field does not change the name given in the annotation; the same holds for the
	 * following bezeichnung fields.
	 */
	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungGebaeude")
	private String bezeichnunggebaeude;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungGebaeude2")
	private String bezeichnunggebaeude2;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungEtage")
	private String bezeichnungetage;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungEtagen")
	private String bezeichnungetagen;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungRaum")
	private String bezeichnungraum;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungRaeume")
	private String bezeichnungraeume;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungOrgeinheiten")
	private String bezeichnungorgeinheiten;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungOrgeinheit")
	private String bezeichnungorgeinheit;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungBereich")
	private String bezeichnungbereich;

	@DB(jdbcType=Types.VARCHAR,len=50,name="bezeichnungBereiche")
	private String bezeichnungbereiche;

	/**
	 * Primitive boolean, so it starts as false and can never be null, unlike autoinvnum; its
	 * getter is getNoanlbu, not isNoanlbu.
	 */
	@DB(jdbcType=Types.BOOLEAN)
	private boolean noanlbu;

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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getBarcodehead() {
		return barcodehead;
	}

	public void setBarcodehead(String barcodehead) {
		this.barcodehead = barcodehead;
	}

	public String getBarcodefoot() {
		return barcodefoot;
	}

	public void setBarcodefoot(String barcodefoot) {
		this.barcodefoot = barcodefoot;
	}

	public String getConname() {
		return conname;
	}

	public void setConname(String conname) {
		this.conname = conname;
	}

	public String getDialogtab() {
		return dialogtab;
	}

	public void setDialogtab(String dialogtab) {
		this.dialogtab = dialogtab;
	}

	public String getImporttab() {
		return importtab;
	}

	public void setImporttab(String importtab) {
		this.importtab = importtab;
	}

	public String getExporttab() {
		return exporttab;
	}

	public void setExporttab(String exporttab) {
		this.exporttab = exporttab;
	}

	public String getInvnumformatclass() {
		return invnumformatclass;
	}

	public void setInvnumformatclass(String invnumformatclass) {
		this.invnumformatclass = invnumformatclass;
	}

	public String getExportdir() {
		return exportdir;
	}

	public void setExportdir(String exportdir) {
		this.exportdir = exportdir;
	}

	public Boolean getAutoinvnum() {
		return autoinvnum;
	}

	public void setAutoinvnum(Boolean autoinvnum) {
		this.autoinvnum = autoinvnum;
	}
	
	public String getEtityp() {
		return etityp;
	}

	public void setEtityp(String etityp) {
		// Trims surrounding whitespace, so "  A4 " is stored as "A4"; null is kept as null instead
		// of throwing, and an all-blank value becomes the empty string, not null.
		this.etityp = etityp == null ? null : etityp.trim();
	}

	public String getEtilay() {
		return etilay;
	}

	public void setEtilay(String etilay) {
		// Same rule as setEtityp: trimmed when non-null, null kept as null.
		this.etilay = etilay == null ? null : etilay.trim();
	}

	public String getInvnummervorb() {
		return invnummervorb;
	}

	public void setInvnummervorb(String invnummervorb) {
		this.invnummervorb = invnummervorb;
	}

	public String getBezeichnunggebaeude() {
		return bezeichnunggebaeude;
	}

	public void setBezeichnunggebaeude(String bezeichnunggebaeude) {
		this.bezeichnunggebaeude = bezeichnunggebaeude;
	}

	public String getBezeichnunggebaeude2() {
		return bezeichnunggebaeude2;
	}

	public void setBezeichnunggebaeude2(String bezeichnunggebaeude2) {
		this.bezeichnunggebaeude2 = bezeichnunggebaeude2;
	}

	public String getBezeichnungetage() {
		return bezeichnungetage;
	}

	public void setBezeichnungetage(String bezeichnungetage) {
		this.bezeichnungetage = bezeichnungetage;
	}

	public String getBezeichnungetagen() {
		return bezeichnungetagen;
	}

	public void setBezeichnungetagen(String bezeichnungetagen) {
		this.bezeichnungetagen = bezeichnungetagen;
	}

	public String getBezeichnungraum() {
		return bezeichnungraum;
	}

	public void setBezeichnungraum(String bezeichnungraum) {
		this.bezeichnungraum = bezeichnungraum;
	}

	public String getBezeichnungraeume() {
		return bezeichnungraeume;
	}

	public void setBezeichnungraeume(String bezeichnungraeume) {
		this.bezeichnungraeume = bezeichnungraeume;
	}

	public String getBezeichnungorgeinheiten() {
		return bezeichnungorgeinheiten;
	}

	public void setBezeichnungorgeinheiten(String bezeichnungorgeinheiten) {
		this.bezeichnungorgeinheiten = bezeichnungorgeinheiten;
	}

	public String getBezeichnungorgeinheit() {
		return bezeichnungorgeinheit;
	}

	public void setBezeichnungorgeinheit(String bezeichnungorgeinheit) {
		this.bezeichnungorgeinheit = bezeichnungorgeinheit;
	}

	public String getBezeichnungbereich() {
		return bezeichnungbereich;
	}

	public void setBezeichnungbereich(String bezeichnungbereich) {
		this.bezeichnungbereich = bezeichnungbereich;
	}

	public String getBezeichnungbereiche() {
		return bezeichnungbereiche;
	}

	public void setBezeichnungbereiche(String bezeichnungbereiche) {
		this.bezeichnungbereiche = bezeichnungbereiche;
	}

	public boolean getNoanlbu() {
		return noanlbu;
	}

	public void setNoanlbu(boolean noanlbu) {
		this.noanlbu = noanlbu;
	}

	@Override
	public int hashCode() {
		// Combines buckr and then mandant with the usual 31-multiplier scheme, a null field
		// counting as 0; with both null the result is 31 * (31 * 1 + 0) + 0 = 961. It must stay in
		// step with equals, which compares the same two fields.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	/**
	 * Because only mandant and buckr decide equality, changing either on an object already held in
	 * a HashSet or used as a HashMap key leaves it filed under its old hash, where lookups no
	 * longer find it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison rather than instanceof, so a subclass instance never equals a
		// plain Buchungskreis, even with the same mandant and buckr.
		if (getClass() != obj.getClass())
			return false;
		Buchungskreis other = (Buchungskreis) obj;
		// Null-aware: two null buckr values count as equal, a null against a non-null value does
		// not.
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
		return true;
	}

	@Override
	public String toString() {
		// Prints every field, id and noanlbu included; a newly added field appears here only if
		// appended by hand.
		return "Buchungskreis [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", bezeichnung="
				+ bezeichnung + ", barcodehead=" + barcodehead + ", barcodefoot=" + barcodefoot + ", conname=" + conname
				+ ", dialogtab=" + dialogtab + ", importtab=" + importtab + ", exporttab=" + exporttab
				+ ", invnumformatclass=" + invnumformatclass + ", exportdir=" + exportdir + ", autoinvnum=" + autoinvnum
				+ ", etityp=" + etityp + ", etilay=" + etilay + ", invnummervorb=" + invnummervorb
				+ ", bezeichnunggebaeude=" + bezeichnunggebaeude + ", bezeichnunggebaeude2=" + bezeichnunggebaeude2
				+ ", bezeichnungetage=" + bezeichnungetage + ", bezeichnungetagen=" + bezeichnungetagen
				+ ", bezeichnungraum=" + bezeichnungraum + ", bezeichnungraeume=" + bezeichnungraeume
				+ ", bezeichnungorgeinheiten=" + bezeichnungorgeinheiten + ", bezeichnungorgeinheit="
				+ bezeichnungorgeinheit + ", bezeichnungbereich=" + bezeichnungbereich + ", bezeichnungbereiche="
				+ bezeichnungbereiche + ", noanlbu=" + noanlbu + "]";
	}

	@Deprecated
	public String getHaushalt() {
		// Returns getBuckr, so it sees whatever the buckr accessors last stored.
		return getBuckr();
	}
	
	@Deprecated
	public void setHaushalt(String haushalt) {
		// Delegates to setBuckr, so writing through either name changes the same field and with it
		// the equals and hashCode result.
		setBuckr(haushalt);
	}
	
}
