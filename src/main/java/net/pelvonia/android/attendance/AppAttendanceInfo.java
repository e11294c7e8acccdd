/*
 * Shows one day's attendance record for the current user. onCreate reads the date from the
 * launching intent, shows a blocking spinner and, when a day is given, runs initMyAttendanceInfo
 * on MainActivity.cachedThreadPool. That worker builds a query URL, sends a small multipart POST,
 * and parses the JSON reply into lAttendanceInfo and realIsAssignOutWork. It then posts message 1
 * on success or 2 on failure to searchAttendanceListHandler. The handler fills up to four sign-in
 * slots with time, state, address and remark, colours them, and turns slots tied to a leave,
 * business trip or outing into links; four public toggles expand or collapse each slot's remark
 * panel.
 */
package net.pelvonia.android.attendance;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.businesstrip.BusinessTripInfo;
import net.pelvonia.android.domain.AttendanceInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.UserOverSeasInfo;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is split between views looked up in onCreate and two fields that the pool thread writes
 * and the handler reads. The handler reads them only after the worker's message arrives, which
 * comes after the list is fully built, so a partly filled list is never drawn.
 */
public class AppAttendanceInfo extends BaseActivity {

    /**
     * Views come in groups of four, one per sign-in slot. Suffix 1 or a is the first entry of the
     * server list, 2 or b the second, and so on.
     */
    private TextView tv_AttendanceDate,tv_sign1, tv_sign2, tv_sign3, tv_sign4;
    private TextView tv_signaddress1, tv_signaddress2, tv_signaddress3, tv_signaddress4;
    private EditText et_attendanceremarka, et_attendanceremarkb, et_attendanceremarkc, et_attendanceremarkd;
    private RelativeLayout rl_attendanceremarka, rl_attendanceremarkb, rl_attendanceremarkc, rl_attendanceremarkd;

    private ImageView img_attendanceremarka, img_attendanceremarkb, img_attendanceremarkc, img_attendanceremarkd;

    /**
     * These are copied from the extras SginYear, SginMonth and SginDay. They are sent as query
     * parameters and joined into the date heading.
     */
    private String signinyear, signinmonth, signinday;

    /**
     * Only initMyAttendanceInfo fills this list, in the order of the server's array. Because the
     * handler maps entry 0 to slot 1, entry 1 to slot 2 and so on, the array order decides which
     * row each sign-in lands in.
     */
    private ArrayList<AttendanceInfo> lAttendanceInfo = new ArrayList<>();
    /**
     * The colours are 0 until onCreate loads them from resources. colorzt serves both the
     * early-leave and the absent states, and colorLorS marks slots linked to a leave, trip or
     * outing.
     */
    private int colorzc = 0x0, colorlate = 0x0, colorzt = 0x0, colorLorS = 0x0;

    /**
     * This is copied from the reply's realIsAssignOutWork. Any value other than 0 makes slots 2
     * and 3 show plain time and state text, with no colour change and no link.
     */
    private int realIsAssignOutWork = 0;

