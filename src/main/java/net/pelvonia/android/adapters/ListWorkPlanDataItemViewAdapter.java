/*
 * Binds work-plan summary items to ListView rows showing a coloured title, the last updater and
 * the last update time. getView inflates a row only when no recycled view is given and keeps the
 * child views in a ViewHolder set as the view tag. On every call it also writes the row's current
 * position into the item's listViewPosition before binding. The adapter shares the caller's list
 * rather than copying it.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.domain.WorkPlanListItem;
import net.pelvonia.oa.R;

public class ListWorkPlanDataItemViewAdapter extends BaseAdapter {
    /**
     * Caller-owned list; every position argument indexes straight into it.
     */
    private List<WorkPlanListItem> coll;
    private LayoutInflater mInflater;
    private Context ctx;
    private static final String TAG = "ListWorkPlanDataItemViewAdapter";

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param collData 数据Collection
     */
    public ListWorkPlanDataItemViewAdapter(Context context, List<WorkPlanListItem> collData) {
        ctx = context;
        coll = collData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public WorkPlanListItem getItem(int i) {
        return coll.get(i);
    }

    /**
     * Linear search that returns the first item whose id equals the argument, or null if none
     * does.
     */
    public WorkPlanListItem getItemById(String id) {
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            WorkPlanListItem temp = (WorkPlanListItem) it.next();
            if (temp.id.equals(id)) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Position is used as the id, so ids are not stable across reordering.
        return i;
    }

    @Override
    public View getView(int listViewPosition, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder viewHolder;
        final WorkPlanListItem entity = coll.get(listViewPosition);
        if (view == null) {
            view = mInflater.inflate(R.layout.menu3_workplan_list_data_item, viewGroup, false);

            viewHolder = new ViewHolder();
            // The position is written in both branches so listViewPosition always holds the row
            // the item was last bound to, whether the row is new or recycled.
            entity.listViewPosition = listViewPosition;
            viewHolder.rl_WorkPlanItem = (RelativeLayout) view.findViewById(R.id.rl_WorkPlanItem);
            viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
            viewHolder.lastUser = (TextView) view.findViewById(R.id.tv_lastuser);
            viewHolder.lastTime = (TextView) view.findViewById(R.id.tv_lastTime);


            // The holder is stored as the tag so recycled rows skip findViewById.
            view.setTag(viewHolder);
        } else {
            entity.listViewPosition = listViewPosition;
            viewHolder = (ViewHolder) view.getTag();
        }

        // 填充数据
        setValueToViewHolder(viewHolder, entity);
        return view;

    }

    /**
     * @param viewHolder 用来存储界面上显示的各种参数
     */
    private void setValueToViewHolder(ViewHolder viewHolder, final WorkPlanListItem entity) {
        // colorType 0 is red, 1 black and 2 blue; any other value sets no colour, so a recycled
        // row keeps the title colour of the item it showed before.
        switch (entity.colorType) {
            case 0:
                viewHolder.title.setTextColor(Color.RED);
                break;
            case 1:
                viewHolder.title.setTextColor(Color.BLACK);
                break;
            case 2:
                viewHolder.title.setTextColor(Color.BLUE);
                break;
        }
        viewHolder.title.setText(entity.title);
        // Prefixes the name with the label 最后更新人员： ("last updated by").
        viewHolder.lastUser.setText("最后更新人员：" + entity.lastUser);
        viewHolder.lastTime.setText(entity.lastTime);
    }

    /**
     * Child views looked up once per inflated row.
     */
    static class ViewHolder {

        TextView title;
        TextView lastUser;
        TextView lastTime;
        RelativeLayout rl_WorkPlanItem;

    }

}
