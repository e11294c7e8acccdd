package net.pelvonia.android.domain;

/**
 * 考勤打卡地点（成员随使用它的考勤页面加入）
 */
public class WorkSignInPlace {
}
