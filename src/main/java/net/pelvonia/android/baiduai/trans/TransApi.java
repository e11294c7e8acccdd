/*
 * Calls the translation HTTP API and returns the translated text. buildParams creates the request
 * map, signed with MD5.md5 over appid, query, salt and security key, and the map is passed to
 * HttpGet.post. The "dst" fields of all "trans_result" entries in the reply are joined with
 * newlines.
 */
package net.pelvonia.android.baiduai.trans;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransApi {
    /**
     * The default host can be replaced through the "baidu.trans.api" system property.
     */
    public static String TRANS_API_HOST = System.getProperty("baidu.trans.api", "http://api.fanyi.baidu.com/api/trans/vip/translate");
    private String appid;
    private String securityKey;

    public TransApi(String appid, String securityKey) {
        this.appid = appid;
        this.securityKey = securityKey;
    }

    /**
     * Appends each "dst" followed by a newline, then drops the final newline. For example, entries
     * "Hello" and "World" give "Hello\nWorld\n", which is returned as "Hello\nWorld". An empty
     * array returns "", and a reply without "trans_result" throws to the caller.
     */
    public String getTransResult(String query, String from, String to) throws Exception {
        String result = HttpGet.post(TRANS_API_HOST, buildParams(query, from, to));
        JSONObject jsonResult = new JSONObject(result);
        JSONArray jsonArray = jsonResult.getJSONArray("trans_result");
        String resultStr = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            resultStr += jsonArray.getJSONObject(i).getString("dst");
            resultStr += "\n";
        }
        return resultStr.length() > 0 ? resultStr.substring(0, resultStr.length() - 1) : resultStr;
    }

    private Map<String, String> buildParams(String query, String from, String to) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        params.put("appid", appid);

        // 盐值（当前时间戳）
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);

        // 签名
        String src = appid + query + salt + securityKey; // 签名前的原文
        params.put("sign", MD5.md5(src));
        return params;
    }
}
