/*
 * Turns typed calls into form-encoded HTTP requests and hands each raw JSON reply to a result
 * wrapper. Endpoint methods pass a method name and alternating name/value pairs to post. post
 * builds the body from the stored token and the non-null values, formatted by text, then calls
 * send, which does the HTTP exchange and reads the whole reply as text. Any exception in post,
 * including send's wrapped I/O failure, becomes a Success-false JSON reply through failed, so
 * endpoints return a result instead of throwing. uploadImage builds a multipart body itself but
 * shares send and failed.
 */
package com.welnovex.api.sdk;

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
import com.welnovex.api.sdk.exception.YouQiuIOException;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;

/**
 * Client of the YouQiu server: each method is one form-encoded POST to the base URL plus the
 * method's name, with its parameters under their own names and the access token once given.
 * The base URL is the system property youqiu.api.url.
 */
public class YouQiuApi {
	/**
	 * Used only when youqiu.api.url is unset; any base URL must end with a slash, because send
	 * appends the method name with no separator, e.g. the base followed by getChannels.
	 */
	public static final String DEFAULT_URL = "http://api.youqiu.example/";

	/**
	 * Null until setAccessToken is called; while null, post sends no AccessToken pair and
	 * uploadImage skips that part.
	 */
	private String accessToken;

	/**
	 * Takes effect on the next request, since post and uploadImage read the field each time;
	 * passing null drops the token from later requests.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Read on every send, so changing the property at runtime redirects later calls without a new
	 * instance.
	 */
	private String baseUrl() {
		return System.getProperty("youqiu.api.url", DEFAULT_URL);
	}

