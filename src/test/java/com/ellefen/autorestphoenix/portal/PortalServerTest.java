/*
 * Tests the portal over loopback HTTP by starting a PortalServer next to a JDK HttpServer that
 * plays the REST data source and the OAuth2 authorization and token endpoints. Each test talks to
 * the portal with hand-written HTTP/1.1 through call, which reads until the portal closes the
 * socket, splits the head at the first blank line and unzips gzip bodies. start brings the stub
 * service up first so that its base URL can be placed in driver URLs and OAuth2 parameters. stop
 * posts /quit to the portal and then stops the service. Tests read the portal's serverSocket and
 * sessions directly to find its port and to wait for the OAuth2 callback.
 */
package com.ellefen.autorestphoenix.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.jdbc.autorest.AutoRESTDriver;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The portal over loopback HTTP: a started {@link PortalServer} (its browser step fails when
 * headless, after the server is up) and loopback services for REST data and OAuth2.
 */
class PortalServerTest {

    static {
        // The static initializer runs before any test, so startServer's browser step throws
        // instead of opening a window; the catch in start depends on this.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Stub service on an ephemeral loopback port; each test registers its own contexts through
     * serve or createContext.
     */
    private HttpServer service;
    private String base;
    /**
     * A fresh portal for each test; its serverSocket supplies the port that call connects to.
     */
    private PortalServer portal;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 selects the system default.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.start();
        base = "http://127.0.0.1:" + service.getAddress().getPort();
        portal = new PortalServer(new AutoRESTDriver(), false);
        try {
            portal.startServer();
        } catch (RuntimeException headless) {
            // No browser here; the server thread is already running.
        }
    }

    @AfterEach
    void stop() throws IOException {
        // Posting /quit through HTTP ends the portal's loop; call waits for the reply and the
        // close before the service stops.
        call(portal.serverSocket.getLocalPort(), "POST", "/quit", "");
        service.stop(0);
    }

