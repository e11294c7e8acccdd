/*
 * Serializable record of one note: content, title, place, post and modify dates with friendly
 * forms, attachment count, lock flag, generated work-plan link and usage counters. The constructor
 * assigns nothing.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class NotesInfo implements Serializable{
	
	public NotesInfo(){
		
	}

	public int _id;
	public String noteContent;
	public String postDate;
	public String friendlyPostDate;
	public String modifyDate;
	public String friendlyModifyDate;
	public int attachCount;
	public int locked;
	public int isGeneratedWorkPlan;
	public String generatedWorkPlanId;
	public String generatedWorkPlanChoosePersons;
	
	public String place;	
	public String title;
	
	public int useCount;
	public int useTimes;
}
