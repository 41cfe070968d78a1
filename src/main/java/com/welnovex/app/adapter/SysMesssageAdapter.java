/*
 * Displays system messages with a relative send time and HTML content. Unread messages have their
 * tags stripped by GetHtmlText and are drawn in bold. Read messages keep their HTML rendered and
 * their links clickable through LinkMovementMethod. Each getView inflates a new row, so the bold
 * paint and the movement method touch only that row.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovex.api.sdk.model.SysMessage;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysMesssageAdapter extends BaseAdapter {

	private Context context;
	// 消息列表
	private List<SysMessage> messages;
	// 内容
	private TextView tvContent;
	// 发送日期
	private TextView tvSendTime;

	/**
	 * The AppContext is only stored by the constructor; getView does not read it.
	 */
	private AppContext appContext;

	public SysMesssageAdapter(Context context, AppContext appContext, List<SysMessage> messages) {
		this.context = context;
		this.messages = messages;
		this.appContext = appContext;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are the message Ids.
		return messages.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_sys_message, null);
		tvContent = (TextView) view.findViewById(R.id.tvContent);
		tvSendTime = (TextView) view.findViewById(R.id.tvSendTime);
		tvSendTime.setText(StringUtils.friendly_time(messages.get(position).SendTime));

		// Even after stripping, unread text still passes through Html.fromHtml, so entities such
		// as &amp; are decoded.
		if (!messages.get(position).IsRead) {
			tvContent.setText(Html.fromHtml(GetHtmlText(messages.get(position).Content)));
			TextPaint tp = tvContent.getPaint();
			// Fake bold is set on this row's own paint, so only unread rows render bold.
			tp.setFakeBoldText(true);
		} else {
			tvContent.setText(Html.fromHtml(messages.get(position).Content));
			tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return view;
	}

	/**
	 * Removes each '<'…'>' span; the class accepts any character except '<', so "<b>hi</b>"
	 * becomes "hi".
	 */
	private static String GetHtmlText(String htmlString) {
		Pattern p = Pattern.compile("<[.[^<]]*>");
		Matcher m = p.matcher(htmlString);
		return m.replaceAll("");
	}
}
