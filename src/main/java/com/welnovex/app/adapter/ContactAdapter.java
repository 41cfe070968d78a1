/*
 * Shows a list of contacts, one inflated row per entry with avatar, contact name, a friendly send
 * time and message content. Row ids are the contact's Id, and each row view carries its Contact as
 * its tag so click handlers can read the data from the view.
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

import com.welnovex.api.sdk.model.Contact;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

	private Context context;
	private List<Contact> contacts;
	private BitmapManager bitmapManager;
	
	private ImageView ivAvatar;
	private TextView tvNickName;
	private TextView tvSendTime;
	private TextView tvContent;

	public ContactAdapter(Context context, List<Contact> contacts){
		this.context = context;
		this.contacts = contacts;
		// One BitmapManager, seeded with the 96x96 thumbnail drawable, serves every row's avatar
		// load.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_96_96));
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Gives back the position rather than the Contact; the tag set in getView is where the
		// object lives.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Uses the contact's own Id as the row id, so ids follow the data, not list order.
		return contacts.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_contact, null);
		
		ivAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
		tvNickName = (TextView)view.findViewById(R.id.tvNickName);
		tvSendTime = (TextView)view.findViewById(R.id.tvSendTime);
		tvContent = (TextView)view.findViewById(R.id.tvContent);
		
		Contact contact = contacts.get(position);
		if(!StringUtils.isEmpty(contact.Avatar48))
			bitmapManager.loadBitmap("http://www.images-host.example/ImageWareHouse/Content/" + contact.Avatar48, ivAvatar);
		tvNickName.setText(contact.ContactName);
		tvSendTime.setText(StringUtils.friendly_time(contact.SendTime));
		tvContent.setText(contact.Content);
		
		// Storing the Contact on the view lets listeners get at it without going back to the list
		// by position.
		view.setTag(contact);
		return view;
	}

}
