/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon.storage;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreonstorage.CentreonAcl;
import com.centreon.api.hibernate.model.centreonstorage.CentreonAclId;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonStorageAclServiceDao extends JdbcDao {

	public CentreonStorageAclServiceDao() {
		super("centreon_storage");
	}

	/**
	 * The service rows of centreon_acl.
	 */
	public List<CentreonAcl> getList() {
		return query("SELECT host_id, service_id, group_id FROM centreon_acl WHERE service_id IS NOT NULL",
				rs -> new CentreonAcl(new CentreonAclId(rs.getInt(1), rs.getInt(2), rs.getInt(3))));
	}
}
