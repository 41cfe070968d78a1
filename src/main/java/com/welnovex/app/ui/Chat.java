/*
 * Shows a private-message conversation between the signed-in user and one contact, whose ids,
 * roles and name arrive as intent extras, and sends new messages to the server. A send runs the
 * network call on a worker thread and hands the outcome to a Handler on the UI thread, which
 * clears the input or shows an error. Incoming messages come from ChatService by broadcast. Each
 * onResume binds the service with the same ids, empties the list and registers a receiver, and
 * onPause unregisters and unbinds them, so the two calls must stay paired.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.PriMessage;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.PriMessageAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.service.ChatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Chat extends Activity {

	private Button btnBack;

	private TextView tvTitle;

	private Button btnTopRight;

	private ProgressBar pbTopRightBar;

	private ListView lvData;

	private Intent intent;

	private PriMessageAdapter adapter;

	/**
	 * The adapter holds this same list, so it is changed in place and then notifyDataSetChanged is
	 * called; assigning a new list would leave the adapter showing the old one.
	 */
	private List<PriMessage> messages = new ArrayList<PriMessage>();

	private int myId;

	private int myRole;

	private int contactId;

	private int contactRole;

	private String contactName;

	private EditText etContent;

	private Button btnSend;

	private AppContext appContext;

	private ServiceConnection serviceConn;

	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		appContext = (AppContext) getApplication();

		intent = getIntent();

		// Missing extras become 0, and contactName becomes null, which leaves the title empty.
		myId = intent.getIntExtra("myId", 0);
		myRole = intent.getIntExtra("myRole", 0);
		contactId = intent.getIntExtra("contactId", 0);
		contactRole = intent.getIntExtra("contactRole", 0);
		contactName = intent.getStringExtra("contactName");

		// Must run after appContext and the extras are set, because the header reads contactName
		// and passes the ids to the related-tasks action.
		initHeader();

		lvData = (ListView) findViewById(R.id.lvData);

		etContent = (EditText) findViewById(R.id.etContent);
		btnSend = (Button) findViewById(R.id.btnComment);
		btnSend.setText("发送");
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});

		adapter = new PriMessageAdapter(this, messages, myId);
		lvData.setAdapter(adapter);

	}

	/**
	 * Runs the send only when validate passes; the reply is not added to the list here, so the
	 * screen shows it only if the service broadcasts it back.
	 */
	private void send() {
		if (validate()) {
			// Created on the UI thread, so handleMessage runs there and may touch views; the
			// worker thread only posts a Message to it.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// what is 0 when the call returned and -1 when it threw; a null result with
					// what 0 shows nothing.
					if (msg.what == 0) {
						NoDataResult result = (NoDataResult) msg.obj;
						if (result != null && result.isSuccess()) {
							// The input box is cleared only after the server reports success; on
							// an exception (what == -1) a failure is shown and the text stays.
							etContent.setText("");
						} else if (result != null) {
							UIHelper.showMessage(Chat.this, result.getMessage());
						}
					} else {
						UIHelper.showMessage(Chat.this, "发送失败");
					}
				}
			};
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					NoDataResult result = null;
					try {
						// Set before the call so that an exception can overwrite it with -1 and
						// the Handler can tell the two outcomes apart.
						msg.what = 0;
						result = appContext.usercenterSendPriMessage(myRole,
								contactId, contactRole, etContent.getText()
										.toString());
						msg.obj = result;
					} catch (Exception e) {
						msg.what = -1;
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Blank text, as judged by StringUtils.isEmpty, shows a prompt and stops the send.
	 */
	private boolean validate() {
		boolean result = true;
		String content = etContent.getText().toString();
		if (StringUtils.isEmpty(content)) {
			UIHelper.showMessage(Chat.this, "内容不能为空");
			result = false;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Releases the receiver and binding that onResume created.
		unregisterReceiver(receiver);
		unbindService(serviceConn);
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The service is given the same ids and roles so it works on this conversation.
		Intent chatServiceIntent = new Intent(Chat.this, ChatService.class);

		chatServiceIntent.putExtra("myId", myId);
		chatServiceIntent.putExtra("myRole", myRole);
		chatServiceIntent.putExtra("contactId", contactId);
		chatServiceIntent.putExtra("contactRole", contactRole);

		// Both callbacks are empty; the binding with BIND_AUTO_CREATE only keeps the service
		// created while this screen is bound.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName arg0) {

			}

			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {

			}
		};

		bindService(chatServiceIntent, serviceConn, Context.BIND_AUTO_CREATE);

		// The list is emptied on every resume, so what is shown afterwards is only what the
		// service broadcasts from here on.
		messages.clear();
		adapter.notifyDataSetChanged();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {

					@SuppressWarnings("unchecked")
					List<PriMessage> msgs = (List<PriMessage>) intent
							.getSerializableExtra("messages");

					// Each broadcast carries a serialized list under "messages"; an empty list
					// changes nothing, and any exception, including a missing extra, is swallowed.
					if (!msgs.isEmpty()) {
						// Each batch is reversed before it is appended, so a batch of [c, b, a] is
						// added as [a, b, c]; a single item needs no reversing.
						if (msgs.size() > 1) {
							Collections.reverse(msgs);
						}
						messages.addAll(msgs);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {

				}
			}
		};

		bindService(chatServiceIntent, serviceConn, Context.BIND_AUTO_CREATE);

		IntentFilter chatFilter = new IntentFilter(
				"com.welnovex.app.service.ChatService");
		// From Android 13 the flag form of registerReceiver is used, and RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, chatFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, chatFilter);
		}

	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));// 返回

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(contactName);

		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);// 相关任务
		btnTopRight.setText("相关任务");
		// The related-tasks action gets both parties' ids and roles plus the contact name.
		btnTopRight.setOnClickListener(UIHelper.showRelatedTasks(this,
				appContext, myId, myRole, contactId, contactRole, contactName));

		pbTopRightBar = (ProgressBar) findViewById(R.id.pbTopRight);

	}

}
