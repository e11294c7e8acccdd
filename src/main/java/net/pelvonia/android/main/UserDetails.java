/*
 * Shows a profile screen, either for the signed-in user (the "isAccount" extra) or for a colleague
 * looked up in the local database by id. On the own profile the user can replace the head picture:
 * a camera shot or a chosen file goes through a crop activity, is scaled, rotated and written to
 * saveImgFile, and is then posted to the server as multipart data. While that runs, the previous
 * picture is kept under oldHeadPicRn so it can be put back if the upload fails or is abandoned.
 * The colleague view offers call, SMS, send-message and, for some signed-in user names, an unbind
 * request; a password change is also posted from here after ChangePasswordDialog returns. Network
 * calls run on MainActivity.cachedThreadPool and report back through Handlers, which update the
 * views on the main thread.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.controls.GifView;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.menus.ChangeHeadTopRightMenu;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONObject;

public class UserDetails extends BaseActivity {

    private static final String TAG = "UserDetails";
    /**
     * Path of the signed-in user's head picture in the cache folder. The processResult methods
     * write the new picture here and the upload reads it. It is set only on the own profile, so it
     * stays null in the colleague view.
     */
    private String saveImgFile;
    /**
     * Backup name for the previous head picture, taken before a new one is written. A successful
     * upload deletes it; cancelling or a failed crop renames it back to saveImgFile.
     */
    private String oldHeadPicRn;
    /**
     * File the camera app is told to write the full-size photo into; it is deleted once it has
     * been processed or the crop is cancelled.
     */
    private String tmpFile;
    /**
     * Output file of the crop activity. Both the camera and the gallery crop results are read from
     * here.
     */
    private String cropFile;
    /**
     * Cache folder for head pictures. File names are appended to this string directly, for example
     * user id 42 gives this folder plus "42" plus the extension resource.
     */
    private String userHeadPicCache;
    private ImageView btnHead;
    private ColleagueInfo colleagueInfo;
    /**
     * Shown only after a failed upload. The back button and onKeyDown read its visibility to know
     * that a new picture is waiting and was not uploaded.
     */
    private Button btnReUploadHead;
    private TextView tvUploadPercent;
    private ImageButton changeHeadBtn;
    /**
     * Only assigned on the own profile, which is the only mode that reaches the network checks in
     * onActivityResult.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Created lazily by initUploadHandler and then reused for every later upload.
     */
    private Handler uploadPicHandler;
    /**
     * Defaults to true; the intent can set it to false, and exitDialog then restores chat state
     * instead of simply finishing.
     */
    private boolean isSendMsgFinish = true;
    private boolean isAccount;
    private boolean isFromGroup = false;
    private boolean isFromGroupDetails = false;
    /**
     * Loading animation. It is visible while a request is running, and the back handling treats
     * that visibility as "busy".
     */
    private GifView gvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_user_details);

        // Builds the head-picture cache path. mkdir creates only the last folder level, so the app
        // cache directory must already exist.
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(UserDetails.this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        File chatTmpPath = new File(userHeadPicCache);
        if (!chatTmpPath.exists()) {
            chatTmpPath.mkdir();
        }
        isAccount = getIntent().getBooleanExtra("isAccount", false);

        String realName, depName, post, userNum, cellphone, email, joinWorkDate, vocation;
        int userId = 0;

        gvLoading = (GifView) findViewById(R.id.uploading_gif);
        // Own-profile branch. The picture paths are set only here, so the upload and crop code
        // only works when isAccount is true.
        if (isAccount) {//如果是个人信息，就显示上传图片
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // For user id 42 this yields "<cache>42<ext>", and the backup becomes
            // "<cache>42_waitToDeleteForNew<ext>". Both names share the folder so the rename is a
            // move within one directory.
            saveImgFile = userHeadPicCache + CurrentUser.getUserId() + getString(R.string.user_head_extension);
            oldHeadPicRn = userHeadPicCache + CurrentUser.getUserId() + "_waitToDeleteForNew" + getString(R.string.user_head_extension);
            tmpFile = userHeadPicCache + "tmpCameraTakePic.jpg";
            cropFile = userHeadPicCache + "tmpCameraTakeCropedPic.jpg";

            realName = CurrentUser.getUserRealName();
            depName = CurrentUser.getUserDepName();
            post = CurrentUser.getUserPost();
            userNum = CurrentUser.getUserNum();
            joinWorkDate = CurrentUser.getUserJoinWorkDate();
            vocation = CurrentUser.getUserVocation();
            cellphone = CurrentUser.getUserCellPhone();
            email = CurrentUser.getUserEmail();

            LinearLayout ll_head_topRight = (LinearLayout) findViewById(R.id.ll_right_btn);
            ll_head_topRight.setVisibility(View.VISIBLE);
            changeHeadBtn = (ImageButton) findViewById(R.id.right_btn);
            changeHeadBtn.setOnTouchListener(ToolHelper.TouchDark);
            changeHeadBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The drop-down menu is the entry point for changing the picture. The public
                    // takePicture, choosePicture and changePwd methods can be called from outside
                    // this class.
                    new ChangeHeadTopRightMenu(UserDetails.this).showAsDropDown(changeHeadBtn);
                }
            });

            tvUploadPercent = (TextView) findViewById(R.id.tv_uploadPercent);

            btnReUploadHead = (Button) findViewById(R.id.btnReUploadHead);
            btnReUploadHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A retry uploads the saveImgFile that is already processed; it does not crop
                    // or scale again.
                    startUploadThread();
                }
            });
        } else {//如果是别人信息，应该显示 返回 可打电话 发短信按钮
            // A missing extra reads as 0. The code then falls back to the current chat partner's
            // id, which is stored as a string and must be numeric for parseInt.
            userId = getIntent().getIntExtra("userId", 0);
            if (userId == 0) {
                userId = Integer.parseInt(CurrentChatToUser.getUserId());
            }
            // These three flags only steer which path exitDialog takes when the screen is left.
            isSendMsgFinish = getIntent().getBooleanExtra("isSendMsgFinish", true);
            isFromGroup = getIntent().getBooleanExtra("isFromGroup", false);
            isFromGroupDetails = getIntent().getBooleanExtra("isFromGroupDetails", false);

            colleagueInfo = DBManager.getInstance(UserDetails.this).queryColleagueByUserId(userId);
            if (colleagueInfo != null) {
                realName = colleagueInfo.realName;
                depName = colleagueInfo.groupName;
                post = colleagueInfo.post;
                userNum = colleagueInfo.userNum;
                joinWorkDate = colleagueInfo.joinWorkData;
                // The vacation value is shown with the suffix for "days" appended.
                vocation = colleagueInfo.vocation + "天";
                cellphone = colleagueInfo.cellPhone;
                email = colleagueInfo.email;
            } else {
                Toast.makeText(UserDetails.this, "没有人员信息，请重新获取", Toast.LENGTH_LONG).show();
                realName = "";
                depName = "";
                post = "";
                userNum = "";
                cellphone = "";
                joinWorkDate = "";
                vocation = "";
                email = "";
            }

            // 打电话按钮
            final ImageButton btnCall = (ImageButton) findViewById(R.id.btnCall);
            // The call button stays hidden without a phone number. c1 is a final copy so the
            // anonymous listener can capture it.
            if (!cellphone.equals("")) {
                btnCall.setVisibility(View.VISIBLE);
                btnCall.setOnTouchListener(ToolHelper.TouchDark);
                final String c1 = cellphone;
                btnCall.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        PermissionListener listener = new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permission) {
                                //用户同意授予该权限
                                Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + c1));
                                startActivity(phone);
                            }

                            @Override
                            public void permissionDenied(@NonNull String[] permission) {
                            }
                        };
                        // CALL_PHONE is requested at click time. Only when it is granted does
                        // ACTION_CALL dial straight away; a denial does nothing.
                        PermissionsUtil.requestPermission(UserDetails.this, listener, Manifest.permission.CALL_PHONE);
                    }
                });
            }
            // 发送短信按钮
            ImageButton btnSms = (ImageButton) findViewById(R.id.btnSms);
            if (!cellphone.equals("")) {
                btnSms.setVisibility(View.VISIBLE);
                btnSms.setOnTouchListener(ToolHelper.TouchDark);
                final String c2 = cellphone;
                btnSms.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        PermissionListener listener2 = new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permission) {
                                // The smsto: URI opens a messaging app addressed to the number,
                                // with an empty body prefilled.
                                Uri uri = Uri.parse("smsto:" + c2);
                                Intent sms = new Intent(Intent.ACTION_SENDTO, uri);
                                sms.putExtra("sms_body", "");
                                startActivity(sms);
                            }

                            @Override
                            public void permissionDenied(@NonNull String[] permission) {

                            }
                        };
                        // SEND_SMS is requested first, and the messaging screen opens only when it
                        // is granted.
                        PermissionsUtil.requestPermission(UserDetails.this, listener2, Manifest.permission.SEND_SMS);
                    }
                });
            }

            // 重新绑定用户按钮
            if (ConfigHelper.getIsDxOA(this)) {
                if (CurrentUser.getUserName().equals("cl")) {
                    Button btnReBindUser = (Button) findViewById(R.id.btnReBindUser);
                    btnReBindUser.setVisibility(View.VISIBLE);
                    btnReBindUser.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
                            builder.setIcon(R.drawable.question);
                            builder.setTitle("问题");
                            builder.setMessage("是否确定解绑此用户？");
                            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request runs on the shared pool because network I/O may
                                    // not run on the main thread. disbindUser reports its progress
                                    // through disbindUserHandler.
                                    MainActivity.cachedThreadPool.execute(new Runnable() {
                                        public void run() {
                                            disbindUser();
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    });
                }
            } else {
                // Same confirm-then-unbind flow as above, used for the other configuration.
                if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
                    Button btnReBindUser = (Button) findViewById(R.id.btnReBindUser);
                    btnReBindUser.setVisibility(View.VISIBLE);
                    btnReBindUser.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
                            builder.setIcon(R.drawable.question);
                            builder.setTitle("问题");
                            builder.setMessage("是否确定解绑此用户？");
                            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.cachedThreadPool.execute(new Runnable() {
                                        public void run() {
                                            disbindUser();
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    });
                }
            }
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isAccount) {
                    // While the loading animation is visible an upload is running, so leaving is
                    // refused with a toast.
                    if (gvLoading.getVisibility() == View.VISIBLE) {
                        Toast.makeText(UserDetails.this, "正在上传头像，请稍后", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A visible retry button means the new picture failed to upload. The user is
                    // asked whether to throw it away before leaving.
                    if (btnReUploadHead.getVisibility() == View.VISIBLE) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("问题");
                        builder.setMessage("新头像上传失败，是否放弃更新？");
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // If a backup exists, the new file is deleted and the backup
                                // renamed back so the old picture is current again. Without a
                                // backup the new file is only deleted, leaving no picture that was
                                // never uploaded.
                                File cancelOldNewFileDir = new File(oldHeadPicRn);
                                File cancelNewFileDir = new File(saveImgFile);
                                if (cancelOldNewFileDir.exists()) {
                                    if (cancelNewFileDir.exists()) {
                                        cancelNewFileDir.delete();
                                    }
                                    cancelOldNewFileDir.renameTo(new File(saveImgFile));
                                } else {
                                    if (cancelNewFileDir.exists()) {
                                        cancelNewFileDir.delete();
                                    }
                                }
                                exitDialog(true);
                            }
                        });
                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }
                }
                // Reached when nothing is pending, and for every colleague view.
                exitDialog(true);
            }
        });
        Button btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        // Messaging yourself makes no sense, so the own profile hides this button.
        if (isAccount) btnSendMessage.setVisibility(View.GONE);
        else {
            btnSendMessage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // false makes exitDialog take the path that opens the chat screen.
                    exitDialog(false);
                }
            });
        }

        ((TextView) findViewById(R.id.tv_realName)).setText(realName);
        ((TextView) findViewById(R.id.tv_depName)).setText(depName);
        ((TextView) findViewById(R.id.tv_post)).setText(post);
        ((TextView) findViewById(R.id.tv_userNum)).setText(userNum);
        ((TextView) findViewById(R.id.tv_joinWorkTime)).setText(joinWorkDate);
        ((TextView) findViewById(R.id.tv_daysOfVacation)).setText(vocation);
        ((TextView) findViewById(R.id.tv_cellPhone)).setText(cellphone);
        ((TextView) findViewById(R.id.tv_email)).setText(email);

        btnHead = (ImageView) findViewById(R.id.iv_userhead);
        String localHeadFileUrl;
        if (isAccount) {
            localHeadFileUrl = userHeadPicCache + CurrentUser.getUserId() + getResources().getString(R.string.user_head_extension);
            File cacheFile = new File(localHeadFileUrl);
            if (cacheFile.exists()) {
                // The cached file is decoded, zoomed to 150x150 and given corners of radius 100
                // for the round avatar. Without a cached file the default head drawable is shown.
                Bitmap newImg = ToolHelper.zoomImg(BitmapFactory.decodeFile(localHeadFileUrl), 150, 150);
                newImg = ToolHelper.toRoundCorner(newImg, 100);
                btnHead.setImageBitmap(newImg);
            } else btnHead.setImageResource(R.drawable.defaulthead);
        } else {
            localHeadFileUrl = userHeadPicCache + userId + getResources().getString(R.string.user_head_extension);
            File cacheFile = new File(localHeadFileUrl);
            if (cacheFile.exists()) {
                Bitmap newImg = ToolHelper.zoomImg(BitmapFactory.decodeFile(localHeadFileUrl), 150, 150);
                newImg = ToolHelper.toRoundCorner(newImg, 100);
                btnHead.setImageBitmap(newImg);
            } else btnHead.setImageResource(R.drawable.defaulthead);
        }
        // A final copy so the click listener below can capture the path.
        final String localHeadFile = localHeadFileUrl;

        btnHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a cached picture a tap opens it full size. With no picture on the own
                // profile it opens the change menu instead; in the colleague view the tap does
                // nothing.
                if (new File(localHeadFile).exists()) ToolHelper.viewSingleLargeImage(UserDetails.this, localHeadFile);
                else if (isAccount) new ChangeHeadTopRightMenu(UserDetails.this).showAsDropDown(changeHeadBtn);
            }
        });
    }

    /**
     * Shared by disbindUser and changePassword. It is built at field initialisation on the main
     * thread, so it runs on the main looper. what 0 shows the spinner, 1 shows success, 2 shows
     * failure.
     */
    private Handler disbindUserHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        gvLoading.setVisibility(View.VISIBLE);
                        gvLoading.setMovieResource(R.drawable.loading9);
                        break;
                    case 1:
                        gvLoading.setVisibility(View.GONE);
                        // An empty or missing "changePwd" entry means a plain success.
                        // changePassword fills it to show its own message instead.
                        if (msg.getData().getString("changePwd", "").equals("")) {
                            Toast.makeText(UserDetails.this, "操作成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(UserDetails.this, msg.getData().getString("changePwd"), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        gvLoading.setVisibility(View.GONE);
                        Toast.makeText(UserDetails.this, "操作失败", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private void disbindUser() {
        // The spinner is shown before any network work, so it is visible for the whole request.
        disbindUserHandler.sendEmptyMessage(0);
        Boolean isSuccess = false;
        try {
            // The colleague's id goes in the uid query parameter, next to the client access key.
            URL url = new URL(ConfigHelper.getServerWebRoot(UserDetails.this) + getResources().getString(R.string.server_dis_bind_user_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + colleagueInfo.userId);
            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(UserDetails.this)) {
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                conn = https;
            } else conn = (HttpURLConnection) url.openConnection();

            // The timeouts are stored in resources as seconds and converted to milliseconds; for
            // example "30" becomes 30000.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; " + "boundary=" + boundary);

            // The body is one multipart form field named "disbindUser" with a fixed text value.
            // The preamble opens the part and the postamble closes the boundary.
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append("disbindUser").append("\";").append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToDisbindUser");
            byte[] preamble = sb.toString().getBytes("UTF-8");
            byte[] postamble = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            conn.connect();
            OutputStream out = null;
            try {
                out = conn.getOutputStream();
                out.write(preamble);
                out.write(postamble);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // For an error status getInputStream throws an IOException, so such responses end in
            // the catch block and are reported as failures.
            int responseCode = conn.getResponseCode();
            Log.d("", "response code: " + responseCode);
            Log.d("", "response headers: " + conn.getHeaderFields());
            InputStream stream = null;
            String responseString;
            try {
                stream = conn.getInputStream();

                // getContentLength is -1 when the length is unknown, so the buffer starts at no
                // less than 1024 bytes.
                ByteArrayOutputStream bas = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                // Reads until read returns -1 at end of stream; the count > 0 test would also stop
                // on a 0-byte read.
                for (int count = stream.read(buffer); count > 0; count = stream.read(buffer)) {
                    bas.write(buffer, 0, count);
                }
                responseString = bas.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(stream);
            }
            Log.d("", "got response from server");
            Log.d("", responseString.substring(0, Math.min(256, responseString.length())));
            // The body must be JSON. A parse error or a missing "Result" key throws into the
            // catch, which counts as a failure.
            JSONObject json = new JSONObject(responseString);

            if (responseCode == 200) {
                Boolean serverResponse = json.getBoolean("Result");
                if (serverResponse) {
                    isSuccess = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A success message carries no data, so the handler shows the default success toast.
        if (!isSuccess) disbindUserHandler.sendEmptyMessage(2);
        else {
            Message isSuccessMsg = disbindUserHandler.obtainMessage();
            isSuccessMsg.what = 1;
            isSuccessMsg.sendToTarget();
        }
    }

    /**
     * Requests CAMERA and external storage write permission from a pool thread. Only when both are
     * granted does takePhoto start the camera.
     */
    public void takePicture() {
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                PermissionListener listener = new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permission) {
                        takePhoto();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permission) {
                    }
                };
                PermissionsUtil.requestPermission(UserDetails.this, listener, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // These are several vendor-specific extras asking for the front camera. A camera app that
        // ignores them just uses its default lens.
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);//增加判为前置摄像头的几率

        Uri fileUri; // 要保存的文件路径
        File f = new File(tmpFile);
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            fileUri = Uri.fromFile(f);
        } else fileUri = FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, f);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // 设置要保存的文件
        // Request code 1 brings the result back to the first branch of onActivityResult, which
        // sends tmpFile to the crop step.
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the file chooser for one jpg, jpeg or png file, returned as a file path (type 0). The
     * choice is cropped with request code 4, which onActivityResult handles in its last branch.
     */
    public void choosePicture() {
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("FileCount", 1);
                String[] filterSuffixList = new String[]{"jpg", "jpeg", "png"};
                intent.putExtra("CustomTypes", filterSuffixList);
                intent.putExtra("FilePathType", 0); //0文件路径 1文件URI
                FileChooserLaunch.show(UserDetails.this, intent, new FileChooserResultListener() {
                    @Override
                    public void onFileChooserResult(List<FileInfo> fileInfoList) {
                        // An empty list means nothing was chosen, so nothing happens.
                        if (fileInfoList.size() == 0) return;

                        // The same API 23 split as in takePhoto picks a file URI or a FileProvider
                        // URI for the crop activity.
                        if (Build.VERSION.SDK_INT <= 23) {
                            File f = new File(fileInfoList.get(0).filePath);
                            Uri originalImgUri = Uri.fromFile(f);
                            performCrop(originalImgUri, 4);
                        } else {
                            File f = new File(fileInfoList.get(0).filePath);
                            Uri originalImgUri = FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, f);
                            performCrop(originalImgUri, 4);
                        }
                    }
                });
            }
        });
    }

    public void changePwd() {
        Intent changePwdIntent = new Intent(UserDetails.this, ChangePasswordDialog.class);
        // Request code 1001 routes the dialog's result to the password branch of onActivityResult.
        UserDetails.this.startActivityForResult(changePwdIntent, 1001);
    }

    /**
     * The order matters: the views switch to "uploading" and the handler exists before the pool
     * thread starts sending messages to it.
     */
    private void startUploadThread() {
        btnReUploadHead.setVisibility(View.GONE);
        gvLoading.setVisibility(View.VISIBLE);
        gvLoading.setMovieResource(R.drawable.loading9);
        tvUploadPercent.setVisibility(View.VISIBLE);
        initUploadHandler();
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                uploadHeadPicToServer();
            }
        });
    }

    private void initUploadHandler() {
        // The handler is created once and reused. It is built on the main thread from
        // startUploadThread, so its messages update views safely.
        if (uploadPicHandler != null) return;
        uploadPicHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            Bundle data = msg.getData();
                            String uploadedSizeString = data.getString("uploadedSize");
                            // A message without data, as sent at the start of an upload, shows
                            // "0%".
                            if (uploadedSizeString == null) uploadedSizeString = "0%";
                            tvUploadPercent.setText(uploadedSizeString);
                            break;
                        case 1:
                            Toast.makeText(UserDetails.this, "头像更新成功", Toast.LENGTH_LONG).show();
                            // After success the uploaded file is the current picture, so the
                            // backup of the old one is removed.
                            File deleteTmpFile = new File(oldHeadPicRn);
                            if (deleteTmpFile.exists()) {
                                deleteTmpFile.delete();
                            }
                            Bitmap newImg = ToolHelper.zoomImg(BitmapFactory.decodeFile(saveImgFile), 150, 150);
                            newImg = ToolHelper.toRoundCorner(newImg, 100);
                            btnHead.setImageBitmap(newImg);
                            tvUploadPercent.setVisibility(View.GONE);
                            gvLoading.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast.makeText(UserDetails.this, "头像更新失败", Toast.LENGTH_LONG).show();
                            tvUploadPercent.setVisibility(View.GONE);
                            gvLoading.setVisibility(View.GONE);
                            // Showing the retry button also marks the failed state that the back
                            // handling checks.
                            btnReUploadHead.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    private void uploadHeadPicToServer() {
        Boolean isSuccess = false;
        try {
            // The first message has no data and resets the shown percentage to "0%".
            uploadPicHandler.sendEmptyMessage(0);
            URL url = new URL(ConfigHelper.getServerWebRoot(UserDetails.this) + UserDetails.this.getResources().getString(R.string.server_upload_head_pic_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            // saveImgFile is a plain absolute path, so Uri.parse gives a URI whose getPath returns
            // that same path.
            Uri srcUri = Uri.parse(saveImgFile);
            // The name sent to the server is user id plus extension, for example "42" plus the
            // extension resource.
            String fileName = CurrentUser.getUserId() + getString(R.string.user_head_extension);

            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(UserDetails.this)) {
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                conn = https;
            } else conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; " + "boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            // The picture is sent as the form part "file" with content type image/jpeg. The
            // postamble closes the boundary after the file bytes.
            sb.append("Content-Disposition: form-data; name=\"").append("file").append("\"; filename=\"").append(fileName).append("\"\r\n");
            sb.append("Content-Type: image/jpeg\r\n\r\n");
            byte[] preamble = sb.toString().getBytes("UTF-8");
            byte[] postamble = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            // Content-Length
            FileInputStream fis = new FileInputStream(srcUri.getPath());
            // The length comes from the file channel's size. contentLength adds the multipart
            // overhead: with a 120-byte preamble, the 13-byte postamble "\r\n--+++++--\r\n" and a
            // 50000-byte file it is 50133.
            final OpenForReadResult r = new OpenForReadResult(srcUri, fis, ToolHelper.getMimeTypeFromPath(srcUri.getPath()), fis.getChannel().size());
            int contentLength;
            if (r.length >= 0) {
                contentLength = (preamble.length + postamble.length) + (int) r.length;
            } else {
                contentLength = -1;
            }
            Log.v(TAG, "需上传文件大小: " + contentLength);

            // 长度未知时只能分块上传
            boolean useChunking = Build.VERSION.SDK_INT >= 8 || contentLength == -1;
            if (useChunking) {
                conn.setChunkedStreamingMode(16384);
                conn.setRequestProperty("Transfer-Encoding", "chunked");
            } else conn.setFixedLengthStreamingMode(contentLength);

            conn.connect();

            // This counter includes preamble and postamble bytes, so the percentage measures the
            // whole request and reaches 100% once it equals contentLength.
            int uploadedFileLength = 0;
            OutputStream out = null;
            try {
                out = conn.getOutputStream();
                out.write(preamble);
                uploadedFileLength += preamble.length;

                // 开始上传文件
                final int bufferSize = Math.min(r.inputStream.available(), 16384);
                final byte[] buffer = new byte[bufferSize];
                int len = r.inputStream.read(buffer, 0, bufferSize);
                long shouldLogLength = 0;
                while (len > 0) {
                    out.write(buffer, 0, len);
                    uploadedFileLength += len;
                    long nowLength = uploadedFileLength;
                    // A debug line is logged roughly every 102400 bytes (100 KB) instead of on
                    // every chunk.
                    if (nowLength > shouldLogLength + 102400) {
                        Log.d(TAG, "已上传 " + uploadedFileLength + " of " + contentLength + " bytes");
                        shouldLogLength = nowLength;
                    }

                    // The next read is sized the same way. The loop ends when read returns 0 or
                    // -1.
                    int buffer2Size = Math.min(r.inputStream.available(), 16384);
                    len = r.inputStream.read(buffer, 0, buffer2Size);

                    Message msg = uploadPicHandler.obtainMessage();
                    msg.what = 0;
                    Bundle data = new Bundle();
                    // Integer percentage of the whole request: 25066 bytes of 50133 gives 2506600
                    // / 50133 = 49, so "49%". The product is an int, so this holds while
                    // uploadedFileLength * 100 stays below Integer.MAX_VALUE.
                    data.putString("uploadedSize", (uploadedFileLength * 100) / contentLength + "%");
                    msg.setData(data);
                    msg.sendToTarget();
                    Log.d(TAG, "当前进度 " + ((uploadedFileLength * 100) / contentLength + "%"));
                }
                out.write(postamble);
                uploadedFileLength += postamble.length;
                out.flush();

                // After the postamble is written the counter equals contentLength, so this message
                // shows "100%".
                Message msg = uploadPicHandler.obtainMessage();
                msg.what = 0;
                Bundle data = new Bundle();
                data.putString("uploadedSize", (uploadedFileLength * 100) / contentLength + "%");
                msg.setData(data);
                msg.sendToTarget();
                Log.d(TAG, "当前进度 " + ((uploadedFileLength * 100) / contentLength + "%"));
            } finally {
                // The file stream and the request stream are closed even when writing fails.
                DownloadHelper.safeClose(r.inputStream);
                DownloadHelper.safeClose(out);
            }
            Log.d(TAG, "已上传 " + uploadedFileLength + " of " + contentLength);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            InputStream stream = null;
            String responseString;
            try {
                // As in disbindUser, an error status makes getInputStream throw, and the catch
                // turns that into a failure.
                stream = conn.getInputStream();

                ByteArrayOutputStream bas = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                for (int count = stream.read(buffer); count > 0; count = stream.read(buffer))
                    bas.write(buffer, 0, count);

                responseString = bas.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(stream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));

            // The upload reply is text fields separated by '#', not JSON. Only the first field is
            // used.
            String[] results = responseString.split("#");

            if (responseCode == 200) {
                // parseBoolean is true only for "true" in any letter case. Anything else, or a
                // status other than 200, leaves isSuccess false.
                Boolean serverResponse = Boolean.parseBoolean(results[0]);
                if (serverResponse) {
                    isSuccess = true;
                }
            }
        } catch (Exception e) {// 处理异常
            e.printStackTrace();
        }

        //不成功
        if (!isSuccess) uploadPicHandler.sendEmptyMessage(2);
        else uploadPicHandler.sendEmptyMessage(1);
    }

    /**
     * Immutable holder for an opened file and its metadata. Here only inputStream and length are
     * read.
     */
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;

        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
        }
    }

    private Camera openFrontFacingCameraGingerbread() {
        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // 前面
        cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                try {
                    cam = Camera.open( camIdx );
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the camera returning. The photo in tmpFile is sent on to the crop activity
        // with request code 3.
        if (requestCode == 1) {    //上传拍摄的照片
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT <= 23) {
                    File f = new File(tmpFile);
                    Uri originalImgUri = Uri.fromFile(f);
                    performCrop(originalImgUri, 3);
                } else {
                    File f = new File(tmpFile);
                    Uri originalImgUri = FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, f);
                    performCrop(originalImgUri, 3);
                }
            }
        } else if (requestCode == 3) {    //处理裁切结果 拍摄后
            if (resultCode == RESULT_OK) {
                try {
                    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                    if (ni != null) {
                        String netWorkTypeName = ni.getTypeName();
                        if (ni.isConnected() && (netWorkTypeName.toLowerCase().equals("wifi") || netWorkTypeName.toLowerCase().equals("mobile") || netWorkTypeName.toLowerCase().equals("cellular"))) {
                            // The picture must be written to saveImgFile before the upload thread
                            // starts, because the upload reads that file.
                            processResultFromCamera(cropFile);
                            startUploadThread();
                        } else {
                            Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                            cleanup(tmpFile, null);
                        }
                    } else {
                        Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        cleanup(tmpFile, null);
                    }
                } catch (IOException e) {
                    Toast.makeText(UserDetails.this, "头像更新失败", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else cleanup(tmpFile, null);
        } else if (requestCode == 1001) {//1001 更改密码
            if (resultCode == RESULT_OK) {//用户确认
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null) {
                    String netWorkTypeName = ni.getTypeName();
                    if (ni.isConnected() && (netWorkTypeName.toLowerCase().equals("wifi") || netWorkTypeName.toLowerCase().equals("mobile") || netWorkTypeName.toLowerCase().equals("cellular"))) {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            public void run() {
                                changePassword(data.getStringExtra("newPwd"));
                            }
                        });
                    } else
                        Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        } else {//处理裁切结果 选取文件后
            if (resultCode == RESULT_OK) {
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null) {
                    String netWorkTypeName = ni.getTypeName();
                    if (ni.isConnected() && (netWorkTypeName.toLowerCase().equals("wifi") || netWorkTypeName.toLowerCase().equals("mobile") || netWorkTypeName.toLowerCase().equals("cellular"))) {
                        // processResultFromGallery returns false only when the cropped image could
                        // not be scaled. The crop file is then removed, and if a backup exists it
                        // is renamed back to saveImgFile.
                        if (processResultFromGallery()) startUploadThread();
                        else {
                            cleanup(cropFile, null);
                            File cancelOldNewFileDir = new File(oldHeadPicRn);
                            File cancelNewFileDir = new File(saveImgFile);
                            if (cancelNewFileDir.exists()) cancelNewFileDir.delete();
                            if (cancelOldNewFileDir.exists()) cancelOldNewFileDir.renameTo(new File(saveImgFile));
                            Toast.makeText(UserDetails.this, "头像更新失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        cleanup(cropFile, null);
                    }
                } else {
                    Toast.makeText(UserDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                    cleanup(cropFile, null);
                }
            }
        }
    }

    /**
     * Posts the new password and reuses disbindUserHandler for the spinner and the result toast.
     * The org id from the configuration is added to the query.
     */
    private void changePassword(String newPwd) {
        disbindUserHandler.sendEmptyMessage(0);
        Boolean isSuccess = false;
        Bundle b = new Bundle();

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserDetails.this) + "/MobileClientAjaxServices/ChangePasswordHandler.ashx" + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&orgid=" + ConfigHelper.getCloudOAOrgId(UserDetails.this));
            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(UserDetails.this)) {
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(UserDetails.this.getString(R.string.server_real_https))) https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                conn = https;
            } else conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; " + "boundary=" + boundary);
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            // The new password is the value of the form field "IWantToChangeMyPassword", encoded
            // as UTF-8 together with the part header.
            sb.append("Content-Disposition: form-data; name=\"").append("IWantToChangeMyPassword").append("\";").append("\r\n");
            sb.append("\r\n");
            sb.append(newPwd);
            byte[] preamble = sb.toString().getBytes("UTF-8");
            byte[] postamble = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            conn.connect();

            OutputStream out = null;
            try {
                out = conn.getOutputStream();
                out.write(preamble);
                out.write(postamble);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            int responseCode = conn.getResponseCode();
            Log.d("", "response code: " + responseCode);
            Log.d("", "response headers: " + conn.getHeaderFields());
            InputStream stream = null;
            String responseString;
            try {
                stream = conn.getInputStream();

                ByteArrayOutputStream bas = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                for (int count = stream.read(buffer); count > 0; count = stream.read(buffer)) bas.write(buffer, 0, count);
                responseString = bas.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(stream);
            }

            Log.d("", "got response from server");
            Log.d("", responseString.substring(0, Math.min(256, responseString.length())));
            // As in disbindUser, the reply must be JSON with a boolean "Result".
            JSONObject json = new JSONObject(responseString);

            if (responseCode == 200) {
                Boolean serverResponse = json.getBoolean("Result");
                if (serverResponse) {
                    isSuccess = true;
                    // On success the user must log in again: all notifications are cancelled, the
                    // logout broadcast is sent, and the main frame and this screen are finished.
                    // The toast text travels in the bundle attached below.
                    b.putString("changePwd", "密码修改成功，请重新登录");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll(); // 取消所有通知图标
                    sendBroadcast(new Intent(ChatMsgEntity.LOGOUT_ACTION));
                    AppMainFrame.instance.finish();
                    this.finish();
                }
            }
        } catch (Exception e) {// 处理异常
            e.printStackTrace();
        }
        if (!isSuccess) disbindUserHandler.sendEmptyMessage(2);
        else {
            Message isSuccessMsg = disbindUserHandler.obtainMessage();
            isSuccessMsg.what = 1;
            // The bundle holds the "changePwd" text, so the handler shows that text instead of the
            // default success toast.
            isSuccessMsg.setData(b);
            isSuccessMsg.sendToTarget();
        }
    }

    /**
     * Starts the system crop action for a square (1:1) result written to cropFile. The read grant
     * lets the crop app open a FileProvider URI. The requestCode (3 or 4) picks the branch of
     * onActivityResult that handles the result.
     */
    private void performCrop(Uri uri, int requestCode) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropFile)));

            startActivityForResult(cropIntent, requestCode);
        } catch (ActivityNotFoundException anfe) {
            // 设备不支持裁剪时直接处理原图
            Log.v(TAG, "此机器不支持裁剪图片");
            try {
                processResultFromCamera(tmpFile);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "写入文件失败");
            }
        }
    }

    /**
     * Reads the EXIF orientation of the source, backs up the current picture, scales the source,
     * and rotates it if needed. It then writes a JPEG at quality 100 to saveImgFile, copies the
     * EXIF data, and deletes the temporary files. Failure to read EXIF leaves the orientation at
     * 0, so no rotation is done.
     */
    private void processResultFromCamera(String filePath) throws IOException {
        Bitmap head = null;
        ExifHelper exif = new ExifHelper();
        int orientation = 0;
        try {
            exif.createInFile(filePath);
            exif.readExifData();
            orientation = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri oriPicSaveUri = Uri.fromFile(new File(saveImgFile));
        File f = new File(saveImgFile);
        if (f.exists()) {
            // The old picture is moved aside before anything is written, so a failure later can
            // rename it back.
            f.renameTo(new File(oldHeadPicRn));
        }

        // The resource value is used as both width and height bound; for example "200" caps the
        // scaled picture at 200 by 200.
        int widthHeight = Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight));
        head = ToolHelper.getScaledBitmap(filePath, widthHeight, widthHeight, UserDetails.this);

        // 缩放后的图片为空
        if (head == null) {
            Toast.makeText(UserDetails.this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(tmpFile, null);
            cleanup(filePath, null);
            File destFileDir = new File(oldHeadPicRn);
            if (destFileDir.exists()) {
                destFileDir.renameTo(new File(saveImgFile));
            }
            return;
        }
        if (orientation != 0) {// 图片需要旋转
            // A non-zero EXIF orientation is applied to the pixels through the helper, which is
            // also given the EXIF data.
            head = ToolHelper.getRotatedBitmap(orientation, head, exif);
        }
        OutputStream os = getContentResolver().openOutputStream(oriPicSaveUri);
        head.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        // The EXIF data read from the source is written into the new file.
        exif.createOutFile(oriPicSaveUri.getPath());
        exif.writeExifData();
        // Deletes the camera file and the processed source; the first call also recycles the
        // bitmap.
        cleanup(tmpFile, head);
        cleanup(filePath, head);
    }

    /**
     * Returns false only when the cropped file cannot be scaled, before the old picture is
     * touched; otherwise true. The orientation comes from the file's metadata, and the rotation
     * uses a Matrix.
     */
    private boolean processResultFromGallery() {
        Bitmap head = null;
        OutputStream os = null;

        int widthHeight = Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight));
        try {
            head = ToolHelper.getScaledBitmap(cropFile, widthHeight, widthHeight, UserDetails.this);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // 缩放后的图片为空
        if (head == null) {
            Toast.makeText(UserDetails.this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(cropFile, null);
            return false;
        }

        int orientation = ToolHelper.getImageOrientation(UserDetails.this, Uri.fromFile(new File(cropFile)));
        if (orientation != 0) {// 图片需要旋转
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            try {
                // createBitmap with filtering builds a rotated copy. On OutOfMemoryError the
                // unrotated bitmap is kept.
                head = Bitmap.createBitmap(head, 0, 0, head.getWidth(), head.getHeight(), matrix, true);
            } catch (OutOfMemoryError oem) {
            }
        }

        Uri oriPicSaveUri = Uri.fromFile(new File(saveImgFile));
        File f = new File(saveImgFile);
        // As in the camera path, the old picture is moved to the backup name before the new one is
        // written.
        if (f.exists()) {
            f.renameTo(new File(oldHeadPicRn));
        }
        try {
            os = getContentResolver().openOutputStream(oriPicSaveUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The picture is saved as JPEG at quality 100, then the stream is closed and the crop file
        // deleted.
        head.compress(Bitmap.CompressFormat.JPEG, 100, os);
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cleanup(cropFile, head);
        return true;
    }

    /**
     * A null bitmap is allowed and skips the recycle. A missing file is ignored. The final call
     * only asks the VM to collect garbage.
     */
    private void cleanup(String filePath, Bitmap Altered) {
        if (Altered != null) Altered.recycle();
        File file = new File(filePath);
        if (file.exists()) file.delete();
        System.gc();
    }

    /**
     * Three ways out. If the caller's message flow is finished, chat state is released and the
     * screen simply closes. Back with an open chat resets or keeps the chat target depending on
     * where the screen was opened from. Send-message may switch the chat target to this colleague
     * and opens ChatMainActivity.
     */
    private void exitDialog(boolean backToLast) {
        if (isSendMsgFinish) {
            ChatMsgEntity.ifRelease = true;
            ChatMsgEntity.ChatTakePictureParentActivity = null;
            UserDetails.this.finish();
        } else if (backToLast) {//按返回 回到聊天界面，需要重新设置CurrentChatToUser等值
            if (!isFromGroup) {
                // Opened from a one-to-one chat, the chat target is cleared so the chat screen
                // does not keep this user. Coming from a group, the group target is left
                // untouched.
                CurrentChatToUser.setUserId("");
                CurrentChatToUser.setUserRealName("");
                CurrentChatToUser.setUserHeadPicUrl("");
                CurrentChatToUser.setLocalHeadFile("");
                CurrentChatToUser.setNotifyId(0);
            }
            // Chat resources are released unless the screen was opened from group details, which
            // still needs them.
            if (!isFromGroupDetails) {
                ChatMsgEntity.ifRelease = true;
                ChatMsgEntity.ChatTakePictureParentActivity = null;
            }
            finish();
        } else {//点击发送消息，回ChatMainActivity
            if (isFromGroup) {
                // 如果上个界面选择了聊天组，那么就还要有个清空上一个个人对话界面的操作
                if (ChatMainActivity.instance != null) {
                    // A group chat may be open on ChatMainActivity, so it is closed before the
                    // chat target is switched to this colleague.
                    ChatMainActivity.instance.cleanAndExit();
                }
                CurrentChatToUser.setUserId(String.valueOf(colleagueInfo.userId));
                CurrentChatToUser.setUserRealName(colleagueInfo.realName);
                CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(UserDetails.this) + getString(R.string.user_head_server_root) + colleagueInfo.userId + getString(R.string.user_head_extension));
                CurrentChatToUser.setLocalHeadFile(ToolHelper.getAppCacheDirectoryPath(UserDetails.this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME + colleagueInfo.userId + getString(R.string.user_head_extension));
                // The colleague's user id doubles as the notification id, so the cancel below
                // removes that chat's notification.
                CurrentChatToUser.setNotifyId(colleagueInfo.userId);
            }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(CurrentChatToUser.getNotifyId());
            Intent intent = new Intent(UserDetails.this, ChatMainActivity.class);
            startActivity(intent);
            UserDetails.this.finish();
        }
        // UserDetails销毁前 释放资源
        RelativeLayout headBack = (RelativeLayout) findViewById(R.id.rl_headBack);
        headBack.setBackgroundResource(0);
        btnHead.setImageBitmap(null);
        btnHead.setImageResource(0);
        System.gc();
    }

    /**
     * Repeats the back-button rules for the hardware back key. Returning true consumes the key, so
     * the system never closes the screen by itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAccount) {
                if (gvLoading.getVisibility() == View.VISIBLE) {
                    Toast.makeText(UserDetails.this, "正在上传头像，请稍后", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (btnReUploadHead.getVisibility() == View.VISIBLE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
                    builder.setIcon(R.drawable.question);
                    builder.setTitle("问题");
                    builder.setMessage("新头像上传失败，是否放弃更新？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File cancelOldNewFileDir = new File(oldHeadPicRn);
                            File cancelNewFileDir = new File(saveImgFile);
                            if (cancelOldNewFileDir.exists()) {
                                if (cancelNewFileDir.exists()) cancelNewFileDir.delete();
                                cancelOldNewFileDir.renameTo(new File(saveImgFile));
                            } else {
                                if (cancelNewFileDir.exists()) cancelNewFileDir.delete();
                            }
                            exitDialog(true);
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    return true;
                }
            }
            exitDialog(true);
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
