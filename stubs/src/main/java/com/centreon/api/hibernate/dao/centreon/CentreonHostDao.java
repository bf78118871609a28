/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.Host;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonHostDao extends JdbcDao {

	public CentreonHostDao() {
		super("centreon");
	}

	/**
	 * Templates (host_register 0) are never listed.
	 * @param activatedOnly true keeps only the hosts whose host_activate is 1
	 */
	public List<Host> getHostList(final boolean activatedOnly) {
		return query("SELECT host_id, host_name, host_alias FROM host WHERE host_register = '1'"
				+ (activatedOnly ? " AND host_activate = '1'" : ""),
				rs -> new Host(rs.getInt(1), rs.getString(2), rs.getString(3)));
	}
}
