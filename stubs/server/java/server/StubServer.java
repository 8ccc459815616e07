// Stand-in for the app's server (the maker's /api/v5.php, its tile servers and its file mirrors),
// on the JDK's own HTTP server, bound to 127.0.0.1. It speaks the app's protocol with the app's
// own classes: the request is Base64Codec text of xorEncrypt([nonce][key] + JsonItem bytes), in
// "req" of the query or as the bare POST body; the reply is "@@@@@<len>@<enc>" with enc built the
// same way from [nonce echo][key 0][flag 0] + the reply body. Start: java server.StubServer
// [port] [data folder]; the app reaches it through its SERVER_HOST setting ("127.0.0.1:<port>").
// State built by requests goes to <data>/state.dat and <data>/storage, tracks, events, uploads.
// Files it serves, put there by hand (each optional): files/<TYPE>/index.txt (name|x|y|w|h[|daily])
// with the DEM or vector files it lists, agps/ANO.dat and ALP.dat, firmware/<type>.dat,
// help/<about|faq|agreement|privacy|help|shortcut>.txt (first line the title), rescue.txt
// (name|lon|lat|phone|desc|logo), weather.txt (time|day_type|day_temp|day_wind|night_type|
// night_temp|night_wind), shop.txt (id|name|price). Verification SMS codes go to sms.log.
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
	final HttpServer http;
	final Store store;
	final Api api;

	StubServer(int port, File dir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		store = new Store(dir);
		api = new Api(store);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/v5.php", this::onApi);
		http.createContext("/tile/", this::onTile);
		http.createContext("/vfile", this::onFile);
		http.createContext("/pay", this::onPay);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
	}

	/** Starts the server in-process; stop() ends it. */
	public static StubServer start(int port, String dir) throws IOException {
		return new StubServer(port, new File(dir));
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String dir = args.length > 1 ? args[1] : "server-data";
		StubServer s = start(port, dir);
		System.out.println("Server stand-in on http://127.0.0.1:" + s.port() + "/api/v5.php, data in " + new File(dir).getAbsolutePath());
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

	/** /vfile?file=LAYER/name&sign=...: a DEM or vector file from <data>/files, signed as the app signs it. */
	void onFile(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
		int at = raw.indexOf("&sign=");
		String file = param(ex.getRequestURI().getRawQuery(), "file");
		if (at < 0 || file == null || file.contains("..")) {
			send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String signed = raw.substring(0, at + 6);
		String hash = Store.md5(signed.getBytes(StandardCharsets.UTF_8));
		String expect = Store.md5((signed + "__!!__" + hash.toLowerCase() + "__@@__" + hash.toUpperCase())
				.getBytes(StandardCharsets.UTF_8)).toUpperCase();
		if (!expect.equals(raw.substring(at + 6))) {
			send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		byte[] data = store.read(new File(new File(store.dir, "files"), file));
		if (data == null) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
		} else {
			send(ex, 200, "application/octet-stream", data);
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
