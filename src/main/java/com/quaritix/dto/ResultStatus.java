/*
 * Result codes, each tied to a three-character msgCode string; exception wraps the constant and a
 * message into an APIException ready to throw.
 */
package com.quaritix.dto;

public enum ResultStatus {
	OK("000"), NOT_EXIST("101"), ALREADY_EXIST("102"), UNSUPPORTED("103"), BAD_REQUEST("201"), AUTH_FAILURE(
			"202"), NO_PERMISSION("203"), FAILED("204"), SYS_ERROR("301");

	private final String msgCode;

	public String getMsgCode() {
		return msgCode;
	}

	ResultStatus(String code) {
		this.msgCode = code;
	}

	public APIException exception(String message) {
		return new APIException(this, message);
	}
}
