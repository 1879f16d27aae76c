/*
 * Holds a next best action's name and action text as plain read-write properties, with no checks.
 */
package com.minonix.RulesEngine;

public class NextBestAction {
	private String name;
	private String action;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

}
