/*
 * ListView that caps its height at a max_height value read from the SearchKeyListView styleable.
 * Without a cap it still sizes to all its rows when the parent gives it unbounded height.
 */
package com.welnovex.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.welnovex.app.R;

/**
 * 限高列表：高度随行数，不超过布局里的max_height（未设则不限）
 */
public class YouQiuListView extends ListView {

	private int maxHeight;

	/**
	 * Built from code, maxHeight stays 0, so no cap applies.
	 */
	public YouQiuListView(Context context) {
		super(context);
	}

	public YouQiuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public YouQiuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchKeyListView);
		maxHeight = a.getDimensionPixelSize(R.styleable.SearchKeyListView_max_height, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxHeight > 0) {
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			// Example with a 300 px cap: an exact 500 px spec becomes at most 300, while an exact
			// 200 px spec stays exactly 200.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || heightSize > maxHeight) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Inside a ScrollView: as tall as all its rows, not one row high.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		// Integer.MAX_VALUE >> 2 keeps the size within the bits a MeasureSpec can hold.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
