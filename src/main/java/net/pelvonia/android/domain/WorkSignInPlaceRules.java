package net.pelvonia.android.domain;

/**
 * 打卡地点的打卡规则（成员随使用它的考勤页面加入）
 */
public class WorkSignInPlaceRules {
}
