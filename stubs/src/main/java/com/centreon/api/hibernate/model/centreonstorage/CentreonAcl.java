/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreonstorage;

public class CentreonAcl {

	private final CentreonAclId id;

	public CentreonAcl(final CentreonAclId id) {
		this.id = id;
	}

	public CentreonAclId getId() {
		return id;
	}
}
