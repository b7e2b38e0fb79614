/*
 * Stand-in for the CAS client's authentication filter: redirects a request without a CAS login to
 * the CAS server's login page, through org.jasig.cas.client's AuthenticationFilter.
 */
package com.evmeren.cas.client.authentication;

import com.evmeren.cas.client.DelegatingCasFilter;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class AuthenticationFilter extends DelegatingCasFilter {

    private final org.jasig.cas.client.authentication.AuthenticationFilter delegate;

    public AuthenticationFilter() {
        this(new org.jasig.cas.client.authentication.AuthenticationFilter());
    }

    private AuthenticationFilter(org.jasig.cas.client.authentication.AuthenticationFilter delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        init();
    }

    /**
     * Checks the settings read by init(FilterConfig).
     */
    public void init() {
        delegate.init();
    }

    public void setCasServerLoginUrl(String casServerLoginUrl) {
        delegate.setCasServerLoginUrl(casServerLoginUrl);
    }
}
