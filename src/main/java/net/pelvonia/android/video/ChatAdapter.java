package net.pelvonia.android.video;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import net.pelvonia.oa.R;

/**
 * 视频通话中文字消息列表的适配器：每行显示发送人、内容和时间
 */
public class ChatAdapter extends BaseAdapter {
	private final Activity context;
	private final LinkedList<ChatMessage> messages;

	public ChatAdapter(Activity context, LinkedList<ChatMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	public void addMessage(ChatMessage message) {
		messages.add(message);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.video_chat_message_row, parent, false);
		}
		ChatMessage message = messages.get(position);
		((TextView) convertView.findViewById(R.id.chat_user)).setText(message.getSender());
		((TextView) convertView.findViewById(R.id.chat_message)).setText(message.getMessage());
		((TextView) convertView.findViewById(R.id.chat_timestamp)).setText(
				new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(message.getTimeStamp())));
		return convertView;
	}
}
