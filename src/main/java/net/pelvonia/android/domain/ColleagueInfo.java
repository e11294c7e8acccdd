/*
 * Plain record of one colleague, with login name, real name, department, post, contact details and
 * spelling. It is built either empty or by a constructor that copies every argument unchanged.
 */
package net.pelvonia.android.domain;

public class ColleagueInfo {
	
	public ColleagueInfo(){
		
	}
	
	/**
	 * Copies all fifteen arguments into their fields with no checks. The one field it does not
	 * touch is extra.
	 */
	public ColleagueInfo(
			 int _id,
			 String userLoginName,
			 int userId,
			 String realName,
		     int groupID,
		     String groupName,
		     String groupFullName,
		     String post,
		     String userNum,
		     String joinWorkData,
		     int vocation,
			 int showOrder,
			 String cellPhone,
			 String email,
			 String userNameSpell)
	{
		this._id = _id;
		this.userLoginName = userLoginName;
		this.userId = userId;
		this.realName = realName;
		this.groupID = groupID;
		this.groupName = groupName;
		this.groupFullName = groupFullName;
		this.post = post;
		this.userNum = userNum;
		this.joinWorkData =  joinWorkData;
		this.vocation = vocation;
		this.showOrder = showOrder;
		this.cellPhone = cellPhone;
		this.email = email;
		this.userNameSpell = userNameSpell;
	}
	public int _id;
	public String userLoginName;
	public int userId;
	public String realName;
	public int groupID;
	public String groupName;
    public String groupFullName;
    public String post;
    public String userNum;
    public String joinWorkData;
    public int vocation;
    public int showOrder;
    public String cellPhone;
    public String email;
    /**
     * The empty default only survives the no-argument constructor. The full constructor overwrites
     * it with whatever is passed, including null.
     */
    public String userNameSpell = "";
    /**
     * Neither constructor sets extra, so it stays empty until a caller assigns it.
     */
    public String extra = "";
}
