package com.valledex.listener;

/**
 * 北斗 BLE 设备的回调,由 BaseHandler、BDBLEHandler 调用,BeidouHandler 实现。
 */
public interface BDBLEListener {
}
