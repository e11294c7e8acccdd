/*
 * Turns a saved note into a server-side work plan, or edits the plan the note already produced,
 * and then returns the plan id, recipients, title and content to the calling screen. onCreate
 * starts two background jobs: one loads the note's attachments from the local database, the other
 * downloads the work types. When the types arrive in edit mode, a third job downloads the existing
 * plan's values. Each background job reports through processHandler with codes 0–6, so all widget
 * changes run on the main thread; the jobs and the handler share fields such as mDataArrays,
 * editValueObject, planId and the upload counters. Submitting posts one multipart/form-data
 * request that carries a JSON part and, optionally, the checked attachment files, with progress
 * updates and a cancel flag. Audio attachments play inside the list.
 */
package net.pelvonia.android.note;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: NoteToWorkPlan
 * @Description: 主页-记事-生成工作计划界面
 */
public class NoteToWorkPlan extends BaseActivity {

	/**
	 * Log tag used by every Log call in this activity.
	 */
	private static final String TAG = "NoteToWorkPlan";
	// multipart分隔符
	private static final String BOUNDARY = "+++++";
	/**
	 * Form-field name of the multipart part that carries the plan JSON in submitToServer.
	 */
	private static final String WORK_PLAN = "addWorkPlanParam";
	/**
	 * Each file part is named with this prefix plus the attachment's _id, so attachment 12 is sent
	 * as "file_12".
	 */
	private static final String FILES_PREFIX = "file_";
	/**
	 * Name of the single form field posted by downloadWorkType.
	 */
	private static final String DOWNLOAD_WORK_PLAN_ADD_TYPE = "downloadWorkPlanAddType";
	/**
	 * Name of the single form field posted by downloadWorkPlanEditValue.
	 */
	private static final String DOWNLOAD_WORK_PLAN_VALUE = "downloadWorkPlanValue";
	/**
	 * Serves as the chunk size when the upload uses chunked streaming. It is also the largest
	 * number of bytes read from a file in one pass of the upload loop.
	 */
	private static final int CHUNK_LENGTH = 16384;
	// 附件日志数据列表
	private ArrayList<NotesAttachInfo> mDataArrays = new ArrayList<NotesAttachInfo>();
	// 已选文件列表
	private ArrayList<NotesAttachInfo> mChoosedFileArrays = new ArrayList<NotesAttachInfo>();
	// 附件列表ListView
	private ListView listData;
	// 附件列表适配器
	private ListNoteAttachItemViewAdapter mAdapter;
	// 当前音频播放器
	private MediaPlayer mMediaPlayer;
	// 当前正在播放的音频附件Id
	private int currentPlayVoiceId;
	/**
	 * The attachment whose isPlaying flag is cleared when playback is switched or completes. It is
	 * only dereferenced after mMediaPlayer was found non-null, which only happens after playVoice
	 * has set it.
	 */
	private NotesAttachInfo currentPlayVoice;

	/**
	 * A value of 0 (the intent default) means the note has not been saved; the submit button
	 * refuses to continue in that case.
	 */
	private int noteId;// 当前记事ID
	private String cacheDir;
	/**
	 * Set to the size of the loaded attachment list and used as the denominator in the
	 * "已选:n/total" label.
	 */
	private int canChooseTotalFileCount;// 可以选择的总附件数

	/**
	 * Hidden by handler case 0 while a submit runs and shown again by case 3 after a failure or
	 * cancel.
	 */
	private ImageButton btnOk;// 提交按钮

	/**
	 * Switches the screen between the form and the attachment list through showAndHideAttach.
	 */
	private RelativeLayout btnShowAndHideAttach;
	private RelativeLayout btnChooseStartDate;
	private RelativeLayout btnChooseEndDate;
	private Button btnChoosedPerson;
	private LinearLayout attachList;
	private LinearLayout llForm;
	private LinearLayout uploadingProgress;
	private TextView txtStartDate;
	private TextView txtEndDate;
	private TextView txtShowAndHideAttach;
	private TextView txtSeprator;
	private TextView txtSeprator1;
	private TextView txtChoosedPerson;
	private TextView txtUploadState;
	private ImageView imgShowAndHideAttach;
	private CheckBox chk1;
	private CheckBox chk2;
	private CheckBox chk3;
	private CheckBox chk4;
	private EditText txtWorkName;
	private EditText txtWorkContent;
	private Spinner mySpinner;
	private InputMethodManager imm;
	private ConnectivityManager sockMan;

	/**
	 * Sum of fileSize over the checked attachments, recomputed from scratch by
	 * renderChooseFileState.
	 */
	public double choosedFileTotleSize;// 已选附件总大小
	/**
	 * Array returned by the person chooser; each element is cast to ColleagueListItem in
	 * onActivityResult.
	 */
	private Object[] cobjs;// 已选人员
	/**
	 * Written on a worker thread by downloadWorkPlanEditValue before it posts message 6, and read
	 * only by handler case 6.
	 */
	private JSONObject editValueObject;// 编辑时下载的工作计划数据
	/**
	 * Exact byte length of the multipart body when files are attached, including the boundary
	 * text. submitToServer sets it to -1 before measuring, and it is the divisor of every progress
	 * percentage.
	 */
	private int fixedLength;// 需上传的总字节数
	/**
	 * Bytes written so far during a file upload; read by handler case 5 for the progress label.
	 */
	private int totalBytes;// 已上传的字节数
	/**
	 * Number of files in the current upload; shown as the denominator in the progress label.
	 */
	private int totalFileCount;// 需上传的附件数
	/**
	 * 1-based index of the file being written, shown in the progress label.
	 */
	private int uploadFileIndex;// 当前上传的附件序号

