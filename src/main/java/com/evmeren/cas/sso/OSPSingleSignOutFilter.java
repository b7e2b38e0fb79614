/*
 * A CAS single sign-out filter whose init parameters come first from Util. It falls back to the
 * filter config or the default only when Util has no value, and leaves all request handling to the
 * parent.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.client.session.SingleSignOutFilter;
import com.evmeren.cas.sso.util.Util;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 单点登录注销时注销本系统的拦截器
 */
public class OSPSingleSignOutFilter extends SingleSignOutFilter {

    @Override
    protected String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName, String defaultValue) {
        // For example, a property that Util leaves empty is looked up by the parent with
        // defaultValue as the fallback.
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
        super.doFilter(servletRequest, servletResponse, filterChain);
        
    }
}
