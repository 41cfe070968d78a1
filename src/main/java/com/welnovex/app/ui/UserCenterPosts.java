/*
 * Shows the current user's posted tasks in a paged pull-to-refresh list, filtered by four tabs
 * whose choice lives in the static AppConfig.activePosts. Every load runs on a worker thread
 * through appContext.userCenterPosts and posts its result to postsHandler on the main thread.
 * postsHandler merges the page into the shared tasks list through handlePosts, then sets the list
 * tag and footer text that decide whether scrolling fetches pageIndex + 1. pbTopRight acts as a
 * single busy flag for all loads, and onResume reloads page 1 and the per-tab counts each time the
 * screen returns.
 */
package com.welnovex.app.ui;

import android.app.Activity;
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

import com.welnovex.api.sdk.model.PostsCount;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.UserCenterPostsAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserCenterPosts extends Activity {
    private Button btnBack;
    private TextView tvTitle;
    private Button btnTopRight;
    private ProgressBar pbTopRight;

    private Button btnAll;
    private Button btnContract;
    private Button btnComplete;
    private Button btnGrade;

    private PullToRefreshListView lvData;
    private UserCenterPostsAdapter tasksAdapter;
    /**
     * The adapter is built on this same list instance, and handlePosts only clears and appends to
     * it, so notifyDataSetChanged is enough to show new rows; reassigning the field would detach
     * the adapter.
     */
    private List<Task> tasks = new ArrayList<Task>();
    private Handler postsHandler;
    private View lvData_foot;
    private TextView lvData_foot_more;
    private ProgressBar lvData_foot_progress;

    /**
     * Taken from the server's pager in handlePosts rather than from the request, and a scroll load
     * asks for this value plus one.
     */
    private int pageIndex;// 当前页索引
    private int pageSize = 10;
    private AppContext appContext;// 全局Context

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_posts);

        this.appContext = (AppContext) this.getApplication();
        // Only a warning; the loads below still run and a failure surfaces through the -1 path in
        // postsHandler.
        if (!this.appContext.isNetworkConnected())
            UIHelper.ToastMessage(this, R.string.network_not_connected);

        // initHeader must run first because loadData reads pbTopRight, and initData must finish
        // before onResume triggers the first load.
        this.initHeader();
        this.initFilterbar();
        this.initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The filter is static, so without this reset the next opening of this screen would start
        // on whatever tab was last chosen.
        AppConfig.activePosts = AppConfig.TASKS_ALL;
    }

    private void initHeader() {
        this.btnBack = (Button) this.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(UIHelper.finish(this));
        this.tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        this.tvTitle.setText("我发布的任务");
        this.btnTopRight = (Button) this.findViewById(R.id.ibtnTopRight);
        // The button itself is unused here; only the progress bar beside it is shown, as the busy
        // marker for loadData.
        this.btnTopRight.setVisibility(View.GONE);
        this.pbTopRight = (ProgressBar) this.findViewById(R.id.pbTopRight);
    }

    private void initFilterbar() {
        this.btnAll = (Button) this.findViewById(R.id.btnAll);
        this.btnContract = (Button) this.findViewById(R.id.btnContract);
        this.btnComplete = (Button) this.findViewById(R.id.btnComplete);
        this.btnGrade = (Button) this.findViewById(R.id.btnGrade);

        // Highlights the tab matching the stored filter; a value matching none of the four leaves
        // every tab unhighlighted.
        if (AppConfig.activePosts == AppConfig.TASKS_ALL) {
            UIHelper.setActiveFilterBtn(this, this.btnAll, this.btnContract, this.btnComplete, this.btnGrade, this.btnAll);
        } else if (AppConfig.activePosts == AppConfig.TASKS_TO_CONTRACT) {
            UIHelper.setActiveFilterBtn(this, this.btnAll, this.btnContract, this.btnComplete, this.btnGrade, this.btnContract);
        } else if (AppConfig.activePosts == AppConfig.TASKS_TO_COMPLETE) {
            UIHelper.setActiveFilterBtn(this, this.btnAll, this.btnContract, this.btnComplete, this.btnGrade, this.btnComplete);
        } else if (AppConfig.activePosts == AppConfig.TASKS_TO_GRADE) {
            UIHelper.setActiveFilterBtn(this, this.btnAll, this.btnContract, this.btnComplete, this.btnGrade, this.btnGrade);
        }

        // All four tab listeners follow the same steps: store the filter, clear the busy flag,
        // highlight the tab, then load page 1 as a refresh so the old tab's rows are replaced
        // rather than appended to.
        this.btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.activePosts = AppConfig.TASKS_ALL;
                pbTopRight.setVisibility(View.GONE);
                UIHelper.setActiveFilterBtn(UserCenterPosts.this, UserCenterPosts.this.btnAll, UserCenterPosts.this.btnContract, UserCenterPosts.this.btnComplete,
                        UserCenterPosts.this.btnGrade, UserCenterPosts.this.btnAll);
                loadData(AppConfig.TASKS_ALL, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
        this.btnContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.activePosts = AppConfig.TASKS_TO_CONTRACT;
                pbTopRight.setVisibility(View.GONE);
                UIHelper.setActiveFilterBtn(UserCenterPosts.this, UserCenterPosts.this.btnAll, UserCenterPosts.this.btnContract, UserCenterPosts.this.btnComplete,
                        UserCenterPosts.this.btnGrade, UserCenterPosts.this.btnContract);
                loadData(AppConfig.TASKS_TO_CONTRACT, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
        this.btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.activePosts = AppConfig.TASKS_TO_COMPLETE;
                pbTopRight.setVisibility(View.GONE);
                UIHelper.setActiveFilterBtn(UserCenterPosts.this, UserCenterPosts.this.btnAll, UserCenterPosts.this.btnContract, UserCenterPosts.this.btnComplete,
                        UserCenterPosts.this.btnGrade, UserCenterPosts.this.btnComplete);
                loadData(AppConfig.TASKS_TO_COMPLETE, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
        this.btnGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.activePosts = AppConfig.TASKS_TO_GRADE;
                pbTopRight.setVisibility(View.GONE);
                UIHelper.setActiveFilterBtn(UserCenterPosts.this, UserCenterPosts.this.btnAll, UserCenterPosts.this.btnContract, UserCenterPosts.this.btnComplete,
                        UserCenterPosts.this.btnGrade, UserCenterPosts.this.btnGrade);
                loadData(AppConfig.TASKS_TO_GRADE, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
    }

    private void initData() {
        tasksAdapter = new UserCenterPostsAdapter(this, tasks, "post");
        lvData_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvData_foot_more = (TextView) lvData_foot.findViewById(R.id.listview_foot_more);
        lvData_foot_progress = (ProgressBar) lvData_foot.findViewById(R.id.listview_foot_progress);

        // 查找ListView，设置adapter
        lvData = (PullToRefreshListView) this.findViewById(R.id.plvData);
        // The footer is added before setAdapter, the order ListView has long required for footers
        // to appear.
        lvData.addFooterView(lvData_foot);
        lvData.setAdapter(tasksAdapter);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer reach here with id -1 from ListView's header/footer wrapper,
                // so the positive-id check ignores them; the id is narrowed to int for
                // showTaskInfo.
                if (id > 0) UIHelper.showTaskInfo(UserCenterPosts.this, (int) id);
            }
        });
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarded to the list itself so its own pull-to-refresh handling still sees
                // scroll events after this listener replaces the default one.
                lvData.onScrollStateChanged(view, scrollState);
                if (tasks.isEmpty())
                    return;

                boolean scrollEnd = false;
                try {
                    // The footer is the last adapter row, so it being the last visible position
                    // means the user has reached the bottom; any exception from the lookup counts
                    // as not at the end.
                    if (view.getPositionForView(lvData_foot) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // 列表状态 1: 还有更多数据
                int lvDataState = StringUtils.toInt(lvData.getTag());
                // Only the DATA_MORE tag set by postsHandler allows paging, so FULL, EMPTY or an
                // in-flight load (blocked by the busy flag in loadData) stops further requests.
                if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
                    lvData_foot_more.setText(R.string.load_ing);
                    lvData_foot_progress.setVisibility(View.VISIBLE);
                    // Uses the current tab and the SCROLL action, which makes handlePosts append
                    // instead of replace.
                    loadData(AppConfig.activePosts, pageIndex + 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lvData.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        lvData.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!UserCenterPosts.this.appContext.isNetworkConnected())
                    UIHelper.ToastMessage(UserCenterPosts.this, R.string.network_not_connected);

                // If another load is already running, loadData drops this one and just closes the
                // pull header.
                loadData(AppConfig.activePosts, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });

        // Created after the listeners that capture postsHandler; they read the field when
        // clicked, so it is set by the time a click happens. Its pageSize of 10 must match the
        // pageSize passed to loadData, or the full-page check breaks.
        postsHandler = this.getPostsHandler(lvData, tasksAdapter, lvData_foot_more, lvData_foot_progress, pageSize);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Counts are fetched on every resume on their own thread, independent of the list's busy
        // flag.
        loadPostsCount();

        // Runs after onCreate, so this is also the first load; returning from a task's detail
        // screen reloads page 1 of the current tab.
        loadData(AppConfig.activePosts, 1, pageSize, false, postsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
    }

    /**
     * Created on the main thread, so handleMessage runs there; what is the item count or -1, arg1
     * the list action, arg2 the filter.
     */
    private Handler getPostsHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress,
                                     final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                // arg2 carries the filter the request was made for; a reply for any filter other
                // than the current AppConfig.activePosts is thrown away, so a slow response cannot
                // overwrite the list of a newly chosen tab. The tab buttons hide pbTopRight
                // first, so the new tab's own load runs and hides the bars.
                if (msg.arg2 != AppConfig.activePosts)
                    return;

                // 列表状态 1: 还有更多, 3: 已全部加载, 4: 无数据
                if (msg.what >= 0) {
                    handlePosts(msg.obj, msg.arg1);
                    // With pageSize 10, a reply of 7 items sets FULL and 10 sets MORE; a last page
                    // of exactly 10 still sets MORE, and the next scroll returns 0 items, which
                    // then sets FULL.
                    if (msg.what < pageSize) {
                        lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
                        more.setText(R.string.load_full);
                    } else if (msg.what == pageSize) {
                        lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                        more.setText(R.string.load_more);
                    }
                    adapter.notifyDataSetChanged();
                } else if (msg.what == -1) {
                    lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                    more.setText(R.string.load_error);
                }
                // Checked after both branches, so an empty list overrides FULL, MORE or an error
                // with the empty state.
                if (adapter.getCount() == 0) {
                    lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
                    more.setText(R.string.load_empty);
                }
                progress.setVisibility(ProgressBar.GONE);
                pbTopRight.setVisibility(ProgressBar.GONE);
                // Only refresh replies close the pull header and jump to the top; scroll replies
                // keep the user's position.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    lv.setSelection(0);
                }
            }
        };
    }

    private void handlePosts(Object obj, int actiontype) {
        try {
            // Reached only when what is 0 or more, where obj is the PageResult; any exception,
            // such as null datas, is printed and leaves tasks unchanged while the handler still
            // updates the tag.
            PageResult<Task> pageResult = (PageResult<Task>) obj;
            if (pageResult.getPager() != null)
                this.pageIndex = pageResult.getPager().PageIndex;

            // 1、2: 初始化/刷新, 3: 滚动加载更多
            switch (actiontype) {
                // INIT and REFRESH replace the rows and SCROLL appends; any other action leaves
                // the list untouched.
                case UIHelper.LISTVIEW_ACTION_INIT:
                case UIHelper.LISTVIEW_ACTION_REFRESH:
                    tasks.clear();// 先清除原有数据
                    tasks.addAll(pageResult.getDatas());
                    break;
                case UIHelper.LISTVIEW_ACTION_SCROLL:
                    tasks.addAll(pageResult.getDatas());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one load runs at a time: pbTopRight doubles as the busy flag, so a call made while it
     * is visible is dropped, not queued. A pull-to-refresh during a page-down load is lost; each
     * filter button hides the bar first, so a tab tap always starts its own load.
     */
    private void loadData(final int type, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action) {
        // Every caller is a UI callback on the main thread, so this check and the set that follows
        // cannot be interleaved by another load request.
        if (pbTopRight.getVisibility() != ProgressBar.VISIBLE) {
            pbTopRight.setVisibility(ProgressBar.VISIBLE);
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    msg.arg2 = type;
                    boolean isRefresh = false;
                    // Every call in this class passes REFRESH or SCROLL, so isRefresh is true for
                    // each request made here.
                    if (action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL)
                        isRefresh = true;
                    try {
                        PageResult<Task> pageResult = appContext.userCenterPosts(type, pageIndex, pageSize, isSelectAll, isRefresh);
                        // Item count on success and -1 otherwise; on failure obj may be the result
                        // or the exception, and the handler never reads it.
                        msg.what = pageResult.isSuccess() ? pageResult.getDatas().size() : -1;
                        msg.obj = pageResult;
                    } catch (Exception e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    // Set after the try so both outcomes carry the action the handler switches on.
                    msg.arg1 = action;
                    handler.sendMessage(msg);
                }
            }.start();
        } else if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
            // A refresh dropped while busy would otherwise leave the pull header spinning, so it
            // is closed at once without loading.
            lvData.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
        }
    }

    private void loadPostsCount() {
        // A new handler and thread per call with no busy check, so overlapping resumes each update
        // the tab labels when they finish.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A thrown exception (what -1) is ignored silently and the labels keep their
                // previous counts.
                if (msg.what == 0) {
                    SingleResult<PostsCount> result = (SingleResult<PostsCount>) msg.obj;
                    if (result != null && result.isSuccess() && result.getData() != null) {
                        // Only the three status tabs get counts; the "all" button keeps its label.
                        btnContract.setText("待成交(" + result.getData().ToContracts + ")");
                        btnComplete.setText("待执行(" + result.getData().ToCompletes + ")");
                        btnGrade.setText("待评价(" + result.getData().ToGrades + ")");
                    } else if (result != null) {
                        // A failed reply that still carries a result shows the server's message
                        // instead of updating the counts.
                        UIHelper.showMessage(UserCenterPosts.this, result.getMessage());
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    SingleResult<PostsCount> result = appContext.userCenterPostsCount();
                    msg.what = 0;
                    msg.obj = result;
                } catch (Exception e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
}
