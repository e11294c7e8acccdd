/*
 * Lists the members of a chat group, each with a head picture and a name, and reuses views through
 * the ViewHolder tag. A missing head file shows defaulthead. An existing one is decoded and passed
 * to zoomImg with 75 by 75, without the rounded corners the colleague list adds, and any exception
 * there also falls back to defaulthead.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ListGroupPersonViewAdapter extends BaseAdapter
{
	private static final String TAG = ListGroupPersonViewAdapter.class.getSimpleName();

	private List<GroupPersonItem> coll;

	private LayoutInflater mInflater;
	private Context ctx;

	static class ViewHolder
	{
		
		ImageView	pic;	
		TextView	name;    
	}


	public ListGroupPersonViewAdapter(Context ctx, List<GroupPersonItem> coll)
	{
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}

	public int getCount()
	{
		return coll.size();
	}

	public GroupPersonItem getItem(int position)
	{
		return coll.get(position);
	}

	/**
	 * The position doubles as the item id, so ids change when the list changes.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final GroupPersonItem  entity = coll.get(position);
		ViewHolder holder = null;        //联系人holder

		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chat_group_user_details_item, parent, false);

			holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Checked on every bind, because a recycled view still holds the previous member's picture
		// and each branch sets the picture anew.
		if (!new File(entity.getLocaHeadFile()).exists())
		{
			holder.pic.setImageResource(0);
			holder.pic.setImageResource(R.drawable.defaulthead);
		}
		else
		{
			try
			{
				holder.pic.setImageBitmap(null);
				holder.pic.setImageBitmap(ToolHelper.zoomImg(BitmapFactory
						.decodeFile(entity.getLocaHeadFile()),75,75));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			}
		}
		holder.name.setText(entity.getName());
		
		return convertView;
	}
}
