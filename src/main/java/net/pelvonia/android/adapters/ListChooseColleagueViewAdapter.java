/*
 * Adapts a list of colleague entries into a ListView of up to three row kinds: public-message
 * rows, collapsible group headers and individual colleague rows, picked by each item's display
 * mode. getView inflates or reuses a row, caches its child views in a holder stored as the view
 * tag, binds the item's name, avatar, expand state and check state, then attaches click listeners.
 * Clicks update the item and are forwarded to the host Activity passed as the context, cast to a
 * class chosen by useType. The item list is held by reference and its checked and shown flags are
 * read and written by both this adapter and the host.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.audit.ChooseSendWorkPerson;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

/**
 * 联系人列表数据适配器
 */
public class ListChooseColleagueViewAdapter extends BaseAdapter {

	/**
	 * Selects which host Activity receives selection and expand callbacks; the context given to
	 * the constructor must be that class, or the cast fails with a ClassCastException when a row
	 * is clicked.
	 */
	public interface IUseType{
		public final static int IUT_TEAM=0;
		public final static int IUT_PLAN=1;
		public final static int IUT_WORK=2;
		public final static int IUT_SINGLE=3;
	}
	
	private static final String TAG = "ListChooseColleagueViewAdapter";
	/**
	 * Backing list, stored by reference, so items whose flags the host changes show up on the next
	 * redraw.
	 */
	private List<ColleagueListItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	//适配器的使用类型(0:团队组织结构,1:计划工作中的联系人选择,2:工作流程的下一环节人员选择,3:重新发送给联系人)
	private int useType;
	/** 是否选择必须人员  1为必须 */
	private int  isMust;
	/** 审批类型  0:请假, 1:出差 */
	private String  promotType;

	/**
	 * promotType is only read with equals when isMust is 1 and a guarded row is clicked, so in
	 * that case it must be non-null.
	 */
	public ListChooseColleagueViewAdapter( Context ctx, List<ColleagueListItem> coll, int useType, int isMust, String promotType){
		this.ctx=ctx;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(ctx);
		this.useType = useType;
		this.isMust = isMust;
		this.promotType = promotType;
	}

	/**
	 * Three layouts match display modes 0, 1 and 2; every item's getDisplayMode must return a
	 * value in that range, because ListView requires view types below this count.
	 */
	public int getViewTypeCount() {
		return 3;
	}

	public int getCount() {
		return coll.size();
	}

