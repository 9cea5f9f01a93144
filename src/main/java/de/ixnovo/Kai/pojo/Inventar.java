/*
 * Holds one inventory record as a mutable bean whose fields carry @DB column metadata (JDBC type,
 * declared length, optional column name, converter, readOnly flag), with @Table giving a read name
 * and a separate updateName. Jackson ignores unknown JSON properties when reading it, and each
 * Timestamp field is written through JSONTimestampConverter. Equality and hashing rest only on
 * mandant, buckr and nummer, so two instances with different ids but the same triple are equal.
 * @SKey tags group fields into named keys, and the public constants carry four of those names so
 * callers can refer to them by constant.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Views als Inventar-Objekte und Tabellen repräsentieren; Tabelle ist die
 * Quelle von Updates
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(name = "inventar_view", updateName = "inventar")
@AutoProperty()
public class Inventar implements Serializable, Id, MaBu {
    public static final String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";
    public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
    /**
     * The value ends in ORGEINHEIT although the constant name ends in OE, so code that looks a key
     * up by string must use the value, not the constant's name.
     */
    public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";

    /**
     * Marked as primary key with identity = true, yet left out of equals and hashCode, so a
     * freshly built object with a null id still compares by its business triple.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * Tagged with all six key names, so every secondary key starts with mandant: SKEY_MANDANT is
     * mandant alone, SKEY_MANDANT_BUCKR is mandant plus buckr, and the other four keys add nummer,
     * orgeinheit or abinummer.
     */
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_NUMMER,
            SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_OE,
            SKEY_MANDANT_BUCKR_ABINUMMER})
    private String mandant;

    /**
     * The column is named haushalt, and getHaushalt returns this same field under that name. buckr
     * is in four keys, all except SKEY_MANDANT and SKEY_MANDANT_NUMMER.
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER,
            SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_ABINUMMER})
    private String buckr;

    /**
     * Part of SKEY_MANDANT_NUMMER (mandant, nummer) and SKEY_MANDANT_BUCKR_NUMMER (mandant, buckr,
     * nummer); the latter is the same triple that equals and hashCode compare.
     */
    @DB(jdbcType = Types.VARCHAR, len = 30)
    @SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_NUMMER})
    private String nummer;

    @DB(jdbcType = Types.VARCHAR, len = 50, readOnly = true)
    private String fremdschluessel;

    /**
     * haupttyp and untertyp share the declared length 3 and are plain strings with no check of
     * their content here.
     */
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String haupttyp;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String untertyp;

    /**
     * Its only key tag is SKEY_MANDANT_BUCKR_OE, giving that key the fields mandant, buckr and
     * orgeinheit.
     */
    @DB(jdbcType = Types.VARCHAR, len = 10)
    @SKey(namen = SKEY_MANDANT_BUCKR_OE)
    private String orgeinheit;

    @DB(jdbcType = Types.VARCHAR, len = 4)
    private String bereich;

    @DB(jdbcType = Types.VARCHAR, len = 30, name = "invMuster")
    private String invmuster;

    @DB(jdbcType = Types.VARCHAR, len = 50, name = "bezeichnung")
    private String bez;

    @DB(jdbcType = Types.VARCHAR, len = 255, name = "beschreibung")
    private String beschreib;

    // Standort 1 = Gebäude, 2 = Etage, 3 = Raum
    @DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
    private String standort1;
    /**
     * As with standort1, the column name is explicit; getEtage returns this field under the column
     * name etage.
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "etage")
    private String standort2;
    /**
     * Column raum with declared length 6; getRaum is a second getter for this field.
     */
    @DB(jdbcType = Types.VARCHAR, len = 6, name = "raum")
    private String standort3;

    @DB(jdbcType = Types.VARCHAR, len = 1, name = "kzAbgang")
    private String kzabgang;

    /**
     * Stored in an 8-character text column and turned into a Timestamp by TimestampConverter,
     * while JSON output goes through JSONTimestampConverter. datumabgang, datumletzteinventur,
     * datumerfassung and datumstatusaenderung repeat this pattern.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = de.ixnovo.Kai.pojo.converter.TimestampConverter.class, name = "datumZugang")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumzugang;

    @DB(jdbcType = Types.VARCHAR, len = 8, converter = de.ixnovo.Kai.pojo.converter.TimestampConverter.class, name = "datumAbgang")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumabgang;

    /**
     * DECIMAL column with no declared length; the field is a BigDecimal and stays null until set.
     */
    @DB(jdbcType = Types.DECIMAL)
    private BigDecimal menge;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String einheit;

    /**
     * Boolean kept in a VARCHAR column through BooleanConverter with no declared length; the
     * wrapper type allows null besides true and false, as do iskoppelnummer and withfoto.
     */
    @DB(jdbcType = Types.VARCHAR, converter = de.ixnovo.Kai.pojo.converter.BooleanConverter.class)
    private Boolean noaanlbu;

    /**
     * The column name aapplid differs from the field and accessor name applid.
     */
    @DB(jdbcType = Types.VARCHAR, name = "aapplid", len = 4)
    private String applid;

    @DB(jdbcType = Types.VARCHAR, len = 40)
    private String anlkey;

    /**
     * Declared length 18; as with the other VARCHAR fields, the setter does not enforce it.
     */
    @DB(jdbcType = Types.VARCHAR, len = 18)
    private String batchnum;

    @DB(jdbcType = Types.VARCHAR, converter = de.ixnovo.Kai.pojo.converter.BooleanConverter.class)
    private Boolean iskoppelnummer;
    /**
     * CLOB column; together with the suchfeld fields it is left out of toString.
     */
    @DB(jdbcType = Types.CLOB)
    private String freeitemsdata;
    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String grundabgang;
    /**
     * Its only key tag is SKEY_MANDANT_BUCKR_ABINUMMER, giving that key the fields mandant, buckr
     * and abinummer.
     */
    @DB(jdbcType = Types.VARCHAR, len = 10)
    @SKey(namen = SKEY_MANDANT_BUCKR_ABINUMMER)
    private String abinummer;

    /**
     * The column name datumletzteinvent is shorter than the field name datumletzteinventur.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = de.ixnovo.Kai.pojo.converter.TimestampConverter.class, name = "datumletzteinvent")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumletzteinventur;

    @DB(jdbcType = Types.VARCHAR, len = 8, converter = de.ixnovo.Kai.pojo.converter.TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumerfassung;

    @DB(jdbcType = Types.VARCHAR, len = 8, converter = de.ixnovo.Kai.pojo.converter.TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumstatusaenderung;

    /**
     * Declared length 50, next to datumstatusaenderung in the field list; no code here sets the
     * two together.
     */
    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String useridstatusaenderung;

    @DB(jdbcType = Types.VARCHAR, converter = de.ixnovo.Kai.pojo.converter.BooleanConverter.class)
    private Boolean withfoto;

    /**
     * suchfeld1 to suchfeld30 share one shape: readOnly VARCHAR with declared length 255, a plain
     * getter and setter each, and none of them printed by toString.
     */
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld1;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld2;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld3;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld4;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld5;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld6;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld7;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld8;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld9;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld10;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld11;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld12;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld13;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld14;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld15;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld16;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld17;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld18;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld19;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld20;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld21;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld22;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld23;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld24;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld25;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld26;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld27;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld28;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld29;
    @DB(readOnly = true, jdbcType = Types.VARCHAR, len = 255)
    private String suchfeld30;

    // Nicht in der Datenbank abgelegt
    private String historycomment;

    private String finamewitherror;

    /**
     * Overrides an interface method and returns the boxed Long, which is null on a freshly
     * constructed instance since no constructor sets it.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        // Replaces the id without changing equals or hashCode results.
        this.id = id;
    }

    @Override
    public String getMandant() {
        return mandant;
    }

    /**
     * mandant is part of equals and hashCode, so changing it while the object is in a HashSet or
     * is a HashMap key leaves it filed under its old hash.
     */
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
        // Same hashing rule as setMandant, since buckr is also part of equality.
        this.buckr = buckr;
    }

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        // Same hashing rule as setMandant, since nummer is also part of equality.
        this.nummer = nummer;
    }

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    public String getHaupttyp() {
        return haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
    }

    public String getUntertyp() {
        return untertyp;
    }

    public void setUntertyp(String untertyp) {
        this.untertyp = untertyp;
    }

    public String getOrgeinheit() {
        return orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    public String getBereich() {
        return bereich;
    }

    public void setBereich(String bereich) {
        this.bereich = bereich;
    }

    public String getInvmuster() {
        return invmuster;
    }

    public void setInvmuster(String invmuster) {
        this.invmuster = invmuster;
    }

    public String getBez() {
        return bez;
    }

    /**
     * Delegates to getBez, so it returns the same value under the column name bezeichnung; a
     * change to getBez changes both.
     */
    public String getBezeichnung() {
        return getBez();
    }

    public void setBez(String bez) {
        this.bez = bez;
    }

    public String getBeschreib() {
        return beschreib;
    }

    public void setBeschreib(String beschreib) {
        this.beschreib = beschreib;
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

    public String getKzabgang() {
        return kzabgang;
    }

    public void setKzabgang(String kzabgang) {
        this.kzabgang = kzabgang;
    }

    public Timestamp getDatumzugang() {
        return datumzugang;
    }

    public void setDatumzugang(Timestamp datumzugang) {
        this.datumzugang = datumzugang;
    }

    public Timestamp getDatumabgang() {
        return datumabgang;
    }

    public void setDatumabgang(Timestamp datumabgang) {
        this.datumabgang = datumabgang;
    }

    public BigDecimal getMenge() {
        return menge;
    }

    public void setMenge(BigDecimal menge) {
        this.menge = menge;
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public Boolean getNoaanlbu() {
        return noaanlbu;
    }

    public void setNoaanlbu(Boolean noaanlbu) {
        this.noaanlbu = noaanlbu;
    }

    public String getApplid() {
        return applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    public String getAnlkey() {
        return anlkey;
    }

    public void setAnlkey(String anlkey) {
        this.anlkey = anlkey;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public Boolean getIskoppelnummer() {
        return iskoppelnummer;
    }

    public void setIskoppelnummer(Boolean iskoppelnummer) {
        this.iskoppelnummer = iskoppelnummer;
    }

    public String getFreeitemsdata() {
        return freeitemsdata;
    }

    public void setFreeitemsdata(String freeitemsdata) {
        this.freeitemsdata = freeitemsdata;
    }

    public String getGrundabgang() {
        return grundabgang;
    }

    public void setGrundabgang(String grundabgang) {
        this.grundabgang = grundabgang;
    }

    public String getAbinummer() {
        return abinummer;
    }

    public void setAbinummer(String abinummer) {
        this.abinummer = abinummer;
    }

    public Timestamp getDatumletzteinventur() {
        return datumletzteinventur;
    }

    public void setDatumletzteinventur(Timestamp datumletzteinventur) {
        this.datumletzteinventur = datumletzteinventur;
    }

    public Timestamp getDatumerfassung() {
        return datumerfassung;
    }

    public void setDatumerfassung(Timestamp datumerfassung) {
        this.datumerfassung = datumerfassung;
    }

    public Timestamp getDatumstatusaenderung() {
        return datumstatusaenderung;
    }

    public void setDatumstatusaenderung(Timestamp datumstatusaenderung) {
        this.datumstatusaenderung = datumstatusaenderung;
    }

    public String getUseridstatusaenderung() {
        return useridstatusaenderung;
    }

    public void setUseridstatusaenderung(String useridstatusaenderung) {
        this.useridstatusaenderung = useridstatusaenderung;
    }

    public Boolean getWithfoto() {
        return withfoto;
    }

    public void setWithfoto(Boolean withfoto) {
        this.withfoto = withfoto;
    }

    public String getSuchfeld1() {
        return suchfeld1;
    }

    public void setSuchfeld1(String suchfeld1) {
        this.suchfeld1 = suchfeld1;
    }

    public String getSuchfeld2() {
        return suchfeld2;
    }

    public void setSuchfeld2(String suchfeld2) {
        this.suchfeld2 = suchfeld2;
    }

    public String getSuchfeld3() {
        return suchfeld3;
    }

    public void setSuchfeld3(String suchfeld3) {
        this.suchfeld3 = suchfeld3;
    }

    public String getSuchfeld4() {
        return suchfeld4;
    }

    public void setSuchfeld4(String suchfeld4) {
        this.suchfeld4 = suchfeld4;
    }

    public String getSuchfeld5() {
        return suchfeld5;
    }

    public void setSuchfeld5(String suchfeld5) {
        this.suchfeld5 = suchfeld5;
    }

    public String getSuchfeld6() {
        return suchfeld6;
    }

    public void setSuchfeld6(String suchfeld6) {
        this.suchfeld6 = suchfeld6;
    }

    public String getSuchfeld7() {
        return suchfeld7;
    }

    public void setSuchfeld7(String suchfeld7) {
        this.suchfeld7 = suchfeld7;
    }

    public String getSuchfeld8() {
        return suchfeld8;
    }

    public void setSuchfeld8(String suchfeld8) {
        this.suchfeld8 = suchfeld8;
    }

    public String getSuchfeld9() {
        return suchfeld9;
    }

    public void setSuchfeld9(String suchfeld9) {
        this.suchfeld9 = suchfeld9;
    }

    public String getSuchfeld10() {
        return suchfeld10;
    }

    public void setSuchfeld10(String suchfeld10) {
        this.suchfeld10 = suchfeld10;
    }

    public String getSuchfeld11() {
        return suchfeld11;
    }

    public void setSuchfeld11(String suchfeld11) {
        this.suchfeld11 = suchfeld11;
    }

    public String getSuchfeld12() {
        return suchfeld12;
    }

    public void setSuchfeld12(String suchfeld12) {
        this.suchfeld12 = suchfeld12;
    }

    public String getSuchfeld13() {
        return suchfeld13;
    }

    public void setSuchfeld13(String suchfeld13) {
        this.suchfeld13 = suchfeld13;
    }

    public String getSuchfeld14() {
        return suchfeld14;
    }

    public void setSuchfeld14(String suchfeld14) {
        this.suchfeld14 = suchfeld14;
    }

    public String getSuchfeld15() {
        return suchfeld15;
    }

    public void setSuchfeld15(String suchfeld15) {
        this.suchfeld15 = suchfeld15;
    }

    public String getSuchfeld16() {
        return suchfeld16;
    }

    public void setSuchfeld16(String suchfeld16) {
        this.suchfeld16 = suchfeld16;
    }

    public String getSuchfeld17() {
        return suchfeld17;
    }

    public void setSuchfeld17(String suchfeld17) {
        this.suchfeld17 = suchfeld17;
    }

    public String getSuchfeld18() {
        return suchfeld18;
    }

    public void setSuchfeld18(String suchfeld18) {
        this.suchfeld18 = suchfeld18;
    }

    public String getSuchfeld19() {
        return suchfeld19;
    }

    public void setSuchfeld19(String suchfeld19) {
        this.suchfeld19 = suchfeld19;
    }

    public String getSuchfeld20() {
        return suchfeld20;
    }

    public void setSuchfeld20(String suchfeld20) {
        this.suchfeld20 = suchfeld20;
    }

    public String getSuchfeld21() {
        return suchfeld21;
    }

    public void setSuchfeld21(String suchfeld21) {
        this.suchfeld21 = suchfeld21;
    }

    public String getSuchfeld22() {
        return suchfeld22;
    }

    public void setSuchfeld22(String suchfeld22) {
        this.suchfeld22 = suchfeld22;
    }

    public String getSuchfeld23() {
        return suchfeld23;
    }

    public void setSuchfeld23(String suchfeld23) {
        this.suchfeld23 = suchfeld23;
    }

    public String getSuchfeld24() {
        return suchfeld24;
    }

    public void setSuchfeld24(String suchfeld24) {
        this.suchfeld24 = suchfeld24;
    }

    public String getSuchfeld25() {
        return suchfeld25;
    }

    public void setSuchfeld25(String suchfeld25) {
        this.suchfeld25 = suchfeld25;
    }

    public String getSuchfeld26() {
        return suchfeld26;
    }

    public void setSuchfeld26(String suchfeld26) {
        this.suchfeld26 = suchfeld26;
    }

    public String getSuchfeld27() {
        return suchfeld27;
    }

    public void setSuchfeld27(String suchfeld27) {
        this.suchfeld27 = suchfeld27;
    }

    public String getSuchfeld28() {
        return suchfeld28;
    }

    public void setSuchfeld28(String suchfeld28) {
        this.suchfeld28 = suchfeld28;
    }

    public String getSuchfeld29() {
        return suchfeld29;
    }

    public void setSuchfeld29(String suchfeld29) {
        this.suchfeld29 = suchfeld29;
    }

    public String getSuchfeld30() {
        return suchfeld30;
    }

    public void setSuchfeld30(String suchfeld30) {
        this.suchfeld30 = suchfeld30;
    }

    public String getHistorycomment() {
        return historycomment;
    }

    public void setHistorycomment(String historycomment) {
        this.historycomment = historycomment;
    }

    public String getFinamewitherror() {
        return finamewitherror;
    }

    public void setFinamewitherror(String finamewitherror) {
        this.finamewitherror = finamewitherror;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes buckr, mandant and nummer in that order with the multiply-by-31 scheme, using 0
        // for null; with all three null the result is ((1*31)*31)*31 = 29791. It reads exactly the
        // fields equals compares, so equal objects always get equal hashes.
        int result = 1;
        result = 31 * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = 31 * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = 31 * result + ((nummer == null) ? 0 : nummer.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference returns true at once; null and objects of another class are rejected
        // next.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // Inventar even with the same triple, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The getClass check above guarantees that this cast succeeds.
        Inventar other = (Inventar) obj;
        // Each of the three fields matches when both sides are null or both strings are equal, and
        // the first mismatch returns false. Example: buckr null on both sides and mandant and
        // nummer equal gives true, whatever the ids.
        if (buckr == null) {
            if (other.buckr != null) {
                return false;
            }
        } else if (!buckr.equals(other.buckr)) {
            return false;
        }
        if (mandant == null) {
            if (other.mandant != null) {
                return false;
            }
        } else if (!mandant.equals(other.mandant)) {
            return false;
        }
        if (nummer == null) {
            if (other.nummer != null) {
                return false;
            }
        } else if (!nummer.equals(other.nummer)) {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints id, every mapped field except freeitemsdata and the suchfeld columns, and both
        // unmapped fields; a null value prints as the text null.
        return "Inventar [" +
                "id=" + id +
                ", mandant=" + mandant +
                ", buckr=" + buckr +
                ", nummer=" + nummer +
                ", fremdschluessel=" + fremdschluessel +
                ", haupttyp=" + haupttyp +
                ", untertyp=" + untertyp +
                ", orgeinheit=" + orgeinheit +
                ", bereich=" + bereich +
                ", invmuster=" + invmuster +
                ", bez=" + bez +
                ", beschreib=" + beschreib +
                ", standort1=" + standort1 +
                ", standort2=" + standort2 +
                ", standort3=" + standort3 +
                ", kzabgang=" + kzabgang +
                ", datumzugang=" + datumzugang +
                ", datumabgang=" + datumabgang +
                ", menge=" + menge +
                ", einheit=" + einheit +
                ", noaanlbu=" + noaanlbu +
                ", applid=" + applid +
                ", anlkey=" + anlkey +
                ", batchnum=" + batchnum +
                ", iskoppelnummer=" + iskoppelnummer +
                ", grundabgang=" + grundabgang +
                ", abinummer=" + abinummer +
                ", datumletzteinventur=" + datumletzteinventur +
                ", datumerfassung=" + datumerfassung +
                ", datumstatusaenderung=" + datumstatusaenderung +
                ", useridstatusaenderung=" + useridstatusaenderung +
                ", withfoto=" + withfoto +
                ", historycomment=" + historycomment +
                ", finamewitherror=" + finamewitherror +
                "]";
    }

    /**
     * Deprecated alias that returns buckr under its column name haushalt; there is no matching
     * setter.
     */
    @Deprecated
    public String getHaushalt() {
        return buckr;
    }

    /**
     * Returns standort1, which is stored in the gebaeude column; getEtage and getRaum do the same
     * for standort2 and standort3.
     */
    @Deprecated
    public String getGebaeude() {
        return standort1;
    }

    @Deprecated
    public String getEtage() {
        return standort2;
    }

    @Deprecated
    public String getRaum() {
        return standort3;
    }

}
