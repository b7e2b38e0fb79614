/*
 * Holds an answer from the permission interface: a success flag, a hint text and an untyped value,
 * all exposed only through getters.
 */
package com.evmeren.cas.sso.util;

/**
 * 权限接口返回的结果：successful 是否成功，resultHint 提示信息，resultValue 结果值
 */
public class WrappedResult {

    private boolean successful;
    private String resultHint;
    private Object resultValue;

    public boolean isSuccessful() {
        return successful;
    }

    public String getResultHint() {
        return resultHint;
    }

    public Object getResultValue() {
        return resultValue;
    }
}
