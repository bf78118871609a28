/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclGroups;
import com.centreon.api.hibernate.model.centreon.AclResGroupRelations;
import com.centreon.api.hibernate.model.centreon.AclResources;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclResGroupRelationDao extends JdbcDao {

	public CentreonAclResGroupRelationDao() {
		super("centreon");
	}

	/**
	 * A link whose ACL resource row is missing gives a relation without resource.
	 */
	public List<AclResGroupRelations> getList() {
		return query("SELECT r.acl_res_id, g.acl_group_id, g.acl_group_name, g.acl_group_alias"
				+ " FROM acl_res_group_relations rel JOIN acl_groups g ON g.acl_group_id = rel.acl_group_id"
				+ " LEFT JOIN acl_resources r ON r.acl_res_id = rel.acl_res_id",
				rs -> new AclResGroupRelations(rs.getObject(1) == null ? null : new AclResources(rs.getInt(1)),
						new AclGroups(rs.getInt(2), rs.getString(3), rs.getString(4))));
	}
}
