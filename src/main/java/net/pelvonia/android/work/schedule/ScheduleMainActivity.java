package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的日程（月历）：有日程的日子标出（共享来的另标），下方列出所选一天的日程；可翻月、回到今天、新建日程，或切换到日程列表
 */
public class ScheduleMainActivity extends BaseActivity {
	// 所选的日子（月份从1起），新建日程和日程列表项以它为参照
	public static int year;
	public static int month;
	public static int lastSelected;

	private static final int PAGE_SIZE = 15;
	private static final String LUNAR_MONTHS = "正二三四五六七八九十冬腊";
	private static final String DIGITS = "一二三四五六七八九十";
	// 节日：阳历"月-日"或农历"L月-日"
	private static final String[][] FESTIVALS = { { "1-1", "元旦" }, { "5-1", "劳动节" }, { "10-1", "国庆节" },
			{ "L1-1", "春节" }, { "L5-5", "端午节" }, { "L8-15", "中秋节" } };

	private final List<ScheduleModel> schedules = new ArrayList<ScheduleModel>();
	private final List<ScheduleModel> daySchedules = new ArrayList<ScheduleModel>();
	private final List<DateInfo> dayList = new ArrayList<DateInfo>();
	private CalendarAdapter calendarAdapter;
	private ScheduleAdapter scheduleAdapter;
	private TextView monthText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_schedule_main);
		monthText = (TextView) findViewById(R.id.main_year_month);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_back:
					finish();
					return;
				case R.id.imageLeft:
				case R.id.imageRight:
					month += v.getId() == R.id.imageLeft ? -1 : 1;
					year += month < 1 ? -1 : month > 12 ? 1 : 0;
					month = (month + 11) % 12 + 1;
					break;
				case R.id.bt_today:
					selectToday();
					break;
				case R.id.ll_add_new:
					startActivityForResult(new Intent(ScheduleMainActivity.this, ScheduleAddNew.class), 1001);
					return;
				case R.id.ll_switch_view:
					startActivityForResult(new Intent(ScheduleMainActivity.this, ScheduleListActivity.class), 1001);
					return;
				}
				showMonth();
			}
		};
		for (int id : new int[] { R.id.btn_back, R.id.imageLeft, R.id.imageRight, R.id.bt_today, R.id.ll_add_new,
				R.id.ll_switch_view })
			findViewById(id).setOnClickListener(listener);
		findViewById(R.id.btn_back).setOnTouchListener(ToolHelper.TouchDark);

		GridView grid = (GridView) findViewById(R.id.gridview);
		calendarAdapter = new CalendarAdapter(this, dayList);
		grid.setAdapter(calendarAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (dayList.get(position).getDate() != -1) {
					lastSelected = dayList.get(position).getDate();
					showMonth();
				}
			}
		});
		ListView list = (ListView) findViewById(R.id.lw_schedule);
		scheduleAdapter = new ScheduleAdapter(this, R.layout.menu3_schedule_list_item, daySchedules);
		list.setAdapter(scheduleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ScheduleMainActivity.this, ScheduleInfoActivity.class);
				intent.putExtra("ScheduleID", daySchedules.get(position).getID());
				startActivityForResult(intent, 1001);
			}
		});
		selectToday();
		showMonth();
		new DownScheduleTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) // 日程可能已在详情、新建或列表页中改动
			new DownScheduleTask().execute();
	}

	private void selectToday() {
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH) + 1;
		lastSelected = today.get(Calendar.DAY_OF_MONTH);
	}

	/** 按year、month画出月历，并列出lastSelected那天的日程 */
	private void showMonth() {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(year, month - 1, 1);
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		lastSelected = Math.min(lastSelected, days);
		dayList.clear();
		for (int i = Calendar.SUNDAY; i < day.get(Calendar.DAY_OF_WEEK); i++)
			dayList.add(new DateInfo(-1, "", false, false, false, false));
		daySchedules.clear();
		for (int d = 1; d <= days; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			String date = ToolHelper.dateFormater2.get().format(day.getTime());
			boolean own = false, shared = false;
			for (ScheduleModel schedule : schedules) {
				if (isOn(schedule, date)) {
					String starter = schedule.getStartUserId();
					if (starter != null && !starter.isEmpty() && !starter.equals(CurrentUser.getUserId()))
						shared = true;
					else
						own = true;
					if (d == lastSelected)
						daySchedules.add(schedule);
				}
			}
			String festival = festival(day);
			int week = day.get(Calendar.DAY_OF_WEEK);
			dayList.add(new DateInfo(d, festival != null ? festival : lunar(day),
					week == Calendar.SATURDAY || week == Calendar.SUNDAY, festival != null, own, shared));
		}
		Collections.sort(daySchedules, new Comparator<ScheduleModel>() {
			@Override
			public int compare(ScheduleModel a, ScheduleModel b) {
				return a.getScheduleDateTime().compareTo(b.getScheduleDateTime());
			}
		});
		calendarAdapter.setSelectedPosition(dayList.size() - days + lastSelected - 1);
		calendarAdapter.notifyDataSetChanged();
		scheduleAdapter.notifyDataSetChanged();
		monthText.setText(year + "年" + month + "月");
	}

	/** 日程是否落在这一天（yyyy-MM-dd）：从开始日到结束日 */
	private static boolean isOn(ScheduleModel schedule, String date) {
		String start = schedule.getScheduleDate();
		String end = schedule.getEndTime() != null && schedule.getEndTime().length() >= 10 ? schedule.getEndTime() : start;
		return start.length() >= 10 && (date.equals(start.substring(0, 10))
				|| date.compareTo(start.substring(0, 10)) > 0 && date.compareTo(end.substring(0, 10)) <= 0);
	}

	private static String festival(Calendar day) {
		String solar = (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
		android.icu.util.ChineseCalendar lunar = lunarOf(day);
		for (String[] festival : FESTIVALS) {
			if (festival[0].equals(solar) || lunar != null && lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 0
					&& festival[0].equals("L" + (lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1) + "-"
							+ lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH)))
				return festival[1];
		}
		return null;
	}

	/** 农历日：初一显示月份（如"闰二月"、"腊月"），其余如"初十"、"廿三" */
	private static String lunar(Calendar day) {
		android.icu.util.ChineseCalendar lunar = lunarOf(day);
		if (lunar == null)
			return "";
		int d = lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
		if (d == 1)
			return (lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "")
					+ LUNAR_MONTHS.charAt(lunar.get(android.icu.util.ChineseCalendar.MONTH)) + "月";
		return d == 20 ? "二十" : d == 30 ? "三十" : "初十廿".charAt((d - 1) / 10) + "" + DIGITS.charAt((d - 1) % 10);
	}

	/** 农历（系统的ICU日历，Android 7.0起才有） */
	private static android.icu.util.ChineseCalendar lunarOf(Calendar day) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new android.icu.util.ChineseCalendar(day.getTime()) : null;
	}

	class DownScheduleTask extends AsyncTask<Void, Void, List<ScheduleModel>> {
		@Override
		protected List<ScheduleModel> doInBackground(Void... params) {
			try {
				return downloadSchedules();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<ScheduleModel> result) {
			if (result == null) {
				Toast.makeText(ScheduleMainActivity.this, "服务器连接异常！", Toast.LENGTH_SHORT).show();
				return;
			}
			schedules.clear();
			schedules.addAll(result);
			showMonth();
		}
	}

	/** 下载我的全部日程（逐页，不足一页即到底）；网络不可用时返回null */
	private List<ScheduleModel> downloadSchedules() throws Exception {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return null;
		List<ScheduleModel> list = new ArrayList<ScheduleModel>();
		for (int page = 1;; page++) {
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + getString(R.string.server_down_schedule_list_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pgi=" + page);
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(("--+++++\r\nContent-Disposition: form-data; name=\"downScheduleList\";\r\n\r\n"
						+ new JSONObject().put("condition", "") + "\r\n--+++++--\r\n").getBytes("UTF-8"));
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			int responseCode = conn.getResponseCode();
			InputStream is = null;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try {
				is = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = is.read(buffer)) > 0)
					bo.write(buffer, 0, read);
			} finally {
				DownloadHelper.safeClose(is);
			}
			JSONObject obj = new JSONObject(bo.toString("UTF-8"));
			if (responseCode != HttpURLConnection.HTTP_OK || !obj.getBoolean("Result"))
				throw new Exception("schedule list refused");
			JSONArray array = new JSONArray(obj.getString("ScheduleList"));
			for (int i = 0; i < array.length(); i++)
				list.add(new ScheduleModel(array.getJSONObject(i), getString(R.string.server_web_root)));
			if (array.length() < PAGE_SIZE)
				return list;
		}
	}
}
