/*
 * Holds one attribute's id, name and possible values, with values keyed by value name in a
 * concurrent map, so several threads can add and look them up.
 */
package com.minonix.RulesEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Attribute {
	String id;
	String name;
	Map <String,AttributeValue>mapOfValues;
	
	public Attribute (String id,String name){
		this.id = id;
		this.name = name;
		mapOfValues = new ConcurrentHashMap<String, AttributeValue>();
	}
	
	public AttributeValue getValue(String valueName){
		return mapOfValues.get(valueName);
	}
	
	public void addValue(String valueId, String valueName){
		AttributeValue attValue = new AttributeValue(valueId, valueName);
		// Keyed by name, not id: adding a second value with the same name replaces the first.
		mapOfValues.put(valueName, attValue);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
