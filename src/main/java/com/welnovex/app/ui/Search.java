/*
 * Provides a keyword search screen with a list of previously used keywords. The keyword list is
 * read, saved and cleared through AppContext on short-lived threads. Read and clear results come
 * back through Handlers that update preKeywords and the adapter on the UI thread. Picking a list
 * item or pressing search saves the keyword and opens the result screen, passing along filters
 * taken from the launching intent.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.PreKeywordAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.YouQiuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public class Search extends Activity {
	
	private AppContext appContext;
	/**
	 * Kept for showSearchResult, which reads the filter extras from it on every search.
	 */
	private Intent intent;
	
	private Button btnBack; 
	private TextView tvTitle; 
	private Button ibtnTopRight;
	
	private Button btnSearch; 
	private EditText etKeyword; 
	private ImageButton ibtnClearInput;
	private Button btnClear;
	private YouQiuListView lvPreKeywords; 
	private List<String> preKeywords = new ArrayList<String>();
	private PreKeywordAdapter preKeywordAdapter;
	private Handler readPreKeywordsHandler;
	private Handler clearPreKeywordsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		appContext = (AppContext) getApplication();
		intent = getIntent();
		
		initHeader();
		initBody();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		
		// Reloads the keyword list when the user comes back, so a keyword saved before opening
		// results now appears.
		loadPreKeywords(readPreKeywordsHandler);
	}
	
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.search);
		ibtnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setVisibility(View.GONE);
	}
	
	private void initBody(){
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		ibtnClearInput = (ImageButton)findViewById(R.id.ibtnCelarInput);
		ibtnClearInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etKeyword.setText("");
			}
		});
		etKeyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The clear button is visible only while the field has text.
				if(!StringUtils.isEmpty(etKeyword.getText().toString())){
					if(ibtnClearInput.getVisibility() != View.VISIBLE)
						ibtnClearInput.setVisibility(View.VISIBLE);
				}else{
					ibtnClearInput.setVisibility(View.GONE);
				}
			}
		});
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnClear = (Button)findViewById(R.id.btnClear);
		lvPreKeywords = (YouQiuListView)findViewById(R.id.lvPreKeywords);
		preKeywordAdapter = new PreKeywordAdapter(this, preKeywords);
		lvPreKeywords.setAdapter(preKeywordAdapter);
		lvPreKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
				// The keyword is read from the row view's tag, not from the adapter data.
				saveKeyword(itemView.getTag().toString());
				showSearchResult(itemView.getTag().toString());
			} 
		});
		readPreKeywordsHandler = getReadKeywordsHandler(preKeywordAdapter);
		// Guard against a duplicate first load; onRestart handles later reloads.
		if(preKeywords.isEmpty()) loadPreKeywords(readPreKeywordsHandler);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field is ignored: nothing is saved and no search opens.
				if(!StringUtils.isEmpty(etKeyword.getText().toString())){
					// The save thread and the result screen start together, with no wait for the
					// save to finish.
					saveKeyword(etKeyword.getText().toString());
					showSearchResult(etKeyword.getText().toString());
				}
			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clear handler is created lazily on the first press and then reused.
				if(clearPreKeywordsHandler == null)
					clearPreKeywordsHandler = getClearPreKeywordsHandler(preKeywordAdapter);
				clearPreKeywords(clearPreKeywordsHandler);
			}
		});
	}
	
	/** Searches the keyword with the filters this screen was opened with (none from Home). */
	private void showSearchResult(String keyword){
		UIHelper.showSearchResult(this, intent.getStringExtra("channelFilterbarText"), intent.getStringExtra("districtFilterbarText"), intent.getStringExtra("channelUrlName"), intent.getStringExtra("tagUrlName"), intent.getStringExtra("districtUrlName"), intent.getStringExtra("landmarkUrlName"), keyword, true);
	}
	
	private Handler getReadKeywordsHandler(final BaseAdapter adapter){
		return new Handler(){
			public void handleMessage(Message msg) {
				// A failed read (-1) or an unsuccessful result leaves the shown list unchanged.
				if(msg.what == 0){
					ListResult<String> result = (ListResult<String>)msg.obj;
					if(result.isSuccess()){
						preKeywords.clear();
						preKeywords.addAll(result.getDatas());
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
	}
	
	private void loadPreKeywords(final Handler handler){
		new Thread(){
			public void run() {
				// On exception obj stays unset and what is -1, which the read handler ignores.
				Message msg = new Message();
				try {
					ListResult<String> result = appContext.readKeywords();
					
					msg.obj = result;
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Runs in the background with no callback; exceptions are only printed.
	 */
	private void saveKeyword(final String keyword){
		new Thread(){
			public void run() {
				try {
					appContext.saveKeyword(keyword);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private Handler getClearPreKeywordsHandler(final BaseAdapter adapter){
		return new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					preKeywords.clear();
					adapter.notifyDataSetChanged();
					// A successful clear also empties the input field; on failure (-1) the list
					// and the field stay as they are.
					etKeyword.setText("");
				}
			}
		};
	}
	
	private void clearPreKeywords(final Handler handler){
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// what is set to 0 only after the call returns without throwing.
					appContext.clearPreKeywords();
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
