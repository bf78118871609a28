/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclGroupContactgroupsRelations;
import com.centreon.api.hibernate.model.centreon.AclGroups;
import com.centreon.api.hibernate.model.centreon.Contactgroup;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclGroupContactgroupsRelationDao extends JdbcDao {

	public CentreonAclGroupContactgroupsRelationDao() {
		super("centreon");
	}

	public List<AclGroupContactgroupsRelations> getList() {
		return query("SELECT rel.cg_cg_id, g.acl_group_id, g.acl_group_name, g.acl_group_alias"
				+ " FROM acl_group_contactgroups_relations rel JOIN acl_groups g ON g.acl_group_id = rel.acl_group_id",
				rs -> new AclGroupContactgroupsRelations(new Contactgroup(rs.getInt(1)),
						new AclGroups(rs.getInt(2), rs.getString(3), rs.getString(4))));
	}
}
