/*
 * Bundles a buckrId with a list of integer permissions and a list of string arrays. The two lists
 * never leave the object directly: the setters store a copy of the given list, and the getters
 * return a fresh copy, first creating an empty list if none was set.
 */
package de.ixnovo.Kai.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Temporäre Zusammenfassung der Anmelderechte
 *
 */
public class Permissions {

	private Long buckrId;

	private List<Integer> permissionList;

	private List<String[]> orgBereichList;

	public Long getBuckrId() {
		return buckrId;
	}

	public void setBuckrId(Long buckrId) {
		this.buckrId = buckrId;
	}

	/**
	 * On an unset list this stores an empty list before copying it, so a read moves the field from
	 * null to empty, and equals and hashCode change with it.
	 */
	public List<Integer> getPermissionList() {
		if (permissionList==null) permissionList=new ArrayList<>();
		return new ArrayList<>(permissionList);
	}

	/**
	 * Copies the argument, so later changes by the caller do not reach this object; a null
	 * argument throws NullPointerException from the ArrayList constructor.
	 */
	public void setPermissionList(List<Integer> list) {
		this.permissionList=new ArrayList<>(list);
	}

	/**
	 * The copy is shallow: the String[] elements are shared, so changing the contents of a
	 * returned array changes what this object holds.
	 */
	public List<String[]> getOrgBereichList() {
		if (orgBereichList==null) orgBereichList=new ArrayList<>();
		return new ArrayList<>(orgBereichList);
	}

	public void setOrgBereichList(List<String[]> list) {
		this.orgBereichList=new ArrayList<>(list);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckrId == null) ? 0 : buckrId.hashCode());
		// List hashing and equality of String[] elements use array identity, so two lists holding
		// distinct arrays with the same contents hash and compare as different.
		result = prime * result + ((orgBereichList == null) ? 0 : orgBereichList.hashCode());
		result = prime * result + ((permissionList == null) ? 0 : permissionList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Permissions other = (Permissions) obj;
		if (buckrId == null) {
			if (other.buckrId != null)
				return false;
		} else if (!buckrId.equals(other.buckrId))
			return false;
		if (orgBereichList == null) {
			if (other.orgBereichList != null)
				return false;
		} else if (!orgBereichList.equals(other.orgBereichList))
			return false;
		if (permissionList == null) {
			if (other.permissionList != null)
				return false;
		} else if (!permissionList.equals(other.permissionList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Permissions [buckrId=" + buckrId + ", permissionList=" + permissionList + ", orgBereichList="
				+ orgBereichList + "]";
	}

}
