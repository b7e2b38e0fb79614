/*
 * Stand-in for the security interface (SECURITY_INTERFACE) and for the /mainPageLogout of the apps in
 * SSO_APP_URL: JSON in, JSON out as WrappedResult reads it. Users, ids, roles and permitted URIs come
 * from the data file that StandIns reads.
 */
package com.evmeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityInterfaceStub implements HttpHandler {

    private final Map<String, String[]> accounts;
    private final HttpServer server;
    /** each writeOptLog body, as received */
    public final List<String> optLogs = new CopyOnWriteArrayList<>();
    /** each /mainPageLogout call, path and query */
    public final List<String> mainPageLogouts = new CopyOnWriteArrayList<>();

    public SecurityInterfaceStub(int port, Map<String, String[]> accounts) throws IOException {
        this.accounts = accounts;
        this.server = StandIns.start(port, this);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/mainPageLogout")) {
            String call = path + "?" + exchange.getRequestURI().getRawQuery();
            mainPageLogouts.add(call);
            System.out.println("mainPageLogout: " + call);
            StandIns.send(exchange, 200, "text/plain", "ok");
            return;
        }
        String body = StandIns.body(exchange);
        String[] account = accounts.get(field(body, "loginName"));
        String result;
        if (path.endsWith("/security/auth/writeOptLog")) {
            optLogs.add(body);
            System.out.println("writeOptLog: " + body);
            result = success("null");
        } else if (path.endsWith("/security/auth/getUsersByLoginName")) {
            result = account == null ? failure("unknown user") : success("{\"id\":\"" + account[1] + "\"}");
        } else if (path.endsWith("/security/auth/hasRestAcessAuth")) {
            result = account == null ? failure("unknown user")
                : success(String.valueOf(Arrays.asList(account[3].split(",")).contains(field(body, "url"))));
        } else if (path.endsWith("/security/auth/getRoleByUserID")) {
            result = failure("unknown user id");
            for (String[] candidate : accounts.values()) {
                if (candidate[1].equals(field(body, "userID"))) {
                    result = success("[{\"roleName\":\"" + String.join("\"},{\"roleName\":\"", candidate[2].split(",")) + "\"}]");
                }
            }
        } else {
            StandIns.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StandIns.send(exchange, 200, "application/json", result);
    }

    /**
     * A string field of a flat JSON object, or null.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String success(String value) {
        return "{\"successful\":true,\"resultHint\":\"\",\"resultValue\":" + value + "}";
    }

    private static String failure(String hint) {
        return "{\"successful\":false,\"resultHint\":\"" + hint + "\",\"resultValue\":null}";
    }
}
