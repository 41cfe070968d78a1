/*
 * Lists the grades of one product in a pull-to-refresh list, filtered as good, normal or bad by
 * three buttons and paged as the user scrolls to the footer. The active filter lives in the static
 * AppConfig.activeGrade, which persists across instances and is reset to good in onDestroy. Each
 * request goes through loadGrades, which calls the network on a new thread and posts a Message
 * whose what is the row count or -1, arg1 the list action and arg2 the grade. The handler from
 * getGradesHandler drops results for a grade no longer active, merges the rest through
 * handleGrades and sets the footer state. The top-right progress bar doubles as a busy flag: while
 * it is visible loadGrades refuses new requests. A separate request writes counts into the filter
 * button labels.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.GradeCount;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.EmployerGradeAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductInfoGrades extends Activity
{
	private Button btnBack;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	private Button btnTopRight;
	private int productId;
	private Intent intent;
	private List<EmployerGrade> grades = new ArrayList<EmployerGrade>();
	private AppContext appContext;
	/**
	 * Page number last reported by the server, set in handleGrades; scrolling requests pageIndex +
	 * 1.
	 */
	private int pageIndex;
	private int pageSize = AppContext.PAGE_SIZE;//每页获取记录数
	private Button btnFilterbarBad;
	private Button btnFilterbarGood;
	private Button btnFilterbarNormal;
	private Handler gradesHandler;
	private Handler gradeCounthHandler;
	
	private PullToRefreshListView lvGrades;
	private View lvGrades_foot;
	private TextView lvGrades_foot_more;
	private ProgressBar lvGrades_foot_progress;
	private EmployerGradeAdapter gradesAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.employer_grades);
		appContext=(AppContext)getApplication();
		// The loads below still run when offline; the toast only warns.
		if(!appContext.isNetworkConnected())
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		intent = getIntent();
		productId = intent.getIntExtra("productId", 0);
		initHeader();
		initFilterbar();
		initGrades();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// activeGrade is static, so resetting it here makes the next opened instance start on the
		// good filter.
		AppConfig.activeGrade = AppConfig.GRADE_GOOD;
	}
	
	private void initHeader()
	{
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.grade);
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
	
	private void initFilterbar() {
		btnFilterbarBad = (Button) findViewById(R.id.btnFilterbarBad);
		btnFilterbarGood = (Button) findViewById(R.id.btnFilterbarGood);
		btnFilterbarNormal = (Button) findViewById(R.id.btnFilterbarNormal);
		// 3 = good, 2 = normal, 1 = bad
		if (AppConfig.activeGrade == AppConfig.GRADE_GOOD) {
			UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
					btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
					btnFilterbarGood);
		} else if (AppConfig.activeGrade == AppConfig.GRADE_NORMAL) {
			UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
					btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
					btnFilterbarNormal);
		} else if (AppConfig.activeGrade == AppConfig.GRADE_BAD) {
			UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
					btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
					btnFilterbarBad);
		}
		
		// The counts request runs in parallel with the first grades load and is not gated by the
		// busy flag.
		gradeCounthHandler = getGradeCountHandler();
		//获取三个评价的等级数量
		loadGradeCount(gradeCounthHandler);
		
		btnFilterbarGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.activeGrade = AppConfig.GRADE_GOOD;
				// Hiding the bar clears the busy flag, so the reload below starts even while an
				// earlier request runs; that earlier result is later dropped by the handler's
				// grade check when its grade differs.
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
						btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
						btnFilterbarGood);
				// Switching filters always reloads page 1 with INIT, which replaces the list
				// contents.
				loadGrades(productId, AppConfig.GRADE_GOOD, 1, pageSize, false,
						gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);

			}
		});

		btnFilterbarNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.activeGrade = AppConfig.GRADE_NORMAL;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
						btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
						btnFilterbarNormal);
				loadGrades(productId, AppConfig.GRADE_NORMAL, 1, pageSize, false,
						gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);

			}
		});

		btnFilterbarBad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.activeGrade = AppConfig.GRADE_BAD;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(ProductInfoGrades.this,
						btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad,
						btnFilterbarBad);
				loadGrades(productId, AppConfig.GRADE_BAD, 1, pageSize, false,
						gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);

			}
		});
	}
	
	private void initGrades()
	{
		gradesAdapter = new EmployerGradeAdapter(this, grades);
		//listview底部控件
		lvGrades_foot = getLayoutInflater().inflate( R.layout.listview_footer, null);
		lvGrades_foot_more = (TextView) lvGrades_foot.findViewById(R.id.listview_foot_more);
		lvGrades_foot_progress = (ProgressBar) lvGrades_foot.findViewById(R.id.listview_foot_progress);
		
		lvGrades = (PullToRefreshListView) findViewById(R.id.plvGrades);
		lvGrades.addFooterView(lvGrades_foot);//添加底部视图 必须在setAdapter前
		lvGrades.setAdapter(gradesAdapter);//添加数据适配器
		lvGrades.setOnScrollListener(new AbsListView.OnScrollListener()//分页器监听 滚动到底自动刷入
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvGrades.onScrollStateChanged(view, scrollState);
				//数据未加载完成，则不处理事件
				if(grades.isEmpty())return;
	
				//判断是否滚动到最后
				boolean loadMore = false;
		            try{
					// The footer is the last list row, so loadMore is true only when it is the
					// last visible position; any exception leaves loadMore false.
					loadMore = view.getPositionForView(lvGrades_foot) == view.getLastVisiblePosition();
		            }catch(Exception e){}
				
		        // The list's tag holds the data state written by the handler; only DATA_MORE,
		        // after a full page or an error, allows another page to be requested.
		        int lvDataState = StringUtils.toInt(lvGrades.getTag());
		        if (loadMore && lvDataState == UIHelper.LISTVIEW_DATA_MORE)
				{
		        	//未达到最后一页
					lvGrades_foot_more.setText(R.string.load_ing);
					lvGrades_foot_progress.setVisibility(View.VISIBLE);
					loadGrades(productId, AppConfig.activeGrade, pageIndex + 1,pageSize, false, gradesHandler,UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				lvGrades.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvGrades.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!appContext.isNetworkConnected())
					UIHelper.ToastMessage(ProductInfoGrades.this, R.string.network_not_connected);
				// Refresh reloads page 1 of the active grade; if a request is already running,
				// loadGrades just closes the pull header.
				loadGrades(productId, AppConfig.activeGrade, 1, pageSize, false, gradesHandler,UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
		
		// Assigned before the first load; the filter button listeners read this field only when
		// clicked, so being set after initFilterbar is enough.
		gradesHandler = this.getGradesHandler(lvGrades, gradesAdapter,
				lvGrades_foot_more, lvGrades_foot_progress, pageSize);
		if(grades.isEmpty())
			//第一次加载，列表没有数据则调用网络数据
			loadGrades(productId, AppConfig.activeGrade, 1, pageSize, false,gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	private Handler getGradesHandler(final PullToRefreshListView lvGrades,
			final BaseAdapter adapter, final TextView tvGradesFootMore,
			final ProgressBar pbGradesFootProgress, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg2 carries the grade the request was made for; results from a grade the user
				// has since switched away from are dropped instead of cancelling the old thread; a
				// dropped refresh still ends its header.
				if(msg.arg2 != AppConfig.activeGrade)
				{
					//通过记录的grade判断,用户点击按钮时不再管之前的线程到底有没有停止,直接发起新线程请求数据成功后判断
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH)
						lvGrades.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
					return ;
				}
				// Any non-negative what is a successful row count, including 0.
				if (msg.what >= 0) {
					handleGrades(msg.obj, msg.arg1);//listview数据处理
					// Example with pageSize 20: a page of 20 rows marks DATA_MORE so scrolling
					// fetches the next page, while a page of 7 rows marks DATA_FULL and scrolling
					// stops.
					if (msg.what < pageSize) {
						lvGrades.setTag(UIHelper.LISTVIEW_DATA_FULL);
						tvGradesFootMore.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lvGrades.setTag(UIHelper.LISTVIEW_DATA_MORE);
						tvGradesFootMore.setText(R.string.load_more);
					}
					adapter.notifyDataSetChanged();
				} else if (msg.what == -1) {
					lvGrades.setTag(UIHelper.LISTVIEW_DATA_MORE);
					tvGradesFootMore.setText(R.string.load_error);
				}

				// When the adapter reports no rows, the empty state overrides anything set above,
				// including the error text.
				if (adapter.getCount() == 0) {
					lvGrades.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					tvGradesFootMore.setText(R.string.load_empty);
				}

				pbGradesFootProgress.setVisibility(ProgressBar.GONE);
				// Hiding the bar ends the busy state, letting the next loadGrades call through.
				pbTopRight.setVisibility(View.GONE);

				// Only a refresh closes the pull header and returns to the top; INIT and SCROLL
				// leave the position alone.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lvGrades.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
					lvGrades.setSelection(0);
				}

			}
		};
	}
	
	private void handleGrades(Object obj, int actiontype) {
		try {
			@SuppressWarnings("unchecked")
			PageResult<EmployerGrade> gradesResult = (PageResult<EmployerGrade>) obj;
			// Only called when what is non-negative, so obj is the PageResult; any exception while
			// reading it is printed and swallowed.
			pageIndex = gradesResult.getPager().PageIndex;

			switch (actiontype) {
			case UIHelper.LISTVIEW_ACTION_INIT:
			// INIT and REFRESH replace the list with the new page, while SCROLL appends it after
			// the rows already shown.
			case UIHelper.LISTVIEW_ACTION_REFRESH: {
				grades.clear();
				grades.addAll(gradesResult.getDatas());
				break;

			}
			case UIHelper.LISTVIEW_ACTION_SCROLL:
				grades.addAll(gradesResult.getDatas());
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadGrades(final int productId, final Integer grade,
			final Integer pageIndex, final Integer pageSize,
			final boolean isSelectAll, final Handler handler, final int action) {
		// 如果上一个取数据的线程没有结束,则直接跳过
		if(pbTopRight.getVisibility() ==View.VISIBLE)
		{
			// A skipped refresh still ends its header.
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH)
				lvGrades.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
			return ;
		}

		// The visible bar marks a request in flight until the handler hides it.
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.arg2 = grade;//记录一下当前请求的grade
				try {
					PageResult<EmployerGrade> grades = appContext
							.productGrades(productId, grade, pageIndex,
									pageSize, isSelectAll);
					// An unsuccessful result counts as -1, which the handler shows as the load error.
					msg.what = grades.isSuccess() ? grades.getDatas().size() : -1;
					msg.obj = grades;

				} catch (Exception e) {
					// The handler treats -1 as a load error and does not read obj, so the stored
					// exception is not shown.
					msg.what = -1;
					msg.obj = e;
				}
				// Set after the try so both outcomes carry the action the handler branches on.
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}.start();
	}

	//获取三个等级的数量
	private void loadGradeCount(final Handler handler) {
		// Runs once per onCreate; what 0 carries the result and -1 a thrown exception, which the
		// handler ignores.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<GradeCount> gradeCountResult = appContext
							.productGradeCount(productId);
					msg.what = 0;
					msg.obj = gradeCountResult;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;

				}
				handler.sendMessage(msg);
			}
		}.start();

	}
	
	private Handler getGradeCountHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					@SuppressWarnings("unchecked")
					final SingleResult<GradeCount> gradeCountResult = (SingleResult<GradeCount>) msg.obj;
					// Labels change only on a successful result with data; otherwise the buttons
					// keep their layout text, and each count is shown in full-width parentheses
					// after its label.
					if (gradeCountResult.isSuccess()
							&& gradeCountResult.getData() != null) {
						btnFilterbarGood.setText("满意（"
								+ gradeCountResult.getData().Good + "）");
						btnFilterbarNormal.setText("一般（"
								+ gradeCountResult.getData().Normal + "）");
						btnFilterbarBad.setText("不满意（"
								+ gradeCountResult.getData().Bad + "）");

					}
				}
			}
		};
	}
	
}
