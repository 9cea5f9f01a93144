/*
 * Describes one entry of the anltabfields table. Its key is mandant, buckr, tabname and fieldname,
 * and its columns include datatyp, len, scale, format flags, keyformat, fillchar, alignment and
 * dateformat, plus modus, formel, werte and related text columns. The getters marked @Override
 * fulfil the implemented interfaces, so code typed against those interfaces can read the
 * definition without this class. A second block of Boolean and String fields has no @DB annotation
 * and sits beside the mapped columns. Equality and hashing use only the four key fields, the same
 * fields tagged with SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME.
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

@Table("anltabfields")
@AutoProperty
public class AnlTabFeldDef implements Serializable, Id, MaBu, FeldDef {

    /**
     * Both constants are SKey group names. The TABNAME value is the same string as AnlTab's
     * constant of that name, and the FIELDNAME group adds fieldname as a fourth member.
     */
    public static final String SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME = "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME";
    public static final String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";

	/**
	 * This generated key takes no part in equals or hashCode, so a definition with a null id can
	 * equal one with an id set and the same four key fields.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_TABNAME, SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME})
	private String mandant;

	/**
	 * Through the name attribute, buckr is mapped to the column haushalt.
	 */
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_TABNAME, SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME})
	private String buckr;

	/**
	 * tabname is tagged with both group names declared in this class, linking each field
	 * definition to its table key.
	 */
	@DB(len = 8, jdbcType = Types.VARCHAR)
	@SKey(namen = { AnlTabFeldDef.SKEY_MANDANT_BUCKR_TABNAME, AnlTabFeldDef.SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME })
	private String tabname;

	/**
	 * fieldname belongs only to the widest group, and it is the one key field that AnlTab does not
	 * have.
	 */
	@DB(len = 5, jdbcType = Types.VARCHAR)
	@SKey(namen = {SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME})
	private String fieldname;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String datatyp;

	/**
	 * len and scale are Integer, so an unset value is null rather than 0, and callers must check
	 * before unboxing.
	 */
	@DB(jdbcType = Types.INTEGER)
	private Integer len;

	@DB(jdbcType = Types.INTEGER)
	private Integer scale;

	/**
	 * The four format flags are Boolean wrappers that may be null as a third state.
	 * Boolean.TRUE.equals(flag) reads null as false without throwing.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean withthousandseparator;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean withleadingzeroes;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean blankwhenzeroes;

	@DB(jdbcType = Types.BOOLEAN)
	private Boolean withsign;

	@DB(len = 12, jdbcType = Types.VARCHAR)
	private String keyformat;

	/**
	 * fillchar is declared with length 1 as a VARCHAR.
	 */
	@DB(len = 1, jdbcType = Types.VARCHAR)
	private String fillchar;

	@DB(len = 12, jdbcType = Types.VARCHAR)
	private String alignment;

	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String dateformat;

	/**
	 * modus is a mapped column of length 8, separate from the unmapped modusskey and moduspkey
	 * fields further down.
	 */
	@DB(len = 8, jdbcType = Types.VARCHAR)
	private String modus;

	@DB(len = 8, jdbcType = Types.VARCHAR)
	private String kategorie;

	/**
	 * formel, werte and bemerkung are the widest columns, declared with length 255.
	 */
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String formel;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String werte;

	@DB(len = 8, jdbcType = Types.VARCHAR)
	private String source;

	@DB(len = 1, jdbcType = Types.VARCHAR)
	private String updatemode;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bemerkung;

	private Boolean ispkey;

	private Boolean isadditiv;

	private Boolean isquerydisplay;

	private Boolean isvirtualmarker;

	private Boolean onlyadmin;

	private Boolean ismodeprotected;

	private Boolean isquelleprotected;

	private Boolean ispredefined;

	private String moduspkeyzuord;

	private String moduspkeyinv;

	private String moduspkeyanl;

	private String modusskey;

	private String dbfieldname;

	private String action;
	
	/**
	 * applId and applMode differ from AnlTab's applid and applmode in the case of the second word.
	 * toString does not print them.
	 */
	private String applId;
	
	private ApplMode applMode;
	
	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public ApplMode getApplMode() {
		return applMode;
	}

	public void setApplMode(ApplMode applMode) {
		this.applMode = applMode;
	}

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

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	@Override
	public String getDatatyp() {
		return datatyp;
	}

	public void setDatatyp(String datatyp) {
		this.datatyp = datatyp;
	}

	@Override
	public Integer getLen() {
		return len;
	}

	public void setLen(Integer len) {
		this.len = len;
	}

	@Override
	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	@Override
	public Boolean getWiththousandseparator() {
		return withthousandseparator;
	}

	public void setWiththousandseparator(Boolean withthousandseparator) {
		this.withthousandseparator = withthousandseparator;
	}

	@Override
	public Boolean getWithleadingzeroes() {
		return withleadingzeroes;
	}

	public void setWithleadingzeroes(Boolean withleadingzeroes) {
		this.withleadingzeroes = withleadingzeroes;
	}

	@Override
	public Boolean getBlankwhenzeroes() {
		return blankwhenzeroes;
	}

	public void setBlankwhenzeroes(Boolean blankwhenzeroes) {
		this.blankwhenzeroes = blankwhenzeroes;
	}

	@Override
	public Boolean getWithsign() {
		return withsign;
	}

	public void setWithsign(Boolean withsign) {
		this.withsign = withsign;
	}

	@Override
	public String getKeyformat() {
		return keyformat;
	}

	public void setKeyformat(String keyformat) {
		this.keyformat = keyformat;
	}

	@Override
	public String getFillchar() {
		return fillchar;
	}

	public void setFillchar(String fillchar) {
		this.fillchar = fillchar;
	}

	@Override
	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	@Override
	public String getDateformat() {
		return dateformat;
	}

	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	public String getModus() {
		return modus;
	}

	public void setModus(String modus) {
		this.modus = modus;
	}

	public String getKategorie() {
		return kategorie;
	}

	public void setKategorie(String kategorie) {
		this.kategorie = kategorie;
	}

	public String getFormel() {
		return formel;
	}

	public void setFormel(String formel) {
		this.formel = formel;
	}

	public String getWerte() {
		return werte;
	}

	public void setWerte(String werte) {
		this.werte = werte;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUpdatemode() {
		return updatemode;
	}

	public void setUpdatemode(String updatemode) {
		this.updatemode = updatemode;
	}

	public String getBemerkung() {
		return bemerkung;
	}

	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}

	public Boolean getIspkey() {
		return ispkey;
	}

	public void setIspkey(Boolean ispkey) {
		this.ispkey = ispkey;
	}

	public Boolean getIsadditiv() {
		return isadditiv;
	}

	public void setIsadditiv(Boolean isadditiv) {
		this.isadditiv = isadditiv;
	}

	public Boolean getIsquerydisplay() {
		return isquerydisplay;
	}

	public void setIsquerydisplay(Boolean isquerydisplay) {
		this.isquerydisplay = isquerydisplay;
	}

	public Boolean getIsvirtualmarker() {
		return isvirtualmarker;
	}

	public void setIsvirtualmarker(Boolean isvirtualmarker) {
		this.isvirtualmarker = isvirtualmarker;
	}

	public Boolean getOnlyadmin() {
		return onlyadmin;
	}

	public void setOnlyadmin(Boolean onlyadmin) {
		this.onlyadmin = onlyadmin;
	}

	public Boolean getIsmodeprotected() {
		return ismodeprotected;
	}

	public void setIsmodeprotected(Boolean ismodeprotected) {
		this.ismodeprotected = ismodeprotected;
	}

	public Boolean getIsquelleprotected() {
		return isquelleprotected;
	}

	public void setIsquelleprotected(Boolean isquelleprotected) {
		this.isquelleprotected = isquelleprotected;
	}

	public Boolean getIspredefined() {
		return ispredefined;
	}

	public void setIspredefined(Boolean ispredefined) {
		this.ispredefined = ispredefined;
	}

	public String getModuspkeyzuord() {
		return moduspkeyzuord;
	}

	public void setModuspkeyzuord(String moduspkeyzuord) {
		this.moduspkeyzuord = moduspkeyzuord;
	}

	public String getModuspkeyinv() {
		return moduspkeyinv;
	}

	public void setModuspkeyinv(String moduspkeyinv) {
		this.moduspkeyinv = moduspkeyinv;
	}

	public String getModuspkeyanl() {
		return moduspkeyanl;
	}

	public void setModuspkeyanl(String moduspkeyanl) {
		this.moduspkeyanl = moduspkeyanl;
	}

	public String getModusskey() {
		return modusskey;
	}

	public void setModusskey(String modusskey) {
		this.modusskey = modusskey;
	}

	public String getDbfieldname() {
		return dbfieldname;
	}

	public void setDbfieldname(String dbfieldname) {
		this.dbfieldname = dbfieldname;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public int hashCode() {
		// Hashes the four key fields that equals compares. Changing fieldname on an object that
		// sits in a HashSet hides it from later lookups.
		return Objects.hash(buckr, fieldname, mandant, tabname);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance is never equal to an AnlTabFeldDef.
		if (getClass() != obj.getClass())
			return false;
		AnlTabFeldDef other = (AnlTabFeldDef) obj;
		// Objects.equals matches null with null, so two definitions whose four key fields are all
		// null are equal.
		return Objects.equals(buckr, other.buckr) && Objects.equals(fieldname, other.fieldname)
				&& Objects.equals(mandant, other.mandant) && Objects.equals(tabname, other.tabname);
	}

	@Override
	public String toString() {
		// The value of isvirtualmarker is printed under the label isvirtual. modusskey is printed
		// before the three moduspkey fields, unlike their declaration order, and applId and
		// applMode are not printed.
		return "AnlTabFeldDef [" + ("id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", tabname=" + tabname + ", fieldname=" + fieldname + ", bezeichnung="
				+ bezeichnung + ", datatyp=" + datatyp + ", len=" + len + ", scale=" + scale + ", withthousandseparator=" + withthousandseparator + ", withleadingzeroes="
				+ withleadingzeroes + ", blankwhenzeroes=" + blankwhenzeroes + ", withsign=" + withsign + ", keyformat=" + keyformat + ", fillchar=" + fillchar + ", alignment="
				+ alignment + ", dateformat=" + dateformat + ", modus=" + modus + ", kategorie=" + kategorie + ", formel=" + formel + ", werte=" + werte + ", source=" + source
				+ ", updatemode=" + updatemode + ", bemerkung=" + bemerkung + ", ispkey=" + ispkey + ", isadditiv=" + isadditiv + ", isquerydisplay=" + isquerydisplay + ", isvirtual="
				+ isvirtualmarker + ", onlyadmin=" + onlyadmin + ", ismodeprotected=" + ismodeprotected + ", isquelleprotected=" + isquelleprotected + ", ispredefined="
				+ ispredefined + ", modusskey=" + modusskey + ", moduspkeyzuord=" + moduspkeyzuord + ", moduspkeyinv=" + moduspkeyinv + ", moduspkeyanl=" + moduspkeyanl
				+ ", dbfieldname=" + dbfieldname + ", action=" + action) + "]";
	}
}
