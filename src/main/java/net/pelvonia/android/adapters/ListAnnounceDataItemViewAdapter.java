/*
 * Shows announcement rows with a title, a source or category line, and a start time. The title
 * colour comes from the item's color field. Lookups and read-marking work on the list passed to
 * the constructor, which the parent ArrayAdapter also reads. The single-argument updateItemRead
 * only changes the data, so a row shows it the next time getView binds it. The two-argument form
 * also recolours a live row.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.work.announce.AnnounceListItem;
import net.pelvonia.oa.R;

public class ListAnnounceDataItemViewAdapter extends ArrayAdapter<AnnounceListItem> {

	private List<AnnounceListItem> coll;

	public ListAnnounceDataItemViewAdapter(Context context, int resource,
			List<AnnounceListItem> _coll) {
		super(context, resource, _coll);
		this.coll = _coll;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnounceListItem announceItem = getItem(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.menu3_announce_list_data_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
			holder.catName = (TextView) convertView.findViewById(R.id.tv_catName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(announceItem.title);
		// A non-empty groupName wins. With a null or empty one the row falls back to the category
		// label.
		if(announceItem.groupName == null || announceItem.groupName.isEmpty())
			holder.catName.setText("类别："+announceItem.catName);
		else
			holder.catName.setText("来自："+announceItem.groupName);
		
		holder.lastTime.setText(announceItem.startTime);
		// toUpperCase makes the match case-insensitive, so "red" and "Red" both give opaque red.
		// Any other value gives opaque black.
		if(announceItem.color.toUpperCase().equals("RED"))
			holder.title.setTextColor(0xffff0000);
		else if(announceItem.color.toUpperCase().equals("BLUE"))
			holder.title.setTextColor(0xff0000ff);
		else 
			holder.title.setTextColor(0xff000000);
		
		return convertView;
	}
	
	/**
	 * Overload of getItem that scans for the first item whose id equals the argument, or returns
	 * null.
	 */
	public AnnounceListItem getItem(String id){
		for(AnnounceListItem ai :coll){
			if(ai.id.equals(id)){
				return ai;
			}
		}
		return null;
	}

	/**
	 * The row is recoloured only when its shown title matches the item's title, which keeps a row
	 * recycled for another item unchanged. The item is marked as well, so later binds stay black.
	 */
	public void updateItemRead(View convertView,AnnounceListItem item) {

		try {
			ViewHolder holder = (ViewHolder) (convertView.getTag());
			if (holder != null) {
				if (holder.title.getText().equals(item.title)) {
					
					item.color = "BLACK";
					holder.title.setTextColor(0xff000000);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateItemRead(String announceId) {

		// Items with a null id are skipped. The loop stops at the first match, so duplicate ids
		// after it stay unchanged.
		for(AnnounceListItem item: coll){
			if(item.id!=null && item.id.equals(announceId))
			{
				item.color = "BLACK";
				break;
			}
		}
	}

	class ViewHolder {
		TextView title, lastUser, lastTime,catName;
	}
}