	public ColleagueListItem getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * 以位置作为ID返回
	 */
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is reordered or items are
		// inserted.
		return position;
	}
	
	/*
	 * 根据ID找到数据集中的ColleagueListItem对象
	 */
	public ColleagueListItem getItemByUserId(String userId){
		// Linear scan that returns the first item with a matching id; items with a null id are
		// skipped, and null is returned when nothing matches or userId is null.
		Iterator<ColleagueListItem> iterColleagues = coll.iterator();
        while( iterColleagues.hasNext()) {
        	ColleagueListItem cli = iterColleagues.next();
        	
		    if(null!=cli.getUserId() && cli.getUserId().equals(userId)){
		    	return cli;
		    }
        }
        return null;
	}
	
	/**
	 * Refreshes the avatar of an already drawn colleague row once its image file is available. The
	 * shown name is compared first, so a recycled row now bound to another colleague keeps its
	 * picture; two colleagues with the same name would both pass. Any failure, including a tag
	 * holding a different holder type, is printed and ignored.
	 */
	public void updateItemHead(View  convertView,ColleagueListItem colleagueListItem){
		try{
			ViewHolder viewHolder =(ViewHolder)convertView.getTag();
			if(viewHolder!=null){
				if(viewHolder.name.getText().equals(colleagueListItem.getName())){	
					//判断该View联系人名称是否和所要更新的联系人名称相等，若不相等，则不进行加载头像。						
					//读取本地头像
					viewHolder.pic.setImageBitmap(null);
					// Decodes the local file, scales it to 75 by 75 and rounds the corners with
					// radius 10.
					viewHolder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(colleagueListItem.getLocaHeadFile()),75f,75f) , 10));					
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
	}
	@Override
	public int getItemViewType(int position) {
		return coll.get(position).getDisplayMode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = this.getItemViewType(position);
		ColleagueListItem colleagueListItem = coll.get(position);
		ViewHolder holder = null;		
		ViewHolderGroupName groupNameHolder = null;
		ViewHolderPublicMessage publicMessageHolder = null;
		
		//创建convertView
		if (convertView == null) {
			// The item records its current row index in both branches, so the host can find where
			// it is drawn.
			colleagueListItem.setListViewPosition(position);
			// A new row is inflated for its type and its child views are cached in a holder tag,
			// so recycled rows skip findViewById.
			switch(type){				
				case 0://公共消息
					publicMessageHolder = new ViewHolderPublicMessage();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_publicmessage, parent,false);
					publicMessageHolder.llCommon=(TextView) convertView.findViewById(R.id.ll_common);
					publicMessageHolder.rl_PublicMessageItem = (RelativeLayout) convertView.findViewById(R.id.rl_PublicMessageItem);
					publicMessageHolder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
					publicMessageHolder.name = (TextView) convertView.findViewById(R.id.name);	
					publicMessageHolder.createuser = (TextView) convertView.findViewById(R.id.tv_createuser);
					publicMessageHolder.choose = (CheckBox)convertView.findViewById(R.id.cb_choose);	
					convertView.setTag(publicMessageHolder);
					break;
				case 1://组名
					groupNameHolder = new ViewHolderGroupName();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);					
					groupNameHolder.rlDivider=(RelativeLayout)convertView.findViewById(R.id.rl_divider);
					groupNameHolder.showAndHideImage= (ImageView)convertView.findViewById(R.id.iv_showAndHideContent);
					groupNameHolder.groupName = (TextView) convertView.findViewById(R.id.tv_groupName);					
					groupNameHolder.hideDivider = (TextView) convertView.findViewById(R.id.ll_hideDivider);
					groupNameHolder.chooseAll = (CheckBox)convertView.findViewById(R.id.cb_chooseAll);					
					convertView.setTag(groupNameHolder);
					break;
				case 2://同事详细信息
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_choose_colleague, parent,false);
					holder.llColleague=(TextView) convertView.findViewById(R.id.ll_colleague);
					holder.rl_ColleagueItem = (RelativeLayout) convertView.findViewById(R.id.rl_ColleagueItem);
					holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
					holder.choose = (CheckBox)convertView.findViewById(R.id.cb_choose);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.post = (TextView) convertView.findViewById(R.id.tv_userpost);
					convertView.setTag(holder);
					break;			
			}			
		} else {
			colleagueListItem.setListViewPosition(position);
			// ListView only hands back a convertView of the same view type, so the tag cast here
			// matches the case.
			switch (type) {				
				case 0:
					publicMessageHolder = (ViewHolderPublicMessage) convertView.getTag();					
					break;
				case 1:
					groupNameHolder = (ViewHolderGroupName) convertView.getTag();
					break;
				case 2:
					holder = (ViewHolder) convertView.getTag();
					break;				
			}
		}
		
		//处理convertView内的组件
		switch (type) {
		case 0:
			// The creator line is reset to GONE first because a recycled row may still show the
			// previous item's creator.
			publicMessageHolder.createuser.setVisibility(View.GONE);
			// The item's userId must parse as an int, or NumberFormatException is thrown. The id
			// picks the icon: equal to the public message id gives the app icon, below the team
			// message start id gives the friends icon, and anything else gives the group icon plus
			// the creator's name.
			if(Integer.parseInt(colleagueListItem.getUserId())==Integer.parseInt(ctx.getString(R.string.app_public_message_id))){
				//改变每个view中特定的组件
				publicMessageHolder.pic.setImageResource(0);
				publicMessageHolder.pic.setImageResource(R.drawable.icon);	
				
			}else if(Integer.parseInt(colleagueListItem.getUserId())<Integer.parseInt(ctx.getString(R.string.app_team_message_start_id))){				
				//改变每个view中特定的组件
				publicMessageHolder.pic.setImageResource(0);
				publicMessageHolder.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
			}else{				
				//显示创建人
				publicMessageHolder.createuser.setVisibility(View.VISIBLE);
				publicMessageHolder.createuser.setText("创建人："+colleagueListItem.getCreateGroupUser());
				//改变每个view中特定的组件
				publicMessageHolder.pic.setImageResource(0);
				publicMessageHolder.pic.setImageResource(R.drawable.find_more_friend_near_icon);
			}
			publicMessageHolder.name.setText(colleagueListItem.getName());
			//根据是否展开显示或隐藏该项
			publicMessageHolder.llCommon.setVisibility(View.GONE);
			publicMessageHolder.rl_PublicMessageItem.setVisibility(View.GONE);
			if (colleagueListItem.getIsShow()) {
				//显示展开部分
				publicMessageHolder.llCommon.setVisibility(View.VISIBLE);
				publicMessageHolder.rl_PublicMessageItem.setVisibility(View.VISIBLE);
			}			
			// Single mode has no checkbox; every other mode shows it and copies the item's checked
			// flag.
			if(useType!=IUseType.IUT_SINGLE){			
				publicMessageHolder.choose.setChecked(colleagueListItem.getIsChecked());
				publicMessageHolder.choose.setVisibility(View.VISIBLE);
			}else{
				publicMessageHolder.choose.setVisibility(View.GONE);
			}
			
			break;
		case 1:
			groupNameHolder.groupName.setText(colleagueListItem.getGroupName());
			// The down arrow and visible divider are the collapsed defaults, set on every bind and
			// flipped below when the group is expanded.
			groupNameHolder.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_down_submenu));
			//显示group名,spinner中的隐藏显示图片，以及选择图片，以及隐藏线视具体情况而定
			groupNameHolder.hideDivider.setVisibility(View.VISIBLE);
			
			if(useType!=IUseType.IUT_SINGLE){
				groupNameHolder.chooseAll.setVisibility(View.VISIBLE);
				groupNameHolder.chooseAll.setChecked(colleagueListItem.getIsChecked());
			}else{
				// Without a select-all box in single mode, the group name is pinned to the left
				// and centred in the row.
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT
			            );
	        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	params.addRule(RelativeLayout.CENTER_IN_PARENT); 
	        	groupNameHolder.groupName.setLayoutParams(params); 
			}
			
			//判断是显示spinner中的图片向上或者向下
			if (colleagueListItem.getIsShow()) {
				groupNameHolder.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_up_submenu));
				groupNameHolder.hideDivider.setVisibility(View.GONE);
			}			
			break;		
		case 2:
			//判断是是否加载到本地头像
			File file_Head = new File(colleagueListItem.getLocaHeadFile());
			if(!file_Head.exists()){//如果不存在
				//改变每个view中特定的组件
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			}else{				
				// If decoding or scaling throws, the default avatar is used instead.
				try{
					//读取本地头像
					holder.pic.setImageBitmap(null);
					holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(colleagueListItem.getLocaHeadFile()), 75f, 75f) , 10));					
				}catch(Exception ex){
					ex.printStackTrace();
					holder.pic.setImageResource(0);
					holder.pic.setImageResource(R.drawable.defaulthead);					
				}
			}						
			//显示用户名称以及职位			
			holder.name.setText(colleagueListItem.getName());
			holder.post.setText(colleagueListItem.getPost());
			//重新发送给联系人的时候，不需要显示最后的单选
			if(useType!=IUseType.IUT_SINGLE){			
				holder.choose.setChecked(colleagueListItem.getIsChecked());
			}else{
				holder.choose.setVisibility(View.GONE);
			}
			
			//根据是否展开显示或隐藏该项
			holder.llColleague.setVisibility(View.GONE);
			holder.rl_ColleagueItem.setVisibility(View.GONE);
			if (colleagueListItem.getIsShow()) {
				holder.llColleague.setVisibility(View.VISIBLE);
				holder.rl_ColleagueItem.setVisibility(View.VISIBLE);
			}			
			break;		
		}	

		//绑定数据操作
		switch(type){
			case 0:
				
				final ViewHolderPublicMessage finalViewHolderPublicMessage = publicMessageHolder;
				// The listener is replaced on every bind so it captures this item and not the one
				// a recycled row showed before.
				publicMessageHolder.rl_PublicMessageItem.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						// Toggles the box, mirrors the new state onto the item, then tells the
						// host.
						finalViewHolderPublicMessage.choose.toggle();
						colleagueListItem.setIsChecked(finalViewHolderPublicMessage.choose.isChecked());
						setChoosedColleague(useType,colleagueListItem,finalViewHolderPublicMessage.choose);					
					}					
				});
				break;
			case 1:
				groupNameHolder.rlDivider.setOnClickListener(new OnClickListener(){		             
					@Override
					public void onClick(View arg0) {						
						// Expanding or collapsing is done by the host Activity, which changes the
						// items' isShow flags.
						showAndHideGroup(colleagueListItem);	
					}				
				});				
				final ViewHolderGroupName finalViewHolderGroupName = groupNameHolder;
				groupNameHolder.chooseAll.setOnClickListener(new OnClickListener(){		             
					@Override
					public void onClick(View arg0) {						
						
						// Select-all is routed by useType; IUT_SINGLE has no case here, and its
						// select-all box is never shown.
						switch (useType) {
							case IUseType.IUT_TEAM:
								((ColleagueInfoList)ctx).chooseAllSubColleague(colleagueListItem);
								break;
							case IUseType.IUT_PLAN:
								// 审批人必须包括董事长，不能取消选择
								if (ListChooseColleagueViewAdapter.this.isMust == 1 && colleagueListItem.getUserId().equals("14")) {
									finalViewHolderGroupName.chooseAll.setChecked(true);
									int promotDay = 2;
									String promotName = "未明确类型";
									if (ListChooseColleagueViewAdapter.this.promotType.equals("0")) {
										promotName = "请假";
									} else if (ListChooseColleagueViewAdapter.this.promotType.equals("1")) {
										promotName = "出差";
									}
									Toast.makeText(ctx, "大于"+ promotDay +"天的" + promotName + "，审批人必须包括董事长", Toast.LENGTH_SHORT).show();
								} else {
									((ChoosePersonOrGroup)ctx).chooseAllSubColleague(colleagueListItem);
								}
								break;
							case IUseType.IUT_WORK:
								((ChooseSendWorkPerson)ctx).chooseAllSubColleague(colleagueListItem);
								break;
						}
					}				
				});				
				break;
			case 2:				
				final ViewHolder finalViewHolder = holder;
				holder.rl_ColleagueItem.setOnClickListener(new OnClickListener(){		             
					@Override
					public void onClick(View arg0) {
						// 审批人必须包括董事长，不能取消选择
						if (ListChooseColleagueViewAdapter.this.isMust == 1 && colleagueListItem.getUserId().equals("3")) {
							int promotDay = 2;
							String promotName = "未明确类型";
							if (ListChooseColleagueViewAdapter.this.promotType.equals("0")) {
								promotName = "请假";
							} else if (ListChooseColleagueViewAdapter.this.promotType.equals("1")) {
								promotName = "出差";
							}
							Toast.makeText(ctx, "大于"+ promotDay +"天的" + promotName + "，审批人必须包括董事长", Toast.LENGTH_SHORT).show();
							finalViewHolder.choose.setChecked(true);
						} else {
							// Otherwise the click toggles the box, stores the result on the item
							// and forwards it to the host.
							finalViewHolder.choose.toggle();
							colleagueListItem.setIsChecked(finalViewHolder.choose.isChecked());
							setChoosedColleague(useType,colleagueListItem,finalViewHolder.choose);	
						}
					}				
				});
				break;
		}		
		return convertView;
	}

	/**
	 * 设置被选择的联系人
	 * @param useType
	 * @param colleagueListItem
	 * @param choose
	 */
	private void setChoosedColleague(int useType,ColleagueListItem colleagueListItem, CheckBox choose){		
		// Forwards a changed selection to the host class chosen by useType; single mode calls the
		// resend method without the checked state, since its rows have no checkbox.
		switch(useType){			
			case IUseType.IUT_TEAM:
				((ColleagueInfoList)ctx).chooseColleague(colleagueListItem,choose.isChecked());
				break;
			case IUseType.IUT_PLAN:
				((ChoosePersonOrGroup)ctx).chooseColleague(colleagueListItem,choose.isChecked());
				break;
			case IUseType.IUT_WORK:
				((ChooseSendWorkPerson)ctx).chooseColleague(colleagueListItem,choose.isChecked());
				break;
			case IUseType.IUT_SINGLE:
				((ColleagueInfoList)ctx).chooseResendColleague(colleagueListItem);
				break;
		}	
	}

	
	/**
	 * 展开和隐藏二级目录
	 * @param itemShowAndHide
	 */
	private void showAndHideGroup(ColleagueListItem itemShowAndHide){
		// Team and single modes both forward to the same host class, while plan and work modes use
		// their own Activities.
		switch(useType){			
			case IUseType.IUT_TEAM:
				((ColleagueInfoList)ctx).showAndHideGroup(itemShowAndHide);
				break;
			case IUseType.IUT_PLAN:
				((ChoosePersonOrGroup)ctx).showAndHideGroup(itemShowAndHide);
				break;
			case IUseType.IUT_WORK:
				((ChooseSendWorkPerson)ctx).showAndHideGroup(itemShowAndHide);
				break;
			case IUseType.IUT_SINGLE:
				((ColleagueInfoList)ctx).showAndHideGroup(itemShowAndHide);
				break;
		}	
	}
	/**
	 * 二级目录UI
	 *
	 */
	static class ViewHolderGroupName {		
		RelativeLayout rlDivider;
		TextView groupName;
        ImageView showAndHideImage; 
        TextView hideDivider;
        CheckBox chooseAll;      
	}
	
	/**
	 * Holds the cached child views of a public-message row; pic, name and choose share their view
	 * ids with the colleague row layout.
	 */
	static class ViewHolderPublicMessage {		
		TextView llCommon;
		RelativeLayout rl_PublicMessageItem;
		ImageView pic;
		TextView name;	
		TextView createuser;
		CheckBox choose;
	}
	
	/**
	 * 具体联系人UI
	 *
	 */
	static class ViewHolder {		
		/**
		 * llColleague and rl_ColleagueItem are shown and hidden together to expand or collapse the
		 * row.
		 */
		TextView llColleague;
		RelativeLayout rl_ColleagueItem;
		ImageView pic;
		TextView name;
        TextView post;
        CheckBox choose;    
	}  
}
