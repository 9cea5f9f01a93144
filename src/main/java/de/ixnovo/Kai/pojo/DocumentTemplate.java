/*
 * Holds one document template row as a mutable bean mapped through field annotations: an identity
 * id as primary key and three secondary keys of growing length over mandant, buckr and templateid.
 * File data, category, type and subscription flag ride along but take no part in equals or
 * hashCode, which use exactly the three key fields.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Dokumentvorlage (Tabelle documenttemplate; die Standardvorlagen kommen aus den Ressourcen).
 * Gleichheit über mandant, buckr und templateid.
 */
@Table("documenttemplate")
@AutoProperty
public class DocumentTemplate implements Serializable, Id, MaBu {
	/**
	 * Extends the mandant and mandant-plus-buckr keys from MaBu by templateid, which is the only
	 * field that belongs to just this key.
	 */
	public static final String SKEY_MANDANT_BUCKR_TEMPLATEID = "SKEY_MANDANT_BUCKR_TEMPLATEID";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	@SKey(namen = { MaBu.SKEY_MANDANT, MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_TEMPLATEID })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { MaBu.SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_TEMPLATEID })
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String buckr;

	/**
	 * A single key name is given without braces, which Java accepts for a one-element array
	 * annotation value.
	 */
	@SKey(namen = SKEY_MANDANT_BUCKR_TEMPLATEID)
	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String templateid;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String name;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String filename;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String title;

	@DB(jdbcType = Types.VARCHAR, len = 1000)
	private String description;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String author;

	/**
	 * Jackson writes this timestamp through JSONTimestampConverter instead of its default date
	 * handling; the database annotation below is unaffected by that.
	 */
	@JsonSerialize(using = JSONTimestampConverter.class)
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp lastmodifieddate;

	@DB(jdbcType = Types.BIGINT)
	private Long filesize;

	/**
	 * Both enum fields are declared as VARCHAR columns of length 30 rather than numeric ones.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 30)
	private DocumentCategory doccat;

	@DB(jdbcType = Types.VARCHAR, len = 30)
	private DocumentType doctype;

	/**
	 * Boxed Boolean, so null is possible besides true and false; callers must not unbox it without
	 * a null check.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean subscribed;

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

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Timestamp getLastmodifieddate() {
		return lastmodifieddate;
	}

	public void setLastmodifieddate(Timestamp lastmodifieddate) {
		this.lastmodifieddate = lastmodifieddate;
	}

	public Long getFilesize() {
		return filesize;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize;
	}

	public DocumentCategory getDoccat() {
		return doccat;
	}

	public void setDoccat(DocumentCategory doccat) {
		this.doccat = doccat;
	}

	public DocumentType getDoctype() {
		return doctype;
	}

	public void setDoctype(DocumentType doctype) {
		this.doctype = doctype;
	}

	public Boolean getSubscribed() {
		return subscribed;
	}

	public void setSubscribed(Boolean subscribed) {
		this.subscribed = subscribed;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals to keep hash and equality consistent; changing any
		// of them through a setter while the object is in a hash-based collection hides it from
		// lookup.
		return Objects.hash(mandant, buckr, templateid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so subclass instances never equal a DocumentTemplate.
		if (getClass() != obj.getClass())
			return false;
		DocumentTemplate other = (DocumentTemplate) obj;
		return Objects.equals(mandant, other.mandant)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(templateid, other.templateid);
	}

	@Override
	public String toString() {
		// Only identifying and classifying fields appear here; title, description, author,
		// lastmodifieddate, filesize and subscribed are left out.
		return "DocumentTemplate [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", templateid=" + templateid
				+ ", name=" + name + ", filename=" + filename + ", doccat=" + doccat + ", doctype=" + doctype + "]";
	}

}
