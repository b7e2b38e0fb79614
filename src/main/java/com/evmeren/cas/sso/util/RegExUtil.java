/*
 * Checks request content against regular expressions taken from the Util config. A check whose
 * pattern or list is absent or empty never reports a match. Each method is static and recompiles
 * its pattern on every call, so a config change takes effect on the next check.
 */
package com.evmeren.cas.sso.util;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 按配置的正则检查请求内容，未配置的检查项不做检查
 */
public class RegExUtil {

    /**
     * @return true:整串匹配SENSITIVE_WORD_REG（忽略大小写）
     */
    public static boolean objectContainSpecialChar(Object value) {
        // matches() needs the whole string to match, so a pattern meant to find a word anywhere
        // must be wrapped in .*; the test pattern ".*(...).*" does that. For example, "drop table"
        // matches its \b(drop)\b branch.
        String reg = Util.getPropertyConfig("SENSITIVE_WORD_REG");
        return value != null && !Util.isEmpty(reg)
            && Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(value.toString()).matches();
    }

    /**
     * @return true:任一参数名或参数值包含非法字符
     */
    public static boolean mapContainSpecialChar(Map<String, String[]> map) {
        // Stops at the first bad name or value. An empty map gives false. Names are checked as
        // well as values, so a clean value under a bad key is still refused.
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            if (objectContainSpecialChar(entry.getKey())) {
                return true;
            }
            for (String value : entry.getValue()) {
                if (objectContainSpecialChar(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true:URI整串匹配URL_WORD_REG（忽略大小写），或包含INVALID_PART_REQUEST_URI中以逗号分隔的任一部分
     */
    public static boolean isUrlInValid(String uri) {
        String reg = Util.getPropertyConfig("URL_WORD_REG");
        // The test pattern ".*(%3C|%3E|%27).*" looks for percent-encoded <, > and ' in the raw
        // URI. So "/hello/%3Cx" is refused here.
        if (!Util.isEmpty(reg) && Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(uri).matches()) {
            return true;
        }
        String parts = Util.getPropertyConfig("INVALID_PART_REQUEST_URI");
        if (!Util.isEmpty(parts)) {
            // Plain substring checks, not regexes, on each comma-separated entry after trimming.
            // With "/WEB-INF,/META-INF", the URI "/hello/WEB-INF/x" contains "/WEB-INF" and is
            // refused.
            for (String part : parts.split(",")) {
                if (!Util.isEmpty(part) && uri.contains(part.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
