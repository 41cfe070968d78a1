/*
 * Builds one row per channel from the list given to the constructor. getView inflates a new row on
 * each call without reusing convertView, shows ChannelName, and marks the row whose ChannelId
 * equals AppConfig.activeChannelId by changing its background colour to filter_bar_bg_n, not its
 * text colour as the tag adapters do.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;

import java.util.List;

/**
 * Adapter for the channel list of the post-task tag picker, with the active channel highlighted.
 */
public class PostTaskChannelAdapter extends BaseAdapter {

	private Context context;
	private List<Channel> channels;
	private TextView tvCategoryName;

	public PostTaskChannelAdapter(Context context, List<Channel> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Channel; the Channel itself is on the
		// row's tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are ChannelIds, so item listeners receive the channel's id as their id
		// argument.
		return channels.get(position).ChannelId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_posttask_category, null);
		tvCategoryName = (TextView) view.findViewById(R.id.tvCategoryName);
		tvCategoryName.setText(channels.get(position).ChannelName);

		if (AppConfig.activeChannelId == channels.get(position).ChannelId)
			view.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));

		// PostTaskTag reads the Channel back from this tag.
		view.setTag(channels.get(position));
		return view;
	}

}
