/*
 * Marks a message as sent or received; getFromString maps a constant name back, null when unknown.
 */
package com.quaritix.constant;

public enum IOType { 
	
	//发出、收到 
	OUT("发出"),IN("收到");
	private String _str; 
	
	IOType(String str) { 
		_str = str; 
	} 
	
	public String str(){ 
		return _str; 
	} 
	
	public static IOType getFromString(String str) { 
		if(str.equals(OUT.toString())) 
			return OUT; 
		if(str.equals(IN.toString())) 
			return IN; 
		return null; 
	}
	
	
}
