// Small working replacement for the RecyclerTreeView library (not served by any registry here): what a tree row's content provides.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
	/** The layout of the row; it picks the binder whose getLayoutId() is the same. */
	int getLayoutId();
}
