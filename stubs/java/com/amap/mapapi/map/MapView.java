// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's MapView (no registry serves the SDK): a plain-coloured ViewGroup that
 * keeps a centre, a zoom level and its overlays, places child views at GeoPoints, pans when dragged
 * and hands a tap (a touch that does not move) to its overlays, topmost first. No tiles, no network.
 */
public class MapView extends ViewGroup {
	/** Size assumed while the view is not laid out yet. */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	private GeoPoint center = new GeoPoint(39909230, 116397428);
	private int zoomLevel = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setBuiltInZoomControls(boolean on) {
		// No zoom controls are drawn.
	}

	void moveTo(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	void zoomTo(int zoom) {
		zoomLevel = zoom;
		requestLayout();
		invalidate();
	}

	/** The width the projection uses: the view's, or a default before layout. */
	public int mapWidth() {
		return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
	}

	/** The height the projection uses: the view's, or a default before layout. */
	public int mapHeight() {
		return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				moveTo(projection.fromPixels(Math.round(mapWidth() / 2f - (x - lastX)),
						Math.round(mapHeight() / 2f - (y - lastY))));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint point = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point anchor = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int left = 0, top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// A view with no point is placed by x, y alone.
				anchor.set(0, 0);
				if (lp.point != null) {
					projection.toPixels(lp.point, anchor);
				}
				left = anchor.x + lp.x;
				top = anchor.y + lp.y;
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					left -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					left -= w;
				}
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (vertical == Gravity.CENTER_VERTICAL) {
					top -= h / 2;
				} else if (vertical == Gravity.BOTTOM) {
					top -= h;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/**
	 * Places a child view at a GeoPoint, moved by x, y pixels and aligned to it by alignment (Gravity
	 * bits).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
