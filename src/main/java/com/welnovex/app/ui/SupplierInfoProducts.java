/*
 * Shows a supplier's service products as a paged pull-to-refresh list, with the supplier's action
 * bar added to the layout. onCreate reads the supplier id and summary from the launching intent,
 * builds the header and the list, and requests page 1. loadProducts fetches a page on a worker
 * thread and posts the row count, the result and the action to the handler. The handler merges the
 * page through handleProducts, then sets the list tag and the footer text; the scroll listener
 * reads that tag to decide whether to request the next page. The top-right progress bar's
 * visibility is the busy flag shared by loadProducts and the handler.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.ProductAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 供应商详情页的(服务产品tab)
public class SupplierInfoProducts extends Activity {
    private Intent intent;
    /**
     * Sent with every page request; it is 0 when the intent carries no "monkeyId" extra.
     */
    private int monkeyId; // 服务商的monkeyId

    /**
     * Read from the intent's "supplier" extra. Its MonkeyId, ShopName and Cellphone feed the
     * action bar, and it is passed along when a product is opened.
     */
    private SummarySupplier supplier; // 供应商
    // 顶部
    private Button btnBack;
    private TextView tvTitle;
    private Button btnTopRight;
    /**
     * loadProducts shows it before starting a request and the handler hides it after each
     * response, so its visibility decides whether a new request may start.
     */
    private ProgressBar pbTopRight;

    // 操作条
    private RelativeLayout rlOperateBar; // 操作条

    // 服务产品
    private AppContext appContext; // 全局应用程序变量
    private ProductAdapter productsAdapter; // 服务产品适配器
    /**
     * Backing list shared with the adapter. Only handleProducts changes it, from the handler, and
     * the handler then calls notifyDataSetChanged.
     */
    private List<Product> products = new ArrayList<Product>(); // 服务产品Model
    private PullToRefreshListView lvProducts;
    private View lvProducts_foot; // 服务产品listview末尾的listview_footer
    private TextView lvProducts_foot_more;
    private ProgressBar lvProducts_foot_progress;
    private Handler productsHandler;
    /**
     * Page number reported by the last successful response, not the last page requested; a scroll
     * load asks for pageIndex + 1.
     */
    private int pageIndex;
    private int pageSize = AppContext.PAGE_SIZE; // 默认每页取10条记录

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);

        appContext = (AppContext) getApplication();
        // The toast is only a warning; the initial load still runs below and reports its own
        // failure.
        if (!appContext.isNetworkConnected()) {
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        }

        this.intent = getIntent();
        this.monkeyId = intent.getIntExtra("monkeyId", 0);
        this.supplier = (SummarySupplier) intent
                .getSerializableExtra("supplier");
        // 供应商信息tab的操作条
        rlOperateBar = (RelativeLayout) this.findViewById(R.id.rlOperateBar);
        // supplier is dereferenced here, so the activity expects the "supplier" extra to be
        // present.
        rlOperateBar.addView(UIHelper.initSupplierInfoOprBar(this, appContext,
                supplier.MonkeyId, supplier.ShopName, supplier.Cellphone));

        initHeader();
        initProducts();
    }

    /**
     * 初始化title相关数据
     */
    private void initHeader() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.product);
        btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
        btnTopRight.setVisibility(View.GONE);
        // Looked up before initProducts runs, because the initial loadProducts call reads this
        // bar's visibility.
        pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
    }

    /**
     * 初始化服务产品相关数据
     */
    private void initProducts() {
        productsAdapter = new ProductAdapter(this, products);
        lvProducts_foot = getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        lvProducts_foot_more = (TextView) lvProducts_foot
                .findViewById(R.id.listview_foot_more);
        lvProducts_foot_progress = (ProgressBar) lvProducts_foot
                .findViewById(R.id.listview_foot_progress);

        lvProducts = (PullToRefreshListView) findViewById(R.id.plvProducts);
        // The footer is attached before setAdapter, which ListView on older Android versions
        // requires; it carries the load-state text and spinner.
        lvProducts.addFooterView(lvProducts_foot);
        lvProducts.setAdapter(productsAdapter);
        lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent/* 必须为AdapterView类型 */, View view,
                    int position, long id) {
                // Clicks at position 0, rows whose id is 0, and the footer are ignored. Any other
                // row passes its id, narrowed to int, to showProductInfo together with supplier.
                if (position == 0 || id == 0 || view == lvProducts_foot)
                    return;

                // 默认显示服务产品详情
                UIHelper.showProductInfo(SupplierInfoProducts.this, (int) id,
                        supplier);
            }
        });

        lvProducts.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarded before any early return, so the pull-to-refresh widget tracks the
                // scroll state even when no paging happens.
                lvProducts.onScrollStateChanged(view, scrollState);

                // 数据为空--不用继续下面代码
                if (products.isEmpty())
                    return;

                // 判断是否滚动到底部
                boolean scrollEnd = false;
                try {
                    // The footer being the last visible position means the user reached the end;
                    // if the lookup throws, the list counts as not at the end.
                    if (view.getPositionForView(lvProducts_foot) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // Only state 1 (more data) triggers a load, and any other tag value leaves the
                // list alone. For example, with pageSize 10 and page 2 returned with 10 rows,
                // reaching the footer requests page 3.
                int lvDataState = StringUtils.toInt(lvProducts.getTag());
                // 1: 还有更多数据
                if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
                    lvProducts_foot_more
                            .setText(R.string.load_ing);
                    lvProducts_foot_progress.setVisibility(View.VISIBLE);
                    // 当前pageIndex
                    // 3: 滚动加载
                    loadProducts(monkeyId, pageIndex + 1, pageSize, false,
                            productsHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                lvProducts.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
        lvProducts.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // As in onCreate, the toast does not block anything; page 1 is still requested and
                // replaces the list when it returns.
                if (!appContext.isNetworkConnected())
                    UIHelper.ToastMessage(SupplierInfoProducts.this,
                            R.string.network_not_connected);
                // 2: 下拉刷新
                loadProducts(monkeyId, 1, pageSize, false, productsHandler,
                        UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
        // Must be assigned before the initial loadProducts call below, which takes the handler as
        // an argument; the listeners read the field only when later events fire.
        this.productsHandler = this.getProductsHandler(lvProducts,
                productsAdapter, lvProducts_foot_more, lvProducts_foot_progress,
                pageSize);
        // products starts empty in a new instance, so page 1 is requested here with the init
        // action.
        if (products.isEmpty()) {
            // 1: 初始加载
            loadProducts(monkeyId, 1, pageSize, false, productsHandler,
                    UIHelper.LISTVIEW_ACTION_INIT);
        }
    }

    /**
     * 获取产品列表的消息处理器
     * 
     * @param lv
     * @param adapter
     * @param tip
     * @param pb
     * @param pageSize
     *            页面条目数
     * @return
     */
    private Handler getProductsHandler(final PullToRefreshListView lv,
            final BaseAdapter adapter, final TextView tip,
            final ProgressBar pb, final int pageSize) {
        // msg.what carries the row count of the page, or -1 on an unsuccessful result or when the
        // request threw, and msg.arg1 carries the action: 1 initial load, 2 pull-to-refresh, 3
        // scroll load. The tag set on the list view records its state: 1 more data can be loaded,
        // 3 the last page was short, 4 the list is empty.
        return new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what >= 0) {
                    handleProducts(msg.obj, msg.arg1);

                    // With pageSize 10, 7 rows marks the list full and shows the "load full" text,
                    // and exactly 10 keeps paging open. A count above 10 matches neither branch
                    // and leaves the tag and the text unchanged.
                    if (msg.what < pageSize) {
                        lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
                        tip.setText(R.string.load_full);
                    } else if (msg.what == pageSize) {
                        lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                        tip.setText(R.string.load_more);
                    }
                    adapter.notifyDataSetChanged();
                } else if (msg.what == -1) {
                    // 有异常--显示加载出错
                    lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                    // Because the tag stays at more-data and pageIndex did not advance, the next
                    // scroll to the footer requests the same page again.
                    tip.setText(R.string.load_error);
                }
                // Checked last so it overrides both branches. For example, a refresh that returns
                // 0 rows first sets the full state, then ends as empty if the adapter reports no
                // rows.
                if (adapter.getCount() == 0) {
                    lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
                    tip.setText(R.string.load_empty);
                }
                pb.setVisibility(View.GONE);
                // Hidden on every message, success or error, which lets loadProducts accept the
                // next request.
                pbTopRight.setVisibility(View.GONE);

                // Only a refresh collapses the pull header with a timestamp and jumps to the top;
                // init and scroll loads keep the scroll position.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                            + new Date().toLocaleString());
                    lv.setSelection(0);
                }
            }
        };
    }

    private void handleProducts(Object obj, int actiontype) {
        try {
            @SuppressWarnings("unchecked")
            PageResult<Product> productsPage = (PageResult<Product>) obj;
            // Taken from the server's pager, so the next scroll load continues from the page
            // actually returned.
            this.pageIndex = productsPage.getPager().PageIndex;
            // 标题显示服务产品数量
            this.tvTitle.setText("服务产品（" + productsPage.getPager().Total + "）");
            // Init and refresh replace the list with the new page, and a scroll load appends its
            // rows after those already shown. Any other action leaves the list unchanged.
            switch (actiontype) {
            case UIHelper.LISTVIEW_ACTION_INIT:
            case UIHelper.LISTVIEW_ACTION_REFRESH:
                this.products.clear();
                this.products.addAll(productsPage.getDatas());
                break;
            case UIHelper.LISTVIEW_ACTION_SCROLL:
                this.products.addAll(productsPage.getDatas());
                break;
            }

        } catch (Exception e) {
            // A failed cast or a missing pager is logged and swallowed; the handler still sets the
            // tag and the footer from msg.what.
            e.printStackTrace();
        }
    }

    /**
     * 加载服务产品列表
     * 
     * @param monkeyId
     *            根据服务商的monkeyId查询其所有产品
     * @param pageIndex
     *            当前页码
     * @param pageSize
     *            每页显示的条目数
     * @param isSelectAll
     *            是否查询所有服务产品
     * @param handler
     * @param action
     */
    private void loadProducts(final int monkeyId, final Integer pageIndex,
            final Integer pageSize, final boolean isSelectAll,
            final Handler handler, final int action) {
        // At most one request runs at a time. While the progress bar is visible, further calls are
        // dropped rather than queued, and that includes a pull-to-refresh, whose header is ended.
        if (pbTopRight.getVisibility() != View.VISIBLE) {
            // Set on the calling main thread before the worker starts, so a second call made
            // before the response arrives finds it visible and is dropped.
            pbTopRight.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    try {
                        // Runs on the worker thread; isSelectAll is passed through as given, and
                        // every caller in this class passes false.
                        PageResult<Product> result = appContext.supplierProducts(
                                monkeyId, pageIndex, pageSize, isSelectAll);
                        // A failed result reports -1, so the handler shows the load error.
                        msg.what = result.isSuccess() ? result.getDatas().size() : -1;// 记录集条数-成功与否的标志
                        // The whole result goes to the handler, where handleProducts reads its
                        // pager and rows.
                        msg.obj = result;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = -1;
                        // The exception travels as obj, but when what is -1 the handler never
                        // reads obj.
                        msg.obj = e;
                    }
                    msg.arg1 = action;// 告知handler当前action
                    // The handler was created on the main thread in onCreate, so handleMessage and
                    // all list changes run there rather than on this worker.
                    handler.sendMessage(msg);
                }
            }.start();
        } else if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
            // Ends the pull header for a refresh that was dropped, so the header does not stay in
            // its refreshing state.
            lvProducts.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                    + new Date().toLocaleString());
        }
    }
}
