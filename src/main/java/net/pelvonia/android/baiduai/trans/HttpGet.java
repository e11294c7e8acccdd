package net.pelvonia.android.baiduai.trans;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 翻译请求的HTTP工具
 */
public class HttpGet {
    protected static final int SOCKET_TIMEOUT = 10000; // 10S

    /**
     * 以表单POST参数，返回应答正文
     */
    public static String post(String host, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "utf-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(host).openConnection();
        try {
            conn.setConnectTimeout(SOCKET_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("utf-8"));
            os.close();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                result.write(buffer, 0, n);
            }
            is.close();
            return result.toString("utf-8");
        } finally {
            conn.disconnect();
        }
    }
}
