/*
 * Copies ACL-related reference data, handed in through setData, into the CENTSTORAGE database by
 * emptying its tables first and then inserting row by row. init loads every SQL statement by key
 * from a classpath properties file, so it must have run before run() does any work. run truncates
 * the tables and then inserts ACL groups, users, hosts, host groups, host categories, service
 * categories and finally ACL rows into the REPORT database. When the etl.host.dedicated option is
 * true, it repeats the same steps against the ENGINE database, except the ACL rows. Each insert
 * method borrows one pooled connection, reuses its prepared statement for every row, and hands the
 * connection back in a finally block.
 */
package com.garrerel.cbis.etl;

import static com.garrerel.cbis.db.IProfile.DB_NAME.CENTSTORAGE;

import com.centreon.api.hibernate.model.centreonstorage.CentreonAcl;
import com.centreon.api.hibernate.model.centreonstorage.CentreonHostAcl;
import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.db.DBUtils;
import com.garrerel.cbis.db.IProfile.DB_TYPE;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.AclGroup;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.Host;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.HostCategory;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.HostGroup;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.ServiceCategory;
import com.garrerel.cbis.etl.ResourceLoaderRunnable.User;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance on each request, so the data given to
 * setData belongs to that one instance.
 */
@Component
@Scope("prototype")
class ResourceInjectorRunnable implements Runnable {

	/* Logger */
	private final static Logger logger = LogManager
			.getLogger(ResourceInjectorRunnable.class);

	private Map<Integer, ServiceCategory> serviceCategories;
	private Map<Integer, HostCategory> hostCategories;
	private Map<Integer, HostGroup> hostGroups;
	private Map<Integer, Host> hosts;
	private Map<Integer, AclGroup> aclGroups;
	private Map<Integer, User> users;
	/**
	 * Rows for the ACL table, read only by injectAcls, which run calls for REPORT alone.
	 */
	private Collection<CentreonAcl> centreonServiceAcls;
	private Collection<CentreonHostAcl> centreonHostAcls;

	/**
	 * SQL text keyed by query name, filled by init; it stays null until init runs.
	 */
	private Properties queryList;

	/**
	 * Constructor
	 */
	public ResourceInjectorRunnable() {
		// Empty maps let the map-based insert loops run and insert nothing until setData supplies
		// real data.
		serviceCategories = new HashMap<>();
		hostCategories = new HashMap<>();
		hostGroups = new HashMap<>();
		hosts = new HashMap<>();
		aclGroups = new HashMap<>();
		users = new HashMap<>();
		queryList = null;
	}

	@PostConstruct
	public void init() {
		try {
			// The Properties object is created before loading, so if loading fails queryList is
			// empty rather than null and each lookup returns null.
			queryList = new Properties();
			// getResourceAsStream yields null when the file is absent, and Properties.load then
			// throws, which lands in the catch below.
			try (InputStream in = this.getClass().getResourceAsStream("/sql_etl.properties")) {
				queryList.load(in);
			}
		} catch (Exception e) {
			// The failure is printed and not rethrown, so the bean is still created.
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			logger.debug("[ETL] Started injection of data");

			// Truncating first makes the inserts replace the previous contents instead of adding
			// to them.
			truncateTables(DB_TYPE.REPORT);
			// SQL failures during inserting are caught and logged inside each method, so the next
			// step still runs; only exceptions escaping a method end the sequence through the
			// catch below.
			injectAclGroups(DB_TYPE.REPORT);
			injectUsers(DB_TYPE.REPORT);
			injectHosts(DB_TYPE.REPORT);
			injectHostGroup(DB_TYPE.REPORT);
			injectHostCategory(DB_TYPE.REPORT);
			injectServiceCategory(DB_TYPE.REPORT);
			injectAcls(DB_TYPE.REPORT);

			/* check if ETL host is dedicated host */
			if (Boolean.parseBoolean(BIOption.INSTANCE.getProperty("etl.host.dedicated"))) {
				logger.debug("[ETL] --> Also insert data on monitoring server");
				
				// The ENGINE pass skips injectAcls, and truncateTables also leaves the ACL table
				// alone for this location.
				truncateTables(DB_TYPE.ENGINE);
				injectAclGroups(DB_TYPE.ENGINE);
				injectUsers(DB_TYPE.ENGINE);
				injectHosts(DB_TYPE.ENGINE);
				injectHostGroup(DB_TYPE.ENGINE);
				injectHostCategory(DB_TYPE.ENGINE);
				injectServiceCategory(DB_TYPE.ENGINE);
			}

			logger.debug("[ETL] Finished injection of data");
		} catch (Exception e) {
			// Any exception stops the remaining steps; it is logged, not rethrown, so run returns
			// normally.
			logger.error("[ETL] Error during injection of data", e);
		}
	}

