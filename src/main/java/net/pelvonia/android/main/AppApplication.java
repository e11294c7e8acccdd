/*
 * Sets up process-wide state when the application starts: the server address and mode flags stored
 * through ConfigHelper, then the map SDK, the image loader, the speech SDK and the file chooser's
 * provider authority. The flags are written before any screen runs, and screens such as the
 * leave-type list read them back later.
 */
package net.pelvonia.android.main;

import com.baidu.mapapi.SDKInitializer;
import com.quaritix.MainApp;
import com.iflytek.cloud.SpeechUtility;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.oa.R;

public class AppApplication extends MainApp  {

	@Override
	public void onCreate() {
		super.onCreate();
		
		//资源中配置了固定服务器地址时使用该地址
        if (!this.getString(R.string.server_web_root).equals("KmebCloudOASystem")) {
            ConfigHelper.setServerWebRoot(this, this.getString(R.string.server_web_root));
        }

        ConfigHelper.setUseHttps(this, ConfigHelper.getServerWebRoot(this).toLowerCase().startsWith("https://"));
		// True when the resource matches either the http or the https form of one fixed address;
		// the second check runs only if the first failed.
		ConfigHelper.setIsDxOA(this, this.getString(R.string.server_web_root).equals("http://oa.customer-a.example"));
        if (!ConfigHelper.getIsDxOA(this)) {
            ConfigHelper.setIsDxOA(this, this.getString(R.string.server_web_root).equals("https://oa.customer-a.example"));
        }
        //是否公众云OA客户端
        ConfigHelper.setIsCloudOA(this, this.getString(R.string.server_web_root).equals("KmebCloudOASystem"));
		ConfigHelper.setIsZxqyfwzxOA(this, this.getString(R.string.server_web_root).equals("http://oa.customer-b.example"));

		//初始化百度地图
		SDKInitializer.initialize(this);

        //初始化图片缓存
        DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.defaultpic)
				.showImageOnFail(R.drawable.errorpic) //图片加载失败时显示的图片
				.cacheInMemory(true) // 是否内存缓存
				.cacheOnDisc(true) //是否存在本地硬盘缓存
				.imageScaleType(ImageScaleType.NONE)
				.build();

		// Every image display uses the options built above unless a call supplies its own.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)
				.discCacheSize(50 * 1024 * 1024)  // 50MB
				.discCacheFileCount(100)
				.writeDebugLogs()
				.build();
		// Must run before any ImageLoader display call, because the singleton cannot load images
		// until it is initialised.
		ImageLoader.getInstance().init(config);

		//科大讯飞语音识别sdk
		SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");

		// Setup file chooser library
		FileChooserLaunch.setFileProvider(ConfigHelper.FILEPROVIDER_AUTHORITIES);


	}

}
