package io.taltenor.ziti.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives the clients, which are built with new rather than by Spring, the named beans they need
 * (retry templates, the request factory). Registered through auto-configuration, so it holds the
 * running application's context.
 */
public class BeanUtility implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBeanByName(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }
}
