package net.pelvonia.android.domain;

/**
 * 审批流程中的一步：审批人、审批时间、是否通过（0通过，其它驳回）及意见
 */
public class AuditListItem {
	public int ApprovalID;
	public String ApprovalName;
	public String ApprovalTime;
	public int IsPass;
	public String Opinion;
}