	// 任务类型名称
	private ArrayList<String> lstWorkType = new ArrayList<String>();
	// 任务类型ID
	private ArrayList<Integer> lstWorkRealType = new ArrayList<Integer>();
	/**
	 * User ids joined with a trailing comma, for example "3,7,". Every consumer strips the last
	 * character before using the ids, so a non-empty value must keep that trailing comma.
	 */
	private String checkedPersons = "";
	/**
	 * Stays "0" until a successful response supplies NewPlanId. Handler case 4 skips the local
	 * database updates and the broadcast while it is still "0".
	 */
	private String planId = "0";
	private int currentSelectedWorkType = 0;
	/**
	 * 1 means an existing plan is being edited, 0 means a new plan is created. It selects the
	 * titles, the dialog wording and whether the edit values are downloaded.
	 */
	private int isGeneratedWorkPlan = 0;
	/**
	 * Id of the plan being edited, read from the intent; sent as EditPlanId and as the pid query
	 * parameter.
	 */
	private String generatedWorkPlanId = "0";
	/**
	 * Set to true by the "give up" dialog on the main thread and polled by the upload loop before
	 * each chunk. Handler case 3 resets it so the next submit is not cancelled at once.
	 */
	private boolean cancleUpload = false;
	/**
	 * HTML fragment appended to the show/hide-attachments label; replaced once the attachments
	 * load and again whenever the selection changes.
	 */
	private String chooseFileState = "<font color=\"red\">[已选:0个,共:0B]</font>";

