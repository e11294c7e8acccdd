/*
 * Manages chat-message translation. The language list, a JSON array of {"key","value"} objects, is
 * kept in the "trans.baidu.setting" preferences together with the chosen target key, which
 * defaults to "none". getLanguages rebuilds an ordered key-to-caption map from the stored list on
 * each call. The callback version of trans posts text messages to the app server asynchronously
 * and rewrites the message text; the version without a callback calls TransApi and blocks.
 * selectLanguages shows a picker that saves the chosen key and then refreshes the settings label
 * through setSettingText.
 */
package net.pelvonia.android.baiduai.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.baiduai.face.utils.Config;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransUtils {
    /**
     * Credentials used only by the blocking trans overload, through TransApi.
     */
    private static final String APP_ID = "YOUR_BAIDU_TRANS_APP_ID";
    private static final String SECURITY_KEY = "YOUR_BAIDU_TRANS_SECURITY_KEY";
    /**
     * Loaded lazily from the first context passed in, then shared by every preference helper in
     * this class.
     */
    private static SharedPreferences mSharedPreferences;
    private static String transSP = "trans.baidu.setting";
    /**
     * Preference key under which the chosen language key is stored; getPreference defaults it to
     * "none".
     */
    private static String trans2Lang = "my_tans_language";

    private static HashMap languages = new LinkedHashMap<String, String>() {{
        put("none", "不翻译");
        put("zh", "中文");
        put("en", "英语");
        put("th", "泰语");
        put("vie", "越南语");
    }};

    /**
     * Parses the stored list into a LinkedHashMap so the server's order is kept, and
     * selectLanguages relies on that order to line up keys with captions. A parse error returns
     * the entries read so far, which may be none. For example, [{"key":"en","value":"英语"}] gives
     * {en=英语}.
     */
    private static HashMap getLanguages(Context context) {
        HashMap languages = new LinkedHashMap<String, String>();
        try {
            JSONArray lanArray = new JSONArray(getLanguageList(context));
            for (int i = 0; i < lanArray.length(); i++) {
                JSONObject lan = lanArray.getJSONObject(i);
                languages.put(lan.getString("key"), lan.getString("value"));
            }
        } catch (Exception e) {

        }
        return languages;
    }

    /**
     * The list is saved before it is parsed, so invalid JSON is still stored. If the current
     * choice is not among the new keys, the choice is reset to the first entry; for example, a
     * choice of "th" with keys [none, zh, en] becomes "none". An empty array makes
     * getJSONObject(0) throw, which leaves the choice unchanged.
     */
    public static void setLanguageList(Context context, String text) {
        try {
            if (mSharedPreferences == null)
                mSharedPreferences = context.getSharedPreferences(transSP, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("languageList", text);
            editor.apply();
            JSONArray lanArray = new JSONArray(text);
            String myTransLang = getPreference(context, trans2Lang);
            for (int i = 0; i < lanArray.length(); i++) {
                if (lanArray.getJSONObject(i).getString("key").equals(myTransLang))
                    return;
            }
            setPreference(context, trans2Lang, lanArray.getJSONObject(0).getString("key"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getLanguageList(Context context) {
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences(transSP, Activity.MODE_PRIVATE);
        return mSharedPreferences.getString("languageList", "");
    }

    /**
     * Returns the caption of the chosen language. It returns "" when the choice is "none", or when
     * the key is missing from the list, because the null lookup throws and is caught.
     */
    public static String getMyTransLanguage(Context context) {
        String myTransLang;
        try {
            myTransLang = getPreference(context, trans2Lang);
            if (!myTransLang.equals("none")) {
                return getLanguages(context).get(myTransLang).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Only messages with content type 0 are translated; every other path calls onResult directly,
     * so the caller always receives a callback.
     */
    public static void trans(final Context context, final ChatMsgEntity msg, final TransCallback callback) {
        try {
            if (msg.getMsgContentType() == 0) {
                String myTransLang = getPreference(context, trans2Lang);
                if (!myTransLang.equals("none")) {
                    doTrans(context, msg, myTransLang, callback);
                    return;
                }
            }
            callback.onResult();
        } catch (Exception e) {
            callback.onResult();
            e.printStackTrace();
        }
    }

    /**
     * Creates a new client for each call and posts form fields q (the message text) and to. The
     * "to" field carries the chosen language's caption, not its key; for example, key "en" with
     * caption "英语" sends to=英语.
     */
    private static void doTrans(Context context, final ChatMsgEntity msg, String myTransLang, final TransCallback callback) {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = String.format(Locale.getDefault(), "%s/MobileClientAjaxServices/MobileClientTransAjaxHandler.ashx?key=%s&uid=%s",
                    Config.apiServer, ConfigHelper.getAppClientAccessServerKey(), CurrentUser.getUserId());
            RequestBody formBody = new FormEncodingBuilder()
                    .add("q", msg.getText())
                    .add("to", getLanguages(context).get(myTransLang).toString())
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            client.setConnectTimeout(10, TimeUnit.SECONDS);
            client.setReadTimeout(10, TimeUnit.MINUTES);
            client.setWriteTimeout(10, TimeUnit.MINUTES);

            // The callback methods and onResult run on OkHttp's background thread, so any UI work
            // in a TransCallback must be posted to the main thread by its caller.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, final IOException e) {
                    callback.onResult();
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        final String res = response.body().string();
                        JSONObject jsonObject = new JSONObject(res);
                        // The text is replaced only when "success" is true and "result" is
                        // present. A "translation" field is written to the message's extra as
                        // {"TTSTranslation": ...}, replacing whatever the extra held before.
                        // onResult runs whether or not anything changed.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("result")) {
                            msg.setText(jsonObject.getString("result"));
                            if (jsonObject.has("translation")) {
                                JSONObject extra = new JSONObject();
                                extra.put("TTSTranslation", jsonObject.getString("translation"));
                                msg.setExtra(extra.toString());
                            }
                        }
                        callback.onResult();
                    } catch (Exception e) {
                        callback.onResult();
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Synchronous failures also end in onResult, for example when the chosen key is
            // missing from the list and toString hits a null.
            callback.onResult();
        }
    }

    /**
     * Makes a blocking network request through TransApi, so it must be called off the Android main
     * thread. This version passes the language key (not the caption) as the target, with "auto" as
     * the source language. The text is replaced only when the result is non-empty, and errors are
     * printed and ignored.
     */
    public static void trans(Context context, ChatMsgEntity msg) {
        try {
            if (msg.getMsgContentType() == 0) {
                String myTransLang = getPreference(context, trans2Lang);
                if (!myTransLang.equals("none")) {
                    TransApi api = new TransApi(APP_ID, SECURITY_KEY);
                    String transResult = api.getTransResult(msg.getText(), "auto", myTransLang);
                    if (transResult.length() > 0) {
                        msg.setText(transResult);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void selectLanguages(final Activity activity) {
        // Keys and captions come from two separate parses of the same stored string, so their
        // positions line up. checkedItem is -1 when the stored choice is absent, and the dialog
        // then preselects nothing.
        final ArrayList<String> keys = new ArrayList<String>(getLanguages(activity).keySet());
        ArrayList<String> languageCaptions = new ArrayList<String>(getLanguages(activity).values());
        CharSequence[] languageNames = (String[]) languageCaptions.toArray(new String[languageCaptions.size()]);
        int checkedItem = keys.indexOf(getPreference(activity, trans2Lang));
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("选择翻译语言")
                .setSingleChoiceItems(languageNames, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is saved before the label refresh, so setSettingText reads the
                        // new choice.
                        setPreference(activity, trans2Lang, keys.get(which).toString());
                        setSettingText(activity, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Updates the label only when the activity is an AppMainFrame, searching the given view first
     * and the activity otherwise. A missing TextView, or a choice with no caption, throws and is
     * printed.
     */
    public static void setSettingText(Activity activity, View view) {
        try {
            if (activity instanceof AppMainFrame) {
                TextView tvTransLang;
                if (view != null)
                    tvTransLang = (TextView) view.findViewById(R.id.tv_trans_lang);
                else
                    tvTransLang = (TextView) activity.findViewById(R.id.tv_trans_lang);
                tvTransLang.setText(getLanguages(activity).get(getPreference(activity, trans2Lang)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void setPreference(Context context, String key, String value) {
        try {
            if (mSharedPreferences == null)
                mSharedPreferences = context.getSharedPreferences(transSP, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string for key; the default is "none" for the language choice and "" for
     * any other key, such as "languageList" read through getLanguageList.
     */
    private static String getPreference(Context context, String key) {
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences(transSP, Activity.MODE_PRIVATE);
        String defaultValue = "";
        if (key.equals(trans2Lang))
            defaultValue = "none";
        return mSharedPreferences.getString(key, defaultValue);
    }
}
