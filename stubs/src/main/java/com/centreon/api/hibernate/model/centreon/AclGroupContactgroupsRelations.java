/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclGroupContactgroupsRelations {

	private final Contactgroup contactgroup;
	private final AclGroups aclGroups;

	public AclGroupContactgroupsRelations(final Contactgroup contactgroup, final AclGroups aclGroups) {
		this.contactgroup = contactgroup;
		this.aclGroups = aclGroups;
	}

	public Contactgroup getContactgroup() {
		return contactgroup;
	}

	public AclGroups getAclGroups() {
		return aclGroups;
	}
}
