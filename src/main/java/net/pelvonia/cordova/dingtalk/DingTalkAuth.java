/*
 * Exposes DingTalk authorization login to Cordova JavaScript through the single action
 * "authLogin". execute routes that action to authLogin, which checks the options, stores the
 * callback in a static field with a kept-open NO_RESULT, and starts the DingTalk API on the UI
 * thread. The outcome arrives later through the static onAuthResult, or through sendError if
 * starting the login throws. Both take the stored callback and clear it, so each request is
 * answered at most once. Only one request is tracked at a time, because a new authLogin replaces
 * the stored callback.
 */
package net.pelvonia.cordova.dingtalk;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DingTalkAuth
 * 对外提供静态方法调用钉钉授权登录功能
 */
public class DingTalkAuth extends CordovaPlugin {
    /**
     * Shared by all plugin instances and by the static methods; it holds the pending request's
     * callback between authLogin and the result.
     */
    private static CallbackContext authCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("authLogin".equals(action)) {
            authLogin(args, callbackContext);
            return true;
        }
        // Returning false makes Cordova report any other action as invalid.
        return false;
    }

    private void authLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Requires API level 21 or later. Older devices get an error at once, and no callback is
        // stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callbackContext.error("当前 Android 版本不支持钉钉授权登录");
            return;
        }

        // A missing or non-object first argument is treated as empty options, which then fails the
        // appId/redirectUri check below.
        JSONObject options = args.length() > 0 ? args.optJSONObject(0) : null;
        if (options == null) {
            options = new JSONObject();
        }

        String appId = options.optString("appId");
        String redirectUri = options.optString("redirectUri");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(redirectUri)) {
            callbackContext.error("钉钉登录参数 appId/redirectUri 不能为空");
            return;
        }

        final String finalAppId = appId;
        final String finalRedirectUri = redirectUri;
        // Optional fields fall back to defaults: scope "openid", responseType "code", prompt
        // "consent", and a random UUID as state when none is given. nonce and altSignature default
        // to empty and are then left off the builder.
        final String scope = options.optString("scope", "openid");
        final String responseType = options.optString("responseType", "code");
        final String prompt = options.optString("prompt", "consent");
        final String state = options.optString("state", UUID.randomUUID().toString());
        final String nonce = options.optString("nonce", "");
        final String altSignature = options.optString("altSignature", "");

        // The callback is stored and kept open before the login starts, so a result delivered
        // later by onAuthResult still reaches the same JavaScript call.
        authCallbackContext = callbackContext;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // The builder and the authLogin call run on the activity's UI thread. Any exception they
        // throw is passed to sendError and answers the pending call.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = cordova.getActivity();
                    AuthLoginParam.AuthLoginParamBuilder builder = AuthLoginParam.AuthLoginParamBuilder.newBuilder()
                            .appId(finalAppId)
                            .redirectUri(finalRedirectUri)
                            .responseType(responseType)
                            .scope(scope)
                            .prompt(prompt)
                            .state(state);
                    if (!TextUtils.isEmpty(nonce)) {
                        builder.nonce(nonce);
                    }
                    if (!TextUtils.isEmpty(altSignature)) {
                        builder.altSignature(altSignature);
                    }
                    DDAuthApiFactory.createDDAuthApi(activity, builder.build()).authLogin();
                } catch (Exception e) {
                    sendError(e.getMessage());
                }
            }
        });
    }

    /**
     * Being static, it reads the shared callback without needing a plugin instance. A non-empty
     * authCode yields an OK result with authCode, state and type. Anything else yields an error
     * carrying errorMessage, or a default text when that is empty. If no request is pending, such
     * as after an earlier result, the call does nothing.
     */
    public static void onAuthResult(String authCode, String state, String errorMessage, String type) {
        CallbackContext callbackContext = authCallbackContext;
        authCallbackContext = null;
        if (callbackContext == null) {
            return;
        }

        try {
            if (!TextUtils.isEmpty(authCode)) {
                JSONObject result = new JSONObject();
                result.put("authCode", authCode);
                result.put("state", state);
                result.put("type", type);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                // Keep-callback false closes the JavaScript call after this single success.
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackContext.error(TextUtils.isEmpty(errorMessage) ? "钉钉授权失败" : errorMessage);
            }
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Uses the same take-and-clear step as onAuthResult, so an error sent here stops a later
     * onAuthResult from answering the same request.
     */
    private static void sendError(String message) {
        CallbackContext callbackContext = authCallbackContext;
        authCallbackContext = null;
        if (callbackContext != null) {
            callbackContext.error(TextUtils.isEmpty(message) ? "钉钉授权失败" : message);
        }
    }
}
