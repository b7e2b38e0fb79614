/*
 * Checks the /logout servlet for a logged-in user. It renders a page that posts to the CAS logout
 * with SSO_SUCCESS_URL as the service. In the background it calls mainPageLogout on every
 * SSO_APP_URL entry, passing the client IP. The session ends.
 */
package com.evmeren.cas.sso;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * OSPSingleSignOutServlet on /logout.
 */
class LogoutServletTest extends AppWithStandIns {

    @Test
    void logoutTellsTheAppsPostsToCasLogoutAndEndsTheSession() throws InterruptedException {
        HttpClient alice = loggedIn("alice", "alice123");
        // The IP sent on to the apps comes from X-Real-IP when present, so the test can predict
        // it.
        HttpResponse<String> page = get(alice, app("/logout"), "X-Real-IP", "127.0.0.9");
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).contains("action='http://127.0.0.1:" + CAS.port() + "/cas/logout?service=" + app("/hello") + "' method='post'");
        // the apps are told asynchronously
        for (int i = 0; i < 100 && SECURITY.mainPageLogouts.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertThat(SECURITY.mainPageLogouts).containsExactlyInAnyOrder(
            "/app1/mainPageLogout?mainPageLogoutIP=127.0.0.9", "/app2/mainPageLogout?mainPageLogoutIP=127.0.0.9");
        assertThat(location(get(alice, app("/hello")))).contains("/cas/login?service=");
    }
}
