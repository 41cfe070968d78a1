/*
 * Builds the channel column of a filter bar. Each row shows an icon looked up by the channel's
 * ChannelUrlName, the channel name, and a right arrow that stays only for real channels that have
 * tags. The row whose ChannelId matches AppConfig.activeChannelId gets the highlight background,
 * and each view carries its Channel as tag for the click handler.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterbarChannelAdapter extends BaseAdapter {
	/**
	 * Maps ChannelUrlName keys to icon drawables; filled once in the constructor and only read
	 * afterwards.
	 */
	private Map<String, Integer> channelIconIds;
	private Context context;
	private List<Channel> channels;
	private ImageView ivChannelIcon;
	private ImageView ivRightArraw;
	private TextView tvChannelTitle;
	
	public FilterbarChannelAdapter(Context context, List<Channel> channels) {
		this.channelIconIds = new HashMap<String, Integer>();
		this.context = context;
		this.channels = channels;
		channelIconIds.put("zhuanyeqingjie", R.drawable.filterbar_channel_zhuanyeqingjie);
		channelIconIds.put("jiadianshuma", R.drawable.filterbar_channel_jiadianshuma);
		channelIconIds.put("qichefuwu", R.drawable.filterbar_channel_qichefuwu);
		channelIconIds.put("jiazhengbaomu", R.drawable.filterbar_channel_jiazhengbaomu);
		channelIconIds.put("banyunpaotui", R.drawable.filterbar_channel_banyunpaotui);
		channelIconIds.put("youqiudaren", R.drawable.filterbar_channel_youqiudaren);
		channelIconIds.put("fangwujiaju", R.drawable.filterbar_channel_fangwujiaju);
		// The "all" entry also acts as the fallback icon in getChannelIconId.
		channelIconIds.put("all", R.drawable.filterbar_channel_all);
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
		// ChannelId is the row id, so the id can be compared with AppConfig.activeChannelId.
		return channels.get(position).ChannelId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_filterbar_channel, null);		
		ivChannelIcon = (ImageView)view.findViewById(R.id.ivChannelIcon);
		// The icon is resolved through getChannelIconId, so names with no entry still get a
		// drawable.
		ivChannelIcon.setImageResource(getChannelIconId(channels.get(position).ChannelUrlName));
		
		tvChannelTitle = (TextView)view.findViewById(R.id.tvChannelTitle);
		tvChannelTitle.setText(channels.get(position).ChannelName);
		
		ivRightArraw = (ImageView)view.findViewById(R.id.ivRightArraw);
		// ChannelId 0 or an empty Tags list hides the arrow, since there is nothing further to
		// open.
		if(channels.get(position).ChannelId == 0 || channels.get(position).Tags.isEmpty())
			ivRightArraw.setVisibility(View.GONE);
		
		// Highlights the channel currently stored in AppConfig.activeChannelId; other rows keep
		// the layout's background.
		if(AppConfig.activeChannelId == channels.get(position).ChannelId)
			view.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		
		// The Channel object is kept on the view so a listener can read it.
		view.setTag(channels.get(position));
		
		return view;
	}

	/**
	 * A missing key falls back to the "all" icon, e.g. an unmapped name like "xyz" yields
	 * filterbar_channel_all instead of a null to unbox.
	 */
	private int getChannelIconId(String channelUrlName) {
		return channelIconIds.get(channelUrlName) != null ? channelIconIds.get(channelUrlName) : channelIconIds.get("all");
	}

}
