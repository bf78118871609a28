/*
 * Runs one synchronization pass on the calling thread. It gets a fresh prototype loader, runs it,
 * hands the loader's live maps and lists to a fresh injector, and then runs the injector. Because
 * the loader catches its own exceptions, the injector still runs after a failed load, using
 * whatever data was loaded.
 */
package com.garrerel.cbis.etl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpdateResourcesAclRunnable implements Runnable {

	private static final Logger	logger	= LogManager.getLogger(UpdateResourcesAclRunnable.class);
	@Autowired
	BeanFactory beanFactory;

	@Override
	public void run() {
		logger.debug("[ETL] Starting resources and ACL synchronization");
		final ResourceLoaderRunnable loader = this.beanFactory.getBean(ResourceLoaderRunnable.class);
		loader.run();

		final ResourceInjectorRunnable injector = this.beanFactory.getBean(ResourceInjectorRunnable.class);
		injector.setData(
				loader.getAclGroups(), 
				loader.getHosts(), 
				loader.getHostGroups(),
				loader.getHostCategories(), 
				loader.getServiceCategories(), 
				loader.getUsers(),
				loader.getCentreonServiceAcls(), 
				loader.getCentreonHostAcls());
		logger.debug("[ETL] Inserting data");
		injector.run();
		logger.debug("[ETL] Inserted data");
	}
}
