/*
 * Runs a single-threaded HTTP/1.0 server that answers JSON requests for a case grouper. run binds
 * a server socket and handles one connection at a time: it reads the request line, then the
 * headers, then a body sized by Content-Length, and dispatches on method and path. GET /version
 * returns the version string. POST /group/<release> maps the JSON body onto a Falldaten object,
 * groups it with the Grouper set up in the constructor, and serialises the result by string
 * concatenation through the kv helpers. sendResponse and sendStatus write the status line, headers
 * and a JSON body; closing the output stream ends each exchange.
 */
package splg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ServerSocketFactory;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

/**
 * Einfache REST-Schnittstelle zur Durchführung einer Kalkulation.
 * <br><br>
 * Unterstützte Endpunkte:
 * <ul>
 * <li>GET  /version
 * <li>POST /group/&lt;release&gt;
 * </ul>
 * <br>
 * Request und Responsebody jeweils im JSON-Format.
 */
public class Service {

    /**
     * Read once by run when it binds, so the setters below only take effect if called before run.
     */
    private String hostname = "localhost";
    private int port = 8080;
    /**
     * Passed to createServerSocket; per ServerSocket, a value of 0 or less means the
     * implementation's default queue length.
     */
    private int backlog = 0;
    /**
     * One grouper serves every request; the release set by one POST stays in place until the next
     * POST sets its own.
     */
    private Grouper grouper;

