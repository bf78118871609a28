/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreonstorage;

public class CentreonHostAcl {

	private final CentreonHostAclId id;

	public CentreonHostAcl(final CentreonHostAclId id) {
		this.id = id;
	}

	public CentreonHostAclId getId() {
		return id;
	}
}
