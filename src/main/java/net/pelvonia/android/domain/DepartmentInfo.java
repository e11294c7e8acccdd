/*
 * Plain record of one department: its ids, parent id, short and full names, order, number, child
 * count and notify id. The full constructor copies each argument unchanged.
 */
package net.pelvonia.android.domain;

public class DepartmentInfo {
	
	 public DepartmentInfo(){
		 
	 }
	 
	 public DepartmentInfo(int _id, int groupId,
			int parentId, String groupName, String groupFullName,
			int showOrder,String groupNum, int childGroupCount,int notifyId) {
		// This is an explicit call to Object's constructor and adds no behaviour.
		super();
		this._id = _id;
		this.groupId = groupId;
		this.parentId = parentId;
		this.groupName = groupName;
		this.groupFullName = groupFullName;
		this.showOrder = showOrder;
		this.groupNum = groupNum;
		this.childGroupCount = childGroupCount;
		this.notifyId = notifyId;
	}

	public int _id;
	 public int groupId;
	 public int parentId;
	 public String groupName;
	 public String groupFullName;
	 public int showOrder;
	 public String groupNum;
	 /**
	  * Stored as passed, and never computed from other DepartmentInfo objects.
	  */
	 public int childGroupCount;
	 public int notifyId;
}
