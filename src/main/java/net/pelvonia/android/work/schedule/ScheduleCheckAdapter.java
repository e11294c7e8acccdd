/*
 * Binds a list of CheckEntity approval records to list rows, reusing recycled row views through a
 * ViewHolder kept in each view's tag. Each row shows the employee name and an approval status. The
 * block with the remark and time is shown only once a record has been checked.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.oa.R;

public class ScheduleCheckAdapter extends ArrayAdapter<CheckEntity> {

    /**
     * Layout inflated for each new row; the same ID is also handed to ArrayAdapter.
     */
    private int resourceID;

    public ScheduleCheckAdapter(Context context, int textViewResourceID, List<CheckEntity> objects) {
        super(context, textViewResourceID, objects);
        resourceID = textViewResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckEntity check = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Only new rows are inflated and have their six child views looked up; a recycled
            // convertView already carries its holder in its tag.
            view = LayoutInflater.from(getContext()).inflate(resourceID,null);
            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.checkStatusText = (TextView) view.findViewById(R.id.tv_checkstatus);
            viewHolder.checkInfoText = (TextView) view.findViewById(R.id.tv_check_info);
            viewHolder.typeText = (TextView) view.findViewById(R.id.tv_catName);
            viewHolder.timeText = (TextView) view.findViewById(R.id.tv_lastTime);
            viewHolder.infoLayout=(LinearLayout) view.findViewById(R.id.ll_info);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        if (check.employeeName != null) {
            viewHolder.nameText.setText(check.employeeName);
        } else {
            // A null name is shown as a fixed placeholder instead of an empty row.
            viewHolder.nameText.setText("无名氏");
        }

        // -1 means not yet checked, so the detail block is hidden. 1 and 0 set the text and color
        // for accepted and rejected; any other value leaves the status text and color as the
        // recycled row had them.
        if (check.checkStatus == -1) {//未审批
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.checkStatusText.setText("未审批");
            viewHolder.checkStatusText.setTextColor(Color.BLUE);
        } else {//已审批
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            if (check.checkStatus == 1) {//接受日程
                viewHolder.checkStatusText.setText("接受日程");
                viewHolder.checkStatusText.setTextColor(Color.GREEN);
            } else if (check.checkStatus == 0) {//拒绝日程
                viewHolder.checkStatusText.setText("拒绝日程");
                viewHolder.checkStatusText.setTextColor(Color.RED);
            }

            // 加载审批意见
            if (check.checkInfo == null || check.checkInfo.isEmpty()
                    || check.checkInfo.toLowerCase().equals("null")) {
                viewHolder.checkInfoText.setText("审批意见：无");
            }else {
                viewHolder.checkInfoText.setText("审批意见：" + check.checkInfo);
            }
            // The type text is cleared on each bind of a checked row, so a recycled row does not
            // show an old value.
            viewHolder.typeText.setText("");

            if (check.addTime!=null) {
                viewHolder.timeText.setText(check.addTime);
            } else {
                viewHolder.timeText.setText("");
            }
        }

        return view;
    }

    // 每行item控件的ViewHolder类
    class ViewHolder {
        TextView nameText;
        TextView checkStatusText;
        TextView checkInfoText;
        TextView typeText;
        TextView timeText;
        LinearLayout infoLayout;
    }
}
