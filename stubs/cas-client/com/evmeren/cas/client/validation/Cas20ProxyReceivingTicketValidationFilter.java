/*
 * Stand-in for the CAS client's CAS 2.0 ticket validation filter: validates ?ticket= at the CAS
 * server and keeps the assertion in the session, through org.jasig.cas.client's filter of that name.
 */
package com.evmeren.cas.client.validation;

import com.evmeren.cas.client.DelegatingCasFilter;

public class Cas20ProxyReceivingTicketValidationFilter extends DelegatingCasFilter {

    public Cas20ProxyReceivingTicketValidationFilter() {
        super(new org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter());
    }
}
