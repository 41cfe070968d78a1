/*
 * Provides the app's shared UI helpers, all static, with no state of its own. Most methods build
 * an Intent for one screen and start it. Others return click listeners that do the same on a tap,
 * map grade and service codes to icons or text, convert units, size a ListView, or build the
 * footer bars of the task detail screen for the supplier, owner, bidder or other viewer. Many
 * entry points check the login state on the passed AppContext first and send logged-out users to
 * Login instead. Most skip the launch when the given context already is the target activity. Two
 * of them hand a value to the next screen through static fields on AppConfig rather than through
 * the Intent.
 */
package com.welnovex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Relationship;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.ui.AddEmployerGrade;
import com.welnovex.app.ui.AddMonkeyGrade;
import com.welnovex.app.ui.Bid;
import com.welnovex.app.ui.BidInfo;
import com.welnovex.app.ui.BuyNow;
import com.welnovex.app.ui.Chat;
import com.welnovex.app.ui.ContractTask;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.ImageGallery;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.MapSuppliers;
import com.welnovex.app.ui.MapTasks;
import com.welnovex.app.ui.More;
import com.welnovex.app.ui.MoreChannels;
import com.welnovex.app.ui.NearbySuppliers;
import com.welnovex.app.ui.NearbyTasks;
import com.welnovex.app.ui.NoviceGuidance;
import com.welnovex.app.ui.PostTask;
import com.welnovex.app.ui.ProductInfo;
import com.welnovex.app.ui.ProductInfoDescription;
import com.welnovex.app.ui.ProductInfoGrades;
import com.welnovex.app.ui.RelatedTasks;
import com.welnovex.app.ui.Search;
import com.welnovex.app.ui.SearchResult;
import com.welnovex.app.ui.SelectAddress;
import com.welnovex.app.ui.SetAddress;
import com.welnovex.app.ui.SingleMap;
import com.welnovex.app.ui.SupplierInfo;
import com.welnovex.app.ui.SupplierInfoContractRecords;
import com.welnovex.app.ui.SupplierInfoGrades;
import com.welnovex.app.ui.SupplierInfoProducts;
import com.welnovex.app.ui.SupplierInfoShops;
import com.welnovex.app.ui.TaskInfo;
import com.welnovex.app.ui.TaskInfoBiddings;
import com.welnovex.app.ui.TaskInfoComments;
import com.welnovex.app.ui.UserCenter;
import com.welnovex.app.ui.UserCenterConcerns;
import com.welnovex.app.ui.UserCenterMessages;
import com.welnovex.app.ui.UserCenterOrders;
import com.welnovex.app.ui.UserCenterPosts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The LISTVIEW_DATA_* and LISTVIEW_ACTION_* groups both use the values 1 to 4, so a value only
 * means something together with the group it came from. The GRADE_* values are the ones the grade
 * switches below match. The SERVICE_APPROACH_* values 0 to 3 are the ones getServiceApproachString
 * turns into text.
 */
public class UIHelper {
	/**
	 * listview 中的加载状态
	 */
	/** 加载更多 **/
	public final static int LISTVIEW_DATA_MORE = 0x01;
	/** 加载中 **/
	public final static int LISTVIEW_DATA_LOADING = 0x02;
	/** 加载完毕 **/
	public final static int LISTVIEW_DATA_FULL = 0x03;
	/** 加载到末尾 **/
	public final static int LISTVIEW_DATA_EMPTY = 0x04;
	
	/**
	 * listview 中的动画
	 */
	/** 初始加载 **/
	public final static int LISTVIEW_ACTION_INIT = 0x01;
	/** 刷新数据 **/
	public final static int LISTVIEW_ACTION_REFRESH = 0x02;
	/** 滚动到底部数据 **/
	public final static int LISTVIEW_ACTION_SCROLL = 0x03;
	/** 切换栏目的时候 **/
	public final static int LISTVIEW_ACTION_CHANGE_CATALOG = 0x04;
	
	/**
	 * 评价等级
	 */
	/** 不满意 **/
	public final static int GRADE_BAD = 0x01;
	/** 一般 **/
	public final static int GRADE_NORMAL = 0x02;
	/** 满意 **/
	public final static int GRADE_GOOD = 0x03;
	
	/**
	 * 蛐蛐的服务方式
	 */
	/** 服务方式不限 **/
	public final static int SERVICE_APPROACH_NONE = 0;
	/** 上门服务 **/
	public final static int SERVICE_APPROACH_HOME = 1;
	/** 到店服务 **/
	public final static int SERVICE_APPROACH_TOSHOP = 2;
	/** 远程服务 **/
	public final static int SERVICE_APPROACH_REMOTE = 3;
	
