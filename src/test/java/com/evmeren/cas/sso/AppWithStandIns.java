/*
 * Shared base for the integration tests. It starts a CasServerStub and a SecurityInterfaceStub on
 * free ports, loaded with the same accounts file. It then boots the example app on a fixed free
 * port with every cas switch on, pointing at those two servers. Its helpers act as a browser
 * without automatic redirects: tests follow each 302 themselves and assert on the Location header.
 * Because the subclasses share one configuration, Spring can reuse one context across them. State
 * that a test changes on CAS, SECURITY or the properties must therefore be restored by that test.
 */
package com.evmeren.cas.sso;

import com.evmeren.example.ExampleApplication;
import com.evmeren.stubs.CasServerStub;
import com.evmeren.stubs.SecurityInterfaceStub;
import com.evmeren.stubs.StandIns;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The example host app with every switch on, on a free port, against the stand-ins on free ports.
 * Requests go to 127.0.0.1, whose Host picks the second of the two CAS prefixes.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
abstract class AppWithStandIns {

    /**
     * Content type for form posts, both the CAS login form and the form-body tests.
     */
    static final String FORM = "application/x-www-form-urlencoded";
    static final CasServerStub CAS;
    static final SecurityInterfaceStub SECURITY;
    static final int PORT;

    static {
        // lets a test send its own Host header
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
        try (ServerSocket socket = new ServerSocket(0)) {
            // The path is relative to the working directory, so the tests expect to run from the
            // project root.
            Map<String, String[]> accounts = StandIns.loadAccounts(Paths.get("stubs/accounts.txt"));
            CAS = new CasServerStub(0, accounts);
            SECURITY = new SecurityInterfaceStub(0, accounts);
            PORT = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        String cas = "http://127.0.0.1:" + CAS.port() + "/cas/";
        String security = "http://127.0.0.1:" + SECURITY.port();
        registry.add("server.port", () -> PORT);
        registry.add("cas.CAS_ENABLE", () -> "true");
        registry.add("cas.PARAMETERFILTER_ENABLE", () -> "true");
        registry.add("cas.SECURITYFILTER_ENABLE", () -> "true");
        registry.add("cas.APP_SECURITYFILTER_ENABLE", () -> "true");
        // Two login prefixes separated by a space. The request host decides which one is used:
        // requests to the loopback host get the second prefix, the CAS server on CAS.port(), and a
        // host name gets the first.
        registry.add("cas.OSP_SSO_casServerUrlPrefix", () -> "http://192.0.2.1/cas/ " + cas);
        registry.add("cas.OSP_SSO_casServerUrlPrefix_validate", () -> cas);
        // The service URL sent to CAS is built from this value plus the request path. /hello
        // therefore becomes the URL-encoded app("/hello") seen in the login redirect.
        registry.add("cas.OSP_SSO_serverName", () -> app(""));
        registry.add("cas.OSP_SSO_EXCLUDEPAGES", () -> "/public/**");
        registry.add("cas.OSP_SSO_INCLUDEPAGES", () -> "/public/secret");
        registry.add("cas.SSO_SUCCESS_URL", () -> app("/hello"));
        registry.add("cas.SENSITIVE_WORD_REG", () -> ".*('|(<[\\w]+)|([\\w]+>)|(<[\\w]+>)|(</)|(/>)|(--)|(/[*])|([*]/)|((\\+|\\b)(select|update|and|or|delete|union|insert|trancate|drop|execute)(\\+|\\b))).*");
        registry.add("cas.URL_WORD_REG", () -> ".*(%3C|%3E|%27).*");
        registry.add("cas.INVALID_PART_REQUEST_URI", () -> "/WEB-INF,/META-INF");
        registry.add("cas.HOST", () -> "app.example:8080");
        registry.add("cas.COOKIE_SAMESITE", () -> "lax");
        registry.add("cas.SECURITY_INTERFACE", () -> security);
        // Two comma-separated app addresses; LogoutServletTest expects a mainPageLogout call to
        // reach each of them.
        registry.add("cas.SSO_APP_URL", () -> security + "/app1," + security + "/app2");
    }

    static String app(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    static HttpClient browser() {
        // The CookieManager is what keeps JSESSIONID between calls, so each HttpClient acts as one
        // browser session. With redirects disabled, every 302 stays visible to the test.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * Logs in at the CAS stand-in from the login redirect of /hello, and answers the app's reply to the ticket.
     */
    static HttpResponse<String> login(HttpClient browser, String user, String password) {
        // Example: the Location header "…/cas/login?service=http%3A%2F%2F…%2Fhello" yields the
        // service "http%3A%2F%2F…%2Fhello". The service is posted back still encoded, to the same
        // URL with its query cut off.
        String toLogin = location(get(browser, app("/hello")));
        String service = toLogin.substring(toLogin.indexOf("service=") + "service=".length());
        String back = location(send(browser, "POST", toLogin.substring(0, toLogin.indexOf('?')), FORM,
            "username=" + user + "&password=" + password + "&service=" + service));
        // The CAS server answers a good login with a redirect to the service that carries a
        // ticket, and fetching that URL makes the app validate the ticket.
        assertThat(back).contains("ticket=ST-");
        return get(browser, back);
    }

    static HttpClient loggedIn(String user, String password) {
        HttpClient browser = browser();
        login(browser, user, password);
        assertThat(get(browser, app("/hello")).statusCode()).isEqualTo(200);
        return browser;
    }

    static String sessionCookie(HttpClient browser) {
        // Throws if the app has not yet set a session cookie. The value is returned as a ready
        // "JSESSIONID=value" header.
        return ((CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
            .filter(c -> c.getName().equals("JSESSIONID")).map(c -> c.getName() + "=" + c.getValue()).findFirst().orElseThrow();
    }

    static String location(HttpResponse<String> response) {
        // Fails the test unless the response is a redirect, so location() doubles as a redirect
        // assertion.
        assertThat(response.statusCode()).isEqualTo(302);
        return response.headers().firstValue("Location").orElseThrow();
    }

    static HttpResponse<String> get(HttpClient browser, String url, String... headers) {
        return send(browser, "GET", url, null, null, headers);
    }

    /**
     * The headers come as name, value pairs. Example: ("X-Real-IP", "x") sets one header; an odd
     * count throws ArrayIndexOutOfBoundsException. A null body sends no body at all.
     */
    static HttpResponse<String> send(HttpClient browser, String method, String url, String contentType, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Checked failures become unchecked, so tests can call send without a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
