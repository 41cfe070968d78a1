/*
 * Feeds a list view with comment rows. The count comes straight from the comment list, and each
 * getView call inflates a new row, fills in author name, a friendly-formatted date and the content
 * from the comment at that position, and asks one shared BitmapManager to load the avatar when the
 * comment has one.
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

import com.welnovex.api.sdk.model.Comment;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private List<Comment> comments; 
	private BitmapManager bitmapManager;
	/**
	 * These view fields are reassigned on every getView call, so they only ever point at the row
	 * built most recently.
	 */
	private TextView tvAuthorName;
	private TextView tvCommentDate;
	private TextView tvContent;
	private ImageView ivAvatar;
	
	public CommentAdapter(Context context, List<Comment> comments){
		this.context = context;
		this.comments = comments;
		// The default avatar is decoded once here and handed to the single BitmapManager that
		// every row shares.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Comment; callers wanting the data must index the
		// list they passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each call inflates a new row, so the views looked up below belong to this row alone.
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_comment, null);
		
		 tvAuthorName = (TextView)view.findViewById(R.id.tvAuthorName);
		 tvCommentDate = (TextView)view.findViewById(R.id.tvCommentDate);
		 tvContent =(TextView)view.findViewById(R.id.tvContent);
		 ivAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
		 
		 Comment comment = comments.get(position);
		 // The avatar is requested only when Avatar96 is non-empty; otherwise the image view keeps
		 // what the layout gives it.
		 if(!StringUtils.isEmpty(comment.Avatar96))
			 bitmapManager.loadBitmap("http://www.images-host.example/ImageWareHouse/Content/" + comment.Avatar96, ivAvatar, true, 3F);
		 tvAuthorName.setText(comment.AuthorName);
		 tvCommentDate.setText(StringUtils.friendly_time(comment.CommentDate));
		 tvContent.setText(comment.Content);
		return view;
	}

}
