/*
 * Builds and maintains the tree of nodes shown in the address book list, and wires its click
 * handling. getAddressBookTreeNodes reads departments, colleagues and custom groups from the local
 * database, recursing through sub-departments, and returns root nodes that
 * getAdressBookTreeAdapter wraps in a TreeViewAdapter. A click on a branch toggles it, and a click
 * on a leaf opens a chat or profile screen. searchAddressBook derives a filtered copy of an
 * existing forest, while expandAll, delCustomGroup, updateCustomGroupName and addNewCustomGroup
 * change a root list in place. The static head-picture path is set by the tree builder and read
 * while person nodes are made.
 */
package net.pelvonia.android.addressbook;

import android.animation.Animator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvonia.android.addressbook.bean.NodeBean;
import net.pelvonia.android.addressbook.viewbinder.BaseNodeBinder;
import net.pelvonia.android.addressbook.viewbinder.CommonBinder;
import net.pelvonia.android.addressbook.viewbinder.DividerBinder;
import net.pelvonia.android.addressbook.viewbinder.UserBinder;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.OrganizationInfo;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class AddressBookUtil {
    /**
     * Directory prefix for local head pictures. getChildNodeOfDepartment appends a userId and the
     * extension resource to it, so it must be assigned before any person node is built, which
     * getAddressBookTreeNodes does as its first step.
     */
    private static String userHeadPicCache;

    /**
     * Root order comes from repeated inserts at index 0: the app root, then the organization root
     * when present, then the groups root when present, then the departments holding the current
     * user, then the other departments in query order. nameKey is "" for the full book, or a key
     * that switches department members to the online-colleague query.
     */
    public static List<TreeNode> getAddressBookTreeNodes(Context context, String nameKey) {
        List<TreeNode> treeNode = new ArrayList<>();
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(context)+ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        ArrayList<DepartmentInfo> orgDepartments = DBManager.getInstance(context).queryDepartmentByParentId(0);
        if (orgDepartments != null && !orgDepartments.isEmpty()) {
            // With a single top-level department, its sub-departments are listed as roots in its
            // place.
            if (orgDepartments.size() == 1) {
                int id = orgDepartments.get(0).groupId;
                orgDepartments = DBManager.getInstance(context).queryDepartmentByParentId(id);
            }
            for (DepartmentInfo depInfo : orgDepartments) {
                TreeNode departmentNode = getChildNodeOfDepartment(context, depInfo, nameKey);
                if (departmentNode != null) {
                    // Departments that are, or contain, the current user's department go to the
                    // front. With several of them, each is inserted at 0, so they end up in
                    // reverse query order.
                    if (((NodeBean) departmentNode.getContent()).getIsSpecial()) {
                        treeNode.add(0, departmentNode);
                    } else {
                        treeNode.add(departmentNode);
                    }
                }
            }
        }

        ArrayList<CustomGroupInfo> groupInfos = DBManager.getInstance(context).queryMyCustomGroup();
        // The groups root (display mode 5) gets one leaf per custom group. It is added only when
        // at least one group exists, and it goes ahead of all departments.
        if (groupInfos.size() > 0) {
            TreeNode groupTree = new TreeNode(new NodeBean(context, 5));
            for (CustomGroupInfo groupInfo : groupInfos) {
                addGroup(context, groupTree, groupInfo);
            }
            treeNode.add(0, groupTree);
        }

        // The organization root (mode 4) appears only when the database counts more than one
        // colleague in the current user's department. It holds a single leaf for that department,
        // whose notifyId doubles as its userId.
        if (DBManager.getInstance(context).queryColleagueCountByGroupId(CurrentUser.getUserDepId()) > 1) {
            TreeNode orgTree = new TreeNode(new NodeBean(context, 4));
            DepartmentInfo orgDepartment = DBManager.getInstance(context).queryDepartmentByGroupId(CurrentUser.getUserDepId());
            NodeBean orgBean = new NodeBean(context, 0);
            orgBean.colleagueListItem = new ColleagueListItem();
            orgBean.colleagueListItem.setUserId(String.valueOf(orgDepartment.notifyId));
            orgBean.colleagueListItem.setName(orgDepartment.groupName);
            orgBean.colleagueListItem.setNotifyId(orgDepartment.notifyId);
            TreeNode child = new TreeNode(orgBean);
            orgTree.addChild(child);
            // The leaf is left without a parent reference right after being attached, as addGroup
            // and the app leaf below also do for single-leaf roots.
            child.setParent(null);

            treeNode.add(0, orgTree);

        }

        TreeNode appTree = new TreeNode(new NodeBean(context, 8));
        NodeBean appBean = new NodeBean(context, 0);
        appBean.colleagueListItem = new ColleagueListItem();
        // The public-message resource must hold a decimal integer, since it is parsed into the
        // notify id. The same string is kept as the userId.
        appBean.colleagueListItem.setNotifyId(Integer.parseInt(context.getString(R.string.app_public_message_id)));
        appBean.colleagueListItem.setUserId(context.getString(R.string.app_public_message_id));
        appBean.colleagueListItem.setName(context.getString(R.string.app_public_message_name));
        TreeNode appChild = new TreeNode(appBean);
        appTree.addChild(appChild);
        appChild.setParent(null);
        // Inserted last at index 0, so the app root is always first.
        treeNode.add(0, appTree);

        return treeNode;
    }


    /**
     * The four binders render the node kinds of the tree. The listener returns false on every path
     * except the quick-repeat guard and a colleague leaf without an item.
     */
    public static TreeViewAdapter getAdressBookTreeAdapter(Context context, List<TreeNode> allNodes) {
        TreeViewAdapter adapter;
        adapter = new TreeViewAdapter(
                allNodes, Arrays.asList(new TreeViewBinder[]{new BaseNodeBinder(), new DividerBinder(), new UserBinder(), new CommonBinder()}));
        adapter.setOnTreeNodeClickListener(new TreeViewAdapter.OnTreeNodeClickListener() {
            @Override
            public boolean onClick(final TreeNode node, RecyclerView.ViewHolder holder) {
                // Repeated taps on a branch within 500 ms are ignored, because the item view's tag
                // holds the time of the last accepted tap. On the first tap the tag is not a Long,
                // so the cast or unboxing throws and the catch stores a time instead. Example:
                // taps at 1000 and 1300 ms differ by 300, so the second tap returns true at once.
                if (!node.isLeaf()) {
                    // Update and toggle the node.
                    try {
                        final long t = (Long) holder.itemView.getTag();
                        if (System.currentTimeMillis() - t < 500) {
                            return true;
                        }
                    } catch (Exception e) {
                        holder.itemView.setTag(System.currentTimeMillis());
                    }
                    // Stamped for every accepted tap, including the first one that went through
                    // the catch.
                    holder.itemView.setTag(System.currentTimeMillis());
                    // Branch rows are expected to be bound by DividerBinder; any other holder type
                    // would fail this cast.
                    final DividerBinder.ViewHolder dirViewHolder = (DividerBinder.ViewHolder) holder;
                    final ImageView ivArrow = dirViewHolder.getIvArrow();
                    // The arrow turns -90 back to 0 when the node reads as expanded, and +90 up to
                    // 90 when it reads as collapsed.
                    int rotateDegree = node.isExpand() ? -90 : 90;
                    final int rotateDegreeEnd = node.isExpand() ? 0 : 90;
                    ivArrow.animate().rotationBy(rotateDegree)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // rotationBy is relative, so the start angle is pinned here
                                    // and the end angle in onAnimationEnd. This keeps the arrow at
                                    // 0 or 90 even if an earlier animation stopped midway.
                                    ivArrow.setRotation(90 - rotateDegreeEnd);
                                    // While the node reads as collapsed, the divider under the row
                                    // is hidden when the first child is a leaf and shown
                                    // otherwise. onAnimationEnd shows it again in that same state.
                                    if (!node.isExpand()) {
                                        List<TreeNode> childNodes = node.getChildList();
                                        // Hide the bottom divider when the first child is a leaf
                                        if (childNodes!=null&&!childNodes.isEmpty()&&childNodes.get(0).isLeaf()){
                                            dirViewHolder.getTvDivider().setVisibility(View.INVISIBLE);
                                        }else {
                                            dirViewHolder.getTvDivider().setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ivArrow.setRotation(rotateDegreeEnd);
                                    if (!node.isExpand()) {
                                        dirViewHolder.getTvDivider().setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                    // When the bean carries an oldNode, that node is toggled too, so its expand
                    // state follows this one.
                    NodeBean bean = (NodeBean) node.getContent();
                    if (bean.oldNode != null) {
                        bean.oldNode.toggle();
                    }
                } else {
                    NodeBean bean = (NodeBean) node.getContent();
                    // Only display mode 2 (a colleague) and mode 0 (the group, organization and
                    // app leaves built in this class) act on a click. Leaves of any other mode do
                    // nothing.
                    int dType = bean.disMode;
                    switch (dType) {
                        case 2:
                            if (bean.colleagueListItem == null) return false;
                            // Tapping one's own entry opens the account details screen instead of
                            // a chat.
                            if (bean.colleagueListItem.getUserId().equals(CurrentUser.getUserId())) {
                                Intent meIntent = new Intent(context, UserDetails.class);
                                meIntent.putExtra("isAccount", true);
                                context.startActivity(meIntent);
                            } else {
                                // The shared CurrentChatToUser state is filled in before
                                // ChatMainActivity is started. The remote head URL is the server
                                // web root, then the head root resource, then the userId, then the
                                // extension.
                                CurrentChatToUser.setUserId(bean.colleagueListItem.getUserId());
                                CurrentChatToUser.setUserRealName(bean.colleagueListItem.getName());
                                CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(context) +
                                        context.getString(R.string.user_head_server_root) +
                                        bean.colleagueListItem.getUserId() +
                                        context.getString(R.string.user_head_extension));
                                CurrentChatToUser.setLocalHeadFile(bean.colleagueListItem.getLocaHeadFile());
                                CurrentChatToUser.setNotifyId(bean.colleagueListItem.getNotifyId());


                                //清除通知
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Notifications are keyed by notifyId, which for a colleague is
                                // their numeric userId.
                                notificationManager.cancel(bean.colleagueListItem.getNotifyId());

                                Intent intent = new Intent(context, ChatMainActivity.class);
                                context.startActivity(intent);

                                // After a chat with a colleague is opened, the main frame's search
                                // content is cleared.
                                AppMainFrame.instance.cleanSearchContent();
                            }
                            break;
                        case 0:
                            // Group-style leaves set only the id, name and notifyId; head-picture
                            // fields and the search content are left as they are.
                            CurrentChatToUser.setUserId(bean.colleagueListItem.getUserId());
                            CurrentChatToUser.setUserRealName(bean.colleagueListItem.getName());
                            CurrentChatToUser.setNotifyId(bean.colleagueListItem.getNotifyId());


                            //清除通知
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(bean.colleagueListItem.getNotifyId());

                            Intent intent = new Intent(context, ChatMainActivity.class);
                            context.startActivity(intent);

                            break;

                    }
                }

                return false;
            }
        });
        return adapter;
    }

    /**
     * Walks the whole forest depth first and toggles each branch whose state differs from bExpand.
     * Leaves are never toggled but are still recursed into, and a null or empty child list ends
     * the recursion.
     */
    public static void expandAll(List<TreeNode> nodes, boolean bExpand) {
        if (nodes != null && !nodes.isEmpty()) {
            for (TreeNode node : nodes) {
                if (!node.isLeaf()) {
                    if (node.isExpand() != bExpand) {
                        node.toggle();
                    }
                }
                expandAll(node.getChildList(), bExpand);
            }
        }
    }

    /**
     * Returns null when neither the department nor any of its descendants yields a colleague,
     * which prunes empty branches. The department's own members come first, then its
     * sub-departments. Its count is its own member count plus the count of each kept child.
     */
    private static TreeNode getChildNodeOfDepartment(Context context, DepartmentInfo depInfo, String nameKey) {
        ArrayList<ColleagueInfo> colleagueInfos = null;
        // nameKey must not be null. An empty key lists all members including the current user; any
        // other key uses the online-colleague query filtered by that key.
        if (nameKey.equals("")) {
            colleagueInfos = DBManager.getInstance(context).queryColleagueByGroupIdContainSelf(depInfo.groupId);
        } else {
            colleagueInfos = DBManager.getInstance(context).queryOnlineColleagues(depInfo.groupId, nameKey);
        }
        NodeBean fatherBean = null;
        TreeNode fatherNode = null;
        int colleagueSize = 0;
        if (colleagueInfos != null && !colleagueInfos.isEmpty()) {
            colleagueSize = colleagueInfos.size();
            fatherBean = new NodeBean(context, depInfo);
            fatherNode = new TreeNode(fatherBean);
            fatherBean.appendNum(colleagueInfos.size());
            // The current user's own department marks its node special, which pulls it toward the
            // front at each level above.
            if (depInfo.groupId == CurrentUser.getUserDepId()) {
                fatherBean.setIsSpecial(true);
            }
            List<TreeNode> child = new ArrayList<TreeNode>();
            for (ColleagueInfo memeberInfo : colleagueInfos) {
                NodeBean personBean = new NodeBean(context, 2);
                personBean.colleagueListItem = new ColleagueListItem();
                personBean.colleagueListItem.setGroupName(depInfo.groupFullName);
                personBean.colleagueListItem.setGroupId(depInfo.groupId);
                personBean.colleagueListItem.setParentId(String.valueOf(depInfo.groupId));
                personBean.colleagueListItem.setUserId(String.valueOf(memeberInfo.userId));
                personBean.colleagueListItem.setPhone(memeberInfo.cellPhone);
                personBean.colleagueListItem.setUserLoginName(memeberInfo.userLoginName);
                // The local head path is userHeadPicCache, then the userId, then the extension
                // resource; notifyId takes the numeric userId.
                personBean.colleagueListItem.setLocalHeadFile(userHeadPicCache + personBean.colleagueListItem.getUserId() + context.getString(R.string.user_head_extension));
                personBean.colleagueListItem.setHeadCacheUrl(userHeadPicCache);
                personBean.colleagueListItem.setName(memeberInfo.realName);
                personBean.colleagueListItem.setPost(memeberInfo.post);
                personBean.colleagueListItem.setNotifyId(memeberInfo.userId);
                personBean.colleagueListItem.setUserNameSpell(memeberInfo.userNameSpell);
                TreeNode personTree = new TreeNode(personBean);
                child.add(personTree);
            }
            // Person leaves are attached through setChildList, so this code sets no parent on
            // them, unlike the sub-departments added with addChild.
            fatherNode.setChildList(child);
        }
        ArrayList<DepartmentInfo> childDepartments = DBManager.getInstance(context).queryDepartmentByParentId(depInfo.groupId);
        for (DepartmentInfo childDep : childDepartments) {
            TreeNode childNode = getChildNodeOfDepartment(context, childDep, nameKey);
            if (childNode != null) {
                // A department with no members of its own still gets a node once one of its
                // sub-departments is kept.
                if (fatherBean == null) {
                    fatherBean = new NodeBean(context, depInfo);
                }
                if (fatherNode == null) {
                    fatherNode = new TreeNode(fatherBean);
                }

                NodeBean childBean = (NodeBean) childNode.getContent();
                fatherBean.appendNum(childBean.getNum());
                // Special children go at index colleagueSize, after the department's own people
                // and before ordinary sub-departments. Example: 3 members and sub-departments A
                // then special B give [p1, p2, p3, B, A]. With no members, colleagueSize is 0 and
                // B goes first.
                if (childBean.getIsSpecial() || childDep.groupId == CurrentUser.getUserDepId()) {
                    fatherBean.setIsSpecial(true);
                    addChild(colleagueSize, fatherNode, childNode);
                } else {
                    fatherNode.addChild(childNode);
                }

            }
        }

        return fatherNode;
    }

    /**
     * Applies the same pattern one level up. It builds an organization node from its departments,
     * returns null when none is kept, sums their counts, and inserts special departments at index
     * 0.
     */
    private static TreeNode getChildNodeOfOrganization(Context context, OrganizationInfo orgInfo, String nameKey) {
        NodeBean fatherBean = null;
        TreeNode fatherNode = null;
        ArrayList<DepartmentInfo> orgDepartments = null;

        orgDepartments = DBManager.getInstance(context).queryDepartmentByOrgId(orgInfo.orgID);
        for (DepartmentInfo depInfo : orgDepartments) {
            TreeNode departmentNode = getChildNodeOfDepartment(context, depInfo, nameKey);
            if (departmentNode != null) {
                if (fatherBean == null) {
                    fatherBean = new NodeBean(context, orgInfo);
                }
                if (fatherNode == null) {
                    fatherNode = new TreeNode(fatherBean);
                }

                NodeBean childBean = (NodeBean) departmentNode.getContent();
                fatherBean.appendNum(childBean.getNum());
                if (childBean.getIsSpecial() || depInfo.groupId == CurrentUser.getUserDepId()) {
                    fatherBean.setIsSpecial(true);
                    addChild(0, fatherNode, departmentNode);
                } else {
                    fatherNode.addChild(departmentNode);
                }
            }
        }
        return fatherNode;
    }

    /**
     * Inserts at the given position and creates the child list when it is absent. The index must
     * lie between 0 and the current size or List.add throws. The child's parent is then set to
     * fatherTree.
     */
    private static void addChild(int index, TreeNode fatherTree, TreeNode childTree) {
        List<TreeNode> treeNodes = fatherTree.getChildList();
        if (treeNodes == null) {
            treeNodes = new ArrayList<>();
            fatherTree.setChildList(treeNodes);
        }
        treeNodes.add(index, childTree);
        childTree.setParent(fatherTree);
    }

    /**
     * Sums the counts of the roots only, since each root already carries the total of its
     * descendants. The sum is narrowed to int.
     */
    public static int getAddressBookTotleNum(List<TreeNode> treeNode){
        int totleNum = 0;
        for (TreeNode node:treeNode){
            NodeBean nodeBean = (NodeBean)node.getContent();
            totleNum = (int) (totleNum + nodeBean.getNum());
        }
        return totleNum;
    }

    /**
     * Returns a new forest that keeps only matching leaves. Matched leaves are the same objects as
     * in the source tree, re-attached here; branches with no match are dropped. Example: a
     * department with members a, b and c where only b matches becomes a fresh branch holding b,
     * with b's count.
     */
    public static List<TreeNode>  searchAddressBook(List<TreeNode> treeNode, String searchContent) {
        List<TreeNode> searchBook = new ArrayList<>();
        if (treeNode != null) {
            for (TreeNode node : treeNode) {
                if (node.isLeaf()) {
                    if (isFit(node, searchContent)) {
                        searchBook.add(node);
                    }
                } else {
                    List<TreeNode> nodes = searchAddressBook(node.getChildList(), searchContent);
                    if (nodes != null && !nodes.isEmpty()) {
                        NodeBean fatherBean = new NodeBean(node);
                        // The copy takes the original branch's expand state before any children
                        // are added.
                        TreeNode fatherNode = new TreeNode(fatherBean);
                        if (fatherNode.isExpand() != node.isExpand()) {
                            fatherNode.toggle();
                        }
                        // appendNum adds to the count, so adding the negated count zeroes it
                        // before the matches are summed.
                        fatherBean.appendNum(-fatherBean.getNum());
                        for (TreeNode childNode : nodes) {
                            fatherBean.appendNum(((NodeBean)childNode.getContent()).getNum());
                            fatherNode.addChild(childNode);
                            if (childNode.isLeaf()){
                                // Matched leaves have their parent cleared after being attached to
                                // the new branch; matched sub-branches keep the parent that
                                // addChild gave them.
                                childNode.setParent(null);
                            }
                        }
                        searchBook.add(fatherNode);
                    }
                }
            }
        }
        return searchBook;
    }

    /**
     * Only colleague leaves (mode 2) can match. Name and phone match by case-sensitive substring,
     * and the name spelling matches case-insensitively. Any exception, such as a null name, yields
     * false even if a later field would have matched.
     */
    private static boolean isFit(TreeNode node, String searchContent) {
        NodeBean bean = (NodeBean) node.getContent();
        if (bean.disMode == 2) {
            try {
                if (bean.colleagueListItem != null) {
                    return bean.colleagueListItem.getName().contains(searchContent)
                            || bean.colleagueListItem.getUserNameSpell().toLowerCase().contains(searchContent.toLowerCase())
                            || bean.colleagueListItem.getPhone().contains(searchContent) ? true : false;
                }
            }catch (Exception exc){

            }
        }
        return false;
    }

    /**
     * Only the first root of mode 5 is searched, and the method returns after that root whether or
     * not the group was found. The group is matched by comparing groupId with its notifyId as
     * text. When the removal empties the groups root, that root is removed too.
     */
    public static void delCustomGroup(List<TreeNode> treeNode, String groupId){
        for (TreeNode rootNode:treeNode){
            NodeBean rootBean = (NodeBean)rootNode.getContent();
            if (rootBean.disMode == 5){
                List<TreeNode> groupNode = rootNode.getChildList();
                for (TreeNode childNode:groupNode){
                    if (childNode.isLeaf()){
                        ColleagueListItem item = ((NodeBean)childNode.getContent()).colleagueListItem;
                        if (item!=null&&groupId.equals(String.valueOf(item.getNotifyId()))){
                            groupNode.remove(childNode);
                            if (groupNode.isEmpty()){
                                treeNode.remove(rootNode);
                            }
                            // Returning right after the removal stops the for-each loops from
                            // going on over lists just changed, which would throw
                            // ConcurrentModificationException.
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Uses the same lookup as delCustomGroup and renames the matching leaf in place.
     */
    public static void updateCustomGroupName(List<TreeNode> treeNode, String groupId, String groupName){
        for (TreeNode rootNode:treeNode){
            NodeBean rootBean = (NodeBean)rootNode.getContent();
            if (rootBean.disMode == 5){
                List<TreeNode> groupNode = rootNode.getChildList();
                for (TreeNode childNode:groupNode){
                    if (childNode.isLeaf()){
                        ColleagueListItem item = ((NodeBean)childNode.getContent()).colleagueListItem;
                        if (item!=null&&groupId.equals(String.valueOf(item.getNotifyId()))){
                            item.setName(groupName);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * The scan stops at the first root of mode 5, 6 or 7. A groups root found first receives the
     * new group. Otherwise a new groups root is inserted at the index of the 6 or 7 root, or at 0
     * when the scan reaches none of these modes.
     */
    public static void addNewCustomGroup(Context context,List<TreeNode> treeNode, CustomGroupInfo info){
        int insertIndex = 0;
        for (TreeNode node:treeNode){
            NodeBean bean = (NodeBean)node.getContent();
            if (bean.disMode==5){
                addGroup(context,node,info);
                return;
            } else if (bean.disMode==6||bean.disMode==7){
                insertIndex = treeNode.indexOf(node);
                break;
            }
        }
        TreeNode node = new TreeNode(new NodeBean(context,5));
        // The new root is toggled once from its initial state when the collapse-address setting is
        // off.
        boolean isCollapseAddress = ConfigHelper.getCollapseAddress(context);
        if (!isCollapseAddress){
            node.toggle();
        }
        addGroup(context,node,info);
        treeNode.add(insertIndex,node);
    }

    /**
     * Makes a mode-0 leaf for a custom group, storing notifyId both as a number and as userId
     * text. delCustomGroup and updateCustomGroupName find the leaf by that notifyId. The leaf's
     * parent is cleared after it is attached, as for the other single-leaf roots.
     */
    private static void addGroup(Context context,TreeNode node, CustomGroupInfo info){
        NodeBean groupBean = new NodeBean(context, 0);
        groupBean.colleagueListItem = new ColleagueListItem();
        groupBean.colleagueListItem.setUserId(String.valueOf(info.notifyId));
        groupBean.colleagueListItem.setName(info.groupName);
        groupBean.colleagueListItem.setCreateGroupUser(info.managerUserName);
        groupBean.colleagueListItem.setNotifyId(info.notifyId);
        TreeNode child = new TreeNode(groupBean);
        node.addChild(child);
        child.setParent(null);
    }
}
