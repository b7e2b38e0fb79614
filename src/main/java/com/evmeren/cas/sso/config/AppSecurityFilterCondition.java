/*
 * Spring condition that matches only while the static flag Util.appSecurityFilterEnable is true,
 * so the flag's value at the moment Spring evaluates it decides.
 */
package com.evmeren.cas.sso.config;

import com.evmeren.cas.sso.util.Util;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AppSecurityFilterCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return Util.appSecurityFilterEnable;
    }
}