	/**
	 * Created on the main thread, so its messages run there. Codes: 0 locks the form, 1 binds the
	 * attachment list, 2 binds the work types, 3 reports a failure or cancel, 4 reports success, 5
	 * updates the upload progress, 6 fills in the edit values.
	 */
	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// 提交中，锁定表单
					btnOk.setVisibility(View.GONE);
					btnShowAndHideAttach.setEnabled(false);
					btnChooseStartDate.setEnabled(false);
					btnChooseEndDate.setEnabled(false);
					txtWorkName.setEnabled(false);
					txtWorkContent.setEnabled(false);
					btnChoosedPerson.setVisibility(View.GONE);
					// The progress row is only shown when files will be uploaded; an open
					// attachment list is collapsed first so that the form and the progress row are
					// visible.
					if (mChoosedFileArrays.size() > 0) {
						if (attachList.getVisibility() == View.VISIBLE) {
							showAndHideAttach();
						}
						txtUploadState.setText("正在上传附件: 0/"
								+ FileSizeUtil.FormatFileSize(fixedLength)
								+ " 进度:0%");
						uploadingProgress.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					// 附件列表数据加载完成
					mAdapter = new ListNoteAttachItemViewAdapter(
							NoteToWorkPlan.this, mDataArrays, true);
					listData.setAdapter(mAdapter);
					listData.setCacheColorHint(Color.TRANSPARENT);
					canChooseTotalFileCount = mDataArrays.size();
					chooseFileState = "<font color=\"red\">[已选:0/"
							+ canChooseTotalFileCount + ",共:0B]</font>";
					txtShowAndHideAttach.setText(Html.fromHtml("显示附件"
							+ chooseFileState));
					// With no attachments the toggle row and its separator are hidden, because
					// there is nothing to choose.
					if (mDataArrays.size() == 0) {
						btnShowAndHideAttach.setVisibility(View.GONE);
						txtSeprator1.setVisibility(View.GONE);
					}
					break;
				case 2:
					// 任务类型加载完成
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							NoteToWorkPlan.this,
							android.R.layout.simple_spinner_item, lstWorkType);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mySpinner.setAdapter(adapter);
					// The edit values are fetched only after the types have loaded, because case 6
					// maps the plan's WorkType to a spinner position through lstWorkRealType.
					if (isGeneratedWorkPlan == 1) {
						MainActivity.cachedThreadPool.execute(new Runnable() {
							public void run() {
								downloadWorkPlanEditValue();
							}
						});
					}
					break;
				case 3:
					// 提交失败或取消
					Toast.makeText(NoteToWorkPlan.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					// Undoes everything case 0 locked, so the user can correct the form and submit
					// again.
					uploadingProgress.setVisibility(View.GONE);
					btnOk.setVisibility(View.VISIBLE);
					btnShowAndHideAttach.setEnabled(true);
					btnChooseStartDate.setEnabled(true);
					btnChooseEndDate.setEnabled(true);
					txtWorkName.setEnabled(true);
					txtWorkContent.setEnabled(true);
					btnChoosedPerson.setVisibility(View.VISIBLE);
					cancleUpload = false;
					String info = msg.getData().getString("signInInfo");
					// 服务端计划已删除时，将记事恢复为未生成状态
					if (info != null && info.equals("该任务计划在电脑端已被删除")) {
						DBManager.getInstance(NoteToWorkPlan.this).updateNotes(
								0, "", noteId, "0",
								txtWorkName.getText().toString().trim(),
								txtWorkContent.getText().toString(),
								ToolHelper.dateFormater3.get().format(
										Calendar.getInstance().getTime()));
						DBManager.getInstance(NoteToWorkPlan.this)
								.refreshNoteAttach(noteId);
						setResult(RESULT_CANCELED);
						finish();
					}
					break;
				case 4:
					// 提交成功
					Toast.makeText(NoteToWorkPlan.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					if (!planId.equals("0")) {
						// Recipients are notified only when there are any. The trailing comma is
						// dropped and the command is built as
						// "ReceiveAddWorkPlanLogTask#planId#userId#content".
						if (!checkedPersons.equals("")) {
							String action = isGeneratedWorkPlan == 0 ? "新建了"
									: "更新了";
							String content = CurrentUser.getUserRealName()
									+ action + "任务计划。";
							OfflineMsgHelper.sendCmdBroadCast(
									NoteToWorkPlan.this,
									checkedPersons.substring(0,
											checkedPersons.length() - 1),
									"ReceiveAddWorkPlanLogTask#" + planId + "#"
											+ CurrentUser.getUserId() + "#"
											+ content);
						}
						// Updates the work-module and home-page counters through OfflineMsgHelper.
						OfflineMsgHelper.updateWorkModuleNum(
								NoteToWorkPlan.this, 1, 3);
						OfflineMsgHelper.updateHomePageNum(NoteToWorkPlan.this,
								2, 3);
						// Flag 1 marks the note as turned into a plan and stores the recipients,
						// the plan id and the current text, stamped with the current time.
						DBManager.getInstance(NoteToWorkPlan.this).updateNotes(
								1, checkedPersons, noteId, planId,
								txtWorkName.getText().toString().trim(),
								txtWorkContent.getText().toString(),
								ToolHelper.dateFormater3.get().format(
										Calendar.getInstance().getTime()));
						// Each attachment that was uploaded with the plan is updated in the local
						// database by its _id.
						if (mChoosedFileArrays.size() > 0) {
							for (NotesAttachInfo attach : mChoosedFileArrays) {
								DBManager.getInstance(NoteToWorkPlan.this)
										.updateNoteAttach(attach._id);
							}
						}
					}
					// Playback is stopped before the screen closes so no player outlives the
					// activity.
					stopVoice();
					// The caller receives the new plan id, the recipient string (still
					// comma-terminated), the trimmed title and the content.
					Intent intent = new Intent();
					intent.putExtra("generatedWorkPlanId", planId);
					intent.putExtra("checkPersons", checkedPersons);
					intent.putExtra("title", txtWorkName.getText().toString()
							.trim());
					intent.putExtra("content", txtWorkContent.getText()
							.toString());
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 5:
					// 上传进度
					String uploadedSize = msg.getData().getString(
							"uploadedSize");
					// A message without the uploadedSize key shows "0%".
					String progress = uploadedSize == null ? "0%"
							: uploadedSize;
					// Shows the file index, the bytes sent, the total body size and the
					// percentage, for example file 2 of 3 at 40%.
					txtUploadState.setText("正在上传附件: " + uploadFileIndex
							+ "/" + totalFileCount + " "
							+ FileSizeUtil.FormatFileSize(totalBytes) + "/"
							+ FileSizeUtil.FormatFileSize(fixedLength)
							+ " 进度:" + progress);
					break;
				case 6:
					// 填充待编辑的工作计划数据
					try {
						// The four check flags come back as 1/0, the same encoding submitToServer
						// sends.
						chk1.setChecked(editValueObject.getInt("Chk1") == 1);
						chk2.setChecked(editValueObject.getInt("Chk2") == 1);
						chk3.setChecked(editValueObject.getInt("Chk3") == 1);
						chk4.setChecked(editValueObject.getInt("Chk4") == 1);
						txtStartDate.setText(editValueObject
								.getString("StartDate"));
						txtEndDate.setText(editValueObject.getString("EndDate"));
						checkedPersons = editValueObject
								.getString("SendToUserId");
						// Walks the type ids until one equals the plan's WorkType. For ids [5, 8,
						// 9] and WorkType 8, the first id fails and position becomes 1, then 8
						// matches and the loop stops at position 1.
						Iterator<Integer> typeIterator = lstWorkRealType
								.iterator();
						int position = 0;
						while (typeIterator.hasNext()
								&& typeIterator.next() != editValueObject
										.getInt("WorkType")) {
							position++;
						}
						// Setting the selection fires the spinner listener, which updates
						// currentSelectedWorkType to the matching id.
						mySpinner.setSelection(position, true);
						// Recipient names are looked up locally and joined with "、", with the
						// final separator cut off. Any exception in this case is only printed,
						// which leaves the remaining fields as they were.
						if (!checkedPersons.equals("")) {
							ArrayList<ColleagueInfo> colleagueInfos = DBManager
									.getInstance(NoteToWorkPlan.this)
									.queryColleagueByUserIds(
											checkedPersons.substring(0,
													checkedPersons.length() - 1));
							StringBuilder chooseNames = new StringBuilder();
							for (ColleagueInfo colleagueInfo : colleagueInfos) {
								chooseNames.append(colleagueInfo.realName)
										.append("、");
							}
							txtChoosedPerson.setText(chooseNames.toString()
									.substring(0, chooseNames.length() - 1));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Wires the form and sets its defaults, then starts the two background loads whose results
	 * arrive as handler messages 1 and 2.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_to_workplan);

		// Used to toggle the soft keyboard when the task name is missing.
		imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Checked by submitToServer before any request is opened.
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The keyboard stays hidden when the screen opens, and the window pans instead of resizing
		// when the keyboard appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		RelativeLayout head = (RelativeLayout) findViewById(R.id.head);
		// The note skin colour from the config tints the header and both separators.
		int skinColor = ConfigHelper.getNotesSkinColor(this);
		head.setBackgroundColor(skinColor);

		// A missing noteId gives 0, which blocks submitting.
		noteId = getIntent().getIntExtra("noteId", 0);
		cacheDir = ToolHelper.getAppCacheDirectoryPath(NoteToWorkPlan.this)
				+ "/Notes/" + noteId + "/";

		listData = (ListView) findViewById(R.id.listview);

		ImageButton btnBack = (ImageButton) findViewById(R.id.back_btn);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);

		btnOk = (ImageButton) findViewById(R.id.btnOk);

		isGeneratedWorkPlan = getIntent()
				.getIntExtra("isGeneratedWorkPlan", 0);
		// 当编辑工作计划时，获取工作计划Id
		generatedWorkPlanId = getIntent().getStringExtra("generatedWorkPlanId");
		// Recipients are taken from the intent only in edit mode; a new plan starts with none.
		checkedPersons = isGeneratedWorkPlan == 1 ? getIntent()
				.getStringExtra("checkPersons") : "";

		// 编辑工作计划
		if (isGeneratedWorkPlan == 1) {
			btnOk.setBackgroundResource(R.drawable.edit);
			((TextView) findViewById(R.id.txtTitle)).setText("编辑任务计划");
		}

		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		llForm = (LinearLayout) findViewById(R.id.ll_form);
		attachList = (LinearLayout) findViewById(R.id.ll_attach);
		btnShowAndHideAttach = (RelativeLayout) findViewById(R.id.rl_showAndHideAttach);
		btnChooseStartDate = (RelativeLayout) findViewById(R.id.rl_startDate);
		btnChooseEndDate = (RelativeLayout) findViewById(R.id.rl_endDate);
		txtStartDate = (TextView) findViewById(R.id.tv_startDate);
		txtEndDate = (TextView) findViewById(R.id.tv_endDate);
		txtShowAndHideAttach = (TextView) findViewById(R.id.tv_showAndHideAttach);
		txtSeprator = (TextView) findViewById(R.id.tv_seprator);
		txtSeprator.setBackgroundColor(skinColor);
		txtSeprator1 = (TextView) findViewById(R.id.tv_seprator1);
		txtSeprator1.setBackgroundColor(skinColor);
		imgShowAndHideAttach = (ImageView) findViewById(R.id.iv_showAndHideAttach);
		chk1 = (CheckBox) findViewById(R.id.cb_1);
		chk2 = (CheckBox) findViewById(R.id.cb_2);
		chk3 = (CheckBox) findViewById(R.id.cb_3);
		chk4 = (CheckBox) findViewById(R.id.cb_4);

		txtWorkName = (EditText) findViewById(R.id.et_workname);
		mySpinner = (Spinner) findViewById(R.id.Spinner_workType);
		txtWorkContent = (EditText) findViewById(R.id.et_workcontent);
		txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		// Shows the names of the preset recipients. Math.max keeps substring valid when no
		// colleague matched and the builder is empty.
		if (!checkedPersons.equals("")) {
			ArrayList<ColleagueInfo> colleagueInfos = DBManager.getInstance(
					NoteToWorkPlan.this).queryColleagueByUserIds(
					checkedPersons
							.substring(0, checkedPersons.length() - 1));
			StringBuilder chooseNames = new StringBuilder();
			for (ColleagueInfo colleagueInfo : colleagueInfos) {
				chooseNames.append(colleagueInfo.realName).append("、");
			}
			txtChoosedPerson.setText(chooseNames.toString().substring(0,
					Math.max(0, chooseNames.length() - 1)));
		}
		btnChoosedPerson = (Button) findViewById(R.id.btnChoosePerson);
		txtUploadState = (TextView) findViewById(R.id.tv_uploadState);
		uploadingProgress = (LinearLayout) findViewById(R.id.ll_uploadingState);

		// Title and content are prefilled from the note that opened this screen.
		txtWorkName.setText(getIntent().getStringExtra("title"));
		txtWorkContent.setText(getIntent().getStringExtra("content"));

		// The defaults are today and today plus one month. Calendar.add clamps the day, so a 31st
		// followed by a 30-day month becomes the 30th.
		Calendar calendar = Calendar.getInstance();
		// 默认开始时间为当前时间
		txtStartDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(calendar.getTime()));
		// 默认结束时间为当前时间一个月之后
		calendar.add(Calendar.MONTH, 1);
		txtEndDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(calendar.getTime()));

