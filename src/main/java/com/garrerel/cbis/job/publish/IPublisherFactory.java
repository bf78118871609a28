/*
 * Builds a publisher of a given type from its Properties settings, and accepts a database
 * connection pool.
 */
package com.garrerel.cbis.job.publish;

import com.garrerel.cbis.db.ConnectionPool;

import java.util.Properties;

public interface IPublisherFactory {

	public IPublisher createPublisher(PublisherType publisherType, Properties conf);


	public boolean setConnectionPool(ConnectionPool connectionPool);
}
