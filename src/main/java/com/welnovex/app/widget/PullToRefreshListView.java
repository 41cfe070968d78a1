/*
 * A ListView with a hidden header that slides down as the user drags from the top. It runs a state
 * machine with four states: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING. onScroll
 * tracks the first visible item, and onTouchEvent records a start Y at the top and moves between
 * states by drag offset. changeHeaderViewByState sets the header's padding, arrow, spinner and
 * text for each state. Releasing in RELEASE_TO_REFRESH enters REFRESHING and calls the listener,
 * and the header stays open until onRefreshComplete returns it to DONE.
 */
package com.welnovex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.app.R;

/**
 * 下拉刷新列表：列表在顶部时向下拖过头部高度再松开，调用OnRefreshListener.onRefresh；
 * 数据加载完后由页面调用onRefreshComplete收起头部。
 * 页面设置自己的OnScrollListener时须把onScroll/onScrollStateChanged转给本控件。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	// 头部状态
	private final static int DONE = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int RELEASE_TO_REFRESH = 2;
	private final static int REFRESHING = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * Measured once in init; the header's top padding runs from minus this value (hidden) up to 0
	 * (fully shown), and beyond 0 while overpulled.
	 */
	private int headContentHeight;
	/**
	 * Updated by onScroll; a drag can only be recorded while this is 0.
	 */
	private int firstItemIndex;
	// 是否已记下按下的位置
	private boolean isRecored;
	/**
	 * Y where the current gesture was first seen at the top; drag offsets are measured from it.
	 */
	private int startY;
	private int state;
	// 由"松开刷新"回到"下拉刷新"时箭头反转
	private boolean isBack;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Flips the arrow 180 degrees about its center in 100 ms; fillAfter keeps it flipped once
		// the animation ends.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(100);
		reverseAnimation.setFillAfter(true);

		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header has not been laid out yet, so it is measured by hand to learn its natural
		// height.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();

		// 头部初始藏在列表上方
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();

		// Added as a non-selectable header, so it always sits at list position 0.
		addHeaderView(headView, null, false);
		// Replacing this listener freezes firstItemIndex, so pulls would be judged against a stale
		// position.
		setOnScrollListener(this);

		state = DONE;
		// Applies the hidden layout before any touch arrives.
		changeHeaderViewByState();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press below the top records nothing; a later MOVE can still record once the list
			// reaches the top.
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release while REFRESHING leaves the header open, and a release in PULL_TO_REFRESH
			// snaps it back without refreshing.
			if (state != REFRESHING) {
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}
			}
			// Cleared on every release or cancel so that the next gesture records a fresh start.
			isRecored = false;
			isBack = false;
			break;

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Covers drags that began below the top: the start is taken at the first move seen
			// with the first item visible.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				// Example with a 60 px header: a 40 px drag in PULL_TO_REFRESH gives padding -20
				// (partly shown), and a 70 px drag switches to RELEASE_TO_REFRESH with padding 10.
				int offset = tempY - startY;
				if (state == DONE && offset > 0) {
					state = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				// 头部拉出一部分：拉过头部高度即可松开刷新
				if (state == PULL_TO_REFRESH) {
					// Keeps the list pinned at its top while the header is being pulled.
					setSelection(0);
					if (offset >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
						changeHeaderViewByState();
					} else if (offset <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				// 头部完全拉出后又往回推
				} else if (state == RELEASE_TO_REFRESH) {
					setSelection(0);
					if (offset < headContentHeight && offset > 0) {
						state = PULL_TO_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					} else if (offset <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				// 头部随手指下移
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				}
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(event);
	}

	// 按状态更新头部
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// The reverse rotation plays only when coming back from RELEASE_TO_REFRESH; entering
			// from DONE just shows the arrow unrotated.
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding keeps the header fully shown while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 刷新完成：收起头部并显示最近更新时间
	 */
	public void onRefreshComplete(String update) {
		// Changes views, so it must be called on the UI thread.
		lastUpdatedTextView.setText(update);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		// Must be called after every refresh; until then, touches cannot change the state.
		state = DONE;
		changeHeaderViewByState();
	}

	private void onRefresh() {
		// With no listener set, the header still stays in REFRESHING until onRefreshComplete is
		// called.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	// 计算头部高度
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Parent size 0 gives an unspecified width, since only the height is needed here.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed height in the layout params is used exactly; otherwise the header reports its
		// natural height.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
