/*
 * Shows a four-page swipeable image guide with a row of indicator dots, then marks the guide as
 * seen and optionally opens the home screen. onCreate reads the launch extras, then builds the
 * header, the pager and the dots in that order; the dots come after the pager because one dot is
 * made per image in novicePics. Page changes store currentIndex and highlight the matching dot. On
 * the last page, a tap or a long enough leftward drag starts a timed animation whose listener ends
 * the guide.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class NoviceGuidance extends Activity {
	private LinearLayout llPoints;	// 提示点
	private AppContext appContext;	// 全局Context
	private Intent intent;	// 上一个Activity传来的intent，用于获取数据
	private TextView tvTitle;
	private Button btnBack, btnTopRight;
	private ViewPager viewPager;
	private List<ImageView> novicePics = new ArrayList<ImageView>();
	private boolean showHome;
	private boolean showBackButton; // 是否显示返回按钮(根据Intent传来的showBackButton参数确定)
	private int currentIndex;// 当前提示点
	private int lastX;	// 按下时的x坐标
	/**
	 * Alpha runs from 1 to 1, so the view stays opaque and the animation serves only as a 500 ms
	 * delay before its end callback finishes the guide.
	 */
	private AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);	// 透明动画
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        View view = View.inflate(this, R.layout.novice_guidance, null);
	        setContentView(view);
	        appContext = (AppContext) getApplication();
	        intent = getIntent();
	        // Without extras the guide opens the home screen afterwards and hides the back button.
	        showHome = intent.getBooleanExtra("showHome", true);
	        showBackButton = intent.getBooleanExtra("showBackButton", false);
	        initHeader();	// 初始化头部
	        initViewPager(view);	// 初始化引导页信息
	        initPoints();	// 初始化提示点
	    }

	 	@Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	        // The back key closes the guide only when a back button is allowed; returning false
	        // leaves the key event unconsumed.
	        if(keyCode == KeyEvent.KEYCODE_BACK && showBackButton)
	        	this.finish();
	        return false;
	    }

	 	/**
		    * 初始化ViewPage数据
		    */
	    private void initViewPager(final View view) {
	    	alphaAnimation.setDuration(500);	// 设置动画的持续时间
	    	alphaAnimation.setAnimationListener(new Animation.AnimationListener() {	// 设置动画的监听器
				
				@Override
				public void onAnimationStart(Animation arg0) {
					// The guided flag is set when the animation starts, so it is already recorded
					// before the activity finishes at the animation's end.
					appContext.setGuided();	// 缓存不让显示指导页
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(showHome)
						UIHelper.showHome(NoviceGuidance.this);	// 跳转到首页
					NoviceGuidance.this.finish();
				}
			});
			viewPager = (ViewPager) this.findViewById(R.id.vpNovice);
			// 引导图片资源
			int[] novicePicIds = new int[]{R.drawable.novice_guidance1, R.drawable.novice_guidance2, R.drawable.novice_guidance3,
					R.drawable.novice_guidance4}; 
			// The dots and the adapter count are both taken from this list, so adding an id here
			// adds a page and a dot together.
			for(int i = 0; i < novicePicIds.length; i++){
				ImageView novicePic = new ImageView(this);
				novicePic.setImageResource(novicePicIds[i]);
				novicePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				novicePic.setEnabled(false);
				novicePics.add(novicePic);
			}
			viewPager.setAdapter(new NovicePagerAdapter());	// 设置适配器
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					currentIndex = position;
					setCurPint(currentIndex);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = (int) event.getX();// 记录按下时的X坐标
						break;
					case MotionEvent.ACTION_UP:
						int curX = (int) event.getX();
						// A tap needs the exact same integer X on press and release; even a
						// one-pixel shift does not count.
						if(lastX == curX && currentIndex == novicePics.size() - 1)// 说明此时是轻触屏幕,也就是点击事件
							view.startAnimation(alphaAnimation);	// 开始透明动画
						break;
					// For example, pressing at x=500 on the last page (index 3 of 4) and dragging
					// to x=390 gives 110, which is over 100 and ends the guide.
					case MotionEvent.ACTION_MOVE:
						// 在最后一张图片上向左滑动超过100时,结束引导
						if(lastX - event.getX() > 100 && currentIndex == novicePics.size() - 1)
							view.startAnimation(alphaAnimation);
						break;
					}
					// Returning false lets the ViewPager still receive the gesture and scroll
					// normally.
					return false;
				}
			});
	    }

	    private void initPoints() {
	 		llPoints = (LinearLayout) findViewById(R.id.llPoint);
	 		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	 				LinearLayout.LayoutParams.WRAP_CONTENT,
	 				LinearLayout.LayoutParams.WRAP_CONTENT);
	 		// One params object with 5 dp left and right margins is shared by every dot.
	 		lp.setMargins(UIHelper.dip2px(this, 5), 0, UIHelper.dip2px(this, 5), 0);
	 		for(int i = 0; i < novicePics.size(); i++){
	 			ImageView imageView = new ImageView(this);
	 			imageView.setImageResource(R.drawable.novice_point);
	 			imageView.setLayoutParams(lp);	// 设置图片的左右间距信息
	 			llPoints.addView(imageView);
	 		}
	 		// Starting at 0 matches the pager's first page before any onPageSelected call arrives.
	 		currentIndex = 0;	// 初始状态为第一张图片
	 		setCurPint(currentIndex);
	 	}

	 	/**
		    * 设置当前的提示点
		    * @param index
		    */
		    private void setCurPint(int index) {
	 		// Every dot is disabled, then only the one at index is enabled; index must be below
	 		// the dot count, which holds because there is one dot per page.
	 		for(int i = 0; i < llPoints.getChildCount(); i++)
	 			((ImageView) llPoints.getChildAt(i)).setEnabled(false);
	 		((ImageView) llPoints.getChildAt(index)).setEnabled(true);
	 	}
	    private void initHeader() {
	 		btnBack = (Button) findViewById(R.id.btnBack);
	 		// 是否显示返回按钮
	 		if(showBackButton)
	 			btnBack.setOnClickListener(UIHelper.finish(this));
	 		else
	 			btnBack.setVisibility(View.GONE);
	 		tvTitle = (TextView) findViewById(R.id.tvTitle);
	 		tvTitle.setText("新手指导");
	 		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
	 		btnTopRight.setVisibility(View.GONE);
	 	}
	    
	    /**
	     * Pages are the prebuilt ImageViews; each view is its own key, so isViewFromObject
	     * compares by identity and destroyItem removes the same view that instantiateItem added.
	     */
	    class NovicePagerAdapter extends PagerAdapter{

	 		@Override
	 		public int getCount() {
	 			return novicePics.size();
	 		}

	 		@Override
	 		public boolean isViewFromObject(View view, Object object) {
	 			return view == object;
	 		}

	     	@Override
	 		public Object instantiateItem(View container, int position) {
	 			((ViewPager) container).addView(novicePics.get(position), 0);
	 			return novicePics.get(position);
	 		}

	 		@Override
	 		public void destroyItem(View container, int position, Object object) {
	 			((ViewPager) container).removeView(novicePics.get(position));
	 		}    	
	     }
}
