/*
 * Supplies the district column of a filter bar, one inflated row per district with its name. A
 * right arrow stays only for real districts that have landmarks, the district matching
 * AppConfig.activeDistrictId gets the highlight background, and each row is tagged with its
 * District.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovex.api.sdk.model.District;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;

import java.util.List;

public class FilterbarDistrictAdapter extends BaseAdapter {

	private Context context;
	private List<District> districts;
	private TextView tvDistrictName;
	private ImageView ivRightArraw;

	public FilterbarDistrictAdapter(Context context, List<District> districts) {
		this.context = context;
		this.districts = districts;
	}
	
	@Override
	public int getCount() {
		return districts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// DistrictId serves as the row id, the same value compared against
		// AppConfig.activeDistrictId.
		return districts.get(position).DistrictId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_filterbar_district, null);
		tvDistrictName = (TextView)view.findViewById(R.id.tvDistrictName);
		tvDistrictName.setText(districts.get(position).DistrictName);
		
		ivRightArraw = (ImageView)view.findViewById(R.id.ivRightArraw);
		// Hidden for DistrictId 0 and for districts whose Landmarks list is null or empty; the
		// null check comes first so size() is never called on null.
		if(districts.get(position).DistrictId == 0 || districts.get(position).Landmarks == null  || districts.get(position).Landmarks.size() == 0)
			ivRightArraw.setVisibility(View.GONE);
		
		// Only the active district gets the highlight background.
		if(AppConfig.activeDistrictId == districts.get(position).DistrictId)
			view.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		
		// The District object is attached to the row for click handling.
		view.setTag(districts.get(position));
		return view;
	}

}
