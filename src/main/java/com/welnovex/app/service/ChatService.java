/*
 * Polls the server every second for the private messages between two users and broadcasts each
 * non-empty batch inside the app. Binding passes in the four user IDs and roles and starts a
 * `Timer`, and unbinding cancels it. The timer thread fetches a page from `AppContext`. It hands
 * the result to a `Handler`, which stores the list and advances `lastMessageId` as the cursor for
 * the next poll.
 */
package com.welnovex.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.welnovex.api.sdk.model.PriMessage;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天服务
 */
public class ChatService extends Service {

    private AppContext appContext;
    private int contactId; // 联系人ID
    private int contactRole; // 联系人角色
    private int myId; // 我的ID
    private int myRole; // 我的角色
    private List<PriMessage> messages; // 我与ta聊天记录列表
    /**
     * Starts at 0 and is passed to every poll; only a successful non-empty page changes it.
     */
    private int lastMessageId; // 在收到消息后会改变
    private Timer timer;
    private TimerTask timerTask;

    @Override
    public void onCreate() {
		super.onCreate();
		appContext = (AppContext) getApplication();
    }

	@Override
	public void onDestroy() {
    	super.onDestroy();
	}

	@SuppressWarnings("rawtypes")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				PageResult<PriMessage> messageResult = (PageResult<PriMessage>) msg.obj;
				if (messageResult != null && messageResult.isSuccess() && !messageResult.getDatas().isEmpty()) {
					messages = messageResult.getDatas();
					// Element 0's `Id` becomes the cursor for the next request.
					lastMessageId = messages.get(0).Id;
					Intent intent = new Intent("com.welnovex.app.service.ChatService");
					// Restricting the implicit broadcast to this package keeps other apps'
					// receivers from getting the messages.
					intent.setPackage(getPackageName());
					intent.putExtra("messages", (Serializable) messages);
					sendBroadcast(intent);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A missing extra reads as 0.
		contactId = intent.getIntExtra("contactId", 0);
		contactRole = intent.getIntExtra("contactRole", 0);
		myId = intent.getIntExtra("myId", 0);
		myRole = intent.getIntExtra("myRole", 0);
		startTimer();
		return null;
	}

	private void startTimer() {
		// While a timer exists, a repeated bind does not start a second polling loop.
		if (timer == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					try{
						msg.what=0;
						msg.obj=appContext.userCenterPriMessage(contactId, contactRole, myId, myRole, lastMessageId, 1, AppContext.PAGE_SIZE, true, true);
					}catch(Exception e){
						msg.what=-1;
					}
					handler.sendMessage(msg);
				}
			};
			timer = new Timer();
			// The first run comes after 1000 ms, then one every 1000 ms on the timer's own thread.
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		closeTimer();
		return super.onUnbind(intent);
	}
	
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			// Clearing `timer` lets the next `startTimer` call create a fresh one, since a
			// cancelled `Timer` cannot be scheduled again.
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
	}
}
