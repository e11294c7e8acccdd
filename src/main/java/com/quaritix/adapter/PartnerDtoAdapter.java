/*
 * Feeds a ListView with PartnerDto rows showing name and box serial number, caching child views in
 * a ViewHolder on each row's tag. addDatas, setDatas and removeItem edit the backing list in place
 * without redrawing, so callers must call notifyDataSetChanged afterwards.
 */
package com.quaritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaritix.dto.PartnerDto;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

public class PartnerDtoAdapter extends BaseAdapter {
	private List<PartnerDto>	datas	= new ArrayList<PartnerDto>();
	private Context				mContext;
	private LayoutInflater		layoutInflater;
	
	/**
	 * Leaves layoutInflater null; getView works only after a Context constructor.
	 */
	public PartnerDtoAdapter() {
		
	}

	public PartnerDtoAdapter(Context c) {
		this.mContext = c;
		this.layoutInflater = LayoutInflater.from(mContext);
	}

	public PartnerDtoAdapter(Context c, List<PartnerDto> lists) {
		this.mContext = c;
		// The caller's list is kept as is, so both sides see every edit.
		this.datas = lists;
		this.layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public PartnerDto getItem(int position) {
		return datas.get(position);
	}

	public void addDatas(PartnerDto partnerDto) {
		// New partners go to index 0 and show at the top.
		datas.add(0, partnerDto);
	}

	public void setDatas(List<PartnerDto> sources) {
		// Clearing first means setDatas(getDatas()) empties the list.
		datas.clear();
		datas.addAll(sources);
	}

	public List<PartnerDto> getDatas() {
		return datas;
	}

	public void removeItem(int position) {
		datas.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		PartnerDto p = datas.get(position);
		View view;
		if (convertView == null) {
			vh = new ViewHolder();
			view = layoutInflater.inflate(R.layout.listviewcell_for_setteammate_contact, null);

			vh.nameTextView = (TextView) view.findViewById(R.id.setteammate_contact_name);
			vh.boxIdTextView = (TextView) view.findViewById(R.id.setteammate_contact_phone);
			
			view.setTag(vh);
		} else {
			view = convertView;
			vh = (ViewHolder) view.getTag();
		}

		vh.nameTextView.setText(p.getName());
		vh.boxIdTextView.setText(p.getBoxSerialNumber());
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as id, so ids change whenever rows move.
		return position;
	}

	public static class ViewHolder {
		public TextView	nameTextView;
		public TextView	boxIdTextView;
	}

}
