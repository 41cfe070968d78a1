/*
 * Gallery subclass that adds no behaviour; its constructors only pass their arguments to Gallery,
 * so it can be built from code or from an XML layout.
 */
package com.welnovex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图片浏览用的Gallery
 */
public class YouQiuGallery extends Gallery {

	public YouQiuGallery(Context context) {
		super(context);
	}

	public YouQiuGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouQiuGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
