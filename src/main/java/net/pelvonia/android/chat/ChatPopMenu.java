/*
 * Shows a menu for one chat list entry and reports the chosen action back to the caller through
 * setResult. The entry arrives as the serializable popMenuEntity extra and is returned unchanged
 * along with menuIndex: 1 views user details, 2 deletes the conversation, 3 marks all as read and
 * 4 toggles pinning. A touch that no row handles cancels the menu.
 */
package net.pelvonia.android.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ChatPopMenu extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_pop_menu);

        ChatListItem chatPopMenu = (ChatListItem) getIntent().getSerializableExtra("popMenuEntity");

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(chatPopMenu.getName());


        Bundle bundle = new Bundle();
        bundle.putSerializable("popMenuEntity", chatPopMenu);

        // All row listeners share one result Intent. Each puts its own menuIndex just before
        // finishing, so only the tapped row's value is returned.
        final Intent mArgesIntent = new Intent();
        mArgesIntent.putExtras(bundle);

        LinearLayout llViewUserDetails = (LinearLayout) findViewById(R.id.ll_viewUserDetails);
        // The details row is offered only when the entry's notify id is below the numeric
        // app_public_message_id resource. With a limit of 1000, id 999 shows the row and id 1000
        // hides it.
        if (chatPopMenu.getNotifyId() < Integer.parseInt(getString(R.string.app_public_message_id))) {
            llViewUserDetails.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mArgesIntent.putExtra("menuIndex", 1);
                    setResult(RESULT_OK, mArgesIntent);
                    finish();
                }
            });
        } else {
            llViewUserDetails.setVisibility(View.GONE);
        }
        LinearLayout llSetAllRead = (LinearLayout) findViewById(R.id.ll_setAllRead);
        // Mark-all-read is offered only when the entry's message count is above zero.
        if (chatPopMenu.getMsgNum() > 0) {
            llSetAllRead.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mArgesIntent.putExtra("menuIndex", 3);
                    setResult(RESULT_OK, mArgesIntent);
                    finish();
                }
            });
        } else {
            llSetAllRead.setVisibility(View.GONE);
        }

        LinearLayout llDelConversation = (LinearLayout) findViewById(R.id.ll_delConversation);
        llDelConversation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mArgesIntent.putExtra("menuIndex", 2);
                setResult(RESULT_OK, mArgesIntent);
                finish();
            }
        });

        LinearLayout llTopConversation = (LinearLayout) findViewById(R.id.ll_topConversation);
        TextView tvTopC = (TextView) findViewById(R.id.tv_topC);
        // The label shows the current pin state, so the same menuIndex 4 means pin or unpin
        // depending on that state.
        tvTopC.setText(chatPopMenu.getIsTop() ? "取消置顶" : "置顶此聊天");
        llTopConversation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mArgesIntent.putExtra("menuIndex", 4);
                setResult(RESULT_OK, mArgesIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no row consumes reach the activity and close it with RESULT_CANCELED and no
        // data.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

}
