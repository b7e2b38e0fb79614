/*
 * Stand-in for the CAS client's single sign-out filter: records the session of each ticket and ends
 * it on the CAS server's logoutRequest, through org.jasig.cas.client's SingleSignOutFilter.
 */
package com.evmeren.cas.client.session;

import com.evmeren.cas.client.DelegatingCasFilter;

public class SingleSignOutFilter extends DelegatingCasFilter {

    public SingleSignOutFilter() {
        super(new org.jasig.cas.client.session.SingleSignOutFilter());
    }
}
