/*
 * Holds one row of the connections table as a mutable bean, identified per mandant and buckr by a
 * short name and carrying endpoint, timeout, certificate and login fields. Equality and hashing
 * use the triple mandant, buckr and name, so the database id plays no part. toString prints the
 * descriptive fields but replaces both certificate passphrases and the password with a fixed mask.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("connections")
@AutoProperty
public class Connection implements Serializable, Id, MaBu {

	public static final String SKEY_MANDANT_BUCKR_CONNECTION = "SKEY_MANDANT_BUCKR_CONNECTION";

	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_CONNECTION})
	private String mandant;
	
	/**
	 * Unlike Buchungskreis, which adds a b2name, this field's column metadata sets name to
	 * haushalt while the Java field and its accessors are called buckr.
	 */
	@DB(jdbcType=Types.VARCHAR,len=4,name="haushalt")
	@SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_CONNECTION})
	private String buckr;
	
	@DB(jdbcType=Types.VARCHAR,len=8)
	@SKey(namen={SKEY_MANDANT_BUCKR_CONNECTION})
	private String name;
	
	@DB(jdbcType=Types.VARCHAR,len=50)
	private String bezeichnung;

	@DB(jdbcType=Types.VARCHAR,len=4)
	private String applid;

	@DB(jdbcType=Types.VARCHAR,len=8)
	private String type;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String url;

	/**
	 * port and timeout are boxed Integers and may be null; their setters check no range.
	 */
	@DB(jdbcType=Types.INTEGER)
	private Integer port;

	@DB(jdbcType=Types.INTEGER)
	private Integer timeout;
	
	@DB(jdbcType=Types.CLOB)
	private String configparams;

	@DB(jdbcType=Types.VARCHAR,len=255)
	private String proxyserver;

	@DB(jdbcType=Types.VARCHAR,len=255)
	private String clientcertificate;

	@DB(jdbcType=Types.VARCHAR,len=255)
	private String clientcertificatepassphrase;

	@DB(jdbcType=Types.VARCHAR,len=255)
	private String servercertificate;

	@DB(jdbcType=Types.VARCHAR,len=255)
	private String servercertificatepassphrase;

	@DB(jdbcType=Types.VARCHAR,len=50)
	private String userid;
	
	@DB(jdbcType=Types.VARCHAR,len=255)
	private String passwd;

	/**
	 * Explicit no-argument constructor; every field starts null and is filled only through the
	 * setters.
	 */
	public Connection() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	
	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public String getConfigparams() {
		return configparams;
	}

	public void setConfigparams(String configparams) {
		this.configparams = configparams;
	}

	public String getProxyserver() {
		return proxyserver;
	}

	public void setProxyserver(String proxyserver) {
		this.proxyserver = proxyserver;
	}

	public String getClientcertificate() {
		return clientcertificate;
	}

	public void setClientcertificate(String clientcertificate) {
		this.clientcertificate = clientcertificate;
	}

	public String getClientcertificatepassphrase() {
		return clientcertificatepassphrase;
	}

	public void setClientcertificatepassphrase(String clientcertificatepassphrase) {
		this.clientcertificatepassphrase = clientcertificatepassphrase;
	}

	public String getServercertificate() {
		return servercertificate;
	}

	public void setServercertificate(String servercertificate) {
		this.servercertificate = servercertificate;
	}

	public String getServercertificatepassphrase() {
		return servercertificatepassphrase;
	}

	public void setServercertificatepassphrase(String servercertificatepassphrase) {
		this.servercertificatepassphrase = servercertificatepassphrase;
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

	@Override
	public int hashCode() {
		// Objects.hash over buckr, mandant and name in that order, null counting as 0; with all
		// three null it yields 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791.
		return Objects.hash(buckr, mandant, name);
	}

	/**
	 * Must compare exactly the fields hashed above; a connection whose mandant, buckr or name
	 * changes after it is put into a hash-based collection can no longer be found there. The
	 * getClass test keeps subclasses from ever equalling a plain Connection.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Connection other = (Connection) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		// Both passphrases and passwd are written as the literal ****, never their values; a new
		// secret field needs the same masking here, and any other new field has to be appended by
		// hand to show up.
		return "Connections [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", name=" + name
				+ ", bezeichnung=" + bezeichnung + ", applid=" + applid + ", type=" + type + ", url=" + url + ", port="
				+ port + ", timeout=" + timeout + ", configparams=" + configparams + ", proxyserver=" + proxyserver
				+ ", clientcertificate=" + clientcertificate + ", clientcertificatepassphrase=****"
				+ ", servercertificate=" + servercertificate
				+ ", servercertificatepassphrase=****" + ", userid=" + userid + ", passwd=****" + "]";
	}

}
