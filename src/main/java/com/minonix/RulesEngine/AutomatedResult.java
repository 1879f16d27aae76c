/*
 * Carries a post tag and a priority as plain read-write properties; neither setter checks or
 * changes the value it is given.
 */
package com.minonix.RulesEngine;

public class AutomatedResult {
	private String post_tag;
	/**
	 * One of SocialItem's PRIORITY_ values.
	 */
	private String priority;
	
	public String getPost_tag() {
		return post_tag;
	}

	public void setPost_tag(String post_tag) {
		this.post_tag = post_tag;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

}
