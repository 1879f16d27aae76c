package com.minonix.RulesEngine;

public class Disposition {
	/**
	 * id stays null until set; an unset isClose is 0, which reopens the item.
	 */
	private Long id;
	private String name;
	/**
	 * 1 closes the item, 0 reopens it, any other value reopens it and clears workedById.
	 */
	private int isClose;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIsClose() {
		return isClose;
	}

	public void setIsClose(int isClose) {
		this.isClose = isClose;
	}

}
