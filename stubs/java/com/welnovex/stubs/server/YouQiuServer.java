/*
 * A replacement of the app's server (the YouQiu service) for local runs and tests, not the real
 * service. It answers every method of com.welnovex.api.sdk.YouQiuApi: one form-encoded POST per
 * method at base URL + method name, JSON answers with Success, Message and Data, Datas or Datas
 * and Pager, field names as in the SDK's model classes, dates as /Date(millis)/. Everything lives
 * in memory: seed.json beside this file gives channels, districts, users, suppliers with shops and
 * products and the new version; tasks, bids, contracts, grades, comments, concerns, messages,
 * orders, images and feedback are made through the calls.
 * Run it with `YouQiuServer <port>`, or in-process with YouQiuServer.start(0), getPort(), stop().
 */
package com.welnovex.stubs.server;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.Comment;
import com.welnovex.api.sdk.model.Contact;
import com.welnovex.api.sdk.model.ContractInfo;
import com.welnovex.api.sdk.model.ContractRecord;
import com.welnovex.api.sdk.model.District;
import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.GradeCount;
import com.welnovex.api.sdk.model.LatLng;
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
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.model.UserSummary;
import com.welnovex.app.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class YouQiuServer {
	private static final String LOGIN = "请先登录";
	private static final String[] STATUS = { "报价中", "执行中", "申请完工", "已完工", "已关闭", "已撤销" };
	/** TaskInfo sends its delay type 1 to 10 (30 minutes to 1 month) and moves its shown deadline so. */
	private static final int[][] DELAYS = { { Calendar.MINUTE, 30 }, { Calendar.HOUR, 1 }, { Calendar.HOUR, 2 },
			{ Calendar.HOUR, 4 }, { Calendar.HOUR, 12 }, { Calendar.DAY_OF_YEAR, 1 }, { Calendar.DAY_OF_YEAR, 3 },
			{ Calendar.WEEK_OF_YEAR, 1 }, { Calendar.DAY_OF_YEAR, 15 }, { Calendar.MONTH, 1 } };
	/** Methods answered without a logged-in user. */
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("getChannels", "getDistricts",
			"userCenterLogin", "userCenterLogout", "otherNewVersion", "feedback", "taskInfo", "taskBidList",
			"taskCommentList", "taskSearchNearby", "taskSearchMap", "taskContractInfo", "taskEmployerGrade",
			"taskMonkeyGrade", "productInfo", "productGrades", "productGradeCount", "supplierInfo",
			"supplierDescription", "supplierGrades", "supplierGradeCount", "supplierProducts", "supplierSearchList",
			"supplierSearchMap", "supplierSearchNearby", "supplierShops", "supplierNearestShop", "supplierContracts"));

	// Stored forms of the models. Fields declared in these classes are the server's own: never sent.
	static class StoredUser extends SummaryUser {
		String Account, Password;
		int MonkeyId;
		Set<Integer> ConcernTasks = new LinkedHashSet<Integer>(), ConcernProducts = new LinkedHashSet<Integer>(),
				ConcernSuppliers = new LinkedHashSet<Integer>(), ConcernUsers = new LinkedHashSet<Integer>();
	}

	static class StoredSupplier extends SummarySupplier {
		int UserId;
		String Description;
		List<Integer> TagIds;
		List<StoredShop> ShopList;
		List<Product> ProductList;
	}

	static class StoredShop extends Shop {
		String District, Landmark;
	}

	static class StoredTask extends Task {
		int ProductId;
		List<Bidding> Bids = new ArrayList<Bidding>();
		List<Comment> Comments = new ArrayList<Comment>();
	}

	static class Msg {
		int Id, From, FromRole, To, ToRole;
		String Content;
		Date SendTime = new Date();
		boolean IsRead;
	}

	static class StoredSysMessage extends SysMessage {
		int UserId;
	}

	static class Seed {
		List<Channel> Channels;
		List<District> Districts;
		List<StoredUser> Users;
		List<StoredSupplier> Suppliers;
		NewVersion Version;
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping()
			.registerTypeAdapter(Date.class,
					(JsonSerializer<Date>) (d, type, c) -> new JsonPrimitive("/Date(" + d.getTime() + ")/"))
			.addSerializationExclusionStrategy(new ExclusionStrategy() {
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getDeclaringClass().getEnclosingClass() == YouQiuServer.class;
				}

				public boolean shouldSkipClass(Class<?> c) {
					return false;
				}
			}).create();
	private final Seed seed;
	private final Map<Integer, StoredUser> users = new LinkedHashMap<Integer, StoredUser>();
	private final Map<Integer, StoredSupplier> suppliers = new LinkedHashMap<Integer, StoredSupplier>();
	private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	private final Map<Integer, Tag> tags = new HashMap<Integer, Tag>();
	private final Map<Integer, Channel> tagChannels = new HashMap<Integer, Channel>();
	private final Map<Integer, StoredTask> tasks = new LinkedHashMap<Integer, StoredTask>();
	private final Map<String, StoredUser> tokens = new HashMap<String, StoredUser>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final List<StoredSysMessage> sysMessages = new ArrayList<StoredSysMessage>();
	private final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
	private final List<String[]> feedback = new ArrayList<String[]>();
	private final byte[] apk;
	private int nextId = 1000;
	private String base;
	private HttpServer http;

	private YouQiuServer() throws IOException {
		try (Reader in = new InputStreamReader(YouQiuServer.class.getResourceAsStream("seed.json"), UTF_8)) {
			seed = gson.fromJson(in, Seed.class);
		}
		for (Channel c : seed.Channels)
			for (Tag t : c.Tags) {
				tags.put(t.TagId, t);
				tagChannels.put(t.TagId, c);
			}
		for (StoredUser u : seed.Users)
			users.put(u.UserId, u);
		for (StoredSupplier s : seed.Suppliers) {
			suppliers.put(s.MonkeyId, s);
			users.get(s.UserId).MonkeyId = s.MonkeyId;
			for (StoredShop sh : s.ShopList)
				sh.MonkeyId = s.MonkeyId;
			for (Product pr : s.ProductList) {
				pr.MonkeyId = s.MonkeyId;
				products.put(pr.Id, pr);
			}
		}
		// The download link that otherNewVersion gives serves these text lines, repeated until the
		// body reaches at least 4096 bytes. That is not an installable Android package: an APK is
		// a ZIP archive, so the package installer rejects what this server sends.
		StringBuilder b = new StringBuilder();
		while (b.length() < 4096)
			b.append("YouQiuApp ").append(seed.Version.VersionName).append(" (").append(seed.Version.VersionCode)
					.append(")\n");
		apk = b.toString().getBytes(UTF_8);
	}

	/** Starts a server on 127.0.0.1 at the port (0: any free one). */
	public static YouQiuServer start(int port) throws IOException {
		YouQiuServer server = new YouQiuServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The feedback stored so far: account (null when logged out), mobile, content. */
	public synchronized List<String[]> getFeedback() {
		return new ArrayList<String[]>(feedback);
	}

	public static void main(String[] args) throws IOException {
		YouQiuServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("YouQiu replacement server at http://127.0.0.1:" + server.getPort() + "/");
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod())) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] bytes = path.startsWith("/download/") ? apk
					: path.startsWith("/image/") && name.matches("\\d+") ? images.get(Integer.parseInt(name))
					: path.equals("/maps/geo") ? geocode(ex.getRequestURI().getQuery()) : null;
			if (bytes == null)
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			else {
				String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
				send(ex, 200, type != null ? type : "application/octet-stream", bytes);
			}
			return;
		}
		JsonObject answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> p = new HashMap<String, String>();
			byte[] file = type != null && type.startsWith("multipart/") ? multipart(body, type, p) : form(body, p);
			String method = path.substring(path.lastIndexOf('/') + 1);
			StoredUser me = tokens.get(p.get("AccessToken"));
			answer = "uploadImage".equals(method) ? upload(me, file) : call(method, p, me);
		} catch (Exception e) {
			answer = fail("服务器错误: " + e);
		}
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
	}

	/**
	 * Stands in for the web geocoder that AppContext.geocodeAddr asks (q=+lat,lng): a Placemark of
	 * the nearest seeded shop's city, district and landmark.
	 */
	private byte[] geocode(String query) {
		String[] at = query.replaceAll("^q=[+ ]*|&.*$", "").split(",");
		double[] point = { Double.parseDouble(at[0]), Double.parseDouble(at[1]) };
		// A reverse geocoder names the place at the point it is asked about. This one always
		// answers with the city, area and landmark of the nearest seeded shop, however far away
		// that shop is. It reads only the latitude and longitude of the q parameter, which must
		// come first in the query, and ignores every other parameter.
		StoredShop near = null;
		for (StoredSupplier each : suppliers.values())
			for (StoredShop sh : each.ShopList)
				if (near == null || dist(point, sh.Latitude.doubleValue(), sh.Longitude.doubleValue()) < dist(point,
						near.Latitude.doubleValue(), near.Longitude.doubleValue()))
					near = sh;
		String street = near.Landmark;
		for (District d : seed.Districts)
			for (com.welnovex.api.sdk.model.Landmark l : d.Landmarks)
				street = l.LandmarkUrlName.equals(near.Landmark) ? l.LandmarkName : street;
		JsonObject thoroughfare = new JsonObject(), dependent = new JsonObject(), locality = new JsonObject(),
				area = new JsonObject(), country = new JsonObject(), details = new JsonObject(), mark = new JsonObject();
		thoroughfare.addProperty("ThoroughfareName", street);
		dependent.addProperty("DependentLocalityName", near.Area);
		dependent.add("Thoroughfare", thoroughfare);
		locality.addProperty("LocalityName", near.City);
		locality.add("DependentLocality", dependent);
		area.add("Locality", locality);
		country.add("AdministrativeArea", area);
		details.add("Country", country);
		mark.addProperty("address", near.City + near.Area + street);
		mark.add("AddressDetails", details);
		JsonObject answer = new JsonObject();
		answer.add("Placemark", new com.google.gson.JsonArray());
		answer.getAsJsonArray("Placemark").add(mark);
		return gson.toJson(answer).getBytes(UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] form(byte[] body, Map<String, String> p) {
		for (String pair : new String(body, UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return null;
	}

	/** Puts the plain fields into p and answers the file's bytes. */
	private static byte[] multipart(byte[] body, String type, Map<String, String> p) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		byte[] file = null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find())
				continue;
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			if (part.substring(0, head).contains("filename="))
				file = value.getBytes(ISO_8859_1);
			else
				p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
		return file;
	}

	// ---- Answers ----

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		o.addProperty("Message", "");
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", false);
		o.addProperty("Message", message);
		return o;
	}

	private JsonObject data(Object data) {
		JsonObject o = ok();
		o.add("Data", gson.toJsonTree(data));
		return o;
	}

	private JsonObject list(List<?> datas) {
		JsonObject o = ok();
		o.add("Datas", gson.toJsonTree(datas));
		return o;
	}

	/** One page of the list, by pageIndex (from 1) and pageSize (10 when absent). */
	private JsonObject page(List<?> all, Map<String, String> p) {
		int size = integer(p, "pageSize") > 0 ? integer(p, "pageSize") : 10, index = Math.max(1, integer(p, "pageIndex"));
		JsonObject o = list(all.subList(Math.min(all.size(), (index - 1) * size), Math.min(all.size(), index * size)));
		JsonObject pager = new JsonObject();
		pager.addProperty("PageIndex", index);
		pager.addProperty("PageSize", size);
		pager.addProperty("PageCount", (all.size() + size - 1) / size);
		pager.addProperty("Total", all.size());
		o.add("Pager", pager);
		return o;
	}

	// ---- Request values ----

	private static String string(Map<String, String> p, String name) {
		return p.get(name);
	}

	private static int integer(Map<String, String> p, String name) {
		return p.get(name) == null || p.get(name).isEmpty() ? 0 : Integer.parseInt(p.get(name));
	}

	private static boolean bool(Map<String, String> p, String name) {
		return Boolean.parseBoolean(p.get(name));
	}

	private static double number(Map<String, String> p, String name) {
		return p.get(name) == null || p.get(name).isEmpty() ? 0 : Double.parseDouble(p.get(name));
	}

	private static Date date(Map<String, String> p, String name) {
		Matcher m = Pattern.compile("-?\\d+").matcher(p.get(name) != null ? p.get(name) : "");
		return m.find() ? new Date(Long.parseLong(m.group())) : null;
	}

	/** The request's latitude and longitude, or null. */
	private static double[] point(Map<String, String> p) {
		double lat = number(p, "latitude"), lng = number(p, "longitude");
		return lat == 0 && lng == 0 ? null : new double[] { lat, lng };
	}

	private static boolean within(Map<String, String> p, double lat, double lng) {
		double lat1 = number(p, "southWestLat"), lat2 = number(p, "northEastLat"), lng1 = number(p, "southWestLng"),
				lng2 = number(p, "northEastLng");
		return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lng >= Math.min(lng1, lng2)
				&& lng <= Math.max(lng1, lng2);
	}

	/** Metres between the point and lat/lng. */
	private static double dist(double[] at, double lat, double lng) {
		double r = Math.PI / 180, dLat = (lat - at[0]) * r, dLng = (lng - at[1]) * r;
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(at[0] * r) * Math.cos(lat * r) * Math.pow(Math.sin(dLng / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	private static boolean has(String keyword, String... texts) {
		if (keyword == null || keyword.isEmpty())
			return true;
		for (String text : texts)
			if (text != null && text.contains(keyword))
				return true;
		return false;
	}

	/** Whether the tag lies in the request's channelPath and tagPath (url names; empty: any). */
	private boolean sorted(int tagId, Map<String, String> p) {
		String channel = string(p, "channelPath"), tag = string(p, "tagPath");
		return tags.containsKey(tagId) && (tag == null || tag.isEmpty() || tag.equals(tags.get(tagId).TagUrlName))
				&& (channel == null || channel.isEmpty() || channel.equals(tagChannels.get(tagId).ChannelUrlName));
	}

	// ---- Views: derived fields filled in before an answer ----

	private List<StoredTask> newest() {
		List<StoredTask> list = new ArrayList<StoredTask>(tasks.values());
		Collections.reverse(list);
		return list;
	}

	private static Bidding bidOf(StoredTask t, int userId) {
		for (Bidding bid : t.Bids)
			if (bid.BidderUserId == userId)
				return bid;
		return null;
	}

	/** What the user is to the task: 1 owner, 2 supplier, 3 bidder, 4 other (TaskInfo's REL_*). */
	private static int relation(StoredTask t, StoredUser me) {
		if (t.OwnerId == me.UserId)
			return 1;
		if (t.ContractInfo != null && t.ContractInfo.SupplierUserId == me.UserId)
			return 2;
		return bidOf(t, me.UserId) != null ? 3 : 4;
	}

	private StoredTask view(StoredTask t, StoredUser me) {
		StoredUser owner = users.get(t.OwnerId);
		t.OwnerName = t.NickName = owner.NickName;
		t.OwnerAvatar = t.Avatar48 = owner.Avatar48;
		t.BidCount = t.Biddings = t.Bids.size();
		t.Distance = 0;
		t.Concerned = me != null && me.ConcernTasks.contains(t.Id);
		Bidding mine = me != null ? bidOf(t, me.UserId) : null;
		t.BidDate = mine != null ? mine.BidDate : null;
		t.Images = new ArrayList<String>();
		for (String id : t.ImageUrls.split(","))
			if (!id.isEmpty())
				t.Images.add(base + "image/" + id);
		return t;
	}

	private StoredUser viewUser(StoredUser u) {
		int total = 0, good = 0, bad = 0;
		double pay = 0, happy = 0;
		for (StoredTask t : tasks.values())
			if (t.OwnerId == u.UserId && t.MonkeyGrade != null) {
				total++;
				good += t.MonkeyGrade.Grade == AppConfig.GRADE_GOOD ? 1 : 0;
				bad += t.MonkeyGrade.Grade == AppConfig.GRADE_BAD ? 1 : 0;
				pay += t.MonkeyGrade.PaymentTimely;
				happy += t.MonkeyGrade.CooperationHappy;
			}
		u.Grade = good - bad;
		u.PraiseRate = total == 0 ? 0 : good * 100 / total;
		u.PaymentTimely = total == 0 ? 0 : pay / total;
		u.CooperationHappy = total == 0 ? 0 : happy / total;
		return u;
	}

	private Product viewProduct(Product pr, StoredUser me) {
		StoredSupplier s = suppliers.get(pr.MonkeyId);
		pr.UserId = s.UserId;
		pr.ShopName = s.ShopName;
		pr.FullAddress = s.ShopList.get(0).FullAddress;
		pr.TagName = tags.get(pr.TagId).TagName;
		pr.ChannelId = tagChannels.get(pr.TagId).ChannelId;
		pr.EnterpriseCertification = s.EnterpriseCertification;
		pr.RealNameCertification = s.RealNameCertification;
		pr.AcceptGold = s.AcceptGold;
		pr.DepositPaided = s.DepositPaided;
		pr.Concerned = me != null && me.ConcernProducts.contains(pr.Id);
		GradeCount g = count(grades(0, pr.Id, 0));
		pr.Grade = g.Good - g.Bad;
		pr.PraiseRate = g.Total == 0 ? 0 : g.Good * 100 / g.Total;
		return pr;
	}

	/** The supplier with its tags, shops (each with Distance from at), products and contracts. */
	private StoredSupplier viewSupplier(StoredSupplier s, StoredUser me, double[] at) {
		s.Tags = new ArrayList<Tag>();
		for (int id : s.TagIds)
			s.Tags.add(tags.get(id));
		StoredShop near = s.ShopList.get(0);
		for (StoredShop sh : s.ShopList) {
			sh.Distance = at == null ? 0 : dist(at, sh.Latitude.doubleValue(), sh.Longitude.doubleValue());
			if (sh.Distance < near.Distance)
				near = sh;
		}
		s.Shops = new ArrayList<Shop>(s.ShopList);
		s.ShopCount = s.Shops.size();
		s.ShopAddress = near.FullAddress;
		s.Latitude = near.Latitude.doubleValue();
		s.Longitude = near.Longitude.doubleValue();
		s.Distance = at == null ? null : near.Distance;
		s.Products = new ArrayList<Product>();
		for (Product pr : s.ProductList)
			s.Products.add(viewProduct(pr, me));
		s.Contracts = contracts(s.MonkeyId);
		GradeCount g = count(grades(s.MonkeyId, 0, 0));
		s.Grade = g.Good - g.Bad;
		s.PraiseRate = g.Total == 0 ? 0 : g.Good * 100 / g.Total;
		s.Avatar = users.get(s.UserId).Avatar;
		s.Avatar48 = users.get(s.UserId).Avatar48;
		s.Concerned = me != null && me.ConcernSuppliers.contains(s.MonkeyId);
		return s;
	}

	/** Grades employers gave the supplier (or, with productId, on orders of that product). */
	private List<EmployerGrade> grades(int monkeyId, int productId, int grade) {
		List<EmployerGrade> list = new ArrayList<EmployerGrade>();
		for (StoredTask t : newest())
			if (t.EmployerGrade != null && (productId > 0 ? t.ProductId == productId : t.ContractInfo.SupplierId == monkeyId)
					&& (grade == 0 || t.EmployerGrade.Grade == grade))
				list.add(t.EmployerGrade);
		return list;
	}

	private static GradeCount count(List<EmployerGrade> grades) {
		GradeCount c = new GradeCount();
		for (EmployerGrade g : grades) {
			c.Total++;
			c.Good += g.Grade == AppConfig.GRADE_GOOD ? 1 : 0;
			c.Normal += g.Grade == AppConfig.GRADE_NORMAL ? 1 : 0;
			c.Bad += g.Grade == AppConfig.GRADE_BAD ? 1 : 0;
		}
		return c;
	}

	private List<ContractRecord> contracts(int monkeyId) {
		List<ContractRecord> list = new ArrayList<ContractRecord>();
		for (StoredTask t : newest())
			if (t.ContractInfo != null && t.ContractInfo.SupplierId == monkeyId) {
				ContractRecord r = new ContractRecord();
				r.Id = t.Id;
				r.Title = t.Title;
				r.Amount = t.ContractInfo.ActuallyPaid;
				r.Gold = t.ContractInfo.Gold;
				r.RealSettlement = t.ContractInfo.RealSettlement;
				r.ContractDate = t.ContractInfo.ContractDate;
				r.EmployerName = users.get(t.OwnerId).NickName;
				list.add(r);
			}
		return list;
	}

	/**
	 * Whether the task is in the user's posts (orders false) or orders under the filter
	 * (AppConfig.TASKS_*). Posts are the user's own tasks; orders are tasks the user bid on while
	 * open, tasks contracted to the user's shop and the user's own buy-now orders.
	 */
	private static boolean in(StoredTask t, StoredUser me, int filter, boolean orders) {
		boolean buyer = t.OwnerId == me.UserId && t.Mode == Task.MODE_BUY_NOW;
		boolean owner = t.OwnerId == me.UserId && !buyer;
		boolean supplier = t.ContractInfo != null && t.ContractInfo.SupplierUserId == me.UserId;
		boolean bidder = t.Status == Task.STATUS_POSTED && bidOf(t, me.UserId) != null;
		boolean mine = orders ? buyer || supplier : owner;
		switch (filter) {
		case AppConfig.TASKS_TO_CONTRACT:
			return orders ? bidder : owner && t.Status == Task.STATUS_POSTED;
		case AppConfig.TASKS_TO_COMPLETE:
			return mine && (t.Status == Task.STATUS_ASSIGNED || t.Status == Task.STATUS_APPLY_COMPLETE);
		case AppConfig.TASKS_TO_GRADE:
			if (orders && supplier)
				return t.Status >= Task.STATUS_APPLY_COMPLETE && t.Status <= Task.STATUS_COMPLETED && t.MonkeyGrade == null;
			return mine && t.Status == Task.STATUS_COMPLETED && t.EmployerGrade == null;
		default:
			return mine || orders && bidder;
		}
	}

	private PostsCount postsCount(StoredUser me, boolean orders) {
		PostsCount c = new PostsCount();
		for (StoredTask t : tasks.values()) {
			c.Total += in(t, me, AppConfig.TASKS_ALL, orders) ? 1 : 0;
			c.ToContracts += in(t, me, AppConfig.TASKS_TO_CONTRACT, orders) ? 1 : 0;
			c.ToBiddings += in(t, me, AppConfig.TASKS_TO_CONTRACT, orders) && (orders || t.Bids.isEmpty()) ? 1 : 0;
			c.ToCompletes += in(t, me, AppConfig.TASKS_TO_COMPLETE, orders) ? 1 : 0;
			c.ToGrades += in(t, me, AppConfig.TASKS_TO_GRADE, orders) ? 1 : 0;
		}
		return c;
	}

	private void sys(int userId, String content) {
		StoredSysMessage m = new StoredSysMessage();
		m.Id = nextId++;
		m.UserId = userId;
		m.SendTime = new Date();
		m.Content = content;
		sysMessages.add(0, m);
	}

	/** The user behind a chat party: role 1 is a supplier (id a MonkeyId), else a user. */
	private StoredUser party(int id, int role) {
		return role == 1 ? (suppliers.containsKey(id) ? users.get(suppliers.get(id).UserId) : null) : users.get(id);
	}

	private int partyId(int userId, int role) {
		return role == 1 ? users.get(userId).MonkeyId : userId;
	}

	private String partyName(int userId, int role) {
		return role == 1 ? suppliers.get(users.get(userId).MonkeyId).ShopName : users.get(userId).NickName;
	}

	private StoredTask newTask(StoredUser me) {
		StoredTask t = new StoredTask();
		t.Id = nextId++;
		t.OwnerId = me.UserId;
		t.PostDate = new Date();
		t.ImageUrls = "";
		tasks.put(t.Id, t);
		return t;
	}

	private void place(StoredTask t, Map<String, String> p) {
		double[] at = point(p);
		t.Address = new Address();
		t.Address.City = string(p, "city");
		t.Address.Area = t.Area = string(p, "area");
		t.Address.FullAddress = string(p, "shopAddress");
		t.Address.LatLng = new LatLng();
		t.Address.LatLng.Latitude = t.Latitude = at != null ? at[0] : 0;
		t.Address.LatLng.Longitude = t.Longitude = at != null ? at[1] : 0;
	}

	// ---- The methods ----

	private JsonObject upload(StoredUser me, byte[] file) {
		if (me == null)
			return fail(LOGIN);
		if (file == null || file.length == 0)
			return fail("没有收到图片");
		int id = nextId++;
		images.put(id, file);
		JsonObject o = ok();
		o.addProperty("Id", id);
		o.addProperty("Url", base + "image/" + id);
		return o;
	}

	private JsonObject call(String m, Map<String, String> p, StoredUser me) {
		if (me == null && !OPEN.contains(m))
			return fail(LOGIN);
		StoredTask t = tasks.get(integer(p, "taskId"));
		if (p.containsKey("taskId") && t == null && !m.equals("taskPost"))
			return fail("任务不存在");
		StoredSupplier s = suppliers.get(integer(p, "monkeyId"));
		if (m.startsWith("supplier") && integer(p, "monkeyId") > 0 && s == null)
			return fail("商家不存在");
		Product pr = products.get(integer(p, "productId"));
		if (m.startsWith("product") && pr == null)
			return fail("产品不存在");
		Date now = new Date();
		boolean open = t != null && t.Status == Task.STATUS_POSTED && t.Deadline.after(now);
		Bidding bid = null;
		for (StoredTask each : tasks.values())
			for (Bidding b : each.Bids)
				if (t == null && b.Id == integer(p, "biddingId")) {
					bid = b;
					t = each;
				}
		List<Object> found = new ArrayList<Object>();
		switch (m) {
		case "getChannels":
			return list(seed.Channels);
		case "getDistricts":
			return list(seed.Districts);
		case "otherNewVersion": {
			NewVersion v = new NewVersion();
			v.VersionName = seed.Version.VersionName;
			v.VersionCode = seed.Version.VersionCode;
			v.DownloadUrl = base + "download/YouQiuApp-" + v.VersionName + ".apk";
			return data(v);
		}
		case "feedback":
			if (string(p, "content") == null || string(p, "content").trim().isEmpty())
				return fail("请输入反馈内容");
			feedback.add(new String[] { me != null ? me.Account : null, string(p, "mobile"), string(p, "content") });
			return ok();

		// ---- user centre ----
		case "userCenterLogin":
			for (StoredUser u : users.values())
				if (u.Account.equals(string(p, "account")) && u.Password.equals(string(p, "password"))) {
					LoginUser login = new LoginUser();
					login.AccessToken = UUID.randomUUID().toString();
					login.User = viewUser(u);
					tokens.put(login.AccessToken, u);
					return data(login);
				}
			return fail("用户名或密码错误");
		case "userCenterLogout":
			tokens.remove(string(p, "AccessToken"));
			return ok();
		case "userCenterSummary": {
			UserSummary sum = new UserSummary();
			sum.ConcernTaskCount = me.ConcernTasks.size();
			sum.ConcernProductCount = me.ConcernProducts.size();
			sum.ConcernSupplierCount = me.ConcernSuppliers.size();
			sum.ConcernUserCount = me.ConcernUsers.size();
			sum.NickName = me.NickName;
			sum.LoginCellphone = me.Cellphone;
			sum.CellphoneVerification = me.CellphoneVerification;
			sum.Avatar96 = me.Avatar;
			return data(sum);
		}
		case "saveAvatar":
			if (!images.containsKey(integer(p, "resourceId")))
				return fail("图片不存在");
			me.Avatar = me.Avatar48 = "image/" + integer(p, "resourceId");
			return ok();
		case "userCenterPosts":
		case "userCenterOrders":
			for (StoredTask each : newest())
				if (in(each, me, integer(p, "status"), m.equals("userCenterOrders")))
					found.add(view(each, me));
			return page(found, p);
		case "userCenterPostsCount":
		case "userCenterOrdersCount":
			return data(postsCount(me, m.equals("userCenterOrdersCount")));
		case "userCenterConcernTasks": {
			List<Integer> ids = new ArrayList<Integer>(me.ConcernTasks);
			Collections.reverse(ids);
			for (int id : ids)
				found.add(view(tasks.get(id), me));
			return page(found, p);
		}
		case "userCenterConcernUsers": {
			List<Integer> ids = new ArrayList<Integer>(me.ConcernUsers);
			Collections.reverse(ids);
			for (int id : ids)
				found.add(viewUser(users.get(id)));
			return page(found, p);
		}
		case "userCancelConcern":
			me.ConcernUsers.remove(integer(p, "userId"));
			return ok();
		case "userCenterSysMessage":
			for (StoredSysMessage each : sysMessages)
				if (each.UserId == me.UserId)
					found.add(each);
			return page(found, p);
		case "readMessage":
			for (StoredSysMessage each : sysMessages)
				if (each.UserId == me.UserId && each.Id == integer(p, "messageId")) {
					each.IsRead = true;
					return ok();
				}
			return fail("消息不存在");

		// ---- private messages; a party is an id with a role: 1 a supplier's MonkeyId, 0 a user's id ----
		case "userCenterSendPriMessage": {
			StoredUser to = party(integer(p, "targetId"), integer(p, "targetType"));
			if (to == null || to == me)
				return fail("联系人不存在");
			if (string(p, "message") == null || string(p, "message").trim().isEmpty())
				return fail("内容不能为空");
			Msg msg = new Msg();
			msg.Id = nextId++;
			msg.From = me.UserId;
			msg.FromRole = integer(p, "myRole") == 1 && me.MonkeyId > 0 ? 1 : 0;
			msg.To = to.UserId;
			msg.ToRole = integer(p, "targetType") == 1 ? 1 : 0;
			msg.Content = string(p, "message");
			messages.add(msg);
			return ok();
		}
		case "userCenterPriMessage": {
			// Newest first, only those after oldestMsgId (ChatService's cursor); they are read now.
			StoredUser other = party(integer(p, "targetId"), integer(p, "targetType"));
			if (other == null)
				return fail("联系人不存在");
			for (int k = messages.size() - 1; k >= 0 && messages.get(k).Id > integer(p, "oldestMsgId"); k--) {
				Msg msg = messages.get(k);
				if (msg.From == me.UserId && msg.To == other.UserId || msg.From == other.UserId && msg.To == me.UserId) {
					PriMessage pm = new PriMessage();
					pm.Id = msg.Id;
					pm.ContactId = msg.From == me.UserId ? integer(p, "sourceId") : partyId(msg.From, msg.FromRole);
					pm.ContactName = partyName(msg.From, msg.FromRole);
					pm.Avatar48 = users.get(msg.From).Avatar48;
					pm.SendTime = msg.SendTime;
					pm.Content = msg.Content;
					pm.IsRead = msg.IsRead || msg.From == me.UserId;
					msg.IsRead |= msg.To == me.UserId;
					found.add(pm);
				}
			}
			return page(found, p);
		}
		case "userCenterContracts": {
			// The contacts: the last message with each other user, and how many of theirs are unread.
			Map<Integer, Contact> byUser = new LinkedHashMap<Integer, Contact>();
			for (int k = messages.size() - 1; k >= 0; k--) {
				Msg msg = messages.get(k);
				if (msg.From != me.UserId && msg.To != me.UserId)
					continue;
				boolean mineSent = msg.From == me.UserId;
				int other = mineSent ? msg.To : msg.From, otherRole = mineSent ? msg.ToRole : msg.FromRole;
				Contact c = byUser.get(other);
				if (c == null) {
					c = new Contact();
					c.Id = msg.Id;
					c.SenderId = partyId(msg.From, msg.FromRole);
					c.SenderRole = msg.FromRole;
					c.AccepterId = partyId(msg.To, msg.ToRole);
					c.AccepterRole = msg.ToRole;
					c.ContactId = mineSent ? c.AccepterId : c.SenderId;
					c.ContactName = partyName(other, otherRole);
					c.Avatar48 = users.get(other).Avatar48;
					c.Content = msg.Content;
					c.SendTime = msg.SendTime;
					c.IsRead = mineSent || msg.IsRead;
					byUser.put(other, c);
				}
				c.Count += !mineSent && !msg.IsRead ? 1 : 0;
			}
			return page(new ArrayList<Contact>(byUser.values()), p);
		}
		case "userCenterRelatedTasks": {
			// Tasks the two users share: one posted it, the other bid on it or took it on.
			StoredUser other = party(integer(p, "targetId"), integer(p, "targetType"));
			if (other == null)
				return fail("联系人不存在");
			for (StoredTask each : newest()) {
				int rel = each.OwnerId == me.UserId ? relation(each, other) : each.OwnerId == other.UserId ? relation(each, me) : 4;
				if (rel == 2 || rel == 3) {
					RelatedTask r = new RelatedTask();
					r.Id = each.Id;
					r.Title = each.Title;
					r.PostDate = each.PostDate;
					r.OwnerId = each.OwnerId;
					r.StatusAlias = STATUS[each.Status];
					found.add(r);
				}
			}
			return page(found, p);
		}

		// ---- tasks ----
		case "taskPost": {
			Tag tag = tags.get(integer(p, "tagId"));
			if (tag == null)
				return fail("请选择分类");
			if (string(p, "title") == null || string(p, "title").trim().isEmpty())
				return fail("请输入标题");
			if (date(p, "deadline") == null)
				return fail("请选择截止日期");
			StoredTask task = tasks.get(integer(p, "taskId"));
			if (integer(p, "taskId") > 0 && (task == null || task.OwnerId != me.UserId))
				return fail("任务不存在");
			if (task != null && (task.Status != Task.STATUS_POSTED || !task.Bids.isEmpty()))
				return fail("已有报价的任务不能修改");
			if (task == null)
				task = newTask(me);
			task.Version = String.valueOf(task.Version == null ? 1 : Integer.parseInt(task.Version) + 1);
			task.Mode = Task.MODE_POST;
			task.Title = string(p, "title");
			task.Description = string(p, "description");
			task.ImageUrls = string(p, "images") != null ? string(p, "images") : "";
			task.Amount = integer(p, "amount");
			task.HeBid = bool(p, "heBid");
			task.RealSettlement = bool(p, "realSettlement");
			task.ServiceApproach = integer(p, "serviceApproach");
			task.Deadline = date(p, "deadline");
			task.TagId = tag.TagId;
			task.TagName = tag.TagName;
			task.ChannelId = tagChannels.get(tag.TagId).ChannelId;
			task.ProductId = integer(p, "productId");
			task.Phone = string(p, "phone");
			task.IsAnonymous = bool(p, "isAnonymous");
			place(task, p);
			return ok();
		}
		case "taskInfo":
			return data(view(t, me));
		case "taskSearchNearby":
		case "taskSearchMap": {
			double[] at = point(p);
			for (StoredTask each : newest())
				if (each.Status == Task.STATUS_POSTED && sorted(each.TagId, p)
						&& has(string(p, m.equals("taskSearchMap") ? "keyword" : "name"), each.Title, each.Description, each.TagName)
						&& (m.equals("taskSearchNearby") || within(p, each.Latitude, each.Longitude))) {
					view(each, me).Distance = at != null ? dist(at, each.Latitude, each.Longitude) : 0;
					found.add(each);
				}
			if (m.equals("taskSearchMap"))
				return list(found);
			found.sort(Comparator.comparingDouble(each -> ((Task) each).Distance));
			return page(found, p);
		}
		case "taskRelationship": {
			Relationship r = new Relationship();
			r.Relation = relation(t, me);
			Bidding mine = bidOf(t, me.UserId);
			if (mine != null) {
				r.BidId = mine.Id;
				r.BidAmount = mine.Amount;
				r.RealSettlement = mine.RealSettlement;
				r.Description = mine.Description;
				r.ServiceApproach = mine.ServiceApproach;
				r.City = mine.City;
				r.Area = mine.Area;
				r.FullAddress = mine.FullAddress;
				r.Latitude = mine.Latitude;
				r.Longitude = mine.Longitude;
			}
			// 1 when the caller can act on the open task now: its owner, its bidder, or a supplier.
			r.CanDo = open && (r.Relation != 4 || me.MonkeyId > 0) ? 1 : 0;
			return data(r);
		}
		case "taskBid": {
			StoredSupplier mySup = suppliers.get(me.MonkeyId);
			if (t.OwnerId == me.UserId)
				return fail("不能对自己发布的任务报价");
			if (mySup == null)
				return fail("只有商家才能报价");
			if (!open)
				return fail("该任务已不能报价");
			Bidding mine = bidOf(t, me.UserId);
			if (integer(p, "biddingId") > 0 && (mine == null || mine.Id != integer(p, "biddingId")))
				return fail("报价不存在");
			if (integer(p, "biddingId") == 0 && mine != null)
				return fail("您已对该任务报过价");
			if (mine == null) {
				mine = new Bidding();
				mine.Id = nextId++;
				mine.BidderId = mySup.MonkeyId;
				mine.BidderUserId = me.UserId;
				mine.ShopName = mySup.ShopName;
				t.Bids.add(0, mine);
			}
			double[] at = point(p);
			// Bid hands its amount to AppContext.taskBid as "gold".
			mine.Amount = integer(p, "gold");
			mine.RealSettlement = bool(p, "isSettle");
			mine.Description = string(p, "description");
			mine.ServiceApproach = integer(p, "approach");
			mine.Phone = string(p, "phone");
			mine.OtherContacts = string(p, "otherContacts");
			mine.City = string(p, "city");
			mine.Area = string(p, "area");
			mine.FullAddress = string(p, "shopAddress");
			mine.Latitude = at != null ? at[0] : 0;
			mine.Longitude = at != null ? at[1] : 0;
			mine.BidDate = now;
			mine.Version = t.Version;
			sys(t.OwnerId, mySup.ShopName + (integer(p, "biddingId") == 0 ? " 对您的任务“" : " 修改了对任务“") + t.Title
					+ "”的报价：" + (mine.RealSettlement ? "按实结算" : "￥" + mine.Amount));
			return ok();
		}
		case "taskCancelBid":
			if (bid == null || bid.BidderUserId != me.UserId)
				return fail("报价不存在");
			if (t.Status != Task.STATUS_POSTED)
				return fail("任务已成交，不能撤销报价");
			t.Bids.remove(bid);
			sys(t.OwnerId, bid.ShopName + " 撤销了对任务“" + t.Title + "”的报价");
			return ok();
		case "taskBidList":
			return page(t.Bids, p);
		case "taskContract": {
			if (bid == null)
				return fail("报价不存在");
			if (t.OwnerId != me.UserId)
				return fail("只有雇主才能成交");
			if (t.Status != Task.STATUS_POSTED)
				return fail("该任务已成交或已关闭");
			double[] at = point(p);
			ContractInfo c = new ContractInfo();
			c.BiddingId = bid.Id;
			c.BidDcrp = bid.Description;
			c.ContractDate = now;
			c.ContractDcrp = string(p, "description");
			c.Gold = integer(p, "gold");
			c.SupplierId = bid.BidderId;
			c.SupplierUserId = bid.BidderUserId;
			c.RealSettlement = bid.RealSettlement;
			c.ServiceApproach = bid.ServiceApproach;
			c.Phone = bid.Phone;
			c.OtherContracts = string(p, "contacts");
			c.ShopName = bid.ShopName;
			c.ShopAddress = string(p, "shopAddress");
			c.Latitude = at != null ? at[0] : 0;
			c.Longitude = at != null ? at[1] : 0;
			c.ActuallyPaid = bid.Amount;
			t.ContractInfo = c;
			t.ContractDate = now;
			t.ContractAmount = bid.Amount;
			t.Status = Task.STATUS_ASSIGNED;
			sys(bid.BidderUserId, me.NickName + " 接受了您对任务“" + t.Title + "”的报价，已成交");
			return ok();
		}
		case "taskContractInfo":
			return t.ContractInfo != null ? data(t.ContractInfo) : fail("该任务尚未成交");
		case "taskDelay": {
			int type = integer(p, "delayType");
			if (t.OwnerId != me.UserId || t.Status != Task.STATUS_POSTED)
				return fail("只有招标中的任务才能由雇主延期");
			if (type < 1 || type > DELAYS.length)
				return fail("延期时间无效");
			Calendar c = Calendar.getInstance();
			c.setTime(t.Deadline);
			c.add(DELAYS[type - 1][0], DELAYS[type - 1][1]);
			t.Deadline = c.getTime();
			return ok();
		}
		case "taskCancel":
			if (t.OwnerId != me.UserId || t.Status != Task.STATUS_POSTED)
				return fail("只有招标中的任务才能由雇主撤销");
			t.Status = Task.STATUS_CANCELED;
			for (Bidding each : t.Bids)
				sys(each.BidderUserId, "您报价的任务“" + t.Title + "”已被雇主撤销");
			return ok();
		case "taskApplyCompletion":
			if (relation(t, me) != 2 || t.Status != Task.STATUS_ASSIGNED)
				return fail("只有承接任务的商家才能申请完工");
			t.Status = Task.STATUS_APPLY_COMPLETE;
			sys(t.OwnerId, t.ContractInfo.ShopName + " 已完成任务“" + t.Title + "”，请确认完工");
			return ok();
		case "taskConfirmCompletion":
			if (t.OwnerId != me.UserId || t.Status != Task.STATUS_ASSIGNED && t.Status != Task.STATUS_APPLY_COMPLETE)
				return fail("只有雇主才能确认完工");
			t.Status = Task.STATUS_COMPLETED;
			sys(t.ContractInfo.SupplierUserId, me.NickName + " 已确认任务“" + t.Title + "”完工");
			return ok();
		case "taskAddEmployerGrade": {
			// The employer grades the supplier's service (AddEmployerGrade).
			if (t.OwnerId != me.UserId || t.Status != Task.STATUS_COMPLETED)
				return fail("只有雇主才能在完工后评价商家");
			if (t.EmployerGrade != null)
				return fail("您已评价过");
			EmployerGrade g = new EmployerGrade();
			g.EmployerId = me.UserId;
			g.EmployerName = me.NickName;
			g.SupplierName = t.ContractInfo.ShopName;
			g.Grade = integer(p, "grade");
			g.WorkingSpeed = integer(p, "speed");
			g.CompleteQuality = integer(p, "quality");
			g.ServiceAttitude = integer(p, "attitude");
			g.Description = string(p, "extra");
			g.GradeDate = now;
			t.EmployerGrade = g;
			sys(t.ContractInfo.SupplierUserId, me.NickName + " 评价了您承接的任务“" + t.Title + "”");
			return ok();
		}
		case "taskAddMonkeyGrade": {
			// The supplier grades the employer (AddMonkeyGrade), once it has applied for completion.
			if (relation(t, me) != 2 || t.Status < Task.STATUS_APPLY_COMPLETE || t.Status > Task.STATUS_COMPLETED)
				return fail("只有承接任务的商家才能在完工后评价雇主");
			if (t.MonkeyGrade != null)
				return fail("您已评价过");
			MonkeyGrade g = new MonkeyGrade();
			g.MonkeyId = t.ContractInfo.SupplierId;
			g.ShopName = t.ContractInfo.ShopName;
			g.EmployerName = users.get(t.OwnerId).NickName;
			g.Grade = integer(p, "grade");
			g.PaymentTimely = integer(p, "paymentTimely");
			g.CooperationHappy = integer(p, "cooperationHappy");
			g.Description = string(p, "extra");
			g.GradeDate = now;
			t.MonkeyGrade = g;
			sys(t.OwnerId, g.ShopName + " 评价了您发布的任务“" + t.Title + "”");
			return ok();
		}
		case "taskEmployerGrade":
			return data(t.EmployerGrade);
		case "taskMonkeyGrade":
			return data(t.MonkeyGrade);
		case "taskComment": {
			if (string(p, "content") == null || string(p, "content").trim().isEmpty())
				return fail("留言内容不能为空");
			Comment c = new Comment();
			c.AuthorId = me.UserId;
			c.AuthorName = me.NickName;
			c.Avatar96 = me.Avatar;
			c.Content = string(p, "content");
			c.CommentDate = now;
			c.Role = relation(t, me);
			t.Comments.add(0, c);
			if (t.OwnerId != me.UserId)
				sys(t.OwnerId, me.NickName + " 在您的任务“" + t.Title + "”留言：" + c.Content);
			return ok();
		}
		case "taskCommentList":
			return page(t.Comments, p);
		case "taskConcern":
			me.ConcernTasks.add(t.Id);
			return ok();
		case "taskCancelConcern":
			me.ConcernTasks.remove(t.Id);
			return ok();

		// ---- products ----
		case "productInfo":
			return data(viewProduct(pr, me));
		case "productConcern":
			me.ConcernProducts.add(pr.Id);
			return ok();
		case "productCancelConcern":
			me.ConcernProducts.remove(pr.Id);
			return ok();
		case "productGrades":
			return page(grades(0, pr.Id, integer(p, "grade")), p);
		case "productGradeCount":
			return data(count(grades(0, pr.Id, 0)));
		case "productBuyNow": {
			// An order: a task of the buyer, contracted to the product's supplier at once.
			StoredSupplier seller = suppliers.get(pr.MonkeyId);
			if (seller.UserId == me.UserId)
				return fail("不能购买自己的产品");
			StoredTask order = newTask(me);
			order.Mode = Task.MODE_BUY_NOW;
			order.Status = Task.STATUS_ASSIGNED;
			order.Version = "1";
			order.Title = pr.Title;
			order.Description = string(p, "description");
			order.Phone = string(p, "phone");
			order.Amount = pr.EndPrice;
			order.ServiceApproach = pr.ServiceApproach;
			order.ProductId = pr.Id;
			order.TagId = pr.TagId;
			order.TagName = tags.get(pr.TagId).TagName;
			order.ChannelId = tagChannels.get(pr.TagId).ChannelId;
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, 15);
			order.Deadline = c.getTime();
			place(order, p);
			ContractInfo ci = new ContractInfo();
			ci.ContractDate = order.ContractDate = now;
			ci.ContractDcrp = order.Description;
			ci.SupplierId = seller.MonkeyId;
			ci.SupplierUserId = seller.UserId;
			ci.ShopName = seller.ShopName;
			ci.Phone = seller.Cellphone;
			ci.ServiceApproach = pr.ServiceApproach;
			ci.ShopAddress = string(p, "shopAddress");
			ci.Latitude = order.Latitude;
			ci.Longitude = order.Longitude;
			ci.ActuallyPaid = order.ContractAmount = pr.EndPrice;
			order.ContractInfo = ci;
			sys(seller.UserId, me.NickName + " 购买了您的产品“" + pr.Title + "”");
			return ok();
		}

		// ---- suppliers ----
		case "supplierInfo":
			return data(viewSupplier(s, me, null));
		case "supplierDescription": {
			SupplierDescription d = new SupplierDescription();
			d.Description = s.Description;
			return data(d);
		}
		case "supplierConcern":
			me.ConcernSuppliers.add(s.MonkeyId);
			return ok();
		case "supplierCancelConcern":
			me.ConcernSuppliers.remove(s.MonkeyId);
			return ok();
		case "supplierGrades":
			return page(grades(s.MonkeyId, 0, integer(p, "grade")), p);
		case "supplierGradeCount":
			return data(count(grades(s.MonkeyId, 0, 0)));
		case "supplierContracts":
			return page(contracts(s.MonkeyId), p);
		case "supplierProducts":
			if (bool(p, "concerned")) {
				if (me == null)
					return fail(LOGIN);
				List<Integer> ids = new ArrayList<Integer>(me.ConcernProducts);
				Collections.reverse(ids);
				for (int id : ids)
					found.add(viewProduct(products.get(id), me));
			} else if (s != null)
				for (Product each : s.ProductList)
					found.add(viewProduct(each, me));
			return page(found, p);
		case "supplierShops":
		case "supplierNearestShop": {
			// Without a monkeyId: the shops of the supplier of userId (or of the caller).
			StoredSupplier owner = s != null ? s : suppliers.get(users.containsKey(integer(p, "userId")) ? users.get(integer(p, "userId")).MonkeyId
					: me != null ? me.MonkeyId : 0);
			if (owner == null)
				return fail("商家不存在");
			viewSupplier(owner, me, point(p));
			if (m.equals("supplierNearestShop")) {
				Shop near = owner.ShopList.get(0);
				for (Shop each : owner.ShopList)
					near = each.Distance < near.Distance ? each : near;
				return data(near);
			}
			for (StoredShop each : owner.ShopList)
				if (each.IsFlagship || !bool(p, "onlyFlagship"))
					found.add(each);
			return page(found, p);
		}
		case "supplierSearchList":
		case "supplierSearchMap":
		case "supplierSearchNearby": {
			if (bool(p, "concerned")) {
				if (me == null)
					return fail(LOGIN);
				List<Integer> ids = new ArrayList<Integer>(me.ConcernSuppliers);
				Collections.reverse(ids);
				for (int id : ids)
					found.add(viewSupplier(suppliers.get(id), me, null));
				return page(found, p);
			}
			double[] at = m.equals("supplierSearchNearby") ? point(p) : null;
			for (StoredSupplier each : suppliers.values()) {
				boolean tagged = false, placed = false, named = has(string(p, "keyword"), each.ShopName, each.Description);
				for (int id : each.TagIds)
					tagged |= sorted(id, p);
				for (Product product : each.ProductList) {
					tagged |= sorted(product.TagId, p);
					named |= has(string(p, "keyword"), product.Title, tags.get(product.TagId).TagName);
				}
				for (int id : each.TagIds)
					named |= has(string(p, "keyword"), tags.get(id).TagName);
				StoredShop inside = null;
				for (StoredShop sh : each.ShopList) {
					placed |= has(string(p, "districtPath"), sh.District) && has(string(p, "trafficPath"), sh.Landmark);
					if (inside == null && within(p, sh.Latitude.doubleValue(), sh.Longitude.doubleValue()))
						inside = sh;
				}
				if (!tagged || !placed || !named || m.equals("supplierSearchMap") && inside == null)
					continue;
				found.add(viewSupplier(each, me, at));
				if (at != null)
					each.Shops = null; // nearby: the nearest shop's ShopAddress and Distance stand alone
				if (inside != null && m.equals("supplierSearchMap")) {
					each.Latitude = inside.Latitude.doubleValue();
					each.Longitude = inside.Longitude.doubleValue();
					each.ShopAddress = inside.FullAddress;
				}
			}
			if (m.equals("supplierSearchMap"))
				return list(found);
			// FilterbarOrderAdapter's orders: 0 default, 2 by the supplier's grade, 3 nearest first.
			if (at != null)
				found.sort(Comparator.comparingDouble(each -> ((StoredSupplier) each).Distance));
			else if (integer(p, "order") == 2)
				found.sort(Comparator.comparingInt(each -> -((StoredSupplier) each).Grade * 1000 - ((StoredSupplier) each).PraiseRate));
			return page(found, p);
		}
		}
		return fail("未知的方法: " + m);
	}
}
