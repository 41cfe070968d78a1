/*
 * Lists contract records, one inflated row each, showing title, employer name, the settled amount
 * and a friendly contract date. The amount line depends on the RealSettlement flag: either a fixed
 * label, or the amount plus an optional gold suffix. Row ids are the record's Id.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.ContractRecord;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class ContractRecordAdapter extends BaseAdapter {

	private Context context;
	private List<ContractRecord> contractRecords;
	
	private TextView tvContractTitle;
	private TextView tvContractEmployerName;
	private TextView tvContractAmount;
	private TextView tvContractDate;
	
	public ContractRecordAdapter(Context context, List<ContractRecord> contractRecords){
		this.context = context;
		this.contractRecords = contractRecords;
	}
	
	@Override
	public int getCount() {
		return contractRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The record Id is the row id; getItem above still hands back only the position.
		return contractRecords.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_contract_record, null);
		tvContractTitle = (TextView)view.findViewById(R.id.tvContractTitle);
		tvContractEmployerName = (TextView)view.findViewById(R.id.tvContractEmployerName);
		tvContractAmount = (TextView)view.findViewById(R.id.tvContractAmount);
		tvContractDate = (TextView)view.findViewById(R.id.tvContractDate);
		// The record is fetched once and reused for every field below.
		ContractRecord contractRecord = contractRecords.get(position);
		tvContractTitle.setText(contractRecord.Title);
		tvContractEmployerName.setText("雇主：" + contractRecord.EmployerName);
		
		// When RealSettlement is false the line reads label, currency sign and Amount, with
		// "+Gold" and a unit label added only when Gold is above zero; e.g. Amount 500 and Gold 20
		// give "...500+20..." while Gold 0 gives just "...500".
		if(!contractRecord.RealSettlement)
			tvContractAmount.setText("成交：\uffe5" + contractRecord.Amount + (contractRecord.Gold > 0 ? "+" + contractRecord.Gold +"有求币" : ""));
		else
			tvContractAmount.setText("成交：按实结算");
			
		// friendly_time turns ContractDate into the relative text shown in the row.
		tvContractDate.setText(StringUtils.friendly_time(contractRecord.ContractDate));
		return view;
	}
}
