/*
 * Shows a two-level picker: channels fetched through the app context fill the left list, and
 * choosing one fills the right list with that channel's tags. Choosing a tag stores its id in
 * AppConfig and finishes with RESULT_OK, carrying tagId and tagName. Channels load on a background
 * thread and are applied on the UI thread through a Handler. Because loadChannels shows
 * pbTopRight, initHeader must run before init. The chosen channel and tag ids live in static
 * AppConfig fields, so a reopened picker can show the tags of the last chosen channel.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.welnovex.app.adapter.PostTaskChannelAdapter;
import com.welnovex.app.adapter.PostTaskTagAdapter;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class PostTaskTag extends Activity {
	private Button btnBack;
	private Button btnTopRight;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	private ListView lvChannel;
	private ListView lvTag;
	
	private AppContext appContext;
	private List<Channel> channels = new ArrayList<Channel>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_task_tag);
		
		appContext = (AppContext) getApplication();
		// A missing network only produces a toast; loading is still attempted, and the handler
		// reports its failure.
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(PostTaskTag.this, R.string.network_not_connected);
		}
		
		initHeader();
		init();
	}

	private void init() {
		lvChannel = (ListView) this.findViewById(R.id.lvCategory);
		lvTag = (ListView) this.findViewById(R.id.lvTag);		
		
		final PostTaskChannelAdapter adapter = new PostTaskChannelAdapter(this, channels);
		lvChannel.setAdapter(adapter);
		lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
				// Only rows currently attached to the list are reset, since getChildCount counts
				// visible children, not all channels.
				for (int i = 0; i < lvChannel.getChildCount(); i ++) {
					lvChannel.getChildAt(i).setBackgroundColor(PostTaskTag.this.getResources().getColor(android.R.color.transparent));
				}
				
				view.setBackgroundColor(PostTaskTag.this.getResources().getColor(R.color.filter_bar_bg_n));
				// The channel is read from the row view's tag, so the adapter must set each row's
				// tag to its Channel.
				Channel channel = (Channel) view.getTag();
				AppConfig.activeChannelId = channel.ChannelId;
				PostTaskTagAdapter arrayAdapter = new PostTaskTagAdapter(PostTaskTag.this, channel.Tags);      
		        lvTag.setAdapter(arrayAdapter);
			}
		});
		
		lvTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
				for (int i = 0; i < lvTag.getChildCount(); i ++) {
					((TextView) lvTag.getChildAt(i).findViewById(R.id.tvTagName)).setTextColor(PostTaskTag.this.getResources().getColor(R.color.gray));
				}
				
				((TextView) view.findViewById(R.id.tvTagName)).setTextColor(PostTaskTag.this.getResources().getColor(R.color.orange));
				// Each tag row must likewise carry its Tag as the view's tag.
				Tag tag = (Tag) view.getTag();
				AppConfig.activeTagId = tag.TagId;
				// The intent only carries result data back to the caller; it is never started.
				Intent i = new Intent(PostTaskTag.this, PostTask.class);
				i.putExtra("tagId", tag.TagId);
				i.putExtra("tagName", tag.TagName);
				PostTaskTag.this.setResult(RESULT_OK, i);
				finish();
			}
		});
		
		// The list starts empty for each new instance, so channels are fetched on every creation.
		if (channels.isEmpty()) {
			loadChannels(adapter);
		}
	}

	// 加载频道
	private void loadChannels(final BaseAdapter adapter) {
		// The handler is built on the UI thread during onCreate, so handleMessage runs there and
		// may update views.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what >= 0) {
					ListResult<Channel> result = (ListResult<Channel>) msg.obj;
					if (result.isSuccess()) {
						channels.addAll(result.getDatas());
						adapter.notifyDataSetChanged();
						// Restores the tags of the previously chosen channel: if activeChannelId
						// is 3 and a loaded channel has ChannelId 3, its tags appear without a
						// click.
						for (Channel channel : channels) {
							if (channel.ChannelId == AppConfig.activeChannelId) {
								PostTaskTagAdapter arrayAdapter = new PostTaskTagAdapter(PostTaskTag.this, channel.Tags);      
						        lvTag.setAdapter(arrayAdapter);
								break;
							}
						}
					} else {
						UIHelper.ToastMessage(PostTaskTag.this, R.string.channel_load_error);
					}
				} else if(msg.what == -1) {
					UIHelper.ToastMessage(PostTaskTag.this, R.string.channel_load_error);
				}
			}
		};
		
		pbTopRight.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					ListResult<Channel> result = appContext.getChannels();
					// A what of 1 means the call returned; -1 means it threw, and obj then holds
					// the exception.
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
	
	private void initHeader() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("选择分类");
		btnTopRight = (Button) this.findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar) this.findViewById(R.id.pbTopRight);
	}
}
