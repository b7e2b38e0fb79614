/*
 * Starts the stand-ins of the two outside servers on localhost: CasServerStub for the CAS server and
 * SecurityInterfaceStub for the security interface. Ports: -Dcas.port (8081), -Dsecurity.port (8082);
 * accounts: -Dstubs.accounts (stubs/accounts.txt); -Dcas.isc=true answers ISC principals.
 * Also holds the few HTTP helpers the two share.
 */
package com.evmeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandIns {

    public static void main(String[] args) throws IOException {
        Map<String, String[]> accounts = loadAccounts(Paths.get(System.getProperty("stubs.accounts", "stubs/accounts.txt")));
        CasServerStub cas = new CasServerStub(Integer.getInteger("cas.port", 8081), accounts);
        cas.iscPrincipal = Boolean.getBoolean("cas.isc");
        SecurityInterfaceStub security = new SecurityInterfaceStub(Integer.getInteger("security.port", 8082), accounts);
        System.out.println("CAS server stand-in: http://localhost:" + cas.port() + "/cas/");
        System.out.println("security interface stand-in: http://localhost:" + security.port());
    }

    /**
     * Login name to {password, user id, roles, permitted URIs}.
     */
    public static Map<String, String[]> loadAccounts(Path file) throws IOException {
        Map<String, String[]> accounts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 5 && !fields[0].startsWith("#")) {
                accounts.put(fields[0], new String[]{fields[1], fields[2], fields[3], fields[4]});
            }
        }
        return accounts;
    }

    static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