		// 任务标签选择
		mySpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Maps the spinner position to the server's type id through the parallel
						// list filled by downloadWorkType. A value of 0 is treated as "no type" by
						// the submit check.
						currentSelectedWorkType = lstWorkRealType.get(position);
						((TextView) view).setTextColor(Color.BLACK);// 最关键的一句
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// 选择人员(同事和组)
		btnChoosedPerson.setOnClickListener(new View.OnClickListener() {
			// Request code 1001 is matched in onActivityResult. The current recipient string is
			// passed so the chooser can preselect it, and canNoChoose lets the user return an
			// empty selection.
			public void onClick(View v) {
				Intent intent = new Intent(NoteToWorkPlan.this,
						ChoosePersonOrGroup.class);
				intent.putExtra("checkPerson", checkedPersons);
				intent.putExtra("canNoChoose", true);
				startActivityForResult(intent, 1001);
			}
		});

		// 返回按钮响应
		btnBack.setOnClickListener(new View.OnClickListener() {
			// While an upload runs, back only asks for confirmation. "是" sets cancleUpload, and
			// the upload thread then stops before its next chunk and posts message 3.
			public void onClick(View v) {
				// 如果正在生成工作计划中
				if (uploadingProgress.getVisibility() == View.VISIBLE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NoteToWorkPlan.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("询问");
					builder.setMessage("是否确定放弃"
							+ (isGeneratedWorkPlan == 0 ? "生成" : "更新")
							+ "工作计划？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancleUpload = true;
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					// 停止声音播放
					stopVoice();
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		// 提交按钮响应
		btnOk.setOnClickListener(new View.OnClickListener() {
			// Checks run in order: the note must be saved, the name must be non-blank, and a type
			// must be chosen. The first failure shows a toast and stops.
			public void onClick(View v) {
				// 记事未保存时，提示先保存记事
				if (noteId == 0) {
					Toast.makeText(NoteToWorkPlan.this, "请先保存记事后再生成任务计划",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (txtWorkName.getText().toString().trim().equals("")) {
					Toast.makeText(NoteToWorkPlan.this, "请输入任务名称",
							Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					return;
				}

				// Stays 0 until the spinner reports a selection, so it also stays 0 when the types
				// failed to load.
				if (currentSelectedWorkType == 0) {
					Toast.makeText(NoteToWorkPlan.this, "请选择任务类型",
							Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NoteToWorkPlan.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定"
						+ (isGeneratedWorkPlan == 0 ? "生成" : "更新") + "工作计划？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Submitting runs on the shared thread pool. Message 0 is posted first so
						// the form is locked while submitToServer blocks on the network.
						MainActivity.cachedThreadPool
								.execute(new Runnable() {
									public void run() {
										processHandler
												.sendEmptyMessage(0);
										submitToServer();
									}
								});
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});

		btnShowAndHideAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAndHideAttach();
			}
		});

		// 选择开始日期
		btnChooseStartDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseDate(txtStartDate);
			}
		});

		// 选择结束日期
		btnChooseEndDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseDate(txtEndDate);
			}
		});

		// ListView点击执行打开操作（如文本，图片等）
		listData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items whose extension is in the audio list play inside the screen; every other
				// file is opened through ToolHelper.openFile.
				NotesAttachInfo attach = mDataArrays.get(position);

				if (attach == null) {
					return;
				}
				File file = new File(attach.fileUrl);
				if (file.exists()) {
					try {
						if (!attach.fileExtension.equals("mp3")
								&& !attach.fileExtension.equals("wav")
								&& !attach.fileExtension.equals("ogg")
								&& !attach.fileExtension.equals("wma")
								&& !attach.fileExtension.equals("mid")
								&& !attach.fileExtension.equals("ape")
								&& !attach.fileExtension.equals("m3u")
								&& !attach.fileExtension.equals("m4a")
								&& !attach.fileExtension.equals("aac")) {
							ToolHelper.openFile(NoteToWorkPlan.this, file);
						} else {
							// A live player is stopped only if it is playing, and the old item's
							// flag is cleared. Clicking the same item again just refreshes the
							// list, which acts as stop; clicking a different item starts that one.
							if (mMediaPlayer != null) {
								if (mMediaPlayer.isPlaying()) {
									mMediaPlayer.stop();
									mMediaPlayer.release();
									mMediaPlayer = null;
								}
								currentPlayVoice.isPlaying = false;
								if (currentPlayVoiceId != attach._id) {
									playVoice(attach);
								} else {
									mAdapter.notifyDataSetChanged();
								}
							} else {
								playVoice(attach);
							}
						}
					} catch (Exception ex) {
						Toast.makeText(NoteToWorkPlan.this, ex.getMessage(), Toast.LENGTH_LONG)
								.show();
						ex.printStackTrace();
					}
				} else {
					Toast.makeText(NoteToWorkPlan.this,
							"文件丢失", Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 线程1：初始化附件日志列表数据
		MainActivity.cachedThreadPool.execute(new Runnable() {
			// The attachment load and the type download run at the same time; each reports on its
			// own message code.
			public void run() {
				initAttachData();
			}
		});
		// 线程2：初始化工作计划分类
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				downloadWorkType();
			}
		});
	}

