/*
 * Provides the "more" screen: a header, a footer tab bar with More shown as selected, and buttons
 * for feedback, about, the novice guide, update checks and login or logout. Network work runs on
 * background threads. Those threads report back through Handlers created on the UI thread, and the
 * Handlers update the views. An update check compares the server's version code with the installed
 * one and offers a download dialog. The APK is then streamed to external storage while progress is
 * posted, and the installer opens only when the archive has this app's package name and signature
 * set.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.NewVersion;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

//更多功能
public class More extends Activity {

	private Button btnBack;
	private TextView tvTitle;

	private Button btnFeedback;
	private Button btnUpdate;
	private Button btnAbout;
	private Button btnGuide;
	private Button btnLogin;
	private Button btnFooterSearch;
	private Button btnFooterNearby;
	private Button btnFooterPost;
	private Button btnFooterUserCenter;
	private Button btnFooterMore;
	private Button btnTopRight;
	private ProgressBar pbTopRight;

	/**
	 * The dialog and its bar are built again on each showDownloadDialog call. The download thread
	 * dismisses the dialog when its loop ends, whether by completion, cancel or an I/O error.
	 */
	private Dialog mDownloadDialog;
	private ProgressBar mProgress; // 進度條
	/**
	 * Message codes for mHandler: DOWNLOAD redraws the bar from progress, and DOWNLOAD_FINISH
	 * installs the saved file.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private String mSavePath;// 下载的app保存路径
	/**
	 * Written by the download thread and read by mHandler, so the handler always shows the latest
	 * computed percentage.
	 */
	private int progress; // 當前進度
	/**
	 * Set by the dialog's cancel button on the UI thread and checked by the download loop after
	 * each write. It is reset to false in showDownloadDialog before every download.
	 */
	private boolean cancelUpdate = false; // 是否取消更新
	/**
	 * Set by the download thread together with mSavePath and read later by installApk, so the two
	 * together name the file to install.
	 */
	private String apkName;
	/**
	 * Built once in onCreate and shown from the login button while a user is signed in. Its
	 * positive button starts the logout thread.
	 */
	private AlertDialog.Builder logoutAlert;
	private Handler logoutHandler;

	private AppContext appContext;// 全局Context

	// 處理下載狀態
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This Handler is created while the activity is constructed on the main thread, so
			// these cases run on the UI thread even though downloadApk's worker sends the
			// messages.
			switch (msg.what) {
			case DOWNLOAD:
				// 設置進度條
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安裝文件
				installApk();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Chooses what the login button does: false opens the login screen, true asks whether to log
	 * out.
	 */
	private boolean isLogin = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		appContext = (AppContext) getApplication();

		// The logout handler must exist before the dialog's positive button can pass it to logout.
		logoutHandler = getLogoutHandler();
		logoutAlert = new AlertDialog.Builder(this);
		logoutAlert.setIcon(android.R.drawable.ic_dialog_alert);
		logoutAlert.setTitle(R.string.sure_logout);
		logoutAlert.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the header spinner, which the logout handler hides again whatever
						// the outcome.
						pbTopRight.setVisibility(View.VISIBLE);
						logout(logoutHandler);
						dialog.dismiss();
					}
				});
		logoutAlert.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		// initBtns must run before onResume, which writes to btnLogin; onCreate always runs first.
		initHeader();
		// 初始化按钮
		initBtns();
		// 初始化Footer
		initFooter();
	}

	private Handler getLogoutHandler() {

		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the UI thread. what 0 means userCenterLogout returned normally; any
				// other value means it threw, and the button then keeps its logged-in look.
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					// 注销成功
					isLogin = false;
					btnLogin.setText(R.string.login);
					btnLogin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				} else {
					UIHelper.ToastMessage(More.this, "注销失败");
				}
			}
		};
	}

	private void logout(final Handler handler) {
		// Keeps the network call off the UI thread. Any exception is turned into what -1, so the
		// handler always gets exactly one message.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					appContext.userCenterLogout();

					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	protected void onResume() {

		// 显示用户名称
		if (appContext.getLoginUser() != null) {
			isLogin = true;
			btnLogin.setText(appContext.getLoginUser().User.NickName);

			Drawable rightDrawable = getResources().getDrawable(
					R.drawable.filterbar_right_arraw);
			// setCompoundDrawables needs explicit bounds, hence the intrinsic size here; the
			// logged-out branch uses the WithIntrinsicBounds variant instead.
			rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(),
					rightDrawable.getIntrinsicHeight());
			btnLogin.setCompoundDrawables(null,null, rightDrawable, null);
		} else {
			isLogin = false;
			btnLogin.setText(R.string.login);
			btnLogin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		super.onResume();
	}

	
	
	/**
	 * 初始化按钮
	 */
	private void initBtns() {

		btnFeedback = (Button) findViewById(R.id.btnFeedback);// 反馈
		btnUpdate = (Button) findViewById(R.id.btnUpdate);// 更新
		btnAbout = (Button) findViewById(R.id.btnAbout);// 关于
		btnGuide = (Button) findViewById(R.id.btnGuide);// 新手指南
		btnLogin = (Button) findViewById(R.id.btnLogin); // 登录

		// 反馈
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(More.this, FeedBack.class);
				startActivity(intent);
			}
		});

		// 更新
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkNewVersion();
			}
		});

		// 关于
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(More.this, AboutYouQiu.class);
				startActivity(intent);
			}
		});

		// 新手指南
		btnGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNoviceGuidance(More.this, false, true);
			}
		});
		
		// 用户名
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button has two roles, switched by isLogin, which onResume and the
				// logout handler keep current.
				if (!isLogin) {
					UIHelper.showLogin(More.this);
				} else {
					logoutAlert.show();
				}
			}
		});

	}

	/**
	 * 初始化Footer
	 */
	private void initFooter() {

		btnFooterSearch = (Button) findViewById(R.id.btn_footer_search);
		btnFooterNearby = (Button) findViewById(R.id.btn_footer_nearby);
		btnFooterPost = (Button) findViewById(R.id.btn_footer_post);
		btnFooterUserCenter = (Button) findViewById(R.id.btn_footer_usercenter);
		btnFooterMore = (Button) findViewById(R.id.btn_footer_more);

		// Search
		btnFooterSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showHome(More.this);
			}
		});

		// Near by
		btnFooterNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbySuppliers(More.this);
			}
		});

		// Post new task
		btnFooterPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showPostTask(More.this, appContext);
			}
		});

		// Show the More button as selected
		btnFooterMore.setBackgroundResource(R.drawable.bg_bottom_p);
		// Bounds are set to the intrinsic size because setCompoundDrawables draws a drawable only
		// at the bounds it is given.
		Drawable top = getResources().getDrawable(R.drawable.ico_more_p);
		top.setBounds(0, 0, top.getIntrinsicWidth(),
				top.getIntrinsicHeight());
		btnFooterMore.setCompoundDrawables(null, top, null, null);

		// View my account
		btnFooterUserCenter.setOnClickListener(UIHelper.showUserCenter(More.this, appContext));
	}

	/**
	 * 显示更新対话框
	 */
	public void showUpdateDialog(final String url, final String versionName,
			String currentVersionName) {

		// Choosing update dismisses this dialog and starts the download. url and versionName pass
		// unchanged to showDownloadDialog, and versionName later becomes part of the saved APK's
		// file name.
		AlertDialog.Builder updateAlert;
		updateAlert = new AlertDialog.Builder(this);
		updateAlert.setIcon(android.R.drawable.ic_dialog_alert);
		updateAlert.setTitle("软件更新");
		updateAlert.setMessage("当前版本" + currentVersionName + "，新版本"
				+ versionName);
		updateAlert.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url, versionName);
					}
				});
		updateAlert.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		updateAlert.show();
	}

	/**
	 * 显示下载進度対話框
	 */
	public void showDownloadDialog(String url, String version) {
		// 構建軟件下載対話框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件更新");
		// 當前下載對話框中的布局
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated fresh on each call, so mProgress always points at the bar of the dialog
		// currently on screen.
		View v = inflater.inflate(R.layout.soft_update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消下載
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Reset after the dialog is shown and before the thread starts, so a cancel from an
		// earlier download does not stop this one at once.
		cancelUpdate = false;
		// 下載程序文件
		downloadApk(url, version);
	}

	/**
	 * 下載apk
	 * 
	 */
	public void downloadApk(final String downloadUrl, final String versionName) {
		new Thread() {
			public void run() {
				try {
					// SD卡狀態
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						String sdpath = Environment
								.getExternalStorageDirectory() + "/";
						// The file goes under the external storage root, e.g.
						// <root>/Download/APK/YouQiuApp-2.1.apk for version name 2.1.
						mSavePath = sdpath + "Download/APK";

						URL url = new URL(downloadUrl);

						// 連接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						// 獲取文件大小
						int length = conn.getContentLength();
						// 創建輸入流
						InputStream is = conn.getInputStream();

						File file = new File(mSavePath);
						// 判斷文件目錄是否存在
						if (!file.exists()) {
							file.mkdirs();
						}

						// ApkName
						apkName = "YouQiuApp-" + versionName + ".apk";
						File apkFile = new File(mSavePath, apkName);
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						// 緩存
						byte[] buf = new byte[1024];
						// 写入到檔案
						do {
							// read returns -1 at end of stream, and Math.max keeps that -1 out of
							// count.
							int numread = is.read(buf);
							count += Math.max(numread, 0);
							// 計算進度條位置
							progress = (int) (((float) count / length) * 100);
							// 更新進度
							mHandler.sendEmptyMessage(DOWNLOAD);
							// Progress is posted before this check, so the last value reaches the
							// bar before DOWNLOAD_FINISH; e.g. 512 of 2048 bytes gives
							// (512/2048)*100 = 25. A cancel leaves through the while condition
							// instead, so no finish message is sent and nothing is installed.
							if (numread <= 0) {
								// 下載完成
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}
							fos.write(buf, 0, numread);
							// 取消下载
						} while (!cancelUpdate);
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 取消下载対話框显示
				mDownloadDialog.dismiss();
			}
		}.start();
	}

	/**
	 * check new version
	 */
	public void checkNewVersion() {

		// Created on the calling thread, which for the update button's click is the UI thread, so
		// the result is handled where dialogs can be shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					// what -1 from the worker means otherNewVersion threw, and the handler then
					// shows that the check failed.
					SingleResult<NewVersion> result = (SingleResult<NewVersion>) msg.obj;
					// A null result shows nothing, and an unsuccessful one shows the server's
					// message.
					if (result != null && result.isSuccess()) {
						NewVersion newVersion = result.getData();
						// 版本判断
						PackageManager pm = More.this.getPackageManager();
						try {
							PackageInfo pi = pm.getPackageInfo(
									More.this.getPackageName(), 0);
							// Only a strictly higher server version code offers the update, e.g.
							// 12 against an installed 11; an equal or lower code reports that the
							// app is current. A NameNotFoundException leaves no message at all.
							if (newVersion.VersionCode > pi.versionCode) {
								// update new version in dialog
								showUpdateDialog(newVersion.DownloadUrl,
										newVersion.VersionName, pi.versionName);
							} else {
								UIHelper.showMessage(More.this, "您使用的已是最新版本");
							}
						} catch (PackageManager.NameNotFoundException e) {
						}
					} else if (result != null) {
						UIHelper.showMessage(More.this, result.getMessage());
					}
				} else {
					UIHelper.showMessage(More.this, "检查更新失败");
				}
			}
		};

		pbTopRight.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// what is set to 0 before the call, so an exception from otherNewVersion
					// overwrites it with -1.
					msg.what = 0;
					msg.obj = appContext.otherNewVersion();
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initHeader() {
		// Back
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		// Title
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.more);

		// Top right button
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);

		// Progress bar
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}

	private void installApk() {

		// mSavePath and apkName come from the most recent downloadApk run.
		File apkfile = new File(mSavePath, apkName);
		if (!apkfile.exists()) {
			return;
		}
		// 校验安装包的包名和签名与当前应用一致
		if (!isSignedAsThisApp(apkfile)) {
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the saved file to the system installer through the package-archive MIME type.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, declares this
	 * app's package name, and has the same signature set as the installed app. Sets ignore order
	 * and duplicates, so [A,B] matches [B,A] but [A] does not match [A,B].
	 */
	private boolean isSignedAsThisApp(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
