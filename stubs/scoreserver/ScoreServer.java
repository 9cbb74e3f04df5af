/*
 * STAND-IN for the game's online score server, which is not to be had. The game (OnlineRequester)
 * POSTs its scores to the address in res/values/strings.xml (score_server_url); this small HTTP
 * server on 127.0.0.1 takes them in place of the real one: it keeps each device's best scores and
 * answers the player's place among the devices it has heard from.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=scoreserver.ScoreServer
 * (port 8089, as the game's setting; another port: add -Dexec.arguments=PORT).
 *
 * Request: POST /score, form body id=<device id>&name=<profile name>&camp=<campaign score>&surv=<survival score>
 * Answer:  camp_place=<n>&surv_place=<n>&players=<devices known> (place 1 is the best score).
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
	public static final int DEFAULT_PORT = 8089;

	// One device's best scores.
	public static class Entry {
		public String name = "";
		public int camp = 0;
		public int surv = 0;
	}

	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();
	private HttpServer mServer;

	// Starts a server on 127.0.0.1:port (tests start and stop it in-process).
	public static ScoreServer start(int port) throws Exception {
		ScoreServer s = new ScoreServer();
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.mServer.createContext("/score", ex -> s.handle(ex));
		s.mServer.start();
		return s;
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized Entry getEntry(String id) {
		return mEntries.get(id);
	}

	// Keeps the device's best scores and its latest name; answers its places.
	public synchronized String submit(String id, String name, int camp, int surv) {
		Entry e = mEntries.get(id);
		if (e == null) {
			e = new Entry();
			mEntries.put(id, e);
		}
		e.name = name;
		e.camp = Math.max(e.camp, camp);
		e.surv = Math.max(e.surv, surv);
		int campPlace = 1, survPlace = 1;
		for (Entry o : mEntries.values()) {
			if (o.camp > e.camp)
				campPlace++;
			if (o.surv > e.surv)
				survPlace++;
		}
		return "camp_place=" + campPlace + "&surv_place=" + survPlace + "&players=" + mEntries.size();
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		int code = 200;
		String answer;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			Map<String, String> p = new HashMap<String, String>();
			for (String pair : buf.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			if (!"POST".equals(ex.getRequestMethod()) || p.get("id") == null)
				throw new IllegalArgumentException("POST id, name, camp, surv");
			String name = p.containsKey("name") ? p.get("name") : "";
			answer = submit(p.get("id"), name, Integer.parseInt(p.get("camp")), Integer.parseInt(p.get("surv")));
		} catch (Exception e) {
			code = 400;
			answer = "bad request: " + e.getMessage();
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + answer);
		byte[] out = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Score server on http://127.0.0.1:" + port + "/score (Ctrl-C stops it)");
	}
}
