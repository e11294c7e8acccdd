/*
 * Shows a dialog-style screen comparing the installed version with a newer one, named in the
 * newVerName extra, with release notes from newVerInfo. Confirming returns RESULT_OK, closes and
 * broadcasts the download action. Declining or touching the screen sets AppMainFrame.instance's
 * needShowNewVersionDialog flag and returns RESULT_CANCELED.
 */
package net.pelvonia.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class NewVersionDialog extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_version_dialog);

        String newVerName = getIntent().getStringExtra("newVerName");
        String newVerInfo = getIntent().getStringExtra("newVerInfo");
        TextView tvNewVerInfo = (TextView)findViewById(R.id.tv_newverinfo);
        TextView tvNewVerDetail = (TextView)findViewById(R.id.tv_newverDetail);

        tvNewVerInfo.setText("当前版本："+ ToolHelper.getAppVersionName(this)+"\n最新版本："+newVerName+"\n\n是否立即进行更新？");

        if(!newVerInfo.equals("")){
            // Notes holding the two-character sequence backslash-n are shown as plain text with
            // those turned into line breaks, so "fix A\nfix B" shows on two lines. Other notes are
            // read as HTML.
            if(newVerInfo.contains("\\n")){
                tvNewVerDetail.setText("更新内容:\n" + newVerInfo.replace("\\n", "\n"));
            }
            else{
                tvNewVerDetail.setText(Html.fromHtml("更新内容:<br />" + newVerInfo));
            }
        }else{
            // With no notes, the detail view is hidden instead of showing an empty heading.
            tvNewVerDetail.setVisibility(View.GONE);
        }

        //初始化事件
        Button exitBtn0 = (Button)findViewById(R.id.exitBtn0);
        exitBtn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_OK);
                finish();
                // The download action is broadcast after finishing, so whichever receiver handles
                // it starts the download without this screen.
                final Intent broadcast = new Intent(ChatMsgEntity.DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION);
                sendBroadcast(broadcast);
            }
        });

        Button exitBtn1 = (Button)findViewById(R.id.exitBtn1);
        exitBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //更新版本暂不处理
                AppMainFrame.instance.needShowNewVersionDialog = true;
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //点击其它地方，暂时不更新
        AppMainFrame.instance.needShowNewVersionDialog = true;
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