	/**
	 * Runs on a worker thread. It checks connectivity, builds and sends the multipart request,
	 * parses the JSON reply and posts exactly one final message: 3 with an error text or 4 on
	 * success. A user cancel returns early after posting 3 itself.
	 */
	private final void submitToServer() {
		// Strips the trailing comma, so "3,7," is sent as "3,7".
		final String checkPersons = checkedPersons.equals("") ? ""
				: checkedPersons.substring(0, checkedPersons.length() - 1);
		// Obtained up front so the early network failures and the final outcome share one message.
		final Message msg = processHandler.obtainMessage();
		Bundle bundle = new Bundle();
		String errorMsg = "";
		Boolean result = false;

		HttpURLConnection conn = null;
		Uri requestUri;
		URL requestUrl;
		final NetworkInfo ni = sockMan.getActiveNetworkInfo();
		if (ni == null) {
			msg.what = 3;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}
		// Only a connected network whose type name is wifi, mobile or cellular (in any case)
		// counts as usable.
		String typeName = ni.getTypeName();
		if (!ni.isConnected()
				|| !(typeName.toLowerCase().equals("wifi")
				|| typeName.toLowerCase().equals("mobile") || typeName
				.toLowerCase().equals("cellular"))) {
			msg.what = 3;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}

		InputStream is = null;

		try {
			// Endpoint is the server root plus the handler path, with the client key and the
			// current user id as query parameters.
			requestUri = Uri.parse(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
					R.string.server_add_work_plan_handler));
			requestUrl = new URL(requestUri.toString() + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
					+ CurrentUser.getUserId());
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection connHttps = (HttpsURLConnection) requestUrl
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			} else {
				conn = (HttpURLConnection) requestUrl.openConnection();
			}
			// The timeout resources are in seconds and are converted to milliseconds.
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			final StringBuilder promptBuilder = new StringBuilder();

			// First part header: boundary line, Content-Disposition naming the plan field, then
			// the blank line that separates the header from the JSON value.
			promptBuilder.append("--").append(BOUNDARY)
					.append("\r\n");
			promptBuilder.append(
					"Content-Disposition: form-data; name=\"")
					.append(WORK_PLAN).append("\";");
			promptBuilder.append("\r\n");
			promptBuilder.append("\r\n");

			// Checkbox flags are sent as 1/0. SendToUserIds carries the comma-joined ids without
			// the trailing comma.
			JSONObject subWorkPlan = new JSONObject();
			subWorkPlan.put("EditPlanId", generatedWorkPlanId);
			subWorkPlan.put("WorkName", txtWorkName.getText().toString());
			subWorkPlan.put("WorkStart", txtStartDate.getText().toString());
			subWorkPlan.put("WorkEnd", txtEndDate.getText().toString());
			subWorkPlan.put("WorkType", currentSelectedWorkType);
			subWorkPlan.put("Chk1", chk1.isChecked() ? 1 : 0);
			subWorkPlan.put("Chk2", chk2.isChecked() ? 1 : 0);
			subWorkPlan.put("Chk3", chk3.isChecked() ? 1 : 0);
			subWorkPlan.put("Chk4", chk4.isChecked() ? 1 : 0);
			subWorkPlan.put("WorkContent", txtWorkContent.getText().toString());
			subWorkPlan.put("GroupId", CurrentUser.getUserDepId());
			subWorkPlan.put("SendToUserIds", checkPersons);

			byte[] promptln;
			final byte[] endData;

