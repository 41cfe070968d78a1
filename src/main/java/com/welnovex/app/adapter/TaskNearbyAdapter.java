/*
 * Lists nearby tasks with the poster's avatar, title, description, a price or pricing mode,
 * status, service approach and distance. Each getView inflates a new row and fills it from one
 * Task. StringUtils and UIHelper turn the status, distance and service approach into display text.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class TaskNearbyAdapter extends BaseAdapter {

	private Context context;
	// 任务列表
	private List<Task> tasks;
	// 图片管理
	private BitmapManager bitmapManager;

	/**
	 * Views of the row being built; every getView call reassigns them.
	 */
	private TextView tvTaskTitle;
	private TextView tvTaskDcrp;
	private TextView tvSvcApproach;
	private TextView tvTaskAmount;
	private TextView tvTaskStatus;
	private ImageView ivAvatar;
	private TextView tvDistance;

	public TaskNearbyAdapter(Context context, List<Task> tasks) {
		this.context = context;
		this.tasks = tasks;
		// The default bitmap is decoded once and shared by every row through BitmapManager.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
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
		// Row IDs are task Ids, so item click handlers get the task Id directly.
		return tasks.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_task_nearby, null);
		tvTaskTitle = (TextView) view.findViewById(R.id.tvTaskTitle);
		tvTaskDcrp = (TextView) view.findViewById(R.id.tvTaskDcrp);
		tvTaskAmount = (TextView) view.findViewById(R.id.tvTaskAmount);
		tvTaskStatus = (TextView) view.findViewById(R.id.tvTaskStatus);
		tvSvcApproach = (TextView) view.findViewById(R.id.tvTaskSvcApproach);
		tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);

		Task task = tasks.get(position);

		// Anonymous tasks never load an avatar, even when a path exists.
		if (!StringUtils.isEmpty(task.Avatar48) && !task.IsAnonymous) {
			bitmapManager.loadBitmap("http://www.appsite.example/ImageWareHouse/Content/" + task.Avatar48, ivAvatar, true, 3.0f);
		}

		tvTaskTitle.setText(task.Title);
		tvTaskDcrp.setText(task.Description);

		// HeBid is checked first, so a task flagged both HeBid and RealSettlement shows "议价".
		// Amount is shown with the yuan sign only when both flags are false.
		if (task.HeBid) {
			tvTaskAmount.setText("议价");
		} else if (task.RealSettlement) {
			tvTaskAmount.setText("按实结算");
		} else {
			tvTaskAmount.setText("￥" + task.Amount);
		}

		// getStatus receives the whole Task, so it can build the status from more than one field.
		tvTaskStatus.setText(StringUtils.getStatus(task));
		tvSvcApproach.setText(UIHelper.getServiceApproachString(task.ServiceApproach));
		tvDistance.setText(StringUtils.friendly_distance(task.Distance));
		return view;
	}
}
