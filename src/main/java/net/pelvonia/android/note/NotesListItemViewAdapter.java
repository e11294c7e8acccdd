/*
 * Binds NotesInfo records to rows for NoteMainPage, using either the list row layout or the grid
 * cell layout, chosen once at construction. Recycled views keep a ViewHolder in their tag. Every
 * bind resets the icon visibility and the title color first, so a reused view does not keep the
 * previous note's attachment icon or blue title.
 */
package net.pelvonia.android.note;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.oa.R;

public class NotesListItemViewAdapter extends BaseAdapter{
	private static final String TAG = "NotesListItemViewAdapter";

	/**
	 * Kept by reference. The activity holds the same list and maps click positions to notes
	 * through it.
	 */
	private ArrayList<NotesInfo> items;
	private boolean isListLayout;
	private LayoutInflater mInflater;
	private Context ctx = null;
	
	public NotesListItemViewAdapter(Context ctx, ArrayList<NotesInfo> listItem, boolean isList){
		this.ctx = ctx;
		this.items = listItem;
		this.isListLayout = isList;
		this.mInflater = LayoutInflater.from(ctx);
	}

    static class ViewHolder {
    	LinearLayout llIcon;
    	TextView attachCount;
        TextView name;
        TextView date;
    }

	@Override
	public NotesInfo getItem(int pos){
		return items.get(pos);
	}

	@Override
	public int getCount(){
		return items.size();
	}

	@Override
	public long getItemId(int id){
		// Returns the position, not the note id; the note id goes into the row view's id instead.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotesInfo listItem = items.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
        	holder = new ViewHolder();

        	if(isListLayout==true){
        		convertView = mInflater.inflate(R.layout.note_dis_list,parent,false);         		
        	}else{
        		convertView = mInflater.inflate(R.layout.note_dis_grid, parent,false);    
        	}  
        	
			holder.llIcon=(LinearLayout)convertView.findViewById(R.id.ll_attachIcon);
            holder.attachCount = (TextView)convertView.findViewById(R.id.attachCount);
            holder.name = (TextView)convertView.findViewById(R.id.title);
            holder.date = (TextView)convertView.findViewById(R.id.postdate);
            convertView.setTag(holder);
            // The row's view id is set to the note id on both paths, so it always matches the note
            // currently bound.
            convertView.setId(listItem._id);

        } else {
        	convertView.setId(listItem._id);
            holder = (ViewHolder)convertView.getTag();
        } 
		
		holder.llIcon.setVisibility(View.GONE);
		// List rows show the attachment count in a separate icon area, so 3 attachments show [3].
		// Grid cells put the same bracketed count before the title inside a colored font tag
		// instead.
		if(listItem.attachCount > 0 && isListLayout==true){
			holder.llIcon.setVisibility(View.VISIBLE);
            holder.attachCount.setText("[" + listItem.attachCount + "]");
		}		
		holder.name.setTextColor(ctx.getResources().getColor(R.color.nt_darkgray));
		if(isListLayout==true){
			holder.name.setText(listItem.title);
		}else{
			if(listItem.attachCount > 0 ){
				holder.name.setText(Html.fromHtml("<font color=\"#00bbff\">"+"["+listItem.attachCount+"]"+"</font>"+listItem.title));
			}else{
				holder.name.setText(listItem.title);
			}			
		}		
		// Notes whose isGeneratedWorkPlan is 1 get a blue title, overriding the gray set above.
		if (listItem.isGeneratedWorkPlan==1)holder.name.setTextColor(Color.BLUE);
		holder.date.setText(listItem.friendlyPostDate);
        return convertView;
	}
}
