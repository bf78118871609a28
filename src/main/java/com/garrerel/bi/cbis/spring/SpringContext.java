package com.garrerel.bi.cbis.spring;

import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Spring context of the ETL : its components and the DAOs they use, which
 * read the connection settings of the monitoring databases from the context.
 */
public final class SpringContext {

	private static AnnotationConfigApplicationContext context = null;

	private SpringContext() {
	}

	/**
	 * Build the context.
	 * 
	 * @param properties connection settings of the monitoring databases.
	 */
	public static synchronized void initialiseBeanFactory(final Properties properties) {
		final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.getEnvironment().getPropertySources()
				.addFirst(new PropertiesPropertySource("databases", properties));
		ctx.scan("com.garrerel.cbis.etl", "com.centreon.api.hibernate.dao");
		ctx.refresh();
		context = ctx;
	}

	public static synchronized BeanFactory getBeanFactory() {
		return context;
	}
}
