// Stand-in for the app's server (the maker's /api/v5.php, its tile servers and its file mirrors),
// on the JDK's own HTTP server, bound to 127.0.0.1. It speaks the app's protocol with the app's
// own classes: the request is Base64Codec text of xorEncrypt([nonce][key] + JsonItem bytes), in
// "req" of the query or as the bare POST body; the reply is "@@@@@<len>@<enc>" with enc built the
// same way from [nonce echo][key 0][flag 0] + the reply body. Start: java server.StubServer
// [port] [data folder] [udp port]; the app reaches it through its SERVER_HOST setting ("127.0.0.1:<port>").
// State built by requests goes to <data>/state.dat and <data>/storage, tracks, events, uploads.
// Files it serves, put there by hand (each optional): files/<TYPE>/index.txt (name|x|y|w|h[|daily])
// with the DEM or vector files it lists, agps/ANO.dat and ALP.dat,
// help/<about|faq|agreement|privacy>.txt (first line the title), rescue.txt
// (name|lon|lat|phone|desc|logo), NAME.apk (offered by the version check as an update, served
// at /apk/NAME.apk), weather.txt (time|day_type|day_temp|day_wind|night_type|
// night_temp|night_wind), shop.txt (id|name|price). Verification SMS codes go to sms.log.
// It is also the real-time host that the login reply names ("poc_server"): a UDP listener on
// 127.0.0.1 (port 20202, the one app.protocol.UdpClient uses) answers the trace.* datagrams about
// tracker devices from the devices gps.* registered and the positions location.* stored.
package server;

