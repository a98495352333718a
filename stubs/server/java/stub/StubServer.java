/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver with in-memory state loaded from stub/seed.json (class path). It answers
 * the v1/ endpoints of com.server.pp.api.UrlConstants that the app calls, in GB2312 JSON, and
 * serves the images, avatars and update package its answers link to.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;

public class StubServer {
	private static StubServer inst;
	/** Bookable dates: tomorrow and the DAYS - 1 days after it. */
	static final int DAYS = 7;

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int no;
		Fail(int no, String msg) { super(msg); this.no = no; }
	}
	static class User { int id, corp, newCoupon; String phone, pwd, mail = "", avatar = ""; }
	static class Stop { int id, street, photos; String name, detail; }
	static class Route { int id, ups; boolean rec; String name, bus, tel; List<Stop> stops = new ArrayList<>(); }
	static class Sched { int id, period, price, orig, seats; Route r; String time, arr, pref; Set<LocalDate> full = new HashSet<>(); }
	static class Coupon { int id, fee; User u; LocalDate end; boolean used; }
	static class Order { String oid, state = "created"; User u; Sched s; List<String> schis; Coupon c; int total, pay, reason; long created; }
	static class Ticket { int id; Order o; String schi, num; }

	private final HttpServer http;
	private final String base;
	private final Random rnd = new Random();
	private final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String> sent = new HashMap<>();
	private final Map<Integer, Stop> stops = new HashMap<>();
	private final Map<Integer, Route> routes = new LinkedHashMap<>();
	private final Map<Integer, Sched> scheds = new LinkedHashMap<>();
	private final Map<Integer, Coupon> coupons = new LinkedHashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final List<Ticket> tickets = new ArrayList<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final Set<String> paidRecord = new HashSet<>();
	private final List<String[]> feedback = new ArrayList<>();
	private final Map<Integer, Integer> streetDistrict = new HashMap<>();
	private JSONArray areas, corps;
	private JSONObject version;
	private String down;

	public static synchronized StubServer get() {
		if (inst == null) {
			try {
				inst = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException("stub server failed to start", e);
			}
		}
		System.setProperty("pp.base_url", inst.base);
		return inst;
	}

	private StubServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		Thread t = new Thread(http::start); // the dispatcher thread inherits daemon status
		t.setDaemon(true);
		t.start();
		t.join();
		reset();
	}

	public String baseUrl() { return base; }

	public synchronized String lastCode(String phone) { return sent.get(phone); }

	/** WeChat Pay's notice to the server: the order is paid, so its tickets are issued. */
	public synchronized void markPaid(String oid) {
		paidRecord.add(oid);
		Order o = orders.get(oid);
		if (o != null && !o.state.equals("cancelled") && !o.state.equals("paid")) pay(o);
	}

	public synchronized boolean tokenValid(String token) { return tokens.containsKey(token); }

	/** Requests to this endpoint (e.g. "account/signin") get HTTP 503 until the next reset. */
	public synchronized void down(String endpoint) { down = "/v1/" + endpoint; }

	/** {content, contact} of each feedback sent with this phone's token ("" = sent logged out). */
	public synchronized List<String[]> feedback(String phone) {
		List<String[]> l = new ArrayList<>();
		for (String[] f : feedback) if (f[0].equals(phone)) l.add(new String[] {f[1], f[2]});
		return l;
	}

	public synchronized String lastOrder(String phone) {
		String last = null;
		for (Order o : orders.values()) if (o.u.phone.equals(phone)) last = o.oid;
		return last;
	}

	/** oid, state (created, paying, paid, cancelled), reason, total, pay, coupon, schiIds, tickets; null if unknown. */
	public synchronized JSONObject order(String oid) {
		Order o = orders.get(oid);
		if (o == null) return null;
		int n = 0;
		for (Ticket t : tickets) if (t.o == o) n++;
		return o("oid", oid, "state", o.state, "reason", o.reason, "total", o.total, "pay", o.pay,
				"coupon", o.c == null ? 0 : o.c.id, "schiIds", String.join(",", o.schis), "tickets", n);
	}

	public synchronized int remain(String schiId) {
		Sched s = schiId.length() > 8 ? scheds.get(num(schiId.substring(0, schiId.length() - 8))) : null;
		return s == null ? 0 : remain(s, dateOf(s, schiId));
	}

	public synchronized boolean couponUsed(int id) { return coupons.containsKey(id) && coupons.get(id).used; }

	public synchronized void reset() {
		try {
			JSONObject j = new JSONObject(new String(StubServer.class.getResourceAsStream("/stub/seed.json").readAllBytes(), UTF_8));
			for (Map<?, ?> m : List.of(users, tokens, codes, sent, stops, routes, scheds, coupons, orders, avatars, streetDistrict)) m.clear();
			tickets.clear();
			paidRecord.clear();
			down = null;
			feedback.clear();
			LocalDate today = LocalDate.now();
			version = j.getJSONObject("version");
			corps = j.getJSONArray("corps");
			areas = j.getJSONArray("areas");
			for (JSONObject a : objs(areas)) {
				JSONArray st = a.getJSONArray("streets");
				for (int i = 0; i < st.length(); i++) streetDistrict.put(st.getJSONArray(i).getInt(0), a.getInt("id"));
			}
			for (JSONObject a : objs(j.getJSONArray("stops"))) {
				Stop s = new Stop();
				s.id = a.getInt("id");
				s.name = a.getString("name");
				s.detail = a.getString("detail");
				s.street = a.getInt("street");
				s.photos = a.optInt("photos");
				stops.put(s.id, s);
			}
			for (JSONObject a : objs(j.getJSONArray("routes"))) {
				Route r = new Route();
				r.id = a.getInt("id");
				r.name = a.getString("name");
				r.bus = a.getString("bus");
				r.tel = a.getString("tel");
				r.rec = a.optInt("rec", 1) == 1;
				for (int i : ints(a, "up")) r.stops.add(stops.get(i));
				r.ups = r.stops.size();
				for (int i : ints(a, "off")) r.stops.add(stops.get(i));
				routes.put(r.id, r);
			}
			for (JSONObject a : objs(j.getJSONArray("scheds"))) {
				Sched s = new Sched();
				s.id = a.getInt("id");
				s.r = routes.get(a.getInt("route"));
				s.period = a.getInt("period");
				s.time = a.getString("time");
				s.arr = a.getString("arr");
				s.price = a.getInt("price");
				s.orig = a.optInt("orig", s.price);
				s.seats = a.optInt("seats", 30);
				s.pref = a.optString("pref");
				for (int i : ints(a, "full")) s.full.add(today.plusDays(i));
				scheds.put(s.id, s);
			}
			Map<Integer, User> byId = new HashMap<>();
			for (JSONObject a : objs(j.getJSONArray("users"))) {
				User u = new User();
				u.id = a.getInt("id");
				u.phone = a.getString("phone");
				u.pwd = a.getString("password");
				u.corp = a.optInt("corp");
				if (u.corp > 0) u.mail = a.getString("mail") + "@" + corp(u.corp).getString("mail_host");
				if (a.optInt("avatar") == 1) {
					avatars.put(u.id + "_0.png", png(u.id, 120, 120, false));
					u.avatar = base + "img/avatar/" + u.id + "_0.png";
				}
				u.newCoupon = a.optInt("newCoupon");
				users.put(u.phone, u);
				byId.put(u.id, u);
			}
			JSONObject tk = j.getJSONObject("tokens");
			for (Iterator<String> it = tk.keys(); it.hasNext(); ) {
				String k = it.next();
				tokens.put(k, byId.get(tk.getInt(k)));
			}
			for (JSONObject a : objs(j.getJSONArray("coupons"))) {
				Coupon c = new Coupon();
				c.id = a.getInt("id");
				c.u = byId.get(a.getInt("user"));
				c.fee = a.getInt("fee");
				c.end = today.plusDays(a.getInt("days"));
				c.used = a.optInt("used") == 1;
				coupons.put(c.id, c);
			}
			List<JSONObject> os = objs(j.getJSONArray("orders"));
			for (JSONObject a : os) {
				Sched s = scheds.get(a.getInt("sched"));
				List<String> schis = new ArrayList<>();
				for (int d : ints(a, "days")) schis.add(schi(s, today.plusDays(d)));
				Order o = newOrder(byId.get(a.getInt("user")), s, schis, null);
				o.created -= (os.size() - orders.size() + 1) * 3600L;
				o.reason = a.optInt("cancel");
				if (o.reason > 0) o.state = "cancelled";
				else pay(o);
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad stub seed", e);
		}
	}

	private void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath(), ct = x.getRequestHeaders().getFirst("Content-Type");
			String type = "application/json; charset=GB2312";
			Map<String, String> q = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), q);
			byte[] body = x.getRequestBody().readAllBytes(), file = null, out;
			if (ct != null && ct.startsWith("multipart/")) file = multipart(body, ct, q);
			else form(new String(body, UTF_8), q);
			synchronized (this) {
				if (path.equals(down)) {
					x.sendResponseHeaders(503, -1);
					return;
				}
				if (path.startsWith("/v1/")) {
					JSONObject res;
					try {
						Object d = api(path.substring(4), q, file);
						res = o("errno", 0, "msg", "ok");
						if (d != null) res.put("data", d);
					} catch (Fail f) {
						res = o("errno", f.no, "msg", f.getMessage());
					}
					System.out.println("[stub] " + path + " errno " + res.getInt("errno"));
					out = res.toString().getBytes("GB2312");
				} else {
					out = asset(path.substring(1));
					type = path.startsWith("/download/") ? "application/octet-stream" : path.endsWith(".html") ? "text/html; charset=GB2312"
							: path.endsWith(".jpg") ? "image/jpeg" : "image/png";
				}
			}
			x.getResponseHeaders().set("Content-Type", out == null ? "text/plain" : type);
			x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
			if (out != null) x.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		} finally {
			x.close();
		}
	}

	private static void form(String s, Map<String, String> q) {
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	/** Puts text parts into q and returns the bytes of the part named "file", if any. */
	private static byte[] multipart(byte[] b, String ct, Map<String, String> q) {
		byte[] sep = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(UTF_8), file = null;
		for (int i = find(b, sep, 0); i >= 0; ) {
			int hs = i + sep.length + 2, he = find(b, "\r\n\r\n".getBytes(), hs), next = he < 0 ? -1 : find(b, sep, he);
			if (next < 0) break;
			String h = new String(b, hs, he - hs, UTF_8), name = h.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] v = Arrays.copyOfRange(b, he + 4, next - 2);
			if (!h.contains("filename=")) q.put(name, new String(v, UTF_8));
			else if (name.equals("file")) file = v;
			i = next;
		}
		return file;
	}

	private static int find(byte[] b, byte[] n, int from) {
		outer:
		for (int i = from; i <= b.length - n.length; i++) {
			for (int k = 0; k < n.length; k++) if (b[i + k] != n[k]) continue outer;
			return i;
		}
		return -1;
	}

	private byte[] asset(String p) throws Exception {
		if (p.startsWith("img/avatar/")) return avatars.get(p.substring(11));
		for (Ticket t : tickets) if (p.equals("img/qr/" + t.id + ".png")) return png(t.num.hashCode(), 264, 264, true);
		for (Stop s : stops.values())
			for (int k = 0; k < s.photos; k++) if ((base + p).equals(photo(s, k))) return png(s.id * 10 + k, 320, 200, false);
		if (p.equals(apkPath())) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("README.txt"));
				z.write(("Stand-in update package " + version.getString("name") + " from the stub server, not an APK.").getBytes());
			}
			return b.toByteArray();
		}
		return null;
	}

	private String apkPath() throws JSONException { return "download/pp_" + version.getString("name") + ".apk"; }

	private String photo(Stop s, int k) { return base + "img/stop/" + s.id + "_" + k + ".png"; }

	/** A generated picture: a QR-like pattern of 25x25 modules, or a skyline of coloured blocks. */
	private static byte[] png(long seed, int w, int h, boolean qr) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(seed);
		int cell = qr ? 8 : 20, cols = w / cell, rows = h / cell;
		int[] pal = {0x87CEEB, 0x4682B4, 0x2E8B57, 0xDAA520, 0xCD5C5C, 0x708090}, col = new int[cols], top = new int[cols];
		for (int i = 0; i < cols; i++) {
			col[i] = pal[1 + r.nextInt(5)];
			top[i] = 1 + r.nextInt(rows - 1);
		}
		for (int cy = 0; cy < rows; cy++)
			for (int cx = 0; cx < cols; cx++) {
				int x = cx - 4, y = cy - 4, fx = x < 7 ? x : x - 18, fy = y < 7 ? y : y - 18, d = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
				boolean in = x >= 0 && y >= 0 && x < 25 && y < 25, finder = in && d <= 3 && (x < 7 || y < 7);
				int rgb = !qr ? (cy < top[cx] ? pal[0] : col[cx]) : (finder ? d != 2 : in && r.nextBoolean()) ? 0 : 0xFFFFFF;
				for (int i = 0; i < cell * cell; i++) im.setRGB(cx * cell + i % cell, cy * cell + i / cell, rgb);
			}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	private Object api(String p, Map<String, String> q, byte[] file) throws Exception {
		switch (p) {
			case "account/getVcode": {
				String phone = phone(q), type = s(q, "type");
				if (!type.equals("1") && !type.equals("2")) throw new Fail(1, "参数错误");
				if (type.equals("1") && users.containsKey(phone)) throw new Fail(2002, "该手机号已注册");
				if (type.equals("2") && !users.containsKey(phone)) throw new Fail(2003, "该手机号未注册");
				String c = String.format("%06d", rnd.nextInt(1000000));
				codes.put(phone, new String[] {type, c});
				sent.put(phone, c);
				System.out.println("[stub SMS] " + phone + " 验证码 " + c);
				return null;
			}
			case "account/signup": {
				String phone = phone(q);
				if (users.containsKey(phone)) throw new Fail(2002, "该手机号已注册");
				pwd(q);
				code(phone, "1", s(q, "vCode"));
				User u = new User();
				for (User o : users.values()) u.id = Math.max(u.id, o.id + 1);
				u.phone = phone;
				u.pwd = s(q, "password");
				users.put(phone, u);
				return o("token", token(u));
			}
			case "account/signin": {
				User u = users.get(phone(q));
				if (u == null) throw new Fail(2003, "该手机号未注册");
				if (!u.pwd.equals(s(q, "password"))) throw new Fail(2004, "密码错误");
				return o("token", token(u));
			}
			case "account/signout":
				auth(q);
				tokens.remove(s(q, "token"));
				return null;
			case "account/changepwd": {
				User u = auth(q);
				if (!u.pwd.equals(s(q, "passwordold"))) throw new Fail(2005, "原密码错误");
				pwd(q);
				u.pwd = s(q, "password");
				return null;
			}
			case "account/resetpwd": {
				User u = users.get(phone(q));
				if (u == null) throw new Fail(2003, "该手机号未注册");
				pwd(q);
				code(u.phone, "2", s(q, "vCode"));
				u.pwd = s(q, "password");
				return null;
			}
			case "account/corp/list":
				return o("list", corps);
			case "account/corpuser/regist": {
				User u = auth(q);
				JSONObject c = corp(n(q, "corp_id", -1));
				if (c == null) throw new Fail(3001, "请选择企业");
				if (!s(q, "mail_prefix").matches("[A-Za-z0-9._-]{1,40}")) throw new Fail(3002, "请输入正确的企业邮箱");
				u.corp = c.getInt("corp_id");
				u.mail = s(q, "mail_prefix") + "@" + c.getString("mail_host");
				System.out.println("[stub mail] 激活邮件 -> " + u.mail);
				return null;
			}
			case "ucenter/userinfo": {
				User u = auth(q);
				int newest = 0;
				for (Coupon c : coupons.values()) if (c.u == u) newest = Math.max(newest, c.id);
				return o("image_small", u.avatar, "image_big", u.avatar, "corp_id", u.corp > 0 ? "" + u.corp : "", "corp_email", u.mail,
						"is_corpuser", u.corp > 0, "coupon_id", newest, "wx_share_url", "share.html?uid=" + u.id, "hasNewCoupon", u.newCoupon);
			}
			case "ucenter/uploadAvatar": {
				User u = auth(q);
				if (file == null || file.length < 4) throw new Fail(4001, "请选择头像图片");
				boolean jpg = file[0] == (byte) 0xFF && file[1] == (byte) 0xD8;
				if (!jpg && !(file[1] == 'P' && file[2] == 'N' && file[3] == 'G')) throw new Fail(4002, "图片格式不支持");
				String key = u.id + "_" + (avatars.size() + 1) + (jpg ? ".jpg" : ".png");
				avatars.put(key, file);
				u.avatar = base + "img/avatar/" + key;
				return o("thumb_url", u.avatar);
			}
			case "setting/feedback": {
				if (s(q, "content").isEmpty()) throw new Fail(4003, "反馈内容不能为空");
				User u = tokens.get(s(q, "token"));
				feedback.add(new String[] {u == null ? "" : u.phone, s(q, "content"), s(q, "contact")});
				return null;
			}
			case "setting/upgrade": {
				String v = s(q, "version");
				if (v.contains(".") ? ver(version.getString("name")) <= ver(v) : version.getInt("code") <= num(v)) throw new Fail(4004, "当前已是最新版本");
				return o("value", version.getInt("code"), "url", base + apkPath(), "msg", version.getString("msg"), "force", false);
			}
			case "route/area": {
				JSONArray l = new JSONArray().put(area(0, "全部", new JSONArray()));
				for (JSONObject a : objs(areas)) l.put(area(a.getInt("id"), a.getString("name"), a.getJSONArray("streets")));
				return o("area", l);
			}
			case "route/recommend":
			case "route/alllist":
				return o("list", page(routeList(q, p.equals("route/recommend")), q));
			case "schedule/list": {
				Route r = routes.get(n(q, "route_id", -1));
				if (r == null) throw new Fail(5001, "线路不存在");
				JSONArray l = new JSONArray();
				for (Sched s : scheds.values())
					if (s.r == r) l.put(o("sche_id", "" + s.id, "name", (s.period == 1 ? "早班 " : "晚班 ") + s.time, "setout_time", s.time, "arrival_time", s.arr));
				return o("route", ends(r, o("route_id", r.id, "name", r.name, "stops", stopsJson(r, null))), "schedules", l);
			}
			case "schedule/detail":
				return scheduleDetail(q);
			case "order/create":
				return createOrder(q);
			case "order/confirm": {
				Order o = order(q);
				if (!o.state.equals("created")) throw new Fail(6009, "订单状态不正确");
				if (o.pay > 0) throw new Fail(6010, "该订单需要支付");
				pay(o);
				return null;
			}
			case "order/paying": {
				Order o = order(q);
				if (o.state.equals("cancelled")) throw new Fail(6011, "订单已取消");
				if (o.state.equals("created")) o.state = "paying";
				if (paidRecord.contains(o.oid) && !o.state.equals("paid")) pay(o);
				return o("stage", stage(o));
			}
			case "order/cancel": {
				Order o = order(q);
				String reason = s(q, "reason");
				if (!reason.equals("2") && !reason.equals("3")) throw new Fail(1, "参数错误");
				if (o.state.equals("paid")) throw new Fail(6012, "订单已支付，不能取消");
				if (o.state.equals("cancelled")) throw new Fail(6011, "订单已取消");
				o.state = "cancelled";
				o.reason = Integer.parseInt(reason);
				if (o.c != null) o.c.used = false;
				return null;
			}
			case "order/detail": {
				Order o = order(q);
				JSONArray l = new JSONArray();
				for (String id : o.schis)
					l.put(o("schi_id", id, "name", o.s.r.name, "boarding_time", sec(dateOf(o.s, id), o.s.time), "sale_price", "" + o.s.price));
				return o("order", o("oid", o.oid, "stage", stage(o), "status", "1", "create_time", "" + o.created, "total_fee", "" + o.pay, "schi_list", l));
			}
			case "ucenter/myorder": {
				User u = auth(q);
				List<JSONObject> l = new ArrayList<>();
				for (Order o : orders.values())
					if (o.u == u) l.add(0, o("oid", o.oid, "create_time", o.created, "total_fee", "" + o.pay, "status", "1", "stage", stage(o)));
				return o("list", page(l, q));
			}
			case "ucenter/mycoupon":
			case "ucenter/myavacoupon": {
				User u = auth(q);
				boolean all = p.equals("ucenter/mycoupon");
				if (all) u.newCoupon = 0;
				List<Coupon> l = new ArrayList<>();
				for (Coupon c : coupons.values()) if (c.u == u && (all || status(c) != 3)) l.add(0, c);
				if (!all) l.sort(Comparator.comparingInt(this::status));
				List<JSONObject> js = new ArrayList<>();
				for (Coupon c : l) js.add(couponJson(c));
				return o("total", l.size(), "list", page(js, q));
			}
			case "ticket/list": {
				List<JSONObject> l = new ArrayList<>();
				for (Ticket t : myTickets(auth(q))) l.add(0, ticketJson(t));
				return o("list", page(l, q));
			}
			case "ticket/recent": {
				Ticket next = null, last = null;
				for (Ticket t : myTickets(auth(q)))
					if (dateOf(t.o.s, t.schi).isBefore(LocalDate.now())) last = t;
					else if (next == null) next = t;
				next = next != null ? next : last;
				return next == null ? null : o("ticket_detail", ticketJson(next));
			}
			default:
				throw new Fail(404, "接口不存在");
		}
	}

	private Object scheduleDetail(Map<String, String> q) throws Exception {
		Sched s = scheds.get(n(q, "shiftId", -1));
		if (s == null) throw new Fail(5002, "班次不存在");
		User u = tokens.get(s(q, "token"));
		JSONArray cal = new JSONArray(), cl = new JSONArray();
		for (int i = 1; i <= DAYS; i++) {
			LocalDate d = LocalDate.now().plusDays(i);
			String id = schi(s, d);
			int rem = remain(s, d);
			cal.put(o("schi_id", id, "date", d.toString(), "week", "周" + "一二三四五六日".charAt(d.getDayOfWeek().ordinal()),
					"day", "" + d.getDayOfMonth(), "avaliable", rem > 0, "remain_ticket_cnt", rem, "sale_price", "" + s.price,
					"original_price", "" + s.orig, "has_booked", u != null && booked(u, id), "book_deadline", "" + deadline(s, d)));
		}
		for (Coupon c : coupons.values()) if (c.u == u && status(c) == 1) cl.put(couponJson(c));
		return o("schedule_detail", ends(s.r, o("sche_id", "" + s.id, "name", s.r.name, "sale_price", "" + s.price, "original_price", "" + s.orig,
				"preferential_type_name", s.pref, "setout_time", s.time, "arrival_time", s.arr, "stops", stopsJson(s.r, s), "calendar", cal)),
				"coupon", o("total", "" + cl.length(), "list", cl));
	}

	private Object createOrder(Map<String, String> q) throws Exception {
		User u = auth(q);
		Sched s = scheds.get(n(q, "shiftId", -1));
		if (s == null) throw new Fail(5002, "班次不存在");
		List<String> schis = new ArrayList<>();
		for (String id : s(q, "schiIds").split(",")) {
			if ((id = id.trim()).isEmpty() || schis.contains(id)) continue;
			LocalDate d = dateOf(s, id);
			long ahead = ChronoUnit.DAYS.between(LocalDate.now(), d);
			if (ahead < 1 || ahead > DAYS || System.currentTimeMillis() / 1000 >= deadline(s, d)) throw new Fail(6002, d + " 不可预订");
			if (remain(s, d) <= 0) throw new Fail(6003, d + " 余票不足");
			if (booked(u, id)) throw new Fail(6004, "您已预订 " + d + " 的车票");
			schis.add(id);
		}
		if (schis.isEmpty()) throw new Fail(6001, "请选择乘车日期");
		Coupon c = null;
		if (!s(q, "couponId").isEmpty()) {
			c = coupons.get(n(q, "couponId", -1));
			if (c == null || c.u != u) throw new Fail(6005, "优惠券不存在");
			if (c.used) throw new Fail(6006, "优惠券已使用");
			if (status(c) == 3) throw new Fail(6007, "优惠券已过期");
		}
		Order o = newOrder(u, s, schis, c);
		JSONObject d = o("oid", o.oid, "pay", "" + o.pay, "total_fee", o.total);
		if (o.pay > 0) {
			// Signed the way WeChat Pay signs app pay parameters: keys in sorted order, key=value
			// pairs joined by '&', the key appended, then MD5 in upper-case hex. The app id,
			// merchant id and key here are all fixed values.
			TreeMap<String, String> m = new TreeMap<>(Map.of("appid", "YOUR_WX_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + o.oid,
					"package", "Sign=WXPay", "noncestr", Long.toHexString(rnd.nextLong()), "timestamp", "" + System.currentTimeMillis() / 1000));
			StringBuilder sb = new StringBuilder();
			m.forEach((k, v) -> sb.append(k).append('=').append(v).append('&'));
			m.put("sign", String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest((sb + "key=stub").getBytes()))));
			d.put("params", new JSONObject(m));
		}
		return d;
	}

	private Order newOrder(User u, Sched s, List<String> schis, Coupon c) {
		Order o = new Order();
		o.oid = LocalDate.now().format(BASIC_ISO_DATE) + String.format("%04d", orders.size() + 1);
		o.u = u;
		o.s = s;
		o.schis = schis;
		o.c = c;
		o.total = s.price * schis.size();
		o.pay = Math.max(0, o.total - (c == null ? 0 : c.fee));
		o.created = System.currentTimeMillis() / 1000;
		if (c != null) c.used = true;
		orders.put(o.oid, o);
		return o;
	}

	private void pay(Order o) {
		o.state = "paid";
		for (String id : o.schis) {
			Ticket t = new Ticket();
			t.id = tickets.size() + 1;
			t.o = o;
			t.schi = id;
			t.num = String.format("%08d", rnd.nextInt(100000000));
			tickets.add(t);
		}
	}

	private Order order(Map<String, String> q) {
		User u = auth(q);
		Order o = orders.get(s(q, "oid"));
		if (o == null || o.u != u) throw new Fail(6008, "订单不存在");
		return o;
	}

	/** The user's tickets, earliest boarding first. */
	private List<Ticket> myTickets(User u) {
		List<Ticket> l = new ArrayList<>();
		for (Ticket t : tickets) if (t.o.u == u) l.add(t);
		l.sort(Comparator.comparingLong(t -> sec(dateOf(t.o.s, t.schi), t.o.s.time)));
		return l;
	}

	private List<JSONObject> routeList(Map<String, String> q, boolean rec) throws Exception {
		int period = n(q, "period", 0), dist = n(q, "district", 0), street = n(q, "street", 0);
		User u = tokens.get(s(q, "token"));
		List<JSONObject> l = new ArrayList<>();
		for (Route r : routes.values()) {
			boolean at = street == 0 && dist == 0, frequent = false;
			for (Stop st : r.stops) at |= street != 0 ? st.street == street : streetDistrict.get(st.street) == dist;
			List<Sched> ss = new ArrayList<>();
			for (Sched s : scheds.values()) if (s.r == r && (period == 0 || s.period == period)) ss.add(s);
			if (!at || ss.isEmpty() || rec && !r.rec) continue;
			for (Order o : orders.values()) frequent |= o.u == u && o.s.r == r && o.state.equals("paid");
			Sched min = Collections.min(ss, Comparator.comparingInt(s -> s.price));
			l.add(ends(r, o("route_id", r.id, "name", r.name, "sale_price", "" + min.price, "original_price", "" + min.orig,
					"sche_id", ss.size() == 1 ? "" + ss.get(0).id : "0", "is_frequent", frequent ? "1" : "0", "stops", stopsJson(r, null))));
		}
		return l;
	}

	private static JSONObject ends(Route r, JSONObject j) throws JSONException {
		return j.put("name_s", r.stops.get(0).name).put("name_e", r.stops.get(r.stops.size() - 1).name);
	}

	private JSONArray stopsJson(Route r, Sched s) throws Exception {
		JSONArray l = new JSONArray();
		for (int i = 0; i < r.stops.size(); i++) {
			Stop st = r.stops.get(i);
			JSONObject j = o("id", st.id, "name", st.name, "detail", st.detail, "type", i < r.ups ? "1" : "2");
			if (s != null) {
				JSONArray img = new JSONArray();
				for (int k = 0; k < st.photos; k++) img.put(photo(st, k));
				j.put("setout_time", LocalTime.parse(s.time).plusMinutes(i * 10L).toString()).put("image", img);
			}
			l.put(j);
		}
		return l;
	}

	private JSONObject ticketJson(Ticket t) throws Exception {
		Sched s = t.o.s;
		LocalDate d = dateOf(s, t.schi), now = LocalDate.now();
		Stop up = s.r.stops.get(0), off = s.r.stops.get(s.r.stops.size() - 1);
		return o("ticket_id", "" + t.id, "schi_id", t.schi, "status", d.isBefore(now) ? "2" : "1", "verify", d.equals(now),
				"sale_price", "" + s.price, "setout_time", s.time, "sche_end_time", s.arr, "boarding_time", "" + sec(d, s.time),
				"arrival_time", "" + sec(d, s.arr), "contact", s.r.tel, "bus_plat_no", s.r.bus, "up_stop_name", up.name,
				"up_stop_detail", up.detail, "off_stop_name", off.name, "off_stop_detail", off.detail,
				"up_stop_image", up.photos > 0 ? photo(up, 0) : "", "ticket_num", t.num, "qr_image_url", base + "img/qr/" + t.id + ".png");
	}

	private JSONObject couponJson(Coupon c) {
		return o("cprid", "" + c.id, "fee", "" + c.fee, "status", "" + status(c), "start_time", "" + sec(c.end.minusDays(30), "00:00"),
				"end_time", "" + sec(c.end, "23:59"));
	}

	/** 1 usable, 2 used, 3 expired. */
	private int status(Coupon c) { return c.used ? 2 : c.end.isBefore(LocalDate.now()) ? 3 : 1; }

	private static JSONObject area(int id, String name, JSONArray streets) throws JSONException {
		JSONArray l = new JSONArray().put(o("street_id", "0", "street_name", "全部"));
		for (int i = 0; i < streets.length(); i++)
			l.put(o("street_id", "" + streets.getJSONArray(i).getInt(0), "street_name", streets.getJSONArray(i).getString(1)));
		return o("district_id", "" + id, "district_name", name, "streets", l);
	}

	private static String stage(Order o) {
		return o.state.equals("created") ? "10" : o.state.equals("paying") ? "20" : o.state.equals("paid") ? "40" : "1";
	}

	/** A schedule's date: its id followed by yyyyMMdd. */
	private static String schi(Sched s, LocalDate d) { return s.id + d.format(BASIC_ISO_DATE); }

	private static LocalDate dateOf(Sched s, String schi) {
		try {
			if (schi.startsWith("" + s.id) && schi.length() == ("" + s.id).length() + 8) return LocalDate.parse(schi.substring(schi.length() - 8), BASIC_ISO_DATE);
		} catch (RuntimeException ignored) { }
		throw new Fail(6002, "所选日期不可预订");
	}

	private int remain(Sched s, LocalDate d) {
		int n = s.full.contains(d) ? 0 : s.seats;
		for (Order o : orders.values()) if (!o.state.equals("cancelled") && o.schis.contains(schi(s, d))) n--;
		return Math.max(0, n);
	}

	private boolean booked(User u, String schi) {
		for (Order o : orders.values()) if (o.u == u && !o.state.equals("cancelled") && o.schis.contains(schi)) return true;
		return false;
	}

	private static long deadline(Sched s, LocalDate d) { return sec(d, s.time) - 3600; }

	private static long sec(LocalDate d, String hhmm) { return d.atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toEpochSecond(); }

	private static double ver(String v) {
		try { return Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
	}

	private JSONObject corp(int id) throws JSONException {
		for (JSONObject c : objs(corps)) if (c.getInt("corp_id") == id) return c;
		return null;
	}

	private String token(User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return t;
	}

	private User auth(Map<String, String> q) {
		if (s(q, "token").isEmpty()) throw new Fail(1001, "请先登录");
		User u = tokens.get(s(q, "token"));
		if (u == null) throw new Fail(1002, "登录已失效，请重新登录");
		return u;
	}

	private static String phone(Map<String, String> q) {
		if (!s(q, "cellphone").matches("1\\d{10}")) throw new Fail(2001, "请输入正确的手机号");
		return s(q, "cellphone");
	}

	private static void pwd(Map<String, String> q) {
		if (s(q, "password").length() < 6) throw new Fail(2006, "密码长度不能少于6位");
		if (q.containsKey("password2") && !s(q, "password").equals(s(q, "password2"))) throw new Fail(2007, "两次输入的密码不一致");
	}

	private void code(String phone, String type, String c) {
		String[] k = codes.get(phone);
		if (k == null || !k[0].equals(type) || !k[1].equals(c)) throw new Fail(2008, "验证码错误");
		codes.remove(phone);
	}

	/** index is the offset of the first row, rn the page size. */
	private static JSONArray page(List<JSONObject> l, Map<String, String> q) {
		int from = Math.max(0, n(q, "index", 0)), rn = Math.max(1, Math.min(100, n(q, "rn", 10)));
		JSONArray a = new JSONArray();
		for (int i = from; i < Math.min(l.size(), from + rn); i++) a.put(l.get(i));
		return a;
	}

	private static String s(Map<String, String> q, String k) { return q.getOrDefault(k, "").trim(); }

	private static int n(Map<String, String> q, String k, int def) { return q.containsKey(k) ? num(s(q, k)) : def; }

	private static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
	}

	private static int[] ints(JSONObject j, String k) throws JSONException {
		JSONArray a = j.optJSONArray(k);
		int[] r = new int[a == null ? 0 : a.length()];
		for (int i = 0; i < r.length; i++) r[i] = a.getInt(i);
		return r;
	}

	private static List<JSONObject> objs(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private static JSONObject o(Object... kv) {
		try {
			JSONObject j = new JSONObject();
			for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
			return j;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
