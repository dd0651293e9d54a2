/*
 * Stand-in for the game's servers (a game's server is not rebuilt here): one small HTTP server on
 * this machine that answers what the app asks, from plain in-memory state (see Game).
 *   GET  /server           the world list {W, V, A}
 *   POST /upgrade          {from, to} -> {"<version>": {"<file>": size}}; GET /upgrade/<file>
 *   POST /report           keeps a crash report
 *   GET  /www/...          plain portal and help pages
 *   POST /game/<OP>        the game requests (Game.handle)
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.GameServer
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class GameServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://localhost:" + PORT;
	/** The data version the world list announces; each version up to it names its files. */
	public static final int DATA_VERSION = 1;

	private static final ObjectMapper JSON = new ObjectMapper();
	private static GameServer running;

	public final Game game = new Game();
	public final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	private final HttpServer mServer;

	private GameServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		mServer.createContext("/server", this::worlds);
		mServer.createContext("/upgrade", this::upgrade);
		mServer.createContext("/report", this::report);
		mServer.createContext("/www/", this::page);
		mServer.createContext("/game/", this::play);
		// Requests are answered side by side, as the app sends them.
		mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mServer.start();
	}

	/** Starts the stand-in once for the process; later calls return the same one. */
	public static synchronized GameServer start() {
		if (running == null) {
			try {
				running = new GameServer();
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		return running;
	}

	/** Stops the stand-in, so the app finds no server. */
	public static synchronized void stop() {
		if (running != null) {
			running.mServer.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("game server stand-in on " + BASE);
	}

	private void worlds(HttpExchange ex) throws IOException {
		Map<String, Object> server = new LinkedHashMap<String, Object>();
		server.put("L", game.load());
		server.put("S", BASE + "/game/");
		Map<String, Object> world = new LinkedHashMap<String, Object>();
		world.put("N", Game.WORLD_NAME);
		world.put("D", Game.WORLD_ID);
		world.put("S", BASE + "/www/");
		world.put("E", true);
		world.put("G", Collections.singletonList(server));
		Map<String, Object> list = new LinkedHashMap<String, Object>();
		list.put("W", Collections.singletonList(world));
		list.put("V", DATA_VERSION);
		list.put("A", "");
		reply(ex, JSON.writeValueAsBytes(list));
	}

	/** Each version from "from"+1 to "to" lists the files it brings: here one notice per version. */
	@SuppressWarnings("unchecked")
	private void upgrade(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/upgrade/")) {
			reply(ex, notice(path.substring("/upgrade/".length())));
			return;
		}
		Map<String, Object> req = JSON.readValue(body(ex), Map.class);
		Map<String, Object> versions = new LinkedHashMap<String, Object>();
		for (int v = (Integer) req.get("from") + 1; v <= (Integer) req.get("to"); v++) {
			String file = noticeName(v);
			versions.put(String.valueOf(v), Collections.singletonMap(file, notice(file).length));
		}
		reply(ex, JSON.writeValueAsBytes(versions));
	}

	/** The file a version brings; the app saves it under the root, so on this machine it goes to /tmp. */
	public static String noticeName(int version) {
		return "tmp/pocket_empires/notice" + version + ".txt";
	}

	private static byte[] notice(String file) {
		return ("data update " + file + "\n").getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private void report(HttpExchange ex) throws IOException {
		reports.add(JSON.readValue(body(ex), Map.class));
		reply(ex, "{}".getBytes(StandardCharsets.UTF_8));
	}

	private void page(HttpExchange ex) throws IOException {
		String html = "<html><body><h1>" + Game.WORLD_NAME + "</h1><p>" + ex.getRequestURI() + "</p></body></html>";
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		reply(ex, html.getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private void play(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/game/".length());
		Map<String, Object> req = JSON.readValue(body(ex), Map.class);
		Map<String, Object> res;
		try {
			synchronized (game) {
				res = game.handle(op, req);
			}
		} catch (RuntimeException e) {
			// A fault of the stand-in's own shows in the output and reaches the app as an error.
			e.printStackTrace();
			res = Collections.singletonMap("ERR", (Object) e.toString());
		}
		reply(ex, JSON.writeValueAsBytes(res));
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static void reply(HttpExchange ex, byte[] data) throws IOException {
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
