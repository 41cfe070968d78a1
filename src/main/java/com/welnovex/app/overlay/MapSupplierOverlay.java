/*
 * Shows supplier markers and, on a tap, fills a detail panel owned by the caller with the supplier
 * at the tapped index. Clicking that panel opens the supplier's info screen. poiItems and
 * suppliers are parallel lists matched by position. onTap records the index before delegating,
 * because the base class then calls getPopupView and getLayoutParam, which read that field. The
 * inflated popup view is returned with no content, and all details go into the passed-in views.
 */
package com.welnovex.app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView.LayoutParams;
import com.amap.mapapi.map.PoiOverlay;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class MapSupplierOverlay extends PoiOverlay {
	private Context context;
	private BitmapManager bitmapManager;
	/**
	 * Index of the last tapped marker, written by onTap and read when the popup is built and
	 * placed.
	 */
	private int index;
	private List<PoiItem> poiItems;
	private List<SummarySupplier> suppliers;
	/**
	 * When non-empty, shown instead of every supplier's own name; the shorter constructor passes
	 * null.
	 */
	private String shopName;
	private ImageView ivAvatar;
	private TextView tvShopName;
	private TextView tvShopAddress;
	private ImageView ivDepositPaided;
	private ImageView ivAcceptGold;
	private ImageView ivRealName;
	private ImageView ivEnterprise;
	private LinearLayout llSelectedSupplier;

	public MapSupplierOverlay(final Context context, Drawable defaultMarker,
			List<PoiItem> list, final List<SummarySupplier> suppliers,
			ImageView ivAvatar, TextView tvShopName, TextView tvShopAddress,
			ImageView ivDepositPaided, ImageView ivAcceptGold,
			ImageView ivRealName, ImageView ivEnterprise,
			LinearLayout llSelectedSupplier, String shopName) {
		super(defaultMarker, list);
		this.context = context;
		// The placeholder thumbnail is decoded once per overlay and given to the bitmap loader.
		this.bitmapManager = new BitmapManager(BitmapFactory
				.decodeResource(context.getResources(),
						R.drawable.thumbnail_96_96));
		this.poiItems = list;
		this.suppliers = suppliers;
		this.shopName = shopName;
		this.ivAvatar = ivAvatar;
		this.tvShopName = tvShopName;
		this.tvShopAddress = tvShopAddress;
		this.ivAcceptGold = ivAcceptGold;
		this.ivAvatar = ivAvatar;
		this.ivDepositPaided = ivDepositPaided;
		this.ivEnterprise = ivEnterprise;
		this.ivRealName = ivRealName;
		this.llSelectedSupplier = llSelectedSupplier;
	}

	/**
	 * Variant that keeps each supplier's own shop name.
	 */
	public MapSupplierOverlay(final Context context, Drawable defaultMarker,
			List<PoiItem> list, final List<SummarySupplier> suppliers,
			ImageView ivAvatar, TextView tvShopName, TextView tvShopAddress,
			ImageView ivDepositPaided, ImageView ivAcceptGold,
			ImageView ivRealName, ImageView ivEnterprise,
			LinearLayout llSelectedSupplier) {
		this(context, defaultMarker, list, suppliers, ivAvatar, tvShopName,
				tvShopAddress, ivDepositPaided, ivAcceptGold, ivRealName,
				ivEnterprise, llSelectedSupplier, null);
	}

	@Override
	protected View getPopupView(PoiItem item) {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.map_suppliers_pin, null);
		// Looks the supplier up by the stored tap index, so suppliers must be at least as long as
		// poiItems.
		final SummarySupplier supplier = suppliers.get(index);
		llSelectedSupplier.setVisibility(View.VISIBLE);
		// The listener is replaced on every tap and captures only this tap's supplier.
		llSelectedSupplier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIHelper.showSupplierInfo(context, supplier.MonkeyId);
			}
		});
		// Avatar48 is a relative path appended to the image host's base; an empty value falls back
		// to the placeholder.
		if (!StringUtils.isEmpty(supplier.Avatar48)) {
			bitmapManager.loadBitmap("http://images.example/ImageWareHouse/Content/"
					+ supplier.Avatar48, ivAvatar);
		} else {
			ivAvatar.setImageResource(R.drawable.thumbnail_96_96);
		}
		tvShopName
				.setText(StringUtils.isEmpty(shopName) ? supplier.ShopName
						: shopName);
		tvShopAddress.setVisibility(View.VISIBLE);
		tvShopAddress.setText(StringUtils
				.shortAddress(supplier.ShopAddress));

		// Each badge is GONE rather than invisible when its flag is false, so hidden badges take
		// no space in the panel.
		ivDepositPaided.setVisibility(supplier.DepositPaided ? View.VISIBLE
				: View.GONE);
		ivAcceptGold.setVisibility(supplier.AcceptGold ? View.VISIBLE
				: View.GONE);
		ivRealName.setVisibility(supplier.RealNameCertification ? View.VISIBLE
				: View.GONE);
		ivEnterprise
				.setVisibility(supplier.EnterpriseCertification ? View.VISIBLE
						: View.GONE);
		return popupView;
	}

	@Override
	protected boolean onTap(int index) {
		this.index = index;
		// The index must be saved before the base class builds the popup, which happens inside
		// this call.
		return super.onTap(index);
	}

	@Override
	protected Drawable getPopupBackground() {
		// An empty drawable, so the popup has no visible background frame.
		return new BitmapDrawable();
	}

	@Override
	protected LayoutParams getLayoutParam(int position) {
		// Anchors the popup at the point of the item at the stored index, bottom-centred so it
		// sits above the marker.
		LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, poiItems.get(index).getPoint(), 0,
				0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		return layoutParam;
	}
}