import app.json.JsonItem;
import app.util.Base64Codec;
import app.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
	final HttpServer http;
	final Store store;
	final Api api;
	final DatagramSocket udp;
	final ExecutorService pool = Executors.newFixedThreadPool(8);
	final Thread receiver = new Thread(this::onUdp, "udp");
	/** tracker id -> the UDP clients subscribed to its positions (not persisted) */
	final Map<Integer, Set<SocketAddress>> subs = new HashMap<>();

	StubServer(int port, int udpPort, File dir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		store = new Store(dir);
		api = new Api(store);
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", udpPort));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/v5.php", this::onApi);
		http.createContext("/tile/", this::onTile);
		http.createContext("/vfile", this::onFile);
		http.createContext("/pay", this::onPay);
		http.createContext("/apk/", this::onApk);
		http.setExecutor(pool);
		http.start();
		// a new position of a subscribed tracker goes straight to its subscribers
		store.moved = id -> {
			JsonItem pos = store.find("positions", "uid", id);
			for (SocketAddress to : subs.getOrDefault(id, Set.of())) {
				send(to, position(pos, id, 0));
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	/** Starts the server in-process (UDP on 20202); stop() ends it. */
	public static StubServer start(int port, String dir) throws IOException {
		return start(port, 20202, dir);
	}

	public static StubServer start(int port, int udpPort, String dir) throws IOException {
		return new StubServer(port, udpPort, new File(dir));
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
		udp.close();
		try {
			receiver.join(); // the UDP port is free once the receiving thread has left the socket
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String dir = args.length > 1 ? args[1] : "server-data";
		StubServer s = start(port, args.length > 2 ? Integer.parseInt(args[2]) : 20202, dir);
		System.out.println("Server stand-in on http://127.0.0.1:" + s.port() + "/api/v5.php and udp 127.0.0.1:" + s.udp.getLocalPort()
				+ ", data in " + new File(dir).getAbsolutePath());
	}

	/** The UDP side: one binary JsonItem per datagram each way, "rs" the method, "id" or "ids" (with "aux") the trackers. */
	void onUdp() {
		byte[] buf = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				JsonItem m = JsonItem.fromBytes(Arrays.copyOf(buf, p.getLength()));
				synchronized (store) {
					trace(m, p.getSocketAddress());
				}
			} catch (Exception e) {
				if (!udp.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Answers one trace.* message, one reply datagram per tracker. */
	void trace(JsonItem m, SocketAddress from) throws Exception {
		String rs = Store.str(m, "rs", "");
		JsonItem ids = m.findItem("ids"), aux = m.findItem("aux");
		if (ids == null) {
			ids = Store.add(JsonItem.createArray(), Store.num(m, "id", 0));
		}
		for (int i = 0; i < ids.size2(); i++) {
			int id = ids.getItem(i).getInt();
			JsonItem dev = store.find("devices", "id", id), pos = store.find("positions", "uid", id), r = null;
			Set<SocketAddress> to = subs.computeIfAbsent(id, k -> new HashSet<>());
			if (rs.equals("trace.exist")) {
				r = reply(rs, id);
				r.putLong("exist", dev == null ? 0 : 1);
			} else if (rs.equals("trace.config")) {
				// 4G: a registered tracker with a SIM card whose term has not run out
				r = reply(rs, id);
				r.putLong("4g", dev != null && !Store.str(dev, "ccid", "").equals("")
						&& Store.str(dev, "sim_exp_time", "").compareTo(Base.date(Base.now())) > 0 ? 1 : 0);
			} else if (rs.equals("trace.subscribe")) {
				to.add(from);
				r = pos == null ? null : reply("trace.peek", id);
			} else if (rs.equals("trace.unsubscribe")) {
				to.remove(from);
			} else if (pos != null && (rs.equals("trace.poll") && Store.num(pos, "time", 0) > Base.now() - 180
					|| rs.equals("trace.track") && Store.num(pos, "time", 0) > Store.num(m, "since", 0))) {
				// a poll gets a live position (of the last 3 minutes); an older one comes on trace.track
				r = position(pos, id, aux == null || i >= aux.size2() ? 0 : aux.getItem(i).getInt());
			}
			if (r != null) {
				send(from, r);
			}
		}
	}

	static JsonItem reply(String rs, int id) {
		JsonItem r = JsonItem.createArray();
		r.putString("rs", rs);
		r.putLong("id", id);
		return r;
	}

	/** trace.position from a stored position (x longitude, y latitude); "repeater" is the relay the poll named, the firmware fields unknown (0). */
	static JsonItem position(JsonItem pos, int id, int via) {
		JsonItem r = reply("trace.position", id);
		r.putLong("ok", 1);
		r.putLong("time", Store.num(pos, "time", 0));
		r.putLong("lat", Store.num(pos, "y", 0));
		r.putLong("lng", Store.num(pos, "x", 0));
		r.putLong("alt", Store.num(pos, "height", 0));
		r.putLong("repeater", via == id ? 0 : via);
		for (String k : new String[]{"sub", "patch", "build"}) {
			r.putLong(k, 0);
		}
		return r;
	}

	void send(SocketAddress to, JsonItem msg) {
		byte[] b = msg.toBytes();
		try {
			udp.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			System.err.println("udp to " + to + ": " + e);
		}
	}

	static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String p : query.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).equals(name)) {
				return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	void onApi(HttpExchange ex) throws IOException {
		try {
			String query = ex.getRequestURI().getRawQuery();
			String enc = param(query, "req");
			if (enc == null) {
				enc = new String(readAll(ex.getRequestBody()), StandardCharsets.US_ASCII).trim();
			}
			byte[] plain = Base64Codec.xorDecrypt(Base64Codec.decode(enc));
			int nonce = FileUtil.readInt(plain, 0);
			JsonItem req = new JsonItem();
			byte[] body = new byte[plain.length - 8];
			System.arraycopy(plain, 8, body, 0, body.length);
			req.parseBytes(body);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + port();
			}
			byte[] reply = api.handle(req, param(query, "PHPSESSID"), host);
			byte[] framed = new byte[reply.length + 12];
			FileUtil.writeInt(framed, 0, nonce);
			System.arraycopy(reply, 0, framed, 12, reply.length);
			String out = Base64Codec.encode(Base64Codec.xorEncrypt(framed));
			send(ex, 200, "text/plain", ("@@@@@" + out.length() + "@" + out).getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** /tile/NAME/z/x/y.png: a plain generated tile, one colour per layer, with its name and z/x/y. */
	void onTile(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		if (p.length != 6 || !p[5].endsWith(".png")) {
			send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String name = p[2];
		String zxy = p[3] + "/" + p[4] + "/" + p[5].substring(0, p[5].length() - 4);
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color base = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.25f, 0.92f));
		g.setColor(base);
		g.fillRect(0, 0, 256, 256);
		g.setColor(base.darker().darker());
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		g.drawString(name, 12, 118);
		g.drawString(zxy, 12, 146);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		send(ex, 200, "image/png", bos.toByteArray());
	}

	/** /vfile?file=LAYER/name&sign=...: a DEM or vector file from <data>/files. */
	void onFile(HttpExchange ex) throws IOException {
		String file = param(ex.getRequestURI().getRawQuery(), "file");
		if (file == null || file.contains("..")) {
			send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		byte[] data = store.read(new File(new File(store.dir, "files"), file));
		if (data == null) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	/** /apk/NAME: the update the version check offers, NAME.apk from the data folder. */
	void onApk(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/apk/".length());
		byte[] data = name.contains("/") || !name.endsWith(".apk") ? null : store.read(new File(store.dir, name));
		if (data == null) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
		} else {
			send(ex, 200, "application/vnd.android.package-archive", data);
		}
	}

	/** /pay?trade_no=n: the order's state; nothing here takes a payment, so it stays unpaid. */
	void onPay(HttpExchange ex) throws IOException {
		String no = param(ex.getRequestURI().getRawQuery(), "trade_no");
		JsonItem order;
		synchronized (store) {
			order = no == null ? null : store.find("orders", "trade_no", no);
		}
		String text = order == null ? "no such order" : "order " + no + ": " + Store.str(order, "state");
		send(ex, order == null ? 404 : 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
