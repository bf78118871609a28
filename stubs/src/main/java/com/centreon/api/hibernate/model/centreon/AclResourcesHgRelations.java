/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclResourcesHgRelations {

	private final AclResources aclResources;
	private final Integer hgHgId;

	public AclResourcesHgRelations(final AclResources aclResources, final Integer hgHgId) {
		this.aclResources = aclResources;
		this.hgHgId = hgHgId;
	}

	public AclResources getAclResources() {
		return aclResources;
	}

	public Integer getHgHgId() {
		return hgHgId;
	}
}
