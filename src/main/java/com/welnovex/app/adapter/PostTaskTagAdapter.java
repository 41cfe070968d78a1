/*
 * Builds one row per tag from the list given to the constructor. getView inflates a new row on
 * each call without reusing convertView, shows TagName, and colours it when TagId equals the
 * shared AppConfig.activeTagId, the same field the filter bar's tag adapter compares against.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Tag;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;

import java.util.List;

/**
 * Adapter for the tag list of the post-task tag picker, with the active tag in orange.
 */
public class PostTaskTagAdapter extends BaseAdapter {

	private Context context;
	private List<Tag> tags;
	private TextView tvTagName;

	public PostTaskTagAdapter(Context context, List<Tag> tags) {
		this.context = context;
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Tag; item ids are TagIds.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return tags.get(position).TagId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_posttask_tag, null);
		tvTagName = (TextView) view.findViewById(R.id.tvTagName);
		tvTagName.setText(tags.get(position).TagName);

		if (AppConfig.activeTagId == tags.get(position).TagId)
			tvTagName.setTextColor(context.getResources().getColor(R.color.orange));

		// PostTaskTag reads the Tag back from this tag.
		view.setTag(tags.get(position));
		return view;
	}

}
