/*
 * Shows a list of images as a large gallery plus a thumbnail gallery, both fed from the same URL
 * list passed in the starting intent. The activity listens for selection on both galleries and
 * moves both to the picked position, which keeps them in step. Each gallery has its own
 * ImageAdapter, which rewrites every URL to the original or thumbnail variant before loading it.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.YouQiuGallery;

import java.util.List;

public class ImageGallery extends Activity implements OnItemSelectedListener {
	private List<String> imageUrls;
	private int selection;
	private YouQiuGallery gallery;
	private YouQiuGallery galleryThumb;
	private Button btnBack;
	private Button btnTopRight;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);
		initHeader();
		imageUrls = getIntent().getStringArrayListExtra("imageUrls");
		// With no URLs the screen keeps only its header; the galleries get no adapter and no
		// listener.
		if (imageUrls == null || imageUrls.size() == 0)
			return;
		
		// Index of the image to open first, 0 when the intent carries none; both galleries start
		// there.
		selection = getIntent().getIntExtra("selection", 0);
		gallery = (YouQiuGallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this, imageUrls, "Original"));
		gallery.setSelection(selection);
		gallery.setOnItemSelectedListener(this);
		
		galleryThumb = (YouQiuGallery) findViewById(R.id.gallery_thum);
		galleryThumb.setAdapter(new ImageAdapter(this, imageUrls, "Thumbnail"));
		galleryThumb.setOnItemSelectedListener(this);
		galleryThumb.setSelection(selection);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Fired by either gallery; setting both to the same position keeps the two aligned, so
		// picking thumbnail 3 moves the large view to image 3.
		galleryThumb.setSelection(position);
		gallery.setSelection(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	class ImageAdapter extends BaseAdapter {
		List<String> imageUrls;
		Context context;
		String imageType;
		BitmapManager bitmapManager;

		public ImageAdapter(Context context, List<String> urls, String imageType) {
			this.context = context;
			imageUrls = urls;
			this.imageType = imageType;
			// Each adapter decodes this default bitmap once and hands it to its own BitmapManager.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
			bitmapManager = new BitmapManager(bitmap);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; every call builds a new ImageView.
			ImageView ivTaskImage = new ImageView(context);
			String url = imageUrls.get(position);
			// Swaps the path word so one URL list serves both galleries: for Original, any
			// Thumbnail in the URL becomes Original, and for Thumbnail the reverse; a URL with
			// neither word stays unchanged.
			String replaceFrom = imageType.equals("Original") ? "Thumbnail" : "Original";
			String replaceTo = imageType.equals("Original") ? "Original" : "Thumbnail";
			url = url.replace(replaceFrom, replaceTo);
			// The #Original or #Thumbnail suffix makes the key passed to loadBitmap differ between
			// the two adapters even when the URL itself is the same.
			bitmapManager.loadBitmap(url + "#" + imageType, ivTaskImage);
			ivTaskImage.setAdjustViewBounds(true);
			ivTaskImage.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			return ivTaskImage;
		}
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("任务图片");
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
	}
}
