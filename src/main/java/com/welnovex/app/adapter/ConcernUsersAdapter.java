/*
 * Backs a list of user summaries: each row is inflated fresh and shows the user's avatar, nick
 * name, grade and praise rate, and rows are identified by the user's UserId. Avatars go through
 * one BitmapManager built with a 96x96 thumbnail drawable.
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

import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class ConcernUsersAdapter extends BaseAdapter {

	private Context context;
	private List<SummaryUser> users;
	private BitmapManager bitmapManager;
	
	private ImageView ivAvatar;
	private TextView tvNickName;
	private TextView tvPraiseRate;
	private TextView tvGrade;

	public ConcernUsersAdapter(Context context, List<SummaryUser> users){
		this.context = context;
		this.users = users;
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_96_96));
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the user's UserId, not the position, while getItem still returns the
		// position.
		return users.get(position).UserId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_summary_user, null);
		ivAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
		tvNickName = (TextView)view.findViewById(R.id.tvNickName);
		tvPraiseRate = (TextView)view.findViewById(R.id.tvPraiseRate);
		tvGrade = (TextView)view.findViewById(R.id.tvGrade);
		
		SummaryUser user = users.get(position);
		// No load is started for an empty Avatar48, so such rows keep the layout's image.
		if(!StringUtils.isEmpty(user.Avatar48))
			bitmapManager.loadBitmap("http://www.images-host.example/ImageWareHouse/Content/" + user.Avatar48, ivAvatar);
		tvNickName.setText(user.NickName);
		// Appending an empty string turns the grade into text; passing an int to setText would be
		// read as a string resource id instead.
		tvGrade.setText(user.Grade + "");
		// A rate above zero prints as a percentage, e.g. 95 gives "95%"; zero or below shows "-"
		// after the label.
		tvPraiseRate.setText("好评率：" + (user.PraiseRate > 0 ? user.PraiseRate + "%" : "-"));
		return view;
	}

}
