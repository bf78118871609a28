/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclGroups;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclGroupDao extends JdbcDao {

	public CentreonAclGroupDao() {
		super("centreon");
	}

	public List<AclGroups> getList() {
		return query("SELECT acl_group_id, acl_group_name, acl_group_alias FROM acl_groups",
				rs -> new AclGroups(rs.getInt(1), rs.getString(2), rs.getString(3)));
	}
}
