/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclResourcesHcRelations {

	private final AclResources aclResources;
	private final HostCategories hostcategories;

	public AclResourcesHcRelations(final AclResources aclResources, final HostCategories hostcategories) {
		this.aclResources = aclResources;
		this.hostcategories = hostcategories;
	}

	public AclResources getAclResources() {
		return aclResources;
	}

	public HostCategories getHostcategories() {
		return hostcategories;
	}
}
