/*
 * Checks SecurityFilter and AppSecurityFilter against the security interface server. Permitted
 * URIs pass and others get a 403 that is also posted as an opt log. The filters' HTTP calls go
 * through the casRestTemplate bean. For an ISC server the login name is read from the principal. A
 * system administrator and a missing SECURITY_INTERFACE are refused. Tests that change shared
 * beans or server state restore them in finally blocks, since later tests reuse the same context.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.sso.config.CasProperties;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * SecurityFilter and AppSecurityFilter against the security interface stand-in.
 */
class SecurityFiltersTest extends AppWithStandIns {

    /**
     * The live settings bean. A change here is seen by the filters on the next request, with no
     * restart.
     */
    @Autowired
    private CasProperties casProperties;

    @Autowired
    @Qualifier("casRestTemplate")
    private RestTemplate casRestTemplate;

    @Test
    void securityFilterLetsAPermittedUriThroughAndRefusesAndLogsAnother() {
        HttpClient alice = loggedIn("alice", "alice123");
        // cut to two levels: /docs/page is permitted, so the app answers
        assertThat(get(alice, app("/docs/page/more/x")).statusCode()).isEqualTo(404);
        assertForbidden(get(alice, app("/admin/users")), "alice 不具有资源访问权限！");
        // The refusal is reported to the security interface; optLogs collects the JSON bodies it
        // receives.
        assertThat(SECURITY.optLogs).anyMatch(log -> log.contains("\"loginName\":\"alice\""));
        // The root path is refused too, so it has no automatic pass.
        assertForbidden(get(alice, app("/")), "alice 不具有资源访问权限！");
    }

    @Test
    void bothFiltersAskThroughCasRestTemplateAndAFailedUserLookupIsRefused() {
        HttpClient alice = loggedIn("alice", "alice123");
        List<String> asked = new CopyOnWriteArrayList<>();
        // the user lookup asks for a login name that the security interface does not know
        casRestTemplate.getInterceptors().add((request, body, execution) -> {
            asked.add(request.getURI().getPath());
            return execution.execute(request, request.getURI().getPath().endsWith("/getUsersByLoginName") ? "{\"loginName\":\"nobody\"}".getBytes() : body);
        });
        try {
            assertForbidden(get(alice, app("/hello")), "获取单点loginName失败");
            // The order is fixed: the permission check is sent first, then the user lookup.
            assertThat(asked).containsExactly("/security/auth/hasRestAcessAuth", "/security/auth/getUsersByLoginName");
        } finally {
            // Removes every interceptor on the shared RestTemplate, so later tests see it without
            // interceptors.
            casRestTemplate.getInterceptors().clear();
        }
    }

    @Test
    void withAnIscServerTheLoginNameIsTheIscUserSourceIdOfThePrincipal() {
        // The CAS server then returns the principal as JSON, and the ISC server type makes the
        // filters read iscUserSourceId from it.
        CAS.iscPrincipal = true;
        casProperties.setOSP_SSO_casServerType("ISC");
        try {
            HttpClient alice = loggedIn("alice", "alice123");
            // The principal's name is the URL-encoded JSON {"iscUserSourceId":"alice"}. The
            // refusal below still names alice, so the filters use the extracted field.
            assertThat(get(alice, app("/hello")).body()).isEqualTo("hello %7B%22iscUserSourceId%22%3A%22alice%22%7D");
            assertForbidden(get(alice, app("/admin/users")), "alice 不具有资源访问权限！");
        } finally {
            CAS.iscPrincipal = false;
            casProperties.setOSP_SSO_casServerType(null);
        }
    }

    @Test
    void appSecurityFilterRefusesASystemAdministratorAndLogsIt() {
        HttpClient admin = browser();
        login(admin, "admin", "admin123");
        // admin is a known user with a valid login, yet AppSecurityFilter refuses it and logs the
        // refusal.
        assertForbidden(get(admin, app("/hello")), "请勿越权访问！");
        assertThat(SECURITY.optLogs).anyMatch(log -> log.contains("\"loginName\":\"admin\"") && log.contains("请勿越权访问"));
    }

    @Test
    void aMissingSecurityInterfaceIsRefusedWithItsNotice() {
        HttpClient alice = loggedIn("alice", "alice123");
        String address = casProperties.getSECURITY_INTERFACE();
        // Set to null at runtime; the next request gets a 403 with the missing-setting notice and
        // no outgoing call.
        casProperties.setSECURITY_INTERFACE(null);
        try {
            assertForbidden(get(alice, app("/hello")), "缺少SECURITY_INTERFACE配置项");
        } finally {
            casProperties.setSECURITY_INTERFACE(address);
        }
    }

    private static void assertForbidden(HttpResponse<String> response, String message) {
        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.body()).contains(message);
    }
}
