/*
 * Registers the CAS single sign-on pieces with the embedded container: a session listener, six
 * filters run in order 1 to 6, a logout servlet and a Tomcat cookie customizer. The filters and
 * the servlet are registered in every case, and their on/off switches in CasProperties only choose
 * the URL mapping. A switch that is on maps to every path (or /logout for the servlet); a switch
 * that is off maps to the single path /meiyourenheyigelujin. A switch counts as on only for the
 * string "true" in any letter case, so null, empty or other values turn that piece off. Each bean
 * method takes SpringContext as a parameter, so Spring creates that bean before building these
 * registrations.
 */
package com.evmeren.cas.sso.config;

import com.evmeren.cas.client.session.SingleSignOutHttpSessionListener;
import com.evmeren.cas.sso.AppSecurityFilter;
import com.evmeren.cas.sso.OSPAuthenticationFilter;
import com.evmeren.cas.sso.OSPCas20ProxyReceivingTicketValidationFilter;
import com.evmeren.cas.sso.OSPSingleSignOutFilter;
import com.evmeren.cas.sso.OSPSingleSignOutServlet;
import com.evmeren.cas.sso.ParameterFilter;
import com.evmeren.cas.sso.SecurityFilter;
import com.evmeren.cas.sso.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CasConfig {


    /**
     * This bean is created only when cas.CAS_ENABLE is "true". Without it no session listener is
     * registered at all, unlike the filters below, which stay registered with a narrowed mapping.
     */
    @Bean
    @ConditionalOnProperty(prefix = "cas", name = "CAS_ENABLE", havingValue = "true")
    public ServletListenerRegistrationBean listenerRegist(CasProperties casProperties, SpringContext springContext) {

        ServletListenerRegistrationBean srb = new ServletListenerRegistrationBean();
        // The bound value is checked again, ignoring case. Any value other than "true" registers
        // the empty listener defined below instead of the single sign-out one.
        if ("true".equalsIgnoreCase(casProperties.getCAS_ENABLE())) {
            srb.setListener(new SingleSignOutHttpSessionListener());
        } else {
            srb.setListener(new NoOpHttpSessionListener());
        }
        System.out.println("listener");
        return srb;
    }

    /**
     * This listener's callbacks do nothing, so the registration bean always has a listener set. It
     * is an inner, non-static class, so each instance holds a reference to the enclosing
     * configuration object.
     */
    public class NoOpHttpSessionListener implements HttpSessionListener {
        @Override
        public void sessionCreated(HttpSessionEvent se) {
        }

        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
        }
    }

    @Bean
    public FilterRegistrationBean singleSignOutFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();

        registrationBean.setFilter(new OSPSingleSignOutFilter());
        // Spring applies lower order values first. Order 1 makes the sign-out filter run before
        // the authentication (2), ticket validation (3), parameter (4), security (5) and app
        // security (6) filters.
        registrationBean.setOrder(1);
        List<String> urlPatterns = new ArrayList<String>();
        if ("true".equalsIgnoreCase(casProperties.getCAS_ENABLE())) {
            urlPatterns.add("/*");
        } else {
            // With CAS off, the filter is mapped only to this one path, so requests to any other
            // path never reach it.
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean authenticationFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();

        registrationBean.setFilter(new OSPAuthenticationFilter());
        // These two values are handed to the filter as its init parameters; what they change is
        // decided inside OSPAuthenticationFilter.
        Map<String, String> initParameters = new HashMap<>();
        initParameters.put("useSession", "true");
        initParameters.put("redirectAfterValidation", "true");
        registrationBean.setInitParameters(initParameters);
        registrationBean.setOrder(2);
        List<String> urlPatterns = new ArrayList<String>();
        if ("true".equalsIgnoreCase(casProperties.getCAS_ENABLE())) {
            urlPatterns.add("/*");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean ValidationFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();

        registrationBean.setFilter(new OSPCas20ProxyReceivingTicketValidationFilter());
        Map<String, String> initParameters = new HashMap<>();
        // An empty map is set, so this registration gives the validation filter no init
        // parameters.
        registrationBean.setInitParameters(initParameters);
        registrationBean.setOrder(3);
        List<String> urlPatterns = new ArrayList<String>();
        if ("true".equalsIgnoreCase(casProperties.getCAS_ENABLE())) {
            urlPatterns.add("/*");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean ParameterFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();

        registrationBean.setFilter(new ParameterFilter());
        Map<String, String> initParameters = new HashMap<>();
        registrationBean.setInitParameters(initParameters);
        registrationBean.setOrder(4);
        List<String> urlPatterns = new ArrayList<String>();

        // This filter is controlled by PARAMETERFILTER_ENABLE rather than CAS_ENABLE, so it can be
        // active while CAS is off, and the reverse.
        if ("true".equalsIgnoreCase(casProperties.getPARAMETERFILTER_ENABLE())) {
            urlPatterns.add("/*");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean SecurityFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(new SecurityFilter());
        Map<String, String> initParameters = new HashMap<>();
        registrationBean.setInitParameters(initParameters);
        registrationBean.setOrder(5);
        List<String> urlPatterns = new ArrayList<String>();
        // SECURITYFILTER_ENABLE is a separate switch with the same rule: "true" in any case maps
        // the filter to every path.
        if ("true".equalsIgnoreCase(casProperties.getSECURITYFILTER_ENABLE())) {

            urlPatterns.add("/*");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean AppSecurityFilterRegistrationBean(CasProperties casProperties, SpringContext springContext) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(new AppSecurityFilter());
        Map<String, String> initParameters = new HashMap<>();
        registrationBean.setInitParameters(initParameters);
        registrationBean.setOrder(6);
        List<String> urlPatterns = new ArrayList<String>();
        // The mapping depends only on APP_SECURITYFILTER_ENABLE from CasProperties. The static
        // flag Util.appSecurityFilterEnable, which AppSecurityFilterCondition reads, is not
        // consulted here.
        if ("true".equalsIgnoreCase(casProperties.getAPP_SECURITYFILTER_ENABLE())) {

            urlPatterns.add("/*");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlPatterns(urlPatterns);
        return registrationBean;
    }

    @Bean
    public ServletRegistrationBean casHttpServletRequestWrapperFilter(CasProperties casProperties, SpringContext springContext) {
        ServletRegistrationBean registrationBean = new ServletRegistrationBean();
        registrationBean.setServlet(new OSPSingleSignOutServlet());
        registrationBean.setOrder(1);
        List<String> urlPatterns = new ArrayList<String>();
        if ("true".equalsIgnoreCase(casProperties.getCAS_ENABLE())) {
            // With CAS on, the sign-out servlet answers exactly /logout. With CAS off, it gets the
            // same single fallback path as the filters.
            urlPatterns.add("/logout");
        } else {
            urlPatterns.add("/meiyourenheyigelujin");
        }
        registrationBean.setUrlMappings(urlPatterns);
        return registrationBean;
    }

    @Bean
    public TomcatContextCustomizer sameSiteCookiesConfig(CasProperties casProperties) {
        // The lambda body reads COOKIE_SAMESITE each time Tomcat applies the customizer to a
        // context, not when this bean method runs.
        return context -> {
            String cookieSameSite = casProperties.getCOOKIE_SAMESITE();
            // Null keeps Tomcat's default cookie processor. Matching ignores case, so "lax"
            // selects LAX. Any other value, such as "off", also keeps the default, and the
            // processor built below is dropped.
            if (cookieSameSite != null) {
                final Rfc6265CookieProcessor cookieProcessor = new Rfc6265CookieProcessor();
                if ("NONE".equalsIgnoreCase(cookieSameSite)) {
                    cookieProcessor.setSameSiteCookies(SameSiteCookies.NONE.getValue());
                    context.setCookieProcessor(cookieProcessor);
                } else if ("LAX".equalsIgnoreCase(cookieSameSite)) {
                    cookieProcessor.setSameSiteCookies(SameSiteCookies.LAX.getValue());
                    context.setCookieProcessor(cookieProcessor);
                } else if ("Strict".equalsIgnoreCase(cookieSameSite)) {
                    cookieProcessor.setSameSiteCookies(SameSiteCookies.STRICT.getValue());
                    context.setCookieProcessor(cookieProcessor);
                }
            }
        };

    }
}
