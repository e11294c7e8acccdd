/*
 * Keeps two face-feature switches in a private SharedPreferences file and starts the
 * liveness-check activity once camera and storage permissions are granted. Before each start, it
 * configures the face SDK with two distinct random actions. It also uploads a captured JPEG to the
 * server, either for face login or for matching against the current user. The login upload
 * broadcasts the server's result and finishes the calling activity, while the match upload reports
 * only through a FaceIdentifyCallback. Both uploads share one static OkHttpClient whose timeouts
 * are changed on each call.
 */
package net.pelvonia.android.baiduai.face.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.baiduai.face.FaceIdentifyCallback;
import net.pelvonia.android.baiduai.face.FaceLivenessExpActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

import org.json.JSONObject;

public class FaceUtils {
    /**
     * Pool that initFace draws liveness actions from; it holds seven entries, and actionNum must
     * stay at or below that size or initFace's redraw loop cannot finish.
     */
    private static ArrayList<LivenessTypeEnum> allLivenessTypeList = new ArrayList<LivenessTypeEnum>() {{
        add(LivenessTypeEnum.Eye);
        add(LivenessTypeEnum.Mouth);
        add(LivenessTypeEnum.HeadUp);
        add(LivenessTypeEnum.HeadDown);
        add(LivenessTypeEnum.HeadLeft);
        add(LivenessTypeEnum.HeadRight);
        add(LivenessTypeEnum.HeadLeftOrRight);
    }};
    /**
     * Number of distinct actions requested per liveness check; it is used both as the draw count
     * and as the SDK's random-count setting.
     */
    private static int actionNum = 2;
    /**
     * Created lazily from whichever context reaches a getter or setter first, then reused for
     * every later call whatever context is passed.
     */
    private static SharedPreferences mSharedPreferences;
    private static String faceSP = "com.baiduai.setting";
    /**
     * Shared by doFaceLogin and doSomeTask; timeout setters change this one instance, so values
     * set by one upload stay in force for the next.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Writes asynchronously through apply(); any exception is printed and swallowed, so the caller
     * never learns whether the value was stored.
     */
    public static void setFaceLoginEnabled(Context context, boolean isFaceLoginEnable) {
        try {
            if (mSharedPreferences == null)
                mSharedPreferences = context.getSharedPreferences(faceSP, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("isFaceLoginEnabled", isFaceLoginEnable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getFaceLoginEnabled(Context context) {
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences(faceSP, Activity.MODE_PRIVATE);
        // Defaults to false, so face login stays off until it is explicitly enabled.
        return mSharedPreferences.getBoolean("isFaceLoginEnabled", false);
    }

    public static void setFaceAttendanceEnabled(Context context, boolean isFaceAttendanceEnable) {
        try {
            if (mSharedPreferences == null)
                mSharedPreferences = context.getSharedPreferences(faceSP, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("isFaceAttendanceEnabled", isFaceAttendanceEnable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getFaceAttendanceEnabled(Context context) {
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences(faceSP, Activity.MODE_PRIVATE);
        // Defaults to true, unlike the login flag, so attendance by face is on until it is
        // explicitly turned off.
        return mSharedPreferences.getBoolean("isFaceAttendanceEnabled", true);
    }


    /**
     * Starts the liveness activity for a result only after CAMERA and WRITE_EXTERNAL_STORAGE are
     * granted; on denial nothing happens, so the caller's onActivityResult is never reached.
     */
    public static void startFaceLivenessExpActivity(final Activity activity, final int requestCode) {
        PermissionsUtil.requestPermission(activity, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                // Runs before every launch so that each check gets a freshly drawn pair of
                // actions.
                initFace();
                Intent intent = new Intent(activity, FaceLivenessExpActivity.class);
                activity.startActivityForResult(intent, requestCode);
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Picks actionNum distinct actions by redrawing any index already chosen. For example, a first
     * draw of 3 adds HeadDown; a second draw of 3 is rejected, and a redraw of 0 adds Eye, giving
     * [HeadDown, Eye].
     */
    private static void initFace() {
        List<LivenessTypeEnum> livenessList = new ArrayList<LivenessTypeEnum>();
        Random random = new Random();
        for (int i = 0; i < actionNum; i++) {
            int type = random.nextInt(allLivenessTypeList.size());
            while (livenessList.contains(allLivenessTypeList.get(type))) {
                type = random.nextInt(allLivenessTypeList.size());
            }
            livenessList.add(allLivenessTypeList.get(type));
        }
        // The count and the list are set together so the SDK asks for exactly the actions drawn
        // above.
        FaceSDKManager.getInstance().getFaceConfig().setLivenessRandomCount(actionNum);
        FaceSDKManager.getInstance().getFaceConfig().setLivenessTypeList(livenessList);


        // Passes fixed tracker thresholds: 200 as minimum face size, quality checking on, 15 for
        // each of the three Euler angle limits, and live verification on.
        FaceSDKManager.getInstance().getFaceTracker().set_min_face_size(200);
        FaceSDKManager.getInstance().getFaceTracker().set_isCheckQuality(true);
        FaceSDKManager.getInstance().getFaceTracker().set_eulur_angle_thr(15, 15, 15);
        FaceSDKManager.getInstance().getFaceTracker().set_isVerifyLive(true);
    }

    /**
     * Returns true as soon as the permission request is issued, not when login succeeds; it
     * returns false only if issuing the request throws, and a denial still yields true.
     */
    public static boolean loginByFace(final Activity context) {
        try {
            PermissionsUtil.requestPermission(context, new PermissionListener() {
                @Override
                public void permissionGranted(@NonNull String[] permissions) {
                    initFace();
                    Intent intent = new Intent(context.getApplicationContext(), FaceLivenessExpActivity.class);
                    // The FaceLogin extra marks this launch as a login, as opposed to the
                    // result-returning launch made by startFaceLivenessExpActivity.
                    intent.putExtra("FaceLogin", true);
                    context.startActivity(intent);
                }

                @Override
                public void permissionDenied(@NonNull String[] permissions) {

                }
            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uploads the image at fileName to the face-identify endpoint and ends the activity on every
     * outcome. A null or empty name returns without showing anything or finishing the activity.
     * Success broadcasts FACE_LOGIN_ACTION carrying the server's "result" string; failures show a
     * toast.
     */
    public static void doFaceLogin(final Activity activity, String fileName) {
        if (TextUtils.isEmpty(fileName))
            return;
        // The dialog is created before the try block so that the outer catch can dismiss it.
        final ProgressDialog pd = new ProgressDialog(activity);
        try {
            pd.setMessage("正在验证...");
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();

            // Identifies the client by access key, device id and app version name in the query
            // string; no user id is sent, because the server decides who the face belongs to.
            String url = String.format(Locale.getDefault(), "%s/MobileClientAjaxServices/MobileClienFaceidentifyAjaxHandler.ashx?key=%s&deviceid=%s&ver=%s",
                    Config.apiServer, ConfigHelper.getAppClientAccessServerKey(), ConfigHelper.getCurrentDeviceId(activity), ConfigHelper.getCurrentAppVersionName(activity));

            MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg; charset=utf-8");
            RequestBody fileBody = RequestBody.create(MEDIA_TYPE_JPG, new File(fileName));
            // Sends a single multipart form part named "file" with the fixed filename face.jpg,
            // whatever the local file is called.
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"file\";filename=\"face.jpg\""),
                            fileBody).build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // Only the connect timeout is set here; read and write timeouts keep whatever the
            // shared client last had, which may be doSomeTask's ten minutes.
            client.setConnectTimeout(10, TimeUnit.SECONDS);

            // OkHttp runs these callbacks on a background thread, so the dialog, toast and finish
            // calls are posted through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pd != null)
                                    pd.dismiss();
                                Toast.makeText(activity, "人脸登录失败！", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is read fully on the background thread before posting, because
                    // string() performs network reads.
                    final String res = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pd != null)
                                    pd.dismiss();
                                JSONObject jsonObject = new JSONObject(res);
                                // Expects a JSON object with a boolean "success", a "result"
                                // string on success and "err_msg" on failure; a missing key or a
                                // non-JSON body throws and ends in the generic failure toast.
                                if (jsonObject.getBoolean("success")) {
                                    Intent intent = new Intent(ChatMsgEntity.FACE_LOGIN_ACTION);
                                    intent.putExtra("Result", jsonObject.getString("result"));
                                    activity.sendBroadcast(intent);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, jsonObject.getString("err_msg"), Toast.LENGTH_SHORT).show();
                                    activity.finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(activity, "人脸登录失败！！", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reached when building or enqueuing the request throws synchronously, for example
            // while formatting the URL.
            pd.dismiss();
            Toast.makeText(activity, "人脸登录失败！！", Toast.LENGTH_SHORT).show();
            activity.finish();
            e.printStackTrace();
        }
    }


    /**
     * Sends the same upload to the match endpoint with the current user's id and reports the
     * outcome only through the callback, leaving the activity open. isProgress controls both the
     * spinner and the err_msg toast. An empty fileName calls onFailure at once, and exceptions
     * thrown by the callback are swallowed.
     */
    public static void doSomeTask(final Activity activity, String fileName, final boolean isProgress, final FaceIdentifyCallback callback) {
        if (TextUtils.isEmpty(fileName)) {
            try {
                callback.onFailure();
            } catch (Exception e) {
            }
            return;
        }
        final ProgressDialog pd = new ProgressDialog(activity);
        try {
            pd.setMessage("正在验证...");
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog is always created but shown only when isProgress is true; the later
            // dismiss calls run in either case.
            if (isProgress) {
                pd.show();
            }

            // Sends the current user id rather than the device id, so the server compares the face
            // with that one user.
            String url = String.format(Locale.getDefault(), "%s/MobileClientAjaxServices/MobileClienFaceidentifyQueryMatchAjaxHandler.ashx?key=%s&uid=%s",
                    Config.apiServer, ConfigHelper.getAppClientAccessServerKey(), CurrentUser.getUserId());

            MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg; charset=utf-8");
            RequestBody fileBody = RequestBody.create(MEDIA_TYPE_JPG, new File(fileName));
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"file\";filename=\"face.jpg\""),
                            fileBody).build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            client.setConnectTimeout(10, TimeUnit.SECONDS);
            // These long read and write timeouts remain set on the shared client after this call
            // returns.
            client.setReadTimeout(10, TimeUnit.MINUTES);
            client.setWriteTimeout(10, TimeUnit.MINUTES);

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pd != null)
                                    pd.dismiss();
                                // Exceptions from the callback are printed here so they cannot
                                // escape the UI runnable.
                                callback.onFailure();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final String res = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pd != null)
                                    pd.dismiss();
                                JSONObject jsonObject = new JSONObject(res);
                                // onSuccess runs inside the try block, so an exception thrown by
                                // onSuccess itself is caught and followed by a call to onFailure.
                                if (jsonObject.getBoolean("success")) {
                                    callback.onSuccess();
                                } else {
                                    if (isProgress) {
                                        Toast.makeText(activity, jsonObject.getString("err_msg"), Toast.LENGTH_SHORT).show();
                                    }
                                    callback.onFailure();
                                }
                            } catch (Exception e) {
                                // A bad response body, or a throwing callback, still ends in
                                // exactly one more onFailure call; anything that call throws is
                                // ignored.
                                try {
                                    callback.onFailure();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Synchronous setup failures are reported through onFailure, just like network
            // failures.
            pd.dismiss();
            try {
                callback.onFailure();
            } catch (Exception ex) {
            }
            e.printStackTrace();
        }
    }

}
