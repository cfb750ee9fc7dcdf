/*
 * Spring calls setApplicationContext when it creates this component and the context is stored in a
 * static field, so static code can look beans up by name. getBean works only after that; until
 * then the field is null.
 */
package com.melnelor.bdf.util.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文, 供非 Spring 管理的对象按名称取得 bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}
}
