package net.pelvonia.android.note;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import net.pelvonia.android.chat.ChatSoundMeter;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

/**
 * 新建或编辑一条记事（extra data为要编辑的NotesInfo；新建时可带title、content）：标题、地点、内容，
 * 锁定后不能修改。记事保存后才能加附件（NoteAttach）、录音或生成任务计划（NoteToWorkPlan），
 * 附件放在记事自己的缓存目录Notes/<记事id>/下。列表页打开本页时已关闭，返回时重新打开列表。
 */
public class NoteAdd extends BaseActivity {
	private static final int REQUEST_ATTACH = 1;
	private static final int REQUEST_WORK_PLAN = 2;

	private NotesInfo note;
	private EditText txtTitle;
	private EditText txtPlace;
	private EditText txtContent;
	private TextView txtPostDate;
	private Button btnLock;
	private Button btnAttach;
	private Button btnWorkPlan;
	private Button btnRecord;

	private ChatSoundMeter recorder = new ChatSoundMeter();
	private String recordFile;// 正在录制的文件，未录音时为null
	private long recordStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_add);
		findViewById(R.id.notes_frm).setBackgroundColor(ConfigHelper.getNotesSkinColor(this));

		note = (NotesInfo) getIntent().getSerializableExtra("data");
		if (note == null) {
			note = new NotesInfo();
			note.title = getIntent().getStringExtra("title");
			note.noteContent = getIntent().getStringExtra("content");
		}

		txtTitle = (EditText) findViewById(R.id.title_txt);
		txtPlace = (EditText) findViewById(R.id.txtPlace);
		txtContent = (EditText) findViewById(R.id.note_txt);
		txtPostDate = (TextView) findViewById(R.id.txtPostDate);
		btnLock = (Button) findViewById(R.id.lock_btn);
		btnAttach = (Button) findViewById(R.id.title_attach);
		btnWorkPlan = (Button) findViewById(R.id.iv_workplan);
		btnRecord = (Button) findViewById(R.id.btn_rcd);
		txtTitle.setText(note.title);
		txtPlace.setText(note.place);
		txtContent.setText(note.noteContent);
		txtPostDate.setText(note.postDate);
		showState();

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.title_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		btnLock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				note.locked = note.locked == 1 ? 0 : 1;
				showState();
			}
		});

		btnAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (note._id == 0) {
					Toast.makeText(NoteAdd.this, "请先保存记事后再添加附件", Toast.LENGTH_SHORT).show();
					return;
				}
				startActivityForResult(new Intent(NoteAdd.this, NoteAttach.class).putExtra("noteId", note._id),
						REQUEST_ATTACH);
			}
		});

		// 未保存的记事（id为0）由NoteToWorkPlan提示先保存
		btnWorkPlan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NoteAdd.this, NoteToWorkPlan.class);
				intent.putExtra("noteId", note._id);
				intent.putExtra("isGeneratedWorkPlan", note.isGeneratedWorkPlan);
				intent.putExtra("generatedWorkPlanId", note.isGeneratedWorkPlan == 1 ? note.generatedWorkPlanId : "0");
				intent.putExtra("checkPersons", note.generatedWorkPlanChoosePersons);
				intent.putExtra("title", txtTitle.getText().toString().trim());
				intent.putExtra("content", txtContent.getText().toString());
				startActivityForResult(intent, REQUEST_WORK_PLAN);
			}
		});

		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				record();
			}
		});
	}

	// 锁定的记事不能修改
	private void showState() {
		boolean editable = note.locked == 0;
		txtTitle.setEnabled(editable);
		txtPlace.setEnabled(editable);
		txtContent.setEnabled(editable);
		btnLock.setText(editable ? "锁定" : "解锁");
		btnAttach.setText("附件[" + note.attachCount + "]");
		btnWorkPlan.setText(note.isGeneratedWorkPlan == 1 ? "编辑任务计划" : "生成任务计划");
	}

	private void save() {
		String title = txtTitle.getText().toString().trim();
		if (title.equals("")) {
			Toast.makeText(this, "请输入记事标题", Toast.LENGTH_SHORT).show();
			return;
		}
		note.title = title;
		note.place = txtPlace.getText().toString().trim();
		note.noteContent = txtContent.getText().toString();
		note.modifyDate = ToolHelper.dateFormater3.get().format(new Date());
		DBManager db = DBManager.getInstance(this);
		if (note._id == 0) {
			note.postDate = note.modifyDate;
			// 不限使用次数（列表只列出次数不为0的记事）
			note.useTimes = -1;
			note.useCount = -1;
			note._id = (int) db.addNotes(note);
			txtPostDate.setText(note.postDate);
		} else {
			db.updateNotes(note);
		}
		new File(attachDir()).mkdirs();
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
	}

	private String attachDir() {
		return ToolHelper.getAppCacheDirectoryPath(this) + "/Notes/" + note._id + "/";
	}

	// 第一次点击开始录音，再次点击结束并存为记事的附件
	private void record() {
		if (note._id == 0) {
			Toast.makeText(this, "请先保存记事后再录音", Toast.LENGTH_SHORT).show();
			return;
		}
		if (recordFile == null) {
			recordFile = attachDir() + ToolHelper.dateFormater8.get().format(new Date()) + ".ogg";
			recorder.start(recordFile);
			recordStart = System.currentTimeMillis();
			btnRecord.setText("停止录音");
			return;
		}
		recorder.stop();
		File file = new File(recordFile);
		NotesAttachInfo info = new NotesAttachInfo();
		info.noteId = note._id;
		info.fileName = file.getName();
		info.fileUrl = recordFile;
		info.fileSize = FileSizeUtil.getFileSize(file);
		info.timeDuration = Math.max(1, (System.currentTimeMillis() - recordStart + 500) / 1000) + "\"";
		info.fileExtension = "ogg";
		info.addDate = ToolHelper.dateFormater3.get().format(new Date());
		DBManager.getInstance(this).addNotesAttach(info);
		recordFile = null;
		btnRecord.setText("录音");
		note.attachCount++;
		showState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 附件数、生成的任务计划由附件页和生成页写入数据库，从库里重新读出
		for (NotesInfo saved : DBManager.getInstance(this).getNotesData(true, "#all")) {
			if (saved._id == note._id && note._id != 0) {
				note = saved;
				if (requestCode == REQUEST_WORK_PLAN && resultCode == RESULT_OK) {
					txtTitle.setText(note.title);
					txtContent.setText(note.noteContent);
				}
			}
		}
		showState();
	}

	@Override
	public void onBackPressed() {
		recorder.stop();
		startActivity(new Intent(this, NoteMainPage.class));
		finish();
	}
}
