package com.telvivan.phone.wxb.models;

/**
 * 本地数据库实体
 */
public class MyDbEntity {
}
