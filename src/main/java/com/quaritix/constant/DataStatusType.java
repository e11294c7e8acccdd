/*
 * Lists message delivery states, each with a display label returned by str().
 */
package com.quaritix.constant;

public enum DataStatusType { 
	//已执行,送达,用户不存在,超时,已转短信,排队中
	SENT("已执行"), SUCCESS("已执行"),SUCCESS_HZ("送达"), FAIL_USERNOTEXIST("用户不存在"),FAIL_TIMEOUT("已发射,未收到回执"),SUCCESS_SMS("该用户未注册Q信，本消息已转为短信发送到对方手机"),IN_QUEUE("排队中");
	private String _str; 
	DataStatusType(String str) { 
		_str = str; 
	} 
	public String str(){ 
		return _str; 
	} 
	
	/**
	 * Matches on the constant name, not the label; returns null when nothing matches and throws on
	 * null input.
	 */
	public static DataStatusType getFromString(String str) { 
		if(str.equals(SENT.toString())) 
			return SENT; 
		if(str.equals(SUCCESS.toString())) 
			return SUCCESS; 
		if(str.equals(FAIL_USERNOTEXIST.toString())) 
			return FAIL_USERNOTEXIST; 
		if(str.equals(FAIL_TIMEOUT.toString())) 
			return FAIL_TIMEOUT; 
		if(str.equals(SUCCESS_SMS.toString())) 
			return SUCCESS_SMS;
		if(str.equals(SUCCESS_HZ.toString()))
			return SUCCESS_HZ;
		return null; 
	}
	
	public static long CHAT_TIMEOUT_DELAY = 3000;
	public static long CHAT_TIMEOUT_DELAY_WAIT_SERVER = 60000;
}
