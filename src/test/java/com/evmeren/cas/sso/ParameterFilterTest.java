/*
 * Checks ParameterFilter's checks for a logged-in user: method, Host, cross-site XHR, body,
 * parameters and URL. A refusal answers 404 with a message naming the check. A clean request
 * reaches the controller with its body intact and gains an X-Frame-Options header.
 */
package com.evmeren.cas.sso;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * ParameterFilter, with RegExUtil and OSPHttpServletRequestWrapper, for a logged-in user.
 */
class ParameterFilterTest extends AppWithStandIns {

    private HttpClient alice;

    /**
     * A fresh login before each test, so no test depends on another test's session.
     */
    @BeforeEach
    void logIn() {
        alice = loggedIn("alice", "alice123");
    }

    @Test
    void aCleanJsonPostReachesTheControllerWhole() {
        // A newline and multi-byte characters check that the cached body is handed on byte for
        // byte, with no line or charset change.
        String json = "{\"name\":\"张三\",\n\"city\":\"北京\"}";
        HttpResponse<String> echoed = send(alice, "POST", app("/echo"), "application/json;charset=utf-8", json);
        assertThat(echoed.statusCode()).isEqualTo(200);
        assertThat(echoed.body()).isEqualTo(json);
        assertThat(echoed.headers().firstValue("X-Frame-Options")).contains("SAMEORIGIN");
    }

    @Test
    void refusals() {
        // A method outside the allowed set gets 403, unlike the other refusals, which answer 404.
        assertThat(send(alice, "PATCH", app("/echo"), null, null).statusCode()).isEqualTo(403);
        // Same session, but the URL uses the host name instead of the loopback address, and the
        // Host check refuses it.
        assertRefused(get(alice, "http://localhost:" + PORT + "/hello", "Cookie", sessionCookie(alice)), "请勿host请求伪造！");
        // A forged Host header that starts like the real host is still refused.
        assertRefused(get(alice, app("/hello"), "Host", "127.0.0.evil.example"), "请勿host请求伪造！");
        assertRefused(get(alice, app("/hello"), "X-Requested-With", "XMLHttpRequest", "Referer", "http://evil.example/page"), "请勿跨站点请求伪造！");
        // An XMLHttpRequest without a Referer is refused just as one with a foreign Referer is.
        assertRefused(get(alice, app("/hello"), "X-Requested-With", "XMLHttpRequest"), "请勿跨站点请求伪造！");
        // Only the second JSON line is bad, so the whole body is scanned, not just the first line.
        assertRefused(send(alice, "POST", app("/echo"), "application/json", "{\"q\":1}\n{\"q\":\"<script>\"}"), "消息体中存在非法字符");
        // The form body decodes to q=1' or '1. The quote, and "or" as a word, match
        // SENSITIVE_WORD_REG. This works only because the wrapper parsed the form before caching
        // the body.
        assertRefused(send(alice, "POST", app("/echo"), FORM, "q=1%27+or+%271"), "会话参数存在非法字符！");
        assertRefused(get(alice, app("/hello?q=drop+table")), "会话参数存在非法字符！");
        assertRefused(get(alice, app("/hello/%3Cx")), "请求URL中存在非法字符！");
        assertRefused(get(alice, app("/hello/WEB-INF/x")), "请求URL中存在非法字符！");
    }

    @Test
    void aMultipartRequestPassesUnchecked() {
        HttpResponse<String> passed = send(alice, "POST", app("/echo"), "multipart/form-data; boundary=XX",
            "--XX\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\n<script>\r\n--XX--\r\n");
        assertThat(passed.statusCode()).isEqualTo(200);
        // A multipart body passes with its <script> unchecked, and it gets no X-Frame-Options
        // header either.
        assertThat(passed.headers().firstValue("X-Frame-Options")).isEmpty();
    }

    private static void assertRefused(HttpResponse<String> response, String message) {
        assertThat(response.statusCode()).isEqualTo(404);
        assertThat(response.body()).contains(message);
    }
}
