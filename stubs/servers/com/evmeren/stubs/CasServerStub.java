/*
 * Stand-in for the CAS server (a sign-in service, not rebuilt): login form and login cookie,
 * one-time service tickets, CAS 2.0 serviceValidate, and logout with back-channel logoutRequests.
 * Accounts come from the data file that StandIns reads.
 */
package com.evmeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CasServerStub implements HttpHandler {

    private static final String COOKIE = "CASTGC";

    private final Map<String, String[]> accounts;
    /** login cookie to user */
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    /** ticket to {service, user}, until validated */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** login cookie to the {service, ticket} pairs issued under it */
    private final Map<String, List<String[]>> issued = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** ISC servers name the user as URL-encoded JSON: {"iscUserSourceId":"alice"} */
    public volatile boolean iscPrincipal;

    public CasServerStub(int port, Map<String, String[]> accounts) throws IOException {
        this.accounts = accounts;
        this.server = StandIns.start(port, this);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandIns.form(exchange.getRequestURI().getRawQuery());
        params.putAll(StandIns.form(StandIns.body(exchange)));
        if (path.endsWith("/login")) {
            login(exchange, params);
        } else if (path.endsWith("/serviceValidate")) {
            validate(exchange, params);
        } else if (path.endsWith("/logout")) {
            logout(exchange, params.get("service"));
        } else {
            StandIns.send(exchange, 404, "text/plain", "not found");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String cookie = loginCookie(exchange);
        String user = cookie == null ? null : logins.get(cookie);
        String name = params.get("username");
        String[] account = name == null ? null : accounts.get(name);
        // An existing login cookie always yields a new ticket here, because renew and gateway are
        // never read; a CAS server given renew=true asks for the password again even when the user
        // is signed in.
        if (user == null && account != null && account[0].equals(params.get("password"))) {
            user = name;
            cookie = "TGT-" + UUID.randomUUID();
            logins.put(cookie, user);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/; HttpOnly");
        }
        String service = params.get("service");
        if (user == null) {
            String hidden = service == null ? "" : "<input type='hidden' name='service' value='" + escape(service) + "'>";
            StandIns.send(exchange, name == null ? 200 : 401, "text/html", "<html><body><form method='post'>"
                + "<input name='username'><input name='password' type='password'>" + hidden
                + "<button>登录</button></form></body></html>");
        } else if (service == null) {
            StandIns.send(exchange, 200, "text/plain", "logged in: " + user);
        } else {
            // The ticket has no time limit and stays valid until it is validated, unlike a CAS
            // server, where an unused service ticket also expires after a short time.
            String ticket = "ST-" + UUID.randomUUID();
            tickets.put(ticket, new String[]{service, user});
            issued.computeIfAbsent(cookie, k -> new CopyOnWriteArrayList<>()).add(new String[]{service, ticket});
            redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        }
    }

    private void validate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String ticket = params.get("ticket");
        String[] issuedFor = ticket == null ? null : tickets.remove(ticket);
        String inner;
        // like a CAS server, the service is compared without a ;jsessionid= that the client added
        String service = String.valueOf(params.get("service")).replaceFirst(";jsessionid=[^?#]*", "");
        if (issuedFor != null && issuedFor[0].equals(service)) {
            String user = iscPrincipal
                ? URLEncoder.encode("{\"iscUserSourceId\":\"" + issuedFor[1] + "\"}", StandardCharsets.UTF_8) : issuedFor[1];
            // Success carries only the user name, because pgtUrl is never read, so no
            // proxy-granting ticket is issued, as a CAS server would do for a pgtUrl.
            inner = "<cas:authenticationSuccess><cas:user>" + escape(user) + "</cas:user></cas:authenticationSuccess>";
        } else {
            // Every failure is reported with code INVALID_TICKET, including a missing ticket or a
            // service that does not match; the CAS 2.0 protocol uses INVALID_REQUEST and
            // INVALID_SERVICE for those cases.
            inner = "<cas:authenticationFailure code='INVALID_TICKET'>ticket " + escape(String.valueOf(ticket))
                + " not recognized</cas:authenticationFailure>";
        }
        StandIns.send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>" + inner + "</cas:serviceResponse>");
    }

    private void logout(HttpExchange exchange, String service) throws IOException {
        String cookie = loginCookie(exchange);
        if (cookie != null) {
            logins.remove(cookie);
            List<String[]> sessions = issued.remove(cookie);
            if (sessions != null) {
                for (String[] session : sessions) {
                    postLogoutRequest(session[0], session[1]);
                }
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        if (service == null) {
            StandIns.send(exchange, 200, "text/plain", "logged out");
        } else {
            redirect(exchange, service);
        }
    }

    /**
     * Back channel: tells the service that the session its ticket opened has ended.
     */
    private void postLogoutRequest(String service, String ticket) {
        String xml = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-" + UUID.randomUUID()
            + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now() + "\">"
            + "<saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">@NOT_USED@</saml:NameID>"
            + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("logoutRequest=" + URLEncoder.encode(xml, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("logoutRequest " + ticket + " -> " + service + ": " + connection.getResponseCode());
        } catch (IOException e) {
            System.out.println("logoutRequest " + ticket + " -> " + service + " failed: " + e);
        }
    }

    private static String loginCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
