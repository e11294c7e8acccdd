/*
 * Holds the display data for one row of the address-book tree. Each constructor picks a row
 * layout, a display mode and a title, and the layout id it returns from getLayoutId is what the
 * tree library matches against each binder's own layout id to choose who draws the row. Counts can
 * be added later with appendNum, and the binders read getShowTitle, disMode, getIsSpecial, context
 * and colleagueListItem while drawing.
 */
package net.pelvonia.android.addressbook.bean;

import android.content.Context;

import java.util.Locale;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.OrganizationInfo;
import net.pelvonia.oa.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;
import tellh.com.recyclertreeview_lib.TreeNode;

public class NodeBean implements LayoutItemType {
    /**
     * Layout resource for this row; it stays 0 when no constructor branch assigns one.
     */
    private int resId;
    public int disMode = 0;//0 展示公共消息
    private boolean isSpecial = false;//判断名称是否标红
    public Context context;
    private String name;
    /**
     * Starts at 0, mode 2 sets it to 1, and appendNum adds to it; getShowTitle shows it only when
     * it is above 0.
     */
    private long num = 0;//该项展示的用户个数

    public ColleagueListItem colleagueListItem;
    public TreeNode oldNode;

    @Override
    public int getLayoutId() {
        return resId;
    }

    /**
     * 从已有节点复制内容的构造函数
     */
    public NodeBean(TreeNode node) {
        // The source node's content must be a NodeBean or this cast throws; colleagueListItem is
        // not copied and stays null, while oldNode keeps the source node.
        NodeBean treeNode = (NodeBean) node.getContent();
        this.disMode = treeNode.disMode;
        this.isSpecial = treeNode.isSpecial;
        this.context = treeNode.context;
        this.name = treeNode.name;
        this.num = treeNode.num;
        this.resId = treeNode.resId;
        this.oldNode = node;
    }

    /**
     * mode 0显示公共消息
     * mode 2同事
     * mode 4部门
     * mode 5我的群组
     * mode 6部门列表（部门选择）
     * mode 7组织列表（组织选择）
     * mode 8系统
     */
    public NodeBean(Context context, int mode) {
        this.context = context;
        this.disMode = mode;
        // Modes 6 and 7 are set by the DepartmentInfo and OrganizationInfo constructors instead;
        // any mode not listed here leaves resId at 0 and name null.
        switch (mode) {
            case 0:
                resId = R.layout.colleague_info_list_item_publicmessage;
                break;
            case 2:
                resId = R.layout.colleague_info_list_item_colleague;
                num = 1;
                break;
            case 4:
                resId = R.layout.address_book_item_divider;
                name = "部门（选择发送所在部门消息）";
                break;
            case 5:
                resId = R.layout.address_book_item_divider;
                name = "我的群组（选择发送群组消息）";
                break;
            case 8:
                resId = R.layout.address_book_item_divider;
                name = "系统（选择发送公共消息）";
                break;
        }
    }

    public NodeBean(Context context, DepartmentInfo departmentInfo) {
        this.context = context;
        this.name = departmentInfo.groupName;
        resId = R.layout.address_book_item_divider;
        disMode = 6;
    }

    public NodeBean(Context context, OrganizationInfo organizationInfo) {
        this.context = context;
        this.name = organizationInfo.orgName;
        resId = R.layout.address_book_item_divider;
        disMode = 7;
    }

    public void appendNum(long size) {
        this.num += size;
    }

    /**
     * With name "Sales" and num 3 this returns "Sales（共3人）"; with num 0 the count is left off, and
     * a null name gives "" whatever num is, as for a mode 2 row.
     */
    public String getShowTitle() {
        if (name == null) {
            return "";
        }
        return name +
                (num > 0 ? String.format(Locale.getDefault(), "（共%d人）", num) : "");
    }

    public void setIsSpecial(boolean isSpecial) {
        this.isSpecial = isSpecial;
    }

    public boolean getIsSpecial() {
        return isSpecial;
    }

    public long getNum() {
        return num;
    }
}
