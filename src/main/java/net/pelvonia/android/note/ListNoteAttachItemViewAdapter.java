package net.pelvonia.android.note;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.oa.R;

/**
 * 记事附件列表：序号、文件名（录音带时长，播放中的标出）、大小和添加时间。
 * 可选时（生成任务计划）每行带复选框，勾选结果记在附件的isChecked上并刷新已选状态；
 * 已上传到任务计划的附件不能再选。
 */
public class ListNoteAttachItemViewAdapter extends BaseAdapter {
	private static final List<String> IMAGE_TYPES = Arrays.asList("png", "gif", "jpg", "jpeg", "bmp");
	private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "wav", "ogg", "wma", "mid", "ape", "m3u",
			"m4a", "aac", "mpga", "amr");

	private Activity activity;
	private ArrayList<NotesAttachInfo> items;
	private boolean canChoose;
	private LayoutInflater mInflater;

	public ListNoteAttachItemViewAdapter(Activity activity, ArrayList<NotesAttachInfo> items, boolean canChoose) {
		this.activity = activity;
		this.items = items;
		this.canChoose = canChoose;
		this.mInflater = LayoutInflater.from(activity);
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView time;
		CheckBox choose;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public NotesAttachInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.note_attach_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_doc);
			holder.name = (TextView) convertView.findViewById(R.id.tv_content);
			holder.size = (TextView) convertView.findViewById(R.id.fileSize);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.choose = (CheckBox) convertView.findViewById(R.id.cb_choose);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final NotesAttachInfo entity = items.get(position);
		holder.icon.setImageResource(IMAGE_TYPES.contains(entity.fileExtension) ? R.drawable.image2
				: AUDIO_TYPES.contains(entity.fileExtension) ? R.drawable.audio : R.drawable.file);
		StringBuilder name = new StringBuilder("（" + entity.countIndex + "）" + entity.fileName);
		if (!TextUtils.isEmpty(entity.timeDuration)) {
			name.append(" ").append(entity.timeDuration);
		}
		if (entity.isPlaying) {
			name.append("（播放中）");
		}
		if (canChoose && entity.isUploadedToWorkPlan == 1) {
			name.append("（已上传）");
		}
		holder.name.setText(name.toString());
		holder.size.setText("[" + entity.fileSizeString + "]");
		holder.time.setText(entity.addDate);

		holder.choose.setVisibility(canChoose ? View.VISIBLE : View.GONE);
		// 复用的行先去掉旧监听，再按本附件设置
		holder.choose.setOnCheckedChangeListener(null);
		holder.choose.setChecked(entity.isChecked);
		holder.choose.setEnabled(entity.isUploadedToWorkPlan == 0);
		holder.choose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				entity.isChecked = isChecked;
				((NoteToWorkPlan) activity).renderChooseFileState();
			}
		});
		return convertView;
	}
}
