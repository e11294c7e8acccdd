/*
 * Binds a list of work-plan attachment items to ListView rows. Each row shows an icon chosen from
 * the file extension, the uploader, the size, a numbered or "new" tag, the file name with its
 * download state, and the add time. getView inflates a row only when no recycled view is passed
 * and caches its child views in a ViewHolder stored as the view tag. It then always rebinds every
 * field through setValueToViewHolder, so a reused row shows only the current item. The adapter
 * keeps the caller's list reference rather than a copy, so changes to that list appear once the
 * owner calls notifyDataSetChanged.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanAttachItem;
import net.pelvonia.oa.R;

public class ListWorkPlanAttachItemViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Backing list shared with the caller; getItem and getView index straight into it, so a
     * position outside 0..size-1 throws.
     */
    private List<WorkPlanAttachItem> coll;
    private Context ctx;
    private static final String TAG = "ListWorkPlanAttachItemViewAdapter";

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param collData 数据Collection
     */
    public ListWorkPlanAttachItemViewAdapter(Context context, List<WorkPlanAttachItem> collData) {
        ctx = context;
        coll = collData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public WorkPlanAttachItem getItem(int i) {
        return coll.get(i);
    }

    /**
     * Linear search in list order that returns the first item whose id equals the argument, or
     * null when none matches.
     */
    public WorkPlanAttachItem getItemById(String id) {
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            WorkPlanAttachItem temp = (WorkPlanAttachItem) it.next();
            if (temp.id.equals(id)) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder viewHolder;
        final WorkPlanAttachItem entity = coll.get(i);
        // A null convertView means no row can be reused: inflate with attachToRoot false so the
        // ListView adds the row itself, and look up the child views once.
        if (view == null) {
            view = mInflater.inflate(R.layout.menu3_workplan_attach_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.tvid = (TextView) view.findViewById(R.id.tv_attid);
            viewHolder.rl_AttachItem = (RelativeLayout) view.findViewById(R.id.rl_attachItem);
            viewHolder.fileIcon = (ImageView) view.findViewById(R.id.iv_doc);
            viewHolder.userName = (TextView) view.findViewById(R.id.name);
            viewHolder.fileSize = (TextView) view.findViewById(R.id.fileSize);
            viewHolder.fileName = (TextView) view.findViewById(R.id.tv_content);
            viewHolder.addTime = (TextView) view.findViewById(R.id.tv_time);

            // Keeping the holder as the tag lets later recycled calls skip every findViewById.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 填充数据
        setValueToViewHolder(viewHolder, entity);
        return view;

    }

    /**
     * @param viewHolder 用来存储界面上显示的各种参数
     */
    private void setValueToViewHolder(ViewHolder viewHolder, final WorkPlanAttachItem entity) {
        // 填充数据
        if (entity.fileType.equals("docx") || entity.fileType.equals("doc")) {
            // Extension checks are exact, case-sensitive string matches, so fileType must be
            // non-null, and a value such as "PDF" falls through to the generic icon.
            viewHolder.fileIcon.setImageResource(R.drawable.word2);
        } else if (entity.fileType.equals("xlsx") || entity.fileType.equals("xls")) {
            viewHolder.fileIcon.setImageResource(R.drawable.excel2);
        } else if (entity.fileType.equals("pptx") || entity.fileType.equals("ppt")) {
            viewHolder.fileIcon.setImageResource(R.drawable.powerpoint2);
        } else if (entity.fileType.equals("png") || entity.fileType.equals("gif") || entity.fileType.equals("jpg") || entity.fileType.equals("jpeg") || entity.fileType.equals("bmp")) {
            viewHolder.fileIcon.setImageResource(R.drawable.image2);
        } else if (entity.fileType.equals("pdf")) {
            viewHolder.fileIcon.setImageResource(R.drawable.pdf1);
        } else if (entity.fileType.equals("zip") || entity.fileType.equals("rar") || entity.fileType.equals("jar") || entity.fileType.equals("7z") || entity.fileType.equals("tgz") || entity.fileType.equals("gtar") || entity.fileType.equals("gz")) {
            viewHolder.fileIcon.setImageResource(R.drawable.rar1);
        } else if (entity.fileType.equals("mp3") || entity.fileType.equals("wav") || entity.fileType.equals("ogg") || entity.fileType.equals("wma") || entity.fileType.equals("mid") || entity.fileType.equals("ape") || entity.fileType.equals("m3u") || entity.fileType.equals("m4a") || entity.fileType.equals("aac") || entity.fileType.equals("mpga")) {
            viewHolder.fileIcon.setImageResource(R.drawable.audio);
        } else if (entity.fileType.equals("mp4") || entity.fileType.equals("rm") || entity.fileType.equals("rmvb") || entity.fileType.equals("wmv") || entity.fileType.equals("avi") || entity.fileType.equals("3gp") || entity.fileType.equals("asf") || entity.fileType.equals("m4u") || entity.fileType.equals("m4v") || entity.fileType.equals("mov") || entity.fileType.equals("mpg4")) {
            viewHolder.fileIcon.setImageResource(R.drawable.video);
        } else if (entity.fileType.equals("txt")) {
            viewHolder.fileIcon.setImageResource(R.drawable.text1);
        } else {
            // Any extension not listed in the chain above gets the generic file icon.
            viewHolder.fileIcon.setImageResource(R.drawable.file);
        }

        viewHolder.tvid.setText(String.valueOf(entity.id));
        // Items whose userId matches the logged-in user's id show 我 ("me") instead of the
        // uploader's name.
        viewHolder.userName.setText(entity.userId.equals(CurrentUser.getUserId()) ? "我" : entity.userName);
        // The size text is wrapped in square brackets, e.g. 1.2MB is shown as [1.2MB].
        viewHolder.fileSize.setText("["+entity.fileSizeString+"]");

        String listPositionstr;
        String color;
        String downloadColor="red";
        // Only the exact state 已下载 ("downloaded") is coloured green; every other state is red.
        if(entity.downloadState.equals("已下载"))
            downloadColor="green";
        else
            downloadColor="red";
        // New items are tagged 新增 in red, and the others show their countIndex in black.
        if(entity.isNew) {
            listPositionstr = "新增";
            color="red";
        }
        else {
            listPositionstr = String.valueOf(entity.countIndex);
            color="black";
        }
        // Three font spans are joined into one HTML string and styled by Html.fromHtml: the tag in
        // full-width brackets, the name in blue, and the state in ASCII brackets. For example,
        // countIndex 2, name a.doc and state 已下载 render as （2）a.doc(已下载) in black, blue and green.
        viewHolder.fileName.setText(Html.fromHtml("<font color=\""+color+"\">（" + listPositionstr + "）</font><font color=\"blue\">" +entity.fileName +"</font><font color=\""+downloadColor+"\">("+entity.downloadState+")"+"</font>"));
        viewHolder.addTime.setText(entity.addTime);

    }

    /**
     * Per-row cache of child views, filled once when the row is inflated and reused on every
     * rebind.
     */
    static class ViewHolder {
        TextView tvid;
        TextView userName;
        TextView fileSize;
        ImageView fileIcon;
        TextView fileName;
        TextView addTime;
        RelativeLayout rl_AttachItem;
    }

}
