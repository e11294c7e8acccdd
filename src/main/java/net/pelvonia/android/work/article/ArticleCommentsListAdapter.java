/*
 * Draws comment rows with a number, user name, time and content, reusing row views through a
 * ViewHolder kept in each row's tag. Row numbers come from the static commentCount set by the
 * comments activity, not from the list size, so they count down from the total. With commentCount
 * 25, position 0 shows "#25" and position 24 shows "#1". Because the field is static, every
 * instance shares it.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.oa.R;

public class ArticleCommentsListAdapter extends ArrayAdapter<ArticleComment> {
    private int resourceID;
    /**
     * Kept alongside the superclass copy. getView reads its items through getItem instead.
     */
    private List list;
    /**
     * Total comments on the server, used only for numbering. While it is still 0, the numbers come
     * out negative; for example, position 2 shows "#-2".
     */
    public static int commentCount;


    public ArticleCommentsListAdapter(Context context, int textViewResourceId, List list)
    {

        super(context, textViewResourceId, list);
        resourceID = textViewResourceId;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleComment ac = getItem(position);

        View view;
        ViewHolder vh;
        // Child views are looked up only when a row is first inflated. Recycled rows get them back
        // from the tag.
        if(convertView == null)
        {
            view = LayoutInflater.from(getContext()).inflate(resourceID, null);
            vh = new ViewHolder();
            vh.numText = (TextView)view.findViewById(R.id.tv_number);
            vh.nameText = (TextView)view.findViewById(R.id.tv_name);
            vh.timeText = (TextView)view.findViewById(R.id.tv_time);
            vh.contentText = (TextView)view.findViewById(R.id.tv_content);
            view.setTag(vh);
        }
        else
        {
            view = convertView;
            vh = (ViewHolder)view.getTag();
        }
        // All four fields are set on every call, so a recycled row never keeps text from its
        // previous comment.
        vh.numText.setText("#"+String.valueOf(commentCount-position));
        vh.nameText.setText(ac.username);
        vh.timeText.setText(ac.addTime);
        vh.contentText.setText(ac.content);

        return view;
    }

    class ViewHolder
    {
        TextView numText;
        TextView nameText;
        TextView timeText;
        TextView contentText;
    }
}
