/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.Hostgroup;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonHostGroupDao extends JdbcDao {

	public CentreonHostGroupDao() {
		super("centreon");
	}

	/**
	 * @param activatedOnly true keeps only the host groups whose hg_activate is 1
	 */
	public List<Hostgroup> getHostgroupList(final boolean activatedOnly) {
		return query("SELECT hg_id, hg_name, hg_alias FROM hostgroup"
				+ (activatedOnly ? " WHERE hg_activate = '1'" : ""),
				rs -> new Hostgroup(rs.getInt(1), rs.getString(2), rs.getString(3)));
	}
}
