package com.quaritix.dto;

/**
 * Checked exception that carries a ResultStatus with its text; getMessage returns the text passed
 * to the constructor rather than anything held by Exception.
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 1L;
	private String message;
	private ResultStatus resultStatus;

	public APIException(ResultStatus resultStatus, String message){
		this.message = message;
		this.resultStatus = resultStatus;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	@Override
	public String getMessage(){
		return message;
	}
}