    private static final String TAG = "AppAttendanceInfo";
    /**
     * The dialog is not cancelable, so the user waits until handler message 1 or 2 dismisses it,
     * or until onCreate dismisses it directly when no day was passed.
     */
    private ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_attendance_info);

        tv_AttendanceDate = (TextView) this.findViewById(R.id.tv_AttendanceDate);
        tv_sign1 = (TextView) this.findViewById(R.id.tv_sign1);
        tv_sign2 = (TextView) this.findViewById(R.id.tv_sign2);
        tv_sign3 = (TextView) this.findViewById(R.id.tv_sign3);
        tv_sign4 = (TextView) this.findViewById(R.id.tv_sign4);

        tv_signaddress1 = (TextView) this.findViewById(R.id.tv_signaddress1);
        tv_signaddress2 = (TextView) this.findViewById(R.id.tv_signaddress2);
        tv_signaddress3 = (TextView) this.findViewById(R.id.tv_signaddress3);
        tv_signaddress4 = (TextView) this.findViewById(R.id.tv_signaddress4);

        rl_attendanceremarka = (RelativeLayout) this.findViewById(R.id.rl_attendanceremarka);
        rl_attendanceremarkb = (RelativeLayout) this.findViewById(R.id.rl_attendanceremarkb);
        rl_attendanceremarkc = (RelativeLayout) this.findViewById(R.id.rl_attendanceremarkc);
        rl_attendanceremarkd = (RelativeLayout) this.findViewById(R.id.rl_attendanceremarkd);

        img_attendanceremarka = (ImageView) this.findViewById(R.id.img_attendanceremarka);
        img_attendanceremarkb = (ImageView) this.findViewById(R.id.img_attendanceremarkb);
        img_attendanceremarkc = (ImageView) this.findViewById(R.id.img_attendanceremarkc);
        img_attendanceremarkd = (ImageView) this.findViewById(R.id.img_attendanceremarkd);

        et_attendanceremarka = (EditText) this.findViewById(R.id.et_attendanceremarka);
        et_attendanceremarkb = (EditText) this.findViewById(R.id.et_attendanceremarkb);
        et_attendanceremarkc = (EditText) this.findViewById(R.id.et_attendanceremarkc);
        et_attendanceremarkd = (EditText) this.findViewById(R.id.et_attendanceremarkd);

        // Each colour is resolved once here so the handler can reuse the int values for every
        // slot.
        colorzc = this.getResources().getColor(R.color.a_oa_attendance_title_gr);
        colorlate = this.getResources().getColor(R.color.a_oa_attendance_title_late);
        colorzt = this.getResources().getColor(R.color.a_oa_attendance_title_attendance);
        colorLorS = this.getResources().getColor(R.color.a_oa_attendance_leave_title);

        // The spinner is shown before the worker starts, so the dismiss in message 1 or 2 always
        // closes a dialog that is showing.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载详细考勤数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        ImageButton imgBtnBack = (ImageButton) findViewById(R.id.btn_back);
        imgBtnBack.setOnTouchListener(ToolHelper.TouchDark);
        imgBtnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extras must carry SginDay, since isEmpty is called on it without a null check; the
        // year and month are only concatenated, so a null there would show up as the text null.
        Bundle bundle = getIntent().getExtras();
        signinyear = bundle.getString("SginYear");
        signinmonth = bundle.getString("SginMonth");
        signinday = bundle.getString("SginDay");

        // An empty day means there is nothing to query, so the spinner is closed and the views
        // keep their layout text. Otherwise the network call runs on the pool, because Android
        // refuses network access on the main thread.
        if (!signinday.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    initMyAttendanceInfo();
                }
            });
        } else {
            pdg.dismiss();
        }

    }

    /*消息队列
     * 通过Handler类来处理各个消息，一般来说，使用Handler需要：
	1>实现HAndler类的handleMessage方法，于是就知道从消息队列里得到一个message之后如何进行处理了。
	2>在发出message的地方，要调用sendMessage等方法，将这些消息发到消息队列，以后的处理都要靠这些通过消息队列发送的消息来驱动。
	 * */
    private Handler searchAttendanceListHandler = new Handler() {

        // The handler is created in a field initializer with no Looper argument, so it binds to
        // the thread building the activity, which is the main thread; that lets handleMessage
        // touch views. Message 1 draws the loaded data, 2 reports failure and 0 re-shows the
        // spinner.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted())//先判断线程是否被打断了
            {
                switch (msg.what) {//判断传来值的类型
                    case 0: {//类型一：显示加载提示
                        pdg.show();
                    }
                    break;
                    case 1: {//类型二：显示考勤数据
                        //设置页面
                        tv_AttendanceDate.setText(signinyear + "年 " + signinmonth + "月" + signinday + "日");
                        // i is the 1-based slot number of the current entry. Entries past the
                        // fourth reach default and are not shown, and with fewer than four entries
                        // the remaining slots keep their layout text.
                        int i = 1;

                        for (AttendanceInfo info : lAttendanceInfo) {
                            String signintime = info.SignInDate;
                            String signinstate = info.SignInState;
                            String signaddress = info.UnitName;
                            // An empty address is replaced with 无 so the address line never shows
                            // blank.
                            if (signaddress.isEmpty()) {
                                signaddress = "无";
                            }
                            String mark = info.Remark;
                            // These ids are effectively final locals, which lets the click
                            // listeners below capture them. An empty string means the sign-in has
                            // no application of that kind.
                            String overseasid = info.OverSeasId;
                            String leaveid = info.LeaveId;
                            String businesstripid = info.BusinessTripId;
                            switch (i) {
                                case 1: {
                                    // The state keywords are tested in this order and the first
                                    // match wins; for example, a state containing both 迟到 and 早退
                                    // gets colorlate. A state matching none keeps whatever colour
                                    // the view already had.
                                    if (signinstate.contains("正常")) {
                                        tv_sign1.setTextColor(colorzc);
                                    } else if (signinstate.contains("迟到")) {
                                        tv_sign1.setTextColor(colorlate);
                                    } else if (signinstate.contains("早退")) {
                                        tv_sign1.setTextColor(colorzt);
                                    } else if (signinstate.contains("缺勤")) {
                                        tv_sign1.setTextColor(colorzt);
                                    }
                                    // signintime and signinstate are joined with no separator
                                    // between them.
                                    tv_sign1.setText(signintime + signinstate);
                                    tv_signaddress1.setText(signaddress);
                                    et_attendanceremarka.setText(mark);

                                    // Leave, business trip and outing are checked in that order,
                                    // so a row carrying several ids links only to the first
                                    // non-empty one. The bold underlined label then replaces both
                                    // the time text and the state colour set above.
                                    if (!leaveid.equals("")) {
                                        tv_sign1.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>请假</u><b>");
                                        tv_sign1.setText(sp);
                                        // Each listener passes its id under the key applicationId;
                                        // the leave, trip and outing screens all receive it under
                                        // that same key.
                                        tv_sign1.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View arg0) {
                                                Intent intentleave = new Intent(AppAttendanceInfo.this, UserLeaveInfo.class);
                                                intentleave.putExtra("applicationId", leaveid);
                                                startActivity(intentleave);
                                            }
                                        });
                                    } else if (!businesstripid.equals("")) {
                                        tv_sign1.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>出差</u><b>");
                                        tv_sign1.setText(sp);

                                        tv_sign1.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View arg0) {
                                                Intent intentBusinessTrip = new Intent(AppAttendanceInfo.this, BusinessTripInfo.class);
                                                intentBusinessTrip.putExtra("applicationId", businesstripid);
                                                startActivity(intentBusinessTrip);
                                            }
                                        });
                                    } else if (!overseasid.equals("")) {
                                        tv_sign1.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>外出</u><b>");
                                        tv_sign1.setText(sp);

                                        tv_sign1.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intentoverseas = new Intent(AppAttendanceInfo.this, UserOverSeasInfo.class);
                                                intentoverseas.putExtra("applicationId", overseasid);
                                                startActivity(intentoverseas);
                                            }
                                        });
                                    }
                                }
                                break;
                                // Text, address and remark are always filled for slot 2, but
                                // colour and the application link apply only when
                                // realIsAssignOutWork is 0.
                                case 2: {
                                    tv_sign2.setText(signintime + signinstate);
                                    tv_signaddress2.setText(signaddress);
                                    et_attendanceremarkb.setText(mark);

                                    if(realIsAssignOutWork == 0){
                                        if (signinstate.contains("正常")) {
                                            tv_sign2.setTextColor(colorzc);
                                        } else if (signinstate.contains("迟到")) {
                                            tv_sign2.setTextColor(colorlate);
                                        } else if (signinstate.contains("早退")) {
                                            tv_sign2.setTextColor(colorzt);
                                        } else if (signinstate.contains("缺勤")) {
                                            tv_sign2.setTextColor(colorzt);
                                        }

                                        if (!leaveid.equals("")) {
                                            tv_sign2.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>请假</u><b>");
                                            tv_sign2.setText(sp);

                                            tv_sign2.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentleave = new Intent(AppAttendanceInfo.this, UserLeaveInfo.class);
                                                    intentleave.putExtra("applicationId", leaveid);
                                                    startActivity(intentleave);
                                                }
                                            });
                                        } else if (!businesstripid.equals("")) {
                                            tv_sign2.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>出差</u><b>");
                                            tv_sign2.setText(sp);

                                            tv_sign2.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentBusinessTrip = new Intent(AppAttendanceInfo.this, BusinessTripInfo.class);
                                                    intentBusinessTrip.putExtra("applicationId", businesstripid);
                                                    startActivity(intentBusinessTrip);
                                                }
                                            });
                                        } else if (!overseasid.equals("")) {
                                            tv_sign2.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>外出</u><b>");
                                            tv_sign2.setText(sp);
                                            tv_sign2.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentoverseas = new Intent(AppAttendanceInfo.this, UserOverSeasInfo.class);
                                                    intentoverseas.putExtra("applicationId", overseasid);
                                                    startActivity(intentoverseas);
                                                }
                                            });
                                        }
                                    }

                                }
                                break;
                                // Slot 3 follows the same rules as slot 2: the text is always set,
                                // while colour and link depend on realIsAssignOutWork being 0.
                                case 3: {
                                    tv_sign3.setText(signintime + signinstate);
                                    tv_signaddress3.setText(signaddress);
                                    et_attendanceremarkc.setText(mark);

                                    if(realIsAssignOutWork == 0){
                                        if (signinstate.contains("正常")) {
                                            tv_sign3.setTextColor(colorzc);
                                        } else if (signinstate.contains("迟到")) {
                                            tv_sign3.setTextColor(colorlate);
                                        } else if (signinstate.contains("早退")) {
                                            tv_sign3.setTextColor(colorzt);
                                        } else if (signinstate.contains("缺勤")) {
                                            tv_sign3.setTextColor(colorzt);
                                        }

                                        if (!leaveid.equals("")) {
                                            tv_sign3.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>请假</u><b>");
                                            tv_sign3.setText(sp);

                                            tv_sign3.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentleave = new Intent(AppAttendanceInfo.this, UserLeaveInfo.class);
                                                    intentleave.putExtra("applicationId", leaveid);
                                                    startActivity(intentleave);
                                                }
                                            });
                                        } else if (!businesstripid.equals("")) {
                                            tv_sign3.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>出差</u><b>");
                                            tv_sign3.setText(sp);

                                            tv_sign3.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentBusinessTrip = new Intent(AppAttendanceInfo.this, BusinessTripInfo.class);
                                                    intentBusinessTrip.putExtra("applicationId", businesstripid);
                                                    startActivity(intentBusinessTrip);
                                                }
                                            });
                                        } else if (!overseasid.equals("")) {
                                            tv_sign3.setTextColor(colorLorS);
                                            Spanned sp = Html.fromHtml("<b><u>外出</u><b>");
                                            tv_sign3.setText(sp);
                                            tv_sign3.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intentoverseas = new Intent(AppAttendanceInfo.this, UserOverSeasInfo.class);
                                                    intentoverseas.putExtra("applicationId", overseasid);
                                                    startActivity(intentoverseas);
                                                }
                                            });
                                        }
                                    }

                                }
                                break;

                                // Slot 4 follows the slot 1 rules. It is coloured and linked
                                // regardless of realIsAssignOutWork.
                                case 4: {
                                    if (signinstate.contains("正常")) {
                                        tv_sign4.setTextColor(colorzc);
                                    } else if (signinstate.contains("迟到")) {
                                        tv_sign4.setTextColor(colorlate);
                                    } else if (signinstate.contains("早退")) {
                                        tv_sign4.setTextColor(colorzt);
                                    } else if (signinstate.contains("缺勤")) {
                                        tv_sign4.setTextColor(colorzt);
                                    }
                                    tv_sign4.setText(signintime + signinstate);
                                    tv_signaddress4.setText(signaddress);
                                    et_attendanceremarkd.setText(mark);

                                    if (!leaveid.equals("")) {
                                        tv_sign4.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>请假</u><b>");
                                        tv_sign4.setText(sp);
                                        tv_sign4.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intentleave = new Intent(AppAttendanceInfo.this, UserLeaveInfo.class);
                                                intentleave.putExtra("applicationId", leaveid);
                                                startActivity(intentleave);
                                            }
                                        });
                                    } else if (!businesstripid.equals("")) {
                                        tv_sign4.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>出差</u><b>");
                                        tv_sign4.setText(sp);

                                        tv_sign4.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intentBusinessTrip = new Intent(AppAttendanceInfo.this, BusinessTripInfo.class);
                                                intentBusinessTrip.putExtra("applicationId", businesstripid);
                                                startActivity(intentBusinessTrip);
                                            }
                                        });
                                    } else if (!overseasid.equals("")) {
                                        tv_sign4.setTextColor(colorLorS);
                                        Spanned sp = Html.fromHtml("<b><u>外出</u><b>");
                                        tv_sign4.setText(sp);
                                        tv_sign4.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intentoverseas = new Intent(AppAttendanceInfo.this, UserOverSeasInfo.class);
                                                intentoverseas.putExtra("applicationId", overseasid);
                                                startActivity(intentoverseas);
                                            }
                                        });
                                    }
                                }
                                break;

                                default:
                                    break;
                            }

                            // The slot number advances once per list entry, whether or not the
                            // entry found a slot.
                            i++;
                        }
                        // The spinner closes only after every entry has been written to its slot.
                        pdg.dismiss();
                    }
                    break;
                    // Failure leaves the slots untouched and tells the user with a short toast.
                    case 2: {
                        pdg.dismiss();
                        Toast.makeText(AppAttendanceInfo.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * This runs on a pool thread, so it never touches views and reports only through
     * searchAttendanceListHandler. result becomes true only when the reply is HTTP 200, its Result
     * field is true and every list item parses. Any exception in connecting, reading or parsing
     * leaves result false, and message 2 follows.
     */
    private void initMyAttendanceInfo() {
        boolean result = false;
        int resCode = 0;

        try {

            // The query carries key, uid, day, year, month and the user's assign-out-work flag.
            // Values are appended exactly as they are, so they must already be valid in a URL.
            StringBuilder serverUriBuilder = new StringBuilder(ConfigHelper.getServerWebRoot(this));
            serverUriBuilder.append(getResources().getString(R.string.server_attendance_info_handler));
            serverUriBuilder.append("?key=").append(ConfigHelper.getAppClientAccessServerKey());
            serverUriBuilder.append("&uid=").append(CurrentUser.getUserId());
            serverUriBuilder.append("&signinday=").append(signinday);
            serverUriBuilder.append("&qyear=").append(signinyear);
            serverUriBuilder.append("&qmonth=").append(signinmonth);
            serverUriBuilder.append("&isassignoutwork=").append(CurrentUser.getIsAssignOutWork());

            URL url = new URL(serverUriBuilder.toString());

            HttpURLConnection connection;

            // ConfigHelper decides between HTTPS and plain HTTP. Boolean.parseBoolean is true only
            // for the text true in any case, so any other value of server_real_https applies
            // ToolHelper.trustAllHosts before opening and ToolHelper.DO_NOT_VERIFY on the
            // connection.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();

                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsConnection;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // The two timeout resources are in seconds; for example, a value of 30 becomes 30000
            // ms. A non-numeric value throws NumberFormatException, which the outer catch turns
            // into a failed load.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            connection.setDoInput(true);
            // setDoOutput must be true before getOutputStream can be used to send the body below.
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // The boundary must match both the Content-Type header and the delimiters written in
            // the body.
            final String boundary = "+++++";

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // The body is a single form field, getattendancelist, with a fixed text value. The
            // header bytes hold the opening boundary, the part header, the blank line and the
            // value, and the footer closes with the final --boundary-- line. The real query
            // travels in the URL.
            byte[] header = ("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" +
                    "getattendancelist" + "\";" + "\r\n" + "\r\n" + "IWantToGetAttendanceList").getBytes("UTF-8");
            byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            // The request method and headers must be set before connect. The body must then be
            // written and closed before getResponseCode, because asking for the response finishes
            // the request.
            connection.connect();

            InputStream in = null;
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(header);
                out.write(footer);

                out.flush();
            } finally {
                // The stream is closed in finally so a failed write does not leave it open.
                DownloadHelper.safeClose(out);
            }

            resCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + resCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            // For statuses of 400 and above, getInputStream throws, so those replies end in the
            // outer catch rather than reaching the HTTP_OK test below.
            try {
                in = connection.getInputStream();

                // getContentLength returns -1 when the length is unknown, so the starting capacity
                // is never below 1024. A 300-byte reply starts at 1024, while a 5000-byte reply
                // starts at 5000.
                ByteArrayOutputStream outBuf = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));

                byte[] buf = new byte[1024];

                int len;
                // read returns -1 at the end of the stream, which ends the loop. Each chunk of up
                // to 1024 bytes is appended in order.
                while ((len = in.read(buf)) > 0) {
                    outBuf.write(buf, 0, len);
                }
                // json 字符串
                String sResult = outBuf.toString("UTF-8");

                Log.d(TAG, "got response from server");
                // Only the first 256 characters are logged; a 100-character reply is logged whole.
                Log.d(TAG, sResult.substring(0, Math.min(256, sResult.length())));

                JSONObject attendanceObject = new JSONObject(sResult);

                // Both checks must pass. A 200 reply whose Result is false, or one lacking Result
                // (getBoolean throws), leaves result false.
                if (resCode == HttpURLConnection.HTTP_OK && attendanceObject.getBoolean("Result")) {
                    realIsAssignOutWork = attendanceObject.getInt("realIsAssignOutWork");

                    // realIsAssignOutWork is stored before the list is parsed, so a later parse
                    // failure can still leave it changed.
                    JSONArray lAttendanceList = new JSONArray(attendanceObject.getString("lstAttendance"));
                    for (int i = 0; i < lAttendanceList.length(); i++) {
                        JSONObject attendanceItem = lAttendanceList.getJSONObject(i);
                        AttendanceInfo attendanceAppInfo = new AttendanceInfo();
                        // getString throws when a key is missing, so one incomplete item fails the
                        // whole load. The keys must match exactly, including the capitalised
                        // BusinessTripID.
                        attendanceAppInfo.SignInDate = attendanceItem.getString("signInDate");
                        attendanceAppInfo.SignInState = attendanceItem.getString("signInState");
                        attendanceAppInfo.UnitName = attendanceItem.getString("signInAddress");
                        String signInRemark = attendanceItem.getString("remark");
                        // An empty remark becomes 无备注 so the remark box always shows text.
                        if (signInRemark.isEmpty())
                            signInRemark = "无备注";
                        attendanceAppInfo.Remark = signInRemark;
                        attendanceAppInfo.OverSeasId = attendanceItem.getString("overSeasId");
                        attendanceAppInfo.LeaveId = attendanceItem.getString("leaveId");
                        attendanceAppInfo.BusinessTripId = attendanceItem.getString("BusinessTripID");

                        // Items are appended in array order, and this order fixes their slot in
                        // the handler.
                        lAttendanceInfo.add(attendanceAppInfo);
                    }

                    result = true;
                }
            } finally {
                DownloadHelper.safeClose(in);
            }
        } catch (Exception e) {
            // The exception is only printed; whether the load failed is decided by the result
            // check below.
            e.printStackTrace();
        }

        // Message 2 makes the handler close the spinner and show the failure toast.
        if (!result) {
            //处理异常
            searchAttendanceListHandler.sendEmptyMessage(2);
            return;
        }

        // obtainMessage reuses a pooled Message already targeted at the handler, so sendToTarget
        // delivers it to the main thread.
        Message msguiAction1 = searchAttendanceListHandler.obtainMessage();
        msguiAction1.what = 1;
        msguiAction1.sendToTarget();
    }


    /**
     * Toggles slot 1's remark panel. From GONE it shows the panel with the up arrow; from any
     * other visibility it hides the panel with the down arrow. The View parameter is unused, but
     * the public void (View) signature is what a layout onClick attribute requires.
     */
    public void showRemarkClickA(View view) {
        if (rl_attendanceremarka.getVisibility() == View.GONE) {
            img_attendanceremarka.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_attendanceremarka.setVisibility(View.VISIBLE);
        } else {
            img_attendanceremarka.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_attendanceremarka.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle as showRemarkClickA, applied to slot 2's remark panel and arrow.
     */
    public void showRemarkClickB(View view) {
        if (rl_attendanceremarkb.getVisibility() == View.GONE) {
            img_attendanceremarkb.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_attendanceremarkb.setVisibility(View.VISIBLE);
        } else {
            img_attendanceremarkb.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_attendanceremarkb.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle as showRemarkClickA, applied to slot 3's remark panel and arrow.
     */
    public void showRemarkClickC(View view) {
        if (rl_attendanceremarkc.getVisibility() == View.GONE) {
            img_attendanceremarkc.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_attendanceremarkc.setVisibility(View.VISIBLE);
        } else {
            img_attendanceremarkc.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_attendanceremarkc.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle as showRemarkClickA, applied to slot 4's remark panel and arrow.
     */
    public void showRemarkClickD(View view) {
        if (rl_attendanceremarkd.getVisibility() == View.GONE) {
            img_attendanceremarkd.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_attendanceremarkd.setVisibility(View.VISIBLE);
        } else {
            img_attendanceremarkd.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_attendanceremarkd.setVisibility(View.GONE);
        }
    }

}
