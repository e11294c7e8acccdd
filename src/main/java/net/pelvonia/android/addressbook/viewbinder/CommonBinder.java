/*
 * Draws a message-target row, using the ColleagueListItem stored on the node's NodeBean. The user
 * id is compared with two integer string resources to choose the row's kind: the public message id
 * gets the app icon, ids below the team start id get the contacts icon, and all others are treated
 * as groups and also show their creator. Nothing is drawn when the bean has no context or no item.
 */
package net.pelvonia.android.addressbook.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.pelvonia.android.addressbook.bean.NodeBean;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.oa.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * 公共消息
 */
public class CommonBinder extends TreeViewBinder<CommonBinder.ViewHolder> {

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        NodeBean showBean = ((NodeBean) node.getContent());
        ColleagueListItem info = showBean.colleagueListItem;
        Context context = showBean.context;

        // Rows without an item or context keep whatever a recycled view last showed.
        if (context == null || info == null) {
            return;
        }

        // The creator line is hidden first so only the group branch below shows it; otherwise a
        // reused view could keep a previous group's creator.
        holder.createuser.setVisibility(View.GONE);
        // The user id and both string resources must be integer strings, since Integer.parseInt
        // throws on anything else. For example, with a team start id of 1000, id 5 takes the
        // contacts icon and id 1200 the group icon.
        if (Integer.parseInt(info.getUserId()) == Integer.parseInt(context.getString(R.string.app_public_message_id))) {
            holder.pic.setImageResource(0);
            holder.pic.setImageResource(R.drawable.icon);
        } else if (Integer.parseInt(info.getUserId()) < Integer.parseInt(context.getString(R.string.app_team_message_start_id))) {
            holder.pic.setImageResource(0);
            holder.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
        } else {
            holder.createuser.setVisibility(View.VISIBLE);
            holder.createuser.setText("创建人：" + info.getCreateGroupUser());
            holder.pic.setImageResource(0);
            holder.pic.setImageResource(R.drawable.find_more_friend_near_icon);
        }
        holder.name.setText(info.getName());
    }

    @Override
    public int getLayoutId() {
        // Matches NodeBean mode 0's layout, which is how those rows reach this binder.
        return R.layout.colleague_info_list_item_publicmessage;
    }

    public static class ViewHolder extends TreeViewBinder.ViewHolder {
        TextView llCommon;
        RelativeLayout rl_PublicMessageItem;
        ImageView pic;
        TextView name;
        TextView createuser;

        public ViewHolder(View rootView) {
            super(rootView);
            llCommon = (TextView) rootView.findViewById(R.id.ll_common);
            rl_PublicMessageItem = (RelativeLayout) rootView.findViewById(R.id.rl_PublicMessageItem);
            pic = (ImageView) rootView.findViewById(R.id.iv_head);
            name = (TextView) rootView.findViewById(R.id.name);
            createuser = (TextView) rootView.findViewById(R.id.tv_createuser);
        }
    }
}
