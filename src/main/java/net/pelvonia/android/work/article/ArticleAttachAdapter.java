/*
 * Shows attachments as list rows, each with an icon picked from the file extension and one
 * HTML-colored label holding the name, size and download state. New rows are inflated once and
 * their child views are cached in a ViewHolder stored as the row's tag, so recycled rows skip the
 * lookups. updateDownloadState changes an item in the same list the adapter displays, but it does
 * not notify the adapter, so the caller must call notifyDataSetChanged before the rows redraw.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.pelvonia.oa.R;

public class ArticleAttachAdapter extends ArrayAdapter<ArticleAttachItem>
{
    /**
     * Layout inflated for every row. It must contain iv_doc and tv_filename, which getView looks
     * up.
     */
    private int resourceId;
    /**
     * Same list object that was passed to super, so items changed through it are the items the
     * adapter displays.
     */
    List<ArticleAttachItem> attachList;
    Context context;

    public ArticleAttachAdapter(Context context, int textViewResourceId, List<ArticleAttachItem> objects)
    {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        attachList = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ArticleAttachItem ati = getItem(position);

        View view;
        ViewHolder vh;
        // Only a new row is inflated and given a holder. A recycled row reuses the holder kept in
        // its tag.
        if(convertView == null)
        {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            vh = new ViewHolder();
            vh.fileIcon = (ImageView)view.findViewById(R.id.iv_doc);
            vh.fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.fileName = (TextView)view.findViewById(R.id.tv_filename);
            view.setTag(vh);
        }

        else
        {
            view = convertView;
            vh = (ViewHolder)view.getTag();
        }

        // Runs for new and recycled rows alike, so a reused row's old icon and label are always
        // overwritten.
        setValueToViewHolder(vh, ati);

        return view;
    }

    /**
     * fileType is already lowercased by ArticleAttachItem, so "Plan.XLSX" arrives as "xlsx" and
     * gets the Excel icon. Any extension not listed falls through to the generic file icon.
     */
    private void setValueToViewHolder(ViewHolder vh, ArticleAttachItem ati)
    {
        //设置文档图标
        if(ati.fileType.equals("docx") || ati.fileType.equals("doc"))
            vh.fileIcon.setImageResource(R.drawable.word2);
        else if(ati.fileType.equals("xlsx") || ati.fileType.equals("xls"))
            vh.fileIcon.setImageResource(R.drawable.excel2);
        else if(ati.fileType.equals("pptx") || ati.fileType.equals("ppt"))
            vh.fileIcon.setImageResource(R.drawable.powerpoint2);
        else if(ati.fileType.equals("png") || ati.fileType.equals("gif") || ati.fileType.equals("jpg") || ati.fileType.equals("jpeg"))
            vh.fileIcon.setImageResource(R.drawable.image2);
        else if(ati.fileType.equals("pdf"))
            vh.fileIcon.setImageResource(R.drawable.pdf1);
        else if(ati.fileType.equals("zip") || ati.fileType.equals("rar"))
            vh.fileIcon.setImageResource(R.drawable.rar1);
        else if(ati.fileType.equals("txt"))
            vh.fileIcon.setImageResource(R.drawable.text1);
        else
            vh.fileIcon.setImageResource(R.drawable.file);
        String color;
        // Only the exact downloaded-state string is shown in green. Any other value, including the
        // not-downloaded state, is shown in red.
        if(ati.downloadState.equals("已下载"))
        	color="green";
        else
        	color="red";
        //设置文档名、大小和下载状态
        vh.fileName.setText(
        		Html.fromHtml( "<font color=\"blue\">"+ati.vc_FileName + " [" 
        						+ati.fileSize+"] "+"</font>"
        						+ "<font color=\"" + color + "\">"
        						+"("+ati.downloadState+")"+"</font>")
	    			);
    }

    class ViewHolder
    {
        ImageView fileIcon;
        TextView fileName;
    }

    //更新每个item的下载状态
    public void updateDownloadState(String attachID)
    {
        // Linear scan that stops at the first matching ID; an unknown ID changes nothing. The
        // state comes only from whether the local file exists, not from any download result.
        for(ArticleAttachItem ati : attachList)
        {
            if(ati.ID.equals(attachID))
            {
                File f = new File(ati.localFileUrl);
                if(f.exists())
                    ati.downloadState = "已下载";
                else
                    ati.downloadState = "未下载";

                break;
            }
        }
    }

}
