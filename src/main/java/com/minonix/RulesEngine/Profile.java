/*
 * Holds one profile's settings: its id, owning tenant, a long-term span in days, and full paths to
 * its rules and next-best-action files.
 */
package com.minonix.RulesEngine;

public class Profile {
	private String id;
	private String rules_file_path = null;
	private String nba_file_path = null;
	private Long tenantId;
	/**
	 * Stays -1 until setLongTermDays is called.
	 */
	private int longTermDays = -1;
	
	
	
	public int getLongTermDays() {
		return longTermDays;
	}



	public void setLongTermDays(int longTermDays) {
		this.longTermDays = longTermDays;
	}



	public Long getTenantId() {
		return tenantId;
	}



	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}



	public final String getId() {
		return id;
	}



	public final void setId(String id) {
		this.id = id;
	}



	public final String getRules_file_path() {
		return rules_file_path;
	}



	public final void setRules_file_path(String path, String rules_file_path) {
		// Joins folder and file name as given, with no separator added, so path must end with one;
		// e.g. "C:/SCIM/rules/" and "x" give "C:/SCIM/rules/x".
		this.rules_file_path = path + rules_file_path;
	}



	public String getNba_file_path() {
		return nba_file_path;
	}



	public void setNba_file_path(String path, String nba_file_path) {
		// Same plain concatenation as the rules path.
		this.nba_file_path = path + nba_file_path;
	}
	
	

}
