/*
 * Shows a task's comments as a paged, pull-to-refresh list, and for a logged-in user adds a box
 * for posting a new comment. Loading is handed to appContext.getTaskComments together with
 * commentsHandler and the list action. That handler reads what as the page's item count (-1 on
 * error) and arg1 as the action, merges the page through handleComments and tags the list for
 * scroll loading. pbTopRight acts as a busy flag shared by loading and posting, and a successful
 * post reloads the list from page 1.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Comment;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.CommentAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskInfoComments extends Activity{

	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private ProgressBar pbTopRight;

	private View lvComments_foot;
	private TextView lvComments_foot_more;
	private ProgressBar lvComments_foot_progress;
	private PullToRefreshListView lvComments;
	private CommentAdapter commentsAdapter;
	/**
	 * handleComments fills this list in place; the CommentAdapter is built over this same list.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Last page index from the server pager; the next scroll load requests pageIndex + 1.
	 */
	private int pageIndex;
	private int pageSize = AppContext.PAGE_SIZE;
	
	private RelativeLayout rlFooter;
	private EditText etContent;
	private Button btnComment;
	
	private Handler commentsHandler;
	private AppContext appContext;
	private Intent intent;
	/**
	 * Defaults to 0 when the launching Intent has no taskId extra; every load and every post uses
	 * it.
	 */
	private int taskId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		
		appContext = (AppContext) getApplication();
        if(!appContext.isNetworkConnected())
        	UIHelper.ToastMessage(this, R.string.network_not_connected);
        
        intent = getIntent();
        taskId = intent.getIntExtra("taskId", 0);
		
        initHeader();
        initComments();
        
        //评论框  - 已登录的话  
        if(appContext.isLogin())
        {
            rlFooter = (RelativeLayout) findViewById(R.id.rlCommentsFooter);
	        View contentView = getLayoutInflater().inflate(R.layout.comments_footer, null);
	        
	        etContent = (EditText) contentView.findViewById(R.id.etContent);
	        btnComment = (Button) contentView.findViewById(R.id.btnComment);
	        btnComment.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Empty input is refused here, before any request is made.
					if(!StringUtils.isEmpty(etContent.getText().toString()))
						addComment(etContent.getText().toString());
					else
						UIHelper.showMessage(TaskInfoComments.this, "留言内容不能为空");
				}
	        });
	        
	        rlFooter.addView(contentView);
	        rlFooter.setVisibility(View.VISIBLE);        	
        }
	}

	/**
	 * Posts a comment off the main thread. msg.what is 0 on return and -1 on exception; the -1
	 * case hides the progress bar and shows a failure.
	 */
	private void addComment(final String content) {
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				// Hidden before anything else so that the reload below is not dropped by the busy
				// check in loadComments.
				pbTopRight.setVisibility(View.GONE);
				
				if(msg.what == 0) {
					NoDataResult result = (NoDataResult)msg.obj;
					if(result != null && result.isSuccess()) {

						// REFRESH replaces the list with page 1 so the new comment shows up;
						// commentsHandler also closes the pull header and scrolls to the top.
						loadComments(taskId, 1, pageSize, false, commentsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
						
						etContent.setText("");
						etContent.clearFocus();
						// 隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(TaskInfoComments.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
					} else if(result != null) {
						UIHelper.showMessage(TaskInfoComments.this, result.getMessage());
					}
				} else {
					UIHelper.showMessage(TaskInfoComments.this, "发送失败");
				}
			}
		};
		
		// Marks the screen busy, so scroll and pull loads are skipped while the post is running.
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				try{
					// what is set before the call, so a thrown exception overwrites it with -1 and
					// obj stays null.
					msg.what = 0;
					msg.obj = appContext.commentTask(taskId, content, 0);
				} catch(Exception e) {
					msg.what = -1;
				}
				
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.comment);
        
        btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
        btnTopRight.setVisibility(View.GONE);
        pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}

	private void initComments() {
		commentsAdapter = new CommentAdapter(this, comments);
		
		//初始化底部视图
    	lvComments_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
    	lvComments_foot_more = (TextView)lvComments_foot.findViewById(R.id.listview_foot_more);
    	lvComments_foot_progress = (ProgressBar)lvComments_foot.findViewById(R.id.listview_foot_progress);
    	
    	//初始化listview控件
    	lvComments = (PullToRefreshListView)findViewById(R.id.plvComments);
    	lvComments.addFooterView(lvComments_foot);//加入底部视图必须在setAdapter前
    	lvComments.setAdapter(commentsAdapter);

        lvComments.setOnScrollListener(new AbsListView.OnScrollListener() { 
			public void onScrollStateChanged(AbsListView view, int scrollState) { 
				// Forwarded first so the pull-to-refresh widget keeps track of scrolling.
				lvComments.onScrollStateChanged(view, scrollState);
				
				// With no rows there is nothing to page through.
				if(comments.isEmpty())
					return;
				
				boolean scrollEnd = false;
				try {
					// Loading more needs the footer to be the last visible row; any exception
					// counts as not at the end.
					if(view.getPositionForView(lvComments_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch(Exception e) {
					scrollEnd = false;
				}
				
				// 标签 1: 还有更多数据
				int lvDataState = StringUtils.toInt(lvComments.getTag());
				// Another page is allowed only under the MORE tag, which is set when the previous
				// page came back full.
				if(scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					lvComments_foot_more.setText(R.string.load_ing);
					lvComments_foot_progress.setVisibility(View.VISIBLE);
					
					loadComments(taskId, pageIndex + 1, pageSize, false, commentsHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			} 
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
				lvComments.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			} 
		} );    					
        
    	lvComments.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			public void onRefresh() {
		        // Offline only warns, and the load is still requested.
		        if(!appContext.isNetworkConnected())
		        	UIHelper.ToastMessage(TaskInfoComments.this, R.string.network_not_connected);
				
		        loadComments(taskId, 1, pageSize, false, commentsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
    	});
    	
    	// Created before the first load below, which passes it on.
    	commentsHandler = this.getCommentsHandler(lvComments, commentsAdapter, lvComments_foot_more, lvComments_foot_progress, pageSize);
    	
    	// comments is still the new empty list at this point, so the first page is requested as
    	// INIT.
    	if(comments.isEmpty())
    		loadComments(taskId, 1, pageSize, false, commentsHandler, UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	/**
	 * what >= 0 is the item count, -1 is an error and arg1 is the action. With pageSize 20, a page
	 * of 20 items tags MORE and a page of 5 tags FULL. An error keeps MORE with an error text so
	 * scrolling can retry, and an empty adapter then overrides with EMPTY.
	 */
	private Handler getCommentsHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// 标签 1: 还有更多, 3: 已全部加载, 4: 无数据
				if(msg.what >= 0) {
					handleComments(msg.obj, msg.arg1);
					
					if(msg.what < pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);	
					}
					else if(msg.what == pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}					
					adapter.notifyDataSetChanged();
				} else if(msg.what == -1) {
					//错误
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				if(adapter.getCount() == 0){
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// Releasing pbTopRight lets the next load or post get past the busy guard.
				pbTopRight.setVisibility(View.GONE);
				// Only a pull refresh closes the header and returns to the top, including the
				// refresh that follows a post.
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};			
	}
	
	private void handleComments(Object obj, int actiontype) {
	    try{
			// Unchecked cast; reached only when what is 0 or more.
			PageResult<Comment> result = (PageResult<Comment>)obj;
			
			pageIndex = result.getPager().PageIndex;
			
			// 1: 初始化, 2: 刷新, 3: 滚动加载
			switch (actiontype) {
			// INIT and REFRESH replace the list, while SCROLL appends the next page.
			case UIHelper.LISTVIEW_ACTION_INIT:
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				comments.clear();
				comments.addAll(result.getDatas());
				break;
			case UIHelper.LISTVIEW_ACTION_SCROLL:
				comments.addAll(result.getDatas());
				break;
			}		
	    }catch(Exception e){
	    	e.printStackTrace();				
	    }
	}
	
	/**
	 * Skipped while pbTopRight is visible. Like the bid list, this path shows pbTopRight itself
	 * until the handler answers; addComment sets the same busy flag.
	 */
	private void loadComments(final int taskId, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action){
		// A refresh that hits the busy guard still closes its header.
		if(pbTopRight.getVisibility() == View.VISIBLE) {
			if(action == UIHelper.LISTVIEW_ACTION_REFRESH)
				lvComments.onRefreshComplete();
			return;
		}
		
		pbTopRight.setVisibility(View.VISIBLE);
		// The handler and action are passed through as they are; commentsHandler expects arg1 to
		// hold the action.
		appContext.getTaskComments(taskId, pageIndex, pageSize, isSelectAll, handler, action);
	}
}
