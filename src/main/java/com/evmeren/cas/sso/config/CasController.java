/*
 * Serves /casController/transfer, which sends the browser to the transferRefer request parameter
 * by writing a small HTML page whose script sets location.href. When the HOST setting is
 * non-empty, the target must be an http or https URL whose host part matches a whole entry of that
 * setting. After that, "SQB" becomes "&" and schemes other than http or https are refused. Chinese
 * characters, spaces, backslashes, quotes and '<' are then percent-encoded before the URL goes
 * into the script. Refusals go through httpResponseFailed as a 403 with the message HTML-escaped.
 */
package com.evmeren.cas.sso.config;

import com.evmeren.cas.sso.ParameterFilter;
import com.evmeren.cas.sso.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequestMapping("/casController")
public class CasController {
    /**
     * Log entries go under the ParameterFilter logger name, not this controller's.
     */
    private final Log logger = LogFactory.getLog(ParameterFilter.class);

    @RequestMapping("/transfer")
    public void transfer(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("utf-8");
        PrintWriter writer = response.getWriter();
        StringBuffer buffer = new StringBuffer();
        // A missing parameter gets a plain text message and keeps the default status, not the 403
        // used for refusals.
        if (request.getParameter("transferRefer") == null) {
            System.out.println("transferRefer is null!");
            writer.println("transferRefer is null!");
        } else {
            String transferRefer = request.getParameter("transferRefer");
            //只允许跳转到本域名的地址
            String hosts = Util.getPropertyConfig("HOST");
            // An empty or absent HOST setting skips the host check completely, leaving only the
            // scheme check below.
            if (!StringUtils.isEmpty(hosts)) {
                String[] schemeAndRest = transferRefer.split("://");
                String referHost = "";
                if (schemeAndRest.length > 1 && ("http".equalsIgnoreCase(schemeAndRest[0]) || "https".equalsIgnoreCase(schemeAndRest[0]))) {
                    String[] pathParts = schemeAndRest[1].split("/");
                    referHost = pathParts.length > 0 ? pathParts[0] : "";
                }
                if(!isConfiguredHost(hosts, referHost)){
                    httpResponseFailed(request, response, "Unknown transferRefer: " + transferRefer);
                    return;
                }
            }

            transferRefer = transferRefer.replaceAll("SQB", "&");
            if (!isHttpOrRelative(transferRefer)) {
                httpResponseFailed(request, response, "Unknown transferRefer: " + transferRefer);
                return;
            }
            // percent-encode characters that could break out of the script string
            buffer.append("<html><head><script>location.href =\"")
                    .append(urlEncodeChinese(transferRefer).replace("\\", "%5C").replace("\"", "%22").replace("<", "%3C"))
                    .append("\"</script></head></html>");
            System.out.println("transferRefer is: " + buffer.toString());
            writer.println(buffer.toString());
            response.setHeader("Content-Type", "text/html;charset=utf-8");
        }
    }

    /**
     * Logs the message together with the request URI, then answers 403 with the message
     * HTML-escaped, so request text is not echoed as markup. Errors while writing are only
     * printed, and the callers simply return afterwards.
     */
    private void httpResponseFailed(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String msg) {
        try {
            logger.error(msg + httpRequest.getRequestURI());
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            httpResponse.setContentType("text/html;charset=utf-8");
            httpResponse.setCharacterEncoding("utf-8");
            httpResponse.getWriter().write(HtmlUtils.htmlEscape(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Looks for host as a whole token inside the configured string: an occurrence counts only if
     * the characters on both sides are non-host characters or string ends. Example: with hosts
     * "a.com,b.com", host "b.com" matches at index 6, with ',' before it and the end after it.
     * Host "com" is found at 2 and then at 8, but '.' precedes it both times, so it fails.
     */
    private boolean isConfiguredHost(String hosts, String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        int from = hosts.indexOf(host);
        while (from >= 0) {
            int end = from + host.length();
            if ((from == 0 || !isHostChar(hosts.charAt(from - 1)))
                    && (end == hosts.length() || !isHostChar(hosts.charAt(end)))) {
                return true;
            }
            // Restarting the search at from + 1 lets overlapping occurrences be tried too.
            from = hosts.indexOf(host, from + 1);
        }
        return false;
    }

    /**
     * Letters, digits, '.', '-' and '_' count as part of a host name. Any other character, such as
     * ',' or ':', ends a token.
     */
    private static boolean isHostChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
    }

    /**
     * A URL with no colon is treated as relative and accepted. So is one where '/', '?' or '#'
     * appears before the first colon. Otherwise the trimmed text before the colon must be http or
     * https. Example: "javascript:go()" has scheme "javascript" and is refused, while "/a?t=1:2"
     * is accepted because '/' at index 0 comes before the colon.
     */
    private static boolean isHttpOrRelative(String url) {
        int colon = url.indexOf(':');
        if (colon < 0) {
            return true;
        }
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c);
            if (i >= 0 && i < colon) {
                return true;
            }
        }
        String scheme = url.substring(0, colon).trim();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * url中文字符时，转码
     */
    public String urlEncodeChinese(String url) {
        // Each match is one character in the range U+4E00 to U+9FA5, and every copy of it is
        // replaced by its UTF-8 percent form, so "中" becomes "%E4%B8%AD". Spaces become %20 at the
        // end even if the encoding step threw.
        try {
            Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher m = p.matcher(url);
            String tmp = "";
            while (m.find()) {
                tmp = m.group();
                url = url.replaceAll(tmp, URLEncoder.encode(tmp, "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return url.replace(" ", "%20");
    }
}
