/*
 * Fallback binder that supplies a plain ViewHolder, reports layout id 0 and binds nothing, so any
 * row it draws keeps its inflated view unchanged.
 */
package net.pelvonia.android.addressbook.viewbinder;

import android.view.View;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class BaseNodeBinder extends TreeViewBinder<TreeViewBinder.ViewHolder> {
    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {

    }
}
