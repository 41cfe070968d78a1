/*
 * Builds one product row per entry, showing title, price, service approach text and a title image
 * when the product has one. Each getView inflates a fresh row, writes its views into shared fields
 * and fills them from the product at that position. getItemId exposes the product's Id, so item
 * click handlers get it directly.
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

import com.welnovex.api.sdk.model.Product;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "ListViewProductAdapter";

	private Context context;
	// 商品集合
	private List<Product> products;
	// 图片管理
	private BitmapManager bitmapManager;

	/**
	 * Views of the row being built; every getView call reassigns them before filling them.
	 */
	private TextView tvTitle;
	private TextView tvPrice;
	private TextView tvServiceApproach;
	private ImageView ivProductImage;

	public ProductAdapter(Context context, List<Product> products) {
		this.context = context;
		this.products = products;
		// The default bitmap is decoded once in the constructor and handed to BitmapManager for
		// all rows.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		// The position is returned as the item, so callers get an index rather than a Product.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return products.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_product, null);
		tvTitle = (TextView) view.findViewById(R.id.tvProductTitle);
		tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvServiceApproach = (TextView) view.findViewById(R.id.tvServiceApproach);
		ivProductImage = (ImageView) view.findViewById(R.id.ivProductImage);

		tvTitle.setText(products.get(position).Title);
		// String concatenation yields a String, so the CharSequence overload of setText shows
		// EndPrice as text.
		tvPrice.setText("￥" + products.get(position).EndPrice);
		// The leading full-width comma lets this text read on from the price, as in "￥20 ，"
		// followed by the approach name.
		tvServiceApproach.setText(" ，" + UIHelper.getServiceApproachString(products.get(position).ServiceApproach));

		// A product without a TitlePage path starts no download and keeps the layout's image.
		if (!StringUtils.isEmpty(products.get(position).TitlePage)) {
			bitmapManager.loadBitmap("http://www.appsite.example/ImageWareHouse/Content/" + products.get(position).TitlePage, ivProductImage);
		}

		return view;
	}
}