    /**
     * Registers a context that answers every request under path with the same status and JSON
     * body.
     */
    private void serve(String path, int status, String body) {
        service.createContext(path, ex -> reply(ex, status, body));
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The byte length is known in advance, so the reply is sent with a fixed length rather
        // than chunked.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Sends one request, with any header lines, to the portal at the port; returns the head and the (unzipped) body. */
    private static String[] call(int port, String method, String target, String form, String... headers) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            // The head has only Content-Length plus the caller's header lines, each of which must
            // end in "\r\n"; the final "\r\n" closes the head.
            socket.getOutputStream().write((method + " " + target + " HTTP/1.1\r\nContent-Length: " + body.length
                + "\r\n" + String.join("", headers) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(body);
            // readAllBytes returns only at end of stream, so call relies on the portal closing the
            // connection after each reply.
            byte[] all = socket.getInputStream().readAllBytes();
            // ISO_8859_1 maps each byte to exactly one char, so an index in text is also the byte
            // offset in all, which the body slice below needs.
            String text = new String(all, StandardCharsets.ISO_8859_1);
            // The portal ends its header lines with a bare "\n", so the head ends at the first
            // "\n\n"; if that is absent, indexOf gives -1 and substring throws.
            int split = text.indexOf("\n\n");
            String head = text.substring(0, split);
            byte[] content = Arrays.copyOfRange(all, split + 2, all.length);
            // The match has no space after the colon, which is the form the portal writes its
            // headers in.
            if (head.contains("Content-Encoding:gzip")) {
                content = new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes();
            }
            return new String[] { head, new String(content, StandardCharsets.UTF_8) };
        }
    }

    private String[] call(String method, String target, String form, String... headers) throws IOException {
        return call(portal.serverSocket.getLocalPort(), method, target, form, headers);
    }

    /**
     * Only the body is parsed; the status line is ignored, so an error reply with a JSON body
     * still parses.
     */
    private JsonNode json(String method, String target, String form) throws IOException {
        return CoreUtil.MAPPER.readTree(call(method, target, form)[1]);
    }

    /**
     * Form-encodes a value so that the ';', '=' and ':' characters in JDBC URLs survive in an
     * x-www-form-urlencoded body.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void connectRunsTheQueryOrListsTheCatalog() throws IOException {
        serve("/items", 200, "[{\"id\":1,\"name\":\"one\"},{\"id\":2,\"name\":\"two\"}]");
        // The catalog maps table items to the stub's /items path with an Integer id and a
        // VarChar(20) name.
        serve("/api.rest", 200, "{\"items\":{\"#path\":\"" + base + "/items\",\"id\":\"Integer\",\"name\":\"VarChar(20)\"}}");
        String url = "jdbc:datadirect:autorest:Config=" + base + "/api.rest";

        // With top=1 only the first of the two served rows comes back, and every value is returned
        // as a string: [["1","one"]].
        JsonNode res = json("POST", "/connect", "dv=" + enc(url) + "&us=&pw=&top=1&sql=" + enc("SELECT id, name FROM items ORDER BY id"));
        assertFalse(res.has("error"), res.toString());
        assertEquals("[\"ID\",\"NAME\"]", res.get("names").toString());
        assertEquals("[\"INTEGER\",\"VARCHAR\"]", res.get("types").toString());
        assertEquals("[[\"1\",\"one\"]]", res.get("rows").toString());

        // An empty sql lists the catalog instead of running a query; its eighth column (index 7)
        // is NORMALIZATION_TYPE.
        res = json("POST", "/connect", "dv=" + enc(url) + "&sql=");
        assertFalse(res.has("error"), res.toString());
        assertEquals("NORMALIZATION_TYPE", res.get("names").get(7).asText());
        assertTrue(res.get("rows").toString().contains("\"ITEMS\",\"NAME\",\"VARCHAR\""), res.toString());

        // A query on an unknown table is reported in an error member of the JSON body.
        res = json("POST", "/connect", "dv=" + enc(url) + "&sql=" + enc("SELECT * FROM nowhere"));
        assertTrue(res.has("error"), res.toString());

        // The portal's own page may post; a page of another site may not, and no answer is shared with it.
        int port = portal.serverSocket.getLocalPort();
        String form = "dv=" + enc(url) + "&sql=" + enc("SELECT id FROM items");
        // The Origin equals the portal's own origin, so the post is answered and no CORS allow
        // header is added.
        String[] own = call("POST", "/connect", form, "Origin: http://127.0.0.1:" + port + "\r\n");
        assertTrue(own[1].contains("\"rows\":[[\"1\"],[\"2\"]]") && !own[0].contains("Access-Control-Allow-Origin"), own[0] + own[1]);
        // A foreign Origin gets a head that is only the 403 status line, so no body or CORS header
        // reaches that page.
        assertEquals("HTTP/1.1 403 Forbidden", call("POST", "/connect", form, "Origin: http://elsewhere.example\r\n")[0]);
    }

    @Test
    void pagesFormValidationAndHelp() throws IOException {
        assertTrue(call("GET", "/jdbc.html", "")[1].contains("function checkToken()"));
        assertEquals("Connection", json("GET", "/form", "").get("categories").get(0).get("name").asText());
        assertTrue(json("GET", "/diags", "").get("System Properies").has("java.version"));

        // /validate expands short keys such as am, cfgo, pp and dfvs to full lowercased property
        // names, and it also reports createmap, which was not given.
        JsonNode props = json("POST", "/validate", "dv=" + enc("jdbc:datadirect:autorest:Config=http://h/a.rest;am=basic;cfgo=(tbl=t);"
            + "pp=false;DefaultBinarySize=2.50X;dfvs=0x;customprefix=Sideways"));
        assertEquals("http://h/a.rest", props.get("config").asText());
        assertEquals("Basic", props.get("authenticationmethod").asText());
        assertEquals("t", props.get("table").asText());
        assertEquals("Session", props.get("createmap").asText());
        // Hidden properties are reported only when given; sizes are factors; a flagged choice falls back to its default.
        assertEquals("false", props.get("prettyprint").asText());
        assertFalse(props.has("binarytruncationmethod"));
        assertEquals("2.50x", props.get("defaultbinarysize").asText());
        assertEquals("1.5x", props.get("defaultvarcharsize").asText());
        assertEquals("Strip", props.get("customprefix").asText());
        // 70000 is above the highest TCP port, 65535; the timeout makes a hang fail the test
        // instead of blocking it.
        props = assertTimeoutPreemptively(Duration.ofSeconds(4), () -> json("POST", "/validate", "dv=" + enc("jdbc:datadirect:autorest:PortNumber=70000")));
        assertEquals("[AutoREST] error 9503: portnumber, 70000", props.get("error").asText());
        // A form without the URL fails in the handler, which still closes the connection.
        try (Socket socket = new Socket("127.0.0.1", portal.serverSocket.getLocalPort())) {
            // The form has no dv field, so the handler fails before it writes any reply.
            socket.getOutputStream().write("POST /validate HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Zero bytes means the connection was closed without any answer; the timeout catches a
            // connection that is left open.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(4), () -> socket.getInputStream().readAllBytes()).length);
        }
        // Each static asset is paired with the Content-Type the portal must send for it.
        String[][] art = { { "Datasource_Favicons.png", "image/png" }, { "datastore_spritesheet.png", "image/png" }, { "progress_logo.svg", "image/svg+xml" },
            { "OpenSans-Bold.woff", "application/font-woff" }, { "OpenSans-Regular.woff", "application/font-woff" }, { "OpenSans-Semibold.woff", "application/font-woff" } };
        for (String[] file : art) {
            String head = assertTimeoutPreemptively(Duration.ofSeconds(4), () -> call("GET", "/" + file[0], ""))[0];
            // Content-Type must be the first header after the status line.
            assertTrue(head.startsWith("HTTP/1.1 200 OK\nContent-Type:" + file[1]), file[0] + ": " + head);
        }

        // Help pages are served from /help/<name>.html, and a name with no page gets 404.
        String[] help = call("GET", "/help/Config.html", "");
        assertTrue(help[0].startsWith("HTTP/1.1 200") && help[1].contains("<h1>Config</h1>"), help[1]);
        assertTrue(call("GET", "/help/nothing", "")[0].startsWith("HTTP/1.1 404"));
    }

    /** Plays the browser: authorization request, redirect to the portal's callback; returns /oauth2's reply. */
    private JsonNode authorize(String clientId) throws Exception {
        int port = portal.serverSocket.getLocalPort();
        // The portal's callback URL goes in ru, and the stub's token and authorization URLs go in
        // tu and au.
        String query = "/oauth2?ci=" + clientId + "&cs=secret&ru=" + enc("http://localhost:" + port + "/cb") + "&tu="
            + enc(base + "/token") + "&sc=read&au=" + enc(base + "/auth") + "&cl=true";
        // The /oauth2 reply arrives only after the callback, so the request runs on another thread
        // while this one plays the browser.
        CompletableFuture<String[]> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return call("GET", query, "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls every 20 ms until the portal has a session for /cb that awaits its callback; there
        // is no limit here, so the caller's timeout must bound it.
        while (portal.sessions.get("/cb") == null || !portal.sessions.get("/cb").awaitingCallback) {
            Thread.sleep(20);
        }
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "/auth?client_id=" + clientId + "&redirect_uri="
            + enc("http://localhost:" + port + "/cb") + "&response_type=code").openConnection();
        // Redirects are not followed, so the Location can be passed to the portal through call.
        auth.setInstanceFollowRedirects(false);
        assertEquals(302, auth.getResponseCode());
        // getFile keeps the path and the query, for example "/cb?code=c0de", which is the request
        // line the portal's callback needs.
        String page = call("GET", new URL(auth.getHeaderField("Location")).getFile(), "")[1];
        // Splitting with limit -1 counts the occurrences, so the callback page must say
        // "Closing..." exactly once.
        assertEquals(1, page.split("Closing\\.\\.\\.", -1).length - 1, page);
        return CoreUtil.MAPPER.readTree(reply.get()[1]);
    }

    @Test
    void oauth2ExchangesTheCodeForTokensOrReportsTheFailure() throws Exception {
        service.createContext("/auth", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            // Takes the raw redirect_uri value from the query and decodes it, then redirects there
            // with the fixed code c0de.
            String redirect = java.net.URLDecoder.decode(q.replaceAll(".*redirect_uri=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Location", redirect + "?code=c0de");
            // A length of -1 sends the 302 without a body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        service.createContext("/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Tokens are issued only for code c0de, grant type authorization_code, client app and
            // the exact callback URI; anything else gets 400 invalid_client.
            boolean ok = form.contains("code=c0de") && form.contains("grant_type=authorization_code")
                && form.contains("client_id=app") && form.contains("redirect_uri=" + enc("http://localhost:" + portal.serverSocket.getLocalPort() + "/cb"));
            reply(ex, ok ? 200 : 400, ok ? "{\"access_token\":\"AT\",\"refresh_token\":\"RT\"}" : "{\"error\":\"invalid_client\"}");
        });

        // On success /oauth2 returns the access token, refresh token and code under at, rt and
        // code.
        assertEquals("{\"at\":\"AT\",\"rt\":\"RT\",\"code\":\"c0de\"}", authorize("app").toString());
        // Client "other" makes the token stub answer 400, which the portal reports as "oauth
        // failed" with the status line in err.
        JsonNode failed = assertTimeoutPreemptively(Duration.ofSeconds(4), () -> authorize("other"));
        assertEquals("oauth failed", failed.get("msg").asText());
        assertEquals("HTTP/1.1 400 Bad Request", failed.get("err").asText());
    }

    @Test
    void startPortalServesItsOptionsAndQuitStopsIt() throws IOException {
        AutoRESTDriver driver = new AutoRESTDriver();
        // os.name is saved so that the faked value can be restored for the rest of the JVM.
        String os = System.getProperty("os.name");
        int port;
        // ODBC mode on Windows opens no browser, so startPortal returns the port here.
        System.setProperty("os.name", "Windows 10");
        try {
            // The options are NUL-separated key/value pairs, so "Config\0a.rest\0Table\0t\0"
            // becomes {"Config":"a.rest","Table":"t"} on /options.
            port = driver.startPortal(0, "u".toCharArray(), "Config\0a.rest\0Table\0t\0".toCharArray());
        } finally {
            System.setProperty("os.name", os);
        }
        assertEquals("{\"Config\":\"a.rest\",\"Table\":\"t\"}", CoreUtil.MAPPER.readTree(call(port, "GET", "/options", "")[1]).toString());
        assertEquals("odbc", CoreUtil.MAPPER.readTree(call(port, "GET", "/form", "")[1]).get("mode").asText());
        assertTrue(call(port, "POST", "/quit", "")[1].contains("The portal has stopped"));
        // accept() wakes on the next connection (or its 5 s timeout) and the loop sees the request;
        // the loop may already have ended, so no answer is awaited.
        new Socket("127.0.0.1", port).close();
        assertTimeoutPreemptively(Duration.ofSeconds(2), driver::stopPortal);
        // After stopPortal the port accepts no connection.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
