package com.quaritix;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.quaritix.constant.DataStatusType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.PartnerDto;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.service.Callback;
import com.quaritix.util.BoxMethod;
import com.quaritix.view.BleLinkPopupwindow;
import com.valledex.constant.CardType;
import com.valledex.util.CommonMethod;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvonia.android.baiduai.face.FaceApplication;
import net.tsz.afinal.FinalDb;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainApp extends FaceApplication {
	private static MainApp mainApp;
	private Handler delayHandler = new Handler();

	public static MainApp getInstance() {
		return mainApp;
	}

	private SharedPreferences myTeammateName;
	private SharedPreferences myTeammateBoxID;
	private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name";
	private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId";
	public CardType cardType;
	public String myTeammate_name;
	public String myTeammate_boxId;
	public String boxSerialNumber = null;//北斗盒子编号
	public String userCardNumber = null;//用户卡号
	public String boxName;//盒子的别名

	private SharedPreferences myFamilyName;
	private SharedPreferences myFamilyPhone;
	private SharedPreferences myFamilyMail;
	private final static String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name";
	private final static String SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone";
	private final static String SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail";
	public String myFamily_name;
	public String myFamily_phone;
	public String myFamily_mail;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

		mainApp = this;
		//将已发送或成功状态的消息全部调整为失败状态
		List<UserMessage> userMessageList = UserMessageDao.getInstance().getUserMessageSentOrSuccess();
		if (userMessageList != null) {
			for (UserMessage um : userMessageList) {
				um.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
				UserMessageDao.getInstance().updateUserMessage(um);
			}
		}
	}

	private final static String server_url = System.getProperty("quaritix.server_url", "http://203.0.113.10/quaritix/");

	private static FinalDb db;
	// 服务器设置的卡号
	public static final String SERVER_CARD_NUMBER = "306329";

	public String bleaddress = null;
	public boolean isRepeatConnecting = false;

	public int beidouSignal1 = 0;
	public int beidouSignal2 = 0;
	public int beidouSignal3 = 0;
	public int beidouSignal4 = 0;
	public int beidouSignal5 = 0;
	public int beidouSignal6 = 0;

	public int beidouSignalCmp1 = 0;
	public int beidouSignalCmp2 = 0;
	public int beidouSignalCmp3 = 0;

	public int kwh = 0;

	//手机GPS定位数据
	public double gpsLatitude;
	public double gpsLongitude;
	public double gpsAltitude;
	public float gpsSpeed;
	public float gpsDirection;

	public int sendFreq = -1;//短报文发送间隔时间,单位:秒

	public int sentWaitSec = 0;//发送等待倒计时

	public boolean isBeidouConnectNormal = false;//北斗心跳包是否正常
	public Calendar lastBeidouDataUpdateTime = Calendar.getInstance();//记录北斗数据上一次更新的时间

	private SharedPreferences getConfig() {
		return getSharedPreferences("config", MODE_PRIVATE);
	}

	/**
	 * 获取家人列表信息
	 */
	public String getFamily() {
		String url = server_url + "getFamily.do?boxSerialNumber=" + boxSerialNumber + "&cardNumber=" + userCardNumber;

		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity("");
			se.setContentEncoding("UTF-8");
			httppost.setEntity(se);
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();
				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				Log.e("tag", sb.toString());
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return null;
		}
	}

	/**
	 * 更新家人接口
	 */
	public String updateFamily(List<FamilyDto> familys) {
		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(server_url + "updateFamily.do");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("boxSerialNumber", getInstance().boxSerialNumber);
			Log.e("Tag", getInstance().boxSerialNumber);
			Log.e("Tag", getInstance().userCardNumber);
			params.put("cardNumber", getInstance().userCardNumber);
			params.put("familyDtos", familys);
			Log.e("Tag", familys.toString());
			Gson gson = new Gson();
			String jsonStr = gson.toJson(params);
			Log.e("aa", jsonStr);
			StringEntity se = new StringEntity(jsonStr, "utf-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");
			httppost.setEntity(se);
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();

				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return null;
		}
	}

	public String getPartner() {

		String url = this.server_url + "getPartner.do?boxSerialNumber=" + this.boxSerialNumber + "&cardNumber=" + this.userCardNumber;
		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity("");
			se.setContentEncoding("UTF-8");
			httppost.setEntity(se);
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();
				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				Log.e("tag", sb.toString());
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return null;
		}
	}

	public String updatePartners(List<PartnerDto> partnerDtos) {
		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(this.server_url + "updatePartner.do");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("boxSerialNumber", getInstance().boxSerialNumber);
			params.put("cardNumber", getInstance().userCardNumber);
			params.put("partnerDtos", partnerDtos);
			Gson gson = new Gson();
			String jsonStr = gson.toJson(params);
			StringEntity se = new StringEntity(jsonStr, "utf-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");
			httppost.setEntity(se);
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();

				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			return null;
		}
	}

	/**
	 * 获取盒子信息
	 */
	public String getBox() {
		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(this.server_url + "/getBox.do");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("boxSerialNumber", this.boxSerialNumber));
			params.add(new BasicNameValuePair("systemCode", "YOUR_SYSTEM_CODE"));

			httppost.setEntity(new UrlEncodedFormEntity(params, "utf8"));
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();
				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				System.out.println(sb.toString());
				return sb.toString();
			} else {
				System.out.println(response.getStatusLine().getStatusCode());
				return null;
			}
		} catch (Exception e) {
			System.out.println(CommonMethod.getTrace(e));
			CrashReport.postCatchedException(e);
			return null;
		}
	}

	/**
	 * 更新盒子名称接口
	 */
	public String updateBox(String name) {
		try {
			// http客户端
			HttpClient httpclient = new DefaultHttpClient();
			// post提交
			HttpPost httppost = new HttpPost(this.server_url + "/updateBox.do");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("boxSerialNumber", this.getInstance().boxSerialNumber));
			params.add(new BasicNameValuePair("systemCode", "YOUR_SYSTEM_CODE"));

			httppost.setEntity(new UrlEncodedFormEntity(params, "utf8"));
			// 获得响应消息
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String tempLine = reader.readLine();

				while (tempLine != null) {
					sb.append(tempLine);
					tempLine = reader.readLine();
				}
				System.out.println(sb.toString());
				return sb.toString();
			} else {
				System.out.println(response.getStatusLine().getStatusCode());
				return null;
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			System.out.println(CommonMethod.getTrace(e));
			return null;
		}
	}

	private String doPost(String jsonStr, String urlStr) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		// post提交
		HttpPost httppost = new HttpPost(urlStr);
		StringEntity se = new StringEntity(jsonStr, "utf-8");
		se.setContentEncoding("UTF-8");
		se.setContentType("application/json");
		httppost.setEntity(se);
		// 获得响应消息
		HttpResponse response = httpclient.execute(httppost);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer();
			String tempLine = reader.readLine();
			while (tempLine != null) {
				sb.append(tempLine);
				tempLine = reader.readLine();
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	public void setFirstOpen(boolean isFirst) {
		getConfig().edit().putBoolean("FirstOpen", isFirst).commit();
	}

	public boolean isFirstOpen() {
		return getConfig().getBoolean("FirstOpen", true);

	}

	public String getUsername() {
		return getConfig().getString("username", "");
	}

	public void setUsername(String username) {
		getConfig().edit().putString("username", username).commit();
	}

	public String getPassword() {
		return getConfig().getString("password", "");
	}

	public void setPassword(String password) {
		getConfig().edit().putString("password", password).commit();
	}

	// ====================== 聊天信息记录的显示图标 ========================
	public boolean isHasNewMessage() {
		return getConfig().getBoolean("hasNewMessage", false);
	}

	public void setHasNewMessage(boolean hasMessage) {
		getConfig().edit().putBoolean("hasNewMessage", hasMessage).commit();
	}

	// ====================== 公共方法 ======================
	public void showMsg( final   String msg) {
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
			}
		}, 100);
	}


	/**
	 * 反复连接BLE直到成功,然后发送定位上传参数及盒子编号指令
	 */
	public void startConnectBle() {
		this.isRepeatConnecting = true;
		AsyncTask asyncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean connectSuccess = false;
				while (MainApp.this.isRepeatConnecting) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					//尝试连接BLE
					BeidouHandler.getInstance().connectBle();

					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					//如果连接失败了,则重复连接BLE
					if (!MainApp.getInstance().isBeidouConnectNormal && MainApp.this.isRepeatConnecting) {
						MainApp.this.showMsg("正在尝试重新连接北斗盒子");
						continue;
					} else {
						//连接成功了,那么退出循环,开始进行搜索命令的处理
						connectSuccess = true;
					}

					String setHeziID = BleLinkPopupwindow.blueName;
					byte[] setHeziIDcmd = BoxMethod.setHeziIDdata(setHeziID);
					if (connectSuccess) {
						try {
							//保存盒子编号
							MainApp.this.boxSerialNumber = setHeziID;

							//用SDK的通用指令初始化北斗等参数
							BeidouHandler.getInstance().setLocationUploadParams(MainApp.SERVER_CARD_NUMBER, "600");
							Thread.sleep(1000);

							BeidouHandler.bdbleHandler.WriteValue(setHeziIDcmd);
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public FinalDb getDb() {

		if (db == null) {
			db = FinalDb.create(this);
		}
		UserMessageDao.getInstance();
		return db;

	}



	public int getAutoIncreaseMsgID() {
		int newMsgID = 0;
		int msgIDMax = this.getConfig().getInt("msgID", 0)+1;

		if (msgIDMax <= 255) {
			newMsgID = msgIDMax;
		}  else { //已经达到255，从0开始重计
			newMsgID = 0;
		}
		this.getConfig().edit().putInt("msgID", newMsgID).commit();
		return newMsgID;
	}

	/**
	 * 开始北斗心跳检测,并查询当前绑定的北斗盒子ID及卡信息
	 */
	public void startHeartBeat() {
		if (this.isBeidouConnectNormal) {
			return;
		}
		this.isBeidouConnectNormal = true;

		new Thread() {
			public void run() {
				while (MainApp.this.isBeidouConnectNormal) {
					if (MainApp.this.boxSerialNumber == null) {
						try {

							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BeidouHandler.getInstance().checkUserId();
					}
					if (MainApp.this.userCardNumber == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BeidouHandler.getInstance().checkCardInfo();

					}

					Log.i("log", "进入北斗心跳检测");
					BeidouHandler.getInstance().checkZdxx();

					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					//如果距上次北斗数据更新的时间差超过12,则表示北斗盒子已经无响应
					Calendar finishTime = Calendar.getInstance();
					int diff = CommonMethod.CompareTime(MainApp.this.lastBeidouDataUpdateTime, finishTime);
					if (diff > 12) {
						BeidouHandler.getInstance().disConnectBle();
						BeidouHandler.getInstance().onDisConnectBleSuccess();
						break;
					}
				}
			}
		}.start();
	}

	public void startNewSentWaitSecTimer() {
		if (this.sentWaitSec != 0) {
			return;
		}

		AsyncTask asyncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				MainApp.this.sentWaitSec = MainApp.this.sendFreq;

				while (MainApp.this.sentWaitSec != 0) {
					MainApp.this.sentWaitSec--;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void startSentStatusWaitSecTimer(int msgId) {
		this.startSentStatusWaitForServerSecTimer(msgId);
	}

	public Callback callbackMessageFragment;

	public void startSentStatusWaitForServerSecTimer(final int msgId) {
		Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				List<UserMessage> resultList = UserMessageDao.getInstance().getUserMessageSuccessByMsgId(msgId);
				if (resultList == null) {
					return;
				}
				for (UserMessage um : resultList) {
					if (um.getDataStatusType() == DataStatusType.FAIL_TIMEOUT || um.getDataStatusType() == DataStatusType.SENT
							|| um.getDataStatusType() == DataStatusType.SUCCESS) {
						um.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
						UserMessageDao.getInstance().updateUserMessage(um);

						if (callbackMessageFragment != null) {
							callbackMessageFragment.run(null);
						}
					}
				}

				return;
			}
		}, DataStatusType.CHAT_TIMEOUT_DELAY_WAIT_SERVER);
	}

	//读取家人位置设置
	public void loadFamilyLocationData(int i) {
		myFamilyName = this.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, MODE_PRIVATE);//定义本地数据
		myFamily_name = myFamilyName.getString("myFamily_name" + i, null);

		myFamilyPhone = this.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, MODE_PRIVATE);
		myFamily_phone = myFamilyPhone.getString("myFamily_phone" + i, null);

		myFamilyMail = this.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, MODE_PRIVATE);
		myFamily_mail = myFamilyMail.getString("myFamily_mail" + i, null);
	}

	public void loadTeammateLocationData(int i) {
		myTeammateName = this.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, MODE_PRIVATE);
		myTeammate_name = myTeammateName.getString("myTeammate_name" + i, null);

		myTeammateBoxID = this.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID, MODE_PRIVATE);
		myTeammate_boxId = myTeammateBoxID.getString("myTeammate_boxId" + i, null);
	}
}
