/*
 * Tests util.HttpUtil's GET, POST, PUT and DELETE overloads, plus HttpsUtil's failure on a refused
 * connection. Some tests run against the test backend, which shows real effects such as favourite
 * state, list counts and status codes. Others run against a raw loopback socket server. That
 * server can echo each request, so a test sees the method, path, headers and body that were sent.
 * It also counts hits for retry checks. Given no status, it accepts connections but never answers,
 * which forces read timeouts. closeLocal closes that socket after each test, which also ends the
 * echo thread.
 */
package util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.garreza.Constantes;
import com.garreza.TestSupport;
import com.google.gson.JsonParser;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private final HttpUtil http = new HttpUtil();
    /**
     * Resolved once per test instance, since JUnit builds a new instance for every test.
     */
    private final String base = TestSupport.backend().getBaseUrl();
    /**
     * Server socket of the current test; null when the test uses only the backend.
     */
    private ServerSocket local;

    @After
    public void closeLocal() throws IOException {
        // Closing the socket makes accept throw, which ends the echo thread's loop.
        if (local != null) local.close();
    }

    private static List<String> ids(String json) {
        List<String> ids = new ArrayList<>();
        JsonParser.parseString(json).getAsJsonArray().forEach(e -> ids.add(e.getAsJsonObject().get("_id").getAsString()));
        return ids;
    }

    private Map<String, String> jwt() throws Exception {
        // Posts the app's token request to /auth with a 5000 ms timeout, and wraps access_token as
        // a "JWT ..." Authorization header.
        String auth = http.httpPostWithTimeout(base + "/auth", Constantes.TOKEN_REQUEST, 5000);
        return Map.of("Authorization", "JWT " + JsonParser.parseString(auth).getAsJsonObject().get("access_token").getAsString());
    }

    /** A loopback server; given a status, it answers each request with it and the request echoed. */
    private String local(Integer status, AtomicInteger hits) throws IOException {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 50.
        local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // With a null status no thread accepts, yet connections still queue in the backlog, so
        // clients connect but get no reply.
        if (status != null) new Thread(() -> {
            while (true) try (Socket s = local.accept()) {
                hits.incrementAndGet();
                InputStream in = s.getInputStream();
                StringBuilder req = new StringBuilder();
                // Reads one byte at a time until the blank line that ends the headers, or until
                // end of stream; casting each byte to char holds for ASCII headers.
                for (int c; !req.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) req.append((char) c);
                Matcher m = Pattern.compile("(?i)content-length: (\\d+)").matcher(req);
                // When a Content-Length header is present, exactly that many body bytes are read,
                // so the echo ends with the body.
                if (m.find()) req.append(new String(in.readNBytes(Integer.parseInt(m.group(1))), UTF_8));
                // req.length() counts chars, which equals the byte count only while the echoed
                // request is ASCII, as every request here is.
                s.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nConnection: close\r\nContent-Length: " + req.length() + "\r\n\r\n" + req).getBytes(UTF_8));
            } catch (IOException e) {
                // Reached once local is closed and accept fails; the thread then stops.
                return;
            }
        }).start();
        return "http://" + local.getInetAddress().getHostAddress() + ":" + local.getLocalPort();
    }

    @Test
    public void getOverloadsWithAndWithoutHeaders() throws Exception {
        // From 1 with count 3 means the resource's genres at positions 1, 2 and 3.
        List<String> expected = ids(JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/backend-data.json"), UTF_8))
                .getAsJsonObject().get("genres").toString()).subList(1, 4);
        String url = base + "/genre/from/1/count/3";
        Map<String, String> jwt = jwt();
        // Five GET overloads, with and without a timeout and the JWT header; each must return the
        // same three genres.
        for (String body : new String[] {http.httpGet(url, 5000), http.httpGet(url), http.httpGetWithTimeout(url, 5000),
                http.httpGet(url, 5000, jwt), http.httpGet(url, jwt)})
            assertEquals(expected, ids(body));
        // the header reaches the server: a token it never issued is refused
        assertEquals(401, assertThrows(HttpUtilException.class, () -> http.httpGet(url, Map.of("Authorization", "JWT x"))).getCode());
    }

    @Test
    public void postAndDeleteWithAndWithoutHeadersChangeTheBackend() throws Exception {
        Map<String, String> jwt = jwt();
        String user = base + "/userlist/", mail = "httputil@example.com", unfav = user + "unfavorite/" + mail + "/gameid/";
        // Four POST overloads add Q90100 to Q90103: with headers, plain, with a retry count of 2,
        // and with a retry count of 0 plus headers.
        String fav = user + "favorite/" + mail + "/user/u1?time=1", game = "{\"gameId\": \"Q9010%d\"}";
        http.httpPost(fav, String.format(game, 0), jwt);
        http.httpPost(fav, String.format(game, 1));
        http.httpPost(fav, String.format(game, 2), 2);
        http.httpPost(fav, String.format(game, 3), 0, jwt);
        for (int i = 0; i < 4; i++)
            assertTrue(http.httpGet(user + "isfavorite/" + mail + "/gameid/Q9010" + i + "?time=1", 5000).contains("true"));
        assertTrue(http.httpDelete(unfav + "Q90100?time=1", jwt).contains("true"));
        assertTrue(http.httpDelete(unfav + "Q90101?time=1").contains("true"));
        // The second DELETE of Q90101 answers false, because the game is no longer a favourite.
        assertTrue(http.httpDelete(unfav + "Q90101?time=1").contains("false"));
        String list = http.httpGet(user + mail + "/from/0/count/10?time=1", 5000);
        // Four added minus two removed leaves a count of 2.
        assertEquals(2, JsonParser.parseString(list).getAsJsonObject().get("count").getAsInt());
        assertFalse(list.contains("Q90100") || list.contains("Q90101"));
    }

    @Test
    public void nonSuccessAnswersThrowHttpUtilExceptionWithTheCode() {
        // none uses an id the backend does not have, so the GET answers 404.
        String game = base + "/games/Q90100", none = base + "/games/Q00000";
        HttpUtilException e = assertThrows(HttpUtilException.class, () -> http.httpGetWithTimeout(none, 5000));
        assertEquals(404, e.getCode());
        // The exception message includes the requested URL.
        assertTrue(e.getMessage().contains(none));
        assertEquals(404, assertThrows(HttpUtilException.class, () -> http.httpGet(none, 5000)).getCode());
        // the stand-in answers 405 to a method a path does not take
        assertEquals(405, assertThrows(HttpUtilException.class, () -> http.httpPost(game, "{}")).getCode());
        assertEquals(405, assertThrows(HttpUtilException.class, () -> http.httpDelete(game)).getCode());
        assertEquals(405, assertThrows(HttpUtilException.class, () -> http.httpPut(game, "{}", Map.of())).getCode());
        assertThrows(IOException.class, () -> http.httpPut(game, "{}"));  // status unchecked: the stream's IOException
    }

    @Test
    public void putSendsItsBodyAndHeaders() throws Exception {
        String url = local(200, new AtomicInteger()) + "/item/7";
        String echo = http.httpPut(url, "{\"name\": \"Tide Runner\"}");
        // The echo starts with the request line and ends with the body, so both the method and the
        // body reached the server.
        assertTrue(echo, echo.startsWith("PUT /item/7 ") && echo.endsWith("{\"name\": \"Tide Runner\"}"));
        // A header passed in the map appears among the echoed headers.
        assertTrue(http.httpPut(url, "{}", Map.of("X-Tag", "a1")).contains("X-Tag: a1"));
    }

    @Test
    public void postWithRetryCountTriesOnceMoreThanItThenThrows() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String url = local(500, hits) + "/x";
        // A retry count of 2 gives three attempts, each answered 500; the last 500 is thrown.
        assertEquals(500, assertThrows(HttpUtilException.class, () -> http.httpPost(url, "{}", 2)).getCode());
        assertEquals(3, hits.get());
    }

    /** The older services retry on SocketTimeoutException: the remotes' GETs must let it through. */
    @Test
    public void readTimeoutsSurfaceAsSocketTimeoutException() throws Exception {
        String url = local(null, null) + "/x";  // accepts connections, never answers
        // A 300 ms timeout against a server that never replies.
        assertThrows(SocketTimeoutException.class, () -> http.httpGetWithTimeout(url, 300));
        assertThrows(SocketTimeoutException.class, () -> http.httpGet(url, 300));
    }

    /** HttpsUtil: a refused connection is an HttpUtilException keeping its cause. */
    @Test
    public void httpsRefusedConnectionThrowsHttpUtilException() throws Exception {
        // Takes a free loopback port and then closes it, so the https connect is refused.
        String url = local(null, null).replace("http:", "https:") + "/x";
        local.close();  // nothing listens there now
        HttpUtilException e = assertThrows(HttpUtilException.class, () -> new HttpsUtil().httpGet(url, 300));
        assertTrue(e.getCause() instanceof ConnectException);
    }
}
