/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclResourcesScRelations {

	private final AclResources aclResources;
	private final ServiceCategories serviceCategories;

	public AclResourcesScRelations(final AclResources aclResources, final ServiceCategories serviceCategories) {
		this.aclResources = aclResources;
		this.serviceCategories = serviceCategories;
	}

	public AclResources getAclResources() {
		return aclResources;
	}

	public ServiceCategories getServiceCategories() {
		return serviceCategories;
	}
}
