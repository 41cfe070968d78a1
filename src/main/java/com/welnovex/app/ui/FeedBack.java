/*
 * Lets the user send feedback text together with a contact field that is never checked. The header
 * button and the bottom button both validate the content first, then saveFeedBack posts it on a
 * worker thread behind a progress dialog. A UI-thread Handler closes the screen on success or
 * shows the error. A text watcher warns when the text goes over 1000 characters, and two helpers
 * look up a local address or read the body of a URL.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class FeedBack extends Activity {

	private Button btnBack;

	private TextView tvTitle;

	private Button btnTopRight;

	private EditText etContact;

	private EditText etContent;

	private Button btnSendFeedBack;

	private ProgressDialog progDialog;

	private AppContext appContext;

	/**
	 * Set by validate and read by the worker thread in saveFeedBack, so validate must run before
	 * each save.
	 */
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (AppContext) getApplication();
		setContentView(R.layout.user_feedback);
		initHeader();
		initView();
	}

	private boolean validate() {
		boolean retVal = true;
		content = etContent.getText().toString();
		if (StringUtils.isEmpty(content)) {
			// A blank text shows a prompt and moves focus back to the field.
			UIHelper.ToastMessage(this, R.string.please_input_content);
			etContent.requestFocus();
			retVal = false;
		}
		return retVal;
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));// 返回

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("意见反馈");

		btnTopRight = (Button) findViewById(R.id.ibtnTopRight); // 发送反馈
		btnTopRight.setText("发送");
		btnTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validate()) {
					saveFeedBack();
				}
			}
		});
	}

	private void initView() {
		etContact = (EditText) findViewById(R.id.etContact);
		etContent = (EditText) findViewById(R.id.etContent);

		btnSendFeedBack = (Button) findViewById(R.id.btnSendFeedBack);
		btnSendFeedBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validate()) {
					saveFeedBack();
				}
			}
		});

		// Only warns; the text is not cut, so more than 1000 characters can still be sent.
		etContent.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;
			private boolean isEdit = true;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the sequence handed to beforeTextChanged; afterTextChanged checks its
				// length.
				temp = s;

			}

			public void afterTextChanged(Editable s) {
				selectionStart = etContent.getSelectionStart();
				selectionEnd = etContent.getSelectionEnd();

				if (temp.length() > 1000) {
					UIHelper.ToastMessage(FeedBack.this, "最多不能超过1000字");
				}
			}
		});
	}

	private void saveFeedBack() {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is dismissed first on every path, so it never stays open after a
				// reply.
				progDialog.dismiss();
				// On what == -1 the dialog is closed with a failure message and the screen stays
				// open for a retry.
				if (msg.what == 0) {
					NoDataResult result = (NoDataResult) msg.obj;
					// A null result with what 0 closes the dialog and shows nothing.
					if (result != null && result.isSuccess()) {
						UIHelper.ToastMessage(FeedBack.this,
								"提交成功,感谢您的支持，我们会尽快给您反馈");
						finish();
					} else if (result != null) {
						UIHelper.ToastMessage(FeedBack.this, result.getMessage());
					}
				} else {
					UIHelper.ToastMessage(FeedBack.this, "提交失败");
				}
			}
		};

		// 页面显示读取进度条
		progDialog = UIHelper.getProgressDialog(FeedBack.this, 0, false, false,
				"正在提交…");
		progDialog.show();

		new Thread() {
			public void run() {
				Message msg = new Message();

				NoDataResult result = null;

				try {
					msg.what = 0;
					// The contact is read from the field at send time, while the content is the
					// text that validate captured.
					result = appContext.feedback(etContact.getText().toString(),
							content);
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * 获取内网IP地址
	 */
	public String getLocalIpAddress() {
		// Returns the first non-loopback address in enumeration order, which may be an IPv6
		// address; it returns "" when there is none, or shows a toast and returns "" on
		// SocketException.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipaddress = inetAddress.getHostAddress()
								.toString();
						return ipaddress;
					}
				}
			}
		} catch (SocketException ex) {
			UIHelper.ToastMessage(FeedBack.this, ex.toString());
		}
		return "";
	}

	private String GetNetIp(String API_URL) {
		try {
			URL infoUrl = new URL(API_URL);
			URLConnection connection = infoUrl.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream, "utf-8"));
				StringBuilder strber = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					strber.append(line + "\n");
				}
				inStream.close();
				UIHelper.ToastMessage(FeedBack.this, strber.toString());
				return strber.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
