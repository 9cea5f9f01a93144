/*
 * Mandant and buckr accessors plus key names shared by entity @SKey annotations.
 */
package de.ixnovo.Kai.pojo;

public interface MaBu {
	String SKEY_MANDANT = "SKEY_MANDANT";
	String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";

	String getMandant();

	void setMandant(String m);

	String getBuckr();

	void setBuckr(String b);

}
