package net.pelvonia.android.work.article;

import java.util.List;

/**
 * <文章类型返回实体>
 */

class ArticleResultSet {
    /**
     * Resultcode值说明
     * -1:网络错误
     * 0:服务器异常
     * 1：OK
     * 4:设置已读成功
     * 10:显示我的收藏
     */
    int resultCode = -1;
    /**
     * -1 means the count was not reported, and the title is left unchanged.
     */
    int unreadCount;
    ArticleModel articleDetail;
    List<ArticleModel> articleList;
    List<ArticleAttachItem> attachList;
    int commentCount;
    List<ArticleComment> commentList;
}
