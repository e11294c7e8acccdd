package com.quaritix.dto;

/**
 * 接口返回结果
 */
public class HandleResult {
	private ResultStatus status;
	private String message;

	public ResultStatus getStatus() {
		return status;
	}

	public void setStatus(ResultStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
