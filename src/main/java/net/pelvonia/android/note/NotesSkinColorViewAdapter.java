/*
 * Feeds the skin menu grid: one cell per NotesSkins name, with its label drawn in the matching
 * NotesSkins color and a ViewHolder cached in each recycled cell.
 */
package net.pelvonia.android.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.pelvonia.oa.R;

public class NotesSkinColorViewAdapter extends BaseAdapter {
	private static final String TAG = "NotesSkinColorViewAdapter";
	
	private LayoutInflater mInflater;
	private Context ctx = null;

	public NotesSkinColorViewAdapter(Context context) {
		this.ctx = context;
		this.mInflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		TextView name;
	}

	@Override
	public String getItem(int position) {
		return NotesSkins.names[position];
	}


	@Override
	public int getCount() {
		// The size comes from names, while colors is read at the same position, so both arrays
		// must keep the same length and order.
		return NotesSkins.names.length;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; NoteMainPage's click handler indexes NotesSkins.colors
		// with the position directly.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.note_skin_menu_item,parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.item_txt);		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(NotesSkins.names[position]);	
		holder.name.setTextColor(ctx.getResources().getColor(NotesSkins.colors[position]));
		return convertView;
	}
}
