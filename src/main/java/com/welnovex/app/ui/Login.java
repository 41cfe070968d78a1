/*
 * Signs a user in from an account and password form. The login button checks that both fields are
 * filled, shows the header progress bar and calls login, which runs appContext.userCenterLogin on
 * a worker thread and posts the outcome to a Handler on the main thread. That handler hides the
 * progress bar and either closes the screen after a success toast or shows a failure message.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.LoginUser;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

public class Login extends Activity {
	private AppContext appContext;
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private ProgressBar pbTopRight;
	private Button btnLogin;
	private Button btnRegister;
	private EditText etAccount;
	private EditText etPassword;
	private CheckBox cbAutoLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		appContext = (AppContext) getApplication();
		initHeader();
		init();
	}
	
	private void login(final String account, final String password, final boolean autoLogin) {
		// Created on the main thread as part of the click, so handleMessage can update views; what
		// 0 carries the SingleResult and what -1 means the call threw.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Hidden before any branch, so every reply, success or failure, takes the bar
				// down.
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					@SuppressWarnings("unchecked")
					SingleResult<LoginUser> result = (SingleResult<LoginUser>)msg.obj;
					if (result.isSuccess()) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard opened for the form before the activity closes.
						imm.hideSoftInputFromWindow(etAccount.getWindowToken(), 0);
						UIHelper.ToastMessage(Login.this, R.string.login_success);
						Login.this.finish();
					} else {
						// A refusal reported in the result shows the result's own message; only an
						// exception falls through to the generic login_fail text.
						UIHelper.ToastMessage(Login.this, result.getMessage());
					}
				} else {
					UIHelper.ToastMessage(Login.this, R.string.login_fail);
				}
			}
		};
		Thread t = new Thread() { 
			public void run() { 
				Message msg = new Message(); 
				try { 
					SingleResult<LoginUser> result = appContext.userCenterLogin(account, password, autoLogin);
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) { 
					// The exception itself is dropped; only what -1 reaches the handler, with obj
					// left unset.
					msg.what = -1; 
				} 
				handler.sendMessage(msg); 
			} 
		};
		t.start();
	}

	private boolean valideteInput() {
		// True only when StringUtils.isEmpty reports neither field empty; the click handler reads
		// both fields again for the login call.
		return !StringUtils.isEmpty(etAccount.getText().toString()) && !StringUtils.isEmpty(etPassword.getText().toString());
	}
	
	private void init() {
		etAccount = (EditText)findViewById(R.id.etAccount);
		etPassword = (EditText)findViewById(R.id.etPassword);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnRegister = (Button)findViewById(R.id.btnRegister);
		cbAutoLogin = (CheckBox)findViewById(R.id.cbAutoLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (valideteInput()) {
					pbTopRight.setVisibility(View.VISIBLE);
					// The auto-login box is read at the moment of the click and sent along with
					// the credentials.
					login(etAccount.getText().toString(), etPassword.getText().toString(), cbAutoLogin.isChecked());
				} else {
					UIHelper.ToastMessage(Login.this, R.string.username_and_password_empty);
				}
			}
		});
	}

	private void initHeader() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.login);
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}
}
