/*
 * Stand-in for the game's own servers (the real ones are not part of this project): the update
 * server on port 80 and the pay server's balance query over HTTPS on port 443, answering from
 * the files of a data folder, read anew on every request:
 *   version.json   what /Api/andVersion.html answers
 *   packages/NAME  what /packages/NAME serves
 *   balances.json  {"openId": balance, ...} for /pay/and/ysc/get_balance.php (0 when unknown)
 * Run: java stubs/server/GameServer.java [dataFolder] [keystore.p12], with the keystore that the
 * build makes (target/pay.p12, password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	private static volatile Path data;
	private static HttpServer http;
	private static HttpsServer https;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/server/data", args.length > 1 ? args[1] : "target/pay.p12");
		System.out.println("update server on http://127.0.0.1:80, pay server on https://127.0.0.1:443");
	}

	/** Starts both servers once; a later call only points them at another data folder. */
	public static synchronized void start(String dataFolder, String keystore) throws Exception {
		data = Paths.get(dataFolder);
		if (http != null)
			return;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/Api/andVersion.html", ex -> send(ex, file("version.json")));
		http.createContext("/packages/", ex -> send(ex, file("packages/" + Paths.get(ex.getRequestURI().getPath()).getFileName())));
		http.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/pay/and/ysc/get_balance.php", GameServer::balance);
		https.start();
	}

	private static byte[] file(String name) throws IOException {
		Path p = data.resolve(name);
		return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	/** {"status":"0","balance":"N"} for the openId asked, N from balances.json or 0. */
	private static void balance(HttpExchange ex) throws IOException {
		String openId = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("openId="))
				openId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
		}
		byte[] known = file("balances.json");
		Matcher m = Pattern.compile("\"" + Pattern.quote(openId) + "\"\\s*:\\s*\"?(\\d+)").matcher(known == null ? "" : new String(known, StandardCharsets.UTF_8));
		String reply = "{\"status\":\"0\",\"balance\":\"" + (openId.isEmpty() || !m.find() ? "0" : m.group(1)) + "\"}";
		send(ex, reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The body with 200, or 404 when there is none. */
	private static void send(HttpExchange ex, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
