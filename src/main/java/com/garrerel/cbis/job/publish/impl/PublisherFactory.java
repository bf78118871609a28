/*
 * Builds the publisher for a publication. createPublisher first merges the publication's stored
 * options from the mod_bi_publication_options table into the given properties. It then
 * instantiates the implementation matching the PublisherType, passing those same properties. The
 * factory is a lazily created singleton, and its connection pool is either injected through
 * setConnectionPool or falls back to ConnectionPool.INSTANCE on first use.
 */
package com.garrerel.cbis.job.publish.impl;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.publish.IPublisher;
import com.garrerel.cbis.job.publish.IPublisherFactory;
import com.garrerel.cbis.job.publish.PublisherType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The publisher factory.
 */
public class PublisherFactory implements IPublisherFactory {

    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(PublisherFactory.class);

    /**
     * Singleton = self instance.
     */
    protected static PublisherFactory instance = null;

    /**
     * The connection pool.
     */
    private ConnectionPool connectionPool;

    /**
     * Returns the singleton instance of PublisherFactory.
     * 
     * @return PublisherFactory
     */
    public static PublisherFactory getInstance() {
        // Created on the first call and returned unchanged afterwards.
        if (instance == null) {
            instance = new PublisherFactory();
        }
        return instance;
    }

    /**
     * Constructor of PublisherFactory. Singleton.
     */
    protected PublisherFactory() {
    }

    @Override
    public IPublisher createPublisher(PublisherType publisherType, Properties conf) {

        AbstractPublisher publisher = null;

        // Runs before construction so that constructors reading conf, such as PublisherMAIL's use
        // of job_name and task_id, already see the database options. A failed load is only logged,
        // and construction goes on.
        loadProperties(conf);
        switch (publisherType) {
        case FTP:
            publisher = new PublisherFTP(conf);
            break;
        case CP:
            publisher = new PublisherCP(conf);
            break;
        case SFTP:
            publisher = new PublisherSFTP(conf);
            break;
        case MAIL:
            publisher = new PublisherMAIL(conf);
            break;
        case CIFS:
            publisher = new PublisherCIFS(conf);
            break;
        case DROPBOX:
            publisher = new PublisherDropbox(conf);
            break;
        // A type without a case leaves publisher null, and null is returned.
        default:
            break;
        }
        return publisher;
    }

    @Override
    public boolean setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        // Always reports success; a null argument makes getConnectionPool fall back to the shared
        // instance.
        return true;
    }

    /**
     * Load all properties from the database.
     * 
     * @param conf
     *            The properties.
     */
    protected void loadProperties(Properties conf) {
        Connection conn = null;
        try {
            // Fetching properties from database
            conn = getConnectionPool().getCentreonConnection("centreon-db-server");
            String query = "SELECT `opt_key`, `opt_value` FROM `mod_bi_publication_options` WHERE publication_id = ?";
            PreparedStatement st = conn.prepareStatement(query);
            // The publication_id property must already be in conf, because it selects which rows
            // are loaded.
            st.setString(1, conf.getProperty("publication_id"));
            ResultSet res = st.executeQuery();

            // Loading properties
            while (res.next()) {
                // Rows overwrite same-named keys already in conf. A NULL value makes setProperty
                // throw NullPointerException, which the catch below handles, so loading stops and
                // the earlier rows are kept.
                conf.setProperty(res.getString("opt_key"), res.getString("opt_value"));
            }

            st.close();
            res.close();

        } catch (SQLException e) {
            // When something gets wrong during hydrate.
            logger.error("Error during properties load from db", e);
            return;
        } catch (Exception e) {
            // When something gets wrong during hydrate.
            logger.error("Error during properties load", e);
            return;
        } finally {
            // The connection is recycled on every path, including the early returns from the catch
            // blocks.
            getConnectionPool().recycleCentreonConnection(conn, "centreon-db-server");
        }
    }

    /**
     * Returns the connection pool.
     * 
     * @return The connection pool
     */
    private ConnectionPool getConnectionPool() {
        // Without an injected pool, the shared ConnectionPool.INSTANCE is used and kept for later
        // calls.
        if (connectionPool == null) {
            connectionPool = ConnectionPool.INSTANCE;
        }
        return connectionPool;
    }
}
