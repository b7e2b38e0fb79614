/*
 * Starts its own context with CAS off and the parameter and security filters on, at a random port,
 * with no CAS or security servers running. It checks that each switch decides whether a filter is
 * mapped: the CAS filters, AppSecurityFilter and the wrapper servlet go to the path
 * /meiyourenheyigelujin instead of being dropped. The conditions read the same switches through
 * Util. The tests also cover /casController/transfer, which redirects only to the configured HOST.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.sso.config.AppSecurityFilterCondition;
import com.evmeren.cas.sso.config.CasEnableCondition;
import com.evmeren.cas.sso.config.ParameterFilterCondition;
import com.evmeren.cas.sso.config.SecurityFilterCondition;
import com.evmeren.cas.sso.util.Util;
import com.evmeren.example.ExampleApplication;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A start with CAS off and the parameter and security filters on: CasConfig, Util's switches and the
 * conditions, and the redirect endpoint.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "cas.CAS_ENABLE=false", "cas.PARAMETERFILTER_ENABLE=true", "cas.SECURITYFILTER_ENABLE=true",
    "cas.OSP_SSO_casServerUrlPrefix=http://localhost:9/cas/", "cas.OSP_SSO_serverName=http://localhost",
    "cas.SENSITIVE_WORD_REG=.*(<[\\w]+|').*", "cas.HOST=app.example:8080"})
class SwitchesTest {

    @Autowired
    private ApplicationContext context;

    @LocalServerPort
    private int port;

    // JUnit builds one test instance per method, so each test gets a new browser with empty
    // cookies.
    private final HttpClient browser = AppWithStandIns.browser();

    @Test
    void filtersAndTheLogoutServletAreMappedAsTheirSwitchesSay() {
        Map<String, String> mapped = new HashMap<>();
        // Keys are simple class names, so two registrations of the same filter class would leave
        // only the last one in the map.
        for (FilterRegistrationBean<?> bean : context.getBeansOfType(FilterRegistrationBean.class).values()) {
            mapped.put(bean.getFilter().getClass().getSimpleName(), String.join(",", bean.getUrlPatterns()));
        }
        assertThat(mapped).containsEntry("OSPSingleSignOutFilter", "/meiyourenheyigelujin")
            .containsEntry("OSPAuthenticationFilter", "/meiyourenheyigelujin")
            .containsEntry("OSPCas20ProxyReceivingTicketValidationFilter", "/meiyourenheyigelujin")
            .containsEntry("ParameterFilter", "/*")
            .containsEntry("SecurityFilter", "/*")
            .containsEntry("AppSecurityFilter", "/meiyourenheyigelujin");
        // Even the request-wrapper servlet is moved to /meiyourenheyigelujin instead of being left
        // out.
        assertThat(context.getBean("casHttpServletRequestWrapperFilter", ServletRegistrationBean.class).getUrlMappings())
            .containsExactly("/meiyourenheyigelujin");
        assertThat(context.containsBean("listenerRegist")).isFalse();
        // no login redirect: the security filter answers that nobody is logged in
        HttpResponse<String> page = AppWithStandIns.get(browser, "http://127.0.0.1:" + port + "/hello");
        assertThat(page.statusCode()).isEqualTo(403);
        assertThat(page.body()).isEqualTo("未获取到登录用户！");
    }

    @Test
    void theSwitchesReachUtilAndTheConditions() {
        // null context and metadata work because the conditions read the switches from Util, not
        // from their arguments.
        assertThat(new CasEnableCondition().matches(null, null)).isFalse();
        assertThat(new ParameterFilterCondition().matches(null, null)).isTrue();
        // the security flags need CAS on
        assertThat(new SecurityFilterCondition().matches(null, null)).isFalse();
        assertThat(new AppSecurityFilterCondition().matches(null, null)).isFalse();
        assertThat(Util.securityFilterEnable).isFalse();
    }

    @Test
    void transferRedirectsOnlyToAConfiguredHost() {
        // The target's host matches cas.HOST. The reply is a page that sets location.href: "SQB"
        // in the target becomes "&", and "中" is sent as UTF-8 percent codes.
        HttpResponse<String> redirect = transfer("?transferRefer=" + URLEncoder.encode("http://app.example:8080/page?a=1SQBb=中", StandardCharsets.UTF_8));
        assertThat(redirect.statusCode()).isEqualTo(200);
        assertThat(redirect.body()).contains("location.href =\"http://app.example:8080/page?a=1&b=%E4%B8%AD\"");
        // A host other than HOST, or a non-http scheme, gets 403 instead of a redirect page.
        assertThat(transfer("?transferRefer=http://evil.example/page").statusCode()).isEqualTo(403);
        assertThat(transfer("?transferRefer=javascript:alert(1)").statusCode()).isEqualTo(403);
        // With no transferRefer at all, the reply body says so; its status is not checked.
        assertThat(transfer("").body()).contains("transferRefer is null!");
    }

    private HttpResponse<String> transfer(String query) {
        return AppWithStandIns.get(browser, "http://127.0.0.1:" + port + "/casController/transfer" + query);
    }
}
