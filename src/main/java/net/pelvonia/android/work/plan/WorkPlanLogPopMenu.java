/*
 * Shows a small menu screen for one work plan log entry and reports the choice to the activity
 * that started it. The launching intent supplies logId, logIsTop and userName. Picking the single
 * option returns RESULT_OK with the logId and a menu index, and touches elsewhere return
 * RESULT_CANCELED.
 */
package net.pelvonia.android.work.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class WorkPlanLogPopMenu extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_log_pop_menu);
		final String logId = getIntent().getStringExtra("logId");
		boolean logIsTop = getIntent().getBooleanExtra("logIsTop", false);
		final String userName = getIntent().getStringExtra("userName");
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(userName + " 的执行情况");

		// The result echoes logId so the caller can tell which entry the menu was opened for.
		final Intent res = new Intent();
		res.putExtra("logId", logId);

		LinearLayout llTopConversation = (LinearLayout) findViewById(R.id.ll_topConversation);
		TextView tvTopC = (TextView) findViewById(R.id.tv_topC);
		// The label depends on whether the entry is already on top.
		tvTopC.setText(logIsTop ? "取消置顶" : "置顶此执行情况");
		llTopConversation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				res.putExtra("menuIndex", 1);
				setResult(RESULT_OK, res);
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here, so tapping outside the option
		// cancels the menu.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
