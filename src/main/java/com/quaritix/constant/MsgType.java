/*
 * Names three message kinds, safe, location and help request, each with a display label;
 * getFromString maps constant names back and returns null otherwise.
 */
package com.quaritix.constant;

public enum MsgType { 
	//平安消息、位置、 求助 
	MSG_SAFE("平安"),MSG_LOCATION("位置"),MSG_SOS("求助");
	private String _str; 
	MsgType(String str) { 
		_str = str; 
	} 
	public String str(){ 
		return _str; 
	} 
	
	public static MsgType getFromString(String str) { 
		if(str.equals(MSG_SAFE.toString())) 
			return MSG_SAFE; 
		if(str.equals(MSG_LOCATION.toString())) 
			return MSG_LOCATION; 
		if(str.equals(MSG_SOS.toString())) 
			return MSG_SOS; 
		return null; 
	}
	
}
