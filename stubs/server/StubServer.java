// Stands in for the app's web backend (chat/common/api/user/service/carehub hosts and the VOD
// catalogue), its SMS gateway, the Easemob IM relay, the Tencent AV call signalling and the care
// devices. A small HTTP/1.1 server on 127.0.0.1 (plain sockets), state in memory, routed by path
// only. The app's https hosts come as CONNECT tunnels; inside, TLS with a self-signed key that
// keytool makes (tls()).
// Alone: java stubs/server/StubServer.java 8080    In-process: StubServer.start(0)
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
	static final String CHAT = "http://chat.example/";

	static class User {
		int id;
		String mobile, password, nickname, imPassword, avSig;
		long lastUpdate;
	}

	static class Contact {
		int id;
		String name, number;
		boolean bind;
		long created;
	}

	static class Device {
		int id;
		String number, name, imPassword, avSig, network = "WIFI", coodr = "", address = "";
		int level = 100, nextTip;
		long created;
		boolean ringing;
		List<Contact> contacts = new ArrayList<>();
		List<Map<String, Object>> tips = new ArrayList<>();
		List<String> received = new ArrayList<>(), avEvents = new ArrayList<>();
	}

	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	private ServerSocket socket;
	private Thread acceptor;
	private final Random random = new Random();
	private final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>(), verifyTokens = new HashMap<>();
	private final Map<String, List<String>> imQueue = new HashMap<>(), avQueue = new HashMap<>();
	private final Set<String> imOnline = new HashSet<>(), avOnline = new HashSet<>();
	private final Map<String, Integer> logins = new HashMap<>();
	private final List<Map<String, Object>> health = new ArrayList<>(), music = new ArrayList<>(), vod = new ArrayList<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Map<String, Fail> failNext = new HashMap<>();
	private final Set<String> inClear = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private int nextId, nextRoom, generation;
	private long lastStamp;

	public static StubServer start(int port) throws Exception {
		StubServer s = new StubServer();
		s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		s.acceptor = new Thread(() -> {
			while (!s.socket.isClosed()) {
				try {
					Socket c = s.socket.accept();
					pool.execute(() -> s.serve(c));
				} catch (Exception closed) {
					// stop() closed the socket
				}
			}
			pool.shutdown();
		}, "StubServer-accept");
		s.acceptor.setDaemon(true);
		s.acceptor.start();
		return s;
	}

	/** The app's https hosts: the key is made for these names. */
	static final String[] TLS_HOSTS = {"chat.example", "common.example", "api.example", "user.example",
			"api.carehub.example", "api.service.example"};
	private static SSLContext tls;

	/** The server's TLS, made once; a client that trusts it (the tests do) reaches the https hosts. */
	public static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("stubserver", ".p12");
			store.delete();
			String san = "SAN=dns:" + String.join(",dns:", TLS_HOSTS);
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stub", "-ext", san, "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "stubpass".toCharArray());
			}
			store.delete();
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, "stubpass".toCharArray());
			TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		}
		return tls;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws Exception {
		socket.close();
	}

	public static void main(String[] a) throws Exception {
		StubServer s = start(Integer.parseInt(a[0]));
		System.out.println("StubServer on port " + s.getPort());
		s.acceptor.join();
	}

	// ---------------------------------------------------------------- tester side

	public synchronized void reset() {
		users.clear();
		tokens.clear();
		devices.clear();
		smsCodes.clear();
		verifyTokens.clear();
		imQueue.clear();
		avQueue.clear();
		imOnline.clear();
		avOnline.clear();
		logins.clear();
		health.clear();
		music.clear();
		vod.clear();
		pictures.clear();
		failNext.clear();
		inClear.clear();
		generation++;
		notifyAll();
	}

	public synchronized void addUser(String mobile, String password, String nickname) {
		User u = new User();
		u.id = ++nextId;
		u.mobile = mobile;
		u.password = password;
		u.nickname = nickname == null ? "" : nickname;
		u.imPassword = secret();
		u.avSig = secret();
		u.lastUpdate = stamp();
		users.put(mobile, u);
	}

	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	public synchronized void addDevice(String number, String name) {
		Device d = new Device();
		d.id = ++nextId;
		d.number = number;
		d.name = name;
		d.imPassword = secret();
		d.avSig = secret();
		d.created = stamp();
		devices.put(number, d);
	}

	public synchronized void bindDevice(String number, String user) {
		bind(device(number), user);
	}

	public synchronized void setDevice(String number, String network, String coodr, String address) {
		Device d = device(number);
		if (network != null) d.network = network;
		if (coodr != null) d.coodr = coodr;
		if (address != null) d.address = address;
	}

	public synchronized void addHealth(String device, String key, String unit, String value, long createdSeconds) {
		Device d = device(device);
		Map<String, Object> item = map("key", key, "unit", unit, "value", value);
		for (Map<String, Object> h : health) {
			if (h.get("device_id").equals(d.number) && h.get("created").equals(createdSeconds)) {
				list(h.get("result")).add(item);
				return;
			}
		}
		List<Object> result = new ArrayList<>();
		result.add(item);
		health.add(map("id", ++nextId, "user_id", d.id, "device_id", d.number, "man", d.name, "type", key,
				"result", result, "conclusion", "", "percent", "100", "advice", "", "health", "0", "created", createdSeconds));
	}

	/** The next request to path gets this status and body in place of its answer. */
	public synchronized void failNext(String path, int status, String body) {
		failNext.put(path, new Fail(status, body));
	}

	public synchronized void addMusic(String title, String url) {
		music.add(map("id", ++nextId, "title", title, "url", url));
	}

	public synchronized void addVod(int categoryId, String id, String title, String poster) {
		vod.add(map("_id", id, "title", title, "poster", poster, "category_id", categoryId));
	}

	public synchronized void deviceSay(String number, String to, String text) {
		say(device(number), to, text);
	}

	public synchronized void deviceCall(String number, String to) {
		Device d = device(number);
		d.avEvents.add("invite");
		d.ringing = true;
		push(avQueue, to, json(map("event", "invite", "from", d.number, "isVideo", true)));
	}

	/** The device gives up its own unanswered call ("canceled"), or leaves the call it is in ("closed"). */
	public synchronized void deviceHangUp(String number, String to) {
		Device d = device(number);
		String event = d.ringing ? "canceled" : "closed";
		d.ringing = false;
		push(avQueue, to, json(map("event", event, "from", d.number)));
	}

	/** Whether a request to this path came without TLS. */
	public boolean sentInClear(String path) {
		return inClear.contains(path);
	}

	public synchronized List<String> received(String number) {
		return new ArrayList<>(device(number).received);
	}

	public synchronized List<String> avEvents(String number) {
		return new ArrayList<>(device(number).avEvents);
	}

	// ---------------------------------------------------------------- HTTP

	/** One request per connection (answered with Connection: close). */
	private void serve(Socket c) {
		try (Socket conn = c) {
			InputStream in = new BufferedInputStream(conn.getInputStream());
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = line(in)).isEmpty();) {
				int colon = h.indexOf(':');
				// Names are lowercased for lookup and a repeated header keeps only its last value,
				// while HTTP lets repeated fields combine into one comma-separated list.
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			if (request[0].equals("CONNECT")) {
				// an https host through the proxy: the request comes inside the TLS tunnel
				conn.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				// Unlike a forwarding proxy, which relays the tunnel to the host and port named by
				// CONNECT, the server ends TLS itself, keeps only the host part as the session's
				// peer name and serves the request inside through this same method.
				SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(conn, request[1].split(":")[0], conn.getPort(), true);
				tunnel.setUseClientMode(false);
				serve(tunnel);
				return;
			}
			// The body length comes from Content-Length alone, 0 when it is absent or not a
			// number; a chunked body, which HTTP/1.1 servers must accept, is not decoded, so such
			// a request is answered as if it had none.
			byte[] body = new byte[num(headers.get("content-length"), 0)];
			for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0;) n += r;
			String target = request[1];
			if (target.contains("://")) target = target.substring(target.indexOf('/', target.indexOf("://") + 3));
			int q = target.indexOf('?');
			int status = 200;
			Object out;
			try {
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> files = new HashMap<>();
				if (q >= 0) parseForm(target.substring(q + 1), p);
				String type = headers.getOrDefault("content-type", "");
				if (type.startsWith("multipart/form-data")) {
					parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files);
				} else if (body.length > 0) {
					parseForm(new String(body, StandardCharsets.UTF_8), p);
				}
				String path = q >= 0 ? target.substring(0, q) : target;
				if (!(conn instanceof SSLSocket)) inClear.add(path);
				if (path.equals("/im/poll")) {
					out = poll(imQueue, imOnline, "im:", p.get("user"), p.get("wait"));
				} else if (path.equals("/av/poll")) {
					out = poll(avQueue, avOnline, "av:", p.get("id"), p.get("wait"));
				} else {
					out = answer(path, p, files);
				}
			} catch (Fail f) {
				status = f.status;
				out = f.getMessage();
			} catch (Exception e) {
				status = 500;
				out = json(map("ret", "1", "code", 1, "msg", String.valueOf(e)));
			}
			byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream os = conn.getOutputStream();
			// Every status but 200 gets the reason phrase Refused, where HTTP gives each code its
			// own, such as 404 Not Found; every byte-array answer is labelled image/png, including
			// a stored upload in another format.
			os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Refused") + "\r\nContent-Type: "
					+ (out instanceof byte[] ? "image/png" : "application/json; charset=utf-8") + "\r\nContent-Length: "
					+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(bytes);
			os.flush();
		} catch (Exception broken) {
			// the client went away
		}
	}

	private static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) throw new java.io.EOFException();
			if (c != '\r') b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private synchronized Object answer(String path, Map<String, String> p, Map<String, byte[]> files) {
		String mobile = p.get("mobile");
		Fail fail = failNext.remove(path);
		if (fail != null) throw fail;
		switch (path) {
		case "/api/reg/verify_mobile":
			if (users.containsKey(mobile)) return ret("1", "该手机号已注册");
			return issueCode(mobile);
		case "/api/forgot/verify_mobile":
			if (!users.containsKey(mobile)) return ret("1", "该手机号未注册");
			return issueCode(mobile);
		case "/api/reg/sms_verify":
		case "/api/forgot/verify_smscode": {
			String code = smsCodes.get(mobile);
			if (code == null || !code.equals(p.get("verify_code"))) return ret("1", "验证码不正确");
			String token = secret();
			verifyTokens.put(mobile, token);
			return json(map("ret", "0", "token", token));
		}
		case "/api/reg/password":
		case "/api/forgot/password": {
			String token = verifyTokens.get(mobile);
			if (token == null || !token.equals(p.get("token"))) return ret("1", "验证已过期，请重新获取验证码");
			boolean reg = path.startsWith("/api/reg");
			if (reg == users.containsKey(mobile)) return ret("1", reg ? "该手机号已注册" : "该手机号未注册");
			verifyTokens.remove(mobile);
			smsCodes.remove(mobile);
			if (reg) addUser(mobile, p.get("password"), "");
			User u = users.get(mobile);
			u.password = p.get("password");
			return loginAnswer(u);
		}
		case "/api/login": {
			User u = users.get(mobile != null ? mobile : p.get("username"));
			if (u == null || !u.password.equals(p.get("password"))) return ret("1", "用户名或密码错误");
			return loginAnswer(u);
		}
		case "/api/user/updatePassword": {
			User u = user(p);
			if (!u.password.equals(p.get("User[password]"))) return ret("1", "旧密码不正确");
			String pwd = p.get("User[new_password]");
			if (pwd == null || pwd.isEmpty() || !pwd.equals(p.get("User[re_password]"))) return ret("1", "两次输入的密码不一致");
			u.password = pwd;
			return ret("0", "ok");
		}
		case "/api/user/update": {
			User u = user(p);
			String nick = p.get("User[nickname]");
			if (nick == null || nick.isEmpty()) return ret("1", "昵称不能为空");
			u.nickname = nick;
			return ret("0", "ok");
		}
		case "/api/user/uploadAvatar": {
			User u = user(p);
			byte[] file = files.get("userfile");
			if (file == null || file.length == 0) return ret("1", "没有上传文件");
			pictures.put(u.mobile, file);
			return json(map("ret", "0", "avatar", avatar(u.mobile)));
		}
		case "/api/friends/device": {
			User u = user(p);
			List<Object> list = new ArrayList<>();
			for (Device d : boundTo(u.mobile)) {
				list.add(map("user_id", d.id, "username", d.number, "name", d.name == null || d.name.isEmpty() ? null : d.name,
						"avatar", avatar(d.number), "bind", binding(d, u.mobile).created, "created", d.created));
			}
			return json(map("code", 0, "last_update", String.valueOf(u.lastUpdate), "list", list));
		}
		case "/api/friends": {
			User u = user(p);
			List<Object> list = new ArrayList<>();
			for (Device d : boundTo(u.mobile)) {
				list.add(map("user_id", d.id, "username", d.number, "name", d.name, "nickname", d.name, "avatar", avatar(d.number),
						"location", map("location", d.address, "coodr", d.coodr)));
			}
			return json(map("code", 0, "list", list));
		}
		case "/api/friends/update": {
			User u = user(p);
			Device d = deviceById(p.get("user_id"));
			if (d == null || binding(d, u.mobile) == null) return code(1, "设备不存在");
			d.name = p.get("name");
			for (Contact c : d.contacts) {
				if (c.bind && users.containsKey(c.number)) users.get(c.number).lastUpdate = stamp();
			}
			return code(0, "ok");
		}
		case "/api/friends/delete": {
			User u = user(p);
			Device d = devices.get(p.get("number"));
			if (d == null || binding(d, u.mobile) == null) return code(1, "设备不存在");
			unbind(d, u.mobile);
			return code(0, "ok");
		}
		case "/api/health-data/index": {
			int page = Math.max(1, num(p.get("page"), 1)), limit = num(p.get("limit"), 10);
			List<Map<String, Object>> all = new ArrayList<>();
			for (Map<String, Object> h : health) {
				if (String.valueOf(h.get("user_id")).equals(p.get("user_id"))) all.add(h);
			}
			all.sort((a, b) -> Long.compare((Long) b.get("created"), (Long) a.get("created")));
			return json(map("code", 0, "list", slice(all, (page - 1) * limit, limit)));
		}
		case "/api/friend-admin": {
			user(p);
			Device d = deviceById(p.get("user_id"));
			if (d == null) return code(1, "设备不存在");
			List<Object> list = new ArrayList<>();
			for (Contact c : d.contacts) {
				User cu = users.get(c.number);
				String name = c.bind ? (cu == null || cu.nickname.isEmpty() ? null : cu.nickname) : c.name;
				list.add(map("id", c.id, "user_id", d.id, "name", name, "username", c.number, "number", c.number,
						"bind", c.bind ? 1 : 0, "created", c.created, "avatar", cu == null ? "" : avatar(c.number),
						"registed", cu == null ? 0 : 1));
			}
			return json(map("code", 0, "list", list));
		}
		case "/api/friend-admin/add": {
			user(p);
			Device d = deviceById(p.get("user_id"));
			String number = p.get("number");
			if (d == null || number == null || number.isEmpty()) return code(1, "添加失败");
			Contact c = new Contact();
			c.id = ++nextId;
			c.name = p.get("name");
			c.number = number;
			c.created = stamp();
			d.contacts.add(c);
			return code(0, "ok");
		}
		case "/api/friend-admin/delete": {
			user(p);
			Device d = deviceById(p.get("user_id"));
			if (d != null) {
				for (Contact c : d.contacts) {
					if (String.valueOf(c.id).equals(p.get("id"))) {
						if (c.bind) unbind(d, c.number);
						else d.contacts.remove(c);
						return code(0, "删除成功");
					}
				}
			}
			return code(1, "联系人不存在");
		}
		case "/api/media/music":
			return json(map("code", 0, "list", music));
		case "/api/search": {
			List<Map<String, Object>> found = new ArrayList<>();
			String title = p.getOrDefault("title", "");
			for (Map<String, Object> v : vod) {
				if (((String) v.get("title")).contains(title)) found.add(v);
			}
			return json(page(found, p));
		}
		case "/im/login": {
			User u = users.get(p.get("user"));
			if (u == null || !u.imPassword.equals(p.get("password"))) throw new Fail(401, json(map("ok", false, "msg", "IM密码错误")));
			imOnline.add(u.mobile);
			relogin("im:" + u.mobile);
			return ok();
		}
		case "/im/logout":
			imOnline.remove(p.get("user"));
			notifyAll();
			return ok();
		case "/im/send": {
			Map<String, Object> m = obj(parse(p.get("msg")));
			String to = (String) m.get("to"), from = (String) m.get("from");
			Device d = devices.get(to);
			if (d != null) deviceHears(d, from, String.valueOf(m.get("body")));
			else push(imQueue, to, p.get("msg"));
			return ok();
		}
		case "/av/login": {
			String id = p.get("id"), sig = p.get("sig");
			User u = users.get(id);
			Device d = devices.get(id);
			if (sig == null || !(u != null && sig.equals(u.avSig) || d != null && sig.equals(d.avSig)))
				throw new Fail(401, json(map("ok", false, "msg", "签名错误")));
			avOnline.add(id);
			relogin("av:" + id);
			return ok();
		}
		case "/av/logout":
			avOnline.remove(p.get("id"));
			notifyAll();
			return ok();
		case "/av/invite": {
			String from = p.get("from"), to = p.get("to");
			Device d = devices.get(to);
			if (d != null) {
				d.avEvents.add("invite");
				push(avQueue, from, json(map("event", "accepted", "from", to, "roomId", ++nextRoom)));
			} else {
				push(avQueue, to, json(map("event", "invite", "from", from, "isVideo", !"false".equals(p.get("isVideo")))));
			}
			return ok();
		}
		case "/av/accept": {
			int room = ++nextRoom;
			avEvent(p.get("to"), map("event", "accepted", "from", p.get("from"), "roomId", room));
			return json(map("roomId", room));
		}
		case "/av/refuse":
		case "/av/cancel":
		case "/av/exit": {
			String event = path.equals("/av/refuse") ? "refused" : path.equals("/av/cancel") ? "canceled" : "closed";
			avEvent(p.get("to"), map("event", event, "from", p.get("from")));
			return ok();
		}
		case "/tester/reset":
			reset();
			return ok();
		case "/tester/user":
			addUser(mobile, p.get("password"), p.get("nickname"));
			return ok();
		case "/tester/sms":
			return json(map("code", smsCode(mobile)));
		case "/tester/device":
			addDevice(p.get("number"), p.get("name"));
			return ok();
		case "/tester/bind":
			bindDevice(p.get("number"), p.get("user"));
			return ok();
		case "/tester/device/set":
			setDevice(p.get("number"), p.get("network"), p.get("coodr"), p.get("address"));
			return ok();
		case "/tester/health":
			addHealth(p.get("device"), p.get("key"), p.get("unit"), p.get("value"), Long.parseLong(p.get("created")));
			return ok();
		case "/tester/music":
			addMusic(p.get("title"), p.get("url"));
			return ok();
		case "/tester/vod":
			addVod(num(p.get("category_id"), 1), p.get("id"), p.get("title"), p.get("poster"));
			return ok();
		case "/tester/device/say":
			deviceSay(p.get("number"), p.get("to"), p.get("text"));
			return ok();
		case "/tester/device/call":
			deviceCall(p.get("number"), p.get("to"));
			return ok();
		case "/tester/device/hangup":
			deviceHangUp(p.get("number"), p.get("to"));
			return ok();
		case "/tester/fail":
			failNext(p.get("path"), num(p.get("status"), 500), p.getOrDefault("body", ""));
			return ok();
		case "/tester/received":
			return json(received(p.get("number")));
		case "/tester/avevents":
			return json(avEvents(p.get("number")));
		default:
			if (path.startsWith("/api/programs/")) {
				List<Map<String, Object>> found = new ArrayList<>();
				for (Map<String, Object> v : vod) {
					if (path.equals("/api/programs/" + v.get("category_id"))) found.add(v);
				}
				return json(page(found, p));
			}
			if (path.startsWith("/avatar/") || path.matches(".*\\.(png|jpg|jpeg)")) {
				String key = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.\\w+$", "");
				byte[] stored = pictures.get(key);
				return stored != null ? stored : png(path.hashCode());
			}
			throw new Fail(404, json(map("ret", "1", "code", 404, "msg", "no such path " + path)));
		}
	}

	// ---------------------------------------------------------------- long poll

	/** Also ends, without taking anything, when the server is reset or `who` logs in anew. */
	private synchronized String poll(Map<String, List<String>> queue, Set<String> online, String kind, String who,
			String waitMs) throws InterruptedException {
		int gen = generation;
		Integer login = logins.get(kind + who);
		long end = System.currentTimeMillis() + Math.min(num(waitMs, 0), 2000);
		while (gen == generation && Objects.equals(login, logins.get(kind + who)) && online.contains(who) && !queue.containsKey(who)) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) break;
			wait(left);
		}
		if (gen != generation || !Objects.equals(login, logins.get(kind + who)) || !online.contains(who)) throw new Fail(401, json(map("ok", false, "msg", "not logged in")));
		List<String> l = queue.remove(who);
		return "[" + (l == null ? "" : String.join(",", l)) + "]";
	}

	private void relogin(String key) {
		logins.put(key, ++nextId);
		notifyAll();
	}

	private void push(Map<String, List<String>> queue, String to, String item) {
		queue.computeIfAbsent(to, k -> new ArrayList<>()).add(item);
		notifyAll();
	}

	private void avEvent(String to, Map<String, Object> event) {
		Device d = devices.get(to);
		if (d == null) push(avQueue, to, json(event));
		else {
			d.avEvents.add((String) event.get("event"));
			d.ringing = false;
		}
	}

	// ---------------------------------------------------------------- devices

	private void deviceHears(Device d, String from, String text) {
		d.received.add(text);
		if ("OFF".equals(d.network)) return;
		if (text.equals("ANL####PING")) {
			say(d, from, "ANL####RESPONSE####" + d.network + "####" + d.level);
		} else if (text.equals("ANL####ACTION####BIND")) {
			bind(d, from);
			say(d, from, text);
		} else if (text.equals("ANL####ACTION####UNBIND")) {
			unbind(d, from);
			say(d, from, text);
		} else if (text.equals("ANL####LOC")) {
			say(d, from, "ANL####COORD####" + d.coodr + "####" + d.address);
		} else if (text.startsWith("ANL####REQUEST####")) {
			String[] s = text.split("####", 5);
			if (s.length < 5 || !s[3].equals("TIP")) return;
			String reply = "ANL####RESPONSE####" + s[2] + "####TIP####", rest = s[4];
			if (rest.startsWith("ALL####")) {
				say(d, from, reply + "ALL####" + json(d.tips));
			} else if (rest.startsWith("CANCEL_ALL####")) {
				d.tips.clear();
				say(d, from, reply + "CANCEL_ALL####OK");
			} else if (rest.startsWith("CANCEL####")) {
				String id = rest.substring(10);
				boolean gone = d.tips.removeIf(t -> String.valueOf(t.get("id")).equals(id));
				say(d, from, reply + "CANCEL####" + (gone ? "OK" : "FAIL"));
			} else {
				Map<String, Object> tip;
				try {
					tip = obj(parse(rest));
				} catch (RuntimeException e) {
					say(d, from, reply + "FAIL");
					return;
				}
				tip.put("id", ++d.nextTip);
				d.tips.add(tip);
				say(d, from, reply + "OK");
			}
		}
	}

	private void say(Device d, String to, String text) {
		Map<String, Object> attrs = new LinkedHashMap<>();
		if (text.contains("ANL")) attrs.put("CMD", true);
		push(imQueue, to, json(map("msgId", UUID.randomUUID().toString(), "from", d.number, "to", to, "type", "TXT",
				"body", text, "attrs", attrs, "chatType", "Chat", "time", System.currentTimeMillis())));
	}

	private void bind(Device d, String mobile) {
		User u = users.get(mobile);
		if (u == null || binding(d, mobile) != null) return;
		Contact c = new Contact();
		c.id = ++nextId;
		c.number = mobile;
		c.bind = true;
		c.created = stamp();
		d.contacts.add(c);
		u.lastUpdate = stamp();
	}

	private void unbind(Device d, String mobile) {
		Contact c = binding(d, mobile);
		if (c == null) return;
		d.contacts.remove(c);
		users.get(mobile).lastUpdate = stamp();
	}

	private Contact binding(Device d, String mobile) {
		for (Contact c : d.contacts) {
			if (c.bind && c.number.equals(mobile)) return c;
		}
		return null;
	}

	private List<Device> boundTo(String mobile) {
		List<Device> l = new ArrayList<>();
		for (Device d : devices.values()) {
			if (binding(d, mobile) != null) l.add(d);
		}
		l.sort((a, b) -> Long.compare(binding(a, mobile).created, binding(b, mobile).created));
		return l;
	}

	private Device device(String number) {
		Device d = devices.get(number);
		if (d == null) throw new IllegalArgumentException("no device " + number);
		return d;
	}

	private Device deviceById(String id) {
		for (Device d : devices.values()) {
			if (String.valueOf(d.id).equals(id)) return d;
		}
		return null;
	}

	// ---------------------------------------------------------------- users

	private User user(Map<String, String> p) {
		User u = tokens.get(p.get("token"));
		if (u == null) throw new Fail(401, json(map("ret", "1", "code", 1, "msg", "token无效，请重新登录")));
		return u;
	}

	private String issueCode(String mobile) {
		if (mobile == null || mobile.length() != 11) return ret("1", "手机号不正确");
		// The code runs from 100000 to 999999 and is only stored for smsCode() and /tester/sms to
		// read back; unlike an SMS gateway, nothing is sent to the phone.
		smsCodes.put(mobile, String.valueOf(100000 + random.nextInt(900000)));
		return ret("0", "验证码已发送");
	}

	private String loginAnswer(User u) {
		String token = secret();
		tokens.put(token, u);
		return json(map("ret", "0", "username", u.mobile, "token", token, "nickname", u.nickname, "avatar", avatar(u.mobile),
				"inviter_code", Integer.toString(u.id * 7919 + 46656, 36).toUpperCase(), "user_id", String.valueOf(u.id),
				"im_password", u.imPassword, "av_sig", u.avSig));
	}

	private static String avatar(String key) {
		return CHAT + "avatar/" + key + ".png";
	}

	private String secret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private long stamp() {
		lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
		return lastStamp;
	}

	// ---------------------------------------------------------------- small helpers

	private static String ret(String ret, String msg) {
		return json(map("ret", ret, "msg", msg));
	}

	private static String code(int code, String msg) {
		return json(map("code", code, "msg", msg));
	}

	private static String ok() {
		return "{\"ok\":true}";
	}

	private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> p) {
		int size = num(p.get("pageSize"), 60), no = Math.max(1, num(p.get("pageNo"), 1));
		return slice(all, (no - 1) * size, size);
	}

	private static List<Map<String, Object>> slice(List<Map<String, Object>> all, int from, int n) {
		return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + n, all.size())));
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	static void parseForm(String s, Map<String, String> p) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq < 0) p.put(URLDecoder.decode(kv, "UTF-8"), "");
			else p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) files.put(name.group(1), bytes);
			else p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	/** A small solid-colour PNG whose colour follows the seed. */
	static byte[] png(int seed) {
		try {
			int w = 8;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < w; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write(seed >> 16);
					raw.write(seed >> 8);
					raw.write(seed);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dz = new DeflaterOutputStream(z);
			dz.write(raw.toByteArray());
			dz.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- JSON

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) o;
			b.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = m.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				if (it.hasNext()) b.append(',');
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			Iterator<?> it = ((Collection<?>) o).iterator();
			while (it.hasNext()) {
				write(b, it.next());
				if (it.hasNext()) b.append(',');
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			// Numbers, booleans and null are appended in their toString form; a Double NaN or
			// Infinity comes out as a bare word, which JSON does not allow.
			b.append(o);
		}
	}

	static Object parse(String s) {
		int[] at = {0};
		Object o = value(s, at);
		skip(s, at);
		if (at[0] != s.length()) throw new IllegalArgumentException("bad JSON at " + at[0]);
		return o;
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		if (at[0] >= s.length()) throw new IllegalArgumentException("JSON ends early");
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			do {
				String k = (String) value(s, at);
				skip(s, at);
				expect(s, at, ':');
				m.put(k, value(s, at));
				skip(s, at);
			} while (s.charAt(at[0]++) == ',');
			if (s.charAt(at[0] - 1) != '}') throw new IllegalArgumentException("bad JSON object");
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			do {
				l.add(value(s, at));
				skip(s, at);
			} while (s.charAt(at[0]++) == ',');
			if (s.charAt(at[0] - 1) != ']') throw new IllegalArgumentException("bad JSON array");
			return l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			at[0]++;
			for (char ch; (ch = s.charAt(at[0]++)) != '"';) {
				if (ch == '\\') {
					// An unknown escape such as \x yields the letter itself where strict JSON
					// rejects it; \/ thus gives / as JSON requires.
					ch = s.charAt(at[0]++);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
					} else if (ch == 'n') ch = '\n';
					else if (ch == 't') ch = '\t';
					else if (ch == 'r') ch = '\r';
					else if (ch == 'b') ch = '\b';
					else if (ch == 'f') ch = '\f';
				}
				b.append(ch);
			}
			return b.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
		String word = s.substring(start, at[0]);
		if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
		if (word.equals("null")) return null;
		// Leading zeros pass, so 007 reads as 7, though JSON forbids them; a digit run beyond the
		// long range throws NumberFormatException rather than becoming a double.
		if (word.matches("-?\\d+")) return Long.valueOf(word);
		// Double.valueOf takes more than JSON numbers do, such as NaN, Infinity or a trailing d,
		// so such words parse instead of failing.
		return Double.valueOf(word);
	}

	private static void expect(String s, int[] at, char c) {
		if (s.charAt(at[0]++) != c) throw new IllegalArgumentException("expected " + c);
	}
}
