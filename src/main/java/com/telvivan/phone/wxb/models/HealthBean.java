/*
 * Serializable record of one health measurement, carrying its raw text fields, a list of
 * key/unit/value entries and an optional ResultBean. The entry list is set directly or built by
 * setHrList(String) from a JSON array. The raw result field is set separately and is not parsed by
 * any method here.
 */
package com.telvivan.phone.wxb.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String user_id;
	private String device_id;
	private String man;
	private String type;
	private String result;
	private String conclusion;
	private String percent;
	private String advice;
	private String health;
	private String created;
	/**
	 * Null until one of the setHrList overloads or the full constructor assigns it.
	 */
	private ArrayList<HealthResult> hrList;

	public ArrayList<HealthResult> getHrList() {

		// Returns the stored list itself, so changes the caller makes to it are seen through this
		// bean.
		return hrList;
	}

	/**
	 * Parses a JSON array of objects, each needing members key, unit and value, e.g.
	 * [{"key":"k","unit":"u","value":"v"}] yields one entry. Any failure stops the loop, prints
	 * the trace and still stores the entries built before it: bad JSON, a missing member, or an
	 * element that is not an object. The list may therefore be partial or empty, but this overload
	 * never leaves it null.
	 */
	public void setHrList(String result) {
		ArrayList<HealthResult> hrList = new ArrayList<HealthResult>();
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = (JSONObject) ja.opt(i);
				HealthResult hr = new HealthResult();
				hr.setKey(jo.getString("key"));
				hr.setUnit(jo.getString("unit"));
				hr.setValue(jo.getString("value"));
				System.out.println("HeathResult:" + hr.getKey() + hr.getValue()
						+ hr.getUnit());
				hrList.add(hr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.hrList = hrList;
	}

	/**
	 * Stores the given list reference as is, with no parsing; null is accepted.
	 */
	public void setHrList(ArrayList<HealthResult> hrList) {
		this.hrList = hrList;
	}

	public HealthBean(String id, String user_id, String device_id, String man,
			String type, String result, String conclusion, String percent,
			String advice, String health, String created,
			ArrayList<HealthResult> hrList) {
		super();
		this.id = id;
		this.user_id = user_id;
		this.device_id = device_id;
		this.man = man;
		this.type = type;
		this.result = result;
		this.conclusion = conclusion;
		this.percent = percent;
		this.advice = advice;
		this.health = health;
		this.created = created;
		this.hrList = hrList;
	}

	/**
	 * Set only through setRb; neither constructor fills it.
	 */
	private ResultBean rb;

	public ResultBean getRb() {
		return rb;
	}

	public void setRb(ResultBean rb) {
		this.rb = rb;
	}

	public HealthBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getMan() {
		return man;
	}

	public void setMan(String man) {
		this.man = man;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

}
