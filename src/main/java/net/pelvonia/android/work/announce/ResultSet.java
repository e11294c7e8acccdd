package net.pelvonia.android.work.announce;

import java.util.ArrayList;

/**
 * 通知列表请求的结果：resultCode -1 网络不可用，0 服务器异常，4 全部已读，8 加入收藏，9 取消收藏，10 收藏列表
 */
public class ResultSet {
	public int resultCode = -1;
	public ArrayList<AnnounceListItem> lstData;
}
