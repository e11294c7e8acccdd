/*
 * Shows the approval details of one overtime request, using four strings passed in as intent
 * extras (ApproveState, ApproveName, RefuseReason, ApplyExplain). onCreate stores them in fields,
 * shows a non-cancelable spinner and queues a task on MainActivity.cachedThreadPool. That task
 * only posts message 1 to the handler, which fills the views on the main thread, colours the state
 * text and shows the rows for that state, then dismisses the spinner. Two click methods expand and
 * collapse the explanation and refusal-reason sections.
 */
package net.pelvonia.android.overwork;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

/**
 * OA-快速加班(My OverWork)的审核状态 每个Item点击进来的详细界面
 * 
 */
public class AppOverWorkApprovalInfo extends BaseActivity {
	private static final String TAG = "AppOverWorkApprovalInfo";

	private EditText et_owexplain;
	private EditText et_owrefusereason;

	private TextView tv_owsapprovestate;
	private TextView tv_owsapprovename;

	/**
	 * The explanation section: showExplainClick keeps rl_owexplain and tv_boottoma in opposite
	 * visibility and swaps the arrow in img_owexplain to match.
	 */
	private RelativeLayout rl_owexplain;
	private ImageView img_owexplain;
	private TextView tv_boottoma;

	/**
	 * The handler reveals this header and body for the rejected and approved states, and
	 * showRefuseReasonClick then collapses or expands the body.
	 */
	private RelativeLayout rl_owrefusereasonhaed;
	private RelativeLayout rl_owrefusereason;
	private ImageView img_owrefusereason;
	private TextView tv_boottomb;

	/**
	 * Two places set this view: the handler shows it for the in-review and approved states, and
	 * showRefuseReasonClick hides it while the refusal-reason body is expanded.
	 */
	private TextView tv_boottom;

	// 进度条
	private ProgressDialog pdg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overwork_approval_info);
		et_owexplain = (EditText) this.findViewById(R.id.et_owexplain);
		et_owrefusereason = (EditText) this
				.findViewById(R.id.et_owrefusereason);

		tv_owsapprovestate = (TextView) this
				.findViewById(R.id.tv_owsapprovestate);
		tv_owsapprovename = (TextView) this.findViewById(R.id.tv_owsapprovename);

		tv_boottom = (TextView) this.findViewById(R.id.tv_boottom);
		tv_boottoma = (TextView) this.findViewById(R.id.tv_boottoma);
		tv_boottomb = (TextView) this.findViewById(R.id.tv_boottomb);

		rl_owexplain = (RelativeLayout) this.findViewById(R.id.rl_owexplain);
		rl_owrefusereasonhaed = (RelativeLayout) this
				.findViewById(R.id.rl_owrefusereasonhaed);
		rl_owrefusereason = (RelativeLayout) this
				.findViewById(R.id.rl_owrefusereason);

		img_owexplain = (ImageView) this.findViewById(R.id.img_owexplain);
		img_owrefusereason = (ImageView) this
				.findViewById(R.id.img_owrefusereason);

		// 进度条初始化
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细加班数据，请稍候...");
		pdg.setCancelable(false); // 对话框不可取消点击

		// The dialog is shown before any data arrives and is dismissed only in handler case 1.
		pdg.show();

		// 导航栏的返回按钮
		final ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppOverWorkApprovalInfo.this.finish();
			}
		});

		// 获取传过来加班信息(OverWorkInfos)
		Bundle bundle = getIntent().getExtras();

		// The fields are assigned before the task below is submitted, so the handler always reads
		// them already set.
		ApproveState = bundle.getString("ApproveState");
		ApproveName = bundle.getString("ApproveName");
		RefuseReason = bundle.getString("RefuseReason");
		ApplyExplain = bundle.getString("ApplyExplain");

		// The update is queued if either the state or the approver name is non-empty; otherwise no
		// message is posted and the spinner stays on screen.
		if (!ApproveState.isEmpty() || !ApproveName.isEmpty()) {
			// 异步方式通知界面显示审批信息
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initMyOverWorkApproveInfo();
				}
			});
		}

	}

	/**
	 * 获取从上一个Activity获取的内容，然后显示到界面上控件
	 */
	private String ApproveState;
	private String ApproveName;
	private String RefuseReason;
	private String ApplyExplain;

	// 界面显示的Handler消息处理
	private Handler searchOverWorkListHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 停止线程后不执行handler消息处理
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: // 显示加载框
					pdg.show();
					break;
				case 1: // 页面数据加载

					tv_owsapprovestate.setText(ApproveState);
					tv_owsapprovename.setText(ApproveName);
					et_owrefusereason.setText(RefuseReason);
					et_owexplain.setText(ApplyExplain);

					// Each known state sets a colour and a set of rows: "审批中" shows tv_boottom,
					// "审批不通过" shows the refusal rows and tv_boottomb, and "审批通过" shows the refusal
					// rows and tv_boottom. Any other value keeps the layout's defaults.
					if (ApproveState.equals("审批中")) {
						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_attendance_title_late));

						tv_boottom.setVisibility(View.VISIBLE);
					} else if (ApproveState.equals("审批不通过")) {
						rl_owrefusereasonhaed.setVisibility(View.VISIBLE);
						rl_owrefusereason.setVisibility(View.VISIBLE);
						tv_boottomb.setVisibility(View.VISIBLE);

						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_light_red_ui_title));
					} else if (ApproveState.equals("审批通过")) {
						rl_owrefusereasonhaed.setVisibility(View.VISIBLE);
						rl_owrefusereason.setVisibility(View.VISIBLE);

						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_overwork_title_success));

						tv_boottom.setVisibility(View.VISIBLE);
					}

					pdg.dismiss();
					break;
				default:
					break;
				}
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * 通知界面显示传入的审批信息
	 */
	private void initMyOverWorkApproveInfo() {
		// obtainMessage takes a pooled Message already targeted at the handler, so sendToTarget
		// can be called from the pool thread.
		Message m = searchOverWorkListHandler.obtainMessage();
		m.what = 1;
		m.sendToTarget();
	}

	/**
	 * [Button Click]加班说明Click
	 * 
	 * @param view
	 */
	public void showExplainClick(View view) {
		// GONE counts as collapsed, so the section expands with an up arrow and the spacer is
		// hidden. Any other visibility, including INVISIBLE, collapses it to GONE and shows the
		// spacer again.
		if (rl_owexplain.getVisibility() == View.GONE) {
			img_owexplain.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_owexplain.setVisibility(View.VISIBLE);

			tv_boottoma.setVisibility(View.GONE);
		} else {
			img_owexplain.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_owexplain.setVisibility(View.GONE);

			tv_boottoma.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * [Button Click]拒绝理由Click
	 * 
	 * @param view
	 */
	public void showRefuseReasonClick(View view) {
		// Works the same way for the refusal-reason body, but uses tv_boottom, the spacer the
		// handler may already have shown.
		if (rl_owrefusereason.getVisibility() == View.GONE) {
			img_owrefusereason.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_owrefusereason.setVisibility(View.VISIBLE);

			tv_boottom.setVisibility(View.GONE);
		} else {
			img_owrefusereason.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_owrefusereason.setVisibility(View.GONE);

			tv_boottom.setVisibility(View.VISIBLE);
		}
	}

}
