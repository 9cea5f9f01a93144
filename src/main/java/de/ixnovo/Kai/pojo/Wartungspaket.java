/*
 * Holds the data of one Wartungspaket record: who created it and where it comes from, its version
 * and file, and a row of boolean flags for the kinds of content it carries. It implements Id
 * through getId and setId, and MaBu through the mandant and buckr accessors. equals and hashCode
 * both use only creationtime, mandant, userid and version, so id, buckr, the file data and all
 * flags play no part in identity. Every accessor only reads or writes its private field, and
 * toString prints all fields unmasked.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * <p>Dieses Objekt beschreibt ein Wartungspaket.</p>
 */
@AutoProperty
public class Wartungspaket implements Serializable, MaBu, Id {
    // Primärschlüssel
    private Long id;
    // Mandant, von dem es stammt
    private String mandant;
    // Buchungskreis, von dem es stammt
    private String buckr;
    // Versionsnummer
    private String version;
    // Ressource-Id
    private String resourceid;
    // Userid
    private String userid;
    // Erstellungsdatum und -uhrzeit
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp creationtime;
    
    // Dateiname
    private String filename;
    
    // Die Größe der Datei
    private Long filesize;
    
    // Kommentar zur Version
    private String comment;
    
    // Ziel-Mandant 
    private String targetMandant;
 
    // Konfiguration enthalten?
    private boolean flagConfig;
    // Log-Dateien enthalten?
    private boolean flagLogfiles;
    // Stammdaten enthalten?
    private boolean flagStammdaten;
    // Inventare enthalten?
    private boolean flagInventare;
    // Fotos enthalten?
    private boolean flagFotos;
    // Historie enthalten?
    private boolean flagHistorie;
    // Inventuren enthalten?
    private boolean flagInventuren;
    // Ereignisprotokoll enthalten?
    private boolean flagEreignisprotokoll;
    // Benutzerdaten enthalten?
    private boolean flagBenutzer;
    // Berechtigungsdaten enthalten?
    private boolean flagBerechtigungen;
    
    // Mapping Anlage-Buchungskreis löschen?
    private boolean deleteAnlbuVerbindung;
    
    // ungültig
    private boolean isInvalid;

    /**
     * id is outside equals and hashCode, so setting it after the object has been put into a
     * HashSet or used as a HashMap key does not change where it is filed.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * mandant is part of equals and hashCode, so changing it while the object sits in a HashSet or
     * is a HashMap key leaves it under its old hash, and lookups no longer find it.
     */
    @Override
    public String getMandant() {
        return mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    /**
     * buckr is left out of equals, so two packages that differ only in buckr compare equal.
     */
    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    /**
     * version takes part in identity and is compared as plain text, so "1.0" and "1.00" count as
     * different versions.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    /**
     * Objects.equals reaches Timestamp.equals here, which also compares nanoseconds, so two
     * creation times that match to the millisecond but differ in nanos make the packages unequal.
     */
    public Timestamp getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(Timestamp creationtime) {
        this.creationtime = creationtime;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * filesize is a Long wrapper, so it is null until set, unlike the primitive flags below, which
     * start as false.
     */
    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTargetMandant() {
        return targetMandant;
    }

    public void setTargetMandant(String targetMandant) {
        this.targetMandant = targetMandant;
    }

    /**
     * Because every flag is a primitive boolean, a new package reports that it contains no content
     * of any kind until the matching setter is called; no flag takes part in equals.
     */
    public boolean isFlagConfig() {
        return flagConfig;
    }

    public void setFlagConfig(boolean flagConfig) {
        this.flagConfig = flagConfig;
    }

    public boolean isFlagLogfiles() {
        return flagLogfiles;
    }

    public void setFlagLogfiles(boolean flagLogfiles) {
        this.flagLogfiles = flagLogfiles;
    }

    public boolean isFlagStammdaten() {
        return flagStammdaten;
    }

    public void setFlagStammdaten(boolean flagStammdaten) {
        this.flagStammdaten = flagStammdaten;
    }

    public boolean isFlagInventare() {
        return flagInventare;
    }

    public void setFlagInventare(boolean flagInventare) {
        this.flagInventare = flagInventare;
    }

    public boolean isFlagFotos() {
        return flagFotos;
    }

    public void setFlagFotos(boolean flagFotos) {
        this.flagFotos = flagFotos;
    }

    public boolean isFlagHistorie() {
        return flagHistorie;
    }

    public void setFlagHistorie(boolean flagHistorie) {
        this.flagHistorie = flagHistorie;
    }

    public boolean isFlagInventuren() {
        return flagInventuren;
    }

    public void setFlagInventuren(boolean flagInventuren) {
        this.flagInventuren = flagInventuren;
    }

    public boolean isFlagEreignisprotokoll() {
        return flagEreignisprotokoll;
    }

    public void setFlagEreignisprotokoll(boolean flagEreignisprotokoll) {
        this.flagEreignisprotokoll = flagEreignisprotokoll;
    }

    public boolean isFlagBenutzer() {
        return flagBenutzer;
    }

    public void setFlagBenutzer(boolean flagBenutzer) {
        this.flagBenutzer = flagBenutzer;
    }

    public boolean isFlagBerechtigungen() {
        return flagBerechtigungen;
    }

    public void setFlagBerechtigungen(boolean flagBerechtigungen) {
        this.flagBerechtigungen = flagBerechtigungen;
    }

    public boolean isDeleteAnlbuVerbindung() {
        return deleteAnlbuVerbindung;
    }

    public void setDeleteAnlbuVerbindung(boolean deleteAnlbuVerbindung) {
        this.deleteAnlbuVerbindung = deleteAnlbuVerbindung;
    }

    /**
     * By JavaBeans naming, isInvalid and setInvalid expose a property called invalid, not
     * isInvalid, which is the name bean-based tools will use.
     */
    public boolean isInvalid() {
        return isInvalid;
    }

    public void setInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }

    /**
     * Objects.hash folds the four values in this order as 31*result+h, starting from 1, with null
     * as 0; with all four null it gives 31^4 = 923521. The field list must match the one in
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(creationtime, mandant, userid, version);
    }

    /**
     * Two packages are equal when all four fields match, with null equal only to null; the
     * getClass check keeps subclass instances unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Wartungspaket other = (Wartungspaket) obj;
        return Objects.equals(creationtime, other.creationtime) && Objects.equals(mandant, other.mandant)
                && Objects.equals(userid, other.userid) && Objects.equals(version, other.version);
    }

    /**
     * Unlike User.toString, nothing is masked here, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "Wartungspaket [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", version=" + version
                + ", userid=" + userid + ", resourceid=" + resourceid + ", creationtime=" + creationtime + ", filename="
                + filename + ", filesize=" + filesize + ", comment=" + comment + ", targetMandant=" + targetMandant
                + ", flagConfig=" + flagConfig + ", flagLogfiles=" + flagLogfiles + ", flagStammdaten=" + flagStammdaten
                + ", flagInventare=" + flagInventare + ", flagFotos=" + flagFotos + ", flagHistorie=" + flagHistorie
                + ", flagInventuren=" + flagInventuren + ", flagEreignisprotokoll=" + flagEreignisprotokoll
                + ", flagBenutzer=" + flagBenutzer + ", flagBerechtigungen=" + flagBerechtigungen
                + ", deleteAnlbuVerbindung=" + deleteAnlbuVerbindung + ", isInvalid=" + isInvalid + "]";
    }
}
