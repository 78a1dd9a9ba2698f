/*
 * Tests the HTTP service end to end. start launches Main's service command once for the whole
 * class in a daemon thread and waits for its start line; each test then sends raw HTTP/1.0
 * requests over sockets. The licence file holds no valid licence, so a grouping request gets 403,
 * while version requests and error answers are still served. One test calls the private kvPts
 * through reflection on a separately built Service.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import splg.json.JsonParser;

/**
 * Starts the service as Main does, with a licence file that is not valid, on a free port of
 * localhost in a background thread, and speaks HTTP to it.
 */
class ServiceTest {
	/**
	 * These fields are static because start runs once and every test uses the same service.
	 */
	private static int port;
	private static File lic;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port; closing the probe socket frees that
		// port for the service to bind.
		try (var s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		lic = Files.writeString(Files.createTempFile("lic", ".txt"), "not a licence").toFile();
		final var data = GroupBehindCheck.DATA.getPath();
		final var out = new ByteArrayOutputStream();
		final var old = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			final var thread = new Thread(() -> {
				try {
					// The arguments follow the usage line: licence file, definitions directory,
					// lists directory, then host and port, with the trailing 5 passed as it
					// stands.
					Main.main(new String[] {"service", lic.getPath(), data, data, "localhost", "" + port, "5"});
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// As a daemon thread, the service does not keep the JVM alive once the tests finish.
			thread.setDaemon(true);
			thread.start();
			// Polls every 100 ms, for at most 100 rounds (about ten seconds), until the service
			// prints "running". System.out has to stay redirected while it polls, so it is only
			// restored after the loop.
			for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains("running"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(old);
		}
		// The captured output must be exactly the start line, so anything else printed during
		// startup fails the class.
		assertEquals("SPLG-Grouper REST-Service running on port: " + port, out.toString(StandardCharsets.UTF_8).trim());
	}

	/** Sends one request and returns the whole answer, status line, headers and body. */
	private static String request(String method, String path, String body) throws Exception {
		try (var socket = new Socket("localhost", port)) {
			socket.setSoTimeout(10000);
			final var bytes = body.getBytes(StandardCharsets.UTF_8);
			final var out = socket.getOutputStream();
			// The request has a Content-Length but no keep-alive. readAllBytes returns once the
			// server closes the connection, and the 10-second read timeout set above stops a hang
			// if it never does.
			out.write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + bytes.length + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String status(String answer) {
		// The status line is everything before the first CRLF.
		return answer.substring(0, answer.indexOf("\r\n"));
	}

	@Test
	void getVersion() throws Exception {
		final var answer = request("GET", "/version", "");
		assertEquals("HTTP/1.0 200 OK", status(answer));
		assertTrue(answer.endsWith("\r\n\r\n{\"status\": 200, \"text\": \"OK\", \"result\": {\"version\": \""
				+ System.getProperty("project.version") + "\"}}"), answer);
		assertEquals("HTTP/1.0 404 Not Found", status(request("GET", "/other", "")));
	}

	@Test
	void aClientThatResetsTheConnectionDoesNotStopTheService() throws Exception {
		try (var socket = new Socket("localhost", port)) {
			// Linger with a timeout of 0 makes close send a TCP reset instead of an orderly close.
			// The next request checks that the service still answers.
			socket.setSoLinger(true, 0);
		}
		assertEquals("HTTP/1.0 200 OK", status(request("GET", "/version", "")));
	}

	@Test
	void postGroupAnswersTheErrors() throws Exception {
		final var fall = "{\"burnr\": \"H1\", \"plz\": \"8000\", \"wohnkanton\": \"ZH\", \"agey\": \"50\", "
				+ "\"behandlungen\": [{\"code\": \"35.11\", \"operateure\": [{\"gln\": \"7601000000001\"}]}]}";
		final var answer = request("POST", "/group/A_2024", fall);
		assertEquals("HTTP/1.0 403 Forbidden", status(answer));
		// A known release without a valid licence gets 403 with a JSON error body. Then A_2019
		// gives 400, an unknown path gives 404, and a body that is not JSON gives 500.
		assertTrue(answer.endsWith("{\"status\": 403, \"text\": \"Forbidden\"}\r\n"), answer);
		assertEquals("HTTP/1.0 400 Bad Request", status(request("POST", "/group/A_2019", fall)));
		assertEquals("HTTP/1.0 404 Not Found", status(request("POST", "/other", fall)));
		assertEquals("HTTP/1.0 500 Internal Server Error", status(request("POST", "/group/A_2024", "not json")));
	}

	@Test
	void mfzoPointsAreWrittenAsAJsonArray() throws Exception {
		final var service = new Service(lic, GroupBehindCheck.DATA, GroupBehindCheck.DATA);
		final var kvPts = Service.class.getDeclaredMethod("kvPts", String.class, List.class);
		kvPts.setAccessible(true);
		final var pts = List.of(new MFZOPoints("A", "HER1", 0.5), new MFZOPoints("B", "HER1", 1.0));
		// kvPts returns a key-value fragment, so it is wrapped in braces and parsed with
		// JsonParser to prove it is valid JSON. The second point is checked field by field, and an
		// empty list must give an empty array.
		final var json = new JsonParser("{" + kvPts.invoke(service, "points", pts) + "}").parseObject();
		final var second = json.getList("points").get(1).asObject();
		assertEquals("B", second.getString("gln"));
		assertEquals("HER1", second.getString("splg"));
		assertEquals(1.0, second.getNumber("points", 0));
		assertEquals("\"points\": []", kvPts.invoke(service, "points", List.of()));
	}
}
