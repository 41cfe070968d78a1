/*
 * Lets the user pick a channel and then a tag, then opens search results filtered by that choice.
 * The channel list starts with an "all" entry and is filled from the web service in the
 * background. Clicking a channel rebuilds the tag list from that channel's tags. Selections are
 * stored in AppConfig's active channel and tag ids before UIHelper.showSearchResult receives the
 * channel and tag URL names.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

//用于显示可用类别
public class MoreChannels extends Activity {

	private Button btnBack;
	private TextView tvTitle;
	
	private ListView lvChannel;
	private ListView lvTag;

	private Button btnTopRight;
	private ProgressBar pbTopRight;
	
	/**
	 * Filters passed to showSearchResult; both stay null for the all-channels choice.
	 */
	private String channelUrlName;
	private String tagUrlName;
	private String channelFilterbarText; 
	
	/**
	 * Backing list shared with the channel adapter. Index 0 holds the "all" placeholder, and
	 * loaded channels are appended after it.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	
	private AppContext appContext;//全局context

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_channels);
		
		appContext = (AppContext) getApplication();

		// Network is not available
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
		
		// 初始化Header
		initHeader(); 
		
		// Must follow initHeader, because loadChannels uses pbTopRight.
		init();
	}

	private void init() {
		lvChannel = (ListView) findViewById(R.id.lvCategory);
		lvTag = (ListView) findViewById(R.id.lvTag);

		// Load categories
		final FilterbarChannelAdapter adapter = new FilterbarChannelAdapter(MoreChannels.this, channels);		
		lvChannel.setAdapter(adapter);
		lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// Clears the highlight only from rows currently on screen, since getChildCount counts
			// visible children, then highlights the clicked row. itemId is treated as the channel
			// id, and 0 takes showTags' all-channels path.
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
				// Reset all Categories's display and tags
				for (int i = 0; i < lvChannel.getChildCount(); i++) {
					// Set Category as no any selection
					lvChannel.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				// Highlight current selection
				itemView.setBackgroundColor(getResources().getColor(R.color.filter_bar_bg_n));
				
				// Set tags
				AppConfig.activeChannelId = (int)itemId;
				showTags(itemView, itemId);
			}
		});
		
		// Load channels only when the list is still empty
		if (channels.isEmpty()) {
			// Default item: all
			Channel emptyChannel = new Channel();
			// The all-channels entry, which showTags recognises by id 0.
			emptyChannel.ChannelId = 0;
			emptyChannel.ChannelName = getString(R.string.all_channels);
			channels.add(emptyChannel);
			
			// Runs in the background: the list shows only the placeholder until the handler
			// appends the results.
			loadChannels(adapter);
		}
	}

	// 显示的标签
	private void showTags(View itemView, long channelId) {
		// Set the default tag list
		if (channelId == 0) {
			// Choosing all channels resets the tag id, empties the tag list and opens search
			// results at once with no channel or tag filter.
			AppConfig.activeTagId = 0;
			channelFilterbarText = getString(R.string.all_channels);
			channelUrlName = null;
			tagUrlName = null;
			FilterbarTagAdapter adapter = new FilterbarTagAdapter(MoreChannels.this, new ArrayList<Tag>());	
			lvTag.setAdapter(adapter);
			UIHelper.showSearchResult(MoreChannels.this, channelFilterbarText, null, channelUrlName, tagUrlName, null, null, null, false);
			return;
		}

		// Get channel and assembly the data
		final Channel channel = (Channel) itemView.getTag();
		// The tag list always starts with an "all" entry of id 0, followed by the channel's own
		// tags in their given order.
		List<Tag> tags = new ArrayList<Tag>();
		Tag emptyTag = new Tag();
		emptyTag.TagId = 0;
		emptyTag.TagName = getString(R.string.all);
		tags.add(emptyTag);
		tags.addAll(channel.Tags);
		FilterbarTagAdapter adapter = new FilterbarTagAdapter(MoreChannels.this, tags);	
		lvTag.setAdapter(adapter);
		lvTag.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
				// Reset all tags' display
				for (int i = 0; i < lvTag.getChildCount(); i++) {
					// Reset font color
					((TextView)(lvTag.getChildAt(i).findViewById(R.id.tvCategoryName)))
						.setTextColor(getResources().getColor(R.color.gray));
				}
				// Highlight current selection
				((TextView) itemView.findViewById(R.id.tvCategoryName))
					.setTextColor(getResources().getColor(R.color.orange));

				// Save current selections
				final Tag tag = (Tag) itemView.getTag();
				// Both ids are written only when a tag is clicked, using the channel captured when
				// this tag list was built.
				AppConfig.activeChannelId = (int)channelId;
				AppConfig.activeTagId = tag.TagId;

				// Bind label text, and related parameters, and access to the filterbar
				if (tag.TagId > 0) {
					// A real tag (id above 0) labels the filter bar with its own name; the "all"
					// entry falls back to the channel name.
					channelFilterbarText = tag.TagName;
				} else {
					channelFilterbarText = channel.ChannelName;
				}
				channelUrlName = channel.ChannelUrlName;
				tagUrlName = tag.TagUrlName;
				
				// 显示SearchResult
				UIHelper.showSearchResult(MoreChannels.this, channelFilterbarText, null, channelUrlName, tagUrlName, null, null, null, false);
			}
		});
	}

	// Load channels from web service
	private void loadChannels(final BaseAdapter adapter) {

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				// what 1 means the request returned a result, successful or not; -1 means it
				// threw, with the exception in obj.
				if (msg.what >= 0) {
					ListResult<Channel>result = (ListResult<Channel>) msg.obj;
					if (result.isSuccess()) {
						// Appended after the placeholder, so "all" stays first.
						channels.addAll(result.getDatas());
						
						// Refresh the list
						adapter.notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(MoreChannels.this, R.string.channel_load_error);
					}
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(MoreChannels.this, R.string.channel_load_error);
				}
			}
		};

		pbTopRight.setVisibility(View.VISIBLE);
		
		// Thread for querying channels
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					ListResult<Channel> result = appContext.getChannels();
					msg.what = 1;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// Initiate the header
	private void initHeader(){
		// Back
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		
		// Title
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("选择类别");
		
		// Top right button
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		
		// Progress bar
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
}
