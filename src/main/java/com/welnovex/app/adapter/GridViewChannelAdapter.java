/*
 * Fills a grid of channel tiles, each with an image chosen by ChannelUrlName and the channel name.
 * Tapping a tile with a positive ChannelId stores that channel as active in AppConfig, resets the
 * active tag to 0 and opens search results for it; any other tile opens the full channel list.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridViewChannelAdapter extends BaseAdapter {
	/**
	 * Maps ChannelUrlName keys to tile drawables; filled once in the constructor, read only by
	 * getChannelImageId.
	 */
	private Map<String, Integer> channelImageIds;
	private Context context;
	private List<Channel> channels;
	private ImageView ivChannelImage;
	private TextView tvChannelTitle;
	
	public GridViewChannelAdapter(Context context, List<Channel> channels) {
		this.channelImageIds = new HashMap<String, Integer>();
		this.context = context;
		this.channels = channels;
		channelImageIds.put("zhuanyeqingjie", R.drawable.channel_zhuanyeqingjie);
		channelImageIds.put("banyunpaotui", R.drawable.channel_banyunpaotui);
		channelImageIds.put("jiazhengbaomu", R.drawable.channel_jiazhengbaomu);
		channelImageIds.put("fangwujiaju", R.drawable.channel_fangwujiaju);
		channelImageIds.put("jiadianshuma", R.drawable.channel_jiadianshuma);
		channelImageIds.put("qichefuwu", R.drawable.channel_qichefuwu);
		channelImageIds.put("youqiudaren", R.drawable.channel_youqiudaren);
		// The "more" key has its own image for the tile that leads to the full channel list.
		channelImageIds.put("more", R.drawable.channel_more);
	}
	
	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// ChannelId is the row id, the same value the click handler tests for being above zero.
		return channels.get(position).ChannelId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.gv_item_channel, null);
		ivChannelImage = (ImageView)view.findViewById(R.id.ivChannelImage);
		ivChannelImage.setImageResource(getChannelImageId(channels.get(position).ChannelUrlName));
		tvChannelTitle = (TextView)view.findViewById(R.id.tvChannelTitle);
		tvChannelTitle.setText(channels.get(position).ChannelName);
		
		view.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// A ChannelId of 0 or below marks a tile that is not a real channel, so it opens
				// the channel list instead.
				if(channels.get(position).ChannelId > 0){
					AppConfig.activeChannelId = channels.get(position).ChannelId;
					// Resetting the tag keeps a tag chosen under a previous channel from carrying
					// over to the new one.
					AppConfig.activeTagId = 0;
					// AppConfig is updated before the search screen opens, so that screen sees the
					// new channel and the cleared tag.
					UIHelper.showSearchResult(context, channels.get(position).ChannelUrlName, channels.get(position).ChannelName);
				}
				else
					UIHelper.showMoreChannels(context);
			}
		});
		
		return view;
	}

	/**
	 * Looks the name up twice, once for the null test and once for the value.
	 */
	private int getChannelImageId(String channelUrlName) {
		// Any ChannelUrlName not in the map gets no image (0) instead of a null to unbox.
		return channelImageIds.get(channelUrlName) != null ? channelImageIds.get(channelUrlName) : 0;
	}

}
