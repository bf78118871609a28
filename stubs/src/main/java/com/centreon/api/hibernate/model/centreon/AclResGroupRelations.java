/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclResGroupRelations {

	private final AclResources aclResources;
	private final AclGroups aclGroups;

	public AclResGroupRelations(final AclResources aclResources, final AclGroups aclGroups) {
		this.aclResources = aclResources;
		this.aclGroups = aclGroups;
	}

	public AclResources getAclResources() {
		return aclResources;
	}

	public AclGroups getAclGroups() {
		return aclGroups;
	}
}