	/**
	 * Set the data inserted in the different table
	 * 
	 * @param aclGroups
	 * @param hosts
	 * @param hostGroups
	 * @param hostCategories
	 * @param serviceCategories
	 * @param users
	 * @param centreonServiceAcls
	 * @param centreonHostAcls
	 */
	public void setData(Map<Integer, AclGroup> aclGroups,
			Map<Integer, Host> hosts, Map<Integer, HostGroup> hostGroups,
			Map<Integer, HostCategory> hostCategories,
			Map<Integer, ServiceCategory> serviceCategories,
			Map<Integer, User> users,
			Collection<CentreonAcl> centreonServiceAcls,
			Collection<CentreonHostAcl> centreonHostAcls) {
		// The caller's collections are stored as references, so later changes to them are seen by
		// the next run.
		this.aclGroups = aclGroups;
		this.hosts = hosts;
		this.hostGroups = hostGroups;
		this.hostCategories = hostCategories;
		this.serviceCategories = serviceCategories;
		this.users = users;
		this.centreonServiceAcls = centreonServiceAcls;
		this.centreonHostAcls = centreonHostAcls;
	}

	/**
	 * This method inject all the AclGroup datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectAclGroups(DB_TYPE location) throws SQLException {
		// Timing starts here, so the logged duration covers getting the connection, preparing the
		// statement and every insert.
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started AclGroups injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement st = null;
		try {
			// A single statement is reused; each iteration overwrites all three parameters before
			// executing.
			st = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup"));

			for (AclGroup group : aclGroups.values()) {
				st.setInt(1, group.getId());
				st.setString(2, group.getName());
				st.setString(3, group.getAlias());
				ConnectionPool.INSTANCE.executePreparedStatement(st);

				counter.incrementCount();
			}
		} catch (SQLException e) {
			logger.error("[ETL] Error during AclGroups injection", e);
		} finally {
			// st stays null when preparation failed, hence the guard before closing.
			if (st != null) {
				st.close();
			}
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}
		logger.debug("[ETL] Acl group injection duration : " + counter.getDuration()
				+ " ms | inserted line : " + counter.getCounter());
	}

	/**
	 * This method inject all the ACLs datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectAcls(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started ACLs injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement stAcls = null;
		try {

			stAcls = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_centreon_acls"));

			// Null entries are skipped and not counted; parameters are host id, service id, group
			// id in that order.
			for (CentreonAcl acl : centreonServiceAcls) {
				if (acl == null)
					continue;
				stAcls.setInt(1, acl.getId().getHostId());
				stAcls.setInt(2, acl.getId().getServiceId());
				stAcls.setInt(3, acl.getId().getGroupId());
				ConnectionPool.INSTANCE.executePreparedStatement(stAcls);

				counter.incrementCount();
			}

			/* host ACLs are inserted without a service id */
			for (CentreonHostAcl acl : centreonHostAcls) {
				if (acl == null)
					continue;

				stAcls.setInt(1, acl.getId().getHostId());
				// The service parameter is bound as SQL NULL; the host and group parameters match
				// the service-ACL rows.
				stAcls.setNull(2, Types.NULL);
				stAcls.setInt(3, acl.getId().getGroupId());
				ConnectionPool.INSTANCE.executePreparedStatement(stAcls);

				counter.incrementCount();
			}

		} catch (SQLException e) {
			logger.error("[ETL] Error during Centreon ACLs injection", e);
		} finally {
			if (stAcls != null)
				stAcls.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		// The count adds service and host ACL rows together, e.g. 5 service rows and 2 host rows
		// log 7.
		logger.debug("[ETL] Centreon ACLs injection duration : "
				+ counter.getDuration() + " ms | inserted line : "
				+ counter.getCounter());
	}

	/**
	 * This method inject all the HostCategories datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectHostCategory(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started Host categories injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement st = null;
		try {
			st = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup_hc_relations"));

			// One row is written per pair of category and ACL group, e.g. a category in groups 3
			// and 7 adds two rows and two to the count; a category with no groups adds nothing.
			for (HostCategory hostCategory : hostCategories.values()) {
				for (Integer aclGroup : hostCategory.getAclGroup()) {
					// For this and the other relation tables the ACL group id is the first
					// parameter, followed by the item's id, name and alias.
					st.setInt(1, aclGroup);
					st.setInt(2, hostCategory.getId());
					st.setString(3, hostCategory.getName());
					st.setString(4, hostCategory.getAlias());
					ConnectionPool.INSTANCE.executePreparedStatement(st);

					counter.incrementCount();
				}
			}
		} catch (SQLException e) {
			logger.error("[ETL] Error during Host Category injection", e);
		} finally {
			if (st != null)
				st.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		logger.debug("[ETL] Host categories injection duration : "
				+ counter.getDuration() + " ms | inserted line : "
				+ counter.getCounter());
	}

	/**
	 * This method inject all the HostGroup datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectHostGroup(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started HostGroups injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement st = null;
		try {
			st = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup_hg_relations"));

			// Same pairing as the categories: each host group yields one row per ACL group it
			// belongs to.
			for (HostGroup hostGroup : hostGroups.values()) {
				for (Integer aclGroup : hostGroup.getAclGroup()) {
					st.setInt(1, aclGroup);
					st.setInt(2, hostGroup.getId());
					st.setString(3, hostGroup.getName());
					st.setString(4, hostGroup.getAlias());
					ConnectionPool.INSTANCE.executePreparedStatement(st);

					counter.incrementCount();
				}
			}
		} catch (SQLException e) {
			logger.error("[ETL] Error during Host injection", e);
		} finally {
			if (st != null)
				st.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		logger.debug("[ETL] HostGroup injection duration : " + counter.getDuration()
				+ " ms | inserted line : " + counter.getCounter());
	}

	/**
	 * This method inject all the Hosts datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectHosts(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started Hosts injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement st = null;
		try {
			st = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup_host_relations"));

			// Each host yields one row per ACL group, repeating its id, name and alias in every
			// row.
			for (Host host : hosts.values()) {
				for (Integer aclGroup : host.getAclGroup()) {
					st.setInt(1, aclGroup);
					st.setInt(2, host.getId());
					st.setString(3, host.getName());
					st.setString(4, host.getAlias());
					ConnectionPool.INSTANCE.executePreparedStatement(st);

					counter.incrementCount();
				}
			}
		} catch (SQLException e) {
			logger.error("[ETL] Error during Host injection", e);
		} finally {
			if (st != null)
				st.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		logger.debug("[ETL] Hosts injection duration : " + counter.getDuration()
				+ " ms | inserted line : " + counter.getCounter());
	}

	/**
	 * This method inject all the ServiceCategories datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectServiceCategory(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started Service Categories injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement st = null;
		try {
			st = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup_sc_relations"));
			// Service categories follow the same pairing of one row per ACL group.
			for (ServiceCategory serviceCategory : serviceCategories.values()) {
				for (Integer aclGroup : serviceCategory.getAclGroup()) {
					st.setInt(1, aclGroup);
					st.setInt(2, serviceCategory.getId());
					st.setString(3, serviceCategory.getName());
					st.setString(4, serviceCategory.getAlias());
					ConnectionPool.INSTANCE.executePreparedStatement(st);

					counter.incrementCount();
				}
			}
		} catch (SQLException e) {
			logger.error("[ETL] Error during Service Category injection", e);
		} finally {
			if (st != null)
				st.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		logger.debug("[ETL] Service categories injection duration : "
				+ counter.getDuration() + " ms | inserted line : "
				+ counter.getCounter());
	}

	/**
	 * This method inject all the Users datas in the database.
	 * 
	 * @param location
	 * @throws SQLException
	 */
	private void injectUsers(DB_TYPE location) throws SQLException {
		CounterDuration counter = new CounterDuration();

		logger.debug("[ETL] Started Users injection");

		Connection conn = ConnectionPool.INSTANCE.getConnection(location,
				CENTSTORAGE);
		PreparedStatement stUsers = null;
		PreparedStatement stUserAclRelation = null;
		try {

			// Both statements share the one connection: each user row is followed by that user's
			// relation rows.
			stUsers = conn.prepareStatement(queryList
					.getProperty("QUERY_INSERT_mod_bi_users"));
			stUserAclRelation = conn
					.prepareStatement(queryList
							.getProperty("QUERY_INSERT_mod_bi_aclgroup_user_relations"));

			for (User user : users.values()) {
				stUsers.setInt(1, user.getId());
				stUsers.setString(2, user.getName());
				stUsers.setString(3, user.getAlias());
				ConnectionPool.INSTANCE.executePreparedStatement(stUsers);

				// The count includes user rows and relation rows alike, e.g. a user in two groups
				// adds 3.
				counter.incrementCount();
				for (Integer aclGroup : user.getAclGroup()) {
					// Here the parameter order is user id then group id, the reverse of the other
					// relation inserts.
					stUserAclRelation.setInt(1, user.getId());
					stUserAclRelation.setInt(2, aclGroup);
					ConnectionPool.INSTANCE
							.executePreparedStatement(stUserAclRelation);

					counter.incrementCount();
				}
			}

		} catch (SQLException e) {
			logger.error("[ETL] Error during Users injection", e);
		} finally {
			// Each statement is checked on its own, since the second is null if the first failed
			// to prepare.
			if (stUsers != null)
				stUsers.close();
			if (stUserAclRelation != null)
				stUserAclRelation.close();
			ConnectionPool.INSTANCE.recycleConnection(conn, location,
					CENTSTORAGE);
		}

		logger.debug("[ETL] Users & relations injection duration : "
				+ counter.getDuration() + " ms | inserted line : "
				+ counter.getCounter());
	}

	/**
	 * Truncate all the tables concern by the ETL process.<br>
	 * All the acl's tables will be truncate, plus the Centreon ACL table on
	 * the report database.
	 * 
	 * @param location
	 *            A {@link DB_TYPE} object which indicates which database is
	 *            concerned by the truncation of the table
	 */
	private void truncateTables(DB_TYPE location) {
		// Relation tables are emptied before the ACL group and user tables; each call passes the
		// same location and CENTSTORAGE.
		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList
						.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup_hg_relations"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList
						.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup_hc_relations"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList
						.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup_sc_relations"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList
						.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup_host_relations"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList
						.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup_user_relations"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList.getProperty("QUERY_TRUNCATE_mod_bi_aclgroup"));

		DBUtils.executeQuery(location, CENTSTORAGE,
				queryList.getProperty("QUERY_TRUNCATE_mod_bi_users"));

		// The ACL table is truncated only on REPORT, matching run, which calls injectAcls only for
		// REPORT.
		if (location == DB_TYPE.REPORT)
			DBUtils.executeQuery(location, CENTSTORAGE,
					queryList.getProperty("QUERY_TRUNCATE_centreon_acl"));
	}
}
