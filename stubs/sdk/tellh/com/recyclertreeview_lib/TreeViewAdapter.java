// Small working replacement for the RecyclerTreeView library (not served by any registry here): shows a tree in a RecyclerView.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the roots and, under each expanded node, its children. A click on a row goes to the listener;
 * unless the listener returns true, a branch is then expanded or collapsed.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnTreeNodeClickListener {
		/** Returns true when the click is handled and the branch must not be toggled. */
		boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);
	}

	private final List<TreeNode> roots;
	private final List<? extends TreeViewBinder> binders;
	private final List<TreeNode> shown = new ArrayList<>();
	private OnTreeNodeClickListener listener;

	public TreeViewAdapter(List<TreeNode> roots, List<? extends TreeViewBinder> binders) {
		this.roots = roots;
		this.binders = binders;
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		this.listener = listener;
	}

	/** The rows follow the nodes' current state, so a change made on the nodes shows after notifyDataSetChanged. */
	@Override
	public int getItemCount() {
		shown.clear();
		addShown(roots);
		return shown.size();
	}

	private void addShown(List<TreeNode> nodes) {
		if (nodes == null) {
			return;
		}
		for (TreeNode node : nodes) {
			shown.add(node);
			if (node.isExpand()) {
				addShown(node.getChildList());
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		return shown.get(position).getContent().getLayoutId();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		return binder(viewType).provideViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		final TreeNode node = shown.get(position);
		binder(node.getContent().getLayoutId()).bindView(holder, position, node);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && listener.onClick(node, holder)) {
					return;
				}
				if (!node.isLeaf()) {
					node.toggle();
					notifyDataSetChanged();
				}
			}
		});
	}

	private TreeViewBinder binder(int layoutId) {
		for (TreeViewBinder binder : binders) {
			if (binder.getLayoutId() == layoutId) {
				return binder;
			}
		}
		throw new IllegalStateException("no binder for layout " + layoutId);
	}
}
