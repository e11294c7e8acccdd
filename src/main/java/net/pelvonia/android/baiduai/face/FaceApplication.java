package net.pelvonia.android.baiduai.face;

import android.app.Application;

import com.baidu.idl.face.platform.FaceSDKManager;

import net.pelvonia.android.baiduai.face.utils.Config;

/**
 * 应用基类：初始化百度人脸识别SDK
 */
public class FaceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName);
	}
}
