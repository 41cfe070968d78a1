/*
 * Collects a rating of an employer's transaction and submits it in the background, with two star
 * rows for timely payment and customer happiness. onCreate reads the task id and origin from the
 * Intent, builds both rows and the bad/normal/good selector, and wires two submit buttons that
 * each require both star fields to be above zero. addGrade shows the progress bar and calls
 * taskAddMGrade on a new thread with the grade, the two star values and the description. A
 * main-thread Handler then hides the bar and closes the screen only on success.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价雇主交易的界面
 */
public class AddMonkeyGrade extends Activity {
	/**
	 * Each star row has this many stars; a row's field holds 1 to STAR_COUNT once tapped and 0
	 * until then, which the submit check relies on.
	 */
	private static final int STAR_COUNT = 5;

	private AppContext appContext;
	private Button btnBack;

	private ProgressBar pbTopRight;
	private Button ibtnTopRight;

	private TextView tvTitle;
	private TextView tvFromRemark;
	
	private Button btnBad;
	private Button btnNormal;
	private Button btnGood;
	private Button btnOk;

	//任务id
	private int taskId;
	//页面跳转来源
	private String pageFrom;
	private EditText etDcrp;

	private LinearLayout llPmtTimely;
	private LinearLayout llCptHappy;

	// 及时付款
	private int pmtTimely = 0;
	// 顾客开心
	private int cptHappy = 0;
	/**
	 * Starts as GRADE_GOOD, so submitting without touching the grade buttons sends a good grade.
	 */
	private int grade = UIHelper.GRADE_GOOD;

