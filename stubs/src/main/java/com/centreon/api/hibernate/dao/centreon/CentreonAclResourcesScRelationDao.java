/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclResources;
import com.centreon.api.hibernate.model.centreon.AclResourcesScRelations;
import com.centreon.api.hibernate.model.centreon.ServiceCategories;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclResourcesScRelationDao extends JdbcDao {

	public CentreonAclResourcesScRelationDao() {
		super("centreon");
	}

	public List<AclResourcesScRelations> getList() {
		return query("SELECT rel.acl_res_id, rel.sc_id, sc.sc_name, sc.sc_description FROM acl_resources_sc_relations rel"
				+ " LEFT JOIN service_categories sc ON sc.sc_id = rel.sc_id",
				rs -> new AclResourcesScRelations(new AclResources(rs.getInt(1)),
						new ServiceCategories(rs.getInt(2), rs.getString(3), rs.getString(4))));
	}
}
