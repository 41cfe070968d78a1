/*
 * Lets the user either type a bid amount or tick real settlement, starting from the
 * "realSettlement" and "amount" extras, and returns both values with RESULT_OK. Clicking the
 * amount field unchecks the radio group and clears the flag, while any change in the group empties
 * the field, so at most one of the two choices holds a value.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

//报价金额
public class BidAmount extends Activity {
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private EditText etAmount;
	private RadioGroup rgAmountType;
	private RadioButton rbRealSettlement;
	private Button btnAmountOk;
	
	private Intent intent;  
	/**
	 * Set to true only by checking rbRealSettlement, and set back to false only by clicking the
	 * amount field.
	 */
	private boolean realSettlement;
	private int amount;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bid_amount);
		intent = getIntent();	
		realSettlement = intent.getBooleanExtra("realSettlement",false);
		amount = intent.getIntExtra("amount",0);
		initHeader();
		init();
	}
	
	private void init(){
		btnAmountOk = (Button)findViewById(R.id.btnAmountOk);	
		etAmount = (EditText)findViewById(R.id.etAmount);	
		rgAmountType = (RadioGroup)findViewById(R.id.rgAmountType);	
		rbRealSettlement = (RadioButton)findViewById(R.id.rbRealSettlement);
		// Real settlement wins when prefilling; the amount shows only when it is positive.
		if(realSettlement){
			rbRealSettlement.setChecked(true);			
		}else if(amount>0){
			etAmount.setText(amount+"");
		}
		btnAmountOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field is accepted only under real settlement, where the check listener
				// has already emptied it.
				if(!realSettlement && StringUtils.isEmpty(etAmount.getText().toString())){
					UIHelper.ToastMessage(BidAmount.this,R.string.invalidate_amount);
					return;
				}
				amount = StringUtils.toInt(etAmount.getText().toString());
				Intent intent = new Intent();
		    	intent.putExtra("realSettlement",realSettlement);
		    	intent.putExtra("amount",amount);
		    	setResult(Activity.RESULT_OK,intent);
		    	finish();
			}
		});
		etAmount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clearCheck also reaches the checked-change listener below with id -1, so
				// clicking the field empties it as well.
				rgAmountType.clearCheck();
				realSettlement = false;
			}
		});
		rgAmountType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Runs on every check change, so ticking real settlement always discards a typed
				// amount.
				etAmount.setText("");
				if(checkedId==rbRealSettlement.getId()){
					realSettlement=true;
				}
			}
		});
	}
	
	private void initHeader(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("报价金额");
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		// The top-right button is hidden, so btnAmountOk is the only way to return a result.
		btnTopRight.setVisibility(View.GONE);
	}
	
}
