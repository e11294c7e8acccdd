package net.pelvonia.android.work.article;

import org.json.JSONObject;

/**
 * <文章实体>：文章列表的一行或文章详情
 */
public class ArticleModel {
    public String ID;
    public String title;
    public String addUsername;
    // 列表显示的时间（到分钟）
    public String showTime;
    // 发布时间 yyyy-MM-dd HH:mm:ss
    public String updateTime;
    // 0 未读，1 已读
    public int readState;
    public boolean isAddToFavorites;
    // 新闻背景图地址，没有时为空
    public String imgUrl;
    // 正文（Html），只有详情有
    public String content;

    /**
     * kind 0：ArticleList中的一行；1：ArticleDetail，另有正文
     */
    public ArticleModel(int kind, JSONObject obj) {
        ID = obj.optString("ID");
        title = obj.optString("Title");
        addUsername = obj.optString("AddUserName");
        showTime = obj.optString("ShowTime");
        updateTime = obj.optString("UpdateTime");
        readState = obj.optInt("ReadState");
        isAddToFavorites = obj.optBoolean("IsAddToFavorites");
        imgUrl = obj.optString("ImgUrl");
        if (kind == 1)
            content = obj.optString("Content");
    }
}
