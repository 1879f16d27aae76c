/*
 * Shared constants: the local rules folder paths and the resource type value used when selecting
 * tenants.
 */
package com.minonix.RulesEngine;

public class Keys {
	public final static String LOCALPATH_PROPERTIES = "C:/SCIM/rules/";
	public static final String LOCALPATH = "C:/SCIM/rules/";

	public static final String RULES_RESOURCE = "18";
}
