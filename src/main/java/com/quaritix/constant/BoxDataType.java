/*
 * Two box data kinds; get returns the constant named exactly by type, else null.
 */
package com.quaritix.constant;

public enum BoxDataType {
	USERMESSAGE,USERMESSAGE_RECEIPT;
	
	public static BoxDataType get(String type){
		for(BoxDataType dataType : values()){
			if(dataType.toString().equals(type)){
				return dataType;
			}
		}
		return null;
	}
}
