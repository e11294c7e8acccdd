/*
 * Holds app-wide settings as mutable static strings: the server base URL (overridable through the
 * "oa.api.server" system property), a user group ID and face SDK license values.
 */
package net.pelvonia.android.baiduai.face.utils;

public class Config {
    //公用参数设置
    public static String apiServer = System.getProperty("oa.api.server", "http://172.19.73.18:8081/");
    public static String groupID = "KmebOA_Users";

    //百度人脸识别参数设置
    public static String licenseID = "YOUR_FACE_LICENSE_ID";
    public static String licenseFileName = "idl-license.face-android";

}
