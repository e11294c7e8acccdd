/*
 * Lets JavaScript read and write stored app settings such as login status, remembered password,
 * auto-login, last user, SignalR status and org id, and query the device id, server root, cached
 * file paths and face login. execute dispatches on the action name; each known action runs on
 * Cordova's thread pool and answers once, while execute returns true at once, so results arrive
 * asynchronously. Setters read their value from args index 0 and reply "success" after the call,
 * also when reading the argument throws, which is only printed. Unknown actions return false.
 * onPause schedules a delayed visibility notice to the web view.
 */
package net.pelvonia.cordova.utilities;

import android.content.Context;
import android.view.View;

import java.io.File;

import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes net.pelvonia.android.utilities.ConfigHelper to JavaScript. That class shares this simple
 * name, so every call is fully qualified.
 */
public class ConfigHelper extends CordovaPlugin {
	private final static String TAG = "ConfigHelperLog";
	/**
	 * Application context taken in initialize and shared by every action, so initialize must run
	 * before execute.
	 */
	private Context context;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.context = this.cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Each branch below follows the same pattern: post the work to the thread pool and return
		// true without waiting.
		if ("getCurrentAppVersionName".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getCurrentAppVersionName(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getCurrentUserLoginStatus".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The only getter here that is called without a context.
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getCurrentUserLoginStatus());
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		}
		//设置当前用户登录状态
		else if ("setCurrentUserLoginStatus".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// org.json's getBoolean accepts a JSON boolean or the strings
						// "true"/"false"; anything else throws, and the status is not set.
						net.pelvonia.android.utilities.ConfigHelper.setCurrentUserLoginStatus(context, args.getBoolean(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Sent even if the argument could not be read.
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		}
		//是否记住密码
		else if ("getSavePwdSign".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getSavePwdSign(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("setSavePwdSign".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Read as a string: getString coerces other JSON values, so a JavaScript
						// true arrives as "true".
						net.pelvonia.android.utilities.ConfigHelper.setSavePwdSign(context, args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		}
		//是否自动登录
		else if ("getAutoLoginSign".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getAutoLoginSign(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("setAutoLoginSign".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						net.pelvonia.android.utilities.ConfigHelper.setAutoLoginSign(context, args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		}
		//最后登录用户
		else if ("getLastLoginUser".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getLastLoginUser(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("setLastLoginUser".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						net.pelvonia.android.utilities.ConfigHelper.setLastLoginUser(context, args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getNeedAutoLogin".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// Read-only here; no matching setter action exists in this plugin.
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getNeedAutoLogin(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("setSignalRStatus".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						net.pelvonia.android.utilities.ConfigHelper.setSignalRStatus(context, args.getBoolean(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getSignalRStatus".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getSignalRStatus(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getCurrentDeviceId".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getCurrentDeviceId(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getWorkAuditFileParam".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// If args has fewer than three entries the JSONException is printed and no
					// result is sent for this call.
					try {
						// Built from args index 1 and 2 only, e.g. ["x", "report", "pdf"] gives
						// <cache dir>/Download/report.pdf; index 0 is not read.
						String fileLocalUrlWithName = ToolHelper.getAppCacheDirectoryPath(context) + "/Download/" + args.getString(1) + "." + args.getString(2);
						File localFile = new File(fileLocalUrlWithName);
						JSONObject isFileExistObj = new JSONObject();
						// Only an existence check; the path is returned whether or not the file is
						// there.
						isFileExistObj.put("isFileExist", localFile.exists());
						isFileExistObj.put("fileLocalUrl", fileLocalUrlWithName);

						PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, isFileExistObj);
						callbackContext.sendPluginResult(mPlugin);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			return true;
		} else if ("getServerWebRoot".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, net.pelvonia.android.utilities.ConfigHelper.getServerWebRoot(context));
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("setCloudOAOrgId".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						net.pelvonia.android.utilities.ConfigHelper.setCloudOAOrgId(context, args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "success");
					callbackContext.sendPluginResult(mPlugin);
				}
			});

			return true;
		} else if ("getFaceLoginEnabled".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// FaceUtils gets the application context here but the activity in loginByFace
					// below.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, FaceUtils.getFaceLoginEnabled(context));
					callbackContext.sendPluginResult(pluginResult);
				}
			});

			return true;
		} else if ("loginByFace".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// Runs on a pool thread, not the UI thread, and replies with whatever
					// loginByFace returns.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, FaceUtils.loginByFace(cordova.getActivity()));
					callbackContext.sendPluginResult(pluginResult);
				}
			});

			return true;
		} else {
			return false;
		}
	}

	/**
	 * On every pause, starts a thread that waits three seconds and then tells the web view's view
	 * that its window is visible again.
	 */
	@Override
	public void onPause(boolean multitasking) {
		new Thread() {
			public void run() {
				try {
					// Delay in milliseconds; if the thread is interrupted while sleeping, the
					// dispatch is skipped and the exception printed.
					Thread.sleep(3000);
					cordova.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// View calls must run on the UI thread, hence the hop through
								// runOnUiThread; any exception is printed and ignored.
								webView.getView().dispatchWindowVisibilityChanged(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


}
