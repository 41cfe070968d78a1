/*
 * Supplies the sort-order column of a filter bar from three fixed entries built in the
 * constructor. Each entry pairs a display name from string resources with an order value, exposed
 * as the row id and compared to AppConfig.activeOrder to highlight the current choice.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.app.AppConfig;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterbarOrderAdapter extends BaseAdapter {

	private Context context;
	private List<Order> orders;
	private TextView tvOrderName;
	
	public FilterbarOrderAdapter(Context context) {
		// The list is fixed at construction; nothing adds or removes entries later.
		this.orders = new ArrayList<FilterbarOrderAdapter.Order>();
		this.context = context;
		Order order1 = new Order();
		order1.OrderName = StringUtils.getStrFromValues(context, R.string.order_default);
		order1.OrderValue = 0;
		Order order2 = new Order();
		order2.OrderName = StringUtils.getStrFromValues(context, R.string.order_supplier_grade);
		// Order values run 0, 2, 3, not 0, 1, 2, so the value cannot be derived from the position.
		order2.OrderValue = 2;
		Order order3 = new Order();
		order3.OrderName = StringUtils.getStrFromValues(context, R.string.order_nearby);
		order3.OrderValue = 3;
		this.orders.add(order1);
		this.orders.add(order2);
		this.orders.add(order3);
		
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the order value, e.g. the third row gives 3.
		return orders.get(position).OrderValue;
	}

	/**
	 * Holds one entry's display name and the value it stands for.
	 */
	private class Order{
		public String OrderName;
		public int OrderValue;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_filterbar_order, null);
		tvOrderName = (TextView)view.findViewById(R.id.tvOrderName);
		tvOrderName.setText(orders.get(position).OrderName);
		// The tag is the display name, not the order value; listeners wanting the value must use
		// the row id.
		view.setTag(orders.get(position).OrderName);
		// Highlights the entry whose value equals AppConfig.activeOrder.
		if(AppConfig.activeOrder == orders.get(position).OrderValue)
			view.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		
		return view;
	}

}
