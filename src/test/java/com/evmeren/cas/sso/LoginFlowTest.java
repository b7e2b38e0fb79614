/*
 * Drives the whole CAS round trip through the app. An anonymous /hello is sent to the CAS login.
 * After login, ticket validation sets a SameSite session cookie. A logout at CAS ends the app
 * session. The tests also cover paths the login filter skips, URL rewrites that precede the login
 * check, and how the login prefix is chosen from the request host.
 */
package com.evmeren.cas.sso;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * OSPAuthenticationFilter, OSPCas20ProxyReceivingTicketValidationFilter and OSPSingleSignOutFilter.
 */
class LoginFlowTest extends AppWithStandIns {

    /**
     * The login URL of the CAS server that the loopback host maps to; each test appends the
     * service or checks only this prefix.
     */
    private static final String LOGIN = "http://127.0.0.1:" + CAS.port() + "/cas/login?service=";

    @Test
    void loginValidatesTheTicketAndTheCasLogoutEndsTheSession() {
        HttpClient browser = browser();
        assertThat(location(get(browser, app("/hello")))).isEqualTo(LOGIN + "http%3A%2F%2F127.0.0.1%3A" + PORT + "%2Fhello");

        HttpResponse<String> validated = login(browser, "alice", "alice123");
        // After validating the ticket, the app redirects back to /hello, and the URL may keep a
        // query.
        assertThat(location(validated)).startsWith(app("/hello"));
        // SameSite=Lax appears only because the settings set COOKIE_SAMESITE to lax.
        assertThat(validated.headers().firstValue("Set-Cookie").orElseThrow()).startsWith("JSESSIONID=").contains("SameSite=Lax");
        HttpResponse<String> page = get(browser, app("/hello"));
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).isEqualTo("hello alice");

        // the CAS server posts a logoutRequest for the ticket back to the app
        assertThat(get(browser, "http://127.0.0.1:" + CAS.port() + "/cas/logout").body()).isEqualTo("logged out");
        // Only a redirect to login proves that the session is gone; a 200 would mean the
        // logoutRequest never reached the app.
        assertThat(location(get(browser, app("/hello")))).startsWith(LOGIN);
    }

    @Test
    void excludedPagesAndResourceSuffixesPassButAnIncludedPageIsStillFiltered() {
        HttpClient browser = browser();
        // 404 means the request passed every filter and found no handler; a filtered page would
        // answer 302.
        assertThat(get(browser, app("/public/page")).statusCode()).isEqualTo(404);
        assertThat(get(browser, app("/static/app.js")).statusCode()).isEqualTo(404);
        assertThat(location(get(browser, app("/public/secret")))).startsWith(LOGIN);
    }

    @Test
    void aJsessionidInTheUrlIsRedirectedAway() {
        // The ";jsessionid=ABC" path parameter is removed and the query is kept, before any login
        // check.
        assertThat(location(get(browser(), app("/hello;jsessionid=ABC?a=1")))).isEqualTo(app("/hello?a=1"));
    }

    @Test
    void theWtParameterPutsTheUriOnTheSessionsWhiteList() {
        HttpClient browser = browser();
        // WT=1 is removed from the query in the redirect, and the URI is recorded in the session.
        assertThat(location(get(browser, app("/hello?a=1&WT=1")))).isEqualTo(app("/hello?a=1"));
        // past the login filter without a login: the security filter finds no user
        HttpResponse<String> next = get(browser, app("/hello"));
        // A later /hello in the same session is not sent to login. SecurityFilter then refuses it
        // because no user has logged in.
        assertThat(next.statusCode()).isEqualTo(403);
        assertThat(next.body()).isEqualTo("未获取到登录用户！");
    }

    @Test
    void ajaxRequestsSkipTheUrlRewritesAndGoToLogin() {
        HttpClient browser = browser();
        // Even with WT or a jsessionid in the URL, an XMLHttpRequest gets the login redirect
        // directly, with no URL rewrite.
        assertThat(location(get(browser, app("/hello?WT=1"), "X-Requested-With", "XMLHttpRequest"))).startsWith(LOGIN);
        assertThat(location(get(browser, app("/hello;jsessionid=ABC"), "X-Requested-With", "XMLHttpRequest"))).startsWith(LOGIN);
    }

    @Test
    void theLoginPrefixFollowsTheFirstTwoIpSegmentsOfTheHost() {
        // 127.0.0.1 matches the second prefix (see every test above); a host name gets the first
        assertThat(location(get(browser(), "http://localhost:" + PORT + "/hello"))).startsWith("http://192.0.2.1/cas/login?service=");
    }
}
