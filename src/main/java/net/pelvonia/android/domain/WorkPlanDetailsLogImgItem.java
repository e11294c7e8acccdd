/*
 * Serializable reference from a work-plan log event to one image file, by event id, GUID, URL and
 * file name.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanDetailsLogImgItem implements Serializable {

	public String eventId;
	public String eventGuid;
	public String imgUrl;
	public String fileName;
}
