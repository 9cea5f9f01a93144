/*
 * Carries the server instance's description to clients as a plain mutable bean: each field has one
 * getter and one setter that store and return the value as given, with no checks and no derived
 * values. The class declares no constructor, so the implicit no-argument one leaves String and
 * Integer fields null, the long and int fields 0 and the boolean flags false until a setter runs.
 * It is Serializable, so every field travels with the object, and any setter the server skips
 * arrives at the client as that default.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;

/**
 * Beschreibung einer Server-Instanz für die Clients: Version, Einstellungen und Speicher.
 * Verzeichnisse und Datenbankname sind nur für globale Administratoren gefüllt.
 */
public class InstanceInfo implements Serializable {
	private String version;
	private String revision;
	private String charSetName;
	private String javaVersion;
	/**
	 * workingDirectory, logDir, dumpDir and downloadDir, like databaseName below, stay null
	 * whenever the server leaves them unset, so client code must handle null in all five.
	 */
	private String workingDirectory;
	private String logDir;
	private String dumpDir;
	private String downloadDir;
	private String profile;
	private String connection;
	private String windowTitleExt;
	private String databaseName;
	/**
	 * The memory figures are primitive longs, so an unset value reads as 0 rather than null; a
	 * client cannot tell "not reported" from zero.
	 */
	private long freeMemory;
	private long totalMemory;
	private long maxMemory;
	/**
	 * Each flag is a primitive boolean defaulting to false, so a flag the server never sets reads
	 * on the client as switched off.
	 */
	private boolean singleSignOn;
	private boolean mandantAdminDeletesInventar;
	private boolean pwdStrong;
	private boolean ldapEnabled;
	private boolean jnlpEnabled;
	private boolean inventurLoeschenMoeglich;
	private boolean fotos;
	private boolean hideTimes;
	/**
	 * These four settings are Integer objects, so null means the value was never set; unboxing one
	 * into an int without a null check throws NullPointerException.
	 */
	private Integer pwdMinLen;
	private Integer pwdExpire;
	private Integer maxFaultLogin;
	private Integer fotoMaxSize;
	/**
	 * Primitive int, so it reads 0 until setDbVersion runs; unlike the Integer settings above, it
	 * has no "unset" value distinct from 0.
	 */
	private int dbVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getCharSetName() {
		return charSetName;
	}

	public void setCharSetName(String charSetName) {
		this.charSetName = charSetName;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public String getDumpDir() {
		return dumpDir;
	}

	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getWindowTitleExt() {
		return windowTitleExt;
	}

	public void setWindowTitleExt(String windowTitleExt) {
		this.windowTitleExt = windowTitleExt;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public boolean isSingleSignOn() {
		return singleSignOn;
	}

	public void setSingleSignOn(boolean singleSignOn) {
		this.singleSignOn = singleSignOn;
	}

	public boolean isMandantAdminDeletesInventar() {
		return mandantAdminDeletesInventar;
	}

	public void setMandantAdminDeletesInventar(boolean mandantAdminDeletesInventar) {
		this.mandantAdminDeletesInventar = mandantAdminDeletesInventar;
	}

	public boolean isPwdStrong() {
		return pwdStrong;
	}

	public void setPwdStrong(boolean pwdStrong) {
		this.pwdStrong = pwdStrong;
	}

	public boolean isLdapEnabled() {
		return ldapEnabled;
	}

	public void setLdapEnabled(boolean ldapEnabled) {
		this.ldapEnabled = ldapEnabled;
	}

	public boolean isJnlpEnabled() {
		return jnlpEnabled;
	}

	public void setJnlpEnabled(boolean jnlpEnabled) {
		this.jnlpEnabled = jnlpEnabled;
	}

	public boolean isInventurLoeschenMoeglich() {
		return inventurLoeschenMoeglich;
	}

	public void setInventurLoeschenMoeglich(boolean inventurLoeschenMoeglich) {
		this.inventurLoeschenMoeglich = inventurLoeschenMoeglich;
	}

	public boolean isFotos() {
		return fotos;
	}

	public void setFotos(boolean fotos) {
		this.fotos = fotos;
	}

	public boolean isHideTimes() {
		return hideTimes;
	}

	public void setHideTimes(boolean hideTimes) {
		this.hideTimes = hideTimes;
	}

	public Integer getPwdMinLen() {
		return pwdMinLen;
	}

	public void setPwdMinLen(Integer pwdMinLen) {
		this.pwdMinLen = pwdMinLen;
	}

	public Integer getPwdExpire() {
		return pwdExpire;
	}

	public void setPwdExpire(Integer pwdExpire) {
		this.pwdExpire = pwdExpire;
	}

	public Integer getMaxFaultLogin() {
		return maxFaultLogin;
	}

	public void setMaxFaultLogin(Integer maxFaultLogin) {
		this.maxFaultLogin = maxFaultLogin;
	}

	public Integer getFotoMaxSize() {
		return fotoMaxSize;
	}

	public void setFotoMaxSize(Integer fotoMaxSize) {
		this.fotoMaxSize = fotoMaxSize;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	/**
	 * Like every setter here it only assigns; nothing keeps the fields consistent with one
	 * another, so the filler decides what belongs together.
	 */
	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

}
