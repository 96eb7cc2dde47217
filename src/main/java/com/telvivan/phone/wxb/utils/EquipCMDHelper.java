package com.telvivan.phone.wxb.utils;

/**
 * 设备命令助手
 */
public class EquipCMDHelper {
}
