/*
 * Shows each remembered keyword as one row, inflating a new row on each getView call without
 * reusing convertView. Unlike the filter adapters, getItem returns the keyword itself and the item
 * id is just the position, since a plain string carries no id of its own.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.app.R;

import java.util.List;

/**
 * Adapter for the remembered search keywords.
 */
public class PreKeywordAdapter extends BaseAdapter {

	private Context context;
	private List<String> keywords;
	/**
	 * Overwritten by each getView, so it refers only to the most recently built row.
	 */
	private TextView tvPreKeyword;

	public PreKeywordAdapter(Context context, List<String> keywords) {
		this.context = context;
		this.keywords = keywords;
	}

	@Override
	public int getCount() {
		return keywords.size();
	}

	@Override
	public Object getItem(int position) {
		return keywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_prekeyword, null);
		tvPreKeyword = (TextView) view.findViewById(R.id.tvPreKeyword);
		tvPreKeyword.setText(keywords.get(position));

		// Search reads the keyword text back from this tag.
		view.setTag(keywords.get(position));
		return view;
	}

}
