/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclResources;
import com.centreon.api.hibernate.model.centreon.AclResourcesHgRelations;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclResourcesHgRelationDao extends JdbcDao {

	public CentreonAclResourcesHgRelationDao() {
		super("centreon");
	}

	public List<AclResourcesHgRelations> getList() {
		return query("SELECT acl_res_id, hg_hg_id FROM acl_resources_hg_relations",
				rs -> new AclResourcesHgRelations(new AclResources(rs.getInt(1)), rs.getInt(2)));
	}
}
