/*
 * Builds one row per landmark from the list given to the constructor. getView inflates a new row
 * on each call without reusing convertView, shows LandmarkName, and colours it when LandmarkId
 * equals the shared AppConfig.activeLandmarkId, so the highlight follows that field whenever the
 * list is redrawn.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Landmark;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;

import java.util.List;

/**
 * Adapter for the landmark list of the district filter bar, with the active landmark in orange.
 */
public class FilterbarLandmarkAdapter extends BaseAdapter {

	private Context context;
	private List<Landmark> landmarks;
	private TextView tvLandmarkName;

	public FilterbarLandmarkAdapter(Context context, List<Landmark> landmarks) {
		this.context = context;
		this.landmarks = landmarks;
	}

	@Override
	public int getCount() {
		return landmarks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Landmark; the Landmark itself is on
		// the row's tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are LandmarkIds, so item listeners receive the landmark's id as their id
		// argument.
		return landmarks.get(position).LandmarkId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_filterbar_landmark, null);
		tvLandmarkName = (TextView) view.findViewById(R.id.tvLandmarkName);
		tvLandmarkName.setText(landmarks.get(position).LandmarkName);

		if (AppConfig.activeLandmarkId == landmarks.get(position).LandmarkId)
			tvLandmarkName.setTextColor(context.getResources().getColor(R.color.orange));

		// Click handlers read the Landmark back from this tag.
		view.setTag(landmarks.get(position));
		return view;
	}

}
