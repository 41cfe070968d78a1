/*
 * Shows the signed-in user's profile summary (avatar, nickname, phone verification and four follow
 * counts) and lets the user replace the avatar. Each resume fetches the summary on a worker thread
 * and hands it to a UI-thread Handler that fills the views. Avatar replacement runs as a chain: a
 * dialog picks gallery or camera, onActivityResult saves the cropped bitmap to picPath, uploadPic
 * sends that file, and saveAvatar registers the returned image Id. The fields picPath, picFile,
 * origUri and picBitmap carry state between these steps, and the first two are saved across
 * activity recreation.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.UserSummary;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.ImageUtils;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter extends Activity {
	// 定义照片文件夹路径
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/YouQiu/Pics/";
	// 剪裁图片大小
	private static final int CROP = 300;

	private AppContext appContext;

	private Button btnBack, btnSysMsg, btnPriMsg;
	private Button btnTasks, btnProducts, btnSuppliers, btnUsers;
	private Button btnPhone, btnOrders, btnPosts, btnAddress;
	private Button btnFooterSearch, btnFooterNearby, btnFooterPost,
			btnFooterUserCenter, btnFooterMore;
	private TextView tvTitle, tvNickName;
	private ProgressBar pbTopRight;
	private Button ibtnTopRight;
	private ImageView ivAvatar;
	private BitmapManager bitmapManager;
	/**
	 * Set on each dialog choice. It is where the cropped bitmap is written and which file is
	 * uploaded.
	 */
	private String picPath;// 新的图片路径
	private File picFile;// 新的图片
	/**
	 * A thumbnail of the uploaded file, loaded on the upload thread and shown only once saveAvatar
	 * succeeds.
	 */
	private Bitmap picBitmap;
	/**
	 * The camera writes its photo here, and the crop step then reads it. It is persisted because
	 * the camera can run while this activity is destroyed.
	 */
	private Uri origUri;
	private Uri cropUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);

		appContext = (AppContext) getApplication();
		// Results from the camera or crop can reach a recreated activity, and without these values
		// the save and crop steps would have no path or source.
		if (savedInstanceState != null) {
			picPath = savedInstanceState.getString("picPath");
			picFile = picPath != null ? new File(picPath) : null;
			origUri = savedInstanceState.getParcelable("origUri");
		}

		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.thumbnail_96_96));

		// initHeader has to run first, because every loader toggles pbTopRight, which it looks up.
		initHeader();
		initFooter();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
		outState.putParcelable("origUri", origUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every return to the foreground, so the counts reflect changes made on other
		// screens. When not logged in, nothing loads and the avatar stays unclickable.
		if (appContext.isLogin())
			loadData();
	}

	private void init() {
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvNickName = (TextView) findViewById(R.id.tvNickName);
		btnPhone = (Button) findViewById(R.id.btnPhone);

		btnOrders = (Button) findViewById(R.id.btnOrders);
		btnOrders.setOnClickListener(UIHelper.showUserCenterOrders(this, appContext));

		btnPosts = (Button) findViewById(R.id.btnPosts);
		btnPosts.setOnClickListener(UIHelper.showUserCenterPosts(this, appContext));

		btnAddress = (Button) findViewById(R.id.btnAddress);
		btnAddress.setOnClickListener(UIHelper.showSelectAddress(UserCenter.this,
				"usercenter"));

		btnTasks = (Button) findViewById(R.id.btnTasks);
		btnTasks.setOnClickListener(UIHelper.showUserCenterConcerns(UserCenter.this, appContext,
				AppConfig.CONCERN_TASKS));

		btnProducts = (Button) findViewById(R.id.btnProducts);
		btnProducts.setOnClickListener(UIHelper.showUserCenterConcerns(UserCenter.this, appContext,
				AppConfig.CONCERN_PRODUCTS));

		btnSuppliers = (Button) findViewById(R.id.btnSuppliers);
		btnSuppliers.setOnClickListener(UIHelper.showUserCenterConcerns(UserCenter.this, appContext,
				AppConfig.CONCERN_SUPPLIERS));

		btnUsers = (Button) findViewById(R.id.btnUsers);
		btnUsers.setOnClickListener(UIHelper.showUserCenterConcerns(UserCenter.this, appContext,
				AppConfig.CONCERN_USERS));

		btnSysMsg = (Button) findViewById(R.id.btnSysMsg);
		btnSysMsg.setOnClickListener(UIHelper.showUserCenterMessages(this, appContext, AppConfig.MESSAGES_SYSTEM));

		btnPriMsg = (Button) findViewById(R.id.btnPriMsg);
		btnPriMsg.setOnClickListener(UIHelper.showUserCenterMessages(this, appContext, AppConfig.MESSAGES_PRIVATE));
	}

	/**
	 * 初始化用户头像，昵称，电话验证状态，关注信息
	 */
	private void loadData() {

		// Created on the UI thread, so handleMessage may touch views. The worker thread only fills
		// the Message.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				// When the request threw, what is -1 and the screen keeps its old values with a
				// load error shown.
				if (msg.what == 0) {
					// The cast accepts whatever userCenterSummary returned. A null result just
					// hides the progress bar and shows nothing.
					SingleResult<UserSummary> result = (SingleResult<UserSummary>) msg.obj;
					if (result != null && result.isSuccess()) {
						UserSummary userSummary = result.getData();

						// 设置头像
						if (!StringUtils.isEmpty(userSummary.Avatar96)) {
							bitmapManager
									.loadBitmap("http://images.example/ImageWareHouse/Content/"
											+ userSummary.Avatar96,
											ivAvatar);
						}
						// 设置昵称
						tvNickName.setText(userSummary.NickName);
						// 设置电话验证状态
						if (userSummary.CellphoneVerification) {
							btnPhone.setText(userSummary.LoginCellphone
									+ "（已验证）");
						} else {
							btnPhone.setText(" 未验证");
						}

						// 设置关注条数
						btnTasks.setText(String.valueOf(userSummary.ConcernTaskCount));
						// Each follow button is enabled only for a positive count. For example, 0
						// followed tasks shows "0" on a disabled button.
						btnTasks.setEnabled(userSummary.ConcernTaskCount > 0);
						btnProducts.setText(String
								.valueOf(userSummary.ConcernProductCount));
						btnProducts.setEnabled(userSummary.ConcernProductCount > 0);
						btnSuppliers.setText(String
								.valueOf(userSummary.ConcernSupplierCount));
						btnSuppliers.setEnabled(userSummary.ConcernSupplierCount > 0);
						btnUsers.setText(String
								.valueOf(userSummary.ConcernUserCount));
						btnUsers.setEnabled(userSummary.ConcernUserCount > 0);

						// 头像编辑
						ivAvatar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								imageChooseItem();
							}
						});

					} else if (result != null) {
						UIHelper.showMessage(UserCenter.this, result.getMessage());
					}
				} else {
					UIHelper.ToastMessage(UserCenter.this, R.string.load_error);
				}
			}
		};

		pbTopRight.setVisibility(View.VISIBLE);
		// Keeps the network call off the UI thread. The result comes back through handler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.userCenterSummary();
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 选择图片操作
	 */
	public void imageChooseItem() {
		// 图片来源
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle("修改头像")
				.setIcon(android.R.drawable.btn_star)
				.setItems(R.array.image_from,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int item) {
								String status = Environment
										.getExternalStorageState();
								// Without mounted external storage, it shows a toast and leaves
								// the previous paths untouched.
								if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
									File fileDir = new File(FILE_SAVEPATH);
									if (!fileDir.exists())
										fileDir.mkdirs();
									// Both file names share one timestamp, so each original photo
									// pairs with its crop.
									String timeStamp = new SimpleDateFormat(
											"yyyyMMddHHmmss").format(new Date());
									String origFileName = "yq_"
											+ timeStamp
											+ ".jpg";
									String cropFileName = "yq_crop_"
											+ timeStamp
											+ ".jpg";

									// For both sources, picPath and picFile name the crop file.
									// onActivityResult writes the returned bitmap there before
									// upload.
									picPath = FILE_SAVEPATH + cropFileName;
									picFile = new File(picPath);

									origUri = Uri
											.fromFile(new File(FILE_SAVEPATH,
													origFileName));
									cropUri = Uri.fromFile(picFile);
									// Item 0 opens the gallery with cropping and item 1 the
									// camera. Any other index only updates the paths.
									if (item == 0)// 本地上传
										startActionPickCrop();
									else if (item == 1) {// 拍照
										startActionCamera(origUri);
									}
								} else
									UIHelper.ToastMessage(UserCenter.this,
											"无法保存上传的图片，请检查SD卡是否挂载");
							}
						}).create();
		dlg.show();
	}

	/**
	 * 本地剪切图片
	 */
	private void startActionPickCrop() {
		// Request code 0. With return-data true, the cropped bitmap comes back in the result's
		// "data" extra, which onActivityResult saves.
		Intent intent = new Intent(Intent.ACTION_PICK);// 调用Android系统自带的一个图库
		intent.setType("image/*");
		intent.putExtra("crop", "true"); // 发送裁剪信号
		intent.putExtra("aspectX", 1); // X方向上的比例
		intent.putExtra("aspectY", 1); // Y方向上的比例
		intent.putExtra("outputX", CROP); // 剪切的宽度
		intent.putExtra("outputY", CROP); // 剪切的高度
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
	}

	/**
	 * 拍照后裁剪
	 * 
	 * @param data
	 *            原始图片
	 */
	private void startActionCrop(Uri data) {
		// Request code 2. It crops the camera photo at origUri with the same square settings as
		// the gallery path.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");// 设置数据源
		intent.putExtra("crop", "true"); // 发送裁剪信号
		intent.putExtra("aspectX", 1); // X方向上的比例
		intent.putExtra("aspectY", 1); // Y方向上的比例
		intent.putExtra("outputX", CROP); // 剪切的宽度
		intent.putExtra("outputY", CROP); // 剪切的高度
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		startActivityForResult(intent, 2);
	}

	/**
	 * 调用系统照相
	 * 
	 * @param imageUri
	 *            照片保存位置
	 */
	private void startActionCamera(Uri imageUri) {
		// Request code 1. The photo is written to imageUri instead of being returned, so the crop
		// step reads it through origUri.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 1);
	}

	/**
	 * 选图、拍照及裁剪回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored, and the current avatar stays.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
			case 2:
				try {
					// If saving throws, the failure is shown and no upload starts.
					ImageUtils.saveImageToSD(picPath,
							(Bitmap) intent.getParcelableExtra("data"),
							100);
				} catch (IOException e) {
					e.printStackTrace();
					UIHelper.ToastMessage(UserCenter.this, "上传失败");
					break;
				}
				// 上传图片
				uploadPic();
				break;
			case 1:// 拍照
				// 先裁剪图片
				startActionCrop(origUri);
				break;
			}
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadPic() {
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					JSONObject result = (JSONObject) msg.obj;
					try {
						// Only a positive Id counts as an uploaded image; that Id is what
						// saveAvatar registers as the avatar. A JSONException shows the failure.
						if (result != null && result.getInt("Id") > 0) {
							saveAvatar(result.getInt("Id"));
						} else {
							UIHelper.ToastMessage(UserCenter.this, "上传失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						UIHelper.ToastMessage(UserCenter.this, "上传失败");
					}
				} else {
					UIHelper.ToastMessage(UserCenter.this, "上传失败");
				}
			}
		};

		pbTopRight.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// The thumbnail loads only when the file exists. Otherwise picBitmap keeps its
				// earlier value, which may be null.
				if (!StringUtils.isEmpty(picPath) && picFile.exists()) {
					picBitmap = ImageUtils.loadImgThumbnail(picPath, 200, 200);
				}
				Message msg = new Message();
				try {
					// Uploads picFile under the logged-in user's id. The JSON reply is inspected
					// on the UI thread.
					JSONObject result = appContext.uploadImage(appContext
							.getLoginUser().User.UserId, "file", "Avatar",
							picFile);
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 保存头像信息
	 */
	private void saveAvatar(final int picId) {
		// Final step of the chain: it registers picId, the Id returned by the upload, as the
		// avatar.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0) {
					NoDataResult result = (NoDataResult) msg.obj;
					if (result != null && result.isSuccess()) {
						// Shows the local thumbnail rather than refetching the summary from the
						// server.
						ivAvatar.setImageBitmap(picBitmap);
						UIHelper.ToastMessage(UserCenter.this, "头像编辑成功");
					} else {
						UIHelper.ToastMessage(UserCenter.this, "上传失败");
					}
				} else {
					UIHelper.ToastMessage(UserCenter.this, "上传失败");
				}
			}
		};

		pbTopRight.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.saveAvatar(picId);
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 底部导航栏初始化
	 */
	private void initFooter() {
		btnFooterSearch = (Button) this
				.findViewById(R.id.btn_footer_search);
		btnFooterNearby = (Button) this
				.findViewById(R.id.btn_footer_nearby);
		btnFooterPost = (Button) this
				.findViewById(R.id.btn_footer_post);
		btnFooterUserCenter = (Button) this
				.findViewById(R.id.btn_footer_usercenter);
		btnFooterMore = (Button) this
				.findViewById(R.id.btn_footer_more);

		btnFooterSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showHome(UserCenter.this);
			}
		});
		btnFooterNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbySuppliers(UserCenter.this);
			}
		});
		btnFooterPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showPostTask(UserCenter.this, appContext);
			}
		});
		// 当前页
		btnFooterUserCenter.setBackgroundResource(R.drawable.bg_bottom_p);
		Drawable ico = getResources().getDrawable(
				R.drawable.ico_usercenter_p);

		// setCompoundDrawables uses the drawable's bounds as given, so they are set to its
		// intrinsic size. Without them the icon would have empty bounds.
		ico.setBounds(0, 0, ico.getIntrinsicWidth(),
		ico.getIntrinsicHeight());
		btnFooterUserCenter.setCompoundDrawables(null, ico, null, null);
		btnFooterMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMore(UserCenter.this);
			}
		});
	}

	/**
	 * 顶部初始化
	 */
	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		// UIHelper.finish supplies the listener used for the back button.
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("个人中心");
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		// The top-right button is hidden here. The progress bar looked up next is the busy
		// indicator for all three loaders.
		ibtnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
}
