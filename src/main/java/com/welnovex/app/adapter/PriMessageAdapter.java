/*
 * Turns a list of private messages into chat rows for a list view. getView compares the logged-in
 * user's ID with each message's ContactId to pick a right-hand or left-hand row layout. It then
 * fills that row with the avatar, the send time and the content. getCount and getItemId read the
 * same list the caller passed in.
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

import com.welnovex.api.sdk.model.PriMessage;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class PriMessageAdapter extends BaseAdapter {

	private Context context;
	// 消息列表
	private List<PriMessage> messages;
	// 图片管理
	private BitmapManager bitmapManager;
	// 当前登陆人ID
	private int myId;
	/**
	 * Views of the row being built; every getView call reassigns them, so they are only valid
	 * within that call.
	 */
	private ImageView ivAvatar;
	private TextView tvSendTime;
	private TextView tvContent;

	public PriMessageAdapter(Context context, List<PriMessage> messages, int myId) {
		this.context = context;
		this.messages = messages;
		this.myId = myId;
		// The default bitmap is decoded once here and shared by every row through the one
		// BitmapManager.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_96_96));
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index itself, not the PriMessage at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return messages.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriMessage message = messages.get(position);
		View view = null;

		// A match puts the message on the right-hand layout; any other ContactId goes on the left.
		if (myId == message.ContactId) {
			view = LayoutInflater.from(context).inflate(R.layout.lv_item_primessage_right, null);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.lv_item_primessage_left, null);
		}

		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		tvSendTime = (TextView) view.findViewById(R.id.tvSendTime);
		tvContent = (TextView) view.findViewById(R.id.tvContent);

		// With no Avatar48 path no download starts, and the image view keeps whatever its layout
		// defines.
		if (!StringUtils.isEmpty(message.Avatar48)) {
			bitmapManager.loadBitmap("http://www.appsite.example/ImageWareHouse/Content/" + message.Avatar48, ivAvatar);
		}

		// 发送日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The pattern gives year-month-day, then 24-hour time to the second; a new formatter is
		// made for each row.
		tvSendTime.setText(sdf.format(message.SendTime));
		tvContent.setText(message.Content);

		return view;
	}
}
