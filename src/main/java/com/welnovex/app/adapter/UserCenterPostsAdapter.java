/*
 * Feeds a ListView with one row per task for the user center, showing the title, a price label,
 * the status text and a relative posting time. getView inflates a new row on every call and fills
 * it from the task at that position. The bid count is shown only when type is exactly "post".
 * getItemId hands back the task's Id rather than the position.
 */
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
 * Adapter for my posted tasks ("post") and my concerned tasks ("concern"); only my own posts show
 * their bid count.
 */
public class UserCenterPostsAdapter extends BaseAdapter {

	private Context context;
	// 任务列表
	private List<Task> tasks;
	// post 我的发布, concern 我关注的任务
	private String type;

	/**
	 * These five fields are reassigned on every getView call and only ever point at the row built
	 * last, so they carry no state from one row to the next.
	 */
	private TextView tvTaskTitle;
	private TextView tvTaskAmount;
	private TextView tvTaskStatus;
	private TextView tvPostDate;
	private TextView tvBidTotal;

	public UserCenterPostsAdapter(Context context, List<Task> tasks, String type) {
		this.context = context;
		this.tasks = tasks;
		this.type = type;
	}

	@Override
	public int getCount() {
		// tasks must be non-null, and the row count follows that same list object as the caller
		// changes it.
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The screens open TaskInfo and cancel concerns with this id.
		return tasks.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_usercenter_posts, null);
		tvTaskTitle = (TextView) view.findViewById(R.id.tvTaskTitle);
		tvTaskAmount = (TextView) view.findViewById(R.id.tvTaskAmount);
		tvTaskStatus = (TextView) view.findViewById(R.id.tvTaskStatus);
		tvPostDate = (TextView) view.findViewById(R.id.tvPostDate);
		tvBidTotal = (TextView) view.findViewById(R.id.tvBidTotal);

		Task task = tasks.get(position);

		tvTaskTitle.setText(task.Title);
		// Negotiable price wins over settle-by-actual, which wins over the fixed amount, so a task
		// with both flags set shows only the negotiable label.
		if (task.HeBid) {
			tvTaskAmount.setText("议价");
		} else if (task.RealSettlement) {
			tvTaskAmount.setText("按实结算");
		} else {
			tvTaskAmount.setText("￥" + task.Amount);
		}
		tvTaskStatus.setText(StringUtils.getStatus(task));
		tvPostDate.setText(StringUtils.friendly_time(task.PostDate));

		// Any other type, including null, hides the bid count row entirely.
		if ("post".equals(type)) {
			tvBidTotal.setText(context.getString(R.string.bid_count, task.BidCount));
		} else {
			tvBidTotal.setVisibility(View.GONE);
		}
		return view;
	}
}
