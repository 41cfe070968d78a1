/*
 * Lists shops as rows whose behaviour depends on the from string given at construction. A row with
 * a positive Id is a real shop that opens a map when tapped. Any other Id gives a catch-all "不限"
 * row with its arrow hidden. When from is bid, buyNow or contract, each row shows a radio button
 * that records AppConfig.selectedShopId, returns the shop's location to the hosting Activity and
 * finishes it; otherwise the shop icon is shown instead.
 */
package com.welnovex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Shop;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.ui.Bid;
import com.welnovex.app.ui.BuyNow;
import com.welnovex.app.ui.ContractTask;

import java.util.List;

public class ShopAdapter extends BaseAdapter {

	private Context context;
	// 店铺列表
	private List<Shop> shops;
	// 店铺行
	private LinearLayout llShop;
	// 店铺名称
	private TextView tvShopName;
	// 店铺地址
	private TextView tvShopAddress;
	// 店铺选择
	private RadioButton rbSelect;
	// 地理标志
	private ImageView icoShop;
	private String from;
	private ImageView ivArraw;

	/**
	 * from values that put rows into selection mode; each one also picks the Activity class put
	 * into the result Intent.
	 */
	private final String FROM_BID = "bid";
	private final String FROM_BUY_NOW = "buyNow";
	private final String FROM_SUPPLIER_INFO = "supplierInfo";
	private final String FROM_CONTRACT = "contract";

	public ShopAdapter(Context context, List<Shop> shops, String from) {
		this.context = context;
		this.shops = shops;
		this.from = from;
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// IDs are list positions, not shop Ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_shop, null);
		llShop = (LinearLayout) view.findViewById(R.id.llShop);
		tvShopName = (TextView) view.findViewById(R.id.tvShopName);
		tvShopAddress = (TextView) view.findViewById(R.id.tvShopAddress);
		rbSelect = (RadioButton) view.findViewById(R.id.rbSelect);
		icoShop = (ImageView) view.findViewById(R.id.icoShop);
		ivArraw = (ImageView) view.findViewById(R.id.ivRightArraw);

		final Shop shop = shops.get(position);

		// An Id above zero marks a real shop. Zero or less is the catch-all entry, which gets no
		// map click.
		if (shop.Id > 0) {
			llShop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转到地图
					UIHelper.showSingleMap(context, shop.MonkeyId, shop.Latitude.doubleValue(), shop.Longitude.doubleValue(), shop.FullAddress, shop.Name);
				}
			});

			// Flagship shops get a bracketed prefix before their name.
			tvShopName.setText((shop.IsFlagship ? "（主店）" : "") + shop.Name);
			tvShopAddress.setText(StringUtils.shortAddress(shop.FullAddress));
		} else {
			tvShopName.setText("不限");
			ivArraw.setVisibility(View.GONE);
		}

		// For any other source the radio button stays hidden and the shop icon is shown instead.
		if (FROM_BID.equals(from) || FROM_BUY_NOW.equals(from) || FROM_CONTRACT.equals(from)) {
			rbSelect.setVisibility(View.VISIBLE);
			// The checked state comes from the global selectedShopId, so only rows whose Id equals
			// it are checked; that includes the catch-all row when the stored value equals its Id.
			rbSelect.setChecked(AppConfig.selectedShopId == shop.Id);
			rbSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Storing the choice globally lets the next build of this list check the same
					// row.
					AppConfig.selectedShopId = shop.Id;
					Intent data = null;
					if (FROM_BID.equals(from)) {
						data = new Intent(context, Bid.class);
					} else if (FROM_BUY_NOW.equals(from)) {
						data = new Intent(context, BuyNow.class);
					} else if (FROM_CONTRACT.equals(from)) {
						data = new Intent(context, ContractTask.class);
					}
					// The catch-all row returns an Intent that has only its target class and no
					// city, area, address or coordinate extras.
					if (shop.Id > 0) {
						data.putExtra("city", shop.City);
						data.putExtra("area", shop.Area);
						data.putExtra("fullAddress", shop.FullAddress);
						data.putExtra("latitude", shop.Latitude.doubleValue());
						data.putExtra("longitude", shop.Longitude.doubleValue());
					}
					((Activity) context).setResult(Activity.RESULT_OK, data);
					((Activity) context).finish();
				}
			});
		} else {
			icoShop.setVisibility(View.VISIBLE);
		}

		// The Shop rides on the row as its tag, so click handlers can read it back.
		view.setTag(shop);

		return view;
	}
}
