/*
 * Presents an action menu for one chat message and hands the chosen action back to whichever
 * activity started it for a result. The message arrives as a serialized ChatMsgEntity under the
 * key popMenuEntity. onCreate hides the rows that do not fit its content type, or whose local
 * media file is missing, and wires the rest. Each click returns RESULT_OK with an Intent holding
 * the same entity and an int menuIndex (1 copy row, 2 resend row, 3 delete row, 4 save row), then
 * finishes. A touch that reaches the activity itself returns RESULT_CANCELED with no data.
 */
package net.pelvonia.android.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ChatItemPopMenu extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_content_pop_menu);
        // The caller must put a ChatMsgEntity under this key; without it popMenuEntity is null and
        // a later call on it throws NullPointerException.
        ChatMsgEntity popMenuEntity = (ChatMsgEntity) getIntent().getSerializableExtra("popMenuEntity");

        TextView tv_title = findViewById(R.id.tv_title);
        // The title is the message's sender name when the current chat's notify id is below the
        // integer parsed from the app_public_message_id string resource, and otherwise the current
        // chat partner's real name; Integer.parseInt throws NumberFormatException if that resource
        // is not a plain integer.
        tv_title.setText(CurrentChatToUser.getNotifyId()<Integer.parseInt(getString(R.string.app_public_message_id)) ? popMenuEntity.getName() : CurrentChatToUser.getUserRealName());

        // One result Intent already carries the entity and is shared by every click handler; each
        // handler only adds menuIndex, and putExtra replaces any earlier value, so the result
        // holds the last index set before finish().
        final Bundle popMenuBundle = new Bundle();
        popMenuBundle.putSerializable("popMenuEntity", popMenuEntity);
        final Intent result = new Intent();
        result.putExtras(popMenuBundle);

        TextView dv_copy = findViewById(R.id.dv_copy);
        TextView dv_resend = findViewById(R.id.dv_resend);
        TextView dv_save = findViewById(R.id.dv_save);

        LinearLayout ll_copy = findViewById(R.id.ll_copy);
        LinearLayout ll_resend = findViewById(R.id.ll_resend);
        LinearLayout ll_save = findViewById(R.id.ll_save);

        // getMsgContentType maps any unknown value to IMCT_LOCATION, so every message lands in one
        // of these cases; whatever the type, the delete row wired after the switch stays
        // available.
        switch (popMenuEntity.getMsgContentType()) {
            case ChatMsgEntity.IMsgContentType.IMCT_TEXT:
                //文字消息
                //隐藏保存按钮
                //注册事件
                ll_save.setVisibility(View.GONE);
                dv_save.setVisibility(View.GONE);
                // Only text messages keep the copy row; every other case hides it and its divider.
                ll_copy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        result.putExtra("menuIndex", 1);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });

                ll_resend.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        result.putExtra("menuIndex", 2);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
                break;
            case ChatMsgEntity.IMsgContentType.IMCT_IMG:
                //图片消息
                ll_copy.setVisibility(View.GONE);
                dv_copy.setVisibility(View.GONE);

                //处理重发
                if (popMenuEntity.getLocalImgFile().contains("emotion/")) {
                    //表情
                    ll_resend.setVisibility(View.GONE);
                    dv_resend.setVisibility(View.GONE);
                } else {
                    // Existence is checked once, when the menu opens; resend and save for images
                    // and videos appear only if the local file is on disk at that moment.
                    if (new File(popMenuEntity.getLocalImgFile()).exists()) {
                        ll_resend.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                result.putExtra("menuIndex", 2);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        });
                    } else {
                        //本地文件未下载，隐藏重发按钮
                        ll_resend.setVisibility(View.GONE);
                        dv_resend.setVisibility(View.GONE);
                    }
                }

                //处理保存
                if (new File(popMenuEntity.getLocalImgFile()).exists()) {
                    ll_save.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            result.putExtra("menuIndex", 4);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } else {
                    //本地文件未下载，隐藏保存按钮
                    ll_save.setVisibility(View.GONE);
                    dv_save.setVisibility(View.GONE);
                }
                break;
            // Audio keeps only the delete row.
            case ChatMsgEntity.IMsgContentType.IMCT_AUDIO:
                //语音消息
                ll_copy.setVisibility(View.GONE);
                dv_copy.setVisibility(View.GONE);
                ll_resend.setVisibility(View.GONE);
                dv_resend.setVisibility(View.GONE);
                ll_save.setVisibility(View.GONE);
                dv_save.setVisibility(View.GONE);
                break;
            case ChatMsgEntity.IMsgContentType.IMCT_VIDEO:
                //视频消息
                ll_copy.setVisibility(View.GONE);
                dv_copy.setVisibility(View.GONE);

                //处理重发
                if (new File(popMenuEntity.getLocalVideoFile()).exists()) {
                    ll_resend.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            result.putExtra("menuIndex", 2);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } else {
                    //本地文件未下载，隐藏重发按钮
                    ll_resend.setVisibility(View.GONE);
                    dv_resend.setVisibility(View.GONE);
                }
                //处理保存
                if (new File(popMenuEntity.getLocalVideoFile()).exists()) {
                    ll_save.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            result.putExtra("menuIndex", 4);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } else {
                    //本地文件未下载，隐藏保存按钮
                    ll_save.setVisibility(View.GONE);
                    dv_save.setVisibility(View.GONE);
                }
                break;
            case ChatMsgEntity.IMsgContentType.IMCT_COMMAND:
                //Command命令消息
                ll_copy.setVisibility(View.GONE);
                dv_copy.setVisibility(View.GONE);
                ll_resend.setVisibility(View.GONE);
                dv_resend.setVisibility(View.GONE);
                ll_save.setVisibility(View.GONE);
                dv_save.setVisibility(View.GONE);
                break;
            // These three types fall through to one branch that, like audio and command, leaves
            // only delete.
            case ChatMsgEntity.IMsgContentType.IMCT_LOCATION:
            case ChatMsgEntity.IMsgContentType.IMCT_ARTICLE:
            case ChatMsgEntity.IMsgContentType.IMCT_INFO:
                //位置、文章、信息消息
                ll_copy.setVisibility(View.GONE);
                dv_copy.setVisibility(View.GONE);
                ll_resend.setVisibility(View.GONE);
                dv_resend.setVisibility(View.GONE);
                ll_save.setVisibility(View.GONE);
                dv_save.setVisibility(View.GONE);
                break;
        }

        // Delete is wired for every content type and returns menuIndex 3.
        LinearLayout ll_del = (LinearLayout) findViewById(R.id.ll_del);
        //注册事件
        ll_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                result.putExtra("menuIndex", 3);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches no view consumed; any such event, even the
        // first ACTION_DOWN, cancels without returning the entity or a menuIndex.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
