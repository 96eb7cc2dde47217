/*
 * Serializable triple of strings for one measurement, giving its name, unit and value.
 */
package com.telvivan.phone.wxb.models;

import java.io.Serializable;

/**
 * One measured value of a health record: name, unit and value.
 */
public class HealthResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String unit;
	/**
	 * Kept as text, so callers must parse it before doing any arithmetic on it.
	 */
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