    /**
     * The license file, definition directory and hospital-list directory are handed to the grouper
     * once; later requests reuse this configuration.
     */
    public Service(File license, File defdir, File sldir) throws IOException {
        grouper = Grouper.create(license);
        grouper.setDefdir(defdir);
        grouper.setSldir(sldir);
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /**
     * Returns only by exception: binding errors propagate, while errors inside a request are
     * caught so the loop keeps serving.
     */
    public void run() throws Exception {
        // setup server
        InetAddress inetAddress = InetAddress.getByName(hostname);
        var factory = ServerSocketFactory.getDefault();
        ServerSocket ssocket = factory.createServerSocket(port, backlog, inetAddress);
        System.out.println("SPLG-Grouper REST-Service running on port: " + port);
        // service loop
        while (true) {
            // Blocks until a client connects; the next connection is accepted only after this one
            // has been answered and closed.
            Socket socket = ssocket.accept();
            var in = socket.getInputStream();
            var out = socket.getOutputStream();
            try {
                // For example, "POST /group/A_2024 HTTP/1.0\r\n" yields method "POST" and path
                // "/group/A_2024"; the version token keeps the CRLF but is unused. A line with
                // fewer than two tokens throws here and ends in a 500.
                var parts = readLine(in).split(" ");
                var method = parts[0];
                var path = parts[1];
                var headers = new HashMap<String, String>();
                var header = readLine(in);
                // readLine keeps the CRLF, so the blank line ending the headers is exactly "\r\n".
                // If the stream ends first, readLine returns "" and the substring below throws,
                // which gives a 500.
                while (!header.equals("\r\n")) {
                    // Strips the CRLF and splits at the first colon only, so "Host:
                    // localhost:8080" keeps its port. The name is lower-cased for lookup, and
                    // substring(1) drops the single space after the colon: "Content-Length:
                    // 42\r\n" becomes "content-length" → "42".
                    var parts2 = header.substring(0, header.length() - 2).split(":", 2);
                    headers.put(parts2[0].toLowerCase(), parts2[1].substring(1));
                    header = readLine(in);
                }
                String body = "";
                if (headers.containsKey("content-length")) {
                    // A non-numeric length throws NumberFormatException and ends in a 500.
                    body = readContents(in, Integer.parseInt(headers.get("content-length")));
                }
                if (method.equals("GET")) {
                    // GET /version: returns the version of the grouping logic
                    if (path.equals("/version")) {
                        sendResponse(out, "{\"version\": \"" + Version.get() + "\"}");
                    } else {
                        sendStatus(out, 404);
                    }
                } else if (method.equals("POST")) {
                    // POST /group/<release>: calculates grouping results
                    JsonObject obj = new JsonParser(body).parseObject();
                    if (path.startsWith("/group/")) {
                        // The rest of the path is the release, e.g. "/group/A_2024" gives "A_2024".
                        var release = path.substring("/group/".length());
                        try {
                            // Must run before group; an IllegalStateException from here or from
                            // group is mapped to 403 or 400 below.
                            grouper.setRelease(release);
                            var fall = new Falldaten();
                            // Absent keys take the given default, so a minimal body such as {}
                            // still yields a case with empty strings.
                            fall.burnr = obj.getString("burnr", "");
                            fall.plz = obj.getString("plz", "");
                            fall.standort = obj.getString("standort", "");
                            fall.wohnkanton = obj.getString("wohnkanton", "");
                            if (obj.hasEntry("falltyp")) {
                                // "falltyp" holds three colon-separated parts; limit -1 keeps
                                // trailing empties, so "1::" gives ["1", "", ""]. A value with
                                // fewer than two colons leaves values too short and throws, giving
                                // a 500.
                                var values = obj.getString("falltyp", "::").split(":", -1);
                                fall.statistikfall = values[0];
                                fall.behandlungsart = values[1];
                                fall.tarifsystem = values[2];
                            }
                            fall.fallid = obj.getString("fallid", "");
                            fall.agey = obj.getString("agey", "");
                            fall.aged = obj.getString("aged", "");
                            fall.ssw = obj.getString("ssw", "");
                            fall.ggw = obj.getString("ggw", "");
                            fall.dmb = obj.getString("dmb", "");
                            fall.freiwilligkeit = obj.getString("freiwilligkeit", "");
                            fall.austritt = obj.getString("austritt", "");
                            if (obj.hasEntry("diagnosen")) {
                                for (JsonValue item : obj.getList("diagnosen")) {
                                    var obj2 = item.asObject();
                                    var diag = new FalldatenDiagnose();
                                    diag.code = obj2.getString("code", "");
                                    diag.zusatz = obj2.getString("zusatz", "");
                                    diag.seitigkeit = obj2.getString("seitigkeit", "");
                                    diag.rang = obj2.getInt("rang", 0);
                                    fall.diagnosen.add(diag);
                                }
                            }
                            if (obj.hasEntry("behandlungen")) {
                                for (JsonValue item : obj.getList("behandlungen")) {
                                    var obj2 = item.asObject();
                                    var beh = new FalldatenBehandlung();
                                    beh.code = obj2.getString("code", "");
                                    beh.seitigkeit = obj2.getString("seitigkeit", "");
                                    beh.ambExt = obj2.getString("ambext", "");
                                    beh.beginn = obj2.getString("beginn", "");
                                    beh.rang = obj2.getInt("rang", 0);
                                    if (obj2.hasEntry("operateure")) {
                                        // Replaced only when the key is present; otherwise
                                        // operateure keeps the value FalldatenBehandlung gives it.
                                        beh.operateure = new ArrayList<>();
                                        for (JsonValue item2 : obj2.getList("operateure")) {
                                            var obj3 = item2.asObject();
                                            // Entries without "gln" are skipped; for those kept,
                                            // funktion and zulassung default to "1".
                                            if (obj3.hasEntry("gln")) {
                                                var op = new FalldatenOperateur();
                                                op.gln = obj3.getString("gln", "");
                                                op.funktion = obj3.getString("funktion", "1");
                                                op.zulassung = obj3.getString("zulassung", "1");
                                                beh.operateure.add(op);
                                            }
                                        }
                                    }
                                    fall.behandlungen.add(beh);
                                }
                            }
                            if (obj.hasEntry("bewegungen")) {
                                for (JsonValue item : obj.getList("bewegungen")) {
                                    var obj2 = item.asObject();
                                    var bew = new FalldatenPatientenbewegung();
                                    bew.beginn = obj2.getString("beginn", "");
                                    bew.ende = obj2.getString("ende", "");
                                    bew.art = obj2.getString("art", "");
                                    bew.burnr = obj2.getString("burnr", "");
                                    fall.bewegungen.add(bew);
                                }
                            }
                            var result = grouper.group(fall);
                            // The kv overload for each field is chosen by that field's static
                            // type; these key names, with defversion and spitallisten nested under
                            // "configuration", are what clients receive inside "result".
                            sendResponse(out, 
                                "{" + 
                                    kv("splg",         result.splg) + ", " +
                                    kv("quer",         result.quer) + ", " +
                                    kv("mfzs",         result.mfzs) + ", " + 
                                    kv("mfzo",         result.mfzo) + ", " + 
                                    kvPts("points",    result.points) + ", " + 
                                    kv("lactrl",       result.lactrl) + ", " +
                                    kv("lactrlcodes",  result.lactrlcodes) + ", " +
                                    kv("notes",        result.notes) + ", " +
                                    kv("errorcode",    result.getErrorCode()) + ", " +
                                    "\"configuration\": {" +
                                        kv("defversion",   result.defversion) + ", " +
                                        kv("spitallisten", result.spitallisten) +
                                    "}" +
                                "}"
                            );
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            // Exceptions whose message starts with "License" map to 403 and the
                            // others to 400. A null message makes startsWith throw, and the outer
                            // catch then answers 500.
                            if (e.getMessage().startsWith("License")) {
                                sendStatus(out, 403);
                            } else {
                                sendStatus(out, 400);
                            }
                        }
                    } else {
                        sendStatus(out, 404);
                    }
                }
            } catch (Exception e) {
                // Any other failure while reading, parsing or grouping ends in a 500.
                e.printStackTrace();
                try {
                    sendStatus(out, 500);
                } catch (IOException e2) {
                    // The client is gone; the connection is closed below and the loop goes on.
                    e2.printStackTrace();
                }
            }
            // Closing a socket's output stream also closes the socket, so the client sees end of
            // response here.
            out.close();
        }
    }

    /**
     * Wraps the result in an envelope {"status": 200, "text": "OK", "result": ...}. Content-Length
     * counts UTF-8 bytes, not characters, so "ü" counts as 2.
     */
    private void sendResponse(OutputStream out, String result) throws IOException {
        var body = "{\"status\": 200, \"text\": \"OK\", \"result\": " + result + "}";
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        writeLine(out, "HTTP/1.0 200 OK");
        writeLine(out, "Content-Type: application/json");
        writeLine(out, "Content-Length: " + bytes.length);
        writeLine(out, "");
        out.write(bytes);
    }

    /**
     * Maps known codes to their reason phrase; any other code is sent as 500.
     */
    private void sendStatus(OutputStream out, int status) throws IOException {
        switch (status) {
        case 200: sendStatus(out, 200, "OK"); break;
        case 400: sendStatus(out, 400, "Bad Request"); break;
        case 403: sendStatus(out, 403, "Forbidden"); break;
        case 404: sendStatus(out, 404, "Not Found"); break;
        default: sendStatus(out, 500, "Internal Server Error"); break;
        }
    }

    /**
     * Sends no Content-Length; with HTTP/1.0 the client reads the body until the connection
     * closes.
     */
    private void sendStatus(OutputStream out, int status, String text) throws IOException {
        writeLine(out, "HTTP/1.0 " + status + " " + text);
        writeLine(out, "");
        writeLine(out, "{\"status\": " + status + ", \"text\": \"" + text + "\"}");
    }

    /**
     * Reads byte by byte until a CR immediately followed by LF and returns the line including
     * both; a lone LF does not end it. At end of stream it returns whatever was read, possibly "".
     * Decoding after collecting the bytes keeps multi-byte UTF-8 characters intact.
     */
    private String readLine(InputStream in) throws IOException {
        var l = new ByteArrayOutputStream();
        int i = in.read();
        boolean cr = false;
        while (i != -1) {
            l.write(i);
            if (i == '\r') {
                cr = true;
            } else if (i == '\n' && cr) {
                break;
            } else {
                cr = false;
            }
            i = in.read();
        }
        return l.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads at most length bytes, stopping early at end of stream; a length of 0 or less gives "".
     */
    private String readContents(InputStream in, int length) throws IOException {
        var temp = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            int b = in.read();
            if (b == -1) break;
            temp.write(b);
        }
        return temp.toString(StandardCharsets.UTF_8);
    }

    private void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private String kv(String key, int value) {
        return "\"" + key + "\": " + value;
    }

    /**
     * One decimal place with an English locale, so a dot is used and no grouping: 1234.56 becomes
     * "1234.6".
     */
    private String kv(String key, double value) {
        return "\"" + key + "\": " + String.format(Locale.ENGLISH, "%.1f", value);
    }

    /**
     * The value is placed between quotes as given; a null value becomes the text "null" in quotes.
     */
    private String kv(String key, String value) {
        return "\"" + key + "\": \"" + value + "\"";
    }

    /**
     * The list order follows the set's iteration order.
     */
    private String kv(String key, Set<String> values) {
        return kv(key, new ArrayList<>(values));
    }

    /**
     * Each entry becomes {"gln": ..., "splg": ..., "points": ...}, with splg taken from the field
     * lg; an empty list gives "points": [].
     */
    private String kvPts(String key, List<MFZOPoints> pts) {
        var array = new ArrayList<String>();
        for (var pt : pts) {
            array.add("{" + kv("gln", pt.gln) + ", " + kv("splg", pt.lg) + ", " + kv("points", pt.points) + "}");
        }
        return "\"" + key + "\": [" + String.join(", ", array) + "]";
    }

    /**
     * All elements but the last are followed by ", " and the last is appended after the loop, so
     * there is no trailing comma; an empty list gives "key": [].
     */
    private String kv(String key, List<String> values) {
        var sj = new StringBuilder();
        sj.append("\"");
        sj.append(key);
        sj.append("\": [");
        if (!values.isEmpty()) {
            for (int i = 0; i < values.size() - 1; i++) {
                var value = values.get(i);
                sj.append("\"");
                sj.append(value);
                sj.append("\"");
                sj.append(", ");
            }
            sj.append("\"");
            sj.append(values.get(values.size() - 1));
            sj.append("\"");
        }
        sj.append("]");
        return sj.toString();
    }

}
