/*
 * Feeds a ListView that mixes group-name header rows with selectable colleague rows, and leaves
 * the hosting MultiChooseApprovalPerson activity to decide whether a colleague may be chosen. Each
 * item's display mode selects the row kind: mode 1 inflates a header showing the group name, and
 * mode 2 inflates a colleague row with head image, name, post and checkbox. Tapping a colleague
 * row first asks the activity's chooseJudge. Only if it agrees does the row toggle the checkbox,
 * copy the new state into the item and report it through chooseColleague. updateItemHead lets
 * callers redraw the head image of a row that is on screen.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.overseas.MultiChooseApprovalPerson;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ListMultiChooseApprovalPersonDataViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListMultiChooseApprovalPersonDataViewAdapter";
	private List<ColleagueListItem> coll;

	private LayoutInflater mInflater;
	private Context ctx;
	private int useType;
	
	public static interface IUseType{
		public final static int IUT_TEAM = 0;      //组织结构
		public final static int IUT_PLAN = 1;      //计划
		public final static int IUT_O = 2;         //其他（备用）
	}

	public ListMultiChooseApprovalPersonDataViewAdapter(Context context,
			List<ColleagueListItem> items,int useType)
	{
		ctx = context;
		coll = items;
		mInflater = LayoutInflater.from(context);
		
		this.useType = useType;
	}

	@Override
	public int getCount()
	{
		return coll.size();
	}

	@Override
	public ColleagueListItem getItem(int position)
	{
		return coll.get(position);
	}
	
	/**
	 * Linear scan for the first item whose user id equals userId. Items with a null user id are
	 * skipped, and null is returned when nothing matches.
	 */
	public ColleagueListItem getItemByUserId(String userId)
	{
		for(ColleagueListItem entity : coll)
		{
			if(entity.getUserId() != null)
			{
				if(entity.getUserId().equals(userId))
					return entity;
			}
		}
		
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	//更新头像
	public void updateItemHead(View view, ColleagueListItem entity)
	{
		ViewHolder holder = null;
		try
		{
			holder = (ViewHolder)view.getTag();
			
			// The name check confirms that the recycled row still shows this entity before its
			// image is replaced; otherwise the call changes nothing.
			if((holder != null) && (holder.name.getText().equals(entity.getName())))
			{
				// The old image is cleared first, so if decoding or scaling throws, the row is
				// given the default head image.
				holder.pic.setImageBitmap(null);
				Bitmap bit = BitmapFactory.decodeFile(entity.getLocaHeadFile());
				bit = ToolHelper.zoomImg(bit, 75.0f, 75.0f);
				bit = ToolHelper.toRoundCorner(bit, 10);
				holder.pic.setImageBitmap(bit);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (holder != null)
			{
				holder.pic.setImageResource(R.drawable.defaulthead);
			}
		}
	}
	
	@Override
	public int getViewTypeCount()
	{
		// ListView keeps one recycle pool per view type and requires getItemViewType to return a
		// value from 0 to 2, so every display mode must lie in that range.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Because the display mode is the view type, a header row is never handed back for a
		// colleague position. This keeps the tag casts in getView matching the holder type.
		return coll.get(position).getDisplayMode();
	}

	// display mode 1: group name row, 2: colleague data row
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final ViewHolderGroupName holderGroupName;
		ViewHolder holder ;
		final ColleagueListItem entity = coll.get(position);
		int displayMode = entity.getDisplayMode();

		if (view == null)
		{
			// The item records the position it was last drawn at, and the same happens in the
			// recycled-view branch.
			entity.setListViewPosition(position);
			
			if(displayMode == 1)
			{
				holder = null;
				holderGroupName = new ViewHolderGroupName();
				view = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);
				holderGroupName.groupName = (TextView) view.findViewById(R.id.tv_groupName);
				view.setTag(holderGroupName);
			}
			else if(displayMode == 2)
			{
				holderGroupName = null;
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.colleague_info_list_item_mchoose_approval_person, parent, false);
				holder.rl_ColleagueItem = (RelativeLayout) view.findViewById(R.id.rl_ColleagueItem);
				holder.pic = (ImageView) view.findViewById(R.id.iv_head);
				holder.choose = (CheckBox) view.findViewById(R.id.cb_choose);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.post = (TextView) view.findViewById(R.id.tv_userpost);						
				view.setTag(holder);
			}
			else
			{
				// Any display mode other than 1 or 2 gets no holder, and nothing is bound for it
				// below.
				holder = null;
				holderGroupName = null;
			}
		}
		else
		{
			entity.setListViewPosition(position);
			
			if(displayMode == 1)
			{
				holder = null;
				holderGroupName = (ViewHolderGroupName)view.getTag();
			}
			else if(displayMode == 2)
			{
				holderGroupName = null;
				holder = (ViewHolder) view.getTag();
			}
			else
			{
				holder = null;
				holderGroupName = null;
			}
		}
	

		if(displayMode == 1)
		{
			// Header rows carry only the group name and get no click listener.
			holderGroupName.groupName.setText(entity.getGroupName());
		}
		else if(displayMode == 2)
		{
			//文件不存在,放默认头像
			if (!(new File(entity.getLocaHeadFile()).exists()))
			{
				// getLocaHeadFile must return a non-null path, because new File throws on null. A
				// missing file falls back to the default head image.
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			}
			//文件存在,载入本地图片
			else
			{
				try
				{
					holder.pic.setImageBitmap(null);
					// The file is decoded, scaled to 75 by 75, then given corners of radius 10. A
					// failure at any step lands in the catch, which sets the default head.
					Bitmap bit = BitmapFactory.decodeFile(entity.getLocaHeadFile());
					bit = ToolHelper.zoomImg(bit, 75.0f, 75.0f);
					bit = ToolHelper.toRoundCorner(bit, 10);
					holder.pic.setImageBitmap(bit);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					holder.pic.setImageResource(0);
					holder.pic.setImageResource(R.drawable.defaulthead);					
				}
			}
			
			holder.name.setText(entity.getName());
			holder.post.setText(entity.getPost());
			// The checkbox is driven from the item's stored flag, so a recycled row never keeps
			// the previous item's tick.
			holder.choose.setChecked(entity.getIsChecked());
		}
		
		// The click listener is replaced on every bind, so it always captures this position's
		// entity and holder rather than those of an earlier item.
		final ViewHolder finalViewHolder = holder;
		if(displayMode == 2)
		{
			finalViewHolder.rl_ColleagueItem.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// ctx must be a MultiChooseApprovalPerson, or this cast throws
					// ClassCastException. When chooseJudge refuses, both the checkbox and the item
					// stay unchanged.
					if(((MultiChooseApprovalPerson)ctx).chooseJudge(entity))
					{
						finalViewHolder.choose.toggle();
						// The item's flag is updated before chooseColleague runs, so the activity
						// already sees the new state.
						entity.setIsChecked(finalViewHolder.choose.isChecked());
						((MultiChooseApprovalPerson)ctx).chooseColleague(entity, finalViewHolder.choose.isChecked());
					}
				}
			});
		}
		
		return view;
	}
	
	static class ViewHolderGroupName
	{
		TextView groupName;
	}
	
	/**
	 * Views of a colleague row; rl_ColleagueItem is the area that receives the tap.
	 */
	static class ViewHolder
	{
		RelativeLayout rl_ColleagueItem;
		ImageView pic;
		CheckBox choose;
		TextView name;
		TextView post;
	}
}
