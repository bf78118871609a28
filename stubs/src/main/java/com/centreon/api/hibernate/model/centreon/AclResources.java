/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclResources {

	private final int aclResId;

	public AclResources(final int aclResId) {
		this.aclResId = aclResId;
	}

	public int getAclResId() {
		return aclResId;
	}
}
