/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclResources;
import com.centreon.api.hibernate.model.centreon.AclResourcesHcRelations;
import com.centreon.api.hibernate.model.centreon.HostCategories;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclResourcesHcRelationDao extends JdbcDao {

	public CentreonAclResourcesHcRelationDao() {
		super("centreon");
	}

	public List<AclResourcesHcRelations> getList() {
		return query("SELECT acl_res_id, hc_id FROM acl_resources_hc_relations", rs -> {
			final HostCategories hc = new HostCategories();
			hc.setHcId(rs.getInt(2));
			return new AclResourcesHcRelations(new AclResources(rs.getInt(1)), hc);
		});
	}
}