	/**
	 * Each list keeps its row's ImageViews in display order, so list index plus one equals the
	 * rating a tap sets.
	 */
	private List<ImageView> cptHappyStars = new ArrayList<ImageView>();
	private List<ImageView> pmtTimelyStars = new ArrayList<ImageView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_monkey_grade);

		appContext = (AppContext) getApplication();

		// taskId is 0 if the Intent lacks a "taskId" extra; that value is sent unchanged.
		taskId = getIntent().getIntExtra("taskId", 0);
		pageFrom = getIntent().getStringExtra("from");
		// initHeader assigns pbTopRight, which addGrade reads first; the submit listeners only
		// fire after onCreate has finished.
		initHeader();
		etDcrp = (EditText) findViewById(R.id.etDcrp);
		// 及时付款
		initpmtTimely();
		// 顾客开心
		initCptHappy();

		initGradeBtns();

		// 提交
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both rows need a star; grade has a default and is not checked. The header button
				// in initHeader repeats this test.
				if (cptHappy > 0 && pmtTimely > 0)
					addGrade();
				else
					UIHelper.showMessage(AddMonkeyGrade.this, "您还未给对方评价");
			}
		});
		
		
		tvFromRemark=(TextView)findViewById(R.id.tvFromRemark);
		// getStringExtra returns null when "from" is absent, hence the null check before equals;
		// only "task" reveals the remark.
		if(pageFrom != null&&pageFrom.equals("task"))
			tvFromRemark.setVisibility(View.VISIBLE);
	}

	//提交评价
	private void addGrade() {
		// Bound to the main thread's looper because it is created on the UI thread. With what 0
		// and a successful result it confirms and finishes; an exception (what -1), a null result
		// or a failed one only hides the bar and leaves the screen open for another try.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					NoDataResult res = (NoDataResult) msg.obj;
					if (res != null&&res.isSuccess())
					{
						UIHelper.showMessage(AddMonkeyGrade.this, "评论成功");
						finish();
					}
				}
			}
		};
		// A visible pbTopRight means a request is pending, so further taps send nothing.
		if (pbTopRight.getVisibility() == View.VISIBLE)
			return;
		pbTopRight.setVisibility(View.VISIBLE);
		// The description is read and the call made on the worker thread, with arguments in the
		// order grade, pmtTimely, cptHappy, description. The Message goes out after any Exception
		// too, so the bar is hidden again.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.taskAddMGrade(taskId, grade,
							pmtTimely, cptHappy, etDcrp.getText().toString());
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Every click sets grade and swaps all three icons so only the chosen button shows its
	 * coloured version. setBounds precedes each setCompoundDrawables because that method draws at
	 * the drawable's existing bounds.
	 */
	private void initGradeBtns() {
		btnBad = (Button) this.findViewById(R.id.btnBad);
		btnNormal = (Button) this.findViewById(R.id.btnNormal);
		btnGood = (Button) this.findViewById(R.id.btnGood);

		btnBad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				grade = UIHelper.GRADE_BAD;

				Drawable drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_normal_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnNormal.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_good_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_bad);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnBad.setCompoundDrawables(null, drawable, null, null);
			}
		});

		btnNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				grade = UIHelper.GRADE_NORMAL;

				Drawable drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_bad_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnBad.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_good_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_normal);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnNormal.setCompoundDrawables(null, drawable, null, null);
			}
		});

		btnGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				grade = UIHelper.GRADE_GOOD;

				Drawable drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_bad_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnBad.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_normal_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnNormal.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_mgrade_big_good);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);
			}
		});
	}

	private void initCptHappy() {
		// Two passes build the customer-happiness row: create STAR_COUNT ImageViews of 35dp
		// square, then give each a gray star and a listener and add it to llCH.
		llCptHappy = (LinearLayout) findViewById(R.id.llCH);
		// 生成5个试图供点击
		for (int ind = 0; ind < STAR_COUNT; ind++) {
			ImageView imageView = new ImageView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UIHelper.dip2px(this, 35),
					UIHelper.dip2px(this, 35));
			imageView.setLayoutParams(params);

			cptHappyStars.add(imageView);
		}

		for (int ind1 = 0; ind1 < STAR_COUNT; ind1++) {
			final int index = ind1;
			ImageView iv = cptHappyStars.get(ind1);
			iv.setImageResource(R.drawable.ico_star_gray);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With index captured per star, tapping the second star sets cptHappy to 2,
					// fills stars 0 and 1 and grays stars 2 to 4.
					cptHappy = index + 1;

					int i = 0;
					for (; i < index + 1; i++) {
						ImageView imageView = cptHappyStars.get(i);
						imageView.setImageResource(R.drawable.ico_star);
					}

					// reset
					for (i = index + 1; i < STAR_COUNT; i++) {
						ImageView imageView = cptHappyStars.get(i);
						imageView.setImageResource(R.drawable.ico_star_gray);
					}
				}
			});
			llCptHappy.addView(iv);
		}
	}

	private void initpmtTimely() {
		// Same build for the timely-payment row in llPT; its listener writes pmtTimely.
		llPmtTimely = (LinearLayout) findViewById(R.id.llPT);
		// 生成5个试图供点击
		for (int ind = 0; ind < STAR_COUNT; ind++) {
			ImageView imageView = new ImageView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UIHelper.dip2px(this, 35),
					UIHelper.dip2px(this, 35));
			imageView.setLayoutParams(params);

			pmtTimelyStars.add(imageView);
		}

		for (int ind1 = 0; ind1 < STAR_COUNT; ind1++) {
			final int index = ind1;
			ImageView iv = pmtTimelyStars.get(ind1);
			iv.setImageResource(R.drawable.ico_star_gray);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pmtTimely = index + 1;

					int i = 0;
					for (; i < index + 1; i++) {
						ImageView imageView = pmtTimelyStars.get(i);
						imageView.setImageResource(R.drawable.ico_star);
					}

					// reset
					for (i = index + 1; i < STAR_COUNT; i++) {
						ImageView imageView = pmtTimelyStars.get(i);
						imageView.setImageResource(R.drawable.ico_star_gray);
					}
				}
			});
			llPmtTimely.addView(iv);
		}
	}

	private void initHeader() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("评价雇主的交易");

		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setText(R.string.submit);
		// Same check and addGrade call as btnOk, so both buttons share the progress-bar guard
		// against a second submission while one is pending.
		ibtnTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cptHappy > 0 && pmtTimely > 0)
					addGrade();
				else
					UIHelper.showMessage(AddMonkeyGrade.this, "您还未给对方评价");
			}
		});

		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
}
