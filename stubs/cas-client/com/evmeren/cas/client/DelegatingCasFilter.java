/*
 * Stand-in for the CAS client that the OSP filters extend; that client is served by no registry.
 * It hands the work on to a filter of org.jasig.cas.client:cas-client-core and feeds that filter
 * every setting through getPropertyFromInitParams, so that the OSP overrides decide them.
 */
package com.evmeren.cas.client;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class DelegatingCasFilter implements Filter {

    private final Filter delegate;

    protected DelegatingCasFilter(Filter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        delegate.init(new FilterConfig() {
            @Override
            public String getFilterName() {
                return filterConfig.getFilterName();
            }

            @Override
            public ServletContext getServletContext() {
                return filterConfig.getServletContext();
            }

            @Override
            public String getInitParameter(String name) {
                return getPropertyFromInitParams(filterConfig, name, null);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return filterConfig.getInitParameterNames();
            }
        });
    }

    /**
     * The filter's init parameter, else the context's, else the default.
     */
    protected String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName, String defaultValue) {
        String value = filterConfig.getInitParameter(propertyName);
        if (value == null) {
            value = filterConfig.getServletContext().getInitParameter(propertyName);
        }
        return value == null ? defaultValue : value;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        delegate.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }
}
