/*
 * Serializable holder of thirteen string values, each reachable only through its own getter and
 * setter, with no conversion or checks. HealthBean keeps one of these in its rb field. Every field
 * starts null, since the class has only the implicit no-argument constructor.
 */
package com.telvivan.phone.wxb.models;

import java.io.Serializable;

public class ResultBean implements Serializable{
	private static final long serialVersionUID = 1L;
	private String zbs;
	private String tz;
	private String szy;
	private String ssy;
	private String zfv;
	private String sfl;
	private String jrl;
	private String nzzf;
	private String kll;
	private String yybs;
	private String yykll;
	private String xt;
	private String ew;
	/**
	 * The accessors pass values straight through, so a field that was never set reads back as null
	 * rather than an empty string.
	 */
	public String getZbs() {
		return zbs;
	}
	public void setZbs(String zbs) {
		this.zbs = zbs;
	}
	public String getTz() {
		return tz;
	}
	public void setTz(String tz) {
		this.tz = tz;
	}
	public String getSzy() {
		return szy;
	}
	public void setSzy(String szy) {
		this.szy = szy;
	}
	public String getSsy() {
		return ssy;
	}
	public void setSsy(String ssy) {
		this.ssy = ssy;
	}
	public String getZfv() {
		return zfv;
	}
	public void setZfv(String zfv) {
		this.zfv = zfv;
	}
	public String getSfl() {
		return sfl;
	}
	public void setSfl(String sfl) {
		this.sfl = sfl;
	}
	public String getJrl() {
		return jrl;
	}
	public void setJrl(String jrl) {
		this.jrl = jrl;
	}
	public String getNzzf() {
		return nzzf;
	}
	public void setNzzf(String nzzf) {
		this.nzzf = nzzf;
	}
	public String getKll() {
		return kll;
	}
	public void setKll(String kll) {
		this.kll = kll;
	}
	public String getYybs() {
		return yybs;
	}
	public void setYybs(String yybs) {
		this.yybs = yybs;
	}
	public String getYykll() {
		return yykll;
	}
	public void setYykll(String yykll) {
		this.yykll = yykll;
	}
	public String getXt() {
		return xt;
	}
	public void setXt(String xt) {
		this.xt = xt;
	}
	public String getEw() {
		return ew;
	}
	public void setEw(String ew) {
		this.ew = ew;
	}
	
}
