package net.pelvonia.android.baiduai.trans;

import java.security.MessageDigest;

/**
 * MD5摘要，翻译请求签名用
 */
public class MD5 {

    /**
     * 返回UTF-8编码文本的MD5小写十六进制串，出错返回null
     */
    public static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
