/*
 * Feeds a ListView with a flat list of ColleagueListItem rows, where each item's display mode
 * picks one of three layouts: 0 for a public, system or discussion-group message entry, 1 for a
 * collapsible group header and 2 for a colleague. getView inflates or recycles a view for that
 * mode, binds it from the item, then attaches click handlers. Those handlers write the chosen
 * contact into the static CurrentChatToUser before opening chat, or they dial, send SMS or show
 * location screens. Each row's visibility follows the item's isShow flag, and group header clicks
 * go back to the Context as an AppMainFrame. updateItemHead lets a caller redraw the head picture
 * on a row that is already bound.
 */
package net.pelvonia.android.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.main.ViewUserLocation;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

public class ListColleagueDataViewAdapter extends BaseAdapter
{
	private static final String TAG = ListColleagueDataViewAdapter.class.getSimpleName();
	
	/**
	 * Backing list, kept as passed in; positions index it directly and nothing here copies or
	 * sorts it.
	 */
	private List<ColleagueListItem> coll;

	private LayoutInflater mInflater;
	private Context ctx;

	/**
	 * Holder for mode 2 colleague rows, stored as the view tag so a recycled view can skip
	 * findViewById.
	 */
	static class ViewHolder
	{
		TextView			llColleague;
		RelativeLayout 	rl_ColleagueItem;
		ImageView	pic;	
		TextView	name;
		TextView    post;

		ImageView	phone;	
		ImageView	sms;
		
		ImageView	location;	
	}
	
	static class ViewHolderGroupName
	{
		RelativeLayout rlDivider;
		ImageView	showAndHideImage;
		TextView   groupName;
		TextView   hideDivider;
	}
	
	/**
	 * Holder for mode 0 message rows; createuser is shown only for discussion groups.
	 */
	static class ViewHolderPublicMessage
	{
		TextView			llCommon;
		RelativeLayout 	rl_PublicMessageItem;
		ImageView	pic;	
		TextView	name;
		TextView	createuser;
	}

	public ListColleagueDataViewAdapter(Context ctx, List<ColleagueListItem> coll)
	{
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}

	/**
	 * Must match the number of display modes, because ListView expects getItemViewType to return 0
	 * to 2 here; adding a mode means raising this count.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	public int getCount()
	{
		return coll.size();
	}

	public ColleagueListItem getItem(int position)
	{
		return coll.get(position);
	}

	/**
	 * The position doubles as the id, so ids change when the list changes.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 根据用户id来获取
	 */
	public ColleagueListItem getItemByUserId(String userId)
	{
		// Linear scan that returns the first item whose user id equals userId; items with a null
		// id are skipped, and null comes back when nothing matches, including for a null userId.
		for (ColleagueListItem item : coll)
		{
			if (item.getUserId()!=null && item.getUserId().equals(userId))
				return item;
		}
		return null;
	}

