/*
 * Lets the user create or edit a task (title, tag, price mode, deadline, service method, address,
 * description, pictures) and submit it to the server. onCreate wires up the views and loadData
 * fills them from a passed-in Task or from the logged-in user. Tag, amount and address are chosen
 * in other activities, and their results come back through onActivityResult by request code.
 * Pictures are picked or taken with the camera, cropped, saved to external storage, uploaded on a
 * worker thread, then shown as removable thumbnails whose server ids are kept in imageIds.
 * validate gathers the form fields, and postTask sends them on a background thread, with a Handler
 * carrying the result back to the UI thread.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.ImageUtils;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTask extends Activity {
	/**
	 * Folder on external storage where camera shots and cropped images are written before upload;
	 * imageChooseItem creates it when missing.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouQiu/Pics/";
	/**
	 * Width and height in pixels requested from every crop intent, with a 1:1 aspect ratio.
	 */
	private static final int CROP = 300;
	/**
	 * Comma-joined server ids of the attached pictures, rebuilt from imageIds on each validate
	 * call.
	 */
	private String images = "";
	/**
	 * Uploaded picture ids, stored as both key and value so a thumbnail's delete button can remove
	 * its entry by the Integer tag on its view.
	 */
	private Map<Integer, Integer> imageIds = new HashMap<Integer, Integer>();
	private Button btnBack;
	private Button btnTopRight;
	private ProgressBar pbTopRight;
	private TextView tvTitle;
	private EditText etTitle;
	private Button btnTag;
	private EditText etDescription;
	private String title;
	private String description;
	private int tagId;
	private ImageButton ibAddPic;
	private LinearLayout llPicHolder;
	private CheckBox cbAnonymous;
	private boolean isAnonymous;
	private Button btnAmount;
	private Button btnDeadline;
	private Button btnServiceApproach;
	private Button btnAddress;
	private Button btnPhone;
	private Button btnPost;
	private BitmapManager bitmapManager;
	private SummaryUser loginUser;
	private Integer productId;
	private int taskId;
	private AppContext appContext;
	private Intent intent;
	private Task task;
	private Dialog dateDialog;
	private Calendar calendar;
	private Date deadline;
	private String city;
	private String area;
	private String fulladdress;
	private BigDecimal latitude;
	private BigDecimal longitude;
	private File picFile; // 代码生成，用来存放相机与画廊选取的图片文件的地址
	private Bitmap picBitmap;
	private String picPath;
	private Uri origUri;
	private Uri cropUri;
	/**
	 * Price mode flags: heBid true means the other party quotes, realSettlement means settle by
	 * actual cost, otherwise amount is a fixed price; new tasks start in heBid mode.
	 */
	private boolean heBid = true;
	private boolean realSettlement;
	private int amount;
	/**
	 * One-based service method code; showServiceApproachDialog maps it to a zero-based list index.
	 */
	private int serviceApproach = UIHelper.SERVICE_APPROACH_HOME;
	private AlertDialog.Builder serviceApproachDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.post_task);
		
		appContext = (AppContext) getApplication();
		
		if (!appContext.isLogin()){
			UIHelper.showLogin(this);
			finish();
		}
		
		intent = getIntent();
		productId = intent.getIntExtra("productId", 0);
		loginUser = appContext.getLoginUser().User;
		task = (Task)intent.getSerializableExtra("task");
		
		if(!appContext.isNetworkConnected()){
			UIHelper.showMessage(this, getString(R.string.network_not_connected));
		}
		
		initHeader();
		initView();
	}
	
	/**
	 * The builder is created once and reused, but the single-choice items are set again on every
	 * call so the checked row follows the current serviceApproach.
	 */
	private void showServiceApproachDialog() {
		if(serviceApproachDialog == null){
			serviceApproachDialog = new AlertDialog.Builder(this);
			serviceApproachDialog.setTitle("选择服务方式");
			serviceApproachDialog.setNegativeButton(R.string.cancle, null);
		}
		serviceApproachDialog.setSingleChoiceItems(new String[]{"上门服务","到店服务","远程服务"}, serviceApproach - 1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// List positions are zero-based and codes are one-based, so picking the third row
            	// (which = 2) stores 3 and opening the dialog again checks row 3 - 1 = 2.
            	serviceApproach = which + 1;
            	btnServiceApproach.setText(UIHelper.getServiceApproachString(serviceApproach));
            	dialog.dismiss();
            }
        });
		serviceApproachDialog.show();
	}

	private void showDeadline() {
		// calendar is shared with initView, which has already moved it to the initial deadline, so
		// the picker opens on that date.
		if(calendar == null)
			calendar = Calendar.getInstance();
		
		// The dialog is built only once, so later openings keep the date the user last picked
		// instead of resetting to calendar.
		if(dateDialog == null){		
			dateDialog = new DatePickerDialog(
					this, 
					new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The Date constructor counts years from 1900 and takes a zero-based
							// month, which matches DatePicker's monthOfYear; the time part is
							// midnight.
							deadline = new Date(year-1900, monthOfYear, dayOfMonth);
							btnDeadline.setText(new SimpleDateFormat("yyyy-MM-dd").format(deadline));
						}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		dateDialog.show();
	}

	/**
	 * Copies the form into fields that postTask reads, so it must run right before postTask;
	 * returns false and shows a toast for the first rule that fails, in the order checked below.
	 */
	private boolean validate(){
		boolean result = false;
		
		title = etTitle.getText().toString();
		description = etDescription.getText().toString();
		
		images = "";
		// HashMap iteration order, not insertion order: ids 12 and 7 may become "12,7," or "7,12,"
		// before the trailing comma is removed.
		for(Integer key : imageIds.keySet()){
			images += imageIds.get(key) + ",";
		}
		
		if(!StringUtils.isEmpty(images))
			images = images.substring(0, images.length() - 1);
		
		isAnonymous = cbAnonymous.isChecked();
		
		if(StringUtils.isEmpty(title)){
			UIHelper.ToastMessage(this, R.string.please_input_title);
			etTitle.requestFocus();
		}else if(tagId == 0){
			UIHelper.ToastMessage(this, R.string.please_select_tag);
		}else if(!heBid && !realSettlement && amount <= 0){
			UIHelper.ToastMessage(this, R.string.invalidate_amount);
		}else if(deadline == null || deadline.compareTo(new Date()) < 0){
			UIHelper.ToastMessage(this, R.string.invalidate_date_time);
		}else if(StringUtils.isEmpty(city) || StringUtils.isEmpty(area) || StringUtils.isEmpty(fulladdress)){
			UIHelper.ToastMessage(this, "请选择服务地址");
		}else{
			result = true;
		}
		
		return result;
	}
	
	private void initView(){
		etTitle = (EditText)findViewById(R.id.etTitle);
		etTitle.setText(intent.getStringExtra("title"));
		btnTag = (Button)findViewById(R.id.btnTag);
		btnAmount = (Button)findViewById(R.id.btnAmount);
		etDescription = (EditText)findViewById(R.id.etDcrp);
		btnDeadline = (Button)findViewById(R.id.btnDeadline);
		btnServiceApproach = (Button)findViewById(R.id.btnServiceApproach);
		btnAddress = (Button)findViewById(R.id.btnAddress);
		btnPhone = (Button)findViewById(R.id.btnPhone);
		cbAnonymous = (CheckBox)findViewById(R.id.cbAnonymous);
		ibAddPic = (ImageButton)findViewById(R.id.ibAddPic);
		llPicHolder = (LinearLayout)findViewById(R.id.llPicHolder);
		btnPost = (Button)findViewById(R.id.btnPost);
		
		// loadData sets taskId and the price mode, and the deadline branch below depends on
		// taskId, so this call has to come first.
		loadData();
		
		if(calendar == null)
			calendar = Calendar.getInstance();
		
		// When editing, the task's own deadline is shown; a new task defaults to 15 days from now,
		// and calendar keeps that date for the picker.
		if(taskId > 0){
			deadline = task.Deadline;
			calendar.setTime(deadline);
		}else{
			calendar.add(Calendar.DAY_OF_YEAR, 15);
			deadline = calendar.getTime();
		}
		btnDeadline.setText(new SimpleDateFormat("yyyy-MM-dd").format(deadline));
		
		// This reads task only when taskId > 0, which loadData sets only when a task was passed
		// in.
		serviceApproach = (taskId > 0 ? task.ServiceApproach : UIHelper.SERVICE_APPROACH_HOME);
		btnServiceApproach.setText(UIHelper.getServiceApproachString(serviceApproach));
		
		btnTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostTask.this, PostTaskTag.class);
				// Request codes are matched in onActivityResult: 4 tag, 3 amount, 6 address, 0 and
				// 2 crop, 1 camera.
				startActivityForResult(intent, 4);
			}
		});
		
		btnAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostTask.this, PostTaskAmount.class);
				// The current price mode is passed in so the amount screen opens with it, and the
				// result with the same three extras replaces it.
				intent.putExtra("heBid", heBid);
				intent.putExtra("realSettlement", realSettlement);
				intent.putExtra("amount", amount);
				startActivityForResult(intent, 3);
			}
		});
		
		btnDeadline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeadline();
			}
		});
		
		btnServiceApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServiceApproachDialog();
			}
		});
		
		btnAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostTask.this, SelectAddress.class);
				intent.putExtra("from", "posttask");
				startActivityForResult(intent, 6);
			}
		});
		
		ibAddPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageChooseItem();
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending happens only after validate has copied the inputs into fields.
				if(validate()){
					postTask();
				}
			}
		});
	}
	
	/**
	 * For an existing task, fills price mode, anonymity, pictures, tag, phone, description and
	 * address; then, when there is no task address, falls back to the logged-in user's address and
	 * phone.
	 */
	private void loadData(){
		
		if(task != null){
			taskId = task.Id;
			// heBid starts true for new tasks, so it is cleared here and then exactly one of the
			// three price modes is restored.
			heBid = false;
			if(task.HeBid){
				btnAmount.setText("请他报价");
				heBid = task.HeBid;
			}else if(task.RealSettlement){
				btnAmount.setText("按实结算");
				realSettlement = task.RealSettlement;
			}else{
				btnAmount.setText(task.Amount + "元");
				amount = task.Amount;
			}
			
			cbAnonymous.setChecked(task.IsAnonymous);
			
			if(!StringUtils.isEmpty(task.ImageUrls)){
				String[] imgArray = task.ImageUrls.split(",");
				for(int i = 0; i < imgArray.length; i++){
					// Thumbnails are added only when the server URL list is as long as the id
					// list, so index i pairs the i-th id with the i-th image URL; the suffix is
					// appended before loading.
					if(!StringUtils.isEmpty(imgArray[i]) && task.Images.size() == imgArray.length){
						addPic(Integer.parseInt(imgArray[i]), task.Images.get(i) + "#Thumbnail");
					}
				}
			}
			
			tagId = task.TagId;
			btnTag.setText(task.TagName);
			
			// These shared values are set for other screens while editing and reset to 0 in
			// onDestroy.
			AppConfig.activeChannelId = task.ChannelId;
			AppConfig.activeTagId = task.TagId;
			
			btnPhone.setText(task.Phone);
			
			description = task.Description;
			etDescription.setText(description);
			
			if(task.Address != null){
				city = task.Address.City;
				area = task.Address.Area;
				fulladdress = task.Address.FullAddress;
				latitude = new BigDecimal(task.Address.LatLng.Latitude);
				longitude = new BigDecimal(task.Address.LatLng.Longitude);
				btnAddress.setText(StringUtils.shortAddress(fulladdress));
			}
		}
		
		// Runs for new tasks and for tasks without an address; the user's full address is shown
		// unshortened here, unlike the task branch.
		if(appContext.isLogin() && (task == null || (task != null && task.Address == null))){
			if(loginUser.Address != null){
				city = loginUser.Address.City;
				area = loginUser.Address.Area;
				fulladdress = loginUser.Address.FullAddress;
				latitude = new BigDecimal(loginUser.Address.LatLng.Latitude);
				longitude = new BigDecimal(loginUser.Address.LatLng.Longitude);
				btnAddress.setText(fulladdress);
			}
			
			btnPhone.setText(loginUser.Cellphone);
		}
	}
	
	/**
	 * Shows the progress bar, calls taskPost on a new thread, and lets the Handler, created here
	 * on the UI thread, update views with the result.
	 */
	private void postTask(){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				// A new Message has what = 0, so 0 means taskPost returned; -1 is set only when it
				// threw.
				if(msg.what == 0){
					NoDataResult result = (NoDataResult)msg.obj;
					if(result.isSuccess()){
						UIHelper.ToastMessage(PostTask.this, "发布成功");
						// On success, opens the user's post list and closes this form.
						Intent intent = new Intent(PostTask.this, UserCenterPosts.class);
						startActivity(intent);
						finish();
					}else{
						UIHelper.ToastMessage(PostTask.this, result.getMessage());
					}
						
				}else{
					UIHelper.ToastMessage(PostTask.this, "异常");
				}
			}
		};
		
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				NoDataResult result = null;
				try {	
					// taskId 0 with a null task is sent for a new post; the phone sent is
					// loginUser's cellphone, not the text shown on btnPhone.
					result = appContext.taskPost(taskId, title, description, images, amount, heBid, realSettlement,
							serviceApproach, deadline, tagId, productId, loginUser.Cellphone, null, city, area, fulladdress,
							latitude, longitude, isAnonymous);
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.post_task);
		
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}
	
	/**
	 * Both options need mounted external storage; each choice makes a new timestamped pair of file
	 * names, one for the raw camera shot (origUri) and one for the cropped result (picPath,
	 * picFile, cropUri).
	 */
	public void imageChooseItem(){
		AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("上传图片")
		.setIcon(android.R.drawable.btn_star)
		.setItems(R.array.image_from, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String picName = "";
				String picCropName = "";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}

				} else {
					UIHelper.ToastMessage(PostTask.this, "无法保存上传的图片，请检查SD卡是否挂载");
					return;
				}
				// Names are unique to the second, so two picks within the same second reuse the
				// same files.
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				picName = "yq_" + timeStamp + ".jpg";
				picCropName = "yq_crop_" + timeStamp + ".jpg";
				picPath = FILE_SAVEPATH + picCropName;
				picFile = new File(picPath);
				origUri = Uri.fromFile(new File(FILE_SAVEPATH, picName));
				cropUri = Uri.fromFile(picFile);
				
				// Item 0 picks from the gallery with cropping in one step; item 1 takes a photo
				// into origUri, and onActivityResult then sends it to the crop step.
				if (item == 0) {
					startActionPickCrop();
				} else if (item == 1) {
					startActionCamera(origUri);
				}
			}
		}).create();

		imageDialog.show();
	}
	
	private void startActionPickCrop(Uri output) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);
        intent.putExtra("outputY", CROP);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
	}
	
	/**
	 * Asks for the cropped bitmap back in the result extras ("return-data"), which
	 * onActivityResult reads under "data".
	 */
	private void startActionPickCrop() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);
        intent.putExtra("outputY", CROP);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
	}

	/**
	 * The camera writes the full photo to output, so no bitmap comes back; request code 1 triggers
	 * the crop of origUri.
	 */
	private void startActionCamera(Uri output) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        startActivityForResult(intent, 1);
	}

	private void startActionCrop(Uri data, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);
        intent.putExtra("outputY", CROP);
        startActivityForResult(intent, 2);//咔嚓完裁剪
	}
	
	/**
	 * Crops the camera file and, like the gallery path, returns the bitmap in the result extras
	 * under request code 2.
	 */
	private void startActionCrop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);
        intent.putExtra("outputY", CROP);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 2);//咔嚓完裁剪
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed results are ignored, leaving earlier choices unchanged.
		if(resultCode != RESULT_OK)
			return;
		
		switch(requestCode){
			case 0:
			case 2:
				Bitmap bitmap;
				try {
					// Codes 0 and 2 both return the cropped bitmap inline; it is saved to picPath
					// so uploadPic can send picFile, and a save error stops the upload.
					bitmap = data.getParcelableExtra("data");
					ImageUtils.saveImageToSD(picPath, bitmap, 100);
				} catch (IOException e) {
					e.printStackTrace();
					UIHelper.ToastMessage(PostTask.this, "上传失败");
					break;
				}
				uploadPic();
				break;
			case 1: {//拍照
				startActionCrop(origUri);//拍照后裁剪
				break;
			}
			case 3:{//帖子报价
				// Missing extras fall back to false, false and 0, which validate rejects as an
				// invalid amount.
				heBid = data.getBooleanExtra("heBid", false);
				realSettlement = data.getBooleanExtra("realSettlement", false);
				amount = data.getIntExtra("amount", 0);
				
				if(heBid){
					btnAmount.setText("请他报价");
				}else if(realSettlement){
					btnAmount.setText("按实结算");
				}else{
					btnAmount.setText(amount + "元");
				}
				break;
			}
			case 4:{//帖子分类
				tagId = data.getIntExtra("tagId", 0);
				btnTag.setText(data.getStringExtra("tagName"));
				break;
			}
			case 6:
				// The character removed from the city name is stripped wherever it appears.
				city = data.getStringExtra("city").replace("市", "");
				area = data.getStringExtra("area");
				fulladdress = data.getStringExtra("fullAddress");
				// Coordinates default to 0 when the extras are missing.
				latitude = new BigDecimal(data.getDoubleExtra("latitude", 0));
				longitude = new BigDecimal(data.getDoubleExtra("longitude", 0));
				btnAddress.setText(fulladdress);
				
				break;
		}
	}
	
	/**
	 * Adds a 75 dp square thumbnail with a delete button; an empty imgUrl shows the just-uploaded
	 * picBitmap, otherwise the image is loaded from imgUrl with a default picture as the
	 * placeholder.
	 */
	private void addPic(int picId, String imgUrl){
		final View picView = getLayoutInflater().inflate(R.layout.post_task_pic, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIHelper.dip2px(this, 75), UIHelper.dip2px(this, 75));
		lp.setMargins(0, 0, UIHelper.dip2px(this, 5), 0);
		ImageView ivPic = (ImageView)picView.findViewById(R.id.ivPic);
		if(StringUtils.isEmpty(imgUrl)){
			ivPic.setImageBitmap(picBitmap);
		}else{
			bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
			bitmapManager.loadBitmap(imgUrl, ivPic);
		}
		
		picView.setTag(picId);
		ImageButton ibDel = (ImageButton)picView.findViewById(R.id.ibDel);
		ibDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the boxed picId, so remove finds the entry put below.
				imageIds.remove(picView.getTag());
				llPicHolder.removeView(picView);
				// The add button is hidden at 4 children and shown again when a delete brings the
				// count back to 3; if the holder starts with one child, that allows three
				// pictures.
				if(llPicHolder.getChildCount() == 3){
					ibAddPic.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Inserted before the current last child, so that child stays at the end.
		llPicHolder.addView(picView, llPicHolder.getChildCount() - 1, lp);
		
		// Adding the same id twice keeps one map entry but shows two thumbnails.
		imageIds.put(picId, picId);
		if(llPicHolder.getChildCount() == 4)
			ibAddPic.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a 200x200 thumbnail into picBitmap and uploads picFile on a worker thread; the
	 * Handler then adds the thumbnail under the returned Id, or shows a failure toast.
	 */
	private void uploadPic(){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if(msg.what == 0){
					JSONObject result = (JSONObject)msg.obj;
					try{
						// Only a positive "Id" counts as success; a null result or a missing key
						// is reported as a failed upload.
						if(result != null && result.getInt("Id") > 0){
							addPic(result.getInt("Id"), "");
						}else{
							UIHelper.ToastMessage(PostTask.this, "上传失败");
						}
					}catch(JSONException e){
						e.printStackTrace();
						UIHelper.ToastMessage(PostTask.this, "上传失败");
					}
				}else{
					UIHelper.ToastMessage(PostTask.this, "上传失败");
				}
			}
		};
		
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				// picBitmap is set before the message is sent, so addPic on the UI thread sees the
				// new thumbnail.
				if (!StringUtils.isEmpty(picPath) && picFile.exists()) {
					picBitmap = ImageUtils.loadImgThumbnail(picPath, 200, 200);
				}
				
				Message msg = new Message();
				try {	
					JSONObject result = appContext.uploadImage(appContext.getLoginUser().User.UserId, "file", "Task", picFile);
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the shared active ids that loadData may have set while editing, so they do not
		// carry over to other screens.
		AppConfig.activeChannelId = 0;
		AppConfig.activeTagId = 0;
		AppConfig.activeAddress = 0;
	}
}
