/*
 * Chooses where the ticket-validation filter gets each of its settings. The address used for
 * server-to-server validation can differ from the login prefix. Each value is tried in order: the
 * Util config, then the inherited lookup with its default.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import com.evmeren.cas.sso.util.Util;

import javax.servlet.FilterConfig;

/**
 * 单点登录票据校验拦截器，到cas服务端校验ticket
 */
public class OSPCas20ProxyReceivingTicketValidationFilter extends Cas20ProxyReceivingTicketValidationFilter {

    @Override
    protected String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName, String defaultValue) {
        // For casServerUrlPrefix the lookup order is: casServerUrlPrefix_validate, then
        // casServerUrlPrefix, then the init params. In the tests the login prefix holds two
        // space-separated entries while the validate setting holds one, so validation always calls
        // that single server.
        String value = null;
        // 服务端之间校验ticket的地址，配置了OSP_SSO_casServerUrlPrefix_validate时优先使用
        if ("casServerUrlPrefix".equals(propertyName)) {
            value = Util.getPropertyFromInitParams("casServerUrlPrefix_validate");
        }
        if (Util.isEmpty(value)) {
            // Also the first lookup for every other setting, such as serverName, and the fallback
            // when the validate prefix is empty.
            value = Util.getPropertyFromInitParams(propertyName);
        }
        //以 getPropertyFromInitParams(propertyName) 读不到为准
        if (Util.isEmpty(value)) {
            value = super.getPropertyFromInitParams(filterConfig, propertyName, defaultValue);
        }
        return value;
    }
}
