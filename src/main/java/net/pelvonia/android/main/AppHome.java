package net.pelvonia.android.main;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：轮播banner及各模块入口和待办数目；消息、考勤回到主框架的对应页
 */
public class AppHome extends BaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = "AppHome";
	// 各模块提示数目的视图，下标为模块编号-1（OfflineMsgHelper.updateHomePageNum的编号）
	private static final int[] NUM_IDS = { R.id.tv_num_announce, R.id.tv_num_workplan, R.id.tv_num_workaudit,
			R.id.tv_num_schedule, R.id.tv_num_message, R.id.tv_num_attendance, R.id.tv_num_article };
	private static final int MODULE_MESSAGE = 5;
	// 打开页面的模块入口及其页面（类名同AppMainFrame.openModule）
	private static final int[] ENTRY_IDS = { R.id.rl_Announce, R.id.rl_WorkPlan, R.id.rl_WorkAudit, R.id.rl_MySchedule,
			R.id.rl_UnitNews };
	private static final String[] ENTRY_ACTIVITIES = { "work.announce.AnnounceMainPager", "work.plan.WorkPlanList",
			"work.audit.WorkAuditList", "work.schedule.ScheduleMainActivity", "work.article.NewsListActivity" };

	private final int[] nums = new int[NUM_IDS.length];
	private ReceiveChatMessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_home);
		for (int id : ENTRY_IDS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.ll_menu_message).setOnClickListener(this);
		findViewById(R.id.rl_Attendance).setOnClickListener(this);

		// banner未同步时，每张都要重新下载（由AppHomeBannerFragment下载并回报服务器）
		final int bannerCount = CurrentUser.getBannerCount();
		new File(ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_BANNER_CACHE_FOLDER_NAME).mkdirs();
		if (CurrentUser.getSyncBannerState() != 1) {
			Set<String> states = new HashSet<String>();
			for (int i = 0; i < bannerCount; i++)
				states.add("{\"bannerIndex\":" + i + ",\"state\":\"needDownload\"}");
			ConfigHelper.setAppBannerDownloadState(this, states);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.banner_viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("arg", position);
				Fragment fragment = new AppHomeBannerFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return Math.max(bannerCount, 1);
			}
		});
		((CirclePageIndicator) findViewById(R.id.bannerIndicator)).setViewPager(pager);

		receiver = new ReceiveChatMessageReceiver();
		IntentFilter filter = new IntentFilter(ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION);
		filter.addAction(ChatMsgEntity.CHECK_UPDATE_ONHOMEPAGE_ACTION);
		filter.addAction(ChatMsgEntity.DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION);
		registerReceiver(receiver, filter);
		loadModuleNums();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			if (v.getId() == ENTRY_IDS[i])
				AppMainFrame.openModule(this, ENTRY_ACTIVITIES[i]);
		}
		if (v.getId() == R.id.ll_menu_message)
			showFrameTab(0);
		else if (v.getId() == R.id.rl_Attendance)
			showFrameTab(3);
	}

	/**
	 * 回到主框架的某一页
	 */
	private void showFrameTab(int index) {
		if (AppMainFrame.instance != null)
			AppMainFrame.instance.currentTabIndex = index;
		finish();
	}

	/**
	 * 向服务器取各模块的待办数目，消息数目取本地未读
	 */
	private void loadModuleNums() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONArray reply = new JSONObject(ToolHelper.postField(AppHome.this,
							R.string.server_work_home_page_num_handler, "", "getHomePageNum", "IWantToGetHomePageNum"))
							.getJSONArray("Nums");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < nums.length; i++)
								nums[i] = reply.optInt(i);
							showNums();
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "loadModuleNums", e);
				}
			}
		});
	}

	private void showNums() {
		nums[MODULE_MESSAGE - 1] = DBManager.getInstance(this).queryMyAllUnReadMsgCount();
		for (int i = 0; i < nums.length; i++)
			AppMainFrame.setNum((TextView) findViewById(NUM_IDS[i]), nums[i]);
	}

	/**
	 * opType为1时该模块数目减去factor，其它重新查询
	 */
	public void updateModuleNum(int moduleType, int factor, int opType) {
		if (opType != 1) {
			loadModuleNums();
		} else if (moduleType >= 1 && moduleType <= nums.length) {
			nums[moduleType - 1] = Math.max(0, nums[moduleType - 1] - factor);
			showNums();
		}
	}

	/**
	 * 新版本由主框架查询和提示
	 */
	public void checkUpdateOnline() {
		if (AppMainFrame.instance != null)
			AppMainFrame.instance.checkUpdateOnline();
	}
}
