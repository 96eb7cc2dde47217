/*
 * Plain holder for one reminder, with an id plus the JSON fields.
 */
package com.telvivan.phone.wxb.ui.alarmclock;

/**
 * 
 * 自定义的温馨提示数据类型
 */
public class Tip {

	String id;
	String start;
	String time;
	String repeat;
	String content;
}
