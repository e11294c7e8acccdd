/*
 * Draws the expandable header rows of the tree: modes 4, 5 and 8 from the mode constructor, plus
 * department (6) and organization (7) rows. The node's expand state and children drive the arrow
 * and the divider line, while the NodeBean gives the title, the mode-specific icon and the colour.
 * Arrow angle, arrow visibility and title are set on every bind; icon, colour and divider are set
 * only when the bean has a context.
 */
package net.pelvonia.android.addressbook.viewbinder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.addressbook.bean.NodeBean;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class DividerBinder extends TreeViewBinder<DividerBinder.ViewHolder> {
    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        // Expanded nodes point the arrow down (90 degrees), collapsed ones point right (0).
        int rotateDegree = node.isExpand() ? 90 : 0;
        holder.ivArrow.setRotation(rotateDegree);

        NodeBean showBean = ((NodeBean) node.getContent());
        holder.tvName.setText(showBean.getShowTitle());

        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the arrow's space, so leaf titles stay aligned with
            // expandable ones.
            holder.ivArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.ivArrow.setVisibility(View.VISIBLE);
        }

        if (showBean.context != null) {
            Drawable drawable;
            // Mode 4 gets the contacts icon, 5 the group icon, 8 the app icon, 7 the organization
            // icon; 6 and any other mode fall back to the department icon.
            switch (showBean.disMode) {
                case 4:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.bind_mcontact_reco_friends);
                    break;
                case 5:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.find_more_friend_near_icon);
                    break;
                case 6:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.dep);
                    break;
                case 7:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.org);
                    break;
                case 8:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.icon);
                    break;
                default:
                    drawable = showBean.context.getResources().getDrawable(R.drawable.dep);
                    break;
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here to
            // an 18dp square; without them the icon would not show at the intended size.
            drawable.setBounds(0, 0, ToolHelper.dp2px(showBean.context, 18), ToolHelper.dp2px(showBean.context, 18));
            holder.tvName.setCompoundDrawables(drawable, null, null, null);

            // Red marks rows flagged through setIsSpecial; all others use the group_divider
            // colour, set each time so a reused view does not stay red.
            if (showBean.getIsSpecial()) {
                holder.tvName.setTextColor(Color.RED);
            } else {
                holder.tvName.setTextColor(showBean.context.getResources().getColor(R.color.group_divider));
            }

            // The line under the header is hidden only when the node is expanded and its first
            // child is a leaf; collapsed nodes, childless ones and those whose first child has its
            // own children keep the line.
            if (node.isExpand()) {
                List<TreeNode> children = node.getChildList();
                if (children != null && !children.isEmpty() && children.get(0).isLeaf()) {
                    holder.tvDivider.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvDivider.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tvDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        // Matches the layout set by NodeBean modes 4, 5, 8 and the department and organization
        // constructors.
        return R.layout.address_book_item_divider;
    }

    public static class ViewHolder extends TreeViewBinder.ViewHolder {
        private ImageView ivArrow;
        private TextView tvName;
        private TextView tvDivider;

        public ViewHolder(View rootView) {
            super(rootView);
            this.ivArrow = (ImageView) rootView.findViewById(R.id.iv_arrow);
            this.tvName = (TextView) rootView.findViewById(R.id.tv_name);
            this.tvDivider = (TextView) rootView.findViewById(R.id.ll_colleague);
        }

        public ImageView getIvArrow() {
            return ivArrow;
        }

        public TextView getTvName() {
            return tvName;
        }

        public TextView getTvDivider() {
            return tvDivider;
        }
    }
}
