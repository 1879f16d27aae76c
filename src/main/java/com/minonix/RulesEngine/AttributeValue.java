/*
 * Holds an attribute value's id and name; only the id is read back.
 */
package com.minonix.RulesEngine;

public class AttributeValue {
	String id;
	String name;
	
	public AttributeValue (String id,String name){
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

}
