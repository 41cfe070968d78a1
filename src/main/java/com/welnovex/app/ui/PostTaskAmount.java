/*
 * Lets the user set a task's reward either by picking one of two radio options or by typing a
 * whole number, then hands the choice back to the caller. The starting state comes from intent
 * extras. The listeners in init keep the typed field and the two flags mutually exclusive. The OK
 * button returns the same three extras with RESULT_OK.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

public class PostTaskAmount extends Activity {
	private Button btnBack;
	private Button btnTopRight;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	private Button btnAmountOk;
	private EditText etAmount;
	private RadioGroup rgAmountType;
	private RadioButton rbHeBid;
	private RadioButton rbRealSettlement;
	
	private Intent intent;
	/**
	 * When an option is picked, exactly one of heBid and realSettlement is true; both false means
	 * the typed amount is used.
	 */
	private boolean heBid;
	private boolean realSettlement;
	private int amount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_task_amount);		
		
		intent = getIntent();
		// With no extras, the first option is preselected and the amount is 0.
		heBid = intent.getBooleanExtra("heBid", true);
		realSettlement = intent.getBooleanExtra("realSettlement", false);
		amount = intent.getIntExtra("amount", 0);
		
		initHeader();
		init();
	}

	private void init() {
		btnAmountOk = (Button) this.findViewById(R.id.btnAmountOk);
		
		etAmount = (EditText) this.findViewById(R.id.etAmount);
		rgAmountType = (RadioGroup) this.findViewById(R.id.rgAmountType);
		rbHeBid = (RadioButton) this.findViewById(R.id.rbHeBid);
		rbRealSettlement = (RadioButton) this.findViewById(R.id.rbRealSettlement);
		rbHeBid.setChecked(heBid);
		rbRealSettlement.setChecked(realSettlement);
		// The stored amount is shown only when neither option is chosen: extras false, false, 50
		// prefill "50", while an amount of 0 leaves the field blank.
		if (amount > 0 && heBid == false && realSettlement == false) {
			etAmount.setText(amount + "");
		}
		
		btnAmountOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only typed-amount mode requires input. With an option selected, the empty field
				// is accepted and its parsed value is returned with the flags.
				if (heBid == false && realSettlement == false && StringUtils.isEmpty(etAmount.getText().toString())) {
					UIHelper.ToastMessage(PostTaskAmount.this, R.string.invalidate_amount);
					return;
				}
				amount = StringUtils.toInt(etAmount.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("heBid", heBid);
				intent.putExtra("realSettlement", realSettlement);
				intent.putExtra("amount", amount);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		etAmount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clearCheck also fires the change listener with checkedId -1, which empties the
				// field and matches neither branch, so the flags are false once the next two lines
				// run.
				rgAmountType.clearCheck();
				heBid = false;
				realSettlement = false;
			}
		});
		
		rgAmountType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking an option discards any typed amount.
				etAmount.setText("");
				if (checkedId == rbHeBid.getId()) {
					heBid = true;
					realSettlement = false;
				} else if (checkedId == rbRealSettlement.getId()) {
					realSettlement = true;
					heBid = false;
				}
			}
		});
	}
	
	private void initHeader() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("悬赏金额");
		btnTopRight = (Button) this.findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar) this.findViewById(R.id.pbTopRight);
	}
}
