/*
 * Lists the attachments of an announcement, one row per item, with a file-type icon and a name
 * line. A holder stored as the tag keeps each row's icon and name views across recycling. The icon
 * is picked from the item's fileType. The name line is HTML built from name, size and download
 * state. getItemById scans the list given to the constructor, which the ArrayAdapter parent also
 * reads.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.work.announce.AnnounceAttachItem;
import net.pelvonia.oa.R;

public class ListAnnounceAttachItemViewAdapter extends
		ArrayAdapter<AnnounceAttachItem> {

	/**
	 * The layout resource passed in is kept so getView can inflate it directly.
	 */
	private int resourceId;
	private List<AnnounceAttachItem> coll; 	

	public ListAnnounceAttachItemViewAdapter(Context context, int resource,
			List<AnnounceAttachItem> _coll) {
		super(context, resource, _coll);
		this.resourceId = resource;
		this.coll = _coll;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnounceAttachItem attachItem = getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					resourceId, null);
			holder = new ViewHolder();
			holder.fileIcon = (ImageView)convertView.findViewById(R.id.iv_doc);
			// The scale type is set once, at inflation, since every recycled row keeps it.
			holder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.fileName = (TextView)convertView.findViewById(R.id.tv_filename);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setValueToViewHolder(holder, attachItem);

		return convertView;
	}

	private void setValueToViewHolder(ViewHolder holder, AnnounceAttachItem attachItem) {		
		
		// Extensions are compared exactly and are case-sensitive, so "PDF" or "Docx" falls through
		// to the generic file icon.
		if(attachItem.fileType.equals("docx")||attachItem.fileType.equals("doc"))
			holder.fileIcon.setImageResource(R.drawable.word2);
		else if(attachItem.fileType.equals("xlsx")||attachItem.fileType.equals("xls"))
			holder.fileIcon.setImageResource(R.drawable.excel2);
		else if(attachItem.fileType.equals("pptx")||attachItem.fileType.equals("ppt"))
			holder.fileIcon.setImageResource(R.drawable.powerpoint2);
		else if(attachItem.fileType.equals("png")||attachItem.fileType.equals("gif")||attachItem.fileType.equals("jpg")||attachItem.fileType.equals("jpeg"))
			holder.fileIcon.setImageResource(R.drawable.image2);
		else if(attachItem.fileType.equals("pdf"))
			holder.fileIcon.setImageResource(R.drawable.pdf1);
		else if(attachItem.fileType.equals("zip")||attachItem.fileType.equals("rar"))
			holder.fileIcon.setImageResource(R.drawable.rar1);
		else if(attachItem.fileType.equals("txt"))
			holder.fileIcon.setImageResource(R.drawable.text1);
		else 
			holder.fileIcon.setImageResource(R.drawable.file);	

	    // Only the exact state text 已下载 turns green; every other state, for example an empty one,
	    // is shown in red.
	    String color = attachItem.downloadState.equals("已下载") ? "green" :"red";
		// The name and size are shown in blue, then the state in brackets in the chosen colour.
		// Item text is concatenated straight into the markup that Html.fromHtml parses.
		holder.fileName.setText(Html.fromHtml("<font color=\"blue\">"+attachItem.vc_FileName+" ["+attachItem.fileSize+"] "+"</font>"+
				"<font color=\""+color+"\">("+attachItem.downloadState+")</font>"));		
		
	}	
	
	/**
	 * Linear scan of the constructor's list that returns the first item whose ID equals fileId, or
	 * null when none matches.
	 */
	public AnnounceAttachItem getItemById(String fileId){
		for(AnnounceAttachItem ai: coll){
			if(ai.ID.equals(fileId))
				return ai;
		}
		return null;
	}

	class ViewHolder {
		ImageView fileIcon;
		TextView fileName;

	}
}
