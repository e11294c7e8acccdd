package com.quaritix.service;

/**
 * 回调(MainApp.callbackMessageFragment),消息状态变化后以 run(null) 通知。
 */
public interface Callback {
	void run(Object object);
}
