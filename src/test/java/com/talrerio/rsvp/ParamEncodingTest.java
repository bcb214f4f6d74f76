/*
 * Checks how AbstractServerApiConnector puts ParamBuilder values on the wire. It points the
 * rsvp.api.url system property at a loopback HttpServer that records every request raw. The
 * handler appends three entries per request to received: method with raw path, raw query, and
 * body. Tests index that list in steps of three and decode the form pairs in order, and stopServer
 * restores the harness URL afterwards.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;

/**
 * How ParamBuilder's values go on the wire through AbstractServerApiConnector's POST (form body)
 * and GET (query string), read raw on a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamEncodingTest {

    /** The connector's own request methods, as every connector subclass calls them. */
    private static final class Connector extends AbstractServerApiConnector {
        Connector(Context context) {
            super(context);
        }

        /**
         * Thin wrappers that expose the protected request methods unchanged to the tests.
         */
        RemoteResponseString post(String endUrl, ParamBuilder params) {
            return performHTTPPost(endUrl, params);
        }

        RemoteResponseString get(String endUrl, ParamBuilder params) {
            return performHTTPGet(endUrl, params);
        }
    }

    private HttpServer server;
    private String harnessUrl;
    /**
     * Three entries per request: index 0 is method and path, 1 is the raw query (null when none),
     * 2 is the body. The second request starts at index 3.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Saved before the property is overridden, so stopServer can point later tests back at the
        // shared stub.
        harnessUrl = AppHarness.SERVER.url();
        // Port 0 lets the system pick a free port; the real port is read back below when the URL
        // is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // Reads the request body to the end before replying, so the full form body is
                // captured.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            // The handler runs on the server's thread while the test reads the list on its own, so
            // writes are grouped under the list's lock.
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
                received.add(exchange.getRequestURI().getRawQuery());
                received.add(body.toString("UTF-8"));
            }
            // Every request gets status 200 and an empty JSON object, whatever its path.
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The base ends in /api/v1/, so the end URL "events/me" arrives as the path
        // /api/v1/events/me.
        System.setProperty("rsvp.api.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/api/v1/");
    }

    @After
    public void stopServer() {
        System.setProperty("rsvp.api.url", harnessUrl);
        server.stop(0);
    }

    private static List<String> decodedPairs(String encoded) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            pairs.add(URLDecoder.decode(kv[0], "UTF-8") + "=" + URLDecoder.decode(kv[1], "UTF-8"));
        }
        return pairs;
    }

    @Test
    public void postSendsEachKindAsAFormField() throws Exception {
        // With a token set, POST appends in_app_token and os_type as well as app_type.
        UserManager.INSTANCE.setInAppToken("tok123");
        Date date = new Date(1717259400123L);
        Map<String, String> first = new LinkedHashMap<>();
        first.put("name", "Noa Levi");
        first.put("phone", "0541234567");
        Map<String, String> second = new LinkedHashMap<>();
        second.put("name", "Dan");
        second.put("phone", "");
        // The null kid_name is not sent; it is absent from the expected list below.
        ParamBuilder params = new ParamBuilder()
                .addText("email", "a@b.co")
                .addText("kid_name", null)
                .addBoolean("is_male", true)
                .addInt("event_type", 8)
                .addLong("service_provider_id", 12345678901L)
                .addDate("date", date)
                .addArray("guest_ids", Arrays.asList("3", "5"))
                .add2DArray("guests_json", first)
                .add2DArray("guests_json", second);

        RemoteResponseString response = new Connector(RuntimeEnvironment.getApplication()).post("events/me", params);

        assertTrue(response.isSuccess());
        assertEquals("POST /api/v1/events/me", received.get(0));
        List<String> fields = decodedPairs(received.get(2));
        // The date was the fifth value added after the skipped null, so it sits at index 4.
        String sentDate = fields.get(4).substring("date=".length());
        assertTrue(sentDate, sentDate.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        // The sent text must parse back to exactly 1717259400123, so the milliseconds and the
        // offset survive the round trip.
        assertEquals(Long.valueOf(date.getTime()), ApiServer.parseDate(sentDate));
        // Fields keep insertion order. A list becomes repeated "key[]" pairs, and each map becomes
        // "key[][field]" pairs with empty values kept. The auth fields come last.
        assertEquals(Arrays.asList("email=a@b.co", "is_male=true", "event_type=8", "service_provider_id=12345678901",
                "date=" + sentDate, "guest_ids[]=3", "guest_ids[]=5",
                "guests_json[][name]=Noa Levi", "guests_json[][phone]=0541234567",
                "guests_json[][name]=Dan", "guests_json[][phone]=",
                "in_app_token=tok123", "os_type=1", "app_type=1"), fields);
    }

    @Test
    public void getSendsParamsInTheQueryStringAndPostWithoutTokenOnlyAppType() throws Exception {
        UserManager.INSTANCE.setInAppToken("tok456");
        ParamBuilder params = new ParamBuilder()
                .addText("query", "Garden%20Hall")
                .addLong("service_provider_category_id", 1L)
                .addArray("ids", Arrays.asList("7", "9"));

        RemoteResponseString response = new Connector(RuntimeEnvironment.getApplication()).get("service_providers", params);

        assertTrue(response.isSuccess());
        assertEquals("GET /api/v1/service_providers", received.get(0));
        // GET puts everything in the raw query: "Garden%20Hall" arrives as given, not re-escaped,
        // and arrays use "ids[]". After the token comes app_type, but no os_type.
        assertEquals("query=Garden%20Hall&service_provider_category_id=1&ids[]=7&ids[]=9&in_app_token=tok456&app_type=1",
                received.get(1));

        // Signed out, a POST carries neither token nor os_type.
        UserManager.INSTANCE.setInAppToken(null);
        new Connector(RuntimeEnvironment.getApplication()).post("auth/events/request_access",
                new ParamBuilder().addText("phone", "0541234567"));
        // Index 5 is the body of this second request.
        assertEquals(Arrays.asList("phone=0541234567", "app_type=1"), decodedPairs(received.get(5)));
    }
}
