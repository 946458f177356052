/*
 * Runs the pooled HTTP helpers against a JDK HttpServer started once on a loopback ephemeral port
 * and shared by all tests through the static server and base fields. The handler echoes the
 * method, X-Test header, Content-Type and body, so tests assert on what went over the wire. Error
 * paths use the /fail and /slow routes, a closed port and a short-lived self-signed HTTPS server,
 * and logging is checked by capturing System.err around a call.
 */
package com.af.v4.system.common.plugins.http;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.config.HttpLogSuppressor;
import com.af.v4.system.common.plugins.http.core.HttpAsyncConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.response.AsyncResponse;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 对本机回环地址上的 JDK HttpServer 发请求
 */
class HttpConnectionPoolUtilTest {

    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back afterwards to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 回显：方法、X-Test 头、Content-Type 与请求体；/fail 返回 500，/slow 先等 2 秒
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                sleep(2000);
            }
            String body = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("test", exchange.getRequestHeaders().getFirst("X-Test"))
                    .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                    .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
            // The 500 reply carries a plain-text body so the error JSON can be checked for it
            // under data.
            byte[] bytes = (path.equals("/fail") ? "boom" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-server", "stub");
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool lets a request sleeping on /slow run beside other requests instead of
        // holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void syncGetAndPostReturnBodyOrStandardResponse() {
        // Headers go in as a JSON string; without the standard-response flag the raw body comes
        // back.
        JSONObject get = new JSONObject(HttpConnectionPoolUtil.request(null, "{\"X-Test\":\"1\"}", null, new HttpGet(base + "/echo")));
        assertEquals("GET", get.getString("method"));
        assertEquals("1", get.getString("test"));
        // With the standard-response flag the result wraps response headers under header and the
        // body text under body; the Chinese text checks the UTF-8 round trip.
        String standard = HttpConnectionPoolUtil.request("{\"a\":\"中文\"}", "{\"Content-Type\":\"application/json\"}", null, true, new HttpPost(base + "/echo"));
        JSONObject response = new JSONObject(standard);
        assertEquals("stub", response.getJSONObject("header").getString("X-server"));
        JSONObject echo = new JSONObject(response.getString("body"));
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":\"中文\"}", echo.getString("body"));
    }

    @Test
    void syncErrorsComeBackAsJson() throws Exception {
        JSONObject failed = new JSONObject(HttpConnectionPoolUtil.request(null, null, null, new HttpGet(base + "/fail")));
        // A non-2xx status does not throw: the code comes back as a string, the body under data
        // and the reason phrase under msg.
        assertTrue(new JSONObject("{\"code\":\"500\",\"data\":\"boom\",\"msg\":\"Internal Server Error\"}").similar(failed));
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection is expected as hasError with code 504.
        JSONObject refused = new JSONObject(HttpConnectionPoolUtil.request(null, null, null, new HttpGet("http://127.0.0.1:" + closedPort + "/")));
        assertTrue(refused.getBoolean("hasError"));
        assertEquals(504, refused.getInt("code"));
        // A 300 ms socket timeout against the 2 s sleep on /slow must give hasError with code 503.
        HttpClientConfig quick = new HttpClientConfig.Builder().socketTimeout(300).build();
        JSONObject slow = new JSONObject(HttpConnectionPoolUtil.request(null, null, quick, new HttpGet(base + "/slow")));
        assertTrue(slow.getBoolean("hasError"));
        assertEquals(503, slow.getInt("code"));
    }

    @Test
    void defaultClientsRefuseAnUntrustedCertificate() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("self.p12");
        // keytool from the running JDK creates a one-day self-signed RSA key pair in the keystore
        // file; a non-zero exit fails the test.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "self",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "1", "-keystore", store.toString(), "-storepass", "secret").start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the self-signed certificate and the
        // client decides whether to accept it.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        try {
            // The sync helper reports the handshake failure as hasError instead of throwing.
            assertTrue(new JSONObject(HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url))).optBoolean("hasError"));
            // The shared async client fails its future, which get rethrows as ExecutionException.
            assertThrows(ExecutionException.class, () -> HttpAsyncConnectionPoolUtil.getHttpClient().execute(SimpleRequestBuilder.get(url).build(), null).get(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so a failed assertion does not leave the HTTPS server running.
            https.stop(0);
        }
    }

    @Test
    void formUrlEncodedRequestSendsFields() {
        JSONObject echo = new JSONObject(HttpConnectionPoolUtil.requestFormUrlEncoded("{\"name\":\"张 三\"}", null, null, new HttpPost(base + "/form")));
        // Fields are form-encoded as UTF-8 percent escapes with the space written as +.
        assertEquals("name=%E5%BC%A0+%E4%B8%89", echo.getString("body"));
        assertTrue(echo.getString("type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    void requestLogFollowsTheSuppressorSwitch() {
        String url = base + "/logged";
        assertFalse(stderrOf(() -> {
            // Enabled only around this one request and switched off again, so later tests still
            // see request logs.
            HttpLogSuppressor.setEnabled(true);
            HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url));
            HttpLogSuppressor.setEnabled(false);
        }).contains(url));
        // With the suppressor off the request is logged with an api: prefix before the URL.
        assertTrue(stderrOf(() -> HttpConnectionPoolUtil.request(null, null, null, new HttpGet(url))).contains("api: " + url));
    }

    @Test
    void buildHeaderAddsJsonContentTypeOnlyWhenMissing() {
        // A null header string still yields a JSON Content-Type, while one given by the caller is
        // kept.
        assertEquals("application/json", HttpConnectionPoolUtil.buildHeader(null).getString("Content-Type"));
        assertEquals("text/xml", HttpConnectionPoolUtil.buildHeader("{\"Content-Type\":\"text/xml\"}").getString("Content-Type"));
    }

    @Test
    void asyncRequestCallsBackOrLogsByDefault() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<>();
        // The async call returns at once; the callback completes the future on the client's thread
        // and get waits up to ten seconds for the echo.
        HttpAsyncConnectionPoolUtil.request("hi", "{\"X-Test\":\"2\"}", null, SimpleRequestBuilder.post(base + "/async").build(), false, null,
                new AsyncResponse() {
                    public void setContext(String url, String headers, String body, Boolean isStandardResponse) {
                    }

                    public void completed(SimpleHttpResponse response) {
                        received.complete(response.getBodyText());
                    }

                    public void failed(Exception ex) {
                        received.completeExceptionally(ex);
                    }

                    public void cancelled() {
                        received.cancel(false);
                    }
                });
        JSONObject echo = new JSONObject(received.get(10, TimeUnit.SECONDS));
        assertEquals("hi", echo.getString("body"));
        assertEquals("2", echo.getString("test"));
        String url = base + "/default";
        assertTrue(stderrOf(() -> {
            // A null callback falls back to logging the response, which must name the URL, include
            // the X-server header and mark the type as async.
            HttpAsyncConnectionPoolUtil.request("x", null, null, SimpleRequestBuilder.post(url).build(), true, null, null);
            // The sleep keeps System.err redirected until the response has been logged on another
            // thread.
            sleep(1500);
        }).matches("(?s).*api: " + url + ".*\"X-server\":\"stub\".*type: async.*"));
    }

    /**
     * 运行期间 System.err 的输出（slf4j-simple 日志写到这里）
     */
    private static String stderrOf(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush with UTF-8 so each log line reaches the buffer and decodes back to the same
        // text.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so a failing action cannot leave System.err pointing at the
            // buffer.
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
