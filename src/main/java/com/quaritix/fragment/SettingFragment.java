package com.quaritix.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.tencent.bugly.crashreport.CrashReport;

import net.pelvonia.oa.R;

import org.json.JSONObject;

/**
 * 设置页:家人联系人、队友联系人,以及已连接盒子在北斗服务器上的名称(MainApp.getBox 读出,点击经 MainApp.updateBox 改名)。
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private TextView boxNameTextView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void InitViews() {
        rootView.findViewById(R.id.setting_textview_family).setOnClickListener(this);
        rootView.findViewById(R.id.setting_textview_teammate).setOnClickListener(this);
        boxNameTextView = (TextView) rootView.findViewById(R.id.setting_textview_boxname);
        boxNameTextView.setOnClickListener(this);
    }

    @Override
    protected void InitDatas() {
    }

    /**
     * 两页由ViewPager同时创建，每次切到本页时重新读取盒子名称。
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            showContent();
        }
    }

    @Override
    public void showContent() {
        // 启动时本页尚未显示，不读取
        if (!getUserVisibleHint()) {
            return;
        }
        if (TextUtils.isEmpty(MainApp.getInstance().boxSerialNumber)) {
            boxNameTextView.setText("盒子名称：未连接北斗盒子");
            return;
        }
        callBoxServer(null);
    }

    /**
     * name为空时读取盒子名称并显示，否则改名并显示服务器的答复。
     */
    private void callBoxServer(final String name) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return name == null ? MainApp.getInstance().getBox() : MainApp.getInstance().updateBox(name);
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    boolean ok = json.getString("status").equals("OK");
                    if (name != null) {
                        Toast.makeText(getActivity(), ok ? "保存成功" : json.getString("message") + "，保存失败", Toast.LENGTH_SHORT).show();
                        if (ok)
                            showContent();
                    } else if (ok) {
                        MainApp.getInstance().boxName = json.getJSONObject("result").getString("name");
                        boxNameTextView.setText("盒子名称：" + MainApp.getInstance().boxName);
                    } else {
                        boxNameTextView.setText("盒子名称：" + json.getString("message"));
                    }
                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                }
            }
        }.execute((Void) null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_textview_family:
                startActivity(new Intent(getActivity(), SetfamilyContactActivity.class));
                break;
            case R.id.setting_textview_teammate:
                startActivity(new Intent(getActivity(), SetteammateContactActivity.class));
                break;
            case R.id.setting_textview_boxname:
                // 未连接盒子时该行已提示，不请求服务器
                if (TextUtils.isEmpty(MainApp.getInstance().boxSerialNumber)) {
                    break;
                }
                final EditText nameEditText = new EditText(getActivity());
                nameEditText.setText(MainApp.getInstance().boxName);
                new AlertDialog.Builder(getActivity()).setTitle("盒子名称").setView(nameEditText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callBoxServer(nameEditText.getText().toString());
                            }
                        }).setNegativeButton("取消", null).show();
                break;
        }
    }

    @Override
    public void onBeidouLocationReceived(String lon, String lat) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
