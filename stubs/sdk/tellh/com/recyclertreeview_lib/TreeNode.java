// Small working replacement for the RecyclerTreeView library (not served by any registry here): one node of the tree.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

/** Holds a content object and its children; a node starts collapsed and is a leaf while it has no child. */
public class TreeNode<T extends LayoutItemType> {
	private final T content;
	private TreeNode parent;
	private List<TreeNode> childList;
	private boolean isExpand;

	public TreeNode(T content) {
		this.content = content;
	}

	public T getContent() {
		return content;
	}

	public List<TreeNode> getChildList() {
		return childList;
	}

	public void setChildList(List<TreeNode> childList) {
		this.childList = childList;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/** Appends the child and makes this node its parent. */
	public TreeNode addChild(TreeNode child) {
		if (childList == null) {
			childList = new ArrayList<>();
		}
		childList.add(child);
		child.setParent(this);
		return this;
	}

	public boolean isLeaf() {
		return childList == null || childList.isEmpty();
	}

	public boolean isExpand() {
		return isExpand;
	}

	/** Expands a collapsed node or collapses an expanded one; returns the new state. */
	public boolean toggle() {
		isExpand = !isExpand;
		return isExpand;
	}
}
