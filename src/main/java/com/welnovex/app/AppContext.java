/*
 * Acts as the app-wide Application object in front of the YouQiuApi client. Most public methods
 * check connectivity, make one api call, and when offline return a failed result built from a
 * string resource. The list and page queries also save successful, non-empty results as serialized
 * objects in private app files named from their parameters. They read those files back when
 * offline, or when a cache exists and no refresh is forced. The logged-in user lives in a static
 * field that is restored lazily from the "loginUser" file, and its access token is pushed into the
 * api client. Several methods run their call on a new thread and report to a Handler through a
 * Message whose what field signals the outcome.
 */
package com.welnovex.app;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.Comment;
import com.welnovex.api.sdk.model.Contact;
import com.welnovex.api.sdk.model.ContractInfo;
import com.welnovex.api.sdk.model.ContractRecord;
import com.welnovex.api.sdk.model.District;
import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.GradeCount;
import com.welnovex.api.sdk.model.LoginUser;
import com.welnovex.api.sdk.model.MonkeyGrade;
import com.welnovex.api.sdk.model.NewVersion;
import com.welnovex.api.sdk.model.PostsCount;
import com.welnovex.api.sdk.model.PriMessage;
import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.RelatedTask;
import com.welnovex.api.sdk.model.Relationship;
import com.welnovex.api.sdk.model.Shop;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.model.SupplierDescription;
import com.welnovex.api.sdk.model.SysMessage;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.model.UserSummary;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.common.CellIDInfo;
import com.welnovex.app.common.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends Application {
	public static final int PAGE_SIZE = 10;
	/**
	 * Used both as the cache file name and as the value stored in it, so the guide flag is just
	 * the presence of a readable file; see setGuided and isGuided.
	 */
	public static final String NOVICE_GUIDANCE = "guide20130108";
	/**
	 * Static, so every reference to the Application shares one session. Null means no one is
	 * logged in, or the session has not yet been restored from the "loginUser" file; getLoginUser
	 * handles that lazily.
	 */
	private static LoginUser loginUser;
	/**
	 * Thirty seconds in milliseconds. isBetterLocation treats two fixes further apart in time than
	 * this as clearly newer or older, whatever their accuracy.
	 */
	private static final int CHECK_INTERVAL = 1000 * 30;
	/**
	 * The single api client for the app. initLogin and userCenterLogin set its access token and
	 * userCenterLogout clears it, so calls made through it carry whatever session is current.
	 */
	private YouQiuApi api = new YouQiuApi();

	/**
	 * Estimates the device position from the serving cell and its neighbours. It posts them as
	 * JSON to a remote location service and reads latitude, longitude and accuracy from the
	 * reply's location object. It returns null when there is no cell data. On a network failure
	 * the result also stays null, because the Location is created only after the reply has been
	 * parsed.
	 */
	public Location callGear() {
		Location location = null;
		List<CellIDInfo> CellIDInfos = getCellIDInfos();
		// getCellIDInfos returns null when the cell location is unavailable, and an empty list for
		// network types it does not handle; both cases stop here.
		if (CellIDInfos == null || CellIDInfos.isEmpty())
			return null;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://www.google.com/loc/json");
		JSONObject holder = new JSONObject();
		try {
			// The top-level fields describe the home network using entry 0, which getCellIDInfos
			// always fills with the serving cell before any neighbour.
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("home_mobile_country_code",
					CellIDInfos.get(0).MobileCountryCode);
			holder.put("home_mobile_network_code",
					CellIDInfos.get(0).MobileNetworkCode);
			holder.put("radio_type", CellIDInfos.get(0).RadioType);
			holder.put("request_address", true);
			// The address language follows the serving cell's country code: "460" asks for zh_CN
			// and any other code for en_US.
			if ("460".equals(CellIDInfos.get(0).MobileCountryCode))
				holder.put("address_language", "zh_CN");
			else
				holder.put("address_language", "en_US");
			JSONArray array = new JSONArray();
			JSONObject current_data = new JSONObject();
			current_data.put("cell_id", CellIDInfos.get(0).CellID);
			current_data.put("location_area_code",
					CellIDInfos.get(0).LocationAreaCode);
			current_data.put("mobile_country_code",
					CellIDInfos.get(0).MobileCountryCode);
			current_data.put("mobile_network_code",
					CellIDInfos.get(0).MobileNetworkCode);
			// The serving cell is sent with fixed age, signal strength and timing advance values;
			// the neighbour entries below carry only identifiers and age.
			current_data.put("age", 0);
			current_data.put("signal_strength", -60);
			current_data.put("timing_advance", 5555);
			array.put(current_data);
			if (CellIDInfos.size() > 1) {
				// Starts at index 1 so the serving cell, already added, is not sent a second time.
				for (int i = 1; i < CellIDInfos.size(); i++) {
					JSONObject data = new JSONObject();
					data.put("cell_id", CellIDInfos.get(i).CellID);
					data.put("location_area_code",
							CellIDInfos.get(i).LocationAreaCode);
					data.put("mobile_country_code",
							CellIDInfos.get(i).MobileCountryCode);
					data.put("mobile_network_code",
							CellIDInfos.get(i).MobileNetworkCode);
					data.put("age", 0);
					array.put(data);
				}
			}
			holder.put("cell_towers", array);
			StringEntity se = new StringEntity(holder.toString());
			post.setEntity(se);
			HttpResponse resp = client.execute(post);
			HttpEntity entity = resp.getEntity();
			// The reply is read line by line and joined without separators, then parsed as a
			// single JSON object.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			StringBuffer sb = new StringBuffer();
			String result = br.readLine();
			while (result != null) {
				sb.append(result);
				result = br.readLine();
			}
			br.close();
			client.getConnectionManager().shutdown();
			JSONObject data = new JSONObject(sb.toString());
			// The reply must hold a location object whose latitude and longitude are JSON doubles.
			// Accuracy is parsed from its string form, so a whole number or a decimal both work.
			JSONObject locationData = (JSONObject) data.get("location");
			location = new Location("network");
			location.setLatitude((Double) locationData.get("latitude"));
			location.setLongitude((Double) locationData.get("longitude"));
			location.setAccuracy(Float.parseFloat(locationData.get("accuracy")
					.toString()));
			// The fix is stamped with the local clock at arrival, so isBetterLocation compares it
			// by receipt time.
			location.setTime(System.currentTimeMillis());
		} catch (JSONException ex) {
			// A JSONException can be thrown after the Location was created, for example when the
			// accuracy key is missing, so the partly filled fix is discarded here.
			location = null;
			ex.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return location;
	}

	/**
	 * Removes the search history that saveKeyword writes and readKeywords reads under
	 * "pre_keywords".
	 */
	public void clearPreKeywords() {
		String fileName = "pre_keywords";
		deleteObject(fileName);
	}

	/**
	 * 删除缓存
	 * 
	 * @param fileName
	 */
	public void deleteObject(final String fileName) {
		// Resolves the name in the app's private files directory, where openFileOutput writes, so
		// names given to saveObject map to the same file. A missing file is ignored.
		File data = getFileStreamPath(fileName);
		if (data.exists())
			data.delete();
	}

	/**
	 * Fetches reverse-geocoding JSON for a coordinate pair. The base URL comes from the system
	 * property youqiu.geo.url or a built-in default, and the query asks for UTF-8 output in zh-CN.
	 * Network errors leave the buffer empty, and text that cannot be parsed leaves the fresh empty
	 * JSONObject in place. So callers always get an object and learn that data is missing only
	 * when they look up Placemark.
	 */
	private JSONObject geocodeAddr(double lantitude, double longitude) {
		// Example: latitude 31.2 and longitude 121.5 give the query q=+31.2,121.5, followed by the
		// output, encoding, language and sensor parameters.
		String urlString = System.getProperty("youqiu.geo.url", "http://ditu.google.com/maps/geo") + "?q=+" + lantitude
				+ "," + longitude + "&output=json&oe=utf8"
				+ "&hl=zh-CN&sensor=false";
		URL url;
		StringBuilder sTotalString = new StringBuilder();
		try {
			url = new URL(urlString);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			InputStream urlStream = httpConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(urlStream));
			while (true) {
				String sCurrentLine = bufferedReader.readLine();
				if (sCurrentLine == null) {
					break;
				}
				sTotalString.append(sCurrentLine);
			}
			bufferedReader.close();
			httpConnection.disconnect();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(sTotalString.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Returns the address text of the first Placemark. It returns null when geocodeAddr gave no
	 * Placemark array, the array is empty, or the entry has no address; each of these is caught
	 * and logged.
	 */
	public String getAddressByLatLng(double Latitude, double Longitude) {
		String address = null;
		JSONObject jsonObject = geocodeAddr(Latitude, Longitude);
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("Placemark");
			JSONObject placemark = jsonArray.getJSONObject(0);
			address = placemark.getString("address");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Walks the first Placemark through AddressDetails, Country, AdministrativeArea and Locality.
	 * The locality name, its DependentLocality name and that entry's Thoroughfare name fill
	 * locality, sub-locality and feature name. If a level above Locality is missing, the result is
	 * null. If a deeper key is missing, the Address created so far is returned partly filled.
	 */
	public Address getAddressFromLocation(double Latitude, double Longitude) {
		Address address = null;
		JSONObject jsonObject = geocodeAddr(Latitude, Longitude);
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("Placemark");
			JSONObject locality = jsonArray.getJSONObject(0)
					.getJSONObject("AddressDetails").getJSONObject("Country")
					.getJSONObject("AdministrativeArea")
					.getJSONObject("Locality");
			// Uses the device's default locale, not the zh-CN language requested from the service.
			address = new Address(Locale.getDefault());
			address.setLocality(locality.getString("LocalityName"));
			address.setSubLocality(locality.getJSONObject("DependentLocality")
					.getString("DependentLocalityName"));
			address.setFeatureName(locality.getJSONObject("DependentLocality")
					.getJSONObject("Thoroughfare").getString("ThoroughfareName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Collects the serving cell and the neighbouring cells reported by TelephonyManager, always
	 * with the serving cell first. GPRS, EDGE and HSDPA are read as GSM; 1xRTT, CDMA, EVDO_0 and
	 * EVDO_A are read as CDMA. A null cell location gives null, and any other network type gives
	 * an empty list.
	 */
	private ArrayList<CellIDInfo> getCellIDInfos() {
		ArrayList<CellIDInfo> CellIDInfos = new ArrayList<CellIDInfo>();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		CellIDInfo CellID = new CellIDInfo();
		int type = tm.getNetworkType();
		if (type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_EDGE
				|| type == TelephonyManager.NETWORK_TYPE_HSDPA) {
			// The cast assumes the cell location matches the network type tested above.
			GsmCellLocation gsm = (GsmCellLocation) tm.getCellLocation();
			if (gsm == null) {
				return null;
			} else {
				CellID.CellID = gsm.getCid();
				CellID.LocationAreaCode = gsm.getLac();
				// The operator string is split by position: the first three characters become the
				// country code and the next two the network code, so "12345" gives "123" and "45".
				CellID.MobileCountryCode = tm.getNetworkOperator().substring(0,
						3);
				CellID.MobileNetworkCode = tm.getNetworkOperator().substring(3,
						5);
				CellID.RadioType = "gsm";
				CellIDInfos.add(CellID);
				// Each neighbour takes only its cell id from the neighbour list. The country,
				// network and area codes are copied from the serving cell, and no radio type is
				// set.
				List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
				int count = infos.size();
				for (int i = 0; i < count; i++) {
					CellIDInfo cell = new CellIDInfo();
					cell.CellID = infos.get(i).getCid();
					cell.MobileCountryCode = tm.getNetworkOperator().substring(
							0, 3);
					cell.MobileNetworkCode = tm.getNetworkOperator().substring(
							3, 5);
					cell.LocationAreaCode = gsm.getLac();
					CellIDInfos.add(cell);
				}
				return CellIDInfos;
			}
		} else if (type == TelephonyManager.NETWORK_TYPE_1xRTT
				|| type == TelephonyManager.NETWORK_TYPE_CDMA
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			CdmaCellLocation cdma = (CdmaCellLocation) tm.getCellLocation();
			if (cdma == null) {
				return null;
			} else {
				// For CDMA, the network id is used as the area code, the system id as the network
				// code and the base station id as the cell id. Only the country code comes from
				// the operator string.
				int lac = cdma.getNetworkId();
				String mcc = tm.getNetworkOperator().substring(0, 3);
				String mnc = String.valueOf(cdma.getSystemId());
				int cellId = cdma.getBaseStationId();
				CellID.CellID = cellId;
				CellID.MobileCountryCode = mcc;
				CellID.MobileNetworkCode = mnc;
				CellID.LocationAreaCode = lac;
				CellID.RadioType = "cdma";
				CellIDInfos.add(CellID);
				List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
				int count = infos.size();
				// CDMA neighbours reuse the serving cell's mcc, mnc and area code worked out
				// above.
				for (int i = 0; i < count; i++) {
					CellIDInfo cell = new CellIDInfo();
					cell.CellID = infos.get(i).getCid();
					cell.MobileCountryCode = mcc;
					cell.MobileNetworkCode = mnc;
					cell.LocationAreaCode = lac;
					CellIDInfos.add(cell);
				}
				return CellIDInfos;
			}
		}
		// Reached only for network types not listed above, returning the list that is still empty.
		return CellIDInfos;
	}

	/**
	 * Loads the channel list, cache first. The api is called only when online and no readable
	 * "all_channels" file exists, so a cached list is not refreshed until that file is deleted or
	 * fails to read back. A successful, non-empty reply is saved. When reading the cache yields
	 * nothing, a failed result with the channel load error text is returned.
	 */
	public ListResult<Channel> getChannels() {
		String fileName = "all_channels";
		ListResult<Channel> result;
		// isReadDataCache deserializes the file to test it, so a file that cannot be read back
		// counts as absent and leads to a fresh download.
		if (isNetworkConnected() && !isReadDataCache(fileName)) {
			result = api.getChannels();
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			// Unchecked cast: the file must hold what saveObject wrote under this name.
			result = (ListResult<Channel>) readObject(fileName);
			if (result == null)
				result = new ListResult<Channel>(false,
						getString(R.string.channel_load_error));
		}
		return result;
	}

	/**
	 * Same cache-first pattern as getChannels, using the "all_districts" file and the district
	 * load error text.
	 */
	public ListResult<District> getDistricts() {
		String fileName = "all_districts";
		ListResult<District> result;
		if (isNetworkConnected() && !isReadDataCache(fileName)) {
			result = api.getDistricts();
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (ListResult<District>) readObject(fileName);
			if (result == null)
				result = new ListResult<District>(false,
						getString(R.string.district_load_error));
		}
		return result;
	}

	/**
	 * Restores the session from disk on first access; a null result after that means no successful
	 * login has been saved.
	 */
	public LoginUser getLoginUser() {
		if (loginUser == null)
			initLogin();
		return loginUser;
	}

	/**
	 * Reads the SingleResult that userCenterLogin saved under "loginUser". If it was successful,
	 * it restores the static user and reapplies the access token to the api client. A missing or
	 * unreadable file leaves the current state unchanged.
	 */
	public void initLogin() {
		final SingleResult<LoginUser> result = (SingleResult<LoginUser>) readObject("loginUser");
		if (result != null && result.isSuccess()) {
			loginUser = result.getData();
			api.setAccessToken(loginUser.AccessToken);
		}
	}

	/**
	 * 判断当前位置是否要比之前位置要好.
	 * 
	 * @param location
	 *            : 当前位置
	 * @param currentBestLocation
	 *            : 之前位置
	 * @return
	 */
	public boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		// Only the earlier fix may be null, and then any new fix is accepted; the new location
		// itself must be non-null.
		if (currentBestLocation == null) {
			// 判断是否在开始时获取
			return true;
		}
		// 检查新位置是否有更新到
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: fixes 45 s apart return true at once because 45000 exceeds 30000; fixes 20 s
		// apart fall through to the accuracy checks.
		boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		// 检查最新的位置是否更加准确
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		// Accuracy is a radius in metres, so a positive delta means the new fix is less precise.
		// The difference is truncated to an int, so a gap under one metre counts as equal.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: a fix 10 s newer, 150 m worse and from the same provider returns true through
		// the third branch; at 250 m worse it returns false.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// 检查更新的位置是否由相同的提供商
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());
		// 决定是否比较好的位置
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Tests only that the file exists, unlike isReadDataCache, which also needs the file to
	 * deserialize.
	 */
	private boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		File data = getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	/**
	 * 判断GPS是否开启
	 * 
	 * @return
	 */
	public boolean isGpsOpen() {
		// Reports whether the GPS provider is enabled in settings, not whether a fix is available.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gpsEnabled;
	}

	/**
	 * May trigger a disk read through getLoginUser when no user is in memory.
	 */
	public boolean isLogin() {
		return getLoginUser() != null;
	}

	/**
	 * 检测当前网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkConnected() {
		// A network that is still connecting counts as available; a null active network means
		// offline.
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	private boolean isReadDataCache(String cachefile) {
		// Deserializes the whole object to test for it; a file that fails to read back counts as
		// absent.
		return readObject(cachefile) != null;
	}

	/**
	 * 判断该两个位置是否是同一个提供商的
	 * 
	 * @param provider1
	 * @param provider2
	 * @return
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same; a null and a non-null provider do not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Pass-through wrapper: online, the api result is returned as is; offline, the api is not
	 * called and a failed result with the network_not_connected text is returned.
	 */
	public NoDataResult productBuyNow(int monkeyId, String city, String area,
			String shopAddress, BigDecimal longitude, BigDecimal latitude,
			String phone, String otherContacts, String version) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.productBuyNow(monkeyId, city, area, shopAddress,
					longitude, latitude, phone, otherContacts, version);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Offline, this lookup uses the generic load_error text instead of the network message that
	 * the action methods use.
	 */
	public SingleResult<GradeCount> productGradeCount(int monkeyId) {
		SingleResult<GradeCount> result;
		if (isNetworkConnected())
			result = api.productGradeCount(monkeyId);
		else
			result = new SingleResult<GradeCount>(false,
					getString(R.string.load_error));
		return result;
	}

	/**
	 * usingCache is forwarded to the api unchanged; this wrapper keeps no file cache of its own.
	 */
	public PageResult<EmployerGrade> productGrades(int monkeyId, Integer grade,
			Integer pageIndex, Integer pageSize, boolean usingCache) {
		PageResult<EmployerGrade> result;
		if (isNetworkConnected())
			result = api.productGrades(monkeyId, grade, pageIndex, pageSize,
					usingCache);
		else
			result = new PageResult<EmployerGrade>(false,
					getString(R.string.load_error));
		return result;
	}

	/**
	 * Returns null when offline instead of a failed result, so callers must check for null.
	 */
	public SingleResult<Product> productInfo(int monkeyId) {
		SingleResult<Product> result = null;
		if (isNetworkConnected())
			result = api.productInfo(monkeyId);
		return result;
	}

	/**
	 * Returns the saved search keywords, newest first, or a failed result with the load_error text
	 * when none are stored.
	 */
	public ListResult<String> readKeywords() {
		ListResult<String> result = (ListResult<String>) readObject("pre_keywords");
		if (result == null)
			result = new ListResult<String>(false,
					getString(R.string.load_error));
		return result;
	}

	/**
	 * 读取对象
	 * 
	 * @param file
	 * @return
	 */
	public Serializable readObject(String file) {
		// Deserializes the object in the named private file, returning null when the file is
		// missing or reading fails. A file that throws InvalidClassException, meaning its classes
		// no longer match, is deleted so later calls miss cleanly and fetch again. Other failures
		// leave the file in place.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// A FileNotFoundException here, after the existence check, is caught and treated as a
			// miss without logging.
			fis = openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InvalidClassException) {
				File data = getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				// Either stream can still be null when opening failed; the exception that causes
				// is caught and ignored, as is any error on close.
				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Moves the keyword to the front of the stored history and writes the whole list back. An
	 * equal existing entry is removed first, so each keyword appears once. Example: history [b, a]
	 * plus a gives [a, b]. With no stored history, the failed placeholder from readKeywords
	 * becomes a successful one-item list. The history has no length limit.
	 */
	public void saveKeyword(String keyword) {
		ListResult<String> result = readKeywords();
		if (result.isSuccess()) {
			for (String key : result.getDatas())
				if (key.equals(keyword)) {
					// Breaking straight after the removal stops the for-each from going on over a
					// list it has just changed, which could throw ConcurrentModificationException.
					result.getDatas().remove(key);
					break;
				}
			result.getDatas().add(0, keyword);
		} else {
			List<String> keywords = new ArrayList<String>();
			keywords.add(keyword);
			// The failed placeholder is reused by marking it successful and giving it a new
			// one-item list.
			result.setSuccess(true);
			result.setDatas(keywords);
		}
		saveObject(result, "pre_keywords");
	}

	/**
	 * 保存对象
	 * 
	 * @param ser
	 * @param file
	 */
	public boolean saveObject(Serializable ser, String file) {
		// Serializes the object into a private app file, replacing any earlier content, and
		// reports whether the write succeeded. Every cache in this class writes through here, so
		// stored classes must be Serializable, and readObject deletes files that later fail class
		// checks.
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			// Flushing before returning true means the buffered object data has been pushed to the
			// file stream; both streams are closed in finally.
			oos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// A stream can still be null when opening failed; the exception that causes is
				// caught and ignored.
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pass-through pager: only usingCache goes to the api and nothing is saved to a local file.
	 */
	public PageResult<ContractRecord> supplierContracts(int monkeyId,
			Integer pageIndex, Integer pageSize, boolean usingCache) {
		PageResult<ContractRecord> result;
		if (isNetworkConnected())
			result = api.supplierContracts(monkeyId, pageIndex, pageSize,
					usingCache);
		else
			result = new PageResult<ContractRecord>(false,
					getString(R.string.load_error));
		return result;
	}

	public NoDataResult supplierConcern(int monkeyId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.supplierConcern(monkeyId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Runs on a background thread and sends one Message to the handler. what is 0 when the call
	 * returned and -1 when it threw. When isCancel is true, obj carries the userCancelConcern
	 * result.
	 */
	public void concernUser(final int userId, final boolean isCancel,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if (isCancel)
						msg.obj = userCancelConcern(userId);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				// sendMessage delivers the Message on the handler's own thread, so the result can
				// be shown without touching views from this worker.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Picks concern or cancel by isCancel and reports as concernUser does. Both wrapped methods
	 * return a failed result when offline, so -1 appears only when an exception escapes.
	 */
	public void concernSupplier(final int monkeyId, final boolean isCancel,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if (!isCancel)
						msg.obj = supplierConcern(monkeyId);
					else
						msg.obj = supplierCancelConcern(monkeyId);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Overload used by the Handler-based concernTask below when it is not cancelling.
	 */
	public NoDataResult concernTask(int taskId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskConcern(taskId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Background version that reports through the handler: what is 0 on return and -1 on
	 * exception, and obj holds the concern or cancel result.
	 */
	public void concernTask(final int taskId, final boolean isCancel,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if (!isCancel)
						msg.obj = concernTask(taskId);
					else
						msg.obj = cancelConcernTask(taskId);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Called by concernProduct when isCancel is false.
	 */
	public NoDataResult productConcern(int monkeyId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.productConcern(monkeyId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Called by concernUser when isCancel is true.
	 */
	public NoDataResult userCancelConcern(int userId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.userCancelConcern(userId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Called by the Handler-based concernTask when isCancel is true.
	 */
	public NoDataResult cancelConcernTask(int taskId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskCancelConcern(taskId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Called by concernProduct when isCancel is true.
	 */
	public NoDataResult productCancelConcern(int monkeyId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.productCancelConcern(monkeyId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Called by concernSupplier when isCancel is true.
	 */
	public NoDataResult supplierCancelConcern(int monkeyId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.supplierCancelConcern(monkeyId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Offline, this lookup and the supplier lookups after it return a failed result with the
	 * load_error text.
	 */
	public SingleResult<SupplierDescription> supplierDcrp(int monkeyId) {
		SingleResult<SupplierDescription> result;
		if (isNetworkConnected())
			result = api.supplierDescription(monkeyId);
		else
			result = new SingleResult<SupplierDescription>(false,
					getString(R.string.load_error));
		return result;
	}

	public SingleResult<GradeCount> supplierGradeCount(int monkeyId) {
		SingleResult<GradeCount> result;
		if (isNetworkConnected())
			result = api.supplierGradeCount(monkeyId);
		else
			result = new SingleResult<GradeCount>(false,
					getString(R.string.load_error));
		return result;
	}

	public PageResult<EmployerGrade> supplierGrades(int monkeyId, Integer grade,
			Integer pageIndex, Integer pageSize, boolean usingCache) {
		PageResult<EmployerGrade> result;
		if (isNetworkConnected())
			result = api.supplierGrades(monkeyId, grade, pageIndex, pageSize,
					usingCache);
		else
			result = new PageResult<EmployerGrade>(false,
					getString(R.string.load_error));
		return result;
	}

	public SingleResult<SummarySupplier> supplierInfo(int monkeyId) {
		SingleResult<SummarySupplier> result;
		if (isNetworkConnected())
			result = api.supplierInfo(monkeyId);
		else
			result = new SingleResult<SummarySupplier>(false,
					getString(R.string.load_error));
		return result;
	}

	/**
	 * Passes false and null as the last two api arguments; userCenterConcernProducts calls the
	 * same api with true and the current user id.
	 */
	public PageResult<Product> supplierProducts(int monkeyId,
			Integer pageIndex, Integer pageSize, boolean usingCache) {
		PageResult<Product> result;
		if (isNetworkConnected())
			result = api.supplierProducts(monkeyId, pageIndex, pageSize,
					usingCache, false, null);
		else
			result = new PageResult<Product>(false,
					getString(R.string.load_error));
		return result;
	}

	/**
	 * The api is called when online and either no readable cache file exists or toUsingCache is
	 * true, so toUsingCache forces a network call even when a cache exists. Successful, non-empty
	 * pages are saved. Otherwise the cached page is returned, or a failed load_error result when
	 * there is none. Example: user 42, page 1 uses file "42usercenter_concern_products_1", and a
	 * logged-out user is keyed as 0.
	 */
	public PageResult<Product> userCenterConcernProducts(Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		int userId = 0;
		if (isLogin())
			userId = getLoginUser().User.UserId;
		final String fileName = new StringBuilder().append(userId)
				.append("usercenter_concern_products_").append(pageIndex)
				.toString();
		PageResult<Product> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			// Passes monkey id 0, true and the user id, where supplierProducts passes a monkey id,
			// false and null.
			result = api.supplierProducts(0, pageIndex, pageSize, usingCache,
					true, userId);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Product>) readObject(fileName);
			if (result == null)
				result = new PageResult<Product>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Builds the logged-in user's address list: the extra addresses cached in "<userId>addresses",
	 * with the profile address, when set, put at index 0. A logged-out user gets an empty list.
	 * saveUserAddresses drops the first entry before writing, to match this layout.
	 */
	public List<com.welnovex.api.sdk.model.Address> userAddresses() {
		List<com.welnovex.api.sdk.model.Address> addresses = new ArrayList<com.welnovex.api.sdk.model.Address>();
		if (isLogin()) {
			int userId = getLoginUser().User.UserId;
			final String fileName = new StringBuilder().append(userId)
					.append("addresses").toString();
			if (isReadDataCache(fileName))
				addresses = (List<com.welnovex.api.sdk.model.Address>) readObject(fileName);
			if (getLoginUser().User.Address != null)
				addresses.add(0, getLoginUser().User.Address);
		}
		return addresses;
	}

	/**
	 * Stores every address except the first in the user's addresses file. It copies into a new
	 * ArrayList, so the caller's list is not changed. An empty list or a logged-out user writes
	 * nothing. Example: [profile, a, b] stores [a, b].
	 */
	public void saveUserAddresses(
			List<com.welnovex.api.sdk.model.Address> addresses) {
		if (isLogin()) {
			int userId = getLoginUser().User.UserId;
			final String fileName = new StringBuilder().append(userId)
					.append("addresses").toString();
			if (addresses.size() > 0) {
				List<com.welnovex.api.sdk.model.Address> saveAddresses = new ArrayList<com.welnovex.api.sdk.model.Address>();
				saveAddresses.addAll(addresses);
				saveAddresses.remove(0);
				saveObject((Serializable) saveAddresses, fileName);
			}
		}
	}

	/**
	 * Same cache pattern as userCenterConcernProducts. The file name holds only the user id, the
	 * sysmessage prefix and the page index, so pageCount and pageSize do not separate cached
	 * pages.
	 */
	public PageResult<SysMessage> userCenterSysMessage(Integer pageIndex,
			Integer pageSize, boolean usingCache, Integer pageCount,
			boolean toUsingCache) {
		int userId = 0;
		if (isLogin())
			userId = getLoginUser().User.UserId;
		final String fileName = new StringBuilder().append(userId)
				.append("usercenter_sysmessage_").append(pageIndex).toString();
		PageResult<SysMessage> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterSysMessage(pageIndex, pageSize, usingCache,
					pageCount);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<SysMessage>) readObject(fileName);
			if (result == null)
				result = new PageResult<SysMessage>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Same cache pattern as userCenterConcernProducts, under the usercenter_concern_users_ prefix.
	 */
	public PageResult<SummaryUser> userCenterConcernUsers(Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		int userId = 0;
		if (isLogin())
			userId = getLoginUser().User.UserId;
		final String fileName = new StringBuilder().append(userId)
				.append("usercenter_concern_users_").append(pageIndex)
				.toString();
		PageResult<SummaryUser> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterConcernUsers(pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<SummaryUser>) readObject(fileName);
			if (result == null)
				result = new PageResult<SummaryUser>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Same cache pattern as userCenterConcernProducts, under the usercenter_concern_tasks_ prefix.
	 */
	public PageResult<Task> userCenterConcernTasks(Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		int userId = 0;
		if (isLogin())
			userId = getLoginUser().User.UserId;
		final String fileName = new StringBuilder().append(userId)
				.append("usercenter_concern_tasks_").append(pageIndex)
				.toString();
		PageResult<Task> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterConcernTasks(pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Task>) readObject(fileName);
			if (result == null)
				result = new PageResult<Task>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * All four paths go to the api, but only one of each pair goes into the cache key. tagPath is
	 * used for sort when non-empty, otherwise channelPath; trafficPath is used for area, otherwise
	 * districtPath. Example: channel "c", tag "t", district "d", traffic "r", order 1, keyword
	 * "k", page 2 give supplier_search_list_t_r_1_k_2.
	 */
	public PageResult<SummarySupplier> supplierSearchList(String channelPath,
			String tagPath, String districtPath, String trafficPath,
			Integer order, String keyword, Integer pageIndex, Integer pageSize,
			boolean usingCache, boolean toUsingCache) {
		String sort = "";
		if (!StringUtils.isEmpty(tagPath))
			sort = tagPath;
		else if (!StringUtils.isEmpty(channelPath))
			sort = channelPath;
		String area = "";
		if (!StringUtils.isEmpty(trafficPath))
			area = trafficPath;
		else if (!StringUtils.isEmpty(districtPath))
			area = districtPath;
		final String fileName = new StringBuilder().append("supplier_search_list_").append(sort).append("_")
				.append(area).append("_").append(order).append("_")
				.append(keyword).append("_").append(pageIndex).toString();
		PageResult<SummarySupplier> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			// The closing false and null match supplierProducts; userCenterConcernSuppliers passes
			// true and the user id to this same call.
			result = api.supplierSearchList(channelPath, tagPath, districtPath,
					trafficPath, order, keyword, pageIndex, pageSize, usingCache,
					false, null);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<SummarySupplier>) readObject(fileName);
			if (result == null)
				result = new PageResult<SummarySupplier>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Reuses the supplierSearchList api with every filter null, true and the user id, cached per
	 * user under the usercenter_concern_suppliers_ prefix and page.
	 */
	public PageResult<SummarySupplier> userCenterConcernSuppliers(
			Integer pageIndex, Integer pageSize, boolean usingCache,
			boolean toUsingCache) {
		int userId = 0;
		if (isLogin())
			userId = getLoginUser().User.UserId;
		final String fileName = new StringBuilder().append(userId)
				.append("usercenter_concern_suppliers_").append(pageIndex)
				.toString();
		PageResult<SummarySupplier> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.supplierSearchList(null, null, null, null, null, null,
					pageIndex, pageSize, usingCache, true, userId);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<SummarySupplier>) readObject(fileName);
			if (result == null)
				result = new PageResult<SummarySupplier>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Returns null when offline and never caches. Each corner goes to the api longitude first,
	 * then latitude, which is the opposite of this method's parameter order.
	 */
	public ListResult<SummarySupplier> supplierSearchMap(
			BigDecimal southWestLat, BigDecimal southWestLng,
			BigDecimal northEastLat, BigDecimal northEastLng,
			String channelPath, String tagPath, String keyword) {
		ListResult<SummarySupplier> result = null;
		if (isNetworkConnected())
			result = api.supplierSearchMap(channelPath, tagPath, keyword,
					southWestLng, southWestLat, northEastLng, northEastLat);
		return result;
	}

	public ListResult<SummarySupplier> supplierSearchMap(int lat1, int lon1,
			int lat2, int lon2, String channel, String tag) {
		// Coordinates arrive as integer microdegrees and are divided by one million: 31230000
		// becomes 31.23 degrees, then a BigDecimal of that double's exact binary value. The
		// keyword is fixed to null.
		return supplierSearchMap(new BigDecimal(lat1 / 1E6),
				new BigDecimal(lon1 / 1E6), new BigDecimal(lat2 / 1E6),
				new BigDecimal(lon2 / 1E6), channel, tag, null);
	}

	/**
	 * The cache key includes the text of the BigDecimal coordinates, so any change in position,
	 * even in the last digit, gives a new file. Example: channel "c", tag "t", longitude 121.5,
	 * latitude 31.2, page 1 give supplier_search_nearby_c_t_121.5_31.2_1.
	 */
	public PageResult<SummarySupplier> supplierSearchNearby(String channelPath,
			String tagPath, BigDecimal longitude, BigDecimal latitude,
			Integer pageIndex, Integer pageSize, boolean usingCache,
			boolean toUsingCache) {
		final String fileName = new StringBuilder().append("supplier_search_nearby_")
				.append(channelPath).append("_").append(tagPath).append("_")
				.append(longitude).append("_").append(latitude).append("_")
				.append(pageIndex).toString();
		PageResult<SummarySupplier> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.supplierSearchNearby(channelPath, tagPath, longitude,
					latitude, pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<SummarySupplier>) readObject(fileName);
			if (result == null)
				result = new PageResult<SummarySupplier>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Pass-through pager; offline, it returns a failed result with the load_error text.
	 */
	public PageResult<Shop> supplierShops(int monkeyId, int userId,
			boolean onlyFlagship, Integer pageIndex, Integer pageSize,
			boolean usingCache) {
		PageResult<Shop> result;
		if (isNetworkConnected())
			result = api.supplierShops(monkeyId, userId, onlyFlagship,
					pageIndex, pageSize, usingCache);
		else
			result = new PageResult<Shop>(false, getString(R.string.load_error));
		return result;
	}

	/**
	 * Passes the four ratings and extra text to the api in the order received.
	 */
	public NoDataResult taskAddEGrade(int taskId, int grade, int speed,
			int quality, int attitude, String extra) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskAddEmployerGrade(taskId, grade, speed, quality,
					attitude, extra);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public NoDataResult taskAddMGrade(int taskId, int grade, int paymentTimely,
			int cooperationHappy, String extra) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskAddMonkeyGrade(taskId, grade, paymentTimely,
					cooperationHappy, extra);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * The offline check runs inside the worker, so the handler receives what 0 and a NoDataResult
	 * unless the api call throws, which gives -1.
	 */
	public void taskApplyComplete(final Handler handler, final int taskId) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NoDataResult result;
					if (isNetworkConnected())
						result = api.taskApplyCompletion(taskId);
					else
						result = new NoDataResult(false,
								getString(R.string.network_not_connected));
					msg.obj = result;
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The api takes the arguments in a different order from this method: shop address comes before
	 * city and area, then version, then latitude before longitude. Keep that mapping when editing
	 * either signature.
	 */
	public NoDataResult taskBid(int taskId, Integer biddingId, Integer gold,
			boolean isSettle, Integer endurance, String description,
			int approach, String phone, String otherContacts,
			BigDecimal longitude, BigDecimal latitude, String city,
			String area, String shopAddress, String version) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskBid(taskId, biddingId, gold, isSettle, endurance,
					description, approach, phone, otherContacts, shopAddress,
					city, area, version, latitude, longitude);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Offline, this returns the network_not_connected message, unlike the supplier pagers, which
	 * use load_error.
	 */
	public PageResult<Bidding> taskBidList(int taskId, Integer pageIndex,
			Integer pageSize, boolean usingCache) {
		PageResult<Bidding> result;
		if (isNetworkConnected())
			result = api.taskBidList(taskId, pageIndex, pageSize, usingCache);
		else
			result = new PageResult<Bidding>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Reports like taskApplyComplete: what 0 with the result, or -1 if the call throws.
	 */
	public void taskCancel(final Handler handler, final int taskId) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NoDataResult result;
					if (isNetworkConnected())
						result = api.taskCancel(taskId);
					else
						result = new NoDataResult(false,
								getString(R.string.network_not_connected));
					msg.obj = result;
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sets what 0 and obj to the result; an exception is signalled only by what -1 and is not
	 * logged.
	 */
	public void taskCancelBid(final int biddingId, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NoDataResult result;
					if (isNetworkConnected())
						result = api.taskCancelBid(biddingId);
					else
						result = new NoDataResult(false,
								getString(R.string.network_not_connected));
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public NoDataResult commentTask(int taskId, String content, int type) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskComment(taskId, content, type);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Loads one page of task comments on a worker thread. what carries the number of comments in
	 * the page, so 0 means an empty page here, not the success code used by the other handler
	 * methods; -1 means an exception. arg1 echoes taskCmtAction so the handler can tell which
	 * request the reply answers.
	 */
	public void getTaskComments(final int taskId, final int currentPage,
			final int pageSize, final boolean usingCache,
			final Handler handler, final int taskCmtAction) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					PageResult<Comment> result;
					if (isNetworkConnected())
						result = api.taskCommentList(taskId, currentPage,
								pageSize, usingCache);
					else
						result = new PageResult<Comment>(false,
								getString(R.string.network_not_connected));
					// Offline, the failed PageResult's list is still sized; if getDatas returns
					// null, the resulting exception is caught and reported as -1.
					msg.what = result.getDatas().size();
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}

				// Set after the try, so arg1 is present on the failure message too.
				msg.arg1 = taskCmtAction;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Uses -1 as the action code when the caller supplies none.
	 */
	public void getTaskComments(final int taskId, final int currentPage,
			final int pageSize, final boolean usingCache, final Handler handler) {
		getTaskComments(taskId, currentPage, pageSize, usingCache, handler, -1);
	}

	/**
	 * Reports like taskApplyComplete: what 0 with the result, or -1 on exception.
	 */
	public void taskConfirmComplete(final int taskId, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NoDataResult result;
					if (isNetworkConnected())
						result = api.taskConfirmCompletion(taskId);
					else
						result = new NoDataResult(false,
								getString(R.string.network_not_connected));
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Passes latitude before longitude, matching this method's own parameter order.
	 */
	public NoDataResult taskContract(int biddingId, int gold,
			String description, String shopAddress, String contacts,
			String city, String area, BigDecimal latitude, BigDecimal longitude,
			String version) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.taskContract(biddingId, gold, description,
					shopAddress, contacts, city, area, latitude, longitude,
					version);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public SingleResult<ContractInfo> taskContractInfo(int taskId) {
		SingleResult<ContractInfo> result;
		if (isNetworkConnected())
			result = api.taskContractInfo(taskId);
		else
			result = new SingleResult<ContractInfo>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * On return, what carries the requested number of days; -1 marks an exception, so a days value
	 * of -1 could not be told apart from a failure.
	 */
	public void taskDelay(final int taskId, final int days, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NoDataResult result;
					if (isNetworkConnected())
						result = api.taskDelay(taskId, days);
					else
						result = new NoDataResult(false,
								getString(R.string.network_not_connected));
					msg.what = days;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public NoDataResult usercenterSendPriMessage(int myId, int targetId,
			int targetType, String message) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.userCenterSendPriMessage(myId, targetId, targetType,
					message);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Returns null when offline.
	 */
	public SingleResult<EmployerGrade> taskEmployerGrade(int taskId) {
		SingleResult<EmployerGrade> result = null;
		if (isNetworkConnected())
			result = api.taskEmployerGrade(taskId);
		return result;
	}

	/**
	 * Offline, no request is made and the handler receives what 0 with a null obj, so a null obj
	 * is how that case shows. Exceptions give -1 without logging.
	 */
	public void getTaskInfo(final int taskId, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				SingleResult<Task> result = null;
				try {
					if (isNetworkConnected())
						result = api.taskInfo(taskId);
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
	 * Returns null when offline.
	 */
	public SingleResult<MonkeyGrade> taskMonkeyGrade(int taskId) {
		SingleResult<MonkeyGrade> result = null;
		if (isNetworkConnected())
			result = api.taskMonkeyGrade(taskId);
		return result;
	}

	/**
	 * Offline, this returns network_not_connected and the city is left untouched.
	 */
	public NoDataResult taskPost(int channelId, String channelPath,
			String address, String images, Integer gold, boolean isAssign,
			boolean isSettle, int approach, Date deadline, int districtId,
			Integer trafficId, String phone, String contact, String city,
			String area, String shopAddress, BigDecimal longitude,
			BigDecimal latitude, boolean isPrivacy) {
		NoDataResult result;
		if (isNetworkConnected()) {
			// The city value "上海市" is sent as "上海", without its final character; other city names
			// pass unchanged.
			if ("上海市".equals(city))
				city = "上海";
			result = api.taskPost(channelId, channelPath, address, images, gold,
					isAssign, isSettle, approach, deadline, districtId,
					trafficId, phone, contact, city, area, shopAddress,
					longitude, latitude, isPrivacy);
		} else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Online, what is 0 and obj holds the api result. Offline, the failed result is still put in
	 * obj and what keeps the Message default of 0, so the handler must check the result's success
	 * flag rather than what.
	 */
	public void getRelationshipBetweenTask(final int taskId,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<Relationship> result;
					if (isNetworkConnected()) {
						result = api.taskRelationship(taskId);
						msg.what = 0;
						msg.obj = result;
					} else {
						result = new SingleResult<Relationship>(false,
								getString(R.string.network_not_connected));
					}
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Returns null when offline. The keyword is fixed to null and the corners are passed longitude
	 * first, as in supplierSearchMap.
	 */
	public ListResult<Task> taskSearchMap(BigDecimal southWestLat,
			BigDecimal southWestLng, BigDecimal northEastLat,
			BigDecimal northEastLng, String channelPath, String tagPath) {
		ListResult<Task> result = null;
		if (isNetworkConnected())
			result = api
					.taskSearchMap(channelPath, tagPath, null,
							southWestLng, southWestLat,
							northEastLng, northEastLat);
		return result;
	}

	public ListResult<Task> taskSearchMap(int lat1, int lon1, int lat2,
			int lon2, String channel, String tag) {
		// Converts integer microdegrees to degrees by dividing by one million before delegating;
		// for example, 121470000 becomes 121.47.
		return taskSearchMap(new BigDecimal(lat1 / 1E6),
				new BigDecimal(lon1 / 1E6), new BigDecimal(lat2 / 1E6),
				new BigDecimal(lon2 / 1E6), channel, tag);
	}

	/**
	 * The cache key adds the name filter between tag and coordinates; a null name or path appears
	 * as the text "null" in the file name.
	 */
	public PageResult<Task> taskSearchNearby(String channelPath,
			String tagPath, String name, BigDecimal longitude,
			BigDecimal latitude, Integer pageIndex, Integer pageSize,
			boolean usingCache, boolean toUsingCache) {
		final String fileName = new StringBuilder().append("task_search_nearby_")
				.append(channelPath).append("_").append(tagPath).append("_")
				.append(name).append("_").append(longitude).append("_")
				.append(latitude).append("_").append(pageIndex).toString();
		PageResult<Task> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.taskSearchNearby(channelPath, tagPath, name, longitude,
					latitude, pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Task>) readObject(fileName);
			if (result == null)
				result = new PageResult<Task>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Returns null when offline, as well as whatever the api returns.
	 */
	public JSONObject uploadImage(int tag, String path, String type, File image) {
		JSONObject result = null;
		if (isNetworkConnected())
			result = api.uploadImage(tag, path, type, image);
		return result;
	}

	/**
	 * On success, stores the returned user in the static field, records the auto-login choice, the
	 * account and a Base64 encoding of the password, and sets the api access token. It then saves
	 * the whole result under "loginUser" for initLogin to restore. A failed or offline attempt
	 * leaves any existing session untouched.
	 */
	public SingleResult<LoginUser> userCenterLogin(String account,
			String password, boolean isAutoLogin) {
		final String fileName = "loginUser";
		SingleResult<LoginUser> result;
		if (isNetworkConnected())
			result = api.userCenterLogin(account, password);
		else
			result = new SingleResult<LoginUser>(false,
					getString(R.string.network_not_connected));
		if (result.isSuccess()) {
			AppContext.loginUser = result.getData();
			AppContext.loginUser.IsAutoLogin = isAutoLogin;
			AppContext.loginUser.UserName = account;
			// getBytes uses the platform default charset and userCenterAutoLogin decodes with the
			// same default, so both must see the same charset for non-ASCII passwords to
			// round-trip.
			AppContext.loginUser.Password = Base64.encodeToString(
					password.getBytes(), Base64.DEFAULT);
			api.setAccessToken(loginUser.AccessToken);
			saveObject(result, fileName);
		}
		return result;
	}

	/**
	 * When the restored user has auto-login set, repeats the login on a background thread with the
	 * stored account and decoded password to refresh the session and token. The outcome is only
	 * logged on failure and is not reported to any caller.
	 */
	public void userCenterAutoLogin() {
		if (isAutoLogin())
			new Thread() {
				@Override
				public void run() {
					try {
						userCenterLogin(
								AppContext.loginUser.UserName,
								new String(Base64.decode(
										AppContext.loginUser.Password, Base64.DEFAULT)), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
	}

	public boolean isAutoLogin() {
		// isLogin triggers the lazy restore first, so this works at startup without an explicit
		// initLogin call.
		return isLogin() && loginUser.IsAutoLogin;
	}

	/**
	 * Always clears the static user, the api token and the saved "loginUser" file, even when
	 * offline or when the server call fails. Without a network or a session, it returns a
	 * successful empty result.
	 */
	public NoDataResult userCenterLogout() {
		NoDataResult result;
		if (isNetworkConnected() && isLogin())
			result = api.userCenterLogout();
		else
			result = new NoDataResult(true, "");
		AppContext.loginUser = null;
		api.setAccessToken(null);
		deleteObject("loginUser");
		return result;
	}

	/**
	 * Logged-in cache names start with the user id and an underscore; logged-out names start with
	 * nothing. Example: user 42, status 3, page 1 give 42_usercenter_orders_3_1.
	 */
	public PageResult<Task> userCenterOrders(int status, Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		String name = "";
		if (isLogin())
			name = new StringBuilder()
					.append(getLoginUser().User.UserId)
					.append("_").toString();
		final String fileName = new StringBuilder().append(name)
				.append("usercenter_orders_").append(status).append("_")
				.append(pageIndex).toString();
		PageResult<Task> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterOrders(status, pageIndex, pageSize,
					usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Task>) readObject(fileName);
			if (result == null)
				result = new PageResult<Task>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Fetches contacts through the api's userCenterContracts and caches them per user and page
	 * under the usercenter_contacts_ prefix.
	 */
	public PageResult<Contact> userCenterContacts(Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		String name = "";
		if (isLogin())
			name = new StringBuilder()
					.append(getLoginUser().User.UserId)
					.append("_").toString();
		final String fileName = new StringBuilder().append(name)
				.append("usercenter_contacts_").append(pageIndex).toString();
		PageResult<Contact> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterContracts(pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Contact>) readObject(fileName);
			if (result == null)
				result = new PageResult<Contact>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * The cache key covers target id, target type and page, but not source or OldestMsgId, so
	 * pages fetched with different oldest-message ids share one file.
	 */
	public PageResult<PriMessage> userCenterPriMessage(int targetId,
			int targetType, int sourceId, int sourceType, int OldestMsgId,
			Integer pageIndex, Integer pageSize, boolean usingCache,
			boolean toUsingCache) {
		String name = "";
		if (isLogin())
			name = new StringBuilder()
					.append(getLoginUser().User.UserId)
					.append("_").toString();
		final String fileName = new StringBuilder().append(name)
				.append("usercenter_primessage_").append(targetId).append("_")
				.append(targetType).append("_").append(pageIndex).toString();
		PageResult<PriMessage> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterPriMessage(targetId, targetType, sourceId,
					sourceType, OldestMsgId, pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<PriMessage>) readObject(fileName);
			if (result == null)
				result = new PageResult<PriMessage>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * The cache key covers target id, target type and page but not source id or type, so different
	 * sources for the same target share one file.
	 */
	public PageResult<RelatedTask> userCenterRelatedTasks(int targetId,
			int targetType, int sourceId, int sourceType, Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		String name = "";
		if (isLogin())
			name = new StringBuilder()
					.append(getLoginUser().User.UserId)
					.append("_").toString();
		final String fileName = new StringBuilder().append(name)
				.append("usercenter_relatedtasks_").append(targetId)
				.append("_").append(targetType).append("_").append(pageIndex)
				.toString();
		PageResult<RelatedTask> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterRelatedTasks(targetId, targetType, sourceId,
					sourceType, pageIndex, pageSize, usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<RelatedTask>) readObject(fileName);
			if (result == null)
				result = new PageResult<RelatedTask>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	/**
	 * Offline, this returns a failed result with the network_not_connected text.
	 */
	public SingleResult<PostsCount> userCenterOrdersCount() {
		SingleResult<PostsCount> result;
		if (isNetworkConnected())
			result = api.userCenterOrdersCount();
		else
			result = new SingleResult<PostsCount>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Same pattern as userCenterOrders, under the usercenter_posts_ prefix keyed by status and
	 * page.
	 */
	public PageResult<Task> userCenterPosts(int status, Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean toUsingCache) {
		String name = "";
		if (isLogin())
			name = new StringBuilder()
					.append(getLoginUser().User.UserId)
					.append("_").toString();
		final String fileName = new StringBuilder().append(name)
				.append("usercenter_posts_").append(status).append("_")
				.append(pageIndex).toString();
		PageResult<Task> result;
		if (isNetworkConnected()
				&& (!isReadDataCache(fileName) || toUsingCache == true)) {
			result = api.userCenterPosts(status, pageIndex, pageSize,
					usingCache);
			if (result != null && result.isSuccess()
					&& !result.getDatas().isEmpty())
				saveObject(result, fileName);
		} else {
			result = (PageResult<Task>) readObject(fileName);
			if (result == null)
				result = new PageResult<Task>(false,
						getString(R.string.load_error));
		}
		return result;
	}

	public SingleResult<PostsCount> userCenterPostsCount() {
		SingleResult<PostsCount> result;
		if (isNetworkConnected())
			result = api.userCenterPostsCount();
		else
			result = new SingleResult<PostsCount>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public SingleResult<UserSummary> userCenterSummary() {
		SingleResult<UserSummary> result;
		if (isNetworkConnected())
			result = api.userCenterSummary();
		else
			result = new SingleResult<UserSummary>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Pass-through; offline, it returns a failed result with the network_not_connected text.
	 */
	public SingleResult<NewVersion> otherNewVersion() {
		SingleResult<NewVersion> result;
		if (isNetworkConnected())
			result = api.otherNewVersion();
		else
			result = new SingleResult<NewVersion>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public NoDataResult readmessage(int messageId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.readMessage(messageId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public NoDataResult saveAvatar(int resourceId) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.saveAvatar(resourceId);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	public NoDataResult feedback(String mobile, String content) {
		NoDataResult result;
		if (isNetworkConnected())
			result = api.feedback(mobile, content);
		else
			result = new NoDataResult(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * The double coordinates become BigDecimal values holding their exact binary expansion, so 0.1
	 * turns into a long decimal rather than exactly 0.1.
	 */
	public SingleResult<Shop> supplierNearestShop(int monkeyId,
			double longitude, double latitude) {
		SingleResult<Shop> result;
		if (isNetworkConnected())
			result = api.supplierNearestShop(monkeyId,
					new BigDecimal(longitude), new BigDecimal(latitude));
		else
			result = new SingleResult<Shop>(false,
					getString(R.string.network_not_connected));
		return result;
	}

	/**
	 * Picks productConcern or productCancelConcern by isCancel and reports as concernSupplier
	 * does: what 0 with the result, or -1 on exception.
	 */
	public void concernProduct(final int monkeyId, final boolean isCancel,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if (!isCancel)
						msg.obj = productConcern(monkeyId);
					else
						msg.obj = productCancelConcern(monkeyId);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void setGuided() {
		// Writes the constant string into a file of the same name; isGuided only checks that it
		// reads back, so deleting that file shows the guide again.
		saveObject(NOVICE_GUIDANCE, NOVICE_GUIDANCE);
	}

	public boolean isGuided() {
		return readObject(NOVICE_GUIDANCE) != null;
	}
}
