/*
 * Extends the CAS authentication filter with local settings, URL cleanup and a per-session
 * whitelist before handing off to CAS login. For normal requests it redirects away a ;jsessionid
 * suffix, passes excluded pages and whitelisted URIs, and turns a WT= parameter into a whitelist
 * entry followed by a redirect without that parameter. AJAX requests get only the exclusion check.
 * All remaining requests get a login URL matched to the request and go through the parent filter.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.client.authentication.AuthenticationFilter;
import com.evmeren.cas.sso.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 单点登录拦截器，到cas认证
 */
public class OSPAuthenticationFilter extends AuthenticationFilter {
    /**
     * 是否已初始化。<br/> <b>功能：</b>避免重复进行初始化。<br/>
     */
    private boolean isInit = false;

    /**
     * 无参数方法<br/> <b>注意：</b>本方法会对变量isInit进行设定以避免重复进行初始化操作。<br/>
     */
    @Override
    public void init() {
        // The parent init runs once per instance, even if init is called again.
        if (!this.isInit) {
            super.init();

            // 标记已完成初始化
            this.isInit = true;

        }
    }

    @Override
    protected String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName, String defaultValue) {
        // Util's value wins; the filter config or defaultValue is consulted only when it is empty.
        String value = Util.getPropertyFromInitParams(propertyName);
        //以 getPropertyFromInitParams(propertyName) 读不到为准
        if (Util.isEmpty(value)) {
            value = super.getPropertyFromInitParams(filterConfig, propertyName, defaultValue);
        }
        return value;
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
        throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        final String requestedWith = request.getHeader("X-Requested-With");
        // Requests without the XMLHttpRequest header take the full path with redirects and the
        // whitelist.
        if (!"XMLHttpRequest".equalsIgnoreCase(requestedWith)) {
            String queryStr = request.getQueryString();
            String url = request.getRequestURL().toString();
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }

            //若requestUrl带有jsessionid，则重定向到不带jsessionid的requestUrl上
            int jsessionidIndex = url.indexOf(";jsessionid=");
            // For example, /app/page;jsessionid=ABC with query a=1 redirects to /app/page?a=1.
            if (jsessionidIndex > 0) {
                url = url.substring(0, jsessionidIndex);
                if (!Util.isEmpty(queryStr)) {
                    response.sendRedirect(url + "?" + queryStr);
                } else {
                    response.sendRedirect(url);
                }
                return;
            }

            if (Util.isExcludePage(url)) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            HttpSession session = request.getSession(false);

            // Entries are request URIs added by the WT= branch below within this same session.
            if (session != null && session.getAttribute("ssoWhiteURL") != null) {

                @SuppressWarnings("unchecked")
                final List<String> list = (List<String>) session.getAttribute("ssoWhiteURL");
                if (list.contains(request.getRequestURI())) {
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }
            }
            if (!Util.isEmpty(queryStr)) {
                // For a=1&WT=x the index is 4, and substring(0, 3) keeps a=1 without the '&'.
                // Anything after WT= is dropped too, and with WT= first the redirect carries no
                // query at all.
                int index = queryStr.lastIndexOf("WT=");
                if (index >= 0) {
                    // Creates a session if none exists, so the whitelist entry has somewhere to
                    // live.
                    session = request.getSession();
                    if (session.getAttribute("ssoWhiteURL") == null) {
                        List<String> whiteURL = new ArrayList<String>();
                        session.setAttribute("ssoWhiteURL", whiteURL);
                    }
                    ((List<String>) session.getAttribute("ssoWhiteURL")).add(request.getRequestURI());
                    //重定向时把WT=及后面的参数去掉
                    if (index == 0) {
                        response.sendRedirect(url);
                    } else {
                        response.sendRedirect(url + "?" + queryStr.substring(0, index - 1));
                    }
                    return;
                }
            }


            // Set on every request because the matching CAS prefix depends on the request; the
            // setter changes state on this filter instance.
            super.setCasServerLoginUrl(Util.findMatchingCasServerUrlPrefix(request) + "login");

            super.doFilter(servletRequest, servletResponse, filterChain);

        } else {
            // AJAX requests skip the jsessionid, whitelist and WT= handling.
            final String url = request.getRequestURL().toString();

            if (Util.isExcludePage(url)) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            super.setCasServerLoginUrl(Util.findMatchingCasServerUrlPrefix(request) + "login");


            super.doFilter(servletRequest, servletResponse, filterChain);

        }
    }
}
