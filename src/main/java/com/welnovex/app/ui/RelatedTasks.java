/*
 * Shows a paged list of tasks shared between the current user and one contact, loading pages on
 * background threads and applying them on the UI thread. onCreate reads both ids and roles from
 * the launching intent, then initHeader and initTasks run in that order because loading relies on
 * the header's progress bar. loadTasks posts each result to tasksHandler, which merges the page
 * through handleTasks and sets the list's tag and footer text. Scrolling to the footer requests
 * pageIndex+1, while pull-to-refresh and the first load request page 1.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.RelatedTask;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.RelatedTasksAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 相关的任务界面
 */
public class RelatedTasks extends Activity {

	private AppContext appContext;
	private Intent intent;
	
	private Button btnBack; 
	private TextView tvTitle; 
	private Button btnTopRight;
	private ProgressBar pbTopRight;
	
	private View lvTasks_foot; 
	private TextView lvTasks_foot_more;
	private ProgressBar lvTasks_foot_progress;
	private PullToRefreshListView lvTasks; 
	private Handler tasksHandler;
	/**
	 * Last page index reported by the server, which is set in handleTasks and used as the base for
	 * the next scroll load.
	 */
	private int pageIndex;
	private int pageSize = 10;
	private List<RelatedTask> tasks = new ArrayList<RelatedTask>();
	private RelatedTasksAdapter tasksAdapter;
	
