package com.ellefen.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.autorestphoenix.api.PhoenixException;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Credentials on the requests a table read sends, as each authentication method puts them, and
 * the "#http" status rules.
 */
class AuthenticationTest
{
    private static final String ITEMS = "\"items\":{\"#path\":\"/items\",\"id\":\"Integer\"}";

    @TempDir
    File dir;

    private AdapterTestSupport.Opened open(AdapterTestSupport service, String settings, String config) throws IOException {
        File file = new File(dir, "test.rest");
        Files.writeString(file.toPath(), "{\"#hostname\":\"" + service.base() + "\"," + config + "}");
        return AdapterTestSupport.open(settings, "Config=" + file.toURI(), dir);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    void basicCredentialsSentAndStatusRulesApplied() throws IOException {
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/items", 200, "[{\"id\":1}]").route("/gone", 404, "{\"error\":\"no such item\"}");
            AdapterTestSupport.Opened opened = open(service, "authenticationMethod=Basic;user=u;password=p",
                "\"#http\":[{\"#code\":404,\"#action\":\"EMPTY\",\"#match\":\"no such\"}]," + ITEMS
                    + ",\"gone\":{\"#path\":\"/gone\",\"id\":\"Integer\"},\"missing\":{\"#path\":\"/missing\",\"id\":\"Integer\"}");

            assertEquals("[[1]]", opened.rows("items", null).toString());
            assertEquals("Basic dTpw", service.exchanges.get(0).header("Authorization"));
            assertTrue(opened.rows("gone", null).isEmpty());
            PhoenixException e = assertThrows(PhoenixException.class, () -> opened.rows("missing", null));
            assertEquals(9950, e.getErrorCode());
        }
    }

    @Test
    void securityTokenAsParameterOrHeader() throws IOException {
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/items?apikey=abc", 200, "[{\"id\":1}]").route("/items", 200, "[{\"id\":2}]");
            AdapterTestSupport.Opened opened = open(service, "authenticationMethod=UrlParameter;securitytoken=abc",
                "\"#authparam\":\"apikey\"," + ITEMS);
            assertEquals("[[1]]", opened.rows("items", null).toString());

            opened = open(service, "authenticationMethod=HttpHeader;securitytoken=abc;authheader=X-Key", ITEMS);
            assertEquals("[[2]]", opened.rows("items", null).toString());
            assertEquals("abc", service.exchanges.get(1).header("X-Key"));
        }
    }

    @Test
    void oauth2TokenFetchedAndRenewedOnUnauthorized() throws IOException {
        List<String> tokenRequests = new ArrayList<String>();
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.handle("/token", ex -> {
                tokenRequests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                int n = tokenRequests.size();
                reply(ex, 200, "{\"access_token\":\"t" + n + "\",\"refresh_token\":\"r" + n + "\",\"expires_in\":3600}");
            });
            service.handle("/items", ex -> {
                boolean renewed = "Bearer t2".equals(ex.getRequestHeaders().getFirst("Authorization"));
                reply(ex, renewed ? 200 : 401, renewed ? "[{\"id\":1}]" : "{}");
            });
            AdapterTestSupport.Opened opened = open(service,
                "authenticationMethod=OAuth2;clientid=c;clientsecret=s;tokenuri=" + service.base() + "/token", ITEMS);

            assertEquals("[[1]]", opened.rows("items", null).toString());
            assertEquals(2, tokenRequests.size());
            assertTrue(tokenRequests.get(0).startsWith("grant_type=client_credentials&client_id=c&client_secret=s"),
                tokenRequests.get(0));
            assertTrue(tokenRequests.get(1).startsWith("grant_type=refresh_token&refresh_token=r1"), tokenRequests.get(1));
        }
    }

    @Test
    void digestChallengeAnswered() throws IOException {
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.handle("/items", ex -> {
                String answer = ex.getRequestHeaders().getFirst("Authorization");
                if (answer != null && answer.startsWith("Digest ") && digestValid(answer.substring(7), ex.getRequestMethod())) {
                    reply(ex, 200, "[{\"id\":1}]");
                } else {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"r\", qop=\"auth\", nonce=\"n1\"");
                    reply(ex, 401, "{}");
                }
            });
            AdapterTestSupport.Opened opened = open(service, "authenticationMethod=Digest;user=u;password=p", ITEMS);
            assertEquals("[[1]]", opened.rows("items", null).toString());

            AdapterTestSupport.Opened refused = open(service, "authenticationMethod=Digest;user=u;password=wrong", ITEMS);
            assertEquals(9950, assertThrows(PhoenixException.class, () -> refused.rows("items", null)).getErrorCode());
        }
    }

    /**
     * The RFC 7616 check of an answer for user u, password p, realm r.
     */
    private static boolean digestValid(String answer, String method) {
        Map<String, String> p = new HashMap<String, String>();
        for (String part : answer.split(",")) {
            String[] pair = part.trim().split("=", 2);
            p.put(pair[0], pair[1].replace("\"", ""));
        }
        String expected = md5(md5("u:r:p") + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
            + p.get("qop") + ":" + md5(method + ":" + p.get("uri")));
        return expected.equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
