/*
 * Holds one user's real name and a read flag, set and read only through plain getters and setters
 * with no checks.
 */
package net.pelvonia.android.work.announce;

public class AnnounceReadState {
	private String UserRealName;
	private boolean ReadState;

	public void setReadState(boolean readState) {
		ReadState = readState;
	}

	public void setUserRealName(String userRealName) {
		UserRealName = userRealName;
	}

	public boolean getReadState() {
		return ReadState;
	}

	public String getUserRealName() {
		return UserRealName;
	}
}