	private int myId;
	private int contactId;
	private int myRole;
	private int contactRole;
	private String contactName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.related_tasks);
		appContext = (AppContext) getApplication();
		intent = getIntent();
		
		// Missing ids and roles fall back to 0.
		myId = intent.getIntExtra("myId", 0);
		myRole = intent.getIntExtra("myRole", 0);
		contactId = intent.getIntExtra("contactId", 0);
		contactRole = intent.getIntExtra("contactRole", 0);
		contactName = intent.getStringExtra("contactName");
		
		// initHeader must run first: loadTasks, called at the end of initTasks, reads pbTopRight.
		initHeader();
		initTasks();
	}
	
	private void initTasks() {
		tasksAdapter = new RelatedTasksAdapter(this, tasks, appContext);
		
		//加载底部动态
		lvTasks_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvTasks_foot_more = (TextView)lvTasks_foot.findViewById(R.id.listview_foot_more);
		lvTasks_foot_progress = (ProgressBar)lvTasks_foot.findViewById(R.id.listview_foot_progress); 
		lvTasks = (PullToRefreshListView)findViewById(R.id.plvData);
		lvTasks.addFooterView(lvTasks_foot);//添加动态内容底部视图 
		lvTasks.setAdapter(tasksAdapter);
		lvTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows with a positive adapter id open task details; any other id is ignored.
				if(id>0){
					UIHelper.showTaskInfo(RelatedTasks.this, (int)id);
				}
			}
		});
		lvTasks.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvTasks.onScrollStateChanged(view,scrollState);
				
				//数据为空--不用继续下面代码了
				if(tasks.isEmpty()) return;
				
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The bottom is reached when the footer's position equals the last visible
					// position; if the footer's position cannot be read, the exception is treated
					// as not at the end.
					if(view.getPositionForView(lvTasks_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// 1: more data can be loaded
				int lvDataState = StringUtils.toInt(lvTasks.getTag());
				if(scrollEnd && lvDataState==UIHelper.LISTVIEW_DATA_MORE){
					lvTasks_foot_more.setText(R.string.load_ing);
					lvTasks_foot_progress.setVisibility(View.VISIBLE);
					loadTasks(myId, myRole, contactId, contactRole, pageIndex+1, pageSize, false, 
							tasksHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvTasks.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}); 
		lvTasks.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The toast only warns; the refresh request is still sent.
				if(!appContext.isNetworkConnected()) { UIHelper.ToastMessage(RelatedTasks.this, R.string.network_not_connected); }; 
				loadTasks(myId, myRole, contactId, contactRole, 1, pageSize, false, 
						tasksHandler, UIHelper.LISTVIEW_ACTION_REFRESH); 
			}
		});
		// Assigned after the listeners are built; they read the field only when they fire, but it
		// must be set before the first load below.
		tasksHandler = getTasksHandler(lvTasks, tasksAdapter, lvTasks_foot_more, lvTasks_foot_progress, pageSize);
		
		//首次加载
		if(tasks.isEmpty())
			loadTasks(myId, myRole, contactId, contactRole, 1, pageSize, false, 
					tasksHandler, UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	// list tag states: 1 more, 3 full, 4 empty; actions: 1 init, 2 refresh, 3 scroll
	private Handler getTasksHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		return new Handler(){
			public void handleMessage(Message msg) {
				// Hiding the top progress bar also clears the busy flag that loadTasks checks,
				// allowing the next request.
				pbTopRight.setVisibility(View.GONE);
				if(msg.what >= 0){
					handleTasks(msg.obj,msg.arg1);
					// msg.what is the item count. With pageSize 10, 7 items mark the list full and
					// 10 items allow another page; a count above 10 matches neither branch and
					// leaves the tag unchanged.
					if(msg.what < pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}
					adapter.notifyDataSetChanged();
				}else if(msg.what == -1){
					//有异常--显示加载出错
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// An empty adapter overrides the states above, even after an error.
				if(adapter.getCount()==0){
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// arg1 carries the action, so only pull-to-refresh closes the refresh header and
				// jumps back to the top.
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};
	}
	
	private void handleTasks(Object obj,int actiontype){
		try{
			// Only reached with msg.what >= 0, where obj is always the PageResult; an exception
			// here leaves the list unchanged.
			PageResult<RelatedTask> result = (PageResult<RelatedTask>)obj;
			pageIndex = result.getPager().PageIndex;
			switch (actiontype) { 
			case UIHelper.LISTVIEW_ACTION_INIT:
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				tasks.clear();//先清除原有数据 
				tasks.addAll(result.getDatas());
			break; 
			// Appends without checking for duplicates, so repeating a scroll load for the same
			// page would add its rows twice.
			case UIHelper.LISTVIEW_ACTION_SCROLL:
				tasks.addAll(result.getDatas());//将新数据追加到原数据中去
			break; 
			} 
		}catch(Exception ex){
		} 
	}
	
	private void loadTasks(final int myId,final int myRole, final int contactId,final int contactRole, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action){
		// A visible pbTopRight marks a request in flight; calls made meanwhile are dropped, not
		// queued.
		if(pbTopRight.getVisibility()!=View.VISIBLE){
			pbTopRight.setVisibility(View.VISIBLE);
			new Thread(){
				public void run() {
					Message msg = new Message();
					// isRefresh is false only for the initial load and is passed straight to
					// AppContext.
					boolean isRefresh = false;
					if(action == UIHelper.LISTVIEW_ACTION_REFRESH ||
							action == UIHelper.LISTVIEW_ACTION_SCROLL)
						isRefresh = true;
					try {
						PageResult<RelatedTask> list = appContext.userCenterRelatedTasks(contactId,contactRole,myId,myRole,pageIndex,pageSize,isSelectAll,isRefresh);
						// An unsuccessful result reports -1, which the handler shows as a load
						// error.
						msg.what = list.isSuccess() ? list.getDatas().size() : -1;
						msg.obj = list;
					} catch (Exception e) {
						msg.what = -1;
						msg.obj = e;
					}
					// The action is sent back in arg1 so the handler knows whether to replace or
					// append.
					msg.arg1 = action; 
					handler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		String name = contactName;
		// Names of 8 or more characters keep their first 5 plus an ellipsis, so a 9-character name
		// shows 5; a 7-character name shows whole.
		if(name.length()>=8)
			name = name.substring(0, 5) + "…";
		tvTitle.setText("与" + name + "的任务");
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}
}
