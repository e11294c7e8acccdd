package net.pelvonia.android.work.article;

import org.json.JSONObject;

/**
 * <文章评论>：CommentList中的一条
 */
public class ArticleComment {
    public String username;
    // 评论时间 yyyy-MM-dd HH:mm:ss
    public String addTime;
    public String content;

    public ArticleComment(JSONObject obj) {
        username = obj.optString("UserName");
        addTime = obj.optString("AddTime");
        content = obj.optString("Content");
    }
}
