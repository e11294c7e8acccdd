/*
 * Lets the user pick a colleague, write complaint text and, after a yes/no confirmation, post both
 * to the server. The chosen person comes back from ColleagueInfoList through
 * startActivityForResult and is kept in chooseEntity. The upload runs on MainActivity's shared
 * thread pool, and submitToServer reports back through submitHandler: message 0 shows the progress
 * dialog, 1 shows an error toast, and 2 shows a success toast and closes the screen.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class Complaint extends BaseActivity {
    private final String TAG = Complaint.class.getSimpleName();

    private ConnectivityManager sockMan;
    private InputMethodManager imm;

    private EditText txtContent;
    private TextView txtChoosedPerson;
    private ProgressDialog mainPd;

    /**
     * This is the selected complaint target. It stays null until the picker returns RESULT_OK, and
     * the submit button will not proceed while it is null.
     */
    private ColleagueListItem chooseEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu4_complaint);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard stays hidden on entry, and the layout resizes rather than being covered
        // when the keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mainPd = new ProgressDialog(Complaint.this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置样式
        mainPd.setMessage("正在提交，请稍候...");
        // The dialog is not cancelable, so the user cannot dismiss it while a submission is in
        // flight; only messages 1 and 2 dismiss it.
        mainPd.setCancelable(false);
        txtContent = (EditText) findViewById(R.id.et_workcontent);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no person has been chosen, the button opens the picker directly and then
                // shows a prompt toast.
                if (chooseEntity == null){
                    choosePerson();
                    Toast.makeText(Complaint.this, "请选择举报对象", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The content is trimmed, so whitespace-only text counts as empty.
                if (txtContent.getText().toString().trim().equals("")){
                    Toast.makeText(Complaint.this, "请输入举报内容", Toast.LENGTH_SHORT).show();
                    txtContent.requestFocus();
                    // Toggles the soft keyboard, which the window keeps hidden on entry, so the
                    // focused field can be typed into.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Complaint.this);
                builder.setIcon(R.drawable.question);
                builder.setTitle("问题");
                builder.setMessage("是否确定举报 "+chooseEntity.getName()+"？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Network calls cannot run on the UI thread, so the work is handed to the
                        // shared pool. Message 0 is posted first so the progress dialog appears
                        // before the upload starts.
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Complaint.this.submitHandler.sendEmptyMessage(0);

                                try {
                                    // The payload is a JSON object holding the target's user id
                                    // under toUserId and the trimmed text under complaintContent.
                                    JSONObject info = new JSONObject();
                                    info.put("toUserId", chooseEntity.getUserId());
                                    info.put("complaintContent", txtContent.getText().toString().trim());

                                    submitToServer(info.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception escaping submitToServer becomes message 1
                                    // carrying the exception text, so the progress dialog is still
                                    // dismissed.
                                    Message msg = submitHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    msg.what = 1;
                                    b.putString("Info", e.getMessage());
                                    msg.setData(b);
                                    msg.sendToTarget();
                                }
                            }
                        });
                    }
                });
                // The negative button has no action: the dialog just closes and nothing is sent.
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedPerson);
        RelativeLayout rl_choosePerson = (RelativeLayout)findViewById(R.id.rl_choosePerson);
        rl_choosePerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePerson();
            }
        });
    }

    /**
     * Opens the colleague picker in single-choice mode under request code 1001, which
     * onActivityResult matches to read the chosen person.
     */
    private void choosePerson(){
        Intent it = new Intent(Complaint.this, ColleagueInfoList.class);

        it.putExtra("isSingleChoose", true);
        it.putExtra("singleContainCommon", false);
        it.putExtra("showTitle", "选择举报对象");

        startActivityForResult(it, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks leave the previous choice unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK){
            chooseEntity = (ColleagueListItem)data.getSerializableExtra("chooseEntity");
            txtChoosedPerson.setText(chooseEntity.getName());
        }
    }

    /**
     * Runs on a worker thread. Every path that returns normally sends one message on
     * submitHandler: 1 with an error text or 2 with the success text. A single Message and Bundle
     * are filled on all paths, so each early return sends before leaving.
     */
    private void submitToServer(String param) {
        Bundle b;
        Message msg = submitHandler.obtainMessage();
        String errorInfo = "";

        b = new Bundle();

        // If there is no active network, the attempt ends with message 1 before any connection is
        // opened.
        NetworkInfo activeNetInfo = sockMan.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            msg.what = 1;
            b.putString("Info", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }
        String activeNetTypeName = activeNetInfo.getTypeName();
        // A network counts only when it is connected and its type name, compared
        // case-insensitively, is wifi, mobile or cellular. Anything else is reported as
        // unavailable.
        if (!activeNetInfo.isConnected() ||
                !(activeNetTypeName.toLowerCase().equals("wifi") ||
                        activeNetTypeName.toLowerCase().equals("mobile") ||
                        activeNetTypeName.toLowerCase().equals("cellular"))) {
            msg.what = 1;
            b.putString("Info", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }

        boolean execResult = false;
        try {
            // The URL is the configured web root plus the handler path from resources, with the
            // client access key and the current user id as query parameters.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_submit_complaint_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId());

            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Timeouts are stored in resources as seconds and converted to milliseconds; for
            // example, 30 gives 30000 ms. A non-numeric value throws and is reported as the error
            // text.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The boundary declared here must match the "--+++++" delimiters written into the body
            // below.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            // write message contents
            String attach1 = "--+++++\r\n" + "Content-Disposition: form-data; name=\"applicationParam\";" + "\r\n\r\n" + param;
            // The body is a single form part: the opening delimiter, a Content-Disposition header
            // naming the field applicationParam, a blank line, the JSON text, and the closing
            // "--+++++--" delimiter.
            byte[] attach1Bytes = attach1.getBytes("UTF-8");
            byte[] attach2Bytes = "\r\n--+++++--\r\n".getBytes("UTF-8");

            InputStream in = null;
            OutputStream out = null;

            conn.connect();
            try {
                out = conn.getOutputStream();
                out.write(attach1Bytes);

                out.write(attach2Bytes);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            int respCode = conn.getResponseCode();

            Log.d(TAG, "response code: " + respCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String attachResult;
            try {
                in = conn.getInputStream();

                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes at least; a larger known length presizes it.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                attachResult = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, attachResult.substring(0, Math.min(256, attachResult.length())));

            // The reply must be JSON. A parse failure, or a missing Result or ErrorMsg key,
            // throws, and the exception message becomes the error text.
            JSONObject o = new JSONObject(attachResult);

            // Success needs both HTTP 200 and a true Result. Otherwise the server's ErrorMsg is
            // what the user sees.
            if (respCode == HttpURLConnection.HTTP_OK && o.getBoolean("Result"))
                execResult = true;
            else
                errorInfo = o.getString("ErrorMsg");
        } catch (Exception e) {
            e.printStackTrace();
            errorInfo = e.getMessage();
        }

        if (!execResult) {
            msg.what = 1;
            b.putString("Info", errorInfo);
        } else {
            msg.what = 2;
            b.putString("Info", "举报成功");
        }

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * the worker's messages are handled where the dialog and toasts can be used.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored if the handling thread has been interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        // start
                        mainPd.show();
                        break;
                    case 1:
                        // error
                        mainPd.dismiss();
                        Bundle errorInfo = msg.getData();
                        Toast.makeText(Complaint.this, errorInfo.getString("Info"), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // finish
                        Bundle successInfo = msg.getData();
                        // The toast is shown before the screen finishes, and it stays visible
                        // after the activity closes.
                        Toast.makeText(Complaint.this, successInfo.getString("Info"), Toast.LENGTH_SHORT).show();
                        mainPd.dismiss();
                        finish();
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
