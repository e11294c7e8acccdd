/*
 * Binds attendance records, each a map keyed by the name of the view it fills, to ListView rows.
 * Each row shows an index, an info text and a state badge whose background colour depends on the
 * state value. Rows are recycled through a Unit holder stored as the view tag.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.pelvonia.oa.R;

public class MyAttendanceListAdpter extends BaseAdapter{
    /**
     * Caller-owned list of row maps; getItem returns the raw map at the given position.
     */
    private List<Map<String, Object>> data;
    private Context context;
    private LayoutInflater layoutInflater;

    public MyAttendanceListAdpter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        //绑定list
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {

        return data.size();
    }

    public Object getItem(int arg0) {

        return data.get(arg0);
    }

    public long getItemId(int arg0) {
        // The position doubles as the row id.
        return arg0;
    }

    /**
     * Each map must hold String values under tv_sginInIndex and tv_sginInInfo and a non-null value
     * under tv_sginInState; otherwise the casts or toString below throw.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Unit unit;
        Map<String, Object> list = data.get(position);
        if (convertView == null) {
            unit = new Unit();

            convertView = layoutInflater.inflate(R.layout.app_myattendance_info_list_item, null);

            unit.tv_sginInIndex = (TextView) convertView.findViewById(R.id.tv_sginInIndex);
            unit.tv_sginInState = (TextView) convertView.findViewById(R.id.tv_sginInState);
            unit.tv_sginInInfo = (TextView) convertView.findViewById(R.id.tv_sginInInfo);

            // Storing the holder as the tag lets recycled rows skip findViewById.
            convertView.setTag(unit);
        } else {
            unit = (Unit) convertView.getTag();
        }
        unit.tv_sginInIndex.setText((String) list.get("tv_sginInIndex"));

        unit.tv_sginInInfo.setText((String) list.get("tv_sginInInfo"));

        // 早退 ("left early") and 迟到 ("late") each get their own badge colour, and any other state
        // gets the punctual colour; toString is used, so non-String state values are compared too.
        if(list.get("tv_sginInState").toString().equals("早退")){
            unit.tv_sginInState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
        }else if(list.get("tv_sginInState").toString().equals("迟到")){
            unit.tv_sginInState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
        }else{
            unit.tv_sginInState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
        }

        return convertView;
    }

    /**
     * Holder for the three child views of one attendance row.
     */
    static class Unit{
        public TextView tv_sginInIndex;
        public TextView tv_sginInState;
        public TextView tv_sginInInfo;
    }
}
