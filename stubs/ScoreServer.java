/*
 * A stand-in for the game's score server (the server itself is not part of this project).
 * It keeps accounts and scores in memory while it runs and computes every answer from them.
 *
 * Run on its own:   java stubs/ScoreServer.java PORT      (binds 127.0.0.1; PORT 0 = a free port)
 * From a test:      ScoreServer s = ScoreServer.start(0); ... s.port() ... s.stop();
 * Point the game at it with -Dscore.server.url=http://127.0.0.1:PORT/score/
 *
 * Protocol, as OnlineScore.doHTTPAction sends it and as the game reads the answer:
 *   request:  GET /score/BASE64 where BASE64 is standard base64 (A-Z a-z 0-9 + /, '=' padding,
 *             so it may contain '/') of the ISO-8859-1 text "a=ACTION&uid=LOGIN&pwd=PASSWORD&EXTRA".
 *             Nothing is URL-encoded; empty '&' segments occur and are ignored.
 *   answer:   HTTP 200, body = standard base64 of "OK..." or "E<digit>", no trailing newline.
 *   a=0  log in:    OK | E1 unknown login | E2 wrong password
 *   a=1  register:  OK | E3 empty login or password | E4 login exists
 *   a=3  upload:    EXTRA has gid=G&score=T:S or T:S#T:S#... and optionally aa=0 (log in first)
 *                   or aa=1 (register first); without aa the login and password are checked.
 *                   Answer: "OK" then "T:RECORD:P7:P30:PALL#" per uploaded score, where RECORD is
 *                   the score's number in its table (1, 2, ...) and P7/P30/PALL its place among
 *                   the table's scores of the last 7 days, the last 30 days and all time.
 *                   E5 if a score item is not "digits:digits".
 *   any other action, or a path that does not decode: E0.
 * The codes are the ERROR_* constants of com.mellato.core.OnlineScore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	static final String PATH = "/score/";
	static final long DAY = 24L * 60 * 60 * 1000;

	// OnlineScore.ERROR_* codes
	static final int ERROR_CANT_CONNECT_TO_SERVER = 0;
	static final int ERROR_AUTH_WRONG_LOGIN = 1;
	static final int ERROR_AUTH_WRONG_PASSWORD = 2;
	static final int ERROR_AUTH_CANT_CREATE_ACCOUNT = 3;
	static final int ERROR_AUTH_LOGIN_EXISTS = 4;
	static final int ERROR_SCORE_CANT_INSERT_NEW_ROW = 5;

	public record Score(String gid, int table, int recordId, String login, long value, long time) {}

	private final HttpServer http;
	private final Map<String, String> passwords = new HashMap<>();
	private final List<Score> scores = new ArrayList<>();
	private boolean verbose;

	private ScoreServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PATH, this::handle);
	}

	public static ScoreServer start(int port) throws IOException {
		ScoreServer server = new ScoreServer(port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.verbose = true;
		System.out.println("score server stand-in on http://127.0.0.1:" + server.port() + PATH);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String payload = exchange.getRequestURI().getRawPath().substring(PATH.length());
		String answer = answer(payload);
		if (verbose) System.out.println(payload + " -> " + answer);
		byte[] body = Base64.getEncoder().encode(answer.getBytes(StandardCharsets.ISO_8859_1));
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The plain answer ("OK..." or "E<digit>") to one base64-encoded request. */
	synchronized String answer(String base64Request) {
		Map<String, String> params = new HashMap<>();
		try {
			String request = new String(Base64.getDecoder().decode(base64Request), StandardCharsets.ISO_8859_1);
			for (String pair : request.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		} catch (IllegalArgumentException notBase64) {
			return "E" + ERROR_CANT_CONNECT_TO_SERVER;
		}
		String login = params.getOrDefault("uid", "");
		String password = params.getOrDefault("pwd", "");
		String failure;
		switch (params.getOrDefault("a", "")) {
			case "0":
				failure = logIn(login, password);
				return failure != null ? failure : "OK";
			case "1":
				failure = register(login, password);
				return failure != null ? failure : "OK";
			case "3":
				failure = "1".equals(params.get("aa")) ? register(login, password) : logIn(login, password);
				return failure != null ? failure : upload(login, params.getOrDefault("gid", ""), params.getOrDefault("score", ""));
			default:
				return "E" + ERROR_CANT_CONNECT_TO_SERVER;
		}
	}

	/** null when the login and password match an account, else the error answer. */
	private String logIn(String login, String password) {
		String known = passwords.get(login);
		if (known == null) return "E" + ERROR_AUTH_WRONG_LOGIN;
		if (!known.equals(password)) return "E" + ERROR_AUTH_WRONG_PASSWORD;
		return null;
	}

	/** null when a new account was made, else the error answer. */
	private String register(String login, String password) {
		if (login.isEmpty() || password.isEmpty()) return "E" + ERROR_AUTH_CANT_CREATE_ACCOUNT;
		if (passwords.containsKey(login)) return "E" + ERROR_AUTH_LOGIN_EXISTS;
		passwords.put(login, password);
		return null;
	}

	/** Stores "T:S#T:S#..." and answers "OK" plus "T:RECORD:P7:P30:PALL#" for each score. */
	private String upload(String login, String gid, String scoreList) {
		List<String> items = new ArrayList<>();
		for (String item : scoreList.split("#")) {
			if (item.isEmpty()) continue;
			if (!item.matches("\\d{1,9}:\\d{1,18}")) return "E" + ERROR_SCORE_CANT_INSERT_NEW_ROW;
			items.add(item);
		}
		StringBuilder answer = new StringBuilder("OK");
		long now = System.currentTimeMillis();
		for (String item : items) {
			String[] tableAndValue = item.split(":");
			Score s = addScore(gid, Integer.parseInt(tableAndValue[0]), login, Long.parseLong(tableAndValue[1]), now);
			answer.append(s.table()).append(':').append(s.recordId())
					.append(':').append(place(s, 7 * DAY))
					.append(':').append(place(s, 30 * DAY))
					.append(':').append(place(s, Long.MAX_VALUE))
					.append('#');
		}
		return answer.toString();
	}

	/** Stores one score as if uploaded at timeMillis (tests may use it to add older scores). */
	public synchronized Score addScore(String gid, int table, String login, long value, long timeMillis) {
		int recordId = 1;
		for (Score o : scores) {
			if (o.gid().equals(gid) && o.table() == table) recordId++;
		}
		Score s = new Score(gid, table, recordId, login, value, timeMillis);
		scores.add(s);
		return s;
	}

	/**
	 * Place of s among the scores of its table uploaded within windowMillis before it:
	 * 1 + the number of those that are higher, or equal and stored earlier.
	 */
	private int place(Score s, long windowMillis) {
		int place = 1;
		for (Score o : scores) {
			boolean sameTable = o != s && o.gid().equals(s.gid()) && o.table() == s.table();
			boolean inWindow = s.time() - o.time() < windowMillis;
			boolean ahead = o.value() > s.value() || (o.value() == s.value() && o.recordId() < s.recordId());
			if (sameTable && inWindow && ahead) place++;
		}
		return place;
	}
}
