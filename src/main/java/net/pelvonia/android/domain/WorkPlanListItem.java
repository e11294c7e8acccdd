/*
 * Serializable row of the work-plan list: id, color type, title, last update time and user,
 * handler date and the row's list position.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanListItem implements Serializable {

	public String id;
	public int colorType;
	public String title;
	public String lastTime;
	public String lastUser;
    public String hanlderDate;
	public int listViewPosition;
}
