// Small working replacement for the RecyclerTreeView library (not served by any registry here): binds one kind of row.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Makes the holder of the rows whose content has this binder's layout, and fills it for a node. */
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

	public abstract VH provideViewHolder(View itemView);

	public abstract void bindView(VH holder, int position, TreeNode node);

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View rootView) {
			super(rootView);
		}
	}
}