			// Without files the body is the JSON part followed by the closing boundary: "--+++++",
			// the header, a blank line, the JSON, then "\r\n--+++++--\r\n".
			if (mChoosedFileArrays.size() == 0) {
				promptln = promptBuilder.append(subWorkPlan.toString())
						.toString().getBytes("UTF-8");
				endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

				conn.connect();

				OutputStream os = null;
				try {
					os = conn.getOutputStream();
					os.write(promptln);
					os.write(endData);
					os.flush();
				} finally {
					DownloadHelper.safeClose(os);
				}
			} else {
				// With files, the JSON is followed by CRLF so the first file's boundary starts on
				// its own line.
				promptln = promptBuilder.append(subWorkPlan.toString())
						.append("\r\n").toString().getBytes("UTF-8");
				endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
				final ArrayList<OpenForReadResult> openForReadList = new ArrayList<OpenForReadResult>();
				OutputStream attachOutputStream = null;
				try {
				final StringBuilder contentDataLineBuild = new StringBuilder();
				int k = 0;
				totalFileCount = mChoosedFileArrays.size();
				int contentTotalLength = 0;
				// First pass: opens every file, sums the file sizes and builds the file headers
				// only to measure their byte length. The header text here, including the extra
				// CRLF between parts, must stay byte-identical to what the writing pass sends, or
				// the declared fixed length will not match the body.
				for (NotesAttachInfo noteAttach : mChoosedFileArrays) {
					k++;
					final String mimeType = ToolHelper
							.getMimeTypeFromPath(noteAttach.fileUrl);
					contentDataLineBuild.append("--").append(BOUNDARY)
							.append("\r\n");
					contentDataLineBuild
							.append("Content-Disposition: form-data; name=\"")
							.append(FILES_PREFIX).append(noteAttach._id)
							.append("\";");
					contentDataLineBuild.append(" filename=\"")
							.append(noteAttach.fileName).append('"');
					contentDataLineBuild.append("\r\n")
							.append("Content-Type: ").append(mimeType)
							.append("\r\n");
					contentDataLineBuild.append("\r\n");
					if (k < mChoosedFileArrays.size()) {
						contentDataLineBuild.append("\r\n");
					}
					final Uri uri = Uri.parse(noteAttach.fileUrl);
					// The streams opened here are kept in openForReadList, read in the second pass
					// and closed in the finally block even when the upload fails or is cancelled.
					final FileInputStream contentInputStream = new FileInputStream(
							uri.getPath());
					final FileChannel channel = contentInputStream
							.getChannel();
					final long length = channel.size();
					final OpenForReadResult openForRead = new OpenForReadResult(
							uri, contentInputStream, mimeType, length,
							noteAttach);
					openForReadList.add(openForRead);
					if (openForRead.length >= 0) {
						contentTotalLength += (int) openForRead.length;
					}
				}

				byte[] boundaryData = contentDataLineBuild.toString()
						.getBytes("UTF-8");
				final byte[] finalBoundaryData = ("\r\n--" + BOUNDARY + "--\r\n")
						.getBytes("UTF-8");

				totalBytes = 0;
				int preLengthBeforeAttach = 0;
				int attachTotleLength = 0;
				// promptln，boundaryData，finalBoundaryData组成body内容
				preLengthBeforeAttach = promptln.length + finalBoundaryData.length;
				preLengthBeforeAttach += boundaryData.length;

				fixedLength = -1;

				if (contentTotalLength >= 0) {
					attachTotleLength = preLengthBeforeAttach + contentTotalLength;
					fixedLength = attachTotleLength;
				} else {
					attachTotleLength = -1;
				}

				Log.v(TAG, "需上传文件大小: " + attachTotleLength);

				// Chunked transfer is used on platforms before FROYO or when no total is known.
				// Otherwise an exact Content-Length is declared, which requires the bytes written
				// to equal fixedLength exactly.
				final boolean streaming = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
						|| (fixedLength == -1);

				if (streaming) {
					conn.setChunkedStreamingMode(CHUNK_LENGTH);
					conn.setRequestProperty("Transfer-Encoding", "chunked");
				} else {
					conn.setFixedLengthStreamingMode(fixedLength);
				}

				conn.connect();

					// The JSON part goes out first and counts toward totalBytes.
					attachOutputStream = conn.getOutputStream();
					attachOutputStream.write(promptln);
					totalBytes += promptln.length;

					uploadFileIndex = 1;

					for (OpenForReadResult continuGet : openForReadList) {
						byte[] fileFlag;
						// Rebuilds the same header text that the first pass measured, this time
						// without the inter-part CRLF, which is written after the file data.
						boundaryData = ("--"
								+ BOUNDARY
								+ "\r\n"
								+ "Content-Disposition: form-data; name=\""
								+ FILES_PREFIX
								+ continuGet.noteAttach._id
								+ "\"; filename=\"" + continuGet.noteAttach.fileName
								+ "\"\r\n" + "Content-Type: "
								+ ToolHelper.getMimeTypeFromPath(continuGet.noteAttach.fileUrl) + "\r\n\r\n")
								.getBytes("UTF-8");
						fileFlag = boundaryData;
						attachOutputStream.write(fileFlag);
						totalBytes += fileFlag.length;
						// Each read asks for at most min(available, CHUNK_LENGTH) bytes. A
						// 40000-byte file is read as 16384, 16384 and 7232 bytes; then available()
						// is 0, read returns 0 and the loop ends. The buffer is sized by the first
						// read, and later requests never exceed it.
						int max = continuGet.inputStream.available();
						max = Math.min(max, CHUNK_LENGTH);
						byte[] byteBuffer = new byte[max];
						int bytesRead;
						bytesRead = continuGet.inputStream.read(byteBuffer, 0, max);
						long lastLoggedKBytes = 0;
						while (bytesRead > 0) {
							// Cancel is checked before each chunk is written. Returning here still
							// runs the finally block, so the file streams and the output stream
							// are closed, and no response is read.
							if (cancleUpload) {
								final Message uploadStatemsg = processHandler
										.obtainMessage();
								uploadStatemsg.what = 3;
								final Bundle cancleUploadStatebundle = new Bundle();
								cancleUploadStatebundle.putString("signInInfo",
										"取消成功");
								uploadStatemsg.setData(cancleUploadStatebundle);
								uploadStatemsg.sendToTarget();
								return;
							}
							attachOutputStream.write(byteBuffer, 0, bytesRead);
							totalBytes += bytesRead;

							// Logs roughly every 100 KB instead of every chunk.
							if (totalBytes > lastLoggedKBytes + 100 * 1024) {
								lastLoggedKBytes = totalBytes;
								Log.d(TAG, "已上传 " + totalBytes + " of "
										+ fixedLength + " bytes");
							}

							max = continuGet.inputStream.available();
							max = Math.min(max, CHUNK_LENGTH);
							bytesRead = continuGet.inputStream.read(byteBuffer, 0, max);

							// Progress is posted after every chunk. The 100L keeps the product in
							// long range, for example 51200 * 100 / 204800 = 25%.
							final Message msg2 = processHandler.obtainMessage();
							msg2.what = 5;
							final Bundle bundlePrompt2 = new Bundle();
							bundlePrompt2.putString("uploadedSize",
									(totalBytes * 100L / fixedLength) + "%");
							msg2.setData(bundlePrompt2);
							msg2.sendToTarget();
							Log.d(TAG, "当前进度 "
									+ (totalBytes * 100L / fixedLength) + "%");
						}

						// CRLF goes between parts but not after the last file, because endData
						// begins with its own CRLF.
						if (uploadFileIndex < openForReadList.size()) {
							fileFlag = ("\r\n").getBytes("UTF-8");
							attachOutputStream.write(fileFlag);
						}
						uploadFileIndex++;
					}
					// Forces the label to show n/n once every file has been written.
					uploadFileIndex = mChoosedFileArrays.size();
					attachOutputStream.write(endData);
					totalBytes += endData.length;
					attachOutputStream.flush();
					final Message msg3 = processHandler.obtainMessage();
					msg3.what = 5;
					final Bundle bundlePrompt3 = new Bundle();
					bundlePrompt3.putString("uploadedSize",
							(totalBytes * 100L / fixedLength) + "%");
					msg3.setData(bundlePrompt3);
					msg3.sendToTarget();
					Log.d(TAG, "当前进度 " + (totalBytes * 100L / fixedLength)
							+ "%");
				} finally {
					// Closes every opened file even when an exception or a cancel left the loop
					// early.
					for (OpenForReadResult continueGet : openForReadList) {
						DownloadHelper.safeClose(continueGet.inputStream);
					}
					DownloadHelper.safeClose(attachOutputStream);
				}
				Log.d(TAG, "已上传 " + totalBytes + " of " + fixedLength);
			}