	/**
	 * The name check keeps a recycled view that now shows another person from getting this item's
	 * picture. A view whose tag is not a ViewHolder throws inside the try and is left untouched;
	 * any exception is only printed.
	 */
	public void updateItemHead(View view, ColleagueListItem item){
		try{
			ViewHolder holder = (ViewHolder) view.getTag();
			if(holder!=null && holder.name.getText().equals(item.getName()))
			{		
					holder.pic.setImageBitmap(null);
					holder.pic.setImageBitmap(ToolHelper
							.toRoundCorner(ToolHelper.zoomImg(BitmapFactory
									.decodeFile(item.getLocaHeadFile()),75,75), 10));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Same display mode that getView switches on, so ListView only hands back views inflated
		// for this mode.
		return coll.get(position).getDisplayMode();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The type decides which one of the three holders gets filled; the other two stay null, so
		// every later switch must branch on this same type.
		final ColleagueListItem entity = coll.get(position);
		int type = entity.getDisplayMode();
		ViewHolder holder = null;        //联系人holder
		ViewHolderGroupName  holderGroupName = null;    //分组holder
		ViewHolderPublicMessage holderPublicMessage =null;   //公共消息holder

		if (convertView == null)
		{
			// The position is recorded on the item in both branches, so it reflects the latest
			// bind of that item.
			entity.setListViewPosition(position);  //获取元素的位置 后面会用到
			
			switch(type)
			{
			case 0:
				holderPublicMessage = new ViewHolderPublicMessage();
				convertView = mInflater.inflate(R.layout.colleague_info_list_item_publicmessage, parent, false);
				holderPublicMessage.llCommon =  (TextView) convertView.findViewById(R.id.ll_common);
				holderPublicMessage.rl_PublicMessageItem = 	(RelativeLayout) convertView.findViewById(R.id.rl_PublicMessageItem);
				holderPublicMessage.pic = (ImageView) convertView.findViewById(R.id.iv_head);
				
				holderPublicMessage.name = (TextView) convertView.findViewById(R.id.name);
				holderPublicMessage.createuser = (TextView)convertView.findViewById(R.id.tv_createuser);
				
				convertView.setTag(holderPublicMessage);
				break;
			case 1:
				holderGroupName = new ViewHolderGroupName();
				convertView = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);
				holderGroupName.rlDivider = (RelativeLayout)convertView.findViewById(R.id.rl_divider);
				holderGroupName.showAndHideImage = (ImageView)convertView.findViewById(R.id.iv_showAndHideContent);
				holderGroupName.groupName = (TextView)convertView.findViewById(R.id.tv_groupName);
				holderGroupName.hideDivider = (TextView)convertView.findViewById(R.id.ll_hideDivider);
				convertView.setTag(holderGroupName);
				break;
			case 2:
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.colleague_info_list_item_colleague, parent, false);
				holder.llColleague =  (TextView) convertView.findViewById(R.id.ll_colleague);
				holder.rl_ColleagueItem = 	(RelativeLayout) convertView.findViewById(R.id.rl_ColleagueItem);
				holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.phone = (ImageView)convertView.findViewById(R.id.iv_phone);
				holder.location = (ImageView)convertView.findViewById(R.id.iv_location);
				holder.sms = (ImageView)convertView.findViewById(R.id.iv_sms);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.post = (TextView) convertView.findViewById(R.id.tv_userpost);
				
				convertView.setTag(holder);
				break;
			}
		}
		else
		{
			entity.setListViewPosition(position);
			switch(type)
			{
			case 0:
				// The tag is cast to the holder for this type, which relies on ListView recycling
				// only views of the same view type.
				holderPublicMessage = (ViewHolderPublicMessage) convertView.getTag();
				break;
			case 1:
				holderGroupName =  (ViewHolderGroupName) convertView.getTag();
				break;
			case 2:
				holder = (ViewHolder) convertView.getTag();
				break;
			}
		}
		// Binding pass: every field is set on each call, since a recycled view still carries the
		// previous row's text, pictures and visibility.
		switch(type)
		{
		case 0:
			// Hidden first so that only the discussion group branch shows the creator.
			holderPublicMessage.createuser.setVisibility(View.GONE);
			// Ids are compared as integers: the public message id gets the app icon, ids below the
			// team message start id get the system message icon, and all others count as
			// discussion groups. Both getUserId and the two string resources must parse as int.
			if(Integer.parseInt(entity.getUserId())==Integer.parseInt(ctx.getString(R.string.app_public_message_id))){   //公告
				holderPublicMessage.pic.setImageResource(0);
				holderPublicMessage.pic.setImageResource(R.drawable.icon);
			}else if(Integer.parseInt(entity.getUserId())<Integer.parseInt(ctx.getString(R.string.app_team_message_start_id))){   //系统消息 
				holderPublicMessage.pic.setImageResource(0);
				holderPublicMessage.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
			}else{   //讨论组 
				holderPublicMessage.createuser.setVisibility(View.VISIBLE);
				holderPublicMessage.createuser.setText("创建人：" + entity.getCreateGroupUser());
				
				holderPublicMessage.pic.setImageResource(0);
				holderPublicMessage.pic.setImageResource(R.drawable.find_more_friend_near_icon);
			} 
			holderPublicMessage.name.setText(entity.getName());
			
			
			holderPublicMessage.llCommon.setVisibility(View.VISIBLE);
			holderPublicMessage.rl_PublicMessageItem.setVisibility(View.VISIBLE);
			// Rows with isShow false keep their position in the list but are drawn as GONE.
			if(!entity.getIsShow())
			{
				holderPublicMessage.llCommon.setVisibility(View.GONE);
				holderPublicMessage.rl_PublicMessageItem.setVisibility(View.GONE);
			}	
			
			break;
		case 1:
			// Layout params are rebuilt on every bind, which places the group name at the parent's
			// left edge and centers it.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,   //宽度
					RelativeLayout.LayoutParams.WRAP_CONTENT);  //高度
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			holderGroupName.groupName.setLayoutParams(layoutParams);
			holderGroupName.groupName.setText(entity.getGroupName());
			
			// The expanded look is the default, with mm_up_submenu and no divider; isShow false
			// switches to mm_down_submenu and shows hideDivider.
			holderGroupName.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_up_submenu));
			holderGroupName.hideDivider.setVisibility(View.GONE);
			if(!entity.getIsShow()){
				holderGroupName.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_down_submenu));
				holderGroupName.hideDivider.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			// A missing head file gets defaulthead. Otherwise the file is decoded, passed to
			// zoomImg with 75 by 75 and then to toRoundCorner with 10, and any exception falls
			// back to defaulthead.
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
					holder.pic.setImageBitmap(ToolHelper
							.toRoundCorner(ToolHelper.zoomImg(BitmapFactory
									.decodeFile(entity.getLocaHeadFile()),75,75), 10));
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
			
			// The buttons are reset to visible with no background before the checks, so a recycled
			// row does not keep a hidden button or icon from its previous colleague.
			holder.phone.setVisibility(View.VISIBLE);
			holder.sms.setVisibility(View.VISIBLE);
			holder.location.setVisibility(View.VISIBLE);
			
			holder.phone.setBackgroundResource(0);
			holder.sms.setBackgroundResource(0);
			holder.location.setBackgroundResource(0);
			// Phone and SMS need a non-null, non-empty number; otherwise both are hidden.
			if(entity.getPhone()!=null && !entity.getPhone().equals("")){
				holder.phone.setBackgroundResource(R.drawable.callphone);
			    holder.sms.setBackgroundResource(R.drawable.sendsms);
			}else{
				holder.phone.setVisibility(View.GONE);
				holder.sms.setVisibility(View.GONE);
			}
			
			// 位置功能传入权限
			{
				//休息日不显示位置按钮
				if(CurrentUser.getIsOffDutyDay()){
					holder.location.setVisibility(View.GONE);
				}else{
					// Location is offered only from 09:00 inclusive to 17:30 exclusive of today.
					// Both limits come from parsing getCurrentDate() plus a fixed time with
					// dateFormater3, so at exactly 17:30:00 the button is hidden. A parse failure
					// or any other exception also hides it.
					try  
					   {  
					        // Create a Date object representing a given point in time.  
					        Date mDate_9_00 = ToolHelper.dateFormater3.get().parse(ToolHelper.getCurrentDate() +" 09:00:00");
					        long mDate_9_00_inMilliseconds = mDate_9_00.getTime();
					        
					        Date mDate_17_30 = ToolHelper.dateFormater3.get().parse(ToolHelper.getCurrentDate() +" 17:30:00");
					        long  mDate_17_30_inMilliseconds = mDate_17_30.getTime();
					        
					        Calendar c = Calendar.getInstance();  
					        long currentTimeInMilliseconds = c.getTimeInMillis();
					        
					        //时间位于9点-17点30分位置信息才可用，否则隐藏掉位置框
					        if(currentTimeInMilliseconds>=mDate_9_00_inMilliseconds && currentTimeInMilliseconds<mDate_17_30_inMilliseconds){   
					        	// getIsCloudOA picks the rule. In the cloud edition, only viewers
					        	// whose user name, lowercased, starts with "admin" (for example
					        	// "Admin2") see the button. Otherwise the
					        	// getCheckUserLocationUserIds setting decides, and "all" shows it
					        	// to everyone.
					        	if(!ConfigHelper.getIsCloudOA(ctx)){
					        		// 需要查看的人
									if (!CurrentUser.getCheckUserLocationUserIds().equals("all"))
									{
										// The list is split on commas and each entry is compared
										// exactly with the logged-in user's id, not the row's. For
										// "3,7,9" a viewer with id 7 sees the button and one with
										// id 8 does not; " 7" with a space would not match.
										String checkUserLocationUserIds = CurrentUser.getCheckUserLocationUserIds();
										String[] userIds = checkUserLocationUserIds.split(",");
										boolean isContainsCurrentUser = false;
										for (String userId : userIds)
										{
											if (userId.equals(CurrentUser.getUserId()))
											{
												isContainsCurrentUser = true;
												break;
											}
										}
										if (!isContainsCurrentUser)
											holder.location.setVisibility(View.GONE);
										else
											holder.location.setBackgroundResource(R.drawable.location);
									} else
									{
										holder.location.setBackgroundResource(R.drawable.location);
									}
					        	}else{
					        		//超云版 只有admin能看到
					        		if(CurrentUser.getUserName().toLowerCase().startsWith("admin")){
					        			holder.location.setBackgroundResource(R.drawable.location);
					        		}else{
					        			holder.location.setVisibility(View.GONE);
					        		}
					        	}
					        }else{
					        	holder.location.setVisibility(View.GONE);
					        }
					   }  
					   catch (Exception e)  
					   {  
					       e.printStackTrace();
					       holder.location.setVisibility(View.GONE);
					   }  
				}
			}
			
			// The user's own row hides all three buttons, overriding every check above.
			if(entity.getUserId().equals(CurrentUser.getUserId())){
				holder.phone.setVisibility(View.GONE);
				holder.sms.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);
			}
			
			holder.llColleague.setVisibility(View.VISIBLE);
			holder.rl_ColleagueItem.setVisibility(View.VISIBLE);
			if(!entity.getIsShow())
			{
				holder.llColleague.setVisibility(View.GONE);
				holder.rl_ColleagueItem.setVisibility(View.GONE);
			}
			break;
		}
		
		// Listeners are reattached on every bind so they capture this position's entity; a
		// recycled view would otherwise act on the row it showed before.
		switch(type)
		{
		case 0:
			holderPublicMessage.rl_PublicMessageItem.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The chat target lives in static CurrentChatToUser fields, which are set
					// before ChatMainActivity starts, and the notification under the item's notify
					// id is cancelled.
					CurrentChatToUser.setUserId(entity.getUserId());      //更新最近联系人信息
					CurrentChatToUser.setUserRealName(entity.getName());  //更新最近联系人信息
					
					CurrentChatToUser.setNotifyId(entity.getNotifyId());
					NotificationManager messageNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					// 清除通知栏
					messageNM.cancel(entity.getNotifyId());
					Intent writeIntent = new Intent(ctx, ChatMainActivity.class);
					ctx.startActivity(writeIntent);
				}
			});	
			
			break;	
			
			case 1:
				// Header clicks cast the Context to AppMainFrame and hand it the header item, so
				// an adapter built with any other Context throws ClassCastException on click.
				holderGroupName.rlDivider.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((AppMainFrame)ctx).showAndHideGroup(entity);
					}
				});
				break;
			case 2:
				holder.rl_ColleagueItem.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping one's own row opens UserDetails with isAccount set to true
						// instead of a chat.
						if(entity.getUserId().equals(CurrentUser.getUserId())){
							Intent intent = new Intent(ctx, UserDetails.class);
							intent.putExtra("isAccount", true);
							ctx.startActivity(intent);
						}else{
							CurrentChatToUser.setUserId(entity.getUserId());      //更新最近联系人信息
							CurrentChatToUser.setUserRealName(entity.getName());  //更新最近联系人信息
							
							// The head URL is built as server web root + user_head_server_root +
							// user id + user_head_extension, and the local file path is stored
							// next to it.
							CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(ctx) + ctx.getString(R.string.user_head_server_root)
									+ entity.getUserId() + ctx.getString(R.string.user_head_extension));
							CurrentChatToUser.setLocalHeadFile(entity.getLocaHeadFile());
							CurrentChatToUser.setNotifyId(entity.getNotifyId());
							NotificationManager messageNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
							// 清除通知栏
							messageNM.cancel(entity.getNotifyId());
							Intent writeIntent = new Intent(ctx, ChatMainActivity.class);
							ctx.startActivity(writeIntent);

							// Clears the search content through the static AppMainFrame.instance
							// after the chat has been started.
							AppMainFrame.instance.cleanSearchContent();
						}
					}
				});	
				//打电话
				holder.phone.setOnTouchListener(ToolHelper.TouchDark);
				holder.phone.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Asks for confirmation first. Only "是" goes on to request CALL_PHONE with
						// the Context cast to Activity, and the ACTION_CALL to tel:<phone> starts
						// only if that is granted; denial or "否" does nothing.
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setIcon(R.drawable.question);
						builder.setTitle("问题");
						builder.setMessage("是否拨打电话？");
						builder.setPositiveButton("是",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										PermissionsUtil.requestPermission((Activity)ctx, new PermissionListener() {
											@Override
											public void permissionGranted(@NonNull String[] permissions) {
												Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + entity.getPhone()));
												ctx.startActivity(intent);
											}
											@Override
											public void permissionDenied(@NonNull String[] permissions) {
											}
										}, Manifest.permission.CALL_PHONE);

									}
								});
						builder.setNegativeButton("否",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
               														
									}
								});					
						
						builder.show();
					}
				});
				//发信息
				holder.sms.setOnTouchListener(ToolHelper.TouchDark);
				holder.sms.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opens the SMS composer addressed to the phone number with an empty body,
						// whether or not the permission is granted.
						PermissionsUtil.requestPermission((Activity)ctx, new PermissionListener() {
							@Override
							public void permissionGranted(@NonNull String[] permissions) {
								Uri uri = Uri.parse("smsto:" + entity.getPhone());
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);
								it.putExtra("sms_body", "");
								ctx.startActivity(it);
							}
							@Override
							public void permissionDenied(@NonNull String[] permissions) {
								Uri uri = Uri.parse("smsto:" + entity.getPhone());
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);
								it.putExtra("sms_body", "");
								ctx.startActivity(it);
							}
						}, Manifest.permission.SEND_SMS);
					}
				});
				//位置信息
				holder.location.setOnTouchListener(ToolHelper.TouchDark);
				holder.location.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Requests the viewer's own current location through OfflineMsgHelper,
						// then opens ViewUserLocation with the whole item as the selectedUser
						// extra, which requires ColleagueListItem to be Serializable or
						// Parcelable.
						OfflineMsgHelper.requestMyCurrentLocation(ctx);
				
						Intent intent = new Intent(ctx, ViewUserLocation.class);
						intent.putExtra("selectedUser", entity);
						ctx.startActivity(intent);
					}
				});
				break;
		}
		
		return convertView;
	}
}
