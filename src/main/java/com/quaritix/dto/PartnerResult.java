/*
 * HandleResult wrapper for a list of PartnerDto; the list-only constructor sets the status to OK,
 * and the other constructors take the status from the caller.
 */
package com.quaritix.dto;

import java.util.List;

public class PartnerResult extends HandleResult {

	private List<PartnerDto> result;

	public List<PartnerDto> getResult() {
		return result;
	}

	public void setResult(List<PartnerDto> result) {
		this.result = result;
	}

	public PartnerResult(ResultStatus resultStatus, List<PartnerDto> result) {
		this.result = result;
		setStatus(resultStatus);
	}

	public PartnerResult() {
	}

	/**
	 * With BAD_REQUEST and "missing id" the stored message is "[BAD_REQUEST]missing id", since the
	 * enum's toString yields the constant name.
	 */
	public PartnerResult(ResultStatus resultStatus, String message) {
		if (null != resultStatus) {
			setMessage("[" + resultStatus.toString() + "]" + message);
		} else {
			setMessage(message);
		}
		setStatus(resultStatus);
	}

	public PartnerResult(List<PartnerDto> resultList) {
		setStatus(ResultStatus.OK);
		result = resultList;
	}
}