	/**
	 * Posts the name/value pairs; nulls are left out. A failed connection answers a failed result.
	 */
	private String post(String method, Object... params) {
		// params must alternate name and value; an odd count makes params[i + 1] run past the end,
		// and the catch below turns that into a failed result like any other error.
		try {
			StringBuilder body = new StringBuilder();
			// The token goes first with no leading separator; the length check below then adds '&'
			// only before later pairs.
			if (accessToken != null)
				body.append("AccessToken=").append(encode(accessToken));
			for (int i = 0; i < params.length; i += 2) {
				// Boxed parameters let callers omit a field: productGrades(5, null, null, null,
				// false) sends productId=5&usingCache=false, while primitive int and boolean
				// values are always present.
				if (params[i + 1] == null)
					continue;
				if (body.length() > 0)
					body.append('&');
				// Names are appended unencoded, so they must already be URL-safe; values go
				// through text and then URLEncoder, e.g. keyword "a b" becomes keyword=a+b.
				body.append(params[i]).append('=').append(encode(text(params[i + 1])));
			}
			// The body is encoded as UTF-8 to match the charset declared in the content type.
			return send(method, "application/x-www-form-urlencoded; charset=UTF-8",
					body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// Returned as JSON text so the result wrappers parse it the same way as a server
			// reply.
			return failed(e);
		}
	}

	/**
	 * Dates become /Date(milliseconds)/, e.g. a Date whose getTime() is 1500 gives /Date(1500)/;
	 * BigDecimal uses toPlainString, so new BigDecimal("1E+3") is sent as 1000 rather than 1E+3;
	 * everything else, Boolean included, goes through String.valueOf.
	 */
	private static String text(Object value) {
		if (value instanceof Date)
			return "/Date(" + ((Date) value).getTime() + ")/";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return String.valueOf(value);
	}

	/**
	 * Encoding by charset name declares UnsupportedEncodingException, an IOException, which is why
	 * this method throws.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * JSONObject.quote escapes quotes and backslashes in the exception text so the result stays
	 * valid JSON; a null message appears as null after the fixed prefix.
	 */
	private static String failed(Exception e) {
		return "{\"Success\":false,\"Message\":" + JSONObject.quote("网络连接失败: " + e.getMessage()) + "}";
	}

	private String send(String method, String contentType, byte[] body) throws YouQiuIOException {
		HttpURLConnection conn = null;
		try {
			// The endpoint URL is the base plus the method name, e.g. the default base followed by
			// taskInfo.
			conn = (HttpURLConnection) new URL(baseUrl() + method).openConnection();
			// 10 s to connect and 30 s per read; an expired timeout raises SocketTimeoutException,
			// an IOException that is wrapped below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Required before getOutputStream, which otherwise refuses to open a body stream.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			// The whole body is written and the stream closed before getResponseCode, which sends
			// the request and waits for the status.
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Status 400 and above is read from the error stream so the server's error body still
			// reaches the caller; getErrorStream can return null when there is no body, hence the
			// null checks below.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1; a null or empty stream yields an
			// empty string, which NoDataResult, for one, turns into its conversion-failure result.
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				answer.write(buffer, 0, n);
			if (in != null)
				in.close();
			// The reply is decoded as UTF-8 whatever charset the response headers name.
			return answer.toString("UTF-8");
		} catch (IOException e) {
			// Wrapping lets the catch in post handle every network failure in one place.
			throw new YouQiuIOException(e);
		} finally {
			// Disconnecting in finally releases the connection on success and failure alike.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Returns the parsed JSONObject itself rather than a result wrapper, and sends a multipart
	 * body so the file's raw bytes need no URL encoding.
	 */
	public JSONObject uploadImage(int tag, String path, String type, File image) {
		// The boundary is made distinct per call from the current time in milliseconds.
		String boundary = "----youqiu" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Text parts in a fixed order; tag is always present, while the token, path and type
			// are skipped when null.
			String[][] fields = { { "AccessToken", accessToken }, { "tag", String.valueOf(tag) },
					{ "path", path }, { "type", type } };
			// Each part is a boundary line, a Content-Disposition header, a blank line, then the
			// value and CRLF; values are written as UTF-8 with no URL encoding.
			for (String[] field : fields)
				if (field[1] != null)
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
							+ "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
			// The file part comes last under the field name image, labelled with the file's own
			// name.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\""
					+ image.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory; a missing or unreadable file throws here and
			// ends in the failed result below.
			body.write(Files.readAllBytes(image.toPath()));
			// The closing delimiter is the boundary followed by two dashes.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			// A reply that is not a JSON object makes the constructor throw, which also falls to
			// the catch.
			return new JSONObject(send("uploadImage", "multipart/form-data; boundary=" + boundary, body.toByteArray()));
		} catch (Exception e) {
			// failed builds well-formed JSON, so this parse normally succeeds; null is returned
			// only if it does not.
			try {
				return new JSONObject(failed(e));
			} catch (Exception ignored) {
				return null;
			}
		}
	}

	/**
	 * Takes no parameters, so the body holds at most the AccessToken pair.
	 */
	public ListResult<Channel> getChannels() {
		return new ListResult<Channel>(post("getChannels"), Channel.class);
	}

	public ListResult<District> getDistricts() {
		return new ListResult<District>(post("getDistricts"), District.class);
	}

	/**
	 * Coordinates are sent as plain decimal strings by text; a null String or BigDecimal argument
	 * is left out, while productId is always sent.
	 */
	public NoDataResult productBuyNow(int productId, String city, String area, String shopAddress,
			BigDecimal latitude, BigDecimal longitude, String description, String phone, String version) {
		return new NoDataResult(post("productBuyNow", "productId", productId, "city", city, "area", area,
				"shopAddress", shopAddress, "latitude", latitude, "longitude", longitude, "description",
				description, "phone", phone, "version", version));
	}

	public SingleResult<GradeCount> productGradeCount(int productId) {
		return new SingleResult<GradeCount>(post("productGradeCount", "productId", productId), GradeCount.class);
	}

	/**
	 * grade, pageIndex and pageSize are Integers, so each can be omitted by passing null;
	 * productId and usingCache are always sent.
	 */
	public PageResult<EmployerGrade> productGrades(int productId, Integer grade, Integer pageIndex,
			Integer pageSize, boolean usingCache) {
		return new PageResult<EmployerGrade>(post("productGrades", "productId", productId, "grade", grade,
				"pageIndex", pageIndex, "pageSize", pageSize, "usingCache", usingCache), EmployerGrade.class);
	}

	public SingleResult<Product> productInfo(int productId) {
		return new SingleResult<Product>(post("productInfo", "productId", productId), Product.class);
	}

	public NoDataResult productConcern(int productId) {
		return new NoDataResult(post("productConcern", "productId", productId));
	}

	public NoDataResult productCancelConcern(int productId) {
		return new NoDataResult(post("productCancelConcern", "productId", productId));
	}

	public PageResult<ContractRecord> supplierContracts(int monkeyId, Integer pageIndex, Integer pageSize,
			boolean usingCache) {
		return new PageResult<ContractRecord>(post("supplierContracts", "monkeyId", monkeyId, "pageIndex",
				pageIndex, "pageSize", pageSize, "usingCache", usingCache), ContractRecord.class);
	}

	public NoDataResult supplierConcern(int monkeyId) {
		return new NoDataResult(post("supplierConcern", "monkeyId", monkeyId));
	}

	public NoDataResult supplierCancelConcern(int monkeyId) {
		return new NoDataResult(post("supplierCancelConcern", "monkeyId", monkeyId));
	}

	public SingleResult<SupplierDescription> supplierDescription(int monkeyId) {
		return new SingleResult<SupplierDescription>(post("supplierDescription", "monkeyId", monkeyId),
				SupplierDescription.class);
	}

	public SingleResult<GradeCount> supplierGradeCount(int monkeyId) {
		return new SingleResult<GradeCount>(post("supplierGradeCount", "monkeyId", monkeyId), GradeCount.class);
	}

	public PageResult<EmployerGrade> supplierGrades(int monkeyId, Integer grade, Integer pageIndex,
			Integer pageSize, boolean usingCache) {
		return new PageResult<EmployerGrade>(post("supplierGrades", "monkeyId", monkeyId, "grade", grade,
				"pageIndex", pageIndex, "pageSize", pageSize, "usingCache", usingCache), EmployerGrade.class);
	}

	public SingleResult<SummarySupplier> supplierInfo(int monkeyId) {
		return new SingleResult<SummarySupplier>(post("supplierInfo", "monkeyId", monkeyId),
				SummarySupplier.class);
	}

	/**
	 * userId is an Integer here and is left out when null, while supplierShops takes it as an int
	 * that is always sent.
	 */
	public PageResult<Product> supplierProducts(int monkeyId, Integer pageIndex, Integer pageSize,
			boolean usingCache, boolean concerned, Integer userId) {
		return new PageResult<Product>(post("supplierProducts", "monkeyId", monkeyId, "pageIndex", pageIndex,
				"pageSize", pageSize, "usingCache", usingCache, "concerned", concerned, "userId", userId),
				Product.class);
	}

	public PageResult<SummarySupplier> supplierSearchList(String channelPath, String tagPath,
			String districtPath, String trafficPath, Integer order, String keyword, Integer pageIndex,
			Integer pageSize, boolean usingCache, boolean concerned, Integer userId) {
		return new PageResult<SummarySupplier>(post("supplierSearchList", "channelPath", channelPath,
				"tagPath", tagPath, "districtPath", districtPath, "trafficPath", trafficPath, "order", order,
				"keyword", keyword, "pageIndex", pageIndex, "pageSize", pageSize, "usingCache", usingCache,
				"concerned", concerned, "userId", userId), SummarySupplier.class);
	}

	/**
	 * The four corners go out as plain decimal strings; a null corner is left out of the request
	 * rather than sent empty.
	 */
	public ListResult<SummarySupplier> supplierSearchMap(String channelPath, String tagPath, String keyword,
			BigDecimal southWestLng, BigDecimal southWestLat, BigDecimal northEastLng, BigDecimal northEastLat) {
		return new ListResult<SummarySupplier>(post("supplierSearchMap", "channelPath", channelPath, "tagPath",
				tagPath, "keyword", keyword, "southWestLng", southWestLng, "southWestLat", southWestLat,
				"northEastLng", northEastLng, "northEastLat", northEastLat), SummarySupplier.class);
	}

	public PageResult<SummarySupplier> supplierSearchNearby(String channelPath, String tagPath,
			BigDecimal latitude, BigDecimal longitude, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<SummarySupplier>(post("supplierSearchNearby", "channelPath", channelPath,
				"tagPath", tagPath, "latitude", latitude, "longitude", longitude, "pageIndex", pageIndex,
				"pageSize", pageSize, "usingCache", usingCache), SummarySupplier.class);
	}

	public PageResult<Shop> supplierShops(int monkeyId, int userId, boolean onlyFlagship, Integer pageIndex,
			Integer pageSize, boolean usingCache) {
		return new PageResult<Shop>(post("supplierShops", "monkeyId", monkeyId, "userId", userId,
				"onlyFlagship", onlyFlagship, "pageIndex", pageIndex, "pageSize", pageSize, "usingCache",
				usingCache), Shop.class);
	}

	public SingleResult<Shop> supplierNearestShop(int monkeyId, BigDecimal latitude, BigDecimal longitude) {
		return new SingleResult<Shop>(post("supplierNearestShop", "monkeyId", monkeyId, "latitude", latitude,
				"longitude", longitude), Shop.class);
	}

	public NoDataResult taskAddEmployerGrade(int taskId, int grade, int speed, int quality, int attitude,
			String extra) {
		return new NoDataResult(post("taskAddEmployerGrade", "taskId", taskId, "grade", grade, "speed", speed,
				"quality", quality, "attitude", attitude, "extra", extra));
	}

	public NoDataResult taskAddMonkeyGrade(int taskId, int grade, int paymentTimely, int cooperationHappy,
			String extra) {
		return new NoDataResult(post("taskAddMonkeyGrade", "taskId", taskId, "grade", grade, "paymentTimely",
				paymentTimely, "cooperationHappy", cooperationHappy, "extra", extra));
	}

	public NoDataResult taskApplyCompletion(int taskId) {
		return new NoDataResult(post("taskApplyCompletion", "taskId", taskId));
	}

	/**
	 * biddingId, gold, endurance and the String and BigDecimal arguments are dropped when null;
	 * taskId, isSettle and approach are always sent.
	 */
	public NoDataResult taskBid(int taskId, Integer biddingId, Integer gold, boolean isSettle, Integer endurance,
			String description, int approach, String phone, String otherContacts, String shopAddress, String city,
			String area, String version, BigDecimal latitude, BigDecimal longitude) {
		return new NoDataResult(post("taskBid", "taskId", taskId, "biddingId", biddingId, "gold", gold,
				"isSettle", isSettle, "endurance", endurance, "description", description, "approach", approach,
				"phone", phone, "otherContacts", otherContacts, "shopAddress", shopAddress, "city", city, "area",
				area, "version", version, "latitude", latitude, "longitude", longitude));
	}

	public PageResult<Bidding> taskBidList(int taskId, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Bidding>(post("taskBidList", "taskId", taskId, "pageIndex", pageIndex, "pageSize",
				pageSize, "usingCache", usingCache), Bidding.class);
	}

	public NoDataResult taskCancel(int taskId) {
		return new NoDataResult(post("taskCancel", "taskId", taskId));
	}

	public NoDataResult taskCancelBid(int biddingId) {
		return new NoDataResult(post("taskCancelBid", "biddingId", biddingId));
	}

	public NoDataResult taskConcern(int taskId) {
		return new NoDataResult(post("taskConcern", "taskId", taskId));
	}

	public NoDataResult taskCancelConcern(int taskId) {
		return new NoDataResult(post("taskCancelConcern", "taskId", taskId));
	}

	public NoDataResult taskComment(int taskId, String content, int type) {
		return new NoDataResult(post("taskComment", "taskId", taskId, "content", content, "type", type));
	}

	public PageResult<Comment> taskCommentList(int taskId, Integer pageIndex, Integer pageSize,
			boolean usingCache) {
		return new PageResult<Comment>(post("taskCommentList", "taskId", taskId, "pageIndex", pageIndex,
				"pageSize", pageSize, "usingCache", usingCache), Comment.class);
	}

	public NoDataResult taskConfirmCompletion(int taskId) {
		return new NoDataResult(post("taskConfirmCompletion", "taskId", taskId));
	}

	public NoDataResult taskContract(int biddingId, int gold, String description, String shopAddress,
			String contacts, String city, String area, BigDecimal latitude, BigDecimal longitude, String version) {
		return new NoDataResult(post("taskContract", "biddingId", biddingId, "gold", gold, "description",
				description, "shopAddress", shopAddress, "contacts", contacts, "city", city, "area", area,
				"latitude", latitude, "longitude", longitude, "version", version));
	}

	public SingleResult<ContractInfo> taskContractInfo(int taskId) {
		return new SingleResult<ContractInfo>(post("taskContractInfo", "taskId", taskId), ContractInfo.class);
	}

	public NoDataResult taskDelay(int taskId, int delayType) {
		return new NoDataResult(post("taskDelay", "taskId", taskId, "delayType", delayType));
	}

	public SingleResult<EmployerGrade> taskEmployerGrade(int taskId) {
		return new SingleResult<EmployerGrade>(post("taskEmployerGrade", "taskId", taskId), EmployerGrade.class);
	}

	public SingleResult<MonkeyGrade> taskMonkeyGrade(int taskId) {
		return new SingleResult<MonkeyGrade>(post("taskMonkeyGrade", "taskId", taskId), MonkeyGrade.class);
	}

	public SingleResult<Task> taskInfo(int taskId) {
		return new SingleResult<Task>(post("taskInfo", "taskId", taskId), Task.class);
	}

	/**
	 * deadline goes out as /Date(milliseconds)/ through text and, like the other object arguments,
	 * is left out when null.
	 */
	public NoDataResult taskPost(int taskId, String title, String description, String images, Integer amount,
			boolean heBid, boolean realSettlement, int serviceApproach, Date deadline, int tagId, Integer productId,
			String phone, String contact, String city, String area, String shopAddress, BigDecimal latitude,
			BigDecimal longitude, boolean isAnonymous) {
		return new NoDataResult(post("taskPost", "taskId", taskId, "title", title, "description", description,
				"images", images, "amount", amount, "heBid", heBid, "realSettlement", realSettlement,
				"serviceApproach", serviceApproach, "deadline", deadline, "tagId", tagId, "productId", productId,
				"phone", phone, "contact", contact, "city", city, "area", area, "shopAddress", shopAddress,
				"latitude", latitude, "longitude", longitude, "isAnonymous", isAnonymous));
	}

	public SingleResult<Relationship> taskRelationship(int taskId) {
		return new SingleResult<Relationship>(post("taskRelationship", "taskId", taskId), Relationship.class);
	}

	public ListResult<Task> taskSearchMap(String channelPath, String tagPath, String keyword,
			BigDecimal southWestLng, BigDecimal southWestLat, BigDecimal northEastLng, BigDecimal northEastLat) {
		return new ListResult<Task>(post("taskSearchMap", "channelPath", channelPath, "tagPath", tagPath,
				"keyword", keyword, "southWestLng", southWestLng, "southWestLat", southWestLat, "northEastLng",
				northEastLng, "northEastLat", northEastLat), Task.class);
	}

	/**
	 * The search text is sent under the field name, not keyword as in taskSearchMap.
	 */
	public PageResult<Task> taskSearchNearby(String channelPath, String tagPath, String name,
			BigDecimal latitude, BigDecimal longitude, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Task>(post("taskSearchNearby", "channelPath", channelPath, "tagPath", tagPath,
				"name", name, "latitude", latitude, "longitude", longitude, "pageIndex", pageIndex, "pageSize",
				pageSize, "usingCache", usingCache), Task.class);
	}

	public NoDataResult userCancelConcern(int userId) {
		return new NoDataResult(post("userCancelConcern", "userId", userId));
	}

	/**
	 * Only returns the login result; it does not call setAccessToken, so any token must be stored
	 * by the caller.
	 */
	public SingleResult<LoginUser> userCenterLogin(String account, String password) {
		return new SingleResult<LoginUser>(post("userCenterLogin", "account", account, "password", password),
				LoginUser.class);
	}

	/**
	 * The stored token is sent with this request and left in place afterwards;
	 * setAccessToken(null) stops later calls sending it.
	 */
	public NoDataResult userCenterLogout() {
		return new NoDataResult(post("userCenterLogout"));
	}

	public PageResult<SummaryUser> userCenterConcernUsers(Integer pageIndex, Integer pageSize,
			boolean usingCache) {
		return new PageResult<SummaryUser>(post("userCenterConcernUsers", "pageIndex", pageIndex, "pageSize",
				pageSize, "usingCache", usingCache), SummaryUser.class);
	}

	public PageResult<Task> userCenterConcernTasks(Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Task>(post("userCenterConcernTasks", "pageIndex", pageIndex, "pageSize", pageSize,
				"usingCache", usingCache), Task.class);
	}

	public PageResult<SysMessage> userCenterSysMessage(Integer pageIndex, Integer pageSize, boolean usingCache,
			Integer pageCount) {
		return new PageResult<SysMessage>(post("userCenterSysMessage", "pageIndex", pageIndex, "pageSize",
				pageSize, "usingCache", usingCache, "pageCount", pageCount), SysMessage.class);
	}

	public PageResult<Task> userCenterOrders(int status, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Task>(post("userCenterOrders", "status", status, "pageIndex", pageIndex,
				"pageSize", pageSize, "usingCache", usingCache), Task.class);
	}

	public SingleResult<PostsCount> userCenterOrdersCount() {
		return new SingleResult<PostsCount>(post("userCenterOrdersCount"), PostsCount.class);
	}

	public PageResult<Task> userCenterPosts(int status, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Task>(post("userCenterPosts", "status", status, "pageIndex", pageIndex,
				"pageSize", pageSize, "usingCache", usingCache), Task.class);
	}

	public SingleResult<PostsCount> userCenterPostsCount() {
		return new SingleResult<PostsCount>(post("userCenterPostsCount"), PostsCount.class);
	}

	public PageResult<Contact> userCenterContracts(Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<Contact>(post("userCenterContracts", "pageIndex", pageIndex, "pageSize", pageSize,
				"usingCache", usingCache), Contact.class);
	}

	/**
	 * oldestMsgId is a primitive int, so it is sent on every call, 0 included.
	 */
	public PageResult<PriMessage> userCenterPriMessage(int targetId, int targetType, int sourceId,
			int sourceType, int oldestMsgId, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<PriMessage>(post("userCenterPriMessage", "targetId", targetId, "targetType",
				targetType, "sourceId", sourceId, "sourceType", sourceType, "oldestMsgId", oldestMsgId,
				"pageIndex", pageIndex, "pageSize", pageSize, "usingCache", usingCache), PriMessage.class);
	}

	public PageResult<RelatedTask> userCenterRelatedTasks(int targetId, int targetType, int sourceId,
			int sourceType, Integer pageIndex, Integer pageSize, boolean usingCache) {
		return new PageResult<RelatedTask>(post("userCenterRelatedTasks", "targetId", targetId, "targetType",
				targetType, "sourceId", sourceId, "sourceType", sourceType, "pageIndex", pageIndex, "pageSize",
				pageSize, "usingCache", usingCache), RelatedTask.class);
	}

	public NoDataResult userCenterSendPriMessage(int myRole, int targetId, int targetType, String message) {
		return new NoDataResult(post("userCenterSendPriMessage", "myRole", myRole, "targetId", targetId,
				"targetType", targetType, "message", message));
	}

	public SingleResult<UserSummary> userCenterSummary() {
		return new SingleResult<UserSummary>(post("userCenterSummary"), UserSummary.class);
	}

	public SingleResult<NewVersion> otherNewVersion() {
		return new SingleResult<NewVersion>(post("otherNewVersion"), NewVersion.class);
	}

	public NoDataResult readMessage(int messageId) {
		return new NoDataResult(post("readMessage", "messageId", messageId));
	}

	public NoDataResult saveAvatar(int resourceId) {
		return new NoDataResult(post("saveAvatar", "resourceId", resourceId));
	}

	public NoDataResult feedback(String mobile, String content) {
		return new NoDataResult(post("feedback", "mobile", mobile, "content", content));
	}
}
