/*
 * Loads CAS client settings from the CasProperties bean into static fields on the first property
 * lookup. It then answers configuration queries and decides, for each request path, whether SSO
 * filtering is skipped. getPropertyFromInitParams runs init once under a lock. init fills the
 * include and exclude Ant patterns, the resource-suffix regex and the public feature flags that
 * isExcludePage and other code read. findMatchingCasServerUrlPrefix picks one of several
 * space-separated server prefixes by comparing the first two IPv4 octets of the Host header.
 */
package com.evmeren.cas.sso.util;

import com.evmeren.cas.sso.config.CasProperties;

import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class Util {
    /**
     * Static and shared by every method here; it stays null until initCasProperty runs, so lookups
     * depend on init having run first.
     */
    private static Properties config; // CasProperties中的全部配置内容
    // 排除不需要过滤的URL路径
    private static String[] excludePages;
    // 要进行过滤的URL信息
    private static String[] includePages;
    // 排除部分资源
    private static String excludeResTypes = ".*([.]ico|[.]js|[.]css|[.]png|[.]gif|[.]jpg|[.]ttf|[.]woff|[.]woff2|[.]swf|[.]map|[.]dwr)";
    // 路径匹配
    private static PathMatcher pathMatcher = new AntPathMatcher();

    // cas-client是否开启，默认是开启
    public static boolean casEnable = true;

    /**
     * 参数过滤器开启决定是否开启默认关闭
     */
    public static boolean parameterFilterEnable = false;
    /***
     * 后台服务、项目 白名单，安全过滤器开启决定是否开启默认关闭
     */
    public static boolean securityFilterEnable = false;

    /**
     * app服务的白名单，安全过滤器开启决定是否开启默认关闭
     */
    public static boolean appSecurityFilterEnable = false;

    // 延迟初始化所用的锁及标志
    public static Object object = new Object();
    /**
     * Volatile so that the unlocked first check in getPropertyFromInitParams sees the value
     * written inside the synchronized block.
     */
    public static volatile boolean initFlag = false;

    public static void init() {
        initCasProperty();
        // 判断是否需要排除不进行SSO认证过滤的URL（即被Ignore的URL）
        if (config != null) {
            // Each call returns null when its key is unset or blank, and isExcludePage treats null
            // as "no patterns".
            excludePages = initBlackAndWhiteURL("OSP_SSO_EXCLUDEPAGES");
            includePages = initBlackAndWhiteURL("OSP_SSO_INCLUDEPAGES");
            // 处理各种资源访问的后缀名,主要是用于限定URL路由,这里不进行ATA认证
            String excludeRes = config.getProperty("OSP_SSO_EXCLUDE_RESOURCE_TYPE");
            if (!isEmpty(excludeRes)) {
                // For example, "png, svg" becomes ".*([.]png|[.]svg)". Each suffix is trimmed and
                // prefixed with a literal dot, and the result replaces the built-in suffix list
                // rather than adding to it.
                String[] suffixes = excludeRes.split(",");
                if (suffixes.length > 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(".*(");
                    for (String str : suffixes) {
                        buffer.append("[.]").append(str.trim()).append("|");
                    }
                    // Removes the trailing "|" that the loop appends after the last suffix.
                    buffer.deleteCharAt(buffer.length() - 1);
                    buffer.append(")");
                    excludeResTypes = buffer.toString();
                }
            }
        }

        /***
         * 决定cas-client是否开启
         */
        if (config.getProperty("CAS_ENABLE") != null) {
            // Any value other than a case-insensitive "true" disables the client. When the key is
            // absent, the default true is kept.
            if (!"true".equalsIgnoreCase(config.getProperty("CAS_ENABLE"))) {
                casEnable = false;
            }
        }

        /***
         * 决定参数过滤是否开启
         */
        if (config.getProperty("PARAMETERFILTER_ENABLE") != null) {
            if ("true".equalsIgnoreCase(config.getProperty("PARAMETERFILTER_ENABLE"))) {
                parameterFilterEnable = true;
            }
        }
        /***
         * app白名单安全过滤器是否开启
         */
        if (config.getProperty("APP_SECURITYFILTER_ENABLE") != null) {
            if ("true".equalsIgnoreCase(config.getProperty("APP_SECURITYFILTER_ENABLE"))) {
                // This depends on the CAS_ENABLE block above having already run; moving it after
                // this point would let the filter switch on while CAS is disabled.
                if (casEnable) {//只有SSO开启才生效
                    appSecurityFilterEnable = true;
                }
            }
        }
        /***
         * 决定项目白名单安全过滤是否开启
         */
        if (config.getProperty("SECURITYFILTER_ENABLE") != null) {
            if ("true".equalsIgnoreCase(config.getProperty("SECURITYFILTER_ENABLE"))) {
                if (casEnable) {//只有SSO开启才生效
                    securityFilterEnable = true;
                }
            }
        }
    }

    /**
     * 处理过滤URL
     *
     * @param str 配置项名称
     * @return 处理后的URL匹配模式数组，未配置时为null
     */
    private static String[] initBlackAndWhiteURL(String str) {
        String[] urlArray = null;
        String pageURL = config.getProperty(str);
        // The list is comma-separated and the entries are not trimmed, so spaces around commas
        // stay part of each pattern.
        if (!isEmpty(pageURL)) {
            urlArray = pageURL.split(",");
        }
        // 根据要求进行排除的标识对要处理的URL关联的内容进行兼容支持
        if (urlArray != null && urlArray.length > 0) {
            // 兼容有前缀/xxx和/xxx两种情况
            for (int i = 0; i <= urlArray.length - 1; i++) {
                // 防止出现///的情况
                if (urlArray[i].matches("^.*(/){2,}.*$")) {
                    // Collapses runs of slashes, so "/api//user" becomes "/api/user" before the
                    // prefix is added.
                    urlArray[i] = urlArray[i].replaceAll("/{2,}", "/");
                }
                if (!(urlArray[i].startsWith("http") || urlArray[i].startsWith("HTTP"))) {
                    if (urlArray[i].startsWith("/")) {
                        urlArray[i] = "**" + urlArray[i];
                    } else {
                        urlArray[i] = "**/" + urlArray[i];
                    }
                }
            }
            return urlArray;
        }
        return urlArray;
    }

    /**
     * Fetches the CasProperties bean through SpringContext and keeps its Properties object as the
     * shared config.
     */
    private static synchronized void initCasProperty() {
        CasProperties casProperties = SpringContext.getBean(CasProperties.class);
        config = casProperties.getProperties();
    }

    /**
     * 获取指定配置项的值
     *
     * @param propertyName 配置项名称
     * @return 配置项的值，不存在时返回null
     */
    public static String getPropertyConfig(String propertyName) {
        if (config.containsKey(propertyName)) {
            return config.getProperty(propertyName);
        }
        return null;
    }

    public static String getPropertyFromInitParams(String propertyName) {
        // Double-checked locking. Only the first caller runs init, and later calls skip the lock
        // once initFlag is true. If init throws, the flag stays false and the next call tries
        // again.
        if (!initFlag) {
            synchronized (object) {
                if (!initFlag) {
                    init();
                    initFlag = true;
                }
            }
        }

        // The OSP_SSO_-prefixed key wins whenever it holds a non-blank value. The branches below
        // are fallbacks.
        String value = config.getProperty("OSP_SSO_" + propertyName);
        if (!isEmpty(value)) {
            return value;
        }
        // Builds the login URL from the prefix: a value ending in "/cas" gives "/cas/login", and
        // one ending in "/cas/" gives "/cas/login" without a doubled slash.
        if ("casServerLoginUrl".equalsIgnoreCase(propertyName)) {
            // 这里获取的是一个OSP里面的URL结尾可能是/,也可能是没有带/
            value = config.getProperty("OSP_SSO_casServerUrlPrefix");
            if (!isEmpty(value)) {
                if (value.endsWith("/")) { // 如果这里是结尾是/,则直接拼接即可
                    return value + "login";
                } else { // 反之则,认为结尾是没有/,则拼接时需要补充/
                    return value + "/" + "login";
                }
            }
            return value;
        } else if ("SSO_SUCCESS_URL".equalsIgnoreCase(propertyName)) {
            return config.getProperty("SSO_SUCCESS_URL");
        } else if ("ZUUL_SERVICE_NAME".equalsIgnoreCase(propertyName)) {
            return config.getProperty("ZUUL_SERVICE_NAME");
        } else {// 默认兼容
            return config.getProperty(propertyName);
        }
    }

    /**
     * 判断指定的URL是否跳过SSO认证过滤
     *
     * @param urlPath 请求路径
     * @return true:排除不进行SSO认证过滤的URL
     */
    public static boolean isExcludePage(String urlPath) {
        try {
            if (!isEmpty(excludeResTypes)) {
                // Static-resource paths are always skipped first, so a path ending in ".css" is
                // excluded even if it matches an include pattern.
                boolean ret = Pattern.compile(excludeResTypes, Pattern.CASE_INSENSITIVE).matcher(urlPath).matches();
                if (ret) {
                    return true;
                }
            }

            // Include patterns take priority over exclude patterns. A path that matches both is
            // filtered.
            if (includePages != null && includePages.length > 0) {
                for (int i = 0; i <= includePages.length - 1; i++) {
                    if (pathMatcher.match(includePages[i], urlPath)) {
                        return false;
                    }
                }
            }

            // The result is true only for a path that matches an exclude pattern. Any other path
            // is filtered, and so is any path when an exception occurs.
            if (excludePages != null && excludePages.length > 0) {
                for (int i = 0; i <= excludePages.length - 1; i++) {
                    if (pathMatcher.match(excludePages[i], urlPath)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * 判断是否为空
     *
     * @param value 待判断的字符串
     * @return null或仅含空白时返回true
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty, so a blank property is treated like a missing
        // one.
        return value == null || value.trim().equals("");
    }

    /**
     * An optional sign followed by zero or more digits. "+12" and "-3" match, and so do "" and a
     * lone "-".
     */
    public static Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");

    /**
     * 判断字符串是否为整型
     *
     * @param str 待判断的字符串
     * @return 是整型时返回true
     */
    public static boolean isInteger(String str) {
        return pattern.matcher(str).matches();
    }


    /**
     * 根据访问的IP地址判断该访问请求最终重定向到目的IP地址的认证地址
     * 目前仅比较IP地址的前两段
     *
     * @param request 当前请求
     * @return 返回访问地址最接近的认证请求地址
     */
    public static String findMatchingCasServerUrlPrefix(HttpServletRequest request) {
        String casServerUrlPrefix = Util.getPropertyFromInitParams("casServerUrlPrefix");
        String[] serverNames = casServerUrlPrefix.split(" ");
        // A single prefix, or one with no spaces, is returned unchanged regardless of the request.
        if (serverNames == null || serverNames.length == 0 || serverNames.length == 1) {
            return casServerUrlPrefix;
        } else {
            String host = request.getHeader("Host");
            if (host == null) {
                return casServerUrlPrefix;
            }
            String[] hostSegments = host.split("\\.");
            if (hostSegments.length != 4 || !isInteger(hostSegments[0])) {
                return serverNames[0];
            } else {
                for (String server : serverNames) {
                    String[] serverParts = server.split("//");
                    if (serverParts.length == 2) {
                        String[] serverHostParts = serverParts[1].split("\\.");
                        if (serverHostParts.length == 4) {
                            if (hostSegments[0].equals(serverHostParts[0]) && hostSegments[1].equals(serverHostParts[1])) {
                                return server;
                            }
                        }
                    }
                }
                return serverNames[0];
            }
        }
    }

    public static void main(String[] args) {
        // Checks whether a string contains quotes, tag fragments, comment markers or the listed
        // SQL keywords. The sample "<html" matches through the "<word" alternative, so this prints
        // true.
        String reg = ".*('|(<[\\w]+)|([\\w]+>)|(<[\\w]+>)|(</)|(/>)|(--)|(/[*])|([*]/)|((\\+|\\b)(select|update|and|or|delete|union|insert|trancate|drop|execute)(\\+|\\b))).*";
        String urlPath = "<html";
        boolean ret = Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(urlPath).matches();
        System.out.println(ret);
    }
}
