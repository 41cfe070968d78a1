/*
 * Builds the home screen: it warns when the network is down, starts the app's login setup, sends
 * search, post-task and nearby buttons to screens opened through UIHelper, and fills a channel
 * grid from the server. The channel fetch runs on a worker thread and hands its outcome to a
 * Handler created in onCreate, which updates the shared channels list and the grid views on the
 * main thread. The footer marks search as the current tab, and the back key leaves the app instead
 * of stepping back.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.GridViewChannelAdapter;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class Home extends Activity {
	private AppContext appContext;
	private EditText etInput;
	private Button btnPoTask;
	private GridView gvChannel;
	private LinearLayout llProgress;
	private GridViewChannelAdapter gvChannelAdapter;
	/**
	 * Passed to gvChannelAdapter; the handler appends to this list and then calls
	 * notifyDataSetChanged on that adapter.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	private Handler channelsHandler;
	private Button btnNearbyProduct;
	private Button btnNearbyTask;
	private Button btnFooterSearch;
	private Button btnFooterNearby;
	private Button btnFooterPost;
	private Button btnFooterUserCenter;
	private Button btnFooterMore;
	private ImageView ivSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		appContext = (AppContext) getApplication();
		// A missing connection only shows a toast; setup carries on and the channel fetch below
		// still starts.
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
		appContext.initLogin();

		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showSearch(Home.this);
			}
		});

		etInput = (EditText) findViewById(R.id.etxtSearch);

		btnPoTask = (Button) findViewById(R.id.btnSearch);
		btnPoTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads whatever is typed in etInput at click time, possibly an empty string, and
				// hands it to the post-task screen.
				UIHelper.showPostTask(Home.this, appContext, etInput.getText().toString());
			}
		});

		initGridViewChannel();

		btnNearbyProduct = (Button) findViewById(R.id.btnNearbyProduct);
		btnNearbyProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbySuppliers(Home.this);
			}
		});
		btnNearbyTask = (Button) findViewById(R.id.btnNearbyTask);
		btnNearbyTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbyTasks(Home.this);
			}
		});
		initFooter();
	}

	private void initGridViewChannel() {
		llProgress = (LinearLayout) findViewById(R.id.llProgressBar);
		gvChannel = (GridView) findViewById(R.id.gvChannel);
		gvChannelAdapter = new GridViewChannelAdapter(this, channels);
		gvChannel.setAdapter(gvChannelAdapter);
		// The handler is created here, during onCreate, so its handleMessage runs on the main
		// thread, where views may be changed.
		channelsHandler = getChannelsHandler(gvChannelAdapter);
		// A newly created activity starts with an empty list, so the fetch runs on the first
		// onCreate.
		if (channels.isEmpty()) {
			loadChannels(channelsHandler);
		}
	}

	private void initFooter() {
		btnFooterSearch = (Button) findViewById(R.id.btn_footer_search);
		btnFooterNearby = (Button) findViewById(R.id.btn_footer_nearby);
		btnFooterPost = (Button) findViewById(R.id.btn_footer_post);
		btnFooterUserCenter = (Button) findViewById(R.id.btn_footer_usercenter);
		btnFooterMore = (Button) findViewById(R.id.btn_footer_more);
		// The search tab gets the pressed background and icon to mark it as the current screen; it
		// gets no click listener here.
		btnFooterSearch.setBackgroundResource(R.drawable.bg_bottom_p);
		Drawable top = getResources().getDrawable(R.drawable.ico_search_p); 
		// setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
		// intrinsic size first; with empty bounds the icon would not show.
		top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight()); 
		btnFooterSearch.setCompoundDrawables(null, top, null, null);
		
		btnFooterNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbySuppliers(Home.this);
			}
		});
		btnFooterPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showPostTask(Home.this, appContext);
			}
		});
		// UIHelper builds this listener itself, unlike the inline listeners on the other footer
		// buttons.
		btnFooterUserCenter.setOnClickListener(UIHelper.showUserCenter(this, appContext));
		btnFooterMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMore(Home.this);
			}
		});
	}

	private void loadChannels(final Handler handler) {
		// Keeps the network call off the main thread; every outcome is posted as a Message: what 1
		// with the ListResult, or what -1 with the thrown exception.
		Thread t = new Thread() {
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
		};
		t.start();
	}

	private Handler getChannelsHandler(final BaseAdapter adapter) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs for every reply: the progress bar is hidden and the grid shown whether the
				// fetch worked or not.
				llProgress.setVisibility(View.GONE);
				gvChannel.setVisibility(View.VISIBLE);
				// what is 1 on success and -1 on exception, so this is the success path; a result
				// the server marks unsuccessful still lands here and gets the same error toast as
				// an exception.
				if (msg.what >= 0) {
					ListResult<Channel> result = (ListResult<Channel>) msg.obj;
					if (result.isSuccess()) {
						channels.addAll(result.getDatas());
						// After the fetched channels, one extra entry with ChannelId 0 and url
						// name more becomes the last grid cell; for example, 7 fetched channels
						// give 8 cells.
						Channel emptyChannel = new Channel();
						emptyChannel.ChannelId = 0;
						emptyChannel.ChannelName = "更多";
						emptyChannel.ChannelUrlName = "more";
						channels.add(emptyChannel);
						adapter.notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(Home.this, R.string.channel_load_error);
					}
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(Home.this, R.string.channel_load_error);
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the app from here and returns true so the default back handling does not also
		// run; the saved login user is removed first unless auto-login is on, so it is kept only
		// in that case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!appContext.isAutoLogin()) {
				appContext.deleteObject("loginUser");
			}
			UIHelper.Exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
