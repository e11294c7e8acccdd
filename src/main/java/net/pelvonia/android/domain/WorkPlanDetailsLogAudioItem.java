/*
 * Serializable reference from a work-plan log event to one audio file, by event id, GUID, URL and
 * file name.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanDetailsLogAudioItem implements Serializable {

	public String eventId;
	public String eventGuid;
	public String audioUrl;
	public String fileName;
}
