/*
 * Draws one colleague row from the ColleagueListItem held by the node's NodeBean: avatar, name,
 * post, and call, SMS and location buttons. The avatar comes from a local file when one exists,
 * the phone buttons depend on the item having a number, and the location button depends on the
 * current user, the day, the time of day and the deployment type. The current user's own row hides
 * all three buttons. Click listeners are rebuilt on each bind, so a recycled view acts on the item
 * it now shows.
 */
package net.pelvonia.android.addressbook.viewbinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import net.pelvonia.android.addressbook.bean.NodeBean;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.ViewUserLocation;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class UserBinder extends TreeViewBinder<UserBinder.ViewHolder> {
    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        NodeBean showBean = ((NodeBean) node.getContent());
        // Stored before the null check, so even rows that return early keep their bean on the
        // holder.
        holder.nodeBean = showBean;//缓存对象，下次更新时使用
        final ColleagueListItem info = showBean.colleagueListItem;
        final Context context = showBean.context;
        if (context == null || info == null) {
            return;
        }

        //头像
        //先检查头像文件是否存在本地
        File headfile = new File(info.getLocaHeadFile());
        // No local avatar file means the default head; an existing file is decoded, scaled to 75
        // by 75 and given corners of radius 10, and any exception on the way also falls back to
        // the default head.
        if (!headfile.exists()) {
            holder.pic.setImageResource(0);
            holder.pic.setImageResource(R.drawable.defaulthead);
        } else {
            try {
                holder.pic.setImageBitmap(null);
                Bitmap source = BitmapFactory.decodeFile(info.getLocaHeadFile());
                Bitmap resource = ToolHelper.zoomImg(source, 75, 75);
                holder.pic.setImageBitmap(ToolHelper.toRoundCorner(resource, 10));
            } catch (Exception ex) {
                ex.printStackTrace();
                holder.pic.setImageResource(0);
                holder.pic.setImageResource(R.drawable.defaulthead); //头像加载失败时使用默认头像

            }
        }

        holder.name.setText(info.getName());
        holder.post.setText(info.getPost());
        // Buttons are made visible and their backgrounds cleared first, so state left by a
        // previous row on a reused view is reset before the checks below hide or dress them.
        holder.phone.setVisibility(View.VISIBLE);
        holder.sms.setVisibility(View.VISIBLE);

        holder.phone.setBackgroundResource(0);
        holder.sms.setBackgroundResource(0);
        holder.location.setVisibility(View.VISIBLE);
        holder.location.setBackgroundResource(0);

        //联系方式
        if (info.getPhone() == null || info.getPhone().equals("")) {
            holder.phone.setVisibility(View.GONE);
            holder.sms.setVisibility(View.GONE);
        } else {
            holder.phone.setBackgroundResource(R.drawable.callphone);
            holder.sms.setBackgroundResource(R.drawable.sendsms);
        }

        //知道他人位置
        {
            // The location button shows only on working days, between 09:00:00 inclusive and
            // 17:30:00 exclusive on the device clock; at exactly 17:30:00 it is hidden, and a
            // failure while parsing either time also hides it.
            if (CurrentUser.getIsOffDutyDay()) {
                holder.location.setVisibility(View.GONE);
            } else {
                try {
                    long workStart = ToolHelper.dateFormater3.get().parse(ToolHelper.getCurrentDate() + " 09:00:00").getTime();
                    long workEnd = ToolHelper.dateFormater3.get().parse(ToolHelper.getCurrentDate() + " 17:30:00").getTime();
                    Calendar fdate = Calendar.getInstance();
                    long now = fdate.getTimeInMillis();
                    if (now < workStart || now >= workEnd) {//说明不在上班时间内
                        holder.location.setVisibility(View.GONE);
                    } else {
                        // Outside the cloud deployment, the setting "all" lets every user see the
                        // button; any other value is split on commas and must contain the current
                        // user id exactly, with no trimming, so in "12, 34" the entry " 34" does
                        // not match 34. In the cloud deployment only user names starting with
                        // "admin", ignoring case, see it.
                        if (!ConfigHelper.getIsCloudOA(context)) {
                            //在以下指定用户才开放铃铛
                            if ((!CurrentUser.getCheckUserLocationUserIds().equals("all"))) {
                                String[] userIds = CurrentUser.getCheckUserLocationUserIds().split(",");
                                boolean hasPermission = false;
                                for (String userId : userIds) {
                                    if (userId.equals(CurrentUser.getUserId())) {
                                        hasPermission = true;
                                        break;
                                    }
                                }

                                if (hasPermission) {
                                    holder.location.setBackgroundResource(R.drawable.location);
                                } else {
                                    holder.location.setVisibility(View.GONE);
                                }

                            } else {
                                holder.location.setBackgroundResource(R.drawable.location);
                            }
                        } else {
                            if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
                                holder.location.setBackgroundResource(R.drawable.location);
                            } else {
                                holder.location.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.location.setVisibility(View.GONE);
                }
            }
        }

        // Runs after the checks above so it overrides them: your own row never offers calling,
        // texting or locating yourself.
        if (info.getUserId().equals(CurrentUser.getUserId())) {//在自己的列表中能看见自己的情况
            holder.phone.setVisibility(View.GONE);
            holder.sms.setVisibility(View.GONE);
            holder.location.setVisibility(View.GONE);//不能知道自己的位置
        }

        holder.phone.setOnTouchListener(ToolHelper.TouchDark);
        holder.phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calling asks for confirmation first, then the CALL_PHONE permission, and only
                // then starts ACTION_CALL; a refusal at either step does nothing. The context must
                // be an Activity, since it is cast for the permission request.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(R.drawable.question);
                builder.setTitle("问题");
                builder.setMessage("是否拨打电话？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permissions) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + info.getPhone()));
                                context.startActivity(intent);
                            }

                            @Override
                            public void permissionDenied(@NonNull String[] permissions) {

                            }
                        }, Manifest.permission.CALL_PHONE);

                    }

                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }

                });

                builder.show();
            }

        });


        holder.sms.setOnTouchListener(ToolHelper.TouchDark);
        holder.sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Texting skips the dialog: with SEND_SMS granted it opens the messaging app for
                // the number with an empty body; a denial does nothing.
                PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        Uri uri = Uri.parse("smsto:" + info.getPhone());
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", "");
                        context.startActivity(it);
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {

                    }
                }, Manifest.permission.SEND_SMS);
            }

        });

        holder.location.setOnTouchListener(ToolHelper.TouchDark);
        holder.location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //当点击后再更新自己的当前可查位置
                OfflineMsgHelper.requestMyCurrentLocation(context);

                Intent intent = new Intent(context, ViewUserLocation.class);
                intent.putExtra("selectedUser", info);
                context.startActivity(intent);
            }

        });

    }

    @Override
    public int getLayoutId() {
        // Matches NodeBean mode 2's layout, which routes colleague rows to this binder.
        return R.layout.colleague_info_list_item_colleague;
    }

    public static class ViewHolder extends TreeViewBinder.ViewHolder {
        TextView llColleague;
        RelativeLayout rl_ColleagueItem;
        ImageView pic;
        ImageView phone;
        ImageView sms;
        ImageView location;
        TextView name;
        TextView post;
        //缓存绑定的节点数据
        public NodeBean nodeBean;

        public ViewHolder(View rootView) {
            super(rootView);
            llColleague = (TextView) rootView.findViewById(R.id.ll_colleague);
            rl_ColleagueItem = (RelativeLayout) rootView.findViewById(R.id.rl_ColleagueItem);
            location = (ImageView) rootView.findViewById(R.id.iv_location);
            pic = (ImageView) rootView.findViewById(R.id.iv_head);
            phone = (ImageView) rootView.findViewById(R.id.iv_phone);
            sms = (ImageView) rootView.findViewById(R.id.iv_sms);
            name = (TextView) rootView.findViewById(R.id.name);
            post = (TextView) rootView.findViewById(R.id.tv_userpost);
        }
    }

}
