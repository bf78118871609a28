/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon.storage;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.dao.utils.ScrollableResultsIterable;
import com.centreon.api.hibernate.model.centreonstorage.CentreonHostAcl;
import com.centreon.api.hibernate.model.centreonstorage.CentreonHostAclId;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonStorageAclHostDao extends JdbcDao {

	public CentreonStorageAclHostDao() {
		super("centreon_storage");
	}

	/**
	 * The hosts granted to each ACL group in centreon_acl, one row per pair.
	 */
	public List<CentreonHostAcl> getHostAcl() {
		return query("SELECT DISTINCT host_id, group_id FROM centreon_acl",
				rs -> new CentreonHostAcl(new CentreonHostAclId(rs.getInt(1), rs.getInt(2))));
	}

	public ScrollableResultsIterable<CentreonHostAcl> getList() {
		return new ScrollableResultsIterable<CentreonHostAcl>(getHostAcl());
	}
}
