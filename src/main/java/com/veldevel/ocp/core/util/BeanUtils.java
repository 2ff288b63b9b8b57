package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands out Spring beans to code that is not itself a bean.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    /**
     * Set when Spring creates this bean; getBean called before that throws NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Spring throws when no bean, or more than one bean, has this type.
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
