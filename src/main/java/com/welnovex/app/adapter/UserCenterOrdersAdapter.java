package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;

import java.util.List;

/**
 * Adapter for my orders: the tasks I bid on or bought, with their employer and order date.
 */
public class UserCenterOrdersAdapter extends BaseAdapter {

	private Context context;
	// 订单(任务)列表
	private List<Task> tasks;

	private TextView tvTaskTitle;
	private TextView tvTaskAmount;
	private TextView tvTaskStatus;
	private TextView tvOwnerName;
	private TextView tvOrderDate;

	public UserCenterOrdersAdapter(Context context, List<Task> tasks) {
		this.context = context;
		this.tasks = tasks;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Task. Callers use getItemId for the task.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// UserCenterOrders opens TaskInfo with this id.
		return tasks.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call. The fields hold only the views of the row built
		// last.
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_usercenter_orders, null);
		tvTaskTitle = (TextView) view.findViewById(R.id.tvTaskTitle);
		tvTaskAmount = (TextView) view.findViewById(R.id.tvTaskAmount);
		tvTaskStatus = (TextView) view.findViewById(R.id.tvTaskStatus);
		tvOwnerName = (TextView) view.findViewById(R.id.tvOwnerName);
		tvOrderDate = (TextView) view.findViewById(R.id.tvOrderDate);

		Task task = tasks.get(position);

		tvTaskTitle.setText(task.Title);
		// A contracted order shows its contract amount, otherwise the task's amount.
		if (task.ContractAmount > 0) {
			tvTaskAmount.setText("￥" + task.ContractAmount);
		} else if (task.HeBid) {
			tvTaskAmount.setText("议价");
		} else if (task.RealSettlement) {
			tvTaskAmount.setText("按实结算");
		} else {
			tvTaskAmount.setText("￥" + task.Amount);
		}
		tvTaskStatus.setText(StringUtils.getStatus(task));
		tvOwnerName.setText(task.OwnerName);
		// Orders without a bid (bought directly) have no BidDate; their post date is shown.
		tvOrderDate.setText(StringUtils.friendly_time(task.BidDate != null ? task.BidDate : task.PostDate));
		return view;
	}
}
