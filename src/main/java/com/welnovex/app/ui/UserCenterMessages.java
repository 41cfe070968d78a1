/*
 * Shows the user-center messages in one pull-to-refresh list with two tabs, private conversations
 * and system notices, chosen by the shared static AppConfig.activeMessage. onCreate sets up the
 * header, then the list (adapter, footer, listeners, first page load), then the tab buttons.
 * Switching tabs swaps in a new adapter and handler over the same backing lists and reloads page
 * one. loadData fetches a page on a background thread and posts it to a Handler, which drops
 * results for a tab no longer active, merges rows through handleData and tags the list with the
 * state that decides whether another page is loaded. The top-right progress bar also serves as the
 * busy flag for fetches.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Contact;
import com.welnovex.api.sdk.model.SysMessage;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.ContactAdapter;
import com.welnovex.app.adapter.SysMesssageAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class UserCenterMessages extends Activity {
	private AppContext appContext;
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private ProgressBar pbTopRight;
	private Button btnPriMessages;
	private Button btnSysMessages;
	/**
	 * Last page number reported by the server's pager; reaching the footer requests pageIndex+1.
	 */
	private int pageIndex;
	private PullToRefreshListView lvData;
	/**
	 * Replaced on each tab switch; readMessage notifies whichever adapter is current.
	 */
	private BaseAdapter adapter;
	private View lvData_foot;
	private TextView lvData_foot_more;
	private ProgressBar lvData_foot_progress;
	/**
	 * Backing rows for the system tab, kept across tab switches and cleared only when an initial
	 * or refresh load returns.
	 */
	private List<SysMessage> messages = new ArrayList<SysMessage>();
	private List<Contact> contacts = new ArrayList<Contact>();
	private int pageSize = 10; //分页大小
	/**
	 * Rebuilt with each adapter; the scroll and refresh listeners read this field when they fire,
	 * so they post to the current tab's handler.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_mymessages); 
		appContext = (AppContext)getApplication();
		// Being offline only raises a toast; the first load is still attempted.
		if(!appContext.isNetworkConnected())
			UIHelper.ToastMessage(this, R.string.network_not_connected);	    
	    initHeader();
	    initListView();
	    initFilterbar();
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared tab choice so the next instance opens on the private tab, since
		// initListView and initFilterbar read this static value.
		AppConfig.activeMessage = AppConfig.MESSAGES_PRIVATE;
	}
	
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("我的消息");
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		// loadData checks this bar's visibility as its busy flag, so it is more than a spinner.
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}
	
	private void initFilterbar(){
		btnPriMessages = (Button)findViewById(R.id.btnPriMessages);
		btnSysMessages = (Button)findViewById(R.id.btnSysMessages);	
		// Only highlights the button for the tab initListView already loaded; no fetch starts
		// here.
		if (AppConfig.activeMessage == AppConfig.MESSAGES_PRIVATE)
			UIHelper.setActiveFilterBtn(this, btnSysMessages, btnPriMessages, btnPriMessages);
		else if (AppConfig.activeMessage == AppConfig.MESSAGES_SYSTEM)
			UIHelper.setActiveFilterBtn(this, btnSysMessages, btnPriMessages, btnSysMessages);		
		btnPriMessages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppConfig.activeMessage = AppConfig.MESSAGES_PRIVATE;
				// Hiding the bar clears loadData's busy flag so the new tab loads at once even
				// while the old tab's fetch runs; that older result is later dropped by the arg2
				// check in getHandler.
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterMessages.this, btnSysMessages, btnPriMessages, btnPriMessages);
				adapter = new ContactAdapter(UserCenterMessages.this, contacts);
				handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
				lvData.setAdapter(adapter);
				// Clears the previous footer status until the new load reports.
				lvData_foot_more.setText("");
				loadData(1, pageSize, false, handler, UIHelper.LISTVIEW_ACTION_INIT);
			}			
		});
		btnSysMessages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same sequence as the private tab, over the messages list.
				AppConfig.activeMessage = AppConfig.MESSAGES_SYSTEM;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterMessages.this, btnSysMessages, btnPriMessages, btnSysMessages);
				adapter = new SysMesssageAdapter(UserCenterMessages.this, appContext, messages);
				handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
				lvData.setAdapter(adapter);	
				lvData_foot_more.setText("");
				loadData(1, pageSize, false, handler, UIHelper.LISTVIEW_ACTION_INIT);
			}			
		});
	}	
	
	private void initListView(){
		switch (AppConfig.activeMessage) {
			case AppConfig.MESSAGES_PRIVATE:
				adapter = new ContactAdapter(this, contacts);
				break;
			case AppConfig.MESSAGES_SYSTEM:
				adapter = new SysMesssageAdapter(this, appContext, messages);
				break;
			default:
				break;
		}
		
		lvData_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvData_foot_more = (TextView)lvData_foot.findViewById(R.id.listview_foot_more);
		lvData_foot_progress = (ProgressBar)lvData_foot.findViewById(R.id.listview_foot_progress);
		
		lvData = (PullToRefreshListView)findViewById(R.id.plvData);
		// The footer is added before setAdapter, the order older ListView versions need for a
		// footer to appear.
		lvData.addFooterView(lvData_foot);		
		lvData.setAdapter(adapter);
		Log.v("activemessage", String.valueOf(AppConfig.activeMessage));
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a positive id, such as the footer, are ignored.
				if (id > 0 && AppConfig.activeMessage == AppConfig.MESSAGES_PRIVATE) {					
					Contact contact = (Contact)view.getTag();
					int myId = 0;
					// When the contact is the sender, the current user is the accepter, and the
					// reverse; e.g. ContactId 7, SenderId 7, AccepterId 3 gives myId 3, myRole
					// AccepterRole and contactRole SenderRole.
					if (contact.ContactId == contact.SenderId){
						myId = contact.AccepterId;
					}
					else {
						myId = contact.SenderId;
					}
					
					int contactRole = 0;
					if (contact.ContactId == contact.SenderId)
						contactRole = contact.SenderRole;
					else
						contactRole = contact.AccepterRole;
					
					int myRole = contact.ContactId == contact.SenderId ? contact.AccepterRole : contact.SenderRole;
					
					UIHelper.showChat(UserCenterMessages.this, appContext, myId, myRole, contact.ContactId, contactRole, contact.ContactName);
				}
				if (id > 0 && AppConfig.activeMessage == AppConfig.MESSAGES_SYSTEM){
					TextView txtContent = (TextView)view.findViewById(R.id.tvContent);		
					readMessage((int)id, txtContent, position);
				}
			}
		
		});

		lvData.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvData.onScrollStateChanged(view, scrollState);
				switch (AppConfig.activeMessage) {
					case AppConfig.MESSAGES_PRIVATE:
						// An empty active list skips the footer check, so it never triggers a
						// next-page load.
						if(contacts.isEmpty()) return;
						break;
					case AppConfig.MESSAGES_SYSTEM:
						if(messages.isEmpty()) return;
						break;
				}
				boolean scrollEnd = false;
				try {					
					// Any exception here just leaves scrollEnd false, so no page is requested.
					if(view.getPositionForView(lvData_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				
				// getHandler sets this tag after each load; a failed load leaves it as MORE so
				// reaching the footer retries, while FULL or EMPTY stop paging.
				int lvDataState = StringUtils.toInt(lvData.getTag());
				// 1: more data available; action 3: load next page
				if(scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE){
					lvData_foot_more.setText(R.string.load_ing);
					lvData_foot_progress.setVisibility(View.VISIBLE);
					loadData(pageIndex+1, pageSize, false, handler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				//进行上滚加载更新判断
				lvData.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);				
			}
		});
		lvData.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offline only warns; the refresh is still attempted.
				if (!appContext.isNetworkConnected()) UIHelper.ToastMessage(UserCenterMessages.this, R.string.network_not_connected);
				//开始执行刷新，加载信息
				loadData(1, pageSize, false, handler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}		
		});
		// Built before the first load so the handler field is set when that result arrives.
		handler = this.getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
		loadData(1, pageSize, false, handler, UIHelper.LISTVIEW_ACTION_INIT);
	}	
	
	/**
	 * Marks one system message read on the server in the background, then flags the local row and
	 * redraws.
	 */
	private void readMessage(final int messageId, final TextView txtContent, final int position){
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					// The list has one row ahead of the data, so position - 1 indexes messages;
					// tapping position 3 marks messages.get(2). A failed call (what -1) changes
					// nothing.
					messages.get(position - 1).IsRead = true;
					adapter.notifyDataSetChanged();
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();				
				try {
					msg.what = 0;
					msg.obj = appContext.readmessage(messageId);
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * The adapter parameter is captured when the handler is made, so each handler updates only the
	 * adapter of the tab it was built for.
	 */
	private Handler getHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize){
		return new Handler() {
			public void handleMessage(Message msg) {
				// arg2 holds the tab active when the fetch started; results for a tab since left
				// are dropped without touching the list or the bars.
				if (msg.arg2 != AppConfig.activeMessage)
					return;
				if(msg.what >= 0){
					handleData(msg.obj, msg.arg1);
					//listview数据处理
					if(msg.what < pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}
					adapter.notifyDataSetChanged();
				}else if(msg.what == -1){
					// A failure keeps the MORE state so reaching the footer tries again.
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// An empty adapter overrides both cases above, including after an error.
				if(adapter.getCount()==0){
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// Hiding this bar ends loadData's busy state.
				pbTopRight.setVisibility(ProgressBar.GONE);
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){
					// Closes the pull header with an update-time label and scrolls back to the
					// top.
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};
	}
		
	/**
	 * Copies a PageResult's rows into the active tab's list: initial and refresh loads replace the
	 * rows, scroll loads append them. The page index follows the server pager when one is present.
	 * Any exception is only printed.
	 */
	private void handleData(Object obj, int actionType) {
		try {
			PageResult<?> result = (PageResult<?>)obj;
			if (result.getPager() != null) {
				this.pageIndex = result.getPager().PageIndex;
			}
			switch (AppConfig.activeMessage) {
			case AppConfig.MESSAGES_PRIVATE:
				switch (actionType) {
				    case UIHelper.LISTVIEW_ACTION_INIT:
					case UIHelper.LISTVIEW_ACTION_REFRESH:
						contacts.clear();// 先清除原有数据					
						contacts.addAll((Collection<? extends Contact>)result.getDatas());
						break;
					case UIHelper.LISTVIEW_ACTION_SCROLL:
						contacts.addAll((Collection<? extends Contact>)result.getDatas());
						break;
				}
				break;
			case AppConfig.MESSAGES_SYSTEM:
				switch (actionType) {
					case UIHelper.LISTVIEW_ACTION_INIT:
					case UIHelper.LISTVIEW_ACTION_REFRESH:
						messages.clear();// 先清除原有数据					
						messages.addAll((Collection<? extends SysMessage>)result.getDatas());
						break;
					case UIHelper.LISTVIEW_ACTION_SCROLL:
						messages.addAll((Collection<? extends SysMessage>)result.getDatas());
						break;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts one background fetch only when the top-right progress bar is hidden, and that bar is
	 * hidden again by the list handler or a tab switch; a request made while another is in flight
	 * is dropped, not queued. Action codes: 1 first load, 2 pull-to-refresh, 3 next page. Actions 2 and 3 pass
	 * isRefresh true.
	 */
	private void loadData(final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action){
		//获取数据操作
		if(pbTopRight.getVisibility() != View.VISIBLE){
			pbTopRight.setVisibility(ProgressBar.VISIBLE);
			new Thread(){
				public void run() {
					Message msg = new Message();
					boolean isRefresh = false;
					if(action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL)
						isRefresh = true;
					// Records the tab before the request so the handler can tell if the user
					// switched tabs during the fetch.
					msg.arg2 = AppConfig.activeMessage;
					PageResult<?> pageResult = null;
					try {
						switch (AppConfig.activeMessage) {
						case AppConfig.MESSAGES_PRIVATE:
							pageResult = appContext.userCenterContacts(pageIndex, pageSize, false, isRefresh);
							break;
						case AppConfig.MESSAGES_SYSTEM:
							pageResult = appContext.userCenterSysMessage(pageIndex, pageSize, false, null, isRefresh);
							break;
						default:
							break;
						}
						if (pageResult != null) {
							// what carries the number of rows returned, or -1 when the page result
							// reports failure, for an exception or a null result; the handler uses
							// it to decide whether more pages remain.
							msg.what = pageResult.isSuccess() ? pageResult.getDatas().size() : -1;
							msg.obj = pageResult;
						}
						else {
							msg.what = -1;
						}	
					} catch (Exception e) {
						msg.what = -1;
						msg.obj = e;
					}
					// arg1 tells the handler and handleData whether to replace or append rows and
					// whether to close the pull header.
					msg.arg1 = action;
					handler.sendMessage(msg);
				}
			}.start();
		}else if(action == UIHelper.LISTVIEW_ACTION_REFRESH){
			// While busy, a pull-to-refresh fetches nothing, but its header is still closed so it
			// does not stay spinning.
			lvData.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
		}
	}
}
