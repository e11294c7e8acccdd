/*
 * Feeds a ListView with FamilyDto rows showing name, phone and mail, caching child views in a
 * ViewHolder on each row's tag. The adapter works on one list that addDatas, setDatas and
 * removeItem edit in place. None of these calls notifyDataSetChanged, so callers must do so after
 * editing.
 */
package com.quaritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaritix.dto.FamilyDto;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

public class FamilyDtoAdapter extends BaseAdapter {
	private List<FamilyDto>	datas	= new ArrayList<FamilyDto>();
	private Context				mContext;
	private LayoutInflater		layoutInflater;
	
	/**
	 * Leaves layoutInflater null; getView needs one of the Context constructors.
	 */
	public FamilyDtoAdapter() {
		
	}

	public FamilyDtoAdapter(Context c) {
		this.mContext = c;
		this.layoutInflater = LayoutInflater.from(mContext);
	}

	public FamilyDtoAdapter(Context c, List<FamilyDto> lists) {
		this.mContext = c;
		// Uses the caller's list directly, so edits made through this adapter change that list
		// too.
		this.datas = lists;
		this.layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public FamilyDto getItem(int position) {
		return datas.get(position);
	}

	public void addDatas(FamilyDto family) {
		// Inserts at index 0, so the newest entry is shown first.
		datas.add(0, family);
	}

	public void setDatas(List<FamilyDto> sources) {
		// Clears before copying, so passing the adapter's own list from getDatas leaves it empty.
		datas.clear();
		datas.addAll(sources);
	}

	public List<FamilyDto> getDatas() {
		return datas;
	}

	public void removeItem(int position) {
		datas.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		FamilyDto p = datas.get(position);
		View view;
		if (convertView == null) {
			vh = new ViewHolder();
			view = layoutInflater.inflate(R.layout.listviewcell_for_setfamily_contact, null);

			vh.nameTextView = (TextView) view.findViewById(R.id.setfamily_contact_name);
			vh.numberTextView = (TextView) view.findViewById(R.id.setfamily_contact_phone);
			vh.mailTextView = (TextView) view.findViewById(R.id.setfamily_contact_mial);
			
			view.setTag(vh);
		} else {
			view = convertView;
			vh = (ViewHolder) view.getTag();
		}

		vh.nameTextView.setText(p.getName());
		vh.numberTextView.setText(p.getPhone());
		vh.mailTextView.setText(p.getMail());
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted at the front or removed.
		return position;
	}

	public static class ViewHolder {
		public TextView	nameTextView;
		public TextView	numberTextView;
		public TextView	mailTextView;
	}

}
