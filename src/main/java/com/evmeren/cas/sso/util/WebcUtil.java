/*
 * Returns the X-Real-IP header verbatim when it is present, otherwise the socket's remote address.
 */
package com.evmeren.cas.sso.util;

import javax.servlet.http.HttpServletRequest;

public class WebcUtil {

    /**
     * 获取客户端IP，优先取X-Real-IP头
     */
    public static String getIpAddr(HttpServletRequest request) {
        if (request.getHeader("X-Real-IP") != null) {
            return request.getHeader("X-Real-IP");
        }
        return request.getRemoteAddr();
    }
}