			// Reading the response code completes the request. The body is then buffered as UTF-8,
			// with an initial capacity of at least 1024 bytes because getContentLength can be -1.
			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] bytes = new byte[1024];
				int r;
				while ((r = is.read(bytes)) > 0) {
					buffer.write(bytes, 0, r);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			// Success needs both HTTP 200 and Result true. NewPlanId is read as a string in cloud
			// mode and as an int otherwise, and stored as a string in both cases.
			JSONObject respomse = new JSONObject(response);
			if (code == HttpURLConnection.HTTP_OK && respomse.getBoolean("Result")) {
				result = true;
				if(ConfigHelper.getIsCloudOA(this)) {
					planId = respomse.getString("NewPlanId");
				} else {
					planId = String.valueOf(respomse.getInt("NewPlanId"));
				}
			} else {
				// On failure the server's ErrorMsg is shown by handler case 3. An exception's
				// message replaces it in the catch below.
				errorMsg = respomse.getString("ErrorMsg");
			}

		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.getMessage();
		}

		if (!result) {
			msg.what = 3;
			bundle.putString("signInInfo", errorMsg);
		} else {
			msg.what = 4;
			bundle.putString("signInInfo", "操作成功");
		}

		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Carries each opened attachment stream from the measuring pass to the writing pass, together
	 * with its size and attachment record.
	 */
	public static final class OpenForReadResult {
		public final Uri uri;
		public final InputStream inputStream;
		public final String mimeType;
		public final long length;
		public final NotesAttachInfo noteAttach;

		OpenForReadResult(Uri uri, InputStream inputStream, String mimeType,
						  long length, NotesAttachInfo noteAttach) {
			this.uri = uri;
			this.inputStream = inputStream;
			this.mimeType = mimeType;
			this.length = length;
			this.noteAttach = noteAttach;
		}
	}

	/**
	 * Runs on a worker thread and posts one form field to the work-type handler. On success it
	 * fills lstWorkType and lstWorkRealType and posts message 2; otherwise it posts 3 with
	 * "工作类型初始化失败".
	 */
	private final void downloadWorkType() {
		Boolean result = false;
		HttpURLConnection conn = null;

		try {
			Uri uri = Uri
					.parse(ConfigHelper.getServerWebRoot(this)
							+ getResources().getString(
							R.string.server_down_work_add_type_handler));
			URL url = new URL(uri.toString() + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
					+ CurrentUser.getUserId());
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			final StringBuilder promptBuilder = new StringBuilder();

			promptBuilder.append("--").append(BOUNDARY)
					.append("\r\n");
			promptBuilder
					.append("Content-Disposition: form-data; name=\"")
					.append(DOWNLOAD_WORK_PLAN_ADD_TYPE).append("\";")
					.append("\r\n").append("\r\n");
			// The field value is a fixed marker string. The server answers with JSON whose Result
			// flag and lstWorkType field are read below.
			promptBuilder.append("IWantToDownloadWorkPlanAddType");
			final byte[] promptln = promptBuilder.toString().getBytes("UTF-8");
			final byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n")
					.getBytes("UTF-8");
			conn.connect();

			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(promptln);
				os.write(endData);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			InputStream is = null;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] bytes = new byte[1024];
				int r;
				while ((r = is.read(bytes)) > 0) {
					buffer.write(bytes, 0, r);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			JSONObject respomse = new JSONObject(response);
			if (code == HttpURLConnection.HTTP_OK && respomse.getBoolean("Result")) {
				// lstWorkType is read as a string and then parsed as a JSON array of objects with
				// V_Text and ValueID.
				JSONArray workPlanAddType = new JSONArray(
						respomse.getString("lstWorkType"));
				// Names and ids are appended at the same index, which is what lets the spinner
				// position map to a type id. Both lists are complete before message 2 is posted.
				for (int i = 0; i < workPlanAddType.length(); i++) {
					JSONObject json = workPlanAddType.getJSONObject(i);
					lstWorkType.add(json.getString("V_Text"));
					lstWorkRealType.add(json.getInt("ValueID"));
				}
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!result) {
			Message msg = processHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("signInInfo", "工作类型初始化失败");
			msg.setData(bundle);
			msg.what = 3;
			msg.sendToTarget();
			return;
		} else {
			Message msg = processHandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}


	// 下载工作计划数据，用以编辑该计划
	private final void downloadWorkPlanEditValue() {
		// Runs on a worker thread after the types have loaded in edit mode. The plan id goes in
		// the pid query parameter, and the whole reply object is kept for handler case 6, which
		// reads the Chk flags, dates, SendToUserId and WorkType from it.
		Boolean result = false;
		HttpURLConnection conn = null;

		try {
			Uri uri = Uri
					.parse(ConfigHelper.getServerWebRoot(this)
							+ getResources().getString(
							R.string.server_get_work_plan_edit_value_handler));

			URL url = new URL(uri.toString() + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
					+ CurrentUser.getUserId() + "&pid=" + generatedWorkPlanId);
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			final StringBuilder promptBuilder = new StringBuilder();

			promptBuilder.append("--").append(BOUNDARY)
					.append("\r\n");
			promptBuilder
					.append("Content-Disposition: form-data; name=\"")
					.append(DOWNLOAD_WORK_PLAN_VALUE).append("\";")
					.append("\r\n").append("\r\n");
			promptBuilder.append("IWantToDownloadWorkPlanValue");
			final byte[] promptln = promptBuilder.toString().getBytes("UTF-8");
			final byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n")
					.getBytes("UTF-8");
			conn.connect();

			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(promptln);
				os.write(endData);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			InputStream is = null;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] bytes = new byte[1024];
				int r;
				while ((r = is.read(bytes)) > 0) {
					buffer.write(bytes, 0, r);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			JSONObject respomse = new JSONObject(response);
			if (code == HttpURLConnection.HTTP_OK && respomse.getBoolean("Result")) {
				result = true;
				editValueObject = respomse;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure the error text is shown through case 3, and the form keeps its defaults.
		if (!result) {
			Message msg = processHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("signInInfo", "任务计划数据加载失败");
			msg.setData(bundle);
			msg.what = 3;
			msg.sendToTarget();
			return;
		} else {
			Message msg = processHandler.obtainMessage();
			msg.what = 6;
			msg.sendToTarget();
		}
	}


	/**
	 * Opens a date picker seeded from the field's current yyyy-MM-dd text, or today when the field
	 * is empty. The chosen date is written back in the same format.
	 */
	private void chooseDate(final TextView txt) {
		final Calendar c = Calendar.getInstance();

		if (!txt.getText().toString().equals("")) {
			c.setTime(strToDate(txt.getText().toString()));
		}

		DatePickerDialog dp = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
											int month, int day) {
						// DatePicker months are 0-based, the same as Calendar, so the month passes
						// straight through.
						c.set(year, month, day);
						String dateStr = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.CHINA).format(c
								.getTime());
						txt.setText(dateStr);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		dp.show();
	}

	/**
	 * Parses with a ParsePosition, so unparsable text gives null instead of throwing a
	 * ParseException.
	 */
	private Date strToDate(String strDate) {
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

	// 显示与隐藏附件列表
	private void showAndHideAttach() {
		// The list's visibility is flipped first; every following line reads the new state, so the
		// form, the separator, the label and the arrow all follow from it. Reordering these lines
		// would mix up the states.
		attachList.setVisibility(attachList.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
		llForm.setVisibility(attachList.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
		txtSeprator.setVisibility(attachList.getVisibility());
		txtShowAndHideAttach
				.setText(Html.fromHtml((attachList.getVisibility() == View.VISIBLE ? "隐藏附件"
						: "显示附件") + chooseFileState));
		imgShowAndHideAttach
				.setImageDrawable(getResources()
						.getDrawable(
								(attachList.getVisibility() == View.VISIBLE ? R.drawable.mm_down_submenu
										: R.drawable.mm_up_submenu)));
	}

	// 根据用户选择的文件个数和总大小，渲染已选状态
	public void renderChooseFileState() {
		mChoosedFileArrays.clear();
		choosedFileTotleSize = 0.0;
		int choosedCount = 0;
		for (NotesAttachInfo file : mDataArrays) {
			if (!file.isChecked)
				continue;
			mChoosedFileArrays.add(file);
			choosedCount++;
			choosedFileTotleSize += file.fileSize;
		}
		chooseFileState = "<font color=\"red\">[已选:" + choosedCount + "/"
				+ canChooseTotalFileCount + ",共:"
				+ FileSizeUtil.FormatFileSize((long) choosedFileTotleSize)
				+ "]</font>";
		// The label always reads "隐藏附件" here, the text used while the attachment list is shown.
		txtShowAndHideAttach.setText(Html.fromHtml("隐藏附件" + chooseFileState));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the person chooser's OK result is handled. Ids 3 and 7 become "3,7," and the names
		// are joined with "、" with the final separator cut off; an empty selection clears both.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			cobjs = (Object[]) (data.getSerializableExtra("chooseList"));
			StringBuilder str = new StringBuilder();
			StringBuilder userIds = new StringBuilder();

			for (Object obj : cobjs) {
				ColleagueListItem chooseObj = (ColleagueListItem) obj;
				str.append(chooseObj.getName()).append("、");
				userIds.append(chooseObj.getUserId()).append(",");
			}

			if (cobjs.length != 0) {
				checkedPersons = userIds.toString();
				txtChoosedPerson.setText(str.toString().substring(0,
						str.length() - 1));
			} else {
				checkedPersons = "";
				txtChoosedPerson.setText("");
			}
		}
	}

	/**
	 * Marks the attachment as playing and refreshes the list before preparing. prepare() is
	 * synchronous, so an unreadable file throws IOException to the item-click handler.
	 */
	private void playVoice(final NotesAttachInfo voice) throws IOException {
		currentPlayVoiceId = voice._id;
		currentPlayVoice = voice;
		currentPlayVoice.isPlaying = true;
		mAdapter.notifyDataSetChanged();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(voice.fileUrl);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
		// On completion a short raw sound plays and releases itself when done. The main player is
		// released and nulled, and the item's flag is cleared so the list shows it stopped.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				final MediaPlayer endPlay = MediaPlayer.create(
						NoteToWorkPlan.this, R.raw.play_completed);
				endPlay.start();
				endPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer endMp) {
						endPlay.release();
					}
				});
				mMediaPlayer.release();
				mMediaPlayer = null;
				currentPlayVoice.isPlaying = false;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	// 初始化附件列表数据
	private void initAttachData() {
		// Replaces mDataArrays on the worker thread and then posts message 1, where the adapter is
		// created on the new list.
		mDataArrays = DBManager.getInstance(NoteToWorkPlan.this)
				.queryAllNoteAttaches(noteId);
		Message msg = processHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}

	// 停止声音播放
	private void stopVoice() {
		// Acts only while playing; a player that exists but is not playing is left as it is, and
		// no isPlaying flag is touched.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// 如果正在生成工作计划中
			if (uploadingProgress.getVisibility() == View.VISIBLE) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定放弃"
						+ (isGeneratedWorkPlan == 0 ? "生成" : "更新")
						+ "工作计划？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancleUpload = true;
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
				return true;
			}
			boolean isRight = true;
			if (attachList.getVisibility() == View.VISIBLE) {
				showAndHideAttach();
				isRight = false;
			}
			if (isRight) {
				// 停止声音播放
				stopVoice();
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any playback before the activity is destroyed.
		stopVoice();
		super.onDestroy();
	}
}
