/*
 * Holds three version-check strings with getters and setters, and decides in isVersionSupported
 * whether this version counts as supported.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

public class SBVersion implements Serializable {
	String force_update;
	String latest_version;
	String supported_versions;
	

	public SBVersion(String force_update, String latest_version, String supported_versions) {
		super();
		this.force_update = force_update;
		this.latest_version = latest_version;
		this.supported_versions = supported_versions;
		
	}
	

	public String getSupported_versions() {
		return supported_versions;
	}


	public void setSupported_versions(String supported_versions) {
		this.supported_versions = supported_versions;
	}


	/**
	 * Leaves supported_versions null. isVersionSupported reads that field only when force_update
	 * is not "no".
	 */
	public SBVersion(String force_update, String latest_version) {
		super();
		this.force_update = force_update;
		this.latest_version = latest_version;
	}

	/**
	 * True when force_update is exactly "no", compared case-sensitively. Otherwise it splits
	 * supported_versions on ';' and looks for an entry exactly equal to the string in the loop.
	 * Entries are not trimmed, so "a;21624" gives true but "a; 21624" does not.
	 */
	public boolean isVersionSupported(){
		boolean check = false;
		String[] supported_version_array = null;
		
		if(force_update.equals("no")){
			check = true;
		}
		
		else {
			 supported_version_array = supported_versions.split(";");
			 for(int i=0; i<supported_version_array.length; i++){
				 if(supported_version_array[i].equals("21624")){
					 check = true;
				 }
			 }
		}
		return check;
	}
	
	
	
	public String getForce_update() {
		return force_update;
	}

	public void setForce_update(String force_update) {
		this.force_update = force_update;
	}

	public String getLatest_version() {
		return latest_version;
	}

	public void setLatest_version(String latest_version) {
		this.latest_version = latest_version;
	}

	public SBVersion() {
		super();
	}

}
