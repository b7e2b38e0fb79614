/*
 * Stand-in for the CAS client's session listener: forgets the ticket of an ended session, through
 * org.jasig.cas.client's SingleSignOutHttpSessionListener.
 */
package com.evmeren.cas.client.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SingleSignOutHttpSessionListener implements HttpSessionListener {

    private final HttpSessionListener delegate = new org.jasig.cas.client.session.SingleSignOutHttpSessionListener();

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        delegate.sessionCreated(event);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        delegate.sessionDestroyed(event);
    }
}
