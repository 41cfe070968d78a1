/*
 * Collects a rating of a merchant's service and submits it in the background. onCreate reads the
 * task id and origin from the Intent, then builds three five-star rows (work speed, product
 * quality, service attitude) and a bad/normal/good selector, each writing into its own field.
 * Either submit button checks that all three star fields are above zero before calling addGrade.
 * addGrade shows the progress bar, sends the fields and the description text from a new thread,
 * and hands the result to a main-thread Handler that closes the screen on success. The progress
 * bar's visibility is the in-flight flag shared by these steps.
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
 * 评价商家服务的界面
 */
public class AddEmployerGrade extends Activity {
	/**
	 * Number of stars in each row; a row's field holds 1 to STAR_COUNT once a star is tapped and 0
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

	// 任务id
	private int taskId;
	// 页面跳转来源
	private String pageFrom;
	private EditText etDcrp;

	private LinearLayout llWorkSpeed;
	private LinearLayout llCmpQuality;
	private LinearLayout llSvcAttitude;

	// 工作速度
	private int workSpeed = 0;
	// 成品品质
	private int cmpQuality = 0;
	// 服务态度
	private int svcAttitdue = 0;
	// 评价为:1)差;2)中;3)好;
	private int grade = UIHelper.GRADE_GOOD;

	/**
	 * Each list holds one row's STAR_COUNT ImageViews in left-to-right order, so a star's list
	 * index plus one is the rating a tap on it sets.
	 */
	private List<ImageView> workSpeedStars = new ArrayList<ImageView>();
	private List<ImageView> cmpQualityStars = new ArrayList<ImageView>();
	private List<ImageView> svcAttitdueStars = new ArrayList<ImageView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_employer_grade);

		appContext = (AppContext) getApplication();

		// taskId falls back to 0 when the Intent carries no "taskId" extra, and that value is
		// passed to the submit call unchanged.
		taskId = getIntent().getIntExtra("taskId", 0);
		pageFrom = getIntent().getStringExtra("from");
		// initHeader assigns pbTopRight, which addGrade reads before anything else; both submit
		// listeners can only fire after onCreate has finished.
		initHeader();
		etDcrp = (EditText) findViewById(R.id.etDcrp);
		// 工作速度
		initWorkSpeedStars();
		// 成品品质
		initCmpQuality();
		// 服务态度
		initSvcAttitude();

		initGradeBtns();

		// 提交
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three rows must have a star chosen; grade needs no check because it starts
				// as GRADE_GOOD, so an untouched selector submits a good grade. The header button
				// in initHeader repeats this same test.
				if (workSpeed > 0 && cmpQuality > 0 && svcAttitdue > 0)
					addGrade();
				else
					UIHelper.showMessage(AddEmployerGrade.this, "您还未给对方评价");
			}
		});

		tvFromRemark = (TextView) findViewById(R.id.tvFromRemark);
		// getStringExtra returns null when "from" is absent, hence the null check before equals;
		// only the value "task" reveals the remark.
		if (pageFrom != null && pageFrom.equals("task"))
			tvFromRemark.setVisibility(View.VISIBLE);
	}

	// 提交评价
	private void addGrade() {
		// Created here on the main thread, so handleMessage runs there and may touch views. It
		// hides the progress bar for every outcome but confirms and finishes only when what is 0
		// and the result reports success. An exception (what -1), a null result or a failed one
		// leaves the screen open with no message, so the user can submit again.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					NoDataResult res = (NoDataResult) msg.obj;
					if (res != null && res.isSuccess()) {
						UIHelper.showMessage(AddEmployerGrade.this, "评论成功");
						finish();
					}
				}
			}
		};
		// A visible pbTopRight means a request is pending, so further taps send nothing.
		if (pbTopRight.getVisibility() == View.VISIBLE)
			return;
		pbTopRight.setVisibility(View.VISIBLE);
		// The request runs off the main thread; the Message is sent after any Exception too, so
		// the progress bar is hidden again in that case.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					// Argument order is grade, workSpeed, cmpQuality, svcAttitdue, in line with the
					// taskAddEGrade parameters (speed, quality, attitude). The description text is
					// read on the worker thread.
					msg.obj = appContext.taskAddEGrade(taskId, grade,
							workSpeed, cmpQuality, svcAttitdue, etDcrp
									.getText().toString());
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Each of the three buttons sets grade and redraws all three icons: the chosen button gets its
	 * coloured icon and the other two get gray ones, so exactly one looks selected after any
	 * click.
	 */
	private void initGradeBtns() {
		btnBad = (Button) findViewById(R.id.btnBad);
		btnNormal = (Button) findViewById(R.id.btnNormal);
		btnGood = (Button) findViewById(R.id.btnGood);

		btnBad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				grade = UIHelper.GRADE_BAD;

				// setBounds is required because setCompoundDrawables draws a drawable only at the
				// bounds already set on it; the drawable is placed above the button text.
				Drawable drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_normal_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnNormal.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_good_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_bad);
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
						R.drawable.ico_egrade_big_bad_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnBad.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_good_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_normal);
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
						R.drawable.ico_egrade_big_bad_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnBad.setCompoundDrawables(null, drawable, null, null);
				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_normal_gray);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnNormal.setCompoundDrawables(null, drawable, null, null);

				drawable = getResources().getDrawable(
						R.drawable.ico_egrade_big_good);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				btnGood.setCompoundDrawables(null, drawable, null, null);
			}
		});
	}

	// 初始化服务态度区域
	private void initSvcAttitude() {
		// Builds the service-attitude row in two passes: the first creates STAR_COUNT ImageViews
		// of 35dp square, the second gives each a gray star and a click listener and adds it to
		// llSA.
		llSvcAttitude = (LinearLayout) findViewById(R.id.llSA);
		// 生成5个试图供点击
		for (int ind = 0; ind < STAR_COUNT; ind++) {
			ImageView imageView = new ImageView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UIHelper.dip2px(this, 35),
					UIHelper.dip2px(this, 35));
			imageView.setLayoutParams(params);

			svcAttitdueStars.add(imageView);
		}

		for (int ind1 = 0; ind1 < STAR_COUNT; ind1++) {
			final int index = ind1;
			ImageView iv = svcAttitdueStars.get(ind1);
			iv.setImageResource(R.drawable.ico_star_gray);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener captures index, so tapping the third star (index 2) sets
					// svcAttitdue to 3, fills stars 0 to 2 and grays stars 3 and 4; tapping a
					// lower star later lowers the rating the same way.
					svcAttitdue = index + 1;

					int i = 0;
					for (; i < index + 1; i++) {
						ImageView imageView = svcAttitdueStars.get(i);
						imageView.setImageResource(R.drawable.ico_star);
					}

					// reset
					for (i = index + 1; i < STAR_COUNT; i++) {
						ImageView imageView = svcAttitdueStars.get(i);
						imageView.setImageResource(R.drawable.ico_star_gray);
					}
				}
			});
			llSvcAttitude.addView(iv);
		}
	}

	// 初始化成品品质区域
	private void initCmpQuality() {
		// Same two-pass build as the attitude row, for product quality in llCQ; its listener
		// writes cmpQuality.
		llCmpQuality = (LinearLayout) findViewById(R.id.llCQ);
		// 生成5个试图供点击
		for (int ind = 0; ind < STAR_COUNT; ind++) {
			ImageView imageView = new ImageView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UIHelper.dip2px(this, 35),
					UIHelper.dip2px(this, 35));
			imageView.setLayoutParams(params);

			cmpQualityStars.add(imageView);
		}

		for (int ind1 = 0; ind1 < STAR_COUNT; ind1++) {
			final int index = ind1;
			ImageView iv = cmpQualityStars.get(ind1);
			iv.setImageResource(R.drawable.ico_star_gray);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cmpQuality = index + 1;

					int i = 0;
					for (; i < index + 1; i++) {
						ImageView imageView = cmpQualityStars.get(i);
						imageView.setImageResource(R.drawable.ico_star);
					}

					// reset
					for (i = index + 1; i < STAR_COUNT; i++) {
						ImageView imageView = cmpQualityStars.get(i);
						imageView.setImageResource(R.drawable.ico_star_gray);
					}
				}
			});
			llCmpQuality.addView(iv);
		}
	}

	// 初始化工作速度区域
	private void initWorkSpeedStars() {
		// Same build for the work-speed row in llWS; its listener writes workSpeed.
		llWorkSpeed = (LinearLayout) findViewById(R.id.llWS);
		// 生成5个试图供点击
		for (int ind = 0; ind < STAR_COUNT; ind++) {
			ImageView imageView = new ImageView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UIHelper.dip2px(this, 35),
					UIHelper.dip2px(this, 35));
			imageView.setLayoutParams(params);

			workSpeedStars.add(imageView);
		}

		for (int ind1 = 0; ind1 < STAR_COUNT; ind1++) {
			final int index = ind1;
			ImageView iv = workSpeedStars.get(ind1);
			iv.setImageResource(R.drawable.ico_star_gray);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					workSpeed = index + 1;

					int i = 0;
					for (; i < index + 1; i++) {
						ImageView imageView = workSpeedStars.get(i);
						imageView.setImageResource(R.drawable.ico_star);
					}

					// reset
					for (i = index + 1; i < STAR_COUNT; i++) {
						ImageView imageView = workSpeedStars.get(i);
						imageView.setImageResource(R.drawable.ico_star_gray);
					}
				}
			});
			llWorkSpeed.addView(iv);
		}
	}

	// 初始化导航点击事件
	private void initHeader() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("评价商家的服务");

		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setText(R.string.submit);
		// The header submit button runs the same check and addGrade call as btnOk, so both pass
		// through the same in-flight guard on pbTopRight.
		ibtnTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (workSpeed > 0 && cmpQuality > 0 && svcAttitdue > 0)
					addGrade();
				else
					UIHelper.showMessage(AddEmployerGrade.this, "您还未给对方评价");
			}
		});

		// Its visibility, set in addGrade and cleared by the Handler, is the only record that a
		// submission is pending.
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);

	}
}
