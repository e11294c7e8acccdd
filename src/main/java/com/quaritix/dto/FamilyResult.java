/*
 * HandleResult that carries a list of FamilyDto alongside the status and message it inherits.
 */
package com.quaritix.dto;

import java.util.List;

public class FamilyResult extends HandleResult {

	private List<FamilyDto> result;

	public List<FamilyDto> getResult() {
		return result;
	}

	public void setResult(List<FamilyDto> result) {
		this.result = result;
	}

	public FamilyResult(ResultStatus resultStatus, List<FamilyDto> result) {
		this.result = result;
		setStatus(resultStatus);
	}

	public FamilyResult() {
	}

	/**
	 * The status name is put before the message in brackets, so NOT_EXIST with "no member" gives
	 * "[NOT_EXIST]no member"; a null status leaves the message as given.
	 */
	public FamilyResult(ResultStatus resultStatus, String message) {
		if (null != resultStatus) {
			setMessage("[" + resultStatus.toString() + "]" + message);
		} else {
			setMessage(message);
		}
		setStatus(resultStatus);
	}

	public FamilyResult(List<FamilyDto> resultList) {
		setStatus(ResultStatus.OK);
		result = resultList;
	}
}
