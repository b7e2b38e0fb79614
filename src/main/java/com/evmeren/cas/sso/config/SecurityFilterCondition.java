/*
 * Spring condition that matches only while the static flag Util.securityFilterEnable is true, read
 * at the moment Spring evaluates the condition.
 */
package com.evmeren.cas.sso.config;

import com.evmeren.cas.sso.util.Util;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class SecurityFilterCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return Util.securityFilterEnable;
    }
}
