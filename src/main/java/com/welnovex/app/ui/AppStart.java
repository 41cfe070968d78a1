/*
 * Splash screen: it starts automatic login, then after 1.5 seconds opens the home screen, or the
 * novice guide on first run. It then finishes itself so that back does not return here.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

/**
 * 启动页：自动登录，首次运行进入新手指导，否则进入首页
 */
public class AppStart extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		final AppContext appContext = (AppContext) getApplication();
		appContext.userCenterAutoLogin();

		// Created in onCreate on the main thread, this Handler runs the delayed step on the main
		// looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (appContext.isGuided())
					UIHelper.showHome(AppStart.this);
				else
					UIHelper.showNoviceGuidance(AppStart.this, true, false);
				finish();
			}
		}, 1500);
	}
}
