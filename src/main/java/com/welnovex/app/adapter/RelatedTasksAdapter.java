/*
 * Shows related tasks as rows with an owner label, post date, title and status alias. Each getView
 * inflates a new row and fills it from one RelatedTask. The AppContext passed in decides the owner
 * label: it is set only for a logged-in user, by comparing the task's OwnerId with that user's
 * UserId.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.RelatedTask;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class RelatedTasksAdapter extends BaseAdapter {

	private Context context;
	// 任务列表
	private List<RelatedTask> tasks;
	// 发布日期
	private TextView tvPostDate;
	// 所属人
	private TextView tvOwner;
	// 任务标题
	private TextView tvTitle;
	// 任务状态
	private TextView tvStatus;
	// 上下文
	private AppContext appContext;

	public RelatedTasksAdapter(Context context, List<RelatedTask> tasks, AppContext appContext) {
		this.context = context;
		this.tasks = tasks;
		this.appContext = appContext;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are task Ids, so item click listeners receive the task Id directly.
		return tasks.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_related_task, null);
		tvOwner = (TextView) view.findViewById(R.id.tvOwner);
		tvPostDate = (TextView) view.findViewById(R.id.tvPostDate);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvStatus = (TextView) view.findViewById(R.id.tvStatus);

		RelatedTask task = tasks.get(position);

		// When no one is logged in, getLoginUser is never called and the owner text stays as the
		// layout sets it.
		if (appContext.isLogin()) {
			if (task.OwnerId == appContext.getLoginUser().User.UserId) {
				tvOwner.setText("我发布");
			} else {
				tvOwner.setText("他发布");
			}
		}

		// StringUtils.friendly_time turns PostDate into display text.
		tvPostDate.setText(StringUtils.friendly_time(task.PostDate));
		tvTitle.setText(task.Title);
		tvStatus.setText(task.StatusAlias);

		return view;
	}
}
