package com.talnelix.countrypicker;

/**
 * One entry of the country picker: the ISO country code and its display name.
 */
public class Country {
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
