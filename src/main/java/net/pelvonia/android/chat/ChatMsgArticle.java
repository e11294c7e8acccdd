/*
 * Holds the fields of an article-type chat message parsed from a JSON string, and maps its type to
 * a display label.
 */
package net.pelvonia.android.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgArticle {
    public ChatMsgArticle(String jsonString){
        try {
            // ArticleType, ArticleTitle and ArticleContent are required: bad JSON or a missing key
            // throws JSONException, which is only printed, leaving the failing field and those
            // after it null. AnnounceId is read only when present.
            JSONObject jsonObject = new JSONObject(jsonString);
            ArticleType = jsonObject.getString("ArticleType");
            ArticleTitle = jsonObject.getString("ArticleTitle");
            ArticleContent = jsonObject.getString("ArticleContent");
            if(jsonObject.has("AnnounceId"))
                AnnounceId = jsonObject.getString("AnnounceId");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    private String ArticleType;

    private String ArticleTitle;

    private String ArticleContent;

    private String AnnounceId;

    /**
     * Returns 群通知 for GroupAnnounce and 链接 for any other type; ArticleType must be non-null, since
     * a switch on a null String throws NullPointerException.
     */
    public String getArticleTypeName(){
        String name = "";
            switch (ArticleType){
                case "GroupAnnounce":
                    name = "群通知";
                    break;
                default: name = "链接";
            }
            return name;
    }
    public String getAnnounceId() {
        return AnnounceId;
    }

    public void setAnnounceId(String announceId) {
        AnnounceId = announceId;
    }

    public String getArticleType() {
        return ArticleType;
    }

    public void setArticleType(String articleType) {
        ArticleType = articleType;
    }

    public String getArticleTitle() {
        return ArticleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        ArticleTitle = articleTitle;
    }

    public String getArticleContent() {
        return ArticleContent;
    }

    public void setArticleContent(String articleContent) {
        ArticleContent = articleContent;
    }
}
