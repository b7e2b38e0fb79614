/*
 * Keeps the ApplicationContext in a static field when Spring creates this component. Code that
 * Spring does not build can then look up beans by type or by name.
 */
package com.evmeren.cas.sso.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供过滤器等非Spring管理的对象获取Bean
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        // Every getBean call depends on this having run first; before Spring creates the
        // component, the field is null.
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