	/**
	 * 显示首页
	 * @param context
	 */
	public static void showHome(Context context) {
		// The launch is skipped when the caller already is Home, so a home entry pressed on the
		// home screen does not stack a second copy; the same instanceof guard appears in most
		// show* methods below.
		if(!(context instanceof Home)) {
			Intent intent = new Intent(context, Home.class);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 显示登陆
	 * @param context
	 */
	public static void showLogin(Context context) {
		// The instanceof guard keeps repeated redirects from inside Login, for example from a
		// login-gated listener, from opening Login on top of itself.
		if(!(context instanceof Login)) {
			Intent intent = new Intent(context, Login.class);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 显示提示信息
	 * @param context
	 * @param msg
	 */
	public static void showMessage(Context context, String msg){
		// The duration is always the short one; the ToastMessage overloads further down do the
		// same, except the one that takes a caller-chosen duration.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 打开拨号界面
	 * @param context
	 * @param phone
	 */
	public static OnClickListener dial(final Context context, final String phone) {
		// The phone value is captured when the listener is created, but the Intent is only built
		// and started when the view is clicked.
		return new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user, so no call permission is needed. The number is appended
				// unchanged after "tel:", so "12345" becomes "tel:12345".
				Intent intent = new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:" + phone));
				context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 拨打电话
	 * @param context
	 * @param phone
	 */
	public static OnClickListener call(final Context context, final String phone) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL places the call straight away, which Android only permits when the
				// app holds the CALL_PHONE permission; without it startActivity throws a
				// SecurityException at click time.
				Intent intent = new Intent(Intent.ACTION_CALL,  Uri.parse("tel:" + phone));
				context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 关闭当前页面
	 * @param activity
	 * @return
	 */
	public static OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The captured activity is closed, not the clicked view's own context, so the
				// listener must be bound to the activity that owns the button.
				activity.finish();
			}
		};
	}
	
	/**
	 * 进入用戶中心
	 * @param context
	 * @return
	 */
	public static OnClickListener showUserCenter(final Context context, final AppContext appContext) {
		// The login check runs inside onClick rather than when the listener is built, so one
		// listener follows a login or logout that happens after it was attached.
		return new View.OnClickListener() {
			public void onClick(View v) {
				//to user center page
				if(appContext.isLogin()) {
					// When the user is logged in and already on UserCenter, the click does
					// nothing; only a logged-out user is redirected.
					if(!(context instanceof UserCenter)) {
				        Intent intent = new Intent(context, UserCenter.class);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 显示我的发布页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static OnClickListener showUserCenterPosts(final Context context, final AppContext appContext) {
		// Same pattern as showUserCenter: check login at click time, then skip if already on
		// UserCenterPosts, otherwise start it.
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(appContext.isLogin()) {
					if(!(context instanceof UserCenterPosts)) {
				        Intent intent = new Intent(context, UserCenterPosts.class);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 显示待我确认页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static OnClickListener showUserCenterOrders(final Context context, final AppContext appContext) {
		// Same login-then-guard pattern, aimed at UserCenterOrders.
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(appContext.isLogin()) {
					if(!(context instanceof UserCenterOrders)) {
				        Intent intent = new Intent(context, UserCenterOrders.class);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 显示我的关注页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static OnClickListener showUserCenterConcerns(final Context context, final AppContext appContext, final int active) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(appContext.isLogin()) {
					if(!(context instanceof UserCenterConcerns)) {
						// The tab to open travels through the static field
						// AppConfig.activeConcerns instead of an Intent extra, so it is written
						// just before startActivity. It is only written when navigation happens,
						// so an already-open UserCenterConcerns keeps the previous value.
						AppConfig.activeConcerns = active;
				        Intent intent = new Intent(context, UserCenterConcerns.class);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 显示我的消息页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static OnClickListener showUserCenterMessages(final Context context, final AppContext appContext, final int active) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(appContext.isLogin()) {
					if(!(context instanceof UserCenterMessages)) {
						// As with concerns, the active tab is handed over through the static
						// AppConfig.activeMessage. It is set only on the path that actually starts
						// the screen.
						AppConfig.activeMessage = active;
				        Intent intent = new Intent(context, UserCenterMessages.class);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 显示聊天页面
	 * @param context
	 * @param appContext
	 */
	public static void showChat(Context context, AppContext appContext, int myId, int myRole, int contactId, int contactRole, String contactName) {
		// Unlike showPostTask, the login check comes before the instanceof guard here, so a
		// logged-out user is sent to Login even when already inside Chat.
		if(appContext.isLogin()) {
			if(!(context instanceof Chat)) {
				Intent intent = new Intent(context, Chat.class);
				// The five extras describe both ends of the conversation. In this file role 1 is
				// always paired with a supplier id and role 0 with a task owner or with the
				// logged-in user contacting a supplier, as the footer builders below show.
				intent.putExtra("myId", myId);
				intent.putExtra("myRole", myRole);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactRole", contactRole);
				intent.putExtra("contactName", contactName);
		        context.startActivity(intent);
			}
		} else {
			//action login
			showLogin(context);
		}
	}
	
	/**
	 * 显示查看联系人任务页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static OnClickListener showRelatedTasks(final Context context, final AppContext appContext, final int myId, final int myRole, final int contactId, final int contactRole, final String contactName) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(appContext.isLogin()) {
					if(!(context instanceof RelatedTasks)) {
						// Carries the same five extras as showChat, taken from the values captured
						// when the listener was created rather than re-read at click time.
						Intent intent = new Intent(context, RelatedTasks.class);
						intent.putExtra("myId", myId);
						intent.putExtra("myRole", myRole);
						intent.putExtra("contactId", contactId);
						intent.putExtra("contactRole", contactRole);
						intent.putExtra("contactName", contactName);
				        context.startActivity(intent);
					}
				} else {
					//action login
					UIHelper.showLogin(context);
				}
			}
		};
	}
	
	/**
	 * 设置筛选栏中选中的按钮
	 * @param context
	 */
	public static void setActiveFilterBtn(Context context, Button btn1, Button btn2, Button btn3, Button btn4, Button btnActive) {
		// Every passed button is first reset to the normal background and gray text, then
		// btnActive gets the pressed background and white text. Because the active calls come
		// after the resets, btnActive may be one of btn1 to btn4 and still ends up highlighted:
		// with btnActive == btn2, btn2 turns gray and then white.
		btn1.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn2.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn3.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn4.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btnActive.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_p));
		btn1.setTextColor(context.getResources().getColor(R.color.gray));
		btn2.setTextColor(context.getResources().getColor(R.color.gray));
		btn3.setTextColor(context.getResources().getColor(R.color.gray));
		btn4.setTextColor(context.getResources().getColor(R.color.gray));
		btnActive.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	/**
	 * 设置筛选栏中选中的按钮
	 * @param context
	 */
	public static void setActiveFilterBtn(Context context, Button btn1, Button btn2, Button btn3, Button btnActive) {
		// Same three-step order as the four-button version, for a bar of three other buttons plus
		// the active one.
		btn1.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn2.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn3.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btnActive.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_p));
		btn1.setTextColor(context.getResources().getColor(R.color.gray));
		btn2.setTextColor(context.getResources().getColor(R.color.gray));
		btn3.setTextColor(context.getResources().getColor(R.color.gray));
		btnActive.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	/**
	 * 设置筛选栏中选中的按钮
	 * @param context
	 */
	public static void setActiveFilterBtn(Context context, Button btn1, Button btn2, Button btnActive) {
		// Two-button variant; the active button's colours are again applied last so that they win
		// over the reset.
		btn1.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btn2.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_n));
		btnActive.setBackgroundColor(context.getResources().getColor(R.color.filter_bar_bg_p));
		btn1.setTextColor(context.getResources().getColor(R.color.gray));
		btn2.setTextColor(context.getResources().getColor(R.color.gray));
		btnActive.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	/**
	 * 显示搜索页面
	 * @param context
	 */
	public static void showSearch(Context context) {
		// Opens Search with all six filter extras null.
		showSearch(context, null, null, null, null, null, null);
	}
	
	/**
	 * 显示搜索页面
	 * @param context
	 */
	public static void showSearch(Context context, String channelFilterbarText, String districtFilterbarText, String channelUrlName, String tagUrlName, String districtUrlName, String landmarkUrlName) {
	        // There is no instanceof guard, so a new Search screen starts even from Search itself.
	        // All six extras are put even when null.
	        Intent intent = new Intent(context, Search.class);
	        intent.putExtra("channelFilterbarText", channelFilterbarText);
	        intent.putExtra("districtFilterbarText", districtFilterbarText);
	        intent.putExtra("channelUrlName", channelUrlName);
	        intent.putExtra("tagUrlName", tagUrlName);
	        intent.putExtra("districtUrlName", districtUrlName);
	        intent.putExtra("landmarkUrlName", landmarkUrlName);
	        context.startActivity(intent);
	}
	
	/**
	 * 显示搜索结果页面
	 * @param context
	 */
	public static void showSearchResult(Context context) {
		// Delegates with both channel values null, ending in the full overload with no keyword and
		// isSearch false.
		showSearchResult(context, null, null);
	}
	
	/**
	 * 显示搜索结果页面
	 * @param context
	 * @param channelUrlName
	 * @param channelName
	 */
	public static void showSearchResult(Context context, String channelUrlName, String channelName) {
		// The argument order shifts here: channelName fills the channelFilterbarText slot and
		// channelUrlName the channelUrlName slot. For example, ("repair", "Repair") gives
		// channelUrlName "repair" and display text "Repair". isSearch is false, which the full
		// overload documents as a list filter.
		showSearchResult(context, channelName, null, channelUrlName, null, null, null, null, false);
	}
	
	/**
	 * 按关键字显示搜索结果页面
	 * @param context
	 */
	public static void showSearchResult(Context context, String keyWord, boolean isSearch) {
		// The keyword path leaves every filter null and passes the caller's isSearch flag through.
		showSearchResult(context, null, null, null, null, null, null, keyWord, isSearch);
	}
	
	/**
	 * 显示搜索结果页面
	 * @param context
	 * @param channelFilterbarText
	 * @param districtFilterbarText
	 * @param channelUrlName
	 * @param tagUrlName
	 * @param districtUrlName
	 * @param landmarkUrlName
	 * @param isSearch true:search false:list filter
	 */
	public static void showSearchResult(Context context, String channelFilterbarText, String districtFilterbarText, String channelUrlName, String tagUrlName, String districtUrlName, String landmarkUrlName, String keyword, boolean isSearch) {
		// Already being on SearchResult suppresses the launch, even when different filters are
		// passed.
		if(!(context instanceof SearchResult)) {
	        Intent intent = new Intent(context, SearchResult.class);
	        // tagUrlName wins over channelUrlName. When both are non-empty, only tagUrlName is
	        // put, so tag "a" with channel "b" gives just tagUrlName = "a". The channel is used
	        // only when StringUtils reports the tag as empty.
	        if(!StringUtils.isEmpty(tagUrlName)) {
	        	intent.putExtra("tagUrlName", tagUrlName);
	        } else if(!StringUtils.isEmpty(channelUrlName)) {
	        	intent.putExtra("channelUrlName", channelUrlName);
	        }
	        // The display texts are put unconditionally, null included, unlike the url names
	        // around them.
	        intent.putExtra("channelFilterbarText", channelFilterbarText);
	        // The same precedence applies to location: landmarkUrlName is put when non-empty, and
	        // districtUrlName is only the fallback.
	        if(!StringUtils.isEmpty(landmarkUrlName)) {
	        	intent.putExtra("landmarkUrlName", landmarkUrlName);
	        } else if(!StringUtils.isEmpty(districtUrlName)){
	        	intent.putExtra("districtUrlName", districtUrlName);
	        }
	        intent.putExtra("districtFilterbarText", districtFilterbarText);
	        // The keyword extra is left out entirely when empty, so the receiver sees a missing
	        // extra rather than an empty string.
	        if(!StringUtils.isEmpty(keyword)) {
	        	intent.putExtra("keyword", keyword);
	        }
	        // isSearch is always put, so the receiver gets an explicit true or false on every
	        // path.
	        intent.putExtra("isSearch", isSearch);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示所有频道
	 * @param context
	 */
	public static void showMoreChannels(Context context) {
		// Same-screen guard; MoreChannels takes no extras.
		if(!(context instanceof MoreChannels)) {
	        Intent intent = new Intent(context, MoreChannels.class);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示更多页面
	 * @param context
	 */
	public static void showMore(Context context) {
		// Same-screen guard; More takes no extras.
		if(!(context instanceof More)) {
	        Intent intent = new Intent(context, More.class);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示新手指南
	 * @param context
	 */
	public static void showNoviceGuidance(Context context, boolean showHome, boolean showBackButton) {
		// Both flags go through unchanged as boolean extras, and the guard stops a second guide
		// from opening over the first.
		if(!(context instanceof NoviceGuidance)) {
	        Intent intent = new Intent(context, NoviceGuidance.class);
	        intent.putExtra("showHome", showHome);
	        intent.putExtra("showBackButton", showBackButton);
	        context.startActivity(intent);
		}
	}
	
	public static void showPostTask(final Context context, final AppContext appContext) {
		// The plainest entry point: product 0 and no title or task, with the login decision left
		// to the full overload.
		showPostTask(context, appContext, 0, null, null);
	}
	
	public static void showPostTask(final Context context, final AppContext appContext, String title) {
		// Only a title is carried; productId is 0 and task is null.
		showPostTask(context, appContext, 0, title, null);
	}
	
	public static void showPostTask(final Context context, final AppContext appContext, int productId, Task task) {
		// Product and task are passed with a null title.
		showPostTask(context, appContext, productId, null, task);
	}
	
	public static void showPostTask(final Context context, final AppContext appContext, Task task) {
		// The title comes from task.Title, so task must not be null here.
		// getTaskInfoOperatebarByOwner passes the task being edited, and
		// getTaskInfoOperatebarByOther passes a partial copy.
		showPostTask(context, appContext, 0, task.Title, task);
	}
	
	/**
	 * 显示发布任务页面
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static void showPostTask(final Context context, final AppContext appContext, int productId, String title, Task task) {
		// The instanceof check runs first, so from inside PostTask nothing happens whether logged
		// in or not; only elsewhere is a logged-out user sent to Login.
		if(!(context instanceof PostTask)) {
			if(appContext.isLogin()) {
		        Intent intent = new Intent(context, PostTask.class);
		        // The overloads above pass 0 when no product is given. The title and task are put
		        // even when null.
		        intent.putExtra("productId", productId);
		        intent.putExtra("title", title);
		        intent.putExtra("task", task);
		        context.startActivity(intent);
			} else {
				//action login
				UIHelper.showLogin(context);
			}
		}
	}
	
	/**
	 * 显示附近任务页面
	 * @param context
	 */
	public static void showNearbyTasks(Context context) {
		if(!(context instanceof NearbyTasks)) {
	        Intent intent = new Intent(context, NearbyTasks.class);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示附近商家页面
	 * @param context
	 */
	public static void showNearbySuppliers(Context context) {
		if(!(context instanceof NearbySuppliers)) {
	        Intent intent = new Intent(context, NearbySuppliers.class);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示商家详情页面
	 * @param context
	 * @param monkeyId
	 */
	public static void showSupplierInfo(Context context, int monkeyId) {
		// Delegates with a null shop name and address and coordinates 0, 0.
		showSupplierInfo(context, monkeyId, null, null, 0, 0);
	}
	
	/**
	 * 显示商家详情页面
	 * @param context
	 * @param monkeyId
	 */
	public static void showSupplierInfo(Context context, int monkeyId, String shopName, String shopAddress, double lat, double lng) {
		// Every value is put whether or not it was supplied, so the receiver always finds all five
		// keys.
		if(!(context instanceof SupplierInfo)) {
	        Intent intent = new Intent(context, SupplierInfo.class);
	        intent.putExtra("monkeyId", monkeyId);
	        intent.putExtra("shopName", shopName);
	        intent.putExtra("shopAddress", shopAddress);
	        intent.putExtra("lat", lat);
	        intent.putExtra("lng", lng);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示商家合同记录
	 * @param context
	 * @param monkeyId
	 */
	public static OnClickListener showContractRecords(final Context context, final int monkeyId, final SummarySupplier supplier) {
		// The returned listener has no instanceof guard and no login check, so each click starts a
		// new SupplierInfoContractRecords.
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, SupplierInfoContractRecords.class);
				intent.putExtra("monkeyId", monkeyId);
				intent.putExtra("supplier", supplier);
		        context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 显示商家评价列表
	 * @param context
	 * @param monkeyId
	 */
	public static OnClickListener showEmployerGrades(final Context context, final int monkeyId, final SummarySupplier supplier) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Like the contract-records listener: the captured id and supplier are put on each
				// click with no guard.
				Intent intent = new Intent(context, SupplierInfoGrades.class);
				intent.putExtra("monkeyId", monkeyId);
				intent.putExtra("supplier", supplier);
			    context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 显示商家分店列表
	 * @param context
	 * @param monkeyId
	 */
	public static void showShops(Context context, int monkeyId) {
		// Delegates with a null supplier and a null from.
		showShops(context, monkeyId, null, null);
	}
	
	/**
	 * 显示商家分店列表
	 * @param context
	 * @param monkeyId
	 */
	public static void showShops(Context context, int monkeyId, SummarySupplier supplier, String from) {
		// There is no guard here, so each call opens another SupplierInfoShops.
		Intent intent = new Intent(context, SupplierInfoShops.class);
		intent.putExtra("monkeyId", monkeyId);
		intent.putExtra("supplier", supplier);
		intent.putExtra("from", from);
	    context.startActivity(intent);
	}
	
	/**
	 * 显示商家产品列表
	 * @param context
	 * @param monkeyId
	 */
	public static OnClickListener showProducts(final Context context, final int monkeyId, final SummarySupplier supplier) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Starts SupplierInfoProducts on each click with the captured id and supplier; no
				// same-screen guard.
				Intent intent = new Intent(context, SupplierInfoProducts.class);
				intent.putExtra("monkeyId", monkeyId);
				intent.putExtra("supplier", supplier);
			    context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 显示附近商家地图页面
	 * @param context
	 */
	public static void showMapSuppliers(Context context) {
		// Chains through the address overload, ending with null address and coordinates 0, 0.
		showMapSuppliers(context, null);
	}
	
	/**
	 * 显示附近商家地图页面
	 * @param context
	 */
	public static void showMapSuppliers(Context context, String address) {
		// Fills in coordinates 0, 0 when only an address is known.
		showMapSuppliers(context, address, 0, 0);
	}
	
	/**
	 * 显示附近商家地图页面
	 * @param context
	 */
	public static void showMapSuppliers(Context context, String address, double lat, double lng) {
		// The three values are always put, including null address or zero coordinates.
		if(!(context instanceof MapSuppliers)) {
	        Intent intent = new Intent(context, MapSuppliers.class);
	        intent.putExtra("address", address);
	        intent.putExtra("lat", lat);
	        intent.putExtra("lng", lng);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示附近任务地图页面
	 * @param context
	 */
	public static void showMapTasks(Context context) {
		// Same defaulting chain as the supplier map, here for MapTasks.
		showMapTasks(context, null);
	}
	
	/**
	 * 显示附近任务地图页面
	 * @param context
	 */
	public static void showMapTasks(Context context, String address) {
		// Adds coordinates 0, 0 to the given address.
		showMapTasks(context, address, 0, 0);
	}
	
	/**
	 * 显示附近任务地图页面
	 * @param context
	 */
	public static void showMapTasks(Context context, String address, double lat, double lng) {
		// Same guard and extras as showMapSuppliers, aimed at MapTasks.
		if(!(context instanceof MapTasks)) {
	        Intent intent = new Intent(context, MapTasks.class);
	        intent.putExtra("address", address);
	        intent.putExtra("lat", lat);
	        intent.putExtra("lng", lng);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示设置地址
	 * @param context
	 * @return
	 */
	public static OnClickListener showSetAddress(final Context context) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The guard is checked at click time against the context captured when the
				// listener was made.
				if(!(context instanceof SetAddress)) {
			        Intent intent = new Intent(context, SetAddress.class);
			        context.startActivity(intent);
				}
			}
		};
	}
	
	/**
	 * 显示选择地址
	 * @param context
	 * @return
	 */
	public static OnClickListener showSelectAddress(final Context context, final String from) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(!(context instanceof SelectAddress)) {
			        Intent intent = new Intent(context, SelectAddress.class);
			        // from is lower-cased before being put, so it must not be null when the view
			        // is clicked; "Task" arrives as "task".
			        intent.putExtra("from", from.toLowerCase());
			        context.startActivity(intent);
				}
			}
		};
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	public static void showSingleMap(Context context, SummarySupplier supplier, double lat, double lng, String address, String shopName) {
		// The supplier-object variant passes monkeyId 0.
		showSingleMap(context, supplier, 0, lat, lng, address, shopName);
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	public static void showSingleMap(Context context, int monkeyId, double lat, double lng, String address, String shopName) {
		// The id variant passes supplier null, so each public overload supplies only one way of
		// identifying the supplier.
		showSingleMap(context, null, monkeyId, lat, lng, address, shopName);
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	private static void showSingleMap(Context context, SummarySupplier supplier, int monkeyId, double lat, double lng, String address, String shopName) {
		if(!(context instanceof SingleMap)) {
	        Intent intent = new Intent(context, SingleMap.class);
	        // The fixed "from" value "supplier" tells SingleMap which set of extras applies; the
	        // task path below writes "task" instead.
	        intent.putExtra("from", "supplier");
	        intent.putExtra("monkeyId", monkeyId);
	        intent.putExtra("supplier", supplier);
	        intent.putExtra("lat", lat);
	        intent.putExtra("lng", lng);
	        intent.putExtra("address", address);
	        intent.putExtra("shopName", shopName);
	        context.startActivity(intent);
		}
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	public static void showSingleMap(Context context, Task task) {
		// The task-object variant passes taskId 0.
		showSingleMap(context, task, 0);
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	public static void showSingleMap(Context context, int taskId) {
		// The id variant passes a null task.
		showSingleMap(context, null, taskId);
	}
	
	/**
	 * 显示地图单点页面
	 * @param context
	 * @return
	 */
	private static void showSingleMap(Context context, Task task, int taskId) {
		if(!(context instanceof SingleMap)) {
	        Intent intent = new Intent(context, SingleMap.class);
	        // "task" marks this launch as a task point, paired with the taskId and task extras
	        // below.
	        intent.putExtra("from", "task");
	        intent.putExtra("taskId", taskId);
	        intent.putExtra("task", task);
	        context.startActivity(intent);
		}
	}
	
    /**
     * 退出程序
     * @param cont
     */
    public static void Exit(final Context cont) {
    	// Nothing happens until builder.show() at the end and the user presses a button; the
    	// dialog title asks for confirmation of logout.
    	final AlertDialog.Builder builder = new AlertDialog.Builder(cont);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setTitle(R.string.app_menu_surelogout);
    	builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// The dialog is dismissed first, then System.exit(0) ends the whole process, so no
    			// activity lifecycle callbacks should be relied on after this point.
    			dialog.dismiss();
    			try {
                    System.exit(0);

    			} catch (Exception e) {
    					e.printStackTrace();
    			}
    		}
    	});
    	// The negative button only closes the dialog and leaves the app running.
    	builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	builder.show();
    }
    
    public static void ToastMessage(Context cont, int msg) {
            // This calls the resource-id overload of makeText, so msg is a string resource id and
            // not a number to display.
            Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }
    
    public static void ToastMessage(Context cont, String msg) {
    	Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context cont, String msg, int time) {
            // time goes straight to makeText, so it is expected to be Toast.LENGTH_SHORT or
            // Toast.LENGTH_LONG.
            Toast.makeText(cont, msg, time).show();
    }
	
	public static void showProductDescription(Context context, int productId, String productDcrp, String productTitle, Task task) {
		// The guard and all four extras apply; task may be null and is put anyway.
		if(!(context instanceof ProductInfoDescription)) {
			Intent intent = new Intent(context, ProductInfoDescription.class);
			intent.putExtra("productId", productId);
			intent.putExtra("productDcrp", productDcrp);
			intent.putExtra("productTitle", productTitle);
			intent.putExtra("task", task);
	        context.startActivity(intent);
		}
	}
	
	public static void showProductInfo(Context context, int productId) {
		// The id-only launch; the overload below also carries the supplier.
		if(!(context instanceof ProductInfo)) {
			Intent intent = new Intent(context, ProductInfo.class);
			intent.putExtra("productId", productId);
	        context.startActivity(intent);
		}
	}
	
	public static void showProductInfo(Context context, int productId, SummarySupplier supplier) {
		// Same guard as the id-only version, adding the supplier so ProductInfo receives it as an
		// extra.
		if(!(context instanceof ProductInfo)) {
			Intent intent = new Intent(context, ProductInfo.class);
			intent.putExtra("productId", productId);
			intent.putExtra("supplier", supplier);
	        context.startActivity(intent);
		}
	}
	
	public static void showProductInfoGrades(Context context, int productId) {
		// There is no guard here, so each call opens another ProductInfoGrades.
		Intent intent = new Intent(context, ProductInfoGrades.class);
		intent.putExtra("productId", productId);
        context.startActivity(intent);
	}
	
	/**
	 * 显示查看留言页面
	 * @param context
	 * @param id
	 */
	public static void showComments(Context context, int id) {
		Intent intent = new Intent(context, TaskInfoComments.class);
		// The id is stored under the key "taskId"; there is no guard and no login check.
		intent.putExtra("taskId", id);
	    context.startActivity(intent);
	}
	
	/**
	 * 显示任务投标列表页面
	 * @param context
	 * @param task
	 */
	public static void showBiddings(Context context, Task task) {
		// Passes the whole task as an extra rather than just its id.
		if(!(context instanceof TaskInfoBiddings)) {
			Intent intent = new Intent(context, TaskInfoBiddings.class);
			intent.putExtra("task", task);
            context.startActivity(intent);
		}
	}
	
	/**
	 * 显示任务投标页面/修改投标页面
	 * @param context
	 * @param task
	 * @param relationship
	 */
	public static void showBid(Context context, AppContext appContext, Task task, Relationship relationship) {
		// The instanceof check comes before login, matching showPostTask.
		// getTaskInfoOperatebarByOther passes an empty Relationship for a new bid, and the bidder
		// footer passes the existing one for editing.
		if(!(context instanceof Bid)) {
			if(appContext.isLogin()) {
				Intent intent = new Intent(context, Bid.class);
				intent.putExtra("relationship", relationship);
				intent.putExtra("task", task);
				context.startActivity(intent);
			} else {
				showLogin(context);
			}
		}
	}
	
	/**
	 * 显示修改投标页面：the bid's values are copied into a Relationship so the bid screen opens
	 * prefilled for editing.
	 * @param context
	 * @param task
	 * @param bidding
	 */
	public static void showBid(Context context, AppContext appContext, Task task, Bidding bidding) {
		// bidding must not be null. Only the fields copied below are set; everything else in the
		// Relationship keeps the values a new Relationship has.
		Relationship relationship = new Relationship();
		// BidId carries the existing bid's Id, the same field the bidder footer uses when
		// cancelling a bid.
		relationship.BidId = bidding.Id;
		
		relationship.BidAmount = bidding.Amount;
		relationship.ServiceApproach = bidding.ServiceApproach;
		relationship.RealSettlement = bidding.RealSettlement;
		relationship.Description = bidding.Description;
		relationship.FullAddress = bidding.FullAddress;
		relationship.City = bidding.City;
		relationship.Area = bidding.Area;
		relationship.Latitude = bidding.Latitude;
		relationship.Longitude = bidding.Longitude;
		
		// Routing through the Relationship overload applies the same guard and login check.
		showBid(context, appContext, task, relationship);
	}
	
	/**
	 * 显示即买即修页面
	 * @param context
	 * @param productId
	 * @param productTitle
	 * @param serviceApproach
	 * @param endPrice
	 * @param shopName
	 * @param monkeyId
	 */
	public static void showBuyNow(Context context, AppContext appContext, int productId, String productTitle, int serviceApproach, int endPrice, String shopName, int monkeyId) {
		// Launched only when not already on BuyNow and logged in; otherwise Login opens. endPrice
		// and serviceApproach travel as ints.
		if(!(context instanceof BuyNow)) {
			if(appContext.isLogin()) {
				Intent intent = new Intent(context, BuyNow.class);
				intent.putExtra("productId", productId);
				intent.putExtra("productTitle", productTitle);
				intent.putExtra("serviceApproach", serviceApproach);
				intent.putExtra("endPrice", endPrice);
				intent.putExtra("shopName", shopName);
				intent.putExtra("monkeyId", monkeyId);
				context.startActivity(intent);
			} else {
				showLogin(context);
			}
		}
	}
	
	/**
	 * 显示详细投标页面
	 * @param context
	 * @param bidding
	 * @param task
	 * @param isTaskOwner 是自己的任务
	 */
	public static void showBidInfo(Context context, Bidding bidding, Task task, boolean isTaskOwner) {
		if(!(context instanceof BidInfo)) {
			// isTaskOwner is passed as given, so the caller decides which view of the bid is
			// shown.
			Intent intent = new Intent(context, BidInfo.class);
			intent.putExtra("bidding", bidding);
			intent.putExtra("task", task);
			intent.putExtra("isTaskOwner", isTaskOwner);
            context.startActivity(intent);
		}
	}
	
	/**
	 * 显示订合同页面
	 * @param context
	 * @param bidding
	 * @param taskTitle
	 * @param taskId
	 */
	public static void showContractTask(Context context, Bidding bidding, String taskTitle, int taskId) {
		if(!(context instanceof ContractTask)) {
			// Bidding, title and task id are all put without checks.
			Intent intent = new Intent(context, ContractTask.class);
			intent.putExtra("bidding", bidding);
			intent.putExtra("taskTitle", taskTitle);
			intent.putExtra("taskId", taskId);
            context.startActivity(intent);
		}
	}
	
	/**
	 * 获取雇主评价图标
	 * @param grade
	 * @return
	 */
	public static int getEmployerGradeIcoId(int grade) {
		int resId;
		// The cases are the GRADE_* values; any other value, including 0, falls to the generic
		// thumbnail instead of a grade icon.
		switch(grade) {
		case GRADE_BAD:
			resId = R.drawable.ico_egrade_bad;
			break;
		case GRADE_NORMAL:
			resId = R.drawable.ico_egrade_normal;
			break;
		case GRADE_GOOD:
			resId = R.drawable.ico_egrade_good;
			break;
		default:
			resId = R.drawable.thumbnail_96_96;
			break;
		}
		return resId;
	}
	
	/**
	 * 显示评价界面
	 * @param context
	 * @param taskId
	 * @return
	 */
	public static OnClickListener showAddEGrade(final Context context, final int taskId) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Starts AddEmployerGrade on every click, with no guard or login check.
				Intent intent = new Intent(context, AddEmployerGrade.class);
				intent.putExtra("taskId", taskId);
		        context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 获取雇主评价等级文字
	 * @param grade
	 * @return
	 */
	public static String getEmployerGradeLevel(int grade) {
		// Unknown grades return an empty string rather than null, so the result can be set on a
		// TextView directly.
		String text = "";
		switch(grade) {
		case GRADE_BAD:
			text = "不满意";
			break;
		case GRADE_NORMAL:
			text = "一般";
			break;
		case GRADE_GOOD:
			text = "满意";
			break;
		}
		return text;
	}
	
	/**
	 * 显示商家评价
	 * @param speed
	 * @param attitude
	 * @param quality
	 * @param context
	 * @return
	 */
	public static String getEmployerStar(int speed, int attitude, int quality, Context context) {
		// A score of 0 or less is shown as "-". For example, speed 4, attitude 0 and quality 5 become
		// "4分", "-", "5分".
		return context.getString(R.string.employer_grade_stars,
				speed>0?speed+"分":"-",
				attitude>0?attitude+"分":"-",
				quality>0?quality+"分":"-");
	}
	
	/**
	 * 获取蛐蛐评价图标
	 * @param grade
	 * @return
	 */
	public static int getMonkeyGradeIcoId(int grade) {
		int resId;
		// Same mapping with the monkey-side icons and the same thumbnail fallback for unknown
		// values.
		switch(grade) {
		case GRADE_BAD:
			resId = R.drawable.ico_mgrade_bad;
			break;
		case GRADE_NORMAL:
			resId = R.drawable.ico_mgrade_normal;
			break;
		case GRADE_GOOD:
			resId = R.drawable.ico_mgrade_good;
			break;
		default:
			resId = R.drawable.thumbnail_96_96;
			break;
		}
		return resId;
	}
	
	/**
	 * 显示评价界面
	 * @param context
	 * @param taskId
	 * @return
	 */
	public static OnClickListener showAddMGrade(final Context context, final int taskId) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Monkey-side counterpart of showAddEGrade; starts AddMonkeyGrade unguarded.
				Intent intent = new Intent(context, AddMonkeyGrade.class);
				intent.putExtra("taskId", taskId);
		        context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 显示蛐蛐评价等级
	 * @param grade
	 * @return
	 */
	public static String getMonkeyGradeLevel(int grade) {
		// The same three grade values give different labels here than in getEmployerGradeLevel;
		// other values give "".
		String text = "";
		switch(grade) {
		case GRADE_BAD:
			text = "差评";
			break;
		case GRADE_NORMAL:
			text = "中评";
			break;
		case GRADE_GOOD:
			text = "好评";
			break;
		}
		return text;
	}
	
	/**
	 * 显示蛐蛐评价
	 * @param paymentTimely
	 * @param cooperationHappy
	 * @param context
	 * @return
	 */
	public static CharSequence getMonkeyStar(int paymentTimely, int cooperationHappy, Context context) {
		// Same "-" rule as getEmployerStar, with two slots: scores 5 and 0 become "5分" and "-".
		return context.getString(R.string.monkey_grade_stars,
				paymentTimely>0?paymentTimely+"分":"-",
				cooperationHappy>0?cooperationHappy+"分":"-");
	}
	
	/**
	 * 显示任务详细信息界面
	 * @param context
	 * @param taskId
	 */
	public static void showTaskInfo(Context context, int taskId) {
		if(!(context instanceof TaskInfo)) {
			// The guard prevents a second TaskInfo from opening on top of an existing one.
			Intent intent = new Intent(context, TaskInfo.class);
			intent.putExtra("taskId", taskId);
            context.startActivity(intent);
		}
	}
	
	/**
	 * 获取蛐蛐服务方式
	 * @param serviceApproach
	 * @return
	 */
	public static String getServiceApproachString(int serviceApproach) {
		String ret = "";
		// The cases are SERVICE_APPROACH_NONE to REMOTE, values 0 to 3. For example, 2 gives
		// "到店服务"; any other value gives "".
		switch(serviceApproach) {
		case SERVICE_APPROACH_NONE:
			ret = "服务方式不限";
			break;
		case SERVICE_APPROACH_HOME:
			ret = "上门服务";
			break;
		case SERVICE_APPROACH_TOSHOP:
			ret = "到店服务";
			break;
		case SERVICE_APPROACH_REMOTE:
			ret = "远程服务";
			break;
		}
		return ret;
	}
	
	/**
	 * dip to px
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue){ 
	    // densityDpi divided by DisplayMetrics.DENSITY_DEFAULT (160) is the scale factor, so 10
	    // dip on a 240 dpi screen gives 10 * 240 / 160 = 15 px.
	    final int scale = context.getResources().getDisplayMetrics().densityDpi;
	    // The int cast truncates rather than rounds: 10.5 dip at 240 dpi gives 15.75 and becomes
	    // 15.
	    return (int) (dipValue * scale / DisplayMetrics.DENSITY_DEFAULT); 
	}
	
	/**
	 * 获取进度对话框
	 * @param context
	 */
	public static ProgressDialog getProgressDialog(Context context, int style, boolean cancelable, boolean indeterminate, String message) {
        // The dialog is only created and configured here; the caller must show it and dismiss it.
        ProgressDialog progDialog = new ProgressDialog(context);
        progDialog.setProgressStyle(style);
        progDialog.setIndeterminate(indeterminate);
        progDialog.setCancelable(cancelable);
		progDialog.setMessage(message);
		return progDialog;
	}
	
	/**
	 * 査看大图
	 * @param context
	 * @param imageUrls
	 * @param selection
	 * @return
	 */
	public static OnClickListener showImageGallery(final Context context, final List<String> imageUrls, final int selection) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ImageGallery.class); 
				intent.putExtra("selection", selection);
				// The list is cast to ArrayList because putStringArrayListExtra requires that
				// type. Any other List implementation fails with ClassCastException when the view
				// is clicked, not when the listener is created.
				intent.putStringArrayListExtra("imageUrls", (ArrayList<String>)imageUrls);
				context.startActivity(intent);
			}
		};
	}
	
	/**
	 * 根据子项的个数动态改变listview的长度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
        // 获取ListView对应的Adapter 
        ListAdapter listAdapter = listView.getAdapter();  
        // Without an adapter the height is left as it was.
        if (listAdapter == null) { 
            return; 
        } 
 
        int totalHeight = 0; 
        int len = listAdapter.getCount();
        // Every row is created fresh via getView with no convertView, so all rows are inflated at
        // once and the cost grows with the item count.
        for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目 
            View listItem = listAdapter.getView(i, null, listView); 
            // measure(0, 0) passes size 0 with mode UNSPECIFIED, so each row reports the height it
            // wants without any parent constraint.
            listItem.measure(0, 0); // 计算子项View 的宽高 
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度 
        } 
 
        // The ListView must already have layout params, for example from being inflated inside a
        // parent, because params.height is assigned directly.
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        // One divider is counted between each pair of rows, so n rows add n - 1 dividers, and
        // Math.max keeps an empty adapter from subtracting one. Three 40 px rows with a 2 px
        // divider give 120 + 2 * 2 = 124; an empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度 
        // params.height最后得到整个ListView完整显示需要的高度 
        listView.setLayoutParams(params); 
	} 
	
	/**
	 * 初始化供商信息
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static View initSupplierInfoOprBar(final Context context, final AppContext appContext, final int monkeyId, final String supplierName, String cellphone) {
		// Inflating with a null root drops the root's layout_* attributes, which is why
		// fill-width, wrap-height params are set explicitly before returning.
		View contentView = LayoutInflater.from(context).inflate(R.layout.supplier_info_operatebar, null);
		TextView tvSupplierName = (TextView) contentView.findViewById(R.id.tvSupplierName);
		//send message
		Button btnSendMsg = (Button) contentView.findViewById(R.id.btnSendMsg);
		btnSendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// myId is computed at click time and is 0 when logged out; showChat then redirects
				// to Login, so the 0 never reaches Chat.
				int myId = appContext.isLogin() ? appContext.getLoginUser().User.UserId : 0;
				int myRole = 0;
				int contactId = monkeyId;
				// The viewer takes role 0 and the supplier role 1, the same pairing the owner
				// footer uses.
				int contactRole = 1;
				String contactName = supplierName;
				UIHelper.showChat(context, appContext, myId, myRole, contactId, contactRole, contactName);
			}
		});
		//call
		Button btnCall = (Button) contentView.findViewById(R.id.btnCall);
		tvSupplierName.setText(supplierName);
		// The call button dials cellphone through dial, so the number is only filled in and the
		// user still has to place the call.
		btnCall.setOnClickListener(UIHelper.dial(context, cellphone));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}
	
	/**
	 * 初始化Footer
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static View getTaskInfoOperatebarBySupplier(final Context context, final AppContext appContext, final Handler handler, final Task task) {
		// Builds the footer shown to the contracted supplier. The Status checks below decide
		// whether an apply-completion button, a grade button or neither is configured.
		View contentView = LayoutInflater.from(context).inflate(R.layout.task_info_footer_supplier, null);

		//call titleowner
		Button btnCall = (Button) contentView.findViewById(R.id.btnCall);
		// task.Phone is dialled as given.
		btnCall.setOnClickListener(dial(context,task.Phone));
		//send message
		Button btnSendMsg = (Button) contentView.findViewById(R.id.btnSendMsg);
		btnSendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// myId comes from task.ContractInfo.SupplierId rather than the logged-in user, so
				// ContractInfo has to be present when this button is clicked.
				int myId = task.ContractInfo.SupplierId;
				int myRole = 1;
				int contactId = task.OwnerId;
				int contactRole = 0;
				String contactName = task.OwnerName;
				UIHelper.showChat(context, appContext, myId, myRole, contactId, contactRole, contactName);
			}
		});
		//ownname
		TextView tvOwnerName = (TextView) contentView.findViewById(R.id.tvOwnerName);
		tvOwnerName.setText(task.OwnerName);
		LinearLayout llConfirmOrGradeBtn = (LinearLayout) contentView.findViewById(R.id.llConfirmOrGradeBtn);
		Button btnConfirmOrGrade = (Button) contentView.findViewById(R.id.btnConfirmOrGrade);
		// An assigned task lets the supplier apply for completion, but only after confirming in a
		// dialog.
		if(task.Status == Task.STATUS_ASSIGNED) {	//申请完工
			llConfirmOrGradeBtn.setVisibility(View.VISIBLE);
			btnConfirmOrGrade.setText("申请完工");
			btnConfirmOrGrade.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setIcon(android.R.drawable.ic_dialog_info);
			    	builder.setTitle("您已经完成了该任务，向雇主申请完工？");
			    	builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
							// The request outcome is delivered to the caller's handler; this
							// footer does not update itself afterwards.
							appContext.taskApplyComplete(handler, task.Id);
			    		}
			    	});
			    	builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
			    		}
			    	});
			    	builder.show();
				}
			});
		} else if((task.Status == Task.STATUS_APPLY_COMPLETE || task.Status == Task.STATUS_COMPLETED) && task.MonkeyGrade == null) {  //评价
			// The grade button appears once completion was applied for or confirmed and the
			// supplier has not yet graded. In every other status, llConfirmOrGradeBtn keeps the
			// visibility the layout gives it.
			llConfirmOrGradeBtn.setVisibility(View.VISIBLE);
			btnConfirmOrGrade.setText("评价");
			btnConfirmOrGrade.setOnClickListener(UIHelper.showAddMGrade(context, task.Id));
		}
		// These params stand in for the ones lost by inflating with a null root, as in
		// initSupplierInfoOprBar.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}
	
	/**
	 * 初始化Footer
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static View getTaskInfoOperatebarByOwner(final Context context, final AppContext appContext, final Handler cancelTaskHandler, final Handler confirmCompleteHandler, Button btnDelay, final Task task) {
		//delay button display valid data
		if(task.Status == Task.STATUS_POSTED)
			btnDelay.setVisibility(View.VISIBLE);
		
		// btnDelay belongs to the caller's view and is only ever made visible here, for POSTED
		// tasks, never hidden.
		View contentView = LayoutInflater.from(context).inflate(R.layout.task_info_footer_owner, null);

		// A posted task shows the cancel and modify row, plus a bid list whose behaviour depends
		// on BidCount.
		if(task.Status == Task.STATUS_POSTED) {
			LinearLayout llCandelAndModify = (LinearLayout) contentView.findViewById(R.id.llCancelAndModify);
			llCandelAndModify.setVisibility(View.VISIBLE);
			//modify button
			Button btnModifyTask = (Button) contentView.findViewById(R.id.btnModifyTask);
			btnModifyTask.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Modifying reopens PostTask with this task, so the form starts from the
					// task's own values, including its Title.
					UIHelper.showPostTask(context, appContext, task);
				}
			});
			//close button
			Button btnCancelTask = (Button) contentView.findViewById(R.id.btnCancelTask);
			btnCancelTask.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setIcon(android.R.drawable.ic_dialog_info);
			    	builder.setTitle(R.string.sure_cancel_task);
			    	builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
			    			// The outcome of the cancel request arrives on cancelTaskHandler.
			    			appContext.taskCancel(cancelTaskHandler, task.Id);
			    		}
			    	});
			    	builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
			    		}
			    	});
			    	builder.show();
				}
			});
			Button btnBidList = (Button) contentView.findViewById(R.id.btnBidList);
			TextView tvBidTotal = (TextView) contentView.findViewById(R.id.tvBidTotal);
			if(task.BidCount>0) {
				// This replaces the modify listener set above, since a view holds one click
				// listener. Once a task has bids, modify only shows task_no_modify. Moving this
				// block before the first setOnClickListener would re-enable editing of tasks that
				// have bids.
				btnModifyTask.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIHelper.ToastMessage(context, R.string.task_no_modify);
					}
				});
				btnBidList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIHelper.showBiddings(context, task);
					}
				});
				// BidCount is formatted into the bid_count_short string next to the list button.
				tvBidTotal.setText(context.getString(R.string.bid_count_short, task.BidCount));
			} else {
				//UI
				btnBidList.setBackgroundResource(R.drawable.bg_btn);
				// With no bids the list button is drawn in the plain dark-gray style, and its
				// click only shows task_no_bidding.
				btnBidList.setTextColor(context.getResources().getColor(R.color.dark_gray));
				//bind function
				btnBidList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIHelper.ToastMessage(context, R.string.task_no_bidding);
					}
				});
			}
		} else if(task.Status > Task.STATUS_POSTED && task.Status < Task.STATUS_CLOSED) {
			// Statuses numerically between POSTED and CLOSED get the contractor contact row and a
			// confirm or grade button, so this relies on the order of the Task status values.
			LinearLayout llConfirmOrGrade = (LinearLayout) contentView.findViewById(R.id.llConfirmOrGrade);
			llConfirmOrGrade.setVisibility(View.VISIBLE);
			//call supplier
			Button btnCall = (Button) contentView.findViewById(R.id.btnCall);
			// The phone falls back to an empty string when ContractInfo is null, giving the URI
			// "tel:".
			btnCall.setOnClickListener(dial(context, task.ContractInfo!=null?task.ContractInfo.Phone:""));
			//send message
			Button btnSendMsg = (Button) contentView.findViewById(R.id.btnSendMsg);
			btnSendMsg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Here the owner's own id comes from the logged-in user, while the contact is
					// the contracted supplier with role 1.
					int myId = appContext.isLogin() ? appContext.getLoginUser().User.UserId : 0;
					int myRole = 0;
					int contactId = task.ContractInfo.SupplierId;
					int contactRole = 1;
					String contactName = task.ContractInfo.ShopName;
					UIHelper.showChat(context, appContext, myId, myRole, contactId, contactRole, contactName);
				}
			});
			//supplier name
			TextView tvSupplierName = (TextView) contentView.findViewById(R.id.tvSupplierName);
			tvSupplierName.setText(task.ContractInfo.ShopName);
			LinearLayout llConfirmOrGradeBtn = (LinearLayout) contentView.findViewById(R.id.llConfirmOrGradeBtn);
			Button btnConfirmOrGrade = (Button) contentView.findViewById(R.id.btnConfirmOrGrade);
			// Below COMPLETED the owner can confirm completion after a confirmation dialog.
			if(task.Status < Task.STATUS_COMPLETED) {
				llConfirmOrGradeBtn.setVisibility(View.VISIBLE);
				btnConfirmOrGrade.setText("确认完工");
				btnConfirmOrGrade.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    	builder.setIcon(android.R.drawable.ic_dialog_info);
				    	builder.setTitle(R.string.sure_complete_task);
				    	builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			dialog.dismiss();
				    			// taskConfirmComplete takes the id first and the handler second,
				    			// the reverse of taskApplyComplete in the supplier footer.
				    			appContext.taskConfirmComplete(task.Id, confirmCompleteHandler);
				    		}
				    	});
				    	builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			dialog.dismiss();
				    		}
				    	});
				    	builder.show();
					}
				});
			} else if((task.Status == Task.STATUS_COMPLETED || task.Status == Task.STATUS_APPLY_COMPLETE) && task.EmployerGrade == null) {
				// The grade button appears only while EmployerGrade is still null, for completed
				// or apply-complete tasks.
				llConfirmOrGradeBtn.setVisibility(View.VISIBLE);
				btnConfirmOrGrade.setText("评价");
				btnConfirmOrGrade.setOnClickListener(UIHelper.showAddEGrade(context, task.Id));
			}
		}
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}
	
	/**
	 * 初始化Footer
	 * @param context
	 * @param appContext
	 * @return
	 */
	public static View getTaskInfoOperatebarByOther(final Context context, final AppContext appContext, final Task task) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.task_info_footer_other, null);
		
		// Only channel, tag, tag name and description are copied, so Post opens a task of the same
		// kind with the rest, Title included, left as a new Task holds them.
		final Task similarTask = new Task();
		similarTask.ChannelId = task.ChannelId;
		similarTask.TagId = task.TagId;
		similarTask.TagName = task.TagName;
		similarTask.Description = task.Description;
		
		Button btnPost = (Button) contentView.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showPostTask(context, appContext, similarTask);
			}
		});
		
		Button btnComment = (Button) contentView.findViewById(R.id.btnComment);
		btnComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showComments(context, task.Id);
			}
		});
		
		Button btnBid = (Button) contentView.findViewById(R.id.btnBid);
		// Bidding is allowed only while the task is POSTED and its Deadline is later than now.
		// Deadline must not be null, and the comparison is made once, when the footer is built.
		if(task.Status == Task.STATUS_POSTED && task.Deadline.compareTo(new Date())>0) {
			btnBid.setEnabled(true);
			btnBid.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty Relationship makes Bid open as a new bid rather than an edit.
					UIHelper.showBid(context, appContext, task, new Relationship());
				}
			});
		} else {
			//UI
			btnBid.setBackgroundResource(R.drawable.bg_btn);
			// The closed state only changes the look; no listener is attached, and the enabled
			// flag is not changed here.
			btnBid.setTextColor(context.getResources().getColor(R.color.dark_gray));
		}
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}
	
	/**
	 * 获取任务详情页面导航栏
	 * @param context
	 * @param appContext
	 * @param task
	 * @param cancelBidHandler
	 * @return
	 */
	public static View getTaskInfoOperatebarByBidder(final Context context, final AppContext appContext, final Task task, final Handler cancelBidHandler, final Relationship relationship) {
		// Builds the footer for a user who already bid; relationship holds that bid.
		View contentView = LayoutInflater.from(context).inflate(R.layout.task_info_footer_bidder, null);
		Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
		Button btnModify = (Button) contentView.findViewById(R.id.btnModify);
		Button btnBid = (Button) contentView.findViewById(R.id.btnBid);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setIcon(android.R.drawable.ic_dialog_info);
		    	builder.setTitle(R.string.sure_cancel_bid);
		    	builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    			// The cancel request uses relationship.BidId, and its result arrives on
		    			// cancelBidHandler.
		    			appContext.taskCancelBid(relationship.BidId, cancelBidHandler);
		    		}
		    	});
		    	builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    		}
		    	});
		    	builder.show();
			}
		});
		
		btnModify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing the same relationship opens Bid with this bid's current values.
				UIHelper.showBid(context, appContext, task, relationship);
			}
		});
		
		// When RealSettlement is set the label is "按实结算" whatever the amount; otherwise BidAmount
		// 200 shows as "￥200".
		if(relationship.RealSettlement) {
			btnBid.setText("按实结算");
		} else {
			btnBid.setText("￥"+relationship.BidAmount);
		}
		
		// Cancel and modify are enabled only while the task is posted and before its deadline.
		// Otherwise their enabled state stays as inflated, with the listeners still attached.
		if(task.Status == Task.STATUS_POSTED && task.Deadline.compareTo(new Date())>0) {
			btnCancel.setEnabled(true);
			btnModify.setEnabled(true);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}

}
