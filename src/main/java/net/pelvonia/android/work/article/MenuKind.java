package net.pelvonia.android.work.article;

//顶部弹出窗来源
public enum MenuKind {
	// 公告
	LIST_ANNOUNCE,

	/**
	 * Group announcements; the menu expects an AnnounceMain context.
	 */
	LIST_GROUP_ANNOUNCE,

	// 管理处文件
	LIST_MANAGE,

	// 行业新闻
	LIST_HYXW,

	// 党委要闻
	LIST_DWYW,

	// 学习资料
	LIST_XXZL,

	// 公告详情
	DETAIL_ANNOUNCE,

	// 行业新闻详情
	DETAIL,

	// 学习资料详情
	DETAIL_XXZL
}
