/*
 * Serializable record of one overtime application: sign-in and sign-out date, place and state,
 * applicant, approval state, overtime length, remarks and pairId.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class OverWorkApplicationItem implements Serializable {

	public int mainIndex;
	public String id;
	public String signInDate;
	public String signInPlace;
	public String signInState;
	public String signOutDate;
	public String signOutPlace;
	public String applyUserName;
	public int applyUserId;
	public String approveState;
	public String overWorkTime;
	public String Remark;
	public String applyExplain;
	public String pairId;
}
