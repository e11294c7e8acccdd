/*
 * Plain record of one organisation unit, with string ids for itself and its parent, plus code,
 * name and showOrder. The full constructor copies each argument unchanged.
 */
package net.pelvonia.android.domain;

public class OrganizationInfo {
	
	 public OrganizationInfo(){
		 
	 }
	
	public OrganizationInfo(int _id,
			String orgID, 
			String orgParentID,
			String orgCode,
			String orgName,
			int showOrder)
	{
		this._id = _id;
		this.orgID = orgID;
		this.orgParentID = orgParentID;
		this.orgCode =  orgCode;
		this.orgName = orgName;
		this.showOrder = showOrder;
	}
	public int _id;
	public String orgID;
	public String orgParentID;
	public String orgCode;
	public String orgName;
	public int showOrder;
}
