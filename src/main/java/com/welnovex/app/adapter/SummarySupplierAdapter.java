/*
 * Renders supplier summaries with avatar, shop name, grade, four certification badges, the newest
 * product and contract titles, joined tags and an address line. The optional sections are made
 * visible only when their data is present. The address comes from the first shop when the supplier
 * has shops; otherwise it comes from ShopAddress together with a distance. Rows are identified by
 * MonkeyId and carry the SummarySupplier as their tag.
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

import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;

import java.util.List;

public class SummarySupplierAdapter extends BaseAdapter {

	private Context context;
	// 供应商集合
	private List<SummarySupplier> suppliers;
	// 图片管理
	private BitmapManager bitmapManager;

	/**
	 * Views and the current supplier of the row being built; every getView reassigns them, so they
	 * hold only the last row.
	 */
	private ImageView ivAvatar;
	private TextView tvShopName;
	private TextView tvGrade;
	private TextView tvTags;
	private ImageView ivDepositPaided;
	private ImageView ivAcceptGold;
	private ImageView ivRealName;
	private ImageView ivEnterprise;
	private TextView tvNewProduct;
	private TextView tvNewContractTask;
	private TextView tvShopAddress;
	private TextView tvDistance;
	private SummarySupplier summarySupplier;
	private ImageView ivMapPin;
	private ImageView ivAddrPin;

	public SummarySupplierAdapter(Context context, List<SummarySupplier> suppliers) {
		this.context = context;
		this.suppliers = suppliers;
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
	}

	@Override
	public int getCount() {
		return suppliers.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs come from MonkeyId rather than a position.
		return suppliers.get(position).MonkeyId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_summary_supplier, null);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		tvShopName = (TextView) view.findViewById(R.id.tvShopName);
		tvTags = (TextView) view.findViewById(R.id.tvTags);
		tvGrade = (TextView) view.findViewById(R.id.tvGrade);
		tvNewProduct = (TextView) view.findViewById(R.id.tvNewProduct);
		tvNewContractTask = (TextView) view.findViewById(R.id.tvNewContractTask);
		tvShopAddress = (TextView) view.findViewById(R.id.tvShopAddress);
		tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		ivMapPin = (ImageView) view.findViewById(R.id.ivMapPin);
		ivAddrPin = (ImageView) view.findViewById(R.id.ivAddrPin);
		ivDepositPaided = (ImageView) view.findViewById(R.id.ivDepositPaided);
		ivAcceptGold = (ImageView) view.findViewById(R.id.ivAcceptGold);
		ivRealName = (ImageView) view.findViewById(R.id.ivRealName);
		ivEnterprise = (ImageView) view.findViewById(R.id.ivEnterprise);

		summarySupplier = suppliers.get(position);

		// Only suppliers with an Avatar48 path start a download; otherwise the layout's image
		// stays.
		if (!StringUtils.isEmpty(summarySupplier.Avatar48)) {
			bitmapManager.loadBitmap("http://www.appsite.example/ImageWareHouse/Content/" + summarySupplier.Avatar48, ivAvatar, true, 3.0f);
		}

		tvShopName.setText(summarySupplier.ShopName);
		// Appending an empty string turns Grade into a String, so setText shows it as text.
		tvGrade.setText(summarySupplier.Grade + "");
		// Each badge follows one boolean. GONE removes a missing badge from the layout, so it
		// takes no space.
		ivDepositPaided.setVisibility(summarySupplier.DepositPaided ? View.VISIBLE : View.GONE);
		ivAcceptGold.setVisibility(summarySupplier.AcceptGold ? View.VISIBLE : View.GONE);
		ivRealName.setVisibility(summarySupplier.RealNameCertification ? View.VISIBLE : View.GONE);
		ivEnterprise.setVisibility(summarySupplier.EnterpriseCertification ? View.VISIBLE : View.GONE);

		// 最新发布的产品
		if (summarySupplier.Products != null && !summarySupplier.Products.isEmpty()) {
			tvNewProduct.setVisibility(View.VISIBLE);
			tvNewProduct.setText("出售：" + summarySupplier.Products.get(0).Title);
		}

		// 最新承接的任务单
		if (summarySupplier.Contracts != null && !summarySupplier.Contracts.isEmpty()) {
			tvNewContractTask.setVisibility(View.VISIBLE);
			tvNewContractTask.setText("承接：" + summarySupplier.Contracts.get(0).Title);
		}

		// 标签
		if (summarySupplier.Tags != null && !summarySupplier.Tags.isEmpty()) {
			tvTags.setVisibility(View.VISIBLE);
			String temp = "";
			// Joins tag names with the ideographic comma and adds none after the last, so tags A,
			// B and C give "A、B、C".
			for (int i = 0; i < summarySupplier.Tags.size(); i++) {
				temp += summarySupplier.Tags.get(i).TagName;
				if (i != summarySupplier.Tags.size() - 1) {
					temp += "、";
				}
			}
			tvTags.setText(temp);
		}

		// 店铺地址
		if (summarySupplier.Shops != null && !summarySupplier.Shops.isEmpty()) {
			ivAddrPin.setVisibility(View.VISIBLE);
			tvShopAddress.setVisibility(View.VISIBLE);
			tvShopAddress.setText(StringUtils.shortAddress(summarySupplier.Shops.get(0).FullAddress));
		} else {
			// Without shops, a non-empty ShopAddress is shown at size 14 together with the
			// distance and the map pin. When both are missing, the address views are left
			// untouched.
			if (!StringUtils.isEmpty(summarySupplier.ShopAddress)) {
				ivAddrPin.setVisibility(View.VISIBLE);
				tvShopAddress.setVisibility(View.VISIBLE);
				tvDistance.setVisibility(View.VISIBLE);
				ivMapPin.setVisibility(View.VISIBLE);
				tvShopAddress.setTextSize(14);
				tvShopAddress.setText(StringUtils.shortAddress(summarySupplier.ShopAddress));
				tvDistance.setText(StringUtils.friendly_distance(summarySupplier.Distance));
			}
		}

		// Click handlers can read the SummarySupplier back from the row's tag.
		view.setTag(this.summarySupplier);

		return view;
	}
}
