/*
 * Serializable row of a work audit list, with the item's list position stored beside its display
 * strings.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkAuditListItem implements Serializable {

	public String id;
	public String workName;
	public String workState;
	public String startDate;
	public String addUserName;
    public String stepName;
	public String hanlderDate;
	public int listViewPosition;
}
