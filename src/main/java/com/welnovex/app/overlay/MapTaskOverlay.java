/*
 * Shows task markers and, on a tap, fills a caller-owned panel with the title, price text and
 * status of the task at the same index. Clicking the panel opens that task's info screen. onTap
 * stores the index before delegating, because the popup and its placement are built from that
 * field during the base call.
 */
package com.welnovex.app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView.LayoutParams;
import com.amap.mapapi.map.PoiOverlay;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class MapTaskOverlay extends PoiOverlay {
	private Context context;
	private BitmapManager bitmapManager;
	/**
	 * Last tapped marker index, set in onTap and read by getPopupView and getLayoutParam.
	 */
	private int index;
	private List<PoiItem> poiItems;
	private List<Task> tasks;
	private LinearLayout llSelectedTask;
	private ImageView ivAvatar;
	private TextView tvTitle;
	private TextView tvAmount;
	private TextView tvStatus;

	public MapTaskOverlay(final Context context, Drawable defalutMarker,
			List<PoiItem> list, final List<Task> tasks,
			LinearLayout llSelectedTask, ImageView ivAvatar, TextView tvTitle,
			TextView tvAmount, TextView tvStatus) {
		super(defalutMarker, list);
		this.context = context;
		this.bitmapManager = new BitmapManager(BitmapFactory
				.decodeResource(context.getResources(),
						R.drawable.thumbnail_96_96));
		this.poiItems = list;
		this.tasks = tasks;
		this.llSelectedTask = llSelectedTask;
		this.ivAvatar = ivAvatar;
		this.tvTitle = tvTitle;
		this.tvAmount = tvAmount;
		this.tvStatus = tvStatus;
	}

	@Override
	protected View getPopupView(PoiItem item) {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.map_tasks_pin, null);
		// Tasks and poiItems are matched by position, so tasks needs an entry for every marker.
		final Task task = tasks.get(index);
		llSelectedTask.setVisibility(View.VISIBLE);
		// Reset on every tap so the click opens the task just tapped.
		llSelectedTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIHelper.showTaskInfo(context, task.Id);
			}
		});
		tvTitle.setText(task.Title);
		// HeBid wins over RealSettlement, and only when both are false is the amount shown, e.g.
		// Amount 50 gives "￥50".
		if (task.HeBid) {
			tvAmount.setText("议价");
		} else {
			if (task.RealSettlement) {
				tvAmount.setText("按实结算");
			} else {
				tvAmount.setText("￥" + task.Amount);
			}
		}
		tvStatus.setText(StringUtils.getStatus(task));
		return popupView;
	}

	@Override
	protected boolean onTap(int index) {
		this.index = index;
		// Saving the index first matters because the base tap builds the popup from it.
		return super.onTap(index);
	}

	@Override
	protected Drawable getPopupBackground() {
		return new BitmapDrawable();
	}

	@Override
	protected LayoutParams getLayoutParam(int position) {
		// Places the popup at the tapped item's point, bottom-centred above the marker.
		LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, poiItems.get(index).getPoint(), 0,
				0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		return layoutParam;
	}
}
