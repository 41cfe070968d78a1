/*
 * Shows a product's HTML description, which the launching intent supplies along with a title, with
 * a back button and buy and post-task buttons. On creation it reads the intent extras and renders
 * the HTML in a WebView with JavaScript off. Any link the user taps goes to an external viewer
 * instead of the WebView. It then loads the product on a background thread, and only after that
 * succeeds loads the supplier named by the product's MonkeyId. Both results come back through
 * Handlers on the UI thread and are kept in fields, and the buy button reads those fields when
 * clicked.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

public class ProductInfoDescription extends Activity 
{

	private WebView webView;
	private Button btnBack;
	private TextView tvTitle;
	private Button ibtnTopRight;
	
    private Button btnBuyNow;
    private Button btnPost;
	private AppContext appContext;
	private Task task;
	private SingleResult<Product> productrResult;	
	private SingleResult<SummarySupplier> supplierResult;
	private Intent intent;
	private int productId;
	private String productDcrp;
	private String productTitle;
	private TextView tvProductTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.product_description);
		// Header and footer setup must follow setContentView because both look up views from that
		// layout; the footer listeners read appContext only when clicked, so assigning it below is
		// still in time.
		initHeader();
		initFooter();
		
		appContext=(AppContext)getApplication();
		
		intent = getIntent();
		// productId falls back to 0 when the extra is absent; it drives both the product request
		// and the post-task button.
		productId = intent.getIntExtra("productId",0);
		productDcrp = intent.getStringExtra("productDcrp");
		productTitle = intent.getStringExtra("productTitle");
		task = (Task) intent.getSerializableExtra("task");
		
		tvProductTitle = (TextView) findViewById(R.id.tvProductTitle);
		tvProductTitle.setText(productTitle);
		
		webView=(WebView) findViewById(R.id.webView); 
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);  //设置使用内置的缩放功能
		webView.getSettings().setDefaultFontSize(15);
		// No base or history URL is given; the extra string is the HTML markup itself, decoded as
		// UTF-8.
		webView.loadDataWithBaseURL(null,productDcrp, "text/html", "utf-8", null);  
		webView.setWebViewClient(new WebViewClient(){
	      // Returning true keeps the WebView from navigating; the URL is handed to whatever
	      // activity handles ACTION_VIEW, and if starting it throws, for example when nothing
	      // handles it, a message is shown instead of crashing.
	      public boolean shouldOverrideUrlLoading(WebView view, String url){
			try
			{
				 Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                 startActivity(intent);
			}
			catch(Exception e)
			{
				UIHelper.showMessage(ProductInfoDescription.this, "无法打开此网页");
			}
	    	  
	          return true;
	      }
		});
	   
		// productrResult is only set by loadProduct's handler, so a newly created activity always
		// starts the load here.
		if(productrResult == null)
			loadProduct(); 
	}
	
	private void initHeader()
	{
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.product_description);
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setVisibility(View.GONE);
	}
	
	private void initFooter()
	{

		btnBuyNow = (Button) findViewById(R.id.btnBuyNow);
		btnBuyNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appContext.isLogin()) {
					// Until both background loads have finished successfully a tap does nothing;
					// the purchase then uses the product's id, title, service approach and end
					// price plus the supplier's shop name and MonkeyId.
					if (productrResult != null
							&& productrResult.isSuccess()
							&& productrResult.getData() != null && supplierResult != null && supplierResult.isSuccess() && supplierResult.getData() != null) {
						Product p = productrResult.getData();
						SummarySupplier s = supplierResult.getData();
						UIHelper.showBuyNow(ProductInfoDescription.this,
								appContext, p.Id, p.Title, p.ServiceApproach,
								p.EndPrice, s.ShopName, s.MonkeyId);
					}
				} else {
					UIHelper.showLogin(ProductInfoDescription.this);
				}
			}
		});

		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting a task does not wait for the loads; it uses productId and the Task
				// extra, which is null when the intent carried none.
				UIHelper.showPostTask(ProductInfoDescription.this, appContext,
						productId, task);
			}
		});

	}
	
	private void loadProduct() {
		// Created on the UI thread, so handleMessage runs there; what 0 means the request
		// returned, and -1, a thrown exception, is ignored.
		final Handler loadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					productrResult = (SingleResult<Product>) msg.obj;//保存数据到内存
					if (productrResult != null && productrResult.isSuccess()
							&& productrResult.getData() != null) {
						Product p = productrResult.getData();
						int monkeyId = p.MonkeyId;
						// The supplier request is chained here because its id comes from the
						// loaded product.
						loadSupplier(monkeyId);
					}
				}
			}
		};
		new Thread(){			
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<Product> pResult = appContext.productInfo(productId);
					msg.what = 0;
					msg.obj = pResult;
				} catch (Exception e) {
					msg.what = -1;
				}
				loadHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void loadSupplier(final int monkeyId) {

		final Handler loadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					supplierResult = (SingleResult<SummarySupplier>) msg.obj;//保存数据到内存
				}
			}
		};
		new Thread(){			
			public void run() {
				Message msg = new Message();
				try {
					// what is set before the call, so if supplierInfo throws, the catch replaces
					// it with -1 and supplierResult stays unset.
					msg.what = 0;
					SingleResult<SummarySupplier> sResult = appContext.supplierInfo(monkeyId);
					msg.obj = sResult;
				} catch (Exception e) {
					msg.what = -1;
				}
				loadHandler.sendMessage(msg);
			}
		}.start();
	}
}
